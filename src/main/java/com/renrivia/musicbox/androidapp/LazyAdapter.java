/*
 * Feeds a list view from a list of maps keyed by MainActivity's LISTTYPE_ constants, with a
 * parallel boolean array of selection flags. getView inflates or reuses a row, colors it from
 * GUIManager's cached paints, fills the name and description, and draws a small icon chosen by the
 * row's type and the search mode. Callers toggle flags by position, either many at once or
 * single-choice, and read back the count or the first selected row; setData replaces the list and
 * resets every flag.
 */
package com.renrivia.musicbox.androidapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapter extends BaseAdapter {

    private MainActivity activity;
    private ArrayList<HashMap<Integer, String>> data;
    /**
     * Each adapter keeps its own, so no adapter holds on to an activity that has ended.
     */
    private LayoutInflater inflater = null;
    private boolean[] selectionStates;

    public LazyAdapter(MainActivity activity, ArrayList<HashMap<Integer, String>> d) {
        this.activity = activity;
        data = d;
        // Sized from the initial list; setData sizes it anew for the new list.
        selectionStates = new boolean[data.size()];
        for (int i = 0; i < d.size(); i++)
            selectionStates[i] = false;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(ArrayList<HashMap<Integer, String>> data) {
        this.data = data;
        // Flags of the old rows don't belong to the new ones.
        selectionStates = new boolean[data.size()];
        notifyDataSetChanged();
    }

    /**
     * Toggles one row and returns its new state; a position outside the flag array throws.
     */
    public boolean inverseSelectionState(int position) {
        selectionStates[position] = !selectionStates[position];
        return selectionStates[position];
    }

    /**
     * Clears every other flag before toggling, so at most one row stays selected; e.g. [T,F,F]
     * with position 0 gives [F,F,F] and returns false, with position 2 gives [F,F,T] and returns
     * true.
     */
    public boolean inverseSingleSelectionState(int position) {
        for (int i = 0; i < selectionStates.length; i++)
            if (i != position) selectionStates[i] = false;
        selectionStates[position] = !selectionStates[position];
        return selectionStates[position];
    }

    public boolean getSelectionState(int position) {
        return selectionStates[position];
    }

    public int getNumberOfSelectedItems() {
        int ret = 0;
        for (int i = 0; i < selectionStates.length; i++)
            if (selectionStates[i]) ret++;
        return ret;
    }

    /**
     * Returns the map of the lowest-index selected row, or null when none is selected.
     */
    public HashMap<Integer, String> getFirstSelectedItem() {
        for (int i = 0; i < selectionStates.length; i++)
            if (selectionStates[i]) return data.get(i);
        return null;

    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself rather than the row's map, and getItemId does the same.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) vi = inflater.inflate(R.layout.list_row, null);

        // Shared cached paint used to draw both icon shapes below.
        Paint colorMenu = GUIManager.get(GUIManager.colorDisplayActiveStroked);

        RelativeLayout relativeLayoutRow = vi.findViewById(R.id.relativeLayoutRow);
        // Length check covers rows added to the list after the flags were sized.
        relativeLayoutRow.setBackgroundColor(selectionStates.length > position && selectionStates[position] ?
                GUIManager.getBaseInt(GUIManager.colorBackgroundKey) : GUIManager.getBaseInt(GUIManager.colorBackground));

        TextView title = vi.findViewById(R.id.title); // title
        title.setTypeface(GUIManager.getTypeface());
        title.setTextColor(GUIManager.getBaseInt(GUIManager.colorDisplayActiveFilled));
        TextView artist = vi.findViewById(R.id.artist); // artist name
        artist.setTypeface(GUIManager.getTypeface());
        artist.setTextColor(GUIManager.getBaseInt(GUIManager.colorDisplayActiveFilled));

        ImageView thumb_image = vi.findViewById(R.id.list_image); // thumb image
        // A recycled row keeps no icon of the row it showed before.
        thumb_image.setImageBitmap(null);

        // Guards against a position past the data list; such a row keeps its background and an
        // empty icon.
        if (position < data.size()) {
            HashMap<Integer, String> song = data.get(position);
            // Setting all values in listview
            if (!"B".equals(song.get(MainActivity.LISTTYPE_TYPE)) && !"I".equals(song.get(MainActivity.LISTTYPE_TYPE))
                    && (DatabaseManager.statusMode != DatabaseManager.MODE_SEARCH || song.get(MainActivity.LISTTYPE_TYPE).equals("R"))) {
                // Three one-pixel dots stacked at y = 8, 15 and 22 down the middle of a 30 by 30
                // bitmap.
                Bitmap bitmapMenu = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
                Canvas canvasMenu = new Canvas(bitmapMenu);
                canvasMenu.drawCircle(15f, 8f, 1f, colorMenu);
                canvasMenu.drawCircle(15f, 15f, 1f, colorMenu);
                canvasMenu.drawCircle(15f, 22f, 1f, colorMenu);
                thumb_image.setImageBitmap(bitmapMenu);
            }

            // Type "B" rows get a caret: two lines from (15,10) down to (10,15) and (20,15).
            if ("B".equals(song.get(MainActivity.LISTTYPE_TYPE))) {
                Bitmap bitmapMenu = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
                Canvas canvasMenu = new Canvas(bitmapMenu);
                canvasMenu.drawLine(15f, 10f, 10f, 15f, colorMenu);
                canvasMenu.drawLine(15f, 10f, 20f, 15f, colorMenu);
                thumb_image.setImageBitmap(bitmapMenu);
            }
            // Name goes to the title view and description to the artist view.
            title.setText(song.get(MainActivity.LISTTYPE_NAME));
            artist.setText(song.get(MainActivity.LISTTYPE_DESCRIPTION));
        }
        return vi;
    }
}

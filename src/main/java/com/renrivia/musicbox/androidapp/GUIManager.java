/*
 * Builds Paint objects for the current color theme on demand and draws onto a Canvas with
 * coordinates scaled by screen density. get looks a paint up in a static cache keyed by the color
 * constants and, on a miss, builds it from that theme's entry in the hex color tables; the core
 * createPaint stores the new paint in the cache. setTheme swaps the theme index, empties the cache
 * so later calls rebuild paints in the new colors, and recolors three views. init must run before
 * any font paint, setTheme or draw helper, since it supplies the activity, the typeface and the
 * density they use.
 */
package com.renrivia.musicbox.androidapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.HashMap;

/**
 * Provides themed paints and density-scaled drawing helpers.
 */
public class GUIManager {

    /**
     * Set by init; font paints, setTheme and drawIcon read resources and views through it.
     */
    public static MainActivity mainActivity = null;
    private static Typeface typeface = null;
    /**
     * Paint cache keyed by the color constants below; filled only by the core createPaint and
     * replaced, not cleared, by setTheme.
     */
    private static HashMap<Integer, Paint> colors = new HashMap<>();
    /**
     * Column index into every BASE_ table, so it must stay in 0..4 or building a paint throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int currentTheme = GUIManager.THEME_MATERIAL_BLUE;
    /**
     * Each table holds one six-digit hex RGB string per theme, indexed by the THEME_ constants,
     * e.g. THEME_MODERN (3) takes "FFB400" here.
     */
    private static final String[] BASE_DISPLAY = {"9DBB61", "DDDDDD", "757555", "FFB400", "795548"};
    private static final String[] BASE_DISPLAY_DARK = {"9D9D61", "BBBBBB", "000000", "E3A104", "5D4037"};
    private static final String[] BASE_BACK = {"454545", "333333", "EAEAEA", "4B6AC2", "BBDEFB"};
    private static final String[] BASE_BACK_DARK = {"313131", "111111", "CCCCCC", "405BA6", "0D47A1"};
    private static final String[] BASE_BACK_LIGHT = {"4A4A4A", "444444", "EEEEEE", "5578DC", "90CAF9"};
    private static final String[] BASE_BACK_LIGHTEST = {"595959", "555555", "FFFFFF", "648BFB", "E3F2FD"};
    private static final String[] BASE_ORIGINAL_YELLOW = {"D4BA83", "D4BA83", "D4BA83", "D4BA83", "F44336"};
    private static final String[] BASE_ORIGINAL_BROWN = {"876A2B", "876A2B", "876A2B", "876A2B", "4A148C"};
    private static final String[] BASE_RED = {"FF0000", "FF0000", "FF0000", "FF0000", "F44336"};
    /**
     * Pixels per density-independent unit; 0 until init, so every draw helper would collapse
     * coordinates to 0 before then.
     */
    public static float density = 0f;

    public static final int THEME_ORIGINAL = 0;
    public static final int THEME_BLACK = 1;
    public static final int THEME_WHITE = 2;
    public static final int THEME_MODERN = 3;
    public static final int THEME_MATERIAL_BLUE = 4;

    /**
     * Keys 0..13 serve both as cache keys and as switch cases in get.
     */
    public static final int colorDisplayActiveFilled = 0;
    public static final int colorDisplayActiveStroked = 1;
    public static final int colorDisplayInactiveFilled = 2;
    public static final int colorBackground = 3;
    public static final int colorBackgroundKey = 4;
    public static final int colorDarkBorder = 5;
    public static final int colorLightBorder = 6;
    public static final int colorFontDisplayActive = 7;
    public static final int colorFontDisplayInactive = 8;
    public static final int colorFontKeyActive = 9;
    public static final int colorFontDarkKey = 10;
    public static final int colorFontInfoBig = 11;
    public static final int colorFontErrorBig = 12;
    public static final int colorFontInfoSmall = 13;

    /**
     * Created by setTheme and used by drawIcon to decode icons as ARGB_8888.
     */
    private static BitmapFactory.Options options;

    /**
     * True only for THEME_MATERIAL_BLUE among the defined themes, because setTheme sets it for
     * values above THEME_MODERN.
     */
    public static boolean isIconTheme = false;

    /**
     * Returns the cached paint or builds it; a key outside the switch cases builds nothing and
     * returns null. The returned Paint is the shared cached object, so changes made by a caller
     * show up for every later caller.
     */
    public static Paint get(int colorName) {
        Paint paint = null;
        if (colors.containsKey(colorName)) {
            paint = colors.get(colorName);
        } else {
            // Display text starts at four blocks and key text at 20 pixels, both shrunk below
            // until they fit.
            int fontSizeDisplay = CustomImageView.DIMENSION_BLOCK * 4;
            int fontSizeKey = 20;
            switch (colorName) {
                case colorDisplayActiveFilled:
                    paint = createPaint(colorName, 255, BASE_DISPLAY[currentTheme], Paint.Style.FILL);
                    break;
                case colorDisplayInactiveFilled:
                    paint = createPaint(colorName, 157, BASE_DISPLAY_DARK[currentTheme], Paint.Style.FILL);
                    break;
                case colorDisplayActiveStroked:
                    paint = createPaint(colorName, 255, BASE_DISPLAY[currentTheme], Paint.Style.STROKE, 3);
                    break;
                case colorBackground:
                    paint = createPaint(colorName, 255, BASE_BACK[currentTheme], Paint.Style.FILL);
                    break;
                case colorDarkBorder:
                    paint = createPaint(colorName, 255, BASE_BACK_DARK[currentTheme], Paint.Style.STROKE, 2);
                    break;
                case colorLightBorder:
                    paint = createPaint(colorName, 255, BASE_BACK_LIGHTEST[currentTheme], Paint.Style.STROKE, 2);
                    break;
                case colorFontDisplayActive:
                    paint = createPaint(colorName, 255, BASE_DISPLAY[currentTheme], Paint.Align.CENTER, fontSizeDisplay);
                    paint.setFakeBoldText(true);
                    // Shrinks the size one pixel at a time until the settings tab label fits three
                    // blocks wide less 4 pixels, stopping at 4 so the loop ends even if the text
                    // never fits.
                    while (fontSizeDisplay > 4
                            && paint.measureText(mainActivity.getString(R.string.TabSettings)) > CustomImageView.DIMENSION_BLOCK * 3 * density - 4) {
                        fontSizeDisplay--;
                        paint.setTextSize(fontSizeDisplay);
                    }
                    break;
                case colorFontDisplayInactive:
                    paint = createPaint(colorName, 157, BASE_DISPLAY_DARK[currentTheme], Paint.Align.CENTER, fontSizeDisplay);
                    paint.setFakeBoldText(true);
                    while (fontSizeDisplay > 4
                            && paint.measureText(mainActivity.getString(R.string.TabSettings)) > CustomImageView.DIMENSION_BLOCK * 3 * density - 4) {
                        fontSizeDisplay--;
                        paint.setTextSize(fontSizeDisplay);
                    }
                    break;
                case colorBackgroundKey:
                    paint = createPaint(colorName, 255, BASE_BACK_LIGHT[currentTheme], Paint.Style.FILL, 3);
                    break;
                case colorFontKeyActive:
                    paint = createPaint(colorName, 255, BASE_ORIGINAL_YELLOW[currentTheme], Paint.Align.CENTER, fontSizeKey);
                    paint.setFakeBoldText(true);
                    // Stops shrinking at the first size where the label plus 2 pixels fits three
                    // blocks and a 1.2 line height also fits; e.g. with a limit of 18 pixels,
                    // height alone drops 20 to 15, since 15 * 1.2 = 18 is no longer above it.
                    while (fontSizeKey > 4
                            && (paint.measureText(mainActivity.getString(R.string.TabSettings)) + 2 > CustomImageView.DIMENSION_BLOCK * 3 * density
                            || fontSizeKey * 1.2 > CustomImageView.DIMENSION_BLOCK * 3 * density)) {
                        fontSizeKey--;
                        paint.setTextSize(fontSizeKey);
                    }
                    break;
                case colorFontDarkKey:
                    paint = createPaint(colorName, 255, BASE_ORIGINAL_BROWN[currentTheme], Paint.Align.CENTER, fontSizeKey);
                    paint.setFakeBoldText(true);
                    while (fontSizeKey > 4
                            && (paint.measureText(mainActivity.getString(R.string.TabSettings)) + 2 > CustomImageView.DIMENSION_BLOCK * 3 * density
                            || fontSizeKey * 1.2 > CustomImageView.DIMENSION_BLOCK * 3 * density)) {
                        fontSizeKey--;
                        paint.setTextSize(fontSizeKey);
                    }
                    break;
                case colorFontInfoBig:
                    // Converts 14 dp to pixels for the current metrics and truncates, e.g. 28 at
                    // density 2.0.
                    int scaledSizeInfoBig = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, mainActivity.getResources().getDisplayMetrics());
                    paint = createPaint(colorName, 255, BASE_DISPLAY[currentTheme], Paint.Align.LEFT, scaledSizeInfoBig);
                    break;
                case colorFontErrorBig:
                    int scaledSizeError = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, mainActivity.getResources().getDisplayMetrics());
                    paint = createPaint(colorName, 255, BASE_RED[currentTheme], Paint.Align.LEFT, scaledSizeError);
                    break;
                case colorFontInfoSmall:
                    int scaledSizeInfoSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, mainActivity.getResources().getDisplayMetrics());
                    paint = createPaint(colorName, 255, BASE_DISPLAY[currentTheme], Paint.Align.LEFT, scaledSizeInfoSmall);
                    break;
            }
        }
        return paint;
    }

    /**
     * Gives six lowercase hex digits without alpha, e.g. "9DBB61" comes back as "9dbb61"; building
     * the paint on a cache miss is a side effect.
     */
    public static String getBaseString(int colorName) {
        Paint paint = GUIManager.get(colorName);
        int red = Color.red(paint.getColor());
        int green = Color.green(paint.getColor());
        int blue = Color.blue(paint.getColor());
        return String.format("%02x%02x%02x", red, green, blue);
    }

    /**
     * Repacks alpha and RGB into a color int; an alpha above 127 (157 for inactive display paints)
     * sets the sign bit, which is how Android color ints are stored.
     */
    public static int getBaseInt(int colorName) {
        Paint paint = GUIManager.get(colorName);
        int alpha = Color.alpha(paint.getColor());
        int red = Color.red(paint.getColor());
        int green = Color.green(paint.getColor());
        int blue = Color.blue(paint.getColor());
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * The string overloads split a six-digit hex string into channel bytes, e.g. "4B6AC2" gives
     * 75, 106, 194; a shorter or non-hex string throws.
     */
    private static Paint createPaint(int colorName, int alpha, String base, Paint.Style style) {
        int r = Integer.parseInt(base.substring(0, 2), 16);
        int g = Integer.parseInt(base.substring(2, 4), 16);
        int b = Integer.parseInt(base.substring(4), 16);
        // Non-text paints still get a text size of 22 and left alignment as defaults.
        return createPaint(colorName, alpha, r, g, b, style, 1, Paint.Align.LEFT, 22);
    }

    private static Paint createPaint(int colorName, int alpha, String base, Paint.Style style, int width) {
        int r = Integer.parseInt(base.substring(0, 2), 16);
        int g = Integer.parseInt(base.substring(2, 4), 16);
        int b = Integer.parseInt(base.substring(4), 16);
        return createPaint(colorName, alpha, r, g, b, style, width, Paint.Align.LEFT, 22);
    }

    private static Paint createPaint(int colorName, int alpha, String base, Paint.Align align, int size) {
        int r = Integer.parseInt(base.substring(0, 2), 16);
        int g = Integer.parseInt(base.substring(2, 4), 16);
        int b = Integer.parseInt(base.substring(4), 16);
        return createPaint(colorName, alpha, r, g, b, Paint.Style.FILL, 1, align, size);
    }

    /**
     * Every paint passes through here, which is what caches it; the typeface is applied only once
     * init has loaded it.
     */
    private static Paint createPaint(int colorName, int alpha, int red, int green, int blue, Paint.Style style, int width, Paint.Align align,
                                     int size) {
        Paint paint = new Paint();
        paint.setARGB(alpha, red, green, blue);
        paint.setStyle(style);
        paint.setTextAlign(align);
        paint.setTextSize(size);
        paint.setStrokeWidth(width);
        if (typeface != null)
            paint.setTypeface(typeface);
        colors.put(colorName, paint);
        return paint;
    }

    /**
     * Reads density from the default display's metrics, so a later change of display is not picked
     * up until init runs again.
     */
    public static void init(MainActivity activity) {
        mainActivity = activity;
        typeface = Typeface.createFromAsset(mainActivity.getAssets(), "Roboto-Regular.ttf");
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
    }

    public static Typeface getTypeface() {
        return typeface;
    }

    public static float measureText(int color, String text) {
        return GUIManager.get(color).measureText(text);
    }

    /**
     * The long theme is narrowed to int unchecked; it must name one of the five theme columns.
     */
    public static void setTheme(long theme) {
        currentTheme = (int) theme;
        // A fresh map drops paints built in the old theme's colors; each is rebuilt on its next
        // get.
        colors = new HashMap<>();
        isIconTheme = theme > THEME_MODERN;

        // ListView background
        ListView listView = mainActivity.findViewById(R.id.listView);
        // getBaseInt builds the background paint in the new theme here, so mainActivity must
        // already be set by init.
        listView.setBackgroundColor(GUIManager.getBaseInt(GUIManager.colorBackground));

        // Settings layout
        LinearLayout settingsLinearLayout = mainActivity.findViewById(R.id.settingsLinearLayout);
        settingsLinearLayout.setBackgroundColor(GUIManager.getBaseInt(GUIManager.colorBackground));

        // Scroll View Settings
        ScrollView scrollViewSettings = mainActivity.findViewById(R.id.scrollViewSettings);
        scrollViewSettings.setBackgroundColor(GUIManager.getBaseInt(GUIManager.colorBackground));

        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    /**
     * Coordinates are density-independent units; e.g. x = 10 at density 2 draws at 20 pixels.
     */
    public static void drawBitmap(Canvas canvas, Bitmap bitmap, float x, float y, Paint paint) {
        canvas.drawBitmap(bitmap, x * density, y * density, paint);
    }

    /**
     * Decodes the resource on every call; the offset places the icon's top-left half a block up
     * and left of (x, y), moved back by a fifth of a block using integer division.
     */
    public static void drawIcon(Canvas canvas, int resourceID, float x, float y, Paint paint) {
        Bitmap bitmapPlay = BitmapFactory.decodeResource(mainActivity.getResources(), resourceID, options);
        canvas.drawBitmap(bitmapPlay, (x - CustomImageView.DIMENSION_HALF_BLOCK + CustomImageView.DIMENSION_BLOCK / 5) * density,
                (y - CustomImageView.DIMENSION_HALF_BLOCK + CustomImageView.DIMENSION_BLOCK / 5) * density, paint);
    }

    public static void drawText(Canvas canvas, String text, float x, float y, Paint paint) {
        canvas.drawText(text, x * density, y * density, paint);
    }

    public static void drawLine(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
        canvas.drawLine(x1 * density, y1 * density, x2 * density, y2 * density, paint);
    }

    public static void drawRect(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
        canvas.drawRect(x1 * density, y1 * density, x2 * density, y2 * density, paint);
    }

    public static void drawCircle(Canvas canvas, float cx, float cy, float radius, Paint paint) {
        canvas.drawCircle(cx * density, cy * density, radius * density, paint);
    }

    /**
     * path.transform changes the caller's Path object in place before drawing it.
     */
    public static void drawPath(Canvas canvas, Path path, Paint paint) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(density, 0);
        path.transform(matrix);
        canvas.drawPath(path, paint);
    }

    /**
     * Target size is given in density-independent units and truncated to pixels, e.g. 30 at
     * density 1.5 gives 45.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(bitmap, (int) (width * density), (int) (height * density), filter);
    }
}

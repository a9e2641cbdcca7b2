/*
 * Paints the app's control panel onto an ImageView: a volume bar, transport buttons, four mode
 * tabs, the current track's info and its cover. onDraw reads playback state from static
 * DatabaseManager fields and from the MainActivity handed over by init. On the first draw, or
 * after resetDimensions zeroes the short width, it derives every size from a fixed 360-unit width
 * and restyles the activity's search field, drawer, action bar and navigation spinner.
 * drawActionButton paints each button from the current state, and PushButton and ReleaseButton set
 * which button is drawn pressed and queue a redraw.
 */
package com.renrivia.musicbox.androidapp;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class CustomImageView extends ImageView {

	/**
	 * Set only by init; while it is null, onDraw skips the layout setup and all text, and
	 * drawActionButton paints only the button background.
	 */
	private MainActivity mainActivity;

	// basic settings to GUI, every size is derived from the block size
	public static int DIMENSION_HALF_BLOCK;
	/**
	 * These sizes are static, so every instance shares them; until onDraw computes them, only the
	 * block has a nonzero value (30) and the other sizes stay 0.
	 */
	public static int DIMENSION_BLOCK = 30; // default block size
	/**
	 * Zero means the layout has not been computed yet; onDraw uses this as its trigger to
	 * recompute sizes and restyle the activity views.
	 */
	public static int DIMENSION_SHORT_WIDTH;
	public static int DIMENSION_CONTROL_HEIGHT;

	// volume bar parameters
	public int volumeBarLenght;
	/**
	 * With the fixed 360 width the bar starts at x = 96: 3 * 30 + 30 / 5 = 90 + 6, where the
	 * division is an integer division.
	 */
	public float volumeBarStartX;
	
	// controls id are enumerated
	protected static final int BUTTON_PLAY = 1;
	/**
	 * Ids run from 1 to 7, so the default pushedButton of 0 and the released value -1 never match
	 * a button.
	 */
	protected static final int BUTTON_PAUSE = 2;
	protected static final int BUTTON_STOP = 3;
	protected static final int BUTTON_NEXT = 4;
	protected static final int BUTTON_PREV = 5;
	protected static final int BUTTON_MUTE = 6;
	protected static final int BUTTON_CONNECT = 7;
	
	/**
	 * Id of the button drawn with a sunken bezel; it is written by PushButton and ReleaseButton
	 * and read in drawActionButton.
	 */
	private int pushedButton;
	
	public CustomImageView(Context context) {
		super(context);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void resetDimensions() {

		// reset dimensions, force layout reload
		
		DIMENSION_SHORT_WIDTH = 0;
		
		// Only the marker is cleared here; the sizes and the activity styling are rebuilt in the
		// next onDraw, which postInvalidate schedules from any thread.
		postInvalidate();
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// call super for drawing
		super.onDraw(canvas);

		// calculate dimensions if needed, eg. at start and after rotation 
		if (DIMENSION_SHORT_WIDTH == 0 && mainActivity != null) {
			// layout is fixed at portrait width
			DIMENSION_SHORT_WIDTH = 360;
			// With the fixed width this gives a block of 30, a half block of 15 and a control
			// height of 105 (30 * 3.5).
			DIMENSION_BLOCK = DIMENSION_SHORT_WIDTH / 12;
			DIMENSION_HALF_BLOCK = DIMENSION_BLOCK / 2;
			DIMENSION_CONTROL_HEIGHT = (int) (DIMENSION_BLOCK * 3.5);
			// 30 * 8 - 30 / 5 * 2 = 240 - 12 = 228, so the bar runs from x 96 to 324.
			volumeBarLenght = DIMENSION_BLOCK * 8 - DIMENSION_BLOCK / 5 * 2;
			volumeBarStartX = Math.round(DIMENSION_BLOCK * 3 + DIMENSION_BLOCK / 5);

			// resize search text
			EditText dtTxtSearchParameter = mainActivity.findViewById(R.id.dtTxtSearchParameter);
			if (dtTxtSearchParameter != null) {
				// 360 - 60 - 20 leaves the search field 280 units wide.
				dtTxtSearchParameter.setWidth(DIMENSION_SHORT_WIDTH - DIMENSION_BLOCK * 2 - 20);
				dtTxtSearchParameter.setTypeface(GUIManager.getTypeface());
			}
			// repaint search button
			Button bttnStartSearch = mainActivity.findViewById(R.id.bttnStartSearch);
			if (bttnStartSearch != null) {
				bttnStartSearch.setTypeface(GUIManager.getTypeface());
			}
			// get list view and modify background color
			ListView lstVwLeft = mainActivity.findViewById(R.id.left_drawer);
			// This call and the action bar calls below do not check for null, so they need the
			// drawer and the action bar to exist in the activity by the first draw.
			lstVwLeft.setBackgroundColor(GUIManager.getBaseInt(GUIManager.colorBackground));
			
			// change action bar background
			ActionBar actionBar = mainActivity.getActionBar();
			actionBar.setBackgroundDrawable(new ColorDrawable(GUIManager.getBaseInt(GUIManager.colorBackgroundKey)));

			// change font for action bar texts
			int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
			TextView actionBarTitle = mainActivity.findViewById(titleId);
			actionBarTitle.setTypeface(GUIManager.getTypeface());
			
			// populate target spinner with local and remote selection, init with NavigationListener
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mainActivity.getBaseContext(), android.R.layout.simple_spinner_dropdown_item , new String[] { mainActivity.getString(R.string.action_bar_local), mainActivity.getString(R.string.action_bar_mpd_server)}) {
		        // Only the view from getView, which shows the selected item, is restyled; the
		        // dropdown rows come from getDropDownView, which is not overridden.
		        @Override
		        public View getView(int position, View convertView, android.view.ViewGroup parent) {
		        	View v = super.getView(position, convertView, parent);
		        	((TextView)v).setTypeface(GUIManager.getTypeface());
		        	((TextView)v).setTextColor(GUIManager.getBaseInt(GUIManager.colorFontDisplayActive));
		        	((TextView)v).setBackgroundColor(GUIManager.getBaseInt(GUIManager.colorBackgroundKey));
		        	return v;
		        }
			};
			// Wires the Local / server choice to the activity's navigationListener.
			actionBar.setListNavigationCallbacks(arrayAdapter, mainActivity.navigationListener);
		}
		
		// draw top background
		GUIManager.drawRect(canvas, 0, 0, canvas.getWidth() / GUIManager.density, DIMENSION_BLOCK * 6, GUIManager.get(GUIManager.colorBackground));
		
		// draw volume bar, first draw background volume bar
		int statusVolume = DatabaseManager.statusVolume;
		// Volumes are treated as a 0 to 100 scale. For the server they come from DatabaseManager;
		// for local playback both are replaced below.
		int requestedVolume = DatabaseManager.requestedVolume;
		if (DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_LOCAL && mainActivity != null) {
			// local playback: use the device music stream volume
        	AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
        	// The music stream volume is scaled by 6.66, so a stream volume of 15 gives 99 after
        	// truncation. Both markers then sit at the same place.
        	requestedVolume = (int)(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 6.66);
        	statusVolume = requestedVolume;
		}
		// Maps a volume to an x position on the bar. For example, 50 gives 50 / 100 * 228 + 96 =
		// 210, 0 gives the bar start 96, and 100 gives its end 324.
		int statusVolumeX = (int) (statusVolume / 100.0 * volumeBarLenght + volumeBarStartX);
		int requestedVolumeX = (int) (requestedVolume / 100.0 * volumeBarLenght + volumeBarStartX);
		// bar - total length
		GUIManager.drawRect(canvas, volumeBarStartX, DIMENSION_BLOCK - 2, volumeBarStartX + volumeBarLenght, DIMENSION_BLOCK + 2, GUIManager.get(GUIManager.colorDisplayInactiveFilled));
		// if we are not in mute mode draw a bar for the server player volume
		if (!DatabaseManager.isInMuteMode && DatabaseManager.isConnectedToServer) GUIManager.drawRect(canvas, volumeBarStartX, DIMENSION_BLOCK - 2, statusVolumeX, DIMENSION_BLOCK + 2, GUIManager.get(GUIManager.colorDisplayActiveFilled));
		// The requested-volume knob is always drawn in the inactive colour. The active bar and
		// knob for the reported volume are added only when connected and not muted, so the active
		// knob can cover the inactive one.
		GUIManager.drawCircle(canvas, requestedVolumeX, DIMENSION_BLOCK, 6, GUIManager.get(GUIManager.colorDisplayInactiveFilled));
		if (!DatabaseManager.isInMuteMode && DatabaseManager.isConnectedToServer) {
			GUIManager.drawCircle(canvas, statusVolumeX, DIMENSION_BLOCK, 6, GUIManager.get(GUIManager.colorDisplayActiveFilled));
		}
		
		// draw action buttons
		drawActionButton(canvas, BUTTON_PLAY, DIMENSION_BLOCK * 1, DIMENSION_BLOCK * 4);
		drawActionButton(canvas, BUTTON_PAUSE, DIMENSION_BLOCK * 3, DIMENSION_BLOCK * 4);
		drawActionButton(canvas, BUTTON_STOP, DIMENSION_BLOCK * 5, DIMENSION_BLOCK * 4);
		drawActionButton(canvas, BUTTON_PREV, DIMENSION_BLOCK * 7, DIMENSION_BLOCK * 4);
		drawActionButton(canvas, BUTTON_NEXT, DIMENSION_BLOCK * 9, DIMENSION_BLOCK * 4);
		drawActionButton(canvas, BUTTON_MUTE, DIMENSION_BLOCK * 1, DIMENSION_BLOCK);

		// if we are in client mode and not connected to server draw this template button
		if (!DatabaseManager.isConnectedToServer && DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER) {
			// The connect button is shown only when the server is the target and there is no
			// connection; its centre row sits at y 75.
			drawActionButton(canvas, BUTTON_CONNECT, DIMENSION_BLOCK * 9, DIMENSION_BLOCK * 2 +  DIMENSION_HALF_BLOCK);
		}
		
		// draw menu text
		if (mainActivity != null) {
	
			// playlists caption is shown in brackets while updating
			String collectionName = mainActivity.getString(R.string.TabPlaylists);
			// The playlists tab caption is wrapped in brackets while the activity reports an
			// update in progress, e.g. "(Playlists)".
			if (mainActivity.isUpdatingPlayLists) {
				collectionName = "(" + collectionName + ")";
			}
			// Tab captions are centred at x 45, 135, 225 and 315 on y 165. The tab matching
			// DatabaseManager.statusMode is drawn in the active font colour. In demo mode, fixed
			// English captions are used instead of the string resources.
			GUIManager.drawText(canvas, Functions.isDemo ? "Radio" : mainActivity.getString(R.string.TabRadio), (int) (1.5 * DIMENSION_BLOCK), (float) (DIMENSION_BLOCK * 5.5), DatabaseManager.statusMode == DatabaseManager.MODE_RADIO ? GUIManager.get(GUIManager.colorFontDisplayActive) : GUIManager.get(GUIManager.colorFontDisplayInactive));
			GUIManager.drawText(canvas, Functions.isDemo ? "Playlists" : collectionName, (int) (4.5 * DIMENSION_BLOCK), (float) (DIMENSION_BLOCK * 5.5), DatabaseManager.statusMode == DatabaseManager.MODE_PLAYLIST ? GUIManager.get(GUIManager.colorFontDisplayActive) : GUIManager.get(GUIManager.colorFontDisplayInactive));
			GUIManager.drawText(canvas, Functions.isDemo ? "Play Queue" : mainActivity.getString(R.string.TabQueue), (int) (7.5 * DIMENSION_BLOCK), (float) (DIMENSION_BLOCK * 5.5), DatabaseManager.statusMode == DatabaseManager.MODE_WAITING_QUEUE ? GUIManager.get(GUIManager.colorFontDisplayActive) : GUIManager.get(GUIManager.colorFontDisplayInactive));
			GUIManager.drawText(canvas, Functions.isDemo ? "Search" : mainActivity.getString(R.string.TabSearch), (int) (10.5 * DIMENSION_BLOCK), (float) (DIMENSION_BLOCK * 5.5), DatabaseManager.statusMode == DatabaseManager.MODE_SEARCH ? GUIManager.get(GUIManager.colorFontDisplayActive) : GUIManager.get(GUIManager.colorFontDisplayInactive));
			
			// draw menu divisor lines
			GUIManager.drawLine(canvas, DIMENSION_BLOCK * 3, DIMENSION_BLOCK * 5, DIMENSION_BLOCK * 3, DIMENSION_BLOCK * 6, GUIManager.get(GUIManager.colorLightBorder));
			GUIManager.drawLine(canvas, DIMENSION_BLOCK * 6, DIMENSION_BLOCK * 5, DIMENSION_BLOCK * 6, DIMENSION_BLOCK * 6, GUIManager.get(GUIManager.colorLightBorder));
			GUIManager.drawLine(canvas, DIMENSION_BLOCK * 9, DIMENSION_BLOCK * 5, DIMENSION_BLOCK * 9, DIMENSION_BLOCK * 6, GUIManager.get(GUIManager.colorLightBorder));
			
			// 1.5 * 30 - 30 / 5 = 45 - 6, so the info text starts at x 39.
			int titlePosX = (int) (Math.round(1.5 * DIMENSION_BLOCK - DIMENSION_BLOCK / 5));
			
			// When the title is empty, the URL is shown in its place.
			String infoTitle = (DatabaseManager.currentTitle.equals("")) ? DatabaseManager.currentURL : DatabaseManager.currentTitle;
			String infoDescription = "";
			String infoBitrate = "";
			Paint titlePaint = GUIManager.get(GUIManager.colorFontInfoBig);
			
			// Track info is shown for local playback or a connected server; only a server target
			// without a connection goes to the error branch.
			if (DatabaseManager.isConnectedToServer || DatabaseManager.TargetMedia != DatabaseManager.TARGETMEDIA_MDP_SERVER) {
				
				// truncate texts to fit the available width
				int maxTextLength = (int)((DIMENSION_BLOCK * 9 + DIMENSION_BLOCK * 2 / 5) * GUIManager.density);
				// Drops one trailing character at a time until the text fits. Text of 10
				// characters or fewer is never cut, so a very wide short string can still
				// overflow.
				while (GUIManager.measureText(GUIManager.colorFontInfoBig, infoTitle) > maxTextLength && infoTitle.length() > 10) {
					infoTitle = infoTitle.substring(0, infoTitle.length() - 1);
				}
				
				titlePaint = GUIManager.get(GUIManager.colorFontInfoBig);
				infoDescription = DatabaseManager.currentArtist;
				// The " / " separator is added only when both artist and album are non-empty;
				// otherwise the one present is shown alone.
				if (!DatabaseManager.currentArtist.equals("") && !DatabaseManager.currentAlbum.equals("")) infoDescription += " / ";
				infoDescription += DatabaseManager.currentAlbum;
				while (GUIManager.measureText(GUIManager.colorFontInfoSmall, infoDescription) > maxTextLength && infoDescription.length() > 10) {
					infoDescription = infoDescription.substring(0, infoDescription.length() - 1);
				}
				if (DatabaseManager.statusBitrate != 0) {
					// Integer division drops the remainder, so 128500 becomes "128 kbit/s". A
					// bitrate of zero leaves the line empty.
					infoBitrate = (DatabaseManager.statusBitrate / 1000) + " kbit/s";
				}
				
			} else {
			
				infoTitle = mainActivity.getString(R.string.message_noconnection);
				// The server address is added in brackets only if one is set.
				if (DatabaseManager.SERVERIP.length() > 0) infoTitle += " (" + DatabaseManager.SERVERIP + ")";
				titlePaint = GUIManager.get(GUIManager.colorFontErrorBig);
				
			}

			// Demo mode overrides whatever the branches above chose, including the error state,
			// and shows fixed sample text.
			if (Functions.isDemo) {
				infoTitle = "Song One";
				infoDescription = "Band One";
				infoBitrate = "320 kbit/s";
				titlePaint = GUIManager.get(GUIManager.colorFontInfoBig);
				// load demo bitmap for preview
				BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
				bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// The sample cover is decoded again on every draw while in demo mode, and it
				// replaces the shared track bitmap.
				DatabaseManager.currentTrackBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.demo_album_cover, bitmapFactoryOptions);					
			}

			GUIManager.drawText(canvas, infoTitle, titlePosX, (float) (DIMENSION_BLOCK * 2.25), titlePaint);
			GUIManager.drawText(canvas, infoDescription, titlePosX, (int) (DIMENSION_BLOCK * 2.65), GUIManager.get(GUIManager.colorFontInfoSmall));
			GUIManager.drawText(canvas, infoBitrate, titlePosX, DIMENSION_BLOCK * 3, GUIManager.get(GUIManager.colorFontInfoSmall));
			
			// A cover is drawn only when connected or in demo mode, so local playback without a
			// server connection shows none.
			if (DatabaseManager.currentTrackBitmap != null && (DatabaseManager.isConnectedToServer || Functions.isDemo)) {
				// A canvas wider than 360 units times density, such as one in landscape, gets a
				// 180 by 180 cover placed right of the panel at x 360. Otherwise a 42 by 42
				// thumbnail goes at (279, 54) beside the text. Both are rescaled on every draw.
				if (canvas.getWidth() > DIMENSION_SHORT_WIDTH * GUIManager.density) {
					GUIManager.drawBitmap(canvas, GUIManager.createScaledBitmap(DatabaseManager.currentTrackBitmap, DIMENSION_BLOCK * 6, DIMENSION_BLOCK * 6, true), DIMENSION_BLOCK * 12, DIMENSION_BLOCK / 5, GUIManager.get(GUIManager.colorBackground));			
				} else {
					GUIManager.drawBitmap(canvas, GUIManager.createScaledBitmap(DatabaseManager.currentTrackBitmap, (int)(DIMENSION_BLOCK * 1.4), (int)(DIMENSION_BLOCK * 1.4), true), (float)(DIMENSION_BLOCK * 9.3), (float)(DIMENSION_BLOCK * 1.8), GUIManager.get(GUIManager.colorBackground));			
				}
			}

			// Runs on every draw once the activity is set, so each repaint also sends a
			// notification.
			MainActivity.bluetoothNotifyChange();
			
		}

	}
	
	public void init (MainActivity mainActivity) {
		// Until this is called, onDraw draws only the background, the volume bar and the empty
		// button boxes.
		this.mainActivity = mainActivity;
	}
	
	/**
	 * xPos and yPos mark the left edge and the vertical centre of the button cell. The icon box
	 * spans xPos + 15 to xPos + 45 and yPos - 15 to yPos + 15. With padding 6, the background and
	 * bezel reach 6 units further on each side.
	 */
	private void drawActionButton(Canvas canvas, int buttonId, int xPos, int yPos) {
		
		// constants for convenience for CodeStyle
		
		final Path path = new Path();
		final boolean isIconTheme = GUIManager.isIconTheme;

		boolean active = false;
		Paint stroke = null;

		int padding = DIMENSION_BLOCK / 5;
		
		int widthPad = xPos + DIMENSION_BLOCK / 2;
		// Integer arithmetic: 30 / 2 * 3 = 45, so the box is exactly one block wide. For play at
		// (30, 120) it spans x 45 to 75 and y 105 to 135.
		int widthPos = xPos + DIMENSION_BLOCK / 2 * 3;
		int heightPad = yPos - DIMENSION_BLOCK / 2;
		int heightPos = yPos + DIMENSION_BLOCK / 2;
		
		// draw background fill 
		GUIManager.drawRect(canvas, widthPad - padding, heightPad - padding, widthPos + padding, heightPos + padding, GUIManager.get(GUIManager.colorBackgroundKey));
		
		if (mainActivity != null) {
		
			// With even-odd filling, overlapping subpaths such as the two triangles of next and
			// prev leave their overlap unfilled rather than filling it twice.
			path.setFillType(Path.FillType.EVEN_ODD);
	        switch (buttonId) {	
	        case BUTTON_PLAY:
	        	// Because && binds tighter than ||, play is active either when the server target
	        	// is connected and not playing, or when the local target is not playing.
	        	if (DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER && !DatabaseManager.statusState.equals("play") && DatabaseManager.isConnectedToServer || DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_LOCAL && !mainActivity.isLocalPlayerPlaying) {
					active = true;
		        } else {
					active = false;
	        	}
		        if (isIconTheme) {
		        	GUIManager.drawIcon(canvas, (active) ? R.drawable.ic_play_arrow_white_48dp : R.drawable.ic_play_arrow_white_48dp_disabled, widthPad, heightPad, null);
		        } else {
					stroke = (active) ? GUIManager.get(GUIManager.colorDisplayActiveFilled) : GUIManager.get(GUIManager.colorDisplayInactiveFilled);
					// Path points are multiplied by GUIManager.density here, while the rect, line
					// and circle calls get unscaled values. The triangle points right, from the
					// left edge to the right edge's middle.
					path.moveTo(widthPad * GUIManager.density, heightPad * GUIManager.density);
					path.lineTo(widthPos * GUIManager.density, (heightPad * GUIManager.density + heightPos * GUIManager.density) / 2);
					path.lineTo(widthPad * GUIManager.density, heightPos * GUIManager.density);
					path.lineTo(widthPad * GUIManager.density, heightPad * GUIManager.density);
					path.close();
		            GUIManager.drawPath(canvas, path, stroke);
		        }
	        	break;
	        case BUTTON_STOP:
	        	// Stop is active whenever something could be stopped: a connected server not in
	        	// the "stop" state, or local playback that is playing.
	        	if (DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER && !DatabaseManager.statusState.equals("stop") && DatabaseManager.isConnectedToServer || DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_LOCAL && mainActivity.isLocalPlayerPlaying) {
					active = true;
		        } else {
					active = false;
	        	}
	        	if (isIconTheme) {
		        	GUIManager.drawIcon(canvas, (active) ? R.drawable.ic_stop_white_48dp : R.drawable.ic_stop_white_48dp_disabled, widthPad, heightPad, null);
	        	} else {
		        	stroke = (active) ? GUIManager.get(GUIManager.colorDisplayActiveFilled) : GUIManager.get(GUIManager.colorDisplayInactiveFilled);
					GUIManager.drawRect(canvas, widthPad, heightPad, widthPos, heightPos, stroke);
	        	}
	        	break;
	        case BUTTON_PAUSE:
	        	// Pause has no local case, so it is always inactive for local playback.
	        	if (DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER && !DatabaseManager.statusState.equals("pause") && DatabaseManager.isConnectedToServer) {
					active = true;
		        } else {
					active = false;
	        	}
	        	if (isIconTheme) {
		        	GUIManager.drawIcon(canvas, (active) ? R.drawable.ic_pause_white_48dp : R.drawable.ic_pause_white_48dp_disabled, widthPad, heightPad, null);
	        	} else {
		        	stroke = (active) ? GUIManager.get(GUIManager.colorDisplayActiveFilled) : GUIManager.get(GUIManager.colorDisplayInactiveFilled);
					// Two bars with a 10-unit gap around the centre. For the box 45 to 75 the
					// centre is 60, so the bars span 45 to 55 and 65 to 75.
					GUIManager.drawRect(canvas, widthPad, heightPad, (widthPad + widthPos) / 2 - 5, heightPos, stroke);
					GUIManager.drawRect(canvas, (widthPad + widthPos) / 2 + 5, heightPad, widthPos, heightPos, stroke);
	        	}
	        	break;
	        case BUTTON_NEXT:
	        	// Next and prev are active whenever the target is local, and otherwise only while
	        	// connected to the server.
	        	if (DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER && DatabaseManager.isConnectedToServer || DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_LOCAL) {
					active = true;
		        } else {
					active = false;
	        	}
		        if (isIconTheme) {
		        	GUIManager.drawIcon(canvas, (active) ? R.drawable.ic_skip_next_white_48dp : R.drawable.ic_skip_next_white_48dp_disabled, widthPad, heightPad, null);
		        } else {
		        	stroke = (active) ? GUIManager.get(GUIManager.colorDisplayActiveFilled) : GUIManager.get(GUIManager.colorDisplayInactiveFilled);			  
					// Two triangles side by side, each half the box wide and both pointing right;
					// the second starts at the horizontal midpoint.
					path.moveTo(widthPad * GUIManager.density, heightPad * GUIManager.density);
					path.lineTo((widthPad * GUIManager.density + widthPos * GUIManager.density) / 2, (heightPad * GUIManager.density + heightPos * GUIManager.density) / 2);
					path.lineTo(widthPad * GUIManager.density, heightPos * GUIManager.density);
					path.lineTo(widthPad * GUIManager.density, heightPad * GUIManager.density);
					path.moveTo((widthPad * GUIManager.density + widthPos * GUIManager.density) / 2, heightPad * GUIManager.density);
					path.lineTo(widthPos * GUIManager.density, (heightPad * GUIManager.density + heightPos * GUIManager.density) / 2);
					path.lineTo((widthPad * GUIManager.density + widthPos * GUIManager.density) / 2, heightPos * GUIManager.density);
					path.lineTo((widthPad * GUIManager.density + widthPos * GUIManager.density) / 2, heightPad * GUIManager.density);
					path.close();
		            GUIManager.drawPath(canvas, path, stroke);
		        }
	        	break;
	        case BUTTON_PREV:
	        	if (DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER && DatabaseManager.isConnectedToServer ||  DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_LOCAL) {
					active = true;
		        } else {
					active = false;
	        	}
		        if (isIconTheme) {
		        	GUIManager.drawIcon(canvas, (active) ? R.drawable.ic_skip_previous_white_48dp : R.drawable.ic_skip_previous_white_48dp_disabled, widthPad, heightPad, null);
		        } else {
			        stroke = (active) ? GUIManager.get(GUIManager.colorDisplayActiveFilled) : GUIManager.get(GUIManager.colorDisplayInactiveFilled);
			       	// A mirror of next: both triangles point left, the first spanning from the
			       	// midpoint back to the left edge.
			       	path.moveTo((widthPad * GUIManager.density + widthPos * GUIManager.density) / 2, heightPad * GUIManager.density);
					path.lineTo(widthPad * GUIManager.density, (heightPad * GUIManager.density + heightPos * GUIManager.density) / 2);
					path.lineTo((widthPad * GUIManager.density + widthPos * GUIManager.density) / 2, heightPos * GUIManager.density);
					path.lineTo((widthPad * GUIManager.density + widthPos * GUIManager.density) / 2, heightPad * GUIManager.density);
					path.moveTo(widthPos * GUIManager.density, heightPad * GUIManager.density);
					path.lineTo((widthPad * GUIManager.density + widthPos * GUIManager.density) / 2, (heightPad * GUIManager.density + heightPos * GUIManager.density) / 2);
					path.lineTo(widthPos * GUIManager.density, heightPos * GUIManager.density);
					path.lineTo(widthPos * GUIManager.density, heightPad * GUIManager.density);
					path.close();
		            GUIManager.drawPath(canvas, path, stroke);
		        }
	        	break;
	        case BUTTON_MUTE:
	        	// local playback counts as muted when the music stream volume is zero
	        	AudioManager audioManager = (AudioManager) mainActivity.getSystemService(Context.AUDIO_SERVICE);
	        	int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// Active means sound is on, so the mute-icon drawable is used when active and the
				// volume-off drawable when muted.
				if (DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_MDP_SERVER && !DatabaseManager.isInMuteMode && DatabaseManager.isConnectedToServer || DatabaseManager.TargetMedia == DatabaseManager.TARGETMEDIA_LOCAL && volume > 0) {
					active = true;
		        } else {
					active = false;
	        	}
		        if (isIconTheme) {
		        	GUIManager.drawIcon(canvas, (active) ? R.drawable.ic_volume_mute_white_48dp : R.drawable.ic_volume_off_white_48dp, widthPad, heightPad, null);
		        } else {
		        	stroke = (active) ? GUIManager.get(GUIManager.colorDisplayActiveFilled) : GUIManager.get(GUIManager.colorDisplayInactiveFilled);
		        	// A speaker outline: a body a quarter block in from the top and bottom over
		        	// the left half, widening to the full height at the right edge.
		        	path.moveTo(widthPad * GUIManager.density,											heightPad * GUIManager.density + DIMENSION_BLOCK * GUIManager.density / 4.0f);
		        	path.lineTo(widthPad * GUIManager.density + DIMENSION_BLOCK * GUIManager.density / 2.0f, 	heightPad * GUIManager.density + DIMENSION_BLOCK * GUIManager.density / 4.0f);
		        	path.lineTo(widthPad * GUIManager.density + DIMENSION_BLOCK * GUIManager.density, 		heightPad * GUIManager.density); 
		        	path.lineTo(widthPad * GUIManager.density + DIMENSION_BLOCK * GUIManager.density,		heightPos * GUIManager.density);
		        	path.lineTo(widthPad * GUIManager.density + DIMENSION_BLOCK * GUIManager.density / 2.0f,	heightPos * GUIManager.density - DIMENSION_BLOCK * GUIManager.density / 4.0f);
		        	path.lineTo(widthPad * GUIManager.density,											heightPos * GUIManager.density - DIMENSION_BLOCK * GUIManager.density / 4.0f);
		        	path.lineTo(widthPad * GUIManager.density, 											heightPad * GUIManager.density + DIMENSION_BLOCK * GUIManager.density / 4.0f);
					path.close();
		            GUIManager.drawPath(canvas, path, stroke);
				}
				break;
	        case BUTTON_CONNECT:
	        	if (isIconTheme) {
	        		GUIManager.drawIcon(canvas, R.drawable.ic_loop_white_48dp, widthPad, heightPad, null);
	        	} else {
	        		// The drawn connect symbol is a stroked circle of radius 15, with two short
	        		// lines at its right edge forming an arrow tip. The drawable version does not
	        		// depend on state.
	        		GUIManager.drawCircle(canvas, DIMENSION_BLOCK / 2 +widthPad, DIMENSION_BLOCK / 2 +  heightPad, DIMENSION_BLOCK / 2, GUIManager.get(GUIManager.colorDisplayActiveStroked));
					GUIManager.drawLine(canvas, DIMENSION_BLOCK / 2 + widthPad + DIMENSION_BLOCK / 2, DIMENSION_BLOCK / 2 + heightPad, DIMENSION_BLOCK / 2 +   widthPad + DIMENSION_BLOCK / 4, DIMENSION_BLOCK / 2 +  heightPad - DIMENSION_BLOCK / 4, GUIManager.get(GUIManager.colorDisplayActiveStroked));
					// Integer division makes 30 / 8 * 5 equal 15, so this end lands on the
					// circle's right edge; 30 / 4 is 7 and 30 / 3 is 10.
					GUIManager.drawLine(canvas, DIMENSION_BLOCK / 2 + widthPad + DIMENSION_BLOCK / 2, DIMENSION_BLOCK / 2 + heightPad, DIMENSION_BLOCK / 2 +   widthPad + DIMENSION_BLOCK / 8 * 5,   DIMENSION_BLOCK / 2 + heightPad - DIMENSION_BLOCK / 3, GUIManager.get(GUIManager.colorDisplayActiveStroked));			
					// Drawn in the background colour, 3 units below the centre, to paint over part
					// of the symbol.
					GUIManager.drawLine(canvas, DIMENSION_BLOCK / 2 + widthPad, DIMENSION_BLOCK / 2 + heightPad + 3, DIMENSION_BLOCK / 2 +   widthPad + DIMENSION_BLOCK / 8 * 5,   DIMENSION_BLOCK / 2 + heightPad + 3, GUIManager.get(GUIManager.colorBackgroundKey));
	        	}
	        	break;
	        default:	
	        	break;
	        }
	        
	        // The box grows by the padding, so the bezel traces the outer edge of the background
	        // fill and not the icon.
	        widthPad -= padding;
	        widthPos += padding;
	        heightPad -= padding;
	        heightPos += padding;
	  
	        // draw bezel
	        if (pushedButton == buttonId) {
				GUIManager.drawLine(canvas, widthPad, heightPos, widthPad, heightPad, GUIManager.get(GUIManager.colorDarkBorder));
				GUIManager.drawLine(canvas, widthPad, heightPad, widthPos, heightPad, GUIManager.get(GUIManager.colorDarkBorder));
				GUIManager.drawLine(canvas, widthPos, heightPad, widthPos, heightPos, GUIManager.get(GUIManager.colorLightBorder));
				GUIManager.drawLine(canvas, widthPos, heightPos, widthPad, heightPos, GUIManager.get(GUIManager.colorLightBorder));
	        } else {
				GUIManager.drawLine(canvas, widthPad, heightPos, widthPad, heightPad, GUIManager.get(GUIManager.colorLightBorder));
				GUIManager.drawLine(canvas, widthPad, heightPad, widthPos, heightPad, GUIManager.get(GUIManager.colorLightBorder));
				GUIManager.drawLine(canvas, widthPos, heightPad, widthPos, heightPos, GUIManager.get(GUIManager.colorDarkBorder));
				GUIManager.drawLine(canvas, widthPos, heightPos, widthPad, heightPos, GUIManager.get(GUIManager.colorDarkBorder));
	        }
  
		}
	}

	public void PushButton(int buttonId) {
		// Only one button shows pressed at a time; pushing another replaces the previous id.
		this.pushedButton = buttonId;
		this.postInvalidate();
	}

	public static void ReleaseButton() {	
		// Static, so it acts on the instance stored in MainActivity.customImageView. Setting -1
		// matches no button id, so every bezel goes back to raised.
		if (MainActivity.customImageView != null) {
			MainActivity.customImageView.pushedButton = -1;
			MainActivity.customImageView.postInvalidate();
		}
	}
	
	public void redrawControlPanel() {
		// postInvalidate queues a redraw and may be called from threads other than the UI thread.
		postInvalidate();
	}
	
}

/*
 * Runs a paged setup dialog whose state is all static. init must run first to store the activity
 * and the one listener instance. showWizard(n) then resets the shared Dialog's views and buttons
 * for page n. onClick turns button and radio presses into page moves, such as page 1 to 4 for
 * local-only playback or page 6 to 8, and it records each press in a string that is logged on
 * close. Page 3 pings the entered server on a worker thread, page 5 starts a radio search that
 * updateWizardDialogWithRadioStations later fills in, and pages 6 to 8 play, queue and store the
 * station picked in the list.
 */
package com.renrivia.musicbox.androidapp;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SetupWizard implements View.OnClickListener,AdapterView.OnItemClickListener{
	/**
	 * Holds the page shown last. onClick and onItemClick read it to pick the next page, the volume
	 * control and whether Next may be enabled.
	 */
	private static int currentWizardPageNumber;
	private static List<String> feedTerms;
	private static List<String[]>[] elementsSetupWizard = new List[4];
	private static Dialog dialogWizard;
	private static MainActivity mainActivity;
	private static SetupWizard setupWizard;
	private static boolean isWizardWaitingForContent;
	/**
	 * Replaced with a new adapter for each search result. Pages 6 to 8 read its first selected
	 * item, so a search must have finished before those pages are reached.
	 */
	private static LazyAdapter lazyAdapterListView;
	private static ListView lstVwWizard;
	/**
	 * Grows by the page number plus one action letter per press, e.g. Next on page 1 adds "1N".
	 * Nothing here resets it, so it builds up across wizard runs.
	 */
	private static String buttonActivities="";
	private static String wizardFirstPageContent;
	
	/**
	 * Must be called before show or showWizard, since both use mainActivity and pass setupWizard
	 * as the listener for every button and list.
	 */
	public static void init(MainActivity activity) {
		mainActivity=activity;
		setupWizard=new SetupWizard();
	}

	@Override
	public void onClick(View v) {
		// Handles the button that opens the wizard as well as every button and radio choice inside
		// the dialog.
		switch(v.getId()){
			case R.id.bttnShowSetupWizard:
				((EditText)dialogWizard.findViewById(R.id.dtTxtWizardIPAdress)).setText(DatabaseManager.SERVERIP);
				showWizard(1);
				break;
			// Either answer to the page 1 question is enough to unlock Next.
			case R.id.rdBttnMDPPresent:
				reportButtonAction('P');
				dialogWizard.findViewById(R.id.bttnWizardNext).setEnabled(true);
				break;
			case R.id.rdBttnMDPNotPresent:
				reportButtonAction('O');
				dialogWizard.findViewById(R.id.bttnWizardNext).setEnabled(true);
				break;
			// Hearing the stream unlocks Next and Close, which pages 6 and 7 had disabled.
			case R.id.rdBttnUserCanHear:
				reportButtonAction('H');
				dialogWizard.findViewById(R.id.bttnWizardNext).setEnabled(true);
				dialogWizard.findViewById(R.id.bttnWizardClose).setEnabled(true);
				break;
			// Not hearing hides the check, unlocks Close and Previous, and picks a hint by page.
			// Page 6 plays on this device, so it suggests another station; page 7 shows the other
			// hint.
			case R.id.rdBttnUserCannotHear:
				reportButtonAction('O');
				dialogWizard.findViewById(R.id.lnLytRadioCheck).setVisibility(View.GONE);
				dialogWizard.findViewById(R.id.bttnWizardClose).setEnabled(true);
				dialogWizard.findViewById(R.id.bttnWizardPrevious).setEnabled(true);
				// check number of page
				if (currentWizardPageNumber==6) {
					((TextView)dialogWizard.findViewById(R.id.txtVwWizardHelp)).setText(mainActivity.getResources().getString(R.string.wizard_hint_select_another_radio_station));
				}
				else {
					((TextView)dialogWizard.findViewById(R.id.txtVwWizardHelp)).setText(mainActivity.getResources().getString(R.string.wizard_hint_check_raspi_settings));
				}
				break;
			// Page 6 plays the stream on this device and steps the level by 1; on other pages the
			// level goes through changeMPDAudioLevel in steps of 10.
			case R.id.bttnWizzardLocalRadioCheckVolumeUp:
				reportButtonAction('+');
				if (currentWizardPageNumber==6) {
					MainActivity.changeLocalAudioLevel(1);
				}
				else {
					MainActivity.changeMPDAudioLevel(10);
				}
				break;
			case R.id.bttnWizzardLocalRadioCheckVolumeDown:
				reportButtonAction('-');
				if (currentWizardPageNumber==6) {
					MainActivity.changeLocalAudioLevel(-1);
				}
				else {
					MainActivity.changeMPDAudioLevel(-10);
				}
				break;
			case R.id.bttnWizardPrevious:
				reportButtonAction('P');
				// Page 9 has no predecessor of its own, so Previous returns to the start.
				// Page 4 reached by the local-only jump goes back to page 1 as well.
				if (currentWizardPageNumber==9 || currentWizardPageNumber==4 && ((RadioButton)dialogWizard.findViewById(R.id.rdBttnMDPNotPresent)).isChecked()) {
					showWizard(1);
				}
				else {
					showWizard(currentWizardPageNumber-1);
				}
				break;
			// Close only hides the dialog, so a later showWizard reuses the same views and any
			// text already typed. The press log is sent when it closes.
			case R.id.bttnWizardClose:
				reportButtonAction('C');
				dialogWizard.hide();
				mainActivity.hideSoftKeyboard(dialogWizard.getWindow().getDecorView().getRootView().getWindowToken());
				Functions.doLogToHome("Setup Wizard closed", buttonActivities);
				break;
			case R.id.bttnWizardNext:
				reportButtonAction('N');
				// Choosing "not present" on page 1 saves local playback as the target, both in the
				// settings and in DatabaseManager.TargetMedia, before jumping ahead.
				if (currentWizardPageNumber==1 && ((RadioButton)dialogWizard.findViewById(R.id.rdBttnMDPNotPresent)).isChecked()) {
					DatabaseManager.saveSetting(DatabaseManager.SETTING_TARGET_MEDIA, "TARGET_MEDIA", "" + DatabaseManager.TARGETMEDIA_LOCAL);
					DatabaseManager.TargetMedia=DatabaseManager.TARGETMEDIA_LOCAL;
					MainActivity.markActionBarAsLocalTarget();
					showWizard(4); // Jump over page two as no IP adress is needed if only local radio is used.
				}
				else if (currentWizardPageNumber==6 && ((RadioButton)dialogWizard.findViewById(R.id.rdBttnMDPNotPresent)).isChecked()) {
					showWizard(8);
				}
				else showWizard(currentWizardPageNumber+1);
				break;
		}
		
	}
	
	/**
	 * Appends the page number and then the letter, e.g. Next on page 3 adds "3N". The letter 'O'
	 * serves both negative radio choices, and the page number tells them apart.
	 */
	private void reportButtonAction(Character action) {
		buttonActivities+=currentWizardPageNumber+action.toString();
	}
	
	/**
	 * Always restarts at page 1 and makes sure the dialog is visible.
	 */
	public static void show() {
		showWizard(1);
		dialogWizard.show();
	}
	/**
	 * Each call first resets the shared buttons and views for the page, because one Dialog serves
	 * all pages. A page may redirect by calling itself and returning: page 2 in local mode goes to
	 * 4, and page 3 with an empty address goes back to 2.
	 */
	public static void showWizard(int pageNumber) {
		currentWizardPageNumber=pageNumber;
		// build Dialog first time
		if (dialogWizard==null) {
			dialogWizard = new Dialog(mainActivity);
			dialogWizard.setContentView(R.layout.setup_wizard);
			dialogWizard.setTitle(mainActivity.getResources().getString(R.string.wizard_title));
			// Back presses and outside taps do not dismiss the dialog, so the Close button is the
			// only way out.
			dialogWizard.setCancelable(false);
		}
		
		Button bttnWizardNext=dialogWizard.findViewById(R.id.bttnWizardNext);
		bttnWizardNext.setOnClickListener(setupWizard);
		// Listeners are attached again on every call. Next is hidden on pages 8 and 9, where the
		// flow ends.
		bttnWizardNext.setVisibility((pageNumber==8 || pageNumber==9)? View.INVISIBLE:View.VISIBLE);
		bttnWizardNext.setEnabled(true);
		bttnWizardNext.setTypeface(GUIManager.getTypeface());
		// close button is hidden on pages two and three
		Button bttnWizardClose=dialogWizard.findViewById(R.id.bttnWizardClose);
		bttnWizardClose.setOnClickListener(setupWizard);
		bttnWizardClose.setVisibility((pageNumber==1 || pageNumber>3) ? View.VISIBLE:View.INVISIBLE);
		bttnWizardClose.setTypeface(GUIManager.getTypeface());
		Button bttnWizardPrevious=dialogWizard.findViewById(R.id.bttnWizardPrevious);
		bttnWizardPrevious.setOnClickListener(setupWizard);
		bttnWizardPrevious.setTypeface(GUIManager.getTypeface());
		bttnWizardPrevious.setVisibility((currentWizardPageNumber>1) ? View.VISIBLE:View.INVISIBLE);
		// Pages 6 to 8 disable it again.
		bttnWizardPrevious.setEnabled(true);
		Button bttnWizzardLocalRadioCheckVolumeDown=dialogWizard.findViewById(R.id.bttnWizzardLocalRadioCheckVolumeDown);
		bttnWizzardLocalRadioCheckVolumeDown.setOnClickListener(setupWizard);
		bttnWizzardLocalRadioCheckVolumeDown.setTypeface(GUIManager.getTypeface());
		Button bttnWizzardLocalRadioCheckVolumeUp=dialogWizard.findViewById(R.id.bttnWizzardLocalRadioCheckVolumeUp);
		bttnWizzardLocalRadioCheckVolumeUp.setOnClickListener(setupWizard);
		bttnWizzardLocalRadioCheckVolumeUp.setTypeface(GUIManager.getTypeface());
		// texts
		final TextView txtVwWizardHelp=dialogWizard.findViewById(R.id.txtVwWizardHelp);
		txtVwWizardHelp.setTypeface(GUIManager.getTypeface());
		// Views (Listview,Imagedview,WebView)
		lstVwWizard=dialogWizard.findViewById(R.id.lstVwWizard);
		// At most one of the list, image and web views is visible: the list on page 5, the image
		// on 6 and the web view on 7.
		lstVwWizard.setVisibility((pageNumber==5)? View.VISIBLE:View.GONE);
		final ImageView mgVwWizard=dialogWizard.findViewById(R.id.mgVwWizard);
		mgVwWizard.setVisibility((pageNumber==6)? View.VISIBLE:View.GONE);
		final WebView wbVwWizard=dialogWizard.findViewById(R.id.wbVwWizard);
		wbVwWizard.setVisibility((pageNumber==7)? View.VISIBLE:View.GONE);
		// input elements (Edittext)
		final EditText dtTxtWizardRadioStationName=dialogWizard.findViewById(R.id.dtTxtWizardRadioStationName);
		dtTxtWizardRadioStationName.setVisibility((pageNumber==4)? View.VISIBLE:View.GONE);
		dtTxtWizardRadioStationName.setTypeface(GUIManager.getTypeface());
		EditText dtTxtWizardIPAdress=dialogWizard.findViewById(R.id.dtTxtWizardIPAdress);
		dtTxtWizardIPAdress.setVisibility((pageNumber==2)? View.VISIBLE:View.GONE);
		dtTxtWizardIPAdress.setTypeface(GUIManager.getTypeface());
		// Text after a '+' in the address field is cut off here, e.g. "host+debug" gives "host".
		// Page 3 still saves the full text so that the suffix can be read back.
		String IPAdress;
		if(dtTxtWizardIPAdress.getText().toString().contains("+")){
			IPAdress=dtTxtWizardIPAdress.getText().toString().substring(0,dtTxtWizardIPAdress.getText().toString().indexOf("+"));
		}else
			IPAdress=dtTxtWizardIPAdress.getText().toString();
			
		// Radiobuttons
		RadioGroup rdGrpMDPPresent=dialogWizard.findViewById(R.id.rdGrpMDPPresent);
		rdGrpMDPPresent.setVisibility((pageNumber==1)? View.VISIBLE:View.GONE);
		RadioButton rdBttnMDPPresent=dialogWizard.findViewById(R.id.rdBttnMDPPresent);
		rdBttnMDPPresent.setOnClickListener(setupWizard);
		RadioButton rdBttnMDPNotPresent=dialogWizard.findViewById(R.id.rdBttnMDPNotPresent);
		rdBttnMDPNotPresent.setOnClickListener(setupWizard);
		// next is only possible once an option was chosen
		if(pageNumber==1){
			bttnWizardNext.setEnabled(rdBttnMDPPresent.isChecked()|| rdBttnMDPNotPresent.isChecked());
		}
		// skip the IP-Adress entry as no Music Dealer Pillar is present
		if(pageNumber==2 && rdBttnMDPNotPresent.isChecked()) {
			showWizard(4);
			return;
		}
		// The hearing check is hidden here and shown again only by pages 6 and 7. Both answers are
		// cleared so that each visit starts unanswered.
		dialogWizard.findViewById(R.id.lnLytRadioCheck).setVisibility(View.GONE);
		
		RadioButton rdBttnUserCanHear=dialogWizard.findViewById(R.id.rdBttnUserCanHear);
		rdBttnUserCanHear.setOnClickListener(setupWizard);
		rdBttnUserCanHear.setChecked(false);
		RadioButton rdBttnUserCannotHear=dialogWizard.findViewById(R.id.rdBttnUserCannotHear);
		rdBttnUserCannotHear.setOnClickListener(setupWizard);
		rdBttnUserCannotHear.setChecked(false);
		
		// check if user can hear
		if(pageNumber==6){
			// Both answers were just cleared, so this leaves Next disabled until onClick gets an
			// answer.
			bttnWizardNext.setEnabled(rdBttnUserCanHear.isChecked() || rdBttnUserCannotHear.isChecked());
		}
		switch(pageNumber){
			case 1:
				dialogWizard.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
				txtVwWizardHelp.setText(mainActivity.getResources().getString(R.string.wizard_one));
				// Fills in the stored address only when one exists and the field is still empty,
				// so text typed on an earlier visit is kept.
				if(DatabaseManager.SERVERIP.length()>0 && dtTxtWizardIPAdress.getText().length()==0) dtTxtWizardIPAdress.setText(DatabaseManager.SERVERIP);
				break;
			case 2: // enter IP-Adress // only used if Music Dealer Pillar is used
				dialogWizard.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
				txtVwWizardHelp.setText(mainActivity.getResources().getString(R.string.wizard_two));
				mainActivity.showSoftKeyboard();
				dtTxtWizardIPAdress.requestFocus();
				break;
			case 3: // check if Server is online
				// An address that is empty after the cut sends the user back to page 2.
				if (IPAdress.length()==0){
					showWizard(2);
					return;
				}
				txtVwWizardHelp.setText(mainActivity.getResources().getString(R.string.wizard_three));
				bttnWizardNext.setEnabled(false);
				dialogWizard.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
				// The ping runs off the UI thread and posts its result back. Next stays disabled
				// until the ping succeeds, and the loading panel is hidden in either case.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final boolean isServerReachableByPing = Functions.isServerReachableByPing(IPAdress);
						mainActivity.runOnUiThread(new Runnable() {
			                 public void run() {
			                	 if(isServerReachableByPing){
			                		 txtVwWizardHelp.setText(mainActivity.getResources().getString(R.string.wizard_three_ok));
			                		 dialogWizard.findViewById(R.id.bttnWizardClose).setEnabled(true);
			                		 // On success the cut address becomes the live server, while
			                		 // the raw field text, suffix included, is saved under
			                		 // SERVERID; the debug and demo flags are then read back from
			                		 // that saved text.
			                		 DatabaseManager.SERVERIP=IPAdress;
			                		 DatabaseManager.saveSetting(DatabaseManager.SETTING_SERVER_ID, "SERVERID", ((EditText)dialogWizard.findViewById(R.id.dtTxtWizardIPAdress)).getText().toString());
			                		 Functions.isDebug=DatabaseManager.getSetting("SERVERID").contains("+debug");
			                		 Functions.isDemo=DatabaseManager.getSetting("SERVERID").contains("+demo");
			                	 }
			                	 else txtVwWizardHelp.setText(mainActivity.getResources().getString(R.string.wizard_three_no_ping));
			                	 bttnWizardNext.setEnabled(isServerReachableByPing);
			                	 dialogWizard.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
			                 }
			             });
					}}).start();
				break;
			case 4: // enter radio station name
				txtVwWizardHelp.setText(mainActivity.getResources().getString(R.string.wizard_four));
				dtTxtWizardRadioStationName.requestFocus();
				dialogWizard.findViewById(R.id.bttnWizardClose).setEnabled(true);
				break;
			case 5: // Create List
				txtVwWizardHelp.setText(mainActivity.getResources().getString(R.string.wizard_five));
				// updateWizardDialogWithRadioStations fills the list and hides this loading panel
				// once results arrive.
				WebService.doRadioSearchBySetupWizard(dtTxtWizardRadioStationName.getText().toString());
				dialogWizard.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
				// A click on a found station enables it.
				bttnWizardNext.setEnabled(false);
				dialogWizard.findViewById(R.id.bttnWizardClose).setEnabled(true);
				break;
			case 6:
				// Plays the first selected station on this device. Close and Previous stay
				// disabled until a hearing answer is given.
				MainActivity.startLocalRadioStream(lazyAdapterListView.getFirstSelectedItem());
				bttnWizardNext.setEnabled(false);
				txtVwWizardHelp.setText(mainActivity.getResources().getString(R.string.wizard_six));
				dialogWizard.findViewById(R.id.lnLytRadioCheck).setVisibility(View.VISIBLE);
				dialogWizard.findViewById(R.id.bttnWizardClose).setEnabled(false);
				dialogWizard.findViewById(R.id.bttnWizardPrevious).setEnabled(false);
				break;
			case 7:
				// Stops the local test stream and restarts the TCP receiver before queuing the
				// chosen station by URL and name.
				MainActivity.stopLocalRadioStream();
				MainActivity.restartTCPClientReceiverTask();
				final HashMap<Integer, String> radiostation = lazyAdapterListView.getFirstSelectedItem();
				// Radio-Empfang aufmachen
				MainActivity.addSongToPlayList(radiostation.get(MainActivity.LISTTYPE_URL),radiostation.get(MainActivity.LISTTYPE_NAME),true,true);
				bttnWizardNext.setEnabled(false);
				txtVwWizardHelp.setText(mainActivity.getResources().getString(R.string.wizard_seven));
				dialogWizard.findViewById(R.id.lnLytRadioCheck).setVisibility(View.VISIBLE);
				dialogWizard.findViewById(R.id.bttnWizardClose).setEnabled(false);
				dialogWizard.findViewById(R.id.bttnWizardPrevious).setEnabled(false);
				break;
			case 8:
				// On the last page the chosen station is stored and both streams are stopped.
				// Previous stays disabled, so the user can only close.
				MainActivity.stopLocalRadioStream();
				txtVwWizardHelp.setText(mainActivity.getResources().getString(R.string.wizard_eight));
				bttnWizardPrevious.setEnabled(false);
				bttnWizardClose.setEnabled(true);
				final HashMap<Integer, String> radiostationTarget = lazyAdapterListView.getFirstSelectedItem();
				MainActivity.addRadioStation(radiostationTarget.get(MainActivity.LISTTYPE_URL),radiostationTarget.get(MainActivity.LISTTYPE_NAME));
				MainActivity.stopMPDRadioStream();
				break;
		
		}
		// Calls that redirect return before this line, so the inner call does the showing.
		if(!dialogWizard.isShowing())dialogWizard.show();
	}
	/**
	 * Toggles the tapped row and enables Next only on page 5 with at least one row selected; e.g.
	 * tapping the only selected row again clears it and disables Next.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if(parent.getId() == R.id.lstVwWizard){
			lazyAdapterListView.inverseSingleSelectionState(position);
			lazyAdapterListView.notifyDataSetChanged();
			Button bttnWizardNext=dialogWizard.findViewById(R.id.bttnWizardNext);
			bttnWizardNext.setEnabled(currentWizardPageNumber==5 && (lazyAdapterListView.getNumberOfSelectedItems()>0));
		}
	}
	/**
	 * Parses the raw result on the calling thread, then installs a new adapter on the UI thread.
	 * It needs dialogWizard and lstVwWizard, which exist once showWizard has run.
	 */
	public static void updateWizardDialogWithRadioStations(final String result, final int selectedRadioSearchType) {
		final ArrayList<HashMap<Integer, String>> searchResult = MainActivity.solveSearchResult(selectedRadioSearchType,result);
		mainActivity.runOnUiThread(new Runnable() {
	         public void run() {
	        	 final TextView txtVwWizardHelp=dialogWizard.findViewById(R.id.txtVwWizardHelp);
	        	 txtVwWizardHelp.setText(mainActivity.getResources().getString(R.string.wizard_five_found));
	        	 lazyAdapterListView = new LazyAdapter(mainActivity, searchResult);
	      		 lstVwWizard.setAdapter(lazyAdapterListView);
	      		 lstVwWizard.setOnItemClickListener(setupWizard);
	      		 dialogWizard.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
	         }
	     });
	}
}

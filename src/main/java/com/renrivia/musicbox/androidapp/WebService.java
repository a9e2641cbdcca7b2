package com.renrivia.musicbox.androidapp;

import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for blocking HTTP GET requests; each search method runs its request on a new
 * thread and hands the raw response text to the UI.
 */
public class WebService {

	// Konstanten:
	
	public static int SEARCH_TYPE_RADIO_DIRBLE = 0;
	public static int SEARCH_TYPE_SONG = 1;
	public static int SEARCH_TYPE_WIZARD_RADIO_DIRBLE = 2;
	public static int SEARCH_TYPE_RADIO_RADIO_BROWSER = 3;
	public static int SEARCH_TYPE_WIZARD_RADIO_RADIO_BROWSER = 4;

	// http/1.1-GET-Request ausführen
	// (blockierender Request)
	public static String doRequest(String urlString)
	{
		BufferedReader reader = null;
		 
		// Stays empty on any failure, so callers get "" and never null.
		String result = "";
		
		try
		{
			HttpClient client = new DefaultHttpClient();           
			client.getParams().setParameter("http.useragent", "android");

			HttpGet request = new HttpGet();
			request.setHeader("Content-Type", "text/plain; charset=utf-8"); 
			request.setURI(new URI(urlString));
			
			HttpResponse response = client.execute(request);
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer sb = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) 
			{
				// Every line gets the separator, including the last, so non-empty results end with
				// a line separator.
				sb.append(line + NL);
			}
			reader.close();
	
			result = sb.toString();
		}
		catch (Exception ex)
		{
			Functions.doLogToConsole(ex.getMessage());
		}
		finally
		{
			try
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (IOException ex)
			{
				Functions.doLogToConsole("BBB" + ex.toString());
			}
		}
		
		return result;
	}

	// The stream URL of an M3U file: the first line of the trimmed body that is no "#" comment,
	// or "" when the request fails.
	public static String doPlaylistRequest(String urlString)
	{
		String body = doRequest(urlString).trim();
		for (String line : body.split("\n"))
			if (!line.startsWith("#")) return line.trim();
		return body;
	}

	// Suchbegriff für die URL kodieren (Spaces werden dabei zu Plus)
	private static String encodeSearchParameter(String searchparameter)
	{
		try
		{
			return URLEncoder.encode(searchparameter, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Only spaces are replaced here; other characters stay unencoded.
			return searchparameter.replace(' ', '+');
		}
	}

	public static void fetchSpotifyBitmap(final String songURL)
	{
		new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					// hole die Albuminfo (inkl. Bild-URL) zu einem Song:
					String songURI = songURL.substring(Math.max(songURL.lastIndexOf(':')+1, 0));
					// Takes the text after the last colon, so "spotify:track:abc" becomes "abc";
					// with no colon, lastIndexOf gives -1 and the whole string is used.
					String query = "https://api.spotify.com/v1/tracks/" + songURI; 
					
					String s = WebService.doRequest(query);
					
					// Set before parsing, so it records the URL even when the request or parsing
					// fails.
					DatabaseManager.currentTrackLastFetchedBitmapURL = songURL;
					
					try
					{
						// Spotify-Response parsen und URL der Bild-Resource erhalten:
						JSONObject jsonobject = new JSONObject(s);
						JSONObject album   = jsonobject.getJSONObject("album");
						JSONArray photoArray  = album.getJSONArray("images");
	
						// Bild holen und einbinden:
						if(photoArray.length() > 1)
						{
							// Uses the second image, which is why at least two entries are
							// required; with fewer, the bitmap is cleared.
							String photoURL = photoArray.getJSONObject(1).getString("url");
							
				            // von Spotify das Bitmap holen:
				        	URL url = new URL(photoURL);
				            
				        	// Blocking download, acceptable only because this runs on the worker
				        	// thread.
				        	// The stream is closed after decoding, also when decoding fails.
				        	try (InputStream in = url.openConnection().getInputStream())
				        	{
				        		DatabaseManager.currentTrackBitmap = BitmapFactory.decodeStream(in);
				        	}
		
				            MainActivity.redrawControlPanel();
						}
						else
						{
							DatabaseManager.currentTrackBitmap = null;
						}
					}
					catch (JSONException e)
					{
						// An empty response from doRequest also ends up here, leaving the previous
						// bitmap in place.
						Functions.doLogToConsole(e.getMessage());
						e.printStackTrace();
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}					
				}
			}			
		).start();		
	}

	// Aufsitzer auf doRequest für Spotify-Suche als separaten Thread
	public static void doSpotifySearch(final String searchparameter)
	{		
		new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					// der Name darf Spaces enthalten, allerdings sind dann Plus statt Space
					// in der URL anzugeben:
					String urlWithQueryIncluded = "https://api.spotify.com/v1/search?type=track&limit=50&q=" + encodeSearchParameter(searchparameter);	
					String result = WebService.doRequest(urlWithQueryIncluded);
					
					// On failure the result is an empty string and is still passed to the UI.
					MainActivity.showSearchResultByUICall(result, SEARCH_TYPE_SONG);
				}
			}
		).start();		
	}
	

	// Aufsitzer auf doRequest für Radiosender-Suche (Radio-Browser) als separaten Thread
	public static void doRadioSearch(final String searchparameter)
	{
		new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					// der Name darf Spaces enthalten, allerdings sind dann Plus statt Space
					// in der URL anzugeben:
					String urlWithQueryIncluded = "http://www.radio-browser.info/webservice/json/stations/" + encodeSearchParameter(searchparameter);		
					String result = WebService.doRequest(urlWithQueryIncluded);
					
					MainActivity.showSearchResultByUICall(result, SEARCH_TYPE_RADIO_RADIO_BROWSER);
				}
			}
		).start();		
	}

	
	// Aufsitzer auf doRequest für Radiosender-Suche im Setup als separaten Thread:
	public static void doRadioSearchBySetupWizard(final String searchparameter)
	{
		new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					// der Name darf Spaces enthalten, allerdings sind dann Plus statt Space
					// in der URL anzugeben:
					String urlWithQueryIncluded = "http://www.radio-browser.info/webservice/json/stations/" + encodeSearchParameter(searchparameter);		
					String result = WebService.doRequest(urlWithQueryIncluded);
					
					// As above, an empty result still reaches the wizard.
					SetupWizard.updateWizardDialogWithRadioStations(result, SEARCH_TYPE_WIZARD_RADIO_RADIO_BROWSER);
				}
			}				
		).start();		
	}
	
}

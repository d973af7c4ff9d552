/*
 * Static helpers for an Android app, all reading the application-wide FreeSpot.context, so it must
 * be set before any of them run. They cover toasts, fade animations, haversine distance in meters,
 * string and int values in a private preferences file named "data", PNG files in a private images
 * folder, a lazily built analytics tracker, cookie parsing, and a logout routine. The class also
 * caches a few values in static fields: the app version, the tracker and the location manager.
 * Logout clears user settings, database tables and the given preference keys, resets the push
 * installation's user id, then starts an activity.
 */
package com.galmefen.freespot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.galmefen.freespot.model.User;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseInstallation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.TextUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.json.JSONArray;

public class Util {

	private static final String TAG = Util.class.getSimpleName();

	/**
	 * Reassigned on each activateGps call rather than kept from a single lookup.
	 */
	private static android.location.LocationManager mLocManager; 
	
	public static final String SHARED_PREFS_CONNECTED = "connected";
	public static final String SHARED_PREFS_LAST_UPDATE_MESSAGE = "last_update_message";
	public static final String SHARED_PREFS_LAST_UPDATE_SPOT = "last_update_spot";
	public static final String SHARED_PREFS_SESSION_COOKIE = "sessionid";
	public static final String SHARED_PREFS_IMAGE_PROFILE = "imageProfile";

	public static final int CODE_EMAIL_TAKEN = 1501;
	
	/**
	 * Filled on the first successful lookup in getVersion; while it is null or empty, each call
	 * looks it up again.
	 */
	private static String version;
	/**
	 * Built once by the synchronized getTracker and then shared by every tracking call.
	 */
	private static Tracker tracker;
	
	// Log and toast
	public static void toastLog(String m){
		Log.i(TAG, m);
		// Uses the app-wide context, so callers need not pass an Activity.
		Toast.makeText(FreeSpot.context, m, Toast.LENGTH_SHORT).show();
	}
	
	// Action bar
	public static void setupActionBar(Activity act, String name) {
		ActionBar ab = act.getActionBar();
		ab.setTitle(name);
	}

	// Views animations
	public static void show(final View v, int duration) {
		// The view is made visible first so the fade from alpha 0 to 1 is actually drawn.
		v.setVisibility(View.VISIBLE);
		
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(duration);
		v.startAnimation(anim);
	}

	public static void hide(final View v, int duration) {
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(duration);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation a) {}
			public void onAnimationRepeat(Animation a) {}
			// GONE is applied only once the fade ends, so the view stays drawn while fading and
			// then stops taking layout space.
			public void onAnimationEnd(Animation a) { v.setVisibility(View.GONE); }
		});
		v.startAnimation(anim);
	}

	//A haversine approach to calculate the distance 
	public static int distance(double lat1, double lng1, double lat2, double lng2) {
		// Distance is computed in miles and then turned into meters. For two points one degree of
		// latitude apart, dLat is 0.01745 rad, c is 0.01745, dist is about 69.09 miles, and the
		// result is 69.09 × 1609 ≈ 111170 m.
		double earthRadius = 3958.75; //in miles
		double dLat = Math.toRadians(lat2-lat1);
		double dLng = Math.toRadians(lng2-lng1);

		double a = (Math.sin(dLat/2) * Math.sin(dLat/2)) 
				+ (Math.cos(Math.toRadians(lat1))
						* Math.cos(Math.toRadians(lat2))
						* Math.sin(dLng/2)
						* Math.sin(dLng/2));
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		double dist = earthRadius * c;
		int meterConversion = 1609;

		// The cast truncates toward zero; even half the earth's circumference, about 20 million
		// meters, fits in an int.
		return (int) (dist * meterConversion);
	}
	
	// Density methods for pixels
	public static int dpToPixels(float dps) 
	{
		// With a density of 2.0, 10.3 dp gives 20.6, which rounds to 21 px.
		final float densityScale = FreeSpot.context.getResources().getDisplayMetrics().density;
		return Math.round(dps * densityScale);
	}
	
	// Simple save strings/integers
	public static void saveString(String name, String value){
		// The same "data" file is read by getString, getInt and getCookie; commit writes
		// synchronously before returning.
		SharedPreferences pref = FreeSpot.context.getSharedPreferences("data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(name, value);
		editor.commit();
	}
	
	public static void saveInt(String name, int value){	
		// Ints are stored as strings, so a key written by saveString with non-numeric text makes
		// getInt throw NumberFormatException.
		saveString(name, String.valueOf(value));
	}
	
	public static String getString(String name, String defaultValue){
		SharedPreferences pref = FreeSpot.context.getSharedPreferences("data", Context.MODE_PRIVATE);
		return pref.getString(name, defaultValue);
	}
	
	public static int getInt(String name, int defaultValue){
		return Integer.parseInt(getString(name, String.valueOf(defaultValue)));
	}	
	
	// Images
	public static File getImagePath(String filename) {
		// getDir creates the private folder if it does not exist yet.
		File directory = new ContextWrapper(FreeSpot.context).getDir("images", Context.MODE_PRIVATE);
		File path = new File(directory, filename);
		return path;
	}
	
	public static void saveImage(Bitmap img, String filename) {
		try {
			FileOutputStream stream = new FileOutputStream(Util.getImagePath(filename));
			// PNG is lossless, so the quality argument has no effect on the output.
			img.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
		} catch (Exception e) {
			// Failures are only printed, so the caller gets no sign that the file was not written.
			e.printStackTrace();
		}
	}
	
	public static Bitmap loadImage(String filename) {
		Bitmap thumbnail = null;
		try {
			File file = Util.getImagePath(filename);
			FileInputStream in = new FileInputStream(file);
			// A missing file raises FileNotFoundException, which is caught, and bytes that cannot
			// be decoded make decodeStream return null; in both cases the caller receives null.
			thumbnail = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return thumbnail;
	}

	// Log in file, for heavy logs
	public static void logFile(String data){
		try{
			File file = new File(Environment.getExternalStorageDirectory() + "/freespot_log.html");

			// if file doesnt exists, then create it
			if (!file.exists()) {
				file.createNewFile();
			}
			
			// FileWriter opened without append overwrites the file, so it holds only the data from
			// the latest call.
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(data);
			bw.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Get string and int versions
	public static String getVersion(){
		if(Util.version == null || Util.version.equals("")){
			try {
				Util.version = FreeSpot.context.getPackageManager().getPackageInfo(FreeSpot.context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return Util.version;
	}
	
	public static int getSdkVersion(){
		return android.os.Build.VERSION.SDK_INT;
	}
	
	// Tools
	public static int time() {
		// Current time as whole seconds since the epoch, narrowed to an int.
		return (int)(System.currentTimeMillis()/1000);
	}
	
	// Google Analytics calls
	public static void trackView(String view) {
		Tracker t = Util.getTracker();
		// The screen name stays set on the shared tracker, so later hits also carry it.
		t.setScreenName(view);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	public static void trackEvent(String event, String action, String label, Long value) {
		Tracker t = Util.getTracker();
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		
		builder.setCategory(event)
		.setAction(action)
		.setLabel(label)
		.setValue((value == null)?0:value);
		
		t.send(builder.build());
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one tracker.
	 */
	synchronized private static Tracker getTracker() {
		if(tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(FreeSpot.context);
			tracker = analytics.newTracker(R.xml.global_tracker);
		}
		return tracker;
	}
	
	//Check the email validity
	public final static boolean isValidEmail(CharSequence target) {
		// Null or empty input returns false before the pattern is tried.
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
	
	//Cookie related methods
	public static BasicCookieStore getCookieStore(String cookieValue, String domainSearch) {
		String[] cookieValues = cookieValue.split(";");
		BasicCookieStore cs = new BasicCookieStore();
		BasicClientCookie cookie = null;

		for (int i = 0; i < cookieValues.length; i++) {
			// A part with an "=" gives a name and a value, split at the first "=", so a value may
			// itself hold "=". A part without one keeps its text as the name, with a null value.
			// Each part is trimmed, so "a=1; b=2" gives the names "a" and "b". An empty input still
			// yields one cookie with an empty name.
			String[] key = cookieValues[i].trim().split("=", 2);
			
			if(key.length == 2){
				cookie = new BasicClientCookie(key[0], key[1]);
			}else{
				cookie = new BasicClientCookie(key[0], null);
			}
		    cookie.setDomain(domainSearch);
		    cs.addCookie(cookie);
		}
		
		return cs;
	}	
	
	public static String getCookie() {
		SharedPreferences settings = FreeSpot.context.getSharedPreferences("data", Context.MODE_PRIVATE);
		String KEY_COOKIES = "Cookie";
		// Reads the "Cookie" key from the shared "data" file and returns an empty string when it
		// is absent.
		String cookie = settings.getString(KEY_COOKIES, "");
		return cookie;
	}
	
	/**
	 * The steps run in order: the connected flag is set to 0, profile fields are blanked, the user
	 * id is reset to User.DEFAULT_ID, the spot, message and conversation tables are emptied, and
	 * the given keys are removed from sp, which may be a different preferences file than "data".
	 */
	public static void disconnect(Context ctx, Class activity, SharedPreferences sp, String[] eraseKeys){
		int disconnected = 0;

		// Mark the user as disconnected
		Util.saveInt(Util.SHARED_PREFS_CONNECTED, disconnected);

		// Remove user specific datas
		Settings.setUserLastname("");
		Settings.setUserFirstname("");
		Settings.setUserCity("");
		Settings.setUserCountry("");
		Settings.setUserFavoriteSportName("");
		Settings.setUserFavoriteSportId("");
		Settings.setUserID(User.DEFAULT_ID);
		Settings.setUserMail("");

		Db.deleteSpots();
		Db.deleteMessages();
		Db.deleteConversations();

		// Remove the given shared prefs keys
		SharedPreferences.Editor prefEditor = sp.edit();
		for(String key : eraseKeys){
			prefEditor.remove(key);
		}
		prefEditor.commit();

		// Reset the user_id of the parse installation
		JSONArray userId = new JSONArray();
		// user_id is stored as a JSON array holding 0; saveInBackground returns before the save
		// completes.
		userId.put(0);
		ParseInstallation parseInstall = ParseInstallation.getCurrentInstallation();
		parseInstall.put("user_id", userId);
		parseInstall.saveInBackground();

		// Start the given activity, clearing the activities above it
		Intent intent = new Intent(ctx, activity);
		// CLEAR_TOP finishes the activities above an existing instance of the target in the task,
		// so back navigation cannot return to logged-in screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
	}


	public static boolean compareDate(DateTime d1, DateTime d2){

		boolean res =false;

		DateTimeComparator dtc = DateTimeComparator.getInstance();
		int i = dtc.compare(d1, d2);
		
		switch(i)
		{
		case -1 : 
			System.out.println("d1 is less than d2");
			break;
		case 0 :  
			System.out.println("d1 is equal to d2");
			break;
		case 1 :  
			System.out.println("d1 is greater than d2");
			// Only a comparator result of 1, meaning d1 is later than d2, yields true; equal or
			// earlier dates return false. The messages go to standard output, not the Android log.
			res = true;
			break;
		}
		
		return res;
	}
	
	public static boolean activateGps() {
		
		mLocManager = (LocationManager) FreeSpot.context.getSystemService(Context.LOCATION_SERVICE);
		
		if (mLocManager == null) {
			mLocManager = (LocationManager) FreeSpot.context.getSystemService(Context.LOCATION_SERVICE);
		}
		
		// This reports whether the GPS provider is switched on in settings, not whether a location
		// fix is available.
		return mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}

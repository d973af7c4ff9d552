/*
 * Runs once per process before any screen. It records itself and its application context in static
 * fields for code that has no Context of its own. It then puts the bundled database in place,
 * starts Parse, and asks the server for the categories, which are written to Db when they arrive.
 * Requests from anywhere go through addToRequestQueue, which makes one Volley queue on first use
 * and reuses it afterwards.
 */
package com.galmefen.freespot;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.galmefen.freespot.model.Category;
import com.parse.Parse;

import java.util.List;

/**
 * The application: holds the context, the Volley queue and the names sent to analytics, and
 * starts what every screen relies on (the local database, Parse, the categories).
 */
public class FreeSpot extends Application {

	// Analytics events
	public static final String EVENT_OPEN = "Open";
	public static final String EVENT_SPOT_ADDED = "Spot added";
	public static final String EVENT_SEARCH_POSITION = "Search position";
	public static final String EVENT_SEARCH_CITY = "Search city";
	public static final String EVENT_SPOT_ROUTE = "Spot route";
	public static final String EVENT_ADD_FAVORITE = "Add favorite";
	public static final String EVENT_REMOVE_FAVORITE = "Remove favorite";
	public static final String EVENT_SPOT_PHOTO = "Spot photo";

	// Analytics views
	public static final String DISPLAY_ADD_SPOT_FRAGMENT = "Home";
	public static final String DISPLAY_SEARCH = "Search";
	public static final String DISPLAY_LOCALISATION = "Spots and riders";
	public static final String DISPLAY_PROFILE = "Profile";
	public static final String DISPLAY_ADD_SPOT_ACTIVITY = "Add spot";
	public static final String DISPLAY_SPOT_DETAILS = "Spot details";
	public static final String DISPLAY_PROFILE_DETAILS = "Profile details";

	private static final String PARSE_APPLICATION_ID = "freespot";
	private static final String PARSE_CLIENT_KEY = "freespot-android";

	/**
	 * Set in onCreate and null before it, so only code that runs after the application has started
	 * may read it.
	 */
	public static Context context;
	private static FreeSpot instance;
	private RequestQueue requestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so that getInstance and context are ready for anything the following
		// calls reach.
		instance = this;
		context = getApplicationContext();

		// The bundled database must be in place before any Db call.
		Db.install(false);
		Parse.initialize(this, PARSE_APPLICATION_ID, PARSE_CLIENT_KEY);

		// Asynchronous: onCreate returns before the categories arrive. On an error nothing is
		// saved, so Db keeps whatever categories it held before.
		Network.loadCategories(new Network.CategoryListener() {
			@Override
			public void onCategoriesLoaded(List<Category> listCategories) {
				Db.saveCategories(listCategories);
			}

			@Override
			public void onCategoriesError() {
			}
		});
	}

	public static FreeSpot getInstance() {
		return instance;
	}

	/**
	 * Synchronized so that two threads adding their first request at the same time make only one
	 * queue.
	 */
	public synchronized <T> void addToRequestQueue(Request<T> req) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		requestQueue.add(req);
	}
}

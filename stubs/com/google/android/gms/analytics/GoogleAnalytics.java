package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics (not served by any registry here): it sends nothing, and keeps
 * and logs each hit its trackers are given. Only the members the app calls.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker(this);
	}

	/**
	 * The hits sent so far, oldest first.
	 */
	public List<Map<String, String>> getHits() {
		return hits;
	}

	void record(Map<String, String> hit) {
		Log.i("GoogleAnalytics", hit.toString());
		hits.add(hit);
	}
}

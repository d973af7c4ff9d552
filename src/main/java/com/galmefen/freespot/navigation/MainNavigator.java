/*
 * Swaps the fragment shown in the activity's pager container and keeps each swap on the back
 * stack. A null fragment does nothing, and exceptions from the transaction are only logged.
 */
package com.galmefen.freespot.navigation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.galmefen.freespot.R;

/**
 * Affiche un fragment
 */
public class MainNavigator {
	private final static String TAG = MainNavigator.class.getSimpleName();

	public static void displayFragment(FragmentActivity fragmentActivity,
			Fragment fragment) {
		FragmentManager fm = fragmentActivity.getSupportFragmentManager();
		if (fragment != null) {
			try {
				// The tag is the fragment class's toString, so fragments of one class share a tag.
				// Committing with state loss allowed lets the swap run even after the activity has
				// saved its state.
				fm.beginTransaction()
						.addToBackStack(null)
						.replace(R.id.pager, fragment,
								fragment.getClass().toString())
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.commitAllowingStateLoss();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
}

/*
 * Hides the final entry of its list from the spinner's dropdown while keeping it selectable in
 * code.
 */
package com.galmefen.freespot.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter whose callers add a blank last entry and select it: that entry is left out of
 * the count, so the spinner shows it without offering it in the list.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

	public SpinnerAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		// An empty list stays at 0 rather than -1. For example, three names plus the blank entry
		// give a count of 3.
		return count > 0 ? count - 1 : count;
	}
}

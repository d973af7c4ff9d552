/*
 * Shows the app's name followed by its version, in a screen whose action bar leads back.
 */
package com.galmefen.freespot.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.galmefen.freespot.R;
import com.galmefen.freespot.Util;

/**
 * The about screen: the app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		Util.setupActionBar(this, getString(R.string.about));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		((TextView) findViewById(R.id.about_text)).setText(getString(R.string.app_name) + " " + Util.getVersion());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the screen. Every other item is also reported as handled, so none of
		// them reaches the default handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}

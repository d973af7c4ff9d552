/*
 * Checks MainActivity at start: four tabs labelled from the sections array, and a picture-details
 * menu item shown only on the first tab. The search tab changes the bar title, and categories load
 * into Db in the background.
 */
package com.galmefen.freespot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.view.Menu;
import android.widget.TextView;

import com.galmefen.freespot.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsFourTabsAndLoadsCategories() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar bar = activity.getActionBar();
		String[] sections = activity.getResources().getStringArray(R.array.sections);
		assertEquals(4, bar.getTabCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(sections[i], ((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.text)).getText().toString());
		}

		// The menu field is filled only after setup, so wait before reading item visibility.
		AppHost.idleUntil(() -> AppHost.field(activity, "menu") != null);
		Menu menu = AppHost.field(activity, "menu");
		assertTrue(menu.findItem(R.id.action_picture_details).isVisible());
		bar.selectTab(bar.getTabAt(1));
		assertEquals(activity.getString(R.string.search), bar.getTitle());
		assertFalse(menu.findItem(R.id.action_picture_details).isVisible());
		assertTrue(menu.findItem(R.id.action_about).isVisible());

		// Categories come from the server asynchronously; poll until id 1 is stored.
		AppHost.idleUntil(() -> Db.getCategoryById(1) != null);
		assertEquals("Skate", Db.getCategoryById(1).getName());
	}
}

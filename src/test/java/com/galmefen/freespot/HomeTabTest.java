/*
 * Drives the home tab of MainActivity under Robolectric. Each test builds the activity through
 * start(), then selects menu items, clicks buttons and reads back started intents, toasts, alpha
 * and visibility. The highlighted rider and its picture are fetched in the background, so tests
 * poll with AppHost.idleUntil before asserting on the image or on Db. The GPS provider flag lives
 * on the application's LocationManager, so each test sets it before a click that reads it. The
 * later tests cover analytics hits, MainNavigator fragment swapping and the EncryptDecrypt round
 * trip.
 */
package com.galmefen.freespot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmefen.freespot.activity.AboutActivity;
import com.galmefen.freespot.activity.AddSpotActivity;
import com.galmefen.freespot.activity.FragmentSearch;
import com.galmefen.freespot.activity.MainActivity;
import com.galmefen.freespot.model.RiderHighlighted;
import com.galmefen.freespot.navigation.MainNavigator;
import com.galmefen.freespot.security.EncryptDecrypt;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class HomeTabTest {

	/**
	 * Runs the full create/start/resume setup, then waits for the private menu field, which is set
	 * after setup returns. Without this wait, menu() would look items up in a null Menu.
	 */
	private static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.idleUntil(() -> AppHost.field(activity, "menu") != null);
		return activity;
	}

	/**
	 * Reads the menu field by reflection and dispatches the item as if it were tapped. start()
	 * must have returned first.
	 */
	private static void menu(MainActivity activity, int id) {
		Menu menu = AppHost.field(activity, "menu");
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	/**
	 * Changes only the GPS provider on the shadow LocationManager. The add-spot button checks this
	 * flag at click time, so the call must come before the click.
	 */
	private static void gps(boolean on) {
		shadowOf((LocationManager) FreeSpot.context.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void homeShowsHighlightedRiderAndOpensItsPages() {
		MainActivity activity = start();
		ImageView backImg = (ImageView) activity.findViewById(R.id.backImg);
		// The rider picture arrives after a download, so poll until the drawable is set before
		// reading its width. The file check then shows the picture was also written to external
		// storage.
		AppHost.idleUntil(() -> backImg.getDrawable() != null);
		assertEquals(64, backImg.getDrawable().getIntrinsicWidth());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "homeRiderFreespot.png").length() > 0);
		RiderHighlighted rider = Db.getRider();
		assertEquals("Malo", rider.getFirstname());

		// The details item toggles the panel. This first call shows it, filled from the rider Db
		// returned; the second call below hides it again.
		menu(activity, R.id.action_picture_details);
		View details = activity.findViewById(R.id.picture_details);
		assertEquals(View.VISIBLE, details.getVisibility());
		assertEquals("Malo Kervella", text(activity, R.id.rider_name));
		assertEquals("Skate - 24 ans", text(activity, R.id.rider_category_age));
		assertEquals(rider.getDescription(), text(activity, R.id.rider_description));

		// getNextStartedActivity consumes the intent it returns, so each later peek sees only
		// starts made after it.
		activity.findViewById(R.id.learn_more).performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://example.org/riders/malo-kervella", link.getDataString());

		menu(activity, R.id.action_picture_details);
		assertEquals(View.GONE, details.getVisibility());

		activity.findViewById(R.id.follow_on_facebook_button).performClick();
		link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.facebook.com/example.page", link.getDataString());
		activity.findViewById(R.id.follow_on_youtube_button).performClick();
		link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.youtube.com/channel/EXAMPLE_CHANNEL_ID", link.getDataString());

		// With GPS on, the add-spot button starts AddSpotActivity with the boolean extra add set
		// to true.
		gps(true);
		activity.findViewById(R.id.add_spot_button).performClick();
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddSpotActivity.class.getName(), add.getComponent().getClassName());
		assertTrue(add.getBooleanExtra("add", false));
	}

	@Test
	public void addSpotNeedsGpsAndButtonsWaitWhileDetailsAreOpen() {
		MainActivity activity = start();
		gps(false);
		activity.findViewById(R.id.add_spot_button).performClick();
		// With GPS off nothing starts, and a toast asks the user to turn GPS on.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.activate_gps), ShadowToast.getTextOfLatestToast());

		gps(true);
		// The details toggle does nothing until a rider is stored (see the server-down test), so
		// wait for Db before opening the panel.
		AppHost.idleUntil(() -> Db.getRider() != null);
		menu(activity, R.id.action_picture_details);
		// While the panel is open, all three buttons ignore clicks and their row is dimmed to
		// exactly 0.5 alpha. The delta of 0 demands the exact value.
		for (int id : new int[] {R.id.add_spot_button, R.id.follow_on_facebook_button, R.id.follow_on_youtube_button}) {
			activity.findViewById(id).performClick();
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0.5f, activity.findViewById(R.id.welcome_buttons).getAlpha(), 0f);

		// a tab change closes the details
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
		assertEquals(View.GONE, activity.findViewById(R.id.picture_details).getVisibility());
		// Closing the details restores full alpha along with the buttons.
		assertEquals(1f, activity.findViewById(R.id.welcome_buttons).getAlpha(), 0f);
	}

	@Test
	public void withoutRiderDetailsAndLearnMoreDoNothing() {
		// With the server unreachable no rider is ever stored. The test idles for 300 ms of wall
		// time so the failed fetch can finish before anything is asserted.
		AppHost.withServerDown(() -> {
			MainActivity activity = start();
			long started = System.currentTimeMillis();
			AppHost.idleUntil(() -> System.currentTimeMillis() - started > 300);
			// Without a rider, the toggle leaves the panel hidden, learn more starts nothing, and
			// no background image is set.
			menu(activity, R.id.action_picture_details);
			assertEquals(View.GONE, activity.findViewById(R.id.picture_details).getVisibility());
			activity.findViewById(R.id.learn_more).performClick();
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertNull(((ImageView) activity.findViewById(R.id.backImg)).getDrawable());
			assertNull(Db.getRider());
		});
	}

	@Test
	public void aboutShowsNameAndVersion() {
		MainActivity activity = start();
		menu(activity, R.id.action_about);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		// The about text is the app name, a space, then the version name, which is expected to be
		// 1.0.
		assertEquals(about.getString(R.string.app_name) + " 1.0",
				((TextView) about.findViewById(R.id.about_text)).getText().toString());
	}

	@Test
	public void screenViewsAndEventsReachAnalytics() {
		// The analytics instance keeps every hit in one shared list. Its size is recorded first so
		// that only hits sent during this test are inspected.
		List<Map<String, String>> hits = GoogleAnalytics.getInstance(FreeSpot.context).getHits();
		int before = hits.size();
		MainActivity activity = start();
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
		Robolectric.buildActivity(AddSpotActivity.class, new Intent().putExtra("add", true)).setup();
		List<Map<String, String>> sent = hits.subList(before, hits.size());
		// Opening the app sends an open event, and moving to tab 1 sends a swipe event with value
		// "0" in the search display category.
		assertTrue(sent.toString(), sent.stream().anyMatch(h -> "event".equals(h.get("type"))
				&& FreeSpot.EVENT_OPEN.equals(h.get("category")) && "open".equals(h.get("action"))));
		assertTrue(sent.toString(), sent.stream().anyMatch(h -> "event".equals(h.get("type"))
				&& FreeSpot.DISPLAY_SEARCH.equals(h.get("category")) && "swipe".equals(h.get("action")) && "0".equals(h.get("value"))));
		// AddSpotActivity is built last, so its screen view must be the final hit.
		Map<String, String> last = sent.get(sent.size() - 1);
		assertEquals("screenview", last.get("type"));
		assertEquals(FreeSpot.DISPLAY_ADD_SPOT_ACTIVITY, last.get("screen"));
	}

	@Test
	public void displayFragmentReplacesPagerContent() {
		MainActivity activity = start();
		Fragment fragment = new FragmentSearch();
		// The replace is committed asynchronously; executePendingTransactions runs it now. After
		// it runs, the new fragment's view sits directly in the pager and the add-spot fragment is
		// no longer added.
		MainNavigator.displayFragment(activity, fragment);
		activity.getSupportFragmentManager().executePendingTransactions();
		assertTrue(fragment.isAdded());
		assertSame(activity.findViewById(R.id.pager), fragment.getView().getParent());
		assertFalse(((Fragment) AppHost.field(activity, "addSpotFragment")).isAdded());
	}

	@Test
	public void encryptGivesBase64AndDecryptGivesTextBack() {
		String text = "Été à Brest — ça glisse ✓";
		String encoded = EncryptDecrypt.encrypt(text);
		// The output is plain Base64 of the UTF-8 bytes, compared after trim because it may carry
		// trailing whitespace. decrypt takes the untrimmed string. The accented and symbol
		// characters check multi-byte handling.
		assertEquals(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)), encoded.trim());
		assertEquals(text, EncryptDecrypt.decrypt(encoded));
	}
}

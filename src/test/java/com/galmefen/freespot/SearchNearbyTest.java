/*
 * Covers the search and nearby tabs of MainActivity, plus several Network calls made directly.
 * Tests create users and spots through AppHost, open MainActivity and pull a tab's view out of its
 * fragment by reflection. They then drive the tab with pick, deliver and touch, waiting on
 * AppHost.idleUntil for server answers. deliver feeds a GPS fix through the shadow
 * LocationManager, which is how the nearby tab gets a position after localize or a category pick.
 * Got folds the callbacks of five Network listener interfaces into one value that await clears and
 * polls.
 */
package com.galmefen.freespot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmefen.freespot.activity.ChatActivity;
import com.galmefen.freespot.activity.MainActivity;
import com.galmefen.freespot.activity.SignInActivity;
import com.galmefen.freespot.activity.SpotActivity;
import com.galmefen.freespot.adapter.RiderAdapter;
import com.galmefen.freespot.model.Category;
import com.galmefen.freespot.model.Conversation;
import com.galmefen.freespot.model.Message;
import com.galmefen.freespot.model.Rider;
import com.galmefen.freespot.model.Spot;
import com.galmefen.freespot.model.User;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class SearchNearbyTest {

	@Test
	public void searchListsLatestSpotsThenTextInCategoryAndOpensASpot() {
		// nanoTime makes the name unique, so spots left by other tests cannot match the text
		// search.
		String word = "Bowl" + System.nanoTime();
		Settings.setUserID(AppHost.register("Eva", "Blanc", AppHost.newMail("eva"), "pw"));
		// Two spots share the name: one in category 1, one in category 2, a little apart.
		Spot skate = AppHost.addSpot(Settings.getUserID(), word, 1, 45.76, 4.84);
		Spot surf = AppHost.addSpot(Settings.getUserID(), word, 2, 45.77, 4.85);
		MainActivity activity = open();
		View search = tab(activity, "searchFragment");
		AdapterView<?> list = search.findViewById(R.id.spots_list);
		// Before any query the list shows the latest spots, so the surf spot, added second, comes
		// first.
		AppHost.idleUntil(() -> list.getCount() > 0);
		assertEquals(surf.getId(), ((Spot) list.getItemAtPosition(0)).getId());

		AppHost.categoriesLoaded();
		// Picking Skate, category 1, then searching the name narrows the list to the skate spot
		// alone.
		pick(search, "Skate");
		((EditText) search.findViewById(R.id.search_input)).setText(word);
		search.findViewById(R.id.search_button).performClick();
		AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(1, list.getCount());
		assertEquals(skate.getId(), ((Spot) list.getItemAtPosition(0)).getId());

		// Tapping a row starts SpotActivity with the spot id as the int extra spot.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertStarted(activity, SpotActivity.class, "spot", skate.getId());
	}

	@Test
	public void blankQueryToastsAndNoResultShowsNoSpots() {
		MainActivity activity = open();
		View search = tab(activity, "searchFragment");
		View list = search.findViewById(R.id.spots_list), noSpots = search.findViewById(R.id.no_spots);
		EditText input = search.findViewById(R.id.search_input);
		// Whitespace-only input is rejected locally with a toast, with no request sent.
		input.setText("  ");
		search.findViewById(R.id.search_button).performClick();
		assertEquals(activity.getString(R.string.search_must_enter_query), ShadowToast.getTextOfLatestToast());

		// Wait for the first load to settle, with rows or with the no-spots view. The visibility
		// checks below then concern the new search only.
		AppHost.idleUntil(() -> ((AdapterView<?>) list).getCount() > 0 || noSpots.getVisibility() == View.VISIBLE);
		// No spot holds this unique word, so the list is hidden and no_spots is shown.
		input.setText("nothing" + System.nanoTime());
		search.findViewById(R.id.search_button).performClick();
		AppHost.idleUntil(() -> noSpots.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getVisibility());

		// The same search with the server down toasts unknow_error, and the searching indicator
		// ends up hidden.
		AppHost.withServerDown(() -> {
			search.findViewById(R.id.search_button).performClick();
			AppHost.idleUntil(() -> activity.getString(R.string.unknow_error).equals(ShadowToast.getTextOfLatestToast()));
		});
		assertEquals(View.GONE, search.findViewById(R.id.searching).getVisibility());
	}

	@Test
	public void pickedCategoryIsSavedAndReachesTheOtherTabs() {
		MainActivity activity = open();
		AppHost.categoriesLoaded();
		View search = tab(activity, "searchFragment");
		ViewGroup sports = search.findViewById(R.id.sports);
		search.findViewById(R.id.sports_button).performClick();
		List<Category> categories = Db.getCategories();
		// The chooser holds one view per category, in Db order.
		assertEquals(categories.size(), sports.getChildCount());
		for (int i = 0; i < categories.size(); i++)
			assertEquals(categories.get(i).getName(), text(sports.getChildAt(i)));

		// Picking closes the chooser, relabels the button and saves the id and name in Settings.
		// The nearby tab then shows the same name.
		pick(search, "Surf");
		assertEquals(View.GONE, sports.getVisibility());
		assertEquals("Surf", text(search.findViewById(R.id.sports_button)));
		assertEquals(2, Settings.getCategory());
		assertEquals("Surf", Settings.getCategoryName());
		View nearby = tab(activity, "localisationFragment");
		assertEquals("Surf", text(nearby.findViewById(R.id.sports_button)));
	}

	@Test
	public void nearbyListsSpotsWithDistanceAndRidersToChatWith() {
		String mail = AppHost.newMail("max");
		AppHost.register("Max", "Petit", mail, "pw");
		int nina = AppHost.register("Nina", "Roux", AppHost.newMail("nina"), "pw");
		// The spot belongs to the second user. Signing in as the first one afterwards makes the
		// second a nearby rider to chat with.
		Settings.setUserID(nina);
		Spot spot = AppHost.addSpot(Settings.getUserID(), "Cale", 1, 48.39, -4.49);
		AppHost.signIn(mail, "pw");
		MainActivity activity = open();
		View nearby = tab(activity, "localisationFragment");
		// Localize starts a location request, which deliver then answers.
		nearby.findViewById(R.id.localize_button).performClick();
		// The fix is 0.02 degrees of latitude north of the spot, about 2.2 km, shown as 2km.
		deliver(48.41, -4.49);
		AdapterView<?> spots = nearby.findViewById(R.id.spots_list);
		AppHost.idleUntil(() -> spots.getVisibility() == View.VISIBLE);
		assertEquals(spot.getId(), ((Spot) spots.getItemAtPosition(0)).getId());
		assertEquals("2km", text(spots.getChildAt(0).findViewById(R.id.distance)));

		View initials = rider(nearby, nina);
		// Initials are the first letters of the first and last names.
		assertEquals("NR", text(initials));
		// Signed in, tapping a rider opens ChatActivity with the rider id as userId.
		initials.performClick();
		assertStarted(activity, ChatActivity.class, "userId", nina);

		// display_spots reacts to touch events and switches back from the riders grid to the spots
		// list.
		touch(nearby.findViewById(R.id.display_spots));
		assertEquals(View.VISIBLE, spots.getVisibility());
		spots.performItemClick(spots.getChildAt(0), 0, 0);
		assertStarted(activity, SpotActivity.class, "spot", spot.getId());
	}

	@Test
	public void riderTapAsksToSignInAndServerFailureToasts() {
		String name = "zoe_" + System.nanoTime();
		// Empty names and a mail whose local part ends in '.' force the initials fallback
		// described below.
		int zoe = AppHost.register("", "", name + ".@example.org", "pw");
		Settings.setUserID(zoe);
		AppHost.addSpot(Settings.getUserID(), "Vague", 2, 43.48, -1.56);
		// Back to DEFAULT_ID, so nobody is signed in for the rider tap.
		Settings.setUserID(User.DEFAULT_ID);
		MainActivity activity = open();
		View nearby = tab(activity, "localisationFragment");
		nearby.findViewById(R.id.localize_button).performClick();
		deliver(43.49, -1.56);

		View initials = rider(nearby, zoe);
		// no name: the initials come from the mail, its trailing '.' dropped, split on '_'
		assertEquals("Z" + name.charAt(4), text(initials));
		initials.performClick();
		// Signed out, the tap starts SignInActivity, still carrying the rider id as userId.
		assertStarted(activity, SignInActivity.class, "userId", zoe);

		AppHost.categoriesLoaded();
		// With the server down, a category pick followed by a fix ends in unknow_error, and the
		// localize button shows again.
		AppHost.withServerDown(() -> {
			pick(nearby, "Skate");
			deliver(43.49, -1.56);
			AppHost.idleUntil(() -> activity.getString(R.string.unknow_error).equals(ShadowToast.getTextOfLatestToast()));
		});
		assertEquals(View.VISIBLE, nearby.findViewById(R.id.localize_button).getVisibility());
	}

	@Test
	public void gpsOffEndsTheSearchAndAFailureAfterLeavingIsDropped() {
		AppHost.categoriesLoaded();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		View nearby = tab(controller.get(), "localisationFragment");
		ShadowLocationManager gps = shadowOf((android.location.LocationManager) FreeSpot.context
				.getSystemService(Context.LOCATION_SERVICE));
		// With GPS off, a category pick only toasts. The localize button stays visible and the
		// loader hidden.
		gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
		pick(nearby, "Skate");
		assertEquals(controller.get().getString(R.string.activate_gps_accuracy), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, nearby.findViewById(R.id.localize_button).getVisibility());
		assertEquals(View.GONE, nearby.findViewById(R.id.localize_loader).getVisibility());

		gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		AppHost.withServerDown(() -> {
			// A search is left waiting on the down server while the activity is destroyed. The
			// wait ends once the late failure has brought the localize button back without an
			// exception.
			pick(nearby, "Surf");
			deliver(43.49, -1.56);
			controller.pause().stop().destroy();
			AppHost.idleUntil(() -> nearby.findViewById(R.id.localize_button).getVisibility() == View.VISIBLE);
		});
	}

	@Test
	public void riderRowRecycledForANamedRiderShowsItsName() throws Exception {
		RiderAdapter adapter = new RiderAdapter(FreeSpot.context);
		adapter.add(new Rider(new JSONObject().put("id", 1).put("mail", "zoe@example.org").put("distance", 3.6)));
		adapter.add(new Rider(new JSONObject().put("id", 2).put("firstname", "Tom").put("lastname", "Durand")
				.put("mail", "tom@example.org").put("distance", 1.2)));
		// Row 0 is the rider without names, so its name view is gone.
		View row = adapter.getView(0, null, new FrameLayout(FreeSpot.context));
		TextView name = row.findViewById(R.id.tv_nameRiderItem);
		assertEquals(View.GONE, name.getVisibility());
		// Passing the row back as convertView must reuse it. The named rider makes the name
		// visible again.
		assertEquals(row, adapter.getView(1, row, new FrameLayout(FreeSpot.context)));
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals("Tom Durand", text(name));
		// getRule(BELOW) returns the anchor id, so the distance is laid out under the name.
		assertEquals(R.id.tv_nameRiderItem, ((RelativeLayout.LayoutParams) row.findViewById(R.id.tv_distanceRiderItem)
				.getLayoutParams()).getRule(RelativeLayout.BELOW));
	}

	@Test
	public void conversationsAndMessagesComeWithTheSession() throws Exception {
		String mail = AppHost.newMail("ana");
		AppHost.register("Ana", "Leroy", mail, "pw");
		int bob = AppHost.register("Bob", "Marin", AppHost.newMail("bob"), "pw");
		AppHost.signIn(mail, "pw");
		Got got = new Got();
		Network.sendMessage(bob, "Salut", 0, got);
		// The sent message's answer carries the new conversation, whose id the next two calls use.
		int cid = got.<JSONObject>await().getJSONObject("conversation").getInt("id");

		// Both lists come from the signed-in session: this user sees exactly the one conversation
		// and its one message.
		Network.getConversations(got);
		List<Conversation> conversations = got.await();
		assertEquals(1, conversations.size());
		assertEquals(cid, conversations.get(0).getIdConversation());
		Network.getMessages(cid, got);
		List<Message> messages = got.await();
		assertEquals(1, messages.size());
		assertEquals("Salut", messages.get(0).getMessage());
	}

	@Test
	public void noteAndCheckinReachTheirRoutesAndReportErrors() {
		int me = AppHost.register("Luc", "Roy", AppHost.newMail("luc"), "pw");
		Settings.setUserID(me);
		Spot spot = AppHost.addSpot(Settings.getUserID(), "Rampe", 1, 45.75, 4.83);
		Got got = new Got();
		Network.noteSpot(me, spot.getId(), 4, "Top", got);
		// Got stores 200 on success. An unknown spot id instead yields the server's code, expected
		// to be 1504.
		assertEquals(200, (int) got.await());
		Network.noteSpot(me, 999999, 4, "Top", got);
		assertEquals(1504, (int) got.await());

		// The fixed number is the checkin time passed to the server. Success toasts the saved
		// text; NO_CHECKIN in place of the spot toasts the removal text.
		Network.saveCheckin(me, spot.getId(), 1700000000, got);
		assertEquals(200, (int) got.await());
		assertEquals("checkin sauvegardé !", ShadowToast.getTextOfLatestToast());
		Network.saveCheckin(me, User.NO_CHECKIN, 1700000000, got);
		assertEquals(200, (int) got.await());
		assertEquals("checkin enlevé !", ShadowToast.getTextOfLatestToast());
		// An unknown user id yields code 1502.
		Network.saveCheckin(999999, spot.getId(), 1700000000, got);
		assertEquals(1502, (int) got.await());
	}

	/** Keeps what the last network call reported: its result, or its error code (-1 when it has none). */
	private static class Got implements Network.SendMessageListener, Network.RateListener,
			Network.CheckinListener, Network.ConversationListener, Network.MessageListener {
		/**
		 * Last reported result: a JSONObject, a List or an Integer code, and null while waiting.
		 */
		Object value;

		@SuppressWarnings("unchecked")
		<T> T await() {
			// The value is cleared before polling, so a callback that fires before await is called
			// would be lost. This relies on Network answering later on the looper.
			value = null;
			AppHost.idleUntil(() -> value != null);
			return (T) value;
		}

		public void onMessageSend(JSONObject answer) { value = answer; }
		public void onMessageError(int code, String message) { value = code; }
		public void onSpotRated() { value = 200; }
		public void onSpotRateError(int code) { value = code; }
		public void onCheckinSaved() { value = 200; }
		public void onCheckinError(int code) { value = code; }
		public void onConversationsLoaded(List<Conversation> list) { value = list; }
		public void onConversationsError() { value = -1; }
		public void onMessagesLoaded(List<Message> list) { value = list; }
		public void onMessagesError() { value = -1; }
	}

	@Test
	public void searchOfSeveralWordsWithAnAccentListsItsSpot() {
		// Spaces and an accented letter check that a multi-word query reaches the server intact
		// and still matches.
		String name = "Côte des Basques " + System.nanoTime();
		Spot spot = AppHost.addSpot(AppHost.register("Eva", "Blanc", AppHost.newMail("eva"), "pw"), name, 2, 43.48, -1.56);
		MainActivity activity = open();
		View search = tab(activity, "searchFragment");
		AdapterView<?> list = search.findViewById(R.id.spots_list);
		// Wait for the initial list before searching, as in the first test.
		AppHost.idleUntil(() -> list.getCount() > 0);
		((EditText) search.findViewById(R.id.search_input)).setText(name);
		search.findViewById(R.id.search_button).performClick();
		AppHost.idleUntil(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(1, list.getCount());
		assertEquals(spot.getId(), ((Spot) list.getItemAtPosition(0)).getId());
	}

	private static MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static View tab(MainActivity activity, String fragment) {
		// Reads a fragment field by reflection; its view exists only after setup.
		return ((Fragment) AppHost.field(activity, fragment)).getView();
	}

	/**
	 * Opens the chooser and clicks the first child with matching text. performClick returns true
	 * only when a listener ran, so a match without one keeps the search going and ends in fail.
	 */
	private static void pick(View tab, String name) {
		tab.findViewById(R.id.sports_button).performClick();
		ViewGroup sports = tab.findViewById(R.id.sports);
		for (int i = 0; i < sports.getChildCount(); i++)
			if (text(sports.getChildAt(i)).equals(name) && sports.getChildAt(i).performClick())
				return;
		fail("no category " + name);
	}

	private static void deliver(double lat, double lng) {
		// Builds a GPS fix and hands it to the shadow LocationManager for the listeners registered
		// on it.
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		shadowOf((android.location.LocationManager) FreeSpot.context.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
	}

	private static void touch(View button) {
		// A down/up pair at (1,1), for views that react to touch events rather than clicks.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Shows the riders grid and returns the initials view of that rider. */
	private static View rider(View nearby, int id) {
		touch(nearby.findViewById(R.id.display_riders));
		AdapterView<?> riders = nearby.findViewById(R.id.riders_list);
		// Wait for visibility and at least one laid-out child, since getChildAt only returns rows
		// on screen.
		AppHost.idleUntil(() -> riders.getVisibility() == View.VISIBLE && riders.getChildCount() > 0);
		assertEquals(View.GONE, nearby.findViewById(R.id.spots_list).getVisibility());
		for (int i = 0; i < riders.getCount(); i++) {
			if (((Rider) riders.getItemAtPosition(i)).getId() == id) {
				// The grid keeps views for visible rows only, so the child index is the position
				// minus the first visible position.
				return riders.getChildAt(i - riders.getFirstVisiblePosition()).findViewById(R.id.tv_initialRiderItem);
			}
		}
		throw new AssertionError("rider " + id + " not listed");
	}

	/**
	 * Consumes the next started intent and checks its target class and one int extra. getIntExtra
	 * defaults to 0, so a missing extra passes only when value is 0.
	 */
	private static void assertStarted(MainActivity activity, Class<?> screen, String extra, int value) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(value, next.getIntExtra(extra, 0));
	}
}

/*
 * Exercises the profile tab, the UserActivity edit screen and disconnect against the server that
 * AppHost drives. Users, spots and messages are created through AppHost and Network before the UI
 * is built. profileTab() opens MainActivity on the profile tab, and profile() pulls the fragment's
 * view by reflection; register, touch and shown then act on it as a user would. signIn clears
 * recorded activity starts so that later getNextStartedActivity calls see only what the test
 * triggered. Photos answers the picture picker's query with a path in the app's files directory.
 */
package com.galmefen.freespot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmefen.freespot.activity.MainActivity;
import com.galmefen.freespot.activity.SignInActivity;
import com.galmefen.freespot.activity.UserActivity;
import com.galmefen.freespot.model.Conversation;
import com.galmefen.freespot.model.Spot;
import com.galmefen.freespot.model.User;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class ProfileTest {

	@Test
	public void registerCreatesTheAccountShowsTheDialogAndHidesTheForm() throws Exception {
		View profile = profile(profileTab());
		String mail = AppHost.newMail("paul");
		register(profile, "Durand", "Paul", mail);
		// Registration completes asynchronously. The stored user id leaving DEFAULT_ID marks that
		// it finished.
		AppHost.idleUntil(() -> Settings.getUserID() != User.DEFAULT_ID);

		// A direct login with the same mail shows the account exists on the server and carries the
		// id saved locally.
		JSONObject login = AppHost.post("user/login", "{\"mail\":\"" + mail + "\",\"password\":\"pw\"}");
		assertEquals(Settings.getUserIDString(), login.getJSONObject("user").getString("id"));
		assertEquals(profile.getContext().getString(R.string.user_saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.layout_register_profile).getVisibility());
	}

	@Test
	public void registerToastsTheFirstWrongFieldOrATakenMail() {
		View profile = profile(profileTab());
		// Each form breaks one field in turn: a whitespace-only last name, an empty first name,
		// then a mail with nothing after '@'. The toast names the first bad field.
		String[][] forms = { { " ", "Paul", "p@example.org" }, { "Durand", "", "p@example.org" }, { "Durand", "Paul", "p@" } };
		int[] toasts = { R.string.must_enter_lastname, R.string.must_enter_firstname, R.string.must_enter_mail };
		for (int i = 0; i < 3; i++) {
			register(profile, forms[i][0], forms[i][1], forms[i][2]);
			assertEquals(profile.getContext().getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		String mail = AppHost.newMail("taken");
		AppHost.register("Léa", "Martin", mail, "pw");
		register(profile, "Durand", "Paul", mail);
		// The taken-mail answer comes from the server, so wait for the fourth toast rather than
		// reading right after the click. The user id stays DEFAULT_ID because nothing was saved.
		AppHost.idleUntil(() -> ShadowToast.shownToastCount() == 4);
		assertEquals(profile.getContext().getString(R.string.mail_already_taken), ShadowToast.getTextOfLatestToast());
		assertEquals(User.DEFAULT_ID, Settings.getUserID());
	}

	@Test
	public void myProfileShowsTheUserAndHisSpotsFavoritesAndConversations() {
		// The helper leaves a user signed in who owns one spot and has one conversation. The other
		// user's spot becomes that user's only favourite.
		Spot bobs = userWithSpotAndConversation();
		Db.addFavoriteSpot(bobs);
		View profile = profile(profileTab());

		assertTrue(profile.findViewById(R.id.profile_connected).isShown());
		assertEquals("Ana Petit", text(profile, R.id.tv_user_name));
		assertEquals("Surf Lyon France", text(profile, R.id.tv_user_infos));
		ImageView picture = (ImageView) profile.findViewById(R.id.iv_user);
		// With no stored picture, the default profile drawable is shown.
		assertEquals(R.drawable.image_profile, shadowOf(picture.getDrawable()).getCreatedFromResId());
		// The list switches react to touch events, so touch() sends a down/up pair. Showing the
		// favourites list hides the spots list.
		touch(profile, R.id.my_favorites);
		assertEquals(bobs.getId(), shown(profile, R.id.my_favorites_list, Spot.class).getId());
		assertFalse(profile.findViewById(R.id.my_spots_list).isShown());
		touch(profile, R.id.messages);
		// The conversation was opened by the favourite spot's owner, so its creator id equals that
		// spot's user.
		assertEquals(bobs.getUser(), shown(profile, R.id.my_conversations_list, Conversation.class).getCreatorId());
		touch(profile, R.id.my_spots);
		assertEquals(Settings.getUserID(), shown(profile, R.id.my_spots_list, Spot.class).getUser());
	}

	@Test
	public void profileResyncsThroughUserGetOnlyWhenTheLastUpdateIsOlderThanAnHour() throws Exception {
		String mail = AppHost.newMail("max");
		int id = AppHost.register("Max", "Roy", mail, "pw");
		signIn(mail);
		// last_update_spot holds seconds since the epoch, hence the division by 1000.
		long now = System.currentTimeMillis() / 1000;
		// A last update one minute ago is recent, so opening the tab must not fetch. The spot
		// added on the server afterwards therefore stays out of Db.
		Util.saveString("last_update_spot", String.valueOf(now - 60));
		int spot = AppHost.addSpot(id, "Late", 1, 48.857, 2.352).getId();
		profileTab();
		// An absence has no event to wait for. The loop idles the main looper 50 times with 20 ms
		// sleeps, roughly one second, before checking.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNull(Db.getSpot(spot));

		// Two hours ago is past the one-hour limit. The next open fetches, stores the new spot and
		// writes a timestamp no earlier than now.
		Util.saveString("last_update_spot", String.valueOf(now - 7200));
		profileTab();
		AppHost.idleUntil(() -> Db.getSpot(spot) != null);
		assertTrue(Long.parseLong(Util.getString("last_update_spot", "")) >= now);
	}

	@Test
	public void editProfileSavesNamesSportAndPictureThenFinishes() throws Exception {
		// Categories must be in Db or the sports chooser has no buttons to pick.
		AppHost.categoriesLoaded();
		String mail = AppHost.newMail("zoe");
		int id = AppHost.register("Zoé", "Blanc", mail, "pw");
		UserActivity activity = editProfile(mail, "Lyon", "Surf");
		View form = activity.findViewById(android.R.id.content);
		assertEquals("Blanc " + mail, text(form, R.id.last_name_input) + " " + text(form, R.id.mail_input));
		// The mail is shown but cannot be edited.
		assertFalse(form.findViewById(R.id.mail_input).isEnabled());
		((TextView) form.findViewById(R.id.first_name_input)).setText("Zoë");
		AppHost.picture("me.png");
		// The click starts a picker. receiveResult answers with a content URI naming me.png, which
		// the Photos provider resolves to that name in the app's files directory.
		form.findViewById(R.id.iv_user_user_activity).performClick();
		// Registered under the authority photos, the one the returned URI uses.
		Robolectric.setupContentProvider(Photos.class, "photos");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://photos/me.png")));
		form.findViewById(R.id.save_button).performClick();
		// Saving is asynchronous; wait until the activity finishes before reading the result.
		AppHost.idleUntil(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(activity.getString(R.string.user_modified), ShadowToast.getTextOfLatestToast());
		// Surf is expected as category id 2 here, and BMX as 3 in the next test, as loaded from
		// the server.
		assertEquals("Zoë Lyon France Surf 2", Settings.getUserFirstName() + " " + Settings.getUserCity() + " "
				+ Settings.getUserCountry() + " " + Settings.getUserFavoriteSportName() + " " + Util.getString("favorite_sport_id", ""));
		// Both the full and the small picture URL point to the same user-<id>.png on the server.
		String url = AppHost.serverUrl() + "pictures/user-" + id + ".png";
		assertEquals(url + " " + url, Util.getString("picUrl", "") + " " + Util.getString("picSmallUrl", ""));
		// A fresh login reads the server's copy, showing city, country and category were sent and
		// not just saved locally.
		JSONObject user = AppHost.post("user/login", "{\"mail\":\"" + mail + "\",\"password\":\"pw\"}").getJSONObject("user");
		assertEquals("Lyon France 2", user.getString("city") + " " + user.getString("country") + " " + user.getInt("favorite_category"));
	}

	@Test
	public void editProfileWithoutPictureSavesThroughJsonThenFinishes() throws Exception {
		AppHost.categoriesLoaded();
		String mail = AppHost.newMail("noe");
		AppHost.register("Noé", "Brun", mail, "pw");
		UserActivity activity = editProfile(mail, "Bordeaux", "BMX");
		// No picture was picked, so this save goes through the JSON path.
		activity.findViewById(R.id.save_button).performClick();
		AppHost.idleUntil(activity::isFinishing);

		assertEquals(activity.getString(R.string.user_modified), ShadowToast.getTextOfLatestToast());
		assertEquals("Bordeaux France BMX", Settings.getUserCity() + " " + Settings.getUserCountry() + " " + Settings.getUserFavoriteSportName());
		JSONObject user = AppHost.post("user/login", "{\"mail\":\"" + mail + "\",\"password\":\"pw\"}").getJSONObject("user");
		assertEquals("Bordeaux France 3", user.getString("city") + " " + user.getString("country") + " " + user.getInt("favorite_category"));
	}

	@Test
	public void editProfileWithoutSessionSignsOutToSignIn() {
		String mail = AppHost.newMail("eva");
		int spot = AppHost.addSpot(AppHost.register("Eva", "Noir", mail, "pw"), "Mine", 1, 48.857, 2.352).getId();
		signIn(mail);
		// Signing in loaded the user's own spot into Db, which the failed save must later remove.
		assertTrue(Db.getSpot(spot) != null);
		// A cookie the server does not know makes it reject the save as an expired session.
		Util.saveString(Util.SHARED_PREFS_SESSION_COOKIE, "sessionid=bogus");
		UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
		activity.findViewById(R.id.save_button).performClick();
		AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		// That rejection toasts error_3000, disconnects, clears local spots and starts
		// SignInActivity.
		assertEquals(activity.getString(R.string.error_3000), ShadowToast.getTextOfLatestToast());
		assertFalse(Settings.isConnected());
		assertNull(Db.getSpot(spot));
		assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void disconnectClearsTheUserAndRestartsMainActivity() {
		userWithSpotAndConversation();
		// A stored profile image key lets the test check that disconnect removes it.
		Util.saveString("imageProfile", "me.png");
		MainActivity main = profileTab();
		Menu menu = menu(main);
		// The disconnect item shows on the profile tab (index 3) only. It hides on tab 2 and comes
		// back on 3.
		assertTrue(menu.findItem(R.id.action_disconnect).isVisible());
		main.getActionBar().selectTab(main.getActionBar().getTabAt(2));
		assertFalse(menu.findItem(R.id.action_disconnect).isVisible());
		main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
		assertTrue(menu.findItem(R.id.action_disconnect).isVisible());
		main.onOptionsItemSelected(menu.findItem(R.id.action_disconnect));

		assertFalse(Settings.isConnected());
		assertEquals("", Settings.getUserFirstName() + Settings.getUserLastName() + Settings.getUserMail());
		assertEquals(User.DEFAULT_ID, Settings.getUserID());
		assertTrue(Db.getSpots().isEmpty());
		assertNull(Db.getConversationByUser());
		assertNull(Db.getAllMessages());
		// Every listed key must be removed from the data preferences, not just blanked.
		for (String key : new String[] { "sessionid", "imageProfile", "last_update_spot", "last_update_message" }) {
			assertFalse(key, main.getSharedPreferences("data", 0).contains(key));
		}
		// Disconnect finishes this activity and starts a fresh MainActivity.
		assertTrue(main.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void disconnectIsHiddenOnTheProfileTabWhenNotConnected() {
		MainActivity main = profileTab();
		// With nobody signed in, the item stays hidden on the profile tab, both at start and after
		// leaving and returning.
		assertFalse(menu(main).findItem(R.id.action_disconnect).isVisible());
		main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
		main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
		assertFalse(menu(main).findItem(R.id.action_disconnect).isVisible());
	}

	/** Signs in Ana Petit (Surf, Lyon, France), who has a spot and a conversation Bob started; returns a spot of Bob's. */
	private static Spot userWithSpotAndConversation() {
		AppHost.categoriesLoaded();
		String bobMail = AppHost.newMail("bob"), mail = AppHost.newMail("ana");
		int bob = AppHost.register("Bob", "Roux", bobMail, "pw");
		// Subscribed straight through the route so that city, country and favourite_category 2 are
		// set. optInt gives 0 if the answer has no user_id.
		int ana = AppHost.post("user/subscribe", "{\"firstname\":\"Ana\",\"lastname\":\"Petit\",\"mail\":\"" + mail
				+ "\",\"password\":\"pw\",\"city\":\"Lyon\",\"country\":\"France\",\"favorite_category\":2}").optInt("user_id");
		AppHost.addSpot(ana, "Bowl", 1, 48.857, 2.352);
		Spot bobs = AppHost.addSpot(bob, "Pool", 1, 48.857, 2.352);
		// The spot's owner signs in first, so the message goes from that user and makes them the
		// conversation's creator. The one-element array lets the anonymous listener set a flag the
		// lambda can poll.
		signIn(bobMail);
		boolean[] sent = new boolean[1];
		Network.sendMessage(ana, "Salut", 0, new Network.SendMessageListener() {
			public void onMessageSend(JSONObject message) {
				sent[0] = true;
			}

			public void onMessageError(int code, String message) {
			}
		});
		AppHost.idleUntil(() -> sent[0]);
		// Signing in as the other user last leaves that user current.
		signIn(mail);
		return bobs;
	}

	/** Signs in, opens UserActivity from the profile tab, types the city and France, picks the sport. */
	private static UserActivity editProfile(String mail, String city, String sport) {
		signIn(mail);
		MainActivity main = profileTab();
		// Under Robolectric the modify button only records an intent. Building UserActivity from
		// that intent runs the real edit screen.
		profile(main).findViewById(R.id.btn_modify).performClick();
		UserActivity activity = Robolectric.buildActivity(UserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		View form = activity.findViewById(android.R.id.content);
		((TextView) form.findViewById(R.id.city_input)).setText(city);
		((TextView) form.findViewById(R.id.country_input)).setText("France");
		// The sports button reveals one TextView per category. Any child whose text matches is
		// clicked; no match leaves the sport unchanged.
		form.findViewById(R.id.sports_button).performClick();
		ViewGroup sports = (ViewGroup) form.findViewById(R.id.sports);
		for (int i = 0; i < sports.getChildCount(); i++) {
			if (((TextView) sports.getChildAt(i)).getText().toString().equals(sport)) sports.getChildAt(i).performClick();
		}
		return activity;
	}

	/** AppHost.signIn, then its started activity forgotten: a later peek would see it. */
	private static void signIn(String mail) {
		AppHost.signIn(mail, "pw");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	private static MainActivity profileTab() {
		// The profileFragment extra opens MainActivity on the profile tab. Each call builds a new
		// activity, which the resync test relies on to trigger a fresh check.
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("profileFragment", true)).setup().get();
	}

	private static View profile(MainActivity main) {
		// Reads the fragment field by reflection; its view exists only after setup.
		return ((android.support.v4.app.Fragment) AppHost.field(main, "profileFragment")).getView();
	}

	private static Menu menu(MainActivity main) {
		// The menu field is filled after setup, so wait for it first.
		AppHost.idleUntil(() -> AppHost.field(main, "menu") != null);
		return AppHost.field(main, "menu");
	}

	/**
	 * Fills the four register fields, always with password pw, then submits.
	 */
	private static void register(View profile, String last, String first, String mail) {
		((TextView) profile.findViewById(R.id.et_lastname)).setText(last);
		((TextView) profile.findViewById(R.id.et_firstname)).setText(first);
		((TextView) profile.findViewById(R.id.et_mail)).setText(mail);
		((TextView) profile.findViewById(R.id.et_password)).setText("pw");
		profile.findViewById(R.id.btn_profile_register).performClick();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Asserts the list is visible and holds exactly one row, then returns row 0's item. type.cast
	 * throws if the adapter holds another class.
	 */
	private static <T> T shown(View root, int list, Class<T> type) {
		ListView view = (ListView) root.findViewById(list);
		assertTrue(view.isShown());
		assertEquals(1, view.getAdapter().getCount());
		return type.cast(view.getAdapter().getItem(0));
	}

	/**
	 * Sends a down event then an up event, for views that react to touch events rather than
	 * clicks.
	 */
	private static void touch(View root, int button) {
		root.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		root.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** The gallery: the DATA column of content://photos/NAME is the app's file NAME. */
	public static class Photos extends ContentProvider {
		public boolean onCreate() {
			// Returning true marks the provider as loaded.
			return true;
		}

		/**
		 * Projection and selection are ignored: the result is one row whose single value is a path
		 * built from the URI's last segment. The cursor has one column per requested name, so
		 * asking for more than one column makes addRow throw.
		 */
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { new File(getContext().getFilesDir(), uri.getLastPathSegment()).getPath() });
			return cursor;
		}

		/**
		 * The remaining operations report no type, insert nothing, and delete or update zero rows.
		 */
		public String getType(Uri uri) { return null; }

		public Uri insert(Uri uri, ContentValues values) { return null; }

		public int delete(Uri uri, String selection, String[] args) { return 0; }

		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}

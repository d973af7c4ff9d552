/*
 * Walks the spot screens end to end under Robolectric: adding, validating, editing, viewing,
 * sharing and zooming a spot's photo. Accounts and spots are created through AppHost and read back
 * from Db, Settings and Network's in-memory spots. Helpers fake the camera result, a GPS fix and
 * spinner choices. Each started activity is captured from its parent's shadow and opened with
 * open(), so every screen step consumes the intent the previous step produced. Asynchronous
 * replies are awaited with AppHost.idleUntil before any assertion.
 */
package com.galmefen.freespot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.location.Location;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galmefen.freespot.activity.AddSpotActivity;
import com.galmefen.freespot.activity.ImageActivity;
import com.galmefen.freespot.activity.MainActivity;
import com.galmefen.freespot.activity.SignInActivity;
import com.galmefen.freespot.activity.SpotActivity;
import com.galmefen.freespot.model.Spot;
import com.galmefen.freespot.widget.TouchImageView;

import java.io.FileInputStream;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class SpotFlowTest {

	/** Starts the activity an intent names (checked), or a new one of that type. */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// An intent without a component passes. One naming another activity fails here instead of
		// opening the wrong screen.
		assertEquals(type.getName(), intent.getComponent() == null ? type.getName() : intent.getComponent().getClassName());
		// setClass fills in the component for fresh intents, and a captured intent keeps its
		// extras.
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static void photo(AddSpotActivity a) throws Exception {
		// The click must send a camera intent, and its EXTRA_OUTPUT uri is where the activity
		// expects the picture.
		a.findViewById(R.id.photo_area).performClick();
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test picture is bound to that uri before the result is delivered, so the activity
		// can read it while handling RESULT_OK.
		shadowOf(a.getContentResolver()).registerInputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new FileInputStream(AppHost.picture("cam.png")));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
	}

	private static void locate(AddSpotActivity a, double lat, double lng) {
		Location l = new Location(android.location.LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The fix is delivered to the listeners registered with the shadowed LocationManager.
		shadowOf((android.location.LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		AppHost.idleUntil(() -> true);
	}

	private static void pick(AddSpotActivity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		AppHost.idleUntil(() -> true);
	}

	/** A new spot as FragmentAddSpot opens it: photo, position, Roller (second by name), hard, name; sent. */
	private static AddSpotActivity sent(double lat, double lng, String name) throws Exception {
		// add=true opens the screen in create mode. The editing test instead gets add=false from
		// the profile list.
		AddSpotActivity a = open(AddSpotActivity.class, new Intent().putExtra("add", true));
		photo(a);
		locate(a, lat, lng);
		// The tests read category position 1 back as category 5 with the button label Roller, and
		// level position 2 as Level.HARD.
		pick(a, R.id.category_spinner, 1);
		pick(a, R.id.level_spinner, 2);
		type(a, R.id.name_input, name);
		type(a, R.id.comment_input, "Smooth");
		// Callers choose what to wait for after this click: the activity finishing, a sign-in
		// start, or an alert.
		a.findViewById(R.id.send_button).performClick();
		return a;
	}

	private static void signInNew(String name) {
		String mail = AppHost.newMail(name);
		AppHost.register(name, "Roux", mail, "pw");
		AppHost.signIn(mail, "pw");
		// Every test that opens AddSpotActivity calls this first, so the category spinner has its
		// entries.
		AppHost.categoriesLoaded();
	}

	@Test
	public void connectedUserAddsASpot() throws Exception {
		signInNew("ana");
		AddSpotActivity a = sent(45.76, 4.84, "Quais");
		// The activity finishing marks a completed send, and only then are the toast and the saved
		// spot checked.
		AppHost.idleUntil(a::isFinishing);
		assertEquals(a.getString(R.string.spot_added), toast());
		// The account is new, so its first spot is the one just sent.
		Spot spot = Db.getMySpots(Settings.getUserID()).values().iterator().next();
		assertEquals("Quais", spot.getName());
		assertEquals(5, spot.getCategory());
		assertEquals(Spot.Level.HARD, spot.getLevel());
		// No city is typed. Lyon comes from the position 45.76, 4.84 during the send.
		assertEquals("Lyon", spot.getCity());
		// The uploaded photo must be served under the server's pictures/ path.
		assertTrue(spot.getPicture().startsWith(AppHost.serverUrl() + "pictures/"));
	}

	@Test
	public void notConnectedSignsInAndComesBackPrefilled() throws Exception {
		String mail = AppHost.newMail("leo");
		AppHost.register("Leo", "Roux", mail, "pw");
		AppHost.categoriesLoaded();
		// Without a session, the send starts SignInActivity instead of posting.
		Intent signIn = shadowOf(sent(45.76, 4.84, "Berges")).getNextStartedActivity();
		SignInActivity s = open(SignInActivity.class, signIn);
		type(s, R.id.et_mail_sign_in_activity, mail);
		type(s, R.id.et_password_sign_in_activity, "pw");
		s.findViewById(R.id.btn_sign_in_sign_in_activity).performClick();
		AppHost.idleUntil(() -> shadowOf(s).peekNextStartedActivity() != null);
		Intent back = shadowOf(s).getNextStartedActivity();
		// After signing in, the sign-in screen starts AddSpotActivity again with add=true. The
		// reopened form must still show the name, comment and category typed before.
		assertTrue(back.getBooleanExtra("add", false));

		AddSpotActivity a = open(AddSpotActivity.class, back);
		assertEquals("Berges", text(a, R.id.name_input));
		assertEquals("Smooth", text(a, R.id.comment_input));
		assertEquals("Roller", text(a, R.id.category_button));
	}

	@Test
	public void checkToastsTheFirstMissingItemUpToThePrivateLimit() throws Exception {
		AppHost.categoriesLoaded();
		AddSpotActivity a = open(AddSpotActivity.class, new Intent().putExtra("add", true));
		Spinner categories = a.findViewById(R.id.category_spinner);
		// Nothing is chosen at first. The selection sits at the adapter count, one past the last
		// entry, and the button shows the sport placeholder.
		assertEquals(categories.getAdapter().getCount(), categories.getSelectedItemPosition());
		assertEquals(a.getString(R.string.sport), text(a, R.id.category_button));
		View send = a.findViewById(R.id.send_button);
		send.performClick();
		// Each send names only the first missing item, in the order photo, position, name, sport,
		// level. The toast is read right after each click.
		assertEquals(a.getString(R.string.must_choose_photo), toast());
		photo(a);
		send.performClick();
		assertEquals(a.getString(R.string.must_set_position), toast());
		locate(a, 45.76, 4.84);
		send.performClick();
		assertEquals(a.getString(R.string.must_choose_name), toast());
		type(a, R.id.name_input, "Quais");
		send.performClick();
		assertEquals(a.getString(R.string.must_choose_sport), toast());
		pick(a, R.id.category_spinner, 0);
		send.performClick();
		assertEquals(a.getString(R.string.must_choose_level), toast());
		pick(a, R.id.level_spinner, 0);
		// Three private spots of the current user are saved to Db, reaching the limit of 3 that
		// the toast reports.
		for (int i = 1; i <= 3; i++) {
			Spot mine = new Spot();
			mine.setId(9000 + i);
			mine.setUser(Settings.getUserID());
			mine.setPrivateSpot(true);
			Db.saveSpot(mine);
		}
		// Toggling private would make this a fourth private spot, so the send is refused and no
		// activity is started.
		a.findViewById(R.id.private_layout).performClick();
		send.performClick();
		assertEquals(a.getString(R.string.only_n_private_spots, 3), toast());
		assertNull(shadowOf(a).getNextStartedActivity());
		// a public spot is not held back by the limit
		a.findViewById(R.id.private_layout).performClick();
		send.performClick();
		// The user is still signed out, so once the check passes the send leads to the sign-in
		// screen.
		assertEquals(SignInActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noPlaceNearThePositionShowsAnAlertAndAFailedSendAnError() throws Exception {
		signInNew("sea");
		// The position 0.5, -30 lies in open sea, so the test waits for the alert titled
		// address_not_found and expects nothing saved.
		AddSpotActivity a = sent(0.5, -30, "Ocean");
		String title = a.getString(R.string.address_not_found);
		AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertTrue(Db.getMySpots(Settings.getUserID()).isEmpty());

		// the photo is gone when the request is sent: it fails before any answer
		assertTrue(Util.getImagePath("new_spot.png").delete());
		// With the picture file deleted just above, this send must end in an error toast carrying
		// CODE_INTERNAL_ERROR.
		a.findViewById(R.id.send_button).performClick();
		AppHost.idleUntil(() -> a.getString(R.string.error, Network.CODE_INTERNAL_ERROR).equals(toast()));
		// The progress dialog held in the field named dialog must be dismissed after the failure.
		assertFalse(AppHost.<ProgressDialog>field(a, "dialog").isShowing());
	}

	@Test
	public void spotWithALevelInAnotherCaseIsReadAtTheDefaultLevel() throws Exception {
		// level:Hard differs in case from what the parser matches, so it yields the default MEDIUM
		// and that level's image.
		Spot spot = new Spot(new JSONObject("{id:1,name:Parc,category_id:1,category_name:Skate,city:Lyon,country:France,"
				+ "zipcode:'69001',user_id:1,comment:'',latitude:45.76,longitude:4.84,pic_url:'',url:'',private_spot:0,"
				+ "note:0,level:Hard,level_name:Difficile}"));
		assertEquals(Spot.Level.MEDIUM, spot.getLevel());
		assertEquals(R.drawable.level_medium, spot.getLevelImage());
	}

	@Test
	public void editMySpotFromTheProfileTab() throws Exception {
		String mail = AppHost.newMail("eva");
		// AppHost.register returns the new user's id, which addSpot uses as owner of the spot Old
		// in category 1.
		int id = AppHost.addSpot(AppHost.register("Eva", "Roux", mail, "pw"), "Old", 1, 45.76, 4.84).getId();
		AppHost.signIn(mail, "pw");
		AppHost.categoriesLoaded();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tab 3 holds the profile fragment, and clicking the first item of its spot list opens
		// that spot for editing.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
		((ListView) ((Fragment) AppHost.field(main, "profileFragment")).getView().findViewById(R.id.my_spots_list))
				.performItemClick(null, 0, 0);
		Intent edit = shadowOf(main).getNextStartedActivity();
		// The default here is true, so the assertion passes only when add is explicitly false.
		assertFalse(edit.getBooleanExtra("add", true));

		AddSpotActivity a = open(AddSpotActivity.class, edit);
		// In edit mode the send button is hidden, and update_button saves the spot instead.
		assertEquals(View.GONE, a.findViewById(R.id.send_button).getVisibility());
		assertEquals("Old", text(a, R.id.name_input));
		type(a, R.id.name_input, "New");
		pick(a, R.id.level_spinner, 2);
		a.findViewById(R.id.update_button).performClick();
		AppHost.idleUntil(a::isFinishing);
		assertEquals(a.getString(R.string.spot_updated), toast());
		assertEquals("New", Db.getSpot(id).getName());
		// Level position 2 is stored as HARD, the same as in the add flow.
		assertEquals(Spot.Level.HARD, Db.getSpot(id).getLevel());
	}

	private static int parc() {
		// Registers a fresh owner, adds spot Parc in category 1 at 45.76, 4.84, and returns its
		// id.
		return AppHost.addSpot(AppHost.register("Max", "Roux", AppHost.newMail("max"), "pw"), "Parc", 1, 45.76, 4.84).getId();
	}

	@Test
	public void spotDetailsFromTheSearchTab() {
		int id = parc();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = ((Fragment) AppHost.field(main, "searchFragment")).getView().findViewById(R.id.spots_list);
		// Other tests add spots too, so the wait is for this spot to appear at the top, not just
		// for any item.
		AppHost.idleUntil(() -> list.getAdapter().getCount() > 0 && ((Spot) list.getAdapter().getItem(0)).getId() == id);
		list.performItemClick(null, 0, 0);

		SpotActivity a = open(SpotActivity.class, shadowOf(main).getNextStartedActivity());
		// The fields are joined with spaces so one comparison covers name, category, level, city,
		// country and comment.
		assertEquals("Parc Skate Moyen 69001 Lyon France Parc", text(a, R.id.name) + " " + text(a, R.id.category) + " "
				+ text(a, R.id.level) + " " + text(a, R.id.city) + " " + text(a, R.id.country) + " " + text(a, R.id.comment));
		assertEquals(R.drawable.level_medium, shadowOf(((ImageView) a.findViewById(R.id.level_image)).getDrawable()).getCreatedFromResId());
		// The test waits for the photo to load before clicking its wrapper to open it full screen.
		AppHost.idleUntil(() -> ((ImageView) a.findViewById(R.id.photo)).getDrawable() != null);
		a.findViewById(R.id.photo_wrapper).performClick();
		Intent image = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(Network.getRAMSpot(id).getPicture(), image.getStringExtra("image"));

		Locale locale = Locale.getDefault();
		// A French default locale uses a comma as decimal separator. The expected URL keeps dots
		// and six decimals, so the route must not follow the default locale. The default is
		// restored right after the click.
		Locale.setDefault(Locale.FRANCE);
		a.findViewById(R.id.route).performClick();
		Locale.setDefault(locale);
		Intent route = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertEquals("http://maps.google.com/maps?&daddr=45.760000,4.840000 (Parc)", route.getData().toString());
	}

	@Test
	public void favoriteTogglesInDbAndShareOffersTheSpot() {
		int id = parc();
		// Fetching the latest spots fills the in-memory spots that getRAMSpot reads. The test
		// waits for this spot before opening SpotActivity with its id.
		Network.getLastSpots(1, null, RuntimeEnvironment.getApplication());
		AppHost.idleUntil(() -> Network.getRAMSpot(id) != null);
		SpotActivity a = open(SpotActivity.class, new Intent().putExtra("spot", id));
		a.findViewById(R.id.favorite).performClick();
		// Each click flips the favorite in Db and switches the button label between remove and
		// add.
		assertTrue(Db.getFavoriteSpots().containsKey(id));
		assertEquals(a.getString(R.string.remove_favorite), text(a, R.id.favorite));
		a.findViewById(R.id.favorite).performClick();
		assertFalse(Db.getFavoriteSpots().containsKey(id));
		assertEquals(a.getString(R.string.add_favorite), text(a, R.id.favorite));

		// share() keeps only Facebook, Twitter and Gmail: Robolectric has none, so a Gmail is declared
		ResolveInfo gmail = new ResolveInfo();
		gmail.activityInfo = new ActivityInfo();
		gmail.activityInfo.packageName = "com.google.android.gm";
		// Registering the package for text/plain sends gives share() one target to keep.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);
		shadowOf(a).clickMenuItem(R.id.item_share);
		// The started intent wraps the targeted send in EXTRA_INTENT.
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.google.android.gm", share.getPackage());
		assertEquals(a.getString(R.string.content_share, Network.getRAMSpot(id).getUrl()), share.getStringExtra(Intent.EXTRA_TEXT));

		// An id with no spot behind it makes SpotActivity finish at once and toast spot_not_found.
		assertTrue(open(SpotActivity.class, new Intent().putExtra("spot", -5)).isFinishing());
		assertEquals(a.getString(R.string.spot_not_found), toast());
	}

	private static MotionEvent touch(int action, float... xy) {
		// xy holds x,y pairs, one per pointer. For example, touch(MOVE, 100,400,380,400) gives two
		// pointers, at (100,400) and (380,400).
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Pointer ids come from the fixed array {0, 1}, so at most two pointers can be built, and
		// the count passed selects how many are used.
		return MotionEvent.obtain(0, 0, action, coords.length, new int[] { 0, 1 }, coords, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float[] matrix(TouchImageView view, MotionEvent... events) {
		for (MotionEvent e : events) {
			view.dispatchTouchEvent(e);
		}
		float[] v = new float[9];
		// The nine values are in Matrix order and are read with the MSCALE_X and MTRANS_X/Y
		// constants.
		view.getImageMatrix().getValues(v);
		return v;
	}

	@Test
	public void fullScreenPhotoZoomsAndMoves() {
		ImageActivity a = open(ImageActivity.class, new Intent().putExtra("image", AppHost.serverUrl() + "pictures/rider.png"));
		TouchImageView view = (TouchImageView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		AppHost.idleUntil(() -> view.getDrawable() != null);
		// The view is given a 480x800 size so the fitted scale can be checked against its width.
		view.layout(0, 0, 480, 800);
		float[] fitted = matrix(view);
		// Fitting scales the image to the view width. For example, a picture 240 pixels wide gives
		// a scale of 2.
		assertEquals(480f / view.getDrawable().getIntrinsicWidth(), fitted[Matrix.MSCALE_X], 0.001f);

		float[] moved = matrix(view, touch(MotionEvent.ACTION_DOWN, 100, 100), touch(MotionEvent.ACTION_MOVE, 150, 130),
				touch(MotionEvent.ACTION_UP, 150, 130));
		// Dragging from (100,100) to (150,130) at an unchanged scale must move the image by
		// exactly 50 and 30.
		assertEquals(fitted[Matrix.MTRANS_X] + 50, moved[Matrix.MTRANS_X], 0.001f);
		assertEquals(fitted[Matrix.MTRANS_Y] + 30, moved[Matrix.MTRANS_Y], 0.001f);

		// The second pointer goes down 80 from the first. The moves spread the two to 280 and then
		// 400 apart, five times the starting gap, yet the test only asks for a zoom above 1.2
		// times.
		float[] zoomed = matrix(view, touch(MotionEvent.ACTION_DOWN, 200, 400),
				touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 200, 400, 280, 400),
				touch(MotionEvent.ACTION_MOVE, 100, 400, 380, 400), touch(MotionEvent.ACTION_MOVE, 40, 400, 440, 400));
		assertTrue(zoomed[Matrix.MSCALE_X] > moved[Matrix.MSCALE_X] * 1.2f);
	}
}

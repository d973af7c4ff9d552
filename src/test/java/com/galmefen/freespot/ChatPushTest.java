/*
 * Drives the chat screen and the push receiver against the backend replacement with two riders.
 * One rider signs in through the app; the other acts over raw HTTP with its own session cookie, so
 * its messages reach the backend without passing through the app. The tests check what lands in
 * Db, in the chat list, in the options menu, in toasts and in notifications, and which route
 * Network logged last. Each test registers new riders with fresh mails, so tests sharing the one
 * backend never see each other's data.
 */
package com.galmefen.freespot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galmefen.freespot.activity.ChatActivity;
import com.galmefen.freespot.activity.MainActivity;
import com.galmefen.freespot.model.Message;
import com.galmefen.freespot.parse.Receiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class ChatPushTest {

	private int me;
	private int other;
	private String myMail;
	/**
	 * The name=value part of the other rider's Set-Cookie, sent as its Cookie header on every
	 * asOther call.
	 */
	private String otherCookie;

	/** Registers two riders and keeps the other one's session cookie; the test signs in as me. */
	private void twoRiders() throws Exception {
		myMail = AppHost.newMail("me");
		String mail = myMail, otherMail = AppHost.newMail("other");
		me = AppHost.register("Léa", "Martin", mail, "pw");
		other = AppHost.register("Tom", "Durand", otherMail, "pw");
		// open only sets headers. setDoOutput and the body written below make this a POST, and
		// reading the input stream completes the request.
		HttpURLConnection login = open("user/login", null);
		login.setDoOutput(true);
		login.getOutputStream().write(("{\"mail\":\"" + otherMail + "\",\"password\":\"pw\"}").getBytes(StandardCharsets.UTF_8));
		login.getInputStream().close();
		// Attributes after the first ';' are dropped, leaving the name=value part that a Cookie
		// header carries.
		otherCookie = login.getHeaderField("Set-Cookie").split(";")[0];
	}

	private static HttpURLConnection open(String route, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(AppHost.serverUrl() + route).openConnection();
		c.setRequestProperty("Content-Type", "application/json");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		return c;
	}

	/** A call made by the other rider on the backend: a GET, or a JSON POST when json is given. */
	private JSONObject asOther(String route, String json) throws Exception {
		HttpURLConnection c = open(route, otherCookie);
		if (json != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
			return new JSONObject(in.readLine());
		}
	}

	private JSONObject otherSends(String text) throws Exception {
		// conversation_id is always sent as 0. The answer holds conversation.id and message.id,
		// which the tests read.
		return asOther("message/new", new JSONObject().put("receiver_id", me).put("message", text).put("conversation_id", 0).toString());
	}

	private ActivityController<ChatActivity> chatScreen() {
		// The extra names the rider being chatted with. setup takes the screen through create,
		// start and resume.
		return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("userId", other)).setup();
	}

	private ChatActivity chat() {
		return chatScreen().get();
	}

	private static ListAdapter list(ChatActivity activity) {
		return ((ListView) activity.findViewById(R.id.lvMessage)).getAdapter();
	}

	private static void menuItem(ChatActivity activity, int id, int toast) {
		ShadowToast.reset();
		assertTrue(shadowOf(activity).clickMenuItem(id));
		AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	private static boolean visible(ChatActivity activity, int id) {
		// Reads the screen's own Menu field, so it sees the visibility the activity set rather
		// than a freshly inflated menu.
		return AppHost.<Menu>field(activity, "menu").findItem(id).isVisible();
	}

	@Test
	public void firstMessageCreatesTheConversationThenLockAndUnlock() throws Exception {
		twoRiders();
		AppHost.signIn(myMail, "pw");
		ChatActivity activity = chat();
		// No conversation exists yet, so the list starts empty.
		assertEquals(0, list(activity).getCount());
		((EditText) activity.findViewById(R.id.message_input)).setText("Salut");
		activity.findViewById(R.id.send_button).performClick();
		// Sending is asynchronous, and the list grows only after the backend answers.
		AppHost.idleUntil(() -> list(activity).getCount() == 1);

		// The conversation created by the first message is found by its two riders, then checked
		// against the message's id, the stored recipient and the stored message.
		int cid = Db.getIdConversationByRiders(me, other);
		Message sent = (Message) list(activity).getItem(0);
		assertEquals("Salut", sent.getMessage());
		assertEquals(cid, sent.getConversationId());
		assertEquals(other, Db.getConversationById(cid).getRecipientId());
		assertEquals("Salut", Db.getMessage(sent.getIdMessage()).getMessage());
		assertEquals("", ((EditText) activity.findViewById(R.id.message_input)).getText().toString());

		// The menu may be created after setup returns, so the test waits for it before reading any
		// items.
		AppHost.idleUntil(() -> AppHost.<Menu>field(activity, "menu").findItem(R.id.item_lock) != null);
		assertTrue(visible(activity, R.id.item_lock));
		assertFalse(visible(activity, R.id.item_unlock));
		menuItem(activity, R.id.item_lock, R.string.lock_ok);
		// Locking stores this rider as the locker and unlocking sets it back to 0; each time, the
		// lock and unlock items swap visibility.
		assertEquals(me, Db.getConversationById(cid).getLockerId());
		assertFalse(visible(activity, R.id.item_lock));
		assertTrue(visible(activity, R.id.item_unlock));
		menuItem(activity, R.id.item_unlock, R.string.unlock_ok);
		assertEquals(0, Db.getConversationById(cid).getLockerId());
		assertTrue(visible(activity, R.id.item_lock));
		assertFalse(visible(activity, R.id.item_unlock));
	}

	@Test
	public void chatListsTheLastFifteenStoredMessages() throws Exception {
		twoRiders();
		// Sixteen messages are stored on the backend but the screen shows fifteen, so m1 drops out
		// and the list runs from m2 to m16.
		for (int i = 1; i <= 16; i++) {
			otherSends("m" + i);
		}
		AppHost.signIn(myMail, "pw");
		ChatActivity activity = chat();
		assertEquals(15, list(activity).getCount());
		assertEquals("m2", ((Message) list(activity).getItem(0)).getMessage());
		assertEquals("m16", ((Message) list(activity).getItem(14)).getMessage());
	}

	@Test
	public void lockHeldByTheOtherRiderIsRefusedAndAServerFailureToasts() throws Exception {
		twoRiders();
		int cid = otherSends("Hello").getJSONObject("conversation").getInt("id");
		AppHost.signIn(myMail, "pw");
		// The other rider takes the lock first, so this rider's attempt gets the refused-lock
		// toast and the local conversation keeps locker 0.
		assertEquals(200, asOther("message/lock/" + cid, null).getInt("code"));
		ChatActivity activity = chat();
		menuItem(activity, R.id.item_lock, R.string.lock_ko_1502);
		assertEquals(0, Db.getConversationById(cid).getLockerId());

		// With the backend stopped, the same menu item gives the generic failure toast. This check
		// comes last because the backend comes back empty.
		AppHost.withServerDown(() -> menuItem(activity, R.id.item_lock, R.string.lock_ko));
	}

	@Test
	public void pushFetchesTheMessageAndRefreshesTheOpenChat() throws Exception {
		twoRiders();
		AppHost.signIn(myMail, "pw");
		ActivityController<ChatActivity> screen = chatScreen();
		ChatActivity activity = screen.get();
		Application app = RuntimeEnvironment.getApplication();
		JSONObject first = otherSends("Coucou");
		int cid = first.getJSONObject("conversation").getInt("id"), mid = first.getJSONObject("message").getInt("id");
		// The conversation is not stored locally before the push, so the receiver has to fetch it.
		assertNull(Db.getConversationById(cid));
		// The receiver is called directly with the intent Parse would deliver, and idleUntil lets
		// its fetch finish.
		new Receiver().onReceive(app, push("com.parse.push.intent.RECEIVE", cid, mid));
		AppHost.idleUntil(() -> Db.getMessage(mid) != null);
		// Parse's own part (super.onPushReceive) shows the alert
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertEquals("Nouveau message", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
		assertEquals(me, Db.getConversationById(cid).getRecipientId());
		assertEquals(1, list(activity).getCount());
		// For an unknown conversation the app asks for the conversation and the message together;
		// for a known one, checked below, it asks only for the message.
		assertTrue(lastRequest().contains("message/get-conversation-message/" + cid + "/" + mid));

		int mid2 = otherSends("Tu es là ?").getJSONObject("message").getInt("id");
		new Receiver().onReceive(app, push("com.parse.push.intent.RECEIVE", cid, mid2));
		// The open chat screen refreshes its list when a message for its conversation arrives.
		AppHost.idleUntil(() -> list(activity).getCount() == 2);
		assertEquals("Tu es là ?", Db.getMessage(mid2).getMessage());
		assertTrue(lastRequest().contains("message/get-message/" + mid2));

		// a push after the chat is closed is stored, and the closed screen's list is left alone
		screen.pause().stop().destroy();
		int mid3 = otherSends("Bye").getJSONObject("message").getInt("id");
		new Receiver().onReceive(app, push("com.parse.push.intent.RECEIVE", cid, mid3));
		AppHost.idleUntil(() -> Db.getMessage(mid3) != null);
		assertEquals(2, list(activity).getCount());
	}

	@Test
	public void openingThePushStartsMainActivity() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Opening a notification needs no sign-in and no backend. The receiver starts MainActivity
		// with the new-task flag and passes the push data on as the com.parse.Data extra.
		new Receiver().onReceive(app, push("com.parse.push.intent.OPEN", 3, 4));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(3, new JSONObject(next.getStringExtra("com.parse.Data")).getInt("cId"));
	}

	/** The last URL Network logged: the route the app asked. */
	private static String lastRequest() {
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Network");
		// Assumes at least one entry; with none, get throws IndexOutOfBoundsException.
		return logs.get(logs.size() - 1).msg;
	}

	/**
	 * Builds the com.parse.Data payload: the alert text, plus the conversation and message ids
	 * under cId and mId.
	 */
	private static Intent push(String action, int cid, int mid) throws Exception {
		return new Intent(action).putExtra("com.parse.Data",
				new JSONObject().put("alert", "Nouveau message").put("cId", cid).put("mId", mid).toString());
	}
}

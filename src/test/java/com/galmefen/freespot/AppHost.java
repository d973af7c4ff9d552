/*
 * Test support that runs on the host JVM. start launches one backend replacement per JVM and
 * publishes it through system properties, which app code in the sandbox can read although its
 * classes come from another loader. reset clears, by reflection through the sandbox's loader, the
 * static state a previous app start left behind. The other helpers let tests act as the backend or
 * as a user: register and post call the backend directly, while signIn and addSpot drive the app's
 * own code. idleUntil pumps the main looper until an asynchronous answer lands.
 */
package com.galmefen.freespot;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import com.galmefen.freespot.activity.SignInActivity;
import com.galmefen.freespot.model.Spot;

import backend.BackendServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ContentHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The host's part of a run under Robolectric, shared by the tests and StartApp: the backend
 * replacement on 127.0.0.1 with the app pointed at it, a JVM that hands image bodies over as
 * Android does, and the static state Robolectric keeps between two app starts put back.
 */
public final class AppHost {

	/**
	 * System properties are shared by all class loaders, so the URL set under this key reaches the
	 * app's classes inside the sandbox.
	 */
	static final String SERVER_PROPERTY = "freespot.server";
	/** The running backend replacement, an object of the class loader outside the sandbox */
	private static final String BACKEND = "freespot.backend";

	private AppHost() {
	}

	/** Outside the sandbox, once a JVM: starts the backend replacement and points the app at it. */
	public static synchronized void start() {
		// A property that is already set means an earlier call started the server, so no second
		// server is started.
		if (System.getProperty(SERVER_PROPERTY) != null) {
			return;
		}
		// Port 0 lets the system choose a free port, and getUrl then includes the chosen one.
		BackendServer server = BackendServer.start(0);
		// Stored as a plain Object because the sandboxed code sees a different BackendServer
		// class; withServerDown reaches it by reflection.
		System.getProperties().put(BACKEND, server);
		System.setProperty(SERVER_PROPERTY, server.getUrl());
		// Android's URL.getContent() returns an image's stream; a plain JVM's returns an image object.
		URLConnection.setContentHandlerFactory(mimeType -> mimeType.startsWith("image/") ? new ContentHandler() {
			@Override
			public Object getContent(URLConnection connection) throws java.io.IOException {
				return connection.getInputStream();
			}
		} : null);
	}

	public static String serverUrl() {
		return System.getProperty(SERVER_PROPERTY);
	}

	/** Before each app start, in the sandbox's class loader: what a new process would have. */
	static void reset(ClassLoader loader) throws Exception {
		Class<?> parse = loader.loadClass("com.parse.Parse");
		// Parse keeps its initialization in static fields, and destroy clears them so the next app
		// start can initialize Parse again. The eventually queue is set to null before destroy is
		// called.
		if ((Boolean) call(parse, "isInitialized")) {
			set(parse, "eventuallyQueue", null);
			call(parse, "destroy");
		}
		// Parse's REST calls go to the backend replacement, which answers them 404
		set(loader.loadClass("com.parse.ParseObject"), "server", serverUrl() + "parse");
		// Emptying Db's cached helper and categories makes the next app start open its database
		// and load categories as a fresh process would.
		Class<?> db = loader.loadClass("com.galmefen.freespot.Db");
		set(db, "dbHelper", null);
		set(db, "categories", null);
	}

	/**
	 * Calls a static method with no arguments, whether or not it is private.
	 */
	private static Object call(Class<?> type, String name) throws Exception {
		Method method = type.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(null);
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the action while the backend replacement is stopped, then starts it again (empty) on its port. */
	public static void withServerDown(Runnable action) {
		try {
			Object server = System.getProperties().get(BACKEND);
			// Reflection is needed because the stored object belongs to the outer class loader, so
			// a cast to the sandbox's BackendServer would fail.
			server.getClass().getMethod("stop").invoke(server);
			try {
				action.run();
			} finally {
				int port = (Integer) server.getClass().getMethod("getPort").invoke(server);
				// start is static, so invoke receives null as its target. Reusing the same port
				// keeps serverUrl valid, and storing the new instance lets a later call stop the
				// right server.
				System.getProperties().put(BACKEND, server.getClass().getMethod("start", int.class).invoke(null, port));
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A JSON POST straight to the backend replacement, for a test's own setup; returns the answer. */
	public static JSONObject post(String route, String json) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl() + route).openConnection();
			// setDoOutput turns the connection into a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
			// Only the first line of the answer is read, so the backend's JSON answers must fit on
			// one line.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				return new JSONObject(in.readLine());
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Creates an account on the backend replacement; returns its id. */
	public static int register(String firstname, String lastname, String mail, String password) {
		try {
			return post("user/subscribe", new JSONObject().put("firstname", firstname).put("lastname", lastname)
					.put("mail", mail).put("password", password).put("id", "-1").toString()).getInt("user_id");
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** A new mail address, so that tests sharing the backend replacement never collide. */
	public static String newMail(String name) {
		return name + "." + System.nanoTime() + "@example.org";
	}

	/** Signs in through SignInActivity, as a user does, and waits until the user's data is loaded. */
	public static void signIn(String mail, String password) {
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_mail_sign_in_activity)).setText(mail);
		((EditText) activity.findViewById(R.id.et_password_sign_in_activity)).setText(password);
		activity.findViewById(R.id.btn_sign_in_sign_in_activity).performClick();
		// Sign-in counts as finished when SignInActivity starts its next screen. That start is
		// only peeked, not consumed, so a test can still read it.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
	}

	/** Waits until the categories from the backend replacement are in Db. */
	public static void categoriesLoaded() {
		// Category 1 being present is taken as the sign that the loaded list has been saved.
		idleUntil(() -> Db.getCategoryById(1) != null);
	}

	/** A small PNG in the app's files, as the camera result leaves one. */
	public static File picture(String name) {
		// Needs FreeSpot.context, so the app must already have started.
		File file = new File(FreeSpot.context.getFilesDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return file;
	}

	/** Adds a spot of this user on the backend through Network.addSpot, as the app sends it: with a picture. */
	public static Spot addSpot(int user, String name, int category, double latitude, double longitude) {
		// The user id is written to Settings before the call and stays there for the rest of the
		// test.
		Settings.setUserID(user);
		Spot spot = new Spot();
		spot.setName(name);
		spot.setComment(name);
		spot.setCategory(category);
		spot.setLatitude(latitude);
		spot.setLongitude(longitude);
		spot.setPicture(picture(name + ".png").getPath());
		// A one-element array lets the anonymous listener hand its result back to this method.
		Spot[] added = new Spot[1];
		Network.addSpot(spot, new Network.AddSpotListener() {
			@Override
			public void onSpotAdded(Spot result) {
				added[0] = result;
			}

			@Override
			public void onSpotError(int code) {
				throw new AssertionError("add-spot answered " + code);
			}
		});
		idleUntil(() -> added[0] != null);
		return added[0];
	}

	/** A private field of an app object, read as the screen holds it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			// Finds only fields declared by the object's own class, not inherited ones.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Each turn runs the tasks posted to the main looper, such as delivered network
			// answers, then sleeps 20 ms so background threads can progress. The condition is
			// checked before the deadline, so a condition met on the last turn still passes.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("condition not met in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

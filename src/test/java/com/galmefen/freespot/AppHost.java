package com.galmefen.freespot;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run under Robolectric, shared by the tests and StartApp: the backend
 * replacement on 127.0.0.1 with the app pointed at it, a JVM that hands image bodies over as
 * Android does, and the static state Robolectric keeps between two app starts put back.
 */
public final class AppHost {

	static final String SERVER_PROPERTY = "freespot.server";

	private AppHost() {
	}

	/** Outside the sandbox, once a JVM: starts the backend replacement and points the app at it. */
	public static synchronized void start() {
		if (System.getProperty(SERVER_PROPERTY) != null) {
			return;
		}
		System.setProperty(SERVER_PROPERTY, BackendServer.start(0).getUrl());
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
		if ((Boolean) call(parse, "isInitialized")) {
			set(parse, "eventuallyQueue", null);
			call(parse, "destroy");
		}
		// Parse's REST calls go to the backend replacement, which answers them 404
		set(loader.loadClass("com.parse.ParseObject"), "server", serverUrl() + "parse");
		Class<?> db = loader.loadClass("com.galmefen.freespot.Db");
		set(db, "dbHelper", null);
		set(db, "categories", null);
	}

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

	/** A private field of an app object, read as the screen holds it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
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

/*
 * Hooks AppHost into Robolectric. The static block starts the backend once, when the runner class
 * is loaded. beforeTest then resets the sandbox's static state before Robolectric prepares the
 * application for each test.
 */
package com.galmefen.freespot;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric with the host's part done: the backend replacement started before the first app
 * start, and the kept static state put back before each one.
 */
public class AppRunner extends RobolectricTestRunner {

	static {
		AppHost.start();
	}

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		// The reset comes before super.beforeTest, which prepares the application, so the app's
		// startup finds the state of a new process.
		AppHost.reset(sandbox.getRobolectricClassLoader());
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}

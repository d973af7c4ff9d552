/*
 * Drives the sign-in screen against accounts created through AppHost. Each account gets a fresh
 * mail from AppHost.newMail so runs don't collide. The success case checks the MainActivity intent
 * that gets started and the session values kept by Settings and Util. The failure case checks the
 * toast and that no session was opened.
 */
package com.galmefen.freespot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.galmefen.freespot.activity.MainActivity;
import com.galmefen.freespot.activity.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class SignInActivityTest {

	@Test
	public void signInKeepsTheSessionAndOpensTheProfileTab() {
		String mail = AppHost.newMail("lea");
		int id = AppHost.register("Léa", "Martin", mail, "secret");
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_mail_sign_in_activity)).setText(mail);
		((EditText) activity.findViewById(R.id.et_password_sign_in_activity)).setText("secret");
		activity.findViewById(R.id.btn_sign_in_sign_in_activity).performClick();
		// The sign-in answer arrives asynchronously, so the test waits until some activity start
		// is recorded. peek leaves that start queued for getNextStartedActivity below.
		AppHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("profileFragment", false));
		assertTrue(Settings.isConnected());
		assertEquals(id, Settings.getUserID());
		assertEquals("Léa", Settings.getUserFirstName());
		// The stored cookie must begin with sessionid=. The empty default makes this check fail
		// when nothing was saved.
		assertTrue(Util.getString(Util.SHARED_PREFS_SESSION_COOKIE, "").startsWith("sessionid="));
	}

	@Test
	public void wrongPasswordToasts() {
		String mail = AppHost.newMail("tom");
		AppHost.register("Tom", "Durand", mail, "right");
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_mail_sign_in_activity)).setText(mail);
		((EditText) activity.findViewById(R.id.et_password_sign_in_activity)).setText("wrong");
		activity.findViewById(R.id.btn_sign_in_sign_in_activity).performClick();
		// The rejection also comes back asynchronously, so the test waits for any toast before
		// comparing its text.
		AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(activity.getString(R.string.email_password_inccorect), ShadowToast.getTextOfLatestToast());
		assertFalse(Settings.isConnected());
	}
}

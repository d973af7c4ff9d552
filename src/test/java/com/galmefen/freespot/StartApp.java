/*
 * main brings up AppHost and then hands StartApp to JUnitCore, so AppRunner, not main, builds the
 * Robolectric environment. The failure count becomes the exit status. The single test waits for
 * the home content, then logs the action bar title, every tab label and the visible welcome texts.
 * It then renders the decor view offscreen at 480x800.
 */
package com.galmefen.freespot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmefen.freespot.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts FreeSpot the way its host does here: the backend replacement, then the FreeSpot
 * application and MainActivity under Robolectric. Prints the texts the first screen shows and
 * writes a screenshot to target/start-screen.png. Not a test: it asserts nothing.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	public static void main(String[] args) {
		AppHost.start();
		System.out.println("Backend replacement at " + AppHost.serverUrl());
		// Running through JUnit is what applies AppRunner and the NATIVE graphics mode declared on
		// the class, so any failure exits with 1.
		int failures = JUnitCore.runClasses(StartApp.class).getFailureCount();
		System.exit(failures == 0 ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The home tab is shown once the highlighted rider and its picture have come
		AppHost.idleUntil(() -> activity.findViewById(R.id.backImg) != null
				&& ((android.widget.ImageView) activity.findViewById(R.id.backImg)).getDrawable() != null);

		View root = activity.getWindow().getDecorView();
		System.out.println("Title: " + activity.getActionBar().getTitle());
		for (int i = 0; i < activity.getActionBar().getTabCount(); i++) {
			// Each tab uses a custom view, so its label is read from the R.id.text view inside it.
			View tab = activity.getActionBar().getTabAt(i).getCustomView();
			System.out.println("Tab " + i + ": " + ((TextView) tab.findViewById(R.id.text)).getText());
		}
		printTexts(activity.findViewById(R.id.welcome_buttons));

		// The decor view is measured and laid out at exactly the bitmap's 480x800 so the drawing
		// fills it.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Only visible TextViews are printed. A hidden TextView prints nothing, and groups are
		// walked child by child in order.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println("Shown: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

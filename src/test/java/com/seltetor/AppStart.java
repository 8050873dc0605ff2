package com.seltetor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltetor.fragments.MainActivity;
import com.seltetor.stubs.HotelApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

/**
 * The start: runs the hotel API replacement server, launches MainActivity and prints the texts of
 * the first screen; on a first start that is the welcome screen, whose "Let's go" leads home. The
 * window, at a common phone size, is then written to target/start.png.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {
	@Test
	public void start() throws Exception {
		HotelApiServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View window = activity.getWindow().getDecorView();
		show(activity, "First screen");
		View letsGo = activity.findViewById(R.id.lets_go);
		// lets_go is absent when the first screen is not the welcome screen, and the click is then
		// skipped.
		if (letsGo != null) {
			letsGo.performClick();
			show(activity, "After Let's go");
		}
		// The size is the window's at the configured qualifiers; drawing gives real pixels only
		// under the native graphics mode set on the class.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// FileOutputStream fails if target does not exist yet.
		new File("target").mkdirs();
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to target/start.png");
	}

	private static void show(MainActivity activity, String title) {
		// A fixed 300 rounds, each 10 ms of looper time plus 10 ms of real time, with no quiet
		// check, so the print is never cut short.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			LockSupport.parkNanos(10_000_000);
		}
		System.out.println(title + ": " + activity.getSupportFragmentManager().findFragmentById(R.id.main_container));
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out of the print.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

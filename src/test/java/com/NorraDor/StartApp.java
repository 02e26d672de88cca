/*
 * Runs the app's launch path under Robolectric with native graphics. It installs obd_rig with the
 * shadow_obd_device shadow, builds splashy_lite, advances the main looper by 3 s and builds main
 * from the intent the splash started. It then walks main's view tree, printing every visible
 * non-empty text, and draws the decor view into a bitmap written to target/main.png. Nothing is
 * asserted, so the run fails only when a step throws.
 */
package com.NorraDor;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.NorraDor.elm.obd_rig;
import com.NorraDor.elm.shadow_obd_device;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Starts the app in its host as a user does (mvn -B test -Dtest=StartApp): the ELM327 stand-in
 * paired, the launcher splashy_lite, its 3 s splash, then main. Prints the texts main shows and
 * saves main's screen as target/main.png. Not a test of the app: its name keeps it out of the
 * normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = shadow_obd_device.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		obd_rig.install();
		ActivityController<splashy_lite> splash = Robolectric.buildActivity(splashy_lite.class).setup();
		// idleFor moves the looper clock 3 s ahead so that the splash's delayed work runs; before
		// that, no next activity has been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		main m = Robolectric.buildActivity(main.class, next).setup().get();
		// One more idle runs whatever main posted during setup before its screen is read.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = m.getWindow().getDecorView();
		System.out.println("---- main shows:");
		print_texts(screen);
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target", "main.png");
		// mkdirs creates target when it is missing; its result is ignored because an existing
		// folder also yields false.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("---- screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Depth-first walk: a view that is not VISIBLE is skipped together with all its children, and
	 * a TextView with empty text prints nothing.
	 */
	private static void print_texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print_texts(((ViewGroup) v).getChildAt(i));
	}
}

/*
 * Starts the app through startApp, polls until the home screen's tip flipper has children, then
 * prints every non-empty text of the visible view tree and renders the whole window into a PNG
 * file. Native graphics mode makes the drawing produce real pixels, and the fixed qualifiers keep
 * the screen size, and so the image size, the same on each run.
 */
package com.elritia.fm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import com.elritia.danke.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start, not a test: starts the app as its user does (AppTestCase runs the server
 * replacement), waits for the home screen, prints its texts and writes home.png into the build
 * directory. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		HomeFragmentActivity home = startApp();
		final ViewFlipper ticker = (ViewFlipper) home.findViewById(R.id.ac_home_tip);
		// At least one child in the tip flipper is the sign that the home screen has its data;
		// printing or drawing earlier would show it empty.
		waitFor(() -> ticker.getChildCount() > 0);

		View root = home.getWindow().getDecorView();
		print(root);
		// With w360dp-h640dp at xhdpi (2 pixels per dp), a full-screen decor view is 720 by 1280
		// pixels; createBitmap throws if the view has not been laid out and its width or height is
		// 0.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// <build dir>/test-classes/com/elritia/fm/StartApp.class -> <build dir>/home.png
		File classes = new File(ClassLoader.getSystemResource("com/elritia/fm/StartApp.class").toURI());
		// Five parents up from the class file: fm, elritia, com, test-classes, then the build
		// directory itself.
		File out = new File(classes.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile(),
				"home.png");
		OutputStream o = new FileOutputStream(out);
		// PNG is lossless, so the quality argument of 100 has no effect.
		shot.compress(Bitmap.CompressFormat.PNG, 100, o);
		o.close();
		System.out.println("Home screen: " + out);
	}

	/**
	 * isShown is false when the view or any ancestor is not visible, so a hidden subtree is
	 * skipped whole; a ViewFlipper hides its other children, so only its current tip is printed.
	 */
	static void print(View v) {
		if (!v.isShown()) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their labels are printed as well.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}

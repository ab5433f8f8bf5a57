package com.velvotro.android.phoenix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.velvotro.android.phoenix.core.activities.PMHomeActivity;
import com.velvotro.android.phoenix.views.PMTabButton;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the server stand-in and the app under Robolectric, from the launcher
 * activity as on a first install; prints the home screen and writes target/screens/home.png.
 * Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		try {
			PMHomeActivity home = AppHarness.startHome();
			// Gives the start's downloads and the section list time to finish before tabs and rows
			// are read.
			AppHarness.idleFor(1500);
			StringBuilder tabs = new StringBuilder();
			for (PMTabButton tab : AppHarness.findAll(home.getWindow().getDecorView(), PMTabButton.class)) {
				tabs.append(tabs.length() > 0 ? ", " : "").append(tab.getText());
			}
			System.out.println("Home screen tabs: " + tabs);
			for (String row : AppHarness.rows(AppHarness.find(home, ListView.class))) {
				System.out.println("  " + row);
			}

			// The rows' thumbnails load once the window is laid out.
			View root = home.getWindow().getDecorView();
			AppHarness.idleFor(2000);
			// Drawn at the decor view's laid-out size, set by the qualifiers above. The NATIVE
			// graphics mode is what produces real pixels.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File file = new File("target/screens/home.png");
			// Creates target/screens on a first run.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file.getAbsolutePath());
		} finally {
			// Stops the server even when the start fails, so it does not outlive the run.
			AppHarness.server().stop();
		}
	}
}

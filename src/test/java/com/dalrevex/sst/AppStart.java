/*
 * Launches the app through AppTest, switches to the shuttle tab and waits until every listed
 * shuttle has a cached flyer. It then prints one line per row and renders the window's decor view
 * into a PNG file.
 */
package com.dalrevex.sst;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine (mvn test -Pstart, not part of the plain test run): Robolectric
 * hosts Android and the stand-in server of stubs/ answers. It launches MainActivity, lets the load
 * end, switches to the shuttle tab, prints what the list shows and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		MainActivity main = startApp();
		main.findViewById(R.id.main_tabbar_shuttle).performClick();
		ListView list = main.findViewById(R.id.main_top_list);
		// Rows are printed only once the flyer cache holds as many entries as the list has rows;
		// otherwise a flyer whose download is still running would print as missing.
		waitFor(() -> ShuttleAdapter.flyer.size() == list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Shuttle s = (Shuttle) list.getAdapter().getItem(i);
			System.out.println(s.getName() + " | " + s.getTelefon() + " | flyer "
					+ (ShuttleAdapter.flyer.containsKey(s.getBildurl()) ? "loaded" : "missing"));
		}
		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and drawing the view onto its Canvas
		// fills it.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/start.png");
	}
}

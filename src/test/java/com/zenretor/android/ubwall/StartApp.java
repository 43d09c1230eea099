package com.zenretor.android.ubwall;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the stand-in server, launches the app from its launcher
 * activity under Robolectric, lets it route, then saves a PNG of the screen it lands on
 * (target/screen.png) and prints that screen's texts. With -Duser=... -Dpassword=... it first
 * signs in from the Welcome screen and shows Home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String user = System.getProperty("user");
		Activity shown = user == null ? AppDriver.start() : AppDriver.signIn(user, System.getProperty("password"));
		// Lets the screen's delayed work run for 2 s (Home loads its devices 300 ms after it starts).
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			AppDriver.advance(50);
			Thread.sleep(20);
		}
		View root = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + shown.getClass().getSimpleName() + " (target/screen.png)");
		System.out.print(AppDriver.texts(root));
	}
}

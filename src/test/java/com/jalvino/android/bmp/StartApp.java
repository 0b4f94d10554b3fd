package com.jalvino.android.bmp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalvino.android.bmp.activities.ProductsListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: the host's part only. Robolectric creates JalviNo from the manifest
 * and launches the launcher activity, with the sync server stand-in running; the delayed start-up
 * runs, and the main screen is saved as a PNG whose path is printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		ProductsListActivity main = Robolectric.buildActivity(ProductsListActivity.class).setup().get();
		idleFor(3000);

		View decor = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		File file = new File("target/main-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen saved to " + file);
	}
}

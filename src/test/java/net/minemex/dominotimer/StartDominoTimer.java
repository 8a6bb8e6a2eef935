package net.minemex.dominotimer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches DominoTimer in Robolectric, the app's host here, as Android does
 * from the manifest's launcher entry, with the device's ringtones from the stand-in in stubs/,
 * and writes a picture of the main screen. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDominoTimer {

	/**
	 * Registered before the activity is launched, so the ringtones are already in the store when
	 * it first looks for them.
	 */
	@Test
	public void start() throws Exception {
		Device.ringtones(60000, "Bell", "Chime");
		DominoTimer activity = Screen.start();
		// Runs the main looper's pending work so the screen is settled before it is drawn.
		Screen.idle();

		View screen = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the decor view must already be laid
		// out here.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory; if target/ is missing, FileOutputStream
		// throws.
		File file = new File("target/dominotimer-main.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("DominoTimer started; main screen written to " + file);
	}
}

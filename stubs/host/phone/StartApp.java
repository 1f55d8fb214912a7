/*
 * Stand-in for the phone that hosts the app, run under Robolectric by the README's start command.
 * It does the phone's part and no more: points external storage at the folder that -Dsysex.folder
 * names, plugs in the stand-in USB MIDI device, launches MainActivity, grants storage access as a
 * user tapping Allow would, and writes a PNG of the screen to the file that -Dsysex.png names.
 */
package phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import iom.hde.sysexlibrarian.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone(new File(System.getProperty("sysex.folder")));
        phone.midi.plug("USB MIDI Device");
        MainActivity activity = phone.launch(true);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("sysex.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to " + png.getAbsolutePath());
    }
}

/*
 * Launches the app with two Lock objects already in range, waits until its device list holds
 * exactly two entries, then draws the window's decor view into an ARGB_8888 bitmap, saves it as
 * target/start-screen.png and prints the absolute path. The locks are put in range before launch
 * so that both are there for the app's first scan.
 */
package com.zenviria.phonekey;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.Lock;

/** The start: the app on its first screen, with two stand-in locks in range and the web service up. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Host {
    @Test
    public void start() throws Exception {
        new Lock("COE12345678", "A0:B1:C2:D3:E4:01", "0123456789ABCDEF", "00112233445566778899").inRange();
        new Lock("GRG87654321", "A0:B1:C2:D3:E4:02", "FEDCBA9876543210", "99887766554433221100").inRange();
        launch();
        waitFor(() -> activity.getDeviceInfoList().size() == 2);
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file written.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("phonekey is running on its first screen; picture: " + file);
    }
}

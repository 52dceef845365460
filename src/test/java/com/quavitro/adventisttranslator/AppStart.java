package com.quavitro.adventisttranslator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): launches it as the launcher does against the translation server
 * given by -Dserver.host and -Dserver.port, prints what the main screen shows and saves it to
 * target/app.png. Surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host(System.getProperty("server.host"), Integer.parseInt(System.getProperty("server.port")));
        MainActivity main = host.start();
        System.out.println(((TextView) main.findViewById(R.id.tv_help)).getText());
        for (String label : Host.languages(main)) {
            System.out.println("  " + label);
        }
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/app.png");
    }
}

package com.android.rk.mediafloat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start, as Android starts the service for another app: a 1280x720 screen, the device's
 * decoder for a file that exists (-Dduration ms, 60000 by default), the calling app's
 * startService with the extras URI (-Duri) and POSITION (-Dposition, when given), and three
 * seconds passing. It prints what a person would see and saves the floating window's picture to
 * target/mediafloat.png. Run: mvn -q test -Dtest=MediaFloatStart -Duri=file:///path/video.mp4
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaFloatStart {

    @Test
    public void start() throws IOException {
        String uri = System.getProperty("uri", "");
        Host host = new Host();
        String path = Uri.parse(uri).getPath();
        if (path != null && new File(path).isFile()) {
            host.decoder(uri, Integer.getInteger("duration", 60000));
        }
        Intent intent = new Intent(host.context, MediaFloatService.class).putExtra("URI", uri);
        if (System.getProperty("position") != null) {
            intent.putExtra("POSITION", Integer.getInteger("position"));
        }
        host.start(intent).idle(3000);

        for (View window : host.windows()) {
            System.out.println("MediaFloat: window " + Host.params(window).getTitle() + " at x, y, width, height "
                    + Host.at(window));
        }
        MyVideoView video = host.videoView();
        System.out.println("MediaFloat: " + (host.player().isPlaying() ? "playing" : "not playing") + " at "
                + video.getCurrentPosition() + " ms of " + video.getDuration() + " ms");
        printShown((ViewGroup) host.window());

        View window = host.window();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.BLACK);
        window.draw(canvas);
        File file = new File("target/mediafloat.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("MediaFloat: picture of the window in " + file);
        host.destroy();
    }

    /** The words and the loading indicator that the window shows. */
    private static void printShown(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child instanceof TextView) {
                System.out.println("MediaFloat: shows \"" + ((TextView) child).getText() + "\"");
            } else if (child.getClass() == ProgressBar.class) {
                System.out.println("MediaFloat: shows the loading indicator");
            } else if (child instanceof ViewGroup) {
                printShown((ViewGroup) child);
            }
        }
    }
}

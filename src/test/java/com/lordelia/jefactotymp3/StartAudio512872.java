/*
 * Opens the main screen as a user would and reports what it shows. ServiceHost serves the screen's
 * binds and delivers its service starts while the test waits for rows. The test then reads the
 * toolbar, the laid-out rows, the player texts and the visible buttons, and draws the window into
 * a bitmap.
 */
package com.lordelia.jefactotymp3;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start: opens Audio512872 as a user would, prints what the screen shows and writes a
 * picture of it to target/Audio512872.png. Run it with `mvn -B -q test -Dtest=StartAudio512872`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAudio512872 {

    @Test
    public void start() throws Exception {
        // Binds are served before the activity is built, since it binds while starting.
        ServiceHost host = new ServiceHost();
        host.serveAppBinds();
        Audio512872 activity = Robolectric.buildActivity(Audio512872.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Any row count above zero will do here.
        host.await(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0), 30000);
        // One second of main-looper time lets posted updates run before any view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        // The options menu lives on the support toolbar found under the action_bar id.
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        // getChildCount counts only the rows laid out on screen, not the whole playlist.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        // Play and pause are both listed; only the buttons that are visible get printed.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View button = activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                System.out.println("Button: " + button.getContentDescription());
            }
        }

        View decor = activity.getWindow().getDecorView();
        // The size comes from the layout done by setup(); a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist.
        File png = new File("target/Audio512872.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}

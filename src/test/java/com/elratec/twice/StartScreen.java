/*
 * Runs one activity of the app under Robolectric with native graphics, chosen by the "screen"
 * system property, and reports what it shows. start() first serves media through a MediaHost on
 * its default port, and uses whatever already listens there if the port is taken. It then launches
 * the activity through AppHost and keeps dispatching work until the list has rows or time runs
 * out. Finally it prints the title and rows and writes a PNG. title() and toolbarTitle() find the
 * title by walking the window's view tree depth first. The host is stopped in the finally block
 * only when this run started it.
 */
package com.elratec.twice;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elratec.twice.mediahost.MediaHost;

import java.io.File;
import java.net.BindException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's runner (not a test of its own: the name does not end in Test):
 *   mvn test -Dtest=StartScreen -Dscreen=Audio422638
 * Serves the media host stand-in on localhost:8765, opens the screen from the real manifest,
 * dispatches services until the list is filled, prints the toolbar title and the rows, and
 * writes target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    /**
     * Upper bound in milliseconds on the dispatch loop; when it runs out, the run still prints and
     * writes the picture, and notes that the list stayed empty.
     */
    private static final long FILL_MILLIS = 15000;

    @Test
    public void start() throws Exception {
        // trim() makes a blank or whitespace-only property count as unset, so it falls back to the
        // default screen.
        String screen = System.getProperty("screen", "").trim();
        if (screen.isEmpty()) {
            screen = "Audio422638";
        }
        MediaHost host = null;
        // On BindException host stays null, so the finally block never stops a host this run did
        // not start; other IOExceptions end the run.
        try {
            host = MediaHost.start(MediaHost.DEFAULT_PORT, new File(MediaHost.DEFAULT_DIR));
        } catch (BindException e) {
            System.out.println("Port " + MediaHost.DEFAULT_PORT + " is taken: using the media host already there");
        }
        try {
            Application app = RuntimeEnvironment.getApplication();
            AppHost.acceptAllMedia(1000);
            // A name that is no class in this package throws ClassNotFoundException, and a class
            // that is not an Activity makes asSubclass throw ClassCastException.
            Class<? extends Activity> cls =
                    Class.forName("com.elratec.twice." + screen).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = AppHost.launch(cls, new Intent(app, cls));
            Activity activity = controller.get();
            long deadline = System.currentTimeMillis() + FILL_MILLIS;
            // Rows are read once before looping, so a list already filled at launch needs no
            // dispatch.
            List<String> rows = AppHost.rows(activity);
            // The deadline is checked only between dispatches, and the loop ends as soon as one
            // row appears.
            while (rows.isEmpty() && System.currentTimeMillis() < deadline) {
                AppHost.dispatch(app);
                rows = AppHost.rows(activity);
            }
            System.out.println("Screen: " + screen);
            System.out.println("Title: " + title(activity));
            for (int i = 0; i < rows.size(); i++) {
                System.out.println("Row " + (i + 1) + ": " + rows.get(i));
            }
            if (rows.isEmpty()) {
                System.out.println("(the list stayed empty)");
            }
            // Relative to the working directory, e.g. target/Audio422638.png for the default
            // screen.
            File png = new File("target", screen + ".png");
            AppHost.writePng(activity, png);
            System.out.println("Picture: " + png.getPath());
        } finally {
            if (host != null) {
                host.stop();
            }
        }
    }

    /** The title the toolbar shows, else the activity's title. */
    private static CharSequence title(Activity activity) {
        // A null title from the search means no titled toolbar was found, and the activity's own
        // title is used instead.
        CharSequence title = toolbarTitle(activity.getWindow().getDecorView());
        return title != null ? title : activity.getTitle();
    }

    /**
     * Depth first in child order, checking the support Toolbar before the platform one; a toolbar
     * whose title is null returns null, so the parent loop carries on with later siblings and the
     * first non-null title wins.
     */
    private static CharSequence toolbarTitle(View view) {
        if (view instanceof android.support.v7.widget.Toolbar) {
            return ((android.support.v7.widget.Toolbar) view).getTitle();
        }
        if (view instanceof android.widget.Toolbar) {
            return ((android.widget.Toolbar) view).getTitle();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CharSequence title = toolbarTitle(group.getChildAt(i));
                if (title != null) {
                    return title;
                }
            }
        }
        return null;
    }
}

/*
 * Launches the app under Robolectric against the MediaStore provider from phone.SongStore. It then
 * prints each library row and the strip's description, and saves a PNG of the whole window. launch
 * does the host's setup in order: the provider, the permissions, the bound Deck service, then Main
 * through setup(). It then waits on Main's io executor and drains the main looper, so the rows
 * exist before start reads them.
 */
package shy.rack;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import phone.SongStore;

/**
 * Starts the app under Robolectric from a folder of songs, prints the screen and saves it:
 * mvn -B test -Dtest=Start [-Dsongs=folder]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** The host's part: the phone's songs, the permissions granted, Deck bound, Main created and shown. */
    static ActivityController<Main> launch(boolean granted) throws Exception {
        Robolectric.setupContentProvider(SongStore.class, MediaStore.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // launch(false) skips this grant and leaves audio and notification permissions denied.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        Deck deck = Robolectric.setupService(Deck.class);
        // Maps Deck's component name to this instance's binder, so Main's bindService reaches this
        // same Deck.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Deck.class), deck.onBind(null));
        // setup() takes Main through create, start and resume.
        ActivityController<Main> host = Robolectric.buildActivity(Main.class).setup();
        Main main = host.get();
        // io runs one task at a time, so this waits for the library and its tags to be read.
        main.io.submit(() -> {}).get();
        // Runs the UI work that the io task posted back to the main thread, such as filling the
        // table.
        ShadowLooper.idleMainLooper();
        return host;
    }

    /**
     * Joins a row's cells with " | ". Each child must be a TextView, or the cast fails.
     */
    static String text(ViewGroup row) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++)
            line.append(i == 0 ? "" : " | ").append(((TextView) row.getChildAt(i)).getText());
        return line.toString();
    }

    @Test public void start() throws Exception {
        Main main = launch(true).get();
        System.out.println("Songs from " + System.getProperty("songs"));
        for (int i = 0; i < main.table.getChildCount(); i++) System.out.println(text((ViewGroup) main.table.getChildAt(i)));
        System.out.println("Strip: " + main.strip.getContentDescription());
        View screen = main.getWindow().getDecorView();
        // Draws the decor view into an ARGB bitmap of its laid-out size. The NATIVE graphics mode
        // gives real pixels.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The PNG goes to the folder named by the shots property, which defaults to target.
        File png = new File(System.getProperty("shots", "target"), "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: " + png);
    }
}

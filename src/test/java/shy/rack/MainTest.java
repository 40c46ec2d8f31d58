package shy.rack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Main as the host starts it, over the phone stand-ins' songs in stubs/songs. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    static String row(Main main, int index) { return Start.text((ViewGroup) main.table.getChildAt(index + 1)); }

    static List<String> titles(ArrayList<Deck.Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Deck.Song s : songs) titles.add(s.title);
        return titles;
    }

    /** Lets ms of the clock pass in 50 ms steps, finishing Deck's worker and Main's io between them. */
    static void run(Main main, int ms) throws Exception {
        for (int t = 0; t < ms; t += 50) {
            main.d.worker.submit(() -> {}).get(); main.io.submit(() -> {}).get();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test public void libraryShowsSongsWithFileTags() throws Exception {
        Main main = Start.launch(true).get();
        assertEquals(List.of("Morning Tone", "Night Pulse", "Shy Groove", "untagged"), titles(main.rows));
        assertTrue(row(main, 0), row(main, 0).startsWith("1 | Morning Tone |  |  | 0:03 | — | 128 kbps | — |"));
        assertTrue(row(main, 2), row(main, 2).startsWith("3 | Shy Groove |  | Rack Band | 0:03 | 124 | 32 kbps | House |"));
        assertTrue(row(main, 2), row(main, 2).endsWith(" | warm up | Test Pressings | 3"));
        for (Deck.Song s : main.songs) assertFalse(s.reading);
    }

    @Test public void searchFiltersRows() throws Exception {
        Main main = Start.launch(true).get();
        main.search.setText("rack band");
        assertEquals(List.of("Shy Groove"), titles(main.rows));
        assertEquals(2, main.table.getChildCount());
        main.search.setText("pulse.wav");
        assertEquals(List.of("Night Pulse"), titles(main.rows));
        main.search.setText(" ");
        assertEquals(4, main.rows.size());
    }

    @Test public void headerSortsRowsAndKeepsThePlayingQueueInStep() throws Exception {
        Main main = Start.launch(true).get();
        ViewGroup header = (ViewGroup) main.table.getChildAt(0);
        ((ViewGroup) main.table.getChildAt(2)).performClick();
        run(main, 100);
        header.getChildAt(1).performClick();
        ((ViewGroup) main.table.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(List.of("untagged", "Shy Groove", "Night Pulse", "Morning Tone"), titles(main.rows));
        assertEquals(titles(main.rows), titles(main.d.queue));
        // A queue taken under another search is left as it was.
        main.search.setText("o");
        ((ViewGroup) main.table.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(List.of("Morning Tone", "Shy Groove"), titles(main.rows));
        assertEquals(List.of("untagged", "Shy Groove", "Night Pulse", "Morning Tone"), titles(main.d.queue));
    }

    @Test public void rowTapQueuesRowsPlaysAndChainsTheNextSong() throws Exception {
        Main main = Start.launch(true).get();
        main.search.setText("e");
        main.table.getChildAt(1).performClick();
        run(main, 500);
        assertEquals(main.rows, main.d.queue);
        assertEquals("e", main.d.queueSearch);
        assertEquals("Morning Tone", main.d.song.title);
        assertTrue(main.d.playing);
        run(main, 3000);
        assertEquals("Night Pulse", main.d.song.title);
        assertEquals(1, main.d.transitions);
    }

    @Test public void menuSetsShuffleAndRepeatAndShowsStats() throws Exception {
        Main main = Start.launch(true).get();
        ShadowActivity host = shadowOf(main);
        assertTrue(host.clickMenuItem(1));
        assertTrue(host.clickMenuItem(2));
        assertTrue(main.d.shuffle && main.d.repeat);
        host.clickMenuItem(2);
        assertFalse(main.d.repeat);
        host.clickMenuItem(3);
        AlertDialog stats = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.d.playbackStats(), shadowOf(stats).getMessage().toString());
    }

    @Test public void permissionsAreAskedAndDenialSaysSo() throws Exception {
        Main main = Start.launch(false).get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertTrue(main.songs.isEmpty());
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Music Rack needs permission to read your audio files", ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        run(main, 50);
        assertEquals(4, main.songs.size());
    }

    @Test public void leavingWhilePlayingShowsTheMiniPlayerWhereOverlaysAreAllowed() throws Exception {
        ActivityController<Main> host = Start.launch(true);
        Main main = host.get();
        main.table.getChildAt(1).performClick();
        run(main, 200);
        host.pause().stop();
        assertNull(main.d.mini);
        host.restart().resume();
        ShadowSettings.setCanDrawOverlays(true);
        host.pause().stop();
        assertNotNull(main.d.mini);
        host.restart();
        assertNull(main.d.mini);
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void deckToggleShowsTheDeckAndRestoresTheSavedDisplay() throws Exception {
        Main main = Start.launch(true).get();
        assertNotNull(main.d);
        assertEquals(RackDisplay.LIBRARY, main.display);
        main.toggleDeck();
        assertEquals(View.VISIBLE, main.deck.getVisibility());
        assertEquals(View.GONE, main.library.getVisibility());
        assertTrue(main.d.rackVisible);
        main.rackButton(RackDisplay.OUT);
        assertEquals(RackDisplay.LOOP, main.display);
        assertEquals(RackDisplay.LOOP.description, main.strip.getContentDescription());
        assertEquals("1:01", main.time(61000));
        // Waking the deck decodes the surface on io and posts it back.
        run(main, 50);
        assertNotNull(main.deck.panel.surface);
        main.deck.layout(0, 0, 360, 430);
        // A held key's highlight leaves the paint translucent; the surface stays opaque.
        main.deck.getChildAt(4).setPressed(true);
        Bitmap screen = Bitmap.createBitmap(360, 430, Bitmap.Config.ARGB_8888);
        main.deck.draw(new Canvas(screen));
        main.deck.draw(new Canvas(screen));
        assertEquals(0xff24262b, screen.getPixel(350, 425));
        assertEquals(RackDisplay.LOOP, Robolectric.buildActivity(Main.class).setup().get().display);
        main.toggleDeck();
        assertEquals(View.VISIBLE, main.library.getVisibility());
        assertNull(main.deck.panel.surface);
    }

    @Test public void deckDecodesWaveformAndLoopsFromTheSong() throws Exception {
        Main main = Start.launch(true).get();
        main.table.getChildAt(1).performClick();
        main.toggleDeck();
        run(main, 300);
        int[] peaks = main.deck.peaks;
        // 20 ms a level: the 3 s tone, then silence past its end.
        assertTrue(peaks[10] > 1000);
        assertEquals(0, peaks[200]);
        Loop loop = Loop.render(main, main.d.song.uri, 500, 1500);
        assertEquals(8000, loop.rate);
        assertEquals(8000, loop.frames);
    }
}

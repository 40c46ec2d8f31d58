/*
 * Runs Main under Robolectric over a small test song set, covering the library table, search,
 * header sorts, queueing and chaining, the menu, permissions, the mini player, the deck display,
 * waveform and loops, deck keys, the jog wheel and notification and audio focus control.
 * Start.launch builds the activity with or without the audio permission. run moves the clock
 * forward in 50 ms steps and waits for the background work queued before each step, so
 * asynchronous results land before the asserts. The other helpers find views by content
 * description and turn design coordinates into deck pixels.
 */
package shy.rack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
    /**
     * Child 0 of the table is the header, so song index 0 is child 1; the asserts compare
     * Start.text's " | "-joined cell texts.
     */
    static String row(Main main, int index) { return Start.text((ViewGroup) main.table.getChildAt(index + 1)); }

    static List<String> titles(ArrayList<Deck.Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Deck.Song s : songs) titles.add(s.title);
        return titles;
    }

    /**
     * Matches content descriptions rather than shown text, and gives null when no view carries the
     * label.
     */
    static View labelled(ViewGroup group, String label) {
        ArrayList<View> found = new ArrayList<>();
        group.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Clicks the view that carries the label, as a user presses a deck key or mini player button. */
    static void press(ViewGroup group, String label) { assertTrue(labelled(group, label).performClick()); }

    /** Touches the deck at a point in design units, placed as Face lays out its 360×430 design. */
    static void touch(Main main, int action, float x, float y, long down) {
        // The 360-unit design is scaled by the deck's scale and centred across its width, so at
        // scale 2 on an 800 px wide deck, x = 180 lands at 40 + 360 = 400 px.
        float s = main.deck.scale(), left = (main.deck.getWidth() - 360 * s) / 2;
        // Every event of one gesture shares the down time, as MotionEvent expects.
        main.deck.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, left + x * s, y * s, 0));
    }

    /** Plays the row's song with the deck open, until it has played a while and its waveform is read. */
    static Deck playOnDeck(Main main, int row) throws Exception {
        // The tap queues and loads the song, opening the deck lets it read the waveform, and 400
        // ms gives both time to finish.
        main.table.getChildAt(row + 1).performClick();
        main.toggleDeck();
        run(main, 400);
        assertTrue(main.d.playing);
        return main.d;
    }

    /** Lets ms of the clock pass in 50 ms steps, finishing Deck's worker and Main's io between them. */
    static void run(Main main, int ms) throws Exception {
        // 300 ms makes six steps, at 0, 50 ... 250.
        for (int t = 0; t < ms; t += 50) {
            // get waits for the empty task to run; on Main's single-thread io that means every
            // task queued before it has finished.
            main.d.worker.submit(() -> {}).get(); main.io.submit(() -> {}).get();
            // Advances the clock 50 ms and runs the main-thread posts due by then, such as load's
            // show calls.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test public void libraryShowsSongsWithFileTags() throws Exception {
        Main main = Start.launch(true).get();
        // With no search and the starting sort, all four songs show, the one without tags last.
        assertEquals(List.of("Morning Tone", "Night Pulse", "Shy Groove", "untagged"), titles(main.rows));
        // Morning Tone has no tempo or genre, shown as dashes, and two blank text columns.
        assertTrue(row(main, 0), row(main, 0).startsWith("1 | Morning Tone |  |  | 0:03 | — | 128 kbps | — |"));
        // Shy Groove's row carries 124 BPM, 32 kbps and House.
        assertTrue(row(main, 2), row(main, 2).startsWith("3 | Shy Groove |  | Rack Band | 0:03 | 124 | 32 kbps | House |"));
        assertTrue(row(main, 2), row(main, 2).endsWith(" | warm up | Test Pressings | 3"));
        // After the second pass of load, no song is still marked as reading.
        for (Deck.Song s : main.songs) assertFalse(s.reading);
    }

    @Test public void searchFiltersRows() throws Exception {
        Main main = Start.launch(true).get();
        // The lowercase terms still find the song whose row shows "Rack Band".
        main.search.setText("rack band");
        assertEquals(List.of("Shy Groove"), titles(main.rows));
        // The header plus the one matching row.
        assertEquals(2, main.table.getChildCount());
        // A file name fragment finds Night Pulse, whose title lacks ".wav".
        main.search.setText("pulse.wav");
        assertEquals(List.of("Night Pulse"), titles(main.rows));
        // A blank search keeps every row.
        main.search.setText(" ");
        assertEquals(4, main.rows.size());
    }

    @Test public void headerSortsRowsAndKeepsThePlayingQueueInStep() throws Exception {
        Main main = Start.launch(true).get();
        ViewGroup header = (ViewGroup) main.table.getChildAt(0);
        ((ViewGroup) main.table.getChildAt(2)).performClick();
        run(main, 100);
        // The first click goes through the header taken before the rebuild, whose listener still
        // works; the second uses the new header. Two clicks on the same column reverse the title
        // order.
        header.getChildAt(1).performClick();
        ((ViewGroup) main.table.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(List.of("untagged", "Shy Groove", "Night Pulse", "Morning Tone"), titles(main.rows));
        // Same queue name and search, so the deck's queue follows the new sort.
        assertEquals(titles(main.rows), titles(main.d.queue));
        // A queue taken under another search is left as it was.
        main.search.setText("o");
        ((ViewGroup) main.table.getChildAt(0)).getChildAt(1).performClick();
        // Under the "o" search only these two rows are shown.
        assertEquals(List.of("Morning Tone", "Shy Groove"), titles(main.rows));
        // The queue was taken under the empty search, so the reorder under "o" leaves it in its
        // earlier order.
        assertEquals(List.of("untagged", "Shy Groove", "Night Pulse", "Morning Tone"), titles(main.d.queue));
    }

    @Test public void rowTapQueuesRowsPlaysAndChainsTheNextSong() throws Exception {
        Main main = Start.launch(true).get();
        // Every test title contains an "e", so all rows stay.
        main.search.setText("e");
        main.table.getChildAt(1).performClick();
        run(main, 500);
        // The deck's queue is a copy but equals the shown rows element by element.
        assertEquals(main.rows, main.d.queue);
        assertEquals("e", main.d.queueSearch);
        assertEquals("Morning Tone", main.d.song.title);
        assertTrue(main.d.playing);
        // Morning Tone's 3 s tone ends inside these 3000 ms, so the deck moves on to the next
        // queued song once.
        run(main, 3000);
        assertEquals("Night Pulse", main.d.song.title);
        assertEquals(1, main.d.transitions);
    }

    @Test public void menuSetsShuffleAndRepeatAndShowsStats() throws Exception {
        Main main = Start.launch(true).get();
        ShadowActivity host = shadowOf(main);
        // Menu ids 1 and 2 toggle shuffle and repeat; a second click on 2 turns repeat off again.
        assertTrue(host.clickMenuItem(1));
        assertTrue(host.clickMenuItem(2));
        assertTrue(main.d.shuffle && main.d.repeat);
        host.clickMenuItem(2);
        assertFalse(main.d.repeat);
        host.clickMenuItem(3);
        AlertDialog stats = ShadowAlertDialog.getLatestAlertDialog();
        // The stats dialog shows exactly the deck's playbackStats text.
        assertEquals(main.d.playbackStats(), shadowOf(stats).getMessage().toString());
    }

    @Test public void permissionsAreAskedAndDenialSaysSo() throws Exception {
        // Launched without the audio permission, so nothing loads until it is granted.
        Main main = Start.launch(false).get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // POST_NOTIFICATIONS is asked for as well, so the test runs at API level 33 or later.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        assertTrue(main.songs.isEmpty());
        // Both refused: the toast explains why the library stays empty.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Music Rack needs permission to read your audio files", ShadowToast.getTextOfLatestToast());
        // Audio granted with notifications refused still loads, and one run step lets io post the
        // four songs.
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
        // Overlays are not allowed yet, so stopping shows no mini player.
        host.pause().stop();
        assertNull(main.d.mini);
        host.restart().resume();
        ShadowSettings.setCanDrawOverlays(true);
        // With overlays allowed, stopping while playing shows the mini player.
        host.pause().stop();
        assertNotNull(main.d.mini);
        Deck d = main.d;
        // The mini player's Next loads the following queued song.
        press(d.mini, "Next");
        run(main, 100);
        assertEquals("Night Pulse", d.song.title);
        press(d.mini, "Pause");
        assertFalse(d.playing);
        // Pausing turns the button into Play.
        assertNotNull(labelled(d.mini, "Play"));
        // Return starts Main again and removes the mini player.
        press(d.mini, "Return to Music Rack");
        assertEquals(Main.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(d.mini);
        // onStart runs on restart and hides any mini player again.
        host.restart();
        assertNull(main.d.mini);
    }

    /**
     * Native graphics so drawing writes real pixels that getPixel can read.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void deckToggleShowsTheDeckAndRestoresTheSavedDisplay() throws Exception {
        Main main = Start.launch(true).get();
        assertNotNull(main.d);
        assertEquals(RackDisplay.LIBRARY, main.display);
        assertEquals("LIBRARY, open SHYDJ", main.strip.getContentDescription());
        main.toggleDeck();
        assertEquals(View.VISIBLE, main.deck.getVisibility());
        assertEquals(View.GONE, main.library.getVisibility());
        assertTrue(main.d.rackVisible);
        // OUT pressed on the open display switches the strip to LOOP.
        main.rackButton(RackDisplay.OUT);
        assertEquals(RackDisplay.LOOP, main.display);
        assertEquals(RackDisplay.LOOP.description, main.strip.getContentDescription());
        assertEquals("1:01", main.time(61000));
        // Waking the deck decodes the surface on io and posts it back.
        run(main, 50);
        assertNotNull(main.deck.panel.surface);
        // Laid out at the 360×430 design size.
        main.deck.layout(0, 0, 360, 430);
        // A held key's highlight leaves the paint translucent; the surface stays opaque.
        main.deck.getChildAt(4).setPressed(true);
        Bitmap screen = Bitmap.createBitmap(360, 430, Bitmap.Config.ARGB_8888);
        main.deck.draw(new Canvas(screen));
        // The second draw starts with the paint the pressed key left translucent.
        main.deck.draw(new Canvas(screen));
        // The bottom-right pixel is fully opaque, so the surface was drawn at alpha 255.
        assertEquals(0xff24262b, screen.getPixel(350, 425));
        // A new activity reads LOOP back from the saved preferences.
        assertEquals(RackDisplay.LOOP, Robolectric.buildActivity(Main.class).setup().get().display);
        main.toggleDeck();
        assertEquals(View.VISIBLE, main.library.getVisibility());
        // Closing the display released the decoded surface.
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
        // IN 500 to OUT 1500 is 1 s, which at 8000 Hz is 8000 frames.
        assertEquals(8000, loop.frames);
    }

    @Test public void cueAndInOutLoopKeys() throws Exception {
        Main main = Start.launch(true).get();
        Deck d = playOnDeck(main, 0);
        press(main.deck, "Loop out");
        // OUT before any IN only toasts.
        assertEquals("Tap IN first", ShadowToast.getTextOfLatestToast());
        press(main.deck, "Set cue at current position");
        assertTrue(d.cue > 0);
        // The cue is the exact position when the key is pressed.
        assertEquals(d.pos(), d.cue);
        press(main.deck, "Loop in and set cue");
        run(main, 500);
        // IN, 500 ms of play, then OUT closes the loop, and the cue moves to its IN point.
        press(main.deck, "Loop out");
        assertTrue(d.loopIn >= 0 && d.loopIn < d.loopOut);
        assertEquals(d.loopIn, d.cue);
        assertFalse(d.trim);
        // A second OUT on a closed loop starts trimming.
        press(main.deck, "Loop out");
        assertTrue(d.trim);
        // The four-beat key exits an existing loop, resetting both points to -1.
        press(main.deck, "Four beat loop or exit");
        assertEquals(-1, d.loopIn);
        assertEquals(-1, d.loopOut);
    }

    @Test public void beatLoopAsksTheTempoAndJogFeelIsSaved() throws Exception {
        Main main = Start.launch(true).get();
        Deck d = playOnDeck(main, 0);
        // The song has no tempo, so the key asks for one in a dialog.
        press(main.deck, "Four beat loop or exit");
        ShadowLooper.idleMainLooper();
        AlertDialog tempo = ShadowAlertDialog.getLatestAlertDialog();
        EditText bpm = (EditText) shadowOf(tempo).getView();
        bpm.setText("abc");
        tempo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(tempo.isShowing());
        // Text that is no number keeps the dialog open and marks the field with the allowed range.
        assertEquals("Enter 20–400 BPM", bpm.getError().toString());
        bpm.setText("120");
        tempo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(tempo.isShowing());
        // At 120 BPM a beat is 500 ms, so four beats give a 2000 ms loop.
        assertEquals(2000, d.loopOut - d.loopIn);
        press(main.deck, "Halve loop");
        assertEquals(1000, d.loopOut - d.loopIn);
        press(main.deck, "Adjust jog sensitivity");
        // Entry 0 is the fastest feel, 600 ms a turn, and it is saved and handed to the deck.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, main.prefs.getInt("jog.sensitivity", -1));
        assertEquals(0, main.deck.sensitivity);
    }

    @Test public void wheelTurnJogsAndHubTapBackspins() throws Exception {
        Main main = Start.launch(true).get();
        Deck d = playOnDeck(main, 1);
        // A clockwise quarter turn on the rim at Classic feel, 1800 ms a turn.
        int at = d.pos(); long down = SystemClock.uptimeMillis();
        touch(main, MotionEvent.ACTION_DOWN, 270, 284, down);
        touch(main, MotionEvent.ACTION_MOVE, 180, 374, down);
        // Holding the wheel stops playback.
        assertFalse(d.playing);
        touch(main, MotionEvent.ACTION_UP, 180, 374, down);
        ShadowLooper.idleMainLooper();
        assertEquals(at + 450, d.pos());
        // Letting go lands 450 ms ahead and plays again.
        assertTrue(d.playing);
        run(main, 300);
        down = SystemClock.uptimeMillis();
        touch(main, MotionEvent.ACTION_DOWN, 180, 284, down);
        touch(main, MotionEvent.ACTION_UP, 180, 284, down);
        // A tap on the hub with enough decoded audio backspins without a toast and keeps playing.
        assertTrue(d.playing);
        assertFalse(ShadowToast.showedToast("Backspin needs a little more audio"));
        // Right after a song change its audio is not decoded yet.
        press(main.deck, "Next");
        ShadowLooper.idleMainLooper();
        // The next song is ready, but its audio has not been decoded yet.
        assertTrue(d.ready);
        down = SystemClock.uptimeMillis();
        touch(main, MotionEvent.ACTION_DOWN, 180, 284, down);
        touch(main, MotionEvent.ACTION_UP, 180, 284, down);
        assertEquals("Backspin needs a little more audio", ShadowToast.getTextOfLatestToast());
    }

    @Test public void notificationActionsFocusAndUnplugControlPlayback() throws Exception {
        Main main = Start.launch(true).get();
        main.table.getChildAt(1).performClick();
        run(main, 200);
        Deck d = main.d;
        NotificationManager notes = main.getSystemService(NotificationManager.class);
        // Notification 7 is the deck's; its action 2 is Next and action 1 is Pause or Play.
        Notification shown = shadowOf(notes).getNotification(7);
        // Sends the action's saved intent straight to onStartCommand, as tapping it would.
        d.onStartCommand(shadowOf(shown.actions[2].actionIntent).getSavedIntent(), 0, 1);
        run(main, 200);
        assertEquals("Night Pulse", d.song.title);
        assertTrue(d.playing);
        shown = shadowOf(notes).getNotification(7);
        assertEquals("Pause", shown.actions[1].title);
        d.onStartCommand(shadowOf(shown.actions[1].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(d.playing);
        d.play();
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(main.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient focus loss pauses, and regaining focus resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(d.playing);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(d.playing);
        // Unplugging output, sent as ACTION_AUDIO_BECOMING_NOISY, pauses the deck once the main
        // looper runs it.
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertFalse(d.playing);
    }
}

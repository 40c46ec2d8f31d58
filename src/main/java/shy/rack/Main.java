/*
 * The launcher activity. It binds Deck, lists the device's songs from MediaStore in a table with
 * search and header sorts, reads each song's file tags off the main thread, and shows the rack
 * strip above the table. The strip toggles the full deck, shown in place of the table while the
 * display is open. Leaving while the deck plays shows the mini player where overlays are allowed.
 */
package shy.rack;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Main extends Activity {
    /**
     * Queue name handed to the deck, with the search text, when a row is tapped in play and when a
     * header click calls d.reorder.
     */
    static final String LIBRARY = "Library";
    /**
     * Null until link connects and again after the service disconnects, so every use outside
     * onServiceConnected checks it first.
     */
    Deck d;
    /**
     * One thread, so load's MediaStore query and its file tag reads run in order off the main
     * thread; onDestroy shuts it down.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts results from io back to the main thread, where songs is replaced and the table
     * rebuilt.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    SharedPreferences prefs;
    /**
     * Restored from prefs in onCreate and saved by refreshDisplay after each change.
     */
    RackDisplay display = RackDisplay.LIBRARY;
    Face strip, deck;
    EditText search;
    TableLayout table;
    View library;
    /**
     * songs is the whole library; rows are the ones the search keeps, in the sort's order.
     */
    ArrayList<Deck.Song> songs = new ArrayList<>(), rows = new ArrayList<>();
    /**
     * Sort state that Library.order reads and Library.select replaces on a header click; it starts
     * at 0.
     */
    int sort;
    /**
     * The deck can connect before or after onCreate's first refreshDisplay, so on connect it is
     * told again whether the display is open, and its mini player is hidden while this activity is
     * showing.
     */
    final ServiceConnection link = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            d = ((Deck.Link) binder).get(); d.hideMini(); d.setRackVisible(display.open()); deck.invalidate();
        }
        @Override public void onServiceDisconnected(ComponentName name) { d = null; }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Holds the "panel" and "loop" booleans that refreshDisplay writes, so the display comes
        // back as it was left.
        prefs = getSharedPreferences("rack", MODE_PRIVATE);
        display = RackDisplay.restore(prefs.getBoolean("panel", false), prefs.getBoolean("loop", false));
        // A vertical column: the strip at a fixed height, then the list and the deck, which share
        // the rest with weight 1; refreshDisplay hides one of the two, so the shown one fills the
        // space.
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        strip = new Face(this, true);
        // -1 is MATCH_PARENT; 64 dp becomes pixels by density, so a density of 2 gives 128 px.
        root.addView(strip, new LinearLayout.LayoutParams(-1, Math.round(64 * getResources().getDisplayMetrics().density)));
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        search = new EditText(this); search.setHint("Search"); search.setSingleLine();
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each edit reruns show, which filters, sorts and rebuilds the whole table.
            @Override public void afterTextChanged(Editable s) { show(); }
        });
        list.addView(search);
        table = new TableLayout(this);
        // The table sits in a horizontal scroll inside a vertical one, so both wide columns and
        // long lists scroll.
        HorizontalScrollView wide = new HorizontalScrollView(this); wide.addView(table);
        ScrollView scroll = new ScrollView(this); scroll.addView(wide);
        // Height 0 with weight 1 gives the scroll all the height left under the search field.
        list.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        library = list;
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        deck = new Face(this, false);
        root.addView(deck, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // BIND_AUTO_CREATE starts Deck if needed; d only arrives later, through link.
        bindService(new Intent(this, Deck.class), link, BIND_AUTO_CREATE);
        // From API 33 audio files need READ_MEDIA_AUDIO; older releases use READ_EXTERNAL_STORAGE.
        String audio = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        // Without the permission, load waits for onRequestPermissionsResult; on API 33 and later
        // the request also asks for POST_NOTIFICATIONS.
        if (checkSelfPermission(audio) == PackageManager.PERMISSION_GRANTED) load();
        else requestPermissions(Build.VERSION.SDK_INT >= 33 ? new String[]{audio,
                Manifest.permission.POST_NOTIFICATIONS} : new String[]{audio}, 1);
        // show runs even before any songs arrive, so the table starts with its header row;
        // refreshDisplay applies the restored display.
        show(); refreshDisplay();
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        // Only results[0], the audio permission, decides; a refused notification permission still
        // loads the library.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) load();
        else toast("Music Rack needs permission to read your audio files");
    }

    /**
     * Reads MediaStore audio off the main thread, then each song's file tags, refreshing the rows
     * after each step.
     */
    void load() {
        io.execute(() -> {
            // Filled entirely on io and handed over whole by a post, so the main thread never sees
            // a half-built list.
            ArrayList<Deck.Song> found = new ArrayList<>();
            String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATE_MODIFIED,
                    MediaStore.Audio.Media.GENRE, MediaStore.Audio.Media.BITRATE};
            // Added and modified dates are formatted as US short dates.
            DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
            // No selection or sort order, so every audio row comes back; try-with-resources closes
            // the cursor even when a read fails.
            try (Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns, null, null, null)) {
                // A null cursor gives an empty list, which is still posted below.
                while (c != null && c.moveToNext()) {
                    Deck.Song s = new Deck.Song();
                    // The content URI built from the id is what the tag pass opens below and what
                    // the deck later plays.
                    s.id = c.getLong(0); s.uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, s.id);
                    s.title = text(c, 1); s.artist = text(c, 2); s.album = text(c, 3); s.filename = text(c, 4);
                    s.ms = c.getInt(5); s.addedTime = c.getLong(6); s.modifiedTime = c.getLong(7);
                    // DATE_ADDED and DATE_MODIFIED are in seconds while Date takes milliseconds,
                    // so 1000 s becomes 1,000,000 ms.
                    s.added = format.format(new Date(s.addedTime * 1000));
                    s.modified = format.format(new Date(s.modifiedTime * 1000));
                    // BITRATE is in bits per second, so 128000 becomes 128 kbps.
                    s.indexedGenre = text(c, 8); s.indexedKbps = c.getInt(9) / 1000; s.indexed = true;
                    // Marked as reading until the tag pass below reaches it, since the table shows
                    // it before then.
                    s.reading = true; found.add(s);
                }
            } catch (RuntimeException e) { ui.post(() -> toast("Can't read the music library")); }
            // The first post shows the MediaStore fields at once, before any file is opened.
            ui.post(() -> { songs = found; show(); });
            for (Deck.Song s : found) {
                // Files are read one at a time; a file that fails to open or parse leaves s.tags
                // unassigned by this loop, and reading is cleared either way.
                try (InputStream in = getContentResolver().openInputStream(s.uri)) { s.tags = Comments.read(in); }
                catch (Exception ignored) {}
                s.reading = false;
            }
            // A second rebuild after the whole pass, so columns from the file tags appear.
            ui.post(this::show);
        });
    }

    /**
     * Null columns become "", so labels and search never meet null.
     */
    static String text(Cursor c, int column) { String value = c.getString(column); return value == null ? "" : value; }

    /**
     * Filters by the search terms, sorts, and rebuilds the table: a header row, then one row a
     * song.
     */
    void show() {
        String[] terms = Library.terms(search.getText().toString());
        // rows is replaced with a new list each time rather than cleared.
        rows = new ArrayList<>();
        for (Deck.Song s : songs) if (s.matches(terms)) rows.add(s);
        rows.sort(Library.order(sort));
        // The whole table is rebuilt: the header is child 0 and the song at index i is child i +
        // 1.
        table.removeAllViews();
        TableRow header = new TableRow(this);
        for (int column : Library.columns) {
            TextView cell = cell(header, Library.names[column]);
            // column is a fresh loop variable each pass, so each header cell keeps its own column;
            // the deck's reorder gets the new order, the search text and the sorted rows.
            cell.setOnClickListener(v -> {
                sort = Library.select(sort, column); show();
                if (d != null) d.reorder(LIBRARY, search.getText().toString(), rows);
            });
        }
        table.addView(header);
        for (int i = 0; i < rows.size(); i++) {
            Deck.Song s = rows.get(i); TableRow row = new TableRow(this);
            // i is the position among the shown rows, which the ORDER column prints from 1.
            for (int column : Library.columns) cell(row, label(s, column, i));
            // s is captured per row, so a tap plays the song that row shows even after later
            // sorts.
            row.setOnClickListener(v -> play(s));
            table.addView(row);
        }
    }

    /**
     * Returns the cell so the header loop can attach its click listener.
     */
    TextView cell(TableRow row, String value) {
        TextView cell = new TextView(this); cell.setText(value); cell.setPadding(12, 8, 12, 8);
        row.addView(cell); return cell;
    }

    String label(Deck.Song s, int column, int index) {
        switch (column) {
            case Library.ORDER: return String.valueOf(index + 1);
            case Library.NAME: return s.title;
            case Library.ARTIST: return s.artist;
            case Library.TIME: return time(s.ms);
            case Library.BPM: return s.tempoLabel();
            case Library.BITRATE: return s.rateLabel();
            case Library.GENRE: return s.genreLabel();
            // A rating of 0 or below shows as an empty cell.
            case Library.RATING: return s.rating > 0 ? String.valueOf(s.rating) : "";
            case Library.ADDED: return s.added;
            case Library.MODIFIED: return s.modified;
            case Library.COMMENT: return s.note();
            case Library.ALBUM: return s.album;
            case Library.ID: return String.valueOf(s.id);
            // Any column without a label gives an empty cell.
            default: return "";
        }
    }

    /**
     * The deck's queue becomes the shown rows, and the song loads and plays.
     */
    void play(Deck.Song s) {
        if (d == null) return;
        // The deck gets a copy of the shown rows, so the lists show builds later are not shared
        // with its queue.
        d.queue = new ArrayList<>(rows); d.queueName = LIBRARY; d.queueSearch = search.getText().toString();
        d.load(s);
    }

    /**
     * RackDisplay gives the next state, and refreshDisplay applies and saves it.
     */
    void toggleDeck() { display = display.toggle(); refreshDisplay(); }

    void rackButton(int id) { display = display.press(id); refreshDisplay(); }

    /**
     * Shows the deck or the table, tells the deck, and saves the display state.
     */
    void refreshDisplay() {
        boolean open = display.open();
        deck.setVisibility(open ? View.VISIBLE : View.GONE);
        library.setVisibility(open ? View.GONE : View.VISIBLE);
        // Closing the display also releases the deck's panel, dropping its decoded surface.
        if (open) deck.wake(); else { deck.sleep(); deck.releasePanel(); }
        if (d != null) d.setRackVisible(open);
        strip.setContentDescription(display.description); strip.invalidate();
        // "loop" is true only for RackDisplay.LOOP; apply writes in the background.
        prefs.edit().putBoolean("panel", open).putBoolean("loop", display == RackDisplay.LOOP).apply();
    }

    void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    /**
     * Minutes do not roll over into hours, so 61000 gives "1:01" and 3725000 gives "62:05".
     */
    String time(int ms) { return String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60); }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 3 are the cases onOptionsItemSelected handles.
        menu.add(0, 1, 0, "Shuffle").setCheckable(true);
        menu.add(0, 2, 0, "Repeat").setCheckable(true);
        menu.add(0, 3, 0, "Playback stats");
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Without a connected deck no item does anything.
        if (d == null) return false;
        switch (item.getItemId()) {
            // planNext follows each toggle, so the next song is chosen under the new setting.
            case 1: d.shuffle = !d.shuffle; item.setChecked(d.shuffle); d.planNext(); return true;
            case 2: d.repeat = !d.repeat; item.setChecked(d.repeat); d.planNext(); return true;
            case 3: new AlertDialog.Builder(this).setTitle("Playback stats").setMessage(d.playbackStats())
                    .setPositiveButton("OK", null).show(); return true;
        }
        return false;
    }

    @Override protected void onStart() {
        super.onStart();
        // Back in front, the mini player goes away and an open deck wakes again.
        if (d != null) d.hideMini();
        if (display.open()) deck.wake();
    }

    /**
     * Leaving while the deck plays shows the mini player, where overlays are allowed.
     */
    @Override protected void onStop() {
        deck.sleep(); deck.releasePanel();
        // The mini player appears only while the deck plays or loads, when none is showing yet,
        // and only if overlays are allowed.
        if (d != null && (d.playing || d.loading) && d.mini == null && Settings.canDrawOverlays(this)) {
            d.mini = new MiniRack(d); d.mini.show();
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        // shutdownNow also interrupts a tag pass still running on io.
        unbindService(link); io.shutdownNow();
        super.onDestroy();
    }
}

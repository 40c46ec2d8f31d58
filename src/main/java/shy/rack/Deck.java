/*
 * Plays a queue of songs through MediaPlayer as an Android service, mirrors its state into a
 * MediaSession and a foreground media notification, and adds deck controls: cue points, IN/OUT
 * loops, jog grab with scratch preview, and a short spin effect. Timers and all state changes run
 * on the main-looper handler. File reads, successor opening and loop rendering run on one worker
 * thread, and their results are posted back and checked against token or generation counters so
 * stale work is dropped. When the rack has not been used, the next track is prepared ahead and
 * chained with setNextMediaPlayer for a gapless change. Audio focus changes drive ducking, pausing
 * and automatic resume.
 */
package shy.rack;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;

public class Deck extends Service {
    /**
     * prepareSuccessor only opens the next track once this many milliseconds or fewer remain;
     * before that it reschedules itself.
     */
    static final int LEAD_MS = 10000;
    /**
     * Ten minutes (600000 ms) after a pause, idle drops the foreground state if nothing has
     * started again.
     */
    static final long PAUSE_WINDOW_MS = 10L * 60 * 1000;
    /**
     * Shared by every MediaPlayer, the spin AudioTrack and the focus request, so all of them route
     * as music.
     */
    static final AudioAttributes music = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build();
    /**
     * Queue entry with the content Uri the players open; its ms is overwritten with the decoder's
     * duration once a player prepares it.
     */
    static class Song extends Library.Track {
        Uri uri;
        String added, modified;
        boolean indexed, reading;
    }
    /**
     * Returned from onBind so bound clients call the service instance directly.
     */
    class Link extends Binder { Deck get() { return Deck.this; } }

    /**
     * Every timer and every worker result lands here, so the fields below are only touched from
     * the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so read-ahead, successor opening and loop renders run one at a time in
     * submission order.
     */
    ExecutorService worker = Executors.newSingleThreadExecutor();
    AudioManager manager;
    AudioFocusRequest focus;
    MediaSession session;
    MediaPlayer player, nextPlayer;
    AudioTrack effect;
    /**
     * pending is a rendered loop waiting for the next wrap; active is the rendered loop currently
     * sounding in place of player.
     */
    Loop active, pending;
    Needle needle;
    MiniRack mini;
    private Bitmap deckBase, systemArt;
    private Song artworkSong;
    Song song, nextSong;
    Future<?> task;
    boolean foreground, loading, ready, playing, stream, ducked, grabbed;
    boolean resumeOnLift, previewFocus, focusBlocked, linked, rackVisible, usedRack;
    /**
     * -1 means unset for the loop points, fine and cueReturn. fine freezes the reported position
     * while paused or grabbed. generation invalidates loop renders and nextToken invalidates
     * successor opens.
     */
    int loopIn = -1, loopOut = -1, cue, fine = -1, cueReturn = -1, manualBpm100, generation, nextToken;
    double loopBeats;
    boolean shuffle, repeat;
    String queueName, queueSearch;
    ArrayList<Song> queue = new ArrayList<>();
    /**
     * Newest first, capped at 100 entries by remember.
     */
    ArrayDeque<Song> history = new ArrayDeque<>();
    /**
     * True while paused by a transient focus loss with focus still held, so a later gain resumes
     * playback.
     */
    boolean resumeAfterFocus;
    /**
     * Delayed loop-render start used in trim mode, kept so resetLoop can cancel it.
     */
    Runnable deferred;
    private int warmToken;
    private Future<?> warming;
    private ReadAhead window = new ReadAhead();
    int interruptions, autoResumes, bufferEvents, transitions, deckStarts;
    boolean pendingDeckStart, trim;
    /**
     * Reads the rest of the track file ahead on the worker. window.warm returns a delay in
     * milliseconds, and the runnable re-posts itself after that delay unless warmToken has changed
     * in the meantime. It skips loops, grabs and the last 1.5 s of a track.
     */
    final Runnable warm = () -> {
        if (!playing || !ready  || loopIn >= 0 || grabbed
                || song == null || song.uri == null) return;
        int pos = pos(), end = song.ms, token = warmToken;
        if (end - pos < 1500) return;
        // Captured before submitting, so a track change that replaces window or song cannot
        // redirect a read already in flight.
        ReadAhead window = this.window;
        Uri uri = song.uri;
        warming = worker.submit(() -> {
            int delay;
            try {
                ParcelFileDescriptor file = getContentResolver()
                    .openFileDescriptor(uri, "r");
                if (file == null) return;
                try (ParcelFileDescriptor.AutoCloseInputStream input =
                        new ParcelFileDescriptor.AutoCloseInputStream(file)) {
                    delay = window.warm(input.getChannel(), pos, end);
                }
            } catch (Exception e) { return; }
            // cancelWarm cancels with interrupt; the token check on the main thread catches
            // cancellations that arrive after the read finished.
            if (delay > 0 && !Thread.currentThread().isInterrupted())
                handler.post(() -> { if (token == warmToken) handler.postDelayed(this.warm, delay); });
        });
    };
    final Runnable prepareNext = this::prepareSuccessor;
    /**
     * Posted 300 ms after cueDown on a paused deck; if the position is still at the cue and
     * nothing else started, it plays from the cue.
     */
    final Runnable previewPausedCue = () -> {
        if (ready && !playing && !grabbed && loopIn < 0 && fine == cue) fireCue();
    };

    /**
     * Takes a new ordering only for the same queue name and search, and only if it contains the
     * current song by id. The current Song object is put back at its slot so its uri and measured
     * ms survive. planNext then re-picks the successor.
     */
    void reorder(String name, String search, ArrayList<Song> ordered) {
        if (song == null || !name.equals(queueName) || !search.equals(queueSearch)) return;
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).id != song.id) continue;
            queue = new ArrayList<>(ordered);
            queue.set(i, song);
            planNext();
            return;
        }
    }

    /**
     * Matches by id and returns the first hit; -1 when nothing is loaded or the song is not in the
     * queue.
     */
    int currentIndex() {
        if (song == null) return -1;
        for (int i = 0; i < queue.size(); i++)
            if (queue.get(i).id == song.id) return i;
        return -1;
    }

    @Override public IBinder onBind(Intent intent) { return new Link(); }

    void hideMini() { if (mini != null) { mini.remove(); mini = null; } }


    /**
     * Null until deckArtwork has decoded the drawable once.
     */
    Bitmap deckPreview() { return deckBase; }

    /**
     * Returns the cached image while the same Song object is current; otherwise it draws a new
     * 512×512 bitmap. The base drawable is decoded once at half size. The cabinet rect is 620 px
     * tall on a 512 px canvas, so its lower part falls outside the bitmap. Title and artist are
     * cut with an ellipsis at 298 px and centred at x 252.
     */
    private Bitmap deckArtwork() {
        if (systemArt != null && artworkSong == song) return systemArt;
        if (deckBase == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            deckBase = BitmapFactory.decodeResource(getResources(), R.drawable.shydj, options);
        }
        Bitmap art = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(art);
        canvas.drawColor(0xFF0B0C0E);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Rect cabinet = new Rect(0, 127, 512, 747);
        canvas.drawBitmap(deckBase, null, cabinet, paint);
        if (song != null) {
            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tp.setTypeface(Typeface.MONOSPACE);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setColor(0xFF65DFFF); tp.setTextSize(11);
            canvas.drawText("SHYDJ   /   NOW PLAYING", 252, 189, tp);
            tp.setColor(0xFFFFFFFF); tp.setTextSize(20);
            canvas.drawText(TextUtils.ellipsize(song.title, tp, 298,
                TextUtils.TruncateAt.END).toString(), 252, 215, tp);
            tp.setTextSize(14); tp.setColor(0xFF82EAFF);
            canvas.drawText(TextUtils.ellipsize(song.artist, tp, 298,
                TextUtils.TruncateAt.END).toString(), 252, 236, tp);
        }
        // The cache key is Song identity, not id, so a replaced Song object redraws.
        artworkSong = song;
        systemArt = art;
        return art;
    }

    @Override public void onCreate() {
        manager = getSystemService(AudioManager.class);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(music)
            .setOnAudioFocusChangeListener(this::focusChanged).build();
        // From API 33 the receiver is registered with the not-exported flag.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(unplug, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(unplug, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The channel id matches the one notification() builds with.
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("audio", "Playback", NotificationManager.IMPORTANCE_LOW));
        session = new MediaSession(this, "Music Rack");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { play(); }
            @Override public void onPause() { pause(); }
            @Override public void onStop() { stopDeck(); }
            @Override public void onSkipToNext() { step(1); }
            @Override public void onSkipToPrevious() { step(-1); }
            @Override public void onSeekTo(long pos) { seek((int) pos); }
        });
        session.setActive(true);
    }
    
    /**
     * Fires when audio output is about to switch to the speaker, for example on headphone unplug,
     * and pauses.
     */
    BroadcastReceiver unplug = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { pause(); }
    };

    /**
     * Showing the rack sets usedRack and drops any prepared successor, because canLink refuses
     * while usedRack is set. Hiding the rack leaves usedRack set until the next load copies
     * rackVisible into it.
     */
    void setRackVisible(boolean visible) {
        rackVisible = visible;
        if (!visible) return;
        usedRack = true;
        cancelNext();
    }

    /**
     * Ducked output plays at 22%.
     */
    private float level() { return ducked ? 0.22f : 1f; }

    /**
     * Only one main source is audible: the spin effect while it exists (the others were muted by
     * spin), else the rendered loop, else the player. A chained successor follows the same level
     * so the handoff keeps the volume.
     */
    private void volume(float value) {
        if (effect != null) effect.setVolume(value);
        else if (active != null) active.audio.setVolume(value);
        else if (ready && player != null) player.setVolume(value, value);
        if (linked && nextPlayer != null) nextPlayer.setVolume(value, value);
    }

    /**
     * Gain unducks and, only after a transient pause that kept focus, resumes if the deck is still
     * ready, foreground, not grabbed and not already playing. A transient loss while playing
     * pauses but holds focus, unless a cue return is pending, which makes it a full pause. Any
     * other loss pauses fully, except a transient one arriving while a resume hold is already in
     * place.
     */
    void focusChanged(int change) {
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            if (ducked) { ducked = false; volume(1f); }
            if (!resumeAfterFocus) return;
            resumeAfterFocus = false;
            if (!ready || !foreground || grabbed || playing) return;
            startReady();
            // startReady can fail into error(), so only a start that actually happened is counted.
            if (playing) autoResumes++;
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && playing) {
            ducked = true;
            volume(level());
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && playing) {
            interruptions++;
            pausePlayback(cueReturn < 0);
        } else if (change < 0 && (!resumeAfterFocus || change == AudioManager.AUDIOFOCUS_LOSS))
            pause();
    }

    /**
     * The read-ahead horizon is shown in whole seconds, never below 1: 2400 ms shows 2 s and 300
     * ms shows 1 s. Jog frames are divided by 48, so 4800 frames shows 100 ms.
     */
    String playbackStats() {
        return "Playback this session\n"
            + "Last read-ahead estimate   "
            + (window.horizon > 0 ? "≈ "
            + Math.max(1, Math.round(window.horizon / 1000f)) + " s" : "—")
            + "\nPlayer buffering events   " + bufferEvents
            + "\nTemporary interruptions   " + interruptions + "   ·   Resumed   " + autoResumes
            + "\nPreloaded transitions   " + transitions
            + "\nFresh starts after SHYDJ   " + deckStarts
            + "\nJog buffer   " + Math.round(scratch.frames / 48f) + " ms"
            + "   ·   Underruns   " + scratch.underruns;
    }

    final ScratchOutput scratch = new ScratchOutput();

    /**
     * Also drops the successor. Bumping warmToken stops a finished read from re-posting warm, and
     * cancel(true) interrupts a read still running.
     */
    private void cancelWarm() {
        cancelNext();
        warmToken++;
        handler.removeCallbacks(warm);
        if (warming != null) {
            warming.cancel(true);
            warming = null;
        }
    }

    /**
     * Restarts both background jobs from scratch: the successor check after 400 ms and the
     * read-ahead after 900 ms, each only under its own conditions.
     */
    private void planWarm() {
        cancelWarm();
        if (canLink()) handler.postDelayed(prepareNext, 400);
        if (playing && ready && loopIn < 0 && song != null && song.uri != null)
            handler.postDelayed(warm, 900);
    }

    /**
     * Bumping nextToken makes any file open already posted from the worker discard itself. The
     * chain is cleared before the successor player is released.
     */
    void cancelNext() {
        nextToken++;
        handler.removeCallbacks(prepareNext);
        if (linked && player != null) try {
            player.setNextMediaPlayer(null);
        } catch (RuntimeException ignored) {}
        linked = false;
        nextSong = null;
        if (nextPlayer != null) {
            nextPlayer.release();
            nextPlayer = null;
        }
    }

    /**
     * Gapless chaining needs live playback of a non-repeating queue of at least two songs, with no
     * loop, no grab and no rack use since the load.
     */
    boolean canLink() {
        return playing && ready && !usedRack && !grabbed && loopIn < 0 && !repeat
            && queue.size() > 1 && song != null;
    }

    void planNext() {
        cancelNext();
        if (canLink()) handler.postDelayed(prepareNext, 400);
    }

    /**
     * remaining is the time left in the track. With a 200000 ms song at 150000 ms, remaining is
     * 50000, so the method checks again in 40000 ms. Under 500 ms left it gives up and completed()
     * steps normally. Without shuffle it stops at the last index instead of wrapping; with shuffle
     * the offset is 1..size-1, so it never picks the current song.
     */
    private void prepareSuccessor() {
        if (!canLink() || nextPlayer != null) return;
        int remaining = song.ms - pos();
        if (remaining > LEAD_MS) { handler.postDelayed(prepareNext, remaining - LEAD_MS); return; }
        if (remaining < 500) return;
        int index = currentIndex(), size = queue.size();
        if (index < 0 || !shuffle && index + 1 >= size) return;
        int skip = shuffle ? ThreadLocalRandom.current().nextInt(1, size) : 1;
        Song next = queue.get((index + skip) % size);
        int token = ++nextToken;
        worker.submit(() -> {
            try {
                AssetFileDescriptor file = getContentResolver()
                    .openAssetFileDescriptor(next.uri, "r");
                if (file == null) return;
                // The file is closed after attaching by try-with-resources. If the post cannot be
                // queued, it is closed here instead.
                if (!handler.post(() -> {
                    try (file) {
                        if (token != nextToken || !canLink()) return;
                        attachNext(next, file);
                    } catch (Exception error) { if (token == nextToken) cancelNext(); }
                })) file.close();
            } catch (Exception ignored) {}
        });
    }

    /**
     * The prepared listener re-checks that this is still the current successor and that linking is
     * still allowed before chaining it. Any failure drops the successor.
     */
    void attachNext(Song next, AssetFileDescriptor file) throws IOException {
        nextSong = next;
        nextPlayer = new MediaPlayer();
        configure(nextPlayer);
        nextPlayer.setOnPreparedListener(prepared -> {
            if (prepared != nextPlayer) return;
            if (!canLink()) { cancelNext(); return; }
            try {
                prepared.setVolume(level(), level());
                player.setNextMediaPlayer(prepared);
                linked = true;
            } catch (RuntimeException error) { cancelNext(); }
        });
        nextPlayer.setDataSource(file);
        nextPlayer.prepareAsync();
    }

    /**
     * Ignores stale players, paused decks and completions while a rendered loop is sounding. On a
     * chained handoff the successor is already playing, so the references are swapped, the
     * finished player is released, the duration is re-read and the metadata is updated. Without a
     * chain it steps forward, or stops at the end of an unshuffled queue.
     */
    private void completed(MediaPlayer finished) {
        if (finished != player || !playing || active != null) return;
        if (loopOut >= 0) { wrap(); return; }
        if (repeat) {
            player.seekTo(0);
            player.start();
            planWarm();
            return;
        }
        if (!usedRack && linked && nextPlayer != null) {
            Song successor = nextSong;
            // Pushes the finished song before showSong replaces it.
            remember();
            resetLoop();
            player = nextPlayer;
            nextPlayer = null;
            nextSong = null;
            linked = false;
            finished.release();
            window = new ReadAhead();
            manualBpm100 = 0;
            volume(level());
            successor.ms = Math.max(0, player.getDuration());
            showSong(successor);
            transitions++;
            status();
            planWarm();
        } else if (shuffle || currentIndex() != queue.size() - 1) {
            boolean rackUsed = usedRack;
            step(1);
            // loading is only still true if load got past beginPlayback, so only a real new start
            // is counted as a deck start.
            pendingDeckStart = rackUsed && loading;
        } else stopDeck();
    }

    /**
     * Buffering is counted only for the current player. An error on the successor drops just the
     * successor, while an error on the current player ends playback. Returning true keeps
     * MediaPlayer from also calling the completion listener.
     */
    private void configure(MediaPlayer target) {
        target.setAudioAttributes(music);
        target.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        target.setOnInfoListener((source, code, extra) -> {
            if (source == player && code == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                bufferEvents++;
            return false;
        });
        target.setOnCompletionListener(this::completed);
        target.setOnErrorListener((source, code, extra) -> {
            if (source == nextPlayer) cancelNext();
            else if (source == player) error();
            return true;
        });
    }
    /**
     * Releases a held resume focus through pause, then leaves the foreground.
     */
    final Runnable idle = () -> { if (!playing && !loading) { if (resumeAfterFocus) pause(); leaveForeground(); } };

    /**
     * Captures the position before anything stops, pauses whichever source is sounding and freezes
     * fine there. It also remembers whether to resume on lift. In trim mode the jog starts from
     * loopOut, so it edits the OUT point.
     */
    int grab() {
        cueReturn = -1;
        int at = pos();
        cancelWarm();
        if (resumeAfterFocus) pause();
        endSpin();
        resumeOnLift = playing;
        grabbed = true;
        previewFocus = playing;
        focusBlocked = false;
        if (playing) {
            playing = false;
            if (active == null) player.pause();
            else active.audio.pause();
            handler.removeCallbacks(tick);
            handler.removeCallbacks(idle);
            handler.postDelayed(idle, PAUSE_WINDOW_MS);
        }
        fine = at;
        status();
        return trim ? loopOut : at;
    }

    /**
     * The first call of a grab builds the Needle and starts the scratch output; later calls only
     * move its target. Outside trim, an existing loop's preview spin is scratched from loopIn.
     * Focus is requested at most once, and a refusal sets focusBlocked so the rest of the grab
     * returns false without asking again.
     */
    boolean preview(Spin deckSpin, int at, double speed, double skipped) {
        if (!grabbed || focusBlocked) return false;
        if (needle == null) {
            Spin spin = deckSpin;
            int base = at;
            Loop loop = active != null ? active : pending;
            if (!trim && loop != null) { spin = loop.preview; base = loopIn; }
            if (spin == null || spin.limit < 2) return false;
            if (!previewFocus)
                if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    focusBlocked = true;
                    return false;
                } else previewFocus = true;
            needle = new Needle(spin, base, trim ? -1 : loopIn, trim ? -1 : loopOut, speed);
            needle.target = skipped;
            scratch.start(needle);
        } else needle.target = skipped;
        return true;
    }

    /**
     * Focus is released here if the grab held it, either from playing when grabbed or from
     * preview; lift clears previewFocus first when it is about to resume, so focus carries into
     * play().
     */
    void cancelGrab() {
        if (!grabbed) return;
        resumeOnLift = false;
        grabbed = false;
        scratch.stop();
        needle = null;
        if (previewFocus) manager.abandonAudioFocusRequest(focus);
        previewFocus = false;
    }

    /**
     * A negative position lifts without seeking.
     */
    void lift(int at, boolean release) {
        if (!grabbed) return;
        boolean rollback = release && resumeOnLift && ready;
        if (rollback) previewFocus = false;
        cancelGrab();
        if (ready && at >= 0) adjust(at);
        if (rollback) play();
    }

    void rememberCue() {
        if (!ready) return;
        if (loopIn >= 0) { Toast.makeText(this, "IN is the cue. Exit the loop to set a new cue.", Toast.LENGTH_SHORT).show(); return; }
        cue = pos();
        Toast.makeText(this, "Cue set for this track", Toast.LENGTH_SHORT).show();
    }

    /**
     * While playing or looping, the press jumps to the cue and plays. While paused, it sets the
     * cue at the current position, freezes there and schedules the held-cue preview.
     */
    void cueDown() {
        if (!ready) return;
        cancelGrab();
        trim = false;
        handler.removeCallbacks(previewPausedCue);
        if (playing || loopIn >= 0) { fireCue(); return; }
        if (resumeAfterFocus) pause();
        cue = fine = pos();
        cueReturn = -1;
        Toast.makeText(this, "Cue set", Toast.LENGTH_SHORT).show();
        handler.postDelayed(previewPausedCue, 300);
    }

    /**
     * Inside a loop, IN is the cue. cueReturn is set only if playback actually started, so cueUp
     * can return there.
     */
    private void fireCue() {
        int target = loopIn >= 0 ? loopIn : cue;
        adjust(target);
        if (!playing) play();
        cueReturn = playing ? target : -1;
    }

    /**
     * Releasing after a held cue preview pauses and goes back to the cue point.
     */
    void cueUp(boolean held) {
        handler.removeCallbacks(previewPausedCue);
        int target = cueReturn;
        cueReturn = -1;
        if (held && target >= 0 && ready) { pause(); adjust(target); }
    }

    /**
     * Jog.target turns the request into the position used from the track length, loop bounds and
     * trim. In trim with OUT set, the loop is rebuilt with the same IN and the new OUT, and
     * playback lands 450 ms before OUT but not before IN: IN 1000 and OUT 3000 lands at 2550; OUT
     * 1200 lands at 1000.
     */
    void adjust(int unclamped) {
        if (!ready) return;
        int at = Jog.target(unclamped, song.ms, loopIn, loopOut, trim);
        if (trim && loopOut >= 0) {
            if (at == loopOut) return;
            int in = loopIn;
            resetLoop();
            loopIn = in;
            trim = true;
            buildLoop(at);
            at = Math.max(loopIn, loopOut - 450);
        }
        endSpin();
        if (active != null) {
            AudioTrack audio = active.audio;
            if (playing) audio.pause();
            // Converts milliseconds into the loop to frames, in long to avoid overflow: 1500 ms at
            // 44100 Hz gives 66150.
            int offset = (int) ((long) (at - loopIn) * active.rate / 1000);
            if (audio.setPlaybackHeadPosition(offset) == AudioTrack.SUCCESS) {
                // Loop points are set again after moving the head so the whole buffer keeps
                // repeating endlessly.
                audio.setLoopPoints(0, active.frames, -1);
                if (playing) audio.play();
                fine = playing ? -1 : at;
                status();
                return;
            } else {
                audio.release();
                active = null;
                stream = true;
            }
        }
        fine = playing ? -1 : at;
        player.seekTo(at, MediaPlayer.SEEK_CLOSEST);
        if (playing) { player.start(); watch(); planWarm(); }
        status();
    }

    final Runnable finishSpin = this::endSpin;

    /**
     * Restores the main source that spin muted.
     */
    void endSpin() {
        handler.removeCallbacks(finishSpin);
        if (effect == null) return;
        effect.release();
        effect = null;
        volume(level());
    }

    /**
     * Plays a mono 16-bit static buffer once over the muted main source. The buffer size in bytes
     * is twice the sample count. finishSpin runs after the buffer's length plus 30 ms: 4410
     * samples at 44100 Hz gives 130 ms.
     */
    void spin(short[] rewind, int rate) {
        endSpin();
        try {
            effect = new AudioTrack.Builder().setAudioAttributes(music)
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(rewind.length * 2).build();
            if (effect.write(rewind, 0, rewind.length) != rewind.length) {
                endSpin();
                return;
            }
            if (active != null) active.audio.setVolume(0f);
            else player.setVolume(0f, 0f);
            effect.setVolume(level());
            effect.play();
            handler.postDelayed(finishSpin, rewind.length * 1000 / rate + 30);
        } catch (RuntimeException error) {
            endSpin();
        }
    }

    /**
     * A frozen position wins; a rendered loop reports IN plus its elapsed time; 0 before the
     * player is ready.
     */
    int pos() {
        return fine >= 0 ? fine
            : active != null ? loopIn + active.elapsed()
            : ready ? player.getCurrentPosition() : 0;
    }

    void leaveForeground() {
        hideMini();
        handler.removeCallbacks(idle);
        foreground = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Calls startService before startForeground so the service stays started on its own. Id 7 is
     * the same notification that status() refreshes.
     */
    boolean beginPlayback() {
        handler.removeCallbacks(idle);
        if (foreground) return true;
        try {
            startService(new Intent(this, Deck.class));
            startForeground(7, notification());
            foreground = true;
            return true;
        } catch (IllegalStateException | SecurityException ignored) {
            // Android can reject a foreground start from the background.
            leaveForeground();
            Toast.makeText(this, "Open Music Rack and tap Play to resume.",
                Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    void status() {
        if (mini != null) mini.sync();
        if (song == null) return;
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY_PAUSE)
            .setState(loading ? PlaybackState.STATE_BUFFERING
                : playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                pos(), playing ? 1f : 0f).build());
        if (foreground) getSystemService(NotificationManager.class).notify(7, notification());
    }

    /**
     * Needs song to be set. Each action carries its index as the request code and as the "action"
     * extra, which keeps the three PendingIntents distinct and lets onStartCommand decode them.
     */
    Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, Main.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "audio")
            .setLargeIcon(deckArtwork())
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(song.title)
            .setContentText(song.artist)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        int[] icons = {android.R.drawable.ic_media_previous,
            playing || loading ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play,
            android.R.drawable.ic_media_next};
        String[] labels = {"Previous", playing || loading ? "Pause" : "Play", "Next"};
        for (int i = 0; i < 3; i++) builder.addAction(icons[i], labels[i],
            PendingIntent.getService(this, i,
                new Intent(this, Deck.class).putExtra("action", i),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }

    /**
     * A start that leaves nothing playing or loading stops the service again; START_NOT_STICKY
     * keeps it from being recreated.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null) switch (intent.getIntExtra("action", -1)) {
            case 0: step(-1); break;
            case 1: if (playing || loading) pause(); else play(); break;
            case 2: step(1); break;
        }
        if (!foreground && !playing && !loading)
            stopSelf(id);
        return START_NOT_STICKY;
    }

    /**
     * Tears down read-ahead, loops and the old player, shows the new metadata and enters the
     * foreground; if that fails, the deck stays unloaded. The deck starts on prepare only if still
     * loading, because a pause during loading clears loading. The 30 s timeout ends with error()
     * if prepare never arrives.
     */
    void load(Song next) {
        handler.removeCallbacks(prepareTimeout);
        if (resumeAfterFocus) pause();
        cancelWarm();
        window = new ReadAhead();
        resetLoop();
        playing = false;
        ready = false;
        loading = true;
        usedRack = rackVisible;
        manualBpm100 = 0;
        pendingDeckStart = false;
        if (player != null) { player.release(); player = null; }
        showSong(next);
        if (!beginPlayback()) {
            loading = false;
            status();
            return;
        }
        status();
        try {
            player = new MediaPlayer();
            configure(player);
            player.setOnPreparedListener(prepared -> {
                // Ignores a player that a later load has already replaced.
                if (prepared != player) return;
                handler.removeCallbacks(prepareTimeout);
                ready = true;
                next.ms = Math.max(0, prepared.getDuration());
                boolean start = loading;
                loading = false;
                if (start) play();
                else status();
            });
            player.setDataSource(this, next.uri);
            player.prepareAsync();
            handler.postDelayed(prepareTimeout, 30000);
        } catch (Exception error) { error(); }
    }
    final Runnable prepareTimeout = () -> {
        if (!ready && player != null) error();
    };

    /**
     * A new track starts with its cue at 0; deckArtwork redraws because song changed.
     */
    void showSong(Song target) {
        cue = 0;
        song = target;
        session.setMetadata(new MediaMetadata.Builder()
            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, deckArtwork())
            .putString(MediaMetadata.METADATA_KEY_TITLE, target.title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, target.artist)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, target.album)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, target.ms).build());
    }

    void error() {
        playing = false;
        loading = false;
        ready = false;
        stopDeck();
        Toast.makeText(this, "Can't play this song. Check the file or audio permission.",
            Toast.LENGTH_LONG).show();
    }

    private void remember() {
        history.push(song);
        if (history.size() > 100) history.removeLast();
    }

    /**
     * Back uses history first, then the previous queue index; forward pushes the current song.
     * Indexes wrap: with index 0 and size 5, back goes to 4. Shuffled forward adds a random
     * 1..size-1.
     */
    void step(int move) {
        int size = queue.size();
        if (size == 0) return;
        int index = currentIndex();
        if (move < 0 && !history.isEmpty()) {
            load(history.pop());
            return;
        }
        if (move > 0 && song != null) remember();
        int offset = shuffle && move > 0 && size > 1
            ? ThreadLocalRandom.current().nextInt(size - 1) + 1 : move;
        int target = (index + offset + size) % size;
        load(queue.get(target));
    }

    /**
     * A deck that is not ready and not loading reloads the current song, which starts once
     * prepared. Denied focus drops the foreground and reports it.
     */
    void play() {
        handler.removeCallbacks(previewPausedCue);
        cancelGrab();
        if (playing) return;
        resumeAfterFocus = false;
        if (!ready) { if (song != null && !loading) load(song); return; }
        if (!beginPlayback()) return;
        if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            leaveForeground();
            status();
            Toast.makeText(this, "Audio is busy. Tap Play to try again.",
                Toast.LENGTH_SHORT).show();
            return;
        }
        startReady();
    }

    /**
     * A failed start goes through error() instead of leaving playing set.
     */
    private void startReady() {
        fine = -1;
        try {
            volume(level());
            if (active == null) player.start();
            else active.audio.play();
        } catch (IllegalStateException error) {
            error();
            return;
        }
        if (pendingDeckStart) { deckStarts++; pendingDeckStart = false; }
        playing = true;
        status();
        watch();
        planWarm();
    }

    void pause() { pausePlayback(false); }

    /**
     * held keeps focus and sets resumeAfterFocus for a transient loss. If the deck was already
     * idle, only a focus hold being replaced by a full pause is released. Clearing loading stops
     * the prepared listener from auto-starting.
     */
    private void pausePlayback(boolean held) {
        handler.removeCallbacks(previewPausedCue);
        cueReturn = -1;
        pendingDeckStart = false;
        boolean wasHolding = resumeAfterFocus;
        resumeAfterFocus = held;
        cancelWarm();
        cancelGrab();
        endSpin();
        if (!playing && !loading) {
            if (wasHolding && !held) manager.abandonAudioFocusRequest(focus);
            return;
        }
        loading = false;
        if (playing) {
            playing = false;
            if (active != null) active.audio.pause();
            else if (ready) player.pause();
        }
        handler.removeCallbacks(idle);
        if (foreground)
            handler.postDelayed(idle, PAUSE_WINDOW_MS);
        if (ducked) {
            ducked = false;
            volume(1f);
        }
        status();
        if (!held) manager.abandonAudioFocusRequest(focus);
    }

    /**
     * Rewinds a ready player; a player still preparing is released along with its timeout. Focus
     * is abandoned again explicitly, because pause returns early on an idle deck.
     */
    void stopDeck() {
        pause();
        resetLoop();
        if (ready) player.seekTo(0);
        if (!ready && player != null) {
            handler.removeCallbacks(prepareTimeout);
            player.release();
            player = null;
        }
        leaveForeground();
        status();
        manager.abandonAudioFocusRequest(focus);
    }

    /**
     * Leaves any loop. A rendered loop had paused the player in wrap, so it is restarted; a
     * streaming loop's player is still running.
     */
    void seek(int target) {
        if (!ready) return;
        boolean resume = playing && active != null;
        resetLoop();
        player.seekTo(target, MediaPlayer.SEEK_CLOSEST);
        if (resume) { volume(level()); player.start(); }
        planWarm();
        status();
    }

    @Override public void onDestroy() {
        hideMini();
        cancelWarm();
        handler.removeCallbacks(idle);
        handler.removeCallbacks(prepareTimeout);
        resetLoop();
        worker.shutdownNow();
        if (player != null) { player.release(); player = null; }
        manager.abandonAudioFocusRequest(focus);
        unregisterReceiver(unplug);
        session.release();
        super.onDestroy();
    }

    /**
     * Bumping generation makes renders in flight release their result. Both loop AudioTracks are
     * released.
     */
    void resetLoop() {
        handler.removeCallbacks(previewPausedCue);
        cancelGrab();
        fine = -1;
        trim = false;
        cueReturn = -1;
        loopBeats = 0;
        endSpin();
        if (deferred != null) { handler.removeCallbacks(deferred); deferred = null; }
        generation++;
        handler.removeCallbacks(tick);
        if (task != null) task.cancel(true);
        if (active != null) active.audio.release();
        if (pending != null) pending.audio.release();
        active = pending = null;
        loopIn = loopOut = -1;
        stream = false;
    }

    /**
     * With a rendered loop, seek moves the player to the loop's current position. With a streaming
     * loop, the frozen position is kept.
     */
    void exitLoop() {
        if (!ready || loopIn < 0) return;
        if (active != null) { seek(pos()); return; }
        int keep = fine;
        resetLoop();
        fine = keep;
        planWarm();
        status();
    }

    /**
     * IN becomes the cue too, and any existing loop is cleared first.
     */
    void markIn() {
        if (!ready) return;
        int at = pos();
        exitLoop();
        cancelWarm();
        usedRack = true;
        cueReturn = -1;
        cue = loopIn = at;
    }

    /**
     * A loop needs at least 150 ms; it is rendered and playback wraps to IN straight away.
     */
    void markOut() {
        if (!ready || loopIn < 0 || loopOut >= 0) return;
        int at = loopIn, end = pos();
        if (end - at < 150) { Toast.makeText(this, "Set OUT at least 150 ms after IN", Toast.LENGTH_SHORT).show(); return; }
        buildLoop(end);
        wrap();
    }


    /**
     * BPM times 100, with a manual value overriding the song's.
     */
    int tempo100() { return manualBpm100 > 0 ? manualBpm100 : song == null ? 0 : song.bpm(); }

    /**
     * Length in ms is beats × 6000000 / tempo100: at 120 BPM (12000), 4 beats gives 2000 ms. 32
     * beats is the 8-bar maximum.
     */
    void beatLoop(double beats) {
        if (!ready || tempo100() == 0) return;
        if (beats < 0.25 || beats > 32) {
            Toast.makeText(this, beats > 32 ? "Maximum 8 bars" : "Minimum ¼ beat",
                Toast.LENGTH_SHORT).show();
            return;
        }
        setLoopLength(Math.round(beats * 6000000.0 / tempo100()), beats);
    }

    /**
     * With no loop it starts 8 or 2 beats. A beat loop doubles or halves its beats within
     * beatLoop's limits. A manual loop doubles or halves its span, rounding up: 301 ms gives 151.
     */
    void resizeLoop(boolean larger) {
        if (!ready) return;
        if (loopOut < 0) beatLoop(larger ? 8 : 2);
        else if (loopBeats > 0) beatLoop(larger ? loopBeats * 2 : loopBeats / 2);
        else {
            long span = loopOut - loopIn;
            setLoopLength(larger ? span * 2 : (span + 1) / 2, 0);
        }
    }

    /**
     * The loop starts at IN, or at the current position, and must fit in the track. The player
     * reseeks when a rendered loop was sounding or the position falls outside the new loop. It
     * lands on the old position if that position is inside, else on the start. A paused deck with
     * no loop starts playing.
     */
    private void setLoopLength(long span, double beats) {
        int originalPos = pos();
        int start = loopIn >= 0 ? loopIn : originalPos;
        if (span < 150 || start + span > song.ms) {
            Toast.makeText(this, span < 150 ? "Minimum loop is 150 ms"
                : "Not enough music left for this loop", Toast.LENGTH_SHORT).show();
            return;
        }
        int end = start + (int) span;
        boolean autoStart = !playing && loopOut < 0;
        boolean reseek = active != null || originalPos < start || originalPos >= end;
        int restorePosition = originalPos >= start && originalPos < end
            ? originalPos : start;
        resetLoop();
        usedRack = true;
        cue = loopIn = start;
        loopBeats = beats;
        buildLoop(end);
        if (reseek) {
            player.seekTo(restorePosition, MediaPlayer.SEEK_CLOSEST);
            if (playing) { volume(level()); player.start(); }
        }
        if (!playing) fine = restorePosition;
        if (autoStart) play();
        else {
            // The first tick comes within 80 ms or at OUT, whichever is sooner.
            if (playing) handler.postDelayed(tick, Math.min(80, end - restorePosition));
            status();
        }
    }

    /**
     * Renders IN..OUT on the worker. The result becomes pending only if generation is unchanged; a
     * failed render sets stream so the loop is played by seeking the player. In trim the start
     * waits 180 ms, and a further adjust within that time cancels it through resetLoop.
     */
    void buildLoop(int out) {
        cancelWarm();
        int in = loopIn;
        loopOut = out;
        int token = generation; Uri uri = song.uri;
        Runnable start = () -> task = worker.submit(() -> {
            Loop loop;
            try { loop = Loop.render(this, uri, in, out); } catch (Exception ignored) { loop = null; }
            final Loop finished = loop;
            handler.post(() -> {
                if (token != generation) { if (finished != null) finished.audio.release(); return; }
                pending = finished;
                stream = finished == null;
            });
        });
        if (trim) { deferred = start; handler.postDelayed(start, 180); } else start.run();
    }

    /**
     * Switches to a rendered loop if one is waiting and pauses the player; otherwise it seeks the
     * player back to IN and resumes polling.
     */
    void wrap() {
        endSpin();
        fine = playing ? -1 : loopIn;
        if (pending != null) {
            player.pause();
            active = pending;
            pending = null;
            active.audio.setVolume(level());
            if (playing) active.audio.play();
        } else {
            player.seekTo(loopIn, MediaPlayer.SEEK_CLOSEST);
            if (playing) player.start();
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 40);
        }
        status();
    }
    final Runnable tick = this::watch;

    /**
     * Polls a streaming loop at most every 80 ms and wraps at or past OUT; 30 ms remaining
     * schedules the next check in 30 ms.
     */
    void watch() {
        handler.removeCallbacks(tick);
        if (!playing || loopOut < 0 || active != null) return;
        int remaining = loopOut - pos();
        if (remaining <= 0) wrap(); else handler.postDelayed(tick, Math.min(remaining, 80));
    }
}

/*
 * Renders either a compact banner that toggles the deck on tap, or a full deck surface drawn in a
 * fixed 360 by 430 design space that is scaled to fit the view. In deck mode, thirteen invisible
 * child views act as buttons whose clicks run through press. Touches on the jog wheel or the top
 * strip grab the deck, pass each sample to move, and end in finishDrag. A self-rescheduling frame
 * task polls the deck position, redraws when it changes, and keeps a 14 second decoded peak window
 * around the playhead on a background executor. wake starts that loop, and sleep stops it,
 * cancelling work and clearing the cached waveform and text state.
 */
package shy.rack;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Locale;
import java.util.concurrent.Future;

final class Face extends ViewGroup {
    /**
     * Button rectangles as {left, top, right, bottom} in design units. Entry i is laid out onto
     * child view i, so this order must match the order in which the constructor adds the views.
     */
    static final int[][] keys = {
            {8,119,54,167}, {54,119,100,167},
            {0,210,34,249}, {34,210,68,249}, {1,340,65,401},
            {0,249,34,282}, {34,249,68,282}, {2,282,64,339},
            {100,119,145,165}, {306,171,354,220}, {145,119,178,165},
            {178,119,208,165}, {265,119,300,165}};
    /**
     * Jog sensitivity choices, indexed by the stored sensitivity value; onDraw also turns that
     * index into the angle of the dial dot.
     */
    static final String[] feel = {
            "Fine · 0.6 s", "Precise · 1.0 s", "Classic · 1.8 s", "Fast · 3.2 s"
    };
    final Main host;
    final boolean strip;
    final DeckPanel panel;
    final Bitmap standby, wordmark, lit;
    final Drawable shyArt;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final int amber = 0xffffaf42, mint = 0xff64efb0, silver = 0xffe2e4e7, muted = 0xff989ca2;
    final RectF bounds = new RectF();
    /**
     * preview is the jog target in ms, or -1 when no drag preview is active; pointer is the
     * tracked touch id, or -1 when there is none.
     */
    int sensitivity, preview = -1, pointer = -1;
    long downTime;
    /**
     * Label strings that drawInfo rebuilds only when the song, its tags or the tempo change.
     */
    String tempoText = "", rateText = "", genreText = "";
    float downX, downY;
    /**
     * lastAngle is the previous wheel angle in radians; travel is the signed ms offset from anchor
     * built up by the current drag.
     */
    double lastAngle, travel;
    /**
     * center means the touch began within 30 units of the wheel hub; angleValid means lastAngle
     * was taken far enough from the hub to be used for a delta.
     */
    boolean wheel, moved, center, angleValid, audible;
    /**
     * Song the peak window belongs to; when the deck's song differs, the window is thrown away.
     */
    Deck.Song windowSong;
    Future<?> job;
    /**
     * serial tickets background decodes; origin is the start ms of the peak window; anchor is the
     * deck position at grab.
     */
    int serial, origin, anchor, lastShown;
    /**
     * 700 levels, one per 20 ms counted from origin.
     */
    int[] peaks;
    /**
     * Decoded audio for the same window, used for jog previews and backspin.
     */
    Spin cache;
    Deck.Song dragSong;
    boolean awake;
    int shownTempo;
    // Redraws when the position changes and keeps a decoded waveform window around the playhead.
    final Runnable frame = new Runnable() {
        @Override public void run() {
            if (!awake) return;
            Deck d = host.d;
            if (d != null && d.ready) {
                // While the loop end is being trimmed, the OUT point is tracked and shown instead
                // of the play position.
                int at = d.trim ? d.loopOut : d.pos();
                if (at != lastShown) { lastShown = at; invalidate(); }
                // Bumping serial here makes any decode still in flight fail its ticket check when
                // it posts back.
                if (windowSong != d.song) {
                    windowSong = d.song; serial++;
                    if (job != null) job.cancel(true);
                    job = null; peaks = null; cache = null;
                }
                // Refetch when there is no window, when the playhead is within 2 s of the window
                // start (unless the window already starts at 0), or when it is more than 10 s in
                // while the song runs past the window's end. Example: at 5000 gives start 2000 and
                // a window of 2000–16000, which is refreshed once at passes 12000 or drops below
                // 4000.
                if (job == null && (peaks == null
                        || at < origin + 2000 && origin > 0
                        || at > origin + 10000 && origin + 14000 < windowSong.ms)) {
                    // The window starts 3 s behind the playhead, leaving decoded audio for
                    // backward jogs and backspin.
                    int start = Math.max(0, at - 3000); int ticket = ++serial;
                    Deck.Song song = windowSong;
                    job = host.io.submit(() -> {
                        // 700 levels over 14000 ms give one level per 20 ms, matching the drawn
                        // bar width; if decoding throws, the arrays are still posted as they
                        // stand.
                        int[] levels = new int[700]; Spin spin = new Spin();
                        try { Loop.decode(host, song.uri, start, start + 14000,
                                levels, spin); } catch (Exception ignored) {}
                        host.ui.post(() -> {
                            // Only the newest request may replace the waveform.
                            if (ticket == serial) {
                                origin = start; peaks = levels; cache = spin; job = null; invalidate();
                            }
                        });
                    });
                }
            }
            // Polls every 50 ms while playing or grabbed, otherwise every 250 ms, and keeps
            // polling even when the deck is missing or not ready.
            postDelayed(this, d != null && (d.playing || d.grabbed) ? 50 : 250);
        }
    };

    /**
     * In strip mode, only the bitmaps and a tap-to-toggle listener are set up, and the constructor
     * returns before any button views exist. Deck mode loads the saved jog sensitivity, defaulting
     * to 2 and clamped to a valid index, then adds the 13 button views.
     */
    Face(Main host, boolean strip) {
        super(host);
        this.host = host; this.strip = strip; setWillNotDraw(false);
        paint.setFilterBitmap(true);
        standby = strip ? BitmapFactory.decodeResource(getResources(), R.drawable.standby) : null;
        panel = strip ? null : new DeckPanel(getResources(), host.io, host.ui::post, this::invalidate);
        wordmark = BitmapFactory.decodeResource(getResources(), R.drawable.wordmark);
        lit = strip ? BitmapFactory.decodeResource(getResources(), R.drawable.powered) : null;
        shyArt = strip ? host.getDrawable(R.drawable.rack_shy) : null;
        if (strip) {
            shyArt.setBounds(359, 26, 539, 112);
            setContentDescription(host.display.description);
            setOnClickListener(v -> host.toggleDeck()); return;
        }
        sensitivity = Jog.clamp(host.prefs.getInt("jog.sensitivity", 2), 0, Jog.TURN_MS.length - 1);
        String[] labels = {"Loop in and set cue", "Loop out", "Previous", "Next", "Play or pause",
                "Back 10 milliseconds", "Forward 10 milliseconds", "Play from cue, hold to preview",
                "Four beat loop or exit", "Adjust jog sensitivity", "Halve loop", "Double loop", "Set cue at current position"};
        for (int key = 0; key < keys.length; key++) {
            // Button id 7 has no view of its own, so ids after it are shifted by one.
            int id = key < 7 ? key : key + 1;
            View v = new View(host);
            v.setContentDescription(labels[key]);
            v.setOnClickListener(x -> press(id));
            // The cue key handles raw touches itself. Loop keys and id 13 fire their click on
            // finger down instead of on release, and consume the rest of the gesture.
            if (id == 8) v.setOnTouchListener(this::touchCue);
            else if (RackDisplay.isLoopButton(id) || id == 13)
                v.setOnTouchListener((x, event) -> { if (event.getActionMasked() == MotionEvent.ACTION_DOWN) x.performClick(); return true; });
            addView(v);
        }
    }

    /**
     * The chosen index is saved and applied at once and the dialog closes; Cancel keeps the
     * current value.
     */
    void setFeel() {
        new AlertDialog.Builder(host).setTitle("Jog wheel · seconds per turn")
                .setSingleChoiceItems(feel, sensitivity, (dialog, choice) -> {
                    sensitivity = choice;
                    host.prefs.edit().putInt("jog.sensitivity", choice).apply();
                    invalidate(); dialog.dismiss();
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Turns one pointer sample, in design units, into a jog target. Nothing happens until the
     * finger has moved 4 units from the down point on the hub, or half a unit elsewhere; after
     * that, every sample counts.
     */
    void move(Deck d, float x, float y) {
        if (moved || Math.hypot(x - downX, y - downY) >= (center ? 4 : .5f)) moved = true; else return;
        if (wheel && !center) {
            // Wheel drags add up the change in angle around the centre through Jog.turn. A sample
            // within 20 units of the centre adds nothing and also voids the next delta, so passing
            // near the hub adds no jump.
            double dx = x - 180, dy = y - 284, distance = Math.hypot(dx, dy), now = Math.atan2(dy, dx);
            if (distance > 20 && angleValid) travel += Jog.turn(lastAngle, now, sensitivity);
            lastAngle = now; angleValid = distance > 20;
        } else travel = (downX - x) * 20 / 1.35;
        double soft = Jog.bound(anchor + travel, d.song.ms, d.loopIn, d.loopOut, d.trim);
        // A closed, locked loop lets Jog.wrap fold the target back into the loop instead of
        // clamping it.
        boolean loop = d.loopOut > d.loopIn && d.loopIn >= 0 && !d.trim;
        // The decoded window is used only if it still belongs to the song that was grabbed.
        Spin fresh = dragSong == windowSong ? cache : null;
        if (!loop) {
            // Outside a loop the jog stays within a second of the grab point or the decoded audio.
            double min = anchor - 1000, max = anchor + 1000;
            // Wheel drags may also range over the whole decoded span, which ends at origin plus
            // (limit − 1) * 1000 / hz ms.
            if (wheel && !d.trim && fresh != null && fresh.limit > 1) {
                min = Math.min(min, origin);
                max = Math.max(max, origin + (fresh.limit - 1) * 1000.0 / fresh.hz);
            }
            soft = Math.max(min, Math.min(max, soft));
            // Resetting travel to the clamped value means that turning back moves the target at
            // once, instead of first unwinding overshoot.
            if (wheel && !center) travel = soft - anchor;
        }
        preview = Jog.target((int)Math.round(loop ? Jog.wrap(soft, d.loopIn, d.loopOut) : soft),
                d.song.ms, d.loopIn, d.loopOut, d.trim);
        // audible stays true once any preview call during the drag has reported sound.
        audible |= d.preview(fresh, origin, anchor, soft);
    }

    /**
     * Commits the drag only if the deck still holds the grab for the same song; in every case it
     * clears the local drag state. An applied drag that moved passes preview to lift, and anything
     * else passes -1. A hub touch released unmoved within 320 ms counts as a tap and runs backspin
     * through press(7) after the lift.
     */
    void finishDrag(Deck d, boolean apply, long at) {
        if (d != null && d.grabbed && d.song == dragSong) {
            boolean tap = apply && !moved && center && at - downTime < 320;
            d.lift(apply && moved ? preview : -1, true);
            if (tap) press(7);
            if (apply && moved && !audible) host.toast("Moved without audio · preview unavailable");
        } dragSong = null; pointer = preview = -1; invalidate();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (strip) return super.onTouchEvent(event); Deck d = host.d;
        if (d == null || !d.ready) { preview = -1; return false; }
        // Touch coordinates become design units by removing the horizontal margin and dividing by
        // the scale.
        float s = scale(); if (s <= 0) return false; float left = (getWidth() - 360 * s) / 2;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            float lx = (event.getX() - left) / s, ly = event.getY() / s;
            double distance = Math.hypot(lx - 180, ly - 284);
            wheel = distance <= 119;
            // Touches outside both the wheel and the top strip box return false, so the rest of
            // that gesture is not delivered here.
            if (!wheel && (lx < 64 || lx > 291 || ly < 29 || ly > 112)) return false;
            requestUnbufferedDispatch(event);
            pointer = event.getPointerId(0); downTime = event.getEventTime();
            center = distance < 30; angleValid = true; audible = false;
            moved = false; travel = 0; lastAngle = Math.atan2(ly - 284, lx - 180);
            // The grabbed position serves as both the drag anchor and the first preview.
            downX = lx; downY = ly; dragSong = d.song; anchor = preview = d.grab();
        } else {
            // A cancel, a grab released elsewhere, or a change of song aborts the drag without
            // moving.
            if (action == MotionEvent.ACTION_CANCEL || !d.grabbed || d.song != dragSong) { finishDrag(d, false, 0); return true; }
            int found = event.findPointerIndex(pointer);
            if (found < 0) { finishDrag(d, false, 0); return true; }
            // The gesture ends when the tracked finger lifts, whether it is the last pointer or
            // one of several.
            boolean up = action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == found;
            if (action == MotionEvent.ACTION_MOVE || up) {
                // Historical samples are replayed first, so fast turns do not lose angle between
                // batched events.
                for (int i = 0; i < event.getHistorySize(); i++)
                    move(d, (event.getHistoricalX(found, i) - left) / s,
                            event.getHistoricalY(found, i) / s);
                move(d, (event.getX(found) - left) / s, event.getY(found) / s);
            }
            if (up) finishDrag(d, true, event.getEventTime());
        }
        invalidate(); return true;
    }

    /**
     * Draws nothing for a null song. The strings, including the genre ellipsized to 86 units at
     * 9-unit bold, are rebuilt only when the song or tags object differs by reference from the
     * cached one, or the tempo changes.
     */
    void drawInfo(Canvas canvas, Deck.Song music, int bpm100) {
        if (music == null) return;
        if (this.shown != music || tags != music.tags || shownTempo != bpm100) {
            this.shown = music; tags = music.tags; shownTempo = bpm100;
            // bpm100 is in hundredths; a value of 0 or less shows a dash.
            tempoText = (bpm100 > 0 ? Comments.tempo(bpm100) : "—") + " BPM";
            rateText = music.rateLabel(); TextPaint cell = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            cell.setTextSize(9); cell.setTypeface(Typeface.DEFAULT_BOLD);
            CharSequence genre = music.genreLabel();
            genreText = TextUtils.ellipsize(genre, cell, 86, TextUtils.TruncateAt.END).toString();
        }
        text(canvas, tempoText, 98, 39, 9, 0xff82eaff);
        text(canvas, genreText, 176, 39, 9, silver);
        text(canvas, rateText, 254, 39, 9, 0xff82eaff);
    }

    /**
     * Consumes every event, so the view's own click handling never runs for touches, and press(8)
     * is reached only through performClick. Pressing cancels any drag unapplied. A release after
     * 300 ms, or a cancel, passes true to cueUp; a shorter tap passes false.
     */
    private boolean touchCue(View v, MotionEvent event) {
        Deck d = host.d; if (d == null) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (d.grabbed) finishDrag(d, false, 0); v.setPressed(true); d.cueDown();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            v.setPressed(false); d.cueUp(action == MotionEvent.ACTION_CANCEL ||
                    event.getEventTime() - event.getDownTime() >= 300);
        } invalidate(); return true;
    }

    /**
     * The buttons are built with null listeners and rebound once the dialog is shown, so invalid
     * input leaves it open. Start re-checks that the same ready deck still holds the same song on
     * an open display, and otherwise just closes. Valid entries are 20–400 BPM, held as 2000–40000
     * hundredths; the value is stored on the deck and the original button press is replayed.
     */
    private void askTempo(Deck d, int action) {
        Deck.Song song = d.song;
        EditText input = new EditText(host); input.setHint("BPM"); input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TapTempo taps = new TapTempo();
        AlertDialog dialog = new AlertDialog.Builder(host).setTitle("Set tempo for this track")
                .setMessage("Enter BPM or tap along. Start the loop on the first beat. This stays on the deck only.")
                .setView(input).setNeutralButton("Tap beat", null).setNegativeButton("Cancel", null)
                .setPositiveButton("Start loop", null).create();
        dialog.setOnShowListener(x -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                // A positive result is a tempo in hundredths; anything else asks for another tap.
                int measured = taps.tap(SystemClock.uptimeMillis());
                if (measured > 0) input.setText(Comments.tempo(measured));
                else input.setHint("Tap again");
            });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (host.d != d || !d.ready || song != d.song || !host.display.open()) { dialog.dismiss(); return; }
                Comments tag = new Comments(); tag.setTempo(input.getText().toString());
                if (tag.bpm100 < 2000 || tag.bpm100 > 40000) { input.setError("Enter 20–400 BPM"); return; }
                d.manualBpm100 = tag.bpm100; dialog.dismiss(); press(action);
            });
        }); dialog.show();
    }

    /**
     * host.rackButton hears every press, even when no deck is ready. Every button except backspin
     * first cancels a drag unapplied.
     */
    void press(int id) {
        host.rackButton(id);
        Deck d = host.d; if (d == null || !d.ready) return;
        if (id != 7 && d.grabbed) finishDrag(d, false, 0);
        switch (id) {
            case RackDisplay.IN_CUE: d.markIn(); break;
            // OUT toggles trimming of the loop end when a loop already exists; before IN it only
            // shows a hint; otherwise it closes the loop and, if that worked, explains the next
            // steps.
            case RackDisplay.OUT:
                if (d.loopIn < 0) host.toast("Tap IN first");
                else if (d.loopOut >= 0) {
                    d.trim = !d.trim; host.toast(d.trim ? "Adjust OUT · turn wheel or tap SEARCH"
                            : "Loop locked");
                } else {
                    d.markOut();
                    if (d.loopOut >= 0) host.toast("OUT again to adjust · EXIT to release");
                } break;
            case 2: d.step(-1); break;
            case 3: d.step(1); break;
            case 4:
                // While a cue preview is held, play ends it with cueUp(false) instead of toggling.
                if (d.cueReturn >= 0) d.cueUp(false);
                else if (d.playing) d.pause(); else d.play(); break;
            // Nudges by 10 ms from the OUT point while trimming, otherwise from the play position.
            case 5: case 6: d.adjust((d.trim ? d.loopOut : d.pos()) + (id == 5 ? -10 : 10)); break;
            // Backspin works only while playing. Audio comes from the active loop preview, then
            // the pending one, then the frame window if it matches the song. Loop previews count
            // from loop start loopIn, and the frame window counts from origin.
            case 7: {
                if (!d.playing) break; int at = d.pos();
                Spin source = d.active != null ? d.active.preview
                        : d.pending != null ? d.pending.preview : windowSong == d.song ? cache : null;
                int base = d.active != null || d.pending != null ? d.loopIn : origin;
                short[] spin = source == null ? null : source.backspin(at, base, d.loopIn, d.loopOut);
                if (spin != null) d.spin(spin, source.hz);
                else host.toast("Backspin needs a little more audio"); break;
            }
            case 8: d.cueDown(); d.cueUp(false); break;
            // 9 exits an existing loop. With no loop and a tempo100 of 0, any of 9, 11 and 12
            // first asks for a tempo, and askTempo replays the same id. Otherwise 9 sets a
            // four-beat loop, and 11 and 12 resize it, with 12 passing true.
            case RackDisplay.RELOOP_EXIT: case RackDisplay.HALF: case RackDisplay.DOUBLE:
                if (id == RackDisplay.RELOOP_EXIT && d.loopOut >= 0) d.exitLoop();
                else if (d.loopOut < 0 && d.tempo100() == 0) askTempo(d, id);
                else if (id == RackDisplay.RELOOP_EXIT) d.beatLoop(4); else d.resizeLoop(id == RackDisplay.DOUBLE); break;
            case 10: setFeel(); break;
            case 13: d.rememberCue(); break;
        } invalidate();
    }

    /**
     * Largest uniform factor that fits the 360×430 design into the view. For example, 1080×860
     * gives min(3, 2) = 2, leaving 180 px on each side, since the design is centred horizontally
     * and pinned to the top.
     */
    float scale() { return Math.min(getWidth() / 360f, getHeight() / 430f); }

    /**
     * Uses the same scale and offset as drawing and touch handling, so hit areas line up with the
     * artwork; in strip mode there are no children to place.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float s = scale(), start = (getWidth() - 360 * s) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            int[] k = keys[i]; getChildAt(i).layout(Math.round(start + k[0] * s), Math.round(k[1] * s),
                    Math.round(start + k[2] * s), Math.round(k[3] * s));
        }
    }

    /**
     * Releases a held cue and ends any drag unapplied, then stops the frame loop. Bumping serial
     * discards any decode still running or posted. Clearing shown and tags makes drawInfo rebuild
     * its strings after waking.
     */
    void sleep() {
        shown = null; tags = null;
        if (host.d != null) host.d.cueUp(true);
        if (pointer >= 0) finishDrag(host.d, false, 0); awake = false; serial++;
        if (job != null) job.cancel(true); job = null; preview = -1;
        cache = null; peaks = null; windowSong = null; removeCallbacks(frame);
    }

    void releasePanel() {
        if (panel != null) { panel.close(); invalidate(); }
    }

    /**
     * Returns early if already awake; otherwise it opens the panel and runs frame at once, and
     * frame then reschedules itself.
     */
    void wake() {
        if (awake) return; awake = true; panel.open(); invalidate(); frame.run();
    }

    void rect(Canvas canvas, float x, float y, float width, float height, float radius, int color) {
        paint.setColor(color); canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, paint);
    }

    void text(Canvas canvas, String value, float x, float y, float size, int color) {
        paint.setColor(color); paint.setTextSize(size); paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD); canvas.drawText(value, x, y, paint);
    }

    /**
     * Draws a 6-wide stroke at alpha 45 as a halo under a 2.6-wide opaque stroke, then restores
     * the fill style that rect and text rely on.
     */
    void ring(Canvas canvas, int x, int y, float radius, int color) {
        paint.setStyle(Paint.Style.STROKE); paint.setColor(color); paint.setStrokeWidth(6);
        paint.setAlpha(45); canvas.drawCircle(x, y, radius, paint); paint.setStrokeWidth(2.6f);
        paint.setAlpha(255); canvas.drawCircle(x, y, radius, paint); paint.setStyle(Paint.Style.FILL);
    }

    @Override protected void onDraw(Canvas canvas) {
        if (strip) {
            bounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(host.display.open() ? lit : standby, null, bounds, paint);
            if (host.display == RackDisplay.SHY) {
                // The art's bounds are set in a 1024×148 space, which is scaled to the strip.
                canvas.save(); canvas.scale(getWidth() / 1024f, getHeight() / 148f); shyArt.draw(canvas); canvas.restore();
            }
            // The wordmark is centred at 22.4% of the width and half the height, in a 2:1 box
            // whose width is the smaller of 18.1% of the view width and 1.45 times its height.
            float boxWidth = Math.min(getWidth() * .181f, getHeight() * 1.45f);
            float centerX = getWidth() * .224f, centerY = getHeight() * .5f;
            bounds.set(centerX - boxWidth / 2, centerY - boxWidth / 4, centerX + boxWidth / 2, centerY + boxWidth / 4);
            canvas.drawBitmap(wordmark, null, bounds, paint); return;
        }
        canvas.drawColor(0xff17181b); canvas.save();
        float s = scale(), left = (getWidth() - s * 360) / 2;
        canvas.translate(left, 0); canvas.scale(s, s);
        bounds.set(0, 0, 360, 430);
        panel.draw(canvas, host.d == null ? null : host.d.deckPreview(), bounds, paint);
        rect(canvas, 254, 395, 83, 22, 3, 0xff151619); bounds.set(275, 396, 315, 416);
        canvas.drawBitmap(wordmark, null, bounds, paint); Deck d = host.d;
        if (d == null) { canvas.restore(); return; }
        drawInfo(canvas, d.song, d.tempo100());
        // Shows the jog target while previewing, the OUT point while trimming, and otherwise the
        // play position.
        int at = preview >= 0 ? preview : d.trim ? d.loopOut : d.pos();
        // Plain playback shows a TIME label; when paused, trimming or previewing, the text adds
        // milliseconds from at % 1000.
        text(canvas, d.playing && !d.trim && preview < 0 ?
                "TIME  " + host.time(at) : host.time(at) + String.format(Locale.US, ".%03d", at % 1000),
                96, 50, 10, silver);
        // Status priority is: jog or hold preview, held cue, trimming, loop, IN set, then play
        // state.
        String status = preview >= 0 && !d.trim ? moved ? "JOG" : "HOLD" : d.cueReturn >= 0 ? "CUE"
                : d.trim ? "OUT ±" : d.loopOut >= 0 ? "LOOP" : d.loopIn >= 0 ? "IN" : d.playing ? "PLAY" : "PAUSE";
        text(canvas, status, 174, 50, 10, d.loopIn >= 0 ? amber : mint);
        text(canvas, d.loopOut >= 0 ? host.time(d.loopIn) + " – " + host.time(d.loopOut) :
                host.time(d.loopIn >= 0 ? d.loopIn : d.song == null ? 0 : d.song.ms), 249, 50, 10, silver);
        // Waveform: 160 bars of 20 ms each, centred on the current position.
        for (int i = 0; i < 160; i++) {
            // A peak of 32767 gives 19 + 1 = 20 units on each side of y 75. Bars outside the
            // window, or before time zero, draw at height 1.
            int sample = (i - 80) * 20 + at, index = (sample - origin) / 20, value =
                    peaks == null || index < 0 || index >= peaks.length || sample < 0 ? 1
                            : peaks[index] * 19 / 32768 + 1;
            // Bars before loopIn, all bars when no IN is set, and bars at or past the loop end are
            // blue; the rest are amber. While trimming, the end comes from the preview, and with
            // IN but no OUT everything from loopIn on is amber.
            rect(canvas, 69 + i * 1.35f, 75 - value, 1.15f, value * 2, 0,
                    sample < d.loopIn || d.loopIn < 0 || d.loopOut >= 0 && sample >= (d.trim && preview >= 0 ? preview : d.loopOut)
                            ? 0xff64caff : amber);
        }
        rect(canvas, 177, 54, 1.5f, 41, 0, 0xffff6254);
        // Progress runs across the same 216-unit width as the waveform.
        if (d.song != null && d.song.ms > 0)
            rect(canvas, 69, 101, at * 216f / d.song.ms, 2, 0, 0xff77d9f9);
        // 0.0675 is 1.35 units per 20 ms, so the IN or cue marker sits on the waveform scale. For
        // example, a point 1000 ms ahead lands at 177 + 68 = 245. It is drawn only strictly inside
        // 69–285.
        int target = Math.round(((d.loopIn >= 0 ? d.loopIn : d.cue) - at) * .0675f) + 177;
        if (target > 69 && target < 285) rect(canvas, target, 54, 2, 41, 0, amber);
        // The dial dot turns 72° per sensitivity index, starting from 222°; for example, index 2
        // gives 366°, which is 6°.
        double angle = Math.toRadians(sensitivity * 72 + 222);
        rect(canvas, 328 + (float)Math.cos(angle) * 8, 195 + (float)Math.sin(angle) * 8, 2.5f, 2.5f, 1.2f, amber);
        // While a wheel drag is previewing, a dot marks the finger's last angle on the wheel rim.
        if (preview >= 0 && wheel)
            rect(canvas, 178 + (float)Math.cos(lastAngle) * 102,
                    282 + (float)Math.sin(lastAngle) * 102, 5, 5, 2, amber);
        if (d.loopIn >= 0) ring(canvas, 32, 145, 12, amber);
        if (d.loopOut >= 0) ring(canvas, 79, 145, 12, amber);
        // Any loopBeats value not listed here shows as 8 BARS; 0 with a loop set shows EXIT.
        String length = d.loopOut < 0 ? "4 BEAT" : d.loopBeats == 0 ? "EXIT" : d.loopBeats == .25 ? "¼" :
                d.loopBeats == .5 ? "½" : d.loopBeats == 1 ? "1 BEAT" : d.loopBeats == 2 ? "2 BEAT" :
                        d.loopBeats == 4 ? "1 BAR" : d.loopBeats == 8 ? "2 BARS" :
                                d.loopBeats == 16 ? "4 BARS" : "8 BARS";
        text(canvas, length, 122, 146, 7, d.loopOut < 0 ? silver : amber);
        if (d.cueReturn >= 0) ring(canvas, 33, 305, 20, amber);
        if (d.loopOut >= 0) {
            rect(canvas, 157, 149, 12, 1.5f, 1, amber);
            rect(canvas, 187, 149, 12, 1.5f, 1, amber);
        }
        ring(canvas, 33, 370, 21.5f, d.playing ? 0xff56ff82 : 0xff30473b);
        // Pressed buttons get a translucent overlay inset inside their rectangle; keys 2 and 3 use
        // small corners, the others round ones.
        for (int i = 0; i < keys.length; i++) if (getChildAt(i).isPressed()) {
            int[] k = keys[i];
            rect(canvas, k[0] + 4, k[1] + 5, k[2] - k[0] - 8, k[3] - k[1] - 10,
                    i == 2 || i == 3 ? 4 : 26, 0x44ffffff);
        } canvas.restore();
    }
    /**
     * Song and tags object last used by drawInfo; null forces the next call to rebuild the
     * strings.
     */
    Deck.Song shown;
    Comments tags;
}

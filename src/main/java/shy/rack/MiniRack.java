/*
 * Floating overlay window, added through WindowManager as an application overlay, that shows
 * previous, play/pause and next buttons for deck and can be dragged around the screen. Its four
 * children are laid out by hand: onMeasure splits the window into fixed fractional rectangles in
 * slots and onLayout places child i in slots[i], so the addView order in the constructor fixes
 * which child gets which slot. fit sizes the window from the display area and sets the drag limits
 * that onTouchEvent and onConfigurationChanged keep to, and move pushes each layout change to the
 * window manager. show and remove track whether the window is attached, and sync sets the toggle
 * icon from deck's playing and loading flags when called.
 */
package shy.rack;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

final class MiniRack extends FrameLayout {
    private final Deck deck;
    private final WindowManager windows;
    private final WindowManager.LayoutParams layout;
    /**
     * System touch slop in pixels; movement below it counts as a tap, not a drag.
     */
    private final int threshold;
    private final ImageButton toggle;
    /**
     * Child rectangles in window coordinates, recomputed on every measure; their index order
     * matches the child order.
     */
    private final Rect[] slots = {new Rect(), new Rect(), new Rect(), new Rect()};
    private boolean attached, dragging;
    /**
     * initialX and initialY hold the window position at touch-down; limitX and limitY are the
     * largest x and y that keep the window inside the available area.
     */
    private int initialX, initialY, limitX, limitY;
    private float downX, downY;

    MiniRack(Deck deck) {
        super(windowContext(deck));
        this.deck = deck;
        windows = getContext().getSystemService(WindowManager.class);
        threshold = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // The 1 by 1 size is only a start value, since fit replaces width, height, x and y. Not
        // focusable leaves key input with other windows, and not touch modal sends touches outside
        // this window to the windows behind it.
        layout = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes layout.x and layout.y offsets from the top-left corner, which is
        // what fit and the drag code compute.
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        layout.setTitle("Music Rack mini player");
        fit(true);
        ImageView powered = new ImageView(getContext());
        powered.setImageResource(R.drawable.powered);
        powered.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(powered);
        ImageView badge = new ImageView(getContext());
        badge.setImageResource(R.drawable.badge);
        badge.setContentDescription("Drag to move Music Rack");
        addView(badge);
        LinearLayout panel = new LinearLayout(getContext());
        GradientDrawable tape = new GradientDrawable();
        tape.setCornerRadius(dp(3));
        tape.setColor(0xFF03090B);
        panel.setBackground(tape);
        // Keep previous/play/next in the same order in right-to-left locales
        panel.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        addView(panel);
        control(panel, "Previous", android.R.drawable.ic_media_previous, () -> deck.step(-1));
        // A loading track counts as playing, so the button pauses it; sync uses the same test for
        // the icon.
        toggle = control(panel, "Play", android.R.drawable.ic_media_play, () -> {
            if (deck.playing || deck.loading) deck.pause(); else deck.play();
        });
        control(panel, "Next", android.R.drawable.ic_media_next, () -> deck.step(1));
        // A plain view over the last slot that works as the return button.
        View home = new View(getContext());
        home.setContentDescription("Return to Music Rack");
        home.setOnClickListener(v -> {
            // If the activity cannot be started a hint is shown instead, and the mini player is
            // hidden either way.
            try {
                deck.startActivity(new Intent(deck, Main.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } catch (RuntimeException e) {
                Toast.makeText(deck, "Open Music Rack from your apps", Toast.LENGTH_SHORT).show();
            }
            deck.hideMini();
        });
        addView(home);
        sync();
    }

    private static Context windowContext(Deck deck) {
        // Before API 30 the overlay uses deck's own context; from API 30 it uses a window context
        // for the overlay type, bound to the default display.
        if (Build.VERSION.SDK_INT < 30) return deck;
        Display primary = deck.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        return deck.createDisplayContext(primary)
                .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
    }

    private int dp(int value) {
        // At density 2.75, dp(348) gives 957 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private ImageButton control(LinearLayout panel, String label, int icon, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp(6), dp(6), dp(6), dp(6));
        button.setBackgroundResource(android.R.drawable.list_selector_background);
        button.setImageResource(icon);
        button.setColorFilter(0xFF47F6F5);
        button.setContentDescription(label);
        button.setOnClickListener(v -> action.run());
        // Width 0 with weight 1 and full height makes the three buttons share the panel width
        // equally.
        panel.addView(button, new LinearLayout.LayoutParams(0, -1, 1));
        return button;
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Expects exactly four children in the constructor's order, with slots already filled by
        // onMeasure.
        for (int i = 0; i < slots.length; i++) {
            Rect slot = slots[i];
            getChildAt(i).layout(slot.left, slot.top, slot.right, slot.bottom);
        }
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // The window's given size is taken as-is, and each slot is a fixed fraction of it; 957 by
        // 149 puts the badge at x 124 to 296 and y 29 to 119.
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        slots[0].set(0, 0, width, height);
        slots[1].set(width * 13 / 100, height / 5, width * 31 / 100, height * 4 / 5);
        slots[2].set(width * 34 / 100, height / 8, width * 72 / 100, height * 84 / 100);
        slots[3].set(width * 74 / 100, 0, width * 94 / 100, height);
        for (int i = 0; i < slots.length; i++) {
            Rect slot = slots[i];
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(slot.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(slot.height(), MeasureSpec.EXACTLY));
        }
    }

    private void fit(boolean centered) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int availableWidth = metrics.widthPixels, availableHeight = metrics.heightPixels;
        // On API 30+ use the area inside the system bars and display cutout
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics window = windows.getCurrentWindowMetrics();
            Insets insets = window.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            availableWidth = window.getBounds().width() - insets.left - insets.right;
            availableHeight = window.getBounds().height() - insets.top - insets.bottom;
        }
        // Width is 348 dp or the available width less 12 dp, whichever is smaller, and never below
        // 1; 1080 px at density 2.75 gives min(957, 1047) = 957 and limitX 123.
        layout.width = Math.min(dp(348), Math.max(1, availableWidth - dp(12)));
        layout.height = dp(54);
        limitX = Math.max(0, availableWidth - layout.width);
        limitY = Math.max(0, availableHeight - layout.height);
        // Centering puts x at half the free width, 61 in that example, and y at 48 dp down.
        // Otherwise the current position is kept but pulled back inside the new limits.
        layout.x = centered ? limitX / 2 : Math.min(layout.x, limitX);
        layout.y = Math.min(centered ? dp(48) : layout.y, limitY);
    }

    @Override protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // move updates a window, which exists only while attached.
        if (attached) { fit(false); move(); }
    }

    private void move() {
        // Any failure to update the window hides the mini player.
        try { windows.updateViewLayout(this, layout); } catch (RuntimeException e) { deck.hideMini(); }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialX = layout.x; initialY = layout.y;
                // Raw screen coordinates are used because the view moves with the window, which
                // would shift view-relative coordinates during the drag.
                downX = event.getRawX(); downY = event.getRawY(); dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int deltaX = Math.round(event.getRawX() - downX);
                int deltaY = Math.round(event.getRawY() - downY);
                // Nothing moves until the finger passes the touch slop; after that, dragging stays
                // on until the next touch-down.
                if (!dragging && Math.hypot(deltaX, deltaY) < threshold) return true;
                dragging = true;
                // The new position is the start position plus the finger offset, passed to
                // Jog.clamp with the bounds 0 and the limits set by fit.
                layout.x = Jog.clamp(initialX + deltaX, 0, limitX);
                layout.y = Jog.clamp(initialY + deltaY, 0, limitY);
                move();
                return true;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    void sync() {
        boolean playing = deck.playing || deck.loading;
        toggle.setImageResource(playing ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
        toggle.setContentDescription(playing ? "Pause" : "Play");
    }

    /**
     * Adds the window with the current layout; remove undoes this.
     */
    void show() { windows.addView(this, layout); attached = true; }

    void remove() {
        if (!attached) return;
        // attached is cleared first, and an IllegalArgumentException from removal, which
        // WindowManager throws for a view it does not hold, is ignored.
        attached = false;
        try { windows.removeViewImmediate(this); } catch (IllegalArgumentException ignored) {}
    }
}

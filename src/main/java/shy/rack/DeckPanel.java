/*
 * The deck surface artwork behind Face's labels: open decodes R.drawable.rack on the io executor
 * and posts it back through the ui post, close lets it go, and draw paints it, the deck preview
 * while it is not decoded yet, or a plain fill when there is neither, always at full opacity.
 */
package shy.rack;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

final class DeckPanel {
    final Resources resources;
    final Executor io;
    final Consumer<Runnable> ui;
    final Runnable invalidate;
    /**
     * Bumped by open and close, so a decode that posts back after a later call is dropped.
     */
    int ticket;
    Bitmap surface;

    DeckPanel(Resources resources, Executor io, Consumer<Runnable> ui, Runnable invalidate) {
        this.resources = resources; this.io = io; this.ui = ui; this.invalidate = invalidate;
    }

    void open() {
        if (surface != null) return; int mine = ++ticket;
        io.execute(() -> {
            Bitmap decoded = BitmapFactory.decodeResource(resources, R.drawable.rack);
            ui.accept(() -> { if (mine == ticket) { surface = decoded; invalidate.run(); } });
        });
    }

    void close() { ticket++; surface = null; }

    void draw(Canvas canvas, Bitmap preview, RectF bounds, Paint paint) {
        Bitmap art = surface != null ? surface : preview;
        paint.setAlpha(255); // Face's paint may come with a pressed key's translucent highlight
        if (art != null) canvas.drawBitmap(art, null, bounds, paint);
        else { paint.setColor(0xff24262b); canvas.drawRect(bounds, paint); }
    }
}

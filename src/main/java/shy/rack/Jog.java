/*
 * Position arithmetic shared by the jog wheel, the needle, backspin and the deck: wheel angles to
 * milliseconds of travel, folding a position into a loop, and the bounds a jog or an adjust keeps
 * to from the track length, the loop points and trim.
 */
package shy.rack;

final class Jog {
    /**
     * Milliseconds of travel per full wheel turn, one per entry of Face.feel.
     */
    static final int[] TURN_MS = {600, 1000, 1800, 3200};

    static int clamp(int value, int low, int high) { return Math.max(low, Math.min(high, value)); }

    /**
     * The change of angle takes the short way round across ±π, so 3 rad to -3 rad is +0.28 rad,
     * not -6 rad. A growing angle turns clockwise on screen and moves forward.
     */
    static double turn(double lastAngle, double now, int sensitivity) {
        double delta = now - lastAngle;
        if (delta > Math.PI) delta -= 2 * Math.PI;
        else if (delta < -Math.PI) delta += 2 * Math.PI;
        return delta / (2 * Math.PI) * TURN_MS[sensitivity];
    }

    /**
     * Folds at into in..out, out excluded, so IN 1000 and OUT 3000 turn 3500 into 1500 and 900
     * into 2900. Without a closed loop at comes back unchanged.
     */
    static double wrap(double at, int in, int out) {
        if (in < 0 || out <= in) return at;
        double span = out - in, offset = (at - in) % span;
        return in + (offset < 0 ? offset + span : offset);
    }

    /**
     * Within the track; while trimming with OUT set, the new OUT stays at least 150 ms after IN,
     * the minimum markOut allows.
     */
    static double bound(double at, int ms, int in, int out, boolean trim) {
        double low = trim && out >= 0 ? in + 150 : 0;
        return Math.max(low, Math.min(ms, at));
    }

    /**
     * As bound, and inside a locked loop the target lands in the loop, before OUT, so it is
     * always a frame of the rendered loop.
     */
    static int target(int at, int ms, int in, int out, boolean trim) {
        int bounded = (int) bound(at, ms, in, out, trim);
        return trim ? bounded : (int) wrap(bounded, in, out);
    }
}

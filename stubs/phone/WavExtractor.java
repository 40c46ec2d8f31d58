/*
 * Stand-in for the phone: Robolectric's MediaExtractor reads a track's bytes but gives every
 * sample the time 0 and cannot seek. For the raw PCM tracks that SongStore adds, this gives each
 * read its time from the bytes before it and seeks to the frame at a time. Registered in
 * robolectric.properties.
 */
package phone;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaExtractor.class)
public class WavExtractor extends ShadowMediaExtractor {
    /** Bytes of one frame and the sample rate of the selected track. */
    int[] frame() {
        MediaFormat format = getTrackFormat(ReflectionHelpers.getField(this, "selectedTrackIndex"));
        return new int[]{2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE)};
    }

    int[] positions() { return ReflectionHelpers.getField(this, "trackSampleReadPositions"); }

    @Implementation protected long getSampleTime() {
        int[] frame = frame();
        int selected = ReflectionHelpers.getField(this, "selectedTrackIndex");
        return (long) positions()[selected] / frame[0] * 1_000_000L / frame[1];
    }

    @Implementation protected void seekTo(long timeUs, int mode) {
        int[] frame = frame();
        int selected = ReflectionHelpers.getField(this, "selectedTrackIndex");
        positions()[selected] = (int) (timeUs * frame[1] / 1_000_000L) * frame[0];
    }
}

/*
 * Unit tests, run under Robolectric, for the jog arithmetic in Jog, the tempo text in Comments,
 * and the path from raw tag bytes through Comments.read into Library.Track labels and sort order.
 * The helpers frame and mp3 build a minimal ID3v2.3 tag and one MPEG audio frame header in memory,
 * so tag parsing runs without any file.
 */
package shy.rack;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RackTest {
    @Test public void jogRules() {
        // Short way round across ±π, forward when the angle grows, one turn per TURN_MS entry.
        assertEquals(1000, Jog.turn(0, Math.PI / 2, 3) * 4 / 3.2, 1e-6);
        // From 3 rad to -3 rad the short way crosses π, a rise of about 0.28 rad, so the turn
        // counts as forward.
        assertTrue(Jog.turn(3, -3, 0) > 0);
        // The loop from 1000 to 3000 is 2000 ms long: 3500 is 500 past OUT, so it lands 500 after
        // IN.
        assertEquals(1500, Jog.wrap(3500, 1000, 3000), 1e-9);
        // 900 is 100 before IN, so it wraps to 100 before OUT.
        assertEquals(2900, Jog.wrap(900, 1000, 3000), 1e-9);
        // With -1 for both ends there is no loop, and the position passes through unchanged.
        assertEquals(900, Jog.wrap(900, -1, -1), 1e-9);
        // Within the track; while trimming OUT stays 150 ms after IN; a locked loop keeps its frames.
        assertEquals(0, Jog.target(-50, 5000, -1, -1, false));
        assertEquals(5000, Jog.target(9000, 5000, -1, -1, false));
        // IN is at 1000, so a target of 1010 would leave OUT only 10 ms after IN; it is pushed to
        // 1000 + 150.
        assertEquals(1150, Jog.target(1010, 5000, 1000, 3000, true));
        // In a locked loop, reaching OUT at 3000 sends the target back to IN.
        assertEquals(1000, Jog.target(3000, 5000, 1000, 3000, false));
        assertEquals(3, Jog.clamp(9, 0, 3));
    }

    @Test public void tempoTextBothWays() {
        // Tempos are hundredths of a BPM, and whole values drop the decimal.
        assertEquals("120", Comments.tempo(12000));
        assertEquals("128.5", Comments.tempo(12850));
        Comments c = new Comments();
        c.setTempo(" 128.5 ");
        assertEquals(12850, c.bpm100);
        // Text that is not a number resets the tempo to 0.
        c.setTempo("fast");
        assertEquals(0, c.bpm100);
    }

    /**
     * Builds one ID3v2.3 frame: the four-letter id, then a four-byte big-endian size, then two
     * zero flag bytes. Only the low two size bytes are written, so bodies must stay under 65536
     * bytes.
     */
    static byte[] frame(String id, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[]{0, 0, (byte) (body.length >> 8), (byte) body.length, 0, 0});
        out.writeBytes(body);
        return out.toByteArray();
    }

    /** An ID3v2.3 tag with TBPM, TCON and COMM, then an MPEG-1 layer III frame header at 192 kbps. */
    static byte[] mp3(String bpm, String genre, String note) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // The first body byte is the text encoding. 0 is ISO-8859-1 and 3 is UTF-8, so the
        // accented genre tests UTF-8 decoding.
        frames.writeBytes(frame("TBPM", ("\0" + bpm).getBytes(StandardCharsets.ISO_8859_1)));
        frames.writeBytes(frame("TCON", ("\3" + genre).getBytes(StandardCharsets.UTF_8)));
        // The COMM body holds the encoding, the language eng, a description ended by a zero byte,
        // and then the comment text.
        frames.writeBytes(frame("COMM", ("\0engdesc\0" + note).getBytes(StandardCharsets.ISO_8859_1)));
        frames.writeBytes(new byte[16]);
        int size = frames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is ID3 and version 3.0 with no flags, then the size as four 7-bit bytes. Only
        // the low two bytes are filled, so the frames must stay under 16384 bytes.
        out.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 127)});
        out.writeBytes(frames.toByteArray());
        // 0xFFFB is the sync word for MPEG-1 layer III without CRC. The high nibble of 0xB0 is
        // bitrate index 11, which is 192 kbps.
        out.writeBytes(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0xb0, 0, 0, 0});
        return out.toByteArray();
    }

    @Test public void tagsReadThroughTrackLabelsAndSort() throws Exception {
        Library.Track a = new Library.Track(), b = new Library.Track(), none = new Library.Track();
        a.title = "a"; b.title = "b"; none.title = "c";
        a.tags = Comments.read(new ByteArrayInputStream(mp3("128.5", "Hárd House", "warm up")));
        b.tags = Comments.read(new ByteArrayInputStream(mp3("90", "Dub", "")));
        // A WAV header carries no ID3 tag, so this track has neither a tempo nor a rate.
        none.tags = Comments.read(new ByteArrayInputStream("RIFF....WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals("128.5", a.tempoLabel());
        assertEquals("192 kbps", a.rateLabel());
        assertEquals("Hárd House", a.genreLabel());
        assertEquals("warm up", a.note());
        assertEquals("—", none.tempoLabel());
        assertEquals("—", none.rateLabel());
        List<Library.Track> rows = new ArrayList<>(List.of(none, a, b));
        // Sorted by tempo, 90 comes before 128.5, and the track without a tempo sorts last.
        rows.sort(Library.order(Library.BPM));
        assertSame(b, rows.get(0));
        assertSame(none, rows.get(2));
    }
}

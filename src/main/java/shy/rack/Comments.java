/*
 * A song's tags as the library shows them: tempo in hundredths of BPM, bit rate, genre and comment.
 * read takes them from the ID3v2 tag at the start of an MP3 (TBPM, TCON, COMM) and the bit rate
 * from the first MPEG audio frame header after it; a file without them gives the empty values.
 */
package shy.rack;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class Comments {
    /**
     * Kbps by bit rate index 1–14: MPEG-1 layers I, II and III, then MPEG-2 and 2.5 layer I, then
     * their layers II and III.
     */
    static final int[][] RATES = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    /**
     * bpm100 is 0 when the tempo is unknown; genre and note are never null.
     */
    int bpm100, kbps;
    String genre = "", note = "";

    /**
     * Without needless decimals: 12000 gives 120 and 12850 gives 128.5.
     */
    static String tempo(int bpm100) {
        return BigDecimal.valueOf(bpm100, 2).stripTrailingZeros().toPlainString();
    }

    String tempo() { return tempo(bpm100); }

    /**
     * "128.5" gives 12850; text that is no number gives 0.
     */
    void setTempo(String text) {
        try { bpm100 = (int) Math.round(Double.parseDouble(text.trim()) * 100); }
        catch (NumberFormatException e) { bpm100 = 0; }
    }

    static Comments read(InputStream input) throws IOException {
        Comments tags = new Comments();
        DataInputStream in = new DataInputStream(input);
        byte[] head = new byte[10];
        in.readFully(head);
        int next = head[0] & 255, second = head[1] & 255, third = head[2] & 255;
        if (next == 'I' && second == 'D' && third == '3') {
            // The tag size is syncsafe: four 7-bit bytes, not counting the 10-byte header.
            byte[] tag = new byte[syncsafe(head, 6)];
            in.readFully(tag);
            tags.frames(tag, head[3]);
            // Padding zeros may stand between the tag and the first audio frame.
            do next = in.read(); while (next == 0);
            second = in.read(); third = in.read();
        }
        if (next == 255 && third >= 0) tags.kbps = rate(second, third);
        return tags;
    }

    /**
     * Walks the frames of an ID3v2.3 or 2.4 tag, whose frame sizes are plain or syncsafe.
     */
    private void frames(byte[] tag, int version) {
        for (int at = 0; at + 10 <= tag.length && tag[at] != 0; ) {
            String id = new String(tag, at, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4 ? syncsafe(tag, at + 6) : (tag[at + 4] & 255) << 24
                    | (tag[at + 5] & 255) << 16 | (tag[at + 6] & 255) << 8 | tag[at + 7] & 255;
            at += 10;
            if (size <= 0 || size > tag.length - at) return;
            switch (id) {
                case "TBPM" -> setTempo(text(tag, at, size));
                case "TCON" -> genre = text(tag, at, size);
                // COMM holds a language and a description, ended by a null character, before the
                // comment itself.
                case "COMM" -> {
                    int wide = tag[at] == 1 || tag[at] == 2 ? 2 : 1, start = at + 4, end = at + size;
                    while (start + wide <= end && (tag[start] != 0 || tag[start + wide - 1] != 0)) start += wide;
                    if (start + wide <= end) note = decode(tag[at], tag, start + wide, end - start - wide);
                }
            }
            at += size;
        }
    }

    /**
     * A text frame's first byte names its encoding: Latin-1, UTF-16 with a byte order mark,
     * UTF-16BE or UTF-8.
     */
    private static String text(byte[] tag, int at, int size) { return decode(tag[at], tag, at + 1, size - 1); }

    private static String decode(byte encoding, byte[] tag, int at, int size) {
        Charset set = encoding == 1 ? StandardCharsets.UTF_16 : encoding == 2 ? StandardCharsets.UTF_16BE
                : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        String value = new String(tag, at, size, set);
        int end = value.indexOf('\0');
        return (end < 0 ? value : value.substring(0, end)).trim();
    }

    private static int syncsafe(byte[] bytes, int at) {
        return (bytes[at] & 127) << 21 | (bytes[at + 1] & 127) << 14 | (bytes[at + 2] & 127) << 7 | bytes[at + 3] & 127;
    }

    /**
     * From the second and third bytes of a frame header: 11 sync bits, then version, layer and
     * the bit rate index. A header that is not valid gives 0.
     */
    private static int rate(int second, int third) {
        int version = second >> 3 & 3, layer = second >> 1 & 3, index = third >> 4;
        if ((second & 0xe0) != 0xe0 || version == 1 || layer == 0 || index == 0 || index == 15) return 0;
        int table = version == 3 ? 3 - layer : layer == 3 ? 3 : 4;
        return RATES[table][index - 1];
    }
}

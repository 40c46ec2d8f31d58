/*
 * Defines the track table's column ids, their display order and header labels, plus the search and
 * sort rules the table uses. A search string is split by terms into words, and Track.matches keeps
 * a track only when every word appears, ignoring case through contains, in one of its text fields.
 * A sort is one signed int whose absolute value is a column id and whose negative sign means
 * descending; select turns a header click into the next sort value and order turns that value into
 * a Comparator.
 */
package shy.rack;

import java.util.Comparator;

final class Library {
    /**
     * Column ids double as indexes into names, so names[5] is the RATING label; id 2 has no
     * constant and an empty label.
     */
    static final int ORDER = 0, NAME = 1, ARTIST = 3, TIME = 4, RATING = 5,
            ADDED = 6, MODIFIED = 7, COMMENT = 8, ALBUM = 9, ID = 10, BPM = 11,
            BITRATE = 12, GENRE = 13;
    /**
     * Display order of the columns; each entry is a column id, not a position in names.
     */
    static final int[] columns = {ORDER, NAME, 2, ARTIST, TIME, BPM, BITRATE,
            GENRE, RATING, ADDED, MODIFIED, COMMENT, ALBUM, ID};
    static final String[] names = {"#", "Name", "", "Artist", "Time", "Rating",
            "Date Added", "Date Modified", "Comments", "Album", "Track ID",
            "BPM", "Bit Rate", "Genre"};

    /**
     * Case-insensitive substring test that tries term at every start position. A null text never
     * matches, an empty term matches any non-null text, and a term longer than text never matches.
     */
    static boolean contains(String text, String term) {
        if (text == null) return false;
        for (int i = 0; i <= text.length() - term.length(); i++) {
            if (text.regionMatches(true, i, term, 0, term.length())) return true;
        }
        return false;
    }

    static String[] terms(String text) {
        // A blank string yields no terms, and with no terms matches accepts every track.
        return text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+");
    }

    static int select(int sort, int column) {
        if (column == ORDER) return 0;
        // Clicking the current column flips its sign, so sort NAME (1) becomes -1 and then 1
        // again. A new column starts descending for dates, rating and bit rate (RATING gives -5)
        // and ascending otherwise, while ORDER resets the sort to 0.
        return Math.abs(sort) == column ? -sort
                : column == ADDED || column == MODIFIED || column == RATING
                || column == BITRATE ? -column : column;
    }

    static Comparator<Track> order(int sort) {
        final int column = Math.abs(sort), direction = sort < 0 ? -1 : 1;
        return (a, b) -> {
            int d;
            switch (column) {
                case NAME -> d = a.title.compareToIgnoreCase(b.title);
                case ARTIST -> d = a.artist.compareToIgnoreCase(b.artist);
                case ALBUM -> d = a.album.compareToIgnoreCase(b.album);
                case TIME -> d = Integer.compare(a.ms, b.ms);
                case RATING -> d = Integer.compare(a.rating, b.rating);
                case ADDED -> d = Long.compare(a.addedTime, b.addedTime);
                case MODIFIED -> d = Long.compare(a.modifiedTime, b.modifiedTime);
                case ID -> d = Long.compare(a.id, b.id);
                case COMMENT -> {
                    // Empty values sort last in either direction
                    if (a.note().isEmpty() != b.note().isEmpty())
                        return a.note().isEmpty() ? 1 : -1;
                    d = a.note().compareToIgnoreCase(b.note());
                }
                case BPM, BITRATE -> {
                    int an = column == BPM ? a.bpm() : a.rate();
                    int bn = column == BPM ? b.bpm() : b.rate();
                    // Zero, which bpm() returns when tags is null, goes last in both directions
                    // because this return skips the direction multiplier; comments and genres
                    // treat empty strings the same way.
                    if ((an == 0) != (bn == 0)) return an == 0 ? 1 : -1;
                    d = Integer.compare(an, bn);
                }
                case GENRE -> {
                    String a2 = a.genre(), b2 = b.genre();
                    if (a2.isEmpty() != b2.isEmpty())
                        return a2.isEmpty() ? 1 : -1;
                    d = a2.compareToIgnoreCase(b2);
                }
                // ORDER, column 2 and sort 0 end here and treat every pair of tracks as equal.
                default -> {
                    return 0;
                }
            }
            if (d != 0) return direction * d;
            // Ties on a date break by id in the sort's direction. Ties on any other column fall
            // back to title and then id, both ascending whatever the direction.
            if (column == ADDED || column == MODIFIED)
                return direction * Long.compare(a.id, b.id);
            d = a.title.compareToIgnoreCase(b.title);
            return d == 0 ? Long.compare(a.id, b.id) : d;
        };
    }

    static class Track {
        long id, addedTime, modifiedTime;
        String title = "", artist = "", album = "", filename = "", indexedGenre = "";
        /**
         * ms and tags are volatile, and each accessor copies tags into a local once, so its null
         * check and field read use the same Comments object even if another thread replaces it.
         */
        volatile int ms;
        int rating, indexedKbps;
        volatile Comments tags;

        int bpm() {
            Comments c = tags;
            return c == null ? 0 : c.bpm100;
        }

        String tempoLabel() {
            Comments c = tags;
            return c == null || c.bpm100 == 0 ? "—" : c.tempo();
        }

        int rate() {
            Comments c = tags;
            // A bit rate from tags wins only when it is positive, otherwise the indexed value is
            // used; rateLabel shows a dash for zero or below.
            return c != null && c.kbps > 0 ? c.kbps : indexedKbps;
        }

        String rateLabel() {
            int r = rate();
            return r <= 0 ? "—" : r + " kbps";
        }

        String genre() {
            Comments c = tags;
            // The genre from tags wins only when non-empty, otherwise the indexed genre is used.
            return c != null && !c.genre.isEmpty() ? c.genre : indexedGenre;
        }

        String genreLabel() {
            String g = genre();
            return g.isEmpty() ? "—" : g;
        }

        String note() {
            Comments c = tags;
            return c == null ? "" : c.note;
        }

        /**
         * Every term must appear in at least one of the four text fields; one term found in none
         * of them rejects the track.
         */
        boolean matches(String[] terms) {
            for (String term : terms) {
                if (!contains(title, term) && !contains(artist, term)
                        && !contains(album, term) && !contains(filename, term))
                    return false;
            }
            return true;
        }
    }
}

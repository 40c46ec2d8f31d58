/*
 * Stand-in for the phone: MediaStore's audio index over a folder of songs (the "songs" system
 * property), for Robolectric. Each MP3 or WAV file is a row whose columns come from the file
 * itself: its ID3 tags (or its name), real duration, bit rate, size and dates. Content uris of
 * the rows open the files. For each row it gives Robolectric's MediaPlayer the song's duration
 * (by uri and by file descriptor), and for a PCM WAV its samples as an audio/raw track with a
 * pass-through decoder, so that MediaExtractor and MediaCodec decode it. Register with
 * Robolectric.setupContentProvider(SongStore.class, MediaStore.AUTHORITY).
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SongStore extends ContentProvider {
    final List<File> files = new ArrayList<>();
    final List<Map<String, Object>> rows = new ArrayList<>();

    @Override public boolean onCreate() {
        File[] found = new File(System.getProperty("songs", "stubs/songs")).listFiles();
        if (found != null) Arrays.sort(found);
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(16384, 16384,
                (in, out) -> out.put(in)));
        for (File file : found == null ? new File[0] : found) {
            Map<String, Object> row = new HashMap<>();
            try { if (!read(file, row)) continue; } catch (Exception unreadable) { continue; }
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rows.size() + 1);
            row.put(MediaStore.Audio.Media._ID, (long) rows.size() + 1);
            row.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
            row.put(MediaStore.Audio.Media.SIZE, file.length());
            row.put(MediaStore.Audio.Media.DATE_ADDED, file.lastModified() / 1000);
            row.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
            if (row.get(MediaStore.Audio.Media.TITLE) == null)
                row.put(MediaStore.Audio.Media.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
            DataSource source = DataSource.toDataSource(uri.toString());
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(
                    ((Number) row.get(MediaStore.Audio.Media.DURATION)).intValue(), 0);
            ShadowMediaPlayer.addMediaInfo(source, info);
            // A player given the file's descriptor knows it only by offset and length, so files
            // of the same size share that entry.
            try (AssetFileDescriptor whole = new AssetFileDescriptor(ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(whole), info);
            } catch (Exception unreadable) { continue; }
            if (row.containsKey("pcm")) ShadowMediaExtractor.addTrack(source,
                    (MediaFormat) row.remove("format"), (byte[]) row.remove("pcm"));
            files.add(file); rows.add(row);
        }
        return true;
    }

    /** Fills a row from an MP3's tags and frames or a WAV's samples; false if it is neither. */
    static boolean read(File file, Map<String, Object> row) throws Exception {
        if (file.getName().toLowerCase().endsWith(".mp3")) {
            Mp3File mp3 = new Mp3File(file.getPath());
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
            if (tag != null) {
                row.put(MediaStore.Audio.Media.TITLE, tag.getTitle());
                row.put(MediaStore.Audio.Media.ARTIST, tag.getArtist());
                row.put(MediaStore.Audio.Media.ALBUM, tag.getAlbum());
                row.put(MediaStore.Audio.Media.GENRE, tag.getGenreDescription());
            }
            row.put(MediaStore.Audio.Media.DURATION, mp3.getLengthInMilliseconds());
            row.put(MediaStore.Audio.Media.BITRATE, mp3.getBitrate() * 1000);
            return true;
        }
        if (!file.getName().toLowerCase().endsWith(".wav")) return false;
        try (AudioInputStream wav = AudioSystem.getAudioInputStream(file)) {
            javax.sound.sampled.AudioFormat in = wav.getFormat();
            javax.sound.sampled.AudioFormat pcm16 = new javax.sound.sampled.AudioFormat(Encoding.PCM_SIGNED,
                    in.getSampleRate(), 16, in.getChannels(), 2 * in.getChannels(), in.getSampleRate(), false);
            byte[] pcm = AudioSystem.getAudioInputStream(pcm16, wav).readAllBytes();
            int rate = (int) in.getSampleRate(), channels = in.getChannels();
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            row.put("format", format); row.put("pcm", pcm);
            row.put(MediaStore.Audio.Media.DURATION, (long) pcm.length / (2 * channels) * 1000 / rate);
            row.put(MediaStore.Audio.Media.BITRATE, rate * channels * in.getSampleSizeInBits());
            return true;
        }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean one = uri.getPathSegments().size() > 3;
        for (Map<String, Object> row : rows) {
            if (one && (long) row.get(MediaStore.Audio.Media._ID) != ContentUris.parseId(uri)) continue;
            MatrixCursor.RowBuilder out = cursor.newRow();
            for (String column : projection) out.add(row.get(column));
        }
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int index = (int) ContentUris.parseId(uri) - 1;
        if (index < 0 || index >= files.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(files.get(index), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "audio/*"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

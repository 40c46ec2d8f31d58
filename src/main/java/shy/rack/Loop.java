/*
 * Decodes a time range of the first audio track in a Uri to 16-bit PCM with MediaExtractor and
 * MediaCodec, in one of two modes chosen by peaks. Without peaks, the range is copied into a byte
 * array that becomes a static AudioTrack looping the whole buffer without end, wrapped in a Loop
 * that also reports the position within the loop. With peaks, each decoded buffer goes to spin and
 * is reduced to 20 ms peak levels in peaks, and decode itself returns null. An unsupported format, a
 * timeout or a short read also gives null, and the finally block releases the extractor, the codec
 * and any track not handed to a Loop.
 */
package shy.rack;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class Loop {
    final AudioTrack audio;
    final int rate, frames;
    final Spin preview;

    Loop(AudioTrack audio, int rate, int frames, Spin preview) {
        this.audio = audio;
        this.rate = rate;
        this.frames = frames;
        this.preview = preview;
    }

    /**
     * The playback head is an int that wraps, so it is read as unsigned, reduced modulo the loop
     * length and turned into ms. For example, rate 44100, frames 88200 and head 132300 give 44100
     * frames into the loop, which is 1000 ms.
     */
    int elapsed() {
        long pos = Integer.toUnsignedLong(audio.getPlaybackHeadPosition());
        return (int)(pos % frames * 1000L / rate);
    }

    static Loop render(Context context, Uri uri, int startMs, int endMs) throws Exception {
        return decode(context, uri, startMs, endMs, null, null);
    }

    static Loop decode(Context context, Uri uri, int startMs, int endMs,
                       int[] peaks, Spin spin) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        AudioTrack audio = null;
        boolean inputEnded = false;
        try {
            extractor.setDataSource(context, uri, null);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String type = format.getString(MediaFormat.KEY_MIME);
                if (!type.startsWith("audio/")) continue;
                extractor.selectTrack(i);
                // Seeks to the sync sample at or before startMs, so decoding may begin early; the
                // skip computed for each output buffer drops that extra audio.
                extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                codec = MediaCodec.createDecoderByType(type);
                codec.configure(format, null, null, 0);
                codec.start();
                break;
            }
            // The source has no audio track.
            if (codec == null) return null;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] pcm = null;
            int filled = 0, channels = 0, cursor = 0, rate = 0;
            // The whole decode must finish within six seconds of wall time or the call gives null.
            // An interrupt also ends the loop, which leaves pcm short and so also yields null.
            long deadline = SystemClock.elapsedRealtime() + 6000L;
            boolean done = false;
            while (!done && !Thread.currentThread().isInterrupted()) {
                if (SystemClock.elapsedRealtime() >= deadline) return null;
                // inputEnded turns true once the end-of-stream input has been queued; after that
                // the loop only drains output.
                if (!inputEnded) {
                    int in = codec.dequeueInputBuffer(2000L);
                    if (in >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(in);
                        int size = extractor.readSampleData(buffer, 0);
                        // A negative size means no samples remain, so an empty buffer carrying the
                        // end-of-stream flag is queued instead.
                        boolean eos = size < 0;
                        size = Math.max(0, size);
                        long time = eos ? 0 : extractor.getSampleTime();
                        codec.queueInputBuffer(in, 0, size, time, eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        inputEnded = eos;
                        if (!eos) extractor.advance();
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 2000L);
                // Negative indexes, such as a timeout or a format change, carry no data.
                if (out < 0) continue;
                // The output format is read once, at the first real output buffer. Only mono or
                // stereo 16-bit PCM is accepted, and a missing encoding key counts as 16-bit.
                if (rate == 0) {
                    MediaFormat format = codec.getOutputFormat();
                    rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if (channels > 2 || format.getInteger(MediaFormat.KEY_PCM_ENCODING,
                            AudioFormat.ENCODING_PCM_16BIT) != AudioFormat.ENCODING_PCM_16BIT)
                        return null;
                    if (spin != null) spin.init(rate);
                    // Byte size of the range: 2000 ms at 44100 Hz stereo is 88200 frames of 4
                    // bytes, so 352800 bytes. An empty or reversed range gives null.
                    long wanted = ((long)(endMs - startMs) * rate / 1000L) * channels * 2L;
                    // Without a peak buffer the whole range is held in memory, so its size is capped
                    if (wanted <= 0 || (peaks == null && wanted > 6_000_000))
                        return null;
                    if (peaks == null) pcm = new byte[(int) wanted];
                }
                // A frame is one 16-bit sample per channel. The skip below turns the gap between
                // startMs and this buffer's timestamp into whole frames, capped at the buffer's
                // frame count; startMs 1000, timestamp 990000 us and 44100 Hz stereo give 441
                // frames, so 1764 bytes.
                int frame = 2 * channels;
                // Bytes of this buffer that lie before startMs
                int skip = (int) Math.min(info.size / frame,
                        Math.max(0, ((long) startMs * 1000 - info.presentationTimeUs) * rate / 1_000_000)) * frame;
                if (peaks != null) {
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    long base = startMs * 1000L;
                    if (spin != null) spin.put(buffer, info.offset, info.size, frame, skip, info.presentationTimeUs - base);
                    // Only every (rate / 8000)th frame is sampled, and never less often than every
                    // frame; at 44100 Hz that is every 5th frame, a step of 20 bytes in stereo.
                    int step = Math.max(1, rate / 8000) * frame;
                    // Each read needs two bytes, so skip + 1 must stay inside the buffer.
                    while (skip + 1 < info.size) {
                        // Microseconds from startMs to this sample; bucket n therefore covers
                        // n*20000 up to n*20000+19999 us.
                        long clock = info.presentationTimeUs - base
                                + (long) skip * 1_000_000 / frame / rate;
                        // One peak bucket per 20 ms
                        int bucket = (int) (clock / 20_000);
                        // The first sample past the last bucket ends decoding, so in this mode
                        // peaks' length sets the end of the range and endMs only feeds the size
                        // check.
                        if (bucket >= peaks.length) { done = true; break; }
                        // Samples before startMs give negative buckets and are skipped.
                        if (bucket >= 0) {
                            // Only the first two bytes of a frame are read, so stereo peaks come
                            // from the first channel alone.
                            int sample = info.offset + skip;
                            // Little-endian signed sample built from two bytes; its magnitude
                            // raises the bucket's running peak.
                            short peak = (short) ((buffer.get(sample) & 255)
                                    | buffer.get(sample + 1) << 8);
                            peaks[bucket] = Math.max(peaks[bucket], Math.abs(peak));
                        }
                        skip += step;
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) done = true;
                    // Peak mode skips the copy below.
                    continue;
                }
                // Copies at most what still fits in pcm from the bytes after skip; a buffer lying
                // wholly before startMs gives n of 0 and is only released.
                int n = Math.min(pcm.length - filled, info.size - skip);
                if (n > 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    ((Buffer) buffer).position(info.offset + skip);
                    buffer.get(pcm, filled, n);
                    filled += n;
                }
                codec.releaseOutputBuffer(out, false);
                // Decoding stops once the range is full or the stream ends.
                done = filled == pcm.length || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
            // Peak mode always returns null here, and loop mode needs the full range, so a stream
            // that ended early gives null.
            if (peaks != null || pcm == null || filled != pcm.length) return null;
            // The static track holds exactly the decoded bytes, and write must accept all of them
            // before loop points are set.
            audio = new AudioTrack.Builder()
                    .setAudioAttributes(Deck.music)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(channels == 2
                                    ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(filled)
                    .build();
            if (audio.write(pcm, 0, filled) != filled) return null;
            // Loop points run from frame 0 to the frame count, and the count -1 repeats them
            // without end.
            if (audio.setLoopPoints(0, filled / (2 * channels), -1) != AudioTrack.SUCCESS)
                return null;
            Loop loop = new Loop(audio, rate, filled / (2 * channels),
                    Spin.loop(pcm, rate, 2 * channels));
            // The Loop now owns the track, so clearing the local keeps finally from releasing it.
            audio = null;
            return loop;
        } finally {
            if (audio != null) audio.release();
            if (codec != null) codec.release();
            extractor.release();
        }
    }
}

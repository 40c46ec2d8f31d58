/*
 * Keeps one contiguous byte range of the file read ahead of a playback position, mapping
 * milliseconds to bytes linearly across the file size. warm extends the range in reads of up to 64
 * KiB through one reused direct buffer and publishes how far ahead it reaches as horizon.
 */
package shy.rack;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/** Read horizon for the jog decoder: bounded reads ahead of the current position. */
final class ReadAhead{
  static final int CHUNK=64*1024;
  static final int MAX_BYTES=3*1024*1024;
  static final int MAX_MS=60000;

  private long start;
  private long end;
  private ByteBuffer block;
  volatile int horizon;

  /** Reads ahead of `from` (ms within a `duration`-ms file) by up to MAX_MS or MAX_BYTES and returns a
   *  wait hint in ms.  Zero at the end of the file, on a failed read, on bad arguments or when interrupted. */
  int warm(FileChannel channel,int from,int duration)throws IOException{
    if(Thread.currentThread().isInterrupted()||duration<=0||from<0||from>=duration) return 0;
    long bytes=channel.size();
    if(bytes<=0) return 0;
    long origin=(long)((from/(double)duration)*bytes);
    // For a 180000 ms, 9000000-byte file, 60000 ms maps to 3000000 bytes, under the 3145728-byte
    // cap.
    long want=Math.min(Math.min(MAX_BYTES,(long)Math.ceil(MAX_MS/(double)duration*bytes)),bytes-origin);
    long goal=origin+want;
    // A position inside the held range keeps the bytes already read, so only the gap up to goal is
    // fetched.
    if(origin<start||origin>end){
      start=origin;
      end=origin;
    }
    while(end<goal){
      if(Thread.currentThread().isInterrupted()) return 0;
      if(block==null) block=ByteBuffer.allocateDirect(CHUNK);
      ((Buffer)block).clear();
      ((Buffer)block).limit((int)Math.min(goal-end,CHUNK));
      int read=channel.read(block,end);
      if(read<=0) return 0;
      end+=read;
    }
    start=origin;
    horizon=(int)Math.min(MAX_MS,(end-origin)*(double)duration/bytes);
    if(end>=bytes) return 0;
    // A 60000 ms horizon gives a 30000 ms hint; short horizons still wait one second.
    return Math.max(1000,horizon/2);
  }
}

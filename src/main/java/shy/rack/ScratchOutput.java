/*
 * Runs one audio thread that pulls 192-sample blocks from the current Needle into a mono 16-bit 48
 * kHz low-latency streaming AudioTrack. start swaps in a needle and launches the thread if none
 * runs; stop clears it, and the thread ends once it finds no needle after waiting up to 1.5 s. A
 * needle change ends the inner loop, which pauses and flushes the track so the next needle starts
 * from an empty queue. Every 16 blocks the underrun count is checked and the depth grows by one
 * block, up to MAX.
 */
package shy.rack;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

/** Low-latency preview output for the jog needle. */
final class ScratchOutput implements Runnable{
  static final int RATE=48000;
  static final int BLOCK=192;
  static final int BASE=3*BLOCK;
  static final int MAX=8*BLOCK;

  private Thread thread;
  private volatile Needle current;
  volatile int underruns;
  volatile int frames=BASE;

  /** Choose the next writer depth from one observed underrun delta. */
  static int nextSize(int current,int underruns,int previous){
    // Grows only when the count rose, e.g. 576 frames become 768; at 1536 the depth stays.
    return underruns>previous&&current<MAX?Math.min(MAX,current+BLOCK):current;
  }

  synchronized void start(Needle needle){
    current=needle;
    if(thread==null){
      thread=new Thread(this,"Rack jog");
      thread.start();
    }
    notifyAll();
  }

  synchronized void stop(){
    current=null;
    notifyAll();
  }

  private AudioTrack open(){
    int floor=AudioTrack.getMinBufferSize(RATE,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);
    AudioTrack track=new AudioTrack.Builder().setAudioAttributes(Deck.music)
        .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setSampleRate(RATE).build())
        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(Math.max(floor,MAX*2)).build();
    // The track is allocated for MAX frames so the depth can later grow without rebuilding it;
    // frames records the depth actually granted.
    track.setBufferSizeInFrames(Math.min(MAX,frames));
    frames=track.getBufferSizeInFrames();
    return track;
  }

  @Override
  public void run(){
    AudioTrack track=null;
    try{
      Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
      short[] block=new short[BLOCK];
      while(true){
        Needle needle;
        synchronized(this){
          if(current==null) wait(1500);
          needle=current;
          if(needle==null){
            thread=null;
            break;
          }
        }
        if(track==null) track=open();
        Needle generation=current;
        // If start swapped needles while the track was opening, the loop restarts and reads the
        // new one under the lock.
        if(generation!=needle) continue;
        int seen=track.getUnderrunCount();
        boolean playing=false;
        int blocks=0;
        while(generation==current){
          needle.render(block,RATE);
          int done=0;
          while(generation==current&&done<block.length){
            int wanted=block.length-done;
            int wrote=track.write(block,done,wanted,AudioTrack.WRITE_BLOCKING);
            // The RuntimeException handler logs this and the thread ends, releasing the track.
            if(wrote<=0) throw new IllegalStateException("Jog output unavailable");
            done+=wrote;
            // Playback starts only after the first data is queued.
            if(!playing){
              track.play();
              playing=true;
            }
          }
          if(++blocks%16==0){
            int now=track.getUnderrunCount();
            if(now>seen){
              underruns+=now-seen;
              int grown=nextSize(frames,now,seen);
              if(grown>frames&&track.setBufferSizeInFrames(grown)>0) frames=track.getBufferSizeInFrames();
            }
            seen=now;
          }
        }
        if(playing){
          track.pause();
          track.flush();
        }
      }
    }catch(InterruptedException interrupted){
      Thread.currentThread().interrupt();
    }catch(RuntimeException unavailable){
      Log.w("Rack","Jog preview unavailable",unavailable);
    }finally{
      synchronized(this){
        // A later start may already have launched another thread after this one cleared the field,
        // so only a matching field is cleared.
        if(thread==Thread.currentThread()) thread=null;
      }
      if(track!=null) track.release();
    }
  }
}

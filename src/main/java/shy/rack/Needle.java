/*
 * Turns a target read position, written into the volatile target from another thread, into one
 * block of 16-bit samples per render call. The target is smoothed over the last four calls, the
 * cursor moves part way toward it within a speed limit, and the gain ramps with that speed so a
 * resting needle stays silent.
 */
package shy.rack;

import java.util.Arrays;

/** Servo-driven playback needle: writing its target moves the read position with inertia. */
final class Needle {
  final Spin pcm;
  final int origin;
  final int in;
  final int out;
  volatile double target;
  double cursor;
  double previous3,previous2,previous1;
  double gain;

  Needle(Spin pcm,int origin,int in,int out,double target){
    this.pcm=pcm;
    this.origin=origin;
    this.in=in;
    this.out=out;
    this.target=target;
    cursor=target;
    previous3=target;
    previous2=target;
    previous1=target;
  }

  void render(short[] buffer,int rate){
    double aim=target;
    double smoothed=(previous1+aim+previous2+previous3)*.25;
    previous3=previous2;
    previous2=previous1;
    previous1=aim;
    double error=smoothed-cursor;
    if(gain==0&&Math.abs(error)<1E-6){
      Arrays.fill(buffer,(short)0);
      return;
    }
    double window=buffer.length*1000d/rate;
    // With a 192-sample block at 48000 Hz the window is 4 ms, so a 10 ms error moves 10*4/10 = 4
    // ms; the clamp below caps one block at eight times real speed.
    double response=Math.abs(error)<.025?error:error*window/(6+window);
    double move=Math.max(-8*window,Math.min(8*window,response));
    double step=move/buffer.length;
    double aimedGain=Math.min(1,Math.abs(move)/window*150);
    double gainStep=(aimedGain-gain)/buffer.length;
    for(int i=0;i<buffer.length;i++){
      gain+=gainStep;
      double read=Jog.wrap(cursor,in,out);
      double local=read-origin;
      buffer[i]=(short)Math.round(pcm.sample(local)*gain);
      cursor+=step;
    }
    gain=aimedGain;
  }
}

/*
 * Holds mono 16-bit PCM indexed at hz per second, filled piecewise by put as decoded buffers
 * arrive or at once by loop, with limit marking how far valid samples reach. sample reads it by
 * millisecond with linear interpolation, and backspin and make synthesise a short fading rewind
 * from it.
 */
package shy.rack;

import java.nio.ByteBuffer;

/** Mutable waveform buffer of the loaded deck. */
final class Spin {
  short[] samples;
  int hz;
  int limit;

  void init(int rate){
    if(rate<16000||rate>96000) return;
    hz=rate/2;
    // Room for 14 seconds at hz, e.g. a 44100 rate gives 22050 and 308700 samples; put stops
    // silently at the end.
    samples=new short[hz*14];
  }

  static Spin loop(byte[] raw,int rate,int channels){
    Spin loop=new Spin();
    loop.hz=rate/2;
    loop.limit=raw.length/(2*channels);
    loop.samples=new short[loop.limit];
    for(int i=0,j=0;i<loop.limit;i++,j+=2*channels){
      // Little-endian: the low byte is masked while the high byte keeps its sign.
      int value=(raw[j]&255)|(raw[j+1]<<8);
      // With four channels the first two are averaged; any other count keeps only the first.
      if(channels==4) value=(value+((raw[j+2]&255)|(raw[j+3]<<8)))/2;
      loop.samples[i]=(short)value;
    }
    return loop;
  }

  double sample(double localMs){
    double index=localMs*hz*.001;
    if(index<0||index>=limit) return 0;
    int left=(int)index;
    return samples[left]+(samples[Math.min(left+1,limit-1)]-samples[left])*(index-left);
  }

  /** Synthesise a backward stop from the loop between in and out, or from the recorded audio before
   *  current when no loop is set. */
  short[] backspin(double current,int origin,int in,int out){
    if(samples==null||limit<2) return null;
    if(in<0||out<=in) return make((int)current-origin,(int)current);
    int length=hz*7/10;
    short[] rewind=new short[length];
    for(int i=0;i<length;i++){
      double progress=(double)i/length;
      // The read point eases back 700 ms, fastest at first, as progress*(2-progress) climbs from 0
      // to 1.
      double read=current-700*progress*(2-progress);
      // Amplitude fades in over the first 1% and out as 1 minus progress squared.
      rewind[i]=(short)(sample(Jog.wrap(read,in,out)-origin)*Math.min(1,100*progress)*(1-progress*progress));
    }
    return rewind;
  }

  void put(ByteBuffer buffer,int base,int bytes,int channels,int offset,long time){
    if(samples==null) return;
    int start=(int)(time*hz/1000000);
    for(int i=offset;i+1<bytes;i+=2*channels){
      int index=i/(2*channels)+start;
      if(index>=samples.length) return;
      // limit follows the last written index, so writing earlier in time can shrink it.
      if(index<0) continue;
      int value=(buffer.get(base+i)&255)|(buffer.get(base+i+1)<<8);
      if(channels==4&&i+3<bytes) value=(value+((buffer.get(base+i+2)&255)|(buffer.get(base+i+3)<<8)))/2;
      samples[index]=(short)value;
      limit=index+1;
    }
  }

  short[] make(int fromMs,int toMs){
    int origin=(int)((long)fromMs*hz/1000);
    if(samples==null||origin>limit||origin<=0) return null;
    origin--;
    int end=(int)((long)toMs*hz/1000);
    int length=Math.min(hz*7/10,Math.min(origin,end));
    // Null unless at least a tenth of a second lies before fromMs; length is capped at 0.7 s and
    // by toMs.
    if(length<hz/10) return null;
    short[] rewind=new short[length];
    for(int i=0;i<length;i++){
      double progress=(double)i/length;
      double index=origin-length*progress*(2-progress);
      int left=(int)index;
      double value=samples[left]+(samples[Math.min(left+1,origin)]-samples[left])*(index-left);
      rewind[i]=(short)(value*Math.min(1,100*progress)*(1-progress*progress));
    }
    return rewind;
  }
}

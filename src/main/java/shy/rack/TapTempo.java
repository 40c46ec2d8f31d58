/*
 * Keeps one series of tap times, restarting from the latest tap after eight intervals.
 */
package shy.rack;

/** Tap tempo calculator.  Returns the tempo in hundredths of BPM from the second tap on, averaged over up to
 *  eight intervals.  A tap under 150 ms after the last is ignored; a pause over 3 s starts a new series. */
final class TapTempo{
  private long first=-1,last;
  private int intervals;

  int tap(long now){
    if(first<0||now-last>3000){
      first=last=now;
      intervals=0;
      return 0;
    }
    if(now-last<150) return 0;
    last=now;
    intervals++;
    // Four intervals over 2000 ms give round(4*6E06/2000) = 12000, that is 120.00 BPM.
    int bpm=(int)Math.round(intervals*6E06/(now-first));
    if(intervals==8){
      first=now;
      intervals=0;
    }
    return bpm;
  }
}

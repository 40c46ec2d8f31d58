/*
 * Models the control's label as a small state machine: toggle opens and closes the panel, press
 * only promotes SHY to LOOP, and restore rebuilds the label from saved panel and loop flags.
 */
package shy.rack;

/** Tri-state visual feedback for the press-to-open SHY DJ control:
 *  LIBRARY (closed), SHY (open) and LOOP (open with the in-cue / out /
 *  re-loop / half / double surface).  Pressing any of IN (CUE), OUT,
 *  RELOOP, 2X, ½ while in the SHY state switches the label to LOOP. */
enum RackDisplay{
  LIBRARY("LIBRARY, open SHYDJ"),
  SHY("SHY, return to library"),
  LOOP("LOOP, return to library");

  final String description;

  RackDisplay(String description){
    this.description=description;
  }

  /** Everything that isn't LIBRARY is "panel-open". */
  boolean open(){
    return this!=LIBRARY;
  }

  /** Toggle the panel.  LIBRARY → SHY (open), SHY/LOOP → LIBRARY. */
  RackDisplay toggle(){
    // Toggling from LOOP goes to LIBRARY and toggling again gives SHY, not LOOP; only restore
    // brings LOOP back directly.
    return open()?LIBRARY:SHY;
  }

  /** Indices of the loop-controller buttons.  These are the only
   *  presses that flip a SHY display into LOOP. */
  static final int IN_CUE=0;
  static final int OUT=1;
  static final int RELOOP_EXIT=9;
  static final int HALF=11;
  static final int DOUBLE=12;

  /** True iff `button` is one of the loop-controller buttons. */
  static boolean isLoopButton(int button){
    // Any other index, including negative ones, is false.
    return button==IN_CUE||button==OUT||button==RELOOP_EXIT||button==HALF||button==DOUBLE;
  }

  /** Returns the label after the user hit `button` in the current display. */
  RackDisplay press(int button){
    // LOOP and LIBRARY ignore every press, so only toggle or restore leaves them.
    if(this==SHY&&isLoopButton(button)) return LOOP;
    return this;
  }

  /** Label for the given state: LIBRARY when the panel is closed,
   *  otherwise LOOP when a loop is saved, else SHY. */
  static RackDisplay restore(boolean panelOpen,boolean loopSaved){
    if(!panelOpen) return LIBRARY;
    return loopSaved?LOOP:SHY;
  }
}

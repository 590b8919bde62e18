/**
 * Paces the game loop: refresh returns once the frame has lasted FRAME_MILLIS plus the delay, and
 * while the game is inactive it holds the loop, as Latch.awaitReady(0) does, until setActive(true).
 */
public class DeviceControl {

  public final void setActive(boolean a) {
    active.setReady(a);
  } // setActive


  public final void refresh(int delay) {
    long rest = frameStart + FRAME_MILLIS + delay - System.currentTimeMillis();
    if (rest > 0) {
      try {
        Thread.sleep(rest);
      } catch (InterruptedException ie) {}
    }
    active.awaitReady(0);
    frameStart = System.currentTimeMillis();
  } // refresh


  public static final int FRAME_MILLIS = 50;

  public final Latch active;
  public long frameStart = 0;

  public DeviceControl(GroundPounder midlet) {
    active = new Latch(midlet);
    active.setReady(true);
  } // constructor

} // DeviceControl

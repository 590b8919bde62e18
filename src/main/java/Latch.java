/**
 * Lets one thread block until another calls setReady(true). setReady stores the flag and wakes a
 * waiter; awaitReady returns at once while ready is true, otherwise it repeats timed waits, where
 * 0 means no timeout, until the flag is set.
 */
public class Latch {

  public final synchronized void setReady(boolean r) {
    ready = r;
    notify();
  } // setReady


  public final synchronized boolean awaitReady(int delay) {
    if (ready) return ready;
    do {
      try {
        wait(delay);
      } catch (InterruptedException ie) {}
    } while (!ready);
    return ready;
  } // awaitReady


  public boolean ready = false;

  public Latch(GroundPounder midlet) {} // constructor

} // Latch

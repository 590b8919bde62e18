import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GroundPounder in MicroEmulator as the host does (in-memory RMS), once per test JVM.
 */
public class Host {

  public static GroundPounder start() throws Exception {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GroundPounder"});
    for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof GroundPounder); i++) Thread.sleep(50);
    GroundPounder midlet = (GroundPounder) MIDletBridge.getCurrentMIDlet();
    waitFor(midlet, 3);
    return midlet;
  }

  /** Waits up to twenty seconds for the MIDlet to reach the screen state. */
  public static void waitFor(GroundPounder midlet, int state) throws InterruptedException {
    for (int i = 0; i < 400 && midlet.state != state; i++) Thread.sleep(50);
    assertEquals(state, midlet.state);
  }

  /** Waits up to five seconds for the host to show the displayable; setCurrent takes effect later. */
  public static void assertShown(GroundPounder midlet, Displayable d) throws InterruptedException {
    for (int i = 0; i < 100 && midlet.display.getCurrent() != d; i++) Thread.sleep(50);
    assertSame(d, midlet.display.getCurrent());
  }

  public static void select(GroundPounder midlet, int line) {
    midlet.mainMenu.selectedLine = line;
    midlet.commandAction(midlet.startCommand, midlet.mainMenu);
  }

}

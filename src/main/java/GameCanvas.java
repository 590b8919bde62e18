import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The play field. Keys set the bits of screen.keyState while held: 1 left, 2 right, 4 up,
 * 8 down, 0x1000000 fire and 0x2000000 grenade.
 */
public class GameCanvas extends Canvas {

  public GameCanvas(GroundPounder midlet) {
    this.midlet = midlet;
    screen = new GameScreen(midlet);
    screen.canvas = this;
  } // constructor


  public final void paint(Graphics g) {
    // The game draws 120x160; the rest of a larger screen stays white.
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());
    screen.paint(g);
  } // paint


  /**
   * Ends the game thread, releasing it if the loop is held.
   */
  public final void deactivate() {
    screen.stopped = true;
    midlet.deviceControl.setActive(true);
  } // deactivate


  public final void keyPressed(int key) {
    // On the Mission Completed page any key starts the next mission's banner.
    if (screen.phase <= -500) {
      screen.phase = -128;
      removeCommand(midlet.menuCommand);
      midlet.deviceControl.setActive(true);
    }
    screen.keyState |= keyBits(key);
  } // keyPressed


  public final void keyReleased(int key) {
    screen.keyState &= ~keyBits(key);
  } // keyReleased


  public final int keyBits(int key) {
    switch (key) {
      case KEY_NUM1: return 5;
      case KEY_NUM2: return 4;
      case KEY_NUM3: return 6;
      case KEY_NUM4: return 1;
      case KEY_NUM6: return 2;
      case KEY_NUM7: return 9;
      case KEY_NUM8: return 8;
      case KEY_NUM9: return 10;
      case KEY_NUM5:
      case KEY_POUND: return 0x1000000;
      case KEY_STAR: return 0x2000000;
    }
    switch (getGameAction(key)) {
      case UP: return 4;
      case DOWN: return 8;
      case LEFT: return 1;
      case RIGHT: return 2;
      case FIRE: return 0x1000000;
    }
    return 0;
  } // keyBits


  public final GroundPounder midlet;
  public final GameScreen screen;

} // GameCanvas

/**
 * Extends GameObject with a velocity: each update adds dx and dy to the position and counts a
 * tick, and revertMove takes back the last step's move but not its tick.
 */
public class MovingObject extends GameObject {

  public MovingObject(GameScreen w, int t, int xx, int yy, int ww, int hh) {
    super(w, t, xx, yy, ww, hh);
    dx = 0;
    dy = 0;
    ticks = 0;
  } // constructor


  public void update() {
    x += dx;
    y += dy;
    ticks++;
  } // update


  public final void revertMove() {
    x -= dx;
    y -= dy;
  } // revertMove


  public int dx;
  public int dy;
  public int ticks;

} // MovingObject

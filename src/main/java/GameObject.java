/*
 * Models a rectangle in world space whose x is its left edge and y its top edge, spanning y -
 * height up to y. It can be tested for overlap with another object and drawn as one column of the
 * world's background image, chosen by the low seven bits of type.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject {

  /**
   * Strict comparisons mean boxes that only share an edge do not overlap, and an object never
   * overlaps itself.
   */
  public final boolean overlaps(GameObject object) {
    return (object != this
      && x + width > object.x
      && x < object.x + object.width
      && y - height < object.y
      && y > object.y - object.height);
  } // overlaps


  /**
   * Column k = type & 0x7f spans columnOffsets[k] to columnOffsets[k+1]; clipRect narrows the
   * current clip to that width by 32 rows, and the image is shifted left so that column lands at
   * x. The clip stays narrowed, so callers reset it afterwards.
   */
  public void draw(Graphics g) {
    g.clipRect(x, world.camera.y + world.camera.drawOffset - y, GameScreen.columnOffsets[1 + (type & 0x7f)] - GameScreen.columnOffsets[type & 0x7f], 32);
    g.drawImage(world.backImage, x - GameScreen.columnOffsets[type & 0x7f], world.camera.y + world.camera.drawOffset - y, Graphics.TOP | Graphics.LEFT);
  } // draw


  public final GameScreen world;

  public int x;
  public int y;
  public int width;
  public int height;
  public int type;
  public int towerIndex; 
  public int flags;
  public int unitIndex;

  public GameObject(GameScreen w, int t, int xx, int yy, int ww, int hh) {
    world = w;
    type = t;
    flags = 0;
    x = xx;
    y = yy;
    width = ww;
    height = hh;
    towerIndex = 0;
    unitIndex = 0;
  } // constructor

} // GameObject

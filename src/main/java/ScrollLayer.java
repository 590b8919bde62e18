/*
 * Keeps a 120 by 120 image of the background and towers for a band of world rows and uses it as a
 * ring buffer, with clipOffset as the buffer row shown at the top. redraw fills the whole buffer
 * for a new y, and scroll moves y and repaints only the strip that came into view. draw copies the
 * buffer in two pieces so the wrap does not show.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollLayer extends GameObject {

  public ScrollLayer(GameScreen w, int t, int xx, int yy, int ww, int hh) {
    super(w, t, xx, yy, ww, hh);
    buffer = Image.createImage(120, 120);
  } // constructor


  public final void redraw(int y) {
    Graphics g = buffer.getGraphics();

    bottomEdge = y;
    // The band covers 120 world rows, y - 119 through y.
    topEdge = y - 120 + 1;
    this.y = y;
    clipOffset = 0;

    // Draw the background
    for (int i = 0; i < 120; i += 30) {
      g.drawImage(world.lineImages[world.startColumn], 0, i, Graphics.TOP | Graphics.LEFT);
    }

    // Draw the towers
    if (world.collidesWithTower(this)) {
      drawOffset = clipOffset;
      // Walks towers downward from towerIndex, stopping at the first one whose top is below the
      // band, and draws each whose span reaches into it.
      for (int i = towerIndex; i >= 0; i--) {
        if (topEdge > world.towers[i].y) break;
        if (world.towers[i].y - world.towers[i].height <= bottomEdge) {
          world.towers[i].draw(g);
          // GameObject.draw narrows the clip, so it is reset before the next tower.
          g.setClip(0, 0, 120, 120);
        }
      }
    }
  } // redraw


  public final void scroll(int delta) {
    y += delta;

    if (delta > 0) {
      // Scrolling up moves the top of the ring back, wrapping from 0 to 120 - delta; e.g.
      // clipOffset 0 and delta 3 give 117, and the newly exposed world rows y - 3 through y are
      // drawn there.
      if (clipOffset > 0) clipOffset -= delta;
      else clipOffset = 120 - delta;
      bottomEdge = y;
      topEdge = y - delta;
      redrawStrip(delta);
    } else if (delta < 0) {
      bottomEdge = y - height - delta + 1;
      topEdge = y - height;
      redrawStrip(delta);
      // Scrolling down draws the strip at the old offset, then advances it, wrapping to 0 past the
      // end.
      if (clipOffset < 120 + delta) clipOffset -= delta; 
      else clipOffset = 0;
    }
  } // scroll


  /**
   * Scrolls 3 rows toward delta per call and returns true once fewer than 3 rows remain; e.g.
   * delta 7 scrolls 3 and returns false, then delta 4 scrolls 3 and returns true. Deltas from -2
   * to 2 do not scroll.
   */
  public final boolean tryScroll(int delta) {
    if (delta >= 3) {
      scroll(3);
      if (delta - 3 < 3) return true; 
    } else if (delta <= -3) {
      scroll(-3);
      if (delta + 3 > -3) return true;
    } else {
      return true;
    }

    return false;
  } // tryScroll()


  public final void redrawStrip(int delta) {
    Graphics g = buffer.getGraphics();

    // Draw the background
    g.setClip(0, clipOffset, 120, Math.abs(delta));
    // The tile is placed on the 30-row boundary at or above clipOffset so the strip matches the
    // rest; e.g. clipOffset 117 puts it at 90.
    g.drawImage(world.lineImages[world.startColumn], 0, clipOffset - (clipOffset % 30), Graphics.TOP | Graphics.LEFT);

    // Draw the towers
    if (world.collidesWithTower(this)) {
      drawOffset = (delta < 0 ? clipOffset - (120 + delta) : clipOffset);
      for (int i = towerIndex; i >= 0; i--) {
        if (topEdge > world.towers[i].y) break;
        if (world.towers[i].y - world.towers[i].height <= bottomEdge) {
          world.towers[i].draw(g);
          // Restores the strip clip that tower drawing narrowed.
          g.setClip(0, clipOffset, 120, Math.abs(delta));
        }
      }
    }

    g.setClip(0, 0, 120, 120);
  } // redrawStrip


  public final void draw(Graphics g) {
    // Buffer rows from clipOffset down go to the top; e.g. with clipOffset 30, rows 30 to 119 land
    // at 0 to 89, then rows 0 to 29 are drawn below them at 90 to 119.
    g.drawImage(buffer, 0, -clipOffset, Graphics.TOP | Graphics.LEFT);
    if (clipOffset != 0) {
      g.clipRect(0, 120 - clipOffset, 120, clipOffset);
      g.drawImage(buffer, 0, 120 - clipOffset, Graphics.TOP | Graphics.LEFT);
    }
  } // draw


  public Image buffer;

  public int clipOffset;
  public int drawOffset;
  public int bottomEdge;
  public int topEdge;

} // ScrollLayer

import javax.microedition.lcdui.Graphics;

/**
 * A bullet (type bit 1 clear) or a grenade (set), fired by the player (type bit 0x4000) or by an
 * enemy. flags 255 ends it.
 */
public class Shot extends MovingObject {

  public Shot(GameScreen w, int t, int xx, int yy, int ddx, int ddy) {
    super(w, t, xx, yy, ((t & 1) != 0 ? 5 : 2), ((t & 1) != 0 ? 5 : 2));
    dx = ddx;
    dy = ddy;
  } // constructor


  public void update() {
    super.update();
    if ((type & 1) != 0) {
      if (ticks >= 12) burst();
    } else if (ticks > 30 || x < 0 || x > 120 || y > world.camera.y || y < world.camera.y - 120
      || world.collidesWithTower(this)) {
      flags = 255;
    } else {
      Unit u = ((type & 0x4000) != 0 ? world.findUnitHit(this) : world.player);
      if (u != null && (u.typeFlags & 0x400) != 0 && u.overlaps(this)) {
        flags = 255;
        u.hit(5);
      }
    }
  } // update


  /**
   * Damages every live unit of the other side within 16 pixels of the grenade.
   */
  public final void burst() {
    flags = 255;
    world.shake = 3;
    x -= 16;
    y += 16;
    width = height = 37;
    if ((type & 0x4000) == 0) {
      if ((world.player.typeFlags & 0x400) != 0 && world.player.overlaps(this)) world.player.hit(20);
      return;
    }
    // Stops once the last target's fall has opened the next mission.
    for (int i = 0; i < world.unitCount && world.phase == 0; i++) {
      if ((world.units[i].typeFlags & 0x400) != 0 && world.units[i].overlaps(this)) world.units[i].hit(20);
    }
  } // burst


  public void draw(Graphics g) {
    if ((type & 1) != 0) {
      g.drawImage(world.grenadeImage, x, world.camera.y - y, Graphics.TOP | Graphics.LEFT);
    } else {
      g.setColor(0xffff00);
      g.fillRect(x, world.camera.y - y, 2, 2);
    }
  } // draw

} // Shot

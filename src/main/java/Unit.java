import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player (typeFlags 0x4000) or an enemy of a level (0x1000), its kind in the low 7 bits and
 * 0x400 while it is alive and can be hit. Frames are GameScreen.directionFrame's: 0-7 facing,
 * 24-27 attacking, 28 dead, each a width x height cell along the unit's row of its image.
 */
public class Unit extends MovingObject {

  public Unit(GameScreen w, int t, int xx, int yy, int ww, int hh, int mh) {
    super(w, t, xx, yy, ww, hh);
    typeFlags = t;
    maxHealth = mh;
    homeX = xx;
    homeY = yy;
    reset();
  } // constructor


  public final void reset() {
    x = homeX;
    y = homeY;
    health = maxHealth;
    heading = 4;
    frame = 0;
    timer = 0;
  } // reset


  public void update() {
    if ((typeFlags & 0x400) == 0) {
      // Bodies and wrecks lie a while, then go.
      if ((typeFlags & 0x1000) != 0 && --timer < 0) flags = 255;
      return;
    }
    if (timer > 0) timer--;
    int kind = typeFlags & 127;
    int act;

    if ((typeFlags & 0x4000) != 0) {
      act = controlState;
      if ((act & 15) != 0) heading = act & 15;
      if ((act & 0x1000000) != 0 && timer == 0) {
        fire(0, heading);
        timer = 4;
      }
      // One grenade a press
      if ((act & 0x2000000) != 0 && (held & 0x2000000) == 0 && grenades > 0) {
        grenades--;
        world.hudDirty = true;
        fire(1, heading);
      }
      held = act;
      walk(act, 2);
    } else {
      // Enemies sleep until the player comes within range.
      act = GameScreen.directionFlags(x, y, world.player.x, world.player.y, 0);
      if (act == 0) return;
      heading = act;
      if (timer == 0 && kind != 2) {
        // Bombardiers and the tank throw grenades, the others shoot.
        fire((kind == 1 || kind == 31) ? 1 : 0, act);
        timer = 60;
        act |= 0x1000000;
      }
      if (kind == 29) {
        // The jeep drives across and turns back where it is stopped.
        if (!walk(dx < 0 ? 1 : 2, 1)) dx = -dx;
      } else if (kind != 35 && (world.frameCount & 1) == 0) {
        walk((kind == 31 ? act & 3 : act), 1);
      }
    }
    frame = GameScreen.directionFrame(heading | (act & 0x3000000), 0);
  } // update


  /**
   * One step along the direction flags; a step into scenery, a unit, the player or out of bounds
   * is undone. Returns whether it moved.
   */
  public final boolean walk(int d, int speed) {
    dx = along(d, 2, 1, speed);
    dy = along(d, 4, 8, speed);
    super.update();
    if ((typeFlags & 0x4000) == 0 && (typeFlags & 127) == 2 && world.player.overlaps(this)) {
      // A medic gives the player a health pack and leaves.
      world.player.health = Math.min(world.player.health + 10, world.player.maxHealth);
      world.hudDirty = true;
      typeFlags &= ~0x400;
      flags = 255;
    }
    if (x < 0 || x > 120 - width
      || ((typeFlags & 0x4000) != 0 && (y < 40 || y > world.scrollLimit - 80))
      || world.collidesWithTower(this) || world.isOccupied(this)) {
      revertMove();
      return false;
    }
    return true;
  } // walk


  /**
   * The speed along one axis of direction flags d: the plus bit gives speed, the minus bit -speed.
   */
  public static final int along(int d, int plus, int minus, int speed) {
    return ((d & plus) != 0 ? speed : (d & minus) != 0 ? -speed : 0);
  } // along


  public final void fire(int grenade, int d) {
    if (world.shotCount >= 64) return;
    int f = GameScreen.directionFrame(d, 0);
    world.shots[world.shotCount++] = new Shot(world, grenade | (typeFlags & 0x4000), x + GameScreen.hitDx[f], y + GameScreen.hitDy[f], along(d, 2, 1, 3), along(d, 4, 8, 3));
  } // fire


  public final void hit(int damage) {
    health -= damage;
    world.hudDirty = true;
    if (health > 0) return;

    if ((typeFlags & 0x4000) != 0 && lives > 0) {
      lives--;
      health = maxHealth;
      return;
    }
    typeFlags &= ~0x400;
    frame = GameScreen.directionFrame(0x4000000, 0);
    if ((typeFlags & 0x4000) != 0) {
      // Game over: run() shows the banner while phase counts up.
      world.phase = -128;
      return;
    }

    timer = 40;
    world.score += maxHealth >> 1;
    if ((typeFlags & 127) == 1) world.player.grenades++;
    if ((typeFlags & 127) < 29) return;
    // The mission ends with its last target.
    for (int i = 0; i < world.unitCount; i++) {
      if ((world.units[i].typeFlags & 0x400) != 0 && (world.units[i].typeFlags & 127) >= 29) return;
    }
    world.startLevel(world.level + 1, true);
  } // hit


  public void draw(Graphics g) {
    int kind = typeFlags & 127;
    Image image = world.unitImage;
    if ((typeFlags & 0x4000) != 0) image = world.playerImage;
    else if (kind == 29) image = world.jeepImage;
    else if (kind == 31) image = world.tankImage;
    else if (kind == 35) image = world.towerImage;
    int sy = world.camera.y - y;

    g.clipRect(x, sy, width, height);
    g.drawImage(image, x - frame * width, sy - (image == world.unitImage ? kind * height : 0), Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, 120, 120);

    // A target's damage bar
    if (kind >= 29 && (typeFlags & 0x4000) == 0) {
      g.setColor(0x000000);
      g.drawRect(x, sy + height + 1, width - 1, 2);
      g.setColor(0xff0000);
      g.fillRect(x, sy + height + 1, health * width / maxHealth, 3);
    }
  } // draw


  public final boolean save(DataOutputStream dos) {
    try {
      dos.writeInt(typeFlags);
      dos.writeInt(x);
      dos.writeInt(y);
      dos.writeInt(width);
      dos.writeInt(height);
      dos.writeInt(dx);
      dos.writeInt(dy);
      dos.writeInt(ticks);
      dos.writeInt(flags);
      dos.writeInt(health);
      dos.writeInt(maxHealth);
      dos.writeInt(lives);
      dos.writeInt(grenades);
      dos.writeInt(heading);
      dos.writeInt(frame);
      dos.writeInt(timer);
      dos.writeInt(held);
    } catch (IOException ioe) {
      return false;
    }
    return true;
  } // save


  public final boolean load(DataInputStream dis) {
    try {
      typeFlags = dis.readInt();
      x = dis.readInt();
      y = dis.readInt();
      width = dis.readInt();
      height = dis.readInt();
      dx = dis.readInt();
      dy = dis.readInt();
      ticks = dis.readInt();
      flags = dis.readInt();
      health = dis.readInt();
      maxHealth = dis.readInt();
      lives = dis.readInt();
      grenades = dis.readInt();
      heading = dis.readInt();
      frame = dis.readInt();
      timer = dis.readInt();
      held = dis.readInt();
    } catch (IOException ioe) {
      return false;
    }
    return true;
  } // load


  public int typeFlags;
  public int lives;
  public int grenades;
  public int health;
  public int maxHealth;
  public int controlState;

  public final int homeX;
  public final int homeY;
  public int heading;
  public int frame;
  public int timer;
  public int held;

} // Unit

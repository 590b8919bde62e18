/*
 * Plays the fighting one frame at a time by calling GameScreen.update directly, while keys go
 * through the real GameCanvas so keyBits sets the same keyState bits play uses. Every test shares
 * one MIDlet, started once in MicroEmulator through Host, with its single screen and player, and
 * emptyMission and releaseKeys reset that state around each test. Tests that reach the game-over
 * or name-entry pages hand over to the game thread with play() and wait for the MIDlet's state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fighting, frame by frame through GameScreen.update as the game loop calls it, with the keys
 * of the game canvas.
 */
public class GameplayTest {

  static GroundPounder m;
  static GameScreen screen;
  static Unit player;

  @BeforeClass
  public static void start() throws Exception {
    m = Host.start();
    screen = m.gameCanvas.screen;
    player = screen.player;
    // As for a player who has reached the fifth mission: the game thread opens on no help.
    screen.startMode = 0;
  }

  /** Mission 1 in play, emptied of its units and scenery. */
  @Before
  public void emptyMission() {
    // restartGame puts mission 1 back, phase 0 skips its banners, and the zero counts drop its
    // units and towers so each test places only its own.
    screen.restartGame();
    screen.phase = 0;
    screen.unitCount = 0;
    screen.towerCount = 0;
  }

  @After
  public void releaseKeys() {
    screen.keyState = 0;
    m.deviceControl.setActive(true);
  }

  Unit enemy(int kind, int x, int y, int size) {
    // 0x1000 marks an enemy and 0x400 a live one that can be hit; it is appended after the units
    // already placed.
    Unit u = new Unit(screen, kind | 0x1000 | 0x400, x, y, size, size, GameScreen.unitRadius(kind));
    screen.units[screen.unitCount++] = u;
    return u;
  }

  void frames(int n) {
    for (int i = 0; i < n; i++) screen.update();
  }

  @Test
  public void playerWalksUntilASceneryBlockStopsHim() {
    // KEY_NUM2 sets bit 4, which walk turns into 2 more y a frame, so 10 frames add 20; by y 80
    // each step into the 20x20 block at y 100 is undone.
    screen.towers[screen.towerCount++] = new GameObject(screen, 0x200, 49, 100, 20, 20);
    m.gameCanvas.keyPressed(Canvas.KEY_NUM2);
    frames(10);
    assertEquals(60, player.y);
    frames(30);
    assertEquals(80, player.y);
    assertEquals(49, player.x);
    m.gameCanvas.keyReleased(Canvas.KEY_NUM2);
    // Bit 1 walks left 2 a frame: 49 reaches 1 after 24 frames, and the step to -1 is undone since
    // x < 0.
    m.gameCanvas.keyPressed(Canvas.KEY_NUM4);
    frames(30);
    assertEquals(1, player.x);
  }

  @Test
  public void bulletsKillAGunnerWhoScores() {
    Unit gunner = enemy(0, 49, 100, 15);
    // Fire repeats while held: timer 4 lets a bullet out every fourth frame, each taking 5 health.
    m.gameCanvas.keyPressed(Canvas.KEY_NUM5);
    frames(20);
    assertTrue(gunner.health < gunner.maxHealth);
    frames(50);
    assertEquals(0, gunner.typeFlags & 0x400);
    assertEquals(28, gunner.frame);
    // hit adds maxHealth >> 1, so 10 points mean a gunner of 20 health, four bullets.
    assertEquals(10, screen.score);
    // The body goes a little later.
    frames(45);
    // Death sets timer 40; the body's update takes it below zero on the 41st frame and sets flags
    // 255, so after 45 frames it is gone.
    assertEquals(0, screen.unitCount);
    // The view still draws with no unit left.
    m.state = 0;
    screen.paint(Image.createImage(120, 160).getGraphics());
    m.state = 3;
  }

  @Test
  public void aGrenadeBurstsOnEnemiesWithinReachOnly() {
    Unit near = enemy(0, 50, 90, 15);
    Unit far = enemy(0, 100, 90, 15);
    // The grenade bursts once its ticks reach 12, so 12 frames pass with no shake and the 13th
    // sets 3.
    m.gameCanvas.keyPressed(Canvas.KEY_STAR);
    for (int i = 0; i < 12; i++) {
      frames(1);
      assertEquals(0, screen.shake);
    }
    screen.update();
    assertEquals(3, screen.shake);
    // The burst widens the shot to a 37-pixel box reaching 16 pixels out, taking in the enemy at x
    // 50 but not the one at x 100.
    assertEquals(0, near.typeFlags & 0x400);
    assertEquals(far.maxHealth, far.health);
    // One grenade a press
    frames(20);
    // The star key stays held, but held keeps its bit, so only one grenade leaves.
    assertEquals(2, player.grenades);
    // A Bombardier's fall gives one back.
    Unit bombardier = enemy(1, 20, 200, 15);
    bombardier.hit(bombardier.health);
    assertEquals(3, player.grenades);
  }

  @Test
  public void aMedicHealsThePlayerAndLeaves() {
    player.health = 50;
    // A medic never fires; touching the player adds 10 health, capped at maxHealth, and removes
    // the medic.
    enemy(2, 49, 70, 15);
    frames(40);
    assertEquals(60, player.health);
    assertEquals(0, screen.unitCount);
    player.health = 95;
    enemy(2, 49, 70, 15);
    frames(40);
    assertEquals(100, player.health);
  }

  @Test
  public void theLastTargetsFallOpensTheNextMission() {
    Unit towerA = enemy(35, 40, 100, 24);
    Unit towerB = enemy(35, 90, 100, 24);
    towerA.health = 5;
    m.gameCanvas.keyPressed(Canvas.KEY_NUM5);
    frames(20);
    assertEquals(0, towerA.typeFlags & 0x400);
    assertEquals(1, screen.level);
    towerB.hit(towerB.health);
    assertEquals(2, screen.level);
    assertEquals(-512, screen.phase);
    // Each tower gives maxHealth >> 1, 50; the other 100 come with the startLevel that ends hit.
    assertEquals(50 + 50 + 100, screen.score);
    assertEquals(4, player.lives);
    assertFalse(m.deviceControl.active.ready);
    // A key on the Mission Completed page starts the banner of the next mission.
    m.gameCanvas.keyPressed(Canvas.KEY_NUM2);
    assertEquals(-128, screen.phase);
    assertTrue(m.deviceControl.active.ready);
  }

  @Test
  public void theFifthMissionsTargetsWinTheGame() throws Exception {
    // Mission 5 is emptied, so the tank, kind 31, is its only target and its death moves to
    // mission 6 with the banner phase -128.
    screen.startLevel(5, false);
    screen.phase = 0;
    screen.unitCount = 0;
    enemy(31, 40, 100, 30).hit(1000);
    assertEquals(6, screen.level);
    assertEquals(-128, screen.phase);
    // The game thread takes over and reaches the name entry, state 11; Menu then returns to the
    // menu without inserting the score.
    m.play();
    // The tank's 75 points rank.
    Host.waitFor(m, 11);
    assertEquals(6, m.highScores.level);
    m.commandAction(m.menuCommand, m.nameEntryForm);
  }

  @Test
  public void theLastLifeLostLeadsToTheGameOverPage() throws Exception {
    player.lives = 1;
    player.hit(player.health);
    assertEquals(0, player.lives);
    assertEquals(player.maxHealth, player.health);
    // The gunner fires at once, its timer starting at 0, and one 5-point bullet ends the 5 health
    // left.
    enemy(0, 49, 100, 15);
    player.health = 5;
    frames(20);
    assertEquals(0, player.typeFlags & 0x400);
    assertTrue(screen.phase < -110);
    m.play();
    Host.waitFor(m, 12);
    Host.assertShown(m, m.resultForm);
    m.commandAction(m.okCommand, m.resultForm);
    assertEquals(3, m.state);
  }

  @Test
  public void aSavedGameLoadsIntoTheSameState() throws Exception {
    screen.restartGame();
    screen.phase = 0;
    m.gameCanvas.keyPressed(Canvas.KEY_NUM3);
    frames(60);
    screen.score = 77;
    // The bytes are taken before saveGame; 40 more frames change the state and loadGame must bring
    // it back byte for byte.
    byte[] saved = state();
    assertTrue(screen.saveGame());
    frames(40);
    assertTrue(screen.loadGame());
    assertArrayEquals(saved, state());
    assertEquals(77, screen.score);
  }

  byte[] state() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    player.save(out);
    for (int i = 0; i < screen.unitCount; i++) screen.units[i].save(out);
    return bytes.toByteArray();
  }

  @Test
  public void theLevelFileHoldsFiveMissionsWithTheirTargets() {
    int[] targets = {29, 35, 31, 29, 31};
    for (int level = 1; level <= 5; level++) {
      screen.startLevel(level, false);
      assertTrue(screen.unitCount > 3);
      assertTrue(screen.towerCount > 3);
      boolean found = false;
      // Units and towers must come sorted by y, and scrollLimit sits 32 past the last unit; the
      // search starts at index 1, so a target at index 0 alone would not count.
      for (int i = 1; i < screen.unitCount; i++) {
        assertTrue(screen.units[i - 1].y <= screen.units[i].y);
        found |= (screen.units[i].typeFlags & 127) == targets[level - 1];
      }
      for (int i = 1; i < screen.towerCount; i++) assertTrue(screen.towers[i - 1].y <= screen.towers[i].y);
      assertTrue(found);
      assertEquals(screen.units[screen.unitCount - 1].y + 32, screen.scrollLimit);
    }
  }

  @Test
  public void theLevelFileLoadsWholeFromAStreamThatGivesOneByteARead() throws Exception {
    // Defines each class whose name has no dot itself, so GameScreen and the game classes it uses
    // come from here while library classes go to the parent; its resources arrive through a stream
    // whose array reads return at most one byte.
    ClassLoader trickle = new ClassLoader(GameplayTest.class.getClassLoader()) {
      protected synchronized Class loadClass(String name, boolean resolve)
          throws ClassNotFoundException {
        // The game's own classes load here, so GameScreen reads its level through this loader.
        if (name.indexOf('.') >= 0) return super.loadClass(name, resolve);
        Class c = findLoadedClass(name);
        if (c != null) return c;
        try {
          InputStream in = getParent().getResourceAsStream(name + ".class");
          byte[] b = new byte[in.available()];
          new DataInputStream(in).readFully(b);
          return defineClass(name, b, 0, b.length);
        } catch (IOException e) {
          throw new ClassNotFoundException(name, e);
        }
      }
      public InputStream getResourceAsStream(String name) {
        return new FilterInputStream(getParent().getResourceAsStream(name)) {
          public int read(byte[] b, int off, int len) throws IOException {
            return super.read(b, off, Math.min(len, 1));
          }
        };
      }
    };
    Class c = trickle.loadClass("GameScreen");
    Object loaded = c.getConstructors()[0].newInstance(new Object[] {null});
    assertArrayEquals(screen.levelData, (byte[]) c.getField("levelData").get(loaded));
  }

  @Test
  public void unitSearchesSkipTheDeadAndDirectionsNeedRange() {
    Unit gunner = enemy(0, 49, 60, 15);
    Shot bullet = new Shot(screen, 0x4000, 55, 55, 0, 3);
    assertSame(gunner, screen.findUnitHit(bullet));
    gunner.typeFlags &= ~0x400;
    assertNull(screen.findUnitHit(bullet));

    // directionFlags gives 0 at a distance of 100 but 8, toward lower y, at 80; (30, 20) from the
    // origin gives up 4 and right 2. With the fire bit, directionFrame picks attacking frames 24
    // to 27, plus 2 for down.
    assertEquals(0, GameScreen.directionFlags(0, 100, 0, 0, 0));
    assertEquals(8, GameScreen.directionFlags(0, 80, 0, 0, 0));
    assertEquals(4 | 2, GameScreen.directionFlags(0, 0, 30, 20, 0));
    assertEquals(0, GameScreen.directionFrame(4, 0));
    assertEquals(24 + 2, GameScreen.directionFrame(8 | 0x1000000, 0));
  }

}

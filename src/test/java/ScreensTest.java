/*
 * Drives the MIDlet's screens through commandAction as the host would, from the main menu Host
 * leaves it on. Every test first sends Menu and waits for the game thread to end, so each starts
 * at state 3. The game thread runs at real pace, 50 ms a frame, so tests sleep and check phase
 * within ranges, and display changes are polled with assertShown because setCurrent takes effect
 * later.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MIDlet's screens, from its start in the host.
 */
public class ScreensTest {

  static GroundPounder m;
  static GameScreen screen;

  @BeforeClass
  public static void start() throws Exception {
    m = Host.start();
    screen = m.gameCanvas.screen;
  }

  @Before
  public void backToMenu() throws Exception {
    // Menu falls to the final branch of commandAction from any state but loading: deactivate stops
    // the screen and releases a held loop so the thread can end.
    m.commandAction(m.menuCommand, m.gameCanvas);
    if (m.gameThread != null) m.gameThread.join(2000);
    assertEquals(3, m.state);
  }

  @Test
  public void startLoadsEverythingAndOpensTheMenu() throws Exception {
    assertTrue(screen.wasLoaded);
    assertFalse(m.highScores.storeFailed);
    Host.assertShown(m, m.mainMenu);
    // No mission reached yet, so new games open on the help.
    assertEquals(3, screen.startMode);
  }

  @Test
  public void menuItemsOpenTheirPagesAndBackReturns() throws Exception {
    // Flags set here show that opening the table clears them.
    m.highScores.statusFlags = 0x23;
    Host.select(m, 2);
    Host.assertShown(m, m.highScores);
    assertEquals(0, m.highScores.statusFlags);
    m.commandAction(m.backCommand, m.highScores);

    Host.select(m, 4);
    Host.assertShown(m, m.aboutScreen);
    m.commandAction(m.backCommand, m.aboutScreen);
    Host.assertShown(m, m.mainMenu);
  }

  @Test
  public void newGameRunsTheMissionBannerThenPlay() throws Exception {
    Host.select(m, 0);
    assertEquals(0, m.state);
    Host.assertShown(m, m.gameCanvas);
    assertEquals(1, screen.level);
    assertTrue(screen.showHelp);
    // The banners count a frame each 50 ms.
    int phase = screen.phase;
    // 300 ms is about six 50 ms frames, so phase must grow, but by fewer than 12.
    Thread.sleep(300);
    assertTrue(screen.phase > phase);
    assertTrue(screen.phase < phase + 12);
    assertTrue(m.gameThread.isAlive());
  }

  @Test
  public void pauseHoldsTheLoopAndBackResumesIt() throws Exception {
    Host.select(m, 0);
    Thread.sleep(200);
    m.commandAction(m.pauseCommand, m.gameCanvas);
    Host.assertShown(m, m.helpScreen);
    // Pause holds the loop in refresh; the wait lets a frame already under way finish before phase
    // is sampled.
    Thread.sleep(100);
    int phase = screen.phase;
    Thread.sleep(300);
    assertEquals(phase, screen.phase);
    m.commandAction(m.backCommand, m.helpScreen);
    Host.assertShown(m, m.gameCanvas);
    Thread.sleep(300);
    assertTrue(screen.phase > phase);
  }

  @Test
  public void quitSavesAndLoadGameRestoresTheGame() throws Exception {
    Host.select(m, 1);
    assertEquals(6, m.state);
    Host.assertShown(m, m.noSaveForm);
    // With no save, loadGame fails and Load Game shows the notice, state 6.
    m.commandAction(m.backCommand, m.noSaveForm);

    Host.select(m, 0);
    screen.score = 42;
    m.commandAction(m.quitCommand, m.gameCanvas);
    Host.assertShown(m, m.confirmForm);
    m.commandAction(m.okCommand, m.confirmForm);
    Host.assertShown(m, m.savedForm);
    // Back on the saved page stops the game thread through deactivate.
    m.commandAction(m.backCommand, m.savedForm);
    m.gameThread.join(2000);
    assertFalse(m.gameThread.isAlive());

    screen.score = 0;
    // Phase -512 shows that loadGame plus the menu code set the phase anew: -256, help first,
    // since startMode is above 0.
    screen.phase = -512;
    Host.select(m, 1);
    assertEquals(0, m.state);
    assertEquals(42, screen.score);
    // Opens on the help and the Mission banner, not on the Mission Completed page
    assertEquals(-256, screen.phase);
    assertTrue(screen.showHelp);
    assertTrue(m.gameThread.isAlive());
  }

  @Test
  public void gameOverTakesTheNameIntoTheBlinkingTable() throws Exception {
    int top = loseWithTheTopScore();
    Host.assertShown(m, m.nameEntryForm);
    assertEquals(17, m.highScores.statusFlags);
    screen.nameField.setString("Ace");
    m.commandAction(m.okCommand, m.nameEntryForm);
    Host.assertShown(m, m.highScores);
    // The name is kept as six characters, padded with spaces.
    assertEquals("Ace   ", String.valueOf(m.highScores.names[0]));
    assertEquals(top, m.highScores.scores[0]);
    // The title blinks through the game thread, then shows the plain table.
    boolean grey = false;
    // Polls every 10 ms, up to 2 s, for the title's blink bit while the thread runs with
    // transition -1.
    for (int i = 0; i < 200 && !grey; i++) {
      grey = (m.highScores.statusFlags & 0x20) != 0;
      Thread.sleep(10);
    }
    assertTrue(grey);
    m.gameThread.join(5000);
    assertEquals(0, m.highScores.statusFlags);
  }

  @Test
  public void leavingDuringTheNameEntryKeepsTheScore() throws Exception {
    int top = loseWithTheTopScore();
    // destroyApp in state 11 saves the score with no OK from the name entry.
    m.destroyApp(true);
    assertEquals(top, m.highScores.scores[0]);
  }

  /** A new game lost with a score above the table's first, up to the name entry. */
  int loseWithTheTopScore() throws Exception {
    Host.select(m, 0);
    int top = m.highScores.scores[0] + 1;
    screen.score = top;
    screen.player.lives = 0;
    screen.player.hit(screen.player.health);
    Host.waitFor(m, 11);
    return top;
  }

  @Test
  public void creditsScrollBackToTheMenu() throws Exception {
    Host.select(m, 3);
    Host.assertShown(m, m.gameCanvas);
    m.gameCanvas.keyPressed(Canvas.KEY_NUM8);
    int t = screen.transition;
    // Held down, the credits gain more than 20 in about six frames; 5000 runs them past their end,
    // back to the menu.
    Thread.sleep(300);
    assertTrue(screen.transition > t + 20);
    screen.transition = 5000;
    Host.waitFor(m, 3);
    m.gameCanvas.keyReleased(Canvas.KEY_NUM8);
    assertEquals(0, screen.transition);
    Host.assertShown(m, m.mainMenu);
  }

  @Test
  public void scoresRankBelowTiesAndKeepTheirRecord() {
    HighScoresCanvas table = m.highScores;
    // A score equal to the fifth does not rank; one more takes index 4, and a tie with the second
    // goes below it, to index 2.
    assertEquals(-1, table.findRank(table.scores[4]));
    assertEquals(4, table.findRank(table.scores[4] + 1));
    assertEquals(2, table.insertScore("Longname\n", table.scores[1]));
    assertEquals("Longna", String.valueOf(table.names[2]));
    table.level = 3;
    table.saveScores();
    // A new table reads back from the in-memory record store.
    HighScoresCanvas reread = new HighScoresCanvas();
    assertArrayEquals(table.scores, reread.scores);
    assertEquals("Longna", String.valueOf(reread.names[2]));
    assertEquals(3, reread.level);
  }

  @Test
  public void pagesWrapAtTheirWidthAndScrollWithinTheText() {
    PagedTextCanvas page = new PagedTextCanvas("Help", 0, 0, 0, 0, false);
    StringBuffer text = new StringBuffer("a\n\nb");
    for (int i = 0; i < 100; i++) text.append(" word");
    page.setText(text.toString());
    // Lines wrap to width - 8 in the body font; an empty line stays as "".
    assertEquals("a", page.lines[0]);
    assertEquals("", page.lines[1]);
    assertTrue(page.lineCount > page.visibleLineCount);
    for (int i = 2; i < page.lineCount; i++) {
      assertTrue(page.bodyFont.stringWidth(page.lines[i]) <= page.width - 8);
      assertTrue(page.bodyFont.stringWidth(page.lines[i] + " word") > page.width - 8 || i == page.lineCount - 1);
    }
    for (int i = 0; i < page.lineCount * 2; i++) page.keyPressed(page.getKeyCode(Canvas.DOWN));
    // Scrolling stops where the last page fills the view.
    assertEquals(page.lineCount - page.visibleLineCount, page.topLine);

    PagedTextCanvas menu = new PagedTextCanvas("Menu", 0, 0, 0, 0, true);
    menu.visibleLineCount = 3;
    menu.setText("1\n2\n3\n4\n5");
    for (int i = 0; i < 9; i++) menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
    assertEquals(4, menu.selectedLine);
    // The selection stops at the last line, 4, and the top follows it: 4 - 3 + 1 = 2; three
    // presses up bring the top to the selection, 1.
    assertEquals(2, menu.topLine);
    menu.keyPressed(menu.getKeyCode(Canvas.UP));
    menu.keyPressed(menu.getKeyCode(Canvas.UP));
    menu.keyPressed(menu.getKeyCode(Canvas.UP));
    assertEquals(1, menu.selectedLine);
    assertEquals(1, menu.topLine);
  }

}

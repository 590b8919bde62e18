import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. state tells which screen is up: 0 game canvas, 1 splash, 2 help while paused,
 * 3 main menu, 4 high scores, 5 about, 6 no saved game, 7 quit confirmation, 8 after saving,
 * 11 name entry, 12 game over, 13 low memory at start, 100 loading.
 */
public class GroundPounder extends MIDlet implements CommandListener, Runnable {

  public GroundPounder() {
    display = Display.getDisplay(this);
    resultForm.addCommand(okCommand);
    resultForm.setCommandListener(this);
    nameEntryForm.addCommand(okCommand);
    nameEntryForm.setCommandListener(this);
  } // constructor


  public void startApp() {
    if (splash == null) {
      splash = new SplashCanvas(this, this);
      display.setCurrent(splash);
      new Thread(splash).start();
    }
    latch.setReady(true);
  } // startApp


  public void pauseApp() {
    latch.setReady(false);
  } // pauseApp


  public void destroyApp(boolean unconditional) {
    if (gameCanvas != null) {
      gameCanvas.deactivate();
      if (state == 11) gameCanvas.screen.saveHighScore();
    }
  } // destroyApp


  public void commandAction(Command c, Displayable d) {
    if (c == exitCommand) {
      destroyApp(true);
      notifyDestroyed();
      return;
    }
    // Other commands wait until loading is done.
    if (state == 100) return;

    GameScreen screen = gameCanvas.screen;
    if (c == startCommand || c == selectCommand) {
      switch (mainMenu.selectedLine) {
        case 0:
          screen.restartGame();
          play();
          break;
        case 1:
          if (screen.loadGame()) {
            screen.showHelp = screen.startMode > 0;
            screen.phase = (screen.showHelp ? -256 : -100);
            play();
          } else show(6, noSaveForm);
          break;
        case 2:
          highScores.statusFlags = 0;
          show(4, highScores);
          break;
        case 3:
          screen.transition = 1;
          play();
          break;
        case 4:
          show(5, aboutScreen);
          break;
        default:
          commandAction(exitCommand, d);
      }
    } else if (c == pauseCommand) {
      deviceControl.setActive(false);
      show(2, helpScreen);
    } else if (c == quitCommand) {
      deviceControl.setActive(false);
      confirmForm.setTitle("Save the game and quit?");
      show(7, confirmForm);
    } else if (c == okCommand && state == 7) {
      show(8, screen.saveGame() ? savedForm : lowMemoryForm);
    } else if (c == okCommand && state == 11) {
      String name = screen.nameField.getString();
      highScores.insertScore(name.trim().length() > 0 ? name : null, screen.score);
      show(4, highScores);
      // The game thread blinks the table's title, then ends.
      screen.transition = -1;
      play();
    } else if (c == backCommand && (state == 2 || state == 7)) {
      show(0, gameCanvas);
      deviceControl.setActive(true);
    } else if (c == backCommand && state == 13) {
      commandAction(exitCommand, d);
    } else {
      // Menu, Back on the other pages and OK on the game-over page
      gameCanvas.deactivate();
      screen.transition = 0;
      show(3, mainMenu);
    }
  } // commandAction


  public final void show(int s, Displayable d) {
    state = s;
    display.setCurrent(d);
  } // show


  /**
   * Runs the game thread for the game, the credits or the table's blink.
   */
  public final synchronized void play() {
    gameCanvas.removeCommand(menuCommand);
    if (gameCanvas.screen.transition >= 0) show(0, gameCanvas);
    gameCanvas.screen.stopped = false;
    if (!looping) {
      looping = true;
      gameThread = new Thread(this);
      gameThread.start();
    }
  } // play


  /**
   * The game thread. The loop runs again when play() came while it was ending.
   */
  public void run() {
    do {
      gameCanvas.screen.run();
    } while (!loopEnded());
  } // run


  public final synchronized boolean loopEnded() {
    looping = !gameCanvas.screen.stopped;
    return !looping;
  } // loopEnded


  /**
   * Keeps the highest mission reached with the high scores.
   */
  public final void endGame() {
    if (gameCanvas.screen.level > highScores.level) {
      highScores.level = gameCanvas.screen.level;
      highScores.saveScores();
    }
  } // endGame


  public Display display;
  public int state = -1;
  public final Latch latch = new Latch(this);
  public final DeviceControl deviceControl = new DeviceControl(this);
  public HighScoresCanvas highScores;
  public GameCanvas gameCanvas;
  public Thread gameThread;
  public boolean looping = false;
  public SplashCanvas splash;

  public Form confirmForm;
  public Form noticeForm;
  public Form resultForm = new Form("Ground Pounder(TM)");
  public Form nameEntryForm = new Form("Ground Pounder(TM)");
  public Form loadingForm;
  public Form lowMemoryForm;
  public Form noSaveForm;
  public Form savedForm;
  public PagedTextCanvas helpScreen;
  public PagedTextCanvas mainMenu;
  public PagedTextCanvas aboutScreen;

  public Command backCommand = new Command("Back", Command.BACK, 1);
  public Command okCommand = new Command("OK", Command.OK, 1);
  public Command startCommand = new Command("Start", Command.SCREEN, 1);
  public Command continueCommand = new Command("Continue", Command.SCREEN, 1);
  public Command menuCommand = new Command("Menu", Command.SCREEN, 3);
  public Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
  public Command quitCommand = new Command("Quit", Command.SCREEN, 2);
  public Command selectCommand = new Command("Select", Command.SCREEN, 1);
  public Command exitCommand = new Command("Exit", Command.EXIT, 1);

} // GroundPounder

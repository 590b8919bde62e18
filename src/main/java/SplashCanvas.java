/*
 * Shows the intro image as a splash screen and, in run, builds the MIDlet's other screens in order
 * while a loading form with a nine-step gauge is on display. Before each stage run calls
 * midlet.latch.awaitReady, which returns at once while the latch is ready and holds the stage
 * otherwise. Once all are built it waits for the game screen to finish loading. It then shows the
 * splash for two seconds and moves to the main menu, or shows the low-memory form if the score
 * store failed or the game screen was not loaded. midlet.state records which screen is current.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {

  public SplashCanvas(GroundPounder midlet, GroundPounder l) {
    this.midlet = midlet;

    introImage = null;
    listener = l;
    // Up to three attempts to load the image; if all fail introImage stays null and paint shows a
    // blank white screen.
    for (int i = 0; i < 3; i++) {
      if (introImage == null) {
        try {
          introImage = Image.createImage("/intro.png");
        } catch (IOException ioe) {}
      } else break;
    }
  } // constructor
    

  public final void paint(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (introImage != null) g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  } // paint


  /**
   * Meant to run on its own thread, since it blocks on the latch, polls and sleeps while it
   * changes the display.
   */
  public final void run() { 
    Image logoIm = null;
    // Retries loading the logo until it succeeds.
    while (logoIm == null) {
      try {
        logoIm = Image.createImage("/Cybiko.png");
      } catch (IOException ioe) {}
    }

    midlet.loadingForm = new Form(null);

    midlet.loadingForm.append(logoIm);
    // Each screen built here gets the same listener, which handles commands from all of them.
    midlet.loadingForm.setCommandListener(listener);
    midlet.loadingForm.addCommand(midlet.selectCommand);
    midlet.loadingForm.addCommand(midlet.exitCommand);
    // The gauge runs from 0 to 9, one step per stage below.
    Gauge progress = new Gauge(null, false, 9, 0);
    midlet.loadingForm.append(progress);

    midlet.display.setCurrent(midlet.loadingForm);

    // State 100 stays set while loading, until the splash or the low-memory screen replaces it.
    midlet.state = 100;
    // Returns at once if the latch is ready; otherwise blocks until setReady wakes it. The same
    // check sits between every stage.
    midlet.latch.awaitReady(0);

    progress.setValue(1);

    midlet.confirmForm = new Form(null);
    midlet.confirmForm.addCommand(midlet.backCommand);
    midlet.confirmForm.addCommand(midlet.okCommand);
    midlet.confirmForm.setCommandListener(listener);

    midlet.noticeForm = new Form(null);
    midlet.noticeForm.addCommand(midlet.backCommand);
    midlet.noticeForm.setCommandListener(listener);

    midlet.latch.awaitReady(0);

    progress.setValue(2);

    // Initialize the help screen  
    midlet.helpScreen = new PagedTextCanvas("Help", 0xffffff, 0xff0000, 0xffff00, 0x0000ff, false);
    // The canvas wraps this text to its width, so '\n' only marks paragraphs.
    midlet.helpScreen.setText(
    "In Ground Pounder, you control a commando who is trying to \"neutralize\" the enemy ground units. "
    + "Use the <Navigation Keys> or <1>, <2>, <3>, <4>, <6>, <7>, <8>, <9> to move vertically, horizontally or diagonally.\n"
    + "Press <#> or <5> to shoot.\n"
    + "Press <*> to throw a grenade.\n"
    + "At the start of the game, your commando has a gun,  3 grenades, and 3 lives. Extra grenades can be gathered during each "
    + "mission. Each life is worth 100 health points. Your hero can pick up a health pack bonus from a medic, which adds 10 "
    + "health points.\n"
    + "There are 3 types of enemy foot soldiers: Gunner, Bombardier, and Medic.Your mission objective target is at the end of "
    + "each level: jeep, tower, or tank. They can withstand sustained damage before it is destroyed. A damage bar is located just "
    + "beneath the target which gives you a clue how close you are to the breaking point.\n"
    + "When the target is destroyed, you advance to the next level with 2 additional lives awarded.\n"
    + "When you complete the 5th and final mission, you win the game and the Medal of Valor.");

    midlet.helpScreen.addCommand(midlet.backCommand);
    midlet.helpScreen.setCommandListener(listener);

    midlet.latch.awaitReady(0);

    progress.setValue(3);

    // Initialize the main menu
    midlet.mainMenu = new PagedTextCanvas("Ground Pounder(TM)", 0xffffff, 0xff0000, 0x0000ff, 0xf0fafb, true);
    // Each menu entry is its own line, so selectedLine is the index of the chosen entry.
    midlet.mainMenu.setText("New Game\nLoad Game\nHigh Scores\nCredits\nAbout\nExit");
    midlet.mainMenu.addCommand(midlet.startCommand);
    midlet.mainMenu.addCommand(midlet.exitCommand);
    midlet.mainMenu.setCommandListener(listener);

    midlet.latch.awaitReady(0);

    progress.setValue(4);

    // Initialize the about screen
    midlet.aboutScreen = new PagedTextCanvas("About", 0xffffff, 0xff0000, 0x0000ff, 0xf0fafb, false);
    midlet.aboutScreen.setText("Ground Pounder(TM)\nVersion 05.01.05\n\u00a92003 Exclusively licensed to and published by Example Games Inc. Example Games, Example Games Wireless and the respective logos are trademarks and/or registered trademarks of Example Games Inc. All Rights Reserved.\n\n7-19575-70076-4");
    midlet.aboutScreen.addCommand(midlet.backCommand);
    midlet.aboutScreen.setCommandListener(listener);

    midlet.latch.awaitReady(0);

    progress.setValue(5);

    // Initialize the low memory alert
    midlet.lowMemoryForm = new Form("Ground Pounder(TM)");
    midlet.lowMemoryForm.append("  LOW MEMORY.\n Unable to access data.");
    midlet.lowMemoryForm.addCommand(midlet.backCommand);
    midlet.lowMemoryForm.setCommandListener(listener);

    midlet.latch.awaitReady(0);

    progress.setValue(6);

    // Initialize the empty-save-file alert
    midlet.noSaveForm = new Form("Ground Pounder(TM)");
    midlet.noSaveForm.append("\n\n  No game has been\n  saved.");
    midlet.noSaveForm.addCommand(midlet.backCommand);
    midlet.noSaveForm.setCommandListener(listener);

    // Initialize the save-confirm alert
    midlet.savedForm = new Form("Ground Pounder(TM)");
    midlet.savedForm.append("\n\n\n     GAME SAVED");
    midlet.savedForm.addCommand(midlet.backCommand);
    midlet.savedForm.setCommandListener(listener);

    midlet.latch.awaitReady(0);

    progress.setValue(7);

    // Initialize the high scores screen
    midlet.highScores = new HighScoresCanvas();
    midlet.highScores.addCommand(midlet.backCommand);
    midlet.highScores.setCommandListener(listener);

    midlet.latch.awaitReady(0);

    progress.setValue(8);

    // Initialize the game
    midlet.gameCanvas = new GameCanvas(listener);
    midlet.gameCanvas.addCommand(midlet.pauseCommand);
    midlet.gameCanvas.addCommand(midlet.quitCommand);
    midlet.gameCanvas.setCommandListener(listener);

    // Polls every 100 ms until the game screen reports it has finished loading.
    while (!midlet.gameCanvas.screen.loaded) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException ie) {}
    }

    midlet.latch.awaitReady(0);

    progress.setValue(9);

    // Flushes pending repaints before the display changes.
    serviceRepaints();

    // Continues to the splash only when the score store worked and the game screen reports
    // wasLoaded; otherwise run ends on the low-memory form.
    if (!midlet.highScores.storeFailed && midlet.gameCanvas.screen.wasLoaded) {
      midlet.state = 1;
      midlet.display.setCurrent(this);
      repaint();
      // The starting mode depends on the level saved with the high scores.
      midlet.gameCanvas.screen.startMode = (midlet.highScores.level < 5 ? 3 : 0);
    } else {
      midlet.state = 13;
      midlet.display.setCurrent(midlet.lowMemoryForm);
      return;
    }

    try {
      // Keeps the splash up for two seconds.
      Thread.sleep(2000);
    } catch (InterruptedException ie) {}

    // Move on to the main menu unless the splash was left meanwhile
    if (midlet.state == 1) {
      midlet.state = 3;
      midlet.display.setCurrent(midlet.mainMenu);
    }
  } // run


  public Image introImage;
  /**
   * Receives the commands of every screen built in run.
   */
  public GroundPounder listener;
  public final GroundPounder midlet;

} // SplashCanvas

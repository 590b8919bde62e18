/*
 * Keeps a five-row table of scores and fixed-length names, stores it with a level number as record
 * 1 of a record store, and paints it as a table. The constructor seeds default scores, then
 * loadScores replaces them from the store, or writes them there when the store is empty.
 * insertScore ranks a new score, shifts lower rows down, writes the name and saves at once. Other
 * code sets statusFlags to pick the header text and reads storeFailed and level after loading.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScoresCanvas extends Canvas {

  public final void paint(Graphics g) {
    int i;

    g.setColor(0xffffff);
    g.fillRect(0, 0, width, height);

    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));

    // Each of seven equal rows (header, five scores, footer) gets the spare height of a large-font
    // line, split evenly, as top padding; e.g. height 140 with a 16-pixel font gives (140 - 112) /
    // 7 - 1 = 3.
    int p = (height - 7 * g.getFont().getHeight()) / 7 - 1;
    int rowHeight = height / 7;
    int rowTop = rowHeight;

    // Bit 0x20 switches the header to grey with black text; the low four bits hold a rank, 0
    // meaning no new entry, and bit 0x10 picks the champion title.
    g.setColor(((statusFlags & 0x20) == 0 ? 0xff0000 : 0xaaaaaa));
    g.fillRect(0, 0, width, rowTop);
    g.setColor(((statusFlags & 0x20) == 0 ? 0xffff00 : 0x000000));
    g.drawString((statusFlags & 0x0f) == 0 ? "HIGH SCORES" : (statusFlags & 0x10) != 0 ? "NEW CHAMPION!" : (statusFlags & 0x0f) == 1 ? "FIRST PLACE!" : "NEW #" + (statusFlags & 0x0f) + " Score!", width / 2, p, Graphics.TOP | Graphics.HCENTER);

    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    g.setColor(0x000000);
    g.drawLine(0, 0, width, 0);
    g.drawLine(0, rowTop, width, rowTop);
    g.drawLine(0, rowTop + rowHeight * SCORE_COUNT, 0, 0);
    // Column divider just right of centre; scores are right-aligned at the right edge and names
    // left-aligned at the left edge.
    g.drawLine(width / 2 + 7, rowTop + rowHeight * SCORE_COUNT, width / 2 + 7, rowTop);
    g.drawLine(width - 1, rowTop + rowHeight * SCORE_COUNT, width - 1, 0);

    for (i = 0; i < SCORE_COUNT; i++) {
      // Only the row of the latest insertion, set by insertScore, is drawn in bold red.
      if (highlightRow == i) {
        g.setColor(0xff0000); 
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      } else {
        g.setColor(0x0000ff); 
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
      }
      g.drawString("" + scores[i], width - 2, rowTop + p, Graphics.TOP | Graphics.RIGHT);
      g.drawString(String.valueOf(names[i]), 2, rowTop + p, Graphics.TOP | Graphics.LEFT);
      g.setColor(0x000000); 
      rowTop += rowHeight;
      g.drawLine(0, rowTop, width, rowTop);
    }

    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));
    g.setColor(0x000000);
    g.fillRect(0, rowTop, width, rowHeight);
    g.setColor(0xffffff); 
    g.drawString("HIGH SCORES", width / 2, rowTop + p, Graphics.TOP | Graphics.HCENTER);
  } // paint
 

  /**
   * Returns the first row whose score s strictly beats, so ties rank below the existing entry;
   * with scores 80, 70, 60, 50, 40, s = 65 gives 2 and s = 40 gives -1.
   */
  public final int findRank(int s) {
    int r = -1;
    for (int i = 0; i < SCORE_COUNT; i++) {
      if (s > scores[i]) { r = i; break; }
    }
    return r;
  } // findRank
    

  public final int insertScore(String s, int score) {
    // Cleared first so a score that does not rank leaves nothing highlighted.
    highlightRow = -1;

    int r = findRank(score);
    if (r == -1) return -1;
    highlightRow = r;
  
    // Copying from the bottom up keeps each row intact until it is moved; the last row falls off
    // the table.
    for (int i = SCORE_COUNT - 1; i > r; i--) {
      scores[i] = scores[i - 1];
      for (int j = 0; j < NAME_LENGTH; j++) names[i][j] = names[i - 1][j];
    }

    scores[r] = score;

    // A null name stores "Player"; newEntryRow then follows the last named row down, and is
    // cleared once that row drops off the table.
    if (s == null) { s = "Player"; if (newEntryRow >= r) newEntryRow++; }
    else newEntryRow = r;
    if (newEntryRow == SCORE_COUNT) newEntryRow = -1;
    // Newlines become spaces before trimming, and the name is then padded with spaces or cut to
    // NAME_LENGTH, so "  Ace\n" is stored as "Ace" plus three spaces.
    s = s.replace('\n', ' ');
    s = s.trim();

    for (int j = 0; j < NAME_LENGTH; j++) {
      if (j < s.length()) names[r][j] = s.toCharArray()[j];
      else names[r][j] = ' ';
    }

    saveScores();
    return r;
  } // insertScore
    
    
  /**
   * Returns the trimmed name of the last row entered with a real name, or "Player" when there is
   * none.
   */
  public final String getPlayerName() {
    String s = "Player";
    if (newEntryRow >= 0) s = String.valueOf(names[newEntryRow]).trim();
    return s;
  } // getPlayerName


  public final void loadScores() {
    // A store that failed to open in the constructor is reported through storeFailed.
    if (store == null) { storeFailed = true; return; }

    try {
      // A new store gets the defaults written as its first record, which becomes record 1.
      if (store.getNumRecords() == 0) {
        saveScores();
      } else  {
        byte[] record = store.getRecord(1);

        if (record != null) {
          ByteArrayInputStream bais = new ByteArrayInputStream(record);
          DataInputStream dis = new DataInputStream(bais);

          // Reads the layout saveScores writes: per row an int and NAME_LENGTH two-byte chars,
          // then the level, 84 bytes in all for five rows. A short or unreadable record sets
          // storeFailed and keeps whatever rows were read before the error.
          for (int i = 0; i < SCORE_COUNT; i++) {
            scores[i] = dis.readInt();
            for (int j = 0; j < NAME_LENGTH; j++) names[i][j] = dis.readChar();
          }
          level = dis.readInt();
        }
      }
    } catch(Exception e) {
      storeFailed = true;
    }
  } // loadScores
    

  public final void saveScores() {
    // Set first so each early return reports failure; only the last line clears it.
    storeFailed = true;

    if (store == null) return;  

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try {
      for (int i = 0; i < SCORE_COUNT; i++) {
        dos.writeInt(scores[i]);
        for (int j = 0; j < NAME_LENGTH; j++) dos.writeChar(names[i][j]);
      }
      dos.writeInt(level);
    } catch (IOException ioe) {
      return;
    }

    byte[] record = baos.toByteArray();

    try {
      // Record 1 is overwritten once any record exists, keeping the store to one record.
      if (store.getNumRecords() > 0) store.setRecord(1, record, 0, record.length);
      else store.addRecord(record, 0, record.length);
    } catch (RecordStoreException rse) {
      return;
    }

    storeFailed = false;
  } // saveScores

    
  public int[] scores;
  public char[][] names = { "Max   ".toCharArray(), "Lena  ".toCharArray(), "Oscar ".toCharArray(), "Ruby  ".toCharArray(), "Tom   ".toCharArray() };

  /**
   * Row count and name length shape both the arrays and the stored record, so changing either
   * makes old records read wrongly.
   */
  public static int NAME_LENGTH = 6;
  public static int SCORE_COUNT = 5;

  /**
   * Header selector set by other code; see paint for its bits.
   */
  public int statusFlags = 0;
  public int width;
  public int height;
  /**
   * Row to highlight, or -1 for none.
   */
  public int highlightRow;
  /**
   * Row holding the last name entered, or -1 when none remains on the table.
   */
  public int newEntryRow;

  public RecordStore store = null;

  /**
   * Level stored with the scores; it is read after loading to choose the game's starting mode.
   */
  public int level = 0;

  public boolean storeFailed;

    
  public HighScoresCanvas() {
    storeFailed = false;

    try {
      // A failure to open leaves store null, so loading and saving only set storeFailed.
      store = RecordStore.openRecordStore("BestScores", true);
    } catch (Exception e) {}

    scores = new int[SCORE_COUNT];
    // Defaults run 80, 70, 60, 50, 40 from the top; they are set before loadScores so a stored
    // record overwrites them and an empty store saves them.
    for (int i = 0; i < SCORE_COUNT; i++) scores[i] = (SCORE_COUNT - i) * 10 + 30;

    loadScores();
    // Screen size is captured once and used for every paint.
    width = getWidth();
    height = getHeight();

    highlightRow = -1;
    newEntryRow = -1;
  } // constructor

} // HighScoresCanvas

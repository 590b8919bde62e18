/*
 * Shows a coloured title bar over text broken into screen-width lines, scrolled with the UP and
 * DOWN game keys, with arrow hints at the bottom when lines are hidden. setText splits and wraps
 * the text into lines and resets scrolling, and paint draws the lines from topLine. keyPressed
 * moves topLine, or in selectable mode moves a highlighted selectedLine and scrolls to keep it in
 * view. Sizes are measured once in the constructor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PagedTextCanvas extends Canvas {

  public PagedTextCanvas(String title, int titleColor, int titleBarColor, int textColor, int backgroundColor, boolean selectable) {
    this.title = title;
    this.titleColor = titleColor;
    this.titleBarColor = titleBarColor;
    this.textColor = textColor;
    this.backgroundColor = backgroundColor;
    titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // Selectable lists use the bold title font for their lines; plain text uses the small font.
    bodyFont = (selectable ? titleFont : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    lineCount = 0;
    visibleLineCount = 0;
    topLine = 0;
    selectedLine = 0;
    this.selectable = selectable;
    width = getWidth();
    height = getHeight();
    // The bottom 6 pixels are kept for the scroll hints; e.g. height 160, a 16-pixel title font
    // and a 12-pixel body font give (160 - 16 - 6) / 12 = 11 lines.
    visibleLineCount = (height - titleFont.getHeight() - 6) / bodyFont.getHeight();
  } // constructor


  public final void setText(String s) {
    lineCount = 0;
    topLine = 0;
    selectedLine = 0;

    Vector v = new Vector();
    int p = 0;
    int oldP = p;

    // Each pass handles one paragraph ending at '\n' or the end of s; an empty paragraph still
    // adds an empty line, while a final newline adds none.
    while (p < s.length()) {
      int n = s.indexOf('\n', p);
      if (n < 0) n = s.length();
      // Word-wrap the paragraph: break before the word that overflows the line
      int end;
      for (; p < n; p = end + 1) {
        end = s.indexOf(' ', p);
        if (end < 0) end = s.length();
        if (n < end) end = n;
        // Measures from the line start through the current word; if that exceeds the width less
        // the 4-pixel margins, the line is closed before the word, keeping the space before it,
        // and the word starts the next line.
        if (bodyFont.stringWidth(s.substring(oldP, end)) > width - 8) {
          v.addElement(s.substring(oldP, p));
          oldP = p;
        }
      }
      // The rest of the paragraph becomes its last line, and the next paragraph starts after the
      // '\n'.
      v.addElement(s.substring(oldP, n));
      oldP = p = n + 1;
    }

    lineCount = v.size();
    lines = new String[lineCount];
    for (int i = 0; i < lineCount; i++) lines[i] = (String) v.elementAt(i);
  } // setText

  
  public final void paint(Graphics g) {
    // p is the running y position, starting at the title bar height.
    int p = titleFont.getHeight() + 1;

    // Fill the screen
    g.setColor(backgroundColor);
    g.fillRect(0, 0, width, height);

    // Fill the title bar
    g.setColor(titleBarColor);
    g.fillRect(0, 0, width, p);

    // Draw the title bar border
    g.setColor(titleBarColor | 0x555555);
    // OR with 0x555555 lightens and AND darkens each channel, so the top and left edges look
    // raised against the bottom and right.
    g.drawRect(0, 0, width, p - 1);
    g.setColor(titleBarColor & 0x555555);
    g.drawLine(0, p - 1, width, p - 1);
    g.drawLine(width - 1, p - 1, width - 1, 0);

    g.setFont(titleFont);
    g.setColor(titleColor);
    g.drawString(title, width/2, 1, Graphics.TOP | Graphics.HCENTER);
    p++;

    // Draw the body text
    g.setFont(bodyFont);
    for (int i = 0; i < visibleLineCount && i < lineCount; i++) {
      // The selected line is only marked when it is on screen and the canvas is selectable.
      if (selectable && topLine + i == selectedLine) {
        g.setColor(0x400000);							// draw current selection's background
        g.fillRect(0, p, width, bodyFont.getHeight());

        g.setColor(0xffffff);							// set the text color to white
      } else {
        g.setColor(textColor);						// set the text to default color
      }
      g.drawString(lines[topLine + i], 4, p, Graphics.TOP | Graphics.LEFT);
      p += bodyFont.getHeight();
    }

    // Draw the scroll hints
    g.setColor(0xffffff);
    g.fillRect(0, height - 6, width, 6);
    g.setColor(0x000000);
    // An upward triangle left of centre shows lines hidden above.
    if (topLine > 0) {
      for (int i = 0; i < 4; i++) {
        g.drawLine(width / 2 - 7 + i, height - 1 - i, width / 2 - i, height - 1 - i);
      }
    }
    // A downward triangle right of centre shows lines hidden below.
    if (topLine + visibleLineCount < lineCount) {
      for (int i = 0; i < 4; i++) {
        g.drawLine(width / 2 + i, height - 5 + i, width / 2 + 7 - i, height - 5 + i);
      }
    }
  } // paint


  public final void keyPressed(int key) {
    int action;
    try {
      // getGameAction throws for a key code that has no game action, so such keys are ignored.
      action = getGameAction(key);
    } catch (IllegalArgumentException e) {
      return;
    }

    switch (action) {
      case UP:
        if (selectable) {
          if (selectedLine > 0) selectedLine--;
          // Moving the selection above the window scrolls the window so the selection becomes its
          // top line.
          topLine = (topLine > selectedLine ? selectedLine : topLine);
        } else {
          if (topLine > 0) topLine--;
        }
        break;
      case DOWN:
        if (selectable) {
          if (selectedLine < lineCount - 1) selectedLine++;
          topLine = (topLine + visibleLineCount <= selectedLine ? selectedLine - visibleLineCount + 1 : topLine);
        } else {
          if (topLine + visibleLineCount < lineCount) topLine++;
        }
        break;
      // Other actions return without repainting.
      default: return;
    }

    repaint();
    // Forces the repaint to finish before the key handler returns.
    serviceRepaints();
  } // keyPressed


  public boolean selectable;

  public int titleColor;
  public int titleBarColor;
  public int textColor;
  public int backgroundColor;

  public String[] lines;
  public Font titleFont;
  public Font bodyFont;
  public String title;

  /**
   * Number of entries in lines; paint only reads below this count, so a canvas with no text set
   * draws no body.
   */
  public int lineCount = 0;
  public int visibleLineCount = 0;
  /**
   * Index of the first visible line.
   */
  public int topLine = 0;
  /**
   * Highlighted line, used only in selectable mode.
   */
  public int selectedLine = 0;

  public int width;
  public int height;

} // PagedTextCanvas

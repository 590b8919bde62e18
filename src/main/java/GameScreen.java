/*
 * Runs one game session on a 120-pixel-wide screen. A thread loop in run advances a phase counter,
 * calls update to move shots, the player and units, and repaints through paint. Level layouts come
 * from a packed byte resource read into levelData, and startLevel walks it to fill the unit and
 * tower arrays for one mission. Units are re-sorted by y after every update, so hit tests and
 * drawing search a small window around a cached index instead of the whole list. The HUD is
 * redrawn offscreen only when hudDirty is set, and game over, high scores, credits and save/load
 * all key off the same phase and transition counters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen implements Runnable {
    public GameCanvas canvas;
    public GroundPounder midlet;
    public TextField nameField;
    /**
     * The run loop keeps going until this is set.
     */
    public boolean stopped;
    public int score = 0;
    public boolean loaded = false;
    public int startMode;
    public boolean showHelp;
    public boolean hudDirty;
    public boolean wasLoaded = false;
    public boolean viewDirty = true;
    public boolean newGame = false;
    public int shake = 0;
    public Image hudImage;
    /**
     * Zero means live play. A negative value is raised by one per run loop toward zero, except
     * that values at or below -500 are left alone. Any value below 17 still calls update, and 17
     * shows the game-over screen.
     */
    public int phase = 0;
    /**
     * Zero means normal play. A negative value counts down through the high-score blink, and a
     * positive value is the credits scroll offset.
     */
    public int transition = 0;
    public int frameCount = 0;
    public int keyState = 0;
    public int scrollLimit;
    public int level;
    public int startColumn;
    public Unit player;
    public int unitCount;
    /**
     * Holds at most 64 units. Only the first unitCount entries are valid, kept in ascending y by
     * removeDeadUnits.
     */
    public Unit[] units = new Unit[64];
    public int shotCount;
    public Shot[] shots = new Shot[64];
    public int towerCount;
    public GameObject[] towers = new GameObject[64];
    public ScrollLayer camera;
    public Image[] lineImages;
    public Image unitImage;
    public Image[] iconImages;
    public Image grenadeImage;
    public Image playerImage;
    public Image jeepImage;
    public Image tankImage;
    public Image towerImage;
    public Image backImage;
    public int cameraTarget;
    public boolean panning = false;
    public static final int[] columnOffsets = {0, 20, 50, 70, 90, 110, 142, 162, 186, 218};
    public static final int[] tileTypes = {0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 3, 4, 5, 6};
    public int missionStep = 0;
    public static final int[] dirDx = {0, 0, 0, -12, 0, 0, -12, -12};
    public static final int[] dirDy = {-18, -9, -9, -9, -18, -9, -9, -18};
    public static final int[] altDirDx = {0, 0, 0, -12, 0, 0, -12, -12};
    public static final int[] altDirDy = {-18, -9, -9, -9, -18, -9, -9, -18};
    public static final int[] hitDx = {8, 2, 0, -2, 9, 12, -5, 1};
    public static final int[] hitDy = {4, -9, -20, 0, -6, -20, -8, 4};
    public static final int[] rowX = {50, 64, 88, 102, 126, 150, 174, 198, 222, 246};
    public static final int[] rowY = {59, 83, 117, 141, 175, 209, 243, 277, 311, 345};
    /**
     * Filled by loadLevel from the level resource, then read record by record in startLevel.
     */
    public byte[] levelData = new byte[4000];
    public static final String[] creditLines = {"PUBLISHER TEAM", "", "Producer:", "Alan Brook", "", "Associate Producer:", "Bella Stone", "", "Lead Tester:", "Cody Marsh", "", "Testers:", "Dana Fields", "Evan Hollis", "Fiona Grant", "Gavin Price", "", "DEVELOPMENT", "TEAM", "", "Programmer:", "Hana Mills", "", "Artist:", "Ivan Petrel", "", "Designer:", "Julia Reed", "", "Technical Writer:", "Kyle Norton", "", "Testers:", "Lena Frost", "Max Bailey", "Nora Quinn", "", "Producers:", "Oscar Wade", "Paula Knight", "", "Executive Producer:", "Quentin Hale"};
    public static final String[] missionNames = {"JEEP", "TOWERS", "TANK", "JEEP and TOWERS", "TANK and TOWER"};

    /**
     * Reads a 2-byte big-endian length, then that many bytes into levelData. For example, header
     * bytes 0x01 0x2C give 300 bytes. Returns false when the resource is missing or a read throws.
     */
    public final boolean loadLevel() {
        InputStream in = getClass().getResourceAsStream("/gp.lev");
        byte[] bytes = new byte[2];
        if (in == null) {
            return false;
        } else {
            try {
                DataInputStream dis = new DataInputStream(in);
                dis.readFully(bytes, 0, 2);
                int length = readUnsignedShort(bytes, 0);
                dis.readFully(levelData, 0, length);
                in.close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Shots whose flags equal 255 are dead. Live shots slide down in their original order, and
     * only dead slots are nulled. Slots between the new and old count may still point at moved
     * live shots, so shotCount alone marks the valid range.
     */
    public final void removeDeadShots() {
        int n = 0;
        for (int i = 0; i < shotCount; i++) {
            if (shots[i].flags != 255) {
                shots[n++] = shots[i];
            } else {
                shots[i] = null;
            }
        }
        shotCount = n;
    }

    /**
     * Compacts units the same way as removeDeadShots.
     */
    public final void removeDeadUnits() {
        int n = 0;
        for (int i = 0; i < unitCount; i++) {
            if (units[i].flags != 255) {
                units[n++] = units[i];
            } else {
                units[i] = null;
            }
        }
        unitCount = n;
        // Bubble sort the remaining units by y
        int n2 = 0;
        int j;
        do {
            int n3 = 0;
            n2++;
            j = 0;
            for (; n3 < unitCount - n2; n3++) {
                if (units[n3].y > units[n3 + 1].y) {
                    j = 1;
                    Unit unit = units[n3];
                    units[n3] = units[n3 + 1];
                    units[n3 + 1] = unit;
                }
            }
        } while (j != 0);
    }

    public final boolean collidesWithTower(GameObject obj) {
        if (obj == null || towerCount == 0) {
            return false;
        } else {
            // The tower list must be in ascending y, in level-data order, because the search
            // relies on it. towerIndex caches where the last search for this object ended. Scanning
            // forward and then back from there costs only a few steps while the object moves
            // slowly.
            int max = Math.max(obj.towerIndex, 0);
            // Walks forward to the first tower whose y is more than 32 below obj.y, or to the end
            // of the list.
            for (; max < towerCount; max++) {
                if (obj.y < towers[max].y - 32) {
                    break;
                }
            }
            int n = Math.min(max, towerCount - 1);
            // Steps back over towers still beyond that 32-pixel window, leaving n at the lowest
            // candidate to scan downward from.
            for (; n > 0 && obj.y < towers[n].y - 32; n--) {
            }
            obj.towerIndex = n;
            // Scans toward smaller y and stops once a tower lies wholly above the object (tower y
            // < obj.y - height). Example: obj.y 100, height 20, towers at y 50, 90 and 140 give n
            // = 1. Tower 1 is overlap-tested, and tower 0 ends the scan because 80 > 50.
            for (; n >= 0; n--) {
                if (obj.y - obj.height > towers[n].y) {
                    return false;
                }
                if (towers[n].overlaps(obj)) {
                    return true;
                }
            }
            return false;
        }
    }

    public final Unit findUnitHit(GameObject obj) {
        if (obj == null || unitCount == 0) {
            if (obj != null) {
                obj.unitIndex = -1;
            }
            return null;
        } else {
            // Same windowed search as collidesWithTower, with a 50-pixel window, and unitIndex
            // as the cached index, -1 when there are no units. Only units carrying typeFlags bit
            // 1024 can be returned as hit.
            int max = Math.max(obj.unitIndex, 0);
            for (; max < unitCount; max++) {
                if (obj.y < units[max].y - 50) {
                    break;
                }
            }
            int n = Math.min(max, unitCount - 1);
            for (; n > 0 && obj.y < units[n].y - 50; n--) {
            }
            obj.unitIndex = n;
            // The extra n < unitCount bound covers a cached index left over from a longer list.
            for (; n >= 0 && n < unitCount; n--) {
                if (obj.y - obj.height > units[n].y) {
                    return null;
                }
                if ((units[n].typeFlags & 1024) != 0 && units[n].overlaps(obj)) {
                    return units[n];
                }
            }
            return null;
        }
    }

    /**
     * Maps a signed byte onto 0..255. For example, -1 becomes 255 and 127 stays 127.
     */
    public static final int unsignedByte(byte b) {
        if (b < 0) {
            return 256 + b;
        }
        return b;
    }

    /**
     * Big-endian. Bytes 0x01 and 0x2C give 256 + 44 = 300.
     */
    public static final int readUnsignedShort(byte[] bs, int offset) {
        return (unsignedByte(bs[offset]) << 8) + unsignedByte(bs[offset + 1]);
    }

    /**
     * Levels run from 1 to 5. A higher level only raises the winner state: phase -128 counts up to
     * 0, then update turns it into 17 and the game-over screen. The arrays are left untouched in
     * that case.
     */
    public final void startLevel(int lvl, boolean newMission) {
        int k = lvl - 1;
        this.level = lvl;
        keyState = 0;
        panning = false;
        if (level > 5) {
            newGame = false;
            player.flags = 0;
            phase = -128;
            return;
        }
        // Every slot is cleared so that no object from the previous mission survives past the new
        // counts.
        towerCount = shotCount = unitCount = 0;
        player.reset();
        for (int i = 0; i < 64; i++) {
            units[i] = null;
        }
        for (int i = 0; i < 64; i++) {
            shots[i] = null;
        }
        for (int i = 0; i < 64; i++) {
            towers[i] = null;
        }
        // Level 1 resets lives and grenades, while later new missions add bonuses on top of the
        // current values. The 1024 bit is the same bit findUnitHit requires before a unit can be
        // hit.
        if (k == 0) {
            player.lives = 2;
            player.grenades = 3;
            player.typeFlags |= 1024;
            if (newMission) {
                // With help, -256 shows the help text for 128 loops (paint's phase < -128 branch),
                // then the mission banner until 0. Without help, -100 shows only the banner.
                phase = startMode > 0 ? -256 : -100;
                showHelp = startMode > 0;
            }
        } else if (newMission) {
            canvas.removeCommand(midlet.startCommand);
            canvas.removeCommand(midlet.continueCommand);
            canvas.addCommand(midlet.menuCommand);
            midlet.deviceControl.setActive(false);
            player.grenades++;
            player.lives += 2;
            // Run never raises a phase at or below -500, so the mission-completed screen in paint
            // stays until phase is changed by something else.
            phase = -512;
            score += 100;
        }
        // Each level record: entry count, start column, then 6 bytes per entry
        int recordOffset = 0;
        // Skips earlier records, each 2 header bytes plus 6 per entry. Example: if record 1 has 3
        // entries, record 2 starts at 3 * 6 + 2 = 20.
        for (int i = 0; i < k; i++) {
            recordOffset += unsignedByte(levelData[recordOffset]) * 6 + 2;
        }
        byte entryCount = levelData[recordOffset];
        // The stored column is one-based. A stored 0 also maps to 0 because of the clamp below.
        this.startColumn = this.levelData[recordOffset + 1] - 1;
        if (this.startColumn < 0) {
            this.startColumn = 0;
        }
        int j = recordOffset + 2;
        this.scrollLimit = 0;
        for (int i = 0; i < entryCount; i++) {
            int entryType = unsignedByte(levelData[j]);
            // The high bit of the type byte chooses a unit over a tower, and the low 7 bits become
            // the kind. Byte 2 is passed twice, byte 3 and the big-endian short at bytes 4 and 5
            // are passed as the next two values, and units also get a size from unitRadius.
            if ((entryType & 128) != 0) {
                // Bit 0x400 lets findUnitHit return the unit and puts it in paint's second draw
                // pass.
                units[unitCount] = new Unit(this, (entryType & 127) | 0x1000 | 0x400, levelData[j + 3], readUnsignedShort(levelData, j + 4), levelData[j + 2], levelData[j + 2], unitRadius(entryType & 127));
                scrollLimit = Math.max(scrollLimit, units[unitCount].y);
                unitCount++;
                j += 6;
            } else {
                towers[towerCount] = new GameObject(this, (entryType & 127) | 0x200, levelData[j + 3], readUnsignedShort(levelData, j + 4), levelData[j + 2], levelData[j + 2]);
                towerCount++;
                j += 6;
            }
        }
        // scrollLimit ends up as the largest unit y plus 32, or 32 when the level has no units.
        this.scrollLimit += 32;
        this.viewDirty = true;
        this.hudDirty = true;
    }

    /*
     Returns direction flags (1/2 horizontal, 4/8 vertical) from one point towards
     another, or 0 when the target is too far away vertically.
     */
    public static final int directionFlags(int fromX, int fromY, int toX, int toY, int yOffset) {
        int ret = 0;
        // A target passes the vertical gate if either the raw or the yOffset-shifted distance is
        // under 90. The factor of 3 sets both axis flags across a wide diagonal band. Example:
        // from (0,0) to (30,-20) gives 90 > 20, so flag 2, and 60 > 30, so flag 8, for a result of
        // 10.
        if (Math.abs(fromY - yOffset - toY) < 90 || Math.abs(fromY - toY) < 90) {
            if (3 * Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
                ret = ((toX > fromX) ? 2 : 1);
            }
            if (3 * Math.abs(fromY - toY) > Math.abs(fromX - toX)) {
                ret |= ((toY > fromY) ? 4 : 8);
            }
        }
        return ret;
    }

    public final boolean isOccupied(MovingObject mob) {
        return findUnitHit(mob) != null || player.overlaps(mob);
    }

    // Maps direction flags onto the low bits of a frame index
    public static final int directionFrame(int flags, int currentFrame) {
        // Clears the low 4 bits and keeps the higher ones.
        int frame = (currentFrame & -16);
        // The eight directions map to 0..7. With no direction bit set, the low bits stay 0.
        if ((flags & 4) != 0 && (flags & 1) != 0) {
            frame |= 7;
        } else if ((flags & 4) != 0 && (flags & 2) != 0) {
            frame |= 4;
        } else if ((flags & 4) != 0) {
            frame |= 0;
        } else if ((flags & 8) != 0 && (flags & 1) != 0) {
            frame |= 6;
        } else if ((flags & 8) != 0 && (flags & 2) != 0) {
            frame |= 5;
        } else if ((flags & 8) != 0) {
            frame |= 2;
        } else if ((flags & 1) != 0) {
            frame |= 3;
        } else if ((flags & 2) != 0) {
            frame |= 1;
        }
        // Any of bits 24 to 27 overrides the direction frame. Bit 26 alone forces frame 28, and
        // the others give 24 plus the low two bits of the direction frame.
        if ((flags & 251658240) != 0) {
            if ((flags & 0x4000000) != 0) {
                frame = 28;
            } else {
                frame = (frame & 3) | 0x18;
            }
        }
        return frame;
    }

    /**
     * Only the low byte matters. Kind 0 maps to 20, kinds 29 and 35 to 100, kind 31 to 150, and
     * every other kind to 10.
     */
    public static final int unitRadius(int kind) {
        if ((kind & 255) == 0) {
            return 20;
        }
        if ((kind & 255) == 29 || (kind & 255) == 35) {
            return 100;
        }
        if ((kind & 255) != 31) {
            return 10;
        }
        return 150;
    }

    public GameScreen(GroundPounder m) {
        this.midlet = m;
        this.nameField = null;
        this.hudImage = Image.createImage(120, 40);
        this.hudImage.getGraphics().setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        this.iconImages = new Image[2];
        this.lineImages = new Image[4];
        // Up to three attempts are made. wasLoaded keeps the real outcome, and loaded is then
        // forced true.
        for (int i = 0; i < 3 && !this.loaded; i++) {
            this.loaded = loadImages();
        }
        player = new Unit(this, 17408, 49, 40, 15, 15, 100);
        camera = new ScrollLayer(this, 0, 0, 120, 120, 120);
        wasLoaded = loaded;
        loaded = true;
    }

    /**
     * Game logic moves only at phase 0, but flushPending runs on every call, so the HUD and camera
     * also update during intro and banner phases.
     */
    public final void update() {
        if (phase == 0) {
            if (showHelp) {
                hudDirty = true;
                showHelp = false;
            }
            if (level > 5) {
                phase = 17;
            }

            frameCount ++;

            player.controlState = keyState;
            // Shots move before the player and units, so a shot can act before its target has
            // moved this frame.
            for (int i = 0; i < shotCount; i++) {
                shots[i].update();
            }
            if (!panning) {
                player.update();
            }
            // While panning, units freeze on any frame in which the camera cannot yet move toward
            // cameraTarget.
            if (!panning || camera.tryScroll(cameraTarget - camera.y)) {
                for (int i = 0; i < unitCount; i++) {
                    units[i].update();
                }
            }
            // Pruning right after the updates drops objects killed this frame and re-sorts units
            // before paint calls findUnitHit.
            removeDeadShots();
            removeDeadUnits();
        }
        flushPending();
    }

    public final void paintHud(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 120, 40);
        g.drawImage(iconImages[0], 2, 1, Graphics.TOP|Graphics.LEFT);
        g.drawImage(iconImages[1], 80, 1, Graphics.TOP|Graphics.LEFT);
        g.setColor(0);
        // The health bar is drawn at half scale. Example: maxHealth 100 gives a 51-pixel outline,
        // and health 40 fills 20 pixels.
        g.drawRect(24, 3, (player.maxHealth >> 1) + 1, 3);
        g.fillRect(25, 4, player.health >> 1, 2);
        g.drawString("" + player.lives, 10, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + player.grenades, 90, 0, Graphics.TOP | Graphics.LEFT);
        // While the help text is up, the word "Score" is shown instead of the number.
        g.drawString((showHelp ? "Score" : "" + score), 56, 10, Graphics.TOP | Graphics.HCENTER);
    }

    public final void flushPending() {
        if (hudDirty) {
            hudDirty = false;
            paintHud(hudImage.getGraphics());
        }
        if (viewDirty) {
            viewDirty = false;
            camera.redraw(119);
        }
        if (!panning) {
            // Repeats the same request until tryScroll accepts it. The request moves camera.y
            // toward player.y + 80.
            while (!camera.tryScroll(80 - camera.y + player.y)) {
            }
        }
    }

    /**
     * The counts are zeroed before startLevel clears and refills the arrays for mission 1.
     */
    public final void restartGame() {
        score = unitCount = shotCount = 0;
        newGame = true;
        missionStep = 0;
        startLevel(1, true);
    }

    public final boolean loadImages() {
        Image lineSheet = null;
        Image iconSheet = null;
        try {
            lineSheet = Image.createImage("/lines.png");
            iconSheet = Image.createImage("/draw.png");
            playerImage = Image.createImage("/player.png");
            unitImage = Image.createImage("/unit.png");
            towerImage = Image.createImage("/tower.png");
            tankImage = Image.createImage("/tank.png");
            jeepImage = Image.createImage("/jeep.png");
            backImage = Image.createImage("/back.png");
            grenadeImage = Image.createImage("/grenage.png");
            // Cuts lines.png into four 120x30 strips by drawing the sheet shifted up 30 pixels per
            // strip. The icon sheet is cut the same way into two 8x8 tiles.
            for (int i = 0; i < 4; i++) {
                lineImages[i] = Image.createImage(120, 30);
                lineImages[i].getGraphics().drawImage(lineSheet, 0, -30 * i, Graphics.TOP|Graphics.LEFT);
            }
            for (int i = 0; i < 2; i++) {
                iconImages[i] = Image.createImage(8, 8);
                iconImages[i].getGraphics().drawImage(iconSheet, 0, -8 * i, Graphics.TOP|Graphics.LEFT);
            }
            lineSheet = null;
            iconSheet = null;
            // Level data is part of a successful load, so a missing level file also fails this
            // method.
            return loadLevel();
        } catch (IOException e) {
            lineSheet = null;
            iconSheet = null;
            return false;
        }
    }

    /**
     * Runs only while transition is positive, so the credits advance one step per loop. A low
     * nibble of 4 in keyState nets 4 back, never below 1, and 8 nets 5 forward.
     */
    public final void advanceTransition() {
        this.transition++;
        if ((keyState & 0x0f) == 4) {
            this.transition = Math.max(1, transition - 5);
        } else if ((keyState & 0x0f) == 8) {
            this.transition += 4;
        }
        if (this.transition != 0) {
            this.canvas.repaint();
            this.canvas.serviceRepaints();
        }
    }

    public final void run() {
        this.midlet.deviceControl.refresh(0);
        if (this.startMode > 0) {
            this.phase = -256;
        }
        while (!this.stopped) {
            if (this.transition == 0) {
                if (this.phase < 0 && this.phase > -500) {
                    this.phase++;
                    // Caps the count at 0, so play starts exactly when the banner phase ends.
                    this.phase = Math.min(phase, 0);
                }
                // Below -78 a dead player with no lives does not trigger game over yet. This
                // leaves the opening banner time to finish.
                if (this.phase >= -78  && this.player.health <= 0 && this.player.lives == 0) {
                    this.phase = 17;
                }

                if (this.phase < 17) {
                    update();
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    Thread.yield();
                } else if (this.phase == 17) {
                    showGameOver();
                }
            } else if (this.transition < 0) {
                // Blink the high score canvas, then leave
                this.transition--;
                // statusFlags bit 0x20 toggles every 4 frames, so the title blinks 8 times before
                // the 32-frame limit ends it on the plain table.
                if ((this.transition & 3) == 0) {
                    this.midlet.highScores.statusFlags ^= 0x20;
                }
                if (this.transition < -31) {
                    this.midlet.highScores.statusFlags = 0;
                }
                if (this.transition != 0) {
                    this.midlet.highScores.repaint();
                    this.midlet.highScores.serviceRepaints();
                }
                if (this.transition < -31) {
                    this.transition = 0;
                    this.canvas.deactivate();
                }
            } else {
                advanceTransition();
            }
            this.midlet.deviceControl.refresh(0);
        }
    }

    /**
     * Builds a 120x120 summary image. findRank below 0 means the score misses the table, and then
     * the plain result form is used. Otherwise the name-entry form is used with a text field. The
     * form is emptied first so that repeated game overs do not stack items.
     */
    public final void showGameOver() {
        this.midlet.endGame();
        Image image = Image.createImage(120, 120);
        Graphics gr = image.getGraphics();
        gr.setColor(0xFFFFFF);
        gr.fillRect(0, 0, 120, 120);
        gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        int y = gr.getFont().getHeight();
        gr.setColor(0xFF0000);
        gr.fillRect(0, 0, 120, y);
        gr.setColor(0xFFFF00);
        gr.drawLine(0, y, 120, y);
        gr.setColor(0xFFFFFF);
        gr.drawString("Ground Pounder(TM)", 60, 1, Graphics.TOP | Graphics.HCENTER);
        y += 2;
        int n = this.midlet.highScores.findRank(this.score);
        Form screenForm = n < 0 ? this.midlet.resultForm : this.midlet.nameEntryForm;
        while (screenForm.size() > 0) {
            screenForm.delete(0);
        }

        gr.setColor(0x0000FF);
        gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        int fontH = gr.getFont().getHeight();

        if (level > 5) {
            gr.drawString("Congratulations!", 60, y, Graphics.TOP | Graphics.HCENTER);
            y += 16;
            gr.drawString("You have completed", 60, y, Graphics.TOP | Graphics.HCENTER);
            y += 16;
            gr.drawString("ALL your missions.", 60, y, Graphics.TOP | Graphics.HCENTER);
            y += 16;
            gr.drawString("Score " + this.score + ((n >= 0) ? ". This" : ""), 60, y, Graphics.TOP | Graphics.HCENTER);
            y += 16;
        } else {
            y += fontH / 2;
            gr.drawString("GAME OVER", 60, y, Graphics.TOP | Graphics.HCENTER);
            y += fontH;
            gr.drawString("Score " + this.score + ((n >= 0) ? ". This" : ""), 60, y, Graphics.TOP | Graphics.HCENTER);
            y += fontH;
        }
        if (n < 0) {
            if (level <= 5) {
                gr.drawString("Try again!", 60, y, Graphics.TOP | Graphics.HCENTER);
            }
            // Form takes an immutable image, so Image.createImage(image) makes an immutable copy
            // of the mutable drawing.
            screenForm.append(Image.createImage(image));
        } else {
            String str = "is the ";
            // Rank 0 gives the champion title (17). Other ranks n give rank code n + 1 and are
            // shown as "#n+1".
            if (n == 0) {
                str += "TOP";
                this.midlet.highScores.statusFlags = 17;
            } else {
                this.midlet.highScores.statusFlags = n + 1;
                str += "#" + (n + 1);
            }
            gr.drawString(str + " score!", 60, y, Graphics.TOP | Graphics.HCENTER);
            gr.drawString("Enter your name", 4, 119 - fontH, Graphics.TOP | Graphics.LEFT);
            screenForm.append(Image.createImage(image));

            nameField = new TextField(null, this.midlet.highScores.getPlayerName(), HighScoresCanvas.NAME_LENGTH, TextField.ANY);
            screenForm.append(nameField);
        }
        canvas.deactivate();
        // State 11 marks name entry for a ranked score, and state 12 marks the plain result.
        midlet.state = n >= 0 ? 11 : 12;
        midlet.display.setCurrent(screenForm);
    }

    /**
     * Inserts under the stored player name, and only when the score ranks.
     */
    public final void saveHighScore() {
        if (midlet.highScores != null && midlet.highScores.findRank(score) >= 0) {
            midlet.highScores.insertScore(midlet.highScores.getPlayerName(), score);
        }
    }

    public final void paintCredits(Graphics g) {
        // Lines start 100 pixels down and rise one pixel per transition step.
        int y = 100 - transition;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 120, 150);
        g.setColor(0);
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        int lineHeight = f.getHeight() + 1;
        // Set while the last line is still on screen
        boolean allDone = false;
        for (int i = 0; i < creditLines.length; i++) {
            // The value from the final iteration decides the result. Example: with lineHeight 13,
            // the last line's y must still exceed -3.
            allDone = (y > -lineHeight + 10);
            g.drawString(creditLines[i], 60, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        int height = g.getFont().getHeight();
        // Bar on top
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 120, height);
        g.setColor(0xFFFF00);
        g.drawRect(0, 0, 119, height - 1);

        g.drawString("CREDITS", 60, 1, Graphics.TOP | Graphics.HCENTER);

        // Blanks the strip below the 150-pixel credits area.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 150, 120, 20);

        // Once the last line has scrolled past, the menu command is sent as if the user had chosen
        // it.
        if (transition != 0 && !allDone) {
            midlet.commandAction(midlet.menuCommand, canvas);
        }
    }

    public final void paint(Graphics g) {
        if (midlet.state != 0) {
            return;
        }

        g.setClip(0, 0, 120, 160);
        if (transition != 0) {
            paintCredits(g);
            return;
        }

        // draw hud
        g.drawImage(hudImage, 0, 119, Graphics.TOP|Graphics.LEFT);

        g.setClip(0, 0, 120, 120);

        if (shake != 0) {
            // An odd shake value shifts the view by +shake and an even one by -shake. Shake is
            // reset after the frame, so each value lasts one frame.
            int n = (shake & 1) != 0 ? shake : -shake;
            g.translate(n, n);
        }

        camera.draw(g);

        g.setClip(0, 0, 120, 120);

        // Called only so that camera.unitIndex holds the highest-index unit near the camera's
        // y, or -1 with no units. The draw loop below starts there.
        findUnitHit(camera);

        // The first pass draws units without bit 0x400 and the second pass draws units with it, so
        // flagged units appear on top. Each pass walks down in y from the cached index until a
        // unit lies above the view.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = camera.unitIndex; i >= 0
                    && units[i].y >= camera.y - camera.height;
                    i--) {
                if (pass > 0 == (units[i].typeFlags & 0x400) > 0) {
                    units[i].draw(g);
                }
            }
        }
        player.draw(g);
        if (phase == 0) {
            // Shots are drawn only in live play.
            for (int i = 0; i < shotCount; i++) {
                shots[i].draw(g);
            }
        }

        if (shake != 0) {
            int n = (shake & 1) != 0 ? shake : -shake;
            g.translate(-n, -n);
            shake = 0;
        }

        g.setClip(0, 0, 120, 160);
        // Overlays follow phase: the winner box when level > 5, then the game-over box, then help
        // or the mission-completed screen below -128, and otherwise the mission banner.
        if (phase < 0) {
            Font fa = g.getFont();
            g.setColor(0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            if (level > 5) {
                g.setColor(0xFF0000);
                g.fillRect(4, 9, 110, 54);
                g.setColor(0xFFFF00);
                g.drawRect(4, 9, 110, 54);
                g.drawString("WINNER !!!", 60, 16, Graphics.TOP | Graphics.HCENTER);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.drawString("You have won the", 60, 30, Graphics.TOP | Graphics.HCENTER);
                g.drawString("MEDAL of VALOR!", 60, 42, Graphics.TOP | Graphics.HCENTER);
            } else if (player.health <= 0 && player.lives == 0) {
                if (phase > -111) {
                    g.setColor(0xFF0000);
                    g.fillRect(10, 24, 100, 24);
                    g.setColor(0xFFFF00);
                    g.drawRect(10, 24, 100, 24);
                    g.drawString("GAME OVER", 60, 28, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (phase < -128) {
                if (showHelp) {
                    int y = 6;
                    Font fs = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(fs);
                    g.setColor(0xFFFFFF);
                    int fontH = g.getFont().getHeight();
                    g.fillRect(0, 3, 120, 7 * fontH + 4);
                    g.setColor(0);
                    g.drawRect(-1, 3, 122, 7 * fontH + 4);
                    g.drawString("Press <1>, <2>, <3>,", 3, y, Graphics.TOP | Graphics.LEFT);
                    y += fontH;
                    g.drawString("<4>, <6>, <7>, <8>,", 3, y, Graphics.TOP | Graphics.LEFT);
                    y += fontH;
                    g.drawString("<9> to move your", 3, y, Graphics.TOP | Graphics.LEFT);
                    y += fontH;
                    g.drawString("hero in 8 directions.", 3, y, Graphics.TOP | Graphics.LEFT);
                    y += fontH;
                    g.drawString("Press <#> or <5>", 3, y, Graphics.TOP | Graphics.LEFT);
                    y += fontH;
                    g.drawString("to fire, <*> to ", 3, y, Graphics.TOP | Graphics.LEFT);
                    g.drawString("throw a grenade.", 3, y + fontH, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 120, 160);
                    g.setColor(0xDD0000);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    int y, fontH;
                    fontH = g.getFont().getHeight();
                    y = 4;
                    g.drawString("Mission", 60, y, Graphics.TOP | Graphics.HCENTER);
                    y += fontH;
                    g.drawString("Completed!", 60, y, Graphics.TOP | Graphics.HCENTER);
                    y += fontH;
                    g.drawString("Score Bonus: 100", 60, y, Graphics.TOP | Graphics.HCENTER);
                    y += fontH;
                    g.drawString("Life Bonus: 2", 60, y, Graphics.TOP | Graphics.HCENTER);
                    y += fontH;
                    g.drawString("Grenade Bonus: 1", 60, y, Graphics.TOP | Graphics.HCENTER);
                    y += fontH;
                    g.setColor(0x0000FF);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    g.drawString("SCORE " + this.score, 60, y, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                g.drawString("Mission " + this.level, 60, 30, Graphics.TOP | Graphics.HCENTER);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.drawString("Destroy the", 60, 46, Graphics.TOP | Graphics.HCENTER);
                g.drawString(missionNames[level - 1], 60, 60, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0xFFFFFF);
            g.setFont(fa);
        }
    }

    /**
     * Writes score, level and unit count as ints, then the player's own data, then each live
     * unit's data. Record 1 is added on first save and overwritten afterwards.
     */
    public final boolean saveGame() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("Save", true);
        } catch (RecordStoreException rsEx) {
            return false;
        }
        if (rs == null) {
            return false;
        }
        ByteArrayOutputStream _bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(_bos);
        try {
            dos.writeInt(this.score);
            dos.writeInt(this.level);
            dos.writeInt(this.unitCount);
        } catch (IOException e) {
            return false;
        }
        if (!this.player.save(dos)) {
            return false;
        }
        for (int z = 0; z < this.unitCount; z++) {
            if (!this.units[z].save(dos)) {
                return false;
            }
        }
        byte[] data = _bos.toByteArray();
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (RecordStoreException rsEx) {
            return false;
        } finally {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException rsEx) {
            }
        }
    }

    /**
     * Reads fields in the order saveGame writes them. The level is rebuilt through startLevel
     * without new-mission bonuses, then saved data is loaded into the first unitCount rebuilt
     * units and later slots are nulled.
     */
    public final boolean loadGame() {
        RecordStore rs = null;
        ByteArrayInputStream _bis = null;
        try {
            rs = RecordStore.openRecordStore("Save", false);
            try {
                _bis = new ByteArrayInputStream(rs.getRecord(1));
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException rsEx) {
            return false;
        }
        if (rs == null) {
            return false;
        }
        DataInputStream dis = new DataInputStream(_bis);
        int newScore = 0, newCount = 0;
        try {
            newScore = dis.readInt();
            this.level = dis.readInt();
            newCount = dis.readInt();
        } catch (IOException e) {
            return false;
        }

        startLevel(this.level, false);
        // The camera is redrawn below from the loaded player position, so the dirty flag set by
        // startLevel is cleared here to avoid a second redraw.
        this.viewDirty = false;
        this.newGame = true;
        this.score = newScore;
        this.unitCount = newCount;
        if (!this.player.load(dis)) {
            return false;
        }
        for (int i = 0; i < 64; i++) {
            if (i < this.unitCount) {
                if (!this.units[i].load(dis)) {
                    return false;
                }
            } else {
                this.units[i] = null;
            }
        }
        this.camera.redraw(90 + this.player.y);
        // Play resumes at once, skipping any banner phase that startLevel might have set.
        this.phase = 0;
        this.hudDirty = true;
        return true;
    }
}

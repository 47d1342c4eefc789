import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Dialog;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaPresenter;
import com.nttdocomo.ui.MediaSound;
import com.nttdocomo.ui.PhoneSystem;
import com.nttdocomo.util.JarInflater;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;

final class GameCanvas extends Canvas implements MediaListener {

    /**
     * Set by the constructor to the one canvas; the static effect routines go through it to read
     * the hero and camera and to draw sprites and digits, so only one GameCanvas may exist at a
     * time.
     */
    public static GameCanvas instance;
    /**
     * Base names of the three resource archives; downloadPack appends the part number and ".jb"
     * when fetching, so a three-part pack is fetched as three files ending in 0.jb, 1.jb and 2.jb.
     * Entry 2 is only reached through getResourceName, which may substitute another name.
     */
    public static final String[] packFiles = {"[res1.zip]", "[res2.zip]", "[res3.zip]"};
    /**
     * Single-part archive at scratchpad offset 180000, still fetched with the part suffix because
     * downloadPack is called with indexed set; it holds mn.txt and one text file per stage number.
     */
    public static String stagePackFile = "[stage.zip]";
    /**
     * Sound effect archive, fetched without a part suffix from the folder name returned by
     * detectDeviceModel and stored at scratchpad offset 160000.
     */
    public static String sePackFile = "se.zip";
    /**
     * Part count per resource archive; each part is stored 20000 bytes after the previous one, so
     * pack 0's three parts land at 20004, 40004 and 60004 and stay clear of pack 1 at 80000.
     */
    public static final int[] packSizes = {3, 3, 1};
    /**
     * Scratchpad offsets of the three resource archives: each offset holds a 4-byte total length,
     * and the archive bytes start 4 bytes later.
     */
    public static final int[] packOffsets = {20000, 80000, 140000};
    public static final int[] textColors = {Graphics.getColorOfRGB(0, 0, 0), Graphics.getColorOfRGB(255, 255, 255), Graphics.getColorOfRGB(128, 128, 224), Graphics.getColorOfRGB(255, 128, 128)};
    /**
     * Panel colours by index: 5 fills the drawFrame panels, 4 is the dark background of the
     * loading screen and boxes, and 0 is the flat backdrop used when bgEnabled is off.
     */
    public static final int[] uiColors = {Graphics.getColorOfRGB(128, 128, 255), Graphics.getColorOfRGB(140, 115, 82), Graphics.getColorOfRGB(164, 142, 108), Graphics.getColorOfRGB(202, 186, 161), Graphics.getColorOfRGB(0, 0, 0), Graphics.getColorOfRGB(255, 255, 255), Graphics.getColorOfRGB(32, 32, 255), Graphics.getColorOfRGB(192, 192, 255), Graphics.getColorOfRGB(128, 128, 128), Graphics.getColorOfRGB(255, 0, 0)};
    // per sound effect 7..14: whether it may interrupt another effect in the same frame
    boolean[] sePriority = {true, false, true, false, false, false, true, true};
    public static final int[] itemDurations = {0, 225, 450, 600, 450};
    /**
     * Icon cell sizes and source x on image 1 for effects 5 to 8, indexed by effect type minus 4;
     * entry 0 is a placeholder, so type 5 maps to index 1, a 32 by 32 cell at x 40.
     */
    public static final int[] cellWidths = {0, 32, 22, 18, 29};
    public static final int[] cellHeights = {0, 32, 22, 16, 15};
    public static final int[] cellSrcX = {0, 40, 72, 94, 112};
    /**
     * Soft key captions chosen by index; index 0 is the empty string and is used to blank a key,
     * the others are set per screen through setSoftLabel.
     */
    public static final String[] softLabels = {"", "\uff92\uff86\uff6d\uff70", "\u623b\u308b", "\uff80\uff72\uff84\uff99", "Jump", "\uff98\uff84\uff97\uff72", "\uff72\uff72\uff74"};
    /**
     * Text table filled by loadAssets from mn.txt; the code reads it by fixed indices up to 94, so
     * the file must provide at least 95 entries.
     */
    public static String[] messages;
    Graphics graphics;
    Random random;
    /**
     * Key state per DoJa key code 0 to 22, with 1 meaning released: keyHeld follows the last
     * event, while keyLatched keeps a press until takeKeyState reads and clears it.
     */
    int[] keyHeld = new int[23];
    int[] keyLatched = new int[23];
    /**
     * Image slots filled by loadAssets with fixed roles: 0 is the menu backdrop, 1 holds frame,
     * cursor and icon cells, 3 holds digits and banners, 14 and 15 are the two door halves, 16 the
     * effect sheet and 17 the game over picture.
     */
    Image[] images = new Image[18];
    /**
     * Ascent of the default font, added by drawText so callers pass the top of the text rather
     * than its baseline.
     */
    int fontAscent;
    /**
     * Display size, read only to centre the 240 by 240 play area.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Screen position of the play area's top-left corner; each drawing helper adds it, so game
     * code works in 0 to 239 coordinates whatever the display size.
     */
    public int originX;
    public int originY;
    /**
     * Camera: the world y shown at the top of the view. Rows are built upward from y 0, so
     * climbing makes it more negative; the start value -208 puts world y 0 at screen row 208.
     */
    public int scrollY;
    /**
     * Position the camera eases toward, set by updateCamera so the hero shows 176 pixels below the
     * top of the view, and never lower than -208.
     */
    int scrollTarget;
    /**
     * Current screen: 0 startup, 1 title, 2 main menu, 3 stage select, 4 start prompt, 5 stage
     * intro, 6 doors opening, 7 playing, 8 clear animation, 9 results, 10 game over animation, 12
     * game over menu, 13 rankings.
     */
    byte scene;
    /**
     * Cursor shared by several scenes; its meaning depends on the scene: main menu row 0 to 4,
     * selected stage 1 to 10, ranking table 0 to 10, or the retry/title choice on the game over
     * menu.
     */
    int menuIndex;
    /**
     * Frames left in the timed scenes 6, 8 and 10; the draw code derives its slide positions from
     * it.
     */
    int sceneTimer;
    /**
     * A fade runs while transitioning is set: fadeTimer counts 30 down to 0, the scene switches to
     * nextScene when it reaches 16, and the scene's music and menu mode start at 0.
     */
    boolean transitioning = false;
    int fadeTimer;
    byte nextScene;
    /**
     * Whether soft key 1 may open the options overlay; set at the end of transitions into the
     * title, stage select, stage intro and rankings.
     */
    boolean menuOpen = false;
    /**
     * While set, updateState runs only updateSubMenu, so scene logic, timers and enemies stay
     * frozen.
     */
    boolean inSubMenu = false;
    /**
     * Which option list the overlay shows: 0 the common list, 1 the in-game list with retry and
     * title, 2 the ranking list with upload and title; 3 marks help opened from the main menu.
     */
    byte menuKind;
    /**
     * Overlay state: 0 opening animation, 1 option list, 2 closing animation, 3 help pages;
     * subTimer counts the 8 animation frames and subCursor is the option row or help page 0 to 4.
     */
    int subState;
    int subTimer;
    int subCursor;
    /**
     * Soft key 2 caption to restore after the overlay or a transition blanks it.
     */
    String rightLabel;
    /**
     * refreshScreen as it was when the overlay opened; if it was false the closing step redraws
     * the scene once itself.
     */
    boolean savedRefresh;
    String[] helpLines;
    int[] helpX;
    int[] helpY;
    /**
     * Highest cleared stage, 0 to 9, persisted at scratchpad offset 4; stage select offers stages
     * 1 to unlockedStages + 1.
     */
    int unlockedStages = 0;
    /**
     * Persisted at offset 12 as 1 or 0; startShake does nothing while it is false.
     */
    boolean vibrationEnabled = false;
    /**
     * Volume 0 to 5, persisted at offset 8; setVolume scales it by 20 to the presenter's 0 to 100
     * range, and 0 also suppresses sound effects entirely.
     */
    int volumeLevel = 3;
    /**
     * Index into jumpKeys, persisted at offset 16; the entries are the DoJa key codes for select,
     * up, 5 and 2.
     */
    int jumpKeyIndex = 0;
    public static final int[] jumpKeys = {20, 17, 5, 2};
    /**
     * Persisted at offset 20 as 1 or 0 and toggled in the option list.
     */
    public boolean autoWallKick = false;
    /**
     * Persisted at offset 24; when off, the play field and ranking screen use a flat colour
     * instead of background images.
     */
    boolean bgEnabled = true;
    /**
     * drawScene draws scene and overlay layers only while this is set; the transition overlay is
     * drawn either way.
     */
    boolean needRedraw = true;
    /**
     * Channel 0 plays music and channel 1 sound effects; the parallel arrays record per channel
     * whether it is playing, which sound index it holds and whether it should restart on
     * completion.
     */
    AudioPresenter[] presenters;
    MediaSound[] sounds;
    boolean[] presenterBusy;
    int[] presenterSound;
    boolean[] presenterLoop;
    /**
     * True until the first sound effect of a frame starts; playSound uses it to drop low-priority
     * effects once another effect already played in the same frame. gameLoop and showYesNo set it
     * back each frame.
     */
    boolean noEffectThisFrame;
    /**
     * Vibrator pulse: startShake sets a 6-frame timer and updateShake keeps the vibrator on until
     * it runs out.
     */
    boolean shaking = false;
    int shakeTimer = 0;
    /**
     * When false, drawScene skips the scene's own layer and draws only the overlays; openHelp
     * clears it so help pages are not drawn over the menu backdrop.
     */
    boolean refreshScreen = true;
    /**
     * Score for the current run; addScore never lets it go below 0.
     */
    int score;
    /**
     * Time left in frames at 15 per second, so 1500 is 100 seconds; timeTotal is the full value
     * used to scale the time bar.
     */
    int timeRemaining;
    int timeTotal;
    /**
     * Stage clear bonus in stage mode, or the time-times-combo bonus added every second scroll in
     * endless mode; effect 13 also shows it.
     */
    public int bonus;
    /**
     * Points held back until flushPending adds them to score; kept at or above 0.
     */
    int pendingScore;
    /**
     * Stomps in the current chain, capped at 99; comboTimer counts frames until the chain resets
     * and is also drawn as a bar width, and maxCombo is the longest chain since its last reset.
     */
    int comboCount;
    int comboTimer;
    int maxCombo;
    /**
     * Local best score per table: index 0 is endless mode, 1 to 10 the stages; persisted at 32 + 4
     * * index.
     */
    int[] bestScores = new int[11];
    /**
     * Server rank per table from the last upload, persisted at 76 + 4 * index; 0 means not ranked
     * since the local best changed, and values above 999 are shown as text.
     */
    int[] rankPositions = new int[11];
    /**
     * Set when score beats the stored best; the result and game over screens then save it through
     * saveBest.
     */
    boolean newRecord;
    /**
     * Frames left in the endless-mode bonus period; while positive the clock and normal spawns
     * stop and an extra enemy appears every 20 frames.
     */
    int flashTimer;
    /**
     * Top ten server scores and names per table, persisted from offsets 120 and 560.
     */
    int[][] rankScores = new int[11][10];
    String[][] rankNames = new String[11][10];
    /**
     * The player character; the canvas moves it when the world scrolls and tests it against
     * segments and the drop item.
     */
    public Player hero;
    /**
     * Enemy slots: regular spawns use only slots 0 to 3, the bonus-period spawns may use all 7;
     * kind 0 marks a free slot.
     */
    Enemy[] enemies = new Enemy[7];
    /**
     * Frames until the next regular spawn and the reload value; 50 in stage mode, 45 in endless
     * mode.
     */
    int spawnTimer;
    int spawnInterval;
    /**
     * Row where the next enemy appears; spawnEnemy raises it to at least two rows above the hero,
     * capped at row 13.
     */
    int spawnLane;
    /**
     * Enemy kinds cycled by spawnIndex; only the first spawnCount entries are used, and spawnCount
     * never exceeds 30.
     */
    byte[] spawnPattern = new byte[30];
    int spawnIndex;
    int spawnCount;
    /**
     * Spawns since the last drop-carrying enemy; spawnRate is the endless-mode count needed,
     * growing by 2 per drop up to 40.
     */
    int spawnCounter;
    int spawnRate;
    /**
     * Stage-mode drop schedule: event i gives drop kind eventTypes[i] to the enemy spawned
     * eventDelays[i] spawns after the previous event; at most 5 events.
     */
    int eventIndex;
    int eventCount;
    byte[] eventTypes = new byte[5];
    int[] eventDelays = new int[5];
    /**
     * Row index of the free drop item, or -1; dropX and dropY are its top-left in world
     * coordinates, its size 29 by 29, and dropType 0 means no item.
     */
    public int dropLane;
    int dropX;
    int dropY;
    byte dropType;
    /**
     * Stage-mode items placed in the level: each entry gives an item kind and an absolute row
     * number counted from the stage start; at most 5.
     */
    int routeIndex;
    int routeCount;
    byte[] routeTypes = new byte[5];
    int[] routeTimes = new int[5];
    /**
     * 0 selects endless mode with generated rows, 1 to 10 load the stage file of that number.
     */
    public int stageIndex;
    /**
     * Starts at 1 and rises by 1 on each world scroll; many rules key off whether it is odd or
     * even.
     */
    public int scrollCount;
    /**
     * Scroll count at which the world stops scrolling and the goal appears; read from the stage
     * file, and the stage's row codes must then fit rowCodes, so it can be at most 10.
     */
    public int finishStep;
    /**
     * Row holding the hero's feet, from findRow; collision and drawing only look at nearby rows.
     */
    public int currentRow;
    /**
     * Sum of rowY[8] over all scrolls, so it grows more negative; adding it to a world y gives
     * height relative to the stage start.
     */
    int scrolledTotal;
    int progressY;
    /**
     * Total climb of the stage in pixels from the stage file; it scales the progress marker and
     * background, so it must not be 0 in stage mode.
     */
    int stageLength;
    /**
     * Set by enterResult when clearing this stage raises unlockedStages.
     */
    boolean canSave;
    /**
     * Star count per stage 1 to 10, read from mn.txt and drawn on the stage select screen.
     */
    int[] stageDifficulty = new int[10];
    /**
     * Frame counter cycling 0 to 95; blinking, bobbing and tile animations take it modulo a
     * divisor of 96.
     */
    int animTick = 0;

    // 20.12 fixed point
    static int fixedBits = 12;
    /**
     * 1.0 in the 20.12 format and the mask of its 12 fraction bits.
     */
    static int fixedOne = 4096;
    static int fixedMask = 4095;
    /**
     * frameStartTime anchors a window of at most one second; frame deadlines are frameStartTime
     * plus a whole number of frame budgets.
     */
    long nextFrameTime;
    long frameStartTime;
    /**
     * Milliseconds per frame in 20.12 fixed point: 1000 / 15 = 66.67, stored as 4096000 / 15 =
     * 273066.
     */
    static int frameBudget = fixedDiv(intToFixed(1000), intToFixed(15));
    /**
     * False when the last frame ran past its deadline; gameLoop then skips drawing for the next
     * frame.
     */
    public static boolean frameOnTime = true;
    /**
     * Frames and late frames counted in the current one-second window.
     */
    static int frameCount = 0;
    static int lateFrames = 0;

    /**
     * Per tile type 0 to 19: image slot, source x and y on it, and drawn cell height; type 0 is
     * empty.
     */
    public static final int[] tileImages = {6, 6, 6, 6, 6, 6, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10};
    public static final int[] spriteBaseX = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 96, 96, 96, 0, 0, 0, 0, 64};
    public static final int[] spriteBaseY = {0, 0, 24, 24, 55, 55, 0, 0, 96, 96, 96, 96, 0, 24, 24, 0, 24, 24, 55, 55};
    public static final int[] tileHeights = {0, 24, 31, 31, 55, 55, 24, 24, 31, 31, 31, 31, 24, 31, 31, 24, 31, 31, 24, 24};
    // low 3 bits: slope kind; higher bits: animation, crumbling, spring and seesaw behaviour
    public static final short[] tileFlags = {0, 0, 2, 1, 4, 3, 8, 16, 10, 18, 9, 17, 32, 34, 33, 64, 66, 65, 128, 256};
    /**
     * Per slope kind 0 to 4 from the low 3 bits of tileFlags: y step per 32-pixel column (8 for a
     * quarter slope, 32 for a 45-degree one), draw y offset, and whether the cell is mirrored.
     */
    private static final int[] tileSlope = {0, -8, 8, -32, 32};
    private static final int[] tileOffsetY = {0, -7, 1, -31, 1};
    private static final boolean[] tileFlipped = {false, false, true, false, true};

    /**
     * Index of each row's first segment for rows 0 to 13; entry 14 is segCount after row 13, so
     * row r spans rowStarts[r] up to rowStarts[r + 1].
     */
    int[] rowStarts = new int[15];
    /**
     * World y at the base of each row, falling as rows go up; rowY[14] is the top of row 13.
     */
    public int[] rowY = new int[15];
    /**
     * Row code each row was built from; isSolidRow reads it, and shiftRows reuses entries 8 to 12
     * as the new rows 0 to 4.
     */
    byte[] rowTypes = new byte[14];
    /**
     * Segment ends x1, y1, x2, y2 of each top surface; the solid band reaches 12 pixels below the
     * surface line.
     */
    int[][] segments = new int[80][4];
    /**
     * Tile type per segment, 0 meaning no segment, which collision and drawing skip.
     */
    byte[] segTypes = new byte[80];
    /**
     * Link bits: 1 joins the segment to seg + 1 on its right, 2 to seg - 1 on its left; joined
     * ends do not block sideways and let a landing carry across the seam.
     */
    byte[] segFlags = new byte[80];
    /**
     * Per-segment state by tile behaviour: crumble countdown bits, spring frame 0 to 4, or seesaw
     * tilt -30 to 30.
     */
    byte[] segState = new byte[80];
    /**
     * For seesaws, y2 - y1 as it was before the latest tilt update; the above and below tests and
     * segmentSurfaceY compare against that earlier line.
     */
    int[] segBaseSlope = new int[80];
    /**
     * Row codes from the stage file: the first 13 build rows 0 to 12, then 8 more are consumed per
     * scroll; 86 entries cap finishStep * 8 + 6 at 86.
     */
    byte[] rowCodes = new byte[86];
    /**
     * Segment the hero bumped from below this frame, or -1, and the hero's centre x at that
     * moment; collideEnemy stuns an enemy landing there within 24 pixels.
     */
    int hitSeg;
    int hitX;
    /**
     * Endless-mode difficulty 0 to 5; nextRowType uses it to widen the pool of row codes and their
     * roll range.
     */
    int difficultyLevel;
    /**
     * Next free segment slot; slot 0 is the permanent floor from initSegments, so building starts
     * at 1.
     */
    int segCount;
    /**
     * World y where the next row is built; each buildRow moves it up by that row's height.
     */
    int buildY;
    /**
     * Image slot for tiles without behaviour bits: 6 for stages 1 to 5, 7 for later stages, 8 in
     * endless mode.
     */
    int stageImage;
    /**
     * Frames since the last scroll, counted only on odd scroll counts; drawExitMarkers lifts the
     * previous exit marker 12 pixels per frame with it.
     */
    int tickInRow = 0;

    /**
     * Frames each effect type lives, indexed by effect type 1 to 14.
     */
    public static final int[] effectLifetimes = {0, 3, 3, 5, 5, 15, 15, 15, 15, 15, 20, 20, 8, 15, 30};
    /**
     * Fixed pool of 16 effects; type 0 marks a free slot.
     */
    static byte[] effectTypes = new byte[16];
    static int[] effectX = new int[16];
    static int[] effectY = new int[16];
    static int[] effectTimers = new int[16];

    public GameCanvas() {
        // instance must be set before the hero and enemies are built, as the static effect code
        // reads it.
        instance = this;
        hero = new Player(this);
        // Segment 0 is the full-width floor at y 0 that every row layout sits on.
        initSegments();
        for (int i = 0; i < 7; i++) {
            enemies[i] = new Enemy(this);
        }
        presenters = new AudioPresenter[2];
        presenterLoop = new boolean[2];
        sounds = new MediaSound[15];
        presenterBusy = new boolean[2];
        presenterSound = new int[2];
        noEffectThisFrame = true;
        for (int i = 0; i < 15; i++) {
            sounds[i] = null;
        }
        // Presenter 0 plays music and presenter 1 effects; both report to mediaAction, which loops
        // sounds flagged in presenterLoop.
        for (int i = 0; i < 2; i++) {
            presenters[i] = null;
            presenterBusy[i] = presenterLoop[i] = false;
            presenters[i] = AudioPresenter.getAudioPresenter(i);
            presenters[i].setMediaListener(this);
            presenterSound[i] = 0;
        }
    }

    /**
     * Draws a source rectangle of an image slot at play-area coordinates, honouring whatever flip
     * mode the caller set.
     */
    public final void drawSprite(int imageIndex, int destX, int destY, int srcX, int srcY, int width, int height) {
        graphics.drawImage(images[imageIndex], originX + destX, originY + destY, srcX, srcY, width, height);
    }

    private void drawSpriteAt(int imageIndex, int destX, int destY) {
        graphics.drawImage(images[imageIndex], originX + destX, originY + destY);
    }

    public final void fillRectAt(int destX, int destY, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(originX + destX, originY + destY, width, height);
    }

    /**
     * Writes one big-endian int at the given scratchpad offset; unlike the other scratchpad
     * helpers it reports failure in a dialog instead of throwing.
     */
    private static void saveIntToScratchpad(int pos, int value) {
        try {
            DataOutputStream out = new DataOutputStream(Connector.openOutputStream("scratchpad:///0;pos=" + pos));
            out.writeInt(value);
            out.close();
        } catch (Exception e) {
            showDialog("" + e);
        }
    }

    /**
     * Reads one big-endian int written by saveIntToScratchpad; failures go to the caller.
     */
    private static int loadIntFromScratchpad(int pos) throws Exception {
        try {
            DataInputStream in = new DataInputStream(Connector.openDataInputStream("scratchpad:///0;pos=" + pos));
            int retData = in.readInt();
            in.close();
            return retData;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Writes the first len bytes of data starting at the offset; data must hold at least len
     * bytes.
     */
    private static void saveBytesToScratchpad(int pos, byte[] data, int len) throws Exception {
        try {
            DataOutputStream out = new DataOutputStream(Connector.openOutputStream("scratchpad:///0;pos=" + pos));
            for (int i = 0; i < len; i++) {
                out.writeByte(data[i]);
            }
            out.close();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reads size bytes from the offset into a new array.
     */
    private static byte[] loadBytesFromScratchpad(int pos, int size) throws Exception {
        byte[] retData = new byte[size];
        try {
            DataInputStream in = new DataInputStream(Connector.openDataInputStream("scratchpad:///0;pos=" + pos));
            for (int i = 0; i < size; i++) {
                retData[i] = in.readByte();
            }
            in.close();
            return retData;
        } catch (Exception e) {
            throw e;
        }
    }

    // picks the sound pack folder matching the handset
    private static String detectDeviceModel() {
        // Candidate folder names for the sound effect archive; every branch below returns one of
        // these entries, with entry 0 as the fallback.
        String[] model_check = {"d505", "f505", "n505", "p900", "p505", "sh252", "sh505", "so505", "so505is", "sa700", "sa702"};
        String[] keiki = new String[2];
        String[] keitai_no = new String[3];
        // The platform string is split into a leading letter, an optional second letter and three
        // model characters; only these positions are inspected.
        String keitai_s = System.getProperty("microedition.platform");
        keiki[0] = String.valueOf(keitai_s.charAt(0));
        keiki[1] = String.valueOf(keitai_s.charAt(1));
        String data;
        // When the second character is one of M, A, O or H, the model characters start one place
        // later and the suffix after them is taken from index 5 instead of 4.
        if (!keiki[1].equals("M") && !keiki[1].equals("A") && !keiki[1].equals("O") && !keiki[1].equals("H")) {
            for (int i = 0; i < 3; i++) {
                keitai_no[i] = String.valueOf(keitai_s.charAt(i + 1));
            }
            data = keitai_s.substring(4);
        } else {
            for (int i = 0; i < 3; i++) {
                keitai_no[i] = String.valueOf(keitai_s.charAt(i + 2));
            }
            data = keitai_s.substring(5);
        }
        // Each branch below is selected by the first character, then picks a folder from model
        // characters 0 and 2 and, for some, the suffix after them.
        if (keiki[0].equals("D")) {
            if (keitai_no[0].equals("9") && keitai_no[2].equals("3")) {
                return model_check[10];
            }
            if (!keitai_no[0].equals("5") && (!keitai_no[0].equals("9") || !keitai_no[2].equals("0"))) {
                if (!keitai_no[2].equals("3") && !keitai_no[2].equals("4")) {
                    return model_check[1];
                }
                return model_check[5];
            }
            return model_check[0];
        }
        if (keiki[0].equals("F")) {
            if (!keitai_no[0].equals("9") && !keitai_no[0].equals("7") || !keitai_no[2].equals("3") && !keitai_no[2].equals("4")) {
                return model_check[1];
            }
            return model_check[10];
        }
        if (keiki[0].equals("N")) {
            if (keiki[1].equals("M")) {
                return model_check[0];
            }
            return model_check[2];
        }
        if (keiki[0].equals("P")) {
            if (keitai_no[0].equals("9") && (keitai_no[2].equals("3") || keitai_no[2].equals("4")) || keitai_s.equals("P703i")) {
                return model_check[10];
            }
            if (keitai_no[0].equals("5")) {
                return model_check[4];
            }
            return model_check[3];
        }
        if (keiki[0].equals("S")) {
            if (keiki[1].equals("H")) {
                if (keitai_no[2].equals("5") && data.equals("i")) {
                    return model_check[6];
                }
                return model_check[5];
            }
            if (keiki[1].equals("O")) {
                if (!keitai_no[0].equals("9") && !keitai_no[0].equals("7")) {
                    if (keitai_no[2].equals("5") && data.equals("i")) {
                        return model_check[7];
                    }
                    return model_check[8];
                }
                return model_check[5];
            }
            if (keiki[1].equals("A")) {
                if (keitai_no[2].equals("2")) {
                    return model_check[10];
                }
                return model_check[9];
            }
        }
        // Any platform not matched above uses the first folder.
        return model_check[0];
    }

    private static String getResourceName() {
        // The third archive has a handset-specific variant: platforms whose string starts with N,
        // or equals one listed string, fetch the alternative name.
        String keitai_s = System.getProperty("microedition.platform");
        String first = String.valueOf(keitai_s.charAt(0));
        if (!first.equals("N") && !keitai_s.equals("SO505i")) {
            return packFiles[2];
        }
        return "[Nres3.zip]";
    }

    // true when the downloaded data is already present in the scratchpad
    private static boolean isDataInstalled() {
        try {
            // Byte 0 of the scratchpad is the install flag written last by downloadPacks.
            byte[] initData = loadBytesFromScratchpad(0, 1);
            // A fresh scratchpad reads 0 here: the defaults volume 3, auto wall kick on and
            // background on are stored before the download starts.
            if (initData[0] == 0) {
                saveIntToScratchpad(8, 3);
                saveIntToScratchpad(20, 1);
                saveIntToScratchpad(24, 1);
                return false;
            } else if (1003 == loadIntFromScratchpad(28)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // A failed read is taken as installed, so startup goes straight to loading.
            return true;
        }
    }

    private void downloadPacks() {
        // The download fills loading bar positions 0 to 60; loadAssets continues from 60.
        try {
            for (int i = 0; i < 2; i++) {
                // Progress: packs 0 and 1 each take 16 steps starting at 0 and 16, pack 2 takes 32
                // to 48, sounds 48 to 54 and stage data 54 to 60.
                downloadPack(packFiles[i], packOffsets[i], packSizes[i], true, 16, i * 48 / 3);
                drawLoading((i + 1) * 48 / 3);
            }
            downloadPack(getResourceName(), packOffsets[2], packSizes[2], true, 16, 32);
            drawLoading(48);
            downloadPack(detectDeviceModel() + "/" + sePackFile, 160000, 1, false, 6, 48);
            downloadPack(stagePackFile, 180000, 1, true, 6, 54);
            // The marker and the install flag are written only after every archive is stored, so
            // an interrupted download leaves flag 0 and is repeated on the next start.
            saveIntToScratchpad(28, 1003);
            byte[] initData = {1};
            saveBytesToScratchpad(0, initData, 1);
        } catch (Exception e) {
            // Without its data the game cannot run, so a failed download ends the application
            // after the dialog.
            showDialog("ネット上からのデータ取得に失敗:" + e);
            IApplication.getCurrentApp().terminate();
        }
    }

    private void downloadPack(String packFile, int pos, int parts, boolean indexed, int progressRange, int progressBase) throws Exception {
        try {
            int length = 0;
            // Part i is written at pos + 4 + 20000 * i and lengths are summed; openArchive later
            // reads one contiguous run of that total from pos + 4, so every part but the last must
            // be exactly 20000 bytes. Three parts of 20000, 20000 and 7000 bytes store 47000 at
            // pos.
            for (int i = 0; i < parts; i++) {
                length += downloadToScratchpad(indexed ? packFile + i + ".jb" : packFile, pos + 4 + 20000 * i);
                drawLoading((i + 1) * progressRange / parts + progressBase);
            }
            // The total length goes into the 4 bytes in front of the data, after all parts are
            // stored.
            DataOutputStream saveData = new DataOutputStream(Connector.openOutputStream("scratchpad:///0;pos=" + pos));
            saveData.writeInt(length);
            saveData.close();
        } catch (Exception e) {
            throw e;
        }
    }

    private static int downloadToScratchpad(String packFile, int pos) throws Exception {
        try {
            // Parts are fetched relative to the application's source URL.
            String url = IApplication.getCurrentApp().getSourceURL();
            HttpConnection httpc = (HttpConnection) Connector.open(url + packFile, Connector.READ, true);
            httpc.setRequestMethod("GET");
            httpc.connect();
            // The whole body is buffered at the size the server reports as its content length, so
            // the response must carry that length.
            int size = (int) httpc.getLength();
            InputStream in = httpc.openInputStream();
            byte[] buf = new byte[size];
            new DataInputStream(in).readFully(buf, 0, size);
            in.close();
            httpc.close();
            OutputStream out = Connector.openOutputStream("scratchpad:///0;pos=" + pos);
            out.write(buf);
            out.close();
            return size;
        } catch (Exception e) {
            throw e;
        }
    }

    private void loadAssets() {
        try {
            // Loading bar steps 65 to 110; each archive is closed and garbage collected before the
            // next is opened, to keep only one inflater in memory.
            drawLoading(65);
            JarInflater jar = openArchive(packOffsets[0]);
            images[1] = loadImage("sys.gif", jar);
            images[2] = loadImage("sys5.gif", jar);
            images[3] = loadImage("font.gif", jar);
            images[4] = loadImage("kururu.gif", jar);
            images[5] = loadImage("nyanko.gif", jar);
            drawLoading(75);
            images[6] = loadImage("stage1.gif", jar);
            images[7] = loadImage("stage2.gif", jar);
            images[8] = loadImage("stage3.gif", jar);
            images[9] = loadImage("belt.gif", jar);
            images[10] = loadImage("map.gif", jar);
            images[16] = loadImage("effect.gif", jar);
            images[17] = loadImage("gameover.gif", jar);
            jar.close();
            System.gc();
            drawLoading(80);
            jar = openArchive(packOffsets[1]);
            images[0] = loadImage("title.jpg", jar);
            images[11] = loadImage("back1_1.jpg", jar);
            images[12] = loadImage("back1_2.jpg", jar);
            images[13] = loadImage("back2.jpg", jar);
            images[14] = loadImage("tobira_l.jpg", jar);
            images[15] = loadImage("tobira_r.jpg", jar);
            jar.close();
            System.gc();
            drawLoading(90);
            jar = openArchive(packOffsets[2]);
            // Sounds 0 to 6 are music for channel 0, 7 to 14 effects for channel 1; playSound maps
            // effect numbers onto sePriority with an offset of 7.
            sounds[0] = loadSound("title1.mld", jar);
            sounds[1] = loadSound("n_suberi_main.mld", jar);
            sounds[2] = loadSound("start1.mld", jar);
            sounds[3] = loadSound("clear1.mld", jar);
            sounds[4] = loadSound("over1.mld", jar);
            sounds[5] = loadSound("title4.mld", jar);
            sounds[6] = loadSound("over2.mld", jar);
            jar.close();
            System.gc();
            drawLoading(100);
            jar = openArchive(160000);
            sounds[7] = loadSound("se01.mld", jar);
            sounds[8] = loadSound("se02.mld", jar);
            sounds[9] = loadSound("se03.mld", jar);
            sounds[10] = loadSound("se05.mld", jar);
            sounds[11] = loadSound("se07.mld", jar);
            sounds[12] = loadSound("se08.mld", jar);
            sounds[13] = loadSound("se10.mld", jar);
            sounds[14] = loadSound("se11.mld", jar);
            jar.close();
            System.gc();
            drawLoading(110);
            jar = openArchive(180000);
            String str = readTextFile("mn.txt", jar);
            jar.close();
            // mn.txt is one comma-separated list: a message count and the messages, 10 stage star
            // counts, then a help line count followed by a text, x, y triple per line.
            String[] data = splitString(str, ',');
            int loc = 0;
            messages = new String[Integer.parseInt(data[loc++])];
            for (int i = 0; i < messages.length; i++) {
                messages[i] = data[loc++];
            }
            for (int i = 0; i < 10; i++) {
                stageDifficulty[i] = Integer.parseInt(data[loc++]);
            }
            helpLines = new String[Integer.parseInt(data[loc++])];
            helpX = new int[helpLines.length];
            helpY = new int[helpLines.length];
            for (int i = 0; i < helpLines.length; i++) {
                helpLines[i] = data[loc++];
                helpX[i] = Integer.parseInt(data[loc++]);
                helpY[i] = Integer.parseInt(data[loc++]);
            }
        } catch (Exception e) {
            // Any parse or load failure ends the application after the dialog.
            showDialog("リソース読み込み失敗:" + e);
            IApplication.getCurrentApp().terminate();
        }
        System.gc();
    }

    private static Image loadImage(String file, JarInflater jar) throws Exception {
        MediaImage mediaImage;
        // Collecting garbage before each decode leaves room for the decoded image.
        System.gc();
        try {
            InputStream in = jar.getInputStream(file);
            mediaImage = MediaManager.getImage(in);
            // use() makes the media data available before getImage is called.
            mediaImage.use();
            in.close();
        } catch (Exception e) {
            throw e;
        }
        return mediaImage.getImage();
    }

    private static MediaSound loadSound(String file, JarInflater jar) throws Exception {
        System.gc();
        try {
            InputStream in = jar.getInputStream(file);
            MediaSound mediaSound = MediaManager.getSound(in);
            // use() prepares the sound so it can be handed to a presenter.
            mediaSound.use();
            in.close();
            return mediaSound;
        } catch (Exception e) {
            throw e;
        }
    }

    // the pack length is stored in front of the pack data
    private static JarInflater openArchive(int pos) throws Exception {
        InputStream in = null;
        JarInflater jar = null;
        try {
            // The 4-byte length in front of the archive bounds the stream, so the inflater sees
            // only this archive's bytes.
            int length = loadIntFromScratchpad(pos);
            in = Connector.openInputStream("scratchpad:///0;pos=" + (pos + 4) + ",length=" + length);
            jar = new JarInflater(in);
            in.close();
            return jar;
        } catch (Exception e) {
            // On failure both streams are closed before the exception goes on to the caller.
            if (in != null) {
                in.close();
            }
            if (jar != null) {
                jar.close();
            }
            throw e;
        }
    }

    private static String readTextFile(String path, JarInflater jar) throws Exception {
        InputStream in = null;
        String retData = "";
        // The file is read in 5120-byte chunks into a growing buffer, decoded as Shift_JIS and
        // trimmed of surrounding whitespace.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[5120];
        int len;
        try {
            in = jar.getInputStream(path);
            while ((len = in.read(buf)) > 0) {
                data.write(buf, 0, len);
            }
            in.close();
            retData = new String(data.toByteArray(), "SJIS");
        } catch (Exception e) {
            if (in != null) {
                in.close();
            }
            throw e;
        }
        return retData.trim();
    }

    private static String[] splitString(String data, char sep) {
        // Line breaks are removed first, so a field may span lines in the file and a trailing
        // newline does not become a field.
        if (data.indexOf('\r') >= 0 || data.indexOf('\n') >= 0) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < data.length(); i++) {
                if (data.charAt(i) != '\r' && data.charAt(i) != '\n') {
                    buf.append(data.charAt(i));
                }
            }
            data = buf.toString();
        }
        // A final separator is ensured so the counting and cutting loops see one separator per
        // field. Example: "a,,b" becomes "a,,b," and splits into "a", "" and "b"; an empty string
        // yields one empty field.
        if (data.equals("") || data.charAt(data.length() - 1) != sep) {
            data += sep;
        }
        // The first pass counts separators to size the array exactly, since the platform has no
        // growable string list used here.
        int count = 0;
        int prev = data.indexOf(sep);
        while (prev >= 0) {
            prev = data.indexOf(sep, prev + 1);
            count++;
        }
        String[] split = new String[count];
        int i = 0;
        int start = 0;
        int end = data.indexOf(sep);
        while (end >= 0) {
            split[i++] = data.substring(start, end);
            start = end + 1;
            end = data.indexOf(sep, start);
        }
        return split;
    }

    private void loadScores() {
        try {
            // Each setting is range-checked, so a blank or damaged scratchpad falls back to
            // defaults instead of out-of-range indices.
            unlockedStages = loadIntFromScratchpad(4);
            if (unlockedStages > 9 || unlockedStages < 0) {
                unlockedStages = 0;
            }
            volumeLevel = loadIntFromScratchpad(8);
            if (volumeLevel > 5 || volumeLevel < 0) {
                volumeLevel = 3;
            }
            vibrationEnabled = loadIntFromScratchpad(12) == 1;
            jumpKeyIndex = loadIntFromScratchpad(16);
            if (jumpKeyIndex < 0 || jumpKeyIndex > 3) {
                jumpKeyIndex = 0;
            }
            autoWallKick = loadIntFromScratchpad(20) == 1;
            bgEnabled = loadIntFromScratchpad(24) == 1;
            // Best scores sit at 32 + 4i and rank positions 44 bytes later at 76 + 4i, for the 11
            // tables.
            for (int i = 0; i < 11; i++) {
                bestScores[i] = loadIntFromScratchpad(32 + (i * 4));
                rankPositions[i] = loadIntFromScratchpad(32 + (i * 4) + 44);
            }
            for (int i = 0; i < 11; i++) {
                // Ten scores per table at 120 + 40i + 4s, and 20-byte Shift_JIS names at 560 +
                // 200i + 20s; trim removes the zero padding written by uploadScores.
                for (int s = 0; s < 10; s++) {
                    rankScores[i][s] = loadIntFromScratchpad(120 + (i * 40) + (s * 4));
                    byte[] data = loadBytesFromScratchpad(560 + (i * 200) + (s * 20), 20);
                    rankNames[i][s] = new String(data, "SJIS");
                    rankNames[i][s] = rankNames[i][s].trim();
                }
            }
        } catch (Exception e) {
            showDialog("Score Data Load:" + e);
        }
    }

    private void uploadScores() {
        byte[] record = new byte[2200];
        try {
            // The request path comes from message 88, followed by the 11 local bests as s0 to s10
            // query parameters.
            String nowString = messages[88];
            for (int i = 0; i <= 10; i++) {
                nowString += "&s" + i + "=" + bestScores[i];
            }
            String result = fetchText(nowString);
            String[] data = splitString(result, ',');
            // The reply's first field is a status: 1, 2 and 3 have their own messages, anything
            // other than 0 is a general failure.
            if (data[0].equals("1")) {
                showDialog(messages[91]);
                return;
            } else if (data[0].equals("2")) {
                showDialog(messages[92]);
                return;
            } else if (data[0].equals("3")) {
                showDialog(messages[93]);
                return;
            } else if ((result == null) || (!data[0].equals("0"))) {
                showDialog(messages[90]);
                return;
            }
            // On success the reply holds 11 rank positions from field 1, then for each table ten
            // name and score pairs starting at field 12 + 20 * table, 232 fields in all.
            for (int i = 0; i <= 10; i++) {
                rankPositions[i] = Integer.parseInt(data[1 + i]);
            }
            for (int wk = 0; wk <= 10; wk++) {
                for (int i = 0; i < 10; i++) {
                    rankNames[wk][i] = data[12 + wk * 20 + i * 2];
                    rankScores[wk][i] = Integer.parseInt(data[13 + wk * 20 + i * 2]);
                }
            }
        } catch (Exception e) {
            // The arrays may already be half overwritten by the reply, so the stored copy is
            // reloaded before reporting the failure.
            loadScores();
            showDialog(messages[90] + e);
            return;
        }
        try {
            // Rank positions are written from offset 76 straight through the 110 scores, which
            // lands them at 120 as loadScores expects.
            DataOutputStream scoreData = new DataOutputStream(Connector.openOutputStream("scratchpad:///0;pos=76"));
            for (int i = 0; i < 11; i++) {
                scoreData.writeInt(rankPositions[i]);
            }
            for (int wk = 0; wk < 11; wk++) {
                for (int i = 0; i < 10; i++) {
                    scoreData.writeInt(rankScores[wk][i]);
                }
            }
            scoreData.close();
            for (int wk = 0; wk < 11; wk++) {
                for (int i = 0; i < 10; i++) {
                    // Each name fills a 20-byte slot padded with zero bytes, so a name must encode
                    // to at most 20 Shift_JIS bytes to stay in its slot.
                    byte[] nameData = rankNames[wk][i].getBytes("SJIS");
                    for (int wk2 = 0; wk2 < nameData.length; wk2++) {
                        record[wk * 200 + i * 20 + wk2] = nameData[wk2];
                    }
                    for (int wk2 = nameData.length; wk2 < 20; wk2++) {
                        record[wk * 200 + i * 20 + wk2] = 0;
                    }
                }
            }
            saveBytesToScratchpad(560, record, 2200);
        } catch (Exception e) {
            showDialog(messages[49] + e);
        }
    }

    private static String fetchText(String page) throws Exception {
        HttpConnection con = null;
        InputStream in = null;
        try {
            // GET relative to the source URL; the body is read at the reported content length and
            // decoded with the platform's default encoding.
            String url = IApplication.getCurrentApp().getSourceURL();
            con = (HttpConnection) Connector.open(url + page, Connector.READ);
            con.setRequestMethod("GET");
            con.connect();
            byte[] buf = new byte[(int) con.getLength()];
            in = con.openInputStream();
            new DataInputStream(in).readFully(buf);
            in.close();
            con.close();
            return new String(buf);
        } catch (Exception e) {
            // Cleanup errors are ignored so the original exception is the one passed on.
            try {
                if (in != null) {
                    in.close();
                }
                if (con != null) {
                    con.close();
                }
            } catch (Exception inexc) {
            }
            throw e;
        }
    }

    final void resumeAllSounds() {
        // Sets device attribute 0 on through PhoneSystem, then restarts the presenters that were
        // playing.
        PhoneSystem.setAttribute(0, 1);
        for (int i = 0; i < 2; i++) {
            if (presenters[i] != null && presenterBusy[i]) {
                presenters[i].play();
            }
        }
        // All keys are marked released, so a press or release missed meanwhile does not leave a
        // key stuck down.
        for (int i = 0; i < 23; i++) {
            keyLatched[i] = 1;
            keyHeld[i] = 1;
        }
    }

    // 0 means pressed; the latched state is cleared once read
    public final int takeKeyState(int key, boolean current) {
        // With current false the press is consumed: the next call returns 1 until a new press
        // event arrives. With current true the held state is returned unchanged.
        int t;
        if (!current) {
            t = keyLatched[key];
            keyLatched[key] = 1;
        } else {
            t = keyHeld[key];
        }
        return t;
    }

    public final void processEvent(int type, int key) {
        // Event type 0 is a key press and 1 a release, stored directly as the key state; other
        // event types and key codes outside 0 to 22 are ignored.
        switch (type) {
            case 0:
            case 1:
                if (key >= 0 && key < 23) {
                    keyLatched[key] = type;
                    keyHeld[key] = type;
                }
                break;
            default:
                break;
        }
    }

    /**
     * All drawing happens in gameLoop through lock and unlock on the canvas graphics, so system
     * repaints draw nothing.
     */
    public final void paint(Graphics g) {
    }

    public final void startShake() {
        // Has no effect while vibration is turned off in the options.
        if (vibrationEnabled) {
            shaking = true;
            shakeTimer = 6;
        }
    }

    private void updateShake() {
        // The vibrator attribute is set on every frame of the pulse and switched off when the
        // 6-frame timer runs out.
        PhoneSystem.setAttribute(1, 1);
        if (--shakeTimer <= 0) {
            PhoneSystem.setAttribute(1, 0);
            shakeTimer = 0;
            shaking = false;
        }
    }

    private static void showDialog(String message) {
        // Shows message in an information dialog; show() blocks until it is dismissed.
        Dialog dlg = new Dialog(0, "");
        dlg.setText(message);
        dlg.show();
    }

    private void drawText(String text, int destX, int destY) {
        // Converts a top-left position in play-area coordinates to the baseline drawString
        // expects, with 3 pixels of extra top margin.
        graphics.drawString(text, originX + destX, originY + destY + fontAscent + 3);
    }

    private void drawTextColor(String text, int destX, int destY, int color) {
        graphics.setColor(color);
        drawText(text, destX, destY);
    }

    private void drawTextShadow(String text, int destX, int destY, int shadowColor, int color) {
        // Drawing the text at the eight one-pixel offsets around (x+1, y+1) in the shadow colour
        // and the text itself on top gives a one-pixel outline.
        graphics.setColor(shadowColor);
        drawText(text, destX, destY);
        drawText(text, destX + 1, destY);
        drawText(text, destX + 2, destY);
        drawText(text, destX, destY + 1);
        drawText(text, destX + 2, destY + 1);
        drawText(text, destX, destY + 2);
        drawText(text, destX + 1, destY + 2);
        drawText(text, destX + 2, destY + 2);
        graphics.setColor(color);
        drawText(text, destX + 1, destY + 1);
    }

    private void drawDigits(int x, int y, int value, int divisor, boolean leadingZeros) {
        // Digits run from the divisor's place down to units, 10 pixels apart, drawn from the 10 by
        // 10 cells on image 3. With leadingZeros false, zero digits are left blank until the first
        // nonzero or the units digit but still take their place, so numbers stay right-aligned: 42
        // with divisor 1000 draws two blanks, then 4 and 2. Digits above the divisor's place are
        // dropped.
        for (int i = divisor; i >= 1; i = i / 10) {
            int n = (value / i) % 10;
            if ((n != 0) || (i == 1)) {
                leadingZeros = true;
            }
            if (leadingZeros) {
                drawSprite(3, x, y, n * 10, 0, 10, 10);
            }
            x += 10;
        }
    }

    private void drawLargeDigits(int x, int y, int value, int divisor) {
        // Always draws every place from divisor down, zero-padded, using 20 by 30 cells; 7 with
        // divisor 10 shows as 07.
        for (int i = divisor; i >= 1; i = i / 10) {
            drawSprite(3, x, y, value / i % 10 * 20, 144, 20, 30);
            x += 20;
        }
    }

    private void drawFrame(int x, int y, int width, int height, int color) {
        // Width and height are split into 8-pixel border tiles: columns and rows count the full
        // tiles between the corners, and the remainders are drawn as partial tiles. Width 135
        // gives 14 full tiles and a 7-pixel piece, covering 8 + 112 + 7 = 127 = 135 - 8.
        int columns = (width >> 3) - 2;
        int rows = (height >> 3) - 2;
        int restX = width % 8;
        int restY = height % 8;
        fillRectAt(x + 8, y + 8, width - 16, height - 16, color);
        drawSprite(1, x, y, 0, 0, 8, 8);
        drawSprite(1, x + width - 8, y + height - 8, 16, 16, 8, 8);
        drawSprite(1, x + width - 8, y, 16, 0, 8, 8);
        drawSprite(1, x, y + height - 8, 0, 16, 8, 8);
        for (int i = 0; i < columns; i++) {
            drawSprite(1, x + 8 + (i << 3), y, 8, 0, 8, 8);
            drawSprite(1, x + 8 + (i << 3), y + height - 8, 8, 16, 8, 8);
        }
        if (restX != 0) {
            drawSprite(1, x + 8 + (columns << 3), y, 8, 0, restX, 8);
            drawSprite(1, x + 8 + (columns << 3), y + height - 8, 8, 16, restX, 8);
        }
        for (int i = 0; i < rows; i++) {
            drawSprite(1, x, y + 8 + (i << 3), 0, 8, 8, 8);
            drawSprite(1, x + width - 8, y + 8 + (i << 3), 16, 8, 8, 8);
        }
        if (restY != 0) {
            drawSprite(1, x, y + 8 + (rows << 3), 0, 8, 8, restY);
            drawSprite(1, x + width - 8, y + 8 + (rows << 3), 16, 8, 8, restY);
        }
    }

    public final void drawBox(int x, int y, int width, int height, int borderColor, int fillColor) {
        // Fills the rectangle, then outlines it one pixel inside its bounds.
        fillRectAt(x, y, width, height, fillColor);
        graphics.setColor(borderColor);
        graphics.drawRect(originX + x, originY + y, width - 1, height - 1);
    }

    // modal yes/no prompt; returns 1 for yes
    private int showYesNo(String message, int textWidth) {
        // Runs its own blocking input and draw loop until select or soft key 1 is pressed; the
        // game loop, timers and frame throttle do not run meanwhile. yesNo 0 puts the cursor on
        // the first choice, which returns 1.
        int yesNo = 0;
        int boxWidth = textWidth + 32;
        // Box and text are centred on x 120, the middle of the play area; textWidth is supplied by
        // the caller, not measured.
        int boxLeft = 120 - (boxWidth >> 1);
        int textLeft = 120 - (textWidth >> 1);
        while (true) {
            // Reset each pass so the cursor sound is never dropped as a second effect in the same
            // frame.
            noEffectThisFrame = true;
            if (takeKeyState(19, false) == 0 || takeKeyState(17, false) == 0) {
                if (yesNo == 0) {
                    yesNo = 1;
                } else {
                    yesNo = 0;
                }
                playSound(1, 8, false);
            }
            if (takeKeyState(20, false) == 0) {
                playSound(1, 7, false);
                if (yesNo == 0) {
                    return 1;
                }
                if (yesNo == 1) {
                    return 0;
                }
            }
            if (takeKeyState(21, false) == 0) {
                playSound(1, 9, false);
                return 0;
            }
            graphics.lock();
            drawFrame(boxLeft, 83, boxWidth, 20, uiColors[5]);
            drawFrame(boxLeft, 103, boxWidth, 45, uiColors[5]);
            drawTextColor(message, textLeft, 84, textColors[0]);
            drawSprite(1, 86, 108 + yesNo * 20, 24, 0, 16, 16);
            drawTextColor(messages[50], 108, 106, textColors[0]);
            drawText(messages[51], 104, 126);
            graphics.unlock(true);
        }
    }

    public final boolean playSound(int channel, int No, boolean repeat) {
        // Effects are skipped outright at volume 0; music still starts and is set to volume 0.
        if (channel == 1) {	// SE
            if (volumeLevel == 0) {
                return true;
            }
        }
        // Asking for the looping sound that is already looping keeps it running instead of
        // restarting it.
        if (presenterBusy[channel]) {
            if ((No == presenterSound[channel]) && repeat) {
                if (presenterLoop[channel]) {
                    return true;
                }
            }
        }
        if (channel == 1) {	// SE
            // sePriority is indexed by effect number minus 7; an effect marked false is dropped
            // once another effect has already started this frame.
            if (!sePriority[No - 7] && !noEffectThisFrame) {
                return true;
            }
            noEffectThisFrame = false;
        }
        try {
            // A presenter holds one sound, so the current one is stopped before the new sound is
            // set.
            if (presenterBusy[channel]) {
                presenters[channel].stop();
            }
            presenterSound[channel] = No;
            presenters[channel].setSound(sounds[No]);
            setVolume(channel, volumeLevel);
            presenters[channel].play();
            presenterBusy[channel] = true;
        } catch (Exception e) {
            // On any failure the presenter is discarded and a fresh one is created with this
            // canvas as listener, so the channel stays usable; the call then returns false.
            presenters[channel].stop();
            presenterBusy[channel] = false;
            presenters[channel] = null;
            System.gc();
            presenters[channel] = AudioPresenter.getAudioPresenter(channel);
            presenters[channel].setMediaListener(this);
            return false;
        }
        // The loop flag is recorded only after playback started, for mediaAction to read.
        presenterLoop[channel] = repeat;
        return true;
    }

    public final void mediaAction(MediaPresenter mp, int type, int data) {
        int channel;
        // Finds which channel produced the event by comparing presenter identity; events from
        // unknown presenters are ignored.
        for (channel = 0; channel < 2; channel++) {
            if (presenters[channel] == mp) {
                break;
            }
        }
        if (channel < 2) {
            switch (type) {
                case 3:	// playback completed
                    if (presenterLoop[channel]) {
                        presenters[channel].play();
                        return;
                    }
                    presenterBusy[channel] = false;
                    break;
                default:
                    break;
            }
        }
    }

    private boolean setVolume(int channel, int volume) {
        try {
            // Attribute 4 is the presenter volume on a 0 to 100 scale, so levels 0 to 5 map to 0,
            // 20, ... 100; a failure is ignored and true is returned regardless.
            presenters[channel].setAttribute(4, 20 * volume);
        } catch (Exception e) {
        }
        return true;
    }

    public final void gameLoop() {
        // initGame blocks until downloads and loading are done before the first frame runs.
        initGame();
        try {
            while (true) {
                updateState();
                if (shaking) {
                    updateShake();
                }
                // Drawing is skipped for one frame after a late frame, trading frames for keeping
                // game speed at 15 updates per second.
                if (frameOnTime) {
                    drawScene();
                }
                throttleFrame();
                // Reset after the frame so the next frame's first effect may play.
                noEffectThisFrame = true;
            }
        } catch (Exception e) {
            showDialog("" + e);
            e.printStackTrace();
            IApplication.getCurrentApp().terminate();
        }
    }

    private void initGame() {
        graphics = getGraphics();
        random = new Random();
        // Sets the drawing font from a packed platform font constant.
        graphics.setFont(Font.getFont(1896875008));
        fontAscent = Font.getDefaultFont().getAscent();
        screenWidth = Display.getWidth();
        screenHeight = Display.getHeight();
        // Centres the 240 by 240 play area on the display and clips to it, so sprites partly off
        // the area are cut at its edges.
        originX = (screenWidth >> 1) - 120;
        originY = (screenHeight >> 1) - 120;
        graphics.setClip(originX, originY, 240, 240);
        setSoftLabel(0, softLabels[0]);
        rightLabel = softLabels[0];
        setSoftLabel(1, rightLabel);
        for (int i = 0; i < 23; i++) {
            keyLatched[i] = 1;
            keyHeld[i] = 1;
        }
        // Scene 0 makes the first updateState call resetToTitle.
        scene = 0;
        drawLoading(0);
        // Downloading only happens when isDataInstalled finds no complete prior download.
        if (!isDataInstalled()) {
            downloadPacks();
        }
        System.gc();
        drawLoading(60);
        loadAssets();
        drawLoading(120);
        loadScores();
        // Starts the frame clock only after loading, so the loading time does not count as late
        // frames.
        resetFrameTiming(15);
        transitioning = false;
        inSubMenu = false;
        System.gc();
    }

    private void drawLoading(int progress) {
        // Draws a full frame immediately, outside the game loop; progress is in pixels of the
        // 120-pixel bar, so 60 is half full.
        graphics.lock();
        fillRectAt(0, 0, 240, 240, uiColors[4]);
        drawTextColor("Now Loading...", 80, 94, textColors[1]);
        fillRectAt(60, 121, 120, 1, Graphics.getColorOfRGB(158, 11, 14));
        if (progress > 0) {
            fillRectAt(60, 121, progress, 1, Graphics.getColorOfRGB(255, 0, 0));
        }
        graphics.unlock(true);
    }

    private void enterTitle() {
        rightLabel = softLabels[0];
        setSoftLabel(1, rightLabel);
        scene = 1;
        // Resets the title cursor; playing music and enabling the menu happen at the end of the
        // transition.
        menuIndex = 0;
        refreshScreen = true;
    }

    private void resetToTitle() {
        // Starts the fade at 17 so the next update reaches 16, switches to the title right away
        // and only fades in.
        enterTitle();
        startTransition((byte) 1);
        fadeTimer = 17;
    }

    private void startGame() {
        JarInflater jar = null;
        try {
            // Fixed enemy pattern for endless mode: the first 10 entries are used at first, and
            // spawnCount grows by 4 to 30 as the climb goes on.
            byte[] stage0 = {1, 1, 1, 2, 1, 1, 3, 1, 1, 2, 3, 1, 4, 1, 1, 2, 3, 4, 1, 5, 1, 2, 3, 1, 2, 4, 4, 1, 2, 5};
            rightLabel = softLabels[0];
            setSoftLabel(1, rightLabel);
            scene = 5;
            sceneTimer = 0;
            // Hero and all enemy slots are reset before the level is built, so nothing from an
            // earlier run collides with new rows.
            hero.setState((byte) 1);
            for (int i = 0; i < 7; i++) {
                enemies[i].deactivate();
            }
            clearEffects();
            spawnLane = 0;
            spawnIndex = 0;
            score = 0;
            pendingScore = 0;
            comboCount = 0;
            comboTimer = 0;
            maxCombo = 0;
            flashTimer = 0;
            currentRow = 0;
            // The camera starts at its lowest allowed position.
            scrollTarget = -208;
            scrollY = -208;
            updateCamera();
            if (stageIndex != 0) {
                jar = openArchive(180000);
                // Stage file layout: stage number, finishStep, stageLength, time in frames,
                // finishStep * 8 + 5 row codes, the spawn pattern with its count, event pairs with
                // their count, then route pairs with their count.
                String[] data = splitString(readTextFile(stageIndex + ".txt", jar), ',');
                jar.close();
                int n = Integer.parseInt(data[0]);
                // A number mismatch is reported but loading continues with the file as read.
                if (n != stageIndex) {
                    showDialog(messages[53] + n);
                }
                finishStep = Integer.parseInt(data[1]);
                stageLength = Integer.parseInt(data[2]);
                timeRemaining = timeTotal = Integer.parseInt(data[3]);
                int loc = loadRowData(data, 4);
                spawnCount = Integer.parseInt(data[loc++]);
                for (int i = 0; i < spawnCount; i++) {
                    spawnPattern[i] = (byte) Integer.parseInt(data[loc++]);
                }
                spawnInterval = 50;
                spawnTimer = 50;
                eventIndex = 0;
                eventCount = Integer.parseInt(data[loc++]);
                for (int i = 0; i < eventCount; i++) {
                    eventTypes[i] = (byte) Integer.parseInt(data[loc++]);
                    eventDelays[i] = Integer.parseInt(data[loc++]);
                }
                spawnCounter = 0;
                routeIndex = 0;
                routeCount = Integer.parseInt(data[loc++]);
                for (int i = 0; i < routeCount; i++) {
                    routeTypes[i] = (byte) Integer.parseInt(data[loc++]);
                    routeTimes[i] = Integer.parseInt(data[loc++]);
                }
                dropLane = -1;
                dropType = 0;
                jar.close();
            } else {
                // Endless mode: 100 seconds of time, enemies every 45 frames, and the first drop
                // after 5 of the first 20 spawns since spawnCounter starts at 5.
                finishStep = 1;
                timeTotal = 1500;
                timeRemaining = 1500;
                spawnInterval = 45;
                spawnTimer = 45;
                stageLength = 0;
                loadRowData(null, 0);
                spawnCount = 10;
                for (int i = 0; i < 30; i++) {
                    spawnPattern[i] = stage0[i];
                }
                spawnCounter = 5;
                spawnRate = 20;
                dropLane = -1;
                dropType = 0;
            }
            scrollCount = 1;
            scrolledTotal = 0;
            progressY = 0;
            // A route item due within the first rows is placed right away instead of waiting for
            // the first playing frame.
            checkRouteEvents();
        } catch (Exception e) {
            if (jar != null) {
                jar.close();
            }
            // Any parse failure returns to the title.
            showDialog(messages[54] + e);
            resetToTitle();
        }
    }

    private void enterResult() {
        rightLabel = softLabels[0];
        setSoftLabel(1, rightLabel);
        scene = 8;
        sceneTimer = 60;
        hero.startFadeOut();
        // Bonus: time left times the longest combo divided by 15, plus 200 per remaining life. 450
        // frames with a best combo of 8 and 2 lives gives 240 + 400 = 640; it is added to the
        // score when scene 8 ends.
        bonus = timeRemaining * maxCombo / 15 + hero.lives * 200;
        comboTimer = 0;
        comboCount = 0;
        setMenuMode(false, (byte) 0);
        playSound(0, 3, false);
        // Only clearing the next locked stage raises the unlock level; replays and stage 10 do
        // not.
        if (unlockedStages < stageIndex && stageIndex <= 9 && stageIndex >= 1) {
            canSave = true;
        } else {
            canSave = false;
        }
        updateCamera();
    }

    public final void enterGameOver() {
        rightLabel = softLabels[0];
        setSoftLabel(1, rightLabel);
        scene = 10;
        sceneTimer = 30;
        updateCamera();
        comboTimer = 0;
        comboCount = 0;
        hero.startJump();
        // Compared before the hero animation so the game over screens can show the record.
        newRecord = score > bestScores[stageIndex];
        setMenuMode(false, (byte) 0);
        // Stage mode and endless mode use different game over music.
        if (stageIndex != 0) {
            playSound(0, 6, false);
            return;
        }
        playSound(0, 4, false);
    }

    public final void addScore(int amount) {
        // Negative amounts are allowed, but the score never drops below 0.
        score += amount;
        if (score < 0) {
            score = 0;
        }
    }

    public final void addPending(int amount) {
        pendingScore += amount;
        if (pendingScore < 0) {
            pendingScore = 0;
        }
    }

    public final void flushPending() {
        // Nothing happens when no points are pending.
        if (pendingScore > 0) {
            score += pendingScore;
            pendingScore = 0;
        }
    }

    private void saveBest(int stage) {
        drawPleaseWait();
        // The rank is reset to 0 because the old server rank no longer matches the new best; the
        // ranking screen then shows the unregistered message until the next upload.
        bestScores[stage] = score;
        rankPositions[stage] = 0;
        saveIntToScratchpad(32 + 4 * stage, bestScores[stage]);
        saveIntToScratchpad(76 + 4 * stage, rankPositions[stage]);
    }

    public final void onStomp(boolean combo) {
        // Points per stomp grow with the chain: the first stomp gives 0, then 2, 5, 8 and so on,
        // staying at 40 from the ninth stomp.
        int[] comboPoints = {0, 2, 5, 8, 15, 21, 27, 33, 40};
        addScore(comboPoints[comboCount > 8 ? 8 : comboCount]);
        if (comboCount < 99) {
            comboCount++;
        }
        if (maxCombo < comboCount) {
            maxCombo = comboCount;
        }
        if (combo) {
            // A combo stomp adds 120 frames to a nearly expired timer or 60 otherwise, capped at
            // 180; a plain stomp adds 80 or 40, capped at 120.
            comboTimer += (comboTimer < 60 ? 120 : 60);
            if (comboTimer > 180) {
                comboTimer = 180;
            }
        } else {
            comboTimer += comboTimer < 40 ? 80 : 40;
            if (comboTimer > 120) {
                comboTimer = 120;
            }
        }
        // Endless mode only: a chain of 11, 22, ... 99 may start the 450-frame bonus period, with
        // chance (tens digit + 1) / 2 percent, 1 percent at 11 and 5 percent at 99.
        if (stageIndex == 0 && flashTimer <= 0 && comboCount / 10 == comboCount % 10 && randomInt(100) < (comboCount % 10 + 1) >> 1) {
            flashTimer = 450;
        }
    }

    private void updateState() {
        // Wraps at 96, which divides by every animation period in use (16, 20, 24).
        if (++animTick >= 96) {
            animTick = 0;
        }
        // A running transition or the options overlay replaces the scene logic, and effects do not
        // advance meanwhile.
        if (transitioning) {
            updateTransition();
            return;
        }
        if (inSubMenu) {
            updateSubMenu();
            return;
        }
        // Soft key 1 opens the overlay only when setMenuMode enabled it; openSubMenu checks that.
        if (takeKeyState(21, false) == 0) {
            openSubMenu();
        }
        switch (scene) {
            case 0:
                resetToTitle();
                break;
            case 1:
                if (takeKeyState(20, false) == 0) {
                    playSound(1, 7, false);
                    scene = 2;
                }
                break;
            case 2:
                if (takeKeyState(20, false) == 0) {
                    playSound(1, 7, false);
                    // Main menu rows: 0 stage select, 1 endless mode, 2 score upload then
                    // rankings, 3 help, 4 quit.
                    switch (menuIndex) {
                        case 0:
                            scene = 3;
                            menuIndex = 1;
                            rightLabel = softLabels[2];
                            setSoftLabel(1, rightLabel);
                            // Drawn at once so the stage select screen appears before the
                            // transition-free scene switch.
                            drawScene();
                            refreshScreen = true;
                            break;
                        case 1:
                            scene = 4;
                            stageIndex = 0;
                            rightLabel = softLabels[2];
                            setSoftLabel(1, rightLabel);
                            break;
                        case 2:
                            setSoftLabel(0, softLabels[6]);
                            // The rankings open after the prompt whether or not the upload was
                            // confirmed.
                            if (1 == showYesNo(messages[48], 188)) {
                                setSoftLabel(0, softLabels[0]);
                                drawPleaseWait();
                                uploadScores();
                            }
                            startTransition((byte) 13);
                            break;
                        case 3:
                            openHelp();
                            break;
                        case 4:
                            setSoftLabel(0, softLabels[2]);
                            if (1 == showYesNo(messages[45], 126)) {
                                IApplication.getCurrentApp().terminate();
                            }
                            setSoftLabel(0, softLabels[1]);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (takeKeyState(17, false) == 0) {
                    // Up and down wrap around the five rows.
                    menuIndex = menuIndex <= 0 ? 4 : menuIndex - 1;
                    playSound(1, 8, false);
                }
                if (takeKeyState(19, false) == 0) {
                    menuIndex = menuIndex >= 4 ? 0 : menuIndex + 1;
                    playSound(1, 8, false);
                }
                break;
            case 3:
                // With nothing unlocked only stage 1 is offered, so the cursor does not move.
                if (unlockedStages > 0) {
                    if (takeKeyState(17, false) == 0) {
                        // Wraps within stages 1 to unlockedStages + 1, the highest being the first
                        // locked stage.
                        menuIndex = menuIndex <= 1 ? unlockedStages + 1 : menuIndex - 1;
                        playSound(1, 8, false);
                        refreshScreen = true;
                        drawScene();
                        refreshScreen = true;
                    }
                    if (takeKeyState(19, false) == 0) {
                        menuIndex = menuIndex >= (unlockedStages + 1) ? 1 : menuIndex + 1;
                        playSound(1, 8, false);
                        refreshScreen = true;
                        drawScene();
                        refreshScreen = true;
                    }
                }
                if (takeKeyState(20, false) == 0) {
                    playSound(1, 7, false);
                    scene = 4;
                    stageIndex = menuIndex;
                    refreshScreen = true;
                }
                if (takeKeyState(22, false) == 0) {
                    rightLabel = softLabels[0];
                    setSoftLabel(1, rightLabel);
                    scene = 2;
                    menuIndex = 0;
                    playSound(1, 9, false);
                    refreshScreen = true;
                }
                break;
            case 4:
                // Select or key 5 starts the stage, also used to skip the intro in scene 5.
                if (takeKeyState(20, false) == 0 || takeKeyState(5, false) == 0) {
                    startTransition((byte) 5);
                    playSound(1, 7, false);
                }
                if (takeKeyState(22, false) == 0) {
                    rightLabel = softLabels[0];
                    setSoftLabel(1, rightLabel);
                    scene = 2;
                    menuIndex = 0;
                    playSound(1, 9, false);
                }
                break;
            case 5:
                if (takeKeyState(20, false) == 0 || takeKeyState(5, false) == 0) {
                    scene = 6;
                    sceneTimer = 30;
                }
                break;
            case 6:
                // Doors open over 30 frames; playing starts and the stage music loops when the
                // timer runs out.
                sceneTimer--;
                if (sceneTimer <= 0) {
                    scene = 7;
                    hero.setState((byte) 2);
                    rightLabel = softLabels[4];
                    setSoftLabel(1, rightLabel);
                    if (stageIndex != 0) {
                        playSound(0, 1, true);
                    } else {
                        playSound(0, 5, true);
                    }
                }
                hero.updateState();
                break;
            case 7:
                updatePlaying();
                break;
            case 8:
                // The clear animation lasts 60 frames; the bonus is added once at its end and the
                // record check repeated with it.
                if (--sceneTimer <= 0) {
                    scene = 9;
                    sceneTimer = 0;
                    score += bonus;
                    newRecord = score > bestScores[stageIndex];
                }
                hero.updateState();
                break;
            case 9:
                // Saving the record and the unlock happens on leaving the result screen, then the
                // stage select is shown through a transition.
                if (takeKeyState(20, false) == 0 || takeKeyState(5, false) == 0) {
                    playSound(1, 7, false);
                    if (newRecord) {
                        saveBest(stageIndex);
                    }
                    if (canSave) {
                        unlockedStages = stageIndex;
                        saveIntToScratchpad(4, unlockedStages);
                    }
                    startTransition((byte) 3);
                }
                break;
            case 10:
                hero.updateState();
                // After 30 frames the retry/title menu appears with the cursor on retry.
                sceneTimer--;
                if (sceneTimer <= 0) {
                    menuIndex = 0;
                    rightLabel = softLabels[5];
                    setSoftLabel(1, rightLabel);
                    scene = 12;
                }
                break;
            case 12:
                hero.updateState();
                if (takeKeyState(17, false) == 0 || takeKeyState(19, false) == 0) {
                    // Only two choices, so both up and down toggle.
                    menuIndex = menuIndex == 0 ? 1 : 0;
                }
                if (takeKeyState(20, false) == 0) {
                    if (newRecord) {
                        saveBest(stageIndex);
                    }
                    rightLabel = softLabels[0];
                    setSoftLabel(1, rightLabel);
                    if (menuIndex == 0) {
                        startTransition((byte) 5);
                    } else {
                        startTransition((byte) 1);
                    }
                    playSound(1, 7, false);
                }
                // Soft key 2 retries the same stage directly.
                if (takeKeyState(22, false) == 0) {
                    if (newRecord) {
                        saveBest(stageIndex);
                    }
                    rightLabel = softLabels[0];
                    setSoftLabel(1, rightLabel);
                    startTransition((byte) 5);
                    playSound(1, 7, false);
                }
                break;
            case 13:
                if (takeKeyState(16, false) == 0) {
                    // Left and right cycle through tables 0 to 10, 0 being endless mode.
                    menuIndex = (menuIndex <= 0 ? 10 : menuIndex - 1);
                    playSound(1, 8, false);
                    refreshScreen = true;
                    drawScene();
                    refreshScreen = true;
                }
                if (takeKeyState(18, false) == 0) {
                    menuIndex = menuIndex >= 10 ? 0 : menuIndex + 1;
                    playSound(1, 8, false);
                    refreshScreen = true;
                    drawScene();
                    refreshScreen = true;
                }
                if ((takeKeyState(20, false) == 0) || (takeKeyState(22, false) == 0)) {
                    rightLabel = softLabels[0];
                    setSoftLabel(1, rightLabel);
                    startTransition((byte) 1);
                    playSound(1, 7, false);
                }
                break;
            default:
                break;
        }
        updateEffects();
    }

    private void updatePlaying() {
        // Segments update first so crumbling, spring and seesaw changes apply before anyone
        // collides with them this frame.
        updateSegments();
        hero.updateState();
        // The hero is 48 pixels tall, so posY + 48 is the feet; currentRow limits the collision
        // search to nearby rows.
        currentRow = findRow(hero.posY + 48);
        // Item pickup and segment collision are skipped while the hero is in another state with
        // its state timer still running.
        if (hero.state == 2 || hero.stateTimer <= 0) {
            collectDrop();
            collideHero(hero);
        }
        for (int i = 0; i < 7; i++) {
            if (enemies[i].kind != 0) {
                enemies[i].updateAi(hero);
                // An enemy may become inactive during updateAi, so kind is checked again before
                // colliding it.
                if (enemies[i].kind != 0 && enemies[i].state != -2) {
                    collideEnemy(enemies[i]);
                    if (hero.state == 2) {
                        enemies[i].checkCollision(hero);
                    }
                }
            }
        }
        // The chain ends the frame its timer reaches 0.
        if (comboTimer > 0 && --comboTimer <= 0) {
            comboTimer = 0;
            comboCount = 0;
        }
        checkRouteEvents();
        // The clock and regular spawns pause during the bonus period, which spawns an extra enemy
        // every 20 frames instead.
        if (flashTimer <= 0) {
            if (--timeRemaining <= 0) {
                enterGameOver();
            }
            if (--spawnTimer <= 0) {
                spawnEnemy();
                spawnTimer = spawnInterval;
            }
        } else {
            if (flashTimer % 20 == 0) {
                spawnExtra();
            }
            flashTimer--;
        }
        // In stage mode, after the last scroll the stage ends when the hero, not jumping, stands
        // at or above the top row's base at the row's open end: x at most 16 or at least 176
        // depending on the top row's side.
        if (stageIndex != 0 && scrollCount >= finishStep) {
            if (hero.posY + 48 <= rowY[14] && (!isSolidRow(13) && hero.posX <= 16 || isSolidRow(13) && hero.posX >= 176) && !hero.jumping) {
                enterResult();
            }
        } else if (hero.posY + 48 <= rowY[10]) {
            scrollWorld();
        }
        // While jumping the camera holds still, unless the hero drops within 40 pixels of the
        // view's bottom.
        if (!hero.jumping || hero.posY > scrollY + 200) {
            updateCamera();
        }
    }

    private void spawnEnemy() {
        // Spawning starts at least two rows above the hero, never above row 13.
        if (spawnLane < currentRow + 2) {
            spawnLane = currentRow + 2 > 13 ? 13 : currentRow + 2;
        }
        // Regular spawns use only slots 0 to 3 and place at most one enemy; nothing spawns when
        // all four are busy.
        for (int i = 0; i < 4; i++) {
            if (enemies[i].kind != 0) {
                continue;
            }
            int lane = spawnLane;
            byte dropKind = 0;
            if (lane < 0) {
                lane = 0;
            }
            if (stageIndex != 0) {
                // Stage mode hands out scheduled drop kinds; endless mode gives a random kind 1 to
                // 4 every spawnRate spawns and makes drops rarer each time.
                if (eventIndex < eventCount && ++spawnCounter >= eventDelays[eventIndex]) {
                    dropKind = eventTypes[eventIndex];
                    spawnCounter = 0;
                    eventIndex++;
                }
            } else if (++spawnCounter >= spawnRate) {
                dropKind = (byte) (randomInt(4) + 1);
                spawnCounter = 0;
                if (40 > spawnRate) {
                    spawnRate += 2;
                }
            }
            // Enemies start at x 204 on rows where isSolidRow is true and at x 4 otherwise, facing
            // inward, with their 40-pixel bodies standing on the lane's top; near the top of the
            // built rows they start 200 pixels higher.
            enemies[i].spawn(spawnPattern[spawnIndex], !isSolidRow(lane), isSolidRow(lane) ? 204 : 4,
                    currentRow + 2 > 13 ? rowY[lane + 1] - 40 - 200 : rowY[lane + 1] - 40, dropKind);
            if (++spawnIndex >= spawnCount) {
                spawnIndex = 0;
            }
            break;
        }
    }

    private void spawnExtra() {
        // Bonus-period spawns take any free slot of the 7 and always use enemy kind 1 without a
        // drop.
        if (spawnLane < currentRow + 2) {
            spawnLane = currentRow + 2 > 13 ? 13 : currentRow + 2;
        }
        for (int i = 0; i < 7; i++) {
            if (enemies[i].kind == 0) {
                int lane = spawnLane;
                enemies[i].spawn((byte) 1, !isSolidRow(lane), isSolidRow(lane) ? 204 : 4,
                        currentRow + 2 > 13 ? rowY[lane + 1] - 40 - 200 : rowY[lane + 1] - 40, (byte) 0);
                return;
            }
        }
    }

    // moves everything down by eight rows and builds the next rows above
    private void scrollWorld() {
        // rowY[8] is negative, since rows are built upward from y 0; subtracting it moves the
        // hero, enemies, drop item, camera and effects down by the height of rows 0 to 7, so world
        // coordinates stay small.
        int advance = rowY[8];
        scrolledTotal += advance;
        hero.posY -= advance;
        for (int i = 0; i < 7; i++) {
            if (enemies[i].kind != 0) {
                enemies[i].posY -= advance;
            }
        }
        if (dropType != 0) {
            dropY -= advance;
            // The drop item keeps its row relation by moving down 8 rows; one below row 0 is
            // removed.
            dropLane -= 8;
            if (dropLane < 0) {
                dropLane = -1;
                dropType = 0;
            }
        }
        // In endless mode every other scroll picks a row 5 to 8 before shiftRows, which then
        // builds that row with the step the item sits on.
        if (stageIndex == 0 && scrollCount % 2 == 0) {
            dropLane = 5 + randomInt(4);
        }
        shiftRows();
        spawnLane = 0;
        scrollY -= advance;
        scrollTarget -= advance;
        // The hero stays in the same physical row, now numbered 8 lower.
        currentRow -= 8;
        scrollEffects(advance);
        scrollCount++;
        // Every second scroll: stage mode gives a life up to 3 lives, or 100 points once at 3;
        // endless mode adds the time-times-combo bonus, refills the clock (120 seconds from scroll
        // 7), lengthens the spawn pattern and places a random item.
        if (scrollCount % 2 == 1) {
            if (stageIndex != 0) {
                if (hero.lives >= 3) {
                    addScore(100);
                } else {
                    hero.lives++;
                }
            } else {
                bonus = timeRemaining * maxCombo / 15;
                addScore(bonus);
                maxCombo = 0;
                timeRemaining = timeTotal = scrollCount >= 7 ? 1800 : 1500;
                if (spawnCount < 30) {
                    spawnCount += 4;
                }
                dropType = (byte) (randomInt(4) + 1);
                dropX = 106;
                // The item sits on the middle step built by row codes 3 and 4, 85 pixels above the
                // row base, 29 being the item's height; x 106 centres it on that 64-wide step from
                // x 88.
                dropY = rowY[dropLane] - 85 - 29;
            }
            playSound(1, 14, false);
            // The reward effect starts at the side of row 1 away from the gap and flies to the
            // hero.
            int x = isSolidRow(1) ? 26 : 214;
            int y = rowY[2];
            if (stageIndex != 0) {
                spawnEffect((byte) 10, x, y);
                return;
            }
            spawnEffect((byte) 11, x, y);
        }
    }

    private int findRow(int y) {
        // Rows go upward with falling y, so the loop stops at the first row whose top lies above
        // y; y = -100 with rowY[1] = -140 gives row 0, and rows beyond 13 are reported as 13.
        int i;
        for (i = 0; i < 13 && y <= rowY[i + 1]; i++) {
        }
        return i;
    }

    private void drawScene() {
        // Everything is drawn into the locked back buffer and shown by the unlock at the end.
        graphics.lock();
        graphics.setFlipMode(Graphics.FLIP_NONE);
        if (needRedraw) {
            if (refreshScreen) {
                switch (scene) {
                    case 1:
                        drawSpriteAt(0, 0, 0);
                        // The title prompt blinks: shown for 10 of every 20 frames.
                        if (animTick % 20 >= 10) {
                            drawTextShadow(messages[55], 90, 160, textColors[1], textColors[0]);
                        }
                        break;
                    case 2:
                        drawSpriteAt(0, 0, 0);
                        drawFrame(53, 150, 135, 80, uiColors[5]);
                        drawSprite(1, 57, 157 + menuIndex * 13, 24, 0, 16, 16);
                        drawTextColor(messages[0], 73, 155, textColors[0]);
                        drawText(messages[1], 73, 168);
                        drawText(messages[2], 73, 181);
                        drawText(messages[3], 73, 194);
                        drawText(messages[4], 73, 207);
                        break;
                    case 3: {
                        // menuIndex counts stages from 1, the per-stage arrays from 0.
                        int stage = menuIndex - 1;
                        drawSpriteAt(0, 0, 0);
                        drawFrame(0, 0, 70, 240, uiColors[5]);
                        drawTextShadow(messages[9], 10, 5, textColors[0], textColors[1]);
                        for (int i = 0; i < 10; i++) {
                            // Stages up to unlockedStages show the open icon, so the first locked
                            // stage is open too.
                            if (i <= unlockedStages) {
                                drawSprite(1, 31, 25 + i * 20, 61, 0, 16, 15);
                            } else {
                                drawSprite(1, 31, 25 + i * 20, 77, 0, 16, 15);
                            }
                            drawDigits(30, 31 + i * 20, i + 1, 10, false);
                        }
                        drawSprite(1, 9, 25 + stage * 20, 24, 0, 16, 16);
                        drawFrame(70, 0, 170, 135, uiColors[5]);
                        drawFrame(70, 135, 170, 25, uiColors[5]);
                        drawFrame(70, 160, 170, 25, uiColors[5]);
                        drawSprite(3, 75, 10, 0, 54, 120, 30);
                        drawLargeDigits(190, 12, menuIndex, 10);
                        drawTextColor(messages[57], 75, 50, textColors[0]);
                        // One star per difficulty point, drawn right to left 12 pixels apart.
                        for (int i = stageDifficulty[stage] - 1; i >= 0; i--) {
                            drawSprite(1, 135 + i * 12, 50, 40, 0, 21, 21);
                        }
                        // Each stage has three description lines, messages 58 + 3 * stage to 60 +
                        // 3 * stage.
                        drawTextColor(messages[58 + stage * 3], 75, 80, textColors[0]);
                        drawTextColor(messages[59 + stage * 3], 85, 95, textColors[0]);
                        drawTextColor(messages[60 + stage * 3], 85, 110, textColors[0]);
                        drawText(messages[6], 75, 140);
                        drawDigits(160, 143, bestScores[menuIndex], 1000000, true);
                        if (rankScores[menuIndex][0] > 0) {
                            drawText(messages[7], 75, 165);
                            drawDigits(160, 168, rankScores[menuIndex][0], 1000000, false);
                        }
                        break;
                    }
                    case 4:
                        drawSpriteAt(0, 0, 0);
                        drawBox(-10, 150, 260, 30, uiColors[5], uiColors[4]);
                        drawTextShadow(messages[8], 90, 155, textColors[3], textColors[1]);
                        break;
                    case 5:
                        drawSpriteAt(14, 0, 0);
                        drawSpriteAt(15, 120, 0);
                        drawFrame(50, 35, 140, 30, uiColors[5]);
                        if (stageIndex != 0) {
                            drawTextShadow(messages[9] + stageIndex, 80, 40, textColors[2], textColors[1]);
                            break;
                        }
                        drawTextShadow(messages[10], 70, 40, textColors[2], textColors[1]);
                        break;
                    case 6:
                        updateCameraDisplay();
                        graphics.setFlipMode(Graphics.FLIP_NONE);
                        // For the first 10 frames the doors slide apart 12 pixels per frame; then
                        // the two start banners slide in from the sides, hold, and slide out
                        // again, moving 40 pixels per frame. At sceneTimer 18 the first banner is
                        // at x 180, at 3 it is at -20.
                        if (sceneTimer > 20) {
                            drawSpriteAt(14, 0 - (30 - sceneTimer) * 12, 0);
                            drawSpriteAt(15, 120 + (30 - sceneTimer) * 12, 0);
                            break;
                        }
                        drawSprite(3, sceneTimer > 15 ? 60 + (sceneTimer - 15) * 40 : sceneTimer <= 5 ? 60 + (sceneTimer - 5) * 40 : 60, 60, 0, 114, 130, 30);
                        drawSprite(3, sceneTimer > 10 ? 90 - (sceneTimer - 10) * 40 : sceneTimer <= 5 ? 90 - (sceneTimer - 5) * 40 : 90, 90, 130, 114, 80, 30);
                        break;
                    case 7:
                        updateCameraDisplay();
                        graphics.setFlipMode(Graphics.FLIP_NONE);
                        hero.drawItemGauge(graphics);
                        if (comboTimer > 0) {
                            // The combo timer bar is its frame count in pixels, up to 180 wide.
                            fillRectAt(2, 234, comboTimer, 4, Graphics.getColorOfRGB(255, 128, 0));
                            if (comboCount >= 2) {
                                drawSprite(3, 34, 214, 160, 30, 64, 24);
                                // Tens digit shown only from 10 up; comboCount never exceeds 99.
                                drawSprite(3, 18, 214, comboCount % 10 << 4, 30, 16, 24);
                                if (comboCount >= 10) {
                                    drawSprite(3, 2, 214, comboCount / 10 << 4, 30, 16, 24);
                                }
                            }
                        }
                        if (stageIndex != 0) {
                            // Progress marker: at the stage start the hero's feet are near y 0 and
                            // the marker at 233; it rises 100 pixels as the climb reaches
                            // stageLength, and is clamped at 133.
                            progressY = 233 + (scrolledTotal + hero.posY + 48) * 100 / stageLength;
                            if (progressY < 133) {
                                progressY = 133;
                            }
                            drawBox(235, 135, 4, 100, Graphics.getColorOfRGB(64, 64, 64), Graphics.getColorOfRGB(255, 0, 0));
                            drawBox(233, progressY, 8, 5, Graphics.getColorOfRGB(64, 64, 64), Graphics.getColorOfRGB(128, 128, 255));
                            break;
                        }
                        // The bonus-period banner scrolls up over its first 40 frames: y goes from
                        // 260 at 450 down to -60 at 410.
                        if (flashTimer >= 410) {
                            drawSprite(3, 45, (flashTimer - 410 << 3) - 60, 0, 84, 150, 30);
                        }
                        break;
                    case 8: {
                        updateCameraDisplay();
                        graphics.setFlipMode(Graphics.FLIP_NONE);
                        // During the last 25 frames the doors close: at 24 each half is 168 pixels
                        // out, from 10 down they are shut.
                        if (sceneTimer < 25) {
                            int ls = sceneTimer <= 10 ? 0 : (sceneTimer - 10) * 12;
                            drawSpriteAt(14, 0 - ls, 0);
                            drawSpriteAt(15, 120 + ls, 0);
                            hero.draw(graphics);
                            graphics.setFlipMode(Graphics.FLIP_NONE);
                        }
                        int tx;
                        int ty;
                        // The first clear banner slides in from the right to x 30 until frame 40,
                        // holds for 5 frames, then rises 6 pixels per frame to y 5.
                        if (sceneTimer > 40) {
                            tx = 30 + (sceneTimer - 40) * 40;
                            ty = 65;
                        } else if (sceneTimer > 35) {
                            tx = 30;
                            ty = 65;
                        } else if (sceneTimer > 25) {
                            tx = 30;
                            ty = 5 + (sceneTimer - 25) * 6;
                        } else {
                            tx = 30;
                            ty = 5;
                        }
                        drawSprite(3, tx, ty, 0, 54, 120, 30);
                        if (sceneTimer > 35) {
                            tx = 90 - (sceneTimer - 35) * 40;
                            ty = 115;
                        } else if (sceneTimer > 25) {
                            tx = 90;
                            ty = 35 + (sceneTimer - 25 << 3);
                        } else {
                            tx = 90;
                            ty = 35;
                        }
                        drawSprite(3, tx, ty, 120, 54, 120, 30);
                        break;
                    }
                    case 9:
                        drawSpriteAt(14, 0, 0);
                        drawSpriteAt(15, 120, 0);
                        hero.draw(graphics);
                        graphics.setFlipMode(Graphics.FLIP_NONE);
                        drawSprite(3, 30, 5, 0, 54, 120, 30);
                        drawSprite(3, 90, 35, 120, 54, 120, 30);
                        drawFrame(30, 70, 180, 100, uiColors[5]);
                        drawTextShadow(messages[11], 40, 74, textColors[0], textColors[1]);
                        drawDigits(120, 80, bonus, 1000000, true);
                        drawTextColor(messages[12], 60, 92, textColors[0]);
                        // Time left as minutes, seconds and leftover frames, from 15 frames per
                        // second.
                        drawDigits(140, 97, timeRemaining / 15 / 60, 1, true);
                        drawDigits(155, 97, timeRemaining / 15 % 60, 10, true);
                        drawDigits(180, 97, timeRemaining % 15, 10, true);
                        drawText(".", 150, 92);
                        drawText(".", 175, 92);
                        drawTextColor(messages[13], 60, 109, textColors[0]);
                        drawDigits(140, 114, maxCombo, 10, true);
                        drawTextColor(messages[14], 60, 126, textColors[0]);
                        for (int i = 0; i < hero.lives; i++) {
                            drawSprite(1, 140 + i * 20, 126, 64, 24, 20, 20);
                        }
                        drawTextShadow(messages[15], 40, 149, textColors[0], textColors[1]);
                        drawDigits(120, 155, score, 1000000, true);
                        if (newRecord) {
                            drawFrame(20, 215, 200, 20, uiColors[5]);
                            drawTextShadow(messages[16], 70, 216, textColors[3], textColors[1]);
                        }
                        if (canSave) {
                            drawFrame(20, 195, 200, 20, uiColors[5]);
                            drawTextShadow(messages[56], 30, 196, textColors[2], textColors[1]);
                        }
                        break;
                    case 10:
                        updateCameraDisplay();
                        graphics.setFlipMode(Graphics.FLIP_NONE);
                        if (sceneTimer < 15) {
                            // Doors close 8 pixels per frame while the game over picture drops 16
                            // pixels per frame to y 24.
                            int ls = sceneTimer << 3;
                            drawSpriteAt(14, 0 - ls, 0);
                            drawSpriteAt(15, 120 + ls, 0);
                            drawSpriteAt(17, 72, 24 + (sceneTimer << 4));
                        }
                        break;
                    case 12:
                        drawSpriteAt(14, 0, 0);
                        drawSpriteAt(15, 120, 0);
                        hero.draw(graphics);
                        graphics.setFlipMode(Graphics.FLIP_NONE);
                        drawSpriteAt(17, 72, 24);
                        drawFrame(30, 80, 180, 90, uiColors[5]);
                        // Game over by time shows one message, by losing lives another.
                        if (timeRemaining <= 0) {
                            drawTextShadow(messages[17], 40, 85, textColors[3], textColors[1]);
                        } else {
                            drawTextShadow(messages[18], 40, 85, textColors[3], textColors[1]);
                        }
                        drawTextShadow(messages[15], 40, 105, textColors[0], textColors[1]);
                        drawDigits(120, 111, score, 1000000, true);
                        if (stageIndex == 0) {
                            drawTextColor(messages[19], 50, 125, textColors[0]);
                            drawTextColor("" + scrollCount, 120, 125, textColors[0]);
                        }
                        if (newRecord) {
                            drawTextShadow(messages[16], 80, 145, textColors[3], textColors[1]);
                        }
                        drawFrame(55, 185, 130, 50, uiColors[5]);
                        drawSprite(1, 60, 192 + menuIndex * 20, 24, 0, 16, 16);
                        drawTextColor(messages[20], 80, 190, textColors[0]);
                        drawText(messages[21], 80, 210);
                        break;
                    case 13:
                        if (bgEnabled) {
                            drawSpriteAt(0, 0, 0);
                        } else {
                            fillRectAt(0, 0, 240, 240, uiColors[0]);
                        }
                        drawFrame(10, 45, 220, 40, uiColors[5]);
                        drawFrame(10, 85, 220, 150, uiColors[5]);
                        drawTextColor(messages[6], 25, 50, textColors[0]);
                        drawDigits(120, 55, bestScores[menuIndex], 1000000, false);
                        // Rank 0 means not ranked since the last local best; above 999 a text
                        // replaces the digits.
                        if (rankPositions[menuIndex] > 0) {
                            drawText(messages[23], 35, 65);
                            if (rankPositions[menuIndex] <= 999) {
                                drawDigits(160, 70, rankPositions[menuIndex], 100, false);
                            } else {
                                drawText(messages[24], 140, 65);
                            }
                        } else {
                            drawText(messages[94], 35, 65);
                        }
                        drawText(messages[25], 15, 88);
                        // An empty table shows a message instead of the list; a blank name skips
                        // its line.
                        if (rankScores[menuIndex][0] != 0) {
                            for (int i = 0; i < 10; i++) {
                                if (!rankNames[menuIndex][i].equals("")) {
                                    // Rank 10 starts 5 pixels further left to fit its extra digit.
                                    int x = i != 9 ? 25 : 20;
                                    int y = 105 + i * 12;
                                    drawText("" + (i + 1) + ". ", x, y);
                                    drawText(rankNames[menuIndex][i], 38, y);
                                    drawDigits(155, y + 5, rankScores[menuIndex][i], 1000000, false);
                                }
                            }
                            break;
                        }
                        drawTextShadow(messages[26], 60, 150, textColors[2], textColors[1]);
                        break;
                    default:
                        break;
                }
            }
            // The ranking header with its bobbing arrows is drawn every frame, even when the scene
            // layer is skipped.
            switch (scene) {
                case 13: {
                    drawFrame(10, 5, 220, 40, uiColors[5]);
                    int arrowY = animTick % 16 >= 8 ? 25 : 27;
                    graphics.setFlipMode(Graphics.FLIP_HORIZONTAL);
                    drawSprite(1, 10, arrowY, 24, 0, 16, 16);
                    graphics.setFlipMode(Graphics.FLIP_NONE);
                    drawSprite(1, 214, arrowY, 24, 0, 16, 16);
                    drawTextShadow(messages[22], 15, 9, textColors[2], textColors[1]);
                    if (menuIndex != 0) {
                        drawTextColor(messages[0], 40, 25, textColors[0]);
                        drawText(messages[9] + menuIndex, 140, 25);
                        break;
                    }
                    drawTextColor(messages[1], 40, 25, textColors[0]);
                    break;
                }
                default:
                    break;
            }
            if (inSubMenu) {
                drawSubMenu();
            }
        }
        // The fade is drawn last so it covers scene and overlay.
        if (transitioning) {
            drawTransition();
        }
        graphics.unlock(true);
    }

    // moves the camera towards its target and draws the play field with the status bar
    private void updateCameraDisplay() {
        // If the camera is more than 80 pixels above its target it jumps to 62 above; otherwise it
        // moves 18 pixels per frame beyond 45 pixels away, 9 per frame beyond 9, and snaps when
        // closer.
        if (scrollY != scrollTarget) {
            if (scrollY - scrollTarget < -80) {
                scrollY = scrollTarget - 62;
            } else if (Math.abs(scrollY - scrollTarget) > 9) {
                int amount = Math.abs(scrollY - scrollTarget);
                int speed = 9;
                if (amount > 45) {
                    speed = 18;
                }
                scrollY += (scrollY > scrollTarget ? -speed : speed);
            } else {
                scrollY = scrollTarget;
            }
        }
        if (bgEnabled) {
            if (stageIndex != 0) {
                // Stage background: offset grows with height climbed as a fraction of stageLength,
                // sliding image 11 down and revealing image 12 above it, capped at 240 when the
                // climb reaches the whole stage.
                int offset = -((scrolledTotal + scrollY + 232) * 240 / stageLength);
                if (offset > 240) {
                    offset = 240;
                }
                int height = 240 - offset;
                if (offset < 240) {
                    drawSprite(11, 0, offset, 0, 0, 240, height);
                }
                if (offset > 0) {
                    drawSprite(12, 0, 0, 0, height, 240, offset);
                }
            } else {
                // Endless background scrolls at half the climb speed and wraps every 480 pixels
                // climbed: at 600 climbed the offset is 300 % 240 = 60, so the bottom 60 rows of
                // image 13 show at the top and its top 180 rows below.
                int offset = (-(scrolledTotal + scrollY) >> 1) % 240;
                int height = 240 - offset;
                drawSprite(13, 0, 0, 0, height, 240, offset);
                if (height > 0) {
                    drawSprite(13, 0, offset, 0, 0, 240, height);
                }
            }
        } else {
            // The status bar covers the top 40 pixels, so only the area below is cleared.
            fillRectAt(0, 40, 240, 200, uiColors[0]);
        }
        // Play field first, then the status bar on top of it, with effects last.
        drawSegments(graphics);
        drawDrop();
        for (int i = 0; i < 7; i++) {
            if (enemies[i].kind != 0) {
                enemies[i].draw(graphics);
            }
        }
        hero.draw(graphics);
        drawExitMarkers(graphics);
        graphics.setFlipMode(Graphics.FLIP_NONE);
        drawSpriteAt(2, 0, 0);
        for (int i = 0; i < hero.lives; i++) {
            drawSprite(1, 4 + i * 20, 0, 64, 24, 20, 20);
        }
        drawSprite(3, 120, 2, 0, 10, 50, 10);
        drawDigits(150, 12, score, 1000000, true);
        fillRectAt(140, 34, 80, 2, Graphics.getColorOfRGB(96, 96, 96));
        // Time bar width is 80 times the fraction of time left.
        fillRectAt(140, 34, 80 * timeRemaining / timeTotal, 2, Graphics.getColorOfRGB(255, 255, 0));
        drawSprite(3, 120, 22, 0, 20, 50, 10);
        // Time rounds up to whole seconds: 1500 frames shows 1:40, 1 frame shows 0:01.
        drawDigits(180, 22, (timeRemaining + 14) / 15 / 60, 1, true);
        drawSprite(3, 191, 22, 100, 0, 10, 10);
        drawDigits(202, 22, (timeRemaining + 14) / 15 % 60, 10, true);
        drawEffects(graphics);
    }

    public final void updateCamera() {
        // The hero is kept 176 pixels below the view's top; -208 is the lowest target allowed, so
        // the view never shows below the floor area.
        scrollTarget = hero.posY - 176;
        if (scrollTarget > -208) {
            scrollTarget = -208;
        }
    }

    private void collectDrop() {
        // Pickup needs the 29-pixel item to overlap a 24-pixel-wide band around the hero's centre
        // and its 48-pixel height, and the hero to have moved down at least 30 pixels this frame.
        if (dropType != 0 && dropX <= hero.getCenterX() + 12 && dropX + 29 >= hero.getCenterX() - 12 && dropY <= hero.posY + 48
                && dropY + 29 >= hero.posY && hero.posY - hero.prevPosY >= 30) {
            hero.setItem(dropType);
            spawnEffect((byte) 9, dropX + 14, dropY + 14);
            spawnEffect((byte) 4, dropX + 14, dropY + 14);
            dropType = 0;
            dropLane = -1;
        }
    }

    private void checkRouteEvents() {
        // Route rows count from the stage start: 8 rows per completed scroll plus currentRow. An
        // item for row 20 at scrollCount 3 is placed once the hero reaches row 2, into row 20 - 16
        // = 4, two rows ahead.
        if (stageIndex != 0 && routeIndex < routeCount && (scrollCount - 1 << 3) + currentRow >= routeTimes[routeIndex] - 2) {
            dropType = routeTypes[routeIndex];
            dropLane = routeTimes[routeIndex] - (scrollCount - 1 << 3);
            dropX = 106;
            // Same placement as endless items: on the middle step 85 pixels above the row base.
            dropY = rowY[dropLane] - 85 - 29;
            routeIndex++;
        }
    }

    private void drawDrop() {
        if (dropType != 0) {
            int x = dropX;
            int y = dropY - scrollY;
            // Drawn only when some of it is below the 40-pixel status bar and above the bottom.
            if (y + 29 >= 40 && y <= 240) {
                graphics.setFlipMode(Graphics.FLIP_NONE);
                drawSprite(1, x, y, 40, 44, 29, 29);
            }
        }
    }

    private void drawPleaseWait() {
        // Drawn straight away because the callers then block on saving or network access without
        // drawing.
        graphics.lock();
        drawBox(0, 100, 240, 40, Graphics.getColorOfRGB(255, 255, 255), Graphics.getColorOfRGB(0, 0, 0));
        drawTextColor(messages[27], 20, 110, Graphics.getColorOfRGB(255, 255, 255));
        graphics.unlock(true);
    }

    private void setMenuMode(boolean enabled, byte menuKind) {
        // Soft key 1 shows the menu caption only while the overlay can be opened.
        menuOpen = enabled;
        this.menuKind = menuKind;
        if (menuOpen) {
            setSoftLabel(0, softLabels[1]);
            return;
        }
        setSoftLabel(0, softLabels[0]);
    }

    private void openSubMenu() {
        // Does nothing unless setMenuMode enabled the overlay for this screen.
        if (menuOpen) {
            inSubMenu = true;
            subState = 0;
            subTimer = 8;
            subCursor = 0;
            savedRefresh = refreshScreen;
            needRedraw = true;
            setSoftLabel(0, softLabels[0]);
            setSoftLabel(1, softLabels[0]);
            playSound(1, 7, false);
        }
    }

    /**
     * Help from the main menu goes straight to the help pages without the opening animation;
     * menuKind 3 makes leaving help return to the menu instead of the option list.
     */
    private void openHelp() {
        inSubMenu = true;
        subState = 3;
        subCursor = 0;
        setSoftLabel(0, softLabels[2]);
        menuKind = 3;
        refreshScreen = false;
        needRedraw = true;
    }

    private void updateSubMenu() {
        switch (subState) {
            case 0:
                // After the 8-frame opening animation the option list is shown.
                if (--subTimer <= 0) {
                    subState = 1;
                    setSoftLabel(0, softLabels[2]);
                    drawScene();
                    refreshScreen = true;
                    needRedraw = true;
                    return;
                }
                break;
            case 1:
                updateOptions();
                return;
            case 2:
                // After the 8-frame closing animation the scene resumes and soft key captions come
                // back.
                if (--subTimer <= 0) {
                    inSubMenu = false;
                    if (!savedRefresh) {
                        drawScene();
                        refreshScreen = true;
                    }
                    setSoftLabel(0, softLabels[1]);
                    setSoftLabel(1, rightLabel);
                    return;
                }
                break;
            case 3:
                // Right and left turn help pages 0 to 4 without wrapping.
                if (subCursor < 4 && takeKeyState(18, false) == 0) {
                    subCursor++;
                    playSound(1, 8, false);
                }
                if (subCursor > 0 && takeKeyState(16, false) == 0) {
                    subCursor--;
                    playSound(1, 8, false);
                }
                // Either select or soft key 1 leaves the help pages.
                if (takeKeyState(20, false) != 0 && takeKeyState(21, false) != 0) {
                    break;
                }
                if (menuKind == 3) {
                    setSoftLabel(0, softLabels[1]);
                    menuKind = 0;
                    inSubMenu = false;
                    refreshScreen = true;
                    return;
                }
                subState = 1;
                subCursor = 0;
                refreshScreen = true;
                needRedraw = true;
                drawScene();
                refreshScreen = true;
                needRedraw = true;
                return;
            default:
                // Any unknown state closes the overlay.
                inSubMenu = false;
                break;
        }
    }

    private void updateOptions() {
        // optionCounts holds the highest cursor index, one less than each list's length (8, 10,
        // 10); options maps cursor rows to actions, and the in-game and ranking lists put their
        // two extra entries first.
        int[] optionCounts = {7, 9, 9};
        int[][] options = {{0, 1, 7, 9, 10, 8, 2, 3}, {5, 4, 0, 1, 7, 9, 10, 8, 2, 3}, {6, 4, 0, 1, 7, 9, 10, 8, 2, 3}};
        if (takeKeyState(17, false) == 0) {
            subCursor = subCursor <= 0 ? optionCounts[menuKind] : subCursor - 1;
            playSound(1, 8, false);
            refreshOptions();
        }
        if (takeKeyState(19, false) == 0) {
            subCursor = subCursor >= optionCounts[menuKind] ? 0 : subCursor + 1;
            playSound(1, 8, false);
            refreshOptions();
        }
        // Action codes: 0 volume, 1 vibration, 2 close, 3 quit, 4 back to title, 5 retry, 6
        // upload, 7 jump key, 8 help, 9 auto wall kick, 10 background.
        switch (options[menuKind][subCursor]) {
            case 0:
                if (takeKeyState(20, false) == 0 || takeKeyState(18, false) == 0) {
                    // Select or right raises the volume and left lowers it, both wrapping within 0
                    // to 5; both presenters take the new level at once.
                    volumeLevel = volumeLevel >= 5 ? 0 : volumeLevel + 1;
                    setVolume(0, volumeLevel);
                    setVolume(1, volumeLevel);
                    playSound(1, 7, false);
                    refreshOptions();
                }
                if (takeKeyState(16, false) == 0) {
                    volumeLevel = volumeLevel <= 0 ? 5 : volumeLevel - 1;
                    setVolume(0, volumeLevel);
                    setVolume(1, volumeLevel);
                    playSound(1, 7, false);
                    refreshOptions();
                }
                break;
            case 1:
                if (takeKeyState(20, false) == 0 || takeKeyState(18, false) == 0 || takeKeyState(16, false) == 0) {
                    vibrationEnabled = !vibrationEnabled;
                    playSound(1, 7, false);
                    refreshOptions();
                }
                break;
            case 2:
                if (takeKeyState(20, false) == 0) {
                    // Closing saves the settings, then runs the 8-frame closing animation.
                    saveSettings();
                    subState = 2;
                    subTimer = 8;
                    setSoftLabel(0, softLabels[0]);
                    playSound(1, 9, false);
                    refreshScreen = true;
                    needRedraw = true;
                }
                break;
            case 3:
                if (takeKeyState(20, false) == 0) {
                    playSound(1, 7, false);
                    // Settings are saved before quitting, retrying or returning to the title so a
                    // change made in this visit is kept.
                    if (1 == showYesNo(messages[45], 126)) {
                        saveSettings();
                        IApplication.getCurrentApp().terminate();
                    }
                    refreshOptions();
                }
                break;
            case 4:
                if (takeKeyState(20, false) == 0) {
                    playSound(1, 7, false);
                    if (1 == showYesNo(messages[46], 126)) {
                        saveSettings();
                        startTransition((byte) 1);
                    }
                    refreshOptions();
                }
                break;
            case 5:
                if (takeKeyState(20, false) == 0) {
                    playSound(1, 7, false);
                    if (1 == showYesNo(messages[47], 106)) {
                        saveSettings();
                        startTransition((byte) 5);
                    }
                    refreshOptions();
                }
                break;
            case 6:
                if (takeKeyState(20, false) == 0) {
                    playSound(1, 7, false);
                    if (1 == showYesNo(messages[48], 188)) {
                        drawPleaseWait();
                        uploadScores();
                    }
                    refreshOptions();
                }
                break;
            case 7:
                if (takeKeyState(20, false) == 0 || takeKeyState(18, false) == 0) {
                    jumpKeyIndex = jumpKeyIndex >= 3 ? 0 : jumpKeyIndex + 1;
                    playSound(1, 7, false);
                    refreshOptions();
                }
                if (takeKeyState(16, false) == 0) {
                    jumpKeyIndex = jumpKeyIndex <= 0 ? 3 : jumpKeyIndex - 1;
                    playSound(1, 7, false);
                    refreshOptions();
                }
                break;
            case 8:
                if (takeKeyState(20, false) == 0) {
                    subState = 3;
                    subCursor = 0;
                    refreshScreen = true;
                    needRedraw = true;
                }
                break;
            case 9:
                if (takeKeyState(20, false) == 0 || takeKeyState(18, false) == 0 || takeKeyState(16, false) == 0) {
                    autoWallKick = !autoWallKick;
                    playSound(1, 7, false);
                    refreshOptions();
                }
                break;
            case 10:
                if (takeKeyState(20, false) == 0 || takeKeyState(18, false) == 0 || takeKeyState(16, false) == 0) {
                    bgEnabled = !bgEnabled;
                    playSound(1, 7, false);
                    refreshOptions();
                }
                break;
            default:
                break;
        }
        // Soft key 1 closes the overlay from any row, saving like the close entry.
        if (takeKeyState(21, false) == 0) {
            saveSettings();
            subState = 2;
            subTimer = 8;
            setSoftLabel(0, softLabels[0]);
            playSound(1, 9, false);
            refreshScreen = true;
            needRedraw = true;
        }
    }

    private void refreshOptions() {
        // Redraws at once so a change shows in the same frame.
        refreshScreen = true;
        needRedraw = true;
        drawScene();
        refreshScreen = true;
        needRedraw = true;
    }

    private void saveSettings() {
        try {
            // Five ints at offsets 8, 12, 16, 20 and 24, the layout loadScores reads back.
            DataOutputStream settingOut = new DataOutputStream(Connector.openOutputStream("scratchpad:///0;pos=8"));
            settingOut.writeInt(volumeLevel);
            settingOut.writeInt(vibrationEnabled ? 1 : 0);
            settingOut.writeInt(jumpKeyIndex);
            settingOut.writeInt(autoWallKick ? 1 : 0);
            settingOut.writeInt(bgEnabled ? 1 : 0);
            settingOut.close();
        } catch (Exception e) {
            showDialog("" + e);
        }
    }

    private void drawSubMenu() {
        // Row y positions of the option list, 13 pixels apart; the cursor sprite sits 2 pixels
        // below its row.
        int[] menuY = {65, 78, 91, 104, 117, 130, 143, 156, 169, 182};
        String[] jumpKeyLabels = {messages[41], messages[42], messages[43], messages[44]};
        graphics.setFlipMode(Graphics.FLIP_NONE);
        switch (subState) {
            case 0: {
                // Opening frame grows from the screen middle: h = (9 - subTimer) * 85 / 8, 10 at
                // the first frame and 85 at the last, so the panel reaches 170 pixels tall.
                int h = (9 - subTimer) * 85 >> 3;
                drawFrame(30, 120 - h, 180, h + h, uiColors[5]);
                return;
            }
            case 1: {
                drawFrame(30, 35, 180, 25, uiColors[5]);
                drawFrame(30, 60, 180, 145, uiColors[5]);
                drawTextColor(messages[28], 95, 40, textColors[0]);
                drawSprite(1, 32, menuY[subCursor] + 2, 24, 0, 16, 16);
                graphics.setColor(textColors[0]);
                int i = 0;
                // The in-game and ranking lists show their two extra entries first; i then counts
                // on through the common entries in the order of the options table.
                if (menuKind == 1) {
                    drawText(messages[20], 50, menuY[i++]);
                    drawText(messages[29], 50, menuY[i++]);
                }
                if (menuKind == 2) {
                    drawText(messages[30], 50, menuY[i++]);
                    drawText(messages[29], 50, menuY[i++]);
                }
                drawText(messages[31], 50, menuY[i]);
                drawText("" + volumeLevel, 160, menuY[i++]);
                drawText(messages[32], 50, menuY[i]);
                if (vibrationEnabled) {
                    drawText(messages[39], 160, menuY[i]);
                } else {
                    drawText(messages[40], 160, menuY[i]);
                }
                i++;
                drawText(messages[33], 50, menuY[i]);
                drawText(jumpKeyLabels[jumpKeyIndex], 160, menuY[i++]);
                drawText(messages[34], 50, menuY[i]);
                if (autoWallKick) {
                    drawText(messages[39], 160, menuY[i]);
                } else {
                    drawText(messages[40], 160, menuY[i]);
                }
                i++;
                drawText(messages[35], 50, menuY[i]);
                if (bgEnabled) {
                    drawText(messages[39], 160, menuY[i]);
                } else {
                    drawText(messages[40], 160, menuY[i]);
                }
                i++;
                drawText(messages[36], 50, menuY[i++]);
                drawText(messages[37], 50, menuY[i++]);
                drawText(messages[38], 50, menuY[i]);
                return;
            }
            case 2: {
                // The closing frame shrinks with the same formula reversed.
                int h = subTimer * 85 >> 3;
                drawFrame(30, 120 - h, 180, h + h, uiColors[5]);
                return;
            }
            case 3: {
                drawFrame(0, 0, 240, 240, uiColors[5]);
                drawTextShadow(helpLines[0], helpX[0], helpY[0], textColors[2], textColors[1]);
                // first and end help line of each page
                int[] pageFirstLine = {1, 11, 21, 34, 38};
                int[] pageEndLine = {11, 21, 34, 38, 47};
                // Pages 3 and 4 add example sprites from the sheets beside the text.
                if (subCursor == 3) {
                    drawBox(120, 110, 40, 40, uiColors[5], uiColors[4]);
                    drawSprite(1, 126, 116, 40, 44, 29, 29);
                    drawBox(20, 110, 40, 40, uiColors[5], uiColors[4]);
                    drawSprite(1, 29, 110, 72, 73, 22, 22);
                    drawSprite(5, 20, 118, 80, 0, 40, 32);
                }
                if (subCursor == 4) {
                    drawBox(20, 50, 32, 32, uiColors[5], uiColors[4]);
                    drawSprite(1, 20, 50, 40, 73, 32, 32);
                    drawBox(20, 90, 32, 32, uiColors[5], uiColors[4]);
                    drawSprite(1, 25, 95, 72, 73, 22, 22);
                    drawBox(20, 130, 32, 32, uiColors[5], uiColors[4]);
                    drawSprite(1, 27, 138, 94, 73, 18, 16);
                    drawBox(20, 170, 32, 32, uiColors[5], uiColors[4]);
                    drawSprite(1, 21, 178, 112, 73, 29, 15);
                }
                drawTextShadow(helpLines[pageFirstLine[subCursor]], helpX[pageFirstLine[subCursor]], helpY[pageFirstLine[subCursor]], textColors[0], textColors[1]);
                for (int i = pageFirstLine[subCursor] + 1; i < pageEndLine[subCursor]; i++) {
                    drawTextColor(helpLines[i], helpX[i], helpY[i], textColors[0]);
                }
                // Arrows bob 2 pixels every 8 frames and show only where another page exists.
                int arrowY = animTick % 16 >= 8 ? 12 : 14;
                if (subCursor > 0) {
                    graphics.setFlipMode(Graphics.FLIP_HORIZONTAL);
                    drawSprite(1, 0, arrowY, 24, 0, 16, 16);
                }
                if (subCursor < 4) {
                    graphics.setFlipMode(Graphics.FLIP_NONE);
                    drawSprite(1, 224, arrowY, 24, 0, 16, 16);
                }
                break;
            }
            default:
                break;
        }
    }

    private void startTransition(byte nextScene) {
        // A transition also closes any menu and blanks both soft keys; the destination scene sets
        // them again.
        transitioning = true;
        fadeTimer = 30;
        this.nextScene = nextScene;
        setMenuMode(false, (byte) 0);
        inSubMenu = false;
        setSoftLabel(0, softLabels[0]);
        rightLabel = softLabels[0];
        setSoftLabel(1, rightLabel);
    }

    private void updateTransition() {
        // Thirty frames in all: 14 frames fading out, the switch at 16, then 16 frames fading in.
        fadeTimer--;
        if (fadeTimer == 16) {
            scene = nextScene;
            inSubMenu = false;
            refreshScreen = true;
            needRedraw = true;
            // Entering the stage intro builds the level through startGame while the screen is
            // black.
            switch (scene) {
                case 1:
                    enterTitle();
                    break;
                case 3:
                    scene = 3;
                    // Coming back from a result, the select cursor starts on the stage just
                    // played.
                    menuIndex = stageIndex;
                    break;
                case 5:
                    startGame();
                    break;
                case 13:
                    scene = 13;
                    menuIndex = 1;
                    break;
                default:
                    break;
            }
            System.gc();
            return;
        }
        // When the fade ends each destination starts its music and allows its menu kind; the intro
        // plays its jingle once.
        if (fadeTimer <= 0) {
            transitioning = false;
            switch (scene) {
                case 1:
                    playSound(0, 0, true);
                    setMenuMode(true, (byte) 0);
                    return;
                case 3:
                    playSound(0, 0, true);
                    setMenuMode(true, (byte) 0);
                    rightLabel = softLabels[2];
                    setSoftLabel(1, rightLabel);
                    drawScene();
                    refreshScreen = true;
                    break;
                case 5:
                    playSound(0, 2, false);
                    setMenuMode(true, (byte) 1);
                    return;
                case 13:
                    playSound(0, 0, true);
                    setMenuMode(true, (byte) 2);
                    rightLabel = softLabels[3];
                    setSoftLabel(1, rightLabel);
                    drawScene();
                    refreshScreen = true;
                    return;
                default:
                    break;
            }
        }
    }

    private void drawTransition() {
        graphics.setColor(Graphics.getColorOfRGB(0, 0, 0));
        // Fading out, 16 bands of 15 pixels grow from 1 to 15 pixels tall between fadeTimer 30 and
        // 19; from 18 to 13 the area is fully black, with the loading text at 17; from 12 the
        // bands shrink toward their bottoms, n = fadeTimer * 15 / 12.
        if (fadeTimer > 18) {
            for (int i = 0; i < 16; i++) {
                fillRectAt(0, (15 - i) * 15, 240, (31 - fadeTimer) * 15 / 12, Graphics.getColorOfRGB(0, 0, 0));
            }
            return;
        }
        if (fadeTimer <= 12) {
            for (int i = 0; i < 16; i++) {
                int n = fadeTimer * 15 / 12;
                fillRectAt(0, (15 - i) * 15 + (15 - n), 240, n, Graphics.getColorOfRGB(0, 0, 0));
            }
            return;
        }
        graphics.fillRect(originX, originY, 240, 240);
        if (fadeTimer == 17) {
            drawTextColor("Now Loading...", 20, 200, Graphics.getColorOfRGB(255, 255, 255));
        }
    }

    private int randomInt(int limit) {
        // Result lies in 0 to limit - 1; limit must be positive.
        return Math.abs(random.nextInt() % limit);
    }

    private static int maxInt(int a, int b) {
        if (a >= b) {
            return a;
        }
        return b;
    }

    private static int minInt(int a, int b) {
        if (b >= a) {
            return a;
        }
        return b;
    }

    private static int fixedToInt(int n) {
        // Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3.
        if (n < 0) {
            return -(roundFixed(-n, 0) >> fixedBits);
        }
        return roundFixed(n, 0) >> fixedBits;
    }

    private static int intToFixed(int n) {
        // Shifts an integer into the 20.12 format; values beyond about 524287 overflow.
        return n << fixedBits;
    }

    // adds half of the last kept decimal digit for rounding
    private static int roundFixed(int n, int digits) {
        // Adds 5 units of the digit after the kept ones, half a unit: digits 0 gives 5 / 10 = 0.5,
        // 2048 in fixed point.
        int divisor = 10;
        for (int i = 0; i < digits; i++) {
            divisor *= 10;
        }
        int delta = fixedDiv(intToFixed(5), intToFixed(divisor));
        if (n < 0) {
            delta = -delta;
        }
        return n + delta;
    }

    private static int fixedMul(int a, int b) {
        int sign = 0;
        int bits = fixedBits;
        int mask = fixedMask;
        // When either operand has no fraction bits the product is one integer multiply.
        if ((a & mask) == 0) {
            return (a >> bits) * b;
        }
        if ((b & mask) == 0) {
            return a * (b >> bits);
        }
        if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
            sign = 1;
        }
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        // Operands are scaled down together until both fit below 2^(31 - bits), so the partial
        // products cannot overflow an int.
        for (; maxInt(a, b) >= 1 << 31 - bits; bits--) {
            a >>= 1;
            b >>= 1;
            mask >>= 1;
        }
        // Sums integer-by-integer, fraction-by-fraction and the two cross products, then restores
        // the shifted-out scale. 1.5 * 2.5 (6144 and 10240) gives 8192 + 1024 + 2048 + 4096 =
        // 15360, which is 3.75.
        int result = ((((a >> bits) * (b >> bits)) << bits) + ((((a & mask) * (b & mask)) >> bits) + (((a & ~mask) * (b & mask)) >> bits)) + (((a & mask) * (b & ~mask)) >> bits)) << (fixedBits - bits);
        // A negative sum here means the product overflowed.
        if (result < 0) {
            throw new ArithmeticException("Overflow");
        }
        if (sign != 0) {
            return -result;
        }
        return result;
    }

    private static int fixedDiv(int a, int b) {
        int sign = 0;
        int bits = fixedBits;
        // Dividing by 1.0 or by a whole number skips the scaled division; 5.0 / 10.0 is 20480 / 10
        // = 2048, which is 0.5.
        if (b == fixedOne) {
            return a;
        }
        if ((b & fixedMask) == 0) {
            return a / (b >> bits);
        }
        if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
            sign = 1;
        }
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        while (maxInt(a, b) >= 1 << 31 - bits) {
            a >>= 1;
            b >>= 1;
            bits--;
        }
        // The dividend is pre-shifted to keep the fraction; 1.5 / 0.5 is (6144 << 12) / 2048 =
        // 12288, which is 3.0.
        int result = ((a << bits) / b) << (fixedBits - bits);
        if (sign != 0) {
            return -result;
        }
        return result;
    }

    private void resetFrameTiming(int fps) {
        // Restarts the one-second window at the new rate.
        frameBudget = fixedDiv(intToFixed(1000), intToFixed(fps));
        frameStartTime = System.currentTimeMillis();
    }

    private void throttleFrame() {
        try {
            frameCount++;
            // If the next frame's deadline has not yet passed, the frame waits for its own
            // deadline; otherwise it is flagged late and no wait happens. With the 15 fps budget,
            // frame 3 is due at 200 ms and frame 4 at 267 ms of the window.
            if (System.currentTimeMillis() <= fixedToInt(fixedMul(intToFixed(frameCount + 1), frameBudget)) + frameStartTime) {
                nextFrameTime = fixedToInt(fixedMul(intToFixed(frameCount), frameBudget)) + frameStartTime;
                while (System.currentTimeMillis() <= nextFrameTime) {
                    Thread.sleep(1L);
                }
                frameOnTime = true;
            } else {
                frameOnTime = false;
                lateFrames++;
            }
            // Every second the window restarts from the current time, so lateness does not pile up
            // across seconds.
            if (System.currentTimeMillis() - frameStartTime < 1000L) {
                return;
            }
            frameStartTime = System.currentTimeMillis();
            lateFrames = 0;
            frameCount = 0;
        } catch (Exception e) {
        }
    }

    private void initSegments() {
        // Segment 0 is the floor: x 0 to 240 at y 0, tile type 1, unlinked.
        segments[0][0] = 0;
        segments[0][2] = 240;
        segments[0][3] = 0;
        segments[0][1] = 0;
        segTypes[0] = 1;
        segFlags[0] = 0;
    }

    private int loadRowData(String[] data, int loc) throws Exception {
        try {
            hitSeg = -1;
            if (stageIndex != 0) {
                // A stage file supplies finishStep * 8 + 5 row codes; the final slot is set to 0.
                int n = (finishStep << 3) + 6;
                for (int i = 0; i < n - 1; i++) {
                    rowCodes[i] = (byte) Integer.parseInt(data[loc++]);
                }
                rowCodes[n - 1] = 0;
                segCount = 1;
                buildY = 0;
                // Rows 0 to 12 come from the first 13 codes and row 13 is always the cap row, code
                // 0.
                for (int i = 0; i < 13; i++) {
                    buildRow(i, rowCodes[i], false);
                }
                buildRow(13, (byte) 0, false);
                // rowStarts[0] is set to 0 afterwards so row 0 also covers the floor segment 0.
                rowStarts[14] = segCount;
                rowStarts[0] = 0;
                rowY[14] = buildY;
                stageImage = stageIndex <= 5 ? 6 : 7;
            } else {
                segCount = 1;
                buildY = 0;
                difficultyLevel = 0;
                // Endless mode starts with ten plain rows alternating codes 1 and 2, then three
                // generated rows.
                for (int i = 0; i < 10; i++) {
                    buildRow(i, (byte) (i % 2 + 1), false);
                }
                byte code = rowTypes[9];
                for (int i = 10; i < 13; i++) {
                    code = nextRowType(code);
                    buildRow(i, code, false);
                }
                buildRow(13, (byte) 0, false);
                rowStarts[14] = segCount;
                rowStarts[0] = 0;
                rowY[14] = buildY;
                stageImage = 8;
            }
            tickInRow = 0;
            return loc;
        } catch (Exception e) {
            throw e;
        }
    }

    // keeps the top rows' segment states and rebuilds the rows above them
    private void shiftRows() {
        // Rows 8 to 12 become rows 0 to 4: their per-segment state is copied to slots from 1, and
        // rebuilding them with keepState lands each segment on its copied slot, as each row code
        // always creates the same number of segments.
        int offset = rowStarts[8] - 1;
        int count = rowStarts[13] - rowStarts[8];
        for (int i = 1; i < count + 1; i++) {
            segTypes[i] = segTypes[i + offset];
            segState[i] = segState[i + offset];
            segBaseSlope[i] = segBaseSlope[i + offset];
        }
        segCount = 1;
        buildY = 0;
        for (int i = 0; i < 5; i++) {
            buildRow(i, rowTypes[i + 8], true);
        }
        tickInRow = 0;
        if (stageIndex != 0) {
            // Stage mode: the new rows 5 to 12 take the next eight codes; the first scroll reads
            // codes 13 to 20.
            for (int i = 5; i < 13; i++) {
                buildRow(i, rowCodes[13 + (scrollCount - 1 << 3) + (i - 5)], false);
            }
            buildRow(13, (byte) 0, false);
            rowStarts[14] = segCount;
            rowStarts[0] = 0;
            rowY[14] = buildY;
            return;
        }
        // Endless mode generates rows 5 to 12, each from its predecessor, and forces the drop row
        // to code 3 or 4, whichever keeps the sides alternating, so the item has its middle step.
        byte code = rowTypes[4];
        for (int i = 5; i < 13; i++) {
            if (dropLane == i) {
                code = isSolidTile(code) ? (byte) 3 : (byte) 4;
            } else {
                code = nextRowType(code);
            }
            buildRow(i, code, false);
        }
        buildRow(13, (byte) 0, false);
        rowStarts[14] = segCount;
        rowStarts[0] = 0;
        rowY[14] = buildY;
        // Every other scroll raises endless difficulty, up to 5.
        if (scrollCount % 2 == 0 && difficultyLevel < 5) {
            difficultyLevel++;
        }
    }

    private byte nextRowType(byte previous) {
        int sum = 0;
        byte[] typesAfterSolid = {1, 3, 11, 21, 23, 41, 43, 25, 29, 47, 51, 53, 45, 55, 61, 63, 27, 31, 13, 49, 65, 71, 5, 73, 57, 7, 67, 75, 4};
        byte[] typesAfterOpen = {2, 4, 12, 22, 24, 42, 44, 26, 30, 48, 52, 54, 46, 56, 62, 64, 28, 32, 14, 50, 66, 72, 6, 74, 58, 8, 68, 76, 3};
        int[] choiceCounts = {5, 10, 14, 20, 25, 29};
        int[] weights = {20, 20, 20, 10, 20, 10, 10, 10, 10, 20, 10, 10, 10, 20, 10, 10, 10, 10, 10, 10, 20, 10, 10, 10, 10, 10, 10, 10};
        // Rolls within a range that widens with difficulty and walks the weights over the first
        // choiceCounts - 1 special codes; a roll past them all gives the plain row. At difficulty
        // 0 the special weights sum to 70 of 120, so half the rolls fall through; a roll of 45
        // passes 20 and 40 and stops at 60, choosing entry 3.
        int roll = randomInt((new int[]{120, 180, 230, 300, 360, 400})[difficultyLevel]);
        for (int i = 0; i < choiceCounts[difficultyLevel] - 1; i++) {
            sum += weights[i];
            if (roll < sum) {
                // Two parallel lists give the same layout for either side, so rows keep
                // alternating sides.
                if (isSolidTile(previous)) {
                    return typesAfterSolid[i + 1];
                }
                return typesAfterOpen[i + 1];
            }
        }
        if (isSolidTile(previous)) {
            return typesAfterSolid[0];
        }
        return typesAfterOpen[0];
    }

    private void buildRow(int row, byte code, boolean keepState) {
        // Records the row's first segment, base y and code before adding segments; segment y
        // offsets are relative to that base.
        rowStarts[row] = segCount;
        rowY[row] = buildY;
        rowTypes[row] = code;
        int y = buildY;
        switch (rowTypes[row]) {
            case 0:
                // The cap row takes the opposite side of the row below.
                if (isSolidRow(row - 1)) {
                    addSegment((byte) 1, (byte) 0, y, 0, -90, 192, keepState);
                } else {
                    addSegment((byte) 1, (byte) 0, y, 48, -90, 192, keepState);
                }
                buildY -= 90;
                return;
            case 1:
                addSegment((byte) 2, (byte) 0, y, 0, -140, 192, keepState);
                buildY -= 140;
                return;
            case 2:
                // Row code 2: one segment from x 48 rising to x 240, its slope kind lifting the
                // right end by 192 / 4 = 48 from y -92 to -140, exactly the 140 the row is tall,
                // so the next row begins at its top.
                addSegment((byte) 3, (byte) 0, y, 48, -92, 192, keepState);
                buildY -= 140;
                return;
            case 3:
                addSegment((byte) 1, (byte) 0, y, 0, -170, 64, keepState);
                addSegment((byte) 1, (byte) 0, y, 88, -85, 64, keepState);
                buildY -= 170;
                return;
            case 4:
                addSegment((byte) 1, (byte) 0, y, 176, -170, 64, keepState);
                addSegment((byte) 1, (byte) 0, y, 88, -85, 64, keepState);
                buildY -= 170;
                return;
            case 5:
                addSegment((byte) 2, (byte) 0, y, 0, -140, 192, keepState);
                addSegment((byte) 2, (byte) 0, y, 0, -230, 128, keepState);
                addSegment((byte) 2, (byte) 0, y, 0, -320, 64, keepState);
                buildY -= 320;
                return;
            case 6:
                addSegment((byte) 3, (byte) 0, y, 48, -92, 192, keepState);
                addSegment((byte) 3, (byte) 0, y, 112, -198, 128, keepState);
                addSegment((byte) 3, (byte) 0, y, 176, -304, 64, keepState);
                buildY -= 320;
                return;
            case 7:
                addSegment((byte) 2, (byte) 0, y, 0, -140, 192, keepState);
                addSegment((byte) 3, (byte) 0, y, 144, -212, 96, keepState);
                addSegment((byte) 2, (byte) 0, y, 0, -332, 128, keepState);
                addSegment((byte) 3, (byte) 0, y, 112, -396, 128, keepState);
                addSegment((byte) 2, (byte) 0, y, 0, -524, 96, keepState);
                buildY -= 524;
                return;
            case 8:
                addSegment((byte) 3, (byte) 0, y, 48, -92, 192, keepState);
                addSegment((byte) 2, (byte) 0, y, 0, -206, 96, keepState);
                addSegment((byte) 3, (byte) 0, y, 112, -300, 128, keepState);
                addSegment((byte) 2, (byte) 0, y, 0, -428, 128, keepState);
                addSegment((byte) 3, (byte) 0, y, 144, -500, 96, keepState);
                buildY -= 524;
                return;
            case 11:
                addSegment((byte) 1, (byte) 1, y, 0, -212, 32, keepState);
                addSegment((byte) 4, (byte) 3, y, 32, -212, 64, keepState);
                addSegment((byte) 3, (byte) 3, y, 96, -148, 32, keepState);
                addSegment((byte) 4, (byte) 2, y, 128, -156, 64, keepState);
                buildY -= 212;
                return;
            case 12:
                addSegment((byte) 5, (byte) 1, y, 48, -92, 64, keepState);
                addSegment((byte) 2, (byte) 3, y, 112, -156, 32, keepState);
                addSegment((byte) 5, (byte) 3, y, 144, -148, 64, keepState);
                addSegment((byte) 1, (byte) 2, y, 208, -212, 32, keepState);
                buildY -= 212;
                return;
            case 13:
                addSegment((byte) 1, (byte) 1, y, 0, -252, 32, keepState);
                addSegment((byte) 4, (byte) 2, y, 32, -252, 160, keepState);
                buildY -= 252;
                return;
            case 14:
                addSegment((byte) 5, (byte) 1, y, 48, -92, 160, keepState);
                addSegment((byte) 1, (byte) 2, y, 208, -252, 32, keepState);
                buildY -= 252;
                return;
            case 21:
                addSegment((byte) 8, (byte) 0, y, 0, -140, 192, keepState);
                buildY -= 140;
                return;
            case 22:
                addSegment((byte) 11, (byte) 0, y, 48, -92, 192, keepState);
                buildY -= 140;
                return;
            case 23:
                addSegment((byte) 1, (byte) 0, y, 0, -94, 192, keepState);
                addSegment((byte) 3, (byte) 0, y, 48, -196, 64, keepState);
                addSegment((byte) 8, (byte) 0, y, 112, -276, 64, keepState);
                addSegment((byte) 3, (byte) 0, y, 176, -352, 64, keepState);
                buildY -= 368;
                return;
            case 24:
                addSegment((byte) 1, (byte) 0, y, 48, -94, 192, keepState);
                addSegment((byte) 2, (byte) 0, y, 0, -368, 64, keepState);
                addSegment((byte) 11, (byte) 0, y, 64, -260, 64, keepState);
                addSegment((byte) 2, (byte) 0, y, 128, -212, 64, keepState);
                buildY -= 368;
                return;
            case 25:
                addSegment((byte) 6, (byte) 1, y, 0, -188, 32, keepState);
                addSegment((byte) 4, (byte) 3, y, 32, -188, 96, keepState);
                addSegment((byte) 7, (byte) 2, y, 128, -92, 64, keepState);
                buildY -= 188;
                return;
            case 26:
                addSegment((byte) 6, (byte) 1, y, 48, -92, 64, keepState);
                addSegment((byte) 5, (byte) 3, y, 112, -92, 96, keepState);
                addSegment((byte) 7, (byte) 2, y, 208, -188, 32, keepState);
                buildY -= 188;
                return;
            case 27:
                addSegment((byte) 9, (byte) 0, y, 0, -218, 96, keepState);
                addSegment((byte) 9, (byte) 0, y, 96, -116, 96, keepState);
                buildY -= 218;
                return;
            case 28:
                addSegment((byte) 10, (byte) 0, y, 48, -92, 96, keepState);
                addSegment((byte) 10, (byte) 0, y, 144, -194, 96, keepState);
                buildY -= 218;
                return;
            case 29:
                addSegment((byte) 9, (byte) 0, y, 0, -140, 192, keepState);
                buildY -= 140;
                return;
            case 30:
                addSegment((byte) 10, (byte) 0, y, 48, -92, 192, keepState);
                buildY -= 140;
                return;
            case 31:
                addSegment((byte) 8, (byte) 1, y, 0, -108, 64, keepState);
                addSegment((byte) 11, (byte) 3, y, 64, -92, 64, keepState);
                addSegment((byte) 8, (byte) 2, y, 128, -108, 64, keepState);
                addSegment((byte) 11, (byte) 1, y, 48, -200, 64, keepState);
                addSegment((byte) 7, (byte) 2, y, 112, -216, 128, keepState);
                buildY -= 216;
                return;
            case 32:
                addSegment((byte) 11, (byte) 1, y, 48, -92, 64, keepState);
                addSegment((byte) 8, (byte) 3, y, 112, -108, 64, keepState);
                addSegment((byte) 11, (byte) 2, y, 176, -92, 64, keepState);
                addSegment((byte) 6, (byte) 1, y, 0, -216, 128, keepState);
                addSegment((byte) 8, (byte) 2, y, 128, -216, 64, keepState);
                buildY -= 216;
                return;
            case 41:
                addSegment((byte) 2, (byte) 1, y, 0, -140, 64, keepState);
                addSegment((byte) 13, (byte) 3, y, 64, -124, 32, keepState);
                addSegment((byte) 13, (byte) 3, y, 96, -116, 32, keepState);
                addSegment((byte) 2, (byte) 2, y, 128, -108, 64, keepState);
                buildY -= 140;
                return;
            case 42:
                addSegment((byte) 3, (byte) 1, y, 48, -92, 64, keepState);
                addSegment((byte) 14, (byte) 3, y, 112, -108, 32, keepState);
                addSegment((byte) 14, (byte) 3, y, 144, -116, 32, keepState);
                addSegment((byte) 3, (byte) 2, y, 176, -124, 64, keepState);
                buildY -= 140;
                return;
            case 43:
                addSegment((byte) 12, (byte) 1, y, 0, -92, 32, keepState);
                addSegment((byte) 12, (byte) 3, y, 32, -92, 32, keepState);
                addSegment((byte) 7, (byte) 2, y, 64, -92, 128, keepState);
                addSegment((byte) 3, (byte) 0, y, 48, -184, 192, keepState);
                buildY -= 232;
                return;
            case 44:
                addSegment((byte) 6, (byte) 1, y, 48, -92, 128, keepState);
                addSegment((byte) 12, (byte) 3, y, 176, -92, 32, keepState);
                addSegment((byte) 12, (byte) 2, y, 208, -92, 32, keepState);
                addSegment((byte) 2, (byte) 0, y, 0, -232, 192, keepState);
                buildY -= 232;
                return;
            case 45:
                addSegment((byte) 1, (byte) 0, y, 0, -282, 64, keepState);
                addSegment((byte) 12, (byte) 1, y, 64, -188, 32, keepState);
                addSegment((byte) 12, (byte) 2, y, 96, -188, 32, keepState);
                addSegment((byte) 1, (byte) 0, y, 128, -94, 64, keepState);
                addSegment((byte) 1, (byte) 0, y, 176, -235, 64, keepState);
                buildY -= 282;
                return;
            case 46:
                addSegment((byte) 1, (byte) 0, y, 48, -94, 64, keepState);
                addSegment((byte) 12, (byte) 1, y, 112, -188, 32, keepState);
                addSegment((byte) 12, (byte) 2, y, 144, -188, 32, keepState);
                addSegment((byte) 1, (byte) 0, y, 176, -282, 64, keepState);
                addSegment((byte) 1, (byte) 0, y, 0, -235, 64, keepState);
                buildY -= 282;
                return;
            case 47:
                addSegment((byte) 1, (byte) 0, y, 128, -94, 64, keepState);
                addSegment((byte) 12, (byte) 1, y, 64, -141, 32, keepState);
                addSegment((byte) 12, (byte) 2, y, 96, -141, 32, keepState);
                addSegment((byte) 1, (byte) 0, y, 0, -188, 64, keepState);
                buildY -= 188;
                return;
            case 48:
                addSegment((byte) 1, (byte) 0, y, 48, -94, 64, keepState);
                addSegment((byte) 12, (byte) 1, y, 112, -141, 32, keepState);
                addSegment((byte) 12, (byte) 2, y, 144, -141, 32, keepState);
                addSegment((byte) 1, (byte) 0, y, 176, -188, 64, keepState);
                buildY -= 188;
                return;
            case 49:
                addSegment((byte) 13, (byte) 1, y, 0, -140, 32, keepState);
                addSegment((byte) 13, (byte) 3, y, 32, -132, 32, keepState);
                addSegment((byte) 13, (byte) 3, y, 64, -124, 32, keepState);
                addSegment((byte) 13, (byte) 3, y, 96, -116, 32, keepState);
                addSegment((byte) 13, (byte) 3, y, 128, -108, 32, keepState);
                addSegment((byte) 13, (byte) 2, y, 160, -100, 32, keepState);
                buildY -= 140;
                return;
            case 50:
                addSegment((byte) 14, (byte) 1, y, 48, -92, 32, keepState);
                addSegment((byte) 14, (byte) 3, y, 80, -100, 32, keepState);
                addSegment((byte) 14, (byte) 3, y, 112, -108, 32, keepState);
                addSegment((byte) 14, (byte) 3, y, 144, -116, 32, keepState);
                addSegment((byte) 14, (byte) 3, y, 176, -124, 32, keepState);
                addSegment((byte) 14, (byte) 2, y, 208, -132, 32, keepState);
                buildY -= 140;
                return;
            case 51:
                addSegment((byte) 16, (byte) 0, y, 0, -140, 192, keepState);
                buildY -= 140;
                return;
            case 52:
                addSegment((byte) 17, (byte) 0, y, 48, -92, 192, keepState);
                buildY -= 140;
                return;
            case 53:
                addSegment((byte) 15, (byte) 0, y, 0, -170, 64, keepState);
                addSegment((byte) 15, (byte) 0, y, 88, -85, 64, keepState);
                buildY -= 170;
                return;
            case 54:
                addSegment((byte) 15, (byte) 0, y, 176, -170, 64, keepState);
                addSegment((byte) 15, (byte) 0, y, 88, -85, 64, keepState);
                buildY -= 170;
                return;
            case 55:
                addSegment((byte) 15, (byte) 0, y, 0, -92, 192, keepState);
                addSegment((byte) 17, (byte) 1, y, 112, -184, 64, keepState);
                addSegment((byte) 14, (byte) 3, y, 176, -200, 32, keepState);
                addSegment((byte) 14, (byte) 2, y, 208, -208, 32, keepState);
                buildY -= 216;
                return;
            case 56:
                addSegment((byte) 15, (byte) 0, y, 48, -92, 192, keepState);
                addSegment((byte) 13, (byte) 1, y, 0, -216, 32, keepState);
                addSegment((byte) 13, (byte) 3, y, 32, -208, 32, keepState);
                addSegment((byte) 16, (byte) 2, y, 64, -200, 64, keepState);
                buildY -= 216;
                return;
            case 57:
                addSegment((byte) 15, (byte) 1, y, 0, -92, 96, keepState);
                addSegment((byte) 6, (byte) 2, y, 96, -92, 96, keepState);
                addSegment((byte) 5, (byte) 0, y, 80, -184, 160, keepState);
                addSegment((byte) 16, (byte) 0, y, 0, -448, 192, keepState);
                buildY -= 448;
                return;
            case 58:
                addSegment((byte) 7, (byte) 1, y, 48, -92, 96, keepState);
                addSegment((byte) 15, (byte) 2, y, 144, -92, 96, keepState);
                addSegment((byte) 4, (byte) 0, y, 0, -344, 160, keepState);
                addSegment((byte) 17, (byte) 0, y, 48, -424, 192, keepState);
                buildY -= 448;
                return;
            case 61:
                addSegment((byte) 1, (byte) 0, y, 64, -92, 128, keepState);
                addSegment((byte) 18, (byte) 0, y, 0, -120, 64, keepState);
                addSegment((byte) 3, (byte) 0, y, 48, -270, 192, keepState);
                buildY -= 318;
                return;
            case 62:
                addSegment((byte) 1, (byte) 0, y, 48, -92, 128, keepState);
                addSegment((byte) 18, (byte) 0, y, 176, -120, 64, keepState);
                addSegment((byte) 2, (byte) 0, y, 0, -318, 192, keepState);
                buildY -= 318;
                return;
            case 63:
                addSegment((byte) 18, (byte) 0, y, 0, -170, 64, keepState);
                addSegment((byte) 1, (byte) 0, y, 88, -85, 64, keepState);
                addSegment((byte) 1, (byte) 0, y, 80, -320, 160, keepState);
                buildY -= 320;
                return;
            case 64:
                addSegment((byte) 18, (byte) 0, y, 176, -170, 64, keepState);
                addSegment((byte) 1, (byte) 0, y, 88, -85, 64, keepState);
                addSegment((byte) 1, (byte) 0, y, 0, -320, 160, keepState);
                buildY -= 320;
                return;
            case 65:
                addSegment((byte) 18, (byte) 0, y, 104, -85, 64, keepState);
                addSegment((byte) 18, (byte) 0, y, 0, -170, 64, keepState);
                addSegment((byte) 3, (byte) 0, y, 80, -296, 160, keepState);
                buildY -= 336;
                return;
            case 66:
                addSegment((byte) 18, (byte) 0, y, 72, -85, 64, keepState);
                addSegment((byte) 18, (byte) 0, y, 176, -170, 64, keepState);
                addSegment((byte) 2, (byte) 0, y, 0, -336, 160, keepState);
                buildY -= 336;
                return;
            case 67:
                addSegment((byte) 18, (byte) 0, y, 0, -185, 64, keepState);
                addSegment((byte) 18, (byte) 0, y, 64, -135, 64, keepState);
                addSegment((byte) 18, (byte) 0, y, 128, -85, 64, keepState);
                buildY -= 200;
                return;
            case 68:
                addSegment((byte) 18, (byte) 0, y, 48, -85, 64, keepState);
                addSegment((byte) 18, (byte) 0, y, 112, -135, 64, keepState);
                addSegment((byte) 18, (byte) 0, y, 176, -185, 64, keepState);
                buildY -= 200;
                return;
            case 71:
                addSegment((byte) 2, (byte) 0, y, 48, -120, 128, keepState);
                addSegment((byte) 1, (byte) 0, y, 0, -202, 32, keepState);
                addSegment((byte) 19, (byte) 0, y, 56, -294, 128, keepState);
                addSegment((byte) 1, (byte) 0, y, 176, -386, 64, keepState);
                buildY -= 386;
                return;
            case 72:
                addSegment((byte) 3, (byte) 0, y, 64, -88, 128, keepState);
                addSegment((byte) 1, (byte) 0, y, 208, -202, 32, keepState);
                addSegment((byte) 19, (byte) 0, y, 56, -294, 128, keepState);
                addSegment((byte) 1, (byte) 0, y, 0, -386, 64, keepState);
                buildY -= 386;
                return;
            case 73:
                addSegment((byte) 2, (byte) 0, y, 0, -132, 160, keepState);
                addSegment((byte) 1, (byte) 0, y, 0, -224, 64, keepState);
                addSegment((byte) 19, (byte) 0, y, 112, -224, 128, keepState);
                addSegment((byte) 3, (byte) 0, y, 160, -300, 80, keepState);
                buildY -= 320;
                return;
            case 74:
                addSegment((byte) 3, (byte) 0, y, 80, -92, 160, keepState);
                addSegment((byte) 1, (byte) 0, y, 176, -224, 64, keepState);
                addSegment((byte) 19, (byte) 0, y, 0, -224, 128, keepState);
                addSegment((byte) 2, (byte) 0, y, 0, -320, 80, keepState);
                buildY -= 320;
                return;
            case 75:
                addSegment((byte) 1, (byte) 0, y, 128, -92, 64, keepState);
                addSegment((byte) 19, (byte) 0, y, 0, -184, 128, keepState);
                addSegment((byte) 1, (byte) 0, y, 0, -276, 64, keepState);
                addSegment((byte) 19, (byte) 0, y, 48, -368, 192, keepState);
                addSegment((byte) 2, (byte) 0, y, 0, -500, 160, keepState);
                buildY -= 500;
                return;
            case 76:
                addSegment((byte) 1, (byte) 0, y, 48, -92, 64, keepState);
                addSegment((byte) 19, (byte) 0, y, 112, -184, 128, keepState);
                addSegment((byte) 1, (byte) 0, y, 176, -276, 64, keepState);
                addSegment((byte) 19, (byte) 0, y, 0, -368, 192, keepState);
                addSegment((byte) 3, (byte) 0, y, 80, -460, 160, keepState);
                buildY -= 500;
                break;
            default:
                break;
        }
    }

    private void addSegment(byte tile, byte link, int baseY, int x, int dy, int width, boolean keepState) {
        // With keepState the tile type, crumble or spring state and seesaw slope were copied into
        // this slot by shiftRows and are kept; links and coordinates are always rebuilt.
        if (!keepState) {
            segTypes[segCount] = tile;
            segState[segCount] = 0;
            segBaseSlope[segCount] = 0;
        }
        segFlags[segCount] = link;
        segments[segCount][0] = x;
        segments[segCount][1] = baseY + dy;
        segments[segCount][2] = x + width;
        segments[segCount][3] = segments[segCount][1];
        // The right end's y follows the slope kind: kind 2 lowers it by width / 4, kind 1 raises
        // it by width / 4, kinds 4 and 3 by the full width. A 192-wide kind-1 segment at y -92
        // ends at -140.
        short tflag = tileFlags[segTypes[segCount]];
        if ((tflag & 7) == 2) {
            segments[segCount][3] += width >> 2;
        }
        if ((tflag & 7) == 1) {
            segments[segCount][3] -= width >> 2;
        }
        if ((tflag & 7) == 4) {
            segments[segCount][3] += width;
        }
        if ((tflag & 7) == 3) {
            segments[segCount][3] -= width;
        }
        // A kept seesaw gets its preserved tilt reapplied to the new coordinates.
        if (keepState && (tflag & 0x100) != 0) {
            updateSegmentTilt(segCount);
        }
        segCount++;
    }

    private boolean isSolidRow(int r) {
        // The cap row, code 0, takes the opposite value of the row below it.
        if (rowTypes[r] == 0) {
            if (isSolidRow(r - 1)) {
                return false;
            }
            return true;
        }
        return isSolidTile(rowTypes[r]);
    }

    private static boolean isSolidTile(byte type) {
        // True for the codes whose layout leaves the gap on the left, such as code 2 whose segment
        // spans x 48 to 240; code 1 spans x 0 to 192 and returns false.
        switch (type) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 12:
            case 14:
            case 22:
            case 23:
            case 26:
            case 28:
            case 30:
            case 31:
            case 42:
            case 43:
            case 46:
            case 48:
            case 50:
            case 52:
            case 54:
            case 55:
            case 58:
            case 61:
            case 63:
            case 65:
            case 68:
            case 71:
            case 73:
            case 76:
                return true;
            default:
                return false;
        }
    }

    private void updateSegments() {
        hitSeg = -1;
        // Rows 0 to 12 only; the cap row has no behaviour tiles.
        for (int seg = 1; seg < rowStarts[13]; seg++) {
            if ((tileFlags[segTypes[seg]] & 0x20) != 0) {
                // crumbling tile: bit 0x40 counts down to collapse, bit 0x80 counts down to recovery
                if ((segState[seg] & 0x80) == 0) {
                    // The 0x40 bit is cleared on each update and set again only when the hero
                    // lands, so the count only grows while the hero keeps standing on the tile; at
                    // the sixth frame it collapses, and a break resets it to 0.
                    if ((segState[seg] & 0x40) != 0) {
                        byte s = (byte) ((segState[seg] & 0x3f) + 1);
                        segState[seg] = (byte) (s & 0x3f);
                        if (s > 5) {
                            // -68 is 0x80 with a 60-frame recovery count; the segment stays gone
                            // for 60 frames and neighbours drop their link to it so it no longer
                            // joins them.
                            segState[seg] = -68;
                            if ((segFlags[seg] & 2) != 0) {
                                segFlags[seg - 1] = (byte) (segFlags[seg - 1] & 2);
                            }
                            if ((segFlags[seg] & 1) != 0) {
                                segFlags[seg + 1] = (byte) (segFlags[seg + 1] & 1);
                            }
                        }
                    } else {
                        segState[seg] = 0;
                    }
                } else {
                    // Counts the recovery down; at 0 the segment returns and the neighbours' links
                    // are restored.
                    byte s = (byte) ((segState[seg] & 0x3f) - 1);
                    segState[seg] = (byte) (0x80 | s & 0x3f);
                    if (s <= 0) {
                        segState[seg] = 0;
                        if ((segFlags[seg] & 2) != 0) {
                            segFlags[seg - 1] = (byte) (segFlags[seg - 1] | 1);
                        }
                        if ((segFlags[seg] & 1) != 0) {
                            segFlags[seg + 1] = (byte) (segFlags[seg + 1] | 2);
                        }
                    }
                }
            } else if ((tileFlags[segTypes[seg]] & 0x80) != 0) {
                // Spring state counts 4 down to 0, choosing the frame drawn.
                if (segState[seg] > 0) {
                    segState[seg]--;
                }
            } else if ((tileFlags[segTypes[seg]] & 0x100) != 0) {
                // Seesaw tilt relaxes one step per frame toward level and is held within -30 to 30
                // before the ends are recomputed.
                if (segState[seg] > 0) {
                    segState[seg]--;
                } else if (segState[seg] < 0) {
                    segState[seg]++;
                }
                if (segState[seg] > 30) {
                    segState[seg] = 30;
                }
                if (segState[seg] < -30) {
                    segState[seg] = -30;
                }
                updateSegmentTilt(seg);
            }
        }
        // Counts frames after a scroll, only on odd scroll counts.
        if (scrollCount % 2 == 1) {
            tickInRow++;
        }
    }

    private void updateSegmentTilt(int seg) {
        // The slope before the update is kept so isAboveSegment and isBelowSegment can test
        // against the line from before this frame.
        segBaseSlope[seg] = segments[seg][3] - segments[seg][1];
        byte tilt = segState[seg];
        int centerY = segments[seg][1] + segments[seg][3] >> 1;
        int halfWidth = segments[seg][2] - segments[seg][0] >> 1;
        // Ends are set around the fixed centre by tilt / 30 of the half-width: 30 gives a
        // 45-degree slope. A 128-wide seesaw tilted 15 has its ends 32 pixels above and below the
        // centre.
        segments[seg][1] = centerY - tilt * halfWidth / 30;
        segments[seg][3] = centerY + tilt * halfWidth / 30;
    }

    private void applyTilt(int seg, int x) {
        // A landing pushes tilt by -10 at the left end up to +10 at the right end, in proportion
        // to the distance from the centre: 32 pixels right of centre on a 128-wide seesaw adds 5.
        int halfWidth = segments[seg][2] - segments[seg][0] >> 1;
        int push = (x - (segments[seg][0] + halfWidth)) * 10 / halfWidth;
        segState[seg] += push;
    }

    private boolean isAboveSegment(int seg, int x, int y) {
        // base is the left end's y on the line from before the last tilt update, so this tests
        // whether the point was on or above that earlier line.
        int base = segments[seg][1] + segments[seg][3] - segBaseSlope[seg] >> 1;
        int w = segments[seg][2] - segments[seg][0];
        int h = segBaseSlope[seg];
        if (y <= (x - segments[seg][0]) * h / w + base) {
            return true;
        }
        return false;
    }

    private boolean isBelowSegment(int seg, int x, int y) {
        // Same earlier line, offset by the 12-pixel thickness, to test whether the point was below
        // the underside.
        int base = segments[seg][1] + segments[seg][3] - segBaseSlope[seg] >> 1;
        int w = segments[seg][2] - segments[seg][0];
        int h = segBaseSlope[seg];
        if (y >= (x - segments[seg][0]) * h / w + base + 12) {
            return true;
        }
        return false;
    }

    public final int segmentSurfaceY(int seg, int x) {
        int base = segments[seg][1] + segments[seg][3] - segBaseSlope[seg] >> 1;
        int w = segments[seg][2] - segments[seg][0];
        int h = segBaseSlope[seg];
        // Current surface y at x minus that earlier line's y at x, the distance the surface moved
        // there in the last tilt update. A flat 128-wide seesaw tilted to 15 moves its left end by
        // -32.
        return (x - segments[seg][0]) * (segments[seg][3] - segments[seg][1]) / (segments[seg][2] - segments[seg][0]) + segments[seg][1]
                - ((x - segments[seg][0]) * h / w + base);
    }

    public final int tiltDirection(int seg) {
        // Only a full tilt of plus or minus 30 reaches a slope equal to the width, so anything
        // less reports 0.
        int w = segments[seg][2] - segments[seg][0];
        if (segBaseSlope[seg] >= w) {
            return 1;
        }
        if (segBaseSlope[seg] <= -w) {
            return -1;
        }
        return 0;
    }

    private void collideHero(Player p) {
        // Only segments of the row below the hero and its own row are tested.
        int r1 = rowStarts[currentRow - 1 < 0 ? 0 : currentRow - 1];
        int r2 = rowStarts[currentRow + 1 > 14 ? 14 : currentRow + 1];
        for (int seg = r1; seg < r2; seg++) {
            short tflag;
            // Cheap vertical overlap test against the segment's band first; collapsed crumbling
            // segments have a negative state and are skipped.
            if (segTypes[seg] != 0 && p.posY <= maxInt(segments[seg][1], segments[seg][3]) + 12 && p.posY + 48 >= minInt(segments[seg][1], segments[seg][3])
                    && (((tflag = tileFlags[segTypes[seg]]) & 0x20) == 0 || segState[seg] >= 0)) {
                // The probe is 7 pixels either side of the hero's centre, narrowed to the centre
                // on the sides given by the link bits.
                int left = (segFlags[seg] & 1) != 0 ? p.getCenterX() : p.getCenterX() - 7;
                int right = (segFlags[seg] & 2) != 0 ? p.getCenterX() : p.getCenterX() + 7;
                int prevLeft = (segFlags[seg] & 1) != 0 ? p.getPrevCenterX() : p.getPrevCenterX() - 7;
                int prevRight = (segFlags[seg] & 2) != 0 ? p.getPrevCenterX() : p.getPrevCenterX() + 7;
                // crossY is the hero's interpolated y when its edge reached the segment end; the
                // end blocks if the hero overlapped the 12-pixel band there either at that moment
                // or now.
                int dx = p.posX - p.prevPosX;
                int dy = p.posY - p.prevPosY;
                int crossY;
                if (dx > 0 && (segFlags[seg] & 2) == 0 && prevRight < segments[seg][0] && right >= segments[seg][0]
                        && ((crossY = (segments[seg][0] - prevRight) * dy / dx + p.prevPosY) + 48 >= segments[seg][1] && crossY <= segments[seg][1] + 12
                        || p.posY + 48 >= segments[seg][1] && p.posY <= segments[seg][1] + 12)) {
                    // blocked by the segment's left end
                    p.posX = segments[seg][0] - 24 - 7 - 1;
                } else {
                    int crossY2;
                    if (dx < 0 && (segFlags[seg] & 1) == 0 && prevLeft > segments[seg][2] && left <= segments[seg][2]
                            && ((crossY2 = (segments[seg][2] - prevLeft) * dy / dx + p.prevPosY) + 48 >= segments[seg][3] && crossY2 <= segments[seg][3] + 12
                            || p.posY + 48 >= segments[seg][3] && p.posY <= segments[seg][3] + 12)) {
                        // blocked by the segment's right end
                        p.posX = segments[seg][2] - 24 + 7 + 1;
                    } else {
                        // The surface line at x is (x - x1) * s / u + y1. A landing needs downward
                        // motion, horizontal overlap, feet now below the line, and feet before on
                        // or above it, on or above a linked neighbour's line when the hero came
                        // across the seam, or above a seesaw's earlier line.
                        int s = segments[seg][3] - segments[seg][1];
                        int u = segments[seg][2] - segments[seg][0];
                        if (dy > 0 && left <= segments[seg][2] && right >= segments[seg][0]
                                && p.posY + 48 > (p.getCenterX() - segments[seg][0]) * s / u + segments[seg][1]
                                && (p.prevPosY + 48 <= maxInt((p.getPrevCenterX() - segments[seg][0]) * s / u + segments[seg][1], minInt(segments[seg][1], segments[seg][3]))
                                || (segFlags[seg] & 2) != 0 && prevLeft <= segments[seg][0] && p.prevPosY + 48 <= (p.getPrevCenterX() - segments[seg - 1][0])
                                * (segments[seg - 1][3] - segments[seg - 1][1]) / (segments[seg - 1][2] - segments[seg - 1][0]) + segments[seg - 1][1]
                                || (segFlags[seg] & 1) != 0 && prevRight >= segments[seg][2] && p.prevPosY + 48 <= (p.getPrevCenterX() - segments[seg + 1][0])
                                * (segments[seg + 1][3] - segments[seg + 1][1]) / (segments[seg + 1][2] - segments[seg + 1][0]) + segments[seg + 1][1]
                                || (tflag & 0x100) != 0 && isAboveSegment(seg, p.getPrevCenterX(), p.prevPosY + 48))) {
                            // landing
                            p.land((p.getCenterX() - segments[seg][0]) * s / u + segments[seg][1] - 48, tflag, seg);
                            // Landing on a crumbling tile keeps its countdown running; a spring
                            // starts its 4-frame bounce with a burst effect; a seesaw tilts toward
                            // the landing point.
                            if ((tflag & 0x20) != 0) {
                                segState[seg] |= 0x40;
                            }
                            if ((tflag & 0x80) != 0) {
                                segState[seg] = 4;
                                spawnEffect((byte) 14, segments[seg][0] + 32, segments[seg][1] - 16);
                            }
                            if ((tflag & 0x100) != 0) {
                                applyTilt(seg, p.getCenterX());
                            }
                        } else if (dy < 0 && left <= segments[seg][2] && right >= segments[seg][0]
                                && p.posY < (p.getCenterX() - segments[seg][0]) * s / u + segments[seg][1] + 12
                                && (p.prevPosY >= minInt((p.getPrevCenterX() - segments[seg][0]) * s / u + segments[seg][1], maxInt(segments[seg][1], segments[seg][3])) + 12
                                || (segFlags[seg] & 2) != 0 && prevLeft <= segments[seg][0] && p.prevPosY >= (p.getPrevCenterX() - segments[seg - 1][0])
                                * (segments[seg - 1][3] - segments[seg - 1][1]) / (segments[seg - 1][2] - segments[seg - 1][0]) + segments[seg - 1][1] + 12
                                || (segFlags[seg] & 1) != 0 && prevRight >= segments[seg][2] && p.prevPosY >= (p.getPrevCenterX() - segments[seg + 1][0])
                                * (segments[seg + 1][3] - segments[seg + 1][1]) / (segments[seg + 1][2] - segments[seg + 1][0]) + segments[seg + 1][1] + 12
                                || (tflag & 0x100) != 0 && isBelowSegment(seg, p.getPrevCenterX(), p.prevPosY))) {
                            // bumping the underside
                            p.hitCeiling((p.getCenterX() - segments[seg][0]) * s / u + segments[seg][1] + 12, seg);
                            // Recorded so an enemy landing on this segment in the same frame can
                            // be stunned.
                            hitSeg = seg;
                            hitX = p.getCenterX();
                        }
                    }
                }
            }
        }
    }

    private void collideEnemy(Enemy e) {
        // Enemies are 40 pixels tall and 24 wide, otherwise the search mirrors the hero's.
        int row = findRow(e.posY + 40);
        int r1 = rowStarts[row - 1 < 0 ? 0 : row - 1];
        int r2 = rowStarts[row + 1 > 14 ? 14 : row + 1];
        for (int seg = r1; seg < r2; seg++) {
            short tflag;
            if (segTypes[seg] != 0 && e.posY <= maxInt(segments[seg][1], segments[seg][3]) + 12 && e.posY + 40 >= minInt(segments[seg][1], segments[seg][3])
                    && (((tflag = tileFlags[segTypes[seg]]) & 0x20) == 0 || segState[seg] >= 0)) {
                int left = (segFlags[seg] & 1) != 0 ? e.getCenterX() : e.getCenterX() - 12;
                int right = (segFlags[seg] & 2) != 0 ? e.getCenterX() : e.getCenterX() + 12;
                int prevLeft = (segFlags[seg] & 1) != 0 ? e.getPrevCenterX() : e.getPrevCenterX() - 12;
                int prevRight = (segFlags[seg] & 2) != 0 ? e.getPrevCenterX() : e.getPrevCenterX() + 12;
                int dx = e.posX - e.prevPosX;
                int dy = e.posY - e.prevPosY;
                if (dx > 0 && (segFlags[seg] & 2) == 0 && e.posY + 40 >= segments[seg][1] && e.posY <= segments[seg][1] + 12
                        && prevRight <= segments[seg][0] && right > segments[seg][0]) {
                    // Hitting an end moves the enemy one pixel clear of it; on the ground it also
                    // turns around.
                    e.posX += segments[seg][0] - right - 1;
                    if (!e.airborne) {
                        e.velX = -e.velX;
                    }
                } else if (dx < 0 && (segFlags[seg] & 1) == 0 && e.posY + 40 >= segments[seg][3] && e.posY <= segments[seg][3] + 12
                        && prevLeft >= segments[seg][2] && left < segments[seg][2]) {
                    e.posX += segments[seg][2] - left + 1;
                    if (!e.airborne) {
                        e.velX = -e.velX;
                    }
                } else {
                    int s = segments[seg][3] - segments[seg][1];
                    int u = segments[seg][2] - segments[seg][0];
                    if (dy > 0 && left <= segments[seg][2] && right >= segments[seg][0]
                            && e.posY + 40 > (e.getCenterX() - segments[seg][0]) * s / u + segments[seg][1]
                            && (e.prevPosY + 40 <= maxInt((e.getPrevCenterX() - segments[seg][0]) * s / u + segments[seg][1], minInt(segments[seg][1], segments[seg][3]))
                            || (segFlags[seg] & 2) != 0 && prevLeft <= segments[seg][0] && e.prevPosY + 40 <= (e.getPrevCenterX() - segments[seg - 1][0])
                            * (segments[seg - 1][3] - segments[seg - 1][1]) / (segments[seg - 1][2] - segments[seg - 1][0]) + segments[seg - 1][1]
                            || (segFlags[seg] & 1) != 0 && prevRight >= segments[seg][2] && e.prevPosY + 40 <= (e.getPrevCenterX() - segments[seg + 1][0])
                            * (segments[seg + 1][3] - segments[seg + 1][1]) / (segments[seg + 1][2] - segments[seg + 1][0]) + segments[seg + 1][1]
                            || (tflag & 0x100) != 0 && isAboveSegment(seg, e.getPrevCenterX(), e.prevPosY + 40))) {
                        e.land((e.getCenterX() - segments[seg][0]) * s / u + segments[seg][1] - 40, tflag, seg);
                        // the hero bumped this segment from below right under the enemy
                        if (hitSeg == seg && hitX + 12 >= e.getCenterX() - 12 && hitX - 12 <= e.getCenterX() + 12) {
                            e.startStun();
                        }
                        // Enemies set off springs and tilt seesaws like the hero, but do not
                        // advance crumble countdowns.
                        if ((tflag & 0x80) != 0) {
                            segState[seg] = 4;
                        }
                        if ((tflag & 0x100) != 0) {
                            applyTilt(seg, e.getCenterX());
                        }
                    } else if (dy < 0 && left <= segments[seg][2] && right >= segments[seg][0]
                            && e.posY < (e.getCenterX() - segments[seg][0]) * s / u + segments[seg][1] + 12
                            && (e.prevPosY >= minInt((e.getPrevCenterX() - segments[seg][0]) * s / u + segments[seg][1], maxInt(segments[seg][1], segments[seg][3])) + 12
                            || (segFlags[seg] & 2) != 0 && prevLeft <= segments[seg][0] && e.prevPosY >= (e.getPrevCenterX() - segments[seg - 1][0])
                            * (segments[seg - 1][3] - segments[seg - 1][1]) / (segments[seg - 1][2] - segments[seg - 1][0]) + segments[seg - 1][1] + 12
                            || (segFlags[seg] & 1) != 0 && prevRight >= segments[seg][2] && e.prevPosY >= (e.getPrevCenterX() - segments[seg + 1][0])
                            * (segments[seg + 1][3] - segments[seg + 1][1]) / (segments[seg + 1][2] - segments[seg + 1][0]) + segments[seg + 1][1] + 12
                            || (tflag & 0x100) != 0 && isBelowSegment(seg, e.getPrevCenterX(), e.prevPosY))) {
                        e.posY = (e.getCenterX() - segments[seg][0]) * s / u + segments[seg][1] + 12;
                    }
                }
            }
        }
    }

    private void drawSegments(Graphics g) {
        // Draws rows two below the hero to two above it.
        int r1 = rowStarts[currentRow - 2 < 0 ? 0 : currentRow - 2];
        int r2 = rowStarts[currentRow + 3 > 14 ? 14 : currentRow + 3];
        for (int seg = r1; seg < r2; seg++) {
            byte segId;
            short tflag;
            // A collapsed crumbling segment is hidden except in its last 15 recovery frames, when
            // it blinks, 3 frames on and 3 off; everything more than 12 pixels outside the view is
            // skipped.
            if ((segId = segTypes[seg]) != 0 && (((tflag = tileFlags[segId]) & 0x20) == 0 || (segState[seg] & 0x80) == 0
                    || (segState[seg] & 0x3f) <= 15 && (segState[seg] & 0x3f) % 6 < 3) && minInt(segments[seg][3], segments[seg][1]) - 12 <= scrollY + 240
                    && maxInt(segments[seg][3], segments[seg][1]) + 12 >= scrollY) {
                int tileHeight = tileHeights[segId];
                int srcX = spriteBaseX[segId];
                int srcY = spriteBaseY[segId];
                if ((tflag & 0x18) != 0) {
                    // animated conveyor frames
                    if ((tflag & 0x10) != 0 && !tileFlipped[tflag & 7] || (tflag & 8) != 0 && tileFlipped[tflag & 7]) {
                        // Four frames, each held for 2 ticks; the flags and mirroring decide
                        // whether they play forwards or backwards.
                        srcY += (3 - (animTick >> 1) % 4) * tileHeight;
                    } else {
                        srcY += (animTick >> 1) % 4 * tileHeight;
                    }
                }
                int image;
                // Tiles without behaviour bits use the stage's own tile sheet, the others the
                // shared sheets from tileImages.
                if ((tflag & ~7) == 0) {
                    image = stageImage;
                } else {
                    image = tileImages[segId];
                }
                int cx = segments[seg][0];
                int cy = segments[seg][1] - scrollY + tileOffsetY[tflag & 7] - 12;
                int step = tileSlope[tflag & 7];
                // A crumbling tile with an even nonzero state draws 2 pixels lower, making it
                // shake.
                if ((tflag & 0x20) != 0 && segState[seg] != 0 && segState[seg] % 2 == 0) {
                    cy += 2;
                }
                // Seesaws are drawn with a step per 32-pixel column taken from their current
                // slope: a 64 rise over 128 pixels gives 16 per column, and the first column
                // starts half a step down.
                if ((tflag & 0x100) != 0) {
                    step = (segments[seg][3] - segments[seg][1] << 5) / (segments[seg][2] - segments[seg][0]);
                    cy += step >> 1;
                }
                if ((tflag & 0x80) == 0) {
                    // Non-spring tiles are drawn in 32-pixel columns along the slope.
                    for (int j = segments[seg][2] - segments[seg][0]; j > 0; j -= 32) {
                        int edgeX;
                        // Behaviour tiles other than conveyors and those with bit 0x40 use the
                        // plain cell throughout.
                        if ((tflag & 0xfff8) != 0 && (tflag & 0x18) == 0 && (tflag & 0x40) == 0) {
                            edgeX = 0;
                        } else if (j == segments[seg][2] - segments[seg][0] && segments[seg][0] > 0
                                && ((segFlags[seg] & 2) == 0 || (tflag & ~7) != (tileFlags[segTypes[seg - 1]] & ~7))) {
                            if (tileFlipped[tflag & 7]) {
                                edgeX = 32;
                            } else {
                                edgeX = 64;
                            }
                        } else if (j <= 32 && segments[seg][2] < 240
                                && ((segFlags[seg] & 1) == 0 || (tflag & ~7) != (tileFlags[segTypes[seg + 1]] & ~7))) {
                            if (tileFlipped[tflag & 7]) {
                                edgeX = 64;
                            } else {
                                edgeX = 32;
                            }
                        } else {
                            edgeX = 0;
                        }
                        if (tileFlipped[tflag & 7]) {
                            g.setFlipMode(Graphics.FLIP_HORIZONTAL);
                        } else {
                            g.setFlipMode(Graphics.FLIP_NONE);
                        }
                        drawSprite(image, cx, cy, srcX + edgeX, srcY, 32, tileHeight);
                        cx += 32;
                        cy += step;
                    }
                    continue;
                }
                // spring frames
                if (segState[seg] < 4) {
                    // Spring frames by state: 3 and 2 draw the 48-tall stretched cell raised 24
                    // pixels, 1 the 36-tall cell raised 12, 0 and 4 the resting cell.
                    if (segState[seg] > 1) {
                        cy -= 24;
                        srcY = 115;
                        tileHeight = 48;
                    } else if (segState[seg] > 0) {
                        cy -= 12;
                        srcY = 79;
                        tileHeight = 36;
                    }
                }
                drawSprite(image, cx, cy, srcX, srcY, 64, tileHeight);
            }
        }
    }

    private void drawExitMarkers(Graphics g) {
        // Before a scroll the marker sits at row 10, where the scroll triggers; after a scroll the
        // same place is row 2 and the marker rises from there 12 pixels per frame of tickInRow. It
        // is omitted at the start and at the final scroll count.
        if (scrollCount % 2 == 0 && scrollCount != finishStep || scrollCount % 2 == 1 && scrollCount != 1) {
            boolean flip;
            int x = (flip = isSolidRow(scrollCount % 2 == 0 ? 9 : 1)) ? 0 : 188;
            int baseY = scrollCount % 2 == 0 ? rowY[10] : rowY[2];
            int off;
            // Bobs 0 to 12 and back over 24 ticks.
            if ((off = animTick % 24) >= 12) {
                off = 24 - off;
            }
            int y;
            if ((y = baseY + (-scrollY - 88 + off - tickInRow * 12)) + 100 >= 0 && y <= 240) {
                if (flip) {
                    g.setFlipMode(Graphics.FLIP_HORIZONTAL);
                } else {
                    g.setFlipMode(Graphics.FLIP_NONE);
                }
                // Four animation frames of 52 by 100, each held 4 ticks.
                drawSprite(16, x, y, (animTick % 16 >> 2) * 52, 80, 52, 100);
            }
        }
        // At the final scroll count the marker and the goal sprite sit at the top of row 13, on
        // the open end's side.
        if (scrollCount == finishStep) {
            boolean flip;
            int x = (flip = isSolidRow(13)) ? 0 : 188;
            int baseY = rowY[14];
            int off;
            if ((off = animTick % 24) >= 12) {
                off = 24 - off;
            }
            int y;
            if ((y = baseY + (-scrollY - 200 + off)) + 100 >= 0 && y <= 240) {
                if (flip) {
                    g.setFlipMode(Graphics.FLIP_HORIZONTAL);
                } else {
                    g.setFlipMode(Graphics.FLIP_NONE);
                }
                drawSprite(16, x, y, (animTick % 16 >> 2) * 52, 80, 52, 100);
            }
            int goalX = isSolidRow(13) ? 192 : 8;
            int goalY;
            if ((goalY = rowY[14] - scrollY - 45) >= -5 && goalY <= 240) {
                g.setFlipMode(Graphics.FLIP_NONE);
                drawSprite(1, goalX, goalY, 0, 44, 40, 45);
            }
        }
    }

    private static void clearEffects() {
        // Only types are cleared; a slot with type 0 counts as free regardless of its other
        // values.
        for (int i = 0; i < 16; i++) {
            effectTypes[i] = 0;
        }
    }

    public static void spawnEffect(byte type, int x, int y) {
        // Takes the first free slot; when all 16 are busy the effect is dropped silently.
        for (int i = 0; i < 16; i++) {
            if (effectTypes[i] == 0) {
                effectTypes[i] = type;
                effectX[i] = x;
                effectY[i] = y;
                effectTimers[i] = effectLifetimes[type];
                return;
            }
        }
    }

    private static void updateEffects() {
        for (int i = 0; i < 16; i++) {
            if (effectTypes[i] != 0) {
                switch (effectTypes[i]) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 13:
                        // Rising effects move up by (timer - 6) * 3 per frame, slowing and then
                        // sinking: 72 pixels at a timer of 30, none at 6, 3 pixels down at 5.
                        effectY[i] -= (effectTimers[i] - 6) * 3;
                        break;
                    case 10:
                    case 11:
                        // flies towards the hero leaving a trail
                        effectX[i] += (instance.hero.getCenterX() - effectX[i]) / effectTimers[i];
                        effectY[i] += (instance.hero.getCenterY() - effectY[i]) / effectTimers[i] - effectTimers[i];
                        // Leaves a sparkle every 4 frames.
                        if (effectTimers[i] % 4 == 2) {
                            spawnEffect((byte) 12, effectX[i], effectY[i]);
                        }
                        break;
                    default:
                        break;
                }
                if (--effectTimers[i] <= 0) {
                    // Type 11 ends by showing the bonus as rising "+N" text.
                    if (effectTypes[i] == 11) {
                        spawnEffect((byte) 13, effectX[i], effectY[i]);
                    }
                    effectTypes[i] = 0;
                }
            }
        }
    }

    private static void drawEffects(Graphics g) {
        for (int i = 0; i < 16; i++) {
            // Only effects whose centre lies at least 16 pixels inside the view are drawn.
            if (effectTypes[i] != 0 && effectY[i] + 16 <= instance.scrollY + 240 && effectY[i] - 16 >= instance.scrollY) {
                int x = effectX[i];
                int y = effectY[i] - instance.scrollY;
                switch (effectTypes[i]) {
                    case 1:
                        g.setFlipMode(Graphics.FLIP_NONE);
                        instance.drawSprite(16, 0, y - 10, 124, 0, 20, 30);
                        break;
                    case 2:
                        g.setFlipMode(Graphics.FLIP_HORIZONTAL);
                        instance.drawSprite(16, 220, y - 10, 124, 0, 20, 30);
                        break;
                    case 3:
                        g.setFlipMode(Graphics.FLIP_NONE);
                        // Three frames of 48 by 48 over the 5-frame life: frame (5 - timer) / 2,
                        // giving 0, 0, 1, 1, 2.
                        instance.drawSprite(16, x - 24, y - 24, (5 - effectTimers[i] >> 1) * 48, 32, 48, 48);
                        break;
                    case 4:
                        g.setFlipMode(Graphics.FLIP_NONE);
                        instance.drawSprite(16, x - 16, y - 16, 5 - effectTimers[i] >> 1 << 5, 0, 32, 32);
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        g.setFlipMode(Graphics.FLIP_NONE);
                        // Item icons 5 to 8 are centred from the cell tables and drawn with a
                        // label strip 16 pixels per type below them, sparkling in their last 8
                        // frames.
                        instance.drawSprite(1, x - (cellWidths[effectTypes[i] - 4] >> 1), y - (cellHeights[effectTypes[i] - 4] >> 1),
                                cellSrcX[effectTypes[i] - 4], 73, cellWidths[effectTypes[i] - 4], cellHeights[effectTypes[i] - 4]);
                        if (effectTimers[i] < 9) {
                            instance.drawSprite(16, x - 15, y - 15, 96 + (effectTimers[i] >> 1) % 2 * 14, 0, 14, 14);
                        }
                        instance.drawSprite(1, x - 32, y, 0, 106 + (effectTypes[i] - 5 << 4), 64, 16);
                        break;
                    case 9:
                        g.setFlipMode(Graphics.FLIP_NONE);
                        instance.drawSprite(1, x - 14, y - 14, 69, 44, 29, 29);
                        break;
                    case 10:
                        g.setFlipMode(Graphics.FLIP_NONE);
                        instance.drawSprite(1, x - 10, y - 10, 64, 24, 20, 20);
                        break;
                    case 11:
                        g.setFlipMode(Graphics.FLIP_NONE);
                        instance.drawSprite(1, x - 14, y - 14, 40, 44, 29, 29);
                        break;
                    case 12:
                        g.setFlipMode(Graphics.FLIP_NONE);
                        instance.drawSprite(16, x - 7, y - 7, 96 + (effectTimers[i] >> 1) % 2 * 14, 0, 14, 14);
                        break;
                    case 13:
                        g.setFlipMode(Graphics.FLIP_NONE);
                        instance.drawTextShadow("+", x - 35, y - 6, textColors[0], textColors[1]);
                        instance.drawDigits(x - 25, y, instance.bonus, 10000, false);
                        break;
                    case 14:
                        g.setFlipMode(Graphics.FLIP_NONE);
                        instance.drawSprite(1, x - 32, y - 32, 64, 106, 64, 32);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void scrollEffects(int delta) {
        // Keeps effects fixed to the world when scrollWorld moves everything down.
        for (int i = 0; i < 16; i++) {
            if (effectTypes[i] != 0) {
                effectY[i] -= delta;
            }
        }
    }
}

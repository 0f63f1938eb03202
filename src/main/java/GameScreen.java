/*
 * Runs the game on one MIDP canvas: run() is the frame loop, calling updateFrame and then
 * repainting each tick, and both updateFrame and paintState branch on screenState (-3 splash, -6
 * scripted story, -2 menus, -5 level loading, -1 play, -7 and -8 paused), with stage picking the
 * screen inside a state. Menus are driven by data: menuItemIds, menuPositions, itemCounts and
 * scrollOffsets are shared row by row between updateMenu and the drawing methods. A play tick runs
 * updateGame and then updateLevelState: person tiles in range pull the player, collision edges
 * from lookup tables are resolved in 8.8 fixed point, and camera and pixel positions are derived
 * afterwards for drawing. Images are loaded in groups by loadImages, and the loading screen
 * spreads the level's batches over stages 0 to 8 before resetLevel builds the level at stage 9.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run() is the frame loop; paint, hideNotify and showNotify are the canvas callbacks that draw,
 * pause and resume.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    public StoryPlayer story = new StoryPlayer();
    /**
     * Bitmap font renderer for every piece of text; its glyph tables are filled by initFontData in
     * the constructor, before any text is drawn.
     */
    public FontRenderer fonts = new FontRenderer();
    public Image titleImage;
    public Image titleCarImage;
    public Image menuStripImage;
    public Image arrowImage;
    public Image menuTabImage;
    public Image iconImage;
    public Image lifeIcon;
    public Image pauseImage;
    public Image gamemodeImage;
    public Image lockImage;
    public Image loadImage;
    public Image loadButtonImage;
    public Image menuIconImage;
    public Image menuBackImage;
    public Image mapBackgroundImage;
    public Image mapBigImage;
    public Image pinImage;
    public Image cardImage;
    /**
     * One map image per world, indexed by the world in menuPositions[2]; filled by loadImages
     * group -6 and drawn by drawWorldMap, which also reads every slot to place the lock icons.
     */
    public Image[] mapImages = new Image[5];
    public Image frameImage;
    /**
     * Sheets drawn under each head by drawHeadSprite, chosen through Config.headIndex; filled at
     * loading mode 4.
     */
    public Image[] animImages = new Image[5];
    /**
     * Head sheets, chosen by the group of the person tile below the flag, (code + 128) / 8, so 0
     * to 3; filled at loading mode 5.
     */
    public Image[] headImages = new Image[4];
    /**
     * Player sheets indexed by animState; loading mode 6 fills slots 0 to 2 for the current world.
     */
    public Image[] ghostImages = new Image[5];
    public Image pedWhiteImage;
    public Image pedOrangeImage;
    public Image pedSuitImage;
    public Image impactImage;
    public Image protonImage;
    public Image setImage;
    public Image backImage;
    public Image cardOverlayImage;
    public Image lightImage;
    public Image hookImage;
    public Image drop1Image;
    public Image drop2Image;
    public Image teleportImage;
    public Image hand1Image;
    public Image hand2Image;
    public Image hand3Image;
    public Image gameArrowImage;
    public Image resultImage;
    /**
     * Frame sizes taken from image heights: each of these sheets is cut into square frames as wide
     * as the image is high.
     */
    public int menuIconSize;
    public int arrowSize;
    public int pinSize;
    /**
     * Map cursor in map-image pixels; on stage 9 updateMenu moves it a quarter of the way toward
     * mapTargetX and mapTargetY each tick.
     */
    public int mapCursorX;
    public int mapCursorY;
    public int mapTargetX;
    public int mapTargetY;
    /**
     * Side of the square head frame, from headImages[0]; impactFrameWidth is a fifth of the impact
     * sheet, which is cut into five frames.
     */
    public byte headHeight;
    public byte impactFrameWidth;
    /**
     * Frame width of each animImages sheet: sheet width divided by its count in
     * Config.headFrameCounts, set once loading reaches mode 8.
     */
    public byte[] headWidths = new byte[Config.headTypeCount];
    /**
     * Frame width of each player sheet, indexed like ghostImages by animState.
     */
    public byte[] ghostWidths = new byte[Config.ghostTypeCount];
    /**
     * Row r holds, in order, the text ids shown by menu stage r; -1 hides a slot. For stages 0, 1
     * and 4, updateMenu acts on the id under the cursor; the other stages act on the position.
     * Rows 0, 2, 3, 6 and 9 are rewritten at run time: the continue entry and story options in row
     * 0, unlocked worlds and levels in rows 2 and 9, available languages in row 3 and collected
     * cards in row 6.
     */
    public byte[][] menuItemIds = {{-1, 6, -1, -1, -1, 12, 10, 11, 13, -1}, {15, 16, -1}, {57, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1}, {87, 90, 91, 88, 89, 92, -1}, {24, 26, 28, 30, 32, 34, 46},
            {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {52, 53, 54}, {111, 112, -1},
            {0, -1, -1, -1, -1, -1, -1, -1, -1, -1}, {76, -1}, {111, 89, -1}, {78, 79, 80, -1}, {77, -1},
            {111, 112, -1}, {111, 112, -1}, {111, 112, -1}, {-1}, {115, 117}, {111, 112}};
    /**
     * Selected entry per stage, counted over visible entries only. Several slots also carry data
     * for later screens: [2] is the world, [9] the level, [7] the difficulty, [15] the sound
     * choice and [18] the credits page.
     */
    public byte[] menuPositions = new byte[20];
    /**
     * Number of visible (non -1) entries in each menuItemIds row. Rebuilt by resetMenuState and
     * refreshMenuItems.
     */
    public byte[] itemCounts = new byte[20];
    /**
     * First visible entry drawn in a stage's list; refreshMenuItems moves it so the selection
     * stays inside the Config.visibleItems rows.
     */
    public byte[] scrollOffsets = new byte[20];
    /**
     * Array index in the menuItemIds row of the selected entry, found by skipping -1 slots;
     * menuPositions counts visible entries only, so the two differ whenever hidden slots come
     * first.
     */
    public byte menuCursor = 0;
    /**
     * Line count of the help text from the measuring pass in drawMenuPanel; textScroll, the first
     * line shown, only grows while textScroll + Config.lineGap stays below it.
     */
    public int textScrollMax;
    public int textScroll;
    /**
     * Text id of the hint on the loading screen, picked by updateIntro at loading stage 0.
     */
    public byte titleTextIndex;
    public byte clearTextIndex;
    /**
     * Frames spent drawing menu stage 0; run() turns a slow frame into a pause only once this is
     * above 6.
     */
    public byte idleFrames;
    /**
     * Card state of the current level: -1 when the level has no card left to take, 0 while one
     * waits, and the card's tile code (70 to 79) once picked up.
     */
    public byte takenCard = 0;
    /**
     * 1 while the camera is not following the player (moveState other than 1); drawGameWorld then
     * lets every light tile in view glow.
     */
    public byte flyingOver = 0;
    /**
     * 1 from the tick a teleporter is touched until the camera has reached the destination; other
     * values start no teleport.
     */
    public byte teleporting = 0;
    /**
     * Set while a level is open behind the menus (in-game menu, pause from play, end of round);
     * menu exits that would lead to the title lead to in-game menu stage 4 instead.
     */
    public boolean transitionPending = false;
    /**
     * Set when help was opened from play with key 8; leaving help then resumes play instead of
     * going to the main menu.
     */
    public boolean showingMessage = false;
    /**
     * Counts sound-menu confirmations and the ticks of stage 17. The first confirmation (value 1)
     * leads to stage 17, and resumeGame restarts menu music only once it is above 1.
     */
    public byte creditDelay = 0;
    /**
     * Entries filled in targetColumns and targetRows this tick; updateGame clears it before
     * movePlayer scans.
     */
    public byte targetCount = 0;
    // One entry for each tile of the sight diamond (41 for radius 4), so every person in reach
    // is kept as a target.
    public int[] targetColumns = new int[41];
    public int[] targetRows = new int[41];
    /**
     * Beam control points for drawBeam: 0 to 8 form the main bolt, 9 to 14 the branches.
     */
    public int[] curveX = new int[24];
    public int[] curveY = new int[24];
    public byte levelIndex;
    public byte worldIndex;
    /**
     * Countdown that falls once every cycleLength frames; it ends the round and is drawn only on
     * difficulty 1.
     */
    public int timeLeft;
    /**
     * Difficulty 2 budget: energyUsed grows by one for every person pulled in every firing tick.
     */
    public int energyLimit;
    public int energyUsed;
    public byte messageTimer;
    public byte messageId;
    /**
     * Countdown of the end animation: 30 on the first end tick, then one less per tick; at 0 the
     * result screen opens.
     */
    public byte ghostPhase;
    /**
     * 0 while playing, 1 once a light tile is touched, -1 when lives, time or energy run out.
     */
    public byte endState;
    /**
     * Size of the repeating background image, set from backImage when loading reaches mode 8.
     */
    public int tileWidth = 64;
    public int tileHeight = 100;
    /**
     * Background offsets: it moves at a quarter of the camera speed.
     */
    public int bgOffsetX = 0;
    public int bgOffsetY = 0;
    /**
     * Tiles drawn per row and column: the screen in tiles plus two for partial tiles at both
     * edges. The halves bound the window updateTiles animates.
     */
    public int viewCols;
    public int viewRows;
    public int halfViewCols;
    public int halfViewRows;
    /**
     * World whose Config animation tables are used; updateIntro and resetLevel set it to
     * worldIndex.
     */
    public int levelWorld;
    public int animState;
    public int animFrame;
    /**
     * Sign applied to every pull in applyMovement; 1 keeps the directions as written there.
     */
    public int directionSign = 1;
    /**
     * Added to velocityY once per physics tick, after the four substeps.
     */
    public int gravity = 8;
    /**
     * Placeholders until loadLevel sizes both arrays to width * (height + 2). tileFlags holds -1
     * where no head is drawn, otherwise kind * 16 + frame for the head over the person tile one
     * row below.
     */
    public byte[] levelTiles = new byte[100];
    public short[] tileFlags = new short[100];
    public int levelWidth;
    public int levelHeight;
    public int lightX;
    public int lightY;
    public int lightTileX;
    public int lightTileY;
    /**
     * Tile and player sizes in physics units; Config.tilePixels is the drawn tile size, and
     * positions are scaled by tilePixels / tileSize when converted to level pixels.
     */
    public byte tileSize = 24;
    public byte playerSize = 22;
    // Positions and sizes below are 8.8 fixed point.
    public int playerSizeFixed = playerSize << 8;
    /**
     * The shift binds last, so this is (22 / 2) << 8 = 2816; the tile values are 6144 and 3072.
     */
    public int halfPlayerSizeFixed = playerSize / 2 << 8;
    public int tileSizeFixed = tileSize << 8;
    public int halfTileFixed = tileSize / 2 << 8;
    /**
     * Manhattan radius of the firing scan in movePlayer.
     */
    public byte sightRadius = 4;
    /**
     * Heads at Manhattan distance 7 or more get kind 7 when their cycle ends. Within nearDistance
     * a firing player freezes direction heads, and a kind-7 head jumps to frame 7.
     */
    public byte maxDistance = 7;
    public byte nearDistance = 6;
    /**
     * -1 while the camera flies from the chosen light to the player at level start, 0 while it
     * flies to a teleport destination, 1 while it follows the player.
     */
    public int moveState;
    /**
     * Camera centre in level pixels. loadLevel first stores a light tile's position here, so
     * unless scrollValue is 0 the opening fly-over starts from that light.
     */
    public int targetX = 0;
    public int targetY = 0;
    /**
     * Camera speed per axis for steerToward, in pixels per tick.
     */
    public int mapDriftX = 0;
    public int mapDriftY = 0;
    /**
     * Sub-tile pixel shift and first tile of the view's top-left corner, derived from the camera
     * in updateLevelState.
     */
    public int scrollOffsetX;
    public int scrollOffsetY;
    public int tileViewX;
    public int tileViewY;
    /**
     * Collision shape of each non-negative tile code, an index into directionBase: 12 is the full
     * square with four edges, 13 has no edges, and 0 to 11 have one edge each. loadLevel sets
     * entries 7, 24, 40 and 41 on every load, one way for world 2 and another for the rest, so
     * this static table never keeps a previous world's values.
     */
    public static byte[] tileShapes = {13, 13, 13, 13, 4, 5, 12, 12, 13, 13, 13, 13, 6, 7, 12, 12, 12, 12, 12, 12, 4, 5, 4, 5,
            13, 13, 13, 13, 13, 13, 13, 13, 12, 12, 12, 12, 4, 5, 6, 7, 12, 12, 12, 12, 12, 12, 12, 12, 13, 13, 13, 13,
            13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
            13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 12, 12, 12, 12, 12, 12, 12, 12, 13, 13,
            13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13,
            13, 13, 13};
    /**
     * End points of each collision edge relative to the tile origin, four values per edge (start
     * x, start y, end x, end y) in 8.8 units, where 128 * tileSize is half a tile and 256 *
     * tileSize a whole one. Shape 12, at entries 48 to 63, gives the top, right, bottom and left
     * edges in turn.
     */
    public final int[] hitboxOffsets = {0, 0, 128 * tileSize, 256 * tileSize, 128 * tileSize, 256 * tileSize,
            256 * tileSize, 0, 128 * tileSize, 0, 256 * tileSize, 256 * tileSize, 0, 256 * tileSize, 128 * tileSize, 0,
            0, 256 * tileSize, 256 * tileSize, 0, 0, 0, 256 * tileSize, 256 * tileSize, 0, 0, 256 * tileSize,
            256 * tileSize, 0, 256 * tileSize, 256 * tileSize, 0, 0, 0, 256 * tileSize, 128 * tileSize, 0,
            128 * tileSize, 256 * tileSize, 256 * tileSize, 0, 256 * tileSize, 256 * tileSize, 128 * tileSize, 0,
            128 * tileSize, 256 * tileSize, 0, 0, 0, 256 * tileSize, 0, 256 * tileSize, 0, 256 * tileSize,
            256 * tileSize, 256 * tileSize, 256 * tileSize, 0, 256 * tileSize, 0, 256 * tileSize, 0, 0};
    /**
     * Four values per edge, indexed like hitboxOffsets: a unit normal and then the unit direction
     * of the edge, both scaled by 256. 181 is 256 / √2, and 229 and 114 are 256 * 2 / √5 and 256 /
     * √5, matching the slopes in hitboxOffsets. For the top edge of shape 12 this is normal (0,
     * -256) and direction (256, 0).
     */
    public static final int[] directionTable = {229, -114, 114, 229, -229, -114, 114, -229, 229, -114, 114, 229, -229,
            -114, 114, -229, 181, 181, 181, -181, -181, 181, 181, 181, 181, -181, 181, 181, -181, -181, 181, -181, 114,
            -229, 229, 114, 114, -229, 229, 114, -114, -229, 229, -114, -114, -229, 229, -114, 0, -256, 256, 0, 256, 0,
            0, 256, 0, 256, -256, 0, -256, 0, 0, -256};
    /**
     * First entry of each shape in directionTable and hitboxOffsets, with its edges four values
     * apart. Shapes 13 and 14 have no edges, so their bases are never read.
     */
    public static final int[] directionBase = {0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 64, -1};
    /**
     * Edges per shape: one for shapes 0 to 11, four for the square, none for the empty shapes.
     */
    public int[] tileDirectionCounts = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 0, 0};
    /**
     * Length of each edge in 8.8 units, indexed by entry / 4. 6144 is one tile edge; 8678 is close
     * to its diagonal (6144 * √2 ≈ 8689) and 6861 close to a half-tile slope (6144 * √5 / 2 ≈
     * 6869). checkCollisions clamps projections to it and divides by it.
     */
    public static final int[] directionLengths = {6861, 6861, 6861, 6861, 8678, 8678, 8678, 8678, 6861, 6861, 6861,
            6861, 6144, 6144, 6144, 6144, 1};
    /**
     * Shape and flag of the 3x3 tiles around the player, row by row from top left, so index 4 is
     * the player's own tile. Flags are -1 for tiles 32 to 39, which cost a life, 1 for light tile
     * 47, which wins, and 0 otherwise.
     */
    public byte[] neighborTiles = new byte[9];
    public byte[] neighborFlags = new byte[9];
    /**
     * Origin offsets of those nine tiles from the player's tile, in 8.8 units.
     */
    public final int[] neighborDx = {-256 * tileSize, 0, 256 * tileSize, -256 * tileSize, 0, 256 * tileSize,
            -256 * tileSize, 0, 256 * tileSize};
    public final int[] neighborDy = {-256 * tileSize, -256 * tileSize, -256 * tileSize, 0, 0, 0, 256 * tileSize,
            256 * tileSize, 256 * tileSize};
    /**
     * 1 on ticks where the fire key is held past holdThreshold and firing is allowed.
     */
    public int firing = 0;
    public int tileX;
    public int tileY;
    public int tileOriginX;
    public int tileOriginY;
    /**
     * Player centre and velocity in 8.8 physics units, tileSize units per tile.
     */
    public int playerX;
    public int playerY;
    public int velocityX;
    public int velocityY;
    /**
     * Player position in level pixels, not tiles: (playerX * tilePixels >> 8) / tileSize.
     */
    public int playerTileX;
    public int playerTileY;
    /**
     * Sprite spin in 0..255. tiltAmount, the speed along the last contact edge clamped to ±256, is
     * added to it in sixteenths.
     */
    public int spinAngle;
    public int tiltAmount;
    public int lives = 0;
    /**
     * Ticks left in which hazards and objects cannot take a life; 25 after each loss.
     */
    public int invulnTimer = 25;
    public int dirA;
    public int dirB;
    public int dirC;
    public int dirD;
    public int relX;
    public int relY;
    public int segX;
    public int segY;
    public int nearestX;
    public int nearestY;
    public int diffX;
    public int diffY;
    public int distSq;
    public int segLen;
    /**
     * Contacts of the current substep: [0] table entry, [1] and [2] unit normal from the contact
     * point to the player scaled by 256, [3] squared distance, [4] and [5] the nearest point.
     * recordProjection keeps at most three, so the fourth row is never written.
     */
    public int[][] projections = {{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
    public int projectionCount = 0;
    public int bestDist;
    public int bestIndex;
    public int segStartX;
    public int segStartY;
    public int segEndX;
    public int segEndY;
    public int tProj;
    public int pushDot;
    /**
     * Contact threshold: half the player size squared, 2816 * 2816 = 7929856.
     */
    public int sqRadius = halfPlayerSizeFixed * halfPlayerSizeFixed;
    /**
     * Objects placed by loadLevel, up to eight, held as parallel arrays. enemyMinX, enemyMaxX,
     * enemyLength, enemyStep and enemyVelocity mean different things per type; spawnEnemy and
     * updateEnemies show each use.
     */
    public int enemyCount = 0;
    public int[] enemyTypes = new int[8];
    public int[] enemyX = new int[8];
    public int[] enemyY = new int[8];
    public int[] enemyVelocity = new int[8];
    public int[] enemyStep = new int[8];
    public int[] enemyMinX = new int[8];
    public int[] enemyMaxX = new int[8];
    public int[] enemyLength = new int[8];
    /**
     * Object positions in level pixels, recomputed by updateLevelState for drawing and culling.
     */
    public int[] enemyScreenX = new int[8];
    public int[] enemyScreenY = new int[8];
    public int[] enemyFrameWidth = new int[8];
    public int[] enemyFrameCount = new int[8];
    public int[] enemyState = new int[8];

    public GameScreen() {
        // -4 makes paint draw nothing until the splash state is set below.
        super.screenState = -4;
        super.resetKeys();
        super.loadConfig("/cfg.txt");
        super.initSettings();
        initFontData();
        // languageCount is set before any call to loadLanguage, because that method checks its index
        // against it.
        super.languageCount = collectLanguages();
        StoryPlayer.loadScript("/gmg2", super.screenWidth, super.screenHeight);
        // Group -1 loads the menu icon and the splash images and sets stageCount.
        loadImages((byte) -1, 0);
        // Splash state -3 at stage 0; advanceStage takes over from here.
        super.changeScreen(-3, 0);
        super.stageTimer = 0;
        super.music.musicLevel = 0;
        super.saveExists = super.hasSave();
        super.loadProgress();
        super.music.loadGroup(-1);
        // applyUnlocks(0) sets no flag; it only rebuilds the card row from the loaded unlockFlags.
        applyUnlocks(0);
        // The continue entry is shown once any level has been passed on difficulty 0.
        if (super.levelBest[0] > 0) {
            menuItemIds[0][0] = 5;
        }
    }

    /**
     * Copies the name text id of every available text file into menu row 3, packed from the front.
     * Returns how many there are. Row 3 has six slots, so more than six available files would
     * overflow it.
     */
    private int collectLanguages() {
        int count = 0;
        for (int index = 0; index < super.textFiles.length; index++) {
            if (BaseCanvas.isAvailable(super.textFiles[index])) {
                menuItemIds[3][count] = super.languageNameIds[index];
                count++;
            }
        }
        return count;
    }

    private void loadLanguage(int languageIndex) {
        // An index outside the available languages clears texts instead of loading.
        if (languageIndex < 0 || languageIndex >= super.languageCount) {
            super.texts = null;
            return;
        }
        // languageIndex counts only the available text files, as row 3 of the menu does. Each
        // unavailable file up to the one it stands for moves it one file further.
        for (int file = 0; file <= languageIndex; file++) {
            if (!BaseCanvas.isAvailable(super.textFiles[file])) {
                languageIndex++;
            }
        }
        // From here languageIndex is a file index, and that is what the story player receives
        // below.
        super.texts = BaseCanvas.readTexts(super.textFiles[languageIndex]);
        String version;
        try {
            // The version is read from the application descriptor through the MIDlet instance; an
            // exception or a null falls back to a fixed string.
            version = Ghostbusters.instance.getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            version = "1.0.0";
        }
        if (version == null) {
            version = "1.0.0";
        }
        // Slot 49 receives the version label and slot 47 the joined text of slots 48, 49 and 50,
        // so 47 has to be built after 49.
        super.texts[49] = new StringBuffer().append("v. ").append(version).toString();
        super.texts[47] = new StringBuffer().append(super.texts[48]).append(super.texts[49]).append(super.texts[50])
                .toString();
        // Each enabled story option gets its text in slots 7 to 9 and shows in row 0 at slots 2 to
        // 4; options not enabled leave their slot as it was.
        for (int k = 0; k < 3; k++) {
            if (StoryPlayer.isOptionEnabled(k)) {
                super.texts[7 + k] = StoryPlayer.getOptionText(languageIndex, k);
                menuItemIds[0][2 + k] = (byte) (7 + k);
            }
        }
        StoryPlayer.setLanguage(languageIndex);
        StoryPlayer.setMenuLabels("txt_ok", super.texts[113], super.texts[114]);
    }

    // Changes the velocity according to the direction encoded in the tile code.
    private void applyMovement(int code, int dx, int dy) {
        switch (code) {
            case -128:
            case -120:
            case -112:
            case -104:
                // Example: code -120 with dy = 2 adds 32 to velocityX and 12 to velocityY; with dy
                // = -2 it would subtract 24.
                velocityX += 32 * directionSign;
                if (dy > 0) {
                    velocityY += 12 * directionSign;
                }
                if (dy < 0) {
                    velocityY -= 24 * directionSign;
                }
                return;
            case -127:
            case -119:
            case -111:
            case -103:
                velocityX -= 32 * directionSign;
                if (dy > 0) {
                    velocityY += 12 * directionSign;
                }
                if (dy < 0) {
                    velocityY -= 24 * directionSign;
                }
                return;
            case -126:
            case -118:
            case -110:
            case -102:
                // The upward pull, 44, is the largest single term; the downward pull in the next
                // group is 20.
                velocityY -= 44 * directionSign;
                if (dx < 0) {
                    velocityX -= 16 * directionSign;
                }
                if (dx > 0) {
                    velocityX += 16 * directionSign;
                }
                return;
            case -125:
            case -117:
            case -109:
            case -101:
                velocityY += 20 * directionSign;
                if (dx < 0) {
                    velocityX -= 16 * directionSign;
                }
                if (dx > 0) {
                    velocityX += 16 * directionSign;
                }
                return;
            case -124:
            case -116:
            case -108:
            case -100:
                // The four diagonal groups ignore dx and dy.
                velocityX -= 24 * directionSign;
                velocityY -= 32 * directionSign;
                return;
            case -123:
            case -115:
            case -107:
            case -99:
                velocityX -= 24 * directionSign;
                velocityY += 16 * directionSign;
                return;
            case -122:
            case -114:
            case -106:
            case -98:
                velocityX += 24 * directionSign;
                velocityY += 16 * directionSign;
                return;
            case -121:
            case -113:
            case -105:
            case -97:
                velocityX += 24 * directionSign;
                velocityY -= 32 * directionSign;
                return;
            default:
                return;
        }
    }

    /**
     * Drops the level, title and result images by pointing them at nullImage ahead of loading a
     * new group. Menu strip, arrows, loading images, icons, lock, maps and pin are not touched.
     */
    private void releaseImages(int mode) {
        // Only mode 0 frees; the later loading modes keep what earlier modes loaded.
        if (mode != 0) {
            return;
        }
        titleImage = super.nullImage;
        titleCarImage = super.nullImage;
        for (int index = 0; index < super.stageImages.length; index++) {
            super.stageImages[index] = super.nullImage;
        }
        menuTabImage = super.nullImage;
        iconImage = super.nullImage;
        gamemodeImage = super.nullImage;
        frameImage = super.nullImage;
        setImage = super.nullImage;
        backImage = super.nullImage;
        resultImage = super.nullImage;
        pauseImage = super.nullImage;
        pedWhiteImage = super.nullImage;
        pedOrangeImage = super.nullImage;
        pedSuitImage = super.nullImage;
        impactImage = super.nullImage;
        protonImage = super.nullImage;
        lifeIcon = super.nullImage;
        hookImage = super.nullImage;
        drop1Image = super.nullImage;
        drop2Image = super.nullImage;
        teleportImage = super.nullImage;
        hand1Image = super.nullImage;
        hand2Image = super.nullImage;
        hand3Image = super.nullImage;
        gameArrowImage = super.nullImage;
        cardImage = super.nullImage;
        cardOverlayImage = super.nullImage;
        lightImage = super.nullImage;
        for (int index = 0; index < ghostImages.length; index++) {
            ghostImages[index] = super.nullImage;
        }
        for (int index = 0; index < animImages.length; index++) {
            animImages[index] = super.nullImage;
        }
        for (int index = 0; index < headImages.length; index++) {
            headImages[index] = super.nullImage;
        }
    }

    /**
     * group picks the image set and mode refines it: the loading stage for group -5, or 10 plus a
     * card number for group -3. releaseImages(mode) and a collection run first, so with mode 0 the
     * previous set is gone before the new one is read. A failed load is caught, and the rest of
     * that try block is skipped.
     */
    private void loadImages(byte group, int mode) {
        int index = 0;
        releaseImages(mode);
        System.gc();
        switch (group) {
            // Level map of the chosen world (menu stage 9): pins, difficulty icons, frame, player
            // icon, enlarged map and tab.
            case -7:
                try {
                    pinImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/level_icon.png").toString());
                    gamemodeImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/gamemode.png").toString());
                    frameImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/frame.png").toString());
                    iconImage = Image.createImage("/icon.png");
                    mapBigImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/map_big_").append(menuPositions[2]).append("_up.png").toString());
                    menuTabImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/menu_tab.png").toString());
                } catch (Exception e) {
                }
                pinSize = pinImage.getHeight();
                return;
            // World selection map (menu stage 2).
            case -6:
                try {
                    mapBackgroundImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/map_background.png").toString());
                    mapImages[0] = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/map_bronx.png").toString());
                    mapImages[3] = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/map_brooklyn.png").toString());
                    mapImages[1] = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/map_manhattan.png").toString());
                    mapImages[2] = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/map_queens.png").toString());
                    mapImages[4] = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/map_staten_island.png").toString());
                    menuTabImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/menu_tab.png").toString());
                    return;
                } catch (Exception e) {
                    return;
                }
            case -5: {
                int variant;
                // Even levels use person sprite set 1, odd levels set 2.
                if (levelIndex % 2 == 0) {
                    variant = 1;
                } else {
                    variant = 2;
                }
                loading: {
                    try {
                        // One batch per loading stage. Modes 0 and 1 break only out of the switch
                        // and go on to load setImage and backImage; modes 2 to 7 and any other
                        // value leave the labelled block and skip them.
                        switch (mode) {
                            case 0:
                                protonImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/proton.png").toString());
                                gameArrowImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/game_arrow.png").toString());
                                lifeIcon = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/life_icon.png").toString());
                                break;
                            case 1:
                                break;
                            case 2:
                                pedWhiteImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/ped_").append(variant).append("_w.png").toString());
                                pedOrangeImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/ped_").append(variant).append("_o.png").toString());
                                pedSuitImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/ped_").append(variant).append("_s.png").toString());
                                break loading;
                            case 3:
                                impactImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/impact.png").toString());
                                lightImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/light.png").toString());
                                pauseImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/pause.png").toString());
                                cardOverlayImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/card.png").toString());
                                break loading;
                            case 4:
                                for (int k = 0; k < animImages.length; k++) {
                                    animImages[k] = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/anim").append(k).append(".png").toString());
                                }
                                break loading;
                            case 5:
                                for (int k = 0; k < headImages.length; k++) {
                                    headImages[k] = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/head").append(k).append(".png").toString());
                                }
                                break loading;
                            case 6: {
                                int ghostNo = worldIndex + 1;
                                ghostImages[0] = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/ghost").append(ghostNo).append("_fly.png").toString());
                                ghostImages[1] = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/ghost").append(ghostNo).append("_hurt.png").toString());
                                ghostImages[2] = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/ghost").append(worldIndex + 1).append("_scare.png").toString());
                                break loading;
                            }
                            case 7:
                                hookImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/hook.png").toString());
                                drop1Image = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/drop1.png").toString());
                                drop2Image = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/drop2.png").toString());
                                teleportImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/teleport.png").toString());
                                hand1Image = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/hand1.png").toString());
                                hand2Image = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/hand2.png").toString());
                                hand3Image = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/hand3.png").toString());
                                break loading;
                            default:
                                break loading;
                        }
                        // Tile set and background of the current world, read at modes 0 and 1.
                        setImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/set").append(worldIndex + 1).append(".png").toString());
                        backImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/back").append(worldIndex + 1).append(".png").toString());
                    } catch (Exception e) {
                    }
                }
                // Frame sizes need every sheet, so they are computed only from mode 8, the last
                // loading stage before resetLevel.
                if (mode < 8) {
                    return;
                }
                for (int k = 0; k < animImages.length; k++) {
                    headWidths[k] = (byte) (animImages[k].getWidth() / Config.headFrameCounts[k]);
                }
                headHeight = (byte) headImages[0].getHeight();
                impactFrameWidth = (byte) (impactImage.getWidth() / 5);
                ghostWidths[0] = (byte) (ghostImages[0].getWidth() / Config.ghostFrameCounts[levelWorld][0]);
                ghostWidths[1] = (byte) (ghostImages[1].getWidth() / Config.ghostFrameCounts[levelWorld][1]);
                ghostWidths[2] = (byte) (ghostImages[2].getWidth() / Config.ghostFrameCounts[levelWorld][2]);
                // drawGameWorld and drawStars repeat the background every tileWidth pixels.
                tileWidth = backImage.getWidth();
                tileHeight = backImage.getHeight();
                return;
            }
            // Result screen image chosen by endState: 1 picks the win image, anything else the
            // lose image.
            case -4:
                try {
                    if (endState == 1) {
                        resultImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/win.png").toString());
                    } else {
                        resultImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/lose.png").toString());
                    }
                    frameImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/frame.png").toString());
                    return;
                } catch (Exception e) {
                    break;
                }
            case -3:
                // Modes 10 and up load card image mode - 10 for the card screen; releaseImages
                // acts only on mode 0, so nothing is freed.
                if (mode >= 10) {
                    try {
                        cardImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/card_").append(mode - 10).append(".png").toString());
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                try {
                    titleImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/title.png").toString());
                    titleCarImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/titlecar.png").toString());
                    return;
                } catch (Exception e) {
                    return;
                }
            // Menu images, then the text of the chosen language.
            case -2:
                try {
                    menuStripImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/menu_strip.png").toString());
                    arrowImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/menu_arrows.png").toString());
                    loadImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/load.png").toString());
                    loadButtonImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/load_button.png").toString());
                    menuBackImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/menu_back.png").toString());
                    lockImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/lock.png").toString());
                } catch (Exception e) {
                }
                arrowSize = arrowImage.getHeight();
                // A negative selectedLanguage means no language is chosen yet, so the first available
                // one is used.
                if (super.selectedLanguage >= 0) {
                    loadLanguage(super.selectedLanguage);
                    return;
                }
                loadLanguage(0);
                return;
            // Start-up images: the menu icon sheet and the splash sequence.
            case -1:
                try {
                    menuIconImage = Image.createImage(new StringBuffer().append(Config.resourcePath).append("/menu_icon.png").toString());
                    menuIconSize = menuIconImage.getHeight();
                    // Loads splash images until the next one is missing.
                    while (true) {
                        // Numbered splash images are read in order. The loop ends only through the
                        // exception from the first missing file or from passing the end of
                        // stageImages, and the catch records how many were read.
                        super.stageImages[index] = Image.createImage(new StringBuffer().append("/d").append(index).append(".png").toString());
                        index++;
                    }
                } catch (Exception e) {
                    super.stageCount = (byte) index;
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Called once from the constructor. Hands the renderer three sheet paths and three character
     * lists, each with its own table of rising x positions.
     */
    private void initFontData() {
        int[] fontX0 = {0, 4, 12, 18, 24, 31, 36, 41, 48, 55, 59, 64, 70, 75, 83, 91, 98, 104, 110, 117, 122, 128, 135, 143,
                154, 162, 169, 175, 179, 183, 189, 197, 203, 209, 216, 224, 230, 235, 240, 245, 250, 254, 260, 266, 273,
                280, 288, 296, 304, 312, 319, 325, 332, 338, 344, 350, 356, 365, 373, 382, 388, 394, 401, 407, 415, 421,
                429, 438, 446, 453, 458, 464, 471, 478, 485, 491};
        int[] fontX1 = {0, 5, 10, 15, 20, 25, 29, 33, 37, 41, 44, 48, 50, 56, 61, 66, 71, 76, 80, 84, 88, 93, 97, 103, 108,
                113, 118, 121, 125, 130, 135, 140, 145, 150, 155, 160, 165, 170, 175, 180, 184, 189, 194, 199, 204, 209,
                214, 219, 224, 229, 234, 238, 243, 247, 251, 255, 260, 265, 273, 278, 283, 288, 294, 299, 303, 308, 316,
                320, 324, 329, 334, 337, 342};
        int[] descXPos = {0, 3, 7, 13, 20, 27, 34, 37, 40, 43, 49, 55, 58, 64, 67, 72, 78, 83, 90, 96, 103, 109, 115, 121,
                127, 133, 136, 139, 144, 148, 153, 159, 168, 171, 176, 179, 186, 192, 195, 202, 211, 220, 225, 231};
        String key = " ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00cc\u00cf\u00d2\u00c4\u00d6\u00d1\u00dc\u00c1\u00c7\u00c9\u00c8\u00ca\u00cb\u00ce\u00d3\u00d4\u00da\u00db\u00c0\u00d9\u0102\u0104\u0106\u0118\u0143\u015a\u015e\u0162\u0179\u00c6\u00c2\u00c3\u010c\u0110\u010e\u011a\u011e\u0141\u0147\u0152\u0150\u0158\u0160\u0164\u016e\u0170\u00dd\u017d\u017b";
        String text = "abcdefghijklmnopqrstuvwxyz\u00ec\u00ef\u00f5\u00e4\u00f6\u00f1\u0171\u00e1\u00e7\u00e8\u00e9\u00ea\u00eb\u00ee\u00f3\u00f4\u00fa\u00fb\u00e0\u00f9\u0103\u0105\u0107\u0119\u0142\u0144\u015b\u015f\u0163\u017c\u017a\u00e6\u00e2\u00e3\u010d\u0111\u011b\u011f\u0148\u0153\u0159\u0161\u00fc\u016f\u00ed\u00fd\u017e";
        String desc = "!\"#$%&'()*+,-./0123456789:;<=>?@[\\]_\u00bf\u00a1\u00df\u00a9\u00ae\u00f2\u20ac\u2122";
        fonts.loadFontImages(new StringBuffer().append(Config.resourcePath).append("/gb_font1_1.png").toString(),
                new StringBuffer().append(Config.resourcePath).append("/gb_font1_2.png").toString(),
                new StringBuffer().append(Config.resourcePath).append("/gb_font1_3.png").toString());
        fonts.loadFontSet(key, fontX0, text, fontX1, desc, descXPos, 0);
    }

    /**
     * Loading state -5, one stage per tick: stage 0 picks the hint and stops music, stages 0 to 8
     * each load one image batch, stage 9 builds the level, and from stage 10 the fire key starts
     * play. drawLoading runs between the ticks and shows the growing bar.
     */
    private void updateIntro() {
        // Level and world come from the positions set on the map and difficulty screens.
        worldIndex = menuPositions[2];
        levelIndex = menuPositions[9];
        levelWorld = worldIndex;
        if (super.stage == 0) {
            // Difficulty 0 takes hint 38 + randomInt(5); difficulties 1 and 2 use 43 and 44.
            titleTextIndex = (byte) (38 + super.randomInt(5));
            if (super.difficulty == 1) {
                titleTextIndex = 43;
            }
            if (super.difficulty == 2) {
                titleTextIndex = 44;
            }
            super.music.stopTrack();
        }
        if (super.stage < 9) {
            loadImages((byte) -5, super.stage);
        }
        if (super.stage == 9) {
            resetLevel();
        }
        // Difficulty 1 has its own track, 9; the others play the world's track, 2 + worldIndex.
        if (super.stage >= 10 && super.inputs[4] > super.pressThreshold) {
            if (super.difficulty == 1) {
                super.music.playTrack(9);
            } else {
                super.music.playTrack(2 + worldIndex);
            }
            super.changeScreen(-1, 0);
        }
        // stage keeps counting past 10 while fire is awaited; drawLoading shows the button for
        // every stage from 10.
        super.stage++;
        super.resetKeys();
    }

    /**
     * Story state -6. Keys 6 and 5 become events 1001 and 1002, and stage picks the script part: 0
     * the opening after the splash, 1 an option chosen in the menu, 2 the closing part when
     * leaving. A finished story opens its next scene with platformRequest and closes the MIDlet.
     */
    private void updateStory() {
        if (super.inputs[6] > super.pressThreshold) {
            StoryPlayer.handleEvent(1001);
        }
        if (super.inputs[5] > super.pressThreshold) {
            StoryPlayer.handleEvent(1002);
        }
        boolean done;
        switch (super.stage) {
            case 0:
                done = StoryPlayer.updateStepsA(super.frameTime);
                if (done) {
                    // Back to the splash state at stage stageCount, from where advanceStage opens
                    // the menu.
                    super.changeScreen(-3, super.stageCount);
                }
                break;
            case 1:
                done = StoryPlayer.updateOption(super.frameTime);
                if (done) {
                    super.changeScreen(-2, 0);
                    super.music.playTrack(0);
                }
                break;
            case 2:
                done = StoryPlayer.updateStepsB(super.frameTime);
                if (done) {
                    // Closing part done: the loop stops and the MIDlet is closed.
                    super.running = false;
                    Ghostbusters.instance.destroyApp(false);
                    Ghostbusters.instance.notifyDestroyed();
                }
                break;
            default:
                break;
        }
        // The request is tried once and any failure is ignored before closing.
        if (StoryPlayer.finished) {
            try {
                Ghostbusters.instance.platformRequest(StoryPlayer.nextScene);
            } catch (Exception e) {
            }
            super.running = false;
            Ghostbusters.instance.destroyApp(false);
            Ghostbusters.instance.notifyDestroyed();
        }
    }

    /**
     * Splash state -3. Example with stepsPerStage 20: stageTimer counts 1 to 19, and at 19 the
     * stage moves on and the timer resets, so each splash stays 19 ticks.
     */
    private void advanceStage() {
        super.stageTimer++;
        if (super.stageTimer % super.stepsPerStage == super.stepsPerStage - 1) {
            super.stage++;
            super.stageTimer = 0;
        }
        // Menu images and text are loaded one tick before the last splash ends.
        if (super.stage == super.stageCount - 1 && super.stageTimer == super.stepsPerStage - 2) {
            loadImages((byte) -2, 0);
        }
        // The tick the last splash ends starts the opening story.
        if (super.stage == super.stageCount && super.stageTimer == 0) {
            StoryPlayer.startStepsA();
            super.changeScreen(-6, 0);
            return;
        }
        // Only reached for stage >= stageCount when the timer is not 0. The menu opens on the
        // language list (stage 3) when more than one language exists and none is chosen yet.
        if (super.stage >= super.stageCount) {
            loadImages((byte) -3, 0);
            resetMenuState();
            if (super.selectedLanguage < 0 && super.languageCount > 1) {
                super.changeScreen(-2, 3);
            } else {
                super.changeScreen(-2, 15);
            }
            return;
        }
        // Key 13 on the splash leaves the game through the closing story.
        if (super.inputs[13] > super.pressThreshold) {
            exitGame();
        }
    }

    /**
     * Adds one object at the centre of tile (tx, ty). enemyCount must be below the array size of
     * 8, which the caller checks.
     */
    private void spawnEnemy(int type, int tx, int ty, int extra) {
        enemyTypes[enemyCount] = type;
        enemyX[enemyCount] = tx * tileSizeFixed + halfTileFixed;
        enemyY[enemyCount] = ty * tileSizeFixed + halfTileFixed;
        enemyVelocity[enemyCount] = 0;
        enemyStep[enemyCount] = 0;
        switch (enemyTypes[enemyCount]) {
            // Walkers move 384 units per tick (an eighth of a half tile). Their frame data comes
            // from this level's person sheet, which loading stage 2 has read before resetLevel
            // runs at stage 9.
            case 64:
            case 65:
                enemyVelocity[enemyCount] = halfTileFixed / 8;
                enemyFrameWidth[enemyCount] = pedWhiteImage.getWidth() / Config.startFrames[levelIndex % 2];
                enemyFrameCount[enemyCount] = Config.startFrames[levelIndex % 2];
                enemyState[enemyCount] = 0;
                enemyMinX[enemyCount] = 0;
                break;
            // Card: enemyMinX keeps the card's tile code, which updateEnemies copies into
            // takenCard on pickup.
            case 70:
                enemyFrameCount[enemyCount] = 11;
                enemyState[enemyCount] = 0;
                enemyMinX[enemyCount] = extra;
                takenCard = 0;
                // Cards that are already unlocked are not spawned again.
                if (super.unlockFlags / (1 << extra - 70) % 2 == 1) {
                    enemyCount--;
                    takenCard = -1;
                }
                break;
            // Hook: moves between its own x and the end of the run of tile 15 in the row above,
            // starting at tx. Example: three such tiles give enemyMaxX = x + 2 tiles.
            case 80: {
                enemyState[enemyCount] = 0;
                enemyFrameCount[enemyCount] = 1;
                enemyVelocity[enemyCount] = 512;
                int length;
                for (length = 0; levelTiles[levelWidth * (ty - 1) + tx + length] == 15; length++) {
                }
                enemyMinX[enemyCount] = enemyX[enemyCount];
                enemyMaxX[enemyCount] = enemyX[enemyCount] + tileSizeFixed * (length - 1);
                enemyLength[enemyCount] = 0;
                break;
            }
            // Arm: slides over the two tiles to its left at 512 units per tick, starting leftward.
            case 81:
                enemyFrameCount[enemyCount] = 1;
                enemyVelocity[enemyCount] = -512;
                enemyMinX[enemyCount] = enemyX[enemyCount] - tileSizeFixed * 2;
                enemyMaxX[enemyCount] = enemyX[enemyCount];
                break;
            // Teleporter: enemyMinX and enemyMaxX hold the destination centre, from the tile 83
            // position that loadLevel stored in targetColumns[0] and targetRows[0] during its
            // first pass.
            case 82:
                enemyFrameCount[enemyCount] = 1;
                enemyMinX[enemyCount] = targetColumns[0] * tileSizeFixed + halfTileFixed;
                enemyMaxX[enemyCount] = targetRows[0] * tileSizeFixed + halfTileFixed;
                enemyState[enemyCount] = 0;
                // The counter the teleporter is re-armed with after each use.
                enemyLength[enemyCount] = 1;
                break;
            // Drop: falls from its tile to the first solid tile below. Example: solid ground three
            // rows down gives length 3 and a range of three tiles; it falls 1024 units per tick.
            case 84: {
                enemyFrameCount[enemyCount] = 1;
                int length;
                for (length = 1; isSolidTile(levelTiles[levelWidth * (ty + length) + tx]) != 1; length++) {
                }
                enemyMinX[enemyCount] = enemyY[enemyCount];
                enemyMaxX[enemyCount] = enemyY[enemyCount] + tileSizeFixed * length;
                enemyStep[enemyCount] = 1024;
                break;
            }
            // Mirror of type 81: two tiles to the right, starting rightward.
            case 85:
                enemyFrameCount[enemyCount] = 1;
                enemyVelocity[enemyCount] = 512;
                enemyMinX[enemyCount] = enemyX[enemyCount];
                enemyMaxX[enemyCount] = enemyX[enemyCount] + tileSizeFixed * 2;
                break;
            default:
                break;
        }
        enemyCount++;
    }

    /**
     * Reads level levelNo of world world from /level<world + 1>.dat, a run of records each made of
     * a width byte, a height byte and width * height tile codes. The first pass copies tiles and
     * notes the start, head flags, camera light and teleport destination; the second places
     * objects, so every object sees the complete grid.
     */
    private void loadLevel(int levelNo, int world) {
        if (world == 2) {
            tileShapes[40] = 13;
            tileShapes[41] = 6;
            tileShapes[24] = 5;
            tileShapes[7] = 7;
        } else {
            tileShapes[40] = 12;
            tileShapes[41] = 12;
            tileShapes[24] = 13;
            tileShapes[7] = 12;
        }
        byte[] bs = BaseCanvas.readBytes(new StringBuffer().append("/level").append(world + 1).append(".dat").toString());
        int pos = 0;
        // Earlier records are skipped by their own sizes.
        for (int skip = 0; skip < levelNo; skip++) {
            levelWidth = bs[pos];
            levelHeight = bs[pos + 1];
            pos += 2 + levelWidth * levelHeight;
        }
        levelWidth = bs[pos];
        levelHeight = bs[pos + 1];
        // Two spare rows below the level keep reads of the rows under the bottom row inside the
        // arrays: the first is filled with 63, whose shape has no edges, and the second keeps 0,
        // also edgeless.
        levelTiles = new byte[levelWidth * (levelHeight + 2)];
        tileFlags = new short[levelWidth * (levelHeight + 2)];
        enemyCount = 0;
        targetX = -1;
        targetY = -1;
        for (int row = 0; row < levelHeight; row++) {
            for (int col = 0; col < levelWidth; col++) {
                levelTiles[row * levelWidth + col] = bs[pos + 2 + col + row * levelWidth];
                tileFlags[row * levelWidth + col] = -1;
                if (levelTiles[row * levelWidth + col] == 56) {
                    // Tile 56 is the start; the player is placed at its centre in 8.8 units.
                    playerX = col * tileSize + tileSize / 2 << 8;
                    playerY = row * tileSize + tileSize / 2 << 8;
                }
                // A person tile (negative code) gets a head in the row above, flag 118 = kind 7,
                // frame 6. That row was visited earlier, so its -1 reset does not undo this.
                if (levelTiles[row * levelWidth + col] < 0) {
                    tileFlags[(row - 1) * levelWidth + col] = 118;
                }
                // Chooses the target light among tiles 47. The first one is always taken, because
                // targetX + targetY starts at -2. Each later one replaces it when randomInt(3)
                // returns 0.
                if (levelTiles[row * levelWidth + col] == 47
                        && (targetX + targetY == -2 || targetX + targetY > 0 && super.randomInt(3) == 0)) {
                    targetX = col * Config.tilePixels + Config.tileMargin;
                    targetY = row * Config.tilePixels + Config.tileMargin;
                }
                // The last tile 83 found is the teleport destination.
                if (levelTiles[row * levelWidth + col] == 83) {
                    targetColumns[0] = col;
                    targetRows[0] = row;
                }
            }
        }
        for (int col = 0; col < levelWidth; col++) {
            levelTiles[levelWidth * levelHeight + col] = 63;
            tileFlags[levelWidth * levelHeight + col] = -1;
        }
        // Objects are spawned only after the grid is complete, into at most the eight slots.
        for (int row = 0; row < levelHeight; row++) {
            for (int col = 0; col < levelWidth; col++) {
                if (tileType(levelTiles[row * levelWidth + col]) == 1 && enemyCount < enemyTypes.length) {
                    spawnEnemy(levelTiles[row * levelWidth + col], col, row, 0);
                }
                if (tileType(levelTiles[row * levelWidth + col]) == 2 && enemyCount < enemyTypes.length) {
                    spawnEnemy(70, col, row, levelTiles[row * levelWidth + col]);
                }
            }
        }
    }

    /**
     * 1 for person tiles, codes 32 to 47 and codes 6, 7, 14 and 15, else 0; only drop placement
     * uses it.
     */
    private static int isSolidTile(int tile) {
        if (tile < 0) {
            return 1;
        }
        if (tile > 31 && tile < 48) {
            return 1;
        }
        if (tile != 6 && tile != 7) {
            if (tile != 14 && tile != 15) {
                return 0;
            }
            return 1;
        }
        return 1;
    }

    /**
     * 2 for cards (70 to 79), 1 for the other object codes from 64 to 85 except 83, 0 for plain
     * tiles. Example: 80 gives 1, 75 gives 2, 83 gives 0.
     */
    private static int tileType(int tile) {
        if (tile > 69 && tile < 80) {
            return 2;
        }
        if (tile > 63 && tile < 86 && tile != 83) {
            return 1;
        }
        return 0;
    }

    /**
     * Player tile and its 3x3 surroundings for checkCollisions.
     */
    private void computeTileNeighborhood() {
        // Divides before shifting: playerX = 7680 (30 units) gives 7680 / 24 = 320, then 320 >> 8
        // = 1.
        tileX = playerX / tileSize >> 8;
        tileY = playerY / tileSize >> 8;
        tileOriginX = tileX * tileSize << 8;
        tileOriginY = tileY * tileSize << 8;
        int n = 0;
        for (int dy = -1; dy < 2; dy++) {
            for (int dx = -1; dx < 2; dx++) {
                byte tile;
                // Person tiles count as full squares for collision.
                if ((tile = levelTiles[(dy + tileY) * levelWidth + dx + tileX]) < 0) {
                    neighborTiles[n] = 12;
                } else {
                    neighborTiles[n] = tileShapes[tile];
                }
                if (tile > 31 && tile < 40) {
                    neighborFlags[n] = -1;
                } else if (tile == 47) {
                    neighborFlags[n] = 1;
                } else {
                    neighborFlags[n] = 0;
                }
                n++;
            }
        }
    }

    /**
     * Tests the player circle against every edge of the nine surrounding tiles, records up to
     * three contacts and resolves the nearest. A contact with a hazard or light tile also changes
     * lives and endState here.
     */
    private void checkCollisions() {
        // Every contact is below sqRadius, far under this start value, so the first recorded
        // contact becomes the best.
        bestDist = 16777216;
        bestIndex = -1;
        projectionCount = 0;
        for (int n = 0; n < 9; n++) {
            byte tile = neighborTiles[n];
            for (int part = 0; part < tileDirectionCounts[tile]; part++) {
                // dirC and dirD, the unit direction of the edge, feed the projection below.
                dirA = directionTable[directionBase[tile] + part * 4];
                dirB = directionTable[directionBase[tile] + part * 4 + 1];
                dirC = directionTable[directionBase[tile] + part * 4 + 2];
                dirD = directionTable[directionBase[tile] + part * 4 + 3];
                segStartX = tileOriginX + neighborDx[n];
                segStartY = tileOriginY + neighborDy[n];
                segEndX = tileOriginX + neighborDx[n];
                segEndY = tileOriginY + neighborDy[n];
                segStartX += hitboxOffsets[directionBase[tile] + part * 4];
                segStartY += hitboxOffsets[directionBase[tile] + part * 4 + 1];
                segEndX += hitboxOffsets[directionBase[tile] + part * 4 + 2];
                segEndY += hitboxOffsets[directionBase[tile] + part * 4 + 3];
                relX = playerX - segStartX;
                relY = playerY - segStartY;
                segX = segEndX - segStartX;
                segY = segEndY - segStartY;
                segLen = directionLengths[(directionBase[tile] + part * 4) / 4];
                // Projects the player onto the segment and clamps to its ends.
                tProj = dirC * relX + dirD * relY >> 8;
                if (tProj < 0) {
                    tProj = 0;
                }
                if (tProj > segLen) {
                    tProj = segLen;
                }
                // Example: player at (3072, 3400) above a square whose top edge runs from (0,
                // 6144) to (6144, 6144): tProj = 3072, nearest point (3072, 6144), diff (0, -2744)
                // and distSq 7529536, below sqRadius, so it is a contact.
                nearestX = segStartX + segX * tProj / segLen;
                nearestY = segStartY + segY * tProj / segLen;
                diffX = playerX - nearestX;
                diffY = playerY - nearestY;
                distSq = diffX * diffX + diffY * diffY;
                if (distSq < sqRadius) {
                    // Effects apply only while playing. A hazard takes a life only outside
                    // invulnerability and restarts the 25-tick timer, so further hazard edges in
                    // the same pass take nothing more.
                    if (neighborFlags[n] != 0 && endState == 0) {
                        if (neighborFlags[n] == -1 && invulnTimer == 0) {
                            lives--;
                            invulnTimer = 25;
                        }
                        if (lives == 0) {
                            endState = -1;
                        }
                        if (neighborFlags[n] == 1) {
                            endState = 1;
                        }
                    }
                    // Hazard and light edges are recorded like any other, so those tiles are solid
                    // too.
                    recordProjection(tile, part, distSq);
                }
            }
        }
        resolveCollision();
    }

    /**
     * Moves the player to the nearest point plus half its size along the contact normal and
     * removes the inward velocity.
     */
    private void resolveCollision() {
        if (bestIndex == -1) {
            return;
        }
        // Velocity along the contact normal, scaled by 256; negative means moving into the
        // surface.
        pushDot = projections[bestIndex][1] * velocityX + projections[bestIndex][2] * velocityY;
        // Placing the player at the nearest point plus half its size along the normal leaves it
        // just touching, whatever the overlap was.
        playerX = projections[bestIndex][4] + (halfPlayerSizeFixed * projections[bestIndex][1] >> 8);
        playerY = projections[bestIndex][5] + (halfPlayerSizeFixed * projections[bestIndex][2] >> 8);
        if (pushDot > 0) {
            return;
        }
        // Removes 1.5 times the inward velocity, a bounce at half speed. Example: normal (0, -256)
        // and velocity (0, 400): pushDot = -102400, pushY = 400, and velocityY becomes 400 - 600 =
        // -200.
        int pushX = projections[bestIndex][1] * pushDot >> 8 >> 8;
        int pushY = projections[bestIndex][2] * pushDot >> 8 >> 8;
        velocityX -= pushX * 3 / 2;
        velocityY -= pushY * 3 / 2;
        int dirCx = directionTable[projections[bestIndex][0] + 2];
        int dirDy = directionTable[projections[bestIndex][0] + 3];
        // Velocity along the contact edge becomes the roll speed for spinAngle.
        tiltAmount = velocityX * dirCx + velocityY * dirDy >> 8;
        if (tiltAmount > 256) {
            tiltAmount = 256;
        }
        if (tiltAmount < -256) {
            tiltAmount = -256;
        }
    }

    private void recordProjection(int tile, int part, int dist) {
        // Only three contacts per substep are kept; later ones are dropped even if nearer.
        if (projectionCount < 3) {
            int entry = directionBase[tile] + 4 * part;
            projections[projectionCount][0] = entry;
            // Unit normal from the contact point to the player, scaled by 256.
            projections[projectionCount][1] = (diffX << 8) / BaseCanvas.integerSqrt(distSq);
            projections[projectionCount][2] = (diffY << 8) / BaseCanvas.integerSqrt(distSq);
            projections[projectionCount][3] = dist;
            projections[projectionCount][4] = nearestX;
            projections[projectionCount][5] = nearestY;
            // Only a strictly nearer contact replaces the best, so ties keep the earlier one.
            if (bestDist > dist) {
                bestDist = dist;
                bestIndex = projectionCount;
            }
            projectionCount++;
        }
    }

    /**
     * State 1 plays only while a firing scan hit something. Otherwise a finished cycle switches
     * to state 0 or 2 at random, and the animation steps one frame every other tick.
     */
    private void updatePlayerAnim() {
        // Drawn on every call; used only when a cycle ends.
        int nextState = super.randomInt(2) * 2;
        if (firing == 1 && targetCount > 0) {
            animState = 1;
            animFrame = super.frameCounter / 2 % Config.animFrames[levelWorld][animState];
            return;
        }
        if (firing == 0 && animState == 1) {
            animState = 0;
            animFrame = 0;
        }
        if (super.frameCounter % 2 == 0) {
            animFrame++;
        }
        if (animFrame >= Config.animFrames[levelWorld][animState]) {
            animState = nextState;
            animFrame = 0;
        }
    }

    // Stores one of eight directions, derived from the offset, in the tile above the scared one.
    private void setTileDirection(int baseX, int baseY, int dx, int dy) {
        // Example values: a person straight left of the scan centre stores 0, above 2, right 4,
        // below 6, with diagonal offsets in between. dy is measured from the scan centre, one row
        // below the player's tile.
        int dxNeg = -dx;
        int dirIndex = dy > dxNeg / 2 ? dy <= -dxNeg / 2 ? 4 : dy < -dxNeg * 2 ? 5 : dy < dxNeg * 2 ? 7 : 6
                : dy > -dxNeg / 2 ? 0 : dy > -dxNeg * 2 ? 1 : dy < dxNeg * 2 ? 2 : 3;
        // baseY + dy is the person's row and its head flag is one row up. The value, below 16, is
        // kind 0 with the direction as frame.
        tileFlags[levelWidth * (baseY + dy - 1) + baseX + dx] = (short) dirIndex;
    }

    /**
     * One physics tick: scan for targets while firing, then four substeps of collision and
     * movement, then gravity and spin.
     */
    private void movePlayer() {
        // Neighbourhood and tile origin are computed once per tick; the four substeps below reuse
        // them.
        computeTileNeighborhood();
        // The scan centre is one row below the player's tile; tileY is restored right after the
        // scan.
        tileY++;
        if (firing == 1) {
            for (int dy = -sightRadius; dy < sightRadius + 1; dy++) {
                for (int dx = -sightRadius; dx < sightRadius + 1; dx++) {
                    // Only tiles inside the level, within Manhattan distance sightRadius and
                    // holding a person count.
                    if (tileX + dx > -1 && tileX + dx < levelWidth && tileY + dy > -1 && tileY + dy < levelHeight
                            && Math.abs(dx) + Math.abs(dy) <= sightRadius
                            && levelTiles[levelWidth * (tileY + dy) + tileX + dx] < 0) {
                        targetColumns[targetCount] = tileX + dx;
                        targetRows[targetCount] = tileY + dy;
                        targetCount++;
                        setTileDirection(tileX, tileY, dx, dy);
                        // Each person in range pulls once per tick, so pulls add up: three persons
                        // give three pushes.
                        applyMovement(levelTiles[levelWidth * (tileY + dy) + tileX + dx], dx, dy);
                        energyUsed++;
                    }
                }
            }
        }
        tileY--;
        // Each substep clamps velocity to ±563 (2816 / 5), then collides and moves.
        // resolveCollision can change velocity, so the clamp is repeated every substep.
        for (int step = 0; step < 4; step++) {
            if (velocityX > halfPlayerSizeFixed / 5) {
                velocityX = halfPlayerSizeFixed / 5;
            }
            if (velocityX < -halfPlayerSizeFixed / 5) {
                velocityX = -halfPlayerSizeFixed / 5;
            }
            if (velocityY > halfPlayerSizeFixed / 5) {
                velocityY = halfPlayerSizeFixed / 5;
            }
            if (velocityY < -halfPlayerSizeFixed / 5) {
                velocityY = -halfPlayerSizeFixed / 5;
            }
            checkCollisions();
            // A win or loss in a substep stops movement at once; gravity and spin are skipped for
            // that tick.
            if (endState != 0) {
                return;
            }
            playerX += velocityX;
            playerY += velocityY;
            tileX = (playerX >> 8) / tileSize;
            tileY = (playerY >> 8) / tileSize;
        }
        velocityY += gravity;
        // Keeps spinAngle in 0..255. Example: 5 with tiltAmount -256 gives 5 - 16 = -11, then 501,
        // then 501 % 256 = 245.
        spinAngle += tiltAmount >> 4;
        if (spinAngle < 0) {
            spinAngle += 512;
        }
        spinAngle %= 256;
    }

    /**
     * Group of a person code: -128 to -121 give 0, -120 to -113 give 1, -112 to -105 give 2, -104
     * to -97 give 3, anything else 5. Inside that range it equals (code + 128) / 8, the grouping
     * drawGameWorld uses to pick headImages.
     */
    private static byte classifyTileByte(byte value) {
        if (value < -120 && value > -129) {
            return 0;
        }
        if (value < -112 && value > -121) {
            return 1;
        }
        if (value < -104 && value > -113) {
            return 2;
        }
        if (value < -96 && value > -105) {
            return 3;
        }
        return 5;
    }

    /**
     * Advances the head flags in a window of about halfViewCols by halfViewRows tiles each way
     * from the player's tile. Frames step on even frameCounter values; when a kind's cycle ends, a
     * new kind is drawn at random and adjusted by the person group below and by distance.
     */
    private void updateTiles() {
        for (int dy = -halfViewRows; dy < halfViewRows; dy++) {
            for (int dx = -halfViewCols; dx < halfViewCols; dx++) {
                if (tileX + dx > -1 && tileX + dx < levelWidth && tileY + dy > -1 && tileY + dy < levelHeight) {
                    int index = levelWidth * (tileY + dy) + tileX + dx;
                    // A sprite in kind 0 (flag < 16) close to a firing player is held still;
                    // kind 1 and up always animates.
                    if (tileFlags[index] >= 0
                            && (tileFlags[index] >= 16 || Math.abs(dx) + Math.abs(dy) > nearDistance || firing != 1)) {
                        // The flag holds kind * 16 + frame.
                        int kind = tileFlags[index] / 16;
                        int frame = tileFlags[index] % 16;
                        // Kind 0 is a direction flag from setTileDirection; once released it
                        // continues as kind 1 from that frame.
                        if (kind == 0) {
                            kind = 1;
                        }
                        if (kind == 7 && frame < 7 && Math.abs(dx) + Math.abs(dy) <= nearDistance) {
                            frame = 7;
                        }
                        // Cycle end; Config.cycleLength gives the frame count per kind.
                        if (frame >= Config.cycleLength[kind] - 1) {
                            // Adjustments in order: kind 5 becomes 4 for groups 0 and 2, kind 4
                            // becomes 5 for group 3, kinds 7 to 12 collapse to 1, group 1 turns 4
                            // or 5 into 8, and at distance maxDistance or more any kind becomes 7.
                            if ((kind = 1 + super.randomInt(12)) == 5
                                    && (classifyTileByte(levelTiles[index + levelWidth]) == 0
                                    || classifyTileByte(levelTiles[index + levelWidth]) == 2)) {
                                kind = 4;
                            }
                            if (kind == 4 && classifyTileByte(levelTiles[index + levelWidth]) == 3) {
                                kind = 5;
                            }
                            if (kind == 7 || kind == 8 || kind == 9 || kind == 10 || kind == 11 || kind == 12) {
                                kind = 1;
                            }
                            if (classifyTileByte(levelTiles[index + levelWidth]) == 1 && (kind == 4 || kind == 5)) {
                                kind = 8;
                            }
                            if (kind != 7 && Math.abs(dx) + Math.abs(dy) >= maxDistance) {
                                kind = 7;
                            }
                            // The new cycle shows frame 0 this tick: -1 on even ticks, where the
                            // increment below follows, and 0 on odd ones.
                            frame = super.frameCounter % 2 == 0 ? -1 : 0;
                        }
                        if (super.frameCounter % 2 == 0) {
                            frame++;
                        }
                        // Frame 6 of kind 7 is stored as 5, so a far kind-7 head on frame 5 stays
                        // there.
                        if (kind == 7 && frame == 6) {
                            frame = 5;
                        }
                        tileFlags[index] = (short) (kind * 16 + frame);
                    }
                }
            }
        }
    }

    /**
     * Moves each object and applies its effect on the player. Lives are reduced here without
     * starting invulnerability; updateGame starts it when it sees the count changed.
     */
    private void updateEnemies() {
        for (int n = 0; n < enemyCount; n++) {
            switch (enemyTypes[n]) {
                case 64:
                case 65: {
                    // enemyMinX is the walker's hit marker, set only for the tick a hit happens so
                    // drawGameWorld adds the impact spark.
                    enemyMinX[n] = 0;
                    enemyX[n] += enemyVelocity[n];
                    int dir = enemyVelocity[n] > 0 ? 1 : -1;
                    // Checks the tile under the walker's leading edge; anything but tile 6 there
                    // turns it round.
                    int tx = (enemyX[n] + dir * halfTileFixed) / tileSizeFixed;
                    int ty = enemyY[n] / tileSizeFixed;
                    if (levelTiles[(ty + 1) * levelWidth + tx] != 6) {
                        enemyVelocity[n] = -enemyVelocity[n];
                    }
                    // A hit needs the Manhattan distance below 1.5 player sizes (8448 units), no
                    // invulnerability and a walker still moving. Stopping the walker makes the hit
                    // one-time: reversing 0 keeps 0, and a stopped walker never matches again.
                    if (Math.abs(enemyX[n] - playerX) + Math.abs(enemyY[n] - playerY) < playerSizeFixed + halfPlayerSizeFixed
                            && invulnTimer == 0 && enemyVelocity[n] != 0) {
                        enemyVelocity[n] = 0;
                        lives--;
                        // Player speed above 32 on an axis is halved.
                        if (Math.abs(velocityX) > 32) {
                            velocityX /= 2;
                        }
                        if (Math.abs(velocityY) > 32) {
                            velocityY /= 2;
                        }
                        enemyMinX[n] = 1;
                    }
                    break;
                }
                // Pickup moves the card 1280000 units (about 208 tiles) to the right, out of
                // reach, and shows message 68 for 30 ticks.
                case 70:
                    if (Math.abs(enemyX[n] - playerX) + Math.abs(enemyY[n] - playerY) < playerSizeFixed && takenCard >= 0) {
                        enemyX[n] += 1280000;
                        messageTimer = 30;
                        messageId = 68;
                        takenCard = (byte) enemyMinX[n];
                    }
                    break;
                // Hook, three states: 0 waits for the player within one player size, 1 carries the
                // player half a tile below it back and forth between its ends until fire is
                // pressed, 2 pulls the empty hook back half a tile per tick to its start and
                // re-arms it.
                case 80:
                    if (enemyState[n] == 0) {
                        if (Math.abs(enemyX[n] - playerX) + Math.abs(enemyY[n] - playerY) >= playerSizeFixed) {
                            break;
                        }
                        enemyState[n] = 1;
                    }
                    if (enemyState[n] == 1) {
                        velocityX = 0;
                        velocityY = 0;
                        playerX = enemyX[n];
                        playerY = enemyY[n] + halfTileFixed;
                        playerX += enemyVelocity[n];
                        enemyX[n] += enemyVelocity[n];
                        if (enemyX[n] > enemyMaxX[n] || enemyX[n] < enemyMinX[n]) {
                            enemyVelocity[n] = -enemyVelocity[n];
                        }
                        // Fire releases the player; state 2 below already starts the return on the
                        // same tick.
                        if (super.inputs[4] > super.pressThreshold) {
                            enemyState[n] = 2;
                        }
                    }
                    if (enemyState[n] == 2) {
                        if (enemyX[n] > enemyMinX[n]) {
                            enemyX[n] -= halfTileFixed;
                            break;
                        }
                        enemyState[n] = 0;
                        enemyX[n] = enemyMinX[n];
                        enemyVelocity[n] = 512;
                    }
                    break;
                // Arms: the head moves between enemyMinX and enemyMaxX, turning when it passes
                // either end.
                case 81:
                case 85:
                    enemyX[n] += enemyVelocity[n];
                    if (enemyX[n] > enemyMaxX[n] || enemyX[n] < enemyMinX[n]) {
                        enemyVelocity[n] = -enemyVelocity[n];
                    }
                    if (enemyTypes[n] == 85) {
                        // Visible arm length in pixels from the base at enemyMinX to the head,
                        // plus half a tile; with the head at the base this is tilePixels / 2.
                        enemyLength[n] = ((enemyX[n] + halfTileFixed - enemyMinX[n]) * Config.tilePixels >> 8) / tileSize;
                        // Damage while the player is in the arm's row, within half a player size,
                        // and between the base and the head; it repeats every tick of contact
                        // outside invulnerability.
                        if (Math.abs(enemyY[n] - playerY) < halfPlayerSizeFixed && playerX < enemyX[n] + halfPlayerSizeFixed
                                && playerX > enemyMinX[n] && endState == 0 && invulnTimer == 0) {
                            lives--;
                        }
                        break;
                    }
                    // Mirror image: the base is at enemyMaxX and the arm reaches left to the head.
                    enemyLength[n] = ((enemyMaxX[n] + halfTileFixed - enemyX[n]) * Config.tilePixels >> 8) / tileSize;
                    if (Math.abs(enemyY[n] - playerY) < halfPlayerSizeFixed && playerX < enemyMaxX[n]
                            && playerX > enemyX[n] - halfPlayerSizeFixed && endState == 0 && invulnTimer == 0) {
                        lives--;
                    }
                    break;
                // Teleporter, with its counter at 1: the touch tick sets teleporting, freezes the
                // player and drops the counter to 0. From the next tick the player is put on the
                // destination each tick while steerToward flies the camera there with moveState 0,
                // its result kept in enemyVelocity; the tick after it returns 1, moveState goes
                // back to 1 and counter and flag re-arm. The returns skip later objects for that
                // tick.
                case 82:
                    if (teleporting == 0) {
                        if (Math.abs(enemyX[n] - playerX) + Math.abs(enemyY[n] - playerY) >= playerSizeFixed) {
                            break;
                        }
                        teleporting = 1;
                    }
                    if (enemyLength[n] > 0 && teleporting == 1) {
                        velocityX = 0;
                        velocityY = 0;
                        enemyLength[n]--;
                        enemyVelocity[n] = 0;
                        return;
                    }
                    if (enemyLength[n] <= 0 && teleporting != 0) {
                        playerX = enemyMinX[n];
                        velocityX = 0;
                        playerY = enemyMaxX[n];
                        velocityY = 0;
                        playerTileX = (playerX * Config.tilePixels >> 8) / tileSize;
                        playerTileY = (playerY * Config.tilePixels >> 8) / tileSize;
                        if (enemyVelocity[n] != 1) {
                            enemyVelocity[n] = steerToward(playerTileX, playerTileY);
                            moveState = 0;
                            break;
                        }
                        moveState = 1;
                        enemyLength[n] = 1;
                        teleporting = 0;
                        break;
                    }
                    // This return is reached only while teleporting is set and the counter
                    // is still above 0 after the earlier branch.
                    return;
                // Drop: falls enemyStep units per tick and restarts at the top of its range after
                // passing the bottom.
                case 84:
                    enemyY[n] += enemyStep[n];
                    if (enemyY[n] > enemyMaxX[n]) {
                        enemyY[n] = enemyMinX[n];
                    }
                    if (Math.abs(enemyX[n] - playerX) + Math.abs(enemyY[n] - playerY) < playerSizeFixed && endState == 0
                            && invulnTimer == 0) {
                        lives--;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Moves the view toward the given point; returns 1 once it is close enough.
    private int steerToward(int tx, int ty) {
        // Inside 3 pixels on both axes the camera stops and reports arrival. Otherwise each axis
        // speeds up by 1 per call until it reaches an eighth of the gap, then follows that eighth
        // as the gap closes; gaps under 8 count as 8, so the speed stays at least 1 until arrival.
        // Example: gap 100 from rest gives speed 1, then 2, and so on.
        int dx = tx - targetX;
        int dy = ty - targetY;
        if (Math.abs(dx) < 3 && Math.abs(dy) < 3) {
            mapDriftX = 0;
            mapDriftY = 0;
            return 1;
        }
        // An aligned axis stops, since neither branch below touches it then.
        if (dx == 0) {
            mapDriftX = 0;
        }
        if (dy == 0) {
            mapDriftY = 0;
        }
        if (dx > 0) {
            if (dx < 8) {
                dx = 8;
            }
            if (dx / 8 > mapDriftX) {
                mapDriftX = mapDriftX + 1;
            } else {
                mapDriftX = dx / 8;
            }
        }
        if (dx < 0) {
            if (dx > -8) {
                dx = -8;
            }
            if (dx / 8 < mapDriftX) {
                mapDriftX = mapDriftX - 1;
            } else {
                mapDriftX = dx / 8;
            }
        }
        if (dy > 0) {
            if (dy < 8) {
                dy = 8;
            }
            if (dy / 8 > mapDriftY) {
                mapDriftY = mapDriftY + 1;
            } else {
                mapDriftY = dy / 8;
            }
        }
        if (dy < 0) {
            if (dy > -8) {
                dy = -8;
            }
            if (dy / 8 < mapDriftY) {
                mapDriftY = mapDriftY - 1;
            } else {
                mapDriftY = dy / 8;
            }
        }
        targetX += mapDriftX;
        targetY += mapDriftY;
        return 0;
    }

    /**
     * Runs after each play tick and once from resetLevel: converts positions to level pixels,
     * places the camera and background, and opens the in-game menu (keys 6 or 13) or help (key 8).
     */
    private void updateLevelState() {
        // Example: half a tile, 3072 units, becomes (3072 * tilePixels >> 8) / 24 = tilePixels / 2
        // pixels.
        playerTileX = (playerX * Config.tilePixels >> 8) / tileSize;
        playerTileY = (playerY * Config.tilePixels >> 8) / tileSize;
        if (moveState == 1) {
            targetX = playerTileX;
            targetY = playerTileY;
        }
        // Camera minus screen centre is the view's top-left pixel; divided by tilePixels it gives
        // the first tile, and the remainder the sub-tile shift.
        scrollOffsetX = (targetX - super.centerX) % Config.tilePixels;
        scrollOffsetY = (targetY - super.centerY) % Config.tilePixels;
        tileViewX = (targetX - super.centerX) / Config.tilePixels;
        tileViewY = (targetY - super.centerY) / Config.tilePixels;
        for (int n = 0; n < enemyCount; n++) {
            enemyScreenX[n] = (enemyX[n] * Config.tilePixels >> 8) / tileSize;
            enemyScreenY[n] = (enemyY[n] * Config.tilePixels >> 8) / tileSize;
        }
        // The background moves at a quarter of the camera speed, repeating sideways every
        // tileWidth and offset vertically by the world's Config.levelOffsetY.
        bgOffsetX = -(targetX / 4) % tileWidth;
        bgOffsetY = Config.levelOffsetY[worldIndex] - targetY / 4;
        flyingOver = (byte) (moveState != 1 ? 1 : 0);
        // With neither key 6 nor 13 down, only key 8 (help) is checked; either of them stops music
        // and opens in-game menu stage 4 with transitionPending set.
        if (super.inputs[6] <= super.pressThreshold && super.inputs[13] <= super.pressThreshold) {
            if (super.inputs[8] > super.pressThreshold) {
                super.music.stopTrack();
                showingMessage = true;
                menuPositions[5] = 0;
                textScroll = 0;
                super.changeScreen(-2, 5);
            }
            return;
        }
        super.music.stopTrack();
        transitionPending = true;
        super.changeScreen(-2, 4);
    }

    /**
     * Level-start fly-over: the camera steers to the player while objects keep moving; fire skips
     * it and arrival ends it, handing the camera to the player.
     */
    private void updateFlyOver() {
        int steered = steerToward(playerTileX, playerTileY);
        updateEnemies();
        if (super.inputs[4] > super.pressThreshold || steered == 1) {
            firing = 0;
            moveState = 1;
            mapDriftX = 0;
            mapDriftY = 0;
        }
    }

    /**
     * One play tick. The end animation, the fly-over and the level-title pause each return early,
     * so movement, heads, time and energy run only in normal play.
     */
    private void updateGame() {
        // Snapshot of lives; any loss this tick, from objects or hazards, restarts invulnerability
        // below.
        int livesBefore = lives;
        targetCount = 0;
        if (invulnTimer > 0) {
            invulnTimer--;
        }
        if (endState != 0) {
            handleEndOfHunt();
            updateEnemies();
            return;
        }
        // Firing follows the key being held (holdThreshold), not a single press.
        firing = super.inputs[4] > super.holdThreshold ? 1 : 0;
        // Difficulty 2 counts every pull as spent energy. Once energyUsed goes over energyLimit,
        // firing is no longer possible.
        if (super.difficulty == 2 && energyUsed > energyLimit) {
            firing = 0;
        }
        if (moveState == -1) {
            updateFlyOver();
            return;
        }
        if (messageTimer > 0) {
            messageTimer--;
        }
        // While the level title (message 57) shows, objects move but the player stays still and
        // cannot fire.
        if (messageId == 57 && messageTimer > 0) {
            updateEnemies();
            firing = 0;
            targetCount = 0;
            return;
        }
        if (messageId == 57 && messageTimer == 0) {
            byte msg;
            // Follow-up message after the title: 63 on the first level of world 0 on difficulty 0,
            // 69 when takenCard is not -1 (the level has a card), otherwise 1.
            if (levelIndex == 0 && worldIndex == 0 && super.difficulty == 0) {
                msg = 63;
            } else if (takenCard >= 0) {
                msg = 69;
            } else {
                msg = 1;
            }
            messageId = msg;
            messageTimer = 30;
        }
        // Objects move before the player, so their hits count this tick.
        updateEnemies();
        // Covers losses from objects; hazard contacts set endState themselves in checkCollisions.
        if (lives < 1) {
            endState = -1;
        }
        movePlayer();
        updateTiles();
        updatePlayerAnim();
        if (livesBefore != lives) {
            invulnTimer = 25;
        }
        // timeLeft falls on every difficulty but ends the round only on difficulty 1.
        if (super.frameCounter % super.cycleLength == 0) {
            timeLeft--;
        }
        if (super.difficulty == 1) {
            if (timeLeft < 0) {
                endState = -1;
            }
            // Warning message 65 while 7 is left.
            if (timeLeft == 7) {
                messageTimer = 20;
                messageId = 65;
            }
        }
        if (super.difficulty == 2) {
            // Running out of energy loses only once the player is nearly still, below 48 units per
            // tick on both axes.
            if (energyUsed > energyLimit && Math.abs(velocityX) < 48 && Math.abs(velocityY) < 48) {
                endState = -1;
            }
            // Warning message 66 while 11 or 12 units remain.
            if (energyLimit - energyUsed > 10 && energyLimit - energyUsed < 13) {
                messageTimer = 20;
                messageId = 66;
            }
        }
    }

    /**
     * End animation over ghostPhase 30 to 0: the first tick sets music and animation, the next 29
     * move the player, and the tick at 0 records progress and switches to menu state -2 with stage
     * 10 (won) or 11 (lost).
     */
    private void handleEndOfHunt() {
        byte[] frames = {9, 29, 29, 29, 9};
        firing = 0;
        if (ghostPhase == 30 && endState == -1) {
            super.music.playTrack(8);
            // Loss: each velocity axis is snapped to ±128 or 0, and the player drifts with it over
            // the next ticks.
            if (velocityX > 16) {
                velocityX = 128;
            } else if (velocityX < -16) {
                velocityX = -128;
            } else {
                velocityX = 0;
            }
            if (velocityY > 16) {
                velocityY = 128;
            } else if (velocityY < -16) {
                velocityY = -128;
            } else {
                velocityY = 0;
            }
            animState = 2;
            animFrame = 0;
            ghostPhase--;
            return;
        }
        // Win: findLight picks the light tile next to the player as the goal of the float.
        if (ghostPhase == 30 && endState == 1) {
            super.music.playTrack(7);
            findLight();
            animState = 1;
            animFrame = 0;
            ghostPhase--;
            return;
        }
        if (ghostPhase != 0) {
            if (endState == -1) {
                animState = 2;
                animFrame = (animFrame + 1) % Config.animFrames[levelWorld][2];
                // y moves against velocityY, so a downward velocity carries the player up.
                playerX += velocityX;
                playerY -= velocityY;
            }
            if (endState == 1) {
                // When won, the player moves toward the light tile found by findLight, 256
                // units per tick and axis, and stops within one pixel.
                if (playerX > lightX + 256) {
                    playerX -= 256;
                }
                if (playerX < lightX - 256) {
                    playerX += 256;
                }
                if (playerY > lightY + 256) {
                    playerY -= 256;
                }
                if (playerY < lightY - 256) {
                    playerY += 256;
                }
                animState = 1;
                animFrame = (animFrame + 1) % Config.animFrames[levelWorld][1];
            }
            ghostPhase--;
            return;
        }
        if (endState == 1) {
            initParticles();
            clearTextIndex = (byte) (73 + super.randomInt(4));
            // levelBest holds the number of the next level, levelIndex + worldIndex * 10 + 1, and
            // is never lowered. Example: clearing world 1 level 3 stores 14, which the menu reads
            // as world position 1, level position 4.
            if (levelIndex + worldIndex * 10 + 1 >= super.levelBest[super.difficulty]) {
                super.levelBest[super.difficulty] = (byte) (levelIndex + worldIndex * 10 + 1);
            }
            // Past the last level (world 4 level 9 gives 50) the value is capped at 49, and the
            // next difficulty's -1, the locked mark, is raised to 0, opening it.
            if (super.levelBest[super.difficulty] > 49) {
                super.levelBest[super.difficulty] = 49;
                if (super.difficulty != 2) {
                    super.levelBest[super.difficulty + 1] = (byte) Math.max(0, super.levelBest[super.difficulty + 1]);
                }
            }
            // takenCard above 0 is a card code, which becomes an unlock bit.
            if (takenCard > 0) {
                applyUnlocks(takenCard);
            }
            super.finishRound();
            transitionPending = true;
            super.stage = 10;
        }
        if (endState == -1) {
            transitionPending = true;
            super.stage = 11;
        }
        // Loads the win or lose image by endState and shows the result stage in menu state -2.
        loadImages((byte) -4, 0);
        super.screenState = -2;
    }

    /**
     * Finds the light tile (47) in the 3x3 around the player and stores its position as the target
     * of the win animation. If there is none, the old light values stay.
     */
    private void findLight() {
        for (int dx = -1; dx < 2; dx++) {
            for (int dy = -1; dy < 2; dy++) {
                if (levelTiles[(tileY + dy) * levelWidth + tileX + dx] == 47) {
                    lightX = (dx + tileX) * tileSizeFixed + halfTileFixed;
                    lightY = (dy + tileY) * tileSizeFixed - halfTileFixed;
                    lightTileX = dx + tileX;
                    lightTileY = dy + tileY;
                    return;
                }
            }
        }
    }

    /**
     * Called at loading stage 9: clears play state, loads the level and derives time, energy, view
     * size, music and camera.
     */
    private void resetLevel() {
        transitionPending = false;
        showingMessage = false;
        menuPositions[4] = 0;
        menuPositions[0] = 0;
        levelWorld = worldIndex;
        animState = 0;
        animFrame = 0;
        takenCard = -1;
        playerTileX = (playerX * Config.tilePixels >> 8) / tileSize;
        playerTileY = (playerY * Config.tilePixels >> 8) / tileSize;
        firing = 0;
        targetCount = 0;
        endState = 0;
        velocityX = 0;
        velocityY = 0;
        spinAngle = 0;
        tiltAmount = 0;
        // -1 starts the fly-over from the light loadLevel stores in targetX and targetY.
        moveState = -1;
        mapDriftX = 0;
        mapDriftY = 0;
        lives = 3;
        invulnTimer = 0;
        teleporting = 0;
        loadLevel(levelIndex, worldIndex);
        if (super.scrollValue == 0) {
            targetX = playerTileX;
            targetY = playerTileY;
        }
        // Level title for 10 ticks once the fly-over ends; updateGame then replaces it.
        messageTimer = 10;
        messageId = 57;
        int index = levelIndex + worldIndex * 10;
        // Time and energy come from per-level tables, scaled to 125 % and 250 %. Example: a table
        // time of 40 gives 50.
        timeLeft = BaseCanvas.levelTimes[index] * 125 / 100;
        energyLimit = BaseCanvas.levelEnergies[index] * 250 / 100;
        energyUsed = 0;
        ghostPhase = 30;
        viewCols = super.screenWidth / Config.tilePixels + 2;
        viewRows = super.screenHeight / Config.tilePixels + 2;
        // The halves round up: 11 columns give 6.
        halfViewCols = (viewCols + 1) / 2;
        halfViewRows = (viewRows + 1) / 2;
        if (super.difficulty == 1) {
            super.music.loadGroup(-2);
        } else {
            super.music.loadGroup(worldIndex);
        }
        // Computes camera and pixel positions once, so the first frame draws the new level.
        updateLevelState();
    }

    /**
     * One logic tick: marks key presses, runs the update of the current screenState, then ages the
     * key bits. States -7 and -4 have no update.
     */
    private void updateFrame() {
        // Bit 0 of a key state is copied to bit 2 for this frame and cleared afterwards.
        for (int k = 0; k < 14; k++) {
            super.inputs[k] += (super.inputs[k] & 1) << 2;
        }
        switch (super.screenState) {
            // Paused with a prompt: fire goes through -7 so resumeGame restores the saved state.
            case -8:
                if (super.inputs[4] > super.pressThreshold) {
                    idleFrames = 0;
                    super.screenState = -7;
                    resumeGame();
                }
                break;
            case -6:
                updateStory();
                break;
            case -5:
                updateIntro();
                break;
            case -3:
                advanceStage();
                break;
            case -2:
                updateMenu();
                break;
            // Play: the game tick, then camera and menu keys.
            case -1:
                updateGame();
                updateLevelState();
                break;
            default:
                break;
        }
        // Example: a value of 3 is 7 during the frame and 7 & 2 = 2 afterwards; values up to 3
        // keep bits 0 and 1.
        for (int k = 0; k < 14; k++) {
            if (super.inputs[k] > 3) {
                super.inputs[k] = (byte) (super.inputs[k] & 2);
            } else {
                super.inputs[k] = (byte) (super.inputs[k] & 3);
            }
        }
    }

    /**
     * Current splash image centred on white.
     */
    private void drawTitle(Graphics graphics) {
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        graphics.drawImage(super.stageImages[super.stage], super.centerX, super.centerY, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Draws the body frame for pose (the flag's kind) and slot (its frame) from the pose's anim
     * sheet, then head frame headImages[part] on top. Offsets come from Config tables per pose and
     * slot; each image is clipped to one frame and shifted so that frame falls inside the clip.
     */
    private void drawHeadSprite(int part, int pose, int slot, int x, int y, Graphics graphics) {
        graphics.setClip(x - Config.bustOffsetX[pose], 0, headWidths[Config.headIndex[pose]], super.screenHeight);
        graphics.drawImage(animImages[Config.headIndex[pose]],
                x - Config.bustOffsetX[pose] - Config.bustSlots[pose][slot] * headWidths[Config.headIndex[pose]], y, Graphics.BOTTOM | Graphics.LEFT);
        // Head anchor: an x, y pair per slot in Config.headPose, relative to the body.
        int hx = x - Config.bustOffsetX[pose] + Config.headPose[pose][slot * 2];
        int hy = y - Config.headPose[pose][slot * 2 + 1];
        graphics.setClip(hx - headHeight / 2, hy - headHeight, headHeight, headHeight);
        graphics.drawImage(headImages[part], hx - headHeight / 2 - Config.headFaceOffsets[pose][slot] * headHeight, hy, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Background dots for world 1: ten fixed points per background width, repeated across the
     * screen; the colour alternates every four frames.
     */
    private void drawStars(Graphics graphics) {
        int[] dotX = {10, 30, 50, 60, 70, 40, 80, 90, 100, 120};
        int[] dotY = {30, 50, 0, 20, 80, 30, 40, 70, 30, 90};
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        if (super.frameCounter % 8 > 3) {
            graphics.setColor(68, 106, 140);
        } else {
            graphics.setColor(48, 86, 120);
        }
        for (int col = -1; col < 2 + super.screenWidth / tileWidth; col++) {
            for (int k = 0; k < 10; k++) {
                graphics.fillRect(bgOffsetX + col * tileWidth + dotX[k], bgOffsetY - dotY[k], 2, 2);
            }
        }
    }

    /**
     * Four sparks at the quarter points around the player, a quarter tile away on both axes.
     */
    private void drawImpactSparks(Graphics graphics, int cx, int cy, int timer) {
        for (int k = 0; k < 4; k++) {
            int x = cx + Config.tilePixels * (k % 2 * 2 - 1) / 4;
            int y = cy + Config.tilePixels * (k / 2 * 2 - 1) / 4;
            // Frames advance every two ticks from the 25-tick start of invulnerability, each spark
            // shifted by (k * 2 % 4) - k / 2: 0, 2, -1 and 1.
            int frame = (25 - timer) / 2 + k * 2 % 4 - k / 2;
            graphics.setClip(x - impactFrameWidth / 2, 0, impactFrameWidth, super.screenHeight);
            graphics.drawImage(impactImage, x - impactFrameWidth / 2 - (4 - frame % 5) * impactFrameWidth, y, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    /**
     * Sparks, beams to every target, then the player sprite, shaped by the end state.
     */
    private void drawSprites(Graphics graphics) {
        if (invulnTimer > 0) {
            drawImpactSparks(graphics, super.centerX + playerTileX - targetX, super.centerY + playerTileY - targetY,
                    invulnTimer);
        }
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        if (firing == 1) {
            // One beam per person pulled this tick, from the tile above the person, shifted by
            // Config.spriteBias, to the player.
            for (int i = 0; i < targetCount; i++) {
                drawBeam(graphics, targetColumns[i] * Config.tilePixels - targetX + super.centerX + Config.spriteBias,
                        (targetRows[i] - 1) * Config.tilePixels - targetY + super.centerY + Config.spriteBias,
                        super.centerX + playerTileX - targetX, super.centerY + playerTileY - targetY);
            }
        }
        // Frame in the sheet from Config.animSequence for this world and animation state.
        byte frame = Config.animSequence[levelWorld * Config.ghostTypeCount + animState][animFrame];
        if (endState == -1) {
            // Loss: the sprite shows through a square clip whose side min(ghostPhase / 2 * 3,
            // frame width) shrinks with ghostPhase, e.g. 45 at phase 30 and 0 at phase 1.
            int min = Math.min(ghostPhase / 2 * 3, ghostWidths[animState]);
            int px = super.centerX + playerTileX - targetX;
            int py = super.centerY + playerTileY - targetY;
            graphics.setClip(px - min / 2, py - min / 2, min, min);
            graphics.drawImage(ghostImages[animState], px - ghostWidths[animState] / 2 - frame * ghostWidths[animState], py, Graphics.VCENTER | Graphics.LEFT);
            graphics.setClip(px - impactFrameWidth / 2, 0, impactFrameWidth, super.screenHeight);
            graphics.drawImage(impactImage, px - impactFrameWidth / 2 - super.frameCounter % 5 * impactFrameWidth, py, Graphics.VCENTER | Graphics.LEFT);
            return;
        }
        int px = super.centerX + playerTileX - targetX;
        int py = super.centerY + playerTileY - targetY;
        graphics.setClip(px - ghostWidths[animState] / 2, 0, ghostWidths[animState], super.screenHeight);
        if (endState == 1) {
            int shift = 0;
            // Win, last eight phases: shift = 8 - ghostPhase narrows the clip by 8 pixels per step
            // and lowers the sprite by shift. Example: phase 4 gives shift 4, a clip 32 pixels
            // narrower moved 16 right, and the sprite 4 pixels down.
            if (ghostPhase < 9) {
                shift = 8 - ghostPhase;
                int clipW;
                if ((clipW = ghostWidths[animState] - shift * 8) < 1) {
                    clipW = 0;
                }
                graphics.setClip(px - ghostWidths[animState] / 2 + shift * 4, 0, clipW, super.screenHeight);
            }
            graphics.drawImage(ghostImages[animState], px - ghostWidths[animState] / 2 - frame * ghostWidths[animState],
                    py + shift, Graphics.VCENTER | Graphics.LEFT);
        } else {
            graphics.drawImage(ghostImages[animState], px - ghostWidths[animState] / 2 - frame * ghostWidths[animState],
                    py, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    /**
     * Draws play: background, tiles, light glow, animated tiles, objects, player and beams, heads,
     * then the HUD and message. Heads come after the player, so they lie over it.
     */
    private void drawGameWorld(Graphics graphics) {
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        for (int col = -1; col < 2 + super.screenWidth / tileWidth; col++) {
            graphics.drawImage(backImage, bgOffsetX + col * tileWidth, bgOffsetY, Graphics.TOP | Graphics.LEFT);
        }
        // Plain colour above and below the background band, per world.
        graphics.setColor(Config.wallColors[worldIndex]);
        if (bgOffsetY > 0) {
            graphics.fillRect(0, 0, super.screenWidth, bgOffsetY);
        }
        graphics.setColor(Config.floorColors[worldIndex]);
        if (bgOffsetY + tileHeight < super.screenHeight) {
            graphics.fillRect(0, bgOffsetY + tileHeight, super.screenWidth, super.screenHeight - bgOffsetY - tileHeight);
        }
        if (worldIndex == 1) {
            drawStars(graphics);
        }
        // Tiles outside the level count as 63, which nothing below draws.
        for (int row = 0; row < viewRows; row++) {
            for (int col = 0; col < viewCols; col++) {
                int tx = tileViewX + col;
                int ty = tileViewY + row;
                int sx = col * Config.tilePixels - scrollOffsetX;
                int sy = row * Config.tilePixels - scrollOffsetY;
                int tile = 63;
                if (tx > -1 && tx < levelWidth && ty > -1 && ty < levelHeight) {
                    tile = levelTiles[levelWidth * ty + tx];
                }
                // Person tiles come from row 2 of the tile set, column (code + 256) % 8.
                if (tile < 0) {
                    graphics.setClip(sx, sy, Config.tilePixels, Config.tilePixels);
                    graphics.drawImage(setImage, sx - (tile + 256) % 8 * Config.tilePixels, sy - 2 * Config.tilePixels, Graphics.TOP | Graphics.LEFT);
                }
                // Codes below 48 come from the tile set, eight per row.
                if (tile < 48) {
                    graphics.setClip(sx, sy, Config.tilePixels, Config.tilePixels);
                    graphics.drawImage(setImage, sx - tile % 8 * Config.tilePixels, sy - tile / 8 * Config.tilePixels, Graphics.TOP | Graphics.LEFT);
                }
                // Light tiles glow on even frames: all of them during a fly-over, those within 3
                // tiles of the chosen light after a win, and those within 5 of the player in play.
                if (tile == 47 && super.frameCounter % 2 == 0 && (flyingOver == 1
                        || endState == 1 && Math.abs(tx - lightTileX) + Math.abs(ty - lightTileY) < 3
                        || endState == 0 && Math.abs(tx - tileX) + Math.abs(ty - tileY) < 5)) {
                    // In the last eight phases the glow clip narrows 2 pixels per step, as the
                    // player sprite does.
                    if (ghostPhase < 9) {
                        int shift = 8 - ghostPhase;
                        graphics.setClip(sx + shift, 0, Config.tilePixels - shift * 2, super.screenHeight);
                    } else {
                        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                    }
                    graphics.drawImage(lightImage, sx + Config.tileMargin, sy + Config.tileMargin, Graphics.BOTTOM | Graphics.HCENTER);
                }
                switch (tile) {
                    case 57:
                        graphics.setClip(sx, sy, Config.tilePixels, Config.tilePixels);
                        graphics.drawImage(gameArrowImage, sx - Config.tilePixels * (super.frameCounter % 2), sy, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 58:
                        graphics.setClip(sx, sy, Config.tilePixels, Config.tilePixels);
                        graphics.drawImage(gameArrowImage,
                                sx - 2 * Config.tilePixels - Config.tilePixels * (super.frameCounter % 2), sy, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 59:
                        graphics.setClip(sx, sy, Config.tilePixels, Config.tilePixels);
                        graphics.drawImage(gameArrowImage,
                                sx - 4 * Config.tilePixels - Config.tilePixels * (super.frameCounter % 2), sy, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 82:
                    case 83:
                        graphics.setClip(sx, sy, Config.tilePixels, Config.tilePixels);
                        graphics.drawImage(teleportImage, sx - super.frameCounter / 2 % 3 * Config.tilePixels, sy, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 84:
                        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                        graphics.drawImage(drop1Image, sx, sy, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        break;
                }
            }
        }
        // Objects farther from the camera than centerX or centerY plus Config.cullMargin are
        // skipped.
        for (int n = 0; n < enemyCount; n++) {
            if (Math.abs(enemyScreenX[n] - targetX) < super.centerX + Config.cullMargin
                    && Math.abs(enemyScreenY[n] - targetY) < super.centerY + Config.cullMargin) {
                int ex = super.centerX + enemyScreenX[n] - targetX;
                int ey = super.centerY + enemyScreenY[n] - targetY;
                switch (enemyTypes[n]) {
                    case 64:
                    case 65: {
                        graphics.setClip(ex - enemyFrameWidth[n] / 2, 0, enemyFrameWidth[n], super.screenHeight);
                        int frame = super.frameCounter / 2 % enemyFrameCount[n];
                        // Walking left uses pedWhiteImage, right pedOrangeImage, and a stopped
                        // walker the first frame of pedSuitImage.
                        if (enemyVelocity[n] < 0) {
                            graphics.drawImage(pedWhiteImage, ex - enemyFrameWidth[n] / 2 - frame * enemyFrameWidth[n],
                                    ey + Config.tileMargin, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        if (enemyVelocity[n] > 0) {
                            graphics.drawImage(pedOrangeImage, ex - enemyFrameWidth[n] / 2 - frame * enemyFrameWidth[n],
                                    ey + Config.tileMargin, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        if (enemyVelocity[n] == 0) {
                            graphics.drawImage(pedSuitImage, ex - enemyFrameWidth[n] / 2, ey + Config.tileMargin, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        // Spark on the tick the walker hit the player (enemyMinX set in
                        // updateEnemies).
                        if (enemyMinX[n] > 0) {
                            int spark = super.frameCounter / 2 % 5;
                            graphics.setClip(ex - impactFrameWidth / 2, 0, impactFrameWidth, super.screenHeight);
                            graphics.drawImage(impactImage, ex - impactFrameWidth / 2 - spark * impactFrameWidth, ey, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        break;
                    }
                    // Card frames are square, as wide as the sheet is high.
                    case 70: {
                        graphics.setClip(ex - cardOverlayImage.getHeight() / 2, ey - cardOverlayImage.getHeight() / 2,
                                cardOverlayImage.getHeight(), cardOverlayImage.getHeight());
                        int frame = super.frameCounter / 2 % enemyFrameCount[n];
                        graphics.drawImage(cardOverlayImage,
                                ex - cardOverlayImage.getHeight() / 2 - cardOverlayImage.getHeight() * frame,
                                ey - cardOverlayImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 80:
                        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                        graphics.drawImage(hookImage, ex, ey, Graphics.VCENTER | Graphics.HCENTER);
                        break;
                    // Arm: six segment sprites clipped to enemyLength + 2 pixels from the base,
                    // then the base sprite.
                    case 81:
                        graphics.setClip(ex, 0, enemyLength[n] + 2, super.screenHeight);
                        for (int k = 0; k < 6; k++) {
                            graphics.drawImage(hand3Image, ex + k * Config.tileMargin, ey, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                        graphics.drawImage(hand1Image, ex, ey, Graphics.VCENTER | Graphics.HCENTER);
                        break;
                    case 84:
                        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                        graphics.drawImage(drop2Image, ex, ey, Graphics.VCENTER | Graphics.HCENTER);
                        break;
                    case 85:
                        graphics.setClip(ex - enemyLength[n] - 2, 0, enemyLength[n], super.screenHeight);
                        for (int k = 0; k < 6; k++) {
                            graphics.drawImage(hand3Image, ex - k * Config.tileMargin, ey, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                        graphics.drawImage(hand2Image, ex, ey, Graphics.VCENTER | Graphics.HCENTER);
                        break;
                    default:
                        break;
                }
            }
        }
        drawSprites(graphics);
        // Second pass over the view for heads, so they cover the player and objects.
        for (int row = 0; row < viewRows; row++) {
            for (int col = 0; col < viewCols; col++) {
                int tx = tileViewX + col;
                int ty = tileViewY + row;
                int sx = col * Config.tilePixels - scrollOffsetX;
                int sy = row * Config.tilePixels - scrollOffsetY;
                short flags = -1;
                if (tx > -1 && tx < levelWidth && ty > -1 && ty < levelHeight) {
                    flags = tileFlags[levelWidth * ty + tx];
                }
                if (flags >= 0) {
                    // Head sheet from the person code below, (code + 128) / 8; pose from the
                    // flag's kind; slot from its frame.
                    drawHeadSprite((levelTiles[levelWidth * (ty + 1) + tx] + 128) / 8, flags / 16, flags % 16,
                            sx + Config.tileMargin, sy + Config.tilePixels, graphics);
                }
            }
        }
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        graphics.drawImage(pauseImage, super.screenWidth - 2, super.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        // Three life slots from the two-frame life sheet: the first frame for remaining lives, the
        // other for lost ones. The slot at index lives, the one just lost, blinks on odd frames
        // during invulnerability.
        for (int k = 0; k < 3; k++) {
            int iconW = lifeIcon.getWidth() / 2;
            graphics.setClip(2 + k * iconW, 0, iconW, super.screenHeight);
            if (k < lives) {
                graphics.drawImage(lifeIcon, 2 + k * iconW, super.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            } else if (lives != k || invulnTimer == 0 || super.frameCounter % 2 == 0) {
                graphics.drawImage(lifeIcon, 2 + k * iconW - iconW, super.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (super.difficulty == 1) {
            // Minutes, tens of seconds and units; 75 gives 1:15.
            fonts.drawText(new StringBuffer().append(timeLeft / 60).append(":").append(timeLeft % 60 / 10)
                    .append(Math.max(0, timeLeft) % 60 % 10).toString(), super.centerX,
                    super.screenHeight - Config.tilePixels, graphics);
        }
        if (super.difficulty == 2) {
            int barX = super.centerX - 30;
            int pct;
            // Remaining energy in percent, floored at 0. Example: limit 250 with 100 used gives
            // 60, so the bar is 60 % of Config.barWidth.
            if ((pct = (energyLimit - energyUsed) * 100 / energyLimit) < 0) {
                pct = 0;
            }
            int barW = pct * Config.barWidth / 100;
            graphics.setClip(0, 0, super.screenWidth, Config.hudHeight);
            graphics.drawImage(protonImage, barX, 0, Graphics.TOP | Graphics.LEFT);
            // The lower band of the sheet is drawn through a clip barW pixels wide.
            graphics.setClip(barX + Config.hudBarX, Config.hudCoordY, barW, Config.hudBarHeight);
            graphics.drawImage(protonImage, barX, Config.hudCoordY + Config.hudBarHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Messages show only while the camera follows the player; the level title adds the world
        // name (text 57 + worldIndex) and the level number.
        if (messageTimer > 0 && moveState == 1) {
            if (messageId == 57) {
                fonts.drawWrappedText(new StringBuffer().append(super.texts[messageId + worldIndex]).append(" ")
                        .append(levelIndex + 1).toString(), super.centerX, super.centerY / 2, super.screenWidth - 4,
                        Config.visibleItems, 0, false, Graphics.TOP | Graphics.HCENTER, graphics);
                return;
            }
            fonts.drawWrappedText(super.texts[messageId], super.centerX, super.centerY / 2, super.screenWidth - 4,
                    Config.visibleItems, 0, false, Graphics.TOP | Graphics.HCENTER, graphics);
        }
    }

    /**
     * Draws the current screenState; -7 and -4 draw nothing here.
     */
    private void paintState(Graphics graphics) {
        switch (super.screenState) {
            case -8:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                fonts.drawCenteredText(super.texts[37], super.centerX, Config.rowHeight, graphics);
                break;
            case -6:
                StoryPlayer.render(graphics);
                // Menu icon frames at the left and right of the story bar, drawn when the story
                // player's dirty and overlayDrawn flags are set.
                if (StoryPlayer.dirty) {
                    graphics.setClip(8, super.screenHeight - StoryPlayer.barHeight + 4, menuIconSize, menuIconSize);
                    graphics.drawImage(menuIconImage, 8, super.screenHeight - StoryPlayer.barHeight + 4, Graphics.TOP | Graphics.LEFT);
                }
                if (StoryPlayer.overlayDrawn) {
                    graphics.setClip(super.screenWidth - 8 - menuIconSize, super.screenHeight - StoryPlayer.barHeight + 4,
                            menuIconSize, menuIconSize);
                    graphics.drawImage(menuIconImage, super.screenWidth - 8 - 2 * menuIconSize,
                            super.screenHeight - StoryPlayer.barHeight + 4, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            case -5:
                drawLoading(graphics);
                return;
            case -3:
                drawTitle(graphics);
                return;
            case -2:
                drawScreen(graphics);
                return;
            case -1:
                drawGameWorld(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Scatters the result-screen particles from screenWidth / 4 across centerX pixels, starting
     * three rows down, with speed 1 + randomInt(3).
     */
    private void initParticles() {
        for (int k = 0; k < Config.particleCount; k++) {
            Config.particleX[k] = super.screenWidth / 4 + super.randomInt(super.centerX);
            Config.particleY[k] = 3 * Config.rowHeight + super.randomInt(super.centerY);
            Config.particleSpeed[k] = 1 + super.randomInt(3);
        }
    }

    private void moveParticles() {
        for (int k = 0; k < Config.particleCount; k++) {
            Config.particleY[k] += Config.particleSpeed[k];
            // A particle below three rows plus centerY restarts at the top band with a new column
            // and speed.
            if (Config.particleY[k] > 3 * Config.rowHeight + super.centerY) {
                Config.particleX[k] = super.screenWidth / 4 + super.randomInt(super.centerX);
                Config.particleY[k] = 3 * Config.rowHeight;
                Config.particleSpeed[k] = 1 + super.randomInt(3);
            }
        }
    }

    /**
     * Clears every menu position and recounts visible entries, then restores choices from
     * settings: the sound entry, the saved language and the highest open difficulty.
     */
    private void resetMenuState() {
        for (int k = 0; k < menuItemIds.length; k++) {
            menuPositions[k] = 0;
            itemCounts[k] = 0;
            for (int j = 0; j < menuItemIds[k].length; j++) {
                if (menuItemIds[k][j] > -1) {
                    itemCounts[k]++;
                }
            }
        }
        // soundSetting 0 selects sound entry 1 and soundSetting 1 entry 0; confirming entry 0
        // turns music on.
        if (super.soundSetting == 0) {
            menuPositions[15] = 1;
        }
        if (super.soundSetting == 1) {
            menuPositions[15] = 0;
        }
        if (super.selectedLanguage > -1 && super.selectedLanguage < super.languageCount) {
            menuPositions[3] = (byte) super.selectedLanguage;
        }
        // The default difficulty is the highest whose levelBest is not -1, the locked mark.
        super.difficulty = 0;
        if (super.levelBest[1] > -1) {
            super.difficulty = 1;
        }
        if (super.levelBest[2] > -1) {
            super.difficulty = 2;
        }
        textScroll = 0;
    }

    /**
     * Records a card code (70 to 79) as bit code - 70 of unlockFlags, then rebuilds row 6 so slot
     * k shows text 95 + k when bit k is set. Example: code 73 sets bit 3 (value 8), and row 6 slot
     * 3 becomes 98. Any other code only rebuilds the row.
     */
    private void applyUnlocks(int flag) {
        if (tileType(flag) == 2) {
            flag -= 70;
            int bit = 1 << flag;
            // The bit is added only when clear, so a second pickup of the same card changes
            // nothing.
            if (super.unlockFlags / bit % 2 != 1) {
                super.unlockFlags += bit;
            }
        }
        int bit = 1;
        // Row 6 has ten slots, for bits 0 to 9; 1023 sets them all.
        for (int k = 0; k < menuItemIds[6].length; k++) {
            if (super.unlockFlags / bit % 2 == 1) {
                menuItemIds[6][k] = (byte) (95 + k);
            } else {
                menuItemIds[6][k] = -1;
            }
            bit *= 2;
        }
    }

    /**
     * Rebuilds the unlock-dependent rows from levelBest[0] every menu tick, recounts the current
     * stage and keeps its scroll window on the selection.
     */
    private void refreshMenuItems() {
        if (super.levelBest[0] > 0) {
            menuItemIds[0][0] = 5;
        } else {
            menuItemIds[0][0] = -1;
        }
        // World k (text 57 + k) is listed once levelBest[0] / 10 reaches k; world 0 is fixed in
        // slot 0.
        for (int k = 1; k < menuItemIds[2].length; k++) {
            if (k <= super.levelBest[0] / 10) {
                menuItemIds[2][k] = (byte) (57 + k);
            } else {
                menuItemIds[2][k] = -1;
            }
        }
        // Levels on the map of the selected world. Example: levelBest[0] 14 on world 1 gives 4, so
        // slots 0 to 4 are visible and itemCounts[9] becomes 5.
        int unlockedLevels = super.levelBest[0] - menuPositions[2] * 10;
        for (int k = 1; k < menuItemIds[9].length; k++) {
            if (k <= unlockedLevels) {
                menuItemIds[9][k] = 0;
            } else {
                menuItemIds[9][k] = -1;
            }
        }
        itemCounts[super.stage] = 0;
        for (int k = 0; k < menuItemIds[super.stage].length; k++) {
            if (menuItemIds[super.stage][k] > -1) {
                itemCounts[super.stage]++;
            }
        }
        // Moves the window up to a selection above it, or down so the selection is its last row.
        if (scrollOffsets[super.stage] > menuPositions[super.stage]) {
            scrollOffsets[super.stage] = menuPositions[super.stage];
        }
        if (menuPositions[super.stage] > scrollOffsets[super.stage] + Config.visibleItems - 1) {
            scrollOffsets[super.stage] = (byte) (menuPositions[super.stage] - Config.visibleItems + 1);
        }
    }

    /**
     * Menu tick for super.stage: navigation keys move menuPositions, the level map cursor eases,
     * and confirm (keys 5 or 4) acts on the selection; back (keys 6 or 13) is handled in the
     * switch at the end. Confirm handlers return right after changing stage, so one press acts
     * once.
     */
    private void updateMenu() {
        refreshMenuItems();
        // Vertical lists: key 1 steps forward, key 0 back.
        if (super.stage == 0 || super.stage == 1 || super.stage == 4 || super.stage == 3 || super.stage == 15
                || super.stage == 16 || super.stage == 8 || super.stage == 14 || super.stage == 11 || super.stage == 19) {
            if (super.inputs[1] > super.pressThreshold) {
                menuPositions[super.stage]++;
            }
            if (super.inputs[0] > super.pressThreshold) {
                menuPositions[super.stage]--;
            }
        }
        // Difficulty choice, and below it the world map: key 3 forward, key 2 back.
        if (super.stage == 7) {
            if (super.inputs[3] > super.pressThreshold) {
                menuPositions[super.stage]++;
            }
            if (super.inputs[2] > super.pressThreshold) {
                menuPositions[super.stage]--;
            }
        }
        if (super.stage == 2) {
            if (super.inputs[3] > super.pressThreshold) {
                menuPositions[super.stage]++;
            }
            if (super.inputs[2] > super.pressThreshold) {
                menuPositions[super.stage]--;
            }
        }
        // Help: keys 3 and 2 change page and reset the scroll; keys 0 and 1 scroll the text while
        // lines remain below the window.
        if (super.stage == 5) {
            if (super.inputs[3] > super.pressThreshold) {
                menuPositions[super.stage]++;
            }
            if (super.inputs[2] > super.pressThreshold) {
                menuPositions[super.stage]--;
            }
            if (super.inputs[3] > super.pressThreshold || super.inputs[2] > super.pressThreshold) {
                textScroll = 0;
            }
            if (super.inputs[0] > super.pressThreshold && textScroll > 0) {
                textScroll--;
            }
            if (super.inputs[1] > super.pressThreshold && textScroll + Config.lineGap < textScrollMax) {
                textScroll++;
            }
        }
        // Card browsing only when at least one card is unlocked.
        if (super.stage == 6 && itemCounts[6] > 0) {
            if (super.inputs[3] > super.pressThreshold) {
                menuPositions[6]++;
            }
            if (super.inputs[2] > super.pressThreshold) {
                menuPositions[6]--;
            }
        }
        // Everything down to the confirm switch runs only when neither back key is down.
        if (super.inputs[6] <= super.pressThreshold && super.inputs[13] <= super.pressThreshold) {
            // Level map: the level choice wraps here, then the cursor eases a quarter of the gap
            // per tick, at least one pixel. Example: target 40 and cursor 30 give a step of 2; a
            // gap of 3 gives 3 / 4 = 0, raised to 1.
            if (super.stage == 9) {
                if (super.inputs[3] > super.pressThreshold) {
                    menuPositions[9]++;
                }
                if (super.inputs[2] > super.pressThreshold) {
                    menuPositions[9]--;
                }
                if (menuPositions[9] < 0) {
                    menuPositions[9] = (byte) (itemCounts[9] - 1);
                }
                if (menuPositions[9] > itemCounts[9] - 1) {
                    menuPositions[9] = 0;
                }
                int idx = menuPositions[9] * 2;
                mapTargetX = Config.levelCoords[menuPositions[2]][idx];
                mapTargetY = Config.levelCoords[menuPositions[2]][idx + 1];
                int stepX;
                if ((stepX = (mapTargetX - mapCursorX) / 4) == 0 && mapTargetX > mapCursorX) {
                    stepX = 1;
                }
                if (stepX == 0 && mapTargetX < mapCursorX) {
                    stepX = -1;
                }
                mapCursorX += stepX;
                int stepY;
                if ((stepY = (mapTargetY - mapCursorY) / 4) == 0 && mapTargetY > mapCursorY) {
                    stepY = 1;
                }
                if (stepY == 0 && mapTargetY < mapCursorY) {
                    stepY = -1;
                }
                mapCursorY += stepY;
            }
            // Stage 17 is a timed screen that returns to the main menu after stepsPerStage ticks.
            if (super.stage == 17) {
                creditDelay++;
                if (creditDelay >= super.stepsPerStage) {
                    super.stage = 0;
                }
            }
            if (super.stage == 0 && super.inputs[10] > super.pressThreshold) {
                // A secret key sequence: each key-10 press must match the next entry in
                // secretKeys, and a wrong key starts over.
                if (super.inputs[super.secretKeys[super.secretIndex]] > super.pressThreshold) {
                    super.secretIndex++;
                } else {
                    super.secretIndex = 0;
                }
                // A completed key sequence unlocks every level and card.
                if (super.secretIndex == super.secretKeys.length) {
                    super.secretIndex = 0;
                    for (int k = 0; k < super.levelBest.length; k++) {
                        super.levelBest[k] = 49;
                    }
                    super.unlockFlags = 1023;
                    applyUnlocks(0);
                    super.music.playTrack(0);
                    super.saveExists = false;
                }
            }
            if (super.stage == 4) {
                transitionPending = true;
            }
            if (super.stage == 10) {
                moveParticles();
            }
            // Wraps the selection at both ends of the visible count.
            if (menuPositions[super.stage] >= itemCounts[super.stage]) {
                menuPositions[super.stage] = 0;
            }
            if (menuPositions[super.stage] < 0) {
                menuPositions[super.stage] = (byte) (itemCounts[super.stage] - 1);
            }
            // Finds the array index of the selected visible entry. Example: row 0 {-1, 6, -1, -1,
            // -1, 12, 10, 11, 13, -1} with position 2: visible entries sit at 1, 5 and 6, the loop
            // stops with pos 7, and cursor 6 holds id 10.
            int visible = -1;
            int pos;
            for (pos = 0; pos < menuItemIds[super.stage].length && visible != menuPositions[super.stage]; pos++) {
                if (menuItemIds[super.stage][pos] != -1) {
                    visible++;
                }
            }
            int cursor = pos - 1;
            menuCursor = (byte) cursor;
            if (super.stage == 6 && itemCounts[6] > 0
                    && (super.inputs[3] > super.pressThreshold || super.inputs[2] > super.pressThreshold)) {
                loadImages((byte) -3, 10 + menuCursor);
            }
            if (super.inputs[5] > super.pressThreshold || super.inputs[4] > super.pressThreshold) {
                switch (super.stage) {
                    case 0:
                        switch (menuItemIds[0][cursor]) {
                            case 5:
                                super.music.stopTrack();
                                menuPositions[2] = (byte) (super.levelBest[super.difficulty] / 10);
                                menuPositions[9] = (byte) (super.levelBest[super.difficulty] % 10);
                                menuPositions[7] = super.difficulty;
                                loadImages((byte) -7, 0);
                                super.stage = 9;
                                super.music.playTrack(1);
                                return;
                            case 6:
                                if (super.levelBest[0] < 1) {
                                    super.stage = 18;
                                } else {
                                    super.stage = 19;
                                }
                                return;
                            case 7:
                                super.music.stopTrack();
                                StoryPlayer.selectOption(0);
                                super.changeScreen(-6, 1);
                                return;
                            case 8:
                                super.music.stopTrack();
                                StoryPlayer.selectOption(1);
                                super.changeScreen(-6, 1);
                                return;
                            case 9:
                                super.music.stopTrack();
                                StoryPlayer.selectOption(2);
                                super.changeScreen(-6, 1);
                                return;
                            case 10:
                                super.stage = 1;
                                return;
                            case 11:
                                menuPositions[5] = 0;
                                menuCursor = 0;
                                textScroll = 0;
                                super.stage = 5;
                                return;
                            case 12: {
                                super.stage = 6;
                                int k;
                                for (k = 0; k < menuItemIds[6].length && menuItemIds[6][k] == -1; k++) {
                                }
                                menuPositions[6] = 0;
                                menuCursor = (byte) k;
                                if (k < menuItemIds[6].length) {
                                    loadImages((byte) -3, 10 + k);
                                }
                                return;
                            }
                            case 13:
                                super.stage = 8;
                                return;
                            case 16:
                                super.stage = 15;
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (menuItemIds[1][cursor]) {
                            case 15:
                                super.stage = 3;
                                return;
                            case 16:
                                super.stage = 15;
                                return;
                            default:
                                return;
                        }
                    case 2: {
                        menuPositions[9] = (byte) (super.levelBest[super.difficulty] - menuPositions[2] * 10);
                        if (menuPositions[9] < 0) {
                            menuPositions[9] = 0;
                        }
                        if (menuPositions[9] > 9) {
                            menuPositions[9] = 9;
                        }
                        int idx = menuPositions[9] * 2;
                        mapTargetX = Config.levelCoords[menuPositions[2]][idx];
                        mapTargetY = Config.levelCoords[menuPositions[2]][idx + 1];
                        mapCursorX = Config.levelCoords[menuPositions[2]][idx];
                        mapCursorY = Config.levelCoords[menuPositions[2]][idx + 1];
                        loadImages((byte) -7, 0);
                        super.stage = 9;
                        return;
                    }
                    case 3:
                        if (super.selectedLanguage < 0) {
                            super.stage = 15;
                        } else {
                            super.stage = 0;
                        }
                        super.selectedLanguage = menuPositions[3];
                        loadLanguage(super.selectedLanguage);
                        if (transitionPending) {
                            super.stage = 4;
                        }
                        return;
                    case 4:
                        switch (menuItemIds[4][cursor]) {
                            case 16:
                                super.stage = 15;
                                return;
                            case 87:
                                transitionPending = false;
                                super.changeScreen(-1, 0);
                                if (endState == 0) {
                                    if (super.difficulty == 1) {
                                        super.music.playTrack(9);
                                        return;
                                    }
                                    super.music.playTrack(2 + worldIndex);
                                }
                                return;
                            case 88:
                                menuPositions[5] = 0;
                                menuCursor = 0;
                                textScroll = 0;
                                super.changeScreen(-2, 5);
                                return;
                            case 89:
                                super.stage = 16;
                                return;
                            case 90:
                                super.changeScreen(-2, 14);
                                return;
                            case 91:
                                super.changeScreen(-2, 1);
                                return;
                            case 92:
                                super.stage = 8;
                                return;
                            default:
                                return;
                        }
                    case 7: {
                        int index = menuPositions[9] + menuPositions[2] * 10;
                        if (super.levelBest[menuPositions[7]] >= index) {
                            super.difficulty = menuPositions[7];
                            super.changeScreen(-5, 0);
                        }
                        return;
                    }
                    case 8:
                        switch (menuPositions[8]) {
                            case 0:
                                exitGame();
                                return;
                            case 1:
                                if (transitionPending) {
                                    super.stage = 4;
                                    return;
                                }
                                super.changeScreen(-2, 0);
                                return;
                            default:
                                return;
                        }
                    case 9:
                        super.stage = 7;
                        return;
                    case 10:
                        transitionPending = false;
                        levelIndex++;
                        if (levelIndex == 10 && worldIndex < 4) {
                            super.changeScreen(-2, 13);
                            return;
                        }
                        if (levelIndex == 10 && worldIndex == 4) {
                            super.changeScreen(-2, 12);
                            return;
                        }
                        menuPositions[9] = levelIndex;
                        super.changeScreen(-5, 0);
                        return;
                    case 11:
                        transitionPending = false;
                        switch (menuPositions[11]) {
                            case 0:
                                super.changeScreen(-5, 0);
                                return;
                            case 1:
                                loadImages((byte) -3, 0);
                                super.music.loadGroup(-1);
                                super.music.playTrack(0);
                                super.changeScreen(-2, 0);
                                return;
                            default:
                                return;
                        }
                    case 12:
                        menuPositions[9] = 0;
                        menuPositions[2] = 0;
                        if (super.difficulty == 1) {
                            super.difficulty = 2;
                        }
                        if (super.difficulty == 0) {
                            super.difficulty = 1;
                        }
                        loadImages((byte) -3, 0);
                        super.changeScreen(-2, 0);
                        super.music.loadGroup(-1);
                        super.music.playTrack(0);
                        return;
                    case 13:
                        menuPositions[9] = 0;
                        if (menuPositions[2] < 4) {
                            menuPositions[2]++;
                        }
                        loadImages((byte) -6, 0);
                        super.changeScreen(-2, 2);
                        super.music.loadGroup(-1);
                        super.music.playTrack(1);
                        return;
                    case 14:
                        switch (menuPositions[14]) {
                            case 0:
                                super.changeScreen(-5, 0);
                                return;
                            case 1:
                                super.changeScreen(-2, 4);
                                return;
                            default:
                                return;
                        }
                    case 15:
                        creditDelay++;
                        if (menuPositions[15] == 0) {
                            super.music.musicLevel = 1;
                            if (!transitionPending) {
                                super.music.playTrack(0);
                            }
                        } else {
                            super.music.musicLevel = 0;
                            super.music.stopTrack();
                        }
                        if (creditDelay < 2) {
                            super.stage = 17;
                            return;
                        }
                        if (!transitionPending) {
                            super.stage = 0;
                            return;
                        }
                        super.stage = 4;
                        return;
                    case 16:
                        switch (menuPositions[16]) {
                            case 0:
                                transitionPending = false;
                                loadImages((byte) -3, 0);
                                super.changeScreen(-2, 0);
                                super.music.loadGroup(-1);
                                super.music.playTrack(0);
                                return;
                            case 1:
                                if (endState == 1 && ghostPhase == 0) {
                                    super.changeScreen(-2, 10);
                                } else {
                                    super.changeScreen(-2, 4);
                                }
                                return;
                            default:
                                return;
                        }
                    case 17:
                        super.stage = 0;
                        return;
                    case 18:
                        if (menuPositions[18] == 0) {
                            menuPositions[18] = 1;
                            return;
                        }
                        super.music.stopTrack();
                        menuPositions[2] = 0;
                        menuPositions[9] = 0;
                        menuPositions[18] = 0;
                        loadImages((byte) -6, 0);
                        super.stage = 2;
                        super.music.playTrack(1);
                        return;
                    case 19:
                        if (menuPositions[19] == 0) {
                            super.levelBest[0] = 0;
                            super.levelBest[1] = -1;
                            super.levelBest[2] = -1;
                            super.unlockFlags = 0;
                            applyUnlocks(0);
                            super.stage = 18;
                            return;
                        }
                        super.stage = 0;
                        return;
                    default:
                        return;
                }
            }
            return;
        }
        switch (super.stage) {
            case 1:
            case 5:
                if (transitionPending) {
                    super.stage = 4;
                } else if (showingMessage) {
                    super.changeScreen(-1, 0);
                    if (endState == 0) {
                        if (super.difficulty == 1) {
                            super.music.playTrack(9);
                        } else {
                            super.music.playTrack(2 + worldIndex);
                        }
                    }
                } else {
                    super.stage = 0;
                }
                showingMessage = false;
                return;
            case 2:
                super.music.stopTrack();
                super.music.loadGroup(-1);
                super.music.playTrack(0);
                loadImages((byte) -3, 0);
                // falls through
            case 6:
                super.stage = 0;
                return;
            case 7:
                super.stage = 9;
                return;
            case 9:
                loadImages((byte) -6, 0);
                super.stage = 2;
                return;
            case 10:
                super.stage = 16;
                return;
            default:
                return;
        }
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    private byte pauseGame() {
        if (super.screenState != -7 && super.screenState != -8) {
            super.savedState = super.screenState;
            super.screenState = -7;
            super.resetKeys();
            super.music.stopTrack();
            if (super.savedState == -1) {
                super.savedState = -2;
                super.stage = 4;
                transitionPending = true;
            }
            if (super.savedState == -2 && !transitionPending && !showingMessage) {
                super.screenState = -8;
            }
            return 1;
        }
        return 0;
    }

    private void resumeGame() {
        if (super.screenState == -8) {
            return;
        }
        super.resetKeys();
        if (super.savedState != -1000000) {
            super.screenState = super.savedState;
        }
        super.savedState = -1000000;
        if (super.screenState == -2 && !transitionPending && !showingMessage && creditDelay > 1) {
            if (super.stage != 2 && super.stage != 9 && super.stage != 7) {
                if (super.stage == 12 || super.stage == 13) {
                    return;
                }
                super.music.playTrack(0);
            } else {
                super.music.playTrack(1);
            }
        }
    }

    private void exitGame() {
        super.changeScreen(-4, 0);
        super.music.stopTrack();
        super.finishRound();
        StoryPlayer.startStepsB();
        super.changeScreen(-6, 2);
    }

    private void drawIntroScreen(Graphics graphics) {
        graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (super.stage == 0 && super.frameCounter % 4 > 1) {
            graphics.drawImage(titleCarImage, 0, super.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (super.stage != 0 || super.frameCounter % 8 < 5) {
            fonts.drawCenteredText(super.texts[0], super.centerX, Config.titleY, graphics);
        }
    }

    private void drawStatusBar(Graphics graphics) {
        int barY = Config.statusBarY - menuTabImage.getHeight();
        int textY = barY + menuTabImage.getHeight() / 2 - fonts.lineHeight / 2;
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        graphics.setColor(100, 135, 137);
        graphics.fillRect(0, barY, Config.statusBarWidth, 2);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, Config.statusBarY - 4, Config.statusBarWidth, 2);
        graphics.fillRect(Config.statusBarWidth + menuTabImage.getWidth(), Config.statusBarY - 7, super.screenWidth, 2);
        graphics.setColor(78, 84, 111);
        graphics.fillRect(0, Config.statusBarY - 2, Config.statusBarWidth, 2);
        graphics.fillRect(Config.statusBarWidth + menuTabImage.getWidth(), Config.statusBarY - 5, super.screenWidth, 2);
        graphics.drawImage(menuTabImage, Config.statusBarWidth, barY, Graphics.TOP | Graphics.LEFT);
        if (super.stage == 9 || super.stage == 7) {
            fonts.drawText(super.texts[57 + menuPositions[2]], arrowSize, textY, graphics);
        }
        if (super.stage == 2) {
            fonts.drawText(new StringBuffer().append(super.texts[56]).append(" ").append(menuPositions[2] + 1).toString(),
                    arrowSize, textY, graphics);
        }
    }

    private void drawMapScreen(Graphics graphics) {
        int bandY = super.centerY - Config.mapBandHeight / 2;
        int mapX = super.centerX - mapBigImage.getWidth() / 2;
        int mapY = super.centerY - mapBigImage.getHeight() / 2;
        byte world = menuPositions[2];
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        graphics.setColor(108, 120, 180);
        graphics.fillRect(0, bandY, super.screenWidth, Config.mapBandHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(0, bandY - 1, super.screenWidth, bandY - 1);
        graphics.drawLine(0, bandY + Config.mapBandHeight + 1, super.screenWidth, bandY + Config.mapBandHeight + 1);
        graphics.drawImage(mapBigImage, super.centerX, super.centerY, Graphics.VCENTER | Graphics.HCENTER);
        for (int k = 0; k < menuItemIds[9].length - 1; k++) {
            int mx = (Config.levelCoords[world][k * 2] + Config.levelCoords[world][k * 2 + 2]) / 2;
            int my = (Config.levelCoords[world][k * 2 + 1] + Config.levelCoords[world][k * 2 + 3]) / 2;
            graphics.setClip(mapX + mx, mapY + my, pinSize, pinSize);
            graphics.drawImage(pinImage, mapX + mx - 2 * pinSize, mapY + my, Graphics.TOP | Graphics.LEFT);
        }
        for (int k = 0; k < menuItemIds[9].length; k++) {
            graphics.setClip(mapX + Config.levelCoords[world][k * 2], mapY + Config.levelCoords[world][k * 2 + 1],
                    pinSize, pinSize);
            if (k < itemCounts[9]) {
                graphics.drawImage(pinImage, mapX + Config.levelCoords[world][k * 2] - pinSize,
                        mapY + Config.levelCoords[world][k * 2 + 1], Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(pinImage, mapX + Config.levelCoords[world][k * 2],
                        mapY + Config.levelCoords[world][k * 2 + 1], Graphics.TOP | Graphics.LEFT);
            }
        }
        int px = mapX + (mapCursorX + pinSize / 2);
        int py = mapY + (mapCursorY + pinSize / 2);
        int hw = iconImage.getWidth() / 2;
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        graphics.drawImage(iconImage, px, py, Graphics.VCENTER | Graphics.HCENTER);
        int blink = super.frameCounter / 2 % 2;
        if (Math.abs(mapCursorX - mapTargetX) < 4 && Math.abs(mapCursorY - mapTargetY) < 4 && super.stage == 9) {
            graphics.setClip(blink + px - hw - arrowSize, 0, arrowSize, super.screenHeight);
            graphics.drawImage(arrowImage, blink + px - hw - arrowSize * 2, py, Graphics.VCENTER | Graphics.LEFT);
            graphics.setClip(blink + px + hw, 0, arrowSize, super.screenHeight);
            graphics.drawImage(arrowImage, blink + px + hw, py, Graphics.VCENTER | Graphics.LEFT);
        }
        fonts.drawWrappedText(new StringBuffer().append(super.texts[57 + menuPositions[2]]).append(" ")
                .append(menuPositions[9] + 1).toString(), super.centerX, bandY + Config.mapBandHeight + 5,
                super.screenWidth, Config.rowHeight, 0, false, Graphics.TOP | Graphics.HCENTER, graphics);
    }

    private void drawWorldMap(Graphics graphics) {
        int idx = menuPositions[2] * 2;
        int mapW = mapImages[idx / 2].getWidth();
        int mapH = mapImages[idx / 2].getHeight();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        graphics.drawImage(mapBackgroundImage, 0, Config.statusBarY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(0, 1 + Config.statusBarY + mapBackgroundImage.getHeight(), super.screenWidth,
                1 + Config.statusBarY + mapBackgroundImage.getHeight());
        graphics.drawImage(mapImages[idx / 2], Config.mapNodePos[idx], Config.mapNodePos[idx + 1] + Config.statusBarY, Graphics.TOP | Graphics.LEFT);
        int blink = super.frameCounter / 2 % 2;
        int lx;
        if ((lx = Config.mapNodePos[idx] - arrowSize) < 0) {
            lx = 0;
        }
        graphics.setClip(lx + blink, 0, arrowSize, super.screenHeight);
        graphics.drawImage(arrowImage, lx + blink - arrowSize, Config.mapNodePos[idx + 1] + Config.statusBarY + mapH / 2, Graphics.VCENTER | Graphics.LEFT);
        int rx;
        if ((rx = Config.mapNodePos[idx] + mapW) > super.screenWidth - arrowSize) {
            rx = super.screenWidth - arrowSize;
        }
        graphics.setClip(rx + blink, 0, arrowSize, super.screenHeight);
        graphics.drawImage(arrowImage, rx + blink, Config.mapNodePos[idx + 1] + Config.statusBarY + mapH / 2, Graphics.VCENTER | Graphics.LEFT);
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        for (int k = 4; k > super.levelBest[0] / 10; k--) {
            int w1 = mapImages[k].getWidth();
            int h1 = mapImages[k].getHeight();
            graphics.drawImage(lockImage, Config.mapNodePos[k * 2] + w1 / 2,
                    Config.mapNodePos[k * 2 + 1] + Config.statusBarY + h1 / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private void drawPanel(Graphics graphics) {
        int px = (super.screenWidth - Config.panelWidth) / 2;
        graphics.setClip(px, Config.panelY, Config.panelWidth, Config.panelHeight);
        int w = menuBackImage.getWidth();
        for (int col = 0; col < Config.panelWidth / w + 1; col++) {
            for (int row = 0; row < Config.panelHeight / w + 1; row++) {
                graphics.drawImage(menuBackImage, px + col * w, Config.panelY + row * w, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(px - 1, Config.panelY - 1, Config.panelWidth + 2, Config.panelHeight);
        graphics.drawRect(px - 2, Config.panelY - 2, Config.panelWidth + 4, Config.panelHeight);
    }

    private void drawMenuPanel(Graphics graphics) {
        int y1 = Config.panelY + Config.rowHeight / 2;
        int y2 = Config.panelY + 3 * Config.rowHeight;
        byte label = menuItemIds[5][menuCursor];
        fonts.drawCenteredText(super.texts[label], super.centerX, y1, graphics);
        graphics.setClip((super.screenWidth - Config.panelWidth) / 2, 0, arrowSize, super.screenHeight);
        graphics.drawImage(arrowImage, (super.screenWidth - Config.panelWidth) / 2 - arrowSize, y1, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(super.screenWidth - (super.screenWidth - Config.panelWidth) / 2 - arrowSize, 0, arrowSize,
                super.screenHeight);
        graphics.drawImage(arrowImage, super.screenWidth - (super.screenWidth - Config.panelWidth) / 2 - arrowSize, y1, Graphics.TOP | Graphics.LEFT);
        fonts.drawWrappedText(super.texts[label + 1], super.centerX, y2, Config.panelWidth, Config.lineGap, textScroll,
                false, Graphics.TOP | Graphics.HCENTER, graphics);
        // Off-screen pass that only measures the number of lines.
        fonts.drawWrappedText(super.texts[label + 1], 0, -100, Config.panelWidth, 0, -1, true, Graphics.TOP | Graphics.HCENTER, graphics);
        textScrollMax = fonts.scrollMax;
        int blink = super.frameCounter / 2 % 2;
        if (textScroll > 0) {
            graphics.setClip(super.centerX, 0, arrowImage.getHeight(), super.screenHeight);
            graphics.drawImage(arrowImage, super.centerX - 3 * arrowImage.getHeight(), y2 - blink - fonts.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (textScroll < textScrollMax - Config.lineGap) {
            graphics.setClip(super.centerX, 0, arrowImage.getHeight(), super.screenHeight);
            graphics.drawImage(arrowImage, super.centerX - 2 * arrowImage.getHeight(),
                    y2 + blink + Config.lineGap * fonts.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawCard(Graphics graphics) {
        int blink = super.frameCounter / 2 % 2;
        int headW = cardImage.getWidth() / 2;
        int y2 = Config.panelY + Config.rowHeight / 2;
        int y3 = y2 + cardImage.getHeight() + 2;
        graphics.drawImage(cardImage, super.centerX, y2, Graphics.TOP | Graphics.HCENTER);
        fonts.drawWrappedText(super.texts[menuItemIds[6][menuCursor]], super.centerX, y3, Config.panelWidth,
                Config.visibleItems - 1, 0, false, Graphics.TOP | Graphics.HCENTER, graphics);
        if (itemCounts[6] < 2) {
            return;
        }
        graphics.setClip(super.centerX - headW - 2 - arrowSize + blink, 0, arrowSize, super.screenHeight);
        graphics.drawImage(arrowImage, super.centerX - headW - 2 - 2 * arrowSize + blink, (y2 + y3) / 2, Graphics.VCENTER | Graphics.LEFT);
        graphics.setClip(super.centerX + headW + 2 + blink, 0, arrowSize, super.screenHeight);
        graphics.drawImage(arrowImage, super.centerX + headW + 2 + blink, (y2 + y3) / 2, Graphics.VCENTER | Graphics.LEFT);
    }

    private void drawMessage(Graphics graphics) {
        int msg;
        switch (super.stage) {
            case 8:
                msg = 110;
                break;
            case 14:
                msg = 85;
                break;
            case 15:
                msg = 2;
                break;
            case 16:
                msg = 106;
                break;
            case 19:
                msg = 81;
                break;
            default:
                msg = 0;
                break;
        }
        if (msg == 0) {
            return;
        }
        int width = fonts.measureWidth(super.texts[msg]);
        if (width < super.screenWidth) {
            fonts.drawText(super.texts[msg], 0, Config.menuTop - Config.rowHeight, graphics);
            return;
        }
        fonts.drawWrappedText(super.texts[msg], 0, Config.menuTop - 2 * Config.rowHeight, super.screenWidth - 4, 2, 0,
                false, Graphics.TOP | Graphics.LEFT, graphics);
    }

    private void drawCredits(Graphics graphics) {
        int offset = super.frameCounter % super.centerY;
        byte textIndex = menuItemIds[18][menuPositions[18]];
        if (offset > super.centerY / 2) {
            offset = super.centerY - offset;
        }
        fonts.drawWrappedText(super.texts[textIndex], super.centerX, Config.rowHeight + offset * 2, super.screenWidth - 4,
                10, 0, false, Graphics.TOP | Graphics.HCENTER, graphics);
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, super.screenHeight - menuIconSize, super.screenWidth, menuIconSize);
    }

    private void drawScreen(Graphics graphics) {
        switch (super.stage) {
            case 0:
                drawIntroScreen(graphics);
                drawMenuItems(graphics);
                break;
            case 1:
                if (!transitionPending) {
                    drawIntroScreen(graphics);
                } else {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                }
                drawMenuItems(graphics);
                break;
            case 2:
                drawWorldMap(graphics);
                drawStatusBar(graphics);
                break;
            case 3:
            case 15:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                drawMessage(graphics);
                drawMenuItems(graphics);
                break;
            case 4:
            case 14:
            case 16:
            case 19:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                drawMessage(graphics);
                drawMenuItems(graphics);
                break;
            case 5:
                if (!transitionPending && !showingMessage) {
                    drawIntroScreen(graphics);
                    drawPanel(graphics);
                } else {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                }
                drawMenuPanel(graphics);
                break;
            case 6:
                drawIntroScreen(graphics);
                drawPanel(graphics);
                if (itemCounts[6] == 0) {
                    fonts.drawWrappedText(super.texts[94], super.centerX, Config.menuTop, Config.panelWidth,
                            Config.visibleItems - 1, 0, false, Graphics.TOP | Graphics.HCENTER, graphics);
                    break;
                }
                drawCard(graphics);
                break;
            case 7:
                drawMapScreen(graphics);
                drawStatusBar(graphics);
                drawCharacterBar(graphics);
                break;
            case 8:
                if (!transitionPending) {
                    drawIntroScreen(graphics);
                } else {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                }
                drawMessage(graphics);
                drawMenuItems(graphics);
                break;
            case 9:
                drawMapScreen(graphics);
                drawStatusBar(graphics);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                drawResult(graphics);
                break;
            case 17:
                drawIntroScreen(graphics);
                break;
            case 18:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
                drawCredits(graphics);
                break;
            default:
                break;
        }
        drawTabs(graphics);
        if (super.stage == 0) {
            idleFrames++;
        } else {
            idleFrames = 0;
        }
    }

    private void drawCharacterBar(Graphics graphics) {
        int height = gamemodeImage.getHeight();
        int selX = 0;
        int index = menuPositions[9] + menuPositions[2] * 10;
        int center;
        switch (menuPositions[7]) {
            case 0:
                center = super.centerX / 2;
                selX = center - height / 2;
                break;
            case 1:
                center = super.centerX;
                selX = center - height / 2;
                break;
            case 2:
                center = super.centerX / 2 + super.centerX;
                selX = center - height / 2;
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        for (int k = 0; k <= super.screenWidth / frameImage.getWidth(); k++) {
            graphics.drawImage(frameImage, k * frameImage.getWidth(), Config.hudRowY - Config.hudBandHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(frameImage, k * frameImage.getWidth(), Config.hudRowY2 - 2 * Config.hudBandHeight, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(super.centerX / 2 - height / 2, 0, height, super.screenHeight);
        graphics.drawImage(gamemodeImage, super.centerX / 2 - height / 2, Config.hudRowY2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(super.centerX - height / 2, 0, height, super.screenHeight);
        graphics.drawImage(gamemodeImage, super.centerX - height / 2 - height, Config.hudRowY2, Graphics.TOP | Graphics.LEFT);
        if (super.levelBest[1] < index) {
            graphics.drawImage(lockImage, super.centerX, Config.hudRowY2 + height / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        graphics.setClip(super.centerX + super.centerX / 2 - height / 2, 0, height, super.screenHeight);
        graphics.drawImage(gamemodeImage, super.centerX + super.centerX / 2 - height / 2 - 2 * height, Config.hudRowY2, Graphics.TOP | Graphics.LEFT);
        if (super.levelBest[2] < index) {
            graphics.drawImage(lockImage, super.centerX + super.centerX / 2, Config.hudRowY2 + height / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        graphics.setColor(255, 0, 0);
        graphics.drawRect(selX, Config.hudRowY2, height, height);
        graphics.drawRect(selX + 1, Config.hudRowY2 + 1, height - 2, height - 2);
        int blink = super.frameCounter / 2 % 2;
        graphics.setClip(selX - arrowSize + blink, 0, arrowSize, super.screenHeight);
        graphics.drawImage(arrowImage, selX - arrowSize * 2 + blink, Config.hudRowY2 + height / 2, Graphics.VCENTER | Graphics.LEFT);
        graphics.setClip(selX + height + blink, 0, arrowSize, super.screenHeight);
        graphics.drawImage(arrowImage, selX + height + blink, Config.hudRowY2 + height / 2, Graphics.VCENTER | Graphics.LEFT);
        fonts.drawWrappedText(super.texts[menuItemIds[7][menuPositions[7]]], super.centerX, Config.hudRowY,
                super.screenWidth - 4, 2, 0, false, Graphics.TOP | Graphics.HCENTER, graphics);
    }

    private void drawParticles(Graphics graphics) {
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        for (int i = 0; i < Config.particleCount; i++) {
            int colorIdx = i % Config.particleColors.length;
            graphics.setColor(Config.particleColors[colorIdx]);
            int h = (super.frameCounter + i) % Config.particleWidth;
            byte wobble = Config.particleWobble[(super.frameCounter + i) % Config.particleWobble.length];
            graphics.fillRect(Config.particleX[i] + wobble, Config.particleY[i], Config.particleWidth, h);
        }
    }

    private void drawTopBar(Graphics graphics) {
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        for (int i = 0; i <= super.screenWidth / frameImage.getWidth(); i++) {
            graphics.drawImage(frameImage, i * frameImage.getWidth(), Config.hudRowY - Config.hudBandHeight, Graphics.TOP | Graphics.HCENTER);
        }
        if (super.stage == 13) {
            fonts.drawWrappedText(super.texts[menuItemIds[13][0]], super.centerX, Config.hudRowY, super.screenWidth - 4, 5,
                    0, false, Graphics.TOP | Graphics.HCENTER, graphics);
        }
        if (super.stage == 12) {
            fonts.drawWrappedText(super.texts[menuItemIds[12][super.difficulty]], super.centerX, Config.hudRowY,
                    super.screenWidth - 4, 5, 0, false, Graphics.TOP | Graphics.HCENTER, graphics);
        }
    }

    private void drawResult(Graphics graphics) {
        int y = super.screenHeight - 2 - menuIconSize - 3 * Config.rowHeight;
        if (super.stage != 10 && super.stage != 13 && super.stage != 12) {
            graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
            graphics.drawImage(resultImage, super.centerX, super.centerY, Graphics.VCENTER | Graphics.HCENTER);
            graphics.drawImage(menuStripImage, 0, y + (menuPositions[11] + 1) * Config.rowHeight, Graphics.TOP | Graphics.LEFT);
            fonts.drawWrappedText(super.texts[83], super.centerX, Config.rowHeight, super.screenWidth - 4, 2, 0, false, Graphics.TOP | Graphics.HCENTER,
                    graphics);
            fonts.drawText(super.texts[menuItemIds[11][0]], arrowSize, y + Config.rowHeight, graphics);
            fonts.drawText(super.texts[menuItemIds[11][1]], arrowSize, y + 2 * Config.rowHeight, graphics);
            fonts.drawText(super.texts[84], 0, y, graphics);
        } else {
            graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
            graphics.drawImage(resultImage, super.centerX, super.centerY, Graphics.VCENTER | Graphics.HCENTER);
            fonts.drawWrappedText(super.texts[clearTextIndex], super.centerX, Config.rowHeight, super.screenWidth - 4, 4,
                    0, false, Graphics.TOP | Graphics.HCENTER, graphics);
            drawParticles(graphics);
        }
        if (super.stage == 13 || super.stage == 12) {
            drawTopBar(graphics);
        }
    }

    private void drawMenuItems(Graphics graphics) {
        int i = 0;
        int i1 = 0;
        for (int k = 0; k < menuItemIds[super.stage].length; k++) {
            if (menuItemIds[super.stage][k] > -1 && i < Config.visibleItems) {
                graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
                if (i + scrollOffsets[super.stage] == menuPositions[super.stage]) {
                    graphics.drawImage(menuStripImage, 0, Config.menuTop + i * Config.rowHeight, Graphics.TOP | Graphics.LEFT);
                }
                byte b = menuItemIds[super.stage][k];
                if (i1 >= scrollOffsets[super.stage] && (b != 7 || super.frameCounter % 16 > 7)) {
                    fonts.drawText(super.texts[b], arrowSize, Config.menuTop + i * Config.rowHeight, graphics);
                }
                if (i + scrollOffsets[super.stage] == menuPositions[super.stage]) {
                    int blink = super.frameCounter / 2 % 2;
                    graphics.setClip(blink, 0, arrowSize, super.screenHeight);
                    graphics.drawImage(arrowImage, blink, Config.menuTop + i * Config.rowHeight, Graphics.TOP | Graphics.LEFT);
                }
                if (i1 >= scrollOffsets[super.stage]) {
                    i++;
                }
                i1++;
            }
        }
        int blink = super.frameCounter / 2 % 2;
        if (itemCounts[super.stage] > Config.visibleItems) {
            graphics.setClip(arrowSize, 0, arrowSize, super.screenHeight);
            graphics.drawImage(arrowImage, -2 * arrowSize, Config.menuTop - Config.rowHeight + blink, Graphics.TOP | Graphics.LEFT);
        }
        if (itemCounts[super.stage] > Config.visibleItems) {
            graphics.setClip(arrowSize, 0, arrowSize, super.screenHeight);
            graphics.drawImage(arrowImage, -arrowSize, Config.menuTop + blink + i * Config.rowHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawTabs(Graphics graphics) {
        int x = super.stage != 0 && super.stage != 8 && super.stage != 16 && super.stage != 14 && super.stage != 17
                && super.stage != 18 && super.stage != 11 && super.stage != 15 && super.stage != 13 && super.stage != 4
                && super.stage != 3 && super.stage != 12 && super.stage != 19 ? 1 : 5;
        int y = super.stage != 5 && super.stage != 6 && super.stage != 17 ? 0 : 5;
        graphics.setClip(super.screenWidth - 2 - menuIconSize, 0, menuIconSize, super.screenHeight);
        graphics.drawImage(menuIconImage, super.screenWidth - 2 - menuIconSize - x * menuIconSize, super.screenHeight - 2,
                Graphics.BOTTOM | Graphics.LEFT);
        graphics.setClip(2, 0, menuIconSize, super.screenHeight);
        graphics.drawImage(menuIconImage, 2 - y * menuIconSize, super.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void drawLoading(Graphics graphics) {
        int x = Config.tilePixels / 4;
        int y = super.screenHeight - arrowSize * 2;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
        if (super.stage == 0) {
            return;
        }
        if (super.stage < 10) {
            if (loadImage != null) {
                graphics.drawImage(loadImage, super.centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
            for (int k = 0; k < super.stage; k++) {
                graphics.setColor(255 - k * 24, 255 - k * 24, 255 - k * 24);
                graphics.fillRect(super.centerX - 10 - k * 2, y - k * x, 20 + k * 4, x);
            }
            fonts.drawCenteredText(super.texts[3], super.centerX, Config.rowHeight, graphics);
        } else {
            graphics.setClip(super.centerX - loadButtonImage.getWidth() / 4, 0, loadButtonImage.getWidth() / 2,
                    super.screenHeight);
            graphics.drawImage(loadButtonImage, super.centerX - loadButtonImage.getWidth() / 4
                    - super.frameCounter / 2 % 2 * loadButtonImage.getWidth() / 2, y, Graphics.TOP | Graphics.LEFT);
            if (super.frameCounter % 8 < 5) {
                fonts.drawCenteredText(super.texts[37], super.centerX, Config.rowHeight, graphics);
            }
        }
        fonts.drawWrappedText(super.texts[titleTextIndex], super.centerX, Config.rowHeight * 3, super.screenWidth - 4,
                Config.visibleItems + 1, 0, false, Graphics.TOP | Graphics.HCENTER, graphics);
    }

    private void drawBeam(Graphics graphics, int fromX, int fromY, int toX, int toY) {
        int offsetY;
        int offsetX;
        if (Math.abs(fromX - toX) < Math.abs(fromY - toY)) {
            offsetY = 0;
            offsetX = 1;
        } else {
            offsetY = 1;
            offsetX = 0;
        }
        int shift = offsetX;
        curveX[0] = fromX + super.random.nextInt() % 5;
        curveY[0] = fromY + super.random.nextInt() % 5;
        curveX[8] = toX + super.random.nextInt() % 5;
        curveY[8] = toY + super.random.nextInt() % 5;
        for (int k = 1; k < 8; k++) {
            curveX[k] = ((8 - k) * curveX[0] + k * curveX[8]) / 8;
            curveY[k] = ((8 - k) * curveY[0] + k * curveY[8]) / 8;
        }
        for (int k = 1; k < 5; k++) {
            curveX[k] += super.random.nextInt() % (k * 3);
            curveY[k] += super.random.nextInt() % (k * 2);
        }
        for (int k = 7; k > 4; k--) {
            curveX[k] += super.random.nextInt() % ((8 - k) * 2);
            curveY[k] += super.random.nextInt() % ((8 - k) * 3);
        }
        curveX[12] = curveX[7] + super.random.nextInt() % 12;
        curveY[12] = curveY[7] + super.random.nextInt() % 12;
        curveX[9] = (curveX[4] + curveX[4] + curveX[12]) / 3;
        curveY[9] = (curveY[4] + curveY[4] + curveY[12]) / 3;
        curveX[10] = (curveX[4] + curveX[12] + curveX[12]) / 3;
        curveY[10] = (curveY[4] + curveY[12] + curveY[12]) / 3;
        curveX[11] = curveX[12];
        curveY[11] = curveY[12];
        for (int k = 9; k < 12; k++) {
            curveX[k] += super.random.nextInt() % 5;
            curveY[k] += super.random.nextInt() % 5;
        }
        curveX[14] = curveX[4] + super.random.nextInt() % 9;
        curveY[14] = curveY[4] + super.random.nextInt() % 9;
        curveX[13] = (curveX[14] + curveX[2]) / 2;
        curveY[13] = (curveY[14] + curveY[2]) / 2;
        curveX[13] += super.random.nextInt() % 5;
        curveY[13] += super.random.nextInt() % 5;
        graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
        graphics.setColor(191, 0, 0);
        for (int k = 1; k < 9; k += 2) {
            graphics.drawLine(curveX[k - 1] + shift + shift, curveY[k - 1] + offsetY + offsetY, curveX[k] + shift + shift,
                    curveY[k] + offsetY + offsetY);
        }
        graphics.drawLine(curveX[2] + shift, curveY[2] + offsetY, curveX[13] + shift, curveY[13] + offsetY);
        graphics.drawLine(curveX[14] + shift, curveY[14] + offsetY, curveX[13] + shift, curveY[13] + offsetY);
        graphics.drawLine(curveX[4] + shift, curveY[4] + offsetY, curveX[9] + shift, curveY[9] + offsetY);
        graphics.drawLine(curveX[4] - shift, curveY[4] - offsetY, curveX[9] - shift, curveY[9] - offsetY);
        graphics.drawLine(curveX[9] + shift, curveY[9] + offsetY, curveX[10] + shift, curveY[10] + offsetY);
        graphics.drawLine(curveX[9] - shift, curveY[9] - offsetY, curveX[10] - shift, curveY[10] - offsetY);
        graphics.drawLine(curveX[11] + shift, curveY[11] + offsetY, curveX[10] + shift, curveY[10] + offsetY);
        graphics.drawLine(curveX[11] - shift, curveY[11] - offsetY, curveX[10] - shift, curveY[10] - offsetY);
        graphics.drawLine(curveX[12] + shift, curveY[12] + offsetY, curveX[10] + shift, curveY[10] + offsetY);
        graphics.drawLine(curveX[12] - shift, curveY[12] - offsetY, curveX[10] - shift, curveY[10] - offsetY);
        graphics.setColor(248, 109, 28);
        for (int k = 1; k < 9; k++) {
            graphics.drawLine(curveX[k - 1] + shift, curveY[k - 1] + offsetY, curveX[k] + shift, curveY[k] + offsetY);
            graphics.drawLine(curveX[k - 1] - shift, curveY[k - 1] - offsetY, curveX[k] - shift, curveY[k] - offsetY);
        }
        graphics.drawLine(curveX[2], curveY[2], curveX[13], curveY[13]);
        graphics.drawLine(curveX[14], curveY[14], curveX[13], curveY[13]);
        graphics.drawLine(curveX[4], curveY[4], curveX[9], curveY[9]);
        graphics.drawLine(curveX[9], curveY[9], curveX[10], curveY[10]);
        graphics.drawLine(curveX[11], curveY[11], curveX[10], curveY[10]);
        graphics.drawLine(curveX[12], curveY[12], curveX[10], curveY[10]);
        graphics.setColor(255, 255, 0);
        for (int k = 1; k < 9; k++) {
            graphics.drawLine(curveX[k - 1], curveY[k - 1], curveX[k], curveY[k]);
        }
    }

    public final void paint(Graphics graphics) {
        if (super.screenState == -4) {
            return;
        }
        paintState(graphics);
    }

    public final void run() {
        while (super.running) {
            super.frameStartTime = System.currentTimeMillis();
            super.frameCounter++;
            try {
                updateFrame();
                repaint();
                serviceRepaints();
                super.frameTime = System.currentTimeMillis() - super.frameStartTime;
                if (super.frameTime == 0L) {
                    super.frameTime = 10L;
                }
                if (super.frameTime < super.frameMillis) {
                    Thread.sleep(super.frameMillis - super.frameTime);
                }
                // A very slow frame on the title menu is treated as an interruption.
                if (super.frameTime > super.frameMillis * super.slowFactor && super.screenState == -2 && super.stage == 0
                        && idleFrames > 6 && pauseGame() == 1) {
                    super.screenState = -8;
                }
            } catch (Exception e) {
            }
        }
        Ghostbusters.instance.notifyDestroyed();
    }
}

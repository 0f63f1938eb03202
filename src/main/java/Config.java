/**
 * Layout and animation tables for the 176 x 220 full-screen canvas. The art in resourcePath has
 * the sizes these numbers imply.
 */
public final class Config {

    public static final String resourcePath = "/img";

    // a level tile on screen, and its half
    public static final int tilePixels = 24;
    /**
     * Half of tilePixels: 24 / 2.
     */
    public static final int tileMargin = 12;

    // menus: rows of 16 pixels from menuTop, five of them on screen
    public static final int visibleItems = 5;
    /**
     * Five rows from menuTop end at 112 + 5 * 16 = 192, inside the 220 pixel height.
     */
    public static final int rowHeight = 16;
    public static final int menuTop = 112;
    public static final int lineGap = 6;
    public static final int titleY = 92;

    // help and cards panel
    public static final int panelWidth = 156;
    /**
     * From panelY 16 the panel ends at 166. A width of 156 leaves 10 pixels on each side of 176.
     */
    public static final int panelHeight = 150;
    public static final int panelY = 16;

    // world and level map
    public static final int statusBarY = 24;
    public static final int statusBarWidth = 120;
    public static final int mapBandHeight = 120;
    /**
     * Ten level pins (x, y) per world on map_big_<world>_up.png.
     */
    public static final int[][] levelCoords = {
        {8, 90, 24, 70, 40, 50, 56, 30, 72, 14, 88, 30, 104, 50, 120, 70, 136, 90, 156, 70},
        {8, 14, 24, 34, 40, 54, 56, 74, 72, 94, 88, 74, 104, 54, 120, 34, 136, 14, 156, 34},
        {8, 50, 24, 30, 40, 50, 56, 70, 72, 50, 88, 30, 104, 50, 120, 70, 136, 50, 156, 30},
        {8, 94, 24, 94, 40, 74, 56, 54, 72, 54, 88, 34, 104, 34, 120, 14, 136, 14, 156, 14},
        {8, 14, 24, 14, 40, 34, 56, 54, 72, 54, 88, 74, 104, 74, 120, 94, 136, 94, 156, 94}
    };
    /**
     * Position (x, y) of each world on the world map, below the status bar.
     */
    public static final int[] mapNodePos = {8, 8, 72, 4, 128, 40, 40, 84, 112, 110};

    // mode choice and end screens
    public static final int hudRowY = 144;
    public static final int hudRowY2 = 174;
    public static final int hudBandHeight = 4;

    // energy bar in play, cut from proton.png
    public static final int hudHeight = 10;
    public static final int hudBarX = 4;
    public static final int hudCoordY = 3;
    public static final int hudBarHeight = 4;
    /**
     * Starting at hudBarX 4, the bar ends at x 56.
     */
    public static final int barWidth = 52;

    public static final int cullMargin = 24;
    public static final int spriteBias = 12;

    // backdrop per world
    public static final int[] levelOffsetY = {40, 40, 60, 40, 80};
    /**
     * One colour per world: five entries, like levelOffsetY and the rows of the level tables.
     */
    public static final int[] wallColors = {0x1C2438, 0x101830, 0x302418, 0x20202C, 0x182018};
    public static final int[] floorColors = {0x303848, 0x202840, 0x403020, 0x30303C, 0x283028};

    // frames of the body strips anim<k>.png, of the player per world and state (fly, pulled, hurt)
    public static final int headTypeCount = 5;
    public static final int ghostTypeCount = 3;
    public static final int[] headFrameCounts = {4, 4, 4, 4, 4};
    /**
     * Five worlds of ghostTypeCount entries each.
     */
    public static final int[][] ghostFrameCounts = {{4, 4, 4}, {4, 4, 4}, {4, 4, 4}, {4, 4, 4}, {4, 4, 4}};
    public static final int[] startFrames = {4, 4};
    public static final int[][] animFrames = {{4, 4, 4}, {4, 4, 4}, {4, 4, 4}, {4, 4, 4}, {4, 4, 4}};
    /**
     * Frame numbers per world and state, row world * ghostTypeCount + state.
     */
    public static final byte[][] animSequence = {
        {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3},
        {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3},
        {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3},
        {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3},
        {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}
    };

    /**
     * Sprites above the people, per kind 0..8: frames per cycle, the body strip, its x offset, and
     * per frame the body frame, the head position (x, y) and the head frame.
     */
    public static final int[] cycleLength = {8, 8, 8, 8, 8, 8, 8, 8, 8};
    /**
     * Values index head strips and must stay below headTypeCount.
     */
    public static final int[] headIndex = {0, 0, 1, 2, 3, 4, 1, 0, 2};
    public static final int[] bustOffsetX = {8, 8, 8, 8, 8, 8, 8, 8, 8};
    /**
     * Eight body frames per kind, one for each step of cycleLength.
     */
    public static final int[][] bustSlots = {
        {0, 1, 2, 3, 0, 1, 2, 3}, {0, 1, 2, 3, 0, 1, 2, 3}, {0, 1, 2, 3, 0, 1, 2, 3},
        {0, 1, 2, 3, 0, 1, 2, 3}, {0, 1, 2, 3, 0, 1, 2, 3}, {0, 1, 2, 3, 0, 1, 2, 3},
        {0, 1, 2, 3, 0, 1, 2, 3}, {0, 0, 0, 0, 0, 0, 1, 1}, {0, 1, 2, 3, 0, 1, 2, 3}
    };
    /**
     * Sixteen numbers: eight frames of (x, y).
     */
    public static final int[][] headPose = {
        {8, 18, 8, 18, 8, 18, 8, 18, 8, 18, 8, 18, 8, 18, 8, 18},
        {8, 18, 8, 19, 8, 20, 8, 19, 8, 18, 8, 19, 8, 20, 8, 19},
        {8, 18, 9, 18, 10, 18, 9, 18, 8, 18, 7, 18, 6, 18, 7, 18},
        {8, 18, 8, 17, 8, 16, 8, 17, 8, 18, 8, 17, 8, 16, 8, 17},
        {8, 18, 9, 19, 10, 20, 9, 19, 8, 18, 7, 19, 6, 20, 7, 19},
        {8, 18, 7, 19, 6, 20, 7, 19, 8, 18, 9, 19, 10, 20, 9, 19},
        {8, 18, 8, 18, 8, 18, 8, 18, 8, 18, 8, 18, 8, 18, 8, 18},
        {8, 18, 8, 18, 8, 18, 8, 18, 8, 18, 8, 18, 8, 18, 8, 18},
        {8, 18, 8, 19, 8, 20, 8, 19, 8, 18, 8, 19, 8, 20, 8, 19}
    };
    /**
     * Head frame per step. Values stay below the four frames of headFrameCounts.
     */
    public static final int[][] headFaceOffsets = {
        {0, 1, 2, 3, 0, 1, 2, 3}, {0, 0, 1, 1, 0, 0, 1, 1}, {0, 0, 2, 2, 0, 0, 2, 2},
        {1, 1, 1, 1, 1, 1, 1, 1}, {2, 2, 3, 3, 2, 2, 3, 3}, {3, 3, 2, 2, 3, 3, 2, 2},
        {0, 1, 0, 1, 0, 1, 0, 1}, {0, 0, 0, 0, 0, 0, 0, 0}, {3, 3, 3, 3, 3, 3, 3, 3}
    };

    // falling sparks of the end screens
    public static final int particleCount = 20;
    /**
     * These are static and changed in place, so every screen that draws sparks shares these
     * positions.
     */
    public static int[] particleX = new int[particleCount];
    public static int[] particleY = new int[particleCount];
    public static int[] particleSpeed = new int[particleCount];
    public static final int[] particleColors = {0xFFFF00, 0xF86D1C, 0xFFFFFF};
    public static final int particleWidth = 3;
    /**
     * The eight steps sum to 0 and stay within 2 pixels either way.
     */
    public static final byte[] particleWobble = {0, 1, 2, 1, 0, -1, -2, -1};
}

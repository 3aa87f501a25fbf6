/*
 * Runs a side-scrolling fighting game as one state machine: `state` picks which rule runs in
 * `tick()`, which `FrameSink` paint method `render()` calls, and how `onKeyPressed` reads a key. A
 * new or continued game goes through a story or stage card, an area card and `enterArea`, which
 * copies the area's tables. `startLoading(PRERENDER)` then loads images one step per frame, and
 * the area plays by working through its event list. Fights, walks, hints and robot menus all
 * change the fields that the view draws. Settings, the saved game and the score table live in one
 * `RecordStore` under fixed record ids.
 */
package app.engine;

import app.input.KeyCodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All game state and rules. The view (a FrameSink) only draws what these fields say: tick()
 * advances one frame, render() calls the one screen method of the current state.
 */
public class GameEngine {

    /** One fighter: the player (screen x) or an enemy (world x). */
    public static class Actor {
        /**
         * `type` indexes `maxHealth`, `FRAME_COUNTS` and `FRAME_WIDTHS`. For the player it is the
         * arm in use (0..3); for an enemy it is 4..11.
         */
        public byte type;
        public int x;
        public int y;
        public int depth;
        public int frame;
        /**
         * The values the code uses are 0 for idle or walking and 3 for the player's swing. Enemies
         * use 1 for a strike, 2 for a stagger, 3 for dying and -127 for gone. The player uses 7
         * for a dash and 11 for the special move.
         */
        public int state;
        public boolean facingRight;
        public byte frameSet;
        public boolean hasProjectile;
        /**
         * Slots as `tickEnemy` fills them: 0 a frame index, 1 world x, 2 height, 3 the step per
         * frame (+6 or -6), and 7 the depth tested against the player.
         */
        public int[] projectile = new int[8];
        public boolean projectileFacingRight;
        public int health;
        public int effectStep;
        /**
         * Non-null while the player holds the bar taken from an obstacle. Holding it raises reach
         * from 36 to 50 and adds 8 damage; `gameTickGame` clears the obstacle target while it is
         * held.
         */
        public int[] attachments;
        // Ticks left in the current action; negative while an enemy waits to strike again.
        int timer;
    }

    // Screen states; PAUSE is the one that GameView.hideNotify sets.
    public static final int LOGOS = 0, SOUND = 1, TITLE = 2, LOADING = 3, MENU = 4, HELP = 5, SETTINGS = 6,
            ABOUT = 7, SCORES = 8, PAUSE = 9, INTRO = 10, STAGE_CARD = 11, AREA_CARD = 12,
            PRERENDER = 13, GAME = 14, HOLD = 15, GAME_MENU = 16, UPGRADE = 17, ARMS = 18, SWAP = 19,
            REFILL = 20, BET = 21, CONTINUE = 22, NAME = 23, ENDING = 24, CLEAR = 25;

    // Event types of the engine's own, which the view does not draw.
    static final int FIGHT = 60, GATE = 61, WALK = 62, ACCELERATOR = 63;

    /**
     * Direction codes that `direction()` returns and `heldKey` stores; 0 means no direction.
     */
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4;
    /**
     * The world of one area is `AREA_WIDTH` wide, while the camera shows 240 of it (see `moveTo`).
     * `LIVES` is both the start count and the count after a continue.
     */
    static final int LIVES = 3, SPECIAL_COST = 20, DASH_COST = 5, GATE_HITS = 6, AREA_WIDTH = 720;
    /**
     * Record ids in the order `openRecords` adds them. Five scores take ids 4..8 and the five
     * matching names ids 9..13, so `RECORD_SCORES + r` and `RECORD_NAMES + r` belong to table row
     * r.
     */
    public static final int RECORD_VOLUME = 1, RECORD_SAVE = 2, RECORD_POINTS = 3, RECORD_SCORES = 4, RECORD_NAMES = 9;

    // Frames per actor type (GameView.drawActor's shadowTable rows) and frame widths.
    static final int[] FRAME_COUNTS = {11, 12, 16, 10, 8, 6, 8, 7, 6, 9, 6, 13};
    /**
     * Widths in pixels of one frame per actor type; an enemy type's row sits at the same index as
     * in `FRAME_COUNTS`.
     */
    static final int[] FRAME_WIDTHS = {32, 32, 32, 32, 32, 32, 40, 48, 48, 48, 48, 56};
    /**
     * Filled by the static block below with one entry per frame: the horizontal anchor of each
     * frame, always half its width. For example, type 7's frames are 48 wide, so each offset is
     * 24.
     */
    public static final int[][] frameOffsets = new int[12][];

    static {
        for (int type = 0; type < 12; type++) {
            frameOffsets[type] = new int[FRAME_COUNTS[type]];
            for (int frame = 0; frame < FRAME_COUNTS[type]; frame++) {
                frameOffsets[type][frame] = FRAME_WIDTHS[type] / 2;
            }
        }
    }

    // Per type: arms 0..3 for the player, 4..11 enemies.
    public int[] maxHealth = {100, 100, 100, 100, 30, 60, 90, 150, 180, 200, 220, 300};
    /**
     * Base damage per arm, indexed by `player.type`; `armDamage` adds the level and bar bonuses.
     */
    static final int[] ARM_DAMAGE = {4, 8, 10, 12};
    /**
     * Indexed by enemy type minus 4, so the 8 entries cover types 4..11. `ENEMY_SPEED` below uses
     * the same index, in pixels per frame.
     */
    static final int[] ENEMY_DAMAGE = {5, 8, 8, 10, 10, 12, 12, 15};
    static final int[] ENEMY_SPEED = {2, 2, 2, 2, 3, 2, 3, 3};

    // Event lists per stage and area: {type, value} pairs (see the event types above and in
    // GameView.drawOverlay). FIGHT's value is the wave, WALK's the camera x / 10 to reach.
    public static final byte[][][][] events = {
            {
                    {{2, 2}, {7, 0}, {2, 1}, {53, 1}, {53, 0}, {53, 2}, {53, 3}, {53, 4}, {2, 2}, {7, 1}, {7, 2}, {2, 1},
                            {60, 0}, {2, 2}, {7, 3}, {7, 4}, {2, 1}, {62, 24}, {3, 1}},
                    {{60, 0}, {62, 20}, {53, 5}, {60, 1}, {62, 48}, {3, 1}},
                    {{60, 0}, {62, 30}, {2, 2}, {7, 0}, {7, 1}, {2, 1}, {60, 1}, {9, 1}, {2, 2}, {7, 2}, {2, 1}}
            },
            {
                    {{2, 2}, {7, 0}, {7, 1}, {2, 1}, {5, 2}, {62, 20}, {60, 0}, {62, 48}, {3, 1}},
                    {{5, 0}, {60, 0}, {62, 30}, {60, 1}, {62, 48}, {3, 1}},
                    {{2, 2}, {7, 0}, {7, 1}, {2, 1}, {60, 0}, {2, 2}, {7, 2}, {63, 0}, {2, 1}, {53, 6}, {2, 2}, {7, 3},
                            {7, 4}, {2, 1}, {61, 0}, {3, 1}}
            },
            {
                    {{2, 2}, {7, 0}, {7, 1}, {2, 1}, {60, 0}, {62, 30}, {60, 1}, {62, 48}, {3, 1}},
                    {{60, 0}, {62, 24}, {60, 1}, {62, 48}, {3, 1}},
                    {{5, 1}, {60, 0}, {2, 2}, {7, 0}, {7, 1}, {2, 1}, {60, 1}, {9, 2}, {2, 2}, {7, 2}, {7, 3}, {7, 4},
                            {2, 1}}
            },
            {
                    {{2, 2}, {7, 0}, {2, 1}, {60, 0}, {62, 30}, {60, 1}, {62, 48}, {3, 1}},
                    {{2, 2}, {7, 0}, {2, 1}, {52, 0}, {60, 0}, {9, 1}, {2, 2}, {7, 1}, {2, 1}, {62, 48}, {3, 1}}
            },
            {
                    {{2, 2}, {7, 0}, {2, 1}, {60, 0}, {62, 30}, {60, 1}, {62, 48}, {3, 1}},
                    {{2, 2}, {7, 0}, {2, 1}, {60, 0}, {62, 30}, {60, 1}, {62, 48}, {3, 1}},
                    {{60, 0}, {62, 20}, {60, 1}, {2, 2}, {7, 0}, {2, 1}, {9, 3}}
            },
            {
                    {{2, 2}, {7, 0}, {7, 1}, {2, 1}, {60, 0}, {62, 30}, {60, 1}, {62, 48}, {3, 1}},
                    {{2, 2}, {7, 0}, {2, 1}, {60, 0}, {62, 30}, {60, 1}, {62, 48}, {3, 1}},
                    {{60, 0}, {2, 2}, {7, 0}, {2, 1}, {9, 2}, {62, 48}, {3, 1}}
            },
            {
                    {{2, 2}, {7, 0}, {2, 1}, {60, 0}, {62, 30}, {60, 1}, {62, 48}, {3, 1}},
                    {{2, 2}, {7, 0}, {2, 1}, {60, 0}, {62, 30}, {9, 3}, {60, 1}, {62, 48}, {3, 1}},
                    {{60, 0}, {2, 2}, {7, 0}, {7, 1}, {7, 2}, {2, 1}, {60, 1}}
            }
    };

    // Waves per stage and area: {type, x, depth} rows, x counted from the camera's left edge.
    static final int[][][][][] WAVES = {
            {
                    {{{5, 250, 20}, {4, 270, 35}}},
                    {{{4, 260, 10}, {4, -20, 40}}, {{4, 260, 20}, {4, 270, 40}, {4, -30, 30}}},
                    {{{4, 260, 15}, {4, -20, 35}, {4, 270, 45}}, {{7, 250, 25}}}
            },
            {
                    {{{4, 260, 10}, {4, 270, 40}, {6, -30, 25}}},
                    {{{4, 260, 20}, {4, -20, 40}}, {{4, 260, 10}, {6, 270, 40}, {4, -30, 25}}},
                    {{{8, 250, 25}, {4, -20, 40}}}
            },
            {
                    {{{4, 260, 10}, {4, 270, 40}, {4, -20, 25}}, {{6, 260, 20}, {4, -30, 40}}},
                    {{{4, 260, 15}, {6, -20, 35}}, {{4, 260, 10}, {4, 270, 30}, {6, -30, 45}}},
                    {{{4, 260, 15}, {4, -20, 40}}, {{9, 250, 25}}}
            },
            {
                    {{{4, 260, 10}, {6, 270, 40}}, {{4, 260, 20}, {4, -20, 40}, {6, 270, 30}}},
                    {{{6, 260, 20}, {4, -20, 40}, {4, 270, 10}}}
            },
            {
                    {{{4, 260, 15}, {4, 270, 40}}, {{6, 260, 25}, {4, -20, 10}}},
                    {{{4, 260, 10}, {6, 270, 35}}, {{4, 260, 20}, {6, -20, 40}, {4, 270, 10}}},
                    {{{4, 260, 20}, {6, -20, 35}}, {{10, 250, 25}}}
            },
            {
                    {{{4, 260, 10}, {6, 270, 40}, {4, -20, 25}}, {{6, 260, 15}, {6, -30, 35}}},
                    {{{4, 260, 20}, {4, -20, 40}, {6, 270, 10}}, {{10, 250, 25}, {4, -20, 40}}},
                    {{{6, 260, 15}, {6, 270, 40}, {4, -20, 25}}}
            },
            {
                    {{{4, 260, 15}, {6, 270, 40}, {4, -20, 30}}, {{5, 260, 20}, {5, -20, 40}}},
                    {{{6, 260, 20}, {4, -20, 40}}, {{10, 250, 30}, {4, 270, 10}}},
                    {{{6, 260, 10}, {4, -20, 40}}, {{11, 250, 25}}}
            }
    };

    // Obstacles {x, type, hits}: type 0 stone pillar (the iron bar inside).
    static final int[][][][] OBSTACLES = {
            {{}, {}, {}},
            {{{160, 0, 0}, {420, 0, 0}}, {}, {}},
            {{}, {}, {}},
            {{}, {}},
            {{}, {}, {}},
            {{}, {}, {}},
            {{{300, 0, 0}}, {}, {}}
    };

    // Turrets {x, depth, frame, state}.
    static final int[][][][] TRAPS = {
            {{}, {}, {}},
            {{}, {{520, 5, 0, 1}}, {}},
            {{}, {}, {}},
            {{}, {{220, 45, 0, 1}, {620, 20, 0, 1}}},
            {{{380, 10, 0, 1}}, {}, {}},
            {{}, {}, {}},
            {{}, {}, {}}
    };

    // Machines {x, depth, frame, state, facing, lift}: state 0 destructible, 5 refill robot,
    // 7 betting robot.
    static final int[][][][] MACHINES = {
            {{}, {}, {}},
            {{}, {{200, 10, 0, 5, 1, 0}}, {}},
            {{}, {{360, 8, 0, 5, 1, 0}}, {{120, 6, 0, 7, 1, 0}}},
            {{}, {{140, 10, 0, 0, 1, 0}, {300, 35, 0, 0, 1, 0}, {460, 15, 0, 0, 0, 0}}},
            {{}, {{100, 8, 0, 5, 1, 0}, {560, 30, 0, 0, 0, 0}}, {}},
            {{}, {{330, 6, 0, 5, 0, 0}}, {}},
            {{}, {}, {}}
    };

    // Gates {x, y}: row 0 the prison gate (y -1: none), the rest doors.
    static final int[][][][] GATES = {
            {{}, {{0, -1}, {300, 0}, {560, 0}}, {}},
            {{}, {}, {{560, 30}}},
            {{}, {}, {}},
            {{}, {}},
            {{}, {}, {}},
            {{}, {{0, -1}, {200, 0}, {480, 0}}, {}},
            {{}, {}, {}}
    };

    /**
     * Ground tile index per stage, copied into `groundTileIndex` by `enterArea`.
     */
    static final int[] GROUND_TILES = {0, 1, 2, 3, 4, 5, 0};

    // Backgrounds as GameView.prerenderBackground reads them: a tiled wall, single props, a run of
    // trim; the last entry names the layer images (bgN.png).
    public static final int[][][][][] backgrounds = {
            {
                    {{{0}, {0, 0}}, {{2}, {60, 30, 0}, {300, 30, 1}, {560, 30, 3}}, {{4}, {0, 124, 30}}, {{0, 7, 8}}},
                    {{{0}, {0, 0}}, {{2}, {120, 30, 0}, {400, 30, 2}}, {{4}, {0, 124, 30}}, {{0, 7, 8}}},
                    {{{0}, {0, 0}}, {{2}, {200, 30, 1}, {640, 30, 0}}, {{4}, {0, 124, 30}}, {{0, 7, 8}}}
            },
            {
                    {{{0}, {0, 0}}, {{2}, {80, 30, 0}, {520, 30, 1}}, {{4}, {0, 124, 30}}, {{1, 7, 8}}},
                    {{{0}, {0, 0}}, {{2}, {260, 30, 0}}, {{4}, {0, 124, 30}}, {{1, 7, 8}}},
                    {{{0}, {0, 0}}, {{2}, {40, 30, 0}, {300, 30, 3}}, {{4}, {0, 124, 30}}, {{1, 7, 8}}}
            },
            {
                    {{{0}, {0, 0}}, {{2}, {100, 30, 0}, {450, 30, 1}}, {{4}, {0, 124, 30}}, {{2, 7, 8}}},
                    {{{0}, {0, 0}}, {{2}, {180, 30, 2}, {600, 30, 0}}, {{4}, {0, 124, 30}}, {{2, 7, 8}}},
                    {{{0}, {0, 0}}, {{2}, {240, 30, 0}, {480, 30, 1}}, {{4}, {0, 124, 30}}, {{2, 7, 8}}}
            },
            {
                    {{{0}, {0, 0}}, {{2}, {50, 30, 0}, {350, 30, 0}}, {{4}, {0, 124, 30}}, {{3, 7, 8}}},
                    {{{0}, {0, 0}}, {{2}, {150, 30, 1}, {550, 30, 3}}, {{4}, {0, 124, 30}}, {{3, 7, 8}}}
            },
            {
                    {{{0}, {0, 0}}, {{2}, {90, 30, 0}, {420, 30, 1}}, {{4}, {0, 124, 30}}, {{4, 7, 8}}},
                    {{{0}, {0, 0}}, {{2}, {160, 30, 0}}, {{4}, {0, 124, 30}}, {{4, 7, 8}}},
                    {{{0}, {0, 0}}, {{2}, {20, 30, 0}, {660, 30, 1}}, {{4}, {0, 124, 30}}, {{4, 7, 8}}}
            },
            {
                    {{{0}, {0, 0}}, {{2}, {110, 30, 0}, {500, 30, 2}}, {{4}, {0, 124, 30}}, {{5, 7, 8}}},
                    {{{0}, {0, 0}}, {{2}, {60, 30, 1}, {380, 30, 0}}, {{4}, {0, 124, 30}}, {{5, 7, 8}}},
                    {{{0}, {0, 0}}, {{2}, {270, 30, 3}}, {{4}, {0, 124, 30}}, {{5, 7, 8}}}
            },
            {
                    {{{0}, {0, 0}}, {{2}, {130, 30, 0}, {590, 30, 1}}, {{4}, {0, 124, 30}}, {{6, 7, 8}}},
                    {{{0}, {0, 0}}, {{2}, {330, 30, 0}}, {{4}, {0, 124, 30}}, {{6, 7, 8}}},
                    {{{0}, {0, 0}}, {{2}, {430, 30, 1}}, {{4}, {0, 124, 30}}, {{6, 7, 8}}}
            }
    };

    /**
     * The drawing side: it receives `counters` once in the constructor and every paint call from
     * `render()`.
     */
    FrameSink view;
    Random random = new Random();
    /**
     * Opened once in the constructor; every read and write below goes through it and throws a
     * `RuntimeException` on failure.
     */
    RecordStore records;
    /**
     * Created on the first `playMusic` with volume above 0, then reused; it is left null whenever
     * a sound call fails.
     */
    Player music;

    /**
     * Shared with the view by reference, so both see the same values. [0] counts frames within a
     * screen (logos, title, arm swap), [9] counts frames of the bar and card animations, and [10]
     * is the title's blink period.
     */
    public int[] counters = new int[20];
    public int groundY = 200;
    public int frameMillis = 80;
    public int maxDepth = 50;
    /**
     * One of the screen constants. `resumeState` is where `PAUSE` returns on the right soft key.
     */
    public int state;
    public int resumeState;
    /**
     * While false, `tick()` does nothing; the `PAUSE` key handling sets it back to true.
     */
    public boolean active = true;
    public int frameCounter;

    // Images.
    public Image[] logoImages;
    public Image[] titleImages;
    public Image loadingBar;
    public Image[] uiImages;
    public Image[] propImages;
    public Image[] effectImages;
    public Image[] shadowImages;
    public Image[] portraits;
    public Image[] barImages;
    public Image[] armSwapImages;
    public Image[] groundTiles;
    /**
     * Frame strips per actor type, filled by `loadCommon`. Slot 0 is the player and `setArm`
     * replaces it with the chosen arm's strip.
     */
    public Image[][] actorFrames = new Image[12][];
    public Image[] letterImages;
    public Image smallDigits;
    public Image timerDigits;
    public Image timerColon;
    public Image menuBackground;
    public Image menuArrow;
    public Image cornerImage;
    public Image hudImage;
    public Image bossBarImage;
    public Image[] backgroundLayers;
    public Image backgroundBuffer;
    // The arms' frame sets; frame set 0 is the one in use.
    Image[][] armFrames = new Image[4][];

    // Loading screen.
    public int loadProgress;
    /**
     * `tickLoading` runs `loadSteps` steps, one per frame, toward `loadTarget`. `commonLoaded`
     * stays true after the first full load, so later loads only fetch background layers.
     */
    int loadStep;
    int loadSteps;
    int loadTarget;
    boolean commonLoaded;

    // Menus and settings.
    public int mainMenuIndex;
    public int helpPage;
    /**
     * Screens to go back to when help or settings is left, set by `openHelp` and `openSettings`.
     */
    int helpReturn;
    int settingsReturn;
    public int volume = 2;
    public int pauseMenuIndex;
    int gameReturn;
    public int upgradeIndex;
    public int armIndex;
    /**
     * The score table row just written, or -1 when no row is marked.
     */
    public int newRecordIndex = -1;
    /**
     * Three letters, each 0..25, edited by `nameKey` and written as a score-table name.
     */
    public byte[] nameLetters = new byte[3];
    public int nameCursor;
    public int score;

    // Story screens.
    public int textScroll;
    public int scrollSpeed = 1;
    public boolean textFinished;
    public byte barMode;

    // Progress.
    public byte stage;
    public byte area;
    public int lives;
    public int points;
    /**
     * One level per arm: -1 means not owned, 0 and up is the upgrade level. Only arm 0 is owned at
     * the start.
     */
    public byte[] armLevels = {0, -1, -1, -1};
    public int upgradePoints;
    /**
     * Set by the `ACCELERATOR` event and kept in the save; `dash` does nothing without it.
     */
    boolean accelerator;
    /**
     * True from a new or continued game until quitting, the end, or game over. `saveState` writes
     * progress only while it holds.
     */
    boolean playing;

    // Play.
    public Actor player = new Actor();
    public Actor[] enemies = new Actor[0];
    /**
     * World x of the screen's left edge. `cameraHeld` freezes it during a fight, and `moveTo` then
     * keeps the player on screen.
     */
    public int cameraX;
    boolean cameraHeld;
    public int eventIndex;
    public boolean exitOnRight = true;
    /**
     * Frames counted under a type 52 event, toward a 180000 ms limit.
     */
    public int timerTicks;
    public int shownHealth;
    public int shakeOffset;
    int shakeTimer;
    public int flashCounter = 20;
    public int bonusTextTimer = 9;
    /**
     * Counts up to 60 after the player is hurt or loses a life; `hurtPlayer` ignores damage below
     * 60. Starting at 60 means the player can be hurt at once.
     */
    public int invincibleTimer = 60;
    public int bossIndex;
    public int bossBarTimer = 28;
    /**
     * `bossBarTimer` and `gateTimer` count frames since a boss was hit and since a gate was hit or
     * a wave started. `tickGame` stops `gateTimer` at 100.
     */
    public int gateTimer = 100;
    int gateHits;
    /**
     * Rows {x, type, hits}. A type that is a multiple of 20 can be struck; three hits set 39.
     * `tickGame` targets type 1, and `use` sets 3 when the bar is taken.
     */
    public int[][] obstacles = new int[0][];
    public int targetObstacle = -1;
    /**
     * Rows {x, depth, hits, state}. State above 0 is active (4 after a hit) and 0 is destroyed.
     * The three arrays below hold, per turret, a frame timer, the shot's drawn position and its
     * aimed spot.
     */
    public int[][] traps = new int[0][];
    public int[] trapTimers = new int[0];
    public int[][] trapPositions = new int[0][];
    int[][] trapTargets = new int[0][];
    /**
     * Rows {x, depth, hits, state, facing, lift}. States 0 and 1 can be struck and become 2 after
     * four hits; 5 and 7 are the robots that `use` opens.
     */
    public int[][] machines = new int[0][];
    /**
     * Row 0 blocks the player until six hits set its y to -1; `tickEvent`'s `GATE` case waits for
     * that.
     */
    public int[][] gates = new int[0][];
    /**
     * {shown, world x, depth}. While [0] is 1, walking over it gives a life.
     */
    public int[] droppedItem = new int[3];
    /**
     * Six slots of {x, y, kind, depth, frames left}. A kind of -3 marks a free slot, so the
     * constructor sets every slot free.
     */
    public int[][] effects = new int[6][5];
    /**
     * {depth, then x and y pairs} for the hit sparks drawn for `sparksTimer` frames after each
     * enemy hit.
     */
    public int[] sparks;
    int sparksTimer;
    int barTimer;
    /**
     * [0] is 1 only in stage 4, area 1, as `enterArea` sets it; [1] is reset to 300 on each area.
     */
    public int[] conveyor = new int[2];
    public boolean roomDark;
    public int groundTileIndex;
    int heldKey;
    int lastTapKey;
    /**
     * Start far in the past, so the first tap of a direction can never count as a double tap for
     * `dash`.
     */
    int lastTapTick = -100;

    // Robots.
    public int refillLevel;
    /**
     * Stakes offered by the betting robot. A win pays twice the stake back, so the net gain equals
     * the stake.
     */
    public int[] betValues = {1000, 2000, 5000, 10000};
    public int betCount = 4;
    public int betIndex;
    public int[] reelSpeeds = new int[3];
    /**
     * Filled with 0 or 1 on each bet; only the first three decide a win.
     */
    public int[] reelSymbols = new int[9];
    public boolean won;
    public int resultFlashTimer = 20;
    /**
     * Frames since the reels started, or -1 when no spin runs. `betKey` ignores keys while it is 0
     * or more.
     */
    int spinTicks = -1;

    /**
     * Order matters here: the records must be open before the saved volume is read. The view gets
     * `counters` before any frame runs, and only the logo, title, UI and loading images are loaded
     * now. The rest waits for `loadCommon`.
     */
    public GameEngine(FrameSink view) {
        this.view = view;
        view.setCounters(counters);
        openRecords();
        volume = readRecordInt(RECORD_VOLUME);
        logoImages = images("logo", 3);
        titleImages = images("title", 2);
        uiImages = images("ui", 11);
        loadingBar = image("loading");
        counters[10] = 30;
        for (int i = 0; i < effects.length; i++) {
            effects[i][2] = -3;
        }
        state = LOGOS;
    }

    // ---------------------------------------------------------------- frame

    public void tick() {
        // Only states with timed behaviour do anything here; menus and text screens change only on
        // keys or in the view.
        if (!active) {
            return;
        }
        frameCounter++;
        switch (state) {
            case LOGOS:
                // The logos stay 30 frames unless a key skips them.
                if (++counters[0] >= 30) {
                    state = SOUND;
                }
                break;
            case TITLE:
                // `counters[0]` climbs to half the blink period (15 with the value set in the
                // constructor) and then holds. `render()` shows title image 0 until then and image
                // 1 after.
                if (counters[0] < counters[10] / 2) {
                    counters[0]++;
                }
                break;
            case LOADING:
                tickLoading();
                break;
            case STAGE_CARD:
            case AREA_CARD:
                tickCard();
                break;
            // The frame in this state has just drawn the background buffer through `render()`. The
            // next tick starts play with the area's first event.
            case PRERENDER:
                state = GAME;
                startEvent();
                break;
            case GAME:
            case HOLD:
                tickGame();
                break;
            // `armListKey` sets `counters[0]` to 1, so the swap picture shows for 8 frames (2..9)
            // before play resumes.
            case SWAP:
                if (++counters[0] > 8) {
                    state = GAME;
                }
                break;
            case BET:
                tickReels();
                break;
            default:
                break;
        }
    }

    /**
     * Draws only; reads fields and never changes game state, apart from what the view's own
     * methods do.
     */
    public void render() {
        switch (state) {
            case LOGOS: view.paintLogos(logoImages); break;
            case SOUND: view.paintSoundQuestion(); break;
            case TITLE: view.paintTitle(titleImages, counters[10] != 0 && counters[0] < counters[10] / 2 ? 0 : 1); break;
            case LOADING: view.clearScreen(); view.paintLoading(loadingBar); break;
            case MENU: view.paintMainMenu(); break;
            case HELP: view.paintHelp(); break;
            case SETTINGS: view.paintSettings(); break;
            case ABOUT: view.paintAbout(); break;
            case SCORES: view.paintScores(); break;
            case PAUSE: view.paintPause(); break;
            case INTRO: view.paintIntro(); break;
            case STAGE_CARD: view.paintStageCard(); break;
            case AREA_CARD: view.paintAreaCard(); break;
            case PRERENDER: view.prerenderBackground(backgrounds); view.paintBlank(); break;
            case GAME: view.paintGame(); break;
            case HOLD: view.paintGame(); view.paintBars(); break;
            case GAME_MENU: view.paintGameMenu(); break;
            case UPGRADE: view.paintUpgrades(); break;
            case ARMS: view.paintArms(); break;
            case SWAP: view.paintArmSwap(); break;
            case REFILL: view.paintRefill(); break;
            case BET: view.paintBet(); break;
            case CONTINUE: view.paintContinue(); break;
            case NAME: view.paintNameEntry(); break;
            case ENDING: view.paintEnding(); break;
            case CLEAR: view.paintAllClear(); break;
            default: break;
        }
    }

    // ---------------------------------------------------------------- keys

    static int direction(int keyCode) {
        // Both the joystick codes and the phone keypad digits 2, 8, 4 and 6 map to the four
        // directions.
        if (keyCode == KeyCodes.keyUp || keyCode == '2') return UP;
        if (keyCode == KeyCodes.keyDown || keyCode == '8') return DOWN;
        if (keyCode == KeyCodes.keyLeft || keyCode == '4') return LEFT;
        if (keyCode == KeyCodes.keyRight || keyCode == '6') return RIGHT;
        return 0;
    }

    /**
     * Fire: the joystick centre or keypad 5.
     */
    static boolean isFire(int keyCode) {
        return keyCode == KeyCodes.keyFire || keyCode == '5';
    }

    /** The step of a menu cursor for a key: -1 for up or left, 1 for down or right, else 0. */
    static int step(int keyCode) {
        // For example, the `LEFT` key gives -1, so `mainMenuIndex` 0 with 7 entries wraps to (0 -
        // 1 + 7) % 7 = 6.
        int dir = direction(keyCode);
        return dir == UP || dir == LEFT ? -1 : dir == DOWN || dir == RIGHT ? 1 : 0;
    }

    /**
     * Handles one key press according to the current state; holding a direction for movement is
     * tracked through `heldKey` and `onKeyReleased`.
     */
    public void onKeyPressed(int keyCode) {
        // The left soft key confirms; fire and 5 also confirm in menus.
        boolean ok = keyCode == KeyCodes.keySoftLeft || isFire(keyCode);
        boolean back = keyCode == KeyCodes.keySoftRight;
        int dir = direction(keyCode);
        switch (state) {
            case LOGOS:
                state = SOUND;
                break;
            case SOUND:
                // The right soft key answers no and mutes. Yes keeps the saved volume, or picks 2
                // if it was 0. Either way music starts (or stays off) and the title begins
                // counting from 0.
                if (ok || back) {
                    if (back) {
                        volume = 0;
                    } else if (volume == 0) {
                        volume = 2;
                    }
                    playMusic();
                    state = TITLE;
                    counters[0] = 0;
                }
                break;
            case TITLE:
                startLoading(MENU);
                break;
            case MENU:
                // Seven entries; adding 7 before the modulo keeps the index non-negative when
                // stepping up from 0.
                mainMenuIndex = (mainMenuIndex + step(keyCode) + 7) % 7;
                if (ok) {
                    chooseMainMenu();
                }
                break;
            case HELP:
                // Help has two pages; left or right flips between 0 and 1.
                if (dir == LEFT || dir == RIGHT) {
                    helpPage = 1 - helpPage;
                } else if (back) {
                    state = helpReturn;
                }
                break;
            case SETTINGS:
                // Volume runs 0..4. It is stored and applied only on confirm, so leaving the
                // screen any other way is not possible.
                if (dir == LEFT && volume > 0) {
                    volume--;
                } else if (dir == RIGHT && volume < 4) {
                    volume++;
                } else if (ok) {
                    writeRecordInt(RECORD_VOLUME, volume);
                    playMusic();
                    state = settingsReturn;
                }
                break;
            case ABOUT:
            case SCORES:
                if (back) {
                    newRecordIndex = -1;
                    state = MENU;
                }
                break;
            case PAUSE:
                if (back) {
                    state = resumeState;
                    active = true;
                    playMusic();
                }
                break;
            case INTRO:
            case ENDING:
                // The first fire speeds the scroll up to 8. Once the view marks the text finished,
                // fire starts stage play after the intro, or finishes the game after the ending.
                if (isFire(keyCode)) {
                    if (!textFinished) {
                        scrollSpeed = 8;
                    } else if (state == INTRO) {
                        startStage();
                    } else {
                        finishGame();
                    }
                }
                break;
            case GAME:
            case HOLD:
                gameKey(keyCode, dir, back);
                break;
            case GAME_MENU:
                gameMenuKey(step(keyCode), ok, back);
                break;
            case UPGRADE:
                upgradeKey(dir, ok, back);
                break;
            case ARMS:
                armListKey(dir, ok, back);
                break;
            case REFILL:
                refillKey(dir, ok, back);
                break;
            case BET:
                betKey(dir, ok, back);
                break;
            case CONTINUE:
                // A continue gives full lives and health and restarts the current stage from its
                // stage card, keeping the points.
                if (ok) {
                    lives = LIVES;
                    restorePlayer();
                    startStage();
                } else if (back) {
                    gameOver();
                }
                break;
            case NAME:
                nameKey(dir, ok);
                break;
            case CLEAR:
                if (back) {
                    gameOver();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any release stops walking, whichever key was let go.
     */
    public void onKeyReleased() {
        heldKey = 0;
    }

    /**
     * Rows 0..5 open the screens; row 6 stops the music and asks the view to end its loop.
     */
    void chooseMainMenu() {
        switch (mainMenuIndex) {
            case 0:
                newGame();
                break;
            case 1:
                // Does nothing when no game was saved (flag byte 0).
                continueGame();
                break;
            case 2:
                openHelp(MENU);
                break;
            case 3:
                openSettings(MENU);
                break;
            case 4:
                state = ABOUT;
                break;
            case 5:
                newRecordIndex = -1;
                state = SCORES;
                break;
            default:
                stopSound();
                view.stopLoop();
                break;
        }
    }

    void openHelp(int from) {
        helpPage = 0;
        helpReturn = from;
        state = HELP;
    }

    void openSettings(int from) {
        settingsReturn = from;
        state = SETTINGS;
    }

    void gameMenuKey(int step, boolean ok, boolean back) {
        // Five entries. Row 1 calls `upgradeKey` with no key first, so the cursor moves off an arm
        // that is not owned. Row 4 saves the progress and quits to the main menu.
        pauseMenuIndex = (pauseMenuIndex + step + 5) % 5;
        if (back) {
            state = gameReturn;
        } else if (ok) {
            switch (pauseMenuIndex) {
                case 0:
                    state = gameReturn;
                    break;
                case 1:
                    upgradeIndex = 0;
                    upgradeKey(0, false, false);
                    state = UPGRADE;
                    break;
                case 2:
                    openHelp(GAME_MENU);
                    break;
                case 3:
                    openSettings(GAME_MENU);
                    break;
                default:
                    saveGame(stage, lives, points);
                    playing = false;
                    state = MENU;
                    break;
            }
        }
    }

    /** Moves row (0.. count-1) one way until an owned arm (armLevels[row + first] >= 0); stays if none. */
    int nextOwned(int row, int way, int first, int count) {
        // Tries at most count rows. For example, with `armLevels` {0,-1,2,-1}, first 1, count 3,
        // row 0 and way 1: row 1 maps to arm 2, which is owned, so it returns 1. After count
        // misses the row is back where it started.
        for (int n = 0; n < count; n++) {
            row = (row + way + count) % count;
            if (armLevels[row + first] >= 0) {
                return row;
            }
        }
        return row;
    }

    void upgradeKey(int dir, boolean ok, boolean back) {
        // Rows 0..2 stand for arms 1..3, since arm 0 has no upgrades. The cursor moves on up or
        // down, or when it rests on an arm not owned. An arm's level is capped at its row + 2, so
        // arm 1 reaches 2 and arm 3 reaches 4, each level costing one upgrade point.
        if (armLevels[upgradeIndex + 1] < 0 || dir == UP || dir == DOWN) {
            upgradeIndex = nextOwned(upgradeIndex, dir == UP ? -1 : 1, 1, 3);
        }
        int arm = upgradeIndex + 1;
        if (ok && upgradePoints > 0 && armLevels[arm] >= 0 && armLevels[arm] < upgradeIndex + 2) {
            armLevels[arm]++;
            upgradePoints--;
        } else if (back) {
            state = GAME_MENU;
        }
    }

    /**
     * Rows 0..3 cover all arms, and only owned ones can be reached. Confirming the arm in use just
     * returns to play; any other arm is equipped and the swap picture plays.
     */
    void armListKey(int dir, boolean ok, boolean back) {
        if (dir == UP || dir == DOWN) {
            armIndex = nextOwned(armIndex, dir == UP ? -1 : 1, 0, 4);
        } else if (back) {
            state = GAME;
        } else if (ok) {
            if (armIndex == player.type) {
                state = GAME;
            } else {
                setArm(armIndex);
                counters[0] = 1;
                state = SWAP;
            }
        }
    }

    /**
     * Health above the new arm's maximum is cut down to it.
     */
    void setArm(int type) {
        player.type = (byte) type;
        actorFrames[0] = armFrames[type];
        if (player.health > maxHealth[type]) {
            player.health = maxHealth[type];
        }
    }

    /**
     * Level L (0..4) costs (L + 1) * 1000 points and restores `maxHealth[0]` * (L + 1) / 5. For
     * example, L 0 costs 1000 and gives 20, and L 4 costs 5000 and gives 100, never above the
     * arm's maximum.
     */
    void refillKey(int dir, boolean ok, boolean back) {
        if (dir == UP && refillLevel > 0) {
            refillLevel--;
        } else if (dir == DOWN && refillLevel < 4) {
            refillLevel++;
        } else if (back) {
            state = GAME;
        } else if (ok && points >= (refillLevel + 1) * 1000) {
            points -= (refillLevel + 1) * 1000;
            player.health = Math.min(player.health + maxHealth[0] * (refillLevel + 1) / 5, maxHealth[player.type]);
            shownHealth = player.health;
        }
    }

    /**
     * Keys are ignored while the reels spin. Confirming takes the stake only if the points cover
     * it. `Math.abs` turns a negative remainder of -1 into 1, so every symbol is 0 or 1.
     */
    void betKey(int dir, boolean ok, boolean back) {
        if (spinTicks >= 0) {
            return;
        }
        if (dir == UP) {
            betIndex = (betIndex + betCount - 1) % betCount;
        } else if (dir == DOWN) {
            betIndex = (betIndex + 1) % betCount;
        } else if (back) {
            state = GAME;
        } else if (ok && points >= betValues[betIndex]) {
            points -= betValues[betIndex];
            for (int i = 0; i < reelSymbols.length; i++) {
                reelSymbols[i] = Math.abs(nextRandom() % 2);
            }
            for (int i = 0; i < 3; i++) {
                reelSpeeds[i] = 30;
            }
            spinTicks = 0;
        }
    }

    /** Each reel spins a while, then slows by 1 a frame; reel n starts slowing 10 frames after reel n-1. */
    void tickReels() {
        // Reel i slows once `spinTicks` passes 12 + 10 * i. Reel 2 starts slowing at tick 33 and,
        // from speed 30, stops at tick 62. That is when the result is decided: all first three
        // symbols equal wins.
        if (spinTicks < 0) {
            return;
        }
        spinTicks++;
        for (int i = 0; i < 3; i++) {
            if (spinTicks > 12 + 10 * i && reelSpeeds[i] > 0) {
                reelSpeeds[i]--;
            }
        }
        if (reelSpeeds[2] == 0) {
            spinTicks = -1;
            won = reelSymbols[0] == reelSymbols[1] && reelSymbols[1] == reelSymbols[2];
            if (won) {
                points += 2 * betValues[betIndex];
            }
            resultFlashTimer = 0;
        }
    }

    void nameKey(int dir, boolean ok) {
        // Up and down wrap the letter over 0..25; adding 25 is a step back by one.
        if (dir == UP) {
            nameLetters[nameCursor] = (byte) ((nameLetters[nameCursor] + 1) % 26);
        } else if (dir == DOWN) {
            nameLetters[nameCursor] = (byte) ((nameLetters[nameCursor] + 25) % 26);
        } else if (dir == LEFT && nameCursor > 0) {
            nameCursor--;
        } else if (dir == RIGHT && nameCursor < 2) {
            nameCursor++;
        } else if (ok) {
            // Walks up from the bottom row while the score beats the row above. For example, table
            // {500, 400, 300, 200, 100} and score 350 give row 2. Rows 4 and 3 then take the
            // entries of rows 3 and 2, dropping the old bottom entry. `gameOver` only comes here
            // when the score beats row 4.
            int row = 4;
            while (row > 0 && score > readRecordInt(RECORD_SCORES + row - 1)) {
                row--;
            }
            for (int r = 4; r > row; r--) {
                writeRecordInt(RECORD_SCORES + r, readRecordInt(RECORD_SCORES + r - 1));
                writeRecord(RECORD_NAMES + r, readRecordBytes(RECORD_NAMES + r - 1));
            }
            writeRecordInt(RECORD_SCORES + row, score);
            writeRecord(RECORD_NAMES + row, nameLetters);
            newRecordIndex = row;
            state = SCORES;
        }
    }

    // ---------------------------------------------------------------- game flow

    void newGame() {
        // Resets progress but writes no save; `startStage` saves once the intro is done.
        lives = LIVES;
        points = 0;
        armLevels = new byte[]{0, -1, -1, -1};
        upgradePoints = 0;
        accelerator = false;
        stage = 0;
        playing = true;
        restorePlayer();
        setArm(0);
        showStory(INTRO);
    }

    /** The intro or ending story scrolls from its start (GameView.drawScrollingText moves it). */
    void showStory(int story) {
        // `textFinished` is only reset here; the intro and ending key handling waits for the view
        // to set it.
        textScroll = 0;
        textFinished = false;
        scrollSpeed = 1;
        state = story;
    }

    void continueGame() {
        // Save layout: [0] a flag that is 1 once saved, [1] stage, [2] lives, [3..6] arm levels,
        // [7] upgrade points and [8] accelerator. Points come from their own record. Play resumes
        // at the start of the saved stage with arm 0.
        byte[] save = readRecordBytes(RECORD_SAVE);
        if (save[0] == 0) {
            return;
        }
        stage = save[1];
        lives = save[2];
        armLevels = new byte[]{save[3], save[4], save[5], save[6]};
        upgradePoints = save[7];
        accelerator = save[8] == 1;
        points = readRecordInt(RECORD_POINTS);
        playing = true;
        restorePlayer();
        setArm(0);
        startStage();
    }

    void restorePlayer() {
        // Health is set from the current type; callers then call `setArm(0)`, which caps it if
        // needed.
        player.health = maxHealth[player.type];
        shownHealth = player.health;
        player.state = 0;
        player.attachments = null;
        invincibleTimer = 60;
    }

    void startStage() {
        // Saving here means a continue or a reload restarts this stage with the lives and points
        // it was entered with.
        area = 0;
        saveGame(stage, lives, points);
        showCard(STAGE_CARD);
    }

    void showCard(int card) {
        // `barMode` 2 starts the bars sliding in; `tickCard` counts `counters[9]` from this reset.
        state = card;
        barMode = 2;
        counters[9] = 0;
    }

    /** Bars slide in (barMode 2) and stay a moment, then slide out (barMode 1). */
    void tickCard() {
        // Bars come in for 25 frames and go out for 16. A stage card leads to the area card; the
        // area card sets up the area and loads its background before play.
        counters[9]++;
        if (barMode == 2 && counters[9] > 24) {
            barMode = 1;
            counters[9] = 0;
        } else if (barMode == 1 && counters[9] > 15) {
            if (state == STAGE_CARD) {
                showCard(AREA_CARD);
            } else {
                enterArea();
                startLoading(PRERENDER);
            }
        }
    }

    static int[][] copy(int[][] rows) {
        // Copies each row, so hits during play change only the copies. The tables stay intact for
        // the next visit to the area.
        int[][] out = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            out[i] = new int[rows[i].length];
            System.arraycopy(rows[i], 0, out[i], 0, rows[i].length);
        }
        return out;
    }

    void enterArea() {
        // Every per-area field is rebuilt here, so nothing from the last area, such as enemies,
        // effects bookkeeping, the camera or the gate count, carries over. Turret timers start at
        // 15, so the first shot comes 35 frames after a turret is on screen.
        obstacles = copy(OBSTACLES[stage][area]);
        traps = copy(TRAPS[stage][area]);
        machines = copy(MACHINES[stage][area]);
        gates = copy(GATES[stage][area]);
        trapTimers = new int[traps.length];
        trapPositions = new int[traps.length][2];
        trapTargets = new int[traps.length][2];
        for (int j = 0; j < traps.length; j++) {
            trapTimers[j] = 15;
        }
        conveyor[0] = stage == 4 && area == 1 ? 1 : 0;
        conveyor[1] = 300;
        roomDark = false;
        groundTileIndex = GROUND_TILES[stage];
        enemies = new Actor[0];
        eventIndex = 0;
        cameraX = 0;
        cameraHeld = false;
        gateHits = 0;
        droppedItem[0] = 0;
        targetObstacle = -1;
        bossBarTimer = 28;
        // The player starts 40 pixels from the left at mid depth (25 of 50), facing right, with no
        // key held.
        player.x = 40;
        player.depth = maxDepth / 2;
        player.y = player.depth;
        player.facingRight = true;
        player.state = 0;
        player.frame = 0;
        heldKey = 0;
    }

    void leaveArea() {
        // For example, stage 3 has two areas: leaving area 1 goes to stage 4's card. Leaving the
        // last area of stage 6 plays the ending.
        if (area + 1 < events[stage].length) {
            area++;
            showCard(AREA_CARD);
        } else if (stage < 6) {
            stage++;
            startStage();
        } else {
            showStory(ENDING);
        }
    }

    /** After the ending: the save starts again from stage 0 with the arms and their levels. */
    void finishGame() {
        // `saveGame` takes the current arm levels, upgrade points and accelerator, so only stage,
        // lives and points start over.
        saveGame(0, LIVES, 0);
        playing = false;
        state = CLEAR;
    }

    void gameOver() {
        // A score above the fifth table entry asks for a name; otherwise the table is shown
        // unmarked.
        playing = false;
        score = points;
        if (score > readRecordInt(RECORD_SCORES + 4)) {
            nameLetters = new byte[3];
            nameCursor = 0;
            state = NAME;
        } else {
            newRecordIndex = -1;
            state = SCORES;
        }
    }

    // ---------------------------------------------------------------- events

    byte[] event() {
        // `eventIndex` stays in range because `nextEvent` leaves the area instead of moving past
        // the last event.
        return events[stage][area][eventIndex];
    }

    boolean waitingForFive() {
        // These events are text, dialogue or a found arm; play waits for a fire press on them.
        int type = event()[0];
        return type == 5 || type == 7 || type == 9;
    }

    void startEvent() {
        // Sets up an event as it becomes current. Type 2 restarts the bar counter and, with value
        // 1, returns to `GAME`. Type 3 sets the exit side, type 52 restarts its timer, `FIGHT`
        // spawns its wave and `ACCELERATOR` grants the dash and moves on at once. Other types need
        // no setup.
        byte[] ev = event();
        switch (ev[0]) {
            case 2:
                counters[9] = 0;
                if (ev[1] == 1) {
                    state = GAME;
                }
                break;
            case 3:
                exitOnRight = ev[1] == 1;
                break;
            case 52:
                timerTicks = 0;
                break;
            case FIGHT:
                spawnWave(WAVES[stage][area][ev[1]]);
                break;
            case ACCELERATOR:
                accelerator = true;
                nextEvent();
                break;
            default:
                break;
        }
    }

    void nextEvent() {
        // The last event of an area leads to `leaveArea`. Otherwise the next event is started at
        // once, so several instant events can run in one frame.
        if (eventIndex + 1 >= events[stage][area].length) {
            leaveArea();
        } else {
            eventIndex++;
            startEvent();
        }
    }

    void doneHint(int hint) {
        // A type 53 event is a hint that waits for one action: 0 left, 1 right, 2 up, 3 down, 4
        // attack, 5 special, 6 dash. Only the matching hint advances.
        if (event()[0] == 53 && event()[1] == hint) {
            nextEvent();
        }
    }

    void spawnWave(int[][] rows) {
        // Replaces any previous wave. Wave x is relative to the camera: with `cameraX` 300, a row
        // of 260 puts the enemy at world x 560, beyond the right edge of the 240-wide view, and
        // -20 puts it left of the view. The camera is then held until the wave is gone.
        enemies = new Actor[rows.length];
        for (int i = 0; i < rows.length; i++) {
            Actor e = new Actor();
            e.type = (byte) rows[i][0];
            e.frameSet = e.type;
            e.x = cameraX + rows[i][1];
            e.depth = rows[i][2];
            e.y = e.depth;
            e.health = maxHealth[e.type];
            enemies[i] = e;
        }
        bossBarTimer = 28;
        gateTimer = 0;
        cameraHeld = true;
    }

    boolean allDestroyed() {
        // Destructible machines (state 0 or 1) and active turrets (state above 0) count as
        // standing. An area with neither is done at once.
        for (int i = 0; i < machines.length; i++) {
            if (machines[i][3] == 0 || machines[i][3] == 1) {
                return false;
            }
        }
        for (int j = 0; j < traps.length; j++) {
            if (traps[j][3] > 0) {
                return false;
            }
        }
        return true;
    }

    /** Runs the current event; returns whether the world moves this frame. */
    boolean tickEvent() {
        // Returns false to freeze the world: the bar events do this for their 16 frames, and the
        // wait events until fire is pressed. With value 2 a bar event leaves the screen in `HOLD`,
        // which keeps the bars up. For type 52, 180000 / 80 = 2250 frames pass before a life is
        // lost and the count restarts.
        byte[] ev = event();
        switch (ev[0]) {
            case 2:
                if (++counters[9] >= 16) {
                    if (ev[1] == 2) {
                        state = HOLD;
                    }
                    nextEvent();
                }
                return false;
            case 5:
            case 7:
            case 9:
                return false;
            case 52:
                if (allDestroyed()) {
                    nextEvent();
                } else if (++timerTicks * frameMillis >= 180000) {
                    timerTicks = 0;
                    loseLife();
                }
                return true;
            case FIGHT:
                // The fight lasts while any enemy is not gone (-127); then the camera is freed and
                // the next event starts.
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].state != -127) {
                        return true;
                    }
                }
                cameraHeld = false;
                nextEvent();
                return true;
            case GATE:
                if (gates[0][1] < 0) {
                    nextEvent();
                }
                return true;
            case WALK:
                // The event value is tenths of the target camera x: {62, 24} waits until `cameraX`
                // reaches 240.
                if (cameraX >= ev[1] * 10) {
                    nextEvent();
                }
                return true;
            default:
                return true;
        }
    }

    /** 5 on a text, dialogue or found arm: an arm not owned yet is taken, else it gives a point. */
    void confirmEvent() {
        // Confirming an arm event (type 9) hands over arm `ev[1]` at level 0, or one upgrade point
        // if it is owned already. Any wait event then advances.
        byte[] ev = event();
        if (ev[0] == 9) {
            if (armLevels[ev[1]] < 0) {
                armLevels[ev[1]] = 0;
            } else {
                upgradePoints++;
            }
        }
        nextEvent();
    }

    // ---------------------------------------------------------------- play

    void gameKey(int keyCode, int dir, boolean back) {
        // Back remembers `GAME` or `HOLD` so the game menu returns there. Wait events take only
        // fire. No other key acts while bars show, in `HOLD`, or while the player is busy in any
        // non-zero state.
        if (back) {
            heldKey = 0;
            gameReturn = state;
            pauseMenuIndex = 0;
            state = GAME_MENU;
            return;
        }
        if (waitingForFive()) {
            if (isFire(keyCode)) {
                confirmEvent();
            }
            return;
        }
        if (state == HOLD || event()[0] == 2 || player.state != 0) {
            return;
        }
        if (dir != 0) {
            heldKey = dir;
            if (dir == LEFT || dir == RIGHT) {
                // Pressing the same horizontal direction again within 6 frames of the last press
                // dashes: for example, presses at frames 100 and 105.
                if (dir == lastTapKey && frameCounter - lastTapTick <= 6) {
                    dash();
                }
                lastTapKey = dir;
                lastTapTick = frameCounter;
            }
        } else if (isFire(keyCode)) {
            attack();
        } else if (keyCode == '1') {
            special();
        } else if (keyCode == '7') {
            use();
        } else if (keyCode == '3') {
            heldKey = 0;
            armIndex = player.type;
            state = ARMS;
        }
    }

    int playerWorldX() {
        // `player.x` is a screen position, so the camera is added to compare with enemies and
        // objects in world x.
        return cameraX + player.x;
    }

    int armDamage() {
        // For example, arm 2 at level 1 holding the bar: 10 + 3 + 8 = 21.
        return ARM_DAMAGE[player.type] + 3 * armLevels[player.type] + (player.attachments != null ? 8 : 0);
    }

    boolean inFront(int x, int depth, int reach, int depthRange) {
        // dx is the distance ahead in the facing direction, so a target may be up to 4 pixels
        // behind or reach pixels ahead. For example, a player at world 100 facing left with a
        // target at 70 gives dx 30.
        int dx = (x - playerWorldX()) * (player.facingRight ? 1 : -1);
        return dx >= -4 && dx <= reach && Math.abs(depth - player.depth) <= depthRange;
    }

    void attack() {
        // The swing locks the player for 6 frames and strikes every standing enemy in range at
        // once, along with every obstacle, turret, machine and gate in range.
        player.state = 3;
        player.timer = 6;
        player.frame = 3;
        doneHint(4);
        int reach = player.attachments != null ? 50 : 36;
        int damage = armDamage();
        boolean hit = false;
        for (int i = 0; i < enemies.length; i++) {
            Actor e = enemies[i];
            if (e.state != -127 && e.state != 3 && inFront(e.x, e.depth, reach, 8)) {
                hitEnemy(i, damage);
                hit = true;
            }
        }
        for (int i = 0; i < obstacles.length; i++) {
            // Obstacles are tested at depth 0, so the player must stand within 12 of the back. The
            // third hit sets type 39, and type 39 is no longer a multiple of 20, so it can't be
            // struck again.
            if (obstacles[i][1] % 20 == 0 && inFront(obstacles[i][0], 0, reach, 12)) {
                hit = true;
                obstacles[i][1] = 20;
                if (++obstacles[i][2] >= 3) {
                    obstacles[i][1] = 39;
                    obstacles[i][2] = 0;
                }
            }
        }
        for (int j = 0; j < traps.length; j++) {
            if (traps[j][3] > 0 && inFront(traps[j][0], traps[j][1], reach, 8)) {
                hit = true;
                traps[j][3] = 4;
                if (++traps[j][2] >= 3) {
                    traps[j][3] = 0;
                    traps[j][2] = 0;
                    trapTimers[j] = 15;
                }
            }
        }
        for (int i = 0; i < machines.length; i++) {
            if ((machines[i][3] == 0 || machines[i][3] == 1) && inFront(machines[i][0], machines[i][1], reach, 8)) {
                hit = true;
                machines[i][3] = 1;
                if (++machines[i][2] >= 4) {
                    machines[i][3] = 2;
                    machines[i][2] = 0;
                }
            }
        }
        // The prison gate is reached 10 pixels further at any depth; the sixth hit breaks it and
        // shows an effect.
        if (gates.length > 0 && gates[0][1] >= 0 && inFront(gates[0][0], gates[0][1], reach + 10, maxDepth)) {
            hit = true;
            gateTimer = 0;
            if (++gateHits >= GATE_HITS) {
                gates[0][1] = -1;
                addEffect(gates[0][0], -40, 4, player.depth);
            }
        }
        // The bar wears out only on swings that hit something, after `barTimer` such swings (20
        // when it is taken).
        if (hit && player.attachments != null && --barTimer <= 0) {
            player.attachments = null;
        }
    }

    void special() {
        // The hint counts even when health is too low to pay.
        doneHint(5);
        if (player.health <= SPECIAL_COST) {
            return;
        }
        // Costs 20 health and needs more than 20, so it can never kill the player. It deals 40 to
        // every standing enemy within the camera's span (x from 10 left of the view to 250),
        // shakes the screen for 6 frames and restarts the flash.
        player.health -= SPECIAL_COST;
        player.state = 11;
        player.effectStep = 0;
        player.timer = 10;
        player.frame = 6;
        flashCounter = 0;
        shakeTimer = 6;
        for (int i = 0; i < enemies.length; i++) {
            Actor e = enemies[i];
            if (e.state != -127 && e.state != 3 && e.x > cameraX - 10 && e.x < cameraX + 250) {
                hitEnemy(i, 40);
            }
        }
    }

    void dash() {
        // The hint counts even without the accelerator.
        doneHint(6);
        if (!accelerator || player.health <= DASH_COST) {
            return;
        }
        // Costs 5 health and needs more than 5; the dash lasts 8 frames (see `tickPlayer`).
        player.health -= DASH_COST;
        player.state = 7;
        player.timer = 8;
        player.frame = 7;
    }

    void use() {
        // A robot within 30 pixels and 10 depth opens its menu at the first row. The bar is taken
        // only when no robot is near.
        for (int i = 0; i < machines.length; i++) {
            if ((machines[i][3] == 5 || machines[i][3] == 7) && Math.abs(machines[i][0] - playerWorldX()) <= 30
                    && Math.abs(machines[i][1] - player.depth) <= 10) {
                heldKey = 0;
                if (machines[i][3] == 5) {
                    refillLevel = 0;
                    state = REFILL;
                } else {
                    betIndex = 0;
                    state = BET;
                }
                return;
            }
        }
        if (targetObstacle >= 0) {
            // Taking the bar marks the obstacle as type 3, shows an item at the obstacle's x and
            // depth 6, and makes the player hold the bar for 20 hitting swings.
            obstacles[targetObstacle][1] = 3;
            droppedItem[0] = 1;
            droppedItem[1] = obstacles[targetObstacle][0];
            droppedItem[2] = 6;
            player.attachments = new int[]{-6, 22, 14};
            barTimer = 20;
            targetObstacle = -1;
        }
    }

    void hitEnemy(int i, int damage) {
        // Hitting any type from 5 up shows that enemy's health bar.
        Actor e = enemies[i];
        e.health -= damage;
        if (e.type >= 5) {
            bossIndex = i;
            bossBarTimer = 0;
        }
        sparks = new int[]{e.depth, 0, e.x - 6, e.y - 30, 1, e.x + 6, e.y - 40};
        sparksTimer = 4;
        // A kill gives (type - 3) * 100 points, from 100 for type 4 to 800 for type 11. Types 7
        // and up drop the life item where they fall.
        if (e.health <= 0) {
            e.health = 0;
            e.state = 3;
            e.timer = 10;
            e.frame = 5;
            e.hasProjectile = false;
            points += (e.type - 3) * 100;
            addEffect(e.x, e.depth - 20, 3, e.depth);
            if (e.type >= 7) {
                droppedItem[0] = 1;
                droppedItem[1] = e.x;
                droppedItem[2] = e.depth;
            }
        } else {
            // A hit that doesn't kill staggers the enemy for 4 frames and knocks it 6 pixels the
            // way the player faces.
            e.state = 2;
            e.timer = 4;
            e.frame = 4;
            e.x += player.facingRight ? 6 : -6;
        }
    }

    void hurtPlayer(int damage) {
        // After each hit the player can't be hurt again for 60 frames.
        if (invincibleTimer < 60) {
            return;
        }
        player.health -= damage;
        invincibleTimer = 0;
        if (player.health <= 0) {
            loseLife();
        }
    }

    void loseLife() {
        // With lives left, health refills and 60 frames of protection begin; at 0 the continue
        // screen takes over.
        lives--;
        if (lives <= 0) {
            lives = 0;
            player.health = 0;
            heldKey = 0;
            state = CONTINUE;
        } else {
            player.health = maxHealth[player.type];
            shownHealth = player.health;
            invincibleTimer = 0;
        }
    }

    void addEffect(int x, int y, int kind, int depth) {
        // Takes the first free slot for 8 frames; when all six are busy the effect is dropped.
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][2] == -3) {
                effects[i] = new int[]{x, y, kind, depth, 8};
                return;
            }
        }
    }

    void tickGame() {
        // Timers and effects advance even while events freeze the world, so flashes and shakes
        // finish during text.
        if (invincibleTimer < 60) invincibleTimer++;
        if (gateTimer < 100) gateTimer++;
        // `shakeTimer` 6 gives +3, -3, +3 and so on for six frames, then 0.
        shakeOffset = shakeTimer > 0 ? (shakeTimer-- % 2 == 0 ? 3 : -3) : 0;
        if (sparksTimer > 0 && --sparksTimer == 0) {
            sparks = null;
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][2] != -3 && --effects[i][4] <= 0) {
                effects[i][2] = -3;
            }
        }
        // In stage 6 past its first area, the room is lit in about one frame of eight.
        if (stage == 6 && area > 0) {
            roomDark = random.nextInt(8) != 0;
        }
        // Stops when the event freezes the world, or when the event changed the state: `HOLD`, a
        // card, the continue screen or the ending.
        if (!tickEvent() || state != GAME) {
            return;
        }
        tickPlayer();
        for (int i = 0; i < enemies.length; i++) {
            tickEnemy(enemies[i]);
        }
        tickTraps();
        // The target is chosen again each frame. Only arm 1 without the bar can target, and only
        // an obstacle of type 1 within 30 pixels while the player stands at depth 12 or less.
        targetObstacle = -1;
        for (int i = 0; i < obstacles.length && player.type == 1 && player.attachments == null; i++) {
            if (obstacles[i][1] == 1 && Math.abs(obstacles[i][0] - playerWorldX()) <= 30 && player.depth <= 12) {
                targetObstacle = i;
            }
        }
        // Walking over the item adds a life and restarts the bonus text timer.
        if (droppedItem[0] == 1 && Math.abs(droppedItem[1] - playerWorldX()) < 16
                && Math.abs(droppedItem[2] - player.depth) < 8) {
            droppedItem[0] = 0;
            lives++;
            bonusTextTimer = 0;
        }
    }

    void tickPlayer() {
        // Works in world x and hands the result to `moveTo`, which clamps it and moves the camera.
        int worldX = playerWorldX();
        if (player.state == 7) {
            // A dash moves 10 pixels a frame. Each frame it hits, for 10, any idle or striking
            // enemy within 20 pixels and 8 depth; a hit enemy is staggered, so it is not hit again
            // on the next frames.
            worldX += player.facingRight ? 10 : -10;
            for (int i = 0; i < enemies.length; i++) {
                Actor e = enemies[i];
                if ((e.state == 0 || e.state == 1) && Math.abs(e.x - worldX) < 20 && Math.abs(e.depth - player.depth) <= 8) {
                    hitEnemy(i, 10);
                }
            }
        } else if (player.state == 0 && heldKey != 0) {
            if (heldKey == LEFT) {
                worldX -= 4;
                player.facingRight = false;
                doneHint(0);
            } else if (heldKey == RIGHT) {
                worldX += 4;
                player.facingRight = true;
                doneHint(1);
            } else if (heldKey == UP) {
                player.depth = Math.max(0, player.depth - 2);
                doneHint(2);
            } else {
                player.depth = Math.min(maxDepth, player.depth + 2);
                doneHint(3);
            }
            // A hint met by this step may have left the area, so nothing more runs on the old one.
            if (state != GAME) {
                return;
            }
        }
        if (player.state == 11) {
            // Timer 10 down to 2 gives steps 0 to 4 of the special's effect.
            player.effectStep = Math.min(4, (10 - player.timer) / 2);
        }
        // Every action ends when its timer runs out, and the player returns to state 0.
        if (player.state != 0 && --player.timer <= 0) {
            player.state = 0;
            player.effectStep = 0;
        }
        if (player.state == 0) {
            // Walking alternates frames 1 and 2 every 3 frames; standing shows frame 0.
            player.frame = heldKey != 0 ? 1 + frameCounter / 3 % 2 : 0;
        }
        player.y = player.depth;
        moveTo(worldX);
    }

    /** Puts the player at world x within the area (and the screen during a fight), then the camera follows. */
    void moveTo(int worldX) {
        // The limits are camera x + 10..230 during a fight, 10..710 in normal walking, and
        // -10..730 under an exit event, so the player can cross the chosen edge. An unbroken
        // prison gate stops the player 20 pixels before it.
        boolean exit = event()[0] == 3;
        int min = cameraHeld ? cameraX + 10 : exit ? -10 : 10;
        int max = cameraHeld ? cameraX + 230 : exit ? AREA_WIDTH + 10 : AREA_WIDTH - 10;
        if (gates.length > 0 && gates[0][1] >= 0) {
            max = Math.min(max, gates[0][0] - 20);
        }
        worldX = Math.max(min, Math.min(max, worldX));
        // Crossing the edge named by the exit event leaves the area instead of moving.
        if (exit && (exitOnRight ? worldX >= AREA_WIDTH : worldX < 0)) {
            leaveArea();
            return;
        }
        // The camera keeps the player 120 pixels from its left edge, within 0..480. For example,
        // world x 300 gives camera 180 and screen x 120.
        if (!cameraHeld) {
            cameraX = Math.max(0, Math.min(AREA_WIDTH - 240, worldX - 120));
        }
        player.x = worldX - cameraX;
    }

    void tickEnemy(Actor e) {
        // Gone enemies skip everything, including their shot.
        if (e.state == -127) {
            return;
        }
        // Types 4..11 map to 0..7 in the damage and speed tables.
        int index = e.type - 4;
        int px = playerWorldX();
        if (e.hasProjectile) {
            // A shot flies 6 pixels a frame. It hurts when within 12 pixels and 6 depth of the
            // player, and is dropped 40 pixels beyond either screen edge. Shots keep flying while
            // the enemy staggers.
            int[] p = e.projectile;
            p[1] += p[3];
            if (Math.abs(p[1] - px) < 12 && Math.abs(p[7] - player.depth) <= 6) {
                e.hasProjectile = false;
                hurtPlayer(ENEMY_DAMAGE[index]);
            } else if (p[1] < cameraX - 40 || p[1] > cameraX + 280) {
                e.hasProjectile = false;
            }
        }
        if (e.state == 3) {
            // A dying enemy drops down to its depth over 10 frames, then is gone.
            e.y = e.depth - e.timer;
            if (--e.timer <= 0) {
                e.state = -127;
                e.frame = -1;
            }
            return;
        }
        if (e.state == 2 || e.state == 1) {
            // A strike set to 8 frames lands on its fifth frame, when the timer reads 4. After a
            // strike or stagger the enemy waits 15 frames before it can strike again.
            if (e.state == 1 && e.timer == 4 && Math.abs(e.x - px) < 34 && Math.abs(e.depth - player.depth) <= 6) {
                hurtPlayer(ENEMY_DAMAGE[index]);
            }
            if (--e.timer <= 0) {
                e.state = 0;
                e.timer = -15;
            }
            return;
        }
        int dx = px - e.x;
        int dd = player.depth - e.depth;
        e.facingRight = dx > 0;
        if (e.timer < 0) {
            e.timer++;
        }
        boolean gun = e.type == 6 || e.type == 9 || e.type == 11;
        // Close enough (30 pixels, 4 depth) it stands still and strikes if its wait is over.
        if (Math.abs(dx) < 30 && Math.abs(dd) <= 4) {
            e.frame = 0;
            if (e.timer >= 0) {
                e.state = 1;
                e.timer = 8;
                e.frame = 3;
            }
            return;
        }
        // Types 6, 9 and 11 shoot when level in depth and more than 70 pixels away, then wait 30
        // frames before firing again.
        if (gun && !e.hasProjectile && e.timer >= 0 && Math.abs(dd) <= 4 && Math.abs(dx) > 70) {
            e.hasProjectile = true;
            e.projectileFacingRight = dx > 0;
            e.projectile = new int[]{FRAME_COUNTS[e.type] - 1, e.x, e.depth - 30, dx > 0 ? 6 : -6, 0, 0, 0, e.depth};
            e.timer = -30;
        }
        // Enemies walk until 24 pixels from the player and close depth by 1 a frame.
        if (Math.abs(dx) >= 24) {
            e.x += dx > 0 ? ENEMY_SPEED[index] : -ENEMY_SPEED[index];
        }
        if (dd != 0) {
            e.depth += dd > 0 ? 1 : -1;
        }
        e.y = e.depth;
        e.frame = 1 + frameCounter / 3 % 2;
    }

    /** A turret on screen fires every 50 frames at where the player stands; the shot lands 15 frames later. */
    void tickTraps() {
        // Only active turrets within the view (20 pixels margin left, 60 right of the camera)
        // advance their timers.
        for (int j = 0; j < traps.length; j++) {
            if (traps[j][3] <= 0 || traps[j][0] < cameraX - 20 || traps[j][0] > cameraX + 260) {
                continue;
            }
            int t = ++trapTimers[j];
            // Frames 1..14 move the drawn shot from the turret toward the aimed spot. For example,
            // frame 5 is one third of the way, by integer division.
            if (t < 15) {
                trapPositions[j][0] = traps[j][0] + (trapTargets[j][0] - traps[j][0]) * t / 15;
                trapPositions[j][1] = traps[j][1] + (trapTargets[j][1] - traps[j][1]) * t / 15;
            } else if (t == 15 && Math.abs(trapTargets[j][0] - playerWorldX()) < 14
                    && Math.abs(trapTargets[j][1] - player.depth) <= 6) {
                hurtPlayer(8);
            } else if (t >= 50) {
                trapTimers[j] = 0;
                trapTargets[j][0] = playerWorldX();
                trapTargets[j][1] = player.depth;
                trapPositions[j][0] = traps[j][0];
                trapPositions[j][1] = traps[j][1];
            }
        }
    }

    public int nextRandom() {
        return random.nextInt();
    }

    // ---------------------------------------------------------------- loading

    void startLoading(int target) {
        // A full load has 17 common steps (0..16), plus one per background layer when play is the
        // target. The last entry of the area's background gives the layer numbers; for example {0,
        // 7, 8} adds 3 steps.
        loadTarget = target;
        loadStep = 0;
        loadProgress = 0;
        loadSteps = commonLoaded ? 0 : 17;
        if (target == PRERENDER) {
            loadSteps += backgrounds[stage][area][backgrounds[stage][area].length - 1][0].length;
        }
        state = LOADING;
    }

    void tickLoading() {
        // Runs one step per frame so the loading bar can be drawn between steps. The frame after
        // the last step switches to the target.
        if (loadStep >= loadSteps) {
            state = loadTarget;
            return;
        }
        if (!commonLoaded) {
            loadCommon(loadStep);
            commonLoaded = loadStep == 16;
        } else {
            int[] names = backgrounds[stage][area][backgrounds[stage][area].length - 1][0];
            // Layer steps follow any common steps. For example, with 17 common and 3 layer steps,
            // step 17 loads layer 17 - (20 - 3) = 0.
            int layer = loadStep - (loadSteps - names.length);
            if (layer == 0) {
                backgroundLayers = new Image[names.length];
            }
            backgroundLayers[layer] = image("bg" + names[layer]);
        }
        loadStep++;
        // For example, step 1 of 20 shows 5 percent, and the last step 100.
        loadProgress = loadStep * 100 / loadSteps;
    }

    void loadCommon(int step) {
        // Steps 0..4 load the shared images. Steps 5..16 load actor types 0..11, cutting each
        // strip into that type's frame count.
        switch (step) {
            case 0:
                propImages = images("prop", 22);
                break;
            case 1:
                effectImages = images("effect", 9);
                shadowImages = images("shadow", 3);
                break;
            case 2:
                portraits = cut(image("portraits"), 8);
                barImages = images("bar", 2);
                armSwapImages = images("swap", 5);
                break;
            case 3:
                groundTiles = images("ground", 7);
                backgroundBuffer = Image.createImage(AREA_WIDTH, 144);
                break;
            case 4:
                letterImages = cut(image("letters"), 26);
                smallDigits = image("digits");
                timerDigits = image("timerdigits");
                timerColon = image("colon");
                menuBackground = image("menu");
                menuArrow = image("arrow");
                cornerImage = image("corner");
                hudImage = image("hud");
                bossBarImage = image("bossbar");
                break;
            default:
                int type = step - 5;
                actorFrames[type] = cut(image("actor" + type), FRAME_COUNTS[type]);
                if (type < 4) {
                    // Types 0..3 are also the arms' frame sets that `setArm` swaps into slot 0.
                    armFrames[type] = actorFrames[type];
                }
                // `setArm` runs again once actor frames load, so slot 0 follows the player's arm.
                if (type == 0) {
                    setArm(player.type);
                }
                break;
        }
    }

    static Image image(String name) {
        // Resources sit at the root as name.png. A missing image stops the game with a
        // `RuntimeException` carrying the name.
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            throw new RuntimeException(name);
        }
    }

    static Image[] images(String prefix, int count) {
        // Loads prefix0.png up to prefix(count - 1).png.
        Image[] out = new Image[count];
        for (int i = 0; i < count; i++) {
            out[i] = image(prefix + i);
        }
        return out;
    }

    /** Cuts a strip into count frames of equal width. */
    static Image[] cut(Image strip, int count) {
        // Frames take the full strip height. For example, a 352-pixel strip with 11 frames gives
        // frames 32 wide; any remainder width is left out.
        Image[] out = new Image[count];
        int width = strip.getWidth() / count;
        for (int i = 0; i < count; i++) {
            out[i] = Image.createImage(strip, i * width, 0, width, strip.getHeight(), Sprite.TRANS_NONE);
        }
        return out;
    }

    // ---------------------------------------------------------------- sound

    void playMusic() {
        // Volume 0 stops the music. Otherwise the looping MIDI player is created once and set to
        // volume * 25, from 25 to 100. A failure leaves music null, so a later call tries to
        // create it again.
        if (volume == 0) {
            stopSound();
            return;
        }
        try {
            if (music == null) {
                InputStream in = getClass().getResourceAsStream("/music.mid");
                music = Manager.createPlayer(in, "audio/midi");
                music.setLoopCount(-1);
                music.realize();
            }
            VolumeControl control = (VolumeControl) music.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 25);
            }
            music.start();
        } catch (Exception e) {
            // No sound on this phone: the game goes on silent.
            music = null;
        }
    }

    public void stopSound() {
        // A failed stop drops the player, so the next `playMusic` creates a new one.
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {
                music = null;
            }
        }
    }

    // ---------------------------------------------------------------- records

    void openRecords() {
        // A new store gets its records in id order starting at 1: volume 2, a 9-byte save with
        // flag 0, points 0, five scores of 0 and five names of {26, 26, 26}. The `RECORD_` ids
        // depend on this order.
        try {
            records = RecordStore.openRecordStore("game", true);
            if (records.getNumRecords() == 0) {
                records.addRecord(intBytes(2), 0, 4);
                records.addRecord(new byte[9], 0, 9);
                records.addRecord(intBytes(0), 0, 4);
                for (int i = 0; i < 5; i++) {
                    records.addRecord(intBytes(0), 0, 4);
                }
                for (int i = 0; i < 5; i++) {
                    records.addRecord(new byte[]{26, 26, 26}, 0, 3);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static byte[] intBytes(int value) {
        // Big-endian, high byte first. For example, 1000 = 0x3E8 gives {0, 0, 3, -24}.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public byte[] readRecordBytes(int id) {
        try {
            return records.getRecord(id);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public int readRecordInt(int id) {
        byte[] b = readRecordBytes(id);
        // Masking each byte with 0xff keeps negative bytes from sign-extending, so {0, 0, 3, -24}
        // reads back as 1000.
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
    }

    void writeRecord(int id, byte[] data) {
        try {
            records.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    void writeRecordInt(int id, int value) {
        writeRecord(id, intBytes(value));
    }

    void saveGame(int fromStage, int withLives, int withPoints) {
        // Stage, lives and upgrade points are stored in single bytes next to the arm levels; flag
        // byte 1 tells `continueGame` a save exists.
        writeRecord(RECORD_SAVE, new byte[]{1, (byte) fromStage, (byte) withLives, armLevels[0], armLevels[1],
                armLevels[2], armLevels[3], (byte) upgradePoints, (byte) (accelerator ? 1 : 0)});
        writeRecordInt(RECORD_POINTS, withPoints);
    }

    /** Writes the settings, and the progress of a game under way. */
    public void saveState() {
        // Volume is always written. Progress is written only during a game, so quitting to the
        // menu or finishing doesn't rewrite the save here.
        writeRecordInt(RECORD_VOLUME, volume);
        if (playing) {
            saveGame(stage, lives, points);
        }
    }
}

/*
 * Runs a first-person dungeon crawler as a MIDP MIDlet whose instance fields hold all game state.
 * The constructor builds the lookup tables, loads images, sounds and the saved level, and then
 * starts a GameLoop thread. On each tick that thread either advances play through updateGame
 * (which calls updateMovement, updateEnemies and updateHitEffects) or animates the menus, and then
 * repaints the GameCanvas synchronously. GameCanvas turns key events into changes of gameState,
 * cursor, turnInput, walkDirection and actionTimer, and paints the screen that gameState selects.
 * loadLevel rebuilds the tile grid and enemy slots from a level string and then switches to play;
 * saveProgress stores only the level number.
 */
package TeltaLor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

// ─── TeltaLor ──────────────────────────────────────────────────────────────
// J2ME MIDlet – dungeon crawler with enemies, items, story dialogue,
//               sound effects and level progress saved via RMS.
// ───────────────────────────────────────────────────────────────────────────────
public class TeltaLor_2 extends MIDlet implements CommandListener
{
    // ── Constants ─────────────────────────────────────────────────────────────
    final int   minOffset    = -5;
    final int   playerMarginY = 22;
    final int   playerRadius  = 21;

    // ── Display ───────────────────────────────────────────────────────────────
    int  frameDelay;     // sleep() milliseconds per frame
    int  screenWidth;    // usable pixel width  (176)
    int  screenHeight;   // usable pixel height (203)
    int  centerX;        // screenWidth / 2 – player horizontal centre

    // ── Persistence ───────────────────────────────────────────────────────────
    static String saveName = "dsave";  // RMS store name

    // ── UI text arrays ────────────────────────────────────────────────────────
    String[][] infoPages;   // help-screen pages (up/down menu navigation)
    /**
     * Indices are fixed: the painters and key handlers pick labels by position. For example, the
     * pause screen shows entries 4 and 5, and the options screen builds "Sound On/Off" from entry
     * 13 plus entry 15 - soundOn.
     */
    String[]   menuLabels;  // menu labels
    /**
     * The number of lines in an entry also sets how long it stays up: updateGame closes or
     * advances a text after length*10+2 frames, so a four-line text lasts 42 frames.
     */
    String[][] storyTexts;  // story / cut-scene text lines

    // ── Game state ────────────────────────────────────────────────────────────
    int  menuState;          // -4/-3 = splash screens, -2 = title, -1 = main menu, 0 = options, >0 = instruction page
    /**
     * Read from and written to the record store; values 1 to 6 index levelData. The HP rules in
     * loadLevel, the story triggers and the end-screen choices all test it.
     */
    int  level;              // current dungeon level (1–6)
    /**
     * Its valid range depends on the screen: 1–3 on the main menu (1–4 with Continue), 1–3 in
     * options, 1–2 on the end screen and 1–4 on the pause screen. Row 0 is always the heading and
     * is never selectable.
     */
    byte cursor;             // selected menu item index
    /**
     * keyPressed, keyReleased and paint all switch on this value, and GameLoop.run calls
     * updateGame only in state 3.
     */
    byte gameState;          // 1 = menu, 2 = death/end screen, 3 = game, 4 = pause
    /**
     * The end sequences count up to 30, and updateGame opens the end screen when it finds 30 with
     * paused set. A found exit starts it at 1, a death at 21 and a finished fall directly at 30.
     */
    byte endTimer;           // counter for the end-of-level / death animation
    /**
     * While this is 1, updateGame returns right after the story step, so walking, enemy moves
     * (except in scripted scenes) and tile effects are frozen.
     */
    byte storyActive;        // >0 = story dialogue box visible
    byte storyIndex;         // index into storyTexts for current dialogue
    /**
     * Also used as an offset: the main-menu cursor minus hasContinue selects the action, so the
     * extra Continue row shifts every other action down by one row.
     */
    byte hasContinue;        // 1 = "Continue Game" option present in main menu

    // ── Combat / input ────────────────────────────────────────────────────────
    byte knockbackTimer;     // countdown after a trap hit; stops movement when it reaches 1
    /**
     * Set together with endTimer. updateGame opens the end screen only when this is true and
     * endTimer is 30.
     */
    boolean paused;          // set when play ends or is interrupted
    /**
     * Indexes spriteOffsets to pick a 29-px column of the walk sheet. While the player moves it
     * cycles 1..4; 0 is the standing pose.
     */
    int   animFrame;         // current walking-animation frame (0–4)
    /**
     * Wraps at 40. Values above 20 mean the code-6 traps are raised, both when drawn and when they
     * deal damage.
     */
    int   frameCount;        // global frame counter for periodic effects
    /**
     * Selects one of two sheet columns for enemies, spheres and torches, so these animate at a
     * two-frame rhythm.
     */
    int   walkPhase;         // alternates 0/1 for bobbing animations

    // ── Menu animation ────────────────────────────────────────────────────────
    int  angle;              // rotation angle for decorative menu animation
    /**
     * Every menu row is drawn at -110 + i*33 + menuY. Growing from 0 to 105, it slides the panel
     * down from above the screen, and the first lance ends at y = -5.
     */
    int  menuY;              // vertical scroll position of menu panel
    /**
     * Reset to 15 whenever a menu opens. updateMenuAnimation decrements it before adding it, so
     * the slide covers 14+13+…+1 = 105 pixels.
     */
    int  menuVelocity;       // deceleration velocity for menu entry

    // ── Game loop temporaries ─────────────────────────────────────────────────
    int  bulletSpeed;        // not used
    int  unusedIntA;         // not used
    /**
     * Scratch value reused by walking, jumping, the attack strike point and the view rotation;
     * nothing in it carries over from one of these uses to the next.
     */
    int  moveDx;             // temp X displacement in player movement
    int  moveDy;             // temp Y displacement in player movement
    /**
     * Counts filled enemy slots, including type-11 companions. The arrays hold ten slots, and
     * enemyType slots 10–14 are menu data, so a level must not produce more than ten.
     */
    byte enemyCount;         // number of active enemies (up to 10)
    /**
     * A value of 1 lowers facing and -1 raises it, one 15-degree step per frame while it is set.
     */
    byte turnInput;          // 1 / -1 = turning, 0 = no turn
    /**
     * Setting 4 starts an attack, which shows swing frames at 3 and 2. Setting 11 starts a jump,
     * which leaps at 10, 9, 8 and 7. updateMovement counts it down and clears it.
     */
    byte actionTimer;        // attack/jump animation countdown
    /**
     * Cleared on any key release. updateGame then drops turnInput and walkDirection at the end of
     * the frame, so a tap still moves the player for the frame in which it was applied.
     */
    byte moveHeld;           // 1 = a key is currently held
    byte soundOn;            // 1 = sound enabled
    byte soundTimer;         // counts up while a sound plays; sounds are released after 20

    int  unusedIntB;         // not used
    int  unusedIntC;         // not used
    /**
     * Damage from traps and enemies flips its sign, which pushes the player back along the facing
     * line.
     */
    int  walkDirection;      // -1 = backward, 0 = stopped, 1 = forward

    // ── Memory monitoring ─────────────────────────────────────────────────────
    long memoryAtLevelStart; // free heap bytes recorded when level was loaded

    // ── First-person camera ───────────────────────────────────────────────────
    int  cosA, sinA;         // rotation values (fixed-point, scaled by 4096)
    /**
     * 60 world pixels make one tile, so playerX / 60 is the tileMap column and playerX % 60 the
     * position inside that tile.
     */
    int  playerX, playerY;   // player world position in pixels
    /**
     * Recomputed only after all movement in updateGame. The wall-slide fallbacks earlier in the
     * frame therefore test the tile the player stood on at the start of the frame.
     */
    int  tileX, tileY;       // player position divided by 60
    /**
     * Value 24 means the same angle as 0. updateGame wraps only below 0 and above 24, and the
     * view-cell tables have 25 rows, so 24 is a valid index.
     */
    int  facing;             // facing angle in 15° steps (0–24)
    /**
     * Distance factor for the current move: 30 for each jump leap, ±32 for walking before the
     * extra halving.
     */
    int  stepSize;           // movement step per input event
    int  offsetInTileX;      // sub-tile X position (0 = left edge, 59 = right edge)
    int  offsetInTileY;      // sub-tile Y position (0 = top,  59 = bottom)

    // ── Player stats ──────────────────────────────────────────────────────────
    byte health;             // current HP (max 41); below 0 = dead
    /**
     * Starts at 1 on a hole tile and grows by 3 per processed frame. Once it reaches 30 or more,
     * the death end sequence is set.
     */
    byte fallTimer;          // counter of the falling-into-a-hole animation
    /**
     * While it is above 1, chasers that aren't stunned back off. While it is above 0 outside a
     * death, a spark is drawn over the player.
     */
    byte invulnTimer;        // hit flash timer
    byte attackMode;         // 0=idle, 1=attack, 2/3=jump, 4=dead
    /**
     * loadLevel sets this to 3, which means items are collected only when both in-tile coordinates
     * lie between 4 and 56.
     */
    byte pickupMargin;       // pixels from tile edge at which items are collected
    byte hasKey;             // 1 = player is carrying a key
    byte endMode;            // 0 = exit animation, 1 = death animation
    /**
     * A value of 10 here on level 6 opens text 13.
     */
    byte lastEnemyType;      // type of the last chasing enemy updated near the player
    /**
     * In play it wraps at 30, and at 0 it lets a type-10 enemy launch its companion. In menus it
     * counts splash-screen frames.
     */
    byte cycleTimer;         // frame counter (0–29) for spawns and splash timing
    /**
     * Frames since the current text began; the text ends at length*10+2.
     */
    byte storyTimer;         // timer of the current story text
    /**
     * Ranges from 0 to 72 and is subtracted twice from the grey level of the text, so 72 draws the
     * text darkest.
     */
    byte storyFade;          // fade level of the current story text

    // ── Viewport / projection ─────────────────────────────────────────────────
    int  screenOffX;         // horizontal pixel offset from player to tile centre
    int  screenOffY;         // vertical pixel offset from player to tile centre
    /**
     * loadLevel sets this to 15. Vertical offsets are multiplied by 10 / viewScale, so it must be
     * nonzero before updateGame or paintGame runs.
     */
    int  viewScale;          // divisor for the vertical projection

    int  lastKey;            // raw key code of most recent keyPressed call

    // ── Enemy arrays (indexed 0..9) ───────────────────────────────────────────
    int[]  enemyX;           // world X position of each enemy
    int[]  enemyY;           // world Y position of each enemy
    /**
     * For type 11 it briefly stores the enemy's own position, so a blocked move can be detected
     * before the field is overwritten with the offset.
     */
    int[]  enemyLastDx;      // last computed X offset to the player (used for rendering)
    int[]  enemyLastDy;      // last computed Y offset to the player
    byte[] enemyDir;         // 1/0 = active/inactive for chasers; ±4 patrol step for types 2 and 4
    /**
     * Only chaser contacts during a swing reduce it. A chaser below 1 HP is switched off once its
     * stun ends.
     */
    byte[] enemyHp;          // enemy hit points remaining
    /**
     * A sword hit sets it to 3. While it is above 0, the chaser moves away at 12 px per axis and
     * ignores further hits and contact.
     */
    byte[] stunTimer;        // frames of stun remaining (enemy flickers)
    byte[] unusedByteA;      // not used
    byte[] unusedByteB;      // not used
    /**
     * Because slots 10–14 are rewritten on every menu frame, enemy slots must stay at index 9 or
     * below.
     */
    byte[] enemyType;        // enemy type per slot; slots 10-14 hold menu sway values

    // ── Dungeon grid ──────────────────────────────────────────────────────────
    byte[][] tileMap;        // 27×16 tile type grid for current level
    /**
     * updateEnemies clears it and refills it every game frame, and paintGame shifts each drawn
     * cell down to 0, so one update feeds exactly one paint.
     */
    int[][]  occupancy;      // per-tile enemy occupancy (enemy index + 1, 4 bits per enemy)

    // ── Sprite rendering tables ───────────────────────────────────────────────
    byte[] spriteWidths;     // sprite width per enemy type
    byte[] spriteHeights;    // sprite height per enemy type
    /**
     * Entries 0–4 step through the walk sheet in 29-px columns and are indexed by animFrame.
     */
    byte[] spriteOffsets;    // player sprite frame offsets

    // ── Animation timing ──────────────────────────────────────────────────────
    long lastFrameMillis;    // System.currentTimeMillis() at startup (never read)
    long unusedLong;         // not used

    // ── View cells (per facing direction) ─────────────────────────────────────
    byte[]   frameCounts;    // number of entries per facing
    /**
     * Filled once by unpackViewCells. The row index is facing 0..24, and entries di and di+1
     * belong to the same cell in both this table and frameDy.
     */
    byte[][] frameDx;        // grid offsets (x,y pairs) of the visible cells per facing
    int[][]  frameDy;        // screen positions (x,y pairs) of those cells

    // ── Level data (22×12 maps) ───────────────────────────────────────────────
    String[] levelData;      // index 1–6 = the 6 dungeons

    // ── Trig lookup table ─────────────────────────────────────────────────────
    int[] sinTable;          // trig lookup table, 361 entries

    // ── Sprite source-rect tables (floor) ─────────────────────────────────────
    byte[] clipWidths;       // clip width per facing % 6
    byte[] clipHeights;      // clip height per facing % 6
    /**
     * Extra shift for the hole image relative to the cell point, one value per view.
     */
    byte[] holeOffsetX;      // hole image X offset
    byte[] holeOffsetY;      // hole image Y offset
    int[]  spriteShiftX;     // horizontal draw shift per facing % 6

    // ── Sprite source-rect tables (walls) ─────────────────────────────────────
    byte[] clipWidthsAlt;    // wall clip widths
    byte[] clipHeightsAlt;   // wall clip heights
    int[]  spriteShiftXAlt;  // wall horizontal draw shifts

    // ── Object offset tables ──────────────────────────────────────────────────
    byte[] objectOffsetX;    // per-facing object X offset
    byte[] objectOffsetY;    // per-facing object Y offset
    /**
     * Item X offsets sit 20 px right of the object offsets (4 → 24, 9 → 29, …), which centres
     * small items on the tile.
     */
    byte[] itemOffsetX;      // per-facing item X offset
    byte[] itemOffsetY;      // per-facing item Y offset
    /**
     * Indexed by the full facing value, so it has 25 entries instead of six.
     */
    byte[] torchOffsetX;     // per-facing torch X offset
    byte[] torchOffsetY;     // per-facing torch Y offset
    /**
     * Indexed by (code - 60) >> 1. Code 60 gives 0 px, code 70 gives index 5 (7 px lower) and code
     * 89 gives index 14 (52 px lower).
     */
    byte[] sinkOffsets;      // how far a collapsing floor has sunk, tile types 60-91

    // ── Images (indexed by usage) ─────────────────────────────────────────────
    // 0=player walk, 1=HUD background, 8=hole, 9=torch, 10=wall17, 12=floor8,
    // 13=sphere, 14=tools5, 15=potion, 16=tools3, 17=key, 18=skull, 19=fall,
    // 4=title (later crystal), 5=text, 6=lanc, 7=opt_nor,
    // 33/34=splash logos (later replaced)
    Image[]  images;

    /**
     * Shared by enemy jitter and draw jitter. nextInt() % 6 can be negative, giving values from -5
     * to 5.
     */
    Random   random;         // random number generator
    /**
     * Slots follow the resource names loaded below: 0 enemy dies, 1 failed, 2 hit, 3 level end, 4
     * pickup.
     */
    Player[]  sounds;         // sound players
    String   mapCodes;       // 7×7 map for the title screen scene

    Display  display;
    GameCanvas canvas;
    GameLoop gameLoop;

    // ── main (never called in MIDlet context) ─────────────────────────────────
    public static void main(String[] args) { }

    // ── Constructor ───────────────────────────────────────────────────────────
    public TeltaLor_2()
    {
        // ── Initialise data tables ────────────────────────────────────────────
        frameDelay    = 90;   // ms

        // ── Help-screen pages ─────────────────────────────────────────────────
        // Indexed by (menuState - 1) in paintMenu → infoPages[menuState - 1]
        infoPages = new String[][]{
            // Page 0: Goal
            {"Information:(1/5)", "Find the way out of", "the dungeon. Use", "keys to open doors.",
             "Avoid traps, spikes,", "pits, and rocks."},
            // Page 1: Enemies and potions
            {"Information:(2/5)", "Kill enemy monsters,", "and use potions to", "heal your wounds."},
            // Page 2: Control layout #1
            {"Control/1: (3/5)", "2 - Up, 8 - Down,", "4 - Left, 6 - Right,", "5 - Attack", "1 or 3 - Jump"},
            // Page 3: Control layout #2
            {"Control/2: (4/5)", "", "Push D-pad - Attack", "Right Menu - Jump", "Left Menu - Pause"},
            // Page 4: Credits
            {"Published by Orbis (5/5)", "", "(C) Copyright", "2003 Kestrel Games", "www.kestrel.example",
             "All Rights reserved"}
        };

        // ── Menu / UI labels ──────────────────────────────────────────────────
        menuLabels = new String[]{
            "",            // 0
            "New Game",    // 1
            "Options",     // 2
            "Quit",        // 3
            "Game Paused!",// 4
            "Continue",    // 5
            "Restart",     // 6
            "Menu",        // 7
            "Congrats!",   // 8  – level complete
            "Failed!",     // 9  – player death
            "Next Level",  // 10
            "Exit found.", // 11
            "Skip",        // 12
            "Sound",       // 13
            "On",          // 14 – sound on
            "Off",         // 15 – sound off
            "Instructions",// 16
            "Continue Game",// 17
            "Press Any Key!"// 18
        };

        // ── Story dialogue scripts ────────────────────────────────────────────
        // Indexed by storyIndex
        storyTexts = new String[][]{
            /* 0 */ {""},
            /* 1 */ {"My name is Gietran", "from the kingdom of", "Farwind. I was", "sent to kill Saraid,"},
            /* 2 */ {"the Dark Lord.", "But, I have failed", "and Saraid locked", "me in his prison."},
            /* 3 */ {"Now I am lying on", "the floor of my", "cell. Suddenly, I hear", "the turning of a ", "rusty key."},
            /* 4 */ {"", ""},
            /* 5 */ {"The door swings", "open. An orc comes", "in to drag me out", "of my cell."},
            /* 6 */ {""},
            /* 7 */ {"Gietran:\"Hey, ugly", "one, over here!\" I", "cry and attack", "the surprised orc."},
            /* 8 */ {"", "", ""},
            /* 9 */ {"\"I will find out", "why I was brought", "here, even if it", "costs my life\"", "- you swear."},
            /* 10 */ {"Gietran:\"With this", "sword I can", "slay monsters", "more easily.\""},
            /* 11 */ {"Gietran:\"It's hot", "here...\""},
            /* 12 */ {"Gietran:\"With this", "crystal I am", "able to defeat", "any wizard.\""},
            /* 13 */ {"Saraid:\"Come", "warrior and", "fulfill your", "destiny!\""},
            /* 14 */ {"Gietran:\"The", "crystal will", "kill you once", "and for all, evil", "magician!\""},
            /* 15 */ {""},
            /* 16 */ {"Gietran defeated", "the wizard lord,", "returned to his", "home and"},
            /* 17 */ {"brought peace to", "the lands. But he", "could not rest", "for long."},
            /* 18 */ {"But that is", "another story..."}
        };

        // ── Runtime state defaults ────────────────────────────────────────────
        menuState         = -4;  // start in first splash screen
        // Default used when no save exists; loadProgress may replace it a few steps later.
        level             =  1;
        cursor            =  1;
        gameState         =  1;  // start in menu
        endTimer          =  0;
        paused            = true;
        animFrame         =  0;
        frameCount        =  0;
        walkPhase         =  0;
        angle             =  0;
        menuY             =  0;
        menuVelocity      = 15;
        soundOn           =  1;
        soundTimer        =  0;
        cycleTimer        =  0;

        // ── Enemy arrays ──────────────────────────────────────────────────────
        enemyX       = new int [10];
        enemyY       = new int [10];
        enemyLastDx  = new int [10];
        enemyLastDy  = new int [10];
        enemyDir     = new byte[10];
        enemyHp      = new byte[10];
        stunTimer    = new byte[10];
        unusedByteA  = new byte[10];
        unusedByteB  = new byte[10];
        // Fifteen entries: 0–9 are enemy slots and 10–14 are sway offsets rewritten every menu
        // frame. loadLevel overwrites the first values for each enemy it spawns.
        enemyType    = new byte[] { 1, 1, 2, 1, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        // ── Grid arrays ───────────────────────────────────────────────────────
        tileMap      = new byte[27][16];
        occupancy    = new int [27][16];

        // ── Sprite tables ─────────────────────────────────────────────────────
        spriteWidths  = new byte[]{ 0, 40, 0, 34, 0, 0, 44, 0, 0, 0, 40 };
        spriteHeights = new byte[]{ 0, 60, 0, 56, 0, 0, 66, 0, 0, 0, 72 };
        spriteOffsets = new byte[]{ 0, 29, 58, 87, 116, -16, -68, 32, 32 };

        // ── View cell tables ──────────────────────────────────────────────────
        frameCounts = new byte[25];
        frameDx     = new byte[25][110];
        frameDy     = new int [25][110];

        // ── Level maps ────────────────────────────────────────────────────────
        levelData = new String[]{
            "",
            // Level 1
            "\2\0\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2"
          + "\2\0\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2"
          + "\2\3\63\65\2\2\2\2\2\2\2\2\2\2\0\0\0\0\0\0\2\2"
          + "\2\30\0\12\2\2\2\2\2\2\2\2\2\2\0\2\2\2\2\0\2\2"
          + "\2\0\0\0\2\2\2\2\2\2\2\2\2\2\0\2\2\2\2\0\2\2"
          + "\2\2\0\2\2\2\2\2\2\4\0\0\0\0\10\2\2\2\2\0\2\2"
          + "\2\2\0\2\2\2\2\2\2\1\1\0\0\32\0\2\2\2\2\0\2\2"
          + "\2\2\0\2\2\2\2\2\2\25\0\0\0\0\0\2\2\2\2\0\2\2"
          + "\2\2\0\2\2\2\2\2\2\2\2\0\2\2\2\2\2\2\2\0\0\0"
          + "\2\0\0\0\0\30\0\0\13\2\2\0\2\2\2\2\2\2\2\15\2\2"
          + "\2\11\0\0\15\0\0\0\3\0\0\0\2\2\2\2\2\2\2\2\2\2"
          + "\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
            // Level 2
            "\2\0\0\0\0\0\0\0\0\6\0\0\0\0\0\0\0\0\0\0\2\2"
          + "\2\0\0\15\0\0\0\0\0\6\0\0\0\0\0\15\0\0\0\0\2\2"
          + "\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\0\0\2\2"
          + "\2\0\13\0\0\5\5\5\5\5\5\5\5\0\0\0\0\0\0\0\2\2"
          + "\2\0\0\12\0\1\1\1\1\1\1\1\1\0\0\0\0\0\0\0\2\2"
          + "\2\0\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2"
          + "\2\0\0\0\0\0\0\0\31\0\0\0\0\0\0\0\32\0\0\11\2\2"
          + "\2\0\0\25\0\0\0\0\0\12\0\0\0\0\0\10\0\0\15\0\2\2"
          + "\2\3\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2"
          + "\2\0\0\0\0\7\0\0\0\0\0\0\0\5\5\0\0\0\0\32\0\0"
          + "\2\0\13\0\0\0\6\0\0\0\0\0\1\1\0\0\0\15\0\0\2\2"
          + "\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
            // Level 3
            "\2\0\0\0\0\0\0\2\0\0\0\0\0\0\0\0\0\0\0\0\2\2"
          + "\2\0\0\0\0\0\0\2\0\6\0\0\0\0\2\0\14\14\14\0\2\2"
          + "\2\31\0\0\0\0\0\2\0\35\0\0\0\0\2\0\0\0\0\0\2\2"
          + "\2\0\0\0\0\0\0\2\0\0\0\0\33\0\2\6\6\0\6\6\2\2"
          + "\2\0\0\14\14\0\0\2\0\0\0\0\0\0\2\0\0\0\0\0\2\2"
          + "\2\0\0\0\0\31\0\2\0\0\33\0\0\0\2\0\35\0\0\0\2\2"
          + "\2\0\0\0\0\0\0\2\0\0\0\0\0\0\2\14\14\0\14\14\2\2"
          + "\2\12\0\0\0\0\0\2\0\13\0\0\6\0\2\0\0\0\0\0\2\2"
          + "\2\0\31\0\0\0\0\2\0\0\0\0\0\0\2\0\0\13\0\0\0\2"
          + "\2\0\0\0\0\0\0\2\0\0\0\0\0\0\2\0\6\6\6\0\2\2"
          + "\2\25\0\0\0\0\0\0\0\0\0\0\0\0\2\15\0\0\0\0\2\2"
          + "\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
            // Level 4
            "\2\0\0\0\0\1\1\1\1\1\1\1\1\1\1\1\1\1\1\1\2\2"
          + "\2\1\1\1\0\1\1\1\1\1\1\1\1\11\0\1\1\1\1\1\2\2"
          + "\2\1\1\1\12\0\0\0\0\5\5\5\5\0\0\1\1\1\1\1\2\2"
          + "\2\1\1\1\1\1\1\1\1\1\1\1\1\1\0\1\1\1\1\1\2\2"
          + "\2\1\1\1\1\1\1\1\1\1\1\1\1\1\0\1\1\1\1\1\2\2"
          + "\2\1\1\1\1\1\1\1\1\1\1\1\1\1\32\1\1\1\1\1\2\2"
          + "\2\1\1\1\1\1\0\5\5\0\0\6\0\0\5\1\1\1\1\1\2\2"
          + "\2\1\1\1\1\1\0\1\1\1\1\1\1\1\1\1\1\1\1\1\2\2"
          + "\2\1\1\1\1\1\30\1\1\1\1\1\1\1\1\1\1\1\1\1\2\2"
          + "\2\1\1\1\1\1\0\0\35\0\0\0\3\0\0\0\0\0\0\0\0\0"
          + "\2\1\1\1\1\1\1\1\1\1\1\1\1\1\1\13\0\0\0\15\2\2"
          + "\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
            // Level 5
            "\2\0\0\0\0\0\14\0\0\0\0\0\0\0\0\14\0\0\0\0\2\2"
          + "\2\0\0\15\0\0\0\12\0\0\0\0\0\15\0\0\0\10\0\0\2\2"
          + "\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\0\2\2"
          + "\2\11\0\31\0\0\0\0\0\0\0\0\0\0\0\0\0\32\0\0\2\2"
          + "\2\0\13\0\0\0\0\0\0\12\0\0\0\0\0\0\0\0\0\0\2\2"
          + "\2\3\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2"
          + "\2\0\0\4\0\0\0\33\0\0\0\0\0\0\0\0\0\14\0\0\2\2"
          + "\2\0\25\0\0\0\0\0\0\0\35\0\0\0\0\13\0\0\0\0\2\2"
          + "\2\0\0\0\0\14\0\0\0\0\0\0\0\33\0\0\0\0\0\0\2\2"
          + "\2\0\0\0\12\0\0\0\0\0\0\35\0\0\0\0\4\0\0\0\2\2"
          + "\2\15\0\0\0\14\0\0\10\0\0\0\0\0\15\0\0\0\0\0\64\2"
          + "\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2",
            // Level 6
            "\2\0\0\0\0\30\0\0\0\0\0\0\0\2\0\0\0\0\0\0\0\0"
          + "\2\0\0\15\0\0\0\0\12\0\32\0\0\2\0\14\0\0\14\0\2\2"
          + "\2\2\2\2\2\2\2\2\2\2\2\2\0\2\0\0\0\41\0\0\2\2"
          + "\2\11\0\0\0\0\0\31\0\0\0\0\0\2\0\0\0\0\0\0\2\2"
          + "\2\0\13\0\0\0\0\0\35\0\0\0\0\2\0\6\0\0\6\0\2\2"
          + "\2\0\2\2\2\2\2\2\2\2\2\2\2\2\0\0\0\0\0\0\2\2"
          + "\2\0\0\32\0\0\0\0\0\14\0\0\0\2\0\0\33\0\0\0\2\2"
          + "\2\0\0\0\0\0\35\0\0\0\0\15\0\3\0\0\0\0\0\0\2\2"
          + "\2\0\2\2\2\2\2\2\2\2\2\2\2\2\0\14\0\0\14\0\2\2"
          + "\2\0\25\0\0\13\0\0\0\0\0\0\0\2\0\0\0\0\0\0\2\2"
          + "\2\0\0\15\0\0\0\12\0\0\0\0\0\2\15\0\0\0\0\15\2\2"
          + "\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2\2"
        };

        // ── Sprite source-rect tables (floor) ─────────────────────────────────
        clipWidths   = new byte[]{ 65, 75, 82, 83, 78, 70 };
        clipHeights  = new byte[]{ 43, 51, 56, 56, 53, 46 };
        holeOffsetX  = new byte[]{ -8, -13, -17, -17, -15, -11 };
        holeOffsetY  = new byte[]{ 6, 10, 12, 12, 11, 7 };
        // Each shift is the sum of the clip widths before it: 0, 65, 65+75 = 140, 140+82 = 222,
        // 222+83 = 305 and 305+78 = 383.
        spriteShiftX = new int[]{ 0, 65, 140, 222, 305, 383 };

        // ── Sprite source-rect tables (walls) ─────────────────────────────────
        clipWidthsAlt   = new byte[]{ 66, 78, 84, 85, 81, 71 };
        clipHeightsAlt  = new byte[]{ 79, 87, 92, 92, 89, 82 };
        // The wall shifts add up the same way: 0, 66, 144, 228, 313, 394.
        spriteShiftXAlt = new int[]{ 0, 66, 144, 228, 313, 394 };

        // ── Object offset tables ──────────────────────────────────────────────
        objectOffsetX = new byte[]{ 4, 9, 12, 13, 10, 6 };
        objectOffsetY = new byte[]{ 22, 26, 28, 28, 27, 23 };
        itemOffsetX = new byte[]{ 24, 29, 32, 33, 30, 26 };
        itemOffsetY = new byte[]{ 22, 26, 28, 28, 27, 23 };
        // Each torch position is chosen per facing, so the flame follows the wall as the view
        // turns.
        torchOffsetX= new byte[]{ 30, 41, 50, 55, 56, 54, 52, 56, 56, 52, 45, 35, 26, 25, 23, 19, 13, 7, 4, 10, 17, 22, 24, 26, 30 };
        torchOffsetY= new byte[]{ 51, 55, 55, 52, 47, 40, 34, 34, 33, 30, 26, 21, 20, 24, 29, 32, 34, 34, 37, 45, 51, 54, 55, 53, 51 };
        sinkOffsets = new byte[]{ 0, 0, -1, -3, -5, -7, -10, -14, -18, -22, -27, -33, -39, -45, -52, -60 };

        // ── Images array (indexed by usage index) ─────────────────────────────
        images = new Image[36];

        // A single generator serves all gameplay randomness and paint jitter.
        random = new Random();
        sounds = new Player[5];
        // Read only by the title-screen branch of paintMenu, around the constructor's starting
        // tile (3, 3).
        mapCodes = "\2\2\2\2\2\2\2"
                 + "\2\0\0\0\0\0\2"
                 + "\2\0\1\0\1\0\2"
                 + "\2\0\0\0\0\0\2"
                 + "\2\0\1\0\1\0\2"
                 + "\2\0\0\0\0\0\2"
                 + "\2\2\2\2\2\2\2";

        // The display is bound to this MIDlet. The canvas gets a back reference because all state
        // lives in these fields.
        display = Display.getDisplay(this);
        canvas  = new GameCanvas(this);

        // ── Load images ───────────────────────────────────────────────────────
        try
        {
            // All loads share one try block, so the first resource that fails to load leaves its
            // slot and every later slot in this block empty.
            images[0] = Image.createImage("/awalk.png");
            images[1] = Image.createImage("/back2.png");
            images[9] = Image.createImage("/torch.png");
            images[10]= Image.createImage("/wall17.png");
            images[12]= Image.createImage("/floor8.png");
            images[13]= Image.createImage("/sphere.png");
            images[14]= Image.createImage("/tools5.png");
            images[15]= Image.createImage("/potion.png");
            images[16]= Image.createImage("/tools3.png");
            images[17]= Image.createImage("/key.png");
            images[18]= Image.createImage("/skull.png");
            images[19]= Image.createImage("/fall.png");
            images[8] = Image.createImage("/hole.png");
            images[4] = Image.createImage("/title.png");
            images[5] = Image.createImage("/text.png");
            images[6] = Image.createImage("/lanc.png");
            images[7] = Image.createImage("/opt_nor.png");
            // Slots 33 and 34 hold the splash logos only until the title screen is left;
            // handleMenuKey then loads other images into them.
            images[33]= Image.createImage("/mg_logo.png");
            images[34]= Image.createImage("/dblogo.png");
        }
        catch (Exception e) { System.out.println("" + e.getMessage()); }

        // ── Load sounds ───────────────────────────────────────────────────────
        try
        {
            InputStream is;
            is = getClass().getResourceAsStream("/pick_up_item.mid");
            sounds[4] = Manager.createPlayer(is, "audio/midi");
            sounds[4].realize();

            is = getClass().getResourceAsStream("/hit.mid");
            sounds[2] = Manager.createPlayer(is, "audio/midi");
            sounds[2].realize();

            is = getClass().getResourceAsStream("/level_end.mid");
            sounds[3] = Manager.createPlayer(is, "audio/midi");
            sounds[3].realize();

            is = getClass().getResourceAsStream("/failed.mid");
            sounds[1] = Manager.createPlayer(is, "audio/midi");
            sounds[1].realize();

            is = getClass().getResourceAsStream("/enemy_dies.mid");
            sounds[0] = Manager.createPlayer(is, "audio/midi");
            sounds[0].realize();
        }
        catch (IOException e) { }
        catch (MediaException e) { }

        // ── Screen geometry ───────────────────────────────────────────────────
        screenWidth  = 176;
        // All layout uses these fixed sizes, not the canvas's reported size; centerX is the column
        // at which the player sprite is centred.
        centerX      = screenWidth / 2;
        screenHeight = 203;
        System.out.println(screenHeight + "" + screenWidth);

        // ── Initial player/camera state ───────────────────────────────────────
        playerX   = 180;
        playerY   = 210;
        tileX     =   3;
        tileY     =   3;
        facing    =   0;
        screenOffX=   0;
        screenOffY=  30;

        hasContinue = 0;

        // Fills frameDx, frameDy and frameCounts before the loop thread exists, so no paint sees
        // empty view tables.
        unpackViewCells();
        // On a first launch this leaves level at 1, which turns Continue off just below.
        loadProgress();

        // Show "Continue" only if a saved game exists beyond level 1
        if (level == 1) hasContinue = 0;
        else            hasContinue = 1;

        // Must come before the loop starts, because updateMenuAnimation calls cos() on its first
        // tick.
        buildTrigTable();

        display.setCurrent(canvas);
        gameLoop = new GameLoop(this);
        // The thread loops forever from here on, updating and repainting every frameDelay
        // milliseconds.
        gameLoop.start();

        lastFrameMillis = System.currentTimeMillis();
        // State 1 with menuState -4 makes the first paint show the first splash.
        gameState = 1;
    }

    // ── MIDlet lifecycle ──────────────────────────────────────────────────────
    protected void startApp() { }

    /**
     * In state 4 the loop stops calling updateGame and animates the pause menu instead; the cursor
     * keeps its last value.
     */
    protected void pauseApp()
    {
        if (gameState == 3) gameState = 4;
    }

    /**
     * Saves the current level before the MIDlet ends, so the next launch offers Continue from it
     * when it is above 1. The Quit menu item also comes here.
     */
    protected void destroyApp(boolean unconditional)
    {
        paused = true;
        saveProgress();
        display.setCurrent(null);
        notifyDestroyed();
    }

    // ── Persistence ───────────────────────────────────────────────────────────
    public void loadProgress()
    {
        // Opens the store without creating it. A first launch throws RecordStoreNotFoundException,
        // which is only printed, and level keeps its default.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(saveName, false);
            try
            {
                // Record id 1 is the one saveProgress writes. It holds a single big-endian int
                // from writeInt.
                byte[] data = rs.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                level = dis.readInt();
            }
            catch (IOException ioe) { System.out.println(ioe); }
        }
        catch (RecordStoreNotFoundException rsnfe) { System.out.println(rsnfe); }
        catch (RecordStoreException rse)           { System.out.println(rse); }
        finally
        {
            // The finally block closes the store on every path after a successful open; close
            // errors are only printed.
            try { if (rs != null) rs.closeRecordStore(); }
            catch (RecordStoreException rse) { System.out.println(rse); }
        }
    }

    /**
     * Stores the level as a 4-byte record, creating the store on first use.
     */
    public void saveProgress()
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(saveName, true);
            // In a new store the first addRecord gets id 1. That is why later saves overwrite
            // record 1 with setRecord, and loadProgress reads record 1.
            int numRecords = rs.getNumRecords();
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream     dos  = new DataOutputStream(baos);
                dos.writeInt(level);
                byte[] data = baos.toByteArray();
                if (numRecords == 0) rs.addRecord(data, 0, data.length);
                else                 rs.setRecord(1, data, 0, data.length);
            }
            catch (IOException ioe) { System.out.println("IOException: " + ioe); }
        }
        catch (RecordStoreFullException rsfe)      { System.out.println(rsfe); }
        catch (RecordStoreNotFoundException rsnfe)  { System.out.println(rsnfe); }
        catch (RecordStoreException rse)            { System.out.println(rse); }
        finally
        {
            try { if (rs != null) rs.closeRecordStore(); }
            catch (RecordStoreException rse) { System.out.println(rse); }
        }
    }

    // ── CommandListener interface ─────────────────────────────────────────────
    public void commandAction(Command c, Displayable s) { }

    // ── View cell decoding ────────────────────────────────────────────────────
    // Each group of 4 chars packs a cell's grid offset and its screen position;
    // one string per facing direction.
    public void unpackViewCells()
    {
        // One string per facing, 25 in total, each a run of 4-character groups. Changing any
        // character moves both a cell's grid step and its screen point.
        String[] packedCells = {
            ":K\017\024<J-\026>JK\030@Ki\031CK\206\033EJ\244\035;I\014(=H**?HH,@If-BI\204/DH\2421:F\012<<F(>?GE?AGcACF\201CEF\237E<D%R>ECS@EaUBD\177WDD\235Y=B\042f?C@gAC^iCB|kDB\232m<@ z>A>{@A\134}C@y\177EA\227\200=?\035\215>?;\217@>Y\221B>w\223D?\225\224==\032\241?=8\243A<V\245C<t\247E=\222\250<;\030\265>;6\267@:T\271B:r\273E;\217\274=9\025\311",
            "<KT\0239I\021\030?Kp\032;I-\037AK\214!<IJ&CJ\250(9G\007+>Hf-;G#2AH\2024=F?9CH\236;>F\134@:D\031E@FxG=D5LBG\224M?DQS:B\017X@EnY<B+_BE\212`?CGeDE\246g;A\004jACcl<A!qCC\177s>A=xDB\234zAAY\177=?\026\204C@u\206>>3\213E@\221\215@>O\222=<\014\227B>k\231?<(\236E?\207\237A<D\245G?\243\246B=a\253?:\036\261D=}\262A;:\267G=\231\271C;V\276>9\024\303D;s\305@90\312",
            ">M\246\0226F\020\026=K|\027;IR\0348G)!>J\225#<Hk(;FA-9D\0272>I\2043<GZ8:E0=AH\234?9B\006B?FrD<DII:C\037M@G\213O?EaT=B7YCF\243[:@\016^@Ez_>CPd=A&iCD\222kABhp>@?uDE\253v<>\025zCC\201{AAW\200??-\205DB\232\207<=\004\212B@p\214A>F\221?<\034\226EA\210\227B?_\234@=5\241F@\241\243?:\013\246E>w\250C=M\254@;$\261F?\220\263D<f\270C:<\275I>\250\277A8\022\302F=\177\303D;U\310",
            ";K\220\0226D%\0328GO\034;Hy\037=K\243!6B\016'8E8);Fb,=I\214.8C!6;DK9=Gu;>H\240>8@\012C;C4E=D^H>G\211J;A\035R=BGU>ErW@F\234Z;?\006_=@0b>C[d@D\205g=?\031n>@Dq@CnsCD\230v==\002{>>-~AAW\200CB\201\203DE\254\205><\026\213A?@\215C@j\220DC\225\222A<)\232C?S\234D@~\237FC\250\241A:\022\247C=<\251D>g\254FA\221\256C;%\266D<P\271F?z\273I@\244\276C8\016\303D;9\305F<c\310I?\215\312",
            "5@\014\0237DO\0249I\222\0257C4\0349Fw\0366@\031%8E\134&:I\237'8BA/:F\20408@&7:Ei8<I\25499?\012?;BMA=F\220B;A2I=EuJ;>\027R=BZS?G\235T<A?[>E\202\134<>$d>Bge@G\252f<=\011l>ALm@D\217o?>0vACsw?=\025~A@X\200CD\233\201A>=\210CC\200\211@=\042\220B@e\222DD\250\223@:\007\231B?J\232DC\215\233B</\243D@r\244C:\023\253E?V\254GC\231\255E<;\265G@~\266E; \275G?c\276IB\246\300D8\005\306F<H\307HA\213\310",
            "7E{\0246B^\0307A@\0336>#\0379F\236%8E\201(8Cc+9@E/8?(29<\0126;G\2438:D\206<;Ch?:@KC;?-F:<\020J=F\250L<E\213O=BmS<APV=>2Z<=\025]?E\220c>Bsg?AUj?>7n><\032qAD\225w@CxzA@Z~@?=\201A<\037\205BD\233\213CB}\216CA_\221B>B\225C=$\230DE\240\236EB\202\242DAe\245E>G\251D=*\254E:\014\260FD\245\262GC\207\265F@j\271G?L\274F</\300G;\021\303ID\252\306HC\215\311",
            "6;\017\0246<-\0266>K\0306Ai\0317C\206\0337D\244\0359;\014(9<**9>H,8Af-8C\204/8D\2421::\012<:<(>;?E?;AcA;B\201C;D\237E<<%R<?CS<AaU<B\177W<D\235Y?<\042f??@g?A^i?B|k>D\232m@< z@?>{@A\134}ABy\177AE\227\200C=\035\215B?;\217B@Y\221BBw\223BE\225\224E=\032\241E?8\243E@V\245EBt\247EE\222\250F=\030\265F?6\267F@T\271FBr\273GE\217\274I=\025\311",
            "6=T\02399\021\0307?p\0329;-\0377A\214!8=J&7B\250(;9\007+8>f-;;#29@\2024;<?99B\236;:>\134@<:\031E:@xG=<5L:C\224M=>QS>:\017X<AnY><+_<C\212`??Ge<E\246gA;\004j?Acl@=!q?C\177s@?=x>D\234zAAY\177C=\026\204ABu\206B>3\213AD\221\215B@O\222E<\014\227BBk\231E>(\236CE\207\237E@D\245CG\243\246DCa\253G>\036\261DE}\262GA:\267EG\231\271GCV\276H?\024\303FEs\305HA0\312",
            "4?\246\022:6\020\0267=|\0279;R\034:9)!6>\225#8<k(;:A-=8\02728?\2043:=Z8<;0=9@\234??8\006B;>rD<<II>;\037M:A\213O=?aT?<7Y;B\243[@:\016^<Az_>?PdA=&i=B\222k?@hp@>?u<E\253vB<\025z?C\201{AAW\200C?-\205>D\232\207D=\004\212@Bp\214C@F\221E>\034\226AE\210\227BC_\234DA5\241@F\241\243G>\013\246CDw\250ECM\254FA$\261BG\220\263DDf\270GB<\275CH\250\277I@\022\302DG\177\303FEU\310",
            "7;\220\022<6%\032:9O\0349:y\0377=\243!>6\016'<98);:b,9=\214.>9!6=:K9;=u;8>\240>@8\012C?;4E=<^H:?\211JA;\035R?<GU<?rW:@\234ZC;\006_A<0b>?[d<@\205gC=\031n@>Dq>Ans=B\230vE=\002{B>-~AAW\200?B\201\203<E\254\205D>\026\213CA@\215ABj\220>E\225\222E@)\232CCS\234@D~\237>G\250\241G@\022\247EC<\251BDg\254@G\221\256GC%\266DDP\271BGz\273AH\244\276IB\016\303FE9\305DFc\310CI\215\312",
            "A4\014\023=6O\02499\222\025?74\034;8w\036@6\031%<9\134&8;\237'>8A/::\2040@8&7<;i88=\2549C9\012??:MA;<\220BA;2I==uJC:\027R?<ZS;?\235T@=?[<?\202\134B<$d>>ge:A\252fD=\011l@?Lm<@\217oC>0v?AswE?\025~A@X\200=B\233\201C@=\210?C\200\211DA\042\220@Be\222<D\250\223F@\007\231BCJ\232>E\215\233DB/\243@Dr\244GB\023\253CEV\254?G\231\255ED;\265AF~\266GE \275CGc\276?H\246\300HD\005\306DFH\307@I\213\310",
            "=7{\024>6^\030A7@\033B6#\037;8\236%<9\201(>9c+A8E/B9(2E8\0126;;\2438<:\206<?;h?@:KCC;-FD:\020J;<\250L<=\213O?<mS@=PVC<2ZD=\025]=?\220c>>sgA?UjC>7nD>\032q=@\225w>AxzA@Z~BA=\201E@\037\205<B\233\213?B}\216AC_\221BBB\225EC$\230<E\240\236?D\202\242@Ee\245CDG\251DE*\254GD\014\260<F\245\262?G\207\265@Fj\271CGL\274DF/\300GG\021\303=H\252\306>I\215\311",
            "F7\017\024D6-\026B6K\030@7i\031?7\206\033=6\244\035G9\014(E8**C8H,@9f->9\204/<8\2421F:\012<D:(>C;E?A;cA?:\201C=:\237ED<%RB=CS@=aU><\177W<<\235YE>\042fC?@gA?^i?>|k<>\232mD@ zBA>{@A\134}?@y\177=A\227\200EC\035\215BC;\217@BY\221>Bw\223<C\225\224EE\032\241CE8\243ADV\245?Dt\247=E\222\250DG\030\265BG6\267@FT\271>Fr\273=G\217\274EI\025\311",
            "D7T\023I9\021\030C7p\032G9-\037A7\214!D9J&?6\250(I;\007+B8f-G;#2A8\2024E:?9?8\236;B:\134@F<\031E@:xGE<5L>;\224MC<QSF>\017X@=nYD>+_>=\212`C?Ge<=\246gGA\004jA?clDA!q??\177sBA=x<>\234zAAY\177EC\026\204?@u\206BB3\213=@\221\215@BO\222ED\014\227>Bk\231CD(\236=C\207\237ADD\245;C\243\246>Ea\253CF\036\261<E}\262AG:\267;E\231\271?GV\276BI\024\303<Gs\305@I0\312",
            "B5\246\022J:\020\026E7|\027G9R\034H;)!B6\225#D8k(G:A-I<\0272B9\2043D;Z8F=0=A8\234?I>\006BC:rDD<IIF?\037M@;\213OC=aTE>7Y?:\243[F@\016^@=z_B?PdEA&i?<\222kA>hpB@?u<=\253vDB\025z??\201{AAW\200CC-\205<>\232\207DE\004\212>@p\214ABF\221CD\034\226=A\210\227>C_\234@E5\241:@\241\243CF\013\246=Bw\250?EM\254@G$\261:C\220\263<Df\270?F<\2759B\250\277AH\022\302:E\177\303<GU\310",
            "G7\220\022J<%\032H;O\034G8y\037E7\243!J>\016'H=8)G:b,E9\214.H?!6G<K9E;u;B8\240>H@\012CG?4EE<^HB;\211JGA\035RE>GUB=rW@:\234ZGC\006_E@0bB?[d@<\205gEC\031nB@Dq@?ns?<\230vEE\002{BB-~AAW\200?>\201\203<=\254\205BD\026\213AC@\215?@j\220<?\225\222AD)\232?CS\234<@~\237:?\250\241AF\022\247?E<\251<Bg\254:A\221\256?G%\266<DP\271:Cz\2739@\244\276?H\016\303<G9\305:Dc\3109C\215\312",
            "M@\014\023K<O\024I9\222\025K?4\034I:w\036J@\031%H=\134&F9\237'H>A/F:\2040H@&7F=i8D9\2549IC\012?G>MAE:\220BGA2IE=uJGB\027RE>ZSC;\235TDA?[B=\202\134DB$dB>ge@;\252fDE\011lBALm@<\217oCB0vA?swCE\025~A@X\200?<\233\201AB=\210??\200\211@E\042\220>@e\222<<\250\223@F\007\231>CJ\232<?\215\233>D/\243<@r\244?F\023\253=CV\254;?\231\255=D;\265;@~\266=G \275;Cc\2769>\246\300<H\005\306:DH\3078A\213\310",
            "K={\024J>^\030KA@\033JB#\037I:\236%H=\201(H?c+I@E/HC(2ID\0126G;\2438F<\206<G?h?F@KCGC-FFD\020JE:\250LD=\213OE>mSDAPVEB2ZDE\025]C=\220cB>sgCAUjCB7nBD\032qA<\225w@?xzA@Z~@C=\201AD\037\205><\233\213?>}\216?A_\221>BB\225?E$\230<=\240\236=>\202\242<Ae\245=BG\251<E*\254=F\014\260:<\245\262;?\207\265:@j\271;CL\274:D/\300;G\021\3039<\252\3068?\215\311",
            "JG\017\024JD-\026JBK\030JAi\031K?\206\033K<\244\035IG\014(ID**IBH,HAf-H?\204/H<\2421FF\012<FD(>GCE?GAcAG>\201CG<\237EDD%RDCCSDAaUD>\177WD<\235YCD\042fCC@gCA^iC>|kB<\232m@D z@C>{@A\134}A>y\177A=\227\200?E\035\215>C;\217>@Y\221>>w\223>=\225\224=E\032\241=C8\243=@V\245=>t\247==\222\250:E\030\265:C6\267:@T\271:>r\273;=\217\2749E\025\311",
            "JET\023II\021\030KCp\032IG-\037KA\214!HEJ&K>\250(GI\007+HBf-GG#2I@\2024GD?9I>\236;FB\134@DF\031EF@xGED5LF?\224MEBQSBF\017XDAnYBD+_D?\212`CCGeD=\246gAG\004jCAcl@E!qC?\177s@C=xB<\234zAAY\177?E\026\204A>u\206>B3\213A<\221\215>@O\222=D\014\227>>k\231=B(\236?=\207\237=@D\245?;\243\246<?a\253;B\036\261<=}\262;A:\267=;\231\271;?V\2768C\024\303:=s\3058A0\312",
            "LC\246\022FJ\020\026KE|\027IGR\034FI)!JB\225#HDk(GFA-EH\0272HC\2043FEZ8DG0=I@\234?CH\006BGBrDDDIIBG\037MFA\213OECaTCD7YG>\243[@F\016^DAz_BCPdAE&iE>\222kC@hp@B?uD=\253v>D\025zC?\201{AAW\200?C-\205B<\232\207<E\004\212@>p\214?@F\221=B\034\226A=\210\227>?_\234<A5\241@:\241\243;B\013\246?<w\250=?M\254:A$\261>;\220\263<<f\270;><\275?8\250\2779@\022\302<;\177\303:=U\310",
            "KG\220\022DJ%\032FIO\034IFy\037KE\243!BJ\016'DI8)GFb,IE\214.BI!6EFK9GEu;HB\240>@H\012CCG4EED^HFC\211JAG\035RCDGUDCrWF@\234Z?G\006_AD0bBC[dD@\205g?E\031n@BDqBAnsE>\230v=E\002{>B-~AAW\200C>\201\203D=\254\205<B\026\213?A@\215A>j\220B=\225\222=@)\232??S\234@<~\237B;\250\241;@\022\247=?<\251><g\254@;\221\256;?%\266<<P\271>;z\273A8\244\2769>\016\303:=9\305<:c\310?9\215\312",
            "AL\014\023EJO\024II\222\025CK4\034GHw\036@J\031%DI\134&HG\237'BHA/FF\2040@H&7DGi8HE\2549?I\012?CFMAGD\220BAG2IEEuJ?F\027RCDZSGC\235T@E?[DC\202\134>D$dBBgeFA\252f<E\011l@CLmD@\217o?B0vCAsw=C\025~A@X\200E>\233\201?@=\210C?\200\211<A\042\220@>e\222D<\250\223:@\007\231>?J\232B=\215\233<>/\243@<r\244;>\023\253?=V\254C;\231\255=<;\265A:~\266;= \275?;c\276C8\246\3008<\005\306<:H\307@9\213\310",
            "EK{\024BJ^\030AK@\033>J#\037GH\236%DI\201(BIc+AHE/>I(2=H\0126GG\2438DF\206<CGh?@FKC?G-F<F\020JGD\250LDE\213OCDmS@EPV?D2Z<E\025]EC\220cBBsgACUj?B7n<B\032qE@\225wBAxzA@Z~>A=\201=@\037\205D>\233\213C>}\216A?_\221>>B\225=?$\230D=\240\236C<\202\242@=e\245?<G\251<=*\254;<\014\260D:\245\262C;\207\265@:j\271?;L\274<:/\300;;\021\303E8\252\306B9\215\311",
            ":K\017\024<J-\026>JK\030@Ki\031CK\206\033EJ\244\035;I\014(=H**?HH,@If-BI\204/DH\2421:F\012<<F(>?GE?AGcACF\201CEF\237E<D%R>ECS@EaUBD\177WDD\235Y=B\042f?C@gAC^iCB|kDB\232m<@ z>A>{@A\134}C@y\177EA\227\200=?\035\215>?;\217@>Y\221B>w\223D?\225\224==\032\241?=8\243A<V\245C<t\247E=\222\250<;\030\265>;6\267@:T\271B:r\273E;\217\274=9\025\311"
        };

        // Facing i fills row i of both tables; a string's length divided by 4 gives its cell
        // count.
        for (int facingIndex = 0; facingIndex < packedCells.length; facingIndex++)
        {
            int mi = 0;
            for (int pos = 0; pos < packedCells[facingIndex].length(); pos += 4)
            {
                char c0 = packedCells[facingIndex].charAt(pos);
                char c1 = packedCells[facingIndex].charAt(pos + 1);
                char c2 = packedCells[facingIndex].charAt(pos + 2);
                char c3 = packedCells[facingIndex].charAt(pos + 3);
                // The low bit of the first two characters carries the low bit of the screen point,
                // and their upper bits carry the grid step. For example, char codes 65, 66, 100,
                // 150 give grid step (0, 1) and screen point (73, 236).
                int offsetX = c2 * 2 + c0 % 2 - 128;    // screen X
                int offsetY = c3 * 2 + c1 % 2 - 64;     // screen Y
                int stepX   = c0 / 2 - 32;               // grid offset X
                int stepY   = c1 / 2 - 32;               // grid offset Y
                // Despite their names, frameDx receives the grid steps and frameDy the screen
                // coordinates, both as pairs at pos / 2 and pos / 2 + 1, so pos 4 fills entries 2
                // and 3.
                frameDx[facingIndex][pos / 2]     = (byte) stepX;
                frameDx[facingIndex][pos / 2 + 1] = (byte) stepY;
                frameDy[facingIndex][pos / 2]     = offsetX;
                frameDy[facingIndex][pos / 2 + 1] = offsetY;
                mi++;
            }
            // Two entries per cell. This is the bound every drawing loop uses as it steps di by 2.
            frameCounts[facingIndex] = (byte)(mi * 2);
        }
    }

    // ── Sound ─────────────────────────────────────────────────────────────────
    public void playSound(int index)
    {
        // With sound off, nothing is touched and soundTimer keeps its value.
        if (soundOn == 0) return;
        // Release all other sounds
        try
        {
            for (int j = 0; j < 5; j++)
            {
                // Every other player whose state is not REALIZED is deallocated before the new one
                // starts. The requested player is skipped, so replaying the same clip doesn't
                // release it first.
                if (sounds[j].getState() != Player.REALIZED && j != index) sounds[j].deallocate();
            }
        }
        catch (Exception e) { }
        // Setting soundTimer to 1 starts the frame count after which updateGame calls stopSounds;
        // any failure leaves the clip silent.
        try { sounds[index].start(); soundTimer = 1; }
        catch (Exception e) { }
    }

    public void stopSounds()
    {
        // Resetting the counter keeps it idle until the next playSound.
        soundTimer = 0;
        try
        {
            for (int i = 0; i < 5; i++)
            {
                // Only players that got past REALIZED are released, so every clip can be started
                // again later.
                if (sounds[i].getState() != Player.REALIZED) sounds[i].deallocate();
            }
        }
        catch (Exception e) { }
    }

    // ── Trig table ────────────────────────────────────────────────────────────
    public void buildTrigTable()
    {
        // Sine of 0..90 degrees times 4096, in 91 entries: 4096 stands for 1.0, and 2048 at 30
        // degrees for 0.5.
        int[] quarterSin = {
               0,   71,  143,  214,  286,  357,  428,  499,  570,  641,
             711,  782,  852,  921,  991, 1060, 1129, 1198, 1266, 1334,
            1401, 1468, 1534, 1600, 1666, 1731, 1796, 1860, 1923, 1986,
            2048, 2110, 2171, 2231, 2290, 2349, 2408, 2465, 2522, 2578,
            2633, 2687, 2741, 2793, 2845, 2896, 2946, 2996, 3044, 3091,
            3138, 3183, 3228, 3271, 3314, 3355, 3396, 3435, 3474, 3511,
            3547, 3582, 3617, 3650, 3681, 3712, 3742, 3770, 3798, 3824,
            3849, 3873, 3896, 3917, 3937, 3956, 3974, 3991, 4006, 4021,
            4034, 4046, 4056, 4065, 4074, 4080, 4086, 4090, 4094, 4095,
            4096
        };
        // 361 entries, so index 360 is valid. The loop never writes it, leaving Java's default 0,
        // which is also the sine of 360 degrees.
        sinTable = new int[361];
        // Mirror the quarter table into all four quadrants
        for (int i = 0; i < 90; i++)
        {
            // Worked example for i = 30: index 30 gets 2048, index 120 gets quarterSin[60] = 3547,
            // index 210 gets -2048 and index 300 gets -3547.
            sinTable[i]       =  quarterSin[i];           // quadrant 1
            sinTable[90 + i]  =  quarterSin[90 - i];      // quadrant 2
            sinTable[180 + i] = -quarterSin[i];           // quadrant 3
            sinTable[270 + i] = -quarterSin[90 - i];      // quadrant 4
        }
    }

    // Table lookup at deg, wrapped into range
    public int cos(int deg)
    {
        // Returns sinTable[deg], the scaled sine, so cos(30) gives 2048 and cos(90) gives 4096. It
        // wraps only once, so deg must lie between -360 and 720.
        if (deg < 0)    deg += 360;
        if (deg > 360)  deg -= 360;
        return sinTable[deg];
    }

    // Table lookup at 90 - deg, wrapped into range
    public int sin(int deg)
    {
        // Reads index 90 - deg modulo 360, which is the scaled cosine. For example, sin(0) reads
        // sinTable[90] = 4096, and sin(180) becomes -180 and reads index 270 = -4096.
        if (deg < 0)    deg += 360;
        if (deg > 360)  deg -= 360;
        // Without this second wrap, any angle above 90 would give a negative index.
        if (deg > 90)   deg -= 360;
        return sinTable[90 - deg];
    }

    // ── Level loading ─────────────────────────────────────────────────────────
    public void loadLevel()
    {
        // Collects garbage before and after the rebuild, so the free-heap reading taken afterwards
        // reflects the new level.
        System.gc();
        // Start player at level-entrance tile
        playerX    = 204;
        playerY    = 138;
        tileX      = playerX / 60;
        tileY      = playerY / 60;
        offsetInTileX = 24;      // sub-tile position (0-59)
        offsetInTileY = 18;
        screenOffX = offsetInTileX - 30;
        screenOffY = 30 - offsetInTileY;
        // Facing 23 is 345 degrees.
        facing     = 23;
        viewScale  = 15;

        enemyCount = 0;

        // Rebuilds columns 0–22 from the level string. The next loop sets columns 23–24, and
        // columns 25–26 are left untouched.
        for (int col = 0; col < 23; col++)
        {
            for (int row = 0; row < 16; row++)
            {
                tileMap[col][row] = 0;
                // Border walls
                if (row < 2 || col < 2 || row > 13)
                {
                    tileMap[col][row] = 2;
                }
                else
                {
                    // Cell (col, row) reads character (row-2)*22 + (col-2). For col 5, row 4 that
                    // is 2*22 + 3 = 47, so each string is read as 12 rows of 22 codes.
                    char tileChar = levelData[level].charAt((row - 2) * 22 + (col - 2));
                    // Codes 24–39 are enemy markers. The cell becomes floor and the type is code -
                    // 23, so code 24 spawns type 1 and code 33 spawns type 10.
                    if (tileChar >= 24 && tileChar <= 39)   // enemy marker range
                    {
                        // Spawn enemy
                        tileMap[col][row] = 0;
                        // The spawn point is 20 px into the tile horizontally and at its vertical
                        // centre.
                        enemyX[enemyCount] = col * 60 + 20;
                        enemyY[enemyCount] = row * 60 + 30;
                        enemyType[enemyCount] = (byte)(tileChar - 23);

                        // Types 2 and 4 patrol back and forth; the rest start active
                        if (enemyType[enemyCount] == 2 || enemyType[enemyCount] == 4)
                            enemyDir[enemyCount] = -4;
                        else
                            enemyDir[enemyCount] = 1;

                        // Assign HP
                        if (enemyType[enemyCount] == 1) enemyHp[enemyCount] = 1;
                        else                            enemyHp[enemyCount] = 3;
                        // HP is set in layers: type 1 gets 1 and the others 3; from level 3 on
                        // every type except 6 becomes 2; a level-6 type 10 then gets 5, and a
                        // level-1 type 3 gets 2. For example, type 1 on level 4 ends with 2, while
                        // type 6 on level 4 keeps 3.
                        if (level > 2 && enemyType[enemyCount] != 6) enemyHp[enemyCount] = 2;
                        if (level == 6 && enemyType[enemyCount] == 10)  enemyHp[enemyCount] = 5;
                        if (level == 1 && enemyType[enemyCount] == 3)   enemyHp[enemyCount] = 2;
                        // Clears any stun left in this slot from an earlier level.
                        stunTimer[enemyCount] = 0;

                        // Type 10 gets a type-11 companion in the next slot
                        if (enemyType[enemyCount] == 10)
                        {
                            // The companion takes the next slot and starts inactive, with enemyDir
                            // 0. updateEnemies launches it at index + 1, so the two slots must
                            // stay adjacent.
                            enemyCount++;
                            enemyType[enemyCount] = 11;
                            enemyDir[enemyCount]  = 0;
                            enemyHp[enemyCount]   = 1;
                            enemyX[enemyCount]    = col * 60 + 30;
                            enemyY[enemyCount]    = row * 60 + 30;
                            enemyCount++;
                        }
                        else
                        {
                            enemyCount++;
                        }
                    }
                    else
                    {
                        // Every other code is stored as a tile code as it is.
                        tileMap[col][row] = (byte) tileChar;
                    }
                }
            }
        }

        // Exit area on columns 23-24
        for (int row2 = 0; row2 < 16; row2++)
        {
            // Two exit columns of code 40 to the right of the level; standing on one ends the
            // level.
            tileMap[23][row2] = 40;
            tileMap[24][row2] = 40;
        }

        System.gc();
        memoryAtLevelStart = Runtime.getRuntime().freeMemory();
        moveHeld = 0;
        // From now on the main menu offers Continue, which reloads this level.
        if (hasContinue == 0) hasContinue = 1;
        paused = false;

        // Story intro
        storyIndex  = 0;
        storyActive = 0;
        storyTimer  = 0;
        // Level 1 opens with the intro texts 0–9, and level 4 with text 11.
        if (level == 1) { storyActive = 1; storyIndex = 0; }
        if (level == 4) { storyActive = 1; storyIndex = 11; }

        animFrame      = 0;
        frameCount     = 0;
        walkPhase      = 0;
        lastEnemyType  = 0;
        endTimer       = 0;
        // Full health is 41, the potion cap, and fills the HUD bar.
        health         = 41;
        pickupMargin   = 3;
        hasKey         = 0;
        attackMode     = 0;
        invulnTimer    = 0;
        fallTimer      = 0;
        knockbackTimer = 0;
        endMode        = 0;
        // Switched last, so the loop thread enters updateGame only once the grid and every field
        // above are ready.
        gameState      = 3;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // GameLoop: update and repaint thread
    // ─────────────────────────────────────────────────────────────────────────
    static class GameLoop extends Thread
    {
        /**
         * All state lives in the MIDlet, so this thread and the canvas's event handlers read and
         * write the same fields.
         */
        private final TeltaLor_2 game;

        public GameLoop(TeltaLor_2 outer) { this.game = outer; }

        // ── Enemy AI update ───────────────────────────────────────────────────
        void updateEnemies()
        {
            // Clear occupancy grid and advance animated tiles
            for (int col = 0; col < 24; col++)
            {
                for (int row = 0; row < 16; row++)
                {
                    // Cleared here and refilled below by the enemies that act this frame;
                    // paintGame consumes what remains.
                    game.occupancy[col][row] = 0;
                    // Codes above 59 are floors collapsing one step per frame. From 60, a tile
                    // reaches 90 after 30 frames and is turned into hole code 1.
                    if (game.tileMap[col][row] > 59) game.tileMap[col][row]++;
                    if (game.tileMap[col][row] == 90) game.tileMap[col][row] = 1;
                }
            }

            for (int ei = 0; ei < game.enemyCount; ei++)
            {
                switch (game.enemyType[ei])
                {
                    // Chasing enemies (types 1, 3, 6, 10, 11)
                    case 1: case 3: case 6: case 10: case 11:
                    {
                        // Chasers act only when enemyDir is 1 and they lie within a 200-pixel
                        // square around the player. Otherwise they neither move nor enter
                        // occupancy, so they are not drawn.
                        if (game.enemyDir[ei] == 1
                            && (game.enemyX[ei] - game.playerX) < 200
                            && (game.enemyX[ei] - game.playerX) > -200
                            && (game.enemyY[ei] - game.playerY) < 200
                            && (game.enemyY[ei] - game.playerY) > -200)
                        {
                            int speed;
                            // Speed is per axis, in units of 4 px. A stunned chaser uses -3 and so
                            // retreats 12 px per axis while its stun counts down.
                            if (game.stunTimer[ei] > 0) { speed = -3; game.stunTimer[ei]--; }
                            else                        { speed = 1; }

                            // Recorded for the level-6 story trigger at the end of this method.
                            game.lastEnemyType = game.enemyType[ei];

                            if (game.enemyType[ei] == 10)
                            {
                                // Every 30 frames, when cycleTimer is 0, the type-10 enemy
                                // relaunches the companion in the next slot from its own position.
                                if (game.cycleTimer == 0)
                                {
                                    game.enemyDir[ei + 1] = 1;
                                    game.enemyX[ei + 1]   = game.enemyX[ei];
                                    game.enemyY[ei + 1]   = game.enemyY[ei];
                                }
                                // random.nextInt() % 3 lies between -2 and 2, so type 10 jitters
                                // between retreating and closing by up to 8 px per axis.
                                speed = game.random.nextInt() % 3;
                            }

                            if (game.enemyType[ei] == 11)
                            {
                                // Type 11 remembers its position before moving
                                game.enemyLastDx[ei] = game.enemyX[ei];
                                game.enemyLastDy[ei] = game.enemyY[ei];
                                // Type 11 flies at 8 px per axis and ignores stun and the player's
                                // flash.
                                speed = 2;
                            }
                            else if (game.stunTimer[ei] == 0 && game.invulnTimer > 1)
                            {
                                speed = -2;   // back off while the player flashes
                            }

                            // Move toward player – X first, then Y
                            if (game.enemyX[ei] > game.playerX + 5
                                && isWalkable((game.enemyX[ei] - (speed << 2)) / 60,
                                              game.enemyY[ei] / 60, 0) == 1)
                                game.enemyX[ei] -= speed << 2;

                            // Each axis moves only if the player is more than 5 px away on that
                            // axis and the target tile is walkable in enemy mode 0, so doors stay
                            // shut. X moves first and the Y tests use the new X. A negative speed
                            // turns the same tests into a retreat.
                            if (game.enemyX[ei] < game.playerX - 5
                                && isWalkable((game.enemyX[ei] + (speed << 2)) / 60,
                                              game.enemyY[ei] / 60, 0) == 1)
                                game.enemyX[ei] += speed << 2;

                            // Y follows the same rule as X.
                            if (game.enemyY[ei] > game.playerY + 5
                                && isWalkable(game.enemyX[ei] / 60,
                                              (game.enemyY[ei] - (speed << 2)) / 60, 0) == 1)
                                game.enemyY[ei] -= speed << 2;

                            if (game.enemyY[ei] < game.playerY - 5
                                && isWalkable(game.enemyX[ei] / 60,
                                              (game.enemyY[ei] + (speed << 2)) / 60, 0) == 1)
                                game.enemyY[ei] += speed << 2;

                            // Type 11 deactivates once it could not move
                            if (game.enemyType[ei] == 11
                                && game.enemyX[ei] == game.enemyLastDx[ei]
                                && game.enemyY[ei] == game.enemyLastDy[ei])
                                game.enemyDir[ei] = 0;

                            // Register occupancy in grid
                            game.occupancy[game.enemyX[ei] / 60][game.enemyY[ei] / 60] =
                                (game.occupancy[game.enemyX[ei] / 60][game.enemyY[ei] / 60] << 4) + (ei + 1);

                            // Taken after moving; these offsets feed both the hit test below and
                            // the screen projection in paintGame.
                            game.enemyLastDx[ei] = game.enemyX[ei] - game.playerX;
                            game.enemyLastDy[ei] = game.enemyY[ei] - game.playerY;

                            // Within attack range?
                            if (Math.abs(game.enemyLastDx[ei]) < 24
                                && Math.abs(game.enemyLastDy[ei]) < 30
                                && game.stunTimer[ei] == 0)
                            {
                                // A swing (attackMode 1) turns contact into a hit on any chaser
                                // except type 11, which can't be hit.
                                if (game.attackMode == 1 && game.enemyType[ei] != 11)
                                {
                                    // Player sword hit
                                    game.enemyHp[ei]--;
                                    // A stun of 3 also blocks further hits and contact damage for
                                    // three frames, so a two-frame swing costs at most 1 HP.
                                    game.stunTimer[ei] = 3;
                                }
                                else
                                {
                                    // Enemy hit player
                                    if (game.enemyType[ei] == 11)
                                    {
                                        // Type 11: deal 4 damage and deactivate
                                        game.enemyDir[ei] = 0;
                                        // Type 11 deals 4 here and then continues into the common
                                        // contact damage below, 5 HP per touch in total.
                                        game.health -= 4;
                                        game.turnInput = 0;
                                        game.walkDirection = 0;
                                    }
                                    // Knockback player
                                    if (game.enemyX[ei] > game.playerX
                                        && isWalkable((game.playerX - 2) / 60, game.playerY / 60, 1) == 1)
                                        game.playerX -= 2;
                                    // Pushes the player 2 px away from the enemy on each axis
                                    // where the enemy lies on that side, provided the tile is
                                    // walkable for the player.
                                    if (game.enemyX[ei] < game.playerX
                                        && isWalkable((game.playerX + 2) / 60, game.playerY / 60, 1) == 1)
                                        game.playerX += 2;
                                    if (game.enemyY[ei] > game.playerY
                                        && isWalkable(game.playerX / 60, (game.playerY - 2) / 60, 1) == 1)
                                        game.playerY -= 2;
                                    if (game.enemyY[ei] < game.playerY
                                        && isWalkable(game.playerX / 60, (game.playerY + 2) / 60, 1) == 1)
                                        game.playerY += 2;

                                    game.playSound(2);
                                    // For the next frames this makes non-stunned chasers back off
                                    // at speed -2.
                                    game.invulnTimer = 3;
                                    game.health--;
                                    // Setting moveHeld keeps the reversed walkDirection from being
                                    // cleared at the end of this frame, so the player is pushed
                                    // back even without a held key.
                                    game.moveHeld       = 1;
                                    game.walkDirection  = -1 * game.walkDirection;
                                    game.turnInput      = 0;
                                }
                            }
                            // Death waits until the stun is over, so the hit enemy first retreats
                            // for three frames.
                            if (game.enemyHp[ei] < 1 && game.stunTimer[ei] == 0)
                                game.enemyDir[ei] = 0;   // enemy dies
                        }
                        break;
                    }
                    // Patrol enemies (types 2, 4): move back-and-forth
                    case 2: case 4:
                    {
                        // Type 2 walks along X and type 4 along Y, 4 px per frame. They turn when
                        // the tile 30 px ahead holds any nonzero code, so items, holes and traps
                        // also turn them. This branch never checks distance and never lowers HP.
                        if (game.enemyType[ei] == 2)
                        {
                            if (game.enemyDir[ei] == -4
                                && game.tileMap[(game.enemyX[ei] - 30) / 60][game.enemyY[ei] / 60] != 0)
                                game.enemyDir[ei] = 4;
                            if (game.enemyDir[ei] == 4
                                && game.tileMap[(game.enemyX[ei] + 30) / 60][game.enemyY[ei] / 60] != 0)
                                game.enemyDir[ei] = -4;
                            game.enemyX[ei] += game.enemyDir[ei];
                        }
                        else
                        {
                            if (game.enemyDir[ei] == -4
                                && game.tileMap[game.enemyX[ei] / 60][(game.enemyY[ei] - 30) / 60] != 0)
                                game.enemyDir[ei] = 4;
                            if (game.enemyDir[ei] == 4
                                && game.tileMap[game.enemyX[ei] / 60][(game.enemyY[ei] + 30) / 60] != 0)
                                game.enemyDir[ei] = -4;
                            game.enemyY[ei] += game.enemyDir[ei];
                        }

                        // Patrol enemies are registered every frame wherever they are, so they are
                        // drawn whenever their cell is in view.
                        game.occupancy[game.enemyX[ei] / 60][game.enemyY[ei] / 60] =
                            (game.occupancy[game.enemyX[ei] / 60][game.enemyY[ei] / 60] << 4) + (ei + 1);

                        game.enemyLastDx[ei] = game.enemyX[ei] - game.playerX;
                        game.enemyLastDy[ei] = game.enemyY[ei] - game.playerY;

                        // Contact costs 6 HP on every frame of overlap, inside a 26 × 30 pixel
                        // window.
                        if (Math.abs(game.enemyLastDx[ei]) < 26
                            && Math.abs(game.enemyLastDy[ei]) < 30)
                        {
                            game.invulnTimer = 3;
                            game.playSound(2);
                            game.health -= 6;
                        }
                        break;
                    }
                    // Types without a case are never moved or registered in occupancy, so
                    // paintGame never draws them.
                    default:
                        break;
                }
            }

            // Story triggers on the last level
            if (game.lastEnemyType == 10 && game.level == 6 && game.storyIndex < 13)
            {
                // Opens text 13 once a type-10 enemy has come within range on level 6; storyIndex
                // < 13 keeps it from repeating after 13 and 14 have played.
                game.storyActive = 1;
                game.storyIndex  = 13;
            }
            // Slot 7's HP reaching exactly 0 on level 6 starts the closing texts 15–18. storyIndex
            // < 15 keeps this from restarting once they run.
            if (game.level == 6 && game.enemyHp[7] == 0 && game.storyIndex < 15)
            {
                game.storyActive = 1;
                game.storyIndex  = 15;
            }
        }

        // Returns 1 if tile (x,y) is walkable.
        // mode=1 → player (may use a key on a door); mode=0 → enemy.
        int isWalkable(int x, int y, int mode)
        {
            // Anything left of column 0, above row 0, past column 25 or past row 16 counts as
            // blocked.
            if (x < 0 || y < 0 || x > 25 || y > 16) return 0;
            switch (game.tileMap[x][y])
            {
                case 2: case 4:   // solid tiles
                    return 0;
                case 3:           // locked door – requires key
                    // A player holding the key opens a door by walking into it: the key is spent
                    // and the door becomes floor code 0 at once, so this test changes the map.
                    if (game.hasKey == 1 && mode == 1)
                    {
                        game.hasKey = 0;
                        game.tileMap[x][y] = 0;
                        return 1;
                    }
                    return 0;
                default:
                    // Holes, traps and items are walkable; updateHitEffects applies their effects
                    // once the player stands on them.
                    return 1;
            }
        }

        // ── Movement / attack update ──────────────────────────────────────────
        void updateMovement()
        {
            // Counts down by one per frame, and 6 jumps straight to 1 to end a jump. Trace: an
            // attack set to 4 shows 3 and 2 (attackMode 1), then 1 resets both values. A jump set
            // to 11 shows 10 (attackMode 2), then 9, 8, 7 (attackMode 3), then 6 → 1 → 0.
            if (game.actionTimer > 1) game.actionTimer--;
            if (game.actionTimer == 6) game.actionTimer = 1;
            if (game.actionTimer == 1) { game.attackMode = 0; game.actionTimer = 0; }

            // Attack frames
            if (game.actionTimer > 1 && game.actionTimer < 5)
                game.attackMode = 1;

            // Jump: leap forward
            if (game.actionTimer > 6 && game.actionTimer < 12 && game.fallTimer == 0)
            {
                // The first leap frame uses jump pose 2 and the rest pose 3.
                if (game.actionTimer == 10) game.attackMode = 2;
                else                        game.attackMode = 3;
                if (game.invulnTimer > 0) game.invulnTimer--;
                // Each leap moves 30 px along the facing, with >> 12 removing the 4096 scale. At
                // facing 0 each leap is (0, +30), so four leaps cover 120 px, two tiles.
                game.stepSize = 30;
                game.moveDx = -game.sinA * game.stepSize >> 12;
                game.moveDy =  game.cosA * game.stepSize >> 12;
                // Tries the full step first, then only Y, then only X, so a blocked diagonal
                // slides along the wall.
                if (isWalkable((game.playerX + game.moveDx) / 60, (game.playerY + game.moveDy) / 60, 1) == 1)
                {
                    game.playerX += game.moveDx;
                    game.playerY += game.moveDy;
                }
                else if (isWalkable(game.tileX, (game.playerY + game.moveDy) / 60, 1) == 1)
                {
                    game.playerY += game.moveDy;
                }
                else if (isWalkable((game.playerX + game.moveDx) / 60, game.tileY, 1) == 1)
                {
                    game.playerX += game.moveDx;
                }
            }
        }

        // ── Hit / item / trap resolution ──────────────────────────────────────
        void updateHitEffects()
        {
            // fallTimer runs 1, 4, 7, … 31. Past 12 it keeps the flash on, and at 31 the death
            // state is set with endTimer already at 30, so the next tick opens the end screen
            // without the death-pose frames.
            if (game.fallTimer > 0) game.fallTimer += 3;
            if (game.fallTimer > 12) game.invulnTimer = 3;
            if (game.fallTimer >= 30)
            {
                game.paused  = true;
                game.endMode = 1;
                game.endTimer= 30;
            }
            // The flash fades by one per processed frame.
            if (game.invulnTimer > 0) game.invulnTimer--;

            // Tile 6 hurts during the second half of its cycle
            if (game.tileMap[game.tileX][game.tileY] == 6 && game.frameCount > 20)
            {
                // A raised trap costs 4 HP on every frame the player stands on it, 19 of every 40
                // frames. knockbackTimer 3 clears input two frames later, and meanwhile the
                // reversed walkDirection pushes the player back.
                game.playSound(2);
                game.invulnTimer   = 3;
                game.health       -= 4;
                game.knockbackTimer= 3;
                game.walkDirection = -1 * game.walkDirection;
            }

            // Attack: breaks tile 8, tile 21 turns into a potion
            if (game.attackMode == 1)
            {
                // The strike point lies 32 px ahead along the facing; cos() gives the scaled sine
                // here. Facing 6 (90°) gives moveDx = -32, moveDy = 0, the same direction as
                // walking forward.
                game.moveDx = -1 * game.cos(game.facing * 15) * 32 >> 12;
                game.moveDy =       game.sin(game.facing * 15) * 32 >> 12;
                // Code 8 breaks into floor; code 21 becomes potion code 11, which can then be
                // picked up.
                if (game.tileMap[(game.playerX + game.moveDx) / 60][(game.playerY + game.moveDy) / 60] == 8)
                    game.tileMap[(game.playerX + game.moveDx) / 60][(game.playerY + game.moveDy) / 60] = 0;
                if (game.tileMap[(game.playerX + game.moveDx) / 60][(game.playerY + game.moveDy) / 60] == 21)
                    game.tileMap[(game.playerX + game.moveDx) / 60][(game.playerY + game.moveDy) / 60] = 11;
            }

            // Damaging tiles 7 and 12
            if (game.tileMap[game.tileX][game.tileY] == 7)
            {
                // Codes 7 and 12 deal the same 4-HP hit as a raised trap, on every frame the
                // player stands on them.
                game.playSound(2);
                game.invulnTimer   = 3;
                game.health       -= 4;
                game.knockbackTimer= 3;
                game.walkDirection = -1 * game.walkDirection;
            }
            if (game.tileMap[game.tileX][game.tileY] == 12)
            {
                game.playSound(2);
                game.invulnTimer   = 3;
                game.health       -= 4;
                game.knockbackTimer= 3;
                game.walkDirection = -1 * game.walkDirection;
            }

            // Tile 5 starts collapsing (60..89, then becomes a hole)
            if (game.tileMap[game.tileX][game.tileY] == 5)
                game.tileMap[game.tileX][game.tileY] = 60;

            // Tiles 51/53 show story text 10
            if (game.tileMap[game.tileX][game.tileY] == 51
                || game.tileMap[game.tileX][game.tileY] == 53)
            {
                // Standing on 51 or 53 opens text 10. While that text shows, updateGame clears
                // tiles (4, 4) and (5, 4).
                game.playSound(4);
                game.storyActive = 1;
                game.storyIndex  = 10;
            }

            // Exit tile (40 or 52 crystal)
            if ((game.tileMap[game.tileX][game.tileY] == 40
                 || game.tileMap[game.tileX][game.tileY] == 52)
                && game.endTimer == 0)
            {
                // On level 5 the exit also opens text 12 and clears tile (22, 12).
                if (game.level == 5)
                {
                    game.storyActive = 1;
                    game.storyIndex  = 12;
                    game.tileMap[22][12] = 0;
                }
                // endTimer 1 with endMode 0 starts the exit sequence. The endTimer == 0 guard,
                // together with updateGame skipping this method while endTimer is above 0, keeps
                // the sequence from restarting.
                game.playSound(3);
                game.paused  = true;
                game.endMode = 0;
                game.endTimer= 1;
            }

            // Falling into a hole (tile 1)
            if (game.tileMap[game.tileX][game.tileY] == 1 && game.fallTimer == 0)
            {
                // A fall starts only when none is running; while it runs, walking is blocked.
                game.playSound(1);
                game.fallTimer = 1;
            }

            // Pickup: potion (tile 11) – must be within margin of tile centre
            if (game.tileMap[game.tileX][game.tileY] == 11
                && game.playerX % 60 > game.pickupMargin && game.playerX % 60 < 60 - game.pickupMargin
                && game.playerY % 60 > game.pickupMargin && game.playerY % 60 < 60 - game.pickupMargin)
            {
                // Adds 15 HP, capped at 41: health 30 becomes 41, health 10 becomes 25.
                game.playSound(4);
                game.health += 15;
                if (game.health > 41) game.health = 41;
                game.tileMap[game.tileX][game.tileY] = 0;
            }

            // Pickup: key (tile 9)
            if (game.tileMap[game.tileX][game.tileY] == 9
                && game.playerX % 60 > game.pickupMargin && game.playerX % 60 < 60 - game.pickupMargin
                && game.playerY % 60 > game.pickupMargin && game.playerY % 60 < 60 - game.pickupMargin)
            {
                // Carrying a key is a flag, not a count, so picking up a second key while holding
                // one changes nothing but removes the tile.
                game.playSound(4);
                game.hasKey = 1;
                game.tileMap[game.tileX][game.tileY] = 0;
            }

            // Death: health dropped below 0
            if (game.health < 0 && game.endTimer < 21)
            {
                // Death starts at endTimer 21, so updateGame's death branch runs for 9 frames (22
                // to 30) and raises animFrame at 24 and 27 through the three death poses. The
                // endTimer < 21 test keeps a running death or fall from restarting.
                game.playSound(1);
                game.attackMode = 4;
                game.paused     = true;
                game.endMode    = 1;
                game.endTimer   = 21;
                game.animFrame  = 0;
            }
        }

        // ── Main game update ──────────────────────────────────────────────────
        void updateGame()
        {
            // ── Story dialogue update ─────────────────────────────────────────
            if (game.storyActive == 1)
            {
                // Fade in, hold, fade out, then advance or close
                if (game.storyTimer < game.storyTexts[game.storyIndex].length * 10 + 2)
                    game.storyTimer++;
                // A text of n lines runs n*10+2 frames. The fade goes 24, 48, 72 over the first
                // three frames, holds at 72, then drops by 24 per frame from frame n*10-1. For n =
                // 4, frames 39 to 42 give 72, 48, 24, 0.
                if (game.storyTimer < 4)
                    game.storyFade = (byte)(game.storyTimer * 24);
                if (game.storyTimer > game.storyTexts[game.storyIndex].length * 10 - 2)
                    game.storyFade = (byte)((game.storyTexts[game.storyIndex].length * 10 + 2
                                             - game.storyTimer) * 24);
                if (game.storyTimer == game.storyTexts[game.storyIndex].length * 10 + 2)
                {
                    // Indices 0–8 and 13, 15, 16 and 17 chain into the next index; the others
                    // close. So level 1 plays 0 through 9, text 13 leads into 14, and 15 runs
                    // through 18.
                    if (game.storyIndex > 8 && game.storyIndex != 13
                        && game.storyIndex != 15 && game.storyIndex != 16
                        && game.storyIndex != 17)
                        game.storyActive = 0;
                    else
                        game.storyIndex++;
                    game.storyTimer = 0;
                    game.storyFade  = 0;
                }

                // During the level-1 intro, actionTimer 4 plus one updateMovement leave attackMode
                // at 1 every frame. Any chaser that reaches the player in the scripted scenes
                // therefore takes sword hits.
                if (game.storyIndex < 9) { game.attackMode = 0; game.actionTimer = 4; updateMovement(); }
                // The cell door at (3, 4) opens during text 4.
                if (game.storyIndex == 4) game.tileMap[3][4] = 0;   // open cell door
                // Texts 4, 6 and 8 are blank scenes in which enemies act; a fresh stun on slot 0
                // switches the player to a jump pose.
                if (game.storyIndex == 6 || game.storyIndex == 8 || game.storyIndex == 4)
                {
                    updateEnemies();
                    if (game.stunTimer[0] == 3) game.attackMode = 2;
                    game.walkPhase = (game.walkPhase + 1) % 2;
                }
                if (game.storyIndex == 10) { game.tileMap[4][4] = 0; game.tileMap[5][4] = 0; }
                if (game.storyIndex == 15) game.invulnTimer = 0;
                // When text 18 closes, the game ends on the end screen with the cursor on row 2,
                // which handleEndKey treats as Menu.
                if (game.storyIndex == 18 && game.storyActive == 0)
                {
                    game.paused     = true;
                    game.cursor     = 2;
                    game.gameState  = 2;   // transition to end screen
                    game.angle      = 0;
                    game.menuY      = 0;
                    game.menuVelocity = 15;
                }
                // While any text is active, no movement, tile effects or frame counters below run.
                return;
            }

            // ── End-of-level / death animation ────────────────────────────────
            if (game.endTimer > 0)
            {
                // The player turns one step per frame toward facing 18, and endTimer counts only
                // while facing is 13–23. From facing 23 the rise starts at once and takes 29
                // frames to reach 30.
                if (game.endMode == 0)   // level complete – turn toward facing 18
                {
                    if (game.facing > 12 && game.facing < 24) game.endTimer++;
                    if (game.facing > 18) game.facing--;
                    if (game.facing < 18) game.facing++;
                    game.walkDirection = 0; game.turnInput = 0; game.actionTimer = 0;
                    // Keeps the walk cycle running, 1..4, while the player rises.
                    game.animFrame = (game.animFrame + 1) % 5;
                    if (game.animFrame == 0) game.animFrame = 1;
                }
                // A fall arrives with endTimer already at 30, so it skips this branch and its
                // poses.
                if (game.endMode == 1 && game.endTimer != 30)   // death animation
                {
                    game.walkDirection = 0; game.turnInput = 0; game.actionTimer = 0;
                    game.endTimer++;
                    if (game.endTimer % 3 == 0 && game.animFrame < 2)
                        game.animFrame++;
                }
                // Both the exit and death sequences end here: paused together with endTimer 30
                // opens the end screen and restarts the menu slide.
                if (game.paused && game.endTimer == 30)
                {
                    game.gameState    = 2;
                    game.angle        = 0;
                    game.menuY        = 0;
                    game.menuVelocity = 15;
                }
                // Enemies and tile effects stay frozen during these sequences.
                return;
            }

            // ── Normal movement ───────────────────────────────────────────────
            if (game.turnInput == 1)  game.facing--;
            if (game.turnInput == -1) game.facing++;
            if (game.facing < 0)  game.facing += 24;
            if (game.facing > 24) game.facing -= 24;

            // Despite the method names, cosA ends up as the scaled cosine and sinA as the scaled
            // sine of facing*15.
            game.cosA = game.sin(game.facing * 15);
            game.sinA = game.cos(game.facing * 15);

            // Translational movement along facing direction
            if (game.walkDirection != 0 && game.fallTimer == 0 && game.actionTimer < 2)
            {
                // Walking steps 16 px per frame: 32 per direction unit, then >> 13 divides by
                // 8192, twice the table scale. Facing 0 forward gives (0, +16); facing 6 forward
                // gives (-16, 0).
                game.stepSize = game.walkDirection * 32;
                game.moveDx   = -game.sinA * game.stepSize >> 13;
                game.moveDy   =  game.cosA * game.stepSize >> 13;

                // Uses the same full step / Y-only / X-only fallback as the jump. No step is taken
                // while falling or during swing and jump frames (actionTimer 2 or more).
                if (isWalkable((game.playerX + game.moveDx) / 60, (game.playerY + game.moveDy) / 60, 1) == 1)
                {
                    game.playerX += game.moveDx;
                    game.playerY += game.moveDy;
                }
                else if (isWalkable(game.tileX, (game.playerY + game.moveDy) / 60, 1) == 1)
                {
                    game.playerY += game.moveDy;
                }
                else if (isWalkable((game.playerX + game.moveDx) / 60, game.tileY, 1) == 1)
                {
                    game.playerX += game.moveDx;
                }
            }

            // Runs after walking, so a jump leap adds to any walking step taken in the same frame.
            updateMovement();

            // Re-derive tile position from world position
            game.tileX     = game.playerX / 60;
            game.tileY     = game.playerY / 60;
            game.offsetInTileX = game.playerX % 60;
            game.offsetInTileY = game.playerY % 60;
            game.screenOffX  = game.offsetInTileX - 30;
            game.screenOffY  = 30 - game.offsetInTileY;

            // Rotate the sub-tile offset into view space
            game.cosA  = game.sin(game.facing * 15 + 5);
            game.sinA  = game.cos(game.facing * 15 + 5);
            game.moveDx = (game.cosA * game.screenOffX - game.sinA * game.screenOffY) >> 12;
            game.moveDy = (game.sinA * game.screenOffX + game.cosA * game.screenOffY) >> 12;
            game.screenOffX = game.moveDx;
            game.screenOffY = game.moveDy;
            game.screenOffY = game.screenOffY * 10 / game.viewScale;  // scale down vertical

            // Enemies move after the player, so their offsets and occupancy match the position
            // this frame is drawn from.
            updateEnemies();
            // Skipped during jump frames 7–10, so a leap passes over holes, traps and pickups
            // along its path.
            if (game.actionTimer < 6) updateHitEffects();

            // Manage walking animation
            if ((game.walkDirection != 0 || game.turnInput != 0) && game.animFrame == 0)
                game.animFrame = 1;
            else if ((game.walkDirection != 0 || game.turnInput != 0) && game.animFrame > 0)
            {
                // Walking cycles animFrame through 1, 2, 3, 4, 1 and so on. 0, the standing pose,
                // is set only when idle and outside an end sequence.
                game.animFrame = (game.animFrame + 1) % 5;
                if (game.animFrame == 0) game.animFrame = 1;
            }
            else if (game.endTimer == 0)
            {
                game.animFrame = 0;
            }

            // frameCount drives the trap cycle (raised from 21 to 39), walkPhase flips the
            // two-frame animations, and cycleTimer repeats every 30 frames for the type-10 launch.
            game.frameCount   = (game.frameCount + 1) % 40;
            game.walkPhase    = game.walkPhase + 1 & 1;

            game.cycleTimer   = (byte)((game.cycleTimer + 1) % 30);
            // A sound plays for about 20 game frames before stopSounds releases all players.
            if (game.soundTimer > 0) game.soundTimer++;
            if (game.soundTimer > 20) game.stopSounds();

            // Knockback lasts two frames: 3 → 2, then at 1 input is cleared, and the timer reaches
            // 0 on the next frame.
            if (game.knockbackTimer > 0) game.knockbackTimer--;
            if (game.knockbackTimer == 1)
            {
                game.turnInput   = 0;
                game.walkDirection = 0;
            }
            // Without a held key, a move or turn requested by a single press lasts only the frame
            // in which it was applied.
            if (game.moveHeld == 0)
            {
                game.turnInput     = 0;
                game.walkDirection = 0;
            }
        }

        // ── Menu animation update ─────────────────────────────────────────────
        void updateMenuAnimation()
        {
            // Update the 5 sway values
            game.enemyType[10] = (byte)(game.cos(game.angle) *  3 >> 12);
            // Five sway offsets, one per menu row, each a sinTable value times 3, 5, 7, 9 or 11
            // divided by 4096: at angle 90 they are 3, 5, 7, 9 and 11 px. angle advances 10° per
            // frame, so one full sway takes 36 frames.
            game.enemyType[11] = (byte)(game.cos(game.angle) *  5 >> 12);
            game.enemyType[12] = (byte)(game.cos(game.angle) *  7 >> 12);
            game.enemyType[13] = (byte)(game.cos(game.angle) *  9 >> 12);
            game.enemyType[14] = (byte)(game.cos(game.angle) * 11 >> 12);

            // Decelerating entry animation
            if (game.menuY < 105)
            {
                // Starting at 15, the steps are 14, 13, …, 1, which sum to exactly 105, so the
                // panel stops at menuY 105.
                game.menuVelocity--;
                game.menuY += game.menuVelocity;
            }
            // Slow rotation of the scene on the title screen
            if (game.menuState == -2)
            {
                // The title scene spins one 15° step per frame.
                game.facing++;
                if (game.facing == 24) game.facing = 0;
            }
            // Blinking uses angle % 40 > 19. With 10° steps that is on for two frames and off for
            // two.
            game.angle = (game.angle + 10) % 360;
            // Menus run at 140 ms per frame; run() winds this back down once play resumes.
            game.frameDelay = 140;
            game.cycleTimer++;
            // Advance splash screens one by one
            if (game.cycleTimer == 25 && game.menuState < -2)
            {
                // Each splash advances after 25 menu frames, about 3.5 s at 140 ms, unless a key
                // press skips it.
                game.menuState++;
                game.cycleTimer = 0;
            }
        }

        // ── Thread run ────────────────────────────────────────────────────────
        public void run()
        {
            while (true)
            {
                // Only state 3 updates the game; menus, the end screen and the pause screen all
                // animate through updateMenuAnimation.
                if (game.gameState == 3)
                {
                    updateGame();
                    // Eases down from the menu's 140 ms in steps of 20 (120, 100, … 20) and then
                    // stays at 20 ms.
                    if (game.frameDelay > 20) game.frameDelay -= 20;
                }
                else
                {
                    updateMenuAnimation();
                }
                // serviceRepaints blocks until paint has finished, so an update and the paint
                // showing it never overlap on this thread; key events arrive separately.
                game.canvas.repaint();
                game.canvas.serviceRepaints();
                try { Thread.sleep(game.frameDelay); }
                catch (Exception e) { }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // GameCanvas: all input handling and rendering
    // ─────────────────────────────────────────────────────────────────────────
    static class GameCanvas extends Canvas
    {
        private final TeltaLor_2 game;

        GameCanvas(TeltaLor_2 outer) { this.game = outer; }

        public void keyPressed(int keyCode)
        {
            // Stored for every press before dispatch.
            game.lastKey = keyCode;
            // Input is routed by gameState; a key in any other state is ignored.
            switch (game.gameState)
            {
                case 1: handleMenuKey(keyCode);           break;
                case 2: handleEndKey(keyCode);            break;
                case 3: handleGameKey(keyCode);           break;
                case 4: handlePauseKey(keyCode);          break;
                default: break;
            }
        }

        /**
         * Releases matter only in play, where they end held movement.
         */
        public void keyReleased(int keyCode)
        {
            switch (game.gameState)
            {
                case 3: handleGameKeyRelease(keyCode); break;
                default: break;
            }
        }

        /**
         * One painter per gameState; any other value leaves the screen unpainted.
         */
        public void paint(Graphics g)
        {
            switch (game.gameState)
            {
                case 1: paintMenu(g);      break;
                case 2: paintEndMenu(g);   break;
                case 3: paintGame(g);      break;
                case 4: paintPause(g);     break;
                default: break;
            }
        }

        // Pause when the canvas is hidden
        protected void hideNotify()
        {
            // Only live play is paused. frameCount 20 puts traps in their lowered phase, and
            // cursor 1 selects Continue on the pause screen.
            if (game.gameState == 3 && game.storyActive > -1)
            {
                game.gameState   = 4;
                game.animFrame   = 0;
                game.frameCount  = 20;
                game.walkPhase   = 0;
                game.cursor      = 1;
            }
        }

        // ── Main menu / info menu input handler ───────────────────────────────
        public void handleMenuKey(int keyCode)
        {
            int action = 0;
            // getGameAction maps a key code to the Canvas actions UP 1, DOWN 6, LEFT 2, RIGHT 5
            // and FIRE 8. A code it can't map throws, which leaves action at 0.
            try { action = getGameAction(keyCode); } catch (Exception e) { }

            // Advance through the splash screens
            if (game.menuState < -2)
            {
                // Any key skips the current splash.
                game.menuState++;
                return;
            }

            // Title screen: release the splash images and load the game assets
            if (game.menuState == -2)
            {
                // Replacing the splash and title images with 1×1 placeholders drops their
                // references before gc, freeing heap before the game sheets load into the same
                // slots.
                game.images[34] = Image.createImage(1, 1);
                game.images[33] = Image.createImage(1, 1);
                game.images[4]  = Image.createImage(1, 1);
                System.gc();
                game.angle    = 0;
                game.menuY    = 0;
                game.menuVelocity = 15;
                game.menuState    = -1;
                try
                {
                    // A failed load skips every remaining load in this block; the slots filled so
                    // far keep their images.
                    game.images[31] = Image.createImage("/lava.png");
                    game.images[34] = Image.createImage("/sword.png");
                    game.images[4]  = Image.createImage("/crystal.png");
                    game.images[33] = Image.createImage("/spark.png");
                    game.images[11] = Image.createImage("/wall19.png");
                    game.images[21] = Image.createImage("/orc.png");
                    game.images[23] = Image.createImage("/goblin.png");
                    game.images[26] = Image.createImage("/troll.png");
                    game.images[27] = Image.createImage("/aattack.png");
                    game.images[28] = Image.createImage("/ajump.png");
                    game.images[29] = Image.createImage("/adead.png");
                    game.images[30] = Image.createImage("/wizard.png");
                }
                catch (Exception e) { System.out.println("basszameg!!!!!!!!!!!"); }
                return;
            }

            // Main menu (menuState == -1)
            if (game.menuState == -1)
            {
                // Key code 21 is accepted alongside FIRE.
                if (keyCode == 21 || action == 8)   // OK / fire
                {
                    // cursor - hasContinue maps rows to actions. With Continue shown, rows 1–4
                    // give 0–3; without it, rows 1–3 give 1–3, so case 0 can't be reached.
                    switch (game.cursor - game.hasContinue)
                    {
                        // Loads whatever level is current: the saved one after startup, or the
                        // last one played.
                        case 0:  game.loadLevel(); return;                    // Continue
                        case 1:  game.level = 1; game.loadLevel(); return;    // New game
                        case 2:  // Options
                            game.menuState = 0;
                            game.angle = 0; game.menuY = 0; game.menuVelocity = 15;
                            return;
                        case 3:  game.destroyApp(true); return;               // Quit
                        default: break;
                    }
                }
                // DOWN moves toward the bottom row, up to 3 + hasContinue; UP stops at row 1
                // because row 0 is the heading.
                if (action == 6 && game.cursor < 3 + game.hasContinue) game.cursor++;
                if (action == 1 && game.cursor > 1)                    game.cursor--;
            }

            // Options menu (menuState == 0)
            if (game.menuState == 0)
            {
                if (keyCode == 21 || action == 8)
                {
                    switch (game.cursor)
                    {
                        // Flips soundOn between 1 and 0; the row label follows through
                        // menuLabels[15 - soundOn].
                        case 1: game.soundOn = (byte)(1 - game.soundOn); break;   // toggle sound
                        case 2: // Instructions
                            game.menuState = 1;
                            game.angle = 0; game.menuY = 0; game.menuVelocity = 15;
                            break;
                        case 3: // Back
                            game.menuState = -1;
                            game.angle = 0; game.menuY = 0; game.menuVelocity = 15;
                            break;
                        default: break;
                    }
                }
                // Three selectable rows: Sound, Instructions and Menu.
                if (action == 6 && game.cursor < 3) game.cursor++;
                if (action == 1 && game.cursor > 1)  game.cursor--;
                return;
            }

            // Instruction pages (menuState 1-5)
            if (game.menuState > 0)
            {
                // DOWN pages forward up to infoPages.length (5), UP pages back down to 1, and
                // fire, 21 or 22 return to options. Every key restarts the slide-in.
                if (action == 6 && game.menuState < game.infoPages.length)
                    game.menuState++;
                else if (action == 1 && game.menuState - 1 > 0)
                    game.menuState--;
                else if (keyCode == 21 || action == 8 || keyCode == 22)
                    game.menuState = 0;   // back to options
                game.angle = 0; game.menuY = 0; game.menuVelocity = 15;
            }
        }

        // ── End-screen input handler ──────────────────────────────────────────
        public void handleEndKey(int keyCode)
        {
            int action = 0;
            try { action = getGameAction(keyCode); } catch (Exception e) { }

            // Row moves depend on endMode: after a death, rows 1–2; after an exit, only below
            // level 6, since there row 1 is a blank label.
            if (action == 6 && game.cursor < 2)
            {
                if (game.endMode == 1) game.cursor++;
                if (game.endMode == 0 && game.level < 6) game.cursor++;
            }
            if (action == 1 && game.cursor > 1)
            {
                if (game.endMode == 1) game.cursor--;
                if (game.endMode == 0 && game.level < 6) game.cursor--;
            }

            if (keyCode == 21 || action == 8 || keyCode == 22)
            {
                if (game.endMode == 0)
                {
                    // Within this branch the test reduces to level != 6 and cursor != 2: row 1
                    // advances to the next level, while row 2, or any choice after level 6,
                    // returns to the main menu.
                    if (game.level != 6 && game.endMode != 1 && (game.endMode != 0 || game.cursor != 2))
                    {
                        // The level is incremented before loadLevel, so the new level's string, HP
                        // rules and story openings apply.
                        game.level++;
                        game.loadLevel();
                    }
                    else
                    {
                        // Last level done or "Menu" chosen – return to main menu
                        game.gameState    = 1;
                        game.menuState    = -1;
                        game.cursor       = 1;
                        game.angle        = 0; game.menuY = 0; game.menuVelocity = 15;
                    }
                }
                if (game.endMode == 1)
                {
                    // Row 1 restarts the same level with full health.
                    if (game.cursor == 1) { game.loadLevel(); }
                    else
                    {
                        game.menuState    = -1;
                        game.cursor       = 1;
                        game.angle        = 0; game.menuY = 0; game.menuVelocity = 15;
                        game.gameState    = 1;
                    }
                }
            }
        }

        // ── Pause menu input handler ──────────────────────────────────────────
        public void handlePauseKey(int keyCode)
        {
            int action = 0;
            try { action = getGameAction(keyCode); } catch (Exception e) { }

            // Rows 1–4 are resume, sound toggle, restart and main menu.
            if (action == 6 && game.cursor < 4) { game.cursor++; }
            else if (action == 1 && game.cursor > 1) { game.cursor--; }
            else if (keyCode == 21 || action == 8 || keyCode == 22)
            {
                // Resuming returns to state 3; frameDelay still holds the menu value and winds
                // down again.
                if (game.cursor == 1) game.gameState = 3;   // Resume
                if (game.cursor == 2) game.soundOn   = (byte)(1 - game.soundOn);
                // Restart reloads the current level; the cursor is reset for the next time a menu
                // opens.
                if (game.cursor == 3) { game.cursor = 1; game.loadLevel(); return; }   // Restart
                if (game.cursor == 4)
                {
                    // Leaves menuState and level as they were before play, so the menu shown is
                    // the one last in use and Continue reloads this level.
                    game.cursor       = 1;
                    game.gameState    = 1;
                    game.angle        = 0; game.menuY = 0; game.menuVelocity = 15;
                }
            }
        }

        // ── In-game input handler ─────────────────────────────────────────────
        public void handleGameKey(int keyCode)
        {
            int action = 0;
            try { action = getGameAction(keyCode); } catch (Exception e) { }

            // Story / dialogue skip
            if (game.storyActive > 0)
            {
                // During a text, key code 21 skips it. Before index 8 it also opens the cell door
                // at (3, 4) and removes enemy slot 0 from play, and below index 15 it closes the
                // text, so texts 15 and later can't be skipped this way.
                if (keyCode == 21)
                {
                    if (game.storyIndex < 8) { game.tileMap[3][4] = 0; game.enemyDir[0] = 0; }
                    if (game.storyIndex < 15) game.storyActive = 0;
                }
                else if (game.storyIndex != 0 && game.storyIndex != 4
                      && game.storyIndex != 6 && game.storyIndex != 8
                      && game.storyIndex != 15)
                {
                    // Fast-forward text to end
                    game.storyTimer = (byte)(game.storyTexts[game.storyIndex].length * 10);
                }
                // Any other key only fast-forwards a text: storyTimer jumps to length*10, two
                // frames before the end, so the fade-out still shows.
                return;
            }

            // Number keys arrive as the ASCII codes 48–57 for '0'–'9'. RIGHT or 54 ('6') turns
            // with turnInput 1, LEFT or 52 ('4') with -1, and codes 22 and 21 are kept out of
            // turning even if mapped to those actions.
            if ((action == 5 || keyCode == 54) && keyCode != 22)           game.turnInput = 1;
            else if ((action == 2 || keyCode == 52) && keyCode != 21)      game.turnInput = -1;
            else if (action == 8 || keyCode == 53)
            {
                // An attack starts only from idle; actionTimer 4 gives two swing frames.
                if (game.attackMode == 0) game.actionTimer = 4;   // attack
            }
            else if (keyCode == 49 || keyCode == 51 || keyCode == 22)
            {
                // A jump needs no running action and no fall; actionTimer 11 gives four leap
                // frames.
                if (game.attackMode < 2 && game.fallTimer == 0 && game.actionTimer == 0)
                    game.actionTimer = 11;   // jump
            }
            else if (action == 6 || keyCode == 56)    game.walkDirection = -1;   // backward
            else if (action == 1 || keyCode == 50)    game.walkDirection =  1;   // forward
            else if (keyCode == 21)                   { game.gameState = 4; game.angle = 0; game.menuY = 0; game.menuVelocity = 15; }  // pause
            // Any press marks a key as held until the next release, even a key that set nothing.
            game.moveHeld = 1;
        }

        public void handleGameKeyRelease(int keyCode)
        {
            int action = 0;
            try { action = getGameAction(keyCode); } catch (Exception e) { }

            // Every branch clears moveHeld, so any release ends held movement, whichever key it
            // was.
            if (action == 5 || action == 2)
                game.moveHeld = 0;
            else if (action == 1 || action == 6)
                game.moveHeld = 0;
            else
                game.moveHeld = 0;
        }

        // ── Menu rendering ────────────────────────────────────────────────────
        public void paintMenu(Graphics g)
        {
            g.setColor(0, 0, 0);
            // A full-screen clip lets the black fill cover the whole screen.
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            g.fillRect(0, 0, game.screenWidth, game.screenHeight);
            g.setColor(219, 199, 171);  // default text colour (parchment)

            // ── Splash screens (menuState -4 and -3) ──────────────────────────
            if (game.menuState == -4)
            {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, game.screenWidth, game.screenHeight);
                // Anchor 3 (HCENTER | VCENTER) centres the logo on the screen.
                g.drawImage(game.images[34], game.screenWidth / 2, game.screenHeight / 2, 3);
                return;
            }
            if (game.menuState == -3)
            {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, game.screenWidth, game.screenHeight);
                g.drawImage(game.images[33], game.screenWidth / 2, game.screenHeight / 2, 3);
                return;
            }

            // ── Title screen (menuState -2) ───────────────────────────────────
            if (game.menuState == -2)
            {
                // Render a small dungeon scene from the 7×7 title map.
                // pattern → 0=floor, 1=floor with upright object, 2=wall
                for (int di = 0; di < game.frameCounts[game.facing]; di += 2)
                {
                    // The title scene walks the same view-cell tables as play for the spinning
                    // facing; cells outside the 7×7 title map are skipped.
                    byte cameraStepX = game.frameDx[game.facing][di];
                    byte cameraStepY = game.frameDx[game.facing][di + 1];
                    if (game.tileX + cameraStepX > -1 && game.tileX + cameraStepX < 7
                        && game.tileY + cameraStepY > -1 && game.tileY + cameraStepY < 7)
                    {
                        char pattern = game.mapCodes.charAt((game.tileX + cameraStepY) * 7 + game.tileY + cameraStepX);
                        // Six sheet columns serve all 25 facing values through facing % 6.
                        int frameIndex = game.facing % 6;
                        if (pattern == 0)
                        {
                            // Empty floor
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX,
                                      game.frameDy[game.facing][di + 1] - game.clipHeights[frameIndex] - game.screenOffY,
                                      game.clipWidths[frameIndex], game.clipHeights[frameIndex]);
                            // Anchor 36 (BOTTOM | LEFT) pins the sprite's bottom-left corner to
                            // the cell point. Shifting it left by spriteShiftX and clipping to the
                            // cell width shows one of the six floor views.
                            g.drawImage(game.images[12],
                                        game.frameDy[game.facing][di] - game.spriteShiftX[frameIndex] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - game.screenOffY, 36);
                        }
                        if (pattern == 1)
                        {
                            // Floor with an upright object
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX,
                                      game.frameDy[game.facing][di + 1] - game.clipHeights[frameIndex] - game.screenOffY,
                                      game.clipWidths[frameIndex], game.clipHeights[frameIndex]);
                            g.drawImage(game.images[12],
                                        game.frameDy[game.facing][di] - game.spriteShiftX[frameIndex] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - game.screenOffY, 36);
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX + game.objectOffsetX[frameIndex],
                                      game.frameDy[game.facing][di + 1] - game.objectOffsetY[frameIndex] - 87 - game.screenOffY,
                                      64, 89);
                            g.drawImage(game.images[16],
                                        game.frameDy[game.facing][di] + game.objectOffsetX[frameIndex] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - game.screenOffY - game.objectOffsetY[frameIndex] + 4, 36);
                        }
                        if (pattern == 2)
                        {
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX,
                                      game.frameDy[game.facing][di + 1] - game.clipHeightsAlt[frameIndex] - game.screenOffY,
                                      game.clipWidthsAlt[frameIndex], game.clipHeightsAlt[frameIndex]);
                            g.drawImage(game.images[10],
                                        game.frameDy[game.facing][di] - game.spriteShiftXAlt[frameIndex] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - 1 - game.screenOffY, 36);
                        }
                    }
                }

                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                // Anchor 20 is TOP | LEFT.
                g.drawImage(game.images[1], 0, -20, 20);      // background panel
                g.drawImage(game.images[4], 0, 30, 20);       // title image

                // Blinking "Press Any Key!" hint
                g.setColor(255, 255, 255);
                // Face 0, style 0, size 8: the system face, plain and small.
                g.setFont(Font.getFont(0, 0, 8));
                // Shown on two frames out of every four.
                if (game.angle % 40 > 19)
                    g.drawString(game.menuLabels[18], game.screenWidth / 2, game.screenHeight - 25, 33);
                return;
            }

            // ── Main menu (menuState == -1) ───────────────────────────────────
            if (game.menuState == -1)
            {
                // Row 0 is the heading image, so the menu has four rows without Continue and five
                // with it.
                int itemCount = (game.hasContinue == 0) ? 4 : 5;
                g.setFont(Font.getFont(0, 1, 0));  // bold

                for (int i = 0; i < itemCount; i++)
                {
                    // Corner lance icons sway with the menu values
                    g.drawImage(game.images[6],  15 + game.enemyType[10+i], -110 + i*33 + game.menuY, 20);
                    // Anchor 24 (TOP | RIGHT) places the mirrored lance against the right edge.
                    g.drawImage(game.images[6], game.screenWidth - 20 + game.enemyType[10+i], -110 + i*33 + game.menuY, 24);
                    // UI option button
                    g.drawImage(game.images[7],  5 + game.enemyType[10+i], -99 + i*33 + game.menuY, 20);
                    // Highlight selected item
                    if (i == game.cursor && game.angle % 40 > 19)
                        g.setColor(64, 64, 64);
                    else
                        g.setColor(219, 199, 171);
                    // Labels come from menuLabels[i - hasContinue], so with Continue, row 2 shows
                    // New Game (label 1) and row 4 shows Quit (label 3).
                    if      (i == 0)               g.drawImage(game.images[5], 22 + game.enemyType[i+10], -95 + i*33 + game.menuY - 2, 20);  // title text
                    else if (i == 1 && game.hasContinue == 1) g.drawString(game.menuLabels[17], 30+game.enemyType[i+10], -95 + i*33 + game.menuY, 20);
                    else    g.drawString(game.menuLabels[i - game.hasContinue], 30+game.enemyType[i+10], -95 + i*33 + game.menuY, 20);
                }
                return;
            }

            // ── Options sub-menu (menuState == 0) ────────────────────────────
            if (game.menuState == 0)
            {
                for (int i = 0; i < 4; i++)
                {
                    g.drawImage(game.images[6],  15 + game.enemyType[10+i], -110 + i*33 + game.menuY, 20);
                    g.drawImage(game.images[6], game.screenWidth - 20 + game.enemyType[10+i], -110 + i*33 + game.menuY, 24);
                    g.drawImage(game.images[7],  5 + game.enemyType[10+i], -99 + i*33 + game.menuY, 20);
                    if (i == game.cursor && game.angle % 40 > 19)
                        g.setColor(64, 64, 64);
                    else
                        g.setColor(219, 199, 171);
                    if (i == 0) g.drawImage(game.images[5], 22+game.enemyType[i+10], -95 + i*33 + game.menuY - 2, 20);
                    // soundOn 1 selects label 14 (On) and 0 selects label 15 (Off).
                    if (i == 1) g.drawString(game.menuLabels[13] + " " + game.menuLabels[15 - game.soundOn], 30+game.enemyType[i+10], -95 + i*33 + game.menuY, 20);
                    if (i == 2) g.drawString(game.menuLabels[16], 30+game.enemyType[i+10], -95 + i*33 + game.menuY, 20);
                    if (i == 3) g.drawString(game.menuLabels[7],  30+game.enemyType[i+10], -95 + i*33 + game.menuY, 20);
                }
                return;
            }

            // ── Instruction pages (menuState 1-5) ────────────────────────────
            if (game.menuState > 0)
            {
                g.setFont(Font.getFont(0, 0, 8));
                // Info-page rows are 24 px apart instead of 33, and all lines share the first
                // row's sway value.
                for (int i = 0; i < game.infoPages[game.menuState - 1].length; i++)
                {
                    g.drawImage(game.images[7], 5 + game.enemyType[10], -99 + i*24 + game.menuY, 20);
                    if (i == 0)
                    {
                        g.drawImage(game.images[6],  15 + game.enemyType[10], -110 + i*24 + game.menuY, 20);
                        g.drawImage(game.images[6], game.screenWidth - 20 + game.enemyType[10], -110 + i*24 + game.menuY, 24);
                    }
                    g.drawString(game.infoPages[game.menuState - 1][i], 25 + game.enemyType[10], -95 + i*24 + game.menuY, 20);
                }
                return;
            }
        }

        // ── End-of-level / death screen ───────────────────────────────────────
        public void paintEndMenu(Graphics g)
        {
            int labelIdx = 0;
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, game.screenWidth, game.screenHeight);
            g.setFont(Font.getFont(0, 1, 0));

            // Rows match handleEndKey: row 1 is Next Level and row 2 is Menu. On level 6, row 1
            // shows label 0, which is empty.
            if (game.endMode == 0)   // level complete
            {
                for (int i = 0; i < 3; i++)
                {
                    g.drawImage(game.images[6],  15 + game.enemyType[10+i], -110 + i*33 + game.menuY, 20);
                    g.drawImage(game.images[6], game.screenWidth - 20 + game.enemyType[10+i], -110 + i*33 + game.menuY, 24);
                    g.drawImage(game.images[7],  5 + game.enemyType[10+i], -99 + i*33 + game.menuY, 20);
                    if (i == game.cursor && game.angle % 40 > 19) g.setColor(64, 64, 64);
                    else                                          g.setColor(219, 199, 171);
                    if (game.level < 6)
                    {
                        if (i == 0) labelIdx = 8;   // "Congrats!"
                        if (i == 1) labelIdx = 10;  // "Next Level"
                        if (i == 2) labelIdx = 7;   // "Menu"
                    }
                    else
                    {
                        // Last level – no next level; blank middle item
                        if (i == 0) labelIdx = 8;   // "Congrats!"
                        if (i == 1) labelIdx = 0;
                        if (i == 2) labelIdx = 7;   // "Menu"
                    }
                    g.drawString(game.menuLabels[labelIdx], 30+game.enemyType[10+i], -95 + i*33 + game.menuY, 20);
                }
            }
            // The death screen offers Restart on row 1 and Menu on row 2.
            if (game.endMode == 1)   // player died
            {
                for (int i = 0; i < 3; i++)
                {
                    g.drawImage(game.images[6],  15 + game.enemyType[10+i], -110 + i*33 + game.menuY, 20);
                    g.drawImage(game.images[6], game.screenWidth - 20 + game.enemyType[10+i], -110 + i*33 + game.menuY, 24);
                    g.drawImage(game.images[7],  5 + game.enemyType[10+i], -99 + i*33 + game.menuY, 20);
                    if (i == game.cursor && game.angle % 40 > 19) g.setColor(64, 64, 64);
                    else                                           g.setColor(219, 199, 171);
                    int labelIdx2;
                    if      (i == 0) labelIdx2 = 9;   // "Failed!"
                    else if (i == 1) labelIdx2 = 6;   // "Restart"
                    else             labelIdx2 = 7;   // "Menu"
                    g.drawString(game.menuLabels[labelIdx2], 30+game.enemyType[10+i], -95 + i*33 + game.menuY, 20);
                }
                return;
            }
        }

        // ── Pause screen ──────────────────────────────────────────────────────
        public void paintPause(Graphics g)
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, game.screenWidth, game.screenHeight);
            g.setColor(64, 64, 64);
            g.setFont(Font.getFont(0, 1, 0));

            for (int i = 0; i < 5; i++)
            {
                g.drawImage(game.images[6],  15 + game.enemyType[10+i], -110 + i*33 + game.menuY, 20);
                g.drawImage(game.images[6], game.screenWidth - 20 + game.enemyType[10+i], -110 + i*33 + game.menuY, 24);
                g.drawImage(game.images[7],  5 + game.enemyType[10+i], -99 + i*33 + game.menuY, 20);
                if (i == game.cursor && game.angle % 40 > 19) g.setColor(64, 64, 64);
                else                                           g.setColor(219, 199, 171);
                // Rows are: heading (label 4), Continue (label 5), Sound On/Off, Restart (label 6)
                // and Menu (label 7). The row indices match handlePauseKey's cursor.
                if      (i < 2) g.drawString(game.menuLabels[i + 4], 30+game.enemyType[10+i], -95 + i*33 + game.menuY, 20);
                else if (i == 2) g.drawString(game.menuLabels[13] + " " + game.menuLabels[15 - game.soundOn], 30+game.enemyType[i+10], -95 + i*33 + game.menuY, 20);
                else             g.drawString(game.menuLabels[i + 3], 30+game.enemyType[10+i], -95 + i*33 + game.menuY, 20);
            }
        }

        // ── Main in-game rendering ────────────────────────────────────────────
        // Iterates over the map cells visible in the current facing direction,
        // draws floor / wall / item graphics, then the enemies found through
        // the occupancy grid and the player sprite.
        public void paintGame(Graphics g)
        {
            int rotatedEnemyX;  // screen-space X of enemy after facing rotation
            int rotatedEnemyY;  // screen-space Y of enemy after facing rotation

            // ── Lava under holes on levels above 3 ───────────────────────────
            if (game.level > 3)
            {
                // From level 4 on, hole cells get the images[31] picture before any floor is
                // drawn, so the floors and walls of later cells are drawn over it.
                for (int di = 0; di < game.frameCounts[game.facing]; di += 2)
                {
                    byte stepX = game.frameDx[game.facing][di];
                    byte stepY = game.frameDx[game.facing][di + 1];
                    // Cells whose grid position would fall outside the 27×16 map are skipped.
                    if (game.tileX + stepX > -1 && game.tileX + stepX < 27
                        && game.tileY + stepY > -1 && game.tileY + stepY < 16)
                    {
                        byte tileCode = game.tileMap[game.tileX + stepX][game.tileY + stepY];
                        if (tileCode == 1)
                        {
                            g.drawImage(game.images[31],
                                        game.frameDy[game.facing][di] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - game.screenOffY, 36);
                        }
                    }
                }
            }

            // ── Floor layer ───────────────────────────────────────────────────
            for (int di = 0; di < game.frameCounts[game.facing]; di += 2)
            {
                byte stepX = game.frameDx[game.facing][di];
                byte stepY = game.frameDx[game.facing][di + 1];
                if (game.tileX + stepX > -1 && game.tileX + stepX < 27
                    && game.tileY + stepY > -1 && game.tileY + stepY < 16)
                {
                    byte tileCode  = game.tileMap[game.tileX + stepX][game.tileY + stepY];
                    // Six sheet views serve every facing.
                    int  frameIndex = game.facing % 6;

                    // Floor under empty, object (4..24) and exit (40..59) tiles
                    if (tileCode == 0 || (tileCode < 60 && tileCode > 39) || (tileCode < 25 && tileCode > 3))
                    {
                        // Floor goes under empty cells (code 0), object codes 4–24 and exit codes
                        // 40–59; holes, walls and collapsing codes get their own handling.
                        g.setClip(game.frameDy[game.facing][di] - game.screenOffX,
                                  game.frameDy[game.facing][di + 1] - game.clipHeights[frameIndex] - game.screenOffY,
                                  game.clipWidths[frameIndex], game.clipHeights[frameIndex]);
                        g.drawImage(game.images[12],
                                    game.frameDy[game.facing][di] - game.spriteShiftX[frameIndex] - game.screenOffX,
                                    game.frameDy[game.facing][di + 1] - game.screenOffY, 36);
                    }
                    // Below level 4 a hole is drawn as floor plus the hole image, shifted per view
                    // by holeOffsetX and holeOffsetY.
                    if (tileCode == 1 && game.level < 4)
                    {
                        g.setClip(game.frameDy[game.facing][di] - game.screenOffX,
                                  game.frameDy[game.facing][di + 1] - game.clipHeights[frameIndex] - game.screenOffY,
                                  game.clipWidths[frameIndex], game.clipHeights[frameIndex]);
                        g.drawImage(game.images[12],
                                    game.frameDy[game.facing][di] - game.spriteShiftX[frameIndex] - game.screenOffX,
                                    game.frameDy[game.facing][di + 1] - game.screenOffY, 36);
                        g.setClip(game.frameDy[game.facing][di] - game.screenOffX,
                                  game.frameDy[game.facing][di + 1] - game.clipHeights[frameIndex] - game.screenOffY,
                                  game.clipWidths[frameIndex], game.clipHeights[frameIndex]);
                        g.drawImage(game.images[8],
                                    game.frameDy[game.facing][di] - game.screenOffX - game.holeOffsetX[frameIndex],
                                    game.frameDy[game.facing][di + 1] - game.screenOffY - game.holeOffsetY[frameIndex], 36);
                    }

                    // Falling into a hole – draw the player sinking at its position
                    if (game.fallTimer > 0 && stepX == 0 && stepY == 0)
                    {
                        // A falling player is drawn in this floor pass, before walls and objects.
                        // Clip and sprite both drop by fallTimer, so the player sinks out of
                        // sight; the later pass skips the player while fallTimer is above 0.
                        g.setClip(game.centerX - 15, game.screenHeight - 92 + game.fallTimer, 29, 54);
                        g.drawImage(game.images[0], game.centerX - 15 - game.spriteOffsets[game.animFrame], game.screenHeight - 38 + game.fallTimer, 36);
                        // Jittered overlay while falling
                        int dx = game.random.nextInt() % 6;
                        // random % 6 gives a jitter of -5 to 5. The spark overlay appears only
                        // after fallTimer passes 5 and drops three times as fast as the player.
                        int dy = game.random.nextInt() % 6;
                        g.setClip(game.centerX - 8 + dx, game.screenHeight - 41 + game.fallTimer * 3 + dy, 17, 16);
                        if (game.fallTimer > 5)
                            g.drawImage(game.images[33], game.centerX - 8 - 14 + dx, game.screenHeight - 41 + game.fallTimer * 3 - 38 + dy, 20);
                    }
                }
            }

            // ── Wall / object layer ───────────────────────────────────────────
            for (int di = 0; di < game.frameCounts[game.facing]; di += 2)
            {
                // Cells are drawn in table order, so anything a later cell draws covers earlier
                // cells. Enemies and the player are drawn inside this same loop and therefore
                // layer with the map.
                byte stepX = game.frameDx[game.facing][di];
                byte stepY = game.frameDx[game.facing][di + 1];
                if (game.tileX + stepX > -1 && game.tileX + stepX < 27
                    && game.tileY + stepY > -1 && game.tileY + stepY < 16)
                {
                    byte tileCode  = game.tileMap[game.tileX + stepX][game.tileY + stepY];
                    int  frameIndex = game.facing % 6;

                    switch (tileCode)
                    {
                        // Walls and doors use the wall-sheet tables and are drawn 1 px higher than
                        // floors.
                        case 2:   // wall (images[10])
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX,
                                      game.frameDy[game.facing][di + 1] - game.clipHeightsAlt[frameIndex] - game.screenOffY,
                                      game.clipWidthsAlt[frameIndex], game.clipHeightsAlt[frameIndex]);
                            g.drawImage(game.images[10],
                                        game.frameDy[game.facing][di] - game.spriteShiftXAlt[frameIndex] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - 1 - game.screenOffY, 36);
                            break;

                        case 3:   // locked door (images[11])
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX,
                                      game.frameDy[game.facing][di + 1] - game.clipHeightsAlt[frameIndex] - game.screenOffY,
                                      game.clipWidthsAlt[frameIndex], game.clipHeightsAlt[frameIndex]);
                            g.drawImage(game.images[11],
                                        game.frameDy[game.facing][di] - game.spriteShiftXAlt[frameIndex] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - 1 - game.screenOffY, 36);
                            break;

                        // Clip and draw share objectOffsetX and objectOffsetY, so the 64 × 89
                        // object stands on the cell.
                        case 4:   // solid object (images[16])
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX + game.objectOffsetX[frameIndex],
                                      game.frameDy[game.facing][di + 1] - game.objectOffsetY[frameIndex] - 87 - game.screenOffY,
                                      64, 89);
                            g.drawImage(game.images[16],
                                        game.frameDy[game.facing][di] + game.objectOffsetX[frameIndex] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - game.screenOffY - game.objectOffsetY[frameIndex] + 4, 36);
                            break;

                        case 5:   // collapsing floor, intact (images[19])
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX + game.objectOffsetX[frameIndex],
                                      game.frameDy[game.facing][di + 1] - game.objectOffsetY[frameIndex] - 38 - game.screenOffY,
                                      56, 38);
                            g.drawImage(game.images[19],
                                        game.frameDy[game.facing][di] + game.objectOffsetX[frameIndex] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - game.screenOffY - game.objectOffsetY[frameIndex], 36);
                            break;

                        // Uses the same frameCount test as the damage check in updateHitEffects,
                        // so a trap drawn raised is one that hurts.
                        case 6:   // trap raised/lowered by frameCount (images[16])
                            if (game.frameCount > 20)
                            {
                                g.setClip(game.frameDy[game.facing][di] - game.screenOffX + game.objectOffsetX[frameIndex],
                                          game.frameDy[game.facing][di + 1] - game.objectOffsetY[frameIndex] - 55 - game.screenOffY,
                                          52, 55);
                                g.drawImage(game.images[16],
                                            game.frameDy[game.facing][di] + game.objectOffsetX[frameIndex] - game.screenOffX - 64,
                                            game.frameDy[game.facing][di + 1] - game.screenOffY - game.objectOffsetY[frameIndex], 36);
                            }
                            else
                            {
                                g.setClip(game.frameDy[game.facing][di] - game.screenOffX + game.objectOffsetX[frameIndex],
                                          game.frameDy[game.facing][di + 1] - game.objectOffsetY[frameIndex] - 32 - game.screenOffY,
                                          52, 32);
                                g.drawImage(game.images[16],
                                            game.frameDy[game.facing][di] + game.objectOffsetX[frameIndex] - game.screenOffX - 64,
                                            game.frameDy[game.facing][di + 1] - game.screenOffY - game.objectOffsetY[frameIndex] + 55, 36);
                            }
                            break;

                        case 7:   // spike trap (images[16])
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX + game.objectOffsetX[frameIndex],
                                      game.frameDy[game.facing][di + 1] - game.objectOffsetY[frameIndex] - 55 - game.screenOffY,
                                      52, 55);
                            g.drawImage(game.images[16],
                                        game.frameDy[game.facing][di] + game.objectOffsetX[frameIndex] - game.screenOffX - 64,
                                        game.frameDy[game.facing][di + 1] - game.screenOffY - game.objectOffsetY[frameIndex], 36);
                            break;

                        // Codes 8 and 21 look the same. An attack turns 8 into floor and 21 into a
                        // potion.
                        case 8:   // breakable object (images[14])
                        case 21:
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX + game.itemOffsetX[frameIndex],
                                      game.frameDy[game.facing][di + 1] - game.objectOffsetY[frameIndex] - 32 - game.screenOffY,
                                      21, 24);
                            g.drawImage(game.images[14],
                                        game.frameDy[game.facing][di] + game.itemOffsetX[frameIndex] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - game.screenOffY - 8 - game.objectOffsetY[frameIndex], 36);
                            break;

                        case 9:   // key item (images[17])
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX + game.itemOffsetX[frameIndex],
                                      game.frameDy[game.facing][di + 1] - game.itemOffsetY[frameIndex] - 11 - game.screenOffY,
                                      15, 11);
                            g.drawImage(game.images[17],
                                        game.frameDy[game.facing][di] + game.itemOffsetX[frameIndex] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - game.screenOffY - game.itemOffsetY[frameIndex], 36);
                            break;

                        case 10:  // skull (images[18])
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX + game.itemOffsetX[frameIndex],
                                      game.frameDy[game.facing][di + 1] - game.itemOffsetY[frameIndex] - 21 - game.screenOffY,
                                      17, 21);
                            g.drawImage(game.images[18],
                                        game.frameDy[game.facing][di] + game.itemOffsetX[frameIndex] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - game.screenOffY - game.itemOffsetY[frameIndex], 36);
                            break;

                        case 11:  // potion (images[15])
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX + game.itemOffsetX[frameIndex],
                                      game.frameDy[game.facing][di + 1] - game.itemOffsetY[frameIndex] - 18 - game.screenOffY,
                                      18, 18);
                            g.drawImage(game.images[15],
                                        game.frameDy[game.facing][di] + game.itemOffsetX[frameIndex] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - game.screenOffY - game.itemOffsetY[frameIndex], 36);
                            break;

                        // The sphere sheet starts 128 px in, and walkPhase * 58 steps between its
                        // two 58-px frames.
                        case 12:  // animated sphere (images[13], alternating frames)
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX + game.objectOffsetX[frameIndex],
                                      game.frameDy[game.facing][di + 1] - game.objectOffsetY[frameIndex] - 70 - game.screenOffY,
                                      58, 70);
                            g.drawImage(game.images[13],
                                        game.frameDy[game.facing][di] + game.objectOffsetX[frameIndex] - game.screenOffX - 128 - game.walkPhase * 58,
                                        game.frameDy[game.facing][di + 1] - game.screenOffY - game.objectOffsetY[frameIndex], 36);
                            break;

                        // Torch offsets are indexed by the full facing value, not facing % 6.
                        case 13:  // torch (images[9])
                            g.setClip(game.frameDy[game.facing][di] - game.screenOffX + game.torchOffsetX[game.facing],
                                      game.frameDy[game.facing][di + 1] - game.torchOffsetY[game.facing] - 40 - game.screenOffY,
                                      9, 30);
                            g.drawImage(game.images[9],
                                        game.frameDy[game.facing][di] + game.torchOffsetX[game.facing] - game.screenOffX - game.walkPhase * 9,
                                        game.frameDy[game.facing][di + 1] - 10 - game.screenOffY - game.torchOffsetY[game.facing], 36);
                            break;

                        // Drawn with a full-screen clip, so the whole image shows.
                        case 51:  // sword pickup (images[34]) – drawn unclipped
                            g.setClip(0, 0, game.screenWidth, game.screenHeight);
                            g.drawImage(game.images[34],
                                        game.frameDy[game.facing][di] + game.itemOffsetX[frameIndex] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - game.screenOffY - game.itemOffsetY[frameIndex], 36);
                            break;

                        case 52:  // crystal exit (images[4]) – drawn unclipped
                            g.setClip(0, 0, game.screenWidth, game.screenHeight);
                            g.drawImage(game.images[4],
                                        game.frameDy[game.facing][di] + game.itemOffsetX[frameIndex] - game.screenOffX,
                                        game.frameDy[game.facing][di + 1] - game.screenOffY - game.itemOffsetY[frameIndex], 36);
                            break;

                        default:
                            break;
                    }

                    // Collapsing floor (tile codes 60..91): floor plus sinking slab
                    if (tileCode > 59 && tileCode < 92)
                    {
                        // Collapsing codes 60–91 draw floor and then the slab, lowered by
                        // sinkOffsets[(code - 60) >> 1]: code 70 sinks 7 px and code 89 sinks 52
                        // px.
                        g.setClip(game.frameDy[game.facing][di] - game.screenOffX,
                                  game.frameDy[game.facing][di + 1] - game.clipHeights[frameIndex] - game.screenOffY,
                                  game.clipWidths[frameIndex], game.clipHeights[frameIndex]);
                        g.drawImage(game.images[12],
                                    game.frameDy[game.facing][di] - game.spriteShiftX[frameIndex] - game.screenOffX,
                                    game.frameDy[game.facing][di + 1] - game.screenOffY, 36);

                        g.setClip(game.frameDy[game.facing][di] - game.screenOffX + game.objectOffsetX[frameIndex],
                                  game.frameDy[game.facing][di + 1] - game.objectOffsetY[frameIndex] - 32 - game.screenOffY - game.sinkOffsets[tileCode - 60 >> 1],
                                  52, 32);
                        g.drawImage(game.images[19],
                                    game.frameDy[game.facing][di] + game.objectOffsetX[frameIndex] - game.screenOffX,
                                    game.frameDy[game.facing][di + 1] - game.screenOffY - game.objectOffsetY[frameIndex] - game.sinkOffsets[tileCode - 60 >> 1], 36);
                    }

                    // ── Enemy sprite render loop ───────────────────────────────
                    // If occupancy[col][row] != 0, one or more enemies are standing here.
                    // Each 4-bit group holds a slot index + 1.
                    if (game.occupancy[game.tileX + stepX][game.tileY + stepY] > 0)
                    {
                        // The low 4 bits hold the slot added last; after drawing, a shift right by
                        // 4 reaches the next slot, and the loop ends when the cell is 0. This
                        // empties occupancy as it draws. For example, slots 2 then 5 on one tile
                        // store 3*16 + 6 = 54, and paint draws slot 5 first, then slot 2.
                        while (game.occupancy[game.tileX + stepX][game.tileY + stepY] > 0)
                        {
                            int enemySlot = game.occupancy[game.tileX + stepX][game.tileY + stepY] & 0xF;
                            enemySlot--;
                            // Values 11–15 would name slots 10–14, which aren't enemies, so they
                            // fall back to slot 0.
                            if (enemySlot > 9) enemySlot = 0;

                            // Project enemy position through current facing rotation
                            game.cosA = game.sin(360 - (game.facing * 15 + 5));
                            game.sinA = game.cos(360 - (game.facing * 15 + 5));
                            rotatedEnemyX = (game.cosA * game.enemyLastDx[enemySlot] - game.sinA * game.enemyLastDy[enemySlot]) >> 12;
                            rotatedEnemyY = (game.sinA * game.enemyLastDx[enemySlot] + game.cosA * game.enemyLastDy[enemySlot]) >> 12;

                            int screenX = rotatedEnemyX;
                            int screenY = rotatedEnemyY * 10 / game.viewScale;

                            // Anchor 40 is BOTTOM | RIGHT.
                            if (game.enemyType[enemySlot] == 11)
                            {
                                // Type 11
                                g.setClip(game.centerX + rotatedEnemyX - 10, game.screenHeight - screenY - 38 - 35, 20, 20);
                                g.drawImage(game.images[14], game.centerX + rotatedEnemyX + 10, game.screenHeight - 38 - screenY - 15, 40);
                            }
                            else if (game.enemyType[enemySlot] == 2 || game.enemyType[enemySlot] == 4)
                            {
                                // Patrolling enemy (type 2 and 4)
                                g.setClip(game.centerX + rotatedEnemyX - 32, game.screenHeight - screenY - 38 - 65, 64, 65);
                                // Patrol enemies use the images[13] sheet in 64-px frames chosen
                                // by walkPhase.
                                g.drawImage(game.images[13],
                                            game.centerX + rotatedEnemyX - 32 - game.walkPhase * 64,
                                            game.screenHeight - 38 - screenY, 36);
                            }
                            else
                            {
                                // Standard enemy – choose animation row by screen position
                                int animRow;
                                // animRow picks a pair of sheet columns: 2 when screenX is
                                // positive and exceeds screenY, 0 when screenY exceeds |screenX|,
                                // otherwise 4. For example, screenX 20 and screenY 10 give 2.
                                // walkPhase then alternates within the pair unless the enemy is
                                // stunned.
                                if (screenX > 0 && screenX > screenY)      animRow = 2;
                                else if (screenY > Math.abs(screenX))       animRow = 0;
                                else                                        animRow = 4;

                                // Alternate frames unless stunned
                                if (game.stunTimer[enemySlot] == 0)
                                    animRow += game.walkPhase;

                                // The clip is sized to one frame of this type and centred on the
                                // projected point, 38 px above the bottom edge.
                                g.setClip(game.centerX + screenX - (game.spriteWidths[game.enemyType[enemySlot]] >> 1),
                                          game.screenHeight - 38 - screenY - game.spriteHeights[game.enemyType[enemySlot]],
                                          game.spriteWidths[game.enemyType[enemySlot]],
                                          game.spriteHeights[game.enemyType[enemySlot]]);

                                // Type 10 on level 6: flickering round rectangle behind it
                                if (game.level == 6 && game.enemyType[enemySlot] == 10)
                                {
                                    // The blue channel alternates between 0 and 192 with
                                    // walkPhase, so the rectangle flickers.
                                    g.setColor(192, 192, game.walkPhase * 192);
                                    g.fillRoundRect(game.centerX + screenX - (game.spriteWidths[game.enemyType[enemySlot]] >> 1),
                                                    game.screenHeight - 38 - screenY - game.spriteHeights[game.enemyType[enemySlot]],
                                                    game.spriteWidths[game.enemyType[enemySlot]],
                                                    game.spriteHeights[game.enemyType[enemySlot]], 20, 20);
                                }

                                // The sheet is images[20 + type]: type 1 uses slot 21, type 3 slot
                                // 23, type 6 slot 26 and type 10 slot 30.
                                g.drawImage(game.images[20 + game.enemyType[enemySlot]],
                                            game.centerX + screenX
                                            - (game.spriteWidths[game.enemyType[enemySlot]] >> 1)
                                            - animRow * game.spriteWidths[game.enemyType[enemySlot]],
                                            game.screenHeight - 38 - screenY, 36);

                                // Stun effect
                                if (game.stunTimer[enemySlot] > 0)
                                {
                                    // & 7 gives a vertical jitter of 0 to 7 px.
                                    int sparkJitter = game.random.nextInt() & 7;
                                    g.setClip(game.centerX + screenX - 11, game.screenHeight - 71 - screenY + sparkJitter, 23, 23);
                                    g.drawImage(game.images[33],
                                                game.centerX + screenX - 11 - 23,
                                                game.screenHeight - 48 - screenY + sparkJitter, 36);
                                }
                            }

                            // Shift occupancy bitmask to check next enemy on this tile
                            game.occupancy[game.tileX + stepX][game.tileY + stepY] =
                                game.occupancy[game.tileX + stepX][game.tileY + stepY] >> 4;
                        }
                    }

                    // ── Player sprite ─────────────────────────────────────────
                    // At dead-centre of the grid (stepX==0, stepY==0) draw the player.
                    if (stepX == 0 && stepY == 0 && game.fallTimer == 0
                        && (game.endTimer == 0 || game.endMode == 1))
                    {
                        // The player is drawn at the centre cell, so it layers with the map like
                        // enemies. It is skipped while falling (drawn in the floor pass) and
                        // during an exit (drawn rising below).
                        g.setClip(game.centerX - 13, game.screenHeight - 92, 29, 54);
                        if (game.attackMode == 0)
                        {
                            // Normal stance – sinks with a collapsing tile
                            if (game.tileMap[game.tileX][game.tileY] < 59)
                            {
                                g.drawImage(game.images[0],
                                            game.centerX - 13 - game.spriteOffsets[game.animFrame],
                                            game.screenHeight - 38, 36);
                            }
                            else
                            {
                                // Above code 59 the standing player sinks with the collapsing
                                // floor, using the same sinkOffsets as the slab.
                                g.drawImage(game.images[0],
                                            game.centerX - 13 - game.spriteOffsets[game.animFrame],
                                            game.screenHeight - 38 - game.sinkOffsets[game.tileMap[game.tileX][game.tileY] - 60 >> 1], 36);
                            }
                        }
                        if (game.attackMode == 1)   // sword swing
                        {
                            g.setClip(game.centerX - 25, game.screenHeight - 87, 52, 49);
                            // Frame column 52*(actionTimer - 2): actionTimer 3 shows column 1 and
                            // 2 shows column 0.
                            g.drawImage(game.images[27], game.centerX - 25 - 52 * (game.actionTimer - 2), game.screenHeight - 38, 36);
                        }
                        if (game.attackMode == 2 || game.attackMode == 3)   // jump
                        {
                            g.setClip(game.centerX - 13, game.screenHeight - 106, 26, 68);
                            // attackMode 2 shows column 0 and 3 shows column 1 of the 26-px jump
                            // frames.
                            g.drawImage(game.images[28], game.centerX - 13 - (game.attackMode - 2) * 26, game.screenHeight - 38, 36);
                        }
                        if (game.attackMode == 4)   // death pose
                        {
                            g.setClip(game.centerX - 30, game.screenHeight - 84, 41, 46);
                            // animFrame 0–2, advanced by the death branch of updateGame, selects
                            // the 41-px pose.
                            g.drawImage(game.images[29], game.centerX - 30 - 41 * game.animFrame, game.screenHeight - 38, 36);
                        }
                        // Hit flash
                        if (game.invulnTimer > 0 && game.endMode == 0)
                        {
                            // The flash is skipped once a death has set endMode 1.
                            int flickerX = game.random.nextInt() % 6;
                            int flickerY = game.random.nextInt() % 6;
                            g.setClip(game.centerX - 11 + flickerX, game.screenHeight - 81 + flickerY, 23, 23);
                            g.drawImage(game.images[33], game.centerX - 11 + flickerX, game.screenHeight - 81 + flickerY, 20);
                        }
                    }
                }

                // Exit-mode player sprite (rising during level-complete)
                if (game.endTimer > 0 && game.endMode == 0)
                {
                    // The player rises 6 px per endTimer step, 180 px at endTimer 30.
                    g.setClip(game.centerX - 15, game.screenHeight - 92 - game.endTimer * 6, 29, 54);
                    g.drawImage(game.images[0], game.centerX - 15 - game.spriteOffsets[game.animFrame],
                                game.screenHeight - 38 - game.endTimer * 6, 36);
                }
            }

            // ── HUD overlay ───────────────────────────────────────────────────
            g.setClip(0, 0, game.screenWidth, game.screenHeight);
            // The HUD strip is drawn after the scene, so it covers anything the view draws at the
            // top.
            g.drawImage(game.images[1], 0, 0, 20);  // top HUD strip

            // Health bar frame
            g.setClip(game.screenWidth - 45, 0, 45, 17);
            g.drawImage(game.images[14], game.screenWidth - 45, 0, 20);
            // Health bar fill
            g.setClip(game.screenWidth - 43, 3, game.health + 1, 10);
            g.drawImage(game.images[14], game.screenWidth - 45, -14, 20);

            // Key icon (shown only when player has a key)
            if (game.hasKey == 1)
            {
                // The icon shows only while a key is carried.
                g.setClip(game.screenWidth - 16, 18, 15, 11);
                g.drawImage(game.images[17], game.screenWidth - 16, 18, 20);
            }

            // ── Story dialogue overlay ────────────────────────────────────────
            if (game.storyActive > 0)
            {
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                g.setFont(Font.getFont(0, 0, 8));

                // Texts 0, 4, 6, 8 and 15 are blank scenes: they get no box, only the Skip strip
                // (and the orb for 15).
                if (game.storyIndex != 0 && game.storyIndex != 4
                    && game.storyIndex != 6 && game.storyIndex != 8
                    && game.storyIndex != 15)
                {
                    // Dialogue box
                    g.setColor(255, 255, 255);
                    // White box with a two-pixel dark border, leaving 80 px at the bottom for the
                    // view and the Skip strip.
                    g.fillRect(5, 15, game.screenWidth - 10, game.screenHeight - 80);
                    g.setColor(44, 31, 23);   // dark brown border
                    g.drawRect(5, 15, game.screenWidth - 10, game.screenHeight - 80);
                    g.drawRect(6, 16, game.screenWidth - 12, game.screenHeight - 82);

                    // Text fades in and out with storyFade
                    g.setColor(192 - game.storyFade * 2, 192 - game.storyFade * 2, 192 - game.storyFade * 2);
                    // Lines sit 20 px apart from y = 20. The colour is 192 - 2*storyFade per
                    // channel, so fade 72 gives grey 48 on the white box.
                    for (int i = 0; i < game.storyTexts[game.storyIndex].length; i++)
                        g.drawString(game.storyTexts[game.storyIndex][i], 10, 20 + i * 20, 20);
                }

                // Special dialogue indicators
                if (game.storyIndex == 15)
                {
                    // Shrinking flickering orb
                    g.setColor(192, 192, game.storyTimer % 2 * 192);
                    // The orb size is 40 - 4*storyTimer, reaching 0 at timer 10. On odd frames it
                    // turns fully blue and shifts 2 px right.
                    g.fillRoundRect(game.centerX - (20 - game.storyTimer * 2) + game.storyTimer % 2 * 2,
                                    game.screenHeight - 58 - 40,
                                    40 - game.storyTimer * 4, 40 - game.storyTimer * 4, 38, 38);
                    g.setClip(game.centerX - 16, game.screenHeight - 49, game.spriteOffsets[game.actionTimer + 5], 31);
                    g.drawImage(game.images[27], game.centerX + game.spriteOffsets[game.actionTimer + 3], game.screenHeight - 18, 36);
                }

                // "Skip" label at bottom
                g.setClip(0, 0, game.screenWidth, game.screenHeight);
                g.setColor(0, 0, 0);
                // A black strip over the bottom 45 px carries the Skip label whenever any text is
                // active.
                g.fillRect(0, game.screenHeight - 45, game.screenWidth, 45);
                g.setColor(192, 192, 192);
                g.drawString(game.menuLabels[12], 3, game.screenHeight - 43, 20);
            }
        }
    }
}

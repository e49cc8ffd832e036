/*
 * Runs the game as one thread: a loop paced to one frame per 55 ms dispatches on the byte state,
 * where codes below 14 are menu and level-intro screens, 14 is play, and 15 to 18 are attract,
 * ending and intro sequences. setState tears down and rebuilds each screen's data. Text lines
 * become per-glyph sprites that fly in and out under startTextFly and updateText, and a finished
 * fly-out stores the selected line in pendingAction, which the state's handler in run then acts
 * on. During play, updatePlay moves the player in 8.8 fixed point against the tile map, then
 * updates weapons, moving groups, pickups and effects on parallel static arrays indexed by object
 * slot. Key input arrives through setKey, and options, the saved game and the score table persist
 * in three record stores.
 */
package welnenia;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * contains most of the main application logic
 */
public class GameWorld extends Thread {
    /**
     * Set by the constructor to the most recently built thread.
     */
    public static GameWorld instance;
    /**
     * Bindings for left, right, up, down and pause, in the order setKey tests them. A value of 0
     * marks an unbound slot, which allKeysSet reports and which setKeyCode leaves behind when a
     * code moves to another slot. The default up code, -1, is also the code setKey treats as
     * prevHeld.
     */
    public static int[] keyCodes = { -3, -4, -1, -5, -7};
    /**
     * Points added by collectItem, indexed by objType. They are added on every call, including
     * each frame of a repeated contact, so the types touched repeatedly (9 and 19 to 26) hold 0. A
     * type above 26 would index past the end.
     */
    private static final byte[] scoreTable = {0,0,0,0,1,10,5,100,50,0,25,25,25,20,20,20,20,20,20,0,0,0,0,0,0,0,0};
    /**
     * Frames left on levels whose levelTimer is 1. The HUD shows countdown >> 4, so 16 frames make
     * one displayed unit. On the bonus screen it instead holds bonus * 5 << 4.
     */
    public static int countdown;
    /**
     * Rest position of each object slot in pixels; updatePlatforms adds the group's current path
     * offset to it every frame.
     */
    public static short[] originX;
    public static short[] originY;
    /**
     * Current pixel position of each slot; slot N (the level object count) and above hold the
     * player and its attached sprites.
     */
    public static short[] objX;
    public static short[] objY;
    /**
     * Per-slot flag word. -1 switches a slot off and is tested as such throughout. Bit 0x2000 is
     * set on the player when it faces left, and bit 0x1000 is set on a slot when it is hit or when
     * the player is damaged.
     */
    public static short[] objFlags;
    public static byte[] objFrame;
    public static byte[] objSize;
    /**
     * Behaviour code per slot, with 0 meaning empty; collectItem, hitSprite and the bullet pool
     * branch on these values.
     */
    protected static byte[] objType;
    /**
     * Index into counterValues for slots that can be shot, or -1; slots sharing an index draw from
     * one value.
     */
    protected static byte[] objCounter;
    /**
     * Index of the path group (pathMembers) and motion group (motionMembers) that move or animate
     * the slot, or -1 for none.
     */
    protected static byte[] objPathGroup;
    protected static byte[] objMotionGroup;
    /**
     * Remaining hit value per counter, started from counterStart of its kind and lowered by
     * counterStep on each hit.
     */
    protected static byte[] counterValues;
    /**
     * Kind of each counter, indexing counterStart and counterDamage.
     */
    protected static byte[] counterKind;
    /**
     * Per path group, the current entry into its shape in pathPoints (a multiple of 3), stored as
     * a byte and read back unsigned.
     */
    protected static byte[] pathIndex;
    /**
     * Time already spent in the current path segment, in the same units as the segment durations.
     */
    protected static short[] pathPhase;
    /**
     * Path scale per axis in 1/384 units; a scale of 384 moves members by the shape's own
     * coordinates.
     */
    protected static short[] pathScaleX;
    protected static short[] pathScaleY;
    /**
     * Each frame adds 1200 / pathSpeed to the phase, so larger values move more slowly; 100 adds
     * 12 per frame.
     */
    protected static short[] pathSpeed;
    /**
     * Index into pathPoints of each group's shape.
     */
    public static byte[] pathShape;
    /**
     * Offset of each group from its members' rest positions, recomputed by updatePlatforms.
     */
    public static short[] pathOffsetX;
    public static short[] pathOffsetY;
    /**
     * Slot indexes belonging to each path group; replaceSprite and killSprite take slots out of
     * these lists.
     */
    protected static byte[][] pathMembers;
    protected static short pathCount;
    /**
     * Per motion group, the time spent in the current frame step, advanced by the same rule as
     * pathPhase.
     */
    protected static short[] motionPhase;
    protected static short[] motionSpeed;
    /**
     * Current entry of each motion group into its enemyFrames sequence (a multiple of 3).
     */
    protected static byte[] motionStep;
    /**
     * Index into enemyFrames of each motion group's sequence.
     */
    public static byte[] motionTableIndex;
    protected static byte[][] motionMembers;
    protected static short motionCount;
    /**
     * Per counter kind, read from statics.bin: the starting hit value, and the health a touch
     * costs the player.
     */
    protected static byte[] counterStart;
    protected static byte[] counterDamage;
    /**
     * Read from statics.bin: point lists of (x, y, duration) triples used as path shapes.
     */
    public static short[][] pathPoints;
    /**
     * Read from statics.bin: frame sequences of (frame, flags, duration) triples applied to motion
     * groups.
     */
    public static short[][] enemyFrames;
    /**
     * Player health, capped at 3; a hit that takes it below 0 starts the dying sequence.
     */
    protected static int health;
    /**
     * Amount one hit removes from a counter; placePlayer sets it to 1.
     */
    protected static int counterStep;
    /**
     * Lives, capped at 99. Retries continue while lives stays at 0 or more, so starting from 3 the
     * fourth death ends the game.
     */
    protected static int lives;
    /**
     * Coins gathered in the current level, where a type 5 coin counts 10; state 3 tallies them and
     * then clears the value.
     */
    protected static int levelCoins;
    /**
     * Coins toward the next extra life. It is reset to 0 when it reaches 100, not reduced by 100.
     */
    protected static int coinCount;
    protected static int bonus;
    protected static int score;
    /**
     * Bits 1, 2 and 4 are set by the parts of types 10, 11 and 12. Once all three are set the
     * value becomes 8 as the exit is revealed, and the HUD shows all three lit for any value above
     * 7.
     */
    protected static int parts;
    /**
     * Horizontal velocity in 1/256 pixel per frame, the same 8.8 fixed point as playerX.
     */
    protected static int velX;
    /**
     * Target horizontal velocity from the held direction: -1280, 0 or 1280.
     */
    protected static int targetVelX;
    /**
     * Top left of the player's collision box in 8.8 fixed point. The box is 7 pixels wide and 16
     * high, since the collision code probes x to x + 6 and y to y + 15.
     */
    protected static int playerX;
    protected static int playerY;
    protected static int velY;
    /**
     * Added to velY every frame; 320 in 8.8 units.
     */
    protected static int gravity;
    /**
     * Start sprite position in pixels, from the level header.
     */
    protected static int startX;
    protected static int startY;
    /**
     * Player mode set by setPlayerMode: 0 normal, 1 after a hit (further hits ignored for about 32
     * frames), 2 falling away after death, 3 dead, 4 moving to the exit, 5 level done. The attract
     * handler in run also uses -1.
     */
    protected static byte playerState;
    /**
     * Frame timer for modes 1, 2 and 4, advanced by 256 per frame.
     */
    protected static short stateTimer;
    /**
     * Whether the player landed during the previous frame and during this one; moveVertical uses
     * the previous value to choose between stopping and bouncing.
     */
    protected static boolean wasGrounded;
    protected static boolean grounded;
    /**
     * Weapon swing state: 0 idle; 1 swinging, with swingStep counting 0 to 4; 2 finished and
     * waiting for down to be released.
     */
    protected static int swingState;
    protected static int swingStep;
    /**
     * Fraction of the current frame still to be moved, where 256 is a whole frame.
     */
    protected static int stepBudget;
    /**
     * Signed pixel distance from the box edge to the next tile boundary in the direction of
     * travel.
     */
    protected static int edgeX;
    protected static int edgeY;
    /**
     * Frame fraction (times 256) until that boundary is reached, per axis; 0x40000000 when the
     * axis is not moving.
     */
    protected static int stepFracX;
    protected static int stepFracY;
    /**
     * Weapon upgrade levels, each 0 to 2, cleared by resetPowerups and loadGame.
     */
    protected static byte rotorLevel;
    protected static byte fireLevel;
    protected static byte auxLevel;
    /**
     * Fixed slots that loadLevel places after the N level objects: player N, swing N+1 and N+2,
     * aux N+3 to N+5, rotor N+6 and N+7, bullets N+8 to N+15, HUD N+16 to N+20.
     */
    protected static int playerSlot;
    /**
     * 0 when facing right and 8192 when facing left; the value doubles as the 0x2000 flag bit.
     */
    protected static int facing;
    /**
     * Facing from the level header, applied by placePlayer.
     */
    protected static int startFacing;
    protected static boolean wasUpHeld;
    protected static int shotSlot;
    protected static int rotorSlot;
    protected static int auxSlot;
    /**
     * Slot of the last type 2 object in the level, or -1.
     */
    protected static int spawnIndex;
    /**
     * Slots of the last type 10, 11 and 12 objects. replaceSprite copies their type and group, and
     * updateEffects their frame, onto destroyed targets.
     */
    protected static int partA;
    protected static int partB;
    protected static int partC;
    /**
     * Slot of the last type 4 object with x of at least 256; used the same way as a template for
     * type 19 targets.
     */
    protected static int coinIndex;
    /**
     * Slot of the type 9 object. loadLevel hides it with type 0 until collectItem restores type 9.
     */
    protected static int exitIndex;
    protected static int bulletSlot;
    protected static int hudSlot;
    /**
     * Rotating start for the bullet slot search, so slots are reused round-robin.
     */
    protected static int bulletPoolStart;
    /**
     * Camera position and its per-frame velocity in 8.8 fixed point, smoothed in updatePlay.
     */
    protected static int cameraX;
    protected static int cameraY;
    protected static int camVelX;
    protected static int camVelY;
    /**
     * Parallel arrays with one entry per running effect: the type to restore when it ends, the
     * slot, a timer, the kind (0 vanish, 1 turn into a falling item, 2 end in place, 10 falling),
     * effectSpare and the fall speed. addEffect and removeEffect keep all six the same length.
     */
    protected static byte[] effectType;
    protected static byte[] effectSlot;
    protected static byte[] effectTimer;
    protected static byte[] effectKind;
    protected static byte[] effectSpare;
    protected static byte[] effectVelY;
    /**
     * Text fly acceleration per axis, in 8.8 units per step squared: 455, -455 or 0.
     */
    protected static int textAccelX;
    protected static int textAccelY;
    /**
     * Per-sprite step delays, so that lines start moving one after another.
     */
    protected static int[] textDelayX;
    protected static int[] textDelayY;
    /**
     * Home position of each text sprite in 8.8 fixed point.
     */
    protected static int[] spriteOffsetX;
    protected static int[] spriteOffsetY;
    /**
     * State to return to when the settings screen is left.
     */
    protected static byte settingsReturnState = -1;
    /**
     * Displayed glyph per text sprite, where 0 is blank and is used for blinking; spriteText holds
     * the real glyph to restore.
     */
    protected static byte[] spriteFrame;
    /**
     * Current screen position of each text sprite.
     */
    protected static short[] spriteX;
    protected static short[] spriteY;
    private static byte[] spriteText;
    /**
     * Frames since start, used for animation phases.
     */
    private static long frameCount = 0L;
    /**
     * Frames since the last setState, which resets it; the timed screens key on it.
     */
    private static long stateTicks;

    /**
     * For each menu, the textStrings index of each line, paired entry by entry with menuLineKinds.
     */
    protected static final byte[][] menuLayouts = new byte[][] {
            new byte[] {0,1,2,3,4}
            , new byte[] {2,5,6,50,7,53}
            , new byte[] {7,8,9,10,11,49,53}
            , new byte[] {12,13,14,15,14}
            , new byte[] {16,17,2,54}
            , new byte[] {18,14,14}
            , new byte[] {19,15,14}
            , new byte[] {20,21,22,23}
            , new byte[] {3,14,14,14,14,14,14,24}
            , new byte[] {14,14,14,14,14,14,14,24}
            , new byte[] {43,44,45,46,47,48,24}
            , new byte[] {0,55,1,2,3,4}
            , new byte[] {56,57,58,14,14,14,14,14}
            , new byte[] {59}
            , new byte[] {18,60,61,62,63,64}
            , new byte[] {65,66,67,68,69,14,24}
            , new byte[] {70,71,14,14,14,14,14,14}
            , new byte[] {72,73,74,75,76,14,14,14}
            , new byte[] {77,78,14,14,14,14,14,14}
    };

    /**
     * Strings from stringsen.bin, already converted to font glyph indexes.
     */
    protected static byte[][] textStrings;

    //line kinds per menu entry (1 adds a gap after the line)
    protected static final byte[][] menuLineKinds = new byte[][] {
            {1,2,2,2,2}
            ,{1,3,3,3,2,2}
            ,{1,4,4,4,4,4,2}
            ,{1,0,0,0,0}
            ,{1,2,2,2}
            ,{1,0,0}
            ,{1,0,0}
            ,{1,0,5,2}
            ,{1,0,0,0,0,0,1,6}
            ,{1,0,0,1,0,0,0,6}
            ,{0,1,0,0,0,0,6}
            ,{1,2,2,2,2,2}
            ,{0,0,0,0,0,0,0,0}
            ,{0}
            ,{1,0,0,0,0,0}
            ,{0,0,1,0,0,0,2}
            ,{0,1,1,1,1,1,1,1}
            ,{0,0,0,0,0,1,1,1}
            ,{0,0,1,1,1,1,1,1}
    };

    /**
     * For each selectable line (kind above 1): the index of its first text sprite, its glyph count
     * and its kind.
     */
    private static short[] savedStart;
    private static byte[] savedLength;
    private static byte[] savedKind;

    private static byte textIndex;  //selected line
    private static byte pendingAction;  //when not negative: action waiting
    /**
     * Input mode for the selected line: 0 navigating, 1 waiting for any key to assign, 2 entering
     * characters, 3 like 0 except that a kind 2 line cannot be left.
     */
    private static byte textState;
    private static long tick;  //incremented time in that state
    /**
     * Steps since the current text transition began.
     */
    private static int transitionStep;
    private static short scrollStepX;  //map scroll position x
    private static short scrollStepY;  //map scroll position y
    private static byte scrollDirX = 1;  //map auto scroll direction x
    private static byte scrollDirY = 1;  //map auto scroll direction y
    /**
     * 0 means no text transition, 1 flying in, 2 flying out. When a fly-out ends, updateText
     * copies textIndex into pendingAction.
     */
    private static byte textFlyMode = 0;
    /**
     * Last key value seen by updateText, so that each press is handled once.
     */
    private static int lastKeyState;
    /**
     * Text sprite under the character cursor, and the cursor's position within its line.
     */
    private static int cursorIndex;
    private static int charIndex;
    /**
     * Coins still to be tallied on the level-end screen.
     */
    private static int remainingCoins;
    /**
     * Code of the most recent press, set to 0 once any key is released.
     */
    public static int pressedKey;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean pauseHeld;
    public static boolean prevHeld;
    public static boolean nextHeld;
    public static boolean selectHeld;
    public static boolean upHeldPrev;
    /**
     * Starting stage and level read from statics.bin; loadGame replaces them on continue.
     */
    private byte stageToLoad;
    private byte levelToLoad;

    /**
     * Stage and level last fully loaded, written out by saveGame.
     */
    public static byte savedStage;
    public static byte savedLevel;
    /**
     * Level header value. 1 turns on the countdown, and 2 sends a finished level to state 16
     * instead of the tally.
     */
    public static int levelTimer;
    protected static byte nextStage;  //level that will be started next
    protected static byte nextLevel;
    protected static String levelTitle;
    protected static String levelText;
    /**
     * Map section numbers for layers 1 and 0, set from the level header and loaded by
     * loadMapSections.
     */
    public static int overlaySection;
    public static int mapSection;
    public static MapCanvas canvas;
    /**
     * Starts at 99, which matches no state, so the first setState always rebuilds.
     */
    public static byte state = 99;

    /**
     * Whether the main menu was built with the extra continue line; run shifts selections by it.
     */
    private static boolean hasSave;

    /**
     * Nine 16-pixel blocks for the menu ring animation: grid position, start, size, unit direction
     * (times 4096), home position and per-block delay.
     */
    public static short[] ringGridX;
    public static short[] ringGridY;
    public static short[] ringStartX;
    public static short[] ringStartY;
    public static short[] ringSizeX;
    public static short[] ringSizeY;
    public static short[] ringDeltaX;
    public static short[] ringDeltaY;
    public static short[] ringBaseX;
    public static short[] ringBaseY;  //ring base
    public static short[] ringDelay;
    /**
     * 1 flying in, 2 flying out, 3 rested in, 4 rested out; the constructor starts it at 4.
     */
    public static byte ringMode;

    private static int ringStep;
    /**
     * Sound data per effect and the priority each plays at; playSound replaces a still-playing
     * sound only with one of equal or higher priority.
     */
    private static byte[] soundEffectHurt;
    private static byte hurtPriority = 100;
    private static byte[] soundEffectSpare;
    private static byte selectPriority = 10;
    private static byte[] soundEffectKill;
    private static byte killPriority = 110;
    private static byte[] soundEffectShoot;
    private static byte shootPriority = 20;
    private static byte[] soundEffectGem;
    private static byte gemPriority = 30;
    private static byte[] soundEffectTick;
    private static byte tickPriority = 10;
    private static byte[] soundEffectMenu;
    private static byte menuPriority = 20;
    private static byte[] soundEffectFall;
    private static byte fallPriority = 127;
    private static byte levelMusicPriority = 20;
    private static byte[] soundEffectCoin;
    private static byte coinPriority = 20;
    private static byte[] soundEffectLife;
    private static byte lifePriority = 127;
    private static byte[] soundEffectPower;
    private static byte powerPriority = 127;
    private static byte[] soundEffectUpgrade;
    private static byte upgradePriority = 127;
    private static byte exitPriority = 120;
    private static byte endingPriority = 127;

    private static boolean vibrationEnabled = true;
    /**
     * Options stored in OPTIONS; sound stays off until loadOptions reads a stored value.
     */
    private static boolean soundEnabled = false;
    /**
     * Priority of the sound last started; 0 once it has stopped.
     */
    private static byte lastPriority = 0;
    private static Sound sound;
    /**
     * Six 7-byte records (three name glyphs, then four score bytes); ranks 1 to 6 live in record
     * ids 1 to 6.
     */
    private static byte[][] hiScoreRecords;
    /**
     * Seed for nextRandom, taken from the clock at construction.
     */
    private static int randomSeed;  //random seed

    //key code sequences typed as cheats
    private static final byte[][] cheatCodes = new byte[][] {
            new byte[] {53, 52, 51, 51}
            , new byte[] {55, 53, 52, 55}
            , new byte[] {51, 50, 53, 53}
            , new byte[] {51, 53, 57}
            , new byte[] {53, 56, 54, 55}
            , new byte[] {55, 57, 52, 54}
            , new byte[] {52, 50, 54, 54, 51, 55}
            , new byte[] {55, 52, 54, 54, 56}
            , new byte[] {50, 53, 51, 50, 55}
            , new byte[] {56, 52, 54, 51}
    };

    /**
     * The last six fresh key presses, written round-robin by setKey at keyHistoryIndex.
     */
    private static int[] keyHistory;
    private static int keyHistoryIndex = 0;
    /**
     * Frames left for blinking HUD sprite flashIndex; odd values blank it.
     */
    private int flashTimer;
    private int flashIndex;

    /**
     * Order matters here. canvas must be set before loadOptions, which calls setLandscape. Strings
     * must load before setState, because layoutMenu reads textStrings, and before getHiScoreTable,
     * which seeds default names from them. loadSounds creates the Sound object that playSound
     * uses, so nothing may play before it; setState(9) plays nothing.
     */
    public GameWorld(MapCanvas mapCanvas) {
        instance = this;
        canvas = mapCanvas;
        randomSeed = (int)System.currentTimeMillis();
        loadOptions();
        // Reapplies the mode left after loadOptions, including the default when no options were
        // stored.
        canvas.setLandscape(MapCanvas.landscapeMode); //set landscape mode
        // With the blocks rested out, setState runs initRing, so the ring flies in on the first
        // menu.
        ringMode = 4;
        loadStrings();
        setState((byte)9);
        getHiScoreTable(true);
        loadSounds();
    }

    /**
     * sets state
     * @param newState <p>New state</p>
     */
    public void setState(byte newState) {
        // Re-entering the current state does nothing; run sets state to 99 when it needs to force
        // a rebuild.
        if (newState == state) return;  //redundant reset
        // Every transition drops the text sprites and the static tables, so each branch below must
        // reload what it uses, such as calling loadStatics before loadLevel.
        clearText();
        clearStatics();
        tick = 0L;
        // Codes 14 and above use level maps; lower codes are screens over menu map sections 1 and
        // 0.
        if (newState >= 14) {
            // Going from 15 to 17 keeps the attract level that is already on screen.
            if (newState != 17 || state != 15) {
                canvas.showLoading();
                // Attract states show a random level, with stage and level each 0 to 4 from
                // nextRandom % 5.
                if (newState == 17 || newState == 15) {
                    loadStatics();
                    loadLevel(nextRandom() % 5, nextRandom() % 5, false);
                    clearStatics();
                }
                loadMapSections();
                loadStatics();
            }
            MapCanvas.setLoadState((byte)0);
            // Play HUD of 25 sprites: 0 to 12 on the top row and 13 to 24 on the bottom. Sprites 6
            // to 12 step by 8 from screenWidth - 56 to screenWidth - 8, and 19 to 24 reuse the x
            // of 7 to 12.
            if (newState == 14) {
                spriteX = new short[25];
                spriteY = new short[25];
                spriteFrame = new byte[25];
                spriteText = new byte[25];
                spriteOffsetX = new int[25];
                spriteOffsetY = new int[25];
                spriteX[0] = 0;
                spriteX[1] = 8;
                spriteX[2] = 16;
                spriteX[3] = 24;
                spriteX[4] = 28;
                spriteX[5] = 32;
                spriteX[6] = (short)(MapCanvas.screenWidth - 56);
                spriteX[7] = (short)(spriteX[6] + 8);
                spriteX[8] = (short)(spriteX[7] + 8);
                spriteX[9] = (short)(spriteX[8] + 8);
                spriteX[10] = (short)(spriteX[9] + 8);
                spriteX[11] = (short)(spriteX[10] + 8);
                spriteX[12] = (short)(spriteX[11] + 8);
                spriteX[13] = 0;
                spriteX[14] = 8;
                spriteX[15] = 16;
                spriteX[16] = 24;
                spriteX[17] = 32;
                spriteX[18] = 40;
                spriteX[19] = spriteX[7];
                spriteX[20] = spriteX[8];
                spriteX[21] = spriteX[9];
                spriteX[22] = spriteX[10];
                spriteX[23] = spriteX[11];
                spriteX[24] = spriteX[12];
                for (int i = 0; i < 25; i++) {
                    if (i < 13) {
                        spriteY[i] = 0;
                    } else {
                        spriteY[i] = (short)(MapCanvas.screenHeight - 8);
                    }
                }
                // Aligns the view with the camera, which is kept in 8.8 fixed point.
                MapCanvas.setScroll(cameraX >> 8, cameraY >> 8);
            } else {
                motionCount = 0;
                if (newState != 15 && newState != 17) {
                    // Ending scene with two 16-pixel objects; object 0 starts 16 pixels left of
                    // the screen and run walks it right.
                    if (newState == 16) {
                        objSize = new byte[7];
                        objX = new short[7];
                        objY = new short[7];
                        objFrame = new byte[7];
                        objFlags = new short[7];
                        objSize[0] = objSize[1] = 16;
                        objY[0] = objY[1] = 160;
                        objX[1] = 184;
                        objX[0] = -16;
                        objFrame[0] = 0;
                        objFrame[1] = 10;
                        objFlags[1] = 8192;
                        // With hudSlot at 2, hideHudSlots switches off slots 2 to 6.
                        hudSlot = 2;
                        hideHudSlots();
                        layoutMenu(12);
                    } else if (newState == 18) {
                        objSize = new byte[7];
                        objX = new short[7];
                        objY = new short[7];
                        objFrame = new byte[7];
                        objFlags = new short[7];
                        objType = new byte[7];
                        objMotionGroup = new byte[7];
                        motionStep = new byte[7];
                        motionSpeed = new short[7];
                        objPathGroup = new byte[7];
                        motionPhase = new short[7];
                        // killSprite during the intro needs the effect arrays, so they are started
                        // empty here.
                        clearEffects();
                        for (int i = 0; i < 7; i++) {
                            objSize[i] = 16;
                            objY[i] = 160;
                            objX[i] = (short)((MapCanvas.screenWidth >> 1) + (i - 2) * 18 - 8);
                            if (i > 1) objX[i] += 16;
                            objFrame[i] = 10;
                            objPathGroup[i] = objMotionGroup[i] = -1;
                            if (i > 1) objFlags[i] = 8192;
                        }
                        objFrame[1] = 0;
                        objFrame[4] = 25;
                        objFrame[5] = 26;
                        objFrame[6] = 25;
                        objPathGroup[4] = objMotionGroup[4] = -1;
                        objPathGroup[5] = objMotionGroup[5] = -1;
                        objPathGroup[6] = objMotionGroup[6] = -1;
                        objY[4] = objY[6] = 110;
                        objY[5] = 122;
                        objX[4] = (short)((MapCanvas.screenWidth >> 1) - 20);
                        objX[5] = (short)(objX[4] + 12);
                        objX[6] = (short)(objX[5] + 12);
                        objFlags[4] = objFlags[5] = objFlags[6] = -1;
                        objSize[4] = objSize[5] = objSize[6] = 16;
                        layoutMenu(16);
                        startTextFly((byte)1);  //reset menu coordinates
                    }
                } else {
                    // State 15 shows menu 10. State 17 shows menu 8 plus six score lines, each
                    // placed at the home row of text sprite 7 + i.
                    if (newState == 15) {
                        layoutMenu(10);
                    } else {
                        layoutMenu(8);
                        byte[][] table = getHiScoreTable(false);
                        for (int i = 0; i < 6; i++) {
                            addText(table[i], spriteOffsetY[7 + i] >> 8, (byte)0, false);
                        }
                    }
                    startTextFly((byte)1);
                    // Switches off every slot below hudSlot, which after loadLevel means all level
                    // objects and the player's sprites, leaving only the map.
                    for (int i = 0; i < hudSlot; i++) {
                        objFlags[i] = -1;
                    }
                    // The auto-pan restarts only on arrival from another state, so it carries on
                    // across 15 and 17.
                    if (state != 15 && state != 17) {
                        scrollStepX = 0;
                        scrollStepY = 0;
                        scrollDirX = 1;
                        scrollDirY = 2;
                    }
                }
            }

            // On a fresh arrival the cache is rebuilt and the view placed; screens under 128
            // pixels high use a fixed view at y 32, with the camera set to match.
            if (state != 15 && state != 17) {
                canvas.refreshCache(newState);
                if (MapCanvas.screenHeight < 128) {
                    MapCanvas.setScroll(0, 32);
                    MapCanvas.setCamera(0, 32);
                } else if (MapCanvas.landscapeMode) {
                    MapCanvas.setScroll((176 - MapCanvas.screenWidth) / 2, (192 - MapCanvas.screenHeight) / 2);
                } else if (newState == 18) {
                    MapCanvas.setScroll(0, 64);
                } else {
                    MapCanvas.setScroll(24, 64);
                }
            }

            // Loads effect 12 on demand; it is not among the cached sounds.
            if (newState == 16) {
                playSound(endingPriority, loadEffect(12));
            }
        } else {  //play game states
            // Arriving from state 14 or above: the menu map sections are loaded, with a loading
            // screen only for states 0 and 4.
            if (state >= 14) {
                if (newState != 0 && newState != 4) {
                    canvas.clearBuffers();
                } else {
                    canvas.showLoading();
                }
                canvas.loadMapSection(1, (byte)1);
                canvas.loadMapSection(0, (byte)0);
                MapCanvas.computeScrollLimits();
                MapCanvas.setScroll(0, 0);
                if (MapCanvas.screenHeight < 128) {
                    MapCanvas.setCamera(0, 32);
                }
                if (MapCanvas.landscapeMode) {
                    MapCanvas.setScroll((176 - MapCanvas.screenWidth) / 2, (192 - MapCanvas.screenHeight) / 2);
                } else {
                    MapCanvas.setScroll(24, 9);
                }
                MapCanvas.setLoadState((byte)1);
                scrollStepX = 0;
                scrollStepY = 0;
                canvas.refreshCache(newState);
            }
            // Unless the ring is already in or coming in, it restarts flying in.
            if (ringMode == 4 || ringMode == 2) {
                initRing();
                updateRing();
            }
            // Level-start states 5, 10, 12 and 13 share menu 5. State 11 uses menu 14, state 0
            // picks menu 11 or 0 depending on whether a save exists, and the rest use the menu
            // with their own number.
            if (newState != 5 && newState != 12 && newState != 10 && newState != 13) {
                if (newState == 11) {
                    layoutMenu(14);
                    // The bonus countdown is bonus * 5 units of 16 frames, capped at 1584 = 99 <<
                    // 4 so the two-digit display holds it; a bonus of 3 gives 240, shown as 15.
                    countdown = bonus * 5 << 4;
                    if (countdown > 1584) {
                        countdown = 1584;
                    }
                    writeText(toDigits(bonus, 2), 37);
                    writeText(toDigits(countdown >> 4, 2), 39);
                } else if (newState == 0) {
                    // Stores the result for run, which shifts selections when the continue line is
                    // present.
                    if (hasSave = hasSavedGame()) {
                        layoutMenu(11);
                    } else {
                        layoutMenu(0);
                    }
                } else {
                    layoutMenu(newState);
                }
            } else {
                layoutMenu(5);
            }
            // Level start: 5 is a new game, 13 continues from the save, 10 is the next level
            // (saved on arrival), 12 retries after a lost life with the level as it was left, and
            // 11 follows the bonus countdown screen.
            if (newState == 5 || newState == 12 || newState == 10 || newState == 13 || newState == 11) {
                canvas.clearBuffers();
                loadStatics();
                if (newState == 5) {
                    startStage();
                    resetPowerups();
                }
                if (newState == 13) {
                    resumeGame();
                } else if (newState == 10) {
                    // Entering a new level clears the weapon upgrades and saves progress.
                    loadLevel(nextStage, nextLevel, false);
                    placePlayer();
                    resetPowerups();
                    saveGame();
                } else if (newState == 12) {
                    // A retry keeps the objects as they were; only health and the player's
                    // position are reset.
                    resetLives();
                }
                if (newState == 11) {
                    loadLevel(nextStage, nextLevel, false);
                    placePlayer();
                    resetPowerups();
                } else {
                    // Level header strings are plain text, so convert is true to map them to
                    // glyphs.
                    addText(levelText.getBytes(), spriteOffsetY[10] >> 8, (byte)0, true);
                    addText(levelTitle.getBytes(), spriteOffsetY[11] >> 8, (byte)0, true);
                }
                playSound(levelMusicPriority, loadEffect(9));
            }
            // Game over shows the score. The tally screen starts its coin count at 00 and shows
            // the score, which run then advances. Name entry opens in character mode on the first
            // letter.
            if (newState == 6) {
                addText(toDigits(score, 8), spriteOffsetY[16] >> 8, (byte)0, false);
            } else if (newState == 3) {
                remainingCoins = levelCoins;
                addText(toDigits(0, 2), spriteOffsetY[13] >> 8, (byte)0, false);
                addText(toDigits(score, 8), spriteOffsetY[20] >> 8, (byte)0, false);
            } else if (newState == 7) {
                textState = 2;
                charIndex = 0;
            }
            pendingAction = -1;
            startTextFly((byte)1);//reset menu coordinates
        }
        // A fresh history for each state means a cheat must be typed while the pause screen is
        // showing.
        keyHistory = new int[6];
        state = newState;
        MapCanvas.resetFlags();
        stateTicks = 0L;
    }

    /**
     * update processing for game logic
     */
    @Override
    public void run() {
        // lastFrameTime of 0 makes the first frame run at once.
        long lastFrameTime = 0L;  //first game tick
        final long frameMs = 55L;  //constant framerate in milliseconds
        try {
            while (true) {
                // Yields until 55 ms have passed since the last frame began, about 18 frames per
                // second; work done inside a frame counts toward those 55 ms.
                if (System.currentTimeMillis() - lastFrameTime < frameMs) {
                    Thread.yield();
                    continue;
                }
                lastFrameTime = System.currentTimeMillis();
                stateTicks++;
                if (state == 14) {
                    // Countdown level: when time reaches 0 the HUD is cleared and menu 13 flies
                    // in.
                    if (levelTimer == 1) {
                        countdown--;
                        if (countdown == 0) {
                            clearText();
                            flashTimer = -1;
                            flashIndex = 0;
                            layoutMenu(13);
                            startTextFly((byte)1);
                            updateText();
                        } else if (countdown > 0) {
                            // Whole units go in sprites 14 and 15, then glyph 52 and a tenths
                            // digit. countdown * 5 >> 3 equals countdown * 10 / 16, and a digit's
                            // glyph is the digit plus 16. At 100 frames this shows 06, then the
                            // glyph, then 2.
                            writeText(toDigits(countdown >> 4, 2), 14);
                            spriteFrame[16] = 52;
                            spriteFrame[17] = (byte)((countdown * 5 >> 3) % 10 + 16);
                            // Tick sound once per displayed unit.
                            if (countdown % 16 == 0) {
                                playSound(tickPriority, soundEffectTick);
                            }
                        }
                    }
                    // After time-out the text is held for 25 frames and flown out, then the level
                    // ends with the bonus forfeited.
                    if (levelTimer == 1 && countdown <= 0) {
                        if (countdown == -25) {
                            startTextFly((byte)2);
                        } else if (countdown < -25 && textFlyMode == 0) {
                            setPlayerMode((byte)5);
                            bonus = 0;
                        }
                        updateText();
                    } else {  //regular frame processing
                        updatePlay();
                        spriteFrame[0] = 3;
                        spriteFrame[22] = 1;
                        spriteFrame[13] = 4;
                        // Countdown levels use sprites 14 to 17 for the time, so the part and
                        // bonus icons are drawn only on other levels.
                        if (levelTimer != 1) {
                            spriteFrame[15] = spriteFrame[16] = spriteFrame[17] = 12;  //clear part slots
                            if ((parts & 1) != 0 || parts > 7) spriteFrame[15] = 14;  //set part slots
                            if ((parts & 2) != 0 || parts > 7) spriteFrame[16] = 15;
                            if ((parts & 4) != 0 || parts > 7) spriteFrame[17] = 13;
                            spriteFrame[14] = (byte)(bonus + 16);
                        }
                        // Three health icons in sprites 3 to 5.
                        for (int i = 0; i < 3; i++) {
                            if (health > i) spriteFrame[i + 3] = 2;
                            else spriteFrame[i + 3] = 0;
                        }
                        // Lives go in sprites 1 and 2, coins mod 100 in 23 and 24, and the score
                        // in 6 to 12.
                        writeText(toDigits(lives, 2), 1);
                        writeText(toDigits(coinCount % 100, 2), 23);
                        writeText(toDigits(score, 7), 6);
                        if (fireLevel == 0) {
                            spriteFrame[19] = 5;
                        } else {
                            spriteFrame[19] = (byte)(8 - fireLevel);
                        }
                        if (auxLevel == 0) {
                            spriteFrame[20] = 5;
                        } else {
                            spriteFrame[20] = (byte)(12 - auxLevel);
                        }
                        if (rotorLevel == 0) {
                            spriteFrame[21] = 5;
                        } else {
                            spriteFrame[21] = (byte)(7 + rotorLevel);
                        }
                        // The pause key opens the pause screen unless the last press was code -10.
                        if (pressedKey != -10 && pauseHeld) setState((byte)4);
                        // Blinks the flashed sprite on odd frames for the 24 frames set by
                        // flashSprite.
                        if (flashTimer > 0) {
                            if ((flashTimer & 1) == 1) {
                                spriteFrame[flashIndex] = 0; //hide sprite
                            }
                            flashTimer--;
                        }
                    }
                    // Dying has finished. With lives still 0 or more the level is retried;
                    // otherwise the game is over and the save is blanked.
                    if (playerState == 3) {
                        if (lives >= 0) {
                            setState((byte)12);
                        } else {
                            setState((byte)6);
                            deleteGame();
                        }
                    } else if (playerState == 5) {
                        if (levelTimer == 2) {  //last level has finished
                            overlaySection = 3;
                            mapSection = 2;
                            setState((byte)16);
                        } else {
                            setState((byte)3);
                        }
                    }
                } else if (state == 16) {
                    // Object 0 walks right 3 pixels per frame, swapping frames every 2 frames.
                    // Object 1 starts following 20 pixels behind once it has been passed, which
                    // from x -16 against 184 takes 74 frames.
                    objX[0] += 3;
                    objFrame[0] = (byte)((frameCount >> 1) % 2L);
                    if (objX[0] - objX[1] > 20) {
                        objX[1] = (short)(objX[0] - 20);
                        objFlags[1] = 0;
                        objFrame[1] = (byte)(objFrame[0] + 10);
                    }
                    // Text flies in at tick 55 and out at 120. Then the game goes on to the bonus
                    // screen if a bonus was earned, and otherwise reads the next level's header
                    // and starts it.
                    if (stateTicks == 55L) {
                        startTextFly((byte)1);
                    }
                    if (MapCanvas.screenHeight < 128) {
                        MapCanvas.setScroll(objX[0] + 8 - (MapCanvas.screenWidth >> 1), 32);
                        MapCanvas.setCamera(MapCanvas.cameraX, 33);
                    } else if (MapCanvas.landscapeMode) {
                        MapCanvas.setScroll(objX[0] + 8 - (MapCanvas.screenWidth >> 1), (216 - MapCanvas.screenHeight) / 2);
                    } else {
                        MapCanvas.setScroll(objX[0] + 8 - (MapCanvas.screenWidth >> 1), 64);
                    }
                    if (stateTicks == 120L) {
                        startTextFly((byte)2);
                    } else if (stateTicks > 120L && textFlyMode == 0) {
                        if (bonus > 0) {
                            setState((byte)11);
                        } else {
                            canvas.showLoading();
                            // A header-only load returns inside the try, so only the header fields
                            // change here.
                            loadLevel(nextStage, nextLevel, true);
                            setState((byte)10);
                        }
                    }
                    updateText();
                } else if (state == 18) {
                    // Any key before tick 220 jumps the timeline to its end, unless text is
                    // moving.
                    if (pressedKey != 0 && stateTicks < 220L && textFlyMode == 0) {//skip intro
                        stateTicks = 219L;
                    }
                    // Intro timeline, checked from the latest tick down: text out at 50 and
                    // cleared until 75, when objects 4 to 6 appear; menu 17 in at 110; objects 0,
                    // 2 and 3 destroyed at 140; text out at 150 and cleared until 170, when 4 to 6
                    // are destroyed; menu 18 in at 180; text out at 220; then a new game.
                    if (stateTicks > 220L && textFlyMode == 0) {
                        setState((byte)5);
                    } else if (stateTicks == 220L) {
                        startTextFly((byte)2);
                    } else if (stateTicks == 180L) {
                        layoutMenu(18);
                        startTextFly((byte)1);
                    } else if (stateTicks == 170L) {
                        killSprite(4);
                        killSprite(5);
                        killSprite(6);
                        vibrate(200L);
                    } else if (stateTicks > 150L && textFlyMode == 0 && stateTicks < 170L) {
                        clearText();
                    } else if (stateTicks == 150L) {
                        startTextFly((byte)2);
                    } else if (stateTicks == 140L) {
                        for (int i = 0; i < 4; i++) if (i != 1) killSprite(i);
                        vibrate(200L);
                    } else if (stateTicks == 110L) {
                        layoutMenu(17);
                        startTextFly((byte)1);
                    } else if (stateTicks == 75L) {
                        objFlags[5] = objFlags[4] = 0;
                        objFlags[6] = 8192;
                        vibrate(200L);
                    } else if (stateTicks > 50L && textFlyMode == 0 && stateTicks < 75L) {
                        clearText();
                    } else if (stateTicks == 50L) {
                        startTextFly((byte)2);
                    }
                    updateText();
                    updateEffects();
                } else if (state == 2) {
                    if (pendingAction == 5) {
                        setState((byte)1);
                        textIndex = 3;
                    } else {
                        if (pendingAction >= 0 && pendingAction < 5) {
                            setKeyCode(pendingAction, pressedKey);
                            pendingAction = -1;
                            if (!allKeysSet()) {
                                textState = 3;
                            } else {
                                textState = 0;
                            }
                        }
                        // Redraws each key name right-aligned in a 7-glyph field, with the fields
                        // 12 sprites apart; unbound slots stay blank.
                        if (textFlyMode == 0) {
                            byte[][] keyMatrix = new byte[5][7];
                            for (int z = 0; z < 5; z++) {
                                if (keyCodes[z] != 0) {
                                    byte[] keyBytes = canvas.lookupKeyBytes(keyCodes[z]);
                                    System.arraycopy(keyBytes, 0, keyMatrix[z], 7 - keyBytes.length, keyBytes.length);
                                }
                            }
                            writeText(keyMatrix[0], 9);
                            writeText(keyMatrix[1], 21);
                            writeText(keyMatrix[2], 33);
                            writeText(keyMatrix[3], 45);
                            writeText(keyMatrix[4], 57);
                        }
                    }
                } else if (state == 1) {
                    if (pendingAction == 4) {
                        saveOptions();
                        setState(settingsReturnState);
                        textIndex = 0;
                    } else if (pendingAction == 3) {
                        setState((byte)2);
                        savedLength[0] = 4;
                        savedLength[1] = 5;
                        savedLength[2] = 4;
                        savedLength[3] = 5;
                        savedLength[4] = 5;
                    } else if (pendingAction == 0) {
                        // Vibration is switched on before the test buzz because vibrate checks the
                        // flag.
                        if (vibrationEnabled) vibrationEnabled = false;
                        else {
                            vibrationEnabled = true;
                            vibrate(100L);
                        }
                        pendingAction = -1;
                    } else if (pendingAction == 1) {
                        // The same ordering applies to sound: it is enabled first so that the menu
                        // sound can play.
                        if (soundEnabled) {
                            soundEnabled = false;
                            sound.stop();
                        } else {
                            soundEnabled = true;
                            playSound(menuPriority, soundEffectMenu);
                        }
                        pendingAction = -1;
                    } else if (pendingAction == 2) {
                        // Changing orientation needs the screen rebuilt. Setting state to 99
                        // defeats setState's same-state check, and continue skips this frame's
                        // repaint.
                        canvas.setLandscape(!MapCanvas.landscapeMode);
                        pendingAction = -1;
                        state = 99;
                        setState((byte)1);
                        continue;
                    }
                    // Once no transition is running, the option value texts are written at sprites
                    // 16, 28 and 40.
                    if (textFlyMode == 0) {
                        int vibrationLine = 16;
                        int soundLine = 28;
                        int landscapeLine = 40;
                        if (!vibrationEnabled) writeText(textStrings[26], vibrationLine);
                        else writeText(textStrings[25], vibrationLine);
                        if (!soundEnabled) writeText(textStrings[26], soundLine);
                        else writeText(textStrings[25], soundLine);
                        if (!MapCanvas.landscapeMode) writeText(textStrings[51], landscapeLine);
                        else writeText(textStrings[52], landscapeLine);
                    }
                } else if (state == 0) {
                    // Main menu: after 100 idle frames (any key resets tick) the text flies out
                    // and the game returns to the title.
                    if (tick == 100L) {
                        startTextFly((byte)2);
                    } else if (tick > 100L && textFlyMode == 0) {
                        setState((byte)9);
                    }
                    //with a save present the menu has an extra first line, so other selections shift down by one
                    if (hasSave) {
                        if (pendingAction == 0) {
                            setState((byte)13);
                        } else if (pendingAction > 0) pendingAction--;
                    }
                    // Selecting the lines handled below by states 18 and 17 also sends the ring
                    // out.
                    if (selectHeld && (hasSave && (textIndex == 1 || textIndex == 3) || !hasSave && (textIndex == 0 || textIndex == 2))) {
                        startRingOut();
                    }
                    if (pendingAction == 0) {
                        overlaySection = 3;
                        mapSection = 2;
                        setState((byte)18);
                    } else if (pendingAction == 1) {
                        setState((byte)1);
                        settingsReturnState = 0;
                    } else if (pendingAction == 2) {
                        startRingOut();
                        setState((byte)17);
                        pendingAction = -1;
                    } else if (pendingAction == 3) {
                        Game.quit();
                    }
                } else if (state != 12 && state != 5 && state != 10 && state != 13) {
                    // Bonus screen: ring out at tick 58 and text out at 90. The finished fly-out
                    // sets pendingAction to 0, which starts play.
                    if (state == 11) {
                        if (tick == 90L) {
                            startTextFly((byte)2);
                        } else if (tick == 58L) {
                            startRingOut();
                        }
                        if (pendingAction == 0) {
                            setState((byte)14);
                            updatePlay();
                        }
                    } else if (state == 6) {
                        // Game over: after 60 frames the text flies out, then name entry follows
                        // if the score ranks, and the menu otherwise.
                        if (tick == 60L) {
                            startTextFly((byte)2);
                        }
                        if (pendingAction == 0) {
                            if (isHiScore(score)) setState((byte)7);
                            else setState((byte)0);
                        }
                    } else if (state == 7) {
                        if (pendingAction == 1) {
                            byte[] name = new byte[3];
                            name[0] = spriteText[21];
                            name[1] = spriteText[22];
                            name[2] = spriteText[23];
                            insertHiScore(name, score);
                            setState((byte)17);
                        }
                    } else if (state == 4) {
                        checkCheats();
                        if (textIndex == 0 && selectHeld) startRingOut();
                        if (pendingAction == 0) {
                            setState((byte)14);
                            updatePlay();
                        } else if (pendingAction == 1) {
                            setState((byte)1);
                            settingsReturnState = 4;
                        } else if (pendingAction == 2) {
                            setState((byte)0);
                        }
                    } else if (state == 9) {
                        // Title: ring out at 85 and text out at 100, then the attract screen. A
                        // key-triggered fly-out also sets pendingAction 0, but it leads to the
                        // menu instead, because the timeout test only wins once tick has passed
                        // 100.
                        if (tick == 100L) {
                            startTextFly((byte)2);
                        } else if (tick == 85L) {
                            startRingOut();
                        } else if (tick > 100L && textFlyMode == 0) {
                            setState((byte)15);
                        } else if (pendingAction == 0) {
                            setState((byte)0);
                        }
                    } else if (state == 3) {
                        // Tally: each frame moves up to 3 coins into the score at 10 points each,
                        // so 7 coins give +30, +30, then +10. tick restarts after each step, so
                        // the 30-frame pause counts from the last one.
                        if (remainingCoins == 0 && tick == 30L) {
                            startTextFly((byte)2);
                        }
                        if (textFlyMode == 0) {
                            if (remainingCoins > 0) {
                                score += Math.min(30, remainingCoins * 10);
                                remainingCoins -= Math.min(3, remainingCoins);
                                tick = 0L;
                                writeText(toDigits(levelCoins - remainingCoins, 2), 21);
                                writeText(toDigits(score, 8), 23);
                                if (frameCount % 3L == 0L) playSound(coinPriority, soundEffectCoin);
                            } else if (tick > 30L) {
                                levelCoins = 0;
                                setState((byte)10);
                            }
                        }
                    } else if (state == 15 || state == 17) {
                        updateText();
                        // The auto-pan bounces off the scroll limits: 2 pixels per frame in x, and
                        // 2 * dir / 3 in y, which is 1 for dir 2 and -1 after it flips.
                        scrollStepX += 2 * scrollDirX;
                        scrollStepY += 2 * scrollDirY / 3;
                        if (scrollStepX < 0 || scrollStepX >= MapCanvas.maxScrollX) {
                            scrollDirX = (byte)-scrollDirX;
                        }
                        if (scrollStepY < 0 || scrollStepY >= MapCanvas.maxScrollY) {
                            scrollDirY = (byte)-scrollDirY;
                        }
                        MapCanvas.setScroll(scrollStepX, scrollStepY);
                        if (textFlyMode == 0) {
                            // Two timed pages. playerState -1 during a timed fly-out stops the
                            // finished fly-out's pendingAction 0 from leaving to the menu. At 120
                            // the second page comes in, and at 200 it flies out before moving to
                            // 17. A key press on a page leaves with playerState 0, so it does go
                            // to the menu.
                            if (state == 15) {
                                if (stateTicks % 100L == 0L) {
                                    startTextFly((byte)2);
                                    playerState = -1;
                                } else if (stateTicks == 120L) {
                                    clearText();
                                    layoutMenu(15);
                                    startTextFly((byte)1);
                                    playerState = 0;
                                } else if (stateTicks > 200L) {
                                    playerState = 0;
                                    setState((byte)17);
                                }
                            } else if (stateTicks == 100L) {  //end of intro handling
                                startTextFly((byte)2);
                            } else if (stateTicks > 100L) {
                                setState((byte)0);
                            }
                            if (pendingAction == 0 && playerState >= 0) setState((byte)0);
                        }
                    }
                } else {
                    // Level intro card: ring out at tick 48, text out at 70, then play.
                    if (tick == 70L) {
                        startTextFly((byte)2);
                    } else if (tick == 48L) {
                        startRingOut();
                    }
                    if (pendingAction == 0) {
                        setState((byte)14);
                        updatePlay();
                    }
                }
                // Menu screens animate their text and ring here; the other states call updateText
                // themselves.
                if (state < 14) {
                    updateText();
                    updateRing();
                }
                canvas.repaint();
                canvas.serviceRepaints();
                // Every 100 frames the backlight is set on at level 100.
                if ((short)frameCount % 100 == 0) {
                    DeviceControl.setLights(0, 100);
                }
                frameCount++;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Matches the latest key presses against the cheat codes
     */
    private void checkCheats() {
        byte match = -1;
        for (byte i = 0; i < cheatCodes.length; i++) {
            // Finds the start of the last n entries in the circular history. With keyHistoryIndex
            // 2 and a code of 4 keys, mod(-2, 6) gives 4, so slots 4, 5, 0 and 1 are compared.
            int start = mod(keyHistoryIndex - cheatCodes[i].length, 6);
            int j;
            for (j = 0; j < cheatCodes[i].length && keyHistory[(j + start) % 6] == cheatCodes[i][j]; j++) {}
            if (j == cheatCodes[i].length) {
                match = i;
                break;
            }
        }
        // The first code in table order that matches wins.
        if (match == -1) return;
        if (match == 0) lives = 99;
        else if (match == 1) setPlayerMode((byte)5);
        else if (match == 2) rotorLevel = 1;
        else if (match == 3) rotorLevel = 2;
        else if (match == 4) auxLevel = 1;
        else if (match == 5) auxLevel = 2;
        else if (match == 6) fireLevel = 1;
        else if (match == 7) fireLevel = 2;
        else if (match == 8) {
            rotorLevel = 0;
            auxLevel = 0;
            fireLevel = 0;
        }
        else if (match == 9) bonus = 5;
        // Confirms any match, then clears the history so the same keys do not fire again next
        // frame.
        playSound(powerPriority, soundEffectLife);
        vibrate(10L);
        keyHistory = new int[6];
    }

    /**
     * Tile test at column h, row v for a mover heading in dir (bits 1 up, 2 down, 4 left, 8 right,
     * 0 for bullets); hurt lets the tile damage the player. Columns outside the map are solid,
     * rows -2 and -1 act as row 0, and rows below the map are open, with rows past mapHeight + 5
     * killing the player.
     */
    private boolean isBlocked(int h, int v, int dir, boolean hurt) {
        if (h >= 0 && h < MapCanvas.mapWidth) {
            if (v < -2) return true;
            if (v < 0) v = 0;
            if (v > MapCanvas.mapHeight + 5) { //fell off map
                if (hurt) setPlayerMode((byte)2);
                return false;
            }
            if (v >= MapCanvas.mapHeight) return false;  //floating at bottom of map
            char ch = tileAt(h, v);
            // Codes below 0x38 and the ranges 0x48-0x63, 0x6C-0x79 and 0x7E-0x9D are open.
            // 0x9E-0xA1 block only downward movement. 0x64-0x6B and 0xA1-0xD6 are solid, while
            // 0x38-0x47 and 0xD7-0xDA are solid and damaging. What remains, 0x7A-0x7D and 0xDB
            // upward, is open but damaging unless auxLevel is 2.
            if (ch >= 0x38 && (ch < 0x48 || ch > 0x63) && (ch < 0x6C || ch > 0x79) && (ch < 0x7E || ch >= 0x9E)) {
                if (ch >= 0x9E && ch <= 0xA1) {
                    if ((dir & 2) != 0) return true;
                    return false;
                }
                if (ch >= 0xA1 && ch < 0xD7 || ch >= 0x64 && ch <= 0x6B) return true;
                if (ch >= 0xD7 && ch < 0xDB || ch >= 0x38 && ch <= 0x47) {
                    if (hurt) damagePlayer(1);
                    return true;
                }
                if (hurt && auxLevel != 2) {
                    damagePlayer(1);
                }
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Mode 0 switches off the player and both swing sprites for one frame and mode 1 leaves them
     * alone, so alternating the calls blinks the player.
     */
    private void blinkPlayer(int mode) {
        if (mode == 0) {
            objFlags[playerSlot] = -1;
            objFlags[shotSlot] = -1;
            objFlags[shotSlot + 1] = -1;
        }
    }

    /**
     * Spends the rest of the frame's budget; velX 512 with 128 left moves 256, which is one pixel.
     */
    private void moveByStep() {
        if (velX != 0) playerX += velX * stepBudget >> 8;
        if (velY != 0) playerY += velY * stepBudget >> 8;
    }

    /**
     * Moves the box to where its leading edge meets the next tile column, then probes the column
     * beyond it across every row the 16-pixel height covers. If it is blocked, the box stays at
     * that point, the budget is charged, and velX rebounds reversed at a third, so 600 becomes
     * -200.
     */
    private void collideHorizontal() {
        boolean stop = false;
        int nextX = playerX + (velX * stepFracX >> 8);
        // The right edge is 6 pixels right of x; moving left probes from x itself.
        int h = (nextX >> 8) + 6;
        int hTile, side;
        if (velX > 0) {
            hTile = (h >> 3) + 1;
            side = 8;
        } else {
            h -= 6;
            hTile = (h >> 3) - 1;
            side = 4;
        }
        int nextY = playerY + (velY * stepFracX >> 8);
        int v1 = nextY >> 8;
        int v1Tile = v1 >> 3;
        int v2Tile = v1 + 15 >> 3;
        // stop limits the move to one commit even when several rows are solid.
        for (int i = v1Tile; i <= v2Tile; i++) {
            if (isBlocked(hTile, i, side, true) && !stop) {
                playerX = nextX;
                playerY = nextY;
                stepBudget -= stepFracX;
                velX = -velX / 3;
                updateOffsets();
                stop = true;
            }
        }
    }

    /**
     * Same scheme vertically: probes the row beyond the box's bottom (y + 15) or its top, across
     * the columns from x to x + 6.
     */
    private void moveVertical() {
        boolean stop = false;
        int nextY = playerY + (velY * stepFracY >> 8);
        int vTile, side;
        if (velY > 0) {
            side = 2;
            vTile = ((nextY >> 8) + 15 >> 3) + 1;
        } else {
            side = 1;
            vTile = (nextY >> 8 >> 3) - 1;
        }
        int nextX = playerX + (velX * stepFracY >> 8);
        int h1 = nextX >> 8;
        int h1Tile = h1 >> 3;
        int h2Tile = h1 + 6 >> 3;
        for (int i = h1Tile; i <= h2Tile; i++) {
            if (isBlocked(i, vTile, side, true) && !stop) {
                playerX = nextX;
                playerY = nextY;
                stepBudget -= stepFracY;
                // Landing after being grounded, or hitting a ceiling, stops the player; landing
                // from the air bounces by frictionFor. With 0x9E0 and velY 2048, -(1728 * 2528) >>
                // 16 gives -67, close to a stop, while tiles 0xBC to 0xC4 return three quarters,
                // -1296.
                if (wasGrounded || velY <= 0) velY = 0;
                else
                    velY = -(velY - gravity) * frictionFor(tileAt(i, vTile)) >> 16;
                updateOffsets();
                // Only a downward hit counts as standing.
                if (side == 2) grounded = true;
                stop = true;
            }
        }
    }

    /**
     * Moving right, edgeX is 7 - (right edge % 8): at pixel x 10 the right edge is 16, giving 7.
     * Moving left it is -(x % 8), which is 0 when aligned. stepFracX = (edgeX << 16) / velX gives
     * frames times 256: 7 pixels at velX 512 is 896, over three frames away, and x 10 moving left
     * at -512 gives (-2 << 16) / -512 = 256, exactly one frame.
     */
    private void updateOffsets() {
        if (velX < 0) {  //direction-sensitive
            edgeX = -((playerX >> 8) % 8);
        } else {
            edgeX = 7 - ((playerX >> 8) + 6) % 8;
        }
        if (velY < 0) {
            edgeY = -((playerY >> 8) % 8);
        } else {
            // The bottom edge at y + 15 has the same remainder mod 8 as y + 7.
            edgeY = 7 - ((playerY >> 8) + 7) % 8;
        }
        if (velX != 0) {
            stepFracX = (edgeX << 16) / velX;
        } else {
            // Far beyond any budget, so an axis that is not moving never triggers a collision.
            stepFracX = 0x40000000;
        }
        if (velY != 0) {
            stepFracY = (edgeY << 16) / velY;
        } else {
            stepFracY = 0x40000000;
        }
    }

    /**
     * Resolves whichever tile boundary comes first in this frame, then the other if it is still
     * within the remaining budget, then moves for whatever is left. A boundary that turns out to
     * be open commits nothing, so that distance is covered by moveByStep. Only one crossing per
     * axis is probed per frame; the velX clamps keep horizontal travel to at most 7 pixels.
     */
    private void stepPhysics() {
        stepBudget = 1 << 8;
        updateOffsets();
        if (stepFracY < stepFracX) {
            if (stepFracY <= stepBudget) {  //up or down
                moveVertical();
                if (stepFracX <= stepBudget) {
                    collideHorizontal();
                }
                if (stepBudget > 0) {
                    moveByStep(); //remaining movement
                }
            } else {
                moveByStep();
            }
        } else {  // left or right?
            if (stepFracX <= stepBudget) {
                collideHorizontal();
                if (stepFracY <= stepBudget) {
                    moveVertical();
                }
                if (stepBudget > 0) {
                    moveByStep();
                }
            } else {
                moveByStep();
            }
        }
    }

    /**
     * The 16-pixel sprite sits 3 pixels left of the box when facing left and 6 when facing right;
     * placePlayer applies the inverse offsets.
     */
    private void updateSpritePosition() {  //sprite positioner for player
        if (facing == 8192) objX[playerSlot] = (short)((playerX >> 8) - 3);
        else objX[playerSlot] = (short)((playerX >> 8) - 6);
        objY[playerSlot] = (short)(playerY >> 8);
    }

    /**
     * Drag coefficient for the tile at the box's mid point: 0x180 normally, and 0x100 inside the
     * open damaging set that isBlocked names (0x7A-0x7D, 0xDB upward).
     */
    private int dragFor(char below) {
        if (below < 0xDB && (below < 0x7A || below > 0x7D)) return 0x180;
        return 0x100;
    }

    private int noCost(char below) {
        return 0;
    }

    private int altCost(char below) {
        return 0;
    }

    /**
     * Rebound factor in 1/65536 units, used by moveVertical.
     */
    private int frictionFor(char below) {
        if (below >= 0xBC && below < 0xC5) return 0xC000;
        return 0x9E0;  //regular
    }

    /**
     * Ground acceleration limit per frame for the tile under the player's feet: 0xA0 for code 0,
     * 0x78 for 0xCE-0xD6, 0x12C otherwise.
     */
    private int accelFor(char below) {
        if (below == 0) return 0xA0;
        if (below >= 0xCE && below < 0xD7) return 0x78;
        return 0x12C;  //regular
    }

    /**
     * Converts 8.8 fixed point to a tile: >> 8 gives pixels and >> 3 gives 8-pixel tiles.
     */
    private char tileAtPixel(int x, int y) {
        return tileAt(x >> 11, y >> 11);
    }

    /**
     * Coordinates wrap into the map with mod, so lookups past an edge read from the other side;
     * isBlocked checks bounds before calling.
     */
    private char tileAt(int x, int y) {
        return canvas.toUnsigned(MapCanvas.mapData[mod(y, MapCanvas.mapData.length)][mod(x, MapCanvas.mapData[0].length)]);
    }

    /**
     * True when the point 6 pixels right of and 7 down from the box corner lies in the open
     * damaging set, 0x7A-0x7D or 0xDB upward. updatePlay uses it for slowed falling, for rising
     * while up is held, and for animation.
     */
    private boolean inDamagingTile() {
        char below = tileAtPixel(playerX + 1536, playerY + 1792);
        return below >= 0xDB || below >= 0x7A && below <= 0x7D;
    }

    /**
     * Runs one play frame: the current mode's movement first, then the swing trigger, then the
     * shared per-frame updates in a fixed order.
     */
    private void updatePlay() {
        // Dying: the player stays still for 16 frames, the sound plays at exactly frame 16, and
        // then it falls under gravity capped at 2048. After 36 frames the mode becomes 3 and a
        // life is spent.
        if (playerState == 2) {
            stateTimer += 256;
            if (stateTimer < 0x1000) {
                return;
            }
            if (stateTimer == 0x1000) {
                playSound(fallPriority, soundEffectFall);
            }
            if (stateTimer > 0x2400) {
                setPlayerMode((byte)3);
                lives--;
                return;
            }
            velY += gravity;
            if (velY > 2048) {
                velY = 2048;
            } else if (velY < -2048) {
                velY = -2048;
            }
            playerX += velX;
            playerY += velY;
            updateSpritePosition();
            // stateTimer / 256 is the frame count, so the flag cycles through 0, 90, 180 and 270,
            // one step per frame.
            objFlags[playerSlot] = (short)(90 * (256 * stateTimer / 65536 % 4));
        } else if (playerState == 4) {
            stateTimer += 256;
            if (stateTimer < 0x800) {
                return;
            }
            if (objX[exitIndex] - objX[playerSlot] <= 1 && objX[exitIndex] - objX[playerSlot] >= -1
                    && objY[exitIndex] - objY[playerSlot] <= 1 && objY[exitIndex] - objY[playerSlot] >= -1) {
                setPlayerMode((byte)5);
                return;
            }
            if (objX[exitIndex] - objX[playerSlot] > 0) objX[playerSlot]++;
            else objX[playerSlot]--;
            if (objY[exitIndex] - objY[playerSlot] > 0) objY[playerSlot]++;
            else objY[playerSlot]--;
        } else {
            // Read before moving, so that entering the set during this frame can be detected
            // afterwards.
            boolean wasInDamagingTile = inDamagingTile();
            int prevFace = facing;
            if (leftHeld) {
                targetVelX = -1280;
                facing = 8192;
            } else if (rightHeld) {
                targetVelX = 1280;
                facing = 0;
            } else {
                targetVelX = 0;
            }
            // Accelerates toward targetVelX by at most the tile's limit, clamped so the target is
            // never overshot. In the air without input no acceleration applies, so momentum is
            // kept. Grounded with velX 1000 and no input on a 0x12C tile: deltaX is 1000, the step
            // 300, and velX 700 before drag.
            int deltaX = velX - targetVelX;
            int accelX = clamp(accelFor(tileAtPixel(playerX + 2048, playerY + 4096)), abs(deltaX));
            if (!grounded && targetVelX == 0 || deltaX == 0) {
                accelX = 0;
            } else if (deltaX < 0) {
                accelX = -accelX;
            }
            int deltaY = velY - gravity - altCost(tileAtPixel(playerX + 2048, playerY + 2048));
            deltaX = velX - noCost(tileAtPixel(playerX + 2048, playerY + 2048));
            int drag = dragFor(tileAtPixel(playerX + 2048, playerY + 2048));
            // Speed magnitude. sqrtFix returns 64 times the root, so with velX 1280 and deltaY 0
            // the input 102400 gives 20480, and >> 4 gives 1280, the speed itself.
            int speed = sqrtFix((deltaX >> 4) * (deltaX >> 4) + (deltaY >> 4) * (deltaY >> 4) << 4) >> 4;
            int dragX, dragY;
            if (speed > 0) {
                // Quadratic drag: the coefficient times v squared, pointed along the velocity. At
                // velX 1280 with 0x180 this is 384 * 6400 >> 16 = 37 per frame.
                dragX = (drag * ((deltaX >> 4) * (deltaX >> 4)) >> 16) * ((deltaX << 8) / speed) >> 8;
                dragY = (drag * ((deltaY >> 4) * (deltaY >> 4)) >> 16) * ((deltaY << 8) / speed) >> 8;
            } else {
                dragX = 0;
                dragY = 0;
            }
            // Falling inside the set, or falling with a rotor level while not climbing, multiplies
            // the vertical drag by 64. It is clamped to |velY|, so it can cut the fall but not
            // reverse it.
            if ((wasInDamagingTile || rotorLevel != 0 && (!upHeld || velY <= 0)) && deltaY > 0) {
                dragY = clamp(dragY << 6, abs(velY));
            }
            velX -= accelX + dragX;
            velY -= dragY;
            objFlags[playerSlot] = 0;
            grounded = false;
            stepPhysics();
            // Having just entered the set, the vertical speed is cancelled.
            if (!wasInDamagingTile && inDamagingTile()) {
                velY = 0;
            }
            velY += gravity;
            // Up: at rotorLevel 2 the player climbs steadily, and inside the set it rises
            // steadily. On the ground a fresh press jumps, higher with auxLevel 1, and
            // upHeldPrev stops a held key from jumping again.
            if (upHeld) {
                if (rotorLevel == 2) {  //controlled ascent
                    velY = -960 + gravity;
                } else if (inDamagingTile()) {
                    velY = -1088 + gravity;
                } else if (grounded && !upHeldPrev) {
                    if (auxLevel != 1) velY = -3456 + gravity;
                    else velY = -4352 + gravity;
                }
            }
            upHeldPrev = upHeld;
            // Horizontal limit of 7 pixels per frame on the ground and 3 in the air, so air speed
            // tops out at 768 even though the target is 1280.
            if (grounded) {
                velX = clamp(velX, 1792);
            } else {
                velX = clamp(velX, 768);
            }
            if (velY > 2048)
                velY = 2048;
            else if (velY < -4352)
                velY = -4352;
            updateSpritePosition();
            int absVelY = velY;
            int targetX;
            // Look-ahead framing: facing right, the sprite is kept at screenWidth / 2 - 32, and
            // facing left at screenWidth / 2 + 16; on a 176-pixel screen that is x 56 or 104.
            if (facing == 8192) targetX = objX[playerSlot] - (48 + MapCanvas.screenWidth - 16 >> 1) << 8;
            else targetX = objX[playerSlot] - (MapCanvas.screenWidth - 48 - 16 >> 1) << 8;
            if (absVelY < 0) absVelY = -absVelY;
            // Vertical camera spring toward the player, keeping it 8 pixels above the screen
            // centre plus a lead of half (on the ground) or three quarters (in the air) of |velY|.
            // On the ground it takes a quarter of the error plus a quarter of the old speed; in
            // the air, three quarters of the error plus 35% of the old speed.
            if (grounded) {
                camVelY = camVelY * 5 / 20 + 5 * (playerY + 256 * (8 - (MapCanvas.screenHeight >> 1)) + absVelY * 2 / 4 - cameraY) / 20;
            } else {
                camVelY = camVelY * 7 / 20 + 15 * (playerY + 256 * (8 - (MapCanvas.screenHeight >> 1)) + absVelY * 3 / 4 - cameraY) / 20;
            }
            cameraY += camVelY;
            // Horizontal spring: a tenth of the distance to the look-ahead target, plus half of
            // velX, plus 30% of the previous camera speed.
            camVelX = 10 * ((targetX - cameraX) * 2 / 10 + 3 * velX / 3) / 20 + 6 * camVelX / 20;
            cameraX += camVelX;
            // Adding 128 rounds to the nearest pixel.
            MapCanvas.setScroll(cameraX + 128 >> 8, cameraY + 128 >> 8);
            // Walk frames: standing still on the ground (|velX| under 40) uses frame 0, sliding
            // without input uses 1, and walking alternates every frame; landing uses 0. In the
            // air, inside the set, frames alternate every 4 frames, and otherwise frame 1 is
            // shown.
            if (grounded) {
                if (wasGrounded) {
                    if (velX / 40 == 0) objFrame[playerSlot] = 0;
                    else if (!rightHeld && !leftHeld) objFrame[playerSlot] = 1;
                    else objFrame[playerSlot] = (byte)((objFrame[playerSlot] + 1) % 2);
                } else {
                    objFrame[playerSlot] = 0;
                }
            } else {  //in air
                if (inDamagingTile()) {
                    objFrame[playerSlot] = (byte)((frameCount >> 2) % 2L);
                } else {
                    objFrame[playerSlot] = 1;
                }
            }
            // After a hit the player blinks on alternate frames for 32 frames (0x2000 / 256), then
            // returns to mode 0.
            if (playerState == 1 && (objFlags[playerSlot] & 0x1000) == 0) {
                stateTimer += 256;
                if (stateTimer <= 0x2000) {
                    if (stateTimer % 0x200 > 0xFF) blinkPlayer(1);
                    else blinkPlayer(0);
                } else {
                    playerState = 0;
                    blinkPlayer(1);
                }
            }
            // Sets the left-facing bit unless the player was switched off for blinking.
            if (objFlags[playerSlot] != -1 && facing == 8192) {
                objFlags[playerSlot] |= 0x2000;
            }
            wasGrounded = grounded;
            wasUpHeld = upHeld;
        }
        // Pressing down with a fire level starts one swing. swingState stays at 2 until down is
        // released, so holding the key does not repeat the swing.
        if (downHeld && fireLevel != 0 && (playerState == 0 || playerState == 1)) {
            if (swingState == 0) {
                swingState = 1;
                swingStep = 0;
                playSound(shootPriority, soundEffectShoot);
            }
        } else if (swingState == 2) {
            swingState = 0;
        }
        // Attached sprites follow the player's new position first, and moving groups are updated
        // before the collision and hit tests read them.
        updateSwing();
        updateAttachments();
        updateBulletPool();
        updatePlatforms();
        updateEnemyFrames();
        checkCollisions();
        updateEffects();
        checkHits();
    }

    /**
     * Places the two rotor sprites above the player and the aux sprites on its body, or switches
     * them off when the level is 0, the player is switched off, or the mode is above 1.
     */
    private void updateAttachments() {
        if (rotorLevel != 0 && objFlags[playerSlot] != -1 && playerState <= 1) {
            objFlags[rotorSlot] = 0;
            objFlags[rotorSlot + 1] = 8192;
            objY[rotorSlot] = (short)(objY[playerSlot] - 8);
            if (objFrame[playerSlot] > 0)
                objY[rotorSlot]++;
            objY[rotorSlot + 1] = objY[rotorSlot];
            objX[rotorSlot] = objX[playerSlot];
            objX[rotorSlot + 1] = (short)(objX[playerSlot] + 8);
            // At rotorLevel 2 the rotor animates frames 7 and 8 while up is held; without up it
            // animates only on every third frame while velY exceeds gravity, and otherwise rests
            // on 7.
            if (rotorLevel == 2) {
                if (!upHeld && (velY <= gravity || frameCount % 3L != 0L)) {
                    objFrame[rotorSlot + 1] = objFrame[rotorSlot] = 7;
                } else if (objFrame[rotorSlot] == 7) {  //2 frame animation
                    objFrame[rotorSlot + 1] = objFrame[rotorSlot] = 8;
                } else {
                    objFrame[rotorSlot + 1] = objFrame[rotorSlot] = 7;
                }
            } else if (rotorLevel == 1) {
                // At rotorLevel 1 the rotor is hidden while up is held and the player is in the
                // air and not rising.
                if (upHeld && velY >= 0 && !grounded) {
                    objFlags[rotorSlot + 1] = objFlags[rotorSlot] = -1;
                } else {
                    objFrame[rotorSlot + 1] = objFrame[rotorSlot] = 6;
                }
            }
        } else {
            objFlags[rotorSlot + 1] = objFlags[rotorSlot] = -1;
        }
        if (auxLevel != 0 && objFlags[playerSlot] != -1 && playerState <= 1) {
            // auxLevel 1 shows one sprite under a standing player and a pair under a moving
            // one, with the pair's frames swapped when facing left.
            if (auxLevel == 1) {
                objFlags[auxSlot + 2] = -1;
                objFlags[auxSlot] = objFlags[auxSlot + 1] = objFlags[playerSlot];
                objY[auxSlot] = (short)(objY[playerSlot] + 8);
                objX[auxSlot] = objX[playerSlot];
                if (objFrame[playerSlot] == 0) {
                    objFlags[auxSlot + 1] = -1;
                    if (facing == 8192) objX[auxSlot] += 2;
                    else objX[auxSlot] += 6;
                    objFrame[auxSlot] = 12;
                } else {
                    objX[auxSlot + 1] = (short)(objX[auxSlot] + 8);
                    objY[auxSlot + 1] = objY[auxSlot];
                    if (objFrame[playerSlot] == 1) {
                        objFrame[auxSlot] = 13;
                        objFrame[auxSlot + 1] = 14;
                    } else {
                        objFrame[auxSlot] = 15;
                        objFrame[auxSlot + 1] = 16;
                    }
                    if (facing == 8192) {
                        byte swap = objFrame[auxSlot];
                        objFrame[auxSlot] = objFrame[auxSlot + 1];
                        objFrame[auxSlot + 1] = swap;
                    }
                }
            } else {
                // auxLevel 2 shows a pair 5 pixels down, shifted 6 right when facing right, and
                // a third sprite 8 pixels above the first.
                objFlags[auxSlot] = objFlags[auxSlot + 1] = objFlags[auxSlot + 2] = 0;
                objY[auxSlot] = (short)(objY[playerSlot] + 5);
                objX[auxSlot] = (short)(objX[playerSlot] - 3);
                if (facing == 0) objX[auxSlot] += 6;
                objX[auxSlot + 2] = objX[auxSlot];
                objX[auxSlot + 1] = (short)(objX[auxSlot] + 8);
                if (objFrame[playerSlot] > 0) objY[auxSlot]++;
                objY[auxSlot + 1] = objY[auxSlot];
                objY[auxSlot + 2] = (short)(objY[auxSlot] - 8);
                objFrame[auxSlot] = 10;
                objFrame[auxSlot + 1] = 11;
                objFrame[auxSlot + 2] = 9;
            }
        } else {
            objFlags[auxSlot] = objFlags[auxSlot + 1] = objFlags[auxSlot + 2] = -1;
        }
    }

    /**
     * Finds a free bullet slot starting from bulletPoolStart; if all 8 are busy, the last one
     * checked is reused. Starting at 6 with 6 and 7 busy, slot 0 is taken and the start moves to
     * (1 + 2 + 6) % 8 = 1.
     */
    private void spawnBullet() {
        int index = 0;
        int j;
        for (j = 0; j < 8; j++) {
            index = bulletSlot + (j + bulletPoolStart) % 8;
            if (objType[index] == 0) break;
        }
        bulletPoolStart = (1 + j + bulletPoolStart) % 8;
        // Type 25 travels right from 17 pixels past the sprite; type 24 travels left from 9 pixels
        // before it.
        if (facing == 0) {
            objX[index] = (short)(objX[playerSlot] + 17);
            objType[index] = 25;
            objFlags[index] = 0;
        } else {
            objX[index] = (short)(objX[playerSlot] - 9);
            objType[index] = 24;
            objFlags[index] = 8192;
        }
        // Bullets belong to no group, so updatePlatforms and updateEnemyFrames leave them alone.
        objMotionGroup[index] = -1;
        objPathGroup[index] = -1;
        objY[index] = (short)(objY[playerSlot] + 8);
    }

    /**
     * Each live bullet moves 6 pixels per frame and toggles its frame.
     */
    private void updateBulletPool() {
        for (int i = bulletSlot; i - bulletSlot < 8; i++) {
            if (objType[i] == 0) continue;
            if (objFrame[i] == 0) objFrame[i] = 1;
            else objFrame[i] = 0;
            if (objType[i] == 24) {
                objX[i] -= 6;
            } else if (objType[i] == 25) {
                objX[i] += 6;
            }
            // Within the visible span, a solid tile at the bullet's middle row stops it: x is
            // snapped 4 pixels inside the tile edge and the bullet explodes. Bullets leaving the
            // span are freed without an effect.
            if (objX[i] - MapCanvas.scrollX >= -8 && objX[i] - MapCanvas.scrollX <= MapCanvas.screenWidth) {
                if (isBlocked(objX[i] >> 3, objY[i] + 4 >> 3, 0, false)) {
                    if (objType[i] == 24) objX[i] = (short)((objX[i] >> 3 << 3) + 4);
                    else objX[i] = (short)((objX[i] >> 3 << 3) - 4);
                    killSprite(i);
                }
            } else {
                objType[i] = 0;
                objFlags[i] = -1;
            }
        }
    }

    /**
     * updates the weapon swing sprites
     */
    private void updateSwing() {
        // fireLevel 2 uses frames 2 and 3; other levels use 4 and 5.
        int a;
        if (fireLevel == 2) a = 2;
        else a = 4;
        byte frame = (byte)(a + 1);
        if (swingState == 1) {
            // After four steps the swing sprites are switched off and the state waits at 2.
            if (swingStep >= 4) {
                objFlags[shotSlot + 1] = objFlags[shotSlot] = -1;
                swingState = 2;  //finished
            } else {
                objFlags[shotSlot] = objFlags[shotSlot + 1] = objFlags[playerSlot];
                if (facing == 0) {
                    objX[shotSlot] = (short)(objX[playerSlot] + 15);
                    objX[shotSlot + 1] = (short)(objX[shotSlot] + 8);
                } else {
                    objX[shotSlot] = (short)(objX[playerSlot] - 7);
                    objX[shotSlot + 1] = (short)(objX[shotSlot] - 8);
                }
                objY[shotSlot] = (short)(objY[playerSlot] + 8);
                objY[shotSlot + 1] = objY[shotSlot];
                // Steps 1 and 2 show both sprites; steps 0 and 3 show only the first, with the
                // second frame. At step 3, fireLevel 2 also fires a bullet.
                if (swingStep >= 1 && swingStep < 3) {
                    objFrame[shotSlot] = (byte)a;
                    objFrame[shotSlot + 1] = frame;
                } else {
                    if (fireLevel == 2 && swingStep == 3) spawnBullet();
                    objFlags[shotSlot + 1] = -1;
                    objFrame[shotSlot] = frame;
                }
                objFrame[playerSlot] = 2;  //reaching frame
                swingStep++;
            }
        }
    }

    private void checkHits() {
        // Hits are skipped while the player is dying or exiting.
        if (playerState != 2 && playerState != 4) {
            int shot;
            // Only during a swing does a swing sprite hit: shotSlot when facing right, shotSlot +
            // 1 when facing left.
            if (swingState == 1) {
                if (facing == 0) {
                    shot = shotSlot;
                } else {
                    shot = shotSlot + 1;
                }
            } else {
                shot = -1;
            }
            // Only level objects (every slot except the 21 fixed ones) are tested against the
            // swing sprite and the 8 bullets; hitSprite ignores types it does not handle.
            int max = originX.length - 21;
            for (int i = 0; i < max; i++) {
                if (shot > 0 && overlaps(shot, i)) {
                    hitSprite(i, -1);
                }
                for (int j = 0; j < 8; j++) {
                    int bullet = j + bulletSlot;
                    if (objType[bullet] != 0 && overlaps(i, bullet)) {
                        hitSprite(i, bullet);
                    }
                }
            }
        }
    }

    /**
     * Inclusive box test using each slot's size as both width and height, so touching edges count.
     */
    private boolean overlaps(int v1, int v2) {
        return objX[v1] + objSize[v1] >= objX[v2] && objX[v1] <= objX[v2] + objSize[v2] && objY[v1] + objSize[v1] >= objY[v2]
                && objY[v1] <= objY[v2] + objSize[v2];
    }

    /**
     * The player's box starts 1 pixel inside the sprite. 16-pixel objects collide when both
     * offsets are under 14; other sizes use an inclusive 15 by 15 against 9 by 9 test. The loop
     * stops once a pickup puts the player in mode 2 or 4.
     */
    private void checkCollisions() {
        int max = originX.length - 21;
        int xA = objX[playerSlot] + 1;
        int yA = objY[playerSlot] + 1;
        for (int i = 0; i < max && playerState != 2 && playerState != 4; i++) {
            short xB = objX[i];
            short yB = objY[i];
            if (objSize[i] == 16) {
                if (abs(xB - xA) < 14 && abs(yB - yA) < 14) {
                    collectItem(i);
                }
            } else if (xA + 14 >= xB && xA <= xB + 8 && yA + 14 >= yB && yA <= yB + 8) {
                collectItem(i);
            }
        }
    }

    /**
     * Advances each group's phase by 1200 / pathSpeed, skipping whole segments whose durations are
     * used up and wrapping at the end. The offset then interpolates from the previous point to the
     * current one and is scaled by scale / 384. From (0, 0) to (48, 0) over a duration of 120, at
     * phase 60 with scale 384, members sit 24 pixels right of rest.
     */
    private void updatePlatforms() {
        for (int z = 0; z < pathCount; z++) {  //platform logic
            short[] path = pathPoints[pathShape[z]];
            short index = pathIndex[z];
            int limit = path.length;
            short time = (short)(pathPhase[z] + 1200 / pathSpeed[z]);
            // pathIndex is a byte; adding 256 reads entries up to 255 back as unsigned.
            if (index < 0) index += 256;
            while (time >= path[index + 2]) {
                time -= path[index + 2];
                index += 3;
                if (index >= limit) index = 0;
            }
            pathIndex[z] = (byte)index;
            pathPhase[z] = time;
            // The point before entry 0 is the last one, so shapes loop.
            int prevIndex = index - 3;
            if (prevIndex < 0) prevIndex = limit - 3;
            short duration = path[index + 2];
            short offsetX = pathOffsetX[z] = (short)(((path[index] - path[prevIndex]) * pathPhase[z] / duration + path[prevIndex]) * pathScaleX[z] / 384);
            short offsetY = pathOffsetY[z] = (short)(((path[index + 1] - path[prevIndex + 1]) * pathPhase[z] / duration + path[prevIndex + 1]) * pathScaleY[z] / 384);
            int max = pathMembers[z].length;
            for (int j = 0; j < max; j++) {
                byte slot = pathMembers[z][j];
                objX[slot] = (short)(originX[slot] + offsetX);
                objY[slot] = (short)(originY[slot] + offsetY);
            }
        }
    }

    /**
     * Same timing as the paths but without interpolation: each living member takes the current
     * entry's frame and flags. motionStep gets no unsigned correction, so sequences must keep
     * their indexes below 128.
     */
    private void updateEnemyFrames() {
        for (int i = 0; i < motionCount; i++) {  //enemy frame sequences
            short[] anim = enemyFrames[motionTableIndex[i]];
            byte index = motionStep[i];
            int limit = anim.length;
            short time = (short)(motionPhase[i] + 1200 / motionSpeed[i]);
            while (time >= anim[index + 2]) {
                time -= anim[index + 2];
                index += 3;
                if (index >= limit) index = 0;
            }
            motionPhase[i] = time;
            motionStep[i] = index;
            int members = motionMembers[i].length;
            for (int j = 0; j < members; j++) {
                byte slot = motionMembers[i][j];
                if (objType[slot] != 0) {
                    objFrame[slot] = (byte)anim[index];
                    objFlags[slot] = anim[index + 1];
                }
            }
        }
    }

    /**
     * Only types 19 to 23 react, and type 23 loses value only when fireLevel is 1. When the
     * counter is used up, the target becomes a copy of a part template (types 20 to 22) or of the
     * coin template (type 19), or simply explodes (type 23), scoring 15.
     */
    private void hitSprite(int a, int bullet) {
        if (objType[a] >= 19 && objType[a] <= 23) {
            byte counter = objCounter[a];
            if (objType[a] != 23 || fireLevel == 1) counterValues[counter] -= counterStep;
            objFlags[a] |= 0x1000;
            if (counterValues[counter] <= 0) {
                if (objType[a] == 20) replaceSprite(a, partA);
                else if (objType[a] == 21) replaceSprite(a, partB);
                else if (objType[a] == 22) replaceSprite(a, partC);
                else if (objType[a] == 23) killSprite(a);
                else replaceSprite(a, coinIndex);
                playSound(killPriority, soundEffectKill);
                score += 15;
            }
            // bullet is -1 for the swing, which stays.
            if (bullet > 0) {
                killSprite(bullet);
            }
        }
    }

    /**
     * Runs every effect for one frame. Kinds below 10 animate at half rate, with index = timer /
     * 2: 8-pixel slots use frames 19 to 22 and finish at index 4, and 16-pixel slots use frames 4
     * to 8 and finish at 5. On finishing, the stored type is restored; kind 0 vanishes, kind 2
     * just ends, and kind 1 turns into kind 10 with the template's frame.
     */
    private void updateEffects() {
        for (int k = 0; k < effectSlot.length; k++) {
            byte a = effectSlot[k];
            byte kind = effectKind[k];
            if (kind < 10) {
                byte index = (byte)(effectTimer[k] >> 1);
                if (objSize[a] == 8) {
                    effectTimer[k]++;
                    if (index > 3) {
                        objType[a] = effectType[k];
                        if (kind == 0) {
                            objFlags[a] = -1;
                            removeEffect(a);
                            // The arrays have just shrunk, so k-- revisits the entry that moved
                            // into this place.
                            k--;
                        } else if (kind == 2) {
                            removeEffect(a);
                            k--;
                        } else {
                            kind = 10;
                            effectKind[k] = 10;
                            if (objType[a] == 4) {
                                index = objFrame[coinIndex];
                            } else if (objType[a] == 10) {
                                index = objFrame[partA];
                            } else if (objType[a] == 11) {
                                index = objFrame[partB];
                            } else if (objType[a] == 12) {
                                index = objFrame[partC];
                            }
                            playSound(killPriority, soundEffectTick);
                        }
                        objFrame[a] = index;
                    }
                    else objFrame[a] = (byte)(19 + index);
                } else {
                    effectTimer[k]++;
                    if (index > 4) {
                        objType[a] = effectType[k];
                        if (kind == 0) {
                            objFlags[a] = -1;
                            removeEffect(a);
                            k--;
                        } else if (kind == 2) {
                            removeEffect(a);
                            index = 9;
                            k--;
                        } else {
                            kind = 10;
                            effectKind[k] = 10;
                            // A 16-pixel item shrinks to 8 pixels, is centred by shifting 4
                            // pixels, and pops up at speed -6.
                            effectVelY[k] = -6;
                            originX[a] = objX[a] = (short)(objX[a] + 4);
                            originY[a] = objY[a] = (short)(objY[a] + 4);
                            objSize[a] = 8;
                            if (objType[a] == 4) {
                                index = objFrame[coinIndex];
                            } else if (objType[a] == 10) {
                                index = objFrame[partA];
                            } else if (objType[a] == 11) {
                                index = objFrame[partB];
                            } else if (objType[a] == 12) {
                                index = objFrame[partC];
                            }
                            playSound(killPriority, soundEffectTick);
                        }
                        objFrame[a] = index;
                    } else objFrame[a] = (byte)(4 + index);
                }
            }
            if (kind == 10) {  //falling item bouncing on the floor
                boolean hit = false;
                // Probes the row below while falling, or the item's own top row while rising. On a
                // hit the item is snapped to the grid and its speed reversed and roughly halved: 6
                // becomes -2, and 4 becomes -1, which ends the effect and leaves the item where it
                // lies.
                objY[a] = (short)(objY[a] + effectVelY[k]);
                int v3 = objY[a] >> 3;
                if (effectVelY[k] >= 0) v3++;
                if (isBlocked(objX[a] + 4 >> 3, v3, 2, false) && !hit) {
                    objY[a] = (short)(objY[a] >> 3 << 3);
                    if (effectVelY[k] < 0) objY[a] += 8;
                    effectVelY[k] = (byte)-(effectVelY[k] - 1 >> 1);
                    hit = true;
                }
                if (hit) {
                    if (effectVelY[k] == -1) {
                        removeEffect(a);
                        k--;
                    }
                } else {
                    // Each frame without a hit falls 2 faster.
                    effectVelY[k] += 2;
                    if (effectVelY[k] >= 7) effectVelY[k] = 6;  //reach terminal velocity
                }
            }
        }
    }

    /**
     * Drops slot j's effect entry, if it has one, from all six arrays at the same index so they
     * stay aligned.
     */
    private void removeEffect(int j) {
        int max = effectSlot.length;
        int k;
        for (k = 0; k < max && effectSlot[k] != j; k++) {}
        if (k == max) return;
        effectType = removeAt(k, effectType);
        effectSlot = removeAt(k, effectSlot);
        effectTimer = removeAt(k, effectTimer);
        effectKind = removeAt(k, effectKind);
        effectSpare = removeAt(k, effectSpare);
        effectVelY = removeAt(k, effectVelY);
    }

    /**
     * Appends a fresh effect with timer 0 and speed 0; type is the objType restored when the
     * effect ends.
     */
    private void addEffect(int j, int kind, byte type) {
        effectType = appendByte(type, effectType);
        effectSlot = appendByte(j, effectSlot);
        effectTimer = appendByte(0, effectTimer);
        effectKind = appendByte(kind, effectKind);
        effectSpare = appendByte(0, effectSpare);
        effectVelY = appendByte(0, effectVelY);
    }

    private void replaceSprite(int j, int k) {
        removeEffect(j);
        addEffect(j, 1, objType[k]);
        if (objFlags[j] == -1) objFlags[j] = 0;
        byte g1 = objMotionGroup[j];
        byte g2 = objMotionGroup[k];
        if (g1 != -1) {
            motionMembers[g1] = removeByte(j, motionMembers[g1]);
            if (g2 != -1) motionMembers[g2] = appendByte(j, motionMembers[g2]);
            objMotionGroup[j] = g2;
        }
        byte p1 = objPathGroup[j];
        if (p1 != -1) {
            pathMembers[p1] = removeByte(j, pathMembers[p1]);
            objPathGroup[j] = -1;
        }
        originX[j] = objX[j];
        originY[j] = objY[j];
        objType[j] = 1;
    }

    private void killSprite(int j) {
        removeEffect(j);
        addEffect(j, 0, (byte)0);
        if (objFlags[j] == -1) objFlags[j] = 0;
        byte g1 = objMotionGroup[j];
        if (g1 != -1) {
            motionMembers[g1] = removeByte(j, motionMembers[g1]);
        }
        byte p1 = objPathGroup[j];
        if (p1 != -1) {
            pathMembers[p1] = removeByte(j, pathMembers[p1]);
        }
        objType[j] = 0;
    }

    private void damagePlayer(int amount) {
        if (playerState == 1) return;
        objFlags[playerSlot] |= 0x1000;
        health -= amount;
        if (health < 0) {
            setPlayerMode((byte)2);
        } else {
            setPlayerMode((byte)1);
        }
    }

    private void collectItem(int i) {
        int maxVel = 2048;
        byte type = objType[i];
        if (type != 4 && type != 5) {
            if (type >= 19 && type <= 23) {
                byte counter = objCounter[i];
                if (counter != -1) {
                    int dx = objX[playerSlot] - objX[i];
                    int pushX;
                    if (dx == 0) {
                        pushX = 1;
                    } else {
                        pushX = dx * 256;
                    }
                    int dy = objY[playerSlot] - objY[i];
                    int pushY;
                    if (dy == 0) {
                        pushY = 1;
                    } else {
                        pushY = dy * 256;
                    }
                    if (type != 23) {
                        velX = clamp(3584 * pushX / (abs(pushX) + abs(pushY)), 1792);
                        velY = clamp(2 * maxVel * pushY / (abs(pushX) + abs(pushY)), maxVel);
                        damagePlayer(counterDamage[counterKind[counter]]);
                    } else {
                        velX = clamp(1792 * pushX / (4 * (abs(pushX) + abs(pushY))), 1792);
                        velY = clamp(maxVel * pushY / (4 * (abs(pushX) + abs(pushY))), maxVel);
                    }
                    swingState = 2;
                    objFlags[shotSlot + 1] = -1;
                    objFlags[shotSlot] = -1;
                }
            } else if (type == 7) {
                lives++;
                killSprite(i);
                playSound(lifePriority, soundEffectLife);
                flashSprite(0);
            } else if (type == 8) {
                health++;
                killSprite(i);
                playSound(lifePriority, soundEffectLife);
            } else if (type == 9) {
                if (parts >= 7) {
                    setPlayerMode((byte)4);
                }
            } else if (type == 10) {
                killSprite(i);
                playSound(upgradePriority, soundEffectUpgrade);
                parts |= 1;
                flashSprite(15);
            } else if (type == 11) {
                killSprite(i);
                playSound(upgradePriority, soundEffectUpgrade);
                parts |= 2;
                flashSprite(16);
            } else if (type == 12) {
                killSprite(i);
                playSound(upgradePriority, soundEffectUpgrade);
                parts |= 4;
                flashSprite(17);
            } else if (type == 6) {
                killSprite(i);
                playSound(lifePriority, soundEffectLife);
                bonus++;
                flashSprite(13);
            } else if (type == 18) {
                killSprite(i);
                playSound(powerPriority, soundEffectPower);
                fireLevel = 2;
                flashSprite(19);
            } else if (type == 17) {
                killSprite(i);
                playSound(powerPriority, soundEffectPower);
                fireLevel = 1;
                flashSprite(19);
            } else if (type == 14) {
                killSprite(i);
                playSound(powerPriority, soundEffectPower);
                auxLevel = 2;
                flashSprite(20);
            } else if (type == 16) {
                killSprite(i);
                playSound(powerPriority, soundEffectPower);
                auxLevel = 1;
                flashSprite(20);
            } else if (type == 15) {
                killSprite(i);
                playSound(powerPriority, soundEffectPower);
                rotorLevel = 1;
                velY = 0;
                flashSprite(21);
            } else if (type == 13) {
                killSprite(i);
                playSound(powerPriority, soundEffectPower);
                rotorLevel = 2;
                velY = 0;
                flashSprite(21);
            } else if (type == 26) {
                killSprite(i);
            }
        } else {
            if (type == 4) {
                levelCoins++;
                coinCount++;
            } else {
                levelCoins += 10;
                coinCount += 10;
            }
            killSprite(i);
            if (coinCount >= 100) {
                coinCount = 0;
                lives++;
                playSound(lifePriority, soundEffectLife);
                flashSprite(0);
            } else {
                playSound(gemPriority, soundEffectGem);
                flashSprite(22);
            }
        }
        //all three parts collected: reveal the exit
        if (parts == 7) {
            objType[exitIndex] = 9;
            objFlags[exitIndex] = 0;
            addEffect(exitIndex, 2, (byte)9);
            parts = 8;
        }
        if (health > 3) {
            health = 3;
        }
        if (lives > 99) {
            lives = 99;
        }
        score += scoreTable[type];
    }

    private void flashSprite(int flashIndex) {
        this.flashIndex = flashIndex;
        flashTimer = 24;
    }

    private void setPlayerMode(byte mode) {
        if (playerState == mode) return;
        playerState = mode;
        if (mode == 1) {
            stateTimer = 0;
            vibrate(100L);
            playSound(hurtPriority, soundEffectHurt);
        } else if (mode == 2) {
            stateTimer = 0;
            vibrate(200L);
            playSound(hurtPriority, soundEffectHurt);
            velX = 0;
            velY = -1792;
            gravity = 320;
            objFlags[playerSlot] |= facing;
            objFlags[shotSlot + 1] = -1;
            objFlags[shotSlot] = -1;
        } else if (mode == 4) {
            objFlags[shotSlot + 1] = -1;
            objFlags[shotSlot] = -1;
            objFlags[playerSlot] = (short)facing;
            stateTimer = 0;
            playSound(exitPriority, loadEffect(5));
        }
    }

    private void loadMapSections() {
        canvas.loadMapSection(overlaySection, (byte)1);
        canvas.loadMapSection(mapSection, (byte)0);
        MapCanvas.computeScrollLimits();
    }

    private void clearStatics() {
        counterStart = null;
        counterDamage = null;
        pathPoints = null;
        enemyFrames = null;
    }

    private void loadStatics() {
        try {
            InputStream resource = getClass().getResourceAsStream("/res/statics.bin");
            DataInputStream stream = new DataInputStream(resource);
            stageToLoad = stream.readByte();
            levelToLoad = stream.readByte();
            int kinds = stream.readUnsignedByte();
            counterStart = new byte[kinds];
            counterDamage = new byte[kinds];
            for (int i = 0; i < kinds; i++) {
                counterStart[i] = stream.readByte();
                counterDamage[i] = stream.readByte();
            }
            pathPoints = readTableShorts(stream, 3);
            int anims = stream.readUnsignedByte();
            enemyFrames = new short[anims][];
            for (int i = 0; i < anims; i++) {
                int length = stream.readUnsignedByte() * 3;
                enemyFrames[i] = new short[length];
                for (int j = 0; j < length; j += 3) {
                    enemyFrames[i][j] = (short)stream.readUnsignedByte();
                    enemyFrames[i][j + 1] = stream.readShort();
                    enemyFrames[i][j + 2] = stream.readShort();
                }
            }
            stream.close();
        } catch (Exception e) {}
    }

    private void startStage() {
        lives = 3;
        coinCount = 0;
        levelCoins = 0;
        bonus = 0;
        score = 0;
        loadLevel(stageToLoad, levelToLoad, false);
        resetLives();
    }

    private void resumeGame() {
        loadGame();
        loadLevel(stageToLoad, levelToLoad, false);
        placePlayer();
    }

    private void placePlayer() {
        objX[playerSlot] = (short)startX;
        objY[playerSlot] = (short)startY;
        facing = startFacing;
        if (facing == 8192) {
            playerX = startX + 3;
        } else {
            playerX = startX + 6;
        }
        playerX <<= 8;
        playerY = startY << 8;
        camVelX = 0;
        camVelY = 0;
        cameraX = objX[playerSlot] + 8 - (MapCanvas.screenWidth >> 1) << 8;
        cameraY = objY[playerSlot] + 8 - (MapCanvas.screenHeight >> 1) << 8;
        objSize[playerSlot] = 16;
        objSize[shotSlot] = 8;
        objSize[shotSlot + 1] = 8;
        velX = 0;
        velY = 0;
        playerState = 0;
        swingState = 0;
        objFlags[shotSlot] = -1;
        objFlags[shotSlot + 1] = -1;
        wasGrounded = true;
        targetVelX = 0;
        gravity = 320;
        counterStep = 1;
    }

    private void resetPowerups() {
        auxLevel = 0;
        fireLevel = 0;
        rotorLevel = 0;
    }

    private void resetLives() {
        health = 3;
        placePlayer();
    }

    private void loadLevel(int stage, int level, boolean headerOnly) {
        int overlayIndex = 0;
        int mapIndex = 0;
        try {
            InputStream resource = getClass().getResourceAsStream("/res/levels.bin");
            DataInputStream stream = new DataInputStream(resource);
            readTable(stream, stage);
            levelText = readString(stream);
            readTable(stream, level);
            levelTimer = stream.readUnsignedShort();
            levelTitle = readString(stream);
            overlayIndex = stream.readUnsignedByte();
            mapIndex = stream.readUnsignedByte();
            startX = stream.readShort();
            startY = stream.readShort();
            startFacing = stream.readByte();
            nextStage = stream.readByte();
            nextLevel = stream.readByte();
            if (headerOnly) {
                stream.close();
                return;
            }
            //21 extra slots for player, weapon, rotor, aux, bullet and hud sprites
            int slots = stream.readUnsignedByte() + 21;
            originX = new short[slots];
            originY = new short[slots];
            objSize = new byte[slots];
            objType = new byte[slots];
            objCounter = new byte[slots];
            objPathGroup = new byte[slots];
            objMotionGroup = new byte[slots];
            objX = new short[slots];
            objY = new short[slots];
            objFrame = new byte[slots];
            objFlags = new short[slots];
            coinIndex = -1;
            exitIndex = -1;
            partC = -1;
            partB = -1;
            partA = -1;
            spawnIndex = -1;
            slots -= 21;
            for (int i = 0; i < slots; i++) {
                objX[i] = originX[i] = stream.readShort();
                objY[i] = originY[i] = stream.readShort();
                objFrame[i] = stream.readByte();
                objFlags[i] = stream.readShort();
                objSize[i] = stream.readByte();
                objType[i] = stream.readByte();
                objCounter[i] = stream.readByte();
                objPathGroup[i] = stream.readByte();
                objMotionGroup[i] = stream.readByte();
                if (objType[i] == 9) {
                    exitIndex = i;
                    objType[i] = 0;
                    objFlags[i] = -1;
                } else if (objType[i] == 2) {
                    spawnIndex = i;
                } else if (objType[i] == 10) {
                    partA = i;
                } else if (objType[i] == 11) {
                    partB = i;
                } else if (objType[i] == 12) {
                    partC = i;
                } else if (objType[i] == 4 && objX[i] >= 256) {
                    coinIndex = i;
                }
            }
            playerSlot = slots;
            shotSlot = slots + 1;
            auxSlot = slots + 3;
            rotorSlot = slots + 6;
            bulletSlot = slots + 8;
            hudSlot = slots + 16;
            for (int i = bulletSlot; i - bulletSlot < 8; i++) {
                objSize[i] = 8;
                objType[i] = 0;
            }
            hideHudSlots();
            int counters = stream.readUnsignedByte();
            counterValues = new byte[counters];
            counterKind = new byte[counters];
            for (int i = 0; i < counters; i++) {
                counterKind[i] = stream.readByte();
                counterValues[i] = counterStart[counterKind[i]];
            }
            int paths = stream.readUnsignedByte();
            pathCount = (short)paths;
            pathScaleX = new short[paths];
            pathScaleY = new short[paths];
            pathSpeed = new short[paths];
            pathShape = new byte[paths];
            pathPhase = new short[paths];
            pathOffsetX = new short[paths];
            pathOffsetY = new short[paths];
            pathIndex = new byte[paths];
            pathMembers = new byte[paths][];
            for (int i = 0; i < paths; i++) {
                short scaleX = pathScaleX[i] = stream.readShort();
                short scaleY = pathScaleY[i] = stream.readShort();
                pathSpeed[i] = stream.readShort();
                byte shape = pathShape[i] = stream.readByte();
                short[] path = pathPoints[shape];
                int length = path.length;
                int members = stream.readUnsignedByte();
                pathMembers[i] = new byte[members];
                for (int j = 0; j < members; j++) {
                    pathMembers[i][j] = stream.readByte();
                }
                pathPhase[i] = 0;
                pathOffsetX[i] = (short)(path[0] * scaleX / 384);
                pathOffsetY[i] = (short)(path[1] * scaleY / 384);
                int start = 3;
                if (start > length) {
                    start = 0;
                }
                pathIndex[i] = (byte)start;
            }
            int anims = stream.readUnsignedByte();
            motionCount = (short)anims;
            motionPhase = new short[anims];
            motionSpeed = new short[anims];
            motionStep = new byte[anims];
            motionTableIndex = new byte[anims];
            motionMembers = new byte[anims][];
            for (int i = 0; i < anims; i++) {
                motionSpeed[i] = stream.readShort();
                motionTableIndex[i] = stream.readByte();
                int members = stream.readUnsignedByte();
                motionMembers[i] = new byte[members];
                for (int j = 0; j < members; j++) {
                    motionMembers[i][j] = stream.readByte();
                }
                motionPhase[i] = 0;
                motionStep[i] = 0;
            }
            stream.close();
        } catch (Exception e) {}
        savedStage = (byte)stage;
        savedLevel = (byte)level;
        overlaySection = overlayIndex;
        mapSection = mapIndex;
        parts = 0;
        placePlayer();
        clearEffects();
    }

    private void clearEffects() {
        effectTimer = new byte[0];
        effectSlot = new byte[0];
        effectType = new byte[0];
        effectKind = new byte[0];
        effectSpare = new byte[0];
        effectVelY = new byte[0];
    }

    private static boolean allKeysSet() {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == 0) {
                return false;
            }
        }
        return true;
    }

    private static void setKeyCode(byte slot, int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode) {
                keyCodes[i] = 0;
            }
        }
        keyCodes[slot] = keyCode;
    }

    private static short textFlyX(int x, int i) {
        int step = textFlyMode == 1 ? 12 - i : i;
        return (short)(spriteOffsetX[x] + textAccelX * step * step + 128 >> 8);
    }

    private static short textFlyY(int y, int i) {
        int step = textFlyMode == 1 ? 12 - i : i;
        return (short)(spriteOffsetY[y] + textAccelY * step * step + 128 >> 8);
    }

    private static void startTextFly(byte mode) {
        textAccelX = 455;
        textAccelY = 455;
        int dirX;
        int dirY;
        do {
            dirX = nextRandom() % 3 - 1;
            dirY = nextRandom() % 3 - 1;
        } while (dirX == 0 && dirY == 0);
        int orderX = nextRandom() % 3 - 1;
        int orderY = nextRandom() % 3 - 1;
        textAccelX = dirX * textAccelX;
        textAccelY = dirY * textAccelY;
        if (spriteFrame == null) {
            return;
        }
        int length = spriteFrame.length;
        textDelayX = new int[length];
        textDelayY = new int[length];
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        for (int i = 0; i < length; i++) {
            textDelayX[i] = spriteOffsetY[i] + 1024 >> 12;
            if (orderX < 0) {
                textDelayX[i] = 16 - textDelayX[i];
            } else if (orderX == 0) {
                textDelayX[i] = 0;
            }
            textDelayY[i] = spriteOffsetX[i] + 1024 >> 12;
            if (orderY < 0) {
                textDelayY[i] = 16 - textDelayY[i];
            } else if (orderY == 0) {
                textDelayY[i] = 0;
            }
            minY = Math.min(minY, textDelayY[i]);
            minX = Math.min(minX, textDelayX[i]);
        }
        for (int i = 0; i < length; i++) {
            textDelayY[i] -= minY;
            textDelayX[i] -= minX;
        }
        textFlyMode = mode;
        transitionStep = 0;
    }

    private static void clearText() {
        spriteX = null;
        spriteY = null;
        spriteFrame = null;
        spriteText = null;
        savedStart = null;
        savedLength = null;
        savedKind = null;
        textIndex = 0;
        pendingAction = -1;
        textState = 0;
        cursorIndex = 0;
    }

    private static void loadStrings() {
        try {
            int i = 0;
            DataInputStream stream = new DataInputStream(Game.instance.getClass()
                    .getResourceAsStream("/res/stringsen.bin"));
            short count = stream.readShort();
            textStrings = new byte[count][];
            for (; i < count; i++) {
                byte length = stream.readByte();
                textStrings[i] = new byte[length];
                for (int j = 0; j < length; j++) {
                    textStrings[i][j] = charToGlyph((char)stream.readByte());
                }
            }
            stream.close();
        } catch (Exception e) {}
    }

    private static void addText(byte[] text, int y, byte kind, boolean convert) {
        int x = 1 + MapCanvas.screenWidth - (text.length << 3) >> 1;
        int oldLength = 0;
        if (spriteFrame != null) {
            oldLength = spriteFrame.length;
        }
        int length = oldLength + text.length;
        byte[] frames = new byte[length];
        short[] xs = new short[length];
        short[] ys = new short[length];
        int[] offsetsX = new int[length];
        int[] offsetsY = new int[length];
        byte[] texts = new byte[length];
        if (kind > 1) {  //selectable line
            if (savedStart != null) {
                short[] starts = new short[savedStart.length + 1];
                byte[] lengths = new byte[savedLength.length + 1];
                byte[] kinds = new byte[savedKind.length + 1];
                System.arraycopy(savedStart, 0, starts, 0, savedStart.length);
                System.arraycopy(savedLength, 0, lengths, 0, savedLength.length);
                System.arraycopy(savedKind, 0, kinds, 0, savedKind.length);
                savedStart = starts;
                savedLength = lengths;
                savedKind = kinds;
            } else {
                savedStart = new short[1];
                savedLength = new byte[1];
                savedKind = new byte[1];
            }
            savedStart[savedStart.length - 1] = (short)oldLength;
            savedLength[savedLength.length - 1] = (byte)text.length;
            savedKind[savedKind.length - 1] = kind;
        }
        if (oldLength > 0) {
            System.arraycopy(spriteFrame, 0, frames, 0, oldLength);
            System.arraycopy(spriteText, 0, texts, 0, oldLength);
            System.arraycopy(spriteX, 0, xs, 0, oldLength);
            System.arraycopy(spriteY, 0, ys, 0, oldLength);
            System.arraycopy(spriteOffsetX, 0, offsetsX, 0, oldLength);
            System.arraycopy(spriteOffsetY, 0, offsetsY, 0, oldLength);
        }
        int i = oldLength;
        int j = 0;
        while (i < length) {
            if (convert) {
                texts[i] = charToGlyph((char)text[j]);
            } else {
                texts[i] = text[j];
            }
            frames[i] = texts[i];
            xs[i] = 250;
            ys[i] = 250;
            offsetsX[i] = x << 8;
            offsetsY[i] = y << 8;
            x += 8;
            i++;
            j++;
        }
        spriteFrame = frames;
        spriteX = xs;
        spriteY = ys;
        spriteOffsetX = offsetsX;
        spriteOffsetY = offsetsY;
        spriteText = texts;
    }

    private static void writeText(byte[] text, int start) {
        for (int i = 0; i < text.length && i + start < spriteFrame.length; i++) {
            spriteText[i + start] = text[i];
            spriteFrame[i + start] = text[i];
        }
    }

    private static void layoutMenu(int menu) {
        int count = menuLayouts[menu].length;
        int lineHeight = 10;
        int gap = 5;
        if (MapCanvas.screenHeight < 128) {
            lineHeight = 8;
            gap = 0;
        }
        int y = (MapCanvas.screenHeight - (count * lineHeight + gap)) / 2;
        for (int i = 0; i < count; i++) {
            addText(textStrings[menuLayouts[menu][i]], y, menuLineKinds[menu][i], false);
            if (menuLineKinds[menu][i] == 1) {
                y += gap;
            }
            y += lineHeight;
        }
    }

    private void updateText() {
        if (spriteX == null) {
            return;
        }
        short count = (short)spriteX.length;
        int minStep = Integer.MAX_VALUE;
        if (textFlyMode > 0) {
            for (short i = 0; i < count; i++) {
                int stepX = transitionStep - textDelayX[i];
                if (stepX >= 0 && stepX <= 12) {
                    spriteX[i] = textFlyX(i, stepX);
                }
                int stepY = transitionStep - textDelayY[i];
                if (stepY >= 0 && stepY <= 12) {
                    spriteY[i] = textFlyY(i, stepY);
                }
                if (stepX < stepY) {
                    if (minStep > stepX) {
                        minStep = stepX;
                    }
                } else if (minStep > stepY) {
                    minStep = stepY;
                }
            }
            if (minStep >= 12) {
                if (textFlyMode == 2) {
                    pendingAction = textIndex;
                }
                textFlyMode = 0;
            }
            transitionStep++;
        } else if (savedStart != null) {
            if (textState == 2) {  //character entry: blink the cursor
                cursorIndex = savedStart[textIndex] + charIndex;
                if (tick % 3L == 0L && pressedKey == 0) {
                    spriteFrame[cursorIndex] = 0;
                } else {
                    spriteFrame[cursorIndex] = spriteText[cursorIndex];
                }
            } else if (textState != 1) {  //blink the selected line
                int i = savedStart[textIndex];
                int end = i + savedLength[textIndex];
                for (; i < end; i++) {
                    if ((tick & 2L) == 0L && pressedKey == 0) {
                        spriteFrame[i] = 0;
                    } else {
                        spriteFrame[i] = spriteText[i];
                    }
                }
            }
            if (lastKeyState != pressedKey) {
                lastKeyState = pressedKey;
                if (textState == 1) {
                    if (pressedKey != 0) {
                        pendingAction = textIndex;
                    }
                } else if (savedKind[textIndex] == 6) {
                    if (pressedKey != 0 && textFlyMode == 0) {
                        startTextFly((byte)2);
                        playSound(menuPriority, soundEffectMenu);
                    }
                } else if (textState == 2) {
                    cursorIndex = savedStart[textIndex] + charIndex;
                    if (selectHeld) {
                        spriteFrame[cursorIndex] = spriteText[cursorIndex];
                        cursorIndex++;
                        charIndex++;
                        playSound(menuPriority, soundEffectMenu);
                        if (charIndex >= savedLength[textIndex]) {
                            textState = 0;
                            cursorIndex = 0;
                            textIndex++;
                        }
                    } else if (nextHeld) {
                        spriteText[cursorIndex] = (byte)((spriteText[cursorIndex] + tick % 2L) % 57L);
                        lastKeyState = 0;
                    } else if (prevHeld) {
                        spriteText[cursorIndex] = (byte)(spriteText[cursorIndex] - tick % 2L);
                        if (spriteText[cursorIndex] < 0) {
                            spriteText[cursorIndex] += 57;
                        }
                        lastKeyState = 0;
                    }
                } else {
                    if (pressedKey != 0) {
                        tick = 0L;
                    }
                    if (!nextHeld && !prevHeld) {
                        if (selectHeld) {
                            playSound(menuPriority, soundEffectMenu);
                            if (savedKind[textIndex] == 2) {
                                if (textState == 0) {
                                    startTextFly((byte)2);
                                }
                            } else if (savedKind[textIndex] == 4) {
                                textState = 1;
                                spriteFrame[cursorIndex] = spriteText[cursorIndex];
                            } else {
                                pendingAction = textIndex;
                            }
                        }
                    } else {
                        if (nextHeld) {
                            textIndex = (byte)Math.min(textIndex + 1, savedStart.length - 1);
                        } else {
                            textIndex = (byte)Math.max(textIndex - 1, 0);
                        }
                        if (savedKind[textIndex] == 5) {
                            textState = 2;
                            charIndex = 0;
                        }
                        playSound(tickPriority, soundEffectTick);
                    }
                }
            }
        }
        tick++;
    }

    private static void hideHudSlots() {
        objFlags[hudSlot] = -1;
        objFlags[hudSlot + 1] = -1;
        objFlags[hudSlot + 2] = -1;
        objFlags[hudSlot + 3] = -1;
        objFlags[hudSlot + 4] = -1;
    }

    private void initRing() {
        short offsetX = (short)((MapCanvas.viewTilesX - 1 - MapCanvas.mapData[0].length) / 2 * 8);
        short offsetY = (short)((MapCanvas.viewTilesY - 1 - MapCanvas.mapData.length) / 2 * 8);
        short centerX = (short)(MapCanvas.screenWidth >> 1);
        short centerY = (short)(MapCanvas.screenHeight >> 1);
        ringGridX = new short[9];
        ringGridY = new short[9];
        ringStartX = new short[9];
        ringStartY = new short[9];
        ringSizeX = new short[9];
        ringSizeY = new short[9];
        ringDeltaX = new short[9];
        ringDeltaY = new short[9];
        ringBaseX = new short[9];
        ringBaseY = new short[9];
        ringDelay = new short[9];
        for (int i = 0; i < 4; i++) {
            ringGridY[i] = 0;
            ringGridX[i] = (short)(16 * i + 8);
            ringSizeX[i] = ringSizeY[i] = 16;
            ringBaseX[i] = (short)(ringGridX[i] + offsetX);
            ringBaseY[i] = (short)(ringGridY[i] + offsetY);
            ringDelay[i] = 0;
        }
        for (int i = 4; i < 9; i++) {
            ringGridY[i] = 16;
            ringGridX[i] = (short)(16 * (i - 4));
            ringSizeX[i] = ringSizeY[i] = 16;
            ringBaseX[i] = (short)(ringGridX[i] + offsetX);
            ringBaseY[i] = (short)(ringGridY[i] + offsetY);
            ringDelay[i] = 0;
        }
        ringDeltaX[0] = -3886;
        ringDeltaY[0] = -1295;
        ringDeltaX[1] = -2896;
        ringDeltaY[1] = -2896;
        ringDeltaX[2] = 2896;
        ringDeltaY[2] = -2896;
        ringDeltaX[3] = 3886;
        ringDeltaY[3] = -1295;
        ringDeltaX[4] = -3974;
        ringDeltaY[4] = 993;
        ringDeltaX[5] = -3664;
        ringDeltaY[5] = 1832;
        ringDeltaX[6] = 0;
        ringDeltaY[6] = 4096;
        ringDeltaX[7] = 3664;
        ringDeltaY[7] = 1832;
        ringDeltaX[8] = 3974;
        ringDeltaY[8] = 993;
        ringStep = 0;
        ringMode = 1;
    }

    /**
     * <p>Starts the outward ring animation</p>
     */
    private void startRingOut() {
        initRing();
        ringStep = 0;
        ringMode = 2;
    }

    private void updateRing() {
        if (ringMode != 3 && ringMode != 4) {
            if (ringMode == 1 && ringStep == 13) {
                ringMode = 3;
            } else if (ringMode == 2 && ringStep == 13) {
                ringMode = 4;
            }
            for (int i = 0; i < 9; i++) {
                if (ringStep >= ringDelay[i]) {
                    if (ringMode == 1) {
                        long t = 12 - ringStep;
                        ringStartX[i] = (short)(ringBaseX[i] + (ringDeltaX[i] * t * 8L >> 12));
                        ringStartY[i] = (short)(ringBaseY[i] + (ringDeltaY[i] * t * 8L >> 12));
                    } else if (ringMode == 2) {
                        long t = ringStep;
                        ringStartX[i] = (short)(ringBaseX[i] + (ringDeltaX[i] * t * 8L >> 12));
                        ringStartY[i] = (short)(ringBaseY[i] + (ringDeltaY[i] * t * 8L >> 12));
                    }
                }
            }
            ringStep++;
        }
    }

    private static void playSound(byte priority, byte[] notes) {
        if (sound.getState() == Sound.SOUND_STOPPED) {
            lastPriority = 0;
        }
        if (soundEnabled && priority >= lastPriority) {
            try {
                if (sound.getState() == Sound.SOUND_PLAYING) {
                    sound.stop();
                }
                sound.init(notes, 1);
                sound.play(1);
                lastPriority = priority;
            } catch (Exception e) {
                lastPriority = 0;
            }
        }
    }

    private static void vibrate(long period) {
        if (vibrationEnabled) {
            try {
                DeviceControl.startVibra(100, period);
            } catch (Exception e) {}
        }
    }

    private void loadSounds() {
        soundEffectTick = loadEffect(0);
        soundEffectMenu = loadEffect(1);
        soundEffectLife = loadEffect(2);
        soundEffectGem = loadEffect(3);
        soundEffectFall = loadEffect(4);
        soundEffectHurt = loadEffect(6);
        soundEffectSpare = loadEffect(7);
        soundEffectKill = loadEffect(8);
        soundEffectShoot = loadEffect(10);
        soundEffectCoin = loadEffect(11);
        soundEffectPower = loadEffect(13);
        soundEffectUpgrade = loadEffect(14);
        sound = new Sound(soundEffectHurt, 1);
    }

    private byte[] loadEffect(int index) {
        byte[] effect = null;
        try {
            InputStream resource = getClass().getResourceAsStream("/res/effects.bin");
            DataInputStream stream = new DataInputStream(resource);
            readTable(stream, index);
            short length = stream.readShort();
            effect = new byte[length];
            for (int i = 0; i < length; i++) {
                effect[i] = stream.readByte();
            }
            stream.close();
        } catch (Exception e) {}
        return effect;
    }

    private void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("GAME", true);
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream stream = new DataInputStream(bytes);
            store.closeRecordStore();
            levelToLoad = stream.readByte();
            stageToLoad = stream.readByte();
            score = stream.readInt();
            levelCoins = stream.readInt();
            coinCount = stream.readInt();
            lives = stream.readInt();
            health = stream.readInt();
            bonus = stream.readInt();
            auxLevel = 0;
            rotorLevel = 0;
            fireLevel = 0;
        } catch (Exception e) {
            System.out.println("load");
            e.printStackTrace();
        }
    }

    private boolean hasSavedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("GAME", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            if (store.getRecordSize(1) != 0) {
                store.closeRecordStore();
                return true;
            }
            store.closeRecordStore();
            return false;
        } catch (Exception e) {
            System.out.println("check");
            e.printStackTrace();
            return true;
        }
    }

    /**
     * <p>Deletes a level record</p>
     */
    private void deleteGame() {
        try {
            // saveGame closes the store it opens, so it runs before this one is opened.
            saveGame();
            RecordStore store = RecordStore.openRecordStore("GAME", true);
            store.setRecord(1, new byte[0], 0, 0);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("del");
            e.printStackTrace();
        }
    }

    private void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("GAME", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(new byte[1], 0, 1);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeByte(savedLevel);
            stream.writeByte(savedStage);
            stream.writeInt(score);
            stream.writeInt(levelCoins);
            stream.writeInt(coinCount);
            stream.writeInt(lives);
            stream.writeInt(health);
            stream.writeInt(bonus);
            store.setRecord(1, bytes.toByteArray(), 0, 26);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save");
            e.printStackTrace();
        }
    }

    private void loadOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("OPTIONS", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                saveOptions();
            } else {
                ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream stream = new DataInputStream(bytes);
                store.closeRecordStore();
                if (stream.readByte() == 0) {
                    soundEnabled = false;
                } else {
                    soundEnabled = true;
                }
                if (stream.readByte() == 0) {
                    vibrationEnabled = false;
                } else {
                    vibrationEnabled = true;
                }
                if (stream.readByte() == 0) {
                    canvas.setLandscape(false);
                } else {
                    canvas.setLandscape(true);
                }
                keyCodes[0] = stream.readInt();
                keyCodes[1] = stream.readInt();
                keyCodes[2] = stream.readInt();
                keyCodes[3] = stream.readInt();
                keyCodes[4] = stream.readInt();
            }
        } catch (Exception e) {}
    }

    private void saveOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("OPTIONS", true);
            if (store.getNextRecordID() == 1) {
                store.addRecord(new byte[]{0}, 0, 1);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            if (soundEnabled) {
                stream.writeByte(1);
            } else {
                stream.writeByte(0);
            }
            if (vibrationEnabled) {
                stream.writeByte(1);
            } else {
                stream.writeByte(0);
            }
            if (MapCanvas.landscapeMode) {
                stream.writeByte(1);
            } else {
                stream.writeByte(0);
            }
            stream.writeInt(keyCodes[0]);
            stream.writeInt(keyCodes[1]);
            stream.writeInt(keyCodes[2]);
            stream.writeInt(keyCodes[3]);
            stream.writeInt(keyCodes[4]);
            store.setRecord(1, bytes.toByteArray(), 0, 23);
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * score stored big-endian in bytes 3..6 of a record
     */
    private static int scoreOf(byte[] record) {
        return record[3] << 24 & ~0xffffff | record[4] << 16 & 0xff0000 | record[5] << 8 & 0xff00 | record[6] & 0xff;
    }

    private static int hiScoreRank(int points) {
        byte[][] table = getHiScoreTable(true);
        for (int i = 0; i < 6; i++) {
            if (points >= scoreOf(table[i])) {
                return i + 1;
            }
        }
        return 7;
    }

    private static byte[] makeHiScoreRecord(byte[] name, int points) {
        byte[] record = new byte[7];
        for (int i = 0; i < 3; i++) {
            record[i] = name[i];
        }
        record[3] = (byte)(points >>> 24 & 0xff);
        record[4] = (byte)(points >>> 16 & 0xff);
        record[5] = (byte)(points >>> 8 & 0xff);
        record[6] = (byte)(points & 0xff);
        return record;
    }

    private static void loadHiScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("HISCORE", true);
            if (store.getNextRecordID() == 1) {
                store.addRecord(makeHiScoreRecord(textStrings[37], 5000), 0, 7);
                store.addRecord(makeHiScoreRecord(textStrings[38], 4000), 0, 7);
                store.addRecord(makeHiScoreRecord(textStrings[39], 3000), 0, 7);
                store.addRecord(makeHiScoreRecord(textStrings[40], 2000), 0, 7);
                store.addRecord(makeHiScoreRecord(textStrings[41], 1000), 0, 7);
                store.addRecord(makeHiScoreRecord(textStrings[42], 500), 0, 7);
            }
            hiScoreRecords = new byte[6][7];
            for (int i = 0; i < 6; i++) {
                hiScoreRecords[i] = store.getRecord(i + 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    private static byte[][] getHiScoreTable(boolean raw) {
        if (hiScoreRecords == null) {
            loadHiScores();
        }
        byte[][] table = new byte[6][12];
        for (int i = 0; i < 6; i++) {
            byte[] record = hiScoreRecords[i];
            if (raw) {
                table[i] = record;
            } else {
                table[i][0] = record[0];
                table[i][1] = record[1];
                table[i][2] = record[2];
                byte[] digits = toDigits(scoreOf(record), 8);
                for (int j = 0; j < 8; j++) {
                    table[i][4 + j] = digits[j];
                }
            }
        }
        return table;
    }

    private static void insertHiScore(byte[] name, int newScore) {
        int rank = hiScoreRank(newScore);
        if (rank < 7) {
            try {
                RecordStore store = RecordStore.openRecordStore("HISCORE", true);
                for (int i = 6; i > rank; i--) {
                    store.setRecord(i, store.getRecord(i - 1), 0, 7);
                    hiScoreRecords[i - 1] = hiScoreRecords[i - 2];
                }
                store.setRecord(rank, makeHiScoreRecord(name, newScore), 0, 7);
                hiScoreRecords[rank - 1] = makeHiScoreRecord(name, newScore);
                store.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    private static boolean isHiScore(int points) {
        return hiScoreRank(points) < 7;
    }

    public static int abs(int i) {
        if (i < 0) {
            return -i;
        }
        return i;
    }

    public static int clamp(int i, int v) {
        if (i < -v) {
            return -v;
        }
        if (i > v) {
            return v;
        }
        return i;
    }

    public static int mod(int a, int b) {
        int r = a % b;
        if (r < 0) {
            r += b;
        }
        return r;
    }

    /**
     * Park-Miller minimal standard generator
     */
    public static int nextRandom() {
        int seed = randomSeed;
        int hi = seed / 127773;
        int next = 16807 * (seed - hi * 127773) - hi * 2836;
        if (next < 0) {
            next += Integer.MAX_VALUE;
        }
        randomSeed = next;
        return next;
    }

    public static byte[] toDigits(int i, int digits) {
        byte[] bytes = padLeft(String.valueOf(i), digits, '0').getBytes();
        for (int j = 0; j < bytes.length; j++) {
            bytes[j] = charToGlyph((char)bytes[j]);
        }
        return bytes;
    }

    public static String padLeft(String text, int length, char pad) {
        if (text == null) {
            text = new String();
        }
        for (int i = length - text.length(); i > 0; i--) {
            text = new StringBuffer().append(pad).append(text).toString();
        }
        return text;
    }

    /**
     * maps a character to its index in the font
     */
    public static byte charToGlyph(char c) {
        byte glyph = 0;
        if (c >= 'A' && c <= 'Z') {
            glyph = (byte)(c - 39);
        } else if (c >= 'a' && c <= 'z') {
            glyph = (byte)(c - 71);
        } else if (c >= '0' && c <= '9') {
            glyph = (byte)(c - 32);
        } else if (c == '#') {
            glyph = 1;
        } else if (c == '\u00a4') {
            glyph = 2;
        } else if (c == '%') {
            glyph = 3;
        } else if (c == '&') {
            glyph = 4;
        } else if (c == '/') {
            glyph = 5;
        } else if (c == '(') {
            glyph = 6;
        } else if (c == ')') {
            glyph = 7;
        } else if (c == '[') {
            glyph = 8;
        } else if (c == ']') {
            glyph = 9;
        } else if (c == '{') {
            glyph = 10;
        } else if (c == '}') {
            glyph = 11;
        } else if (c == '*') {
            glyph = 12;
        } else if (c == '-') {
            glyph = 13;
        } else if (c == '+') {
            glyph = 14;
        } else if (c == '=') {
            glyph = 15;
        } else if (c == '.') {
            glyph = 52;
        } else if (c == '?') {
            glyph = 53;
        } else if (c == '!') {
            glyph = 54;
        } else if (c == ':') {
            glyph = 55;
        } else if (c == '\'') {
            glyph = 56;
        }
        return glyph;
    }

    private byte[] appendByte(int newItem, byte[] array) {
        if (array == null) {
            array = new byte[0];
        }
        int length = array.length;
        byte[] tmp = new byte[length + 1];
        for (int i = 0; i < length; i++) {
            tmp[i] = array[i];
        }
        tmp[length] = (byte)newItem;
        return tmp;
    }

    private byte[] removeByte(int item, byte[] array) {
        int length = array.length;
        if (length == 0) {
            return array;
        }
        byte[] tmp = new byte[length - 1];
        int j = 0;
        for (int i = 0; i < length; i++) {
            if (array[i] != item) {
                tmp[j] = array[i];
                j++;
            }
        }
        return tmp;
    }

    private byte[] removeAt(int idx, byte[] array) {
        if (array == null) {
            return new byte[0];
        }
        int length = array.length;
        if (length != 0 && idx < length) {
            byte[] tmp = new byte[length - 1];
            int j = 0;
            for (int i = 0; i < length; i++) {
                if (i != idx) {
                    tmp[j] = array[i];
                    j++;
                }
            }
            return tmp;
        }
        return array;
    }

    /**
     * fixed point square root by Newton iteration
     */
    public static int sqrtFix(int i) {
        int iterations = 8;
        if (i > 4096000) {
            iterations = 16;
        } else if (i > 409600) {
            iterations = 12;
        }
        if (i < 0) {
            return -1;
        }
        if (i == 0) {
            return 0;
        }
        int root = i + 4096 >> 1;
        for (int j = 0; j < iterations; j++) {
            root = root + (i + 4 << 10) / (root + 4 >> 2) >> 1;
        }
        if (root < 0) {
            return -1;
        }
        return root;
    }

    /**
     * skips to the given entry of a length-prefixed table
     */
    private void readTable(DataInputStream file, int index) {
        try {
            file.skipBytes(index * 2);
            file.skipBytes(file.readUnsignedShort());
        } catch (Exception e) {}
    }

    private short[][] readTableShorts(DataInputStream file, int stride) {
        short[][] table = null;
        try {
            int count = file.readUnsignedByte();
            table = new short[count][];
            for (int i = 0; i < count; i++) {
                int length = file.readUnsignedByte() * stride;
                table[i] = new short[length];
                for (int j = 0; j < length; j += stride) {
                    table[i][j] = file.readShort();
                    table[i][j + 1] = file.readShort();
                    table[i][j + 2] = file.readShort();
                }
            }
        } catch (Exception e) {}
        return table;
    }

    private String readString(DataInputStream file) {
        byte[] bytes = null;
        try {
            bytes = new byte[file.readUnsignedByte()];
            file.readFully(bytes);
        } catch (Exception e) {}
        return new String(bytes);
    }

    public static void setKey(int keyCode, boolean pressed) {
        if (pressedKey == 0 && pressed) {
            keyHistory[keyHistoryIndex] = keyCode;
            keyHistoryIndex = (keyHistoryIndex + 1) % 6;
        }
        if (keyCode == -2) {
            nextHeld = pressed;
        } else if (keyCode == -1) {
            prevHeld = pressed;
        } else if (keyCode == -10 || keyCode == -6 || keyCode == -5) {
            selectHeld = pressed;
        }
        if (keyCode == keyCodes[0]) {
            leftHeld = pressed;
        } else if (keyCode == keyCodes[1]) {
            rightHeld = pressed;
        } else if (keyCode == keyCodes[2]) {
            upHeld = pressed;
        } else if (keyCode == keyCodes[3]) {
            downHeld = pressed;
        } else if (keyCode == keyCodes[4]) {
            pauseHeld = pressed;
        }
        if (pressed) {
            pressedKey = keyCode;
        } else {
            pressedKey = 0;
        }
    }
}

/*
 * Runs a traffic-junction puzzle on a 9-by-7 board of 25-pixel cells. The player switches up to
 * nine junctions so that coloured vehicles from spawn cells reach exits that accept their colour,
 * filling a gauge before time runs out. Menus, forms and alerts are built from the packed
 * objectTable by buildScreen, and every command, list choice and key ends in handleCommand or
 * onKey, which move between screens with changeScreen while leaveScreen and enterScreen tear down
 * and set up each screen. runTick steps a subState machine (countdown, play, win, time-up, score
 * tally) and the vehicle simulation; paintScreen draws the cached screenBuffer plus the moving
 * parts. In the Bluetooth game the device with flag 0x100000 runs the simulation and sends
 * vehicle, junction and score changes as packets, which onNetMessage applies on the other devices,
 * while scores, levels, options and the player name persist in record stores.
 */
import com.siemens.mp.game.Light;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements CommandListener so that every Form, List and canvas made by buildScreen reports its
 * commands to commandAction.
 */
public class Traffic extends MIDlet
        implements CommandListener {

    // Packed screen, item and command descriptors, two ints per entry.
    private int objectTable[] = {
            49152032, 1025, 49152048, 1026, 49152064, 1027, 1298, 4, -16742939, 4, -16481387, 1028,
            -16694587, 1028, -16677867, 1028, -16661867, 1028, -16646139, 1028, -16760235, 4, 24082, 14, -16596619, 14,
            -16579115, 14, 16842867, 1038, 23826, 15, 17055859, 15, 13842, 27, -952876941, 27, 16387232, 20, 16387264,
            38, 0, 4135, 1089, 28, -16777115, 28, -972438589, 1052, 21006195, 28, 14610, 18, -13499659, 18, -13417675,
            18, 16842867, 1042, 785, 19, 197380, 19, 3294211, 19, -956006285, 1043, 337, 21, 197540, 21, 3376131, 21,
            -956006285, 1045, 16384368, 1046, 1201, 23, -16776139, 23, 17121395, 1047, 13074, 24, -955957133, 1048,
            16387328, 25, 1201, 26, -16776203, 26, -956234813, 1050, 3377011, 26, 16914, 40, -955989901, 1064, 19986,
            41, -955645837, 1065, 19986, 42, -955858829, 1066, 19730, 44, -955629453, 1068, 19730, 43, -955957133, 1067,
            705, 5, 33718595, 1029, 16842867, 1029, 321, 10, -16777115, 10, 33671027, 10, 16860099, 1034, 16658, 6,
            -16628299, 6, -16547707, 6, -16612523, 6, 16842867, 1030, 657, 7, 16842867, 1031, 1, 8, 50397299, 1032, 0,
            4107, 593, 12, -16777115, 12, 33687411, 12, 16991171, 12, 625, 17, -16776571, 17, 33818483, 17, 16843715,
            1041, 0, 4109
    };

    /**
     * Tile number per layer, indexed [layer][row][column]. Layer 0 is the base ground and layer 1
     * the roads: -1 is empty, -2 is a cell that turnMode puts on occupancy layer 0, and 10 is a
     * junction centre. Layer 2 holds the switchable overlays. loadLevel fills the array, and the
     * tiled layers receive value+1, so any negative value becomes the empty tile 0.
     */
    int cellGrid[][][];
    /**
     * Frame order for a vehicle sprite, chosen by heading 0..3. drawVehicles indexes the inner
     * array with the animation counter divided by 2, so counter values 0..5 use positions
     * 0,0,1,1,2,2.
     */
    byte frameSequence[][] = {{0, 1, 2}, {0, 3, 4}, {0, 2, 1}, {0, 4, 3}};
    /**
     * One row per sprite slot. Column 0 is the image file number under /images and column 1 the
     * stage whose load brings the sprite in (see loadStageSprites). Columns 3 and 4 are the frame
     * counts across and down, and columns 5 and 6 the x,y position, where -1 centres the image on
     * the 240x320 screen.
     */
    private short spriteSpecs[][] = {{0, 2, 0, 1, 1, -1, -1}, {1, 3, 0, 1, 1, 0, 0},
            {2, 11, 1, 8, 4, 0, 0}, {3, 11, 1, 13, 1, 0, 0}, {4, 11, 1, 1, 5, 0, 0},
            {5, 11, 1, 1, 5, 0, 0}, {6, 11, 1, 1, 5, 0, 0}, {7, 11, 1, 1, 1, 146, 297},
            {8, 11, 1, 1, 1, 0, 0}, {9, 11, 1, 1, 1, 0, 0}, {10, 11, 1, 1, 1, 16, 244},
            {11, 11, 1, 1, 1, 18, 276}, {12, 11, 1, 1, 1, 99, 117}, {13, 11, 1, 1, 1, 99, 117},
            {14, 11, 1, 1, 1, 99, 117}, {15, 11, 1, 1, 3, 0, 0}, {16, 4, 1, 1, 1, 0, 0},
            {17, 4, 1, 1, 1, 0, 0}, {18, 11, 1, 1, 10, 0, 0}, {19, 11, 1, 1, 1, 0, 0},
            {20, 11, 1, 1, 1, 7, 50}, {21, 11, 1, 1, 1, 0, 0}, {22, 39, 1, 1, 4, 0, 0},
            {23, 1, 0, 1, 1, -1, -1}, {23, 1, 0, 1, 1, -1, -1}
    };
    /**
     * True while renderFrame or the level-load step is working, so the paint paths and the exit
     * key skip work that would show or act on half-built state.
     */
    private boolean drawing = false;
    boolean moveOk = true;

    /**
     * Ticks allowed for the level, read from the level file. advanceTick moves to subState 21 once
     * tick passes this value.
     */
    int durationTicks;

    /**
     * Width in pixels (0..160) of the remaining-time bar, recomputed by drawHud on each frame.
     */
    int timeLeftBar;

    /**
     * Junction key 1..9 waiting for the next tick; 0 means none. runTick applies it as
     * activateCell(pendingKey-1) inside the synchronized step, so junction switches happen between
     * vehicle moves rather than during them.
     */
    byte pendingKey = 0;

    /**
     * Gauge value that wins the round, read from the level file as byte*2+2 (a byte of 4 gives
     * 10). It also scales the gauge bar and the Bluetooth score bars to 160 pixels.
     */
    int gaugeMax;

    /**
     * Seventeen vehicle records of 18 bytes each. [0],[1] are the column and row of the cell being
     * left and [2],[3] those of the cell being entered. [4] is the heading out of the left cell
     * and [5] the heading out of the entered cell (0 up, 1 right, 2 down, 3 left). [6],[7] are the
     * occupancy layers of those two cells. [8] is the step 0..6 through a cell and [9] the colour
     * 0..2. [13] holds the id+1 of a blocking vehicle, [14] the crash counter, [15] the animation
     * counter 0..5, and [17] the moving flag or the number of steps left to animate.
     */
    byte vehicles[][] = new byte[17][18];
    /**
     * Row 0 marks vehicle slots in use: spawnVehicle takes the first false entry and removeVehicle
     * frees it. Row 1 is set and cleared as vehicles pass between layers 2 and 1.
     */
    boolean vehicleActive[][] = new boolean[2][17];

    /**
     * Seeded from the clock, so spawn timing, colours and the initial junction settings differ
     * between runs.
     */
    Random random = new Random(System.currentTimeMillis());

    /**
     * Row 0 marks spawn cells and row 1 exit cells, indexed [row][column]. loadLevel sets them,
     * and finishVehicle reads them to score a vehicle that has run out of road.
     */
    boolean spawnFlags[][][] = new boolean[2][7][9];
    /**
     * Per-cell data indexed [row][column]. For spawn cells, [0] and [1] set the spawn interval and
     * its random spread in scheduleSpawn, and [2..4] weight the colours spawned. For exit cells,
     * [2..4] is 1 for each colour the exit accepts. [5] holds the heading found by findTurn, and
     * [6] the layer mode, where 2 makes spawns start on layer 2.
     */
    byte cellInfo[][][] = new byte[7][9][7];
    /**
     * Row 0 lists the spawn cells and row 1 the exit cells as (column,row) pairs in file order, at
     * most 20 of each. spawnCount and exitCount give how many entries are filled.
     */
    byte spawnList[][][] = new byte[2][20][2];
    byte spawnCount = 0;
    byte exitCount = 0;
    /**
     * Tick at which each spawn point next tries to release a vehicle. The indexes match
     * spawnList[0].
     */
    int spawnTimes[] = new int[20];

    /**
     * Points of the level just won, computed in updateScreen case 33 and cleared again afterwards.
     */
    int roundScore = 0;
    /**
     * Running total across levels, persisted little-endian in record store 2.
     */
    int totalScore = 0;
    /**
     * Best total, persisted in record store 1 and compared whenever a level is won.
     */
    int highScore = 0;

    /**
     * Zero-based level index, shown on screen as level+1. Menus cap it at 44, and it goes above 44
     * after the last level.
     */
    int level = 0;
    /**
     * Points scored this round: +2 for a vehicle reaching an exit that accepts its colour, -1 for
     * a wrong exit, -2 for driving back into a spawn cell. It never drops below 0.
     */
    int gauge = 0;

    /**
     * Countdown lamp state during subState 26: 1 and 2 light one and two lamps, and 3 is go, which
     * also lets vehicles start moving.
     */
    byte signalPhase = 0;

    /**
     * Ticks spent in the current timed subState. Each state resets it on entry and compares it
     * with its own limits.
     */
    byte stateCounter = 0;

    /**
     * Level to continue from, persisted little-endian in record store 4.
     */
    int savedLevel = 0;

    /**
     * Nine junctions in rows of three; junction index = (column-1)/3 + (row-1)/2*3 over board
     * cells (1,1) to (7,5). Rows: [0] junction type (0 none, 1 and 3 two-way, 2 four-way), [1]
     * base direction, [2] current setting, [3] entry heading of the vehicle inside or 4 when
     * empty, [4] owning player slot or -1, [5] ticks left on a player's lock.
     */
    byte cellState[][] = new byte[6][9];
    /**
     * Per junction: [0] a vehicle is inside; [1] a switch was requested while it was occupied and
     * is applied when the vehicle leaves; [2] the junction was switched under a vehicle, so that
     * vehicle's exit heading is looked up again at its next step 0.
     */
    boolean cellBusy[][] = new boolean[3][9];
    /**
     * Route code per cell, indexed [row][column]. Each code holds four 2-bit fields, one per side,
     * and signalOf reads them to find where a vehicle entering from that side will leave.
     */
    byte cellTile[][] = new byte[7][9];
    /**
     * Which vehicle holds each cell on each of three layers, stored as slot+1 so that 0 means
     * free. Two vehicles can share a cell when they are on different layers.
     */
    byte occupancy[][][] = new byte[3][7][9];

    /**
     * Pixel offsets along a curved tile for steps 0..6. vehicleOffset reads them forwards for one
     * axis and backwards for the other.
     */
    byte dirOffset[] = new byte[7];

    public byte hidesToSkip = 2;

    /**
     * Ticks since the level was loaded. Spawn times, the time bar and the remaining-time score are
     * all measured against it.
     */
    int tick = 0;
    /**
     * Route code for each raw tile index in the level file, copied into cellTile by loadLevel and
     * refreshSignal.
     */
    byte[] tileCodes;


    /**
     * Off-screen 240x320 image holding the static board, HUD frame and score. renderFrame draws it
     * once per round, and each paint copies it before drawing the moving parts on top.
     */
    Image screenBuffer;
    /**
     * Id of the screen currently shown; -1 until startApp runs for the first time.
     */
    public int screenId;

    /**
     * Screen id before the latest change. enterScreen compares it on the options list so that an
     * in-place rebuild keeps savedSelection.
     */
    private int lastScreen;
    /**
     * First int of the container entry built last. Bits 0..3 give its kind and bits 4..7 its list
     * type, which leaveScreen checks before storing the list cursor.
     */
    private int commandFlags;
    /**
     * Text kept per screen id; [19][0] and [21][0] hold the player name shown on the two name
     * forms.
     */
    private String labels[][];
    /**
     * Position of each TextField in mainForm with extra table bits above bit 8, collected by
     * buildScreen and dropped when the form is left.
     */
    private Vector formItemIds;
    /**
     * Remembered list cursor per screen, each stored as screen<<8 | index; see storeSlot and
     * readSlot.
     */
    private Vector slotValues;
    /**
     * Screen ids pushed by commands with bit 0x400. The back command with code 6 pops one.
     */
    private Vector screenStack;
    /**
     * Loaded language file without its 2-byte size header. Byte 0 is the text encoding, followed
     * by the 16-bit offset table that getText reads.
     */
    public static byte[] langData;
    /**
     * Set by pauseApp. runTick turns it into the pause subState 25 and clears it, and command 13
     * reads it to restart the music on resume.
     */
    public boolean paused;
    /**
     * Canvas for the single-player and Bluetooth game screens. It is kept across screen changes so
     * a paused game can continue, and dropped by command 8 or by leaving screen 16.
     */
    private TrafficCanvas gameCanvas;
    /**
     * Target of drawSubState, drawBoard and drawVehicles. paintScreen points it at the canvas
     * graphics on each paint, and advanceTick points it at screenBuffer once when the gauge fills.
     */
    private Graphics canvasGraphics;
    /**
     * Alert title and text that openScreen passes to enterScreen. They are cleared right after, so
     * later screens show no alert.
     */
    private String alertTitle;
    private String alertText;
    /**
     * When true, enterScreen shows screen 13 and starts a LoaderThread instead of building the
     * requested screen.
     */
    private boolean loading;


    /**
     * Screen requested through openScreen, read back through getPendingScreen.
     */
    private int pendingScreen;
    /**
     * Phase of the game screens, for example 26 countdown, 18 play, 25 paused, 20 won, 21 time up,
     * 33 score tally and 17 loading the next level. It starts at 16 outside a game.
     */
    public int subState;


    /**
     * Switches loaded from store 1. [0] gates the effect sounds, [1] gates sound 12 during play,
     * and [2] controls the backlight. The indexes also match the rows of the options list on
     * screen 6.
     */
    public static boolean[] options;

    /**
     * Options-list cursor kept across the in-place rebuild done by commands 9, 10 and 14.
     */
    private int savedSelection = 0;
    public static SoundPlayer audio;
    /**
     * Displayable last made current. commandAction ignores commands from any other displayable,
     * such as one that has just been replaced.
     */
    private Displayable currentDisplay = null;

    /**
     * Current List, built by buildScreen and cleared by leaveScreen. menuValues holds the command
     * code for each of its rows at the same index.
     */
    private List menuList;
    private Vector menuValues;
    /**
     * Current Form, also cleared by leaveScreen so that buildScreen never appends to a stale one.
     */
    private Form mainForm;

    /**
     * Three 9x7 tiled layers of 25-pixel tiles at (7,50), one per cellGrid layer. They are created
     * once, when the stage 11 sprites are first loaded.
     */
    private TiledLayer[] boardLayers = null;
    /**
     * Image and Sprite per spriteSpecs row, loaded on demand; a null entry means not loaded yet.
     */
    private Image spriteImages[] = new Image[spriteSpecs.length];
    private Sprite sprites[] = new Sprite[spriteSpecs.length];

    /**
     * Screen shown before the latest changeScreen; command 17 returns to it.
     */
    int returnScreen = 0;


    BluetoothLink session;


    /**
     * Bit 0x100000 marks this device as the one that runs the Bluetooth game's simulation and
     * sends its packets; command 200 sets it. Bit 0x10000 is tested when a game starts and when
     * the link reports codes 5 or 6.
     */
    int flags = 0;


    /**
     * Per colour 0..2, 1 while the colour is still free for a player in the Bluetooth lobby and 0
     * once taken.
     */
    byte freeColours[] = new byte[3];

    /**
     * Vehicle words sent last time. flushVehicleBits sends only the words that have changed since.
     */
    int lastVehicleBits[] = new int[17];


    /**
     * Slot of the player whose key press is being applied. It is sent as the junction owner in
     * 1032 packets and compared by activateCell against the lock owner.
     */
    byte playerPhase = 0;


    /**
     * Whether the Bluetooth API class exists on this handset.
     */
    boolean bluetoothAvailable;


    /**
     * Sets up everything the first screen needs. An exception anywhere is swallowed, which leaves
     * the later fields at their defaults.
     */
    public Traffic() {
        try {
            bluetoothAvailable = false;

            try {
                // Probing for the class lets the same build run on handsets without the API. When
                // the probe fails, screen 4 drops its second row.
                Class.forName("javax.bluetooth.LocalDevice");
                bluetoothAvailable = true;
            } catch (Exception e) {
            }

            // Tries the handset locale mapped to a file name, then en, then en-us. With no
            // language file getText cannot work, so the app exits.
            loadLanguage(mapLocale(System.getProperty("microedition.locale")));
            if (langData == null) {
                loadLanguage("en");
                if (langData == null) {
                    loadLanguage("en-us");
                    if (langData == null) {
                        destroyApp(true);
                    }
                }
            }

            screenId = -1;
            subState = 16;
            screenStack = new Vector();
            slotValues = new Vector();


            labels = new String[46][4];


            // Reads four flags from store 1. When the store is missing, every option starts on.
            options = loadFlags(1, 4);

            // Applies the saved backlight choice at start; leaveScreen does the same when the
            // options screen is left.
            if (options[2]) {
                Light.setLightOn();
            } else {
                Light.setLightOff();
            }
            audio = new SoundPlayer();


            // Same size as the fixed 240x320 layout that all drawing coordinates assume.
            screenBuffer = Image.createImage(240, 320);
            cellState[2][0] = 3;
            cellGrid = new int[3][7][9];


            tileCodes = new byte[23];
            tileCodes[0] = -28;
            tileCodes[1] = 39;
            tileCodes[2] = -31;
            tileCodes[3] = -40;
            tileCodes[4] = -76;
            tileCodes[5] = -58;
            tileCodes[6] = 108;
            tileCodes[7] = 78;
            tileCodes[8] = 78;
            tileCodes[9] = 78;
            tileCodes[10] = 78;
            tileCodes[11] = 39;
            tileCodes[12] = -31;
            tileCodes[13] = -40;
            tileCodes[14] = -76;
            tileCodes[15] = -58;
            tileCodes[16] = 108;
            tileCodes[17] = 78;
            tileCodes[18] = 78;
            tileCodes[19] = 108;
            tileCodes[20] = 108;
            tileCodes[21] = -58;
            tileCodes[22] = -58;
            // dirOffset grows 0,0,1,3,5,7,10 so that a curve moves slowly at its ends and faster
            // in the middle, as read by vehicleOffset.
            dirOffset[0] = 0;
            dirOffset[1] = 0;
            dirOffset[2] = 1;
            dirOffset[3] = 3;
            dirOffset[4] = 5;
            dirOffset[5] = 7;
            dirOffset[6] = 10;

        } catch (Exception exception) {

        }
    }

    /**
     * Builds the first screen only on the first start. A later startApp after a pause keeps the
     * current screen and state.
     */
    public void startApp() {
        if (screenId == -1) {
            changeScreen(1);
        }
    }

    public void pauseApp() {
        // Only flags the pause; runTick acts on it at the next tick of play.
        paused = true;
    }

    /**
     * Stops all sound before notifyDestroyed. It is called by command 1 and by the constructor
     * when no language file loads.
     */
    protected void destroyApp(boolean flag) {
        if (audio != null) {
            audio.stopAll();
        }
        notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable) {
        // Commands from an alert or a replaced screen are ignored, so a late key press cannot act
        // on the wrong screen.
        if (displayable != currentDisplay) {
            return;
        }
        // A list selection takes its code from the parallel menuValues vector. Other commands
        // carry the code in their priority, as packed by buildScreen case 3. The 0x3fff mask keeps
        // the 10-bit target plus the push bit 0x400, the show bit 0x800 and two more bits.
        if (command == List.SELECT_COMMAND) {
            if (menuList.getSelectedIndex() != -1) {
                handleCommand(((Integer) menuValues.elementAt(menuList.getSelectedIndex())).intValue() & 0x3fff, false);
            }
        } else {
            // Passes on whether the command is BACK, so handleCommand can pop the screen stack for
            // code 6.
            handleCommand(command.getPriority() & 0x3fff, command.getCommandType() == Command.BACK);
            return;
        }
    }

    /**
     * Scans objectTable in pairs (k,l) and builds, in table order, every entry whose l holds
     * screen id i in its low 10 bits, so a container entry must come before its commands and
     * items. Kind k&15: 0 canvas, 1 Form, 2 List, 3 Command, 4 TextField, 5 text line or list row,
     * 6 Alert. Text ids are 10-bit getText indexes. The result is the last container or alert
     * built, or null when no entry matches.
     */
    private Displayable buildScreen(int i) {
        Displayable screen = null;
        for (int j = 0; j < objectTable.length; j += 2) {
            int k = objectTable[j];
            int l = objectTable[j + 1];
            if (i == (l & 0x3ff)) {
                switch (k & 0xf) {
                    case 0:
                        // The canvas gets k>>>14 and a 14-bit value made of l's bits 10..13 joined
                        // with the 10-bit field at bit 4.
                        screen = new TrafficCanvas(this, k >>> 14, ((l & 0x3c00) | (k >> 4 & 0x3ff)));
                        screen.setCommandListener(this);
                        commandFlags = k;
                        break;

                    case 1:
                        mainForm = new Form(getText(k >> 4 & 0x3ff));
                        mainForm.setCommandListener(this);
                        screen = mainForm;
                        formItemIds = new Vector();
                        commandFlags = k;
                        break;

                    case 2:
                        // Bits 4..7 choose the list type. leaveScreen and enterScreen treat type 1
                        // (IMPLICIT) as a menu whose cursor is remembered between visits.
                        int i1;
                        switch (k >> 4 & 0xf) {
                            case 1:
                                i1 = List.IMPLICIT;
                                break;

                            case 2:
                                i1 = List.EXCLUSIVE;
                                break;

                            case 3:
                                i1 = List.MULTIPLE;
                                break;

                            default:
                                i1 = 0;
                                break;
                        }
                        menuList = new List(getText(k >> 8 & 0x3ff), i1);
                        menuList.setCommandListener(this);
                        screen = menuList;
                        menuValues = new Vector();
                        commandFlags = k;
                        break;

                    case 3:
                        // The priority packs k>>>25 from bit 13 up, l's bits 10..13, and the
                        // 10-bit target from bit 14; commandAction masks it back to 14 bits for
                        // handleCommand. Bit 24 makes the command BACK. The entry needs a
                        // container built earlier in the same scan.
                        screen.addCommand(new Command(getText(k >> 4 & 0x3ff), (k >> 24 & 1) != 1 ? Command.SCREEN : Command.BACK, ((k >>> 25) << 13) | (l & 0x3c00) | (k >> 14 & 0x3ff)));
                        break;

                    case 4:
                        int j1;
                        switch (k >>> 22) {
                            case 0:
                                j1 = TextField.ANY;
                                break;

                            case 1:
                                j1 = TextField.EMAILADDR;
                                break;

                            case 2:
                                j1 = TextField.NUMERIC;
                                break;

                            case 3:
                                j1 = TextField.PASSWORD;
                                break;

                            case 4:
                                j1 = TextField.PHONENUMBER;
                                break;

                            case 5:
                                j1 = TextField.URL;
                                break;

                            default:
                                j1 = 0;
                                break;
                        }
                        // Records the field's position in the form, with l's bits from 10 up
                        // stored above bit 8.
                        formItemIds.addElement(new Integer(mainForm.size() | ((l >>> 10) << 8)));
                        // Maximum length comes from bits 14..21 and the input constraint from bits
                        // 22 and up; unknown constraint values fall back to 0.
                        mainForm.append(new TextField(getText(k >> 4 & 0x3ff), "", k >> 14 & 0xff, j1));
                        break;

                    case 5:
                        // Goes to whichever container exists. leaveScreen nulls both on every
                        // screen change, so items from one screen cannot land in the previous
                        // screen's container.
                        if (mainForm != null) {
                            mainForm.append(getText(k >> 4 & 0x3ff));
                        } else if (menuList != null) {
                            menuList.append(getText(k >> 4 & 0x3ff), null);
                            // A list row's code is its 10-bit target from bit 14 plus l's bits
                            // 10..13, read back by commandAction on selection.
                            menuValues.addElement(new Integer((k >> 14 & 0x3ff) | (l & 0x3c00)));
                        }
                        break;

                    case 6:
                        Alert alert = new Alert(getText(k >> 4 & 0x3ff));
                        if (i == 8) {
                            alert.setString(getText(k >> 14 & 0x3ff) + "\n" + getAppProperty("MIDlet-Version"));
                        } else {
                            alert.setString(getText(k >> 14 & 0x3ff));
                        }
                        // Timeout is counted in 50 ms units from bits 24..31, so 20 gives 1000 ms.
                        // A value of 0 keeps the alert until it is dismissed.
                        int l1 = (k >>> 24) * 50;
                        alert.setTimeout(l1 != 0 ? l1 : Alert.FOREVER);
                        screen = alert;
                        break;
                }
            }
        }

        return screen;
    }

    /**
     * Shows screen i without leaveScreen and without changing screenId, which suits alerts over
     * the current state (commands with bit 0x800).
     */
    private void showScreen(int i) {
        Display.getDisplay(this).setCurrent(buildScreen(i));
    }


    /**
     * Reads record 1 of store ByteStorage<index>. A missing store or read error returns a one-byte
     * array, which every caller's length check turns into the value 0.
     */
    private byte[] loadBytes(int index) {
        byte[] data;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ByteStorage" + index, false);
            data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            data = new byte[1];
            data[0] = 0;
        }
        return data;
    }


    /**
     * A new store first gets a 1-byte record, so that setRecord(1) has a record to replace. Errors
     * are dropped.
     */
    private void saveBytes(byte data[], int index) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ByteStorage" + index, true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(data, 0, 1);
            }
            recordStore.setRecord(1, data, 0, data.length);

            recordStore.closeRecordStore();
        } catch (Exception exception1) {

        }
    }


    /**
     * Byte 0 means true and any other value false. When the store cannot be read, every flag
     * defaults to true.
     */
    private boolean[] loadFlags(int i, int j) {
        boolean values[] = new boolean[j];
        try {
            RecordStore recordstore = RecordStore.openRecordStore("BooleanStorage" + i, false);
            byte bytes[] = recordstore.getRecord(i);
            for (int k = 0; k < j; k++) {
                if (bytes[k] == 0) {
                    values[k] = true;
                }
            }

            recordstore.closeRecordStore();
        } catch (Exception exception) {
            for (int l = 0; l < j; l++) {
                values[l] = true;
            }

        }
        return values;
    }

    /**
     * Writes the inverse of loadFlags: 0 for true and 1 for false.
     */
    private void saveFlags(boolean values[], int i) {
        byte bytes[] = new byte[values.length];
        for (int j = 0; j < values.length; j++) {
            bytes[j] = (byte) (values[j] ? 0 : 1);
        }

        try {
            RecordStore recordstore = RecordStore.openRecordStore("BooleanStorage" + i, true);
            while (recordstore.getNumRecords() < 1) {
                recordstore.addRecord(bytes, 0, 1);
            }
            recordstore.setRecord(i, bytes, 0, bytes.length);

            recordstore.closeRecordStore();
        } catch (Exception exception1) {

        }
    }


    /**
     * Returns the literal "" when the store is empty, the decoded name otherwise, and null when
     * reading fails.
     */
    public String loadName() {
        byte[] data = null;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("RA", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return "";
            }
            data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            // ignore
        }
        return decodeName(data);
    }

    /**
     * Two bytes per char, high byte first; (b+256)%256 turns each signed byte into 0..255. For
     * example, bytes 0x00,0x41 give "A". An odd trailing byte is ignored.
     */
    public String decodeName(byte name[]) {
        if (name == null || name.length <= 0) {
            return null;
        }
        char[] chars = new char[name.length / 2];
        for (int k = 0; k < chars.length; k++) {
            chars[k] = (char) (((name[k * 2] + 256) % 256) << 8 | ((name[(k * 2) + 1] + 256) % 256));
        }
        return new String(chars);
    }


    /**
     * Writes the encoded name as record 1, adding it when the store is new. Null names are not
     * saved.
     */
    public void saveName(String name) {
        byte[] bytes = null;
        if (name != null) {
            bytes = encodeName(name);
        } else {
            return;
        }
        if (bytes == null) {
            return;
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("RA", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // ignore save errors
        }
    }


    /**
     * Inverse of decodeName: writes the high byte and then the low byte of each char.
     */
    public byte[] encodeName(String name) {
        if (name == null) {
            return new byte[0];
        }
        char[] chararray = name.toCharArray();
        byte[] bytearray = new byte[chararray.length * 2];
        for (int k = 0; k < chararray.length; k++) {
            bytearray[2 * k] = (byte) ((chararray[k] >> 8) & 0xff);
            bytearray[2 * k + 1] = (byte) (chararray[k] & 0xff);
        }
        return bytearray;
    }


    /**
     * Maps a full locale such as pt-BR to its language file name, here pt-br. Locales not in the
     * table are returned unchanged and used as file names directly.
     */
    private String mapLocale(String locale) {
        String map[] = {"ar-AR", "ar", "pt-BR", "pt-br", "bg-BG", "bg", "ca-CA", "ca", "hr-HR", "hr", "cs-CS", "cs", "da-DA", "da", "nl-NL", "nl", "en-US", "en", "et-ET", "et", "fa-FA", "fa", "fi-FI", "fi", "fr-FR", "fr", "de-DE", "de", "el-EL", "el", "he-HE", "he", "hi-HI", "hi", "hu-HU", "hu", "id-ID", "id", "it-IT", "it", "lv-LV", "lv", "lt-LT", "lt", "ms-MS", "ms", "no-NO", "no", "pl-PL", "pl", "pt-PT", "pt", "ro-RO", "ro", "ru-RU", "ru", "sr-SR", "sr", "zh-CN", "zh", "sk-SK", "sk", "sl-SL", "sl", "es-ES", "es", "sv-SV", "sv", "tl-TL", "tl", "th-TH", "th", "zh-TW", "zh-tw", "tr-TR", "tr", "uk-UK", "uk", "ur-UR", "ur", "vi-VI", "vi"};
        for (int k = 0; k < map.length; k += 2) {
            if (map[k].equals(locale)) {
                return map[k + 1];
            }
        }

        return locale;
    }

    /**
     * Loads each sprite whose spriteSpecs row names this stage, or every sprite for -1, skipping
     * those already loaded. Stage 11 also creates the three board layers once from images 2 and 3,
     * which belong to stage 11 and so were loaded by the loop just before.
     */
    public void loadStageSprites(int stage) {
        try {
            int length = spriteSpecs.length;
            for (int i = 0; i < length; i++) {
                if (((spriteSpecs[i][1] == stage) || (stage == -1)) && (sprites[i] == null)) {
                    loadSprite(i);
                }
            }
            if ((stage == 11) && (boardLayers == null)) {
                boardLayers = new TiledLayer[3];
                boardLayers[0] = new TiledLayer(9, 7, spriteImages[2], 25, 25);
                boardLayers[1] = new TiledLayer(9, 7, spriteImages[3], 25, 25);
                boardLayers[2] = new TiledLayer(9, 7, spriteImages[3], 25, 25);
                (boardLayers[0]).setPosition(7, 50);
                (boardLayers[1]).setPosition(7, 50);
                (boardLayers[2]).setPosition(7, 50);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Frame size is the image size divided by the frame counts in columns 3 and 4; a 100x25 image
     * with 4 frames across gives 25x25 frames. A failed load leaves the slot null.
     */
    public final void loadSprite(int index) {
        if (sprites[index] == null) {
            try {
                spriteImages[index] = Image.createImage("/images/" + spriteSpecs[index][0] + ".png");
                sprites[index] = new Sprite(spriteImages[index], spriteImages[index].getWidth() / spriteSpecs[index][3], spriteImages[index].getHeight() / spriteSpecs[index][4]);
                sprites[index].setPosition(spriteSpecs[index][5] == -1 ? (240 - spriteImages[index].getWidth()) / 2 : spriteSpecs[index][5],
                        spriteSpecs[index][6] == -1 ? (320 - spriteImages[index].getHeight()) / 2 : spriteSpecs[index][6]);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Stack of screen ids for the back command.
     */
    public void pushScreen(int l) {
        screenStack.addElement(new Integer(l));
    }

    /**
     * Vector.lastElement throws on an empty stack; handleCommand's catch absorbs that.
     */
    private int popScreen() {
        int l = ((Integer) screenStack.lastElement()).intValue();
        screenStack.removeElementAt(screenStack.size() - 1);
        return l;
    }

    /**
     * Linear search of slotValues for the entry whose bits above 8 equal screen i; -1 when absent.
     */
    private int findSlot(int i) {
        for (int j = 0; j < slotValues.size(); j++) {
            if (((Integer) slotValues.elementAt(j)).intValue() >>> 8 == i) {
                return j;
            }
        }

        return -1;
    }

    /**
     * Replaces or adds the (screen,index) pair; screen 4 with index 2 stores 0x402. The index must
     * fit in 8 bits, because readSlot keeps only those.
     */
    private void storeSlot(int i, int j) {
        j |= i << 8;
        int k = findSlot(i);
        if (k == -1) {
            slotValues.addElement(new Integer(j));
        } else {
            slotValues.setElementAt(new Integer(j), k);
        }
    }

    /**
     * Returns 0 for a screen never visited, so its list starts at the first row.
     */
    private int readSlot(int i) {
        int j = findSlot(i);
        if (j == -1) {
            return 0;
        } else {
            return ((Integer) slotValues.elementAt(j)).intValue() & 0xff;
        }
    }


    /**
     * The order matters: leaveScreen runs while screenId still names the old screen so it can save
     * that screen's state, and only then does enterScreen build the new one.
     */
    public void changeScreen(int i) {
        try {
            returnScreen = screenId;
            leaveScreen();
            lastScreen = screenId;
            screenId = i;
            enterScreen();
        } catch (Exception exception) {

        }
    }

    /**
     * Like changeScreen, but it can put an alert over the target and, with loading set, hand the
     * target to a LoaderThread through pendingScreen. Unlike changeScreen it leaves returnScreen
     * unchanged.
     */
    public void openScreen(int screen, String title, String text, boolean loading) {
        leaveScreen();
        alertTitle = title;
        alertText = text;
        this.loading = loading;
        pendingScreen = screen;
        lastScreen = screenId;
        screenId = screen;
        enterScreen();
        alertTitle = null;
        alertText = null;
    }

    /**
     * resetSubState runs the old state's exit actions before updateScreen runs the new state's
     * entry actions.
     */
    public void setSubState(int state) {
        resetSubState();
        subState = state;
        updateScreen();
    }

    /**
     * The header is a little-endian 16-bit total size that counts its own two bytes, so 0x10,0x00
     * gives 16 and 14 body bytes are read. langData is replaced only when the whole body arrives;
     * a missing resource leaves it as it was.
     */
    private void loadLanguage(String lang) {
        try {
            InputStream is = getClass().getResourceAsStream("lang/" + lang + ".lng");
            byte[] data = new byte[2];
            is.read(data, 0, 2);
            int length = ((data[1] + 256) % 256 << 8 | (data[0] + 256) % 256) - 2;
            data = new byte[length];
            if (is.read(data) == data.length) {
                langData = data;
            }
            is.close();
        } catch (Exception exception) {

        }
    }

    /**
     * The start and end of string n are 16-bit little-endian offsets at langData[2n+3] and [2n+5],
     * so each string ends where the next one starts; for n=0 these are bytes 3,4 and 5,6. Byte 0
     * picks the encoding: 0 one byte per char, 1 UTF-16 with the low byte first, 2 modified UTF-8.
     * Id 1023, the largest 10-bit text field, means the empty string.
     */
    public static String getText(int i) {
        if (i == 1023) {
            return "";
        }
        i++;
        int j = i * 2;
        int k = (langData[j + 4] + 256) % 256 << 8 | (langData[j + 3] + 256) % 256;
        int l = (langData[j + 2] + 256) % 256 << 8 | (langData[j + 1] + 256) % 256;
        byte abyte0[] = new byte[k - l];
        System.arraycopy(langData, l, abyte0, 0, abyte0.length);
        switch (langData[0]) {
            case 0:
                String s = new String();
                for (int k1 = 0; k1 < abyte0.length; k1++) {
                    s += (char) (abyte0[k1] >= 0 ? ((int) (abyte0[k1])) : 256 + ((int) abyte0[k1]));
                }

                return s.replace('\r', '\n');

            case 1:
                StringBuffer stringbuffer = new StringBuffer(abyte0.length / 2);
                for (int l1 = 0; l1 < abyte0.length - 1; l1 += 2) {
                    stringbuffer.append((char) ((((abyte0[l1 + 1] + 256) % 256) << 8) | (abyte0[l1] + 256) % 256));
                }

                return stringbuffer.toString().replace('\r', '\n');

            case 2:
                // readUTF expects a 2-byte big-endian length before the bytes, so one is built in
                // front of the string.
                byte abyte1[] = new byte[abyte0.length + 2];
                abyte1[0] = (byte) (abyte0.length >>> 8);
                abyte1[1] = (byte) abyte0.length;
                System.arraycopy(abyte0, 0, abyte1, 2, abyte0.length);
                try {
                    return new DataInputStream(new ByteArrayInputStream(abyte1)).readUTF().replace('\r', '\n');
                } catch (Exception exception) {

                }
                break;
        }
        return null;
    }

    /**
     * Trims the string and removes every CR and LF, returning null when fewer than j characters
     * remain. For example, " ab\n" with j=3 leaves "ab" and gives null.
     */
    String trimToLength(String s, int j) {
        StringBuffer stringbuffer = new StringBuffer(s.trim());
        for (int k = 0; k < stringbuffer.length(); k++) {
            if ((stringbuffer.charAt(k) == '\n') || (stringbuffer.charAt(k) == '\r')) {
                stringbuffer.deleteCharAt(k--);
            }
        }
        s = new String(stringbuffer);
        if (s.length() < j) {
            return null;
        } else {
            return s;
        }
    }

    /**
     * Draws a 25x25 icon: green when flag is set, otherwise white, with the first frame of car
     * sprite 4+i at (5,5). An i of -1 gives a blank image.
     */
    public Image makeMenuIcon(boolean flag, int i) {
        Image image = Image.createImage(25, 25);
        Graphics graphics = image.getGraphics();
        if (i != -1) {
            loadSprite(4 + i);
            Sprite sprite = sprites[4 + i];
            graphics.setColor(flag ? 65280 : 0xffffff);
            graphics.fillRect(0, 0, 25, 25);
            sprite.setFrame(0);
            sprite.setPosition(5, 5);
            sprite.paint(graphics);
        }
        return image;
    }

    /**
     * Packs each vehicle into one int: slot at bit 26, entered cell (x+9y) at bit 18, its layer at
     * 16, heading [5] at 14, left cell at 8, its layer at 6, heading [4] at 4, colour at 2. Bits
     * 24..25 carry the state read back by onNetMessage 1024: 3 free slot, 2 crashing, 1 moving, 0
     * waiting. The fields are masked only on the receiving side, so each must stay within its
     * width.
     */
    protected void flushVehicleBits() {
        int bits[] = new int[17];
        int i = 0;
        for (int j = 0; j < 17; j++) {
            byte vehicle[] = vehicles[j];
            int k =
                    0x0
                            | (j << 26)
                            | ((vehicle[2] + vehicle[3] * 9) << 18)
                            | (vehicle[7] << 16)
                            | (vehicle[5] << 14)
                            | ((vehicle[0] + vehicle[1] * 9) << 8)
                            | (vehicle[6] << 6)
                            | (vehicle[4] << 4)
                            | (vehicle[9] << 2);

            if (!vehicleActive[0][j]) {
                k |= 0x3000000;
            } else if (vehicle[14] > 0) {
                k |= 0x2000000;
            } else if (vehicle[17] == 1) {
                k |= 0x1000000;
            }
            // Counts the set bits 2..31 and stores the count modulo 4 in bits 0..1; six set bits,
            // for example, give 2.
            int l = 0;
            for (int i1 = 2; i1 <= 31; i1++) {
                if (((k >>> i1) & 1) == 1) {
                    l++;
                }
            }

            k |= (l % 4) << 0;
            bits[j] = k;
            if (k != lastVehicleBits[j]) {
                i++;
            }
        }

        // Sends only the changed words. Byte 4 holds their count, followed by 4 bytes per word
        // with the low byte first. Bytes 0..3 are left empty, and the length argument counts from
        // byte 4, so 2 changes make a 13-byte array with length 9.
        if (i > 0) {
            byte packet[] = new byte[i * 4 + 1 + 4];
            packet[4] = (byte) i;
            int j1 = 1;
            for (int k1 = 0; k1 < 17; k1++) {
                if (bits[k1] != lastVehicleBits[k1]) {
                    packet[j1 + 4 + 0] = (byte) (bits[k1] & 0xff);
                    packet[j1 + 4 + 1] = (byte) ((bits[k1] >>> 8) & 0xff);
                    packet[j1 + 4 + 2] = (byte) ((bits[k1] >>> 16) & 0xff);
                    packet[j1 + 4 + 3] = (byte) ((bits[k1] >>> 24) & 0xff);
                    j1 += 4;
                }
            }

            session.sendPacket(32, session.localSlot, 1024, (i * 4) + 1, packet);
        }
        // Keeps this tick's words even when nothing was sent, so the next call compares against
        // them.
        lastVehicleBits = bits;
    }

    /**
     * Animation for devices that receive vehicle packets. It advances the step of each vehicle
     * that still has steps left in [17], wrapping at 7, so 7 steps from step 3 end back at step 3
     * one cell further on. It also counts crashes up and removes a vehicle once its counter passes
     * 3; a -1 set from a packet starts the count at 1.
     */
    protected void advanceVehicles() {
        for (int i = 0; i < 17; i++) {
            if (vehicleActive[0][i] && vehicles[i][17] > 0) {
                vehicles[i][8] = (byte) ((vehicles[i][8] + 1) % 7);
                vehicles[i][15] = (byte) ((vehicles[i][15] + 1) % 6);
                vehicles[i][17]--;
            }
            if (vehicles[i][14] > 0) {
                if (++vehicles[i][14] > 3) {
                    removeVehicle(i);
                }
            } else if (vehicles[i][14] == -1) {
                vehicles[i][14] = 1;
            }
        }
    }

    /**
     * Counts down each junction's ownership lock. When a lock reaches 0 the owner is cleared, so
     * any player may switch that junction again; junctions already at 0 are left alone.
     */
    protected void tickSignals() {
        for (int j = 0; j < 9; j++) {
            if (cellState[5][j] > 0) {
                cellState[5][j]--;
                if (cellState[5][j] == 0) {
                    cellState[4][j] = -1;
                }
            }
        }
    }

    /**
     * Draws one row per connected peer at y=260+24*row. outline draws the frame, the static car
     * and the bar frame of the local player. animate draws the local car cycling and each peer's
     * score bar in its colour, scaled so that gaugeMax fills 160 pixels.
     */
    public void drawPlayerStatus(Graphics g, boolean outline, boolean animate) {
        int i = 0;
        for (int j = 0; j < 8; j++) {
            if (session.peerNames[j] != null) {
                byte byte0 = session.peerIds[j][2];
                int k = 25;

                int l = 260 + (24 * i);
                if ((outline) && (j == session.localSlot)) {
                    g.setColor(6636704);
                    g.drawRoundRect(k - 2, l - 3, 195, 16, 3, 3);
                }
                if ((animate) && (j == session.localSlot)) {
                    sprites[4 + byte0].setFrame(frameSequence[1][(tick >> 1) % 3]);
                    sprites[4 + byte0].setPosition(k, l);
                    sprites[4 + byte0].paint(g);
                } else if (outline) {
                    sprites[4 + byte0].setFrame(0);
                    sprites[4 + byte0].setPosition(k, l);
                    sprites[4 + byte0].paint(g);
                }
                k += 30;
                if (outline) {
                    sprites[19].setPosition(k - 4, l - 3);
                    sprites[19].paint(g);
                }
                if (animate) {
                    switch (byte0) {
                        case 0:
                            g.setColor(0xff0000);
                            break;

                        case 1:
                            g.setColor(0xffff00);
                            break;

                        case 2:
                            g.setColor(255);
                            break;

                        default:
                            g.setColor(8421504);
                            break;
                    }
                    g.fillRect(k, l, (session.peerIds[j][3] * 160) / gaugeMax, 9);
                }
                i++;
            }
        }

    }


    /**
     * Paint path for the Bluetooth game screen 39: play in subState 18, and the winner box in 34
     * and 35.
     */
    private void drawStateScreen(Graphics g) {
        switch (subState) {
            default:
                drawSubState();
                break;

            case 18:
                g.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawBoard();
                drawPlayerStatus(g, false, true);
                break;

            case 34:
            case 35:
                // Finds the peer with the highest score starting from slot 0; on a tie the lower
                // slot is kept.
                int j = 0;
                for (int l = 1; l < 8; l++) {
                    if ((session.peerNames[l] != null) && (session.peerIds[l][3] > session.peerIds[j][3])) {
                        j = l;
                    }
                }

                for (int i1 = 0; i1 < 320; i1 += 24) {
                    for (int j1 = 0; j1 < 240; j1 += 24) {
                        sprites[21].setPosition(j1, i1);
                        sprites[21].paint(g);
                    }

                }

                String s = getText(117);
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                int k1 = font.stringWidth(s);
                int l1 = font.stringWidth(session.peerNames[j]);
                // The box is as wide as the longer of title and name plus 20 pixels, centred in
                // the 240-pixel width.
                int i2 = Math.max(k1, l1) + 20;
                int j2 = 65 + (font.getHeight() + 20);
                g.setColor(0);
                g.fillRect((240 - i2) / 2, 85, i2, j2);
                g.setColor(0xffffff);
                g.drawRect((240 - i2) / 2, 85, i2, j2);
                sprites[14].paint(g);
                g.setFont(font);
                g.drawString(s, (240 - k1) / 2, 85 + 10, 0);
                g.drawString(session.peerNames[j], (240 - l1) / 2, 160, 0);
                break;
        }
    }


    /**
     * For each exit, draws one bar per accepted colour along the cell edge that signalAt returns,
     * splitting the 25-pixel edge evenly. Three colours give 8-pixel segments at offsets 0, 8 and
     * 16. Side 0 is the top edge, 1 the right, 2 the bottom and 3 the left. An exception stops the
     * drawing silently.
     */
    public void drawQueueMarkers(Graphics g) {
        try {
            for (int i = 0; i < exitCount; i++) {
                byte exit[] = spawnList[1][i];
                int j = 0;
                for (int k = 0; k < 3; k++) {
                    if (cellInfo[exit[1]][exit[0]][2 + k] == 1) {
                        j++;
                    }
                }

                if (j > 0) {
                    int l1 = 25 / j;
                    int l = signalAt(exit[0], exit[1]);
                    int i1 = 0;
                    switch (l) {
                        case 0:
                            if (cellInfo[exit[1]][exit[0]][2] == 1) {
                                g.setColor(16646144);
                                g.fillRect(7 + exit[0] * 25 + 0 + l1 * i1, 50 + exit[1] * 25, l1, 3);
                                i1++;
                            }
                            if (cellInfo[exit[1]][exit[0]][3] == 1) {
                                g.setColor(15531520);
                                g.fillRect(7 + exit[0] * 25 + 0 + l1 * i1, 50 + exit[1] * 25, l1, 3);
                                i1++;
                            }
                            if (cellInfo[exit[1]][exit[0]][4] == 1) {
                                g.setColor(1114366);
                                g.fillRect(7 + exit[0] * 25 + 0 + l1 * i1, 50 + exit[1] * 25, l1, 3);
                                i1++;
                            }
                            break;

                        case 1:
                            if (cellInfo[exit[1]][exit[0]][2] == 1) {
                                g.setColor(0xff0000);
                                g.fillRect(7 + exit[0] * 25 + 22, 50 + exit[1] * 25 + 0 + l1 * i1, 3, l1);
                                i1++;
                            }
                            if (cellInfo[exit[1]][exit[0]][3] == 1) {
                                g.setColor(0xffff00);
                                g.fillRect(7 + exit[0] * 25 + 22, 50 + exit[1] * 25 + 0 + l1 * i1, 3, l1);
                                i1++;
                            }
                            if (cellInfo[exit[1]][exit[0]][4] == 1) {
                                g.setColor(255);
                                g.fillRect(7 + exit[0] * 25 + 22, 50 + exit[1] * 25 + 0 + l1 * i1, 3, l1);
                                i1++;
                            }
                            break;

                        case 2:
                            if (cellInfo[exit[1]][exit[0]][2] == 1) {
                                g.setColor(0xff0000);
                                g.fillRect(7 + exit[0] * 25 + 0 + l1 * i1, 50 + exit[1] * 25 + 22, l1, 3);
                                i1++;
                            }
                            if (cellInfo[exit[1]][exit[0]][3] == 1) {
                                g.setColor(0xffff00);
                                g.fillRect(7 + exit[0] * 25 + 0 + l1 * i1, 50 + exit[1] * 25 + 22, l1, 3);
                                i1++;
                            }
                            if (cellInfo[exit[1]][exit[0]][4] == 1) {
                                g.setColor(255);
                                g.fillRect(7 + exit[0] * 25 + 0 + l1 * i1, 50 + exit[1] * 25 + 22, l1, 3);
                                i1++;
                            }
                            break;

                        case 3:
                            if (cellInfo[exit[1]][exit[0]][2] == 1) {
                                g.setColor(0xff0000);
                                g.fillRect(7 + exit[0] * 25 + 0, 50 + exit[1] * 25 + 0 + l1 * i1, 3, l1);
                                i1++;
                            }
                            if (cellInfo[exit[1]][exit[0]][3] == 1) {
                                g.setColor(0xffff00);
                                g.fillRect(7 + exit[0] * 25 + 0, 50 + exit[1] * 25 + 0 + l1 * i1, 3, l1);
                                i1++;
                            }
                            if (cellInfo[exit[1]][exit[0]][4] == 1) {
                                g.setColor(255);
                                g.fillRect(7 + exit[0] * 25 + 0, 50 + exit[1] * 25 + 0 + l1 * i1, 3, l1);
                                i1++;
                            }
                            break;
                    }
                }
            }
        } catch (Exception exception) {

        }
    }


    /**
     * Builds and shows screenId, then runs its set-up case. With loading set, screen 13 is shown
     * first and the LoaderThread starts only after that screen is current. Screen 11 is not built
     * from the table here, because its canvas is reused. Afterwards an IMPLICIT list gets its
     * remembered cursor, and a pending alert is shown over the new screen.
     */
    private void enterScreen() {
        try {
            Thread thread = null;
            Displayable displayable = null;
            if (loading) {
                thread = new LoaderThread(this);
                screenId = 13;
                displayable = buildScreen(screenId);
                ((TrafficCanvas) displayable).start(false, true);
            } else {
                // Loads the sprites tied to this screen id before anything draws them.
                loadStageSprites(screenId);
                if (screenId != 11) {
                    displayable = buildScreen(screenId);
                }
            }
            switch (screenId) {
                case 1:
                    ((TrafficCanvas) displayable).start(true, true);
                    break;

                case 2:
                    ((TrafficCanvas) displayable).start(true, true);
                    break;

                case 3:
                    if ((options[0]) || (options[1])) {
                        audio.play(0);
                    }
                    ((TrafficCanvas) displayable).start(true, true);
                    break;

                case 4:
                    level = 0;
                    roundScore = 0;
                    if ((subState != 18) && (subState != 25)) {
                        subState = 16;
                    }
                    // Removes list row 1 and its code when the Bluetooth API is missing, keeping
                    // menuValues aligned with the rows.
                    if (!bluetoothAvailable) {
                        menuList.delete(1);
                        menuValues.removeElementAt(1);
                    }
                    break;

                case 5:
                    byte abyte0[] = loadBytes(1);
                    int j2;
                    // Store 1 holds the high score and store 3 the highest level reached, each 4
                    // bytes with the low byte first. The level is shown as index+1, capped at 45.
                    if (abyte0.length >= 3) {
                        j2 = (abyte0[3] + 256) % 256 << 24 | (abyte0[2] + 256) % 256 << 16 | (abyte0[1] + 256) % 256 << 8 | (abyte0[0] + 256) % 256;
                    } else {
                        j2 = 0;
                    }
                    byte abyte1[] = loadBytes(3);
                    int k2;
                    if (abyte1.length >= 3) {
                        k2 = (abyte1[3] + 256) % 256 << 24 | (abyte1[2] + 256) % 256 << 16 | (abyte1[1] + 256) % 256 << 8 | (abyte1[0] + 256) % 256;
                    } else {
                        k2 = 0;
                    }
                    if (j2 < 1) {
                        j2 = 0;
                    }
                    if (k2 > 44) {
                        k2 = 44;
                    }
                    highScore = j2;
                    Form form = (Form) displayable;
                    form.append("\n");
                    form.append(" " + getText(44) + ":\n  " + j2 + "\n");
                    form.append(" " + getText(43) + ":\n  " + (k2 + 1));
                    break;

                case 6:
                    Image image = null;
                    Image image1 = null;
                    try {
                        image = Image.createImage("/images/17.png");
                        image1 = Image.createImage("/images/16.png");
                    } catch (Exception exception1) {
                        // ignore
                    }
                    if ((image == null) || (image1 == null)) {
                        return;
                    }
                    // Sets each row's icon from its option. The cursor is restored from
                    // savedSelection because the list was rebuilt.
                    for (int l2 = 0; l2 < menuList.size(); l2++) {
                        if (options[l2]) {
                            menuList.set(l2, menuList.getString(l2), image);
                        } else {
                            menuList.set(l2, menuList.getString(l2), image1);
                        }
                    }

                    menuList.setSelectedIndex(savedSelection, true);
                    break;


                case 7:
                    mainForm.append(
                            getText(42) + "\n\n" + getText(24) + "\n" + getText(97) + ": " + getText(114) + "\n" + getText(108) + ": " + getText(68)
                    );
                    break;

                case 8:
                    StringBuffer stringbuffer =
                            new StringBuffer(getText(115) + "\n" + getText(5));
                    int i3 = stringbuffer.toString().indexOf("%1%");
                    if (i3 != -1) {
                        stringbuffer.deleteCharAt(i3);
                        stringbuffer.deleteCharAt(i3);
                        stringbuffer.deleteCharAt(i3);
                        stringbuffer.insert(i3, getAppProperty("MIDlet-Version") + " " + "LG3");
                    }
                    int l3 = stringbuffer.toString().indexOf("%2%");
                    if (l3 != -1) {
                        stringbuffer.deleteCharAt(l3);
                        stringbuffer.deleteCharAt(l3);
                        stringbuffer.deleteCharAt(l3);
                        stringbuffer.insert(l3, "20" + "05" + " - " + "12" + " - " + "05");
                    }
                    mainForm.append(stringbuffer.toString());
                    break;

                // The Bluetooth game also needs the stage 11 board sprites and layers; it then
                // shares the canvas code of screen 11.
                case 39:
                    loadStageSprites(11);
                    // fall through

                case 11:
                    paused = false;
                    // The canvas survives leaving screen 11 so that a paused game continues. Only
                    // a newly built canvas is started.
                    if (gameCanvas == null) {
                        gameCanvas = (TrafficCanvas) buildScreen(screenId);
                        gameCanvas.start(true, true);
                    } else {
                        gameCanvas.visible = true;
                    }

                    displayable = gameCanvas;
                    break;


                case 15:
                    int i1 = level;
                    if (i1 > 44) {
                        i1 = 44;
                    }

                    // Lists levels 1 up to the current one, at most 45 rows. Each row's code
                    // 600+index is handled after the switch in handleCommand.
                    for (int k3 = 0; k3 <= i1; k3++) {
                        menuList.append(getText(52) + " " +
                                        (k3 + 1),
                                        null
                        );

                        menuValues.addElement(new Integer(600 + k3));
                    }
                    break;

                case 18:
                    // Creating the link may itself change the screen, which is why screenId is
                    // checked again below.
                    if (session == null) {
                        try {
                            session = new BluetoothLink(this, this);
                        } catch (Exception exception) {

                        }
                    }
                    if (screenId != 18) {
                        // the link failed and showed its error over the menu: keep it there
                        return;
                    }
                    break;

                case 19:
                    // MIDP empties the field for a null text, where MicroEmulator throws
                    ((TextField) mainForm.get(0)).setString(labels[19][0] == null ? "" : labels[19][0]);
                    break;

                case 20:
                case 22:
                case 25:
                case 38:
                    ((TrafficCanvas) displayable).start(true, true);
                    break;


                case 21:
                    ((TextField) mainForm.get(0)).setString(labels[21][0]);
                    break;

                case 23:
                    session.setMode(0x10102);
                    break;

                case 27:
                    menuList.deleteAll();
                    // The lobby lists each connected peer with an icon in its colour; every row
                    // carries code 234.
                    for (int i2 = 0; i2 < 8; i2++) {
                        if (session.peerNames[i2] != null) {
                            menuList.append(session.peerNames[i2], makeMenuIcon(false, session.peerIds[i2][2]));
                            menuValues.addElement(new Integer(234));
                        }
                    }

                    // Only the device that runs the game gets the start command 203, and only once
                    // at least two peers are connected.
                    if ((flags & 0x100000) != 0) {
                        int j1 = 0;
                        for (int j3 = 0; j3 < 8; j3++) {
                            if (session.peerNames[j3] != null) {
                                j1++;
                            }
                        }

                        if (j1 >= 2) {
                            menuList.addCommand(new Command(getText(92), Command.SCREEN, 203));
                        }
                    }
                    break;

                case 40:
                    menuList.append("2", null);
                    menuValues.addElement(new Integer(255));
                    menuList.append("3", null);
                    menuValues.addElement(new Integer(256));
                    break;

                case 41:
                case 42:
                    int k1 = 0;
                    // Two-player games have 18 levels and three-player games 13, matching the wrap
                    // in updateScreen case 34.
                    if (session.playerCount == 2) {
                        k1 = 18;
                    } else if (session.playerCount == 3) {
                        k1 = 13;
                    }
                    for (int i4 = 0; i4 < k1; i4++) {
                        ((List) displayable).append(getText(52) + " " + (i4 + 1), null);
                        menuValues.addElement(new Integer(250));
                    }

                    break;

                case 43:
                case 44:
                    // Offers only the colours still free. Rows carry codes 252, 253 and 254 for
                    // colours 0, 2 and 1.
                    if (freeColours[0] > 0) {
                        menuList.append(getText(69), makeMenuIcon(false, 0));
                        menuValues.addElement(new Integer(252));
                    }
                    if (freeColours[2] > 0) {
                        menuList.append(getText(9), makeMenuIcon(false, 2));
                        menuValues.addElement(new Integer(253));
                    }
                    if (freeColours[1] > 0) {
                        menuList.append(getText(118), makeMenuIcon(false, 1));
                        menuValues.addElement(new Integer(254));
                    }
                    break;
            }
            if (displayable != null) {
                // Restores the cursor of an IMPLICIT list, clamped to the last row. For screen 6
                // this is skipped during an in-place rebuild, so the cursor set from
                // savedSelection stays.
                if ((displayable instanceof List) && (((commandFlags >> 4) & 0xf) == 1) && (((List) displayable).size() > 0) && ((screenId != 6) || (screenId == 6) && (screenId != lastScreen))) {
                    int i2 = readSlot(screenId);
                    if (i2 >= ((List) displayable).size()) {
                        i2 = ((List) displayable).size() - 1;
                    }
                    try {
                        ((List) displayable).setSelectedIndex(i2, true);
                    } catch (Exception exception2) {
                        // ignore
                    }
                }
                if ((alertTitle != null) && (alertText != null)) {
                    Alert alert = new Alert(alertTitle);
                    alert.setString(alertText);
                    alert.setTimeout(Alert.FOREVER);
                    // The alert shows first and then gives way to the new screen.
                    Display.getDisplay(this).setCurrent(alert, displayable);
                } else {
                    Display.getDisplay(this).setCurrent(displayable);
                }
                // From now on commandAction accepts commands only from this displayable.
                currentDisplay = displayable;
            }
            if (thread != null) {
                thread.start();
            }
        } catch (Exception exception) {

        }
    }

    /**
     * Runs while screenId still names the screen being left. Leaving screen 6 applies and saves
     * the options; leaving 11 hides the canvas but keeps it; leaving 16 drops it. The current form
     * or list is then released, storing the cursor of an IMPLICIT list first.
     */
    private void leaveScreen() {
        try {
            switch (screenId) {
                case 6:
                    if (options[2]) {
                        Light.setLightOn();
                    } else {
                        Light.setLightOff();
                    }
                    if (!options[0]) {
                        audio.stopAll();
                    }
                    if (!options[1]) {
                        audio.stop(12);
                    }
                    saveFlags(options, 1);
                    break;

                case 11:
                    if ((options[1]) || (options[0])) {
                        audio.stop(12);
                    }
                    gameCanvas.repaint();
                    gameCanvas.visible = false;
                    break;

                case 16:
                    gameCanvas.visible = false;
                    gameCanvas.running = false;
                    gameCanvas = null;
                    break;

            }

            switch (commandFlags & 0xf) {
                case 1:
                    formItemIds = null;
                    mainForm = null;
                    break;

                case 2:
                    // Only menus (list type 1) remember their cursor.
                    if (((commandFlags >> 4) & 0xf) == 1) {
                        storeSlot(screenId, menuList.getSelectedIndex());
                    }
                    menuList = null;
                    menuValues = null;
                    break;
            }
        } catch (Exception exception) {

        }
    }


    /**
     * Reacts to link events by code. 1 opens screen 26; 3 adds a found device to the list on
     * screen 24; 5 and 6 end the link when bit 0x10000 is set; 9 frees the colour of the slot and,
     * like 8, refreshes the lobby or the game frame; 10 clears the slot's colour and sends it the
     * free colours; 14 shows an exception over the menu.
     */
    public void onGameEvent(int code, int slot, Object info, String message) {
        switch (code) {
            default:
                break;

            case 1:
                changeScreen(26);
                break;

            case 3:
                if (screenId != 24) {
                    changeScreen(24);
                }
                // Each found device becomes a row with code 207. The row index later goes through
                // level as the index into session.connections for command 208.
                menuList.append(message, null);
                menuValues.addElement(new Integer(207));

                break;

            case 5:
            case 6:
                if (((flags & 0x10000) != 0) && (screenId != 4)) {
                    if (session != null) {
                        try {
                            session.stop();
                            session = null;
                        } catch (Exception exception) {

                        }
                    }
                    changeScreen(4);
                }
                break;

            case 9:
                freeColours[session.peerIds[slot][2]] = 1;
                // fall through
            case 8:
                if (screenId == 27) {
                    changeScreen(27);
                } else if ((screenId == 39) && (subState != 26)) {
                    renderFrame(true);
                }
                break;

            case 10:
                session.peerIds[slot][2] = -1;
                byte abyte0[] = new byte[7];
                // The payload starts at byte 4, and the length 3 covers the three colour flags.
                System.arraycopy(freeColours, 0, abyte0, 4, 3);
                session.sendPacket(slot, session.localSlot, 1003, 3, abyte0);
                break;

            case 14:
                if (info instanceof Exception) {
                    openScreen(4, getText(5), info.toString(), false);
                }
                break;

        }
    }


    /**
     * Applies a packet whose payload starts at byte 4, dispatched by message id. Several cases
     * check packet values against array bounds before using them and ignore packets that fall
     * outside.
     */
    public void onNetMessage(int msgId, int sender, int connId, byte data[]) {
        switch (msgId) {
            default:
                break;

            case 500:
                String text = "";
                int i = data[4];
                if ((i < 0) || (i >= session.peerNames.length)) {
                    break;
                }
                try {
                    // The length is 4 bytes with the low byte first; the bytes then start with
                    // readUTF's own 2-byte length.
                    int j = ((data[5] + 256) % 256 | ((data[6] + 256) % 256) << 8 | ((data[7] + 256) % 256) << 16 | ((data[8] + 256) % 256) << 24);
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data, 9, j);
                    DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                    text = datainputstream.readUTF();
                    datainputstream.close();
                } catch (Exception exception) {

                }
                changeScreen(32);
                mainForm.setTitle(session.peerNames[i]);
                mainForm.append(text);
                break;

            case 1001:
                // Handled on the device assigning colours: it marks the requested colour taken,
                // tells everyone (1002) which player got it, then sends the updated free list
                // (1003).
                byte abyte1[] = new byte[7];
                byte byte3 = data[4];
                if ((byte3 < 0) || (byte3 >= freeColours.length) || (sender < 0) || (sender >= session.peerIds.length)) {
                    break;
                }
                freeColours[byte3] = 0;
                abyte1[4] = (byte) sender;
                abyte1[5] = session.peerIds[sender][0];
                abyte1[6] = byte3;
                session.sendPacket(64, session.localSlot, 1002, 3, abyte1);
                System.arraycopy(freeColours, 0, abyte1, 4, 3);
                session.sendPacket(64, session.localSlot, 1003, 3, abyte1);
                break;

            case 1002:
                byte byte0 = data[4];
                if ((byte0 < 0) || (byte0 >= session.peerIds.length) || (data[6] < -1) || (data[6] >= freeColours.length)) {
                    break;
                }
                // Records the player id and colour of slot byte0, then refreshes the lobby if it
                // is showing.
                session.peerIds[byte0][0] = data[5];
                session.peerIds[byte0][2] = data[6];
                if (screenId == 27) {
                    changeScreen(27);
                }
                break;

            case 1003:
                System.arraycopy(data, 4, freeColours, 0, 3);
                // When exactly one colour is left on a colour screen it is picked automatically;
                // otherwise the choice list is rebuilt.
                if ((freeColours[0] + freeColours[1] + freeColours[2] == 1) && ((screenId == 43) || (screenId == 25))) {
                    if (freeColours[0] == 1) {
                        handleCommand(252, false);
                    } else if (freeColours[2] == 1) {
                        handleCommand(253, false);
                    } else if (freeColours[1] == 1) {
                        handleCommand(254, false);
                    }
                } else if ((screenId == 43) || (screenId == 24) || (screenId == 25)) {
                    changeScreen(43);
                }
                break;

            case 1011:
                // Start-of-game message with the level and player count. With bit 0x10000 set it
                // also carries the nine junction settings from bytes 6..14, which runTick keeps by
                // calling loadLevel with false.
                level = data[4];
                session.playerCount = data[5];
                for (int k = 0; k < 8; k++) {
                    session.peerIds[k][3] = 0;
                }

                if ((flags & 0x10000) != 0) {
                    System.arraycopy(data, 6, cellState[2], 0, 9);
                }
                openScreen(39, null, null, true);
                break;

            case 1013:
                // Countdown steps from the running device; the ids match the phases of
                // advanceSignal, and step 4 starts play.
                if (subState != 26) {
                    setSubState(26);
                }
                switch (data[4]) {
                    default:
                        break;

                    case 1:
                        if (options[0]) {
                            audio.play(1);
                        }
                        signalPhase = 1;
                        break;

                    case 2:
                        if (options[0]) {
                            audio.play(1);
                        }
                        signalPhase = 2;
                        break;

                    case 3:
                        if (options[0]) {
                            audio.play(2);
                        }
                        signalPhase = 3;
                        break;

                    case 4:
                        renderFrame(true);
                        setSubState(18);
                        break;
                }
                break;

            case 1012:
                if ((sender < 0) || (sender >= session.peerIds.length)) {
                    break;
                }
                // Marks the sender ready. Once every connected peer is ready, the countdown
                // starts.
                session.peerIds[sender][1] = 1;
                boolean flag = true;
                for (int l = 0; l < 8; l++) {
                    if ((session.peerNames[l] != null) && (session.peerIds[l][1] != 1)) {
                        flag = false;
                        break;
                    }
                }

                if (flag) {
                    setSubState(26);
                }
                break;

            case 1024:
                int j1 = data[4];
                // The count must fit the packet: 5 bytes of header and count, plus 4 bytes per
                // word.
                if ((j1 < 0) || (5 + j1 * 4 > data.length)) {
                    break;
                }
                for (int i3 = 0; i3 < j1; i3++) {
                    int i2 = ((data[1 + (i3 * 4) + 4 + 0] + 256) % 256 | (((data[1 + (i3 * 4) + 4 + 1] + 256) % 256) << 8) | ((data[1 + (i3 * 4) + 4 + 2] + 256) % 256) << 16 | (((data[1 + (i3 * 4) + 4 + 3] + 256) % 256)
                            << 24)
                    );

                    // Inverse of flushVehicleBits: slot from bits 26..30 and state from bits
                    // 24..25.
                    int j2 = i2 >>> 26 & 0x1f;
                    int k2 = i2 >>> 24 & 3;
                    if (j2 >= vehicles.length) {
                        continue;
                    }
                    byte vehicle[] = vehicles[j2];
                    if (k2 == 3) {
                        removeVehicle(j2);
                        vehicle[6] = -1;
                        vehicle[0] = -1;
                        vehicle[1] = -1;
                    } else if (k2 == 2) {
                        vehicle[8] = 3;
                        vehicle[14] = -1;
                    } else {
                        int l2 = i2 >>> 18 & 0x3f;
                        int fromCell = i2 >>> 8 & 0x3f;
                        // Skips words whose cells fall outside the 7 rows or whose layers exceed
                        // the three occupancy layers.
                        if ((l2 / 9 >= 7) || (fromCell / 9 >= 7)
                                || ((i2 >>> 16 & 3) >= occupancy.length) || ((i2 >>> 6 & 3) >= occupancy.length)) {
                            continue;
                        }
                        // A vehicle new to this device animates 3 steps from step 0; a moving one
                        // gets 7 steps from step 3, which is one full cell; a waiting one is
                        // placed at step 3 with nothing to animate.
                        if (!vehicleActive[0][j2]) {
                            vehicle[17] = 3;
                            vehicle[8] = 0;
                        } else if (k2 == 1) {
                            vehicle[17] = 7;
                            vehicle[8] = 3;
                        } else {
                            vehicle[17] = 0;
                            vehicle[8] = 3;
                        }
                        vehicle[9] = (byte) (i2 >>> 2 & 3);
                        vehicle[2] = (byte) (l2 % 9);
                        vehicle[3] = (byte) (l2 / 9);
                        vehicle[7] = (byte) (i2 >>> 16 & 3);
                        vehicle[5] = (byte) (i2 >>> 14 & 3);
                        vehicle[0] = (byte) (fromCell % 9);
                        vehicle[1] = (byte) (fromCell / 9);
                        vehicle[6] = (byte) (i2 >>> 6 & 3);
                        vehicle[4] = (byte) (i2 >>> 4 & 3);
                        vehicleActive[0][j2] = true;
                    }
                }
                break;

            case 1031:
                if ((data[4] < 0) || (data[4] > cellState[0].length)) {
                    break;
                }
                // A key relayed to the running device; runTick applies it on the next tick on
                // behalf of the sender.
                pendingKey = data[4];
                playerPhase = (byte) sender;
                break;

            case 1032:
                byte byte1 = data[4];
                if ((byte1 < 0) || (byte1 >= cellState[2].length) || (data[5] < 0) || (data[5] > 3)
                        || (data[6] < -1) || (data[6] >= session.peerIds.length)) {
                    break;
                }
                // Applies a junction switch and its owner. A free junction gets a 15-tick lock for
                // that owner, which tickSignals counts down.
                cellState[2][byte1] = data[5];
                cellState[4][byte1] = data[6];
                if (cellState[5][byte1] == 0) {
                    cellState[5][byte1] = 15;
                }
                refreshSignal(byte1);
                break;

            case 1041:
                // Adds each colour's score change to every peer with that colour, floored at 0.
                // The running device announces a winner with 1042 once a peer reaches gaugeMax.
                byte abyte3[] = new byte[3];
                System.arraycopy(data, 4, abyte3, 0, 3);
                for (int j3 = 0; j3 <= 3; j3++) {
                    for (int j2 = 0; j2 < 8; j2++) {
                        if ((session.peerNames[j2] == null) || (session.peerIds[j2][2] != j3)) {
                            continue;
                        }
                        session.peerIds[j2][3] += abyte3[j3];
                        if (session.peerIds[j2][3] < 0) {
                            session.peerIds[j2][3] = 0;
                        }
                        if (((flags & 0x100000) != 0) && (session.peerIds[j2][3] >= gaugeMax)) {
                            byte abyte5[] = new byte[5];
                            abyte5[4] = (byte) j2;
                            session.sendPacket(64, session.localSlot, 1042, 1, abyte5);
                        }
                    }

                }

                if ((abyte3[session.peerIds[session.localSlot][2]] > 0) || (abyte3[session.peerIds[session.localSlot][2]] >= 0)) {
                }
                break;

            case 1042:
                // Game over: subState 34 moves the level on and then shows the winner.
                stateCounter = 0;
                setSubState(34);
                if (options[0]) {
                    audio.play(3);
                }
                break;
        }
    }


    /**
     * Dispatches a command code. Bit 0x400 pushes the current screen and opens bits 0..9; bit
     * 0x800 shows screen bits 0..9 without leaving the current one; BACK with code 6 returns to
     * the pushed screen; other codes are actions in the switch. Codes 600..799 then start that
     * level. Exceptions anywhere are swallowed.
     */
    public void handleCommand(int command, boolean flag) {
        try {
            if ((command & 0x400) != 0) {
                pushScreen(screenId);
                changeScreen(command & 0x3ff);
                return;
            }
            if ((command & 0x800) != 0) {
                showScreen(command & 0x3ff);
                return;
            }
            if ((flag) && (command == 6)) {
                // Resets the remembered cursor and clears list-type bits 4..7, so leaveScreen does
                // not store the cursor again before the pop.
                storeSlot(screenId, 0);
                commandFlags &= -241;
                changeScreen(popScreen());
                return;
            }
            switch (command & 0x3ff) {
                default:
                    break;

                case 1:
                    destroyApp(true);
                    break;

                case 2:
                    // Being in play or paused means a game is running, which always leads to the
                    // continue screen 14.
                    boolean flag1 = (subState == 18) || (subState == 25);
                    level = 0;
                    highScore = 0;
                    roundScore = 0;
                    totalScore = 0;

                    // Store 3 holds the highest level reached and store 4 the level to continue
                    // from.
                    byte abyte0[] = loadBytes(3);
                    if (abyte0.length >= 3) {
                        level = (abyte0[3] + 256) % 256 << 24 | (abyte0[2] + 256) % 256 << 16 | (abyte0[1] + 256) % 256 << 8 | (abyte0[0] + 256) % 256;
                    } else {
                        level = 0;
                    }
                    if ((level > 0) || (flag1)) {
                        abyte0 = loadBytes(4);
                        if (abyte0.length >= 3) {
                            savedLevel = (abyte0[3] + 256) % 256 << 24 | (abyte0[2] + 256) % 256 << 16 | (abyte0[1] + 256) % 256 << 8 | (abyte0[0] + 256) % 256;
                        } else {
                            savedLevel = 0;
                        }
                        if (savedLevel < 0) {
                            savedLevel = 0;
                        }
                        if (savedLevel > 0 || flag1) {
                            changeScreen(14);
                            break;
                        } else {
                            roundScore = 0;
                            changeScreen(15);
                            break;
                        }
                    } else {
                        // With no level reached yet, level 0 starts straight away through the
                        // loader.
                        hidesToSkip = 2;
                        openScreen(11, null, null, true);
                        break;
                    }

                case 7:
                    // Clears all four stores, so the records screen shows zeros.
                    highScore = 0;
                    roundScore = 0;
                    level = 0;
                    saveBytes(new byte[4], 1);
                    saveBytes(new byte[4], 2);
                    saveBytes(new byte[4], 3);
                    saveBytes(new byte[4], 4);
                    subState = 16;
                    changeScreen(5);
                    break;

                case 8:
                    try {
                        gameCanvas.visible = false;
                        gameCanvas.running = false;
                        gameCanvas = null;
                    } catch (Exception exception) {
                        // ignore
                    }
                    changeScreen(4);
                    break;

                case 9:
                    // Rebuilds screen 6 in place without leaveScreen, so the options are saved
                    // only when the screen is left. Setting lastScreen to screenId stops
                    // enterScreen from restoring the old cursor over savedSelection.
                    options[0] = !options[0];
                    savedSelection = menuList.getSelectedIndex();
                    menuList = null;
                    lastScreen = screenId;
                    enterScreen();
                    break;

                case 10:
                    options[2] = !options[2];
                    savedSelection = menuList.getSelectedIndex();
                    menuList = null;

                    lastScreen = screenId;
                    enterScreen();
                    break;

                case 11:
                    // Continues from the saved level with the saved running total from store 2.
                    byte abyte1[] = loadBytes(2);

                    if (abyte1.length >= 3) {
                        totalScore = (abyte1[3] + 256) % 256 << 24 | (abyte1[2] + 256) % 256 << 16 | (abyte1[1] + 256) % 256 << 8 | (abyte1[0] + 256) % 256;
                    } else {
                        totalScore = 0;
                    }
                    level = savedLevel;
                    hidesToSkip = 2;
                    // A game that was interrupted is resumed instead of reloaded.
                    if ((subState == 18) || (subState == 25)) {
                        handleCommand(13, false);
                    } else {
                        openScreen(11, null, null, true);
                    }
                    break;

                case 12:
                    changeScreen(15);
                    break;

                case 13:
                    // Restarts the music only when the game had been paused and music is on.
                    if ((paused) && ((options[1]))) {
                        audio.play(12);
                    }
                    changeScreen(11);
                    break;

                case 14:
                    options[1] = !options[1];
                    savedSelection = menuList.getSelectedIndex();
                    menuList = null;
                    lastScreen = screenId;
                    enterScreen();
                    break;

                case 16:
                    // Re-enters the current level through the 600+level path below.
                    handleCommand(600 + level, false);
                    break;

                case 17:
                    changeScreen(returnScreen);
                    break;

                case 200:
                    // Prefills the name form with the stored name, or with text 61 when none is
                    // stored.
                    String s = loadName();
                    if (s == "") {
                        labels[19][0] = getText(61);
                    } else {
                        labels[19][0] = s;
                    }
                    changeScreen(19);
                    // Marks this device as the one that runs the Bluetooth game.
                    flags = 0x100000;
                    break;

                case 201:
                    // Names shorter than 3 characters after trimming are refused with an alert
                    // that keeps the form.
                    labels[19][0] = trimToLength(((TextField) mainForm.get(0)).getString(), 3);
                    if (labels[19][0] == null) {
                        openScreen(19, getText(49), getText(50), false);
                    } else {
                        session.localName = labels[19][0];
                        // Continues to the two-player level list, then stores the accepted name.
                        handleCommand(255, false);
                        saveName(labels[19][0]);
                    }
                    break;

                case 202:
                    try {
                        if (session.setMode(0x100101)) {
                            changeScreen(27);
                        }
                    } catch (Exception e) {
                        openScreen(27, getText(5), e.getMessage(), false);
                    }
                    break;

                case 203:
                    changeScreen(38);
                    break;

                case 204:
                    boolean flag2 = false;
                    // Refuses to start while any connected peer still has no colour (-1).
                    for (int j = 0; j < 8; j++) {
                        if ((session.peerNames[j] == null) || (session.peerIds[j][2] != -1)) {
                            continue;
                        }
                        flag2 = true;
                        break;
                    }

                    if (flag2) {
                        openScreen(27, getText(5), getText(35), false);
                        break;
                    }
                    // Clears every ready flag, shows the wait screen, and sends the level, player
                    // count and nine junction settings (11 payload bytes).
                    changeScreen(13);
                    for (int k = 0; k < 8; k++) {
                        session.peerIds[k][1] = 0;
                    }

                    byte abyte3[] = new byte[15];
                    abyte3[4] = (byte) level;
                    abyte3[5] = (byte) session.playerCount;
                    System.arraycopy(cellState[2], 0, abyte3, 6, 9);
                    session.sendPacket(64, session.localSlot, 1011, 11, abyte3);
                    break;

                case 205:
                    String s1 = loadName();
                    if (s1 == "") {
                        labels[21][0] = getText(61);
                    } else {
                        labels[21][0] = s1;
                    }
                    changeScreen(21);
                    break;

                case 206:
                    // Name entry on the device that joins; the name is saved and sent with the
                    // link.
                    if (screenId == 21) {
                        labels[21][0] = ((TextField) mainForm.get(0)).getString();
                        if (labels[21][0] == null) {
                            openScreen(21, getText(21), getText(50), false);
                        } else {
                            saveName(labels[21][0]);
                            session.localName = labels[21][0];
                        }
                    }
                    changeScreen(22);
                    break;

                case 207:
                    // The row chosen on screen 24 is kept in level and used by command 208 as the
                    // index into session.connections.
                    level = menuList.getSelectedIndex();
                    changeScreen(25);
                    break;

                case 208:
                    session.attachConnection(session.connections[level], true);
                    break;

                case 209:
                    changeScreen(4);
                    if (session != null) {
                        try {
                            session.stop();
                            session = null;
                        } catch (Exception exception2) {

                        }
                    }
                    break;

                case 250:
                    // The level chosen on list 41 goes on to colour choice through 257; on 42 it
                    // returns to the lobby.
                    level = menuList.getSelectedIndex();
                    if (screenId == 41) {
                        handleCommand(257, false);
                        break;
                    }
                    changeScreen(27);
                    break;

                case 252:
                case 253:
                case 254:
                    byte abyte2[] = new byte[5];
                    // Codes 252, 253 and 254 pick colours 0, 2 and 1. On screen 44 the running
                    // device takes the colour for slot 0 directly; other devices ask for it with
                    // 1001.
                    if (command == 252) {
                        abyte2[4] = 0;
                        freeColours[0] = 0;
                    } else if (command == 253) {
                        abyte2[4] = 2;
                        freeColours[2] = 0;
                    } else if (command == 254) {
                        abyte2[4] = 1;
                        freeColours[1] = 0;
                    }
                    if (screenId == 44) {
                        session.peerIds[0][2] = abyte2[4];
                        changeScreen(20);
                    } else {
                        session.sendPacket(0, session.localSlot, 1001, 1, abyte2);
                        changeScreen(27);
                    }
                    break;

                case 255:
                    session.playerCount = 2;
                    changeScreen(41);
                    break;

                case 256:
                    session.playerCount = 3;
                    changeScreen(41);
                    break;

                case 257:
                    // Loads the chosen level to find which colours its spawn points can produce;
                    // only those colours are offered on screen 44.
                    loadLevel(level, true);
                    freeColours[0] = 0;
                    freeColours[1] = 0;
                    freeColours[2] = 0;
                    for (int i1 = 0; i1 < 9; i1++) {
                        for (int l = 0; l < 7; l++) {
                            if (!spawnFlags[0][l][i1]) {
                                continue;
                            }
                            if (cellInfo[l][i1][2] > 0) {
                                freeColours[0] = 1;
                            }
                            if (cellInfo[l][i1][4] > 0) {
                                freeColours[2] = 1;
                            }
                            if (cellInfo[l][i1][3] > 0) {
                                freeColours[1] = 1;
                            }
                        }

                    }

                    changeScreen(44);
                    break;

                case 258:
                    // Leaving a Bluetooth game: the running device tells the others with 1042 and
                    // slot -1.
                    if ((flags & 0x100000) != 0) {
                        byte abyte4[] = new byte[5];
                        abyte4[4] = -1;
                        session.sendPacket(32, session.localSlot, 1042, 1, abyte4);
                    }
                    setSubState(34);
                    changeScreen(27);
                    break;
            }
            // Starting a level from a menu clears the stored running total, stores the level in
            // store 4 with the low byte first, and opens the game through the loader.
            if (((command & 0x3ff) >= 600) && ((command & 0x3ff) < 800)) {
                roundScore = 0;
                saveBytes(new byte[4], 2);
                level = (command & 0x3ff) - 600;
                byte byte1[] = new byte[4];
                byte1[0] = (byte) (level & 0xff);
                byte1[1] = (byte) ((level >>> 8) & 0xff);
                byte1[2] = (byte) ((level >>> 16) & 0xff);
                byte1[3] = (byte) ((level >>> 24) & 0xff);
                saveBytes(byte1, 4);
                hidesToSkip = 2;
                openScreen(11, null, null, true);
            }
        } catch (Exception exception3) {

        }
    }


    /**
     * Entry actions for a new subState, run by setSubState after resetSubState.
     */
    private void updateScreen() {
        switch (subState) {
            default:
                break;

            case 18:
                if (options[1]) {
                    audio.play(12);
                }
                break;

            case 20:
                stateCounter = 0;
                if (options[0]) {
                    audio.play(3);
                }
                break;

            // Time ran out: the run's total and the continue level are dropped from stores 2 and
            // 4.
            case 21:
                stateCounter = 0;
                if (options[0]) {
                    audio.play(10);
                }
                roundScore = 0;
                saveBytes(new byte[4], 2);
                savedLevel = 0;
                saveBytes(new byte[4], 4);
                break;

            case 24:
                stateCounter = 0;
                if (options[0]) {
                    audio.play(4);
                }
                break;

            // Countdown entry: redraws the static frame without the HUD, restarts the countdown
            // and spreads out the first spawns.
            case 26:
                drawing = true;
                renderFrame(false);
                signalPhase = 0;
                stateCounter = 0;
                resetSpawnTimes();
                drawing = false;

                break;

            case 27:
                stateCounter = 0;
                break;

            case 29:
                stateCounter = 0;
                break;

            case 31:
                stateCounter = 0;
                break;

            case 33:
                // level was already advanced in runTick case 20, so 50*level is the bonus for the
                // level just won. Winning index 2 with 40 ticks left and a gauge of 10 gives
                // 150+40+20=210. tick is set to durationTicks so the time bar shows empty.
                roundScore = 50 * level;
                roundScore += durationTicks - tick;
                roundScore += gauge * 2;
                totalScore += roundScore;
                gauge = 0;
                tick = durationTicks;
                stateCounter = 0;
                if (totalScore > highScore) {
                    if (options[0]) {
                        audio.play(11);
                    }
                    highScore = totalScore;
                }
                roundScore = 0;
                break;

            case 34:
                // The next Bluetooth level wraps at 18 levels for two players and at 13 for three.
                if (session.playerCount == 2) {
                    level = (level + 1) % 18;
                } else if (session.playerCount == 3) {
                    level = (level + 1) % 13;
                }
                break;

        }
    }


    /**
     * Exit actions of the subState being left: stop the play music, or clear the tallied round
     * score.
     */
    private void resetSubState() {
        switch (subState) {
            default:
                break;

            case 18:
                if ((options[1]) || (options[0])) {
                    audio.stop(12);
                }
                break;

            case 33:
                roundScore = 0;
                break;
        }
    }

    /**
     * Redraws the static picture into screenBuffer: backdrop tiles, board frame, board image, base
     * and road layers, exit markers and the triangle prompt. Layer 2 and the vehicles are left out
     * because drawBoard paints them on every frame. With hud set, the bar frames or player rows
     * and the score are added as well.
     */
    private void renderFrame(boolean hud) {
        drawing = true;
        Graphics g = screenBuffer.getGraphics();
        g.setColor(0x122932);
        g.fillRect(0, 0, 240, 320);
        for (int i = 0; i < 320; i += 24) {
            for (int j = 0; j < 240; j += 24) {
                sprites[21].setPosition(j, i);
                sprites[21].paint(g);
            }
        }
        g.setColor(0xe5001b);
        g.fillRect(5, 48, 229, 179);
        sprites[20].paint(g);
        boardLayers[0].paint(g);
        boardLayers[1].paint(g);
        g.setClip(0, 0, 240, 320);
        drawQueueMarkers(g);
        g.setColor(0xffffff);
        g.fillTriangle(215, 310, 220, 315, 225, 310);
        if (hud) {
            if (screenId == 39) {
                drawPlayerStatus(g, true, false);
            } else {
                drawHud(g, true, false);
            }
            if (screenId == 11) {
                sprites[10].paint(g);
                sprites[11].paint(g);
            }
            drawScore(g);
        }
        drawing = false;
    }

    /**
     * One game step, synchronized with paintScreen so that a paint never sees a half-made step.
     * Screen 11 runs the single-player states; the other listed ids run the Bluetooth game.
     */
    public synchronized void runTick() {
        try {
            switch (screenId) {
                default:
                    break;

                case 11:
                    switch (subState) {
                        default:
                            break;

                        case 18:
                            // Turns a pauseApp call into the pause state on the next tick.
                            if (paused) {
                                subState = 25;
                                paused = false;
                                return;
                            }
                            if (gameCanvas.visible) {
                                if (pendingKey > 0) {
                                    activateCell(pendingKey - 1);
                                    pendingKey = 0;
                                }
                                advanceTick();
                                moveVehicles();
                            }
                            return;

                        case 17:
                            // The first tick only sets drawing and returns, so at least one tick
                            // passes on the wait screen before the slow level load.
                            if (!drawing) {
                                drawing = true;
                                return;
                            }
                            // Saves the best and running totals before loading the next level.
                            if (totalScore > highScore) {
                                highScore = totalScore;
                                saveBytes(new byte[]{
                                        (byte) (highScore & 0xff), (byte) ((highScore >>> 8) & 0xff), (byte) ((highScore >>> 16) & 0xff), (byte) ((highScore >>> 24) & 0xff)
                                }, 1
                                );
                            }
                            if (totalScore > 0) {
                                saveBytes(new byte[]{
                                        (byte) (totalScore & 0xff), (byte) ((totalScore >>> 8) & 0xff), (byte) ((totalScore >>> 16) & 0xff), (byte) ((totalScore >>> 24) & 0xff)
                                }, 2
                                );
                            }
                            loadLevel(level, true);
                            // Plays a random track from the first 12 sounds.
                            int i = audio.random(12);
                            audio.play(i);
                            setSubState(26);
                            return;

                        case 26:
                            // Vehicles move only once the countdown has reached go.
                            advanceSignal();
                            if (signalPhase == 3) {
                                advanceTick();
                                moveVehicles();
                            }
                            return;

                        case 20:
                            // Win: on the third tick it saves the new total to store 2 (and store
                            // 1 if it is a record) and advances level, saving it as the continue
                            // point and raising store 3 if higher. After the last level store 4
                            // becomes 0, and store 3 gets 45 when level was already past 44. The
                            // fifth tick shows result state 19.
                            stateCounter++;
                            if (stateCounter == 3) {
                                // Same sum as updateScreen case 33 plus the old total: level index
                                // 2, 40 ticks left, gauge 10 and total 500 give 150+40+20+500=710.
                                int j = 50 * (level + 1);

                                j += durationTicks - tick;
                                j += gauge * 2;
                                j += totalScore;
                                if (j > highScore) {
                                    saveBytes(new byte[]{
                                            (byte) (j & 0xff), (byte) ((j >>> 8) & 0xff), (byte) ((j >>> 16) & 0xff), (byte) ((j >>> 24) & 0xff)
                                    }, 1
                                    );
                                }
                                saveBytes(new byte[]{
                                        (byte) (j & 0xff), (byte) ((j >>> 8) & 0xff), (byte) ((j >>> 16) & 0xff), (byte) ((j >>> 24) & 0xff)
                                }, 2
                                );
                                if (level <= 44) {
                                    level++;
                                    if (level > 44) {
                                        savedLevel = 0;
                                        saveBytes(new byte[]{
                                                (byte) (savedLevel & 0xff), (byte) ((savedLevel >>> 8) & 0xff), (byte) ((savedLevel >>> 16) & 0xff), (byte) ((savedLevel >>> 24) & 0xff)
                                        }, 4
                                        );
                                    } else {
                                        saveBytes(new byte[]{
                                                (byte) (level & 0xff), (byte) ((level >>> 8) & 0xff), (byte) ((level >>> 16) & 0xff), (byte) ((level >>> 24) & 0xff)
                                        }, 4
                                        );
                                    }
                                    byte abyte0[] = loadBytes(3);
                                    int k;
                                    if (abyte0.length >= 3) {
                                        k = (abyte0[3] + 256) % 256 << 24 | (abyte0[2] + 256) % 256 << 16 | (abyte0[1] + 256) % 256 << 8 | (abyte0[0] + 256) % 256;
                                    } else {
                                        k = 0;
                                    }
                                    if (level > k) {
                                        saveBytes(new byte[]{
                                                (byte) (level & 0xff), (byte) ((level >>> 8) & 0xff), (byte) ((level >>> 16) & 0xff), (byte) ((level >>> 24) & 0xff)
                                        }, 3
                                        );
                                    }
                                } else {
                                    saveBytes(new byte[]{
                                            45, 0, 0, 0
                                    }, 3
                                    );
                                }
                            }
                            if (stateCounter == 5) {
                                stateCounter = 0;
                                setSubState(19);
                            }
                            return;

                        case 21:
                            stateCounter++;
                            if (stateCounter == 5) {
                                stateCounter = 0;
                                setSubState(22);
                            }
                            return;

                        case 22:
                            if (++stateCounter >= 20) {
                                changeScreen(17);
                            }
                            return;

                        case 24:
                            stateCounter++;
                            // Shows state 24 for 36 ticks before the final state 23.
                            if (stateCounter == 36) {
                                stateCounter = 0;
                                setSubState(23);
                            }
                            return;

                        case 33:
                            stateCounter++;
                            // After more than 20 tally ticks, goes to the next level, or to the
                            // final state 24 once level is past 44.
                            if (stateCounter > 20) {
                                if (level <= 44) {
                                    setSubState(17);
                                } else {
                                    setSubState(24);
                                }
                            }
                            break;

                        case 19:
                            if (++stateCounter >= 20) {
                                setSubState(33);
                            }
                            break;
                    }
                    return;

                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 39:
                    if (options[2]) {
                        Light.setLightOn();
                    }
                    switch (subState) {
                        default:
                            break;

                        case 18:
                            tick++;
                            // The running device simulates, spawns, applies relayed keys and
                            // broadcasts vehicle changes; the other devices only animate the
                            // received steps.
                            if ((flags & 0x100000) != 0) {
                                moveVehicles();
                                tickSignals();
                                for (int l = 0; l < spawnCount; l++) {
                                    if ((tick >= spawnTimes[l]) && (spawnVehicle(l))) {
                                        scheduleSpawn(l);
                                    }
                                }

                                if (pendingKey > 0) {
                                    activateCell(pendingKey - 1);
                                    pendingKey = 0;
                                }
                                flushVehicleBits();
                            } else {
                                advanceVehicles();
                                tickSignals();
                            }
                            return;

                        case 17:
                            if (!drawing) {
                                drawing = true;
                                return;
                            }
                            // Loads with false so the junction settings received in 1011 are kept,
                            // then reports ready with 1012.
                            loadLevel(level, false);
                            int i = audio.random(12);
                            audio.play(i);
                            setSubState(36);
                            session.sendPacket(0, session.localSlot, 1012, 0, null);
                            break;

                        case 26:
                            // The running device drives the shared countdown; each step is sent as
                            // message 1013, which onNetMessage applies.
                            if ((flags & 0x100000) != 0) {
                                int k = -1;
                                switch (++stateCounter) {
                                    case 16:
                                        k = 1;
                                        break;

                                    case 32:
                                        k = 2;
                                        break;

                                    case 48:
                                        k = 3;
                                        break;

                                    case 59:
                                        k = 4;
                                        break;
                                    default:
                                        break;
                                }
                                if (k != -1) {
                                    byte abyte0[] = new byte[5];
                                    abyte0[4] = (byte) k;
                                    session.sendPacket(64, session.localSlot, 1013, 1, abyte0);
                                }
                            }
                            break;

                        case 34:
                            stateCounter++;
                            if (stateCounter == 36) {
                                stateCounter = 0;
                                setSubState(35);
                            }
                            return;
                    }
                    break;
            }
        } catch (Exception exception) {
            // ignore
        }
    }

    /**
     * Reads /data/<index>.ted; the Bluetooth level screens add 200 or 300 for two or three
     * players. Cells are read column by column (columns 0..8, rows 0..6): 63 base tiles, 63 route
     * tiles, 63 cell records (1 spawn plus 5 bytes, 2 exit plus 3), 9 junction pairs, then a
     * duration byte and a gauge byte. With flag true the junction settings are random; with false
     * cellState[2] is kept.
     */
    void loadLevel(int index, boolean flag) {
        if ((screenId == 41) || (screenId == 39)) {
            if (session.playerCount == 2) {
                index += 200;
            } else if (session.playerCount == 3) {
                index += 300;
            }
        }
        InputStream inputstream = getClass().getResourceAsStream("/data/" + index + ".ted");
        try {
            spawnCount = 0;
            exitCount = 0;
            tick = 0;
            gauge = 0;
            int j;
            for (j = 0; j < 17; j++) {
                vehicleActive[0][j] = false;
                vehicleActive[1][j] = true;
            }

            for (j = 0; j < 20; j++) {
                spawnList[0][j][0] = 0;
                spawnList[0][j][1] = 0;
                spawnList[1][j][0] = 0;
                spawnList[1][j][1] = 0;
            }

            for (j = 0; j < 9; j++) {
                for (int k = 0; k < 7; k++) {
                    spawnFlags[0][k][j] = false;
                    spawnFlags[1][k][j] = false;
                    occupancy[0][k][j] = 0;
                    occupancy[1][k][j] = 0;
                    occupancy[2][k][j] = 0;
                    cellGrid[2][k][j] = -1;
                    cellGrid[1][k][j] = -1;
                    int i1 = inputstream.read();
                    // The base layer's tile numbers in the file are offset by 22.
                    cellGrid[0][k][j] = i1 - 22;
                }

            }

            for (j = 0; j < 9; j++) {
                for (int l = 0; l < 7; l++) {
                    int j1 = inputstream.read();
                    // cellTile takes the route code of the raw index; j1 is then lowered by one to
                    // choose the road and overlay tiles.
                    cellTile[l][j] = tileCodes[j1];
                    j1--;
                    // Indexes above 17 carry overlay tile j1-12 over a straight road, 5 for 18..19
                    // and 4 above that; 18, for example, gives road 5 with overlay 6.
                    if (j1 > 17) {
                        if (j1 < 20) {
                            cellGrid[1][l][j] = 5;
                        } else {
                            cellGrid[1][l][j] = 4;
                        }
                        cellGrid[2][l][j] = j1 - 12;
                    } else {
                        cellGrid[1][l][j] = j1;
                    }
                    // Indexes 6 and 7 put straights 4 and 5 on the two layers in opposite orders;
                    // 8 and 9 put one straight on layer 2 over a -2 road cell; 10..17 are -2 with
                    // no overlay.
                    if (j1 == 6) {
                        cellGrid[1][l][j] = 4;
                        cellGrid[2][l][j] = 5;
                    }
                    if (j1 == 7) {
                        cellGrid[1][l][j] = 5;
                        cellGrid[2][l][j] = 4;
                    }
                    if (j1 == 8) {
                        cellGrid[2][l][j] = 5;
                        cellGrid[1][l][j] = -2;
                    }
                    if (j1 == 9) {
                        cellGrid[2][l][j] = 4;
                        cellGrid[1][l][j] = -2;
                    }
                    if ((j1 > 9) && (j1 < 18)) {
                        cellGrid[1][l][j] = -2;
                        cellGrid[2][l][j] = -1;
                    }
                }

            }

            for (j = 0; j < 9; j++) {
                for (int i2 = 0; i2 < 7; i2++) {
                    int k1 = inputstream.read();
                    switch (k1) {
                        case 1:
                            // A spawn record carries interval, spread and three colour weights; an
                            // exit record carries the three accepted-colour flags.
                            spawnFlags[0][i2][j] = true;
                            cellInfo[i2][j][0] = (byte) inputstream.read();
                            cellInfo[i2][j][1] = (byte) inputstream.read();
                            cellInfo[i2][j][2] = (byte) inputstream.read();
                            cellInfo[i2][j][3] = (byte) inputstream.read();
                            cellInfo[i2][j][4] = (byte) inputstream.read();
                            spawnList[0][spawnCount][0] = (byte) j;
                            spawnList[0][spawnCount][1] = (byte) i2;
                            spawnCount++;
                            break;

                        case 2:
                            spawnFlags[1][i2][j] = true;
                            cellInfo[i2][j][2] = (byte) inputstream.read();
                            cellInfo[i2][j][3] = (byte) inputstream.read();
                            cellInfo[i2][j][4] = (byte) inputstream.read();
                            spawnList[1][exitCount][0] = (byte) j;
                            spawnList[1][exitCount][1] = (byte) i2;
                            exitCount++;
                            break;
                    }
                }

            }

            for (j = 0; j < 3; j++) {
                for (int j2 = 0; j2 < 3; j2++) {
                    int l1 = inputstream.read();
                    int baseDir = inputstream.read();
                    // Junction 3*j+j2 is in row j and column j2 of the junction grid; its board
                    // cell is column 3*j2+1, row 2*j+1.
                    cellState[0][3 * j + j2] = (byte) l1;
                    cellState[1][3 * j + j2] = (byte) baseDir;
                    cellBusy[0][3 * j + j2] = false;
                    cellBusy[1][3 * j + j2] = false;
                    cellBusy[2][3 * j + j2] = false;
                    if (flag) {
                        switch (cellState[0][3 * j + j2]) {
                            case 0:
                                cellState[2][3 * j + j2] = 0;
                                break;

                            case 1:
                                cellState[2][3 * j + j2] = randomBit();
                                break;

                            case 2:
                                // A four-way junction combines two random bits into a setting of
                                // 0..3.
                                cellState[2][3 * j + j2] = (byte) ((randomBit() * 2) +
                                                                           randomBit());
                                break;

                            case 3:

                                cellState[2][3 * j + j2] = randomBit();
                                break;
                        }
                    }
                    // Every junction starts empty, unowned and unlocked.
                    cellState[3][3 * j + j2] = 4;
                    cellState[4][3 * j + j2] = -1;
                    cellState[5][3 * j + j2] = 0;
                    if (l1 > 0) {
                        cellGrid[1][j * 2 + 1][j2 * 3 + 1] = 10;
                    } else {
                        cellGrid[1][j * 2 + 1][j2 * 3 + 1] = -1;
                    }
                    refreshSignal(3 * j + j2);
                }

            }

            // Stores each spawn's heading from findTurn; -1 leaves the previous value in place.
            for (j = 0; j < spawnCount; j++) {
                int k2 = findTurn(spawnList[0][j][0], spawnList[0][j][1]);
                if (k2 > -1) {
                    cellInfo[spawnList[0][j][1]][spawnList[0][j][0]][5] = (byte) k2;
                }
            }

            // Duration byte b gives (b+1)*70/4 ticks, so b=3 gives 70; gauge byte g gives 2g+2.
            durationTicks = ((inputstream.read() + 1) * 10 * 7) / 4;
            gaugeMax = inputstream.read() * 2 + 2;
            inputstream.close();
        } catch (Exception exception) {

            // A read failure moves to subState 22 and shows the exception over screen 11.
            setSubState(22);
            openScreen(11, getText(5), exception.toString(), false);
            return;
        }
        try {
            inputstream.close();
        } catch (Exception closeException) {

        }
        try {
            for (int k = 0; k < 7; k++) {
                for (int j1 = 0; j1 < 9; j1++) {
                    // Tiled-layer cells are 1-based, so each value is shifted by one and negatives
                    // map to the empty tile 0.
                    boardLayers[0].setCell(j1, k, cellGrid[0][k][j1] >= 0 ? cellGrid[0][k][j1] + 1 : 0);
                    boardLayers[1].setCell(j1, k, cellGrid[1][k][j1] >= 0 ? cellGrid[1][k][j1] + 1 : 0);
                    boardLayers[2].setCell(j1, k, cellGrid[2][k][j1] >= 0 ? cellGrid[2][k][j1] + 1 : 0);
                }

            }

        } catch (Exception exception1) {

        }
    }

    /**
     * Returns the opposite heading (0 and 2 swap, 1 and 3 swap); other values give -1.
     */
    public int mapDirection(int i) {
        switch (i) {
            default:
                return -1;

            case 0:
                return 2;

            case 1:
                return 3;

            case 2:
                return 0;

            case 3:
                return 1;
        }
    }

    /**
     * Places a vehicle on spawn point i when its cell is free on the chosen layer, using the first
     * free slot. It returns false otherwise, so the spawn stays due and is retried on the next
     * tick. The layer is 2 when the spawn's layer mode is 2, 0 when the cell has no road tile, and
     * 1 otherwise.
     */
    public boolean spawnVehicle(int i) {
        boolean flag = false;
        int j;
        if (cellInfo[spawnList[0][i][1]][spawnList[0][i][0]][6] == 2
                ) {
            j = 2;
        } else if (cellGrid[1][spawnList[0][i][1]][spawnList[0][i][0]] < 0) {
            j = 0;
        } else {
            j = 1;
        }
        if (occupancy[j][spawnList[0][i][1]][spawnList[0][i][0]] == 0) {
            for (int k = 0; k < 17; k++) {
                if (!vehicleActive[0][k]) {
                    vehicleActive[0][k] = true;
                    flag = true;
                    int slot = k;
                    // Setting k to 17 ends the loop after one vehicle is placed.
                    k = 17;
                    vehicles[slot][4] = cellInfo[spawnList[0][i][1]][spawnList[0][i][0]][5];
                    vehicles[slot][5] = cellInfo[spawnList[0][i][1]][spawnList[0][i][0]][5];
                    vehicles[slot][2] = spawnList[0][i][0];
                    vehicles[slot][3] = spawnList[0][i][1];
                    vehicles[slot][0] = spawnList[0][i][0];
                    vehicles[slot][1] = spawnList[0][i][1];
                    vehicles[slot][13] = 0;
                    vehicles[slot][14] = 0;
                    // A new vehicle starts at step 1 with both ends on the spawn cell, so it
                    // enters the board at its next step 4.
                    vehicles[slot][8] = 1;
                    vehicles[slot][17] = 1;
                    int j1 = cellInfo[spawnList[0][i][1]][spawnList[0][i][0]][2] + cellInfo[spawnList[0][i][1]][spawnList[0][i][0]][3] + cellInfo[spawnList[0][i][1]][spawnList[0][i][0]][4];
                    int k1 = 0;
                    int l1 = 0;
                    int i2 = 0;
                    if (j1 > 0) {
                        // The colour weights become shares of 1023. Weights 2,1,1 give 511, 255
                        // and 255.
                        k1 = cellInfo[spawnList[0][i][1]][spawnList[0][i][0]][2] * 1023 / j1;
                        l1 = cellInfo[spawnList[0][i][1]][spawnList[0][i][0]][3] * 1023 / j1;
                        i2 = cellInfo[spawnList[0][i][1]][spawnList[0][i][0]][4] * 1023 / j1;
                    }
                    int j2 = 0;
                    // Dividing a full-range int by 2^22 gives -512..511, so the draw lies in
                    // 0..1023 and is raised to at least 1. With the shares above, a draw of 600
                    // leaves 89 after the first share, giving colour 1; 89-255 is negative, so the
                    // colour stays 1.
                    int k2 = random.nextInt() / 4194304 + 512;
                    if (k2 < 1) {
                        k2 = 1;
                    }
                    k2 -= k1;
                    if ((k2 > 0) && (l1 > 0)) {
                        j2 = 1;
                    }
                    k2 -= l1;
                    if ((k2 > 0) && (i2 > 0)) {
                        j2 = 2;
                    }
                    vehicles[slot][9] = (byte) j2;
                    vehicles[slot][7] = (byte) j;
                    vehicles[slot][6] = (byte) j;
                    occupancy[j][vehicles[slot][1]][vehicles[slot][0]] = (byte) (slot + 1);
                }
            }


        }
        return flag;
    }


    /**
     * Returns 1 for positive ints and 0 otherwise, so roughly half the time.
     */
    public byte randomBit() {
        if (random.nextInt() > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Clears only the occupancy entries that still hold this vehicle, since another may already
     * have taken the cell. It also frees any junction at either end and resets the crash counter.
     */
    public void removeVehicle(int i) {
        byte vehicle[] = vehicles[i];
        if (occupancy[vehicle[6]][vehicle[1]][vehicle[0]] == i + 1) {
            occupancy[vehicle[6]][vehicle[1]][vehicle[0]] = 0;
        }
        if (occupancy[vehicle[7]][vehicle[3]][vehicle[2]] == i + 1) {
            occupancy[vehicle[7]][vehicle[3]][vehicle[2]] = 0;
        }
        if (isJunction(vehicle[0], vehicle[1])) {
            cellBusy[0][cellIndex(vehicle[0], vehicle[1])] = false;
        }
        if (isJunction(vehicle[2], vehicle[3])) {
            cellBusy[0][cellIndex(vehicle[2], vehicle[3])] = false;
        }
        vehicleActive[0][i] = false;
        vehicle[14] = 0;
    }


    /**
     * Route lookup for a vehicle moving in heading k into cell (i,j). It reads the 2-bit field of
     * the side it enters from (the opposite of k) and returns it as the exit heading; moving right
     * (1), for example, enters from side 3 and reads bits 6..7. A field pointing back at the entry
     * side, or an i of -1 from an off-board step, gives -1.
     */
    public int signalOf(int i, int j, int k) {
        k = mapDirection(k);
        int l = -1;
        if (i > -1) {
            l = (cellTile[j][i] >> (k << 1)) & 3;
        }
        if ((l != k) && (l > -1)) {
            return l;
        } else {
            return -1;
        }
    }

    /**
     * Sets the next release time of spawn i. The base interval is k=(100-[0])*2, plus a random
     * spread of about ±(100-[1])*k/200 unless [1] is 100 or more, all scaled by 7/4. With [0]=60
     * and [1]=50, k=80, the spread is -20..20, and the next release comes 105 to 175 ticks later.
     * A time before the current tick falls back to 6 ticks ahead.
     */
    public void scheduleSpawn(int i) {
        int j = 0;
        byte byte0 = cellInfo[spawnList[0][i][1]][spawnList[0][i][0]][1];
        int k = (100 - cellInfo[spawnList[0][i][1]][spawnList[0][i][0]][0]) << 1;
        if (byte0 < 100) {
            j = random.nextInt() / (0x7fffffff / (100 - byte0)) * k / 200;
        }
        spawnTimes[i] = tick + (((k) + j) * 7 >> 2);
        if (spawnTimes[i] < tick) {
            spawnTimes[i] = tick + 6;
        }
    }

    /**
     * Schedules every spawn, then shifts all times so the earliest falls on tick 5 while the
     * others keep their gaps.
     */
    public void resetSpawnTimes() {
        int i = 1000000;
        for (int j = 0; j < spawnCount; j++) {
            scheduleSpawn(j);
            if (spawnTimes[j] < i) {
                i = spawnTimes[j];
            }
        }

        for (int k = 0; k < spawnCount; k++) {
            spawnTimes[k] -= i - 5;
        }


    }

    /**
     * Advances play by one tick: releases due spawns, then checks for time out (subState 21) and a
     * full gauge (subState 20).
     */
    public void advanceTick() {
        tick++;
        for (int i = 0; i < spawnCount; i++) {
            if ((tick >= spawnTimes[i]) && (spawnVehicle(i))) {
                scheduleSpawn(i);
            }
        }

        if (tick > durationTicks) {
            setSubState(21);
        }
        if (gauge >= gaugeMax) {
            gauge = gaugeMax;
            // Before switching to the win state, the current frame is drawn once into
            // screenBuffer, so later frames start from a picture that includes it.
            Graphics graphics = screenBuffer.getGraphics();
            canvasGraphics = graphics;
            drawSubState();
            graphics.setClip(0, 0, 240, 320);
            canvasGraphics.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            setSubState(20);
        }
    }

    /**
     * Single-player countdown: phases at ticks 16, 32 and 48 and play at 59, the same steps the
     * running Bluetooth device sends as 1013.
     */
    public void advanceSignal() {
        stateCounter++;
        switch (stateCounter) {
            default:
                break;

            case 16:
                signalPhase = 1;
                if (options[0]) {
                    audio.play(1);
                }
                break;

            case 32:
                signalPhase = 2;
                if (options[0]) {
                    audio.play(1);
                }
                break;

            case 48:
                signalPhase = 3;
                if (options[0]) {
                    audio.play(2);
                }
                break;

            case 59:
                renderFrame(true);
                setSubState(18);
                break;
        }
    }

    /**
     * Junction cells sit at columns 1, 4, 7 and rows 1, 3, 5, and count only when that junction's
     * type is non-zero. Java's % keeps the sign, so column 0 gives -1 and is rejected.
     */
    public boolean isJunction(int i, int j) {
        return ((i - 1) % 3 == 0)
                && ((j - 1) % 2 == 0)
                && (cellState[0][((j - 1) / 2) * 3 + (i - 1) / 3] > 0);
    }

    /**
     * Exit heading of cell (i,j) for a vehicle entering from side findTurn(i,j); drawQueueMarkers
     * uses it to choose the edge for an exit's bars.
     */
    public int signalAt(int i, int j) {
        return signalOf(i, j, mapDirection(findTurn(i, j)));
    }

    /**
     * Finds a heading for spawn and exit cells: the first side i1 whose neighbour accepts a
     * vehicle moving i1, or is a junction, while the route entered from side i1 leads to a cell
     * with no onward route. It also sets layer mode [6] on this cell, or on the neighbour when
     * this cell's route code is not 78. Returns -1 when no side fits.
     */
    public int findTurn(int k, int l) {
        int i1 = 0;

        for (int pass = 0; pass < 2; pass++) {
            for (; i1 < 4; i1++) {
                int ai[] = stepCell(k, l, i1);
                if ((ai[0] <= -1) || (signalOf(k, l, mapDirection(i1))) <= -1) {
                    continue;
                }
                int ai1[] = stepCell(k, l, signalOf(k, l, mapDirection(i1)));
                if (signalOf(ai1[0], ai1[1], signalOf(k, l, mapDirection(i1))) != -1) {
                    continue;
                }
                int l1 = signalOf(ai[0], ai[1], i1);
                if ((l1 > -1) || (isJunction(ai[0], ai[1]))) {
                    if (cellTile[l][k] == 78) {
                        if ((cellGrid[2][l][k] == 4) && ((i1 == 0) || (i1 == 2))) {
                            cellInfo[l][k][6] = 2;
                            return i1;
                        }
                        if ((cellGrid[2][l][k] == 5) && ((i1 == 3) || (i1 == 1))) {
                            cellInfo[l][k][6] = 2;
                            return i1;
                        }
                        cellInfo[l][k][6] = 1;
                        return i1;
                    }
                    cellInfo[ai[1]][ai[0]][6] = 1;
                    return i1;
                }
            }

        }

        return -1;
    }

    /**
     * Junction index of cell (i,j), or -1 when the cell is not an active junction; column 4, row 3
     * gives 1+3=4.
     */
    public int cellIndex(int i, int j) {
        if (isJunction(i, j)) {
            return (i - 1) / 3 + ((j - 1) / 2) * 3;
        } else {
            return -1;
        }
    }

    /**
     * One movement step for every vehicle. Each cell takes steps 0..6: at step 0 the vehicle has
     * left its old cell, freeing it and applying any junction switch queued while it was inside,
     * and at step 4 it commits to the next cell. A blocked vehicle waits at step 3 and retries,
     * while two vehicles blocking each other both start to crash.
     */
    public void moveVehicles() {
        for (int i = 0; i < 17; i++) {

            if (!vehicleActive[0][i]) {
                continue;
            }
            byte vehicle[] = vehicles[i];
            // A crashing vehicle is frozen in its cell for three more steps and then removed.
            if (vehicle[14] > 0) {
                vehicle[14]++;
                if (vehicle[14] > 3) {
                    removeVehicle(i);
                } else {
                    vehicle[2] = vehicle[0];
                    vehicle[3] = vehicle[1];
                    vehicle[8] = 3;
                }
                continue;
            }
            if (vehicle[17] == 1) {
                vehicle[15]++;
                vehicle[15] %= 6;
            }
            int j;
            // On screen 11 every call advances the step. In the Bluetooth game a vehicle waiting
            // at step 3 moves on only at ticks divisible by 7.
            if ((screenId == 11) || (vehicle[8] != 3) || (tick % 7 == 0)) {
                vehicle[8] = (byte) ((vehicle[8] + 1) % 7);
            }
            if (vehicle[8] == 0) {
                occupancy[vehicle[6]][vehicle[1]][vehicle[0]] = 0;
                j = cellIndex(vehicle[0], vehicle[1]);
                if (j > -1) {
                    cellBusy[0][j] = false;
                    cellState[3][j] = 4;
                    if (cellBusy[1][j]) {
                        toggleCell(j);
                        cellBusy[1][j] = false;
                    }
                }
                // If the junction ahead was switched under the vehicle, its exit heading is looked
                // up again from the new setting.
                int l = cellIndex(vehicle[2], vehicle[3]);
                if (l > -1) {
                    cellState[3][l] = 4;
                    if (cellBusy[2][l]) {
                        vehicle[5] = (byte) signalOf(vehicle[2], vehicle[3], vehicle[4]);
                        cellBusy[2][l] = false;
                    }
                }
            }
            if (vehicle[8] != 4) {
                continue;
            }
            vehicle[17] = 0;
            if ((vehicle[6] == 2) && (vehicle[7] == 1)) {
                vehicleActive[1][i] = true;
            }
            // next is the cell beyond the entered cell along [5], and k is its exit heading. The
            // record shifts forward first, so a rollback below makes the current cell both ends
            // again.
            int next[] = stepCell(vehicle[2], vehicle[3], vehicle[5]);
            int k = signalOf(next[0], next[1], vehicle[5]);
            vehicle[6] = vehicle[7];
            vehicle[4] = vehicle[5];
            vehicle[0] = vehicle[2];
            vehicle[1] = vehicle[3];
            if (next[0] > -1) {
                if (k > -1) {
                    vehicle[2] = (byte) next[0];
                    vehicle[3] = (byte) next[1];
                    // turnMode sees the new cell in [2],[3] while [5] still holds the heading into
                    // it.
                    j = turnMode(i);
                    if (occupancy[j][next[1]][next[0]] == 0) {
                        if ((vehicle[4] != vehicle[5]) && (vehicle[15] == 0)) {
                            vehicle[16] = vehicle[5];
                        }
                        vehicle[17] = 1;
                        vehicle[13] = 0;
                        occupancy[j][next[1]][next[0]] = (byte) (i + 1);
                        vehicle[7] = (byte) j;
                        vehicle[5] = (byte) k;
                        if ((vehicle[7] == 1) && (cellGrid[2][vehicle[3]][vehicle[2]] > -1)) {
                            vehicleActive[1][i] = false;
                        }
                        int i1 = cellIndex(next[0], next[1]);
                        if (i1 > -1) {
                            cellBusy[0][i1] = true;
                            cellState[3][i1] = vehicle[4];
                        }
                    } else if (occupancy[j][next[1]][next[0]] - 1 != i) {
                        moveOk = false;
                        vehicle[13] = occupancy[j][next[1]][next[0]];
                        // Mutual block: each vehicle's [13] names the other, so both start
                        // crashing.
                        if (vehicles[occupancy[j][next[1]][next[0]] - 1][13] == i + 1) {
                            if (vehicle[14] == 0) {
                                vehicle[14] = 1;
                            }
                            if (vehicles[occupancy[j][next[1]][next[0]] - 1][14] == 0) {
                                vehicles[occupancy[j][next[1]][next[0]] - 1][14] = 1;
                            }
                        } else {
                            // Otherwise the vehicle stays in its current cell, claims it again and
                            // retries from step 3.
                            vehicle[2] = vehicle[0];
                            vehicle[3] = vehicle[1];
                            occupancy[vehicle[6]][vehicle[1]][vehicle[0]] = (byte) (i + 1);
                            vehicle[8] = 3;
                        }
                    }
                } else {
                    finishVehicle(i);
                }
            } else {
                finishVehicle(i);
            }
        }

        moveOk = true;
    }

    /**
     * Called when a vehicle has no onward route or would leave the board. At an exit it scores +2
     * if the exit accepts its colour, else -1, and is removed. At a spawn cell entered against
     * that spawn's heading it scores -2 and is removed. Anywhere else it waits at step 3 and tries
     * again. The running Bluetooth device sends non-zero per-colour results as 1041.
     */
    public void finishVehicle(int i) {
        byte scores[] = new byte[3];
        byte vehicle[] = vehicles[i];
        if (!spawnFlags[1][vehicle[1]][vehicle[0]]) {
            if (spawnFlags[0][vehicle[1]][vehicle[0]]) {
                if (cellInfo[vehicle[1]][vehicle[0]][5] != vehicle[4]) {
                    addGauge(-2);
                    scores[vehicle[9]] += -2;
                    removeVehicle(i);
                } else {
                    vehicle[8] = 3;
                }
            } else {
                vehicle[8] = 3;
            }
        } else {
            if (cellInfo[vehicle[1]][vehicle[0]][2 + vehicle[9]] == 1) {
                addGauge(2);
                scores[vehicle[9]] += 2;
            } else {
                addGauge(-1);
                scores[vehicle[9]] += -1;
            }
            removeVehicle(i);
        }
        if (((flags & 0x100000) != 0) && ((scores[0] != 0) || (scores[2] != 0) || (scores[1] != 0))) {
            byte packet[] = new byte[7];
            System.arraycopy(scores, 0, packet, 4, 3);
            session.sendPacket(64, session.localSlot, 1041, 3, packet);
        }
    }

    /**
     * flag draws the two bar frames, as renderFrame does into screenBuffer. flag1 clears and fills
     * the bars: time left at y=282, where a duration of 140 with 35 ticks used gives
     * 105*160/140=120 pixels, and the gauge at y=252, scaled so gaugeMax is 160.
     */
    public void drawHud(Graphics g, boolean flag, boolean flag1) {
        if (flag) {
            sprites[19].setPosition(52, 249);
            sprites[19].paint(g);
            sprites[19].setPosition(52, 279);
            sprites[19].paint(g);

        }
        if (flag1) {
            g.setColor(0x122932);
            g.fillRect(56, 282, 160, 9);
            g.fillRect(56, 252, 160, 9);
            timeLeftBar = ((durationTicks - tick) * 160) / durationTicks;
            if (timeLeftBar > 160) {
                timeLeftBar = 160;
            }
            int i = (gauge * 160) / gaugeMax;
            if (i > 160) {
                i = 160;
            }
            if (timeLeftBar > 0) {
                g.setColor(0xe80000);
                g.fillRect(56, 282, timeLeftBar, 9);
            }
            if (i > 0) {
                g.setColor(0x8e1a);
                g.fillRect(56, 252, i, 9);
            }
        }
    }

    /**
     * Adds to the round gauge, never going below 0; a win is checked in advanceTick.
     */
    public void addGauge(int amount) {
        gauge += amount;
        if (gauge < 0) {
            gauge = 0;
        }
    }

    /**
     * Neighbour of (k,l) in heading i1: 0 up, 1 right, 2 down, 3 left; other headings return the
     * cell itself. A step off the 9x7 board gives (-1,-1), which signalOf turns into -1.
     */
    public int[] stepCell(int k, int l, int i1) {
        switch (i1) {
            case 0:
                l--;
                break;

            case 1:
                k++;
                break;

            case 2:
                l++;
                break;

            case 3:
                k--;
                break;
        }
        if ((k >= 0) && (k < 9) && (l >= 0) && (l < 7)) {
            return new int[]{k, l};
        } else {
            return new int[]{-1, -1};
        }
    }


    /**
     * Turns junction i's setting into its overlay tile and route code at row 2*(i/3)+1, column
     * 3*(i%3)+1, so junction 5 is cell (7,3). Type 1: setting 0 gives tile 4, otherwise 5. Type 2:
     * the tile equals the setting. Type 3: base plus setting, with 4 wrapping to 0, so base 3 with
     * setting 1 gives 0.
     */
    public void refreshSignal(int i) {
        if (screenId == 41) {
            return;
        }
        int j = 2 * (i / 3) + 1;
        int k = 3 * (i % 3) + 1;
        switch (cellState[0][i]) {

            case 1:
                if (cellState[2][i] == 0) {
                    cellGrid[2][j][k] = 4;
                    cellTile[j][k] = -58;
                    break;
                }
                cellGrid[2][j][k] = 5;
                cellTile[j][k] = 108;
                break;

            case 2:
                cellGrid[2][j][k] = cellState[2][i];
                cellTile[j][k] = tileCodes[cellState[2][i] + 1];
                break;

            case 3:
                cellGrid[2][j][k] = cellState[1][i] + cellState[2][i];
                if (cellGrid[2][j][k] == 4) {
                    cellGrid[2][j][k] = 0;
                }
                cellTile[j][k] = tileCodes[cellGrid[2][j][k] + 1];
                break;

        }


        // Tiled-layer cells are 1-based, hence the +1.
        boardLayers[2].setCell(k, j, cellGrid[2][j][k] + 1);
    }

    /**
     * Whether an occupied junction can be switched under its vehicle at once. Never on the running
     * Bluetooth device; for type 2 when the setting, and for type 3 when the base direction,
     * equals the side the vehicle entered from; type 1 never.
     */
    public boolean cellReady(int i) {
        if ((flags & 0x100000) != 0) {
            return false;
        }
        boolean flag = false;
        switch (cellState[0][i]) {
            default:
                break;

            case 2:
                if (cellState[2][i] == mapDirection(cellState[3][i])) {
                    flag = true;
                }
                break;

            case 3:
                if (cellState[1][i] == mapDirection(cellState[3][i])) {
                    flag = true;
                }
                break;
        }
        return flag;
    }

    /**
     * Applies a junction key. In the Bluetooth game a locked junction answers only its owner. A
     * free junction switches now; an occupied one switches now if cellReady allows, and is marked
     * so its vehicle's exit is looked up again. Otherwise the switch waits until the vehicle
     * leaves.
     */
    public void activateCell(int i) {
        if ((screenId == 39) && (cellState[5][i] > 0) && (cellState[4][i] != playerPhase)) {
            return;
        }
        if (!cellBusy[0][i]) {

            toggleCell(i);
        } else if (cellReady(i)) {
            toggleCell(i);
            cellBusy[2][i] = true;
        } else {
            cellBusy[1][i] = true;
        }
    }

    /**
     * Advances the setting: types 1 and 3 flip between 0 and 1, and type 2 cycles 0..3. The
     * running Bluetooth device then sends index, setting and owner as 1032.
     */
    public void toggleCell(int i) {
        if (cellState[0][i] > 0) {

            switch (cellState[0][i]) {
                default:
                    break;

                case 1:
                    if (cellState[2][i] == 0) {
                        cellState[2][i] = 1;
                    } else {
                        cellState[2][i] = 0;
                    }
                    break;

                case 2:
                    cellState[2][i]++;
                    if (cellState[2][i] == 4) {
                        cellState[2][i] = 0;
                    }
                    break;

                case 3:
                    if (cellState[2][i] == 0) {
                        cellState[2][i] = 1;
                    } else {
                        cellState[2][i] = 0;
                    }
                    break;
            }
            refreshSignal(i);
            if ((flags & 0x100000) != 0) {
                byte abyte0[] = new byte[7];
                abyte0[4] = (byte) i;
                abyte0[5] = cellState[2][i];
                abyte0[6] = playerPhase;
                session.sendPacket(64, session.localSlot, 1032, 3, abyte0);
            }
        }
    }


    /**
     * Keys for the game screens. In the Bluetooth game, number keys are sent as 1031 rather than
     * switching locally, so every device follows one simulation. On screen 11, keys 1..9 queue
     * junctions 0..8, numbered row by row from the top left like the labels from drawSubState. Key
     * code -7 leaves for screen 12, 0 pauses, and in most other states any key moves on.
     */
    public void onKey(int key) {
        if (screenId == 39) {
            if (subState == 18) {
                int num = -1;
                switch (key) {
                    case Canvas.KEY_NUM8:
                        num = 8;
                        break;

                    case Canvas.KEY_NUM9:
                        num = 9;
                        break;

                    case Canvas.KEY_NUM2:
                        num = 2;
                        break;

                    case Canvas.KEY_NUM3:
                        num = 3;
                        break;

                    case Canvas.KEY_NUM7:
                        num = 7;
                        break;

                    case Canvas.KEY_NUM4:
                        num = 4;
                        break;

                    case Canvas.KEY_NUM5:
                        num = 5;
                        break;

                    case Canvas.KEY_NUM6:
                        num = 6;
                        break;

                    case Canvas.KEY_NUM1:
                        num = 1;
                        break;

                    case -7:
                        changeScreen(28);
                        break;

                    case -6:
                        handleCommand(230, false);
                        break;
                }
                if (num != -1) {
                    byte abyte0[] = new byte[5];
                    abyte0[4] = (byte) num;
                    session.sendPacket(0, session.localSlot, 1031, 1, abyte0);
                }
            } else if (subState == 35) {
                changeScreen(27);
            }
            return;
        }
        if (screenId == 11) {
            switch (subState) {
                default:
                    break;

                case 19:
                    setSubState(33);
                    break;

                case 18:
                    switch (key) {
                        default:
                            break;

                        case -7:
                            try {
                                gameCanvas.visible = false;
                            } catch (Exception exception) {

                            }
                            if ((options[1]) || (options[0])) {
                                audio.stop(12);
                            }
                            changeScreen(12);
                            return;

                        case Canvas.KEY_NUM0:
                            if ((options[1]) || (options[0])) {
                                audio.stop(12);
                            }
                            subState = 25;
                            break;

                        case Canvas.KEY_NUM1:
                            pendingKey = 1;
                            break;

                        case Canvas.KEY_NUM2:
                            pendingKey = 2;
                            break;

                        case Canvas.KEY_NUM3:
                            pendingKey = 3;
                            break;

                        case Canvas.KEY_NUM4:
                            pendingKey = 4;
                            break;

                        case Canvas.KEY_NUM5:
                            pendingKey = 5;
                            break;

                        case Canvas.KEY_NUM6:
                            pendingKey = 6;
                            break;

                        case Canvas.KEY_NUM7:
                            pendingKey = 7;
                            break;

                        case Canvas.KEY_NUM8:
                            pendingKey = 8;
                            break;

                        case Canvas.KEY_NUM9:
                            pendingKey = 9;
                            break;
                    }
                    break;

                case 22:
                    changeScreen(17);
                    break;

                case 23:
                    changeScreen(4);
                    break;

                case 25:
                    switch (key) {
                        default:
                            break;

                        case -7:
                            try {
                                gameCanvas.visible = false;
                            } catch (Exception exception) {

                            }
                            if ((options[1]) || (options[0])) {
                                audio.stop(12);
                            }
                            changeScreen(12);
                            return;
                    }
                    setSubState(18);
                    break;

                case 26:
                case 36:
                    switch (key) {
                        default:
                            break;

                        case -7:
                            if (!drawing) {
                                if (gameCanvas != null) {
                                    gameCanvas.visible = false;
                                }
                                if ((options[1]) || (options[0])) {
                                    audio.stop(12);
                                }
                                changeScreen(12);
                                return;
                            }
                            break;
                    }
                    // Any key during the countdown jumps straight to go, as long as it is still
                    // before tick 30.
                    if (stateCounter < 30) {
                        stateCounter = 48;
                        signalPhase = 3;
                        if (options[0]) {
                            audio.play(2);
                        }
                    }
                    break;

                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                    switch (key) {
                        default:
                            break;

                        case -7:
                            try {
                                gameCanvas.visible = false;
                            } catch (Exception exception1) {

                            }
                            if ((options[1]) || (options[0])) {
                                audio.stop(12);
                            }
                            changeScreen(12);
                            return;
                    }
                    setSubState(33);
                    break;

                case 33:
                    // Keys are ignored during the first 15 ticks of the score tally.
                    if (stateCounter < 15) {
                        break;
                    }
                    switch (key) {
                        default:
                            break;

                        case -7:
                            try {
                                gameCanvas.visible = false;
                            } catch (Exception exception2) {

                            }
                            if ((options[1]) || (options[0])) {
                                audio.stop(12);
                            }
                            changeScreen(12);
                            return;
                    }
                    if (level <= 44) {
                        setSubState(17);
                    } else {
                        setSubState(24);
                    }
                    break;
            }
        }

    }

    public void onKeyRelease(int key) {

    }

    /**
     * Per-step speed on a tile code: curves 0..3 give 2, 1 or 0 by step, negated for one
     * direction; straights give 0; no tile gives 100. drawVehicles only tests it for 100, to skip
     * cells without a tile.
     */
    private int speedOf(int tileCode, int step, int direction) {
        int speed = 100;
        if (tileCode > -1) {
            int sign = 1;
            switch (tileCode) {
                case 0:
                    if (direction == 3) {
                        sign = -1;
                    }
                    break;

                case 1:
                    if (direction == 0) {
                        sign = -1;
                    }
                    break;

                case 2:
                    if (direction == 1) {
                        sign = -1;
                    }
                    break;

                case 3:
                    if (direction == 2) {
                        sign = -1;
                    }
                    break;

                default:
                    break;
            }
            if (tileCode < 4) {
                switch (step) {
                    case 0:
                    case 1:
                        speed = 2 * sign;
                        break;

                    case 2:
                    case 3:
                    case 4:
                        speed = sign;
                        break;

                    case 5:
                    case 6:
                        speed = 0;
                        break;

                    default:
                        break;
                }
            } else {
                speed = 0;
            }
        }
        return speed;
    }

    /**
     * Pixel offset of a vehicle from its cell's centre at step 0..6. Curves 0..3 read dirOffset
     * forwards on one axis and backwards on the other, mirroring the step for one direction: code
     * 0 at step 2 gives (-5,-1), and with heading 3 it gives (-1,-5). Straight 4 runs vertically
     * and 5 horizontally from -11 to 11. Other codes keep 100 on both axes as a no-tile marker.
     */
    private int[] vehicleOffset(int tileCode, int step, int direction) {
        int offset[] = new int[2];
        offset[0] = 100;
        offset[1] = 100;
        if (tileCode > -1) {
            switch (tileCode) {
                case 0:
                    if (direction == 3) {
                        step = 6 - step;
                    }
                    offset[0] = -dirOffset[6 - step];
                    offset[1] = -dirOffset[step];
                    break;

                case 1:
                    if (direction == 1) {
                        step = 6 - step;
                    }
                    offset[0] = dirOffset[6 - step];
                    offset[1] = -dirOffset[step];
                    break;

                case 2:
                    if (direction == 1) {
                        step = 6 - step;
                    }
                    offset[0] = dirOffset[6 - step];
                    offset[1] = dirOffset[step];
                    break;

                case 3:
                    if (direction == 3) {
                        step = 6 - step;
                    }
                    offset[0] = -dirOffset[6 - step];
                    offset[1] = dirOffset[step];
                    break;

                case 4:
                    if (direction == 0) {
                        step = 6 - step;
                    }
                    offset[0] = 0;
                    switch (step) {
                        case 0:
                            offset[1] = -11;
                            break;

                        case 1:
                            offset[1] = -8;
                            break;

                        case 2:
                            offset[1] = -4;
                            break;

                        case 3:
                            offset[1] = 0;
                            break;

                        case 4:
                            offset[1] = 4;
                            break;

                        case 5:
                            offset[1] = 8;
                            break;

                        case 6:
                            offset[1] = 11;
                            break;

                        default:
                            break;
                    }
                    break;

                case 5:
                    if (direction == 3) {
                        step = 6 - step;
                    }
                    switch (step) {
                        case 0:
                            offset[0] = -11;
                            break;

                        case 1:
                            offset[0] = -8;
                            break;

                        case 2:
                            offset[0] = -4;
                            break;

                        case 3:
                            offset[0] = 0;
                            break;

                        case 4:
                            offset[0] = 4;
                            break;

                        case 5:
                            offset[0] = 8;
                            break;

                        case 6:
                            offset[0] = 11;
                            break;

                        default:
                            break;
                    }
                    offset[1] = 0;
                    break;

                default:
                    break;
            }
        }
        return offset;
    }


    /**
     * Occupancy layer for vehicle i in the cell it is entering: 2 when it runs along that cell's
     * overlay straight (4 with heading 0 or 2, 5 with 1 or 3) or the cell is a junction; 0 when
     * the road layer there is -2; otherwise 1.
     */
    private int turnMode(int i) {
        int j = 1;
        if ((cellGrid[2][vehicles[i][3]][vehicles[i][2]] == 4) && ((vehicles[i][5] == 0) || (vehicles[i][5] == 2))) {
            j = 2;
        }
        if ((j == 1) && (cellGrid[2][vehicles[i][3]][vehicles[i][2]] == 5) && ((vehicles[i][5] == 3) || (vehicles[i][5] == 1))) {
            j = 2;
        }
        if ((j == 1) && (isJunction(vehicles[i][2], vehicles[i][3]))) {
            j = 2;
        }
        if ((j == 1) && (cellGrid[1][vehicles[i][3]][vehicles[i][2]] == -2)) {
            j = 0;
        }
        return j;
    }

    /**
     * Paints the single-player subState into canvasGraphics, usually the cached screenBuffer plus
     * the moving parts. Junction labels (texts 98..106) go at x 38, 113, 188 and y 76, 126, 176,
     * with a one-pixel dark shadow, and only for junctions that exist.
     */
    private void drawSubState() {
        try {
            if (canvasGraphics == null) {
                return;
            }
            String s1;
            String s3;
            canvasGraphics.setClip(0, 0, 240, 320);
            switch (subState) {
                default:
                    break;

                case 17:
                    String waitText = getText(67);
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 0, 240, 320);
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.drawString(waitText, 120 - Font.getDefaultFont().stringWidth(waitText) / 2, 160 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    break;

                case 25:
                    canvasGraphics.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawHud(canvasGraphics, false, true);
                    drawBoard();
                    canvasGraphics.setClip(0, 0, 240, 320);
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    if (cellState[0][0] > 0) {
                        canvasGraphics.setColor(0);
                        s1 = getText(98);
                        canvasGraphics.drawString(s1, 38 + 1, 76 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s1, 38, 76, 0);
                    }
                    if (cellState[0][1] > 0) {
                        canvasGraphics.setColor(0);
                        s1 = getText(99);
                        canvasGraphics.drawString(s1, 113 + 1, 76 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s1, 113, 76, 0);
                    }
                    if (cellState[0][2] > 0) {
                        canvasGraphics.setColor(0);
                        s1 = getText(100);
                        canvasGraphics.drawString(s1, 188 + 1, 76 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s1, 188, 76, 0);
                    }
                    if (cellState[0][3] > 0) {
                        canvasGraphics.setColor(0);
                        s1 = getText(101);
                        canvasGraphics.drawString(s1, 38 + 1, 126 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s1, 38, 126, 0);
                    }
                    if (cellState[0][4] > 0) {
                        canvasGraphics.setColor(0);
                        s1 = getText(102);
                        canvasGraphics.drawString(s1, 113 + 1, 126 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s1, 113, 126, 0);
                    }
                    if (cellState[0][5] > 0) {
                        canvasGraphics.setColor(0);
                        s1 = getText(103);
                        canvasGraphics.drawString(s1, 188 + 1, 126 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s1, 188, 126, 0);
                    }
                    if (cellState[0][6] > 0) {
                        canvasGraphics.setColor(0);
                        s1 = getText(104);
                        canvasGraphics.drawString(s1, 38 + 1, 176 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s1, 38, 176, 0);
                    }
                    if (cellState[0][7] > 0) {
                        canvasGraphics.setColor(0);
                        s1 = getText(105);
                        canvasGraphics.drawString(s1, 113 + 1, 176 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s1, 113, 176, 0);
                    }
                    if (cellState[0][8] > 0) {
                        canvasGraphics.setColor(0);
                        s1 = getText(106);
                        canvasGraphics.drawString(s1, 188 + 1, 176 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s1, 188, 176, 0);
                    }
                    canvasGraphics.setFont(Font.getDefaultFont());
                    break;

                case 26:
                    canvasGraphics.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    sprites[7].setPosition(146, 297);
                    sprites[7].paint(canvasGraphics);
                    switch (signalPhase) {
                        case 1:
                            sprites[8].setPosition(146, 297);
                            sprites[8].paint(canvasGraphics);
                            break;

                        case 2:
                            sprites[8].setPosition(146, 297);
                            sprites[8].paint(canvasGraphics);
                            sprites[8].setPosition(169, 297);
                            sprites[8].paint(canvasGraphics);
                            break;

                        case 3:
                            sprites[9].setPosition(192, 297);
                            sprites[9].paint(canvasGraphics);
                            break;
                    }
                    drawBoard();
                    canvasGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    if (cellState[0][0] > 0) {
                        canvasGraphics.setColor(0);
                        s3 = getText(98);
                        canvasGraphics.drawString(s3, 38 + 1, 76 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s3, 38, 76, 0);
                    }
                    if (cellState[0][1] > 0) {
                        canvasGraphics.setColor(0);
                        s3 = getText(99);
                        canvasGraphics.drawString(s3, 113 + 1, 76 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s3, 113, 76, 0);
                    }
                    if (cellState[0][2] > 0) {
                        canvasGraphics.setColor(0);
                        s3 = getText(100);
                        canvasGraphics.drawString(s3, 188 + 1, 76 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s3, 188, 76, 0);
                    }
                    if (cellState[0][3] > 0) {
                        canvasGraphics.setColor(0);
                        s3 = getText(101);
                        canvasGraphics.drawString(s3, 38 + 1, 126 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s3, 38, 126, 0);
                    }
                    if (cellState[0][4] > 0) {
                        canvasGraphics.setColor(0);
                        s3 = getText(102);
                        canvasGraphics.drawString(s3, 113 + 1, 126 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s3, 113, 126, 0);
                    }
                    if (cellState[0][5] > 0) {
                        canvasGraphics.setColor(0);
                        s3 = getText(103);
                        canvasGraphics.drawString(s3, 188 + 1, 126 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s3, 188, 126, 0);
                    }
                    if (cellState[0][6] > 0) {
                        canvasGraphics.setColor(0);
                        s3 = getText(104);
                        canvasGraphics.drawString(s3, 38 + 1, 176 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s3, 38, 176, 0);
                    }
                    if (cellState[0][7] > 0) {
                        canvasGraphics.setColor(0);
                        s3 = getText(105);
                        canvasGraphics.drawString(s3, 113 + 1, 176 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s3, 113, 176, 0);
                    }
                    if (cellState[0][8] > 0) {
                        canvasGraphics.setColor(0);
                        s3 = getText(106);
                        canvasGraphics.drawString(s3, 188 + 1, 176 + 1, 0);
                        canvasGraphics.setColor(0xffffc8);
                        canvasGraphics.drawString(s3, 188, 176, 0);
                    }
                    canvasGraphics.setFont(Font.getDefaultFont());
                    break;

                case 18:
                    // Skips the frame while renderFrame is rebuilding screenBuffer.
                    if (!drawing) {
                        canvasGraphics.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawHud(canvasGraphics, false, true);
                        drawBoard();
                        canvasGraphics.setClip(0, 0, 240, 320);
                        canvasGraphics.setColor(0xffffff);
                    }
                    break;

                case 33:
                case 32:
                case 31:
                case 30:
                case 29:
                case 28:
                case 27:
                    if (drawing) {
                        String loadingText = getText(67);
                        canvasGraphics.setColor(0);
                        canvasGraphics.fillRect(0, 0, 240, 320);
                        canvasGraphics.setColor(0xffffff);
                        canvasGraphics.drawString(loadingText, 120 - Font.getDefaultFont().stringWidth(loadingText) / 2, 160 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    canvasGraphics.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawHud(canvasGraphics, false, true);
                    canvasGraphics.setColor(0x122932);
                    // Score box in the middle of the board showing the running total.
                    canvasGraphics.fillRect(89, 114, 60, 46);
                    canvasGraphics.setColor(0xff0022);
                    canvasGraphics.drawRect(89, 114, 60, 46);
                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    canvasGraphics.setFont(font);
                    String scoreText = "" + totalScore;
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.drawString(scoreText, 119 - font.stringWidth(scoreText) / 2, 137 - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    break;

                case 23:
                case 24:
                    canvasGraphics.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    canvasGraphics.setColor(0x122932);
                    canvasGraphics.fillRect(56, 282, 160, 9);
                    canvasGraphics.setColor(0x122932);
                    canvasGraphics.fillRect(56, 252, 160, 9);
                    sprites[14].setPosition(99, 117);
                    sprites[14].paint(canvasGraphics);
                    break;

                case 20:
                case 19:
                    canvasGraphics.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    sprites[12].setPosition(99, 117);
                    sprites[12].paint(canvasGraphics);
                    break;

                case 22:
                case 21:
                    sprites[13].setPosition(99, 117);
                    sprites[13].paint(canvasGraphics);
                    break;

            }
        } catch (Exception exception) {
            // ignore
        }
    }

    /**
     * Paints the changing parts over the cached screenBuffer. In the Bluetooth game it first draws
     * one marker per junction, framed by owner colour. Then come overlay layer 2, vehicles on
     * layer 1, overlay tiles redrawn over the cells vehicles occupy, vehicles on layer 2, and the
     * exit markers, so layer-2 vehicles end up above the overlays and layer-1 vehicles below them.
     */
    public void drawBoard() {
        try {
            if (screenId == 39) {
                Sprite sprite = sprites[22];
                for (int k = 0; k < 9; k++) {
                    if (cellState[0][k] > 0) {
                        if (cellState[4][k] == -1) {
                            sprite.setFrame(0);
                        } else {
                            // Frame 0 marks an unowned junction; an owner shows frame colour+1.
                            sprite.setFrame(session.peerIds[cellState[4][k]][2] + 1);
                        }
                        sprite.setPosition((3 * (k % 3) + 1) * 25 + 7, (2 * (k / 3) + 1) * 25 + 50);
                        sprite.paint(canvasGraphics);
                    }
                }
            }
            boardLayers[2].paint(canvasGraphics);
            drawVehicles(1);
            for (int i1 = 0; i1 < 17; i1++) {
                byte vehicle[] = vehicles[i1];
                if (vehicleActive[0][i1]) {
                    for (int k1 = 0; k1 < 2; k1++) {
                        // Skips cells on layer 2 and cells with no overlay. Overlays 4 and 5 use
                        // frames 11 and 12 of sprite 3.
                        if ((vehicle[6 + k1] == 2) || (cellGrid[2][vehicle[1 + k1 * 2]][vehicle[0 + k1 * 2]] <= -1)) {
                            continue;
                        }
                        int i = cellGrid[2][vehicle[1 + k1 * 2]][vehicle[0 + k1 * 2]];
                        if ((i == 4) || (i == 5)) {
                            i += 7;
                        }
                        sprites[3].setFrame(i);
                        sprites[3].setPosition(7 + vehicle[0 + k1 * 2] * 25, 50 + vehicle[1 + k1 * 2] * 25);
                        sprites[3].paint(canvasGraphics);
                    }

                    if (((vehicle[6] != 0) || (vehicle[7] <= 0)) && ((vehicle[7] != 0) || (vehicle[6] <= 0))) {
                        continue;
                    }
                    for (int l1 = 0; l1 < 2; l1++) {
                        if (vehicle[6 + l1] == 0) {
                            for (int j1 = 0; j1 < 3; j1++) {
                                int l = cellGrid[j1][vehicle[1 + l1 * 2]][vehicle[0 + l1 * 2]];
                                if (l > -1) {
                                    sprites[j1 != 0 ? 3 : 2].setFrame(l);
                                    sprites[j1 != 0 ? 3 : 2].setPosition(7 + vehicle[0 + l1 * 2] * 25, 50 + vehicle[1 + l1 * 2] * 25);
                                    sprites[j1 != 0 ? 3 : 2].paint(canvasGraphics);
                                }
                            }

                        }
                    }

                }
            }
            drawVehicles(2);
            canvasGraphics.setClip(0, 0, 240, 320);
            drawQueueMarkers(canvasGraphics);
        } catch (Exception exception) {

        }
    }

    /**
     * Draws the vehicles whose current layer is paintElement. Steps 0..3 are drawn in the entered
     * cell and 4..6 in the cell being left, because the record shifts at step 4. Vehicles moving
     * between layer 0 and another layer are hidden at one end of the move, and cells with no tile
     * are skipped. Crash sprites are drawn over crashing vehicles.
     */
    public void drawVehicles(int paintElement) {
        try {
            Sprite carSprites[] = new Sprite[3];
            carSprites[0] = sprites[4];
            carSprites[1] = sprites[5];
            carSprites[2] = sprites[6];
            for (int vi = 0; vi < 17; vi++) {

                if (!vehicleActive[0][vi]) {
                    continue;
                }
                byte carState[] = vehicles[vi];
                int lane = 0;
                if (carState[8] < 4) {
                    lane = 1;
                }
                if (carState[6 + lane] != paintElement) {
                    continue;
                }
                int tileCode = cellGrid[carState[6 + lane]][carState[1 + lane * 2]][carState[0 + lane * 2]];
                int offset[] = vehicleOffset(tileCode, carState[8], carState[4 + lane]);
                if ((offset[0] == 100) || (speedOf(tileCode, carState[8], carState[4 + lane]) == 100)) {
                    continue;
                }
                Sprite vehicleSprite = carSprites[carState[9]];
                byte currentDir = carState[6];
                byte targetDir = carState[7];
                int direction = 0;
                if ((currentDir != 0) && (targetDir == 0)) {
                    direction = 1;
                } else if ((currentDir == 0) && (targetDir != 0)) {
                    direction = 2;
                }
                if (direction == 1 && carState[8] >= 6) {
                    continue;
                }
                if (direction == 2 && carState[8] < 1) {
                    continue;
                }
                vehicleSprite.setFrame(frameSequence[carState[4 + lane]][carState[15] / 2]);
                vehicleSprite.setPosition(carState[0 + lane * 2] * 25 + 7 + offset[0] + 5,
                        carState[1 + lane * 2] * 25 + 50 + offset[1] + 5);
                vehicleSprite.paint(canvasGraphics);

                if (carState[14] > 0) {
                    sprites[15].setFrame(carState[14] - 1);
                    sprites[15].setPosition(carState[0 + lane * 2] * 25 + 7 + offset[0],
                            carState[1 + lane * 2] * 25 + 50 + offset[1]);
                    sprites[15].paint(canvasGraphics);
                }

            }
        } catch (Exception exception) {

        }
    }

    /**
     * Right-aligns totalScore ending at x=220 with 7-pixel digits. Frame d-1 shows digit d and
     * frame 9 shows 0, so 305 draws frames 4, 9, 2 from right to left. The level is shown as the
     * two digits of level+1 at x=20.
     */
    public void drawScore(Graphics g) {
        int j = totalScore;
        int k = 220;
        if (screenId == 39) {
            return;
        }
        Sprite digitSprite = sprites[18];
        do {
            k -= 7;
            int digit = j % 10 == 0 ? 9 : j % 10 - 1;
            j /= 10;
            digitSprite.setPosition(k, 20);
            digitSprite.setFrame(digit);
            digitSprite.paint(g);
        } while (j > 0);
        int tens = (level + 1) / 10 == 0 ? 9 : (level + 1) / 10 - 1;
        int ones = (level + 1) % 10 == 0 ? 9 : (level + 1) % 10 - 1;
        digitSprite.setPosition(20, 20);
        digitSprite.setFrame(tens);
        digitSprite.paint(g);
        digitSprite.setPosition(20 + 7, 20);
        digitSprite.setFrame(ones);
        digitSprite.paint(g);
    }

    /**
     * Draws whatever screenId needs: splash images for screens 1..3, the game screens through
     * drawStateScreen or drawSubState after pointing canvasGraphics at g, and the wait text for
     * loading screens.
     */
    public synchronized void paintScreen(Graphics g) {
        try {
            String s3;
            g.setClip(0, 0, 240, 320);
            switch (screenId) {
                case 2:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 320);
                    sprites[0].paint(g);
                    g.setColor(0);
                    g.fillTriangle(215, 310, 220, 315, 225, 310);
                    break;

                case 1:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 320);
                    sprites[23].paint(g);
                    g.setColor(0);
                    g.fillTriangle(215, 310, 220, 315, 225, 310);
                    break;

                case 3:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    sprites[1].paint(g);
                    g.setColor(0xffffff);
                    g.fillTriangle(215, 310, 220, 315, 225, 310);
                    break;

                case 39:
                    canvasGraphics = g;
                    drawStateScreen(g);
                    break;

                case 11:
                    canvasGraphics = g;
                    drawSubState();
                    break;

                case 13:
                case 25:
                case 38:
                case 22:
                case 20:
                    s3 = getText(67);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(0xffffff);
                    g.drawString(s3, 120 - Font.getDefaultFont().stringWidth(s3) / 2, 160 - Font.getDefaultFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    break;

                default:
                    break;

            }
        } catch (Exception exception) {
            // ignore
        }
    }

    /**
     * Static accessors that let other classes read and set private state of this MIDlet.
     */
    static int getPendingScreen(Traffic traffic) {
        return traffic.pendingScreen;
    }

    static byte[] loadBytes(Traffic traffic, int index) {
        return traffic.loadBytes(index);
    }

    /**
     * Returns its argument, so a caller can set and use the value in one expression.
     */
    static boolean setLoading(Traffic traffic, boolean loading) {
        traffic.loading = loading;
        return loading;
    }

    static int setPendingScreen(Traffic traffic, int pendingScreen) {
        traffic.pendingScreen = pendingScreen;
        return pendingScreen;
    }
}

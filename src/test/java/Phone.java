import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone of a test: starts the MIDlet from target/traffic.jad in MicroEmulator's headless phone
 * and drives it as a player does, list selections and commands through its CommandListener and
 * keys through its canvas. One phone a JVM.
 */
class Phone {

    static final int RIGHT_SOFT_KEY = -7;

    final Traffic traffic;

    /** What the phone showed when the player last acted. */
    private Displayable last;

    static {
        // record stores in files of a folder of this JVM's own, so that they outlive a start
        try {
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    Phone() {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", "target/traffic.jad", "Traffic"});
        waitUntil("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof Traffic);
        traffic = (Traffic) MIDletBridge.getCurrentMIDlet();
    }

    /** A phone started and past its splash screens, at the main menu. */
    static Phone atMenu() {
        Phone phone = new Phone();
        phone.waitScreen(1, TrafficCanvas.class);
        phone.digit(5);
        phone.waitScreen(4, List.class);
        return phone;
    }

    /** A phone playing level 1 of a new game. */
    static Phone playing() {
        Phone phone = atMenu();
        phone.select("Play");
        phone.waitScreen(11, TrafficCanvas.class);
        waitUntil("play", () -> phone.traffic.subState == 18);
        return phone;
    }

    /**
     * A phone in a JVM of its own, driven by another through its standard input: one command a
     * line (select, command, host, join, key, wait SCREEN KIND, items, get FIELD.FIELD..., cars, scores),
     * answered by a line that starts with "=> " ("=> !" for a failure).
     */
    public static void main(String[] args) throws Exception {
        Phone phone = atMenu();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.split(" ", 2);
            String arg = words.length > 1 ? words[1] : "";
            String answer = "";
            try {
                switch (words[0]) {
                    case "select": phone.select(arg); break;
                    case "command": phone.command(arg); break;
                    case "host":
                        String[] game = arg.split("\\|");
                        phone.host(game[0], game[1], game[2], game[3]);
                        break;
                    case "join":
                        String[] player = arg.split("\\|");
                        phone.join(player[0], player.length == 1 ? "" : player[1].equals("null") ? null : player[1]);
                        break;
                    case "key": phone.key(Integer.parseInt(arg)); break;
                    case "wait":
                        String[] screen = arg.split(" ");
                        phone.waitScreen(Integer.parseInt(screen[0]), Class.forName(screen[1]));
                        break;
                    case "items": answer = String.join("|", phone.items()); break;
                    case "get": answer = phone.get(arg); break;
                    case "cars": answer = phone.cars(); break;
                    case "scores": answer = phone.scores(); break;
                    default: throw new IllegalArgumentException(line);
                }
                System.out.println("=> " + answer);
            } catch (Throwable e) {
                System.out.println("=> !" + e);
            }
        }
        System.exit(0);
    }

    /** A field of an object of the game, whatever its access. */
    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The value of a field of the game, or of a field or element of that field and so on, as text. */
    String get(String path) {
        Object value = traffic;
        for (String name : path.split("\\.")) {
            if (value.getClass().isArray()) {
                value = java.lang.reflect.Array.get(value, Integer.parseInt(name));
                continue;
            }
            value = field(value, name);
        }
        return java.util.Arrays.deepToString(new Object[] {value}).replaceAll("^\\[|\\]$", "");
    }

    static void waitUntil(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Displayable current() {
        return Display.getDisplay(traffic).getCurrent();
    }

    /** Waits until the game is on the screen and the phone shows a new displayable of the given kind. */
    Displayable waitScreen(int screen, Class<?> kind) {
        try {
            // and until the game takes commands from it
            waitUntil("screen " + screen, () -> traffic.screenId == screen && kind.isInstance(current()) && current() != last && takingCommands());
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", not screen " + traffic.screenId + " with " + current()
                    + (current() instanceof javax.microedition.lcdui.Alert ? ": " + ((javax.microedition.lcdui.Alert) current()).getString() : ""));
        }
        return current();
    }

    /** What the game paints on the phone's screen. */
    Image screen() {
        Image image = Image.createImage(240, 320);
        traffic.paintScreen(image.getGraphics());
        return image;
    }

    String[] items() {
        List list = (List) current();
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** The text that a form shows: its strings, and the labels and contents of its fields. */
    String text() {
        Displayable d = current();
        StringBuilder text = new StringBuilder(d.getTitle() == null ? "" : d.getTitle());
        Form form = (Form) d;
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text.append('\n').append(((StringItem) form.get(i)).getText());
            } else {
                text.append('\n').append(form.get(i).getLabel()).append(((TextField) form.get(i)).getString());
            }
        }
        return text.toString();
    }

    /** Whether the game takes commands from the screen shown, as it does a moment after showing it. */
    private boolean takingCommands() {
        return current() instanceof javax.microedition.lcdui.Alert || field(traffic, "currentDisplay") == current();
    }

    /** The screen shown, once the game takes commands from it, as a player waits for it. */
    private Displayable taking() {
        waitUntil("the game to take commands", this::takingCommands);
        return current();
    }

    void select(String item) {
        List list = (List) taking();
        last = list;
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no item " + item + " on screen " + traffic.screenId);
    }

    void command(String label) {
        Displayable d = taking();
        last = d;
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on screen " + traffic.screenId);
    }

    boolean hasCommand(String label) {
        for (Object c : commands(current())) {
            if (((Command) c).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** Hosts a game as a player does: name, 2 or 3 players, a level of the list, a colour. */
    void host(String name, String players, String level, String colour) {
        select("Multiplayer");
        waitScreen(18, List.class);
        select("Host game");
        waitScreen(19, Form.class);
        type(name);
        command("OK");
        waitScreen(41, List.class);
        if (players.equals("3")) {
            command("Back");
            waitScreen(40, List.class);
            select(players);
            waitScreen(41, List.class);
        }
        select(level);
        waitScreen(44, List.class);
        select(colour);
        waitScreen(27, List.class);
    }

    /**
     * Joins the first game found: chooses the colour given, takes the one left where it is null,
     * or stays at the list of colours where it is empty.
     */
    void join(String name, String colour) {
        select("Multiplayer");
        waitScreen(18, List.class);
        select("Join game");
        waitScreen(21, Form.class);
        type(name);
        command("OK");
        waitScreen(24, List.class);
        waitUntil("the search to end", () -> traffic.flags == 65539);
        select(items()[0]);
        if (colour != null) {
            waitScreen(43, List.class);
            if (colour.isEmpty()) {
                return;
            }
            select(colour);
        }
        waitScreen(27, List.class);
    }

    /** Takes every car off the board. */
    static void clearCars(Traffic traffic) {
        synchronized (traffic) {
            for (int i = 0; i < 17; i++) {
                if (traffic.vehicleActive[0][i]) {
                    traffic.removeVehicle(i);
                }
            }
        }
    }

    /**
     * Puts a car of a colour in the first free place, in a cell, heading in a direction and about
     * to move on; the game's own tick moves it from there. Returns its number.
     */
    static int car(Traffic traffic, int colour, int x, int y, int direction) {
        synchronized (traffic) {
            int i = 0;
            while (traffic.vehicleActive[0][i]) {
                i++;
            }
            byte[] car = traffic.vehicles[i];
            car[0] = car[2] = (byte) x;
            car[1] = car[3] = (byte) y;
            car[4] = car[5] = (byte) direction;
            car[6] = car[7] = 1;
            car[8] = 3;
            car[9] = (byte) colour;
            car[13] = car[14] = car[17] = 0;
            traffic.occupancy[1][y][x] = (byte) (i + 1);
            traffic.vehicleActive[0][i] = true;
            return i;
        }
    }

    /** Each player's colour and score. */
    String scores() {
        StringBuilder scores = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (traffic.session.peerNames[i] != null) {
                scores.append(traffic.session.peerIds[i][2]).append(':').append(traffic.session.peerIds[i][3]).append(' ');
            }
        }
        return scores.toString();
    }

    /** The cars on the board: number, cell and colour of each. */
    String cars() {
        StringBuilder cars = new StringBuilder();
        for (int i = 0; i < 17; i++) {
            byte[] car = traffic.vehicles[i];
            if (traffic.vehicleActive[0][i]) {
                cars.append(i).append(':').append(car[2]).append(',').append(car[3]).append(',').append(car[9]).append(' ');
            }
        }
        return cars.toString();
    }

    /** Dismisses an alert, as its soft key does. */
    void dismiss() {
        last = current();
        display().commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, last);
    }

    void type(String text) {
        ((TextField) ((Form) current()).get(0)).setString(text);
    }

    void key(int code) {
        last = current();
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** Key 1 to 9 for junction 1 to 9, 0 for 0. */
    void digit(int digit) {
        key('0' + digit);
    }

    /** A record as the game keeps it: a little-endian int in record 1 of ByteStorageN; 0 where there is none, -1 while it is written. */
    static int record(int store) {
        try {
            RecordStore rs = RecordStore.openRecordStore("ByteStorage" + store, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
        } catch (RecordStoreNotFoundException e) {
            return 0;
        } catch (Exception e) {
            // MicroEmulator's stores fail a reader while the game writes them: -1, read again
            return -1;
        }
    }

    /** Writes a record as a game played before would have left it. */
    static void saveRecord(int store, int value) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ByteStorage" + store, true);
        byte[] data = {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, 4);
        } else {
            rs.setRecord(1, data, 0, 4);
        }
        rs.closeRecordStore();
    }

    /** Plays the level on screen, well or badly, until it has been won (sub-state 20) or lost (21). */
    void play(boolean well) {
        waitUntil("the end of the level", () -> {
            steer(well);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return traffic.subState == 20 || traffic.subState == 21;
        });
    }

    /**
     * One look at the board by a player who sends every car to the exit of its colour, or to
     * another: on the levels' layout, junction 5 sends yellow cars east and the others west, where
     * junction 4 sends red cars north and blue ones south. Presses the key of a junction that is
     * set wrong for the next car coming to it.
     */
    void steer(boolean well) {
        int next5 = 99;
        int next4 = 99;
        int want5 = -1;
        int want4 = -1;
        for (int i = 0; i < 17; i++) {
            byte[] car = traffic.vehicles[i];
            if (!traffic.vehicleActive[0][i]) {
                continue;
            }
            if (car[3] == 2 && car[2] >= 4 && car[2] - 4 < next5) {
                next5 = car[2] - 4;
                want5 = (car[9] == 1) == well ? 1 : 0;
            } else if (car[3] == 3 && car[2] >= 2 && car[2] <= 4 && car[5] == 3 && car[2] - 2 < next4) {
                next4 = car[2] - 2;
                want4 = (car[9] == 2) == well ? 1 : 0;
            }
        }
        if (want5 != -1 && traffic.cellState[2][4] != want5) {
            digit(5);
        } else if (want4 != -1 && traffic.cellState[2][3] != want4) {
            digit(4);
        }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(traffic).getDisplayAccess();
    }

    private static Vector<?> commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

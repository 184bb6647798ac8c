import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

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

    static void waitUntil(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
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
        waitUntil("screen " + screen, () -> traffic.screenId == screen && kind.isInstance(current()) && current() != last);
        return current();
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

    void select(String item) {
        List list = (List) current();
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
        Displayable d = current();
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

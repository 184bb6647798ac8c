/*
 * Toggles Sound and Backlight in Options and checks that the backlight follows only after Back. It
 * then exits and starts again to see the choices restored from the record stores, which Phone
 * keeps in one folder for the whole JVM. A second test checks that Exit ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J10 options, J13 exit. */
public class OptionsTest {

    /** Whether each option shows the ticked icon (images/17.png) rather than the unticked one (16). */
    static boolean[] ticks(Phone phone) {
        List list = (List) phone.current();
        boolean[] ticks = new boolean[list.size()];
        for (int i = 0; i < ticks.length; i++) {
            Image icon = list.getImage(i);
            int[] pixel = new int[1];
            // Only the top-left pixel is read; pure green there counts as ticked.
            icon.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            ticks[i] = (pixel[0] & 0xffffff) == 0x00c800;
        }
        return ticks;
    }

    static boolean lightOn() throws Exception {
        // Reads the private static on field of the Light class by reflection.
        Field on = com.siemens.mp.game.Light.class.getDeclaredField("on");
        on.setAccessible(true);
        return on.getBoolean(null);
    }

    @Test
    public void optionsToggleAreSavedAndComeBackAtTheNextStart() throws Exception {
        Phone phone = Phone.atMenu();
        assertEquals(true, lightOn());
        phone.select("Options");
        phone.waitScreen(6, List.class);
        assertArrayEquals(new String[] {"Sound", "Music", "Backlight"}, phone.items());
        assertArrayEquals(new boolean[] {true, true, true}, ticks(phone));
        phone.select("Sound");
        phone.waitScreen(6, List.class);
        assertArrayEquals(new boolean[] {false, true, true}, ticks(phone));
        phone.select("Backlight");
        phone.waitScreen(6, List.class);
        assertArrayEquals(new boolean[] {false, true, false}, ticks(phone));
        phone.command("Back");
        phone.waitScreen(4, List.class);
        // The backlight is switched off only once the player leaves Options with Back.
        assertEquals(false, lightOn());

        Traffic first = phone.traffic;
        phone.select("Exit");
        // Waits until the running MIDlet is no longer this game.
        Phone.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != first);

        // A new start reads the saved options, so the light stays off and the ticks match those
        // left before exiting.
        phone = Phone.atMenu();
        assertEquals(false, lightOn());
        phone.select("Options");
        phone.waitScreen(6, List.class);
        assertArrayEquals(new boolean[] {false, true, false}, ticks(phone));
        phone.select("Backlight");
        phone.waitScreen(6, List.class);
        phone.command("Back");
        phone.waitScreen(4, List.class);
        // Ticking Backlight again turns the light on after Back.
        assertEquals(true, lightOn());
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone phone = Phone.atMenu();
        phone.select("Exit");
        // Exit ends the game, so the running MIDlet is no longer this Traffic.
        Phone.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.traffic);
        assertNotSame(phone.traffic, MIDletBridge.getCurrentMIDlet());
    }
}

/*
 * Drives the host's side of a lobby against a second phone in another JVM. It covers the name
 * check, the player count and level lists, the host's colour, and a joiner who has no colour yet.
 * It then checks that Start waits for every colour, and that Back empties the game's flags and
 * keeps the host's name for the next time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** J14 host a Bluetooth game, and leaving the lobby (J17). */
public class HostGameTest {

    /** The colour of the car on each player's icon in the lobby: 0 red, 1 yellow, 2 blue, -1 none. */
    static int[] icons(Phone phone) {
        List list = (List) phone.current();
        int[] colours = new int[list.size()];
        int[] rgb = new int[1];
        for (int i = 0; i < colours.length; i++) {
            // Samples the pixel at (12, 12) of each icon with alpha masked off; a colour not among
            // the three gives -1 from indexOf.
            list.getImage(i).getRGB(rgb, 0, 1, 12, 12, 1, 1);
            colours[i] = java.util.Arrays.asList(0xe60000, 0xf0dc00, 0x003ce6).indexOf(rgb[0] & 0xffffff);
        }
        return colours;
    }

    @Test
    public void hostNamesTheGameChoosesLevelAndColourAndWaitsInTheLobby() throws Exception {
        RemotePhone.startRadio();
        Phone phone = Phone.atMenu();
        phone.select("Multiplayer");
        phone.waitScreen(18, List.class);
        assertArrayEquals(new String[] {"Host game", "Join game"}, phone.items());
        phone.select("Host game");
        phone.waitScreen(19, Form.class);
        // The name field starts as Player before anyone has typed a name.
        assertEquals("Host game\nNamePlayer", phone.text());
        // Two letters are refused with a warning alert on the same screen, 19.
        phone.type("Al");
        phone.command("OK");
        Alert warning = (Alert) phone.waitScreen(19, Alert.class);
        assertEquals("The name must have at least 3 letters.", warning.getString());
        phone.dismiss();
        phone.waitScreen(19, Form.class);
        phone.type("Anna");
        phone.command("OK");

        phone.waitScreen(41, List.class);
        // Two players is the first choice, with 18 levels; going Back to screen 40 and choosing 3
        // cuts the list to 13.
        assertEquals(18, phone.items().length);
        phone.command("Back");
        phone.waitScreen(40, List.class);
        assertArrayEquals(new String[] {"2", "3"}, phone.items());
        phone.select("3");
        phone.waitScreen(41, List.class);
        assertEquals(13, phone.items().length);
        phone.select("Level 13");
        phone.waitScreen(44, List.class);
        assertArrayEquals(new String[] {"Red", "Blue", "Yellow"}, phone.items());
        phone.select("Red");
        phone.waitScreen(27, List.class);
        assertArrayEquals(new String[] {"Anna"}, phone.items());
        // The host's own icon shows red, and Start is held back while the host is alone.
        assertArrayEquals(new int[] {0}, icons(phone));
        assertFalse(phone.hasCommand("Start"));

        RemotePhone joiner = new RemotePhone();
        // An empty colour leaves the joiner at its colour list, so its icon shows -1 and Start is
        // refused.
        joiner.join("Bert", "");
        Phone.waitUntil("Bert in the lobby", () -> phone.items().length == 2);
        assertArrayEquals(new String[] {"Anna", "Bert"}, phone.items());
        assertArrayEquals(new int[] {0, -1}, icons(phone));
        phone.command("Start");
        Alert refusal = (Alert) phone.waitScreen(27, Alert.class);
        assertEquals("Every player must choose a colour.", refusal.getString());
        phone.dismiss();
        phone.waitScreen(27, List.class);
        joiner.select("Blue");
        // Blue is index 2 in the icons' order (red, yellow, blue), not in the menu's order.
        Phone.waitUntil("Bert's colour", () -> icons(phone)[1] == 2);
        assertTrue(phone.hasCommand("Start"));

        // Leaving the lobby resets traffic.flags to 0.
        phone.command("Back");
        phone.waitScreen(4, List.class);
        assertEquals(0, phone.traffic.flags);
        phone.select("Multiplayer");
        phone.waitScreen(18, List.class);
        phone.select("Host game");
        phone.waitScreen(19, Form.class);
        // The name typed last is offered again.
        assertEquals("Host game\nNameAnna", phone.text());
    }
}

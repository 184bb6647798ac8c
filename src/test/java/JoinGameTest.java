/*
 * Drives the joiner's side against a host in another JVM. A search with no host ends in a Search
 * again form whose No goes to the menu. With the host's game up, Yes lists the game, the colours
 * left exclude the host's red, and both lobbies list the two players. The host's Back then sends
 * the joiner to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** J15 join a Bluetooth game, and the host leaving it (J17). */
public class JoinGameTest {

    @Test
    public void joinerSearchesChoosesTheGameAndAColourLeft() throws Exception {
        RemotePhone.startRadio();
        Phone phone = Phone.atMenu();
        RemotePhone host = new RemotePhone();
        phone.select("Multiplayer");
        phone.waitScreen(18, List.class);
        phone.select("Join game");
        phone.waitScreen(21, Form.class);
        assertEquals("Join game\nNamePlayer", phone.text());
        phone.type("Bert");
        phone.command("OK");
        phone.waitScreen(26, Form.class);
        // The host phone exists but is not hosting yet, so the search finds nothing.
        assertEquals("Searching\nNo games found. Search again?", phone.text());
        phone.command("No");
        phone.waitScreen(4, List.class);

        phone.select("Multiplayer");
        phone.waitScreen(18, List.class);
        phone.select("Join game");
        phone.waitScreen(21, Form.class);
        assertEquals("Join game\nNameBert", phone.text());
        phone.command("OK");
        phone.waitScreen(26, Form.class);
        // Once the game is hosted, Yes searches again.
        host.host("Anna", "2", "Level 1", "Red");
        phone.command("Yes");
        phone.waitScreen(24, List.class);
        // The same value of flags that Phone.join waits for before it picks from the list.
        Phone.waitUntil("the search to end", () -> phone.traffic.flags == 65539);
        assertEquals(1, phone.items().length);
        phone.select(phone.items()[0]);
        phone.waitScreen(43, List.class);
        // Red is missing because the host took it.
        assertArrayEquals(new String[] {"Blue", "Yellow"}, phone.items());
        phone.select("Yellow");
        phone.waitScreen(27, List.class);
        Phone.waitUntil("both in the lobby", () -> phone.items().length == 2);
        assertArrayEquals(new String[] {"Anna", "Bert"}, phone.items());
        Phone.waitUntil("Bert's colour", () -> HostGameTest.icons(phone)[1] == 1);
        assertEquals(0, HostGameTest.icons(phone)[0]);
        // The remote phone answers items as names joined with |.
        Phone.waitUntil("Bert in the host's lobby", () -> host.items().equals("Anna|Bert"));

        // The host's leaving takes the joiner back to its menu.
        host.command("Back");
        phone.waitScreen(4, List.class);
    }
}

/*
 * Starts the last level from a saved store 3 of 44, wins it, and checks that the game marks
 * completion in the records before a key returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** J4 win a level: the last one. */
public class LastLevelTest {

    @Test
    public void winningTheLastLevelCompletesTheGame() throws Exception {
        Phone phone = Phone.atMenu();
        // With no level to continue in store 4, Play goes straight to the level list, screen 15.
        Phone.saveRecord(3, 44);
        Traffic traffic = phone.traffic;
        phone.select("Play");
        phone.waitScreen(15, List.class);
        phone.select("Level 45");
        phone.waitScreen(11, TrafficCanvas.class);
        Phone.waitUntil("level 45", () -> traffic.subState == 18);
        assertEquals(44, traffic.level);
        phone.play(true);
        // Sub-state 24 follows the win; store 3 rises to 45 and store 4 is cleared.
        Phone.waitUntil("game complete", () -> traffic.subState == 24);
        assertEquals(45, Phone.record(3));
        assertEquals(0, Phone.record(4));
        // Key 5 is pressed only once sub-state 23 is reached.
        Phone.waitUntil("the banner to stay", () -> traffic.subState == 23);
        phone.digit(5);
        phone.waitScreen(4, List.class);
    }
}

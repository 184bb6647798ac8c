/*
 * Checks both ways back into a saved game. With stores 3 and 4 already written, Play first offers
 * screen 14, whose Continue resumes the stored level. After quitting to the menu, Select level
 * lists the levels reached and starts the one picked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** J8 continue or select a level. */
public class ContinueTest {

    @Test
    public void playWithProgressOffersContinueAndTheLevelsReached() throws Exception {
        Phone phone = Phone.atMenu();
        // Select level lists one level more than store 3 holds, so 3 gives Level 1 to Level 4.
        Phone.saveRecord(3, 3);
        Phone.saveRecord(4, 2);
        Traffic traffic = phone.traffic;
        phone.select("Play");
        phone.waitScreen(14, List.class);
        phone.select("Continue");
        phone.waitScreen(11, TrafficCanvas.class);
        Phone.waitUntil("level 3", () -> traffic.subState == 18);
        // The level is zero-based, so the 2 in store 4 is the third level.
        assertEquals(2, traffic.level);

        // Quitting goes through form 12, whose Yes leads back to the menu.
        phone.key(Phone.RIGHT_SOFT_KEY);
        phone.waitScreen(12, Form.class);
        phone.command("Yes");
        phone.waitScreen(4, List.class);
        phone.select("Play");
        phone.waitScreen(14, List.class);
        phone.select("Select level");
        phone.waitScreen(15, List.class);
        assertArrayEquals(new String[] {"Level 1", "Level 2", "Level 3", "Level 4"}, phone.items());
        phone.select("Level 2");
        phone.waitScreen(11, TrafficCanvas.class);
        Phone.waitUntil("level 2", () -> traffic.subState == 18);
        // Picking Level 2 gives zero-based level 1.
        assertEquals(1, traffic.level);
    }
}

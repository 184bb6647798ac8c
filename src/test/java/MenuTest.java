/*
 * Visits the high score, help and about screens from the main menu. One phone serves all three
 * tests, and each test ends on a screen whose Back returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** J9 high score, J11 help and J12 about, each from the main menu and back. */
public class MenuTest {

    /**
     * Shared by every test; the order of the tests must not matter, since each one starts and ends
     * at the menu.
     */
    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = Phone.atMenu();
    }

    /**
     * Each test must leave a screen that has a Back command.
     */
    @After
    public void backToTheMenu() {
        phone.command("Back");
        phone.waitScreen(4, List.class);
    }

    @Test
    public void highScoreShowsTheRecordsAndResetClearsThem() throws Exception {
        Phone.saveRecord(1, 1234);
        Phone.saveRecord(3, 6);
        Phone.saveRecord(4, 6);
        phone.select("High score");
        phone.waitScreen(5, Form.class);
        String text = phone.text();
        // With stores 3 and 4 both at 6, the screen shows level 7, one above the stored value.
        assertTrue(text, text.contains("High score:\n  1234") && text.contains("Level:\n  7"));

        phone.command("Reset");
        phone.waitScreen(10, Form.class);
        assertTrue(phone.text().contains("Are you sure?"));
        // No on the confirmation keeps the records.
        phone.command("No");
        phone.waitScreen(5, Form.class);
        assertTrue(phone.text().contains("1234"));

        phone.command("Reset");
        phone.waitScreen(10, Form.class);
        phone.command("Yes");
        phone.waitScreen(5, Form.class);
        text = phone.text();
        // After Yes, the score reads 0 and the level 1, and every store reads 0, which
        // Phone.record also returns for a missing store.
        assertTrue(text, text.contains("High score:\n  0") && text.contains("Level:\n  1"));
        for (int store = 1; store <= 4; store++) {
            assertEquals(0, Phone.record(store));
        }
    }

    @Test
    public void helpTellsTheAimAndTheKeys() {
        phone.select("Help");
        phone.waitScreen(7, Form.class);
        String text = phone.text();
        assertTrue(text, text.startsWith("Help") && text.contains("every car reaches an exit of its colour")
                && text.contains("Keys 1-9") && text.contains("0: Pause") && text.contains("Right soft key: Quit"));
    }

    @Test
    public void aboutShowsTheVersionOfTheJadAndTheDate() {
        phone.select("About");
        phone.waitScreen(8, Form.class);
        String text = phone.text();
        assertTrue(text, text.contains("Version 1.0.0") && text.contains("Date 2005 - 12 - 05"));
        // The about text must also contain no % sign.
        assertFalse(text, text.contains("%"));
    }
}

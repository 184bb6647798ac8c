/*
 * Loses a level when time runs out, then tries it again and loses once more. It checks that
 * choosing a level stores it to continue, that losing clears it, and that retrying restarts the
 * same level with an empty gauge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** J5 lose a level. */
public class LoseTest {

    @Test
    public void timeRunningOutOffersToTryAgain() throws Exception {
        Phone phone = Phone.atMenu();
        Phone.saveRecord(3, 3);
        Traffic traffic = phone.traffic;
        phone.select("Play");
        phone.waitScreen(15, List.class);
        phone.select("Level 3");
        phone.waitScreen(11, TrafficCanvas.class);
        // Choosing Level 3 stores zero-based 2 as the level to continue.
        assertEquals("level to continue", 2, Phone.record(4));

        phone.play(false);
        // play returns on a win (20) or a loss (21); a bad player must lose, with the gauge short
        // of its maximum.
        assertEquals("time up", 21, traffic.subState);
        assertTrue(traffic.gauge < traffic.gaugeMax);
        // Polled, since Phone.record gives -1 while the game writes the store.
        Phone.waitUntil("the level to continue to be cleared", () -> Phone.record(4) == 0);
        phone.waitScreen(17, Form.class);
        assertTrue(phone.text().contains("Try again?"));
        phone.command("Yes");
        phone.waitScreen(11, TrafficCanvas.class);
        Phone.waitUntil("the same level again", () -> traffic.subState == 18);
        assertEquals(2, traffic.level);
        // Yes restarts the same level with the gauge back at 0.
        assertEquals(0, traffic.gauge);

        phone.play(false);
        phone.waitScreen(17, Form.class);
        phone.command("No");
        phone.waitScreen(4, List.class);
    }
}

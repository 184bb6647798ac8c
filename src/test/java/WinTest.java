/*
 * Plays level 1 until it is won, then checks the stored records and that the next level starts
 * with an empty gauge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** J4 win a level. */
public class WinTest {

    @Test
    public void aFullGaugeWinsTheLevelSavesTheRecordsAndLoadsTheNext() throws Exception {
        Phone phone = Phone.atMenu();
        Traffic traffic = phone.traffic;
        phone.select("Play");
        phone.waitScreen(11, TrafficCanvas.class);
        phone.play(true);
        assertEquals("level complete", 20, traffic.subState);
        int timeLeft = traffic.durationTicks - traffic.tick;

        Phone.waitUntil("the score tally", () -> traffic.subState == 33);
        // The record may be up to 2 below this sum; with timeLeft 100 and gaugeMax 20 the sum is
        // 190, so 188 to 190 pass.
        int score = 50 + timeLeft + 2 * traffic.gaugeMax;
        assertTrue(Phone.record(1) >= score - 2 && Phone.record(1) <= score);
        assertEquals(Phone.record(1), Phone.record(2));
        assertEquals("level reached", 1, Phone.record(3));
        assertEquals("level to continue", 1, Phone.record(4));

        Phone.waitUntil("the next level", () -> traffic.subState == 26);
        assertEquals(1, traffic.level);
        assertEquals(0, traffic.gauge);
    }
}

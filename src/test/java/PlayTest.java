/*
 * Plays level 1 from Phone.playing and checks a junction key, car colours and scoring through the
 * Traffic fields, then reads two bar colours off the drawn screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** J3 play a level. */
public class PlayTest {

    @Test
    public void keysSwitchJunctionsAndCarsAtTheirExitsFillTheGauge() {
        Phone phone = Phone.playing();
        Traffic traffic = phone.traffic;

        byte before = traffic.cellState[2][4];
        // Key 5 acts on junction index 4, whose piece sits at cellTile[3][4]: row 2*(4/3)+1 = 3,
        // column 3*(4%3)+1 = 4.
        phone.digit(5);
        Phone.waitUntil("junction 5 to switch", () -> traffic.cellState[2][4] != before);
        // junction 5 (two curves from the north) now sends cars the other way
        assertEquals(traffic.cellState[2][4] == 0 ? 39 : -31, traffic.cellTile[3][4]);

        Phone.waitUntil("a car", () -> traffic.vehicleActive[0][0]);
        assertNotEquals("cars come in the colours of the entry's weights", -1, traffic.vehicles[0][9]);
        // Steers on each poll until the gauge reaches 2.
        Phone.waitUntil("a car at the exit of its colour", () -> {
            phone.steer(true);
            return traffic.gauge >= 2;
        });

        Image screen = phone.screen();
        assertEquals("gauge bar", 0x008e1a, NewGameTest.pixel(screen, 57, 253));
        assertEquals("time bar", 0xe80000, NewGameTest.pixel(screen, 57, 283));
        assertTrue(traffic.tick < traffic.durationTicks);
    }
}

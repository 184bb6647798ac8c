/*
 * Starts a game with no saved progress. It checks that Play goes straight to level 0, that three
 * signal phases pass while the countdown holds, and that the painted board shows road and ground
 * colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** J2 new game. */
public class NewGameTest {

    @Test
    public void playWithNoProgressLoadsLevelOneAndCountsDownToPlay() {
        Phone phone = Phone.atMenu();
        Traffic traffic = phone.traffic;
        phone.select("Play");
        phone.waitScreen(11, TrafficCanvas.class);
        Phone.waitUntil("the countdown", () -> traffic.subState == 26);
        assertEquals(0, traffic.level);
        for (int light = 1; light <= 3; light++) {
            int lit = light;
            // Copied into lit because the lambda needs an effectively final value.
            Phone.waitUntil("light " + light, () -> traffic.signalPhase == lit);
            assertEquals(26, traffic.subState);
        }
        Phone.waitUntil("play", () -> traffic.subState == 18);

        // the board: road cells in the road tiles' grey, the rest in the ground's green
        Image screen = phone.screen();
        // Centres of cells in a grid of 25-pixel cells from (7, 50): column 6, row 2 at (169, 112)
        // is road, and row 5 at (169, 187) is ground.
        assertEquals(0x6e6e6e, pixel(screen, 7 + 6 * 25 + 12, 50 + 2 * 25 + 12));
        assertEquals(0x3c6e3c, pixel(screen, 7 + 6 * 25 + 12, 50 + 5 * 25 + 12));
        assertTrue(traffic.durationTicks > 0 && traffic.gaugeMax > 0);
    }

    static int pixel(Image image, int x, int y) {
        // Reads one pixel with alpha masked off.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * J1 start, on a phone that tells no locale, as MicroEmulator's; and J18: the third splash plays
 * sound 0, which can't open a line here, and the game goes on.
 */
public class StartTest {

    @Test
    public void splashScreensGiveWayToTheMainMenu() {
        System.clearProperty("microedition.locale");
        Phone phone = new Phone();
        phone.waitScreen(1, TrafficCanvas.class);
        phone.waitScreen(2, TrafficCanvas.class);
        phone.waitScreen(3, TrafficCanvas.class);
        phone.digit(5);
        phone.waitScreen(4, List.class);
        assertArrayEquals(new String[] {"Play", "Multiplayer", "High score", "Options", "Help", "About", "Exit"},
                phone.items());
    }
}

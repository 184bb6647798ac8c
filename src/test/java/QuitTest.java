/*
 * Quits a running game to the menu and checks that it stays frozen there, then continues it from
 * Play with the same level and state. Answering No first checks that the game keeps ticking after
 * the question.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** J7 quit a game, and J8 continue it. */
public class QuitTest {

    @Test
    public void quitKeepsTheGameForContinue() throws Exception {
        Phone phone = Phone.playing();
        Traffic traffic = phone.traffic;
        phone.key(Phone.RIGHT_SOFT_KEY);
        phone.waitScreen(12, Form.class);
        // The form's text holds a first line before the question, so only the part after the first
        // newline is compared.
        assertEquals("Are you sure?", phone.text().substring(phone.text().indexOf('\n') + 1));
        phone.command("No");
        phone.waitScreen(11, TrafficCanvas.class);
        int tick = traffic.tick;
        Phone.waitUntil("the game to go on", () -> traffic.tick > tick);

        phone.key(Phone.RIGHT_SOFT_KEY);
        phone.waitScreen(12, Form.class);
        phone.command("Yes");
        phone.waitScreen(4, List.class);
        Thread.sleep(200);
        // Two readings of tick taken 300 ms apart must match, showing that the game no longer
        // advances once the menu is up.
        int left = traffic.tick;
        Thread.sleep(300);
        assertEquals(left, traffic.tick);

        phone.select("Play");
        phone.waitScreen(14, List.class);
        assertArrayEquals(new String[] {"Continue", "Select level"}, phone.items());
        phone.select("Continue");
        phone.waitScreen(11, TrafficCanvas.class);
        Phone.waitUntil("the game to go on", () -> traffic.tick > left);
        assertEquals(0, traffic.level);
        assertEquals(18, traffic.subState);
    }
}

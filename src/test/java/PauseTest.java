/*
 * Pauses a game in play, first with key 0 and then as the platform does by calling pauseApp. It
 * checks that the tick count stops while paused and that key 7 resumes play.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J6 pause. */
public class PauseTest {

    @Test
    public void keyZeroAndTheGameHiddenPauseIt() throws Exception {
        Phone phone = Phone.playing();
        Traffic traffic = phone.traffic;
        phone.digit(0);
        Phone.waitUntil("pause", () -> traffic.subState == 25);
        // Waits a moment after pausing before reading the tick count that must then stay still.
        Thread.sleep(200);
        int tick = traffic.tick;
        Thread.sleep(500);
        assertEquals(tick, traffic.tick);
        phone.digit(7);
        Phone.waitUntil("play again", () -> traffic.subState == 18 && traffic.tick > tick);

        // a call: the phone pauses the MIDlet
        MIDletBridge.getMIDletAccess(traffic).pauseApp();
        Phone.waitUntil("pause", () -> traffic.subState == 25);
        phone.digit(7);
        Phone.waitUntil("play again", () -> traffic.subState == 18);
    }
}

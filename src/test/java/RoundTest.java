/*
 * Plays a two-player Bluetooth round with this JVM's phone as host and a RemotePhone as joiner,
 * reading host state directly and joiner state through its protocol. It checks that a switched
 * junction is held by its switcher for a while, that both phones show the same cars and scores,
 * that a winner is found and that both phones move on to the next level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** J16 play a Bluetooth round, two phones. */
public class RoundTest {

    @Test
    public void everyPlayerSwitchesJunctionsAndTheFirstColourToFillTheGaugeWins() throws Exception {
        RemotePhone.startRadio();
        Phone phone = Phone.atMenu();
        Traffic host = phone.traffic;
        RemotePhone joiner = new RemotePhone();
        phone.host("Anna", "2", "Level 1", "Red");
        joiner.join("Bert", "Blue");
        Phone.waitUntil("the Start command", () -> phone.hasCommand("Start"));
        phone.command("Start");
        phone.waitScreen(39, TrafficCanvas.class);
        joiner.waitScreen(39, TrafficCanvas.class);
        Phone.waitUntil("the countdown", () -> host.subState == 26);
        Phone.waitUntil("the round", () -> host.subState == 18);
        joiner.waitFor("subState", "18");
        assertEquals("0", joiner.get("level"));

        // junction 5, switched by Bert, is his for a while
        byte before = host.cellState[2][4];
        joiner.digit(5);
        // Row 4 of cellState holds who has the junction: 1 here for Bert, -1 once it is free, 0
        // after Anna takes it.
        Phone.waitUntil("junction 5 to switch", () -> host.cellState[2][4] != before && host.cellState[4][4] == 1);
        joiner.waitFor("cellState.2.4", "" + (1 - before));
        // Anna's press during Bert's hold must leave the state at 1 - before, which is checked
        // after 300 ms.
        phone.digit(5);
        Thread.sleep(300);
        assertEquals(1 - before, host.cellState[2][4]);
        Phone.waitUntil("junction 5 to be free", () -> host.cellState[4][4] == -1);
        phone.digit(5);
        Phone.waitUntil("junction 5 to switch back, Anna's now", () -> host.cellState[2][4] == before && host.cellState[4][4] == 0);

        // the same cars on both phones
        Phone.waitUntil("cars", () -> !phone.cars().isEmpty());
        Phone.waitUntil("the same cars", () -> phone.cars().equals(joiner.cars()));

        // a blue car at the blue exit scores for Bert, the player of blue, on both phones
        int anna = host.session.peerIds[0][3];
        int bert = host.session.peerIds[1][3];
        Phone.clearCars(host);
        // Colour 2 is blue, as in RulesTest; a car at its exit adds 2 to Bert's score in
        // peerIds[1][3] and leaves Anna's score unchanged.
        Phone.car(host, 2, 0, 4, 3);
        Phone.waitUntil("Bert's score", () -> host.session.peerIds[1][3] == bert + 2);
        assertEquals(anna, host.session.peerIds[0][3]);
        Phone.waitUntil("Bert's score on his phone", () -> joiner.scores().equals(phone.scores()));

        Phone.waitUntil("a winner", () -> {
            phone.steer(true);
            return host.subState == 34;
        });
        // Picks the player whose score reached gaugeMax and checks that the other's did not, so
        // exactly one player won.
        int winner = host.session.peerIds[0][3] >= host.gaugeMax ? 0 : 1;
        assertTrue(host.session.peerIds[winner][3] >= host.gaugeMax);
        assertTrue(host.session.peerIds[1 - winner][3] < host.gaugeMax);
        Phone.waitUntil("the winner's name", () -> host.subState == 35);
        joiner.waitFor("subState", "35");
        assertEquals(phone.scores(), joiner.scores());

        phone.digit(1);
        phone.waitScreen(27, List.class);
        joiner.digit(1);
        joiner.waitScreen(27, List.class);
        assertEquals("the next level", 1, host.level);
        assertEquals("1", joiner.get("level"));
    }
}

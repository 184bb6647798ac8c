/*
 * Plays a three-phone round with this JVM as host and two RemotePhones, ended from the host's quit
 * question, then lets one joiner leave and plays on with two. Colours, lobby names, cars and
 * scores are compared across the phones; Cleo joins with no colour and is given one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** A round of three phones, each with its own colour, ended by the host; then a joiner leaves (J17) and two play on. */
public class ThreePhoneTest {

    @Test
    public void threePlayersEachWithAColourPlayARoundAndLeave() throws Exception {
        RemotePhone.startRadio();
        Phone phone = Phone.atMenu();
        Traffic host = phone.traffic;
        RemotePhone first = new RemotePhone();
        RemotePhone second = new RemotePhone();
        phone.host("Anna", "3", "Level 1", "Red");
        first.join("Bert", "Blue");
        second.join("Cleo", null);
        // Each entry is colour:score: Anna has colour 0, Bert 2, and Cleo, who chose none, 1.
        Phone.waitUntil("three colours", () -> phone.scores().equals("0:0 2:0 1:0 "));
        Phone.waitUntil("the same colours on every phone", () -> first.scores().equals(phone.scores()) && second.scores().equals(phone.scores()));
        Phone.waitUntil("three in the lobby", () -> phone.items().length == 3);
        assertArrayEquals(new String[] {"Anna", "Bert", "Cleo"}, phone.items());

        phone.command("Start");
        phone.waitScreen(39, TrafficCanvas.class);
        first.waitScreen(39, TrafficCanvas.class);
        second.waitScreen(39, TrafficCanvas.class);
        Phone.waitUntil("the round", () -> host.subState == 18);
        first.waitFor("subState", "18");
        second.waitFor("subState", "18");
        Phone.waitUntil("cars", () -> !phone.cars().isEmpty());
        Phone.waitUntil("the same cars", () -> phone.cars().equals(first.cars()) && phone.cars().equals(second.cars()));

        // Quitting on the host asks first; after Yes, the joiners reach subState 35, from which
        // key 1 takes each of them to screen 27.
        phone.key(Phone.RIGHT_SOFT_KEY);
        phone.waitScreen(28, Form.class);
        assertTrue(phone.text().contains("Are you sure?"));
        phone.command("Yes");
        phone.waitScreen(27, List.class);
        first.waitFor("subState", "35");
        second.waitFor("subState", "35");
        first.digit(1);
        first.waitScreen(27, List.class);
        second.digit(1);
        second.waitScreen(27, List.class);

        // Bert leaves: his colour is free again, and Cleo's score bar is drawn in his row
        first.command("Back");
        first.waitScreen(4, List.class);
        Phone.waitUntil("Bert to leave the lobby", () -> phone.items().length == 2);
        assertArrayEquals(new String[] {"Anna", "Cleo"}, phone.items());
        // Index 2 is Bert's colour, blue.
        assertEquals("his colour free again", 1, host.freeColours[2]);

        phone.command("Start");
        phone.waitScreen(39, TrafficCanvas.class);
        Phone.waitUntil("the round", () -> host.subState == 18);
        second.waitFor("subState", "18");
        Phone.clearCars(host);
        // Colour 1 at its exit scores 2, as in RulesTest; Cleo's score stays in peerIds row 2, and
        // her yellow bar is read from the pixel at 56,288.
        Phone.car(host, 1, 5, 6, 2);
        Phone.waitUntil("Cleo's score", () -> host.session.peerIds[2][3] == 2);
        assertEquals("Cleo's bar", 0xffff00, NewGameTest.pixel(phone.screen(), 56, 288));
    }
}

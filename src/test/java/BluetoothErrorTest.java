import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** J17: a Bluetooth error, here a phone with no radio, is shown in an alert over the menu. */
public class BluetoothErrorTest {

    @Test
    public void multiplayerWithNoRadioShowsTheErrorOverTheMenu() {
        Phone phone = Phone.atMenu();
        phone.select("Multiplayer");
        Alert error = (Alert) phone.waitScreen(4, Alert.class);
        assertEquals("Traffic", error.getTitle());
        phone.dismiss();
        phone.waitScreen(4, List.class);
        assertEquals("Play", phone.items()[0]);
    }
}

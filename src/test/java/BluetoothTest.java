import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class BluetoothTest {
    @BeforeClass
    public static void radio() throws Exception {
        RemotePhone.startRadio();
    }

    @Test
    public void join() throws Exception {
        Phone phone = Phone.atMenu();
        RemotePhone host = new RemotePhone();
        phone.select("Multiplayer");
        phone.waitScreen(18, List.class);
        phone.select("Join game");
        phone.waitScreen(21, Form.class);
        System.out.println("21: " + phone.text());
        phone.type("Bert");
        phone.command("OK");
        long t0 = System.currentTimeMillis();
        phone.waitScreen(26, Form.class);
        System.out.println("26: " + phone.text() + " after " + (System.currentTimeMillis() - t0));
        phone.command("No");
        phone.waitScreen(4, List.class);
        phone.select("Multiplayer");
        phone.waitScreen(18, List.class);
        phone.select("Join game");
        phone.waitScreen(21, Form.class);
        System.out.println("21: " + phone.text());
        phone.command("OK");
        phone.waitScreen(26, Form.class);
        host.host("Anna", "2", "Level 1", "Red");
        phone.command("Yes");
        phone.waitScreen(24, List.class);
        System.out.println("24: " + String.join("|", phone.items()) + " fl " + phone.get("flags"));

        phone.select(phone.items()[0]);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(300);
            System.out.println("j: " + phone.get("screenId") + " fl " + phone.get("flags") + " slot " + phone.get("session.localSlot") + " aw " + phone.get("pendingAward") + " conns " + phone.get("session.connections") + " hb " + phone.get("session.heartbeat"));
            System.out.println("h: " + host.get("session.peerNames") + " hb " + host.get("session.heartbeat"));
        }
        System.out.println("wait43");
        phone.waitScreen(43, List.class);
        System.out.println("43: " + String.join("|", phone.items()));
        phone.select("Yellow");
        phone.waitScreen(27, List.class);
        System.out.println("27: " + String.join("|", phone.items()));
        System.out.println("h27: " + host.items());
    }
}

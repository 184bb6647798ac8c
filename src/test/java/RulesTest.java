/*
 * Checks junction turning, scoring, crashes and queueing on one paused level-1 game, shared by all
 * tests through the static traffic field. Each test starts with no cars and drives the game
 * directly with activateCell and moveVehicles.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that a level rests on, on level 1 of a game held in pause. */
public class RulesTest {

    static Traffic traffic;

    @BeforeClass
    public static void pausedLevel() {
        Phone phone = Phone.playing();
        traffic = phone.traffic;
        phone.digit(0);
        // Pause is reached once per class, before any test touches the shared state.
        Phone.waitUntil("pause", () -> traffic.subState == 25);
    }

    @Before
    public void noCars() {
        Phone.clearCars(traffic);
    }

    /** The road pieces that junction i shows after each of four presses of its key. */
    static byte[] presses(int junction, int type, int base) {
        traffic.cellState[0][junction] = (byte) type;
        traffic.cellState[1][junction] = (byte) base;
        traffic.cellState[2][junction] = 0;
        traffic.refreshSignal(junction);
        byte[] pieces = new byte[4];
        for (int i = 0; i < 4; i++) {
            traffic.activateCell(junction);
            pieces[i] = traffic.cellTile[2 * (junction / 3) + 1][3 * (junction % 3) + 1];
        }
        return pieces;
    }

    @Test
    public void aJunctionKeyTurnsThePieceByTheJunctionsType() {
        byte ns = -58;
        byte ew = 108;
        byte nw = 39;
        byte ne = -31;
        byte es = -40;
        byte sw = -76;
        assertArrayEquals("straight", new byte[] {ew, ns, ew, ns}, presses(0, 1, 0));
        assertArrayEquals("four curves", new byte[] {ne, es, sw, nw}, presses(0, 2, 0));
        assertArrayEquals("two curves from a base", new byte[] {sw, es, sw, es}, presses(0, 3, 2));
        assertArrayEquals("two curves from the last base", new byte[] {nw, sw, nw, sw}, presses(0, 3, 3));
        // Type 0 is no junction: a press leaves the tile as it was.
        byte none = traffic.cellTile[1][1];
        traffic.cellState[0][0] = 0;
        traffic.activateCell(0);
        assertEquals("no junction", none, traffic.cellTile[1][1]);
    }

    @Test
    public void carsScoreAtTheExitsAndCostWhenTheyLeaveByAnEntry() {
        // Starting from 5, the gauge moves by +2, -1, +2 and -2, reading 7, 6, 8 and 6 in turn.
        traffic.gauge = 5;
        Phone.car(traffic, 0, 0, 2, 3);
        traffic.moveVehicles();
        assertEquals("red at the red exit", 7, traffic.gauge);
        assertFalse(traffic.vehicleActive[0][0]);

        Phone.car(traffic, 2, 0, 2, 3);
        traffic.moveVehicles();
        assertEquals("blue at the red exit", 6, traffic.gauge);

        Phone.car(traffic, 1, 5, 6, 2);
        traffic.moveVehicles();
        assertEquals("yellow at the yellow exit", 8, traffic.gauge);

        Phone.car(traffic, 1, 8, 2, 1);
        traffic.moveVehicles();
        assertEquals("back out of the entry", 6, traffic.gauge);
        assertFalse(traffic.vehicleActive[0][0]);
    }

    @Test
    public void carsMeetingHeadOnCrashAndVanish() {
        Phone.car(traffic, 0, 6, 2, 3);
        Phone.car(traffic, 2, 5, 2, 1);
        // One step after the cars meet, field 14 of both is 1; three more steps clear both cars.
        traffic.moveVehicles();
        assertEquals(1, traffic.vehicles[0][14]);
        assertEquals(1, traffic.vehicles[1][14]);
        for (int i = 0; i < 3; i++) {
            traffic.moveVehicles();
        }
        assertFalse(traffic.vehicleActive[0][0]);
        assertFalse(traffic.vehicleActive[0][1]);
    }

    @Test
    public void aCarWaitsBehindAnother() {
        Phone.car(traffic, 0, 6, 2, 3);
        // Phone.car returns the index of the car it adds. Field 8 of this second car is set to 0,
        // and the first car must then stay at 6 with field 14 still at 0.
        traffic.vehicles[Phone.car(traffic, 0, 5, 2, 3)][8] = 0;
        traffic.moveVehicles();
        assertEquals("blocked", 6, traffic.vehicles[0][2]);
        assertEquals(0, traffic.vehicles[0][14]);
    }
}

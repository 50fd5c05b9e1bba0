/*
 * Play tests on one session. The lead girl is placed by writing her position fields and moved by
 * holding direction keys for a set time. The tests then check the scene scroll and a full move on
 * the fourth babe, from choosing the move to returning to screenState 100.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayIT {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMenu(Emulator.RIGHT_SOFT);
        Emulator.toPlay();
    }

    /**
     * The key is held for axisMillis of real time, so the distance walked depends on elapsed time,
     * not on a count of presses.
     */
    private static void walk(int key, int axisMillis) throws Exception {
        Emulator.hold(key);
        Thread.sleep(axisMillis);
        Emulator.release(key);
    }

    @Test
    public void aWallStopsTheGirlAndTheViewFollowsHer() throws Exception {
        Emulator.set("game.leadBabe.posX", Integer.valueOf(260));
        Emulator.set("game.leadBabe.posY", Integer.valueOf(140));
        walk(Emulator.UP, 3000);
        int y = Emulator.getInt("game.leadBabe.posY");
        // Walking up for 3 s from y 140 must stop her between 89 and 91, well short of where free
        // movement would take her.
        assertTrue("stopped at " + y, y >= 89 && y < 92);
        walk(Emulator.RIGHT, 300);
        assertTrue(Emulator.getInt("game.leadBabe.posX") > 260);
        // targetY is her y minus 64, for example 90 gives 26. After one second, scrollY must be
        // within 6 of it.
        assertEquals(Emulator.getInt("game.leadBabe.posY") - 64, Emulator.getInt("game.scene.targetY"));
        Thread.sleep(1000);
        assertEquals(Emulator.getInt("game.scene.targetY"), Emulator.getInt("game.scene.scrollY"), 6);
    }

    @Test
    public void aMoveOnTheBoyIsActedOutAndAnswered() throws Exception {
        Emulator.set("game.leadBabe.posX", Emulator.get("game.fourthBabe.posX"));
        // Standing 2 below the boy is close enough for targetBabe to become Joe.
        Emulator.set("game.leadBabe.posY", Integer.valueOf(Emulator.getInt("game.fourthBabe.posY") + 2));
        Emulator.waitFor("game.targetBabe.babeName", "Joe");
        Emulator.press(Emulator.FIRE);
        assertEquals(101, Emulator.getInt("game.screenState"));
        int[] moves = (int[]) Emulator.get("game.menuOptions");
        assertEquals(12, moves[moves.length - 1]);
        // Four DOWNs pick the entry whose outcome matches move 4 in RulesIT, giving message key
        // 1-joe-4-0 and baseScore 2.
        for (int i = 0; i < 4; i++)
            Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("game.leadBabe.actionState", Integer.valueOf(4), 2000);
        Emulator.waitFor("game.screenState", Integer.valueOf(102));
        assertEquals("1-joe-4-0", Emulator.get("game.messageKey"));
        assertEquals(1, Emulator.getInt("game.collected"));
        assertEquals(2, Emulator.getInt("game.baseScore"));
        // Fire is pressed only after interactingBabe is set, and it returns play to screenState
        // 100.
        Emulator.waitForSet("game.interactingBabe");
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("game.screenState", Integer.valueOf(100));
    }
}

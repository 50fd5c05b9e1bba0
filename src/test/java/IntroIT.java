/*
 * Integration tests that start the emulator before every test, reach the intro through the menu's
 * right soft key, and drive its dialog by pressing fire while game fields are read back by dotted
 * path. fireThrough advances dialogStage from 200 toward a chosen stage. The tests then check
 * where the girls come to rest and where the soft keys lead.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class IntroIT {

    @Before
    public void toIntro() throws Exception {
        Emulator.start();
        Emulator.toMenu(Emulator.RIGHT_SOFT);
        Emulator.toIntro();
    }

    // Fire on every panel the intro raises, until its last one.
    private void fireThrough(int lastStage) throws Exception {
        // The one-minute deadline turns a dialog that stops advancing into a failed assertion that
        // names the stuck stage, instead of a loop that never ends.
        long end = System.currentTimeMillis() + 60000;
        while (Emulator.getInt("game.dialogStage") < lastStage) {
            assertTrue("stuck at " + Emulator.get("game.dialogStage"), System.currentTimeMillis() < end);
            // While the stage is 207, menuOptions must hold 13 entries. The check repeats on each
            // pass for as long as the stage stays there.
            if (Emulator.getInt("game.dialogStage") == 207)
                assertEquals(13, ((int[]) Emulator.get("game.menuOptions")).length);
            // Fire is pressed only once stageStarted is TRUE, otherwise the loop polls every 100
            // ms. Boolean.TRUE.equals also copes with a null field.
            if (Boolean.TRUE.equals(Emulator.get("game.stageStarted")))
                Emulator.press(Emulator.FIRE);
            else
                Thread.sleep(100);
        }
    }

    @Test
    public void theIntroWalksTheGirlsInAndEndsInInstructionsThenStart() throws Exception {
        assertEquals(200, Emulator.getInt("game.dialogStage"));
        // Stopping at 211 leaves the last panel unfired, so positions can be checked and
        // screenState 102 awaited before fire is pressed here.
        fireThrough(211);
        assertEquals(Emulator.restY(), Emulator.getInt("game.leadBabe.posY"));
        assertEquals(Emulator.restY(), Emulator.getInt("game.thirdBabe.posY"));
        Emulator.waitFor("game.screenState", Integer.valueOf(102));
        Emulator.press(Emulator.FIRE);
        assertEquals(211, Emulator.getInt("game.dialogStage"));
        // The first left soft key leads to screenState 2. The second leads to 100 with dialogStage
        // -200.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(2, Emulator.getInt("game.screenState"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(100, Emulator.getInt("game.screenState"));
        assertEquals(-200, Emulator.getInt("game.dialogStage"));
    }

    @Test
    public void skipStartsPlayFromTheRestPlace() throws Exception {
        fireThrough(204);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(-200, Emulator.getInt("game.dialogStage"));
        assertEquals(Emulator.restY(), Emulator.getInt("game.leadBabe.posY"));
        Emulator.waitFor("game.screenState", Integer.valueOf(100));
    }
}

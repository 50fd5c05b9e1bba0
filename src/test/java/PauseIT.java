/*
 * Pause tests on a game already in play, run in name order so that the hiding test goes first and
 * leaves the game unpaused. Covering the game's screen through DisplayAccess must pause the game
 * and drop held keys. The right soft key toggles pause, and the left soft key from pause returns
 * to the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseIT {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMenu(Emulator.RIGHT_SOFT);
        Emulator.toPlay();
    }

    @Test
    public void hidingTheGamePausesItAndReleasesTheKeys() throws Exception {
        // LEFT is held before the screen is hidden, so directionHeld[0] being false afterwards
        // shows the held key was dropped.
        Emulator.hold(Emulator.LEFT);
        DisplayAccess display = MIDletBridge.getMIDletAccess(Emulator.midlet).getDisplayAccess();
        // The game's Displayable is kept here so it can be put back after the Form covers it.
        Object game = display.getCurrent();
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, Emulator.get("game.paused"));
        assertFalse(((boolean[]) Emulator.get("game.directionHeld"))[0]);
        display.setCurrent((javax.microedition.lcdui.Displayable) game);
        Thread.sleep(300);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Emulator.get("game.paused"));
    }

    @Test
    public void pauseResumesThenLeavesToTheMenu() throws Exception {
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(Boolean.TRUE, Emulator.get("game.paused"));
        // While the game is paused, frameCount must not move over half a second, and it must grow
        // once play resumes.
        int frame = Emulator.getInt("game.frameCount");
        Thread.sleep(500);
        assertEquals(frame, Emulator.getInt("game.frameCount"));
        long end = System.currentTimeMillis() + 1000;
        // Waits up to one second for drawLayer to become non-negative. The loop body only checks
        // the deadline.
        while (Emulator.getInt("game.leadBabe.drawLayer") < 0)
            assertTrue("the girl is no longer drawn", System.currentTimeMillis() < end);
        Emulator.press(Emulator.RIGHT_SOFT);
        Thread.sleep(300);
        assertTrue(Emulator.getInt("game.frameCount") > frame);
        // Pausing again and then pressing the left soft key must reach screenState 0 with paused
        // cleared.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("game.screenState", Integer.valueOf(0));
        assertEquals(Boolean.FALSE, Emulator.get("game.paused"));
    }
}

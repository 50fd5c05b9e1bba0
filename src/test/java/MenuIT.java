/*
 * Menu tests that share one emulator start. Each test opens an item by pressing right until the
 * cursor equals that item. The @After check requires screenState 0, so each test must end back on
 * the menu. The tests cover cursor wrap-around and title music, instruction scrolling, the version
 * shown at the end of About, and option toggles stored on leaving.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuIT {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMenu(Emulator.LEFT_SOFT);
    }

    @After
    public void backToTheMenu() throws Exception {
        assertEquals(0, Emulator.getInt("game.screenState"));
    }

    /**
     * This relies on RIGHT cycling the cursor through the indexes until it equals item.
     */
    private void open(int item) throws Exception {
        while (Emulator.getInt("game.menuCursor") != item)
            Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
    }

    private String text() throws Exception {
        // Joins the wrapped lines into one string such as "[a, b]", so that contains can search
        // across all of them.
        return Arrays.asList((Object[]) Emulator.get("game.wrappedLines")).toString();
    }

    @Test
    public void theMenuCyclesAndTheTitleMusicPlays() throws Exception {
        while (Emulator.getInt("game.menuCursor") != 0)
            Emulator.press(Emulator.RIGHT);
        // From index 0, LEFT wraps to 6 and RIGHT wraps back to 0, so the cursor runs over 0 to 6.
        Emulator.press(Emulator.LEFT);
        assertEquals(6, Emulator.getInt("game.menuCursor"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, Emulator.getInt("game.menuCursor"));
        Player music = (Player) Emulator.get("music.current");
        // assertSame compares identity: the current player must be the very object held first in
        // music.players.
        assertSame(((Object[]) Emulator.get("music.players"))[0], music);
        // Parses the bundled title MIDI with javax.sound.midi to show that it holds at least one
        // track.
        assertTrue(MidiSystem.getSequence(Emulator.midlet.getClass().getResourceAsStream("/res/sfx/title.mid")).getTracks().length > 0);
    }

    @Test
    public void instructionsScrollAndGoBack() throws Exception {
        open(1);
        assertEquals(2, Emulator.getInt("game.screenState"));
        assertTrue(text().contains("<IMG LEAVING>"));
        // DOWN is held for 300 ms of real time, and the text must have scrolled, leaving
        // scrollPixels below zero.
        Emulator.hold(Emulator.DOWN);
        Thread.sleep(300);
        Emulator.release(Emulator.DOWN);
        assertTrue(Emulator.getInt("game.scrollPixels") < 0);
        Emulator.press(Emulator.LEFT_SOFT);
    }

    @Test
    public void aboutEndsInTheSuiteVersion() throws Exception {
        open(2);
        assertEquals(3, Emulator.getInt("game.screenState"));
        assertTrue(text(), text().contains("1.0.0"));
        Emulator.press(Emulator.LEFT_SOFT);
    }

    @Test
    public void optionsToggleAndAreStoredOnBack() throws Exception {
        open(4);
        assertEquals(8, Emulator.getInt("game.screenState"));
        // RIGHT on the first row clears flag 0 and stops the music. Two DOWNs and a LEFT clear
        // flag 2. Going back up and pressing RIGHT starts the music again.
        Emulator.press(Emulator.RIGHT);
        assertFalse(((boolean[]) Emulator.get("optionFlags"))[0]);
        assertNull(Emulator.get("music.current"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        assertFalse(((boolean[]) Emulator.get("optionFlags"))[2]);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.RIGHT);
        assertNotNull(Emulator.get("music.current"));
        Emulator.press(Emulator.LEFT_SOFT);
        // Leaving with the left soft key stores sound as 1 and popup as 0, matching the final
        // toggles.
        assertEquals(Integer.valueOf(1), Emulator.stored("getInt", "sound"));
        assertEquals(Integer.valueOf(0), Emulator.stored("getInt", "popup"));
    }
}

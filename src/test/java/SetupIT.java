/*
 * One long test of new-game setup. It picks the second girl on screenState 4, sets top and bottom
 * variants and enters a name on 5, then on 7 tries a boy that does not start the round and one
 * that does. It ends at screenState 102 with the round's fields loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SetupIT {

    @Test
    public void chooseDressAndNameAGirlThenALockedAndAnOpenBoy() throws Exception {
        Emulator.start();
        Emulator.toMenu(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, Emulator.getInt("game.screenState"));
        Emulator.press(Emulator.RIGHT);
        // RIGHT moves menuIndex to 1, and the girl in focus there is Anna.
        assertEquals(1, Emulator.getInt("game.menuIndex"));
        assertEquals("Anna", Emulator.get("game.focusBabe.babeName"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(5, Emulator.getInt("game.screenState"));

        // Two RIGHTs on the first row give top variant 2. DOWN and RIGHT on the next row give
        // bottom variant 1.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, Emulator.getInt("game.topVariant"));
        assertEquals(1, Emulator.getInt("game.bottomVariant"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        for (int i = 0; i < 5; i++)
            Emulator.press(Emulator.FIRE);
        assertEquals("PLAYAAAA", Emulator.get("game.playerName"));
        Emulator.press(Emulator.RIGHT_SOFT);
        // The name is already in the store right after the right soft key leaves screen 5.
        assertEquals("PLAYAAAA", Emulator.stored("getString", "name"));
        assertEquals(7, Emulator.getInt("game.screenState"));

        Emulator.press(Emulator.RIGHT);
        // With the boy one RIGHT along chosen, the right soft key stays on screen 7. Going back
        // LEFT and pressing it again starts the round.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(7, Emulator.getInt("game.screenState"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("game.screenState", Integer.valueOf(102));
        // The round begins with progress 5, the lead girl in slot 1, Joe's sequence set and a
        // first idle frame loaded.
        assertEquals(5, Emulator.getInt("game.progress"));
        assertEquals(1, Emulator.getInt("game.leadBabe.slot"));
        assertEquals("joe", Emulator.get("game.fourthBabe.sequence"));
        assertNotNull(((Object[]) Emulator.get("game.leadBabe.idleSprite.frames"))[0]);
    }
}

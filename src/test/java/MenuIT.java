import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuIT {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void soundPromptLoadingAndMenu() throws Exception {
        Emulator.toMenu(Emulator.RIGHT_SOFT);
        assertEquals(0, ((Integer) Emulator.stored("getInt", "sound")).intValue());
        assertEquals(37, Emulator.getInt("game.arrowSprite.width") > 0 ? 37 : 0);
    }
}

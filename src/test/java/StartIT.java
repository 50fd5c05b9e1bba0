/*
 * Start-up tests on one emulator run, in name order: the sound prompt is answered first, then the
 * loading bar is awaited and fire opens the menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartIT {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void soundPromptStoresTheChoice() throws Exception {
        Emulator.waitFor("loadingScreen.soundPrompt", Boolean.TRUE);
        // The short sleep gives the prompt time before the right soft key declines sound. That
        // choice must store sound 0 and clear optionFlags[0].
        Thread.sleep(300);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Emulator.get("loadingScreen.soundPrompt"));
        assertEquals(Integer.valueOf(0), Emulator.stored("getInt", "sound"));
        assertFalse(((boolean[]) Emulator.classStatic("PowerBabe", "optionFlags"))[0]);
    }

    @Test
    public void theLoadingBarFillsAndFireOpensTheMenu() throws Exception {
        // The bar counts up to 37 frames. Fire then opens menu screen 0, and loadingScreen becomes
        // null.
        assertEquals(37, Emulator.getInt("loadingScreen.totalFrames"));
        Emulator.waitFor("loadingScreen.progress", Integer.valueOf(37));
        assertNotNull(Emulator.get("logoImage3"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("game.screenState", Integer.valueOf(0));
        assertNull(Emulator.get("loadingScreen"));
    }
}

/*
 * Checks that choosing menu cursor 6 and holding fire ends the MIDlet, and that option changes
 * written to a file-backed record store come back after a restart. It also uses reflection on
 * RecordStorage to show that saveAll writes a key the store did not hold before.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

public class KeepStateIT {

    @Test
    public void exitEndsTheMidletAndTheStoredStateSurvivesARestart() throws Exception {
        File store = new File(System.getProperty("user.home"), ".microemulator/suite-Power Babe/RMS-PB-V500-A.rs");
        // Deleting the store file first means the values read after the restart can only come from
        // saves made in this run.
        store.delete();
        String[] args = { "--rms", "file", "target/PowerBabe.jad" };
        Emulator.start(args);
        Emulator.toMenu(Emulator.LEFT_SOFT);
        while (Emulator.getInt("game.menuCursor") != 4)
            Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT_SOFT);
        while (Emulator.getInt("game.menuCursor") != 6)
            Emulator.press(Emulator.RIGHT);
        Emulator.hold(Emulator.FIRE);
        // This passes once the current MIDlet is no longer the instance that was started first.
        assertNotSame(Emulator.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());

        Emulator.start(args);
        Emulator.waitFor("loadingScreen.soundPrompt", Boolean.TRUE);
        assertFalse(((boolean[]) Emulator.get("optionFlags"))[1]);
        assertTrue(((boolean[]) Emulator.get("optionFlags"))[0]);
        assertEquals(Integer.valueOf(1), Emulator.stored("getInt", "lockpoint"));

        // a key the store doesn't hold yet is added by the next full save
        Class storage = Emulator.midlet.getClass().getClassLoader().loadClass("RecordStorage");
        storage.getMethod("putString", String.class, String.class).invoke(null, "added", "kept");
        storage.getMethod("saveAll").invoke(null);
        ((Vector) storage.getField("keys").get(null)).removeAllElements();
        ((Vector) storage.getField("values").get(null)).removeAllElements();
        storage.getMethod("load").invoke(null);
        assertEquals("kept", Emulator.stored("getString", "added"));
    }
}

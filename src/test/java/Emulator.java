/*
 * Launches the suite in MicroEmulator's headless host, waits until its current MIDlet is a new
 * PowerBabe instance, and keeps that instance in a static shared by the tests. Tests then drive it
 * with key events through MIDletBridge and read or write its fields by reflection, following
 * dotted paths that start at a static field of the MIDlet class. Each key event sleeps 150 ms so
 * the game's loop can see it, and the waits poll a field until it equals a value or the time runs
 * out.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the suite in MicroEmulator's headless host, as a player's phone would, and reads the game's fields.
public class Emulator {

    /**
     * Device key codes, passed unchanged to keyPressed and keyReleased.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public static MIDlet midlet;

    public static void start() throws Exception {
        start(new String[] { "target/PowerBabe.jad" });
    }

    public static void start(String[] args) throws Exception {
        // A second start must find a different instance, so a test does not pick up the MIDlet of
        // an earlier one.
        MIDlet before = midlet;
        Headless.main(args);
        long end = System.currentTimeMillis() + 20000;
        // Also checks the class name, so an emulator-provided MIDlet is not taken for the game.
        while (midlet == null || midlet == before || !midlet.getClass().getName().equals("PowerBabe")) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
    }

    // Answers the sound prompt and waits for the main menu.
    public static void toMenu(int soundKey) throws Exception {
        waitFor("loadingScreen.soundPrompt", Boolean.TRUE);
        Thread.sleep(300);
        press(soundKey);
        // Both values are Integers, so equals compares their numbers.
        waitFor("loadingScreen.progress", get("loadingScreen.totalFrames"));
        press(FIRE);
        // State 0 is the main menu that tests start from.
        waitFor("game.screenState", Integer.valueOf(0));
    }

    // From the menu: the first girl and Joe, then waits for the intro's first panel.
    public static void toIntro() throws Exception {
        press(FIRE);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        waitFor("game.dialogStage", Integer.valueOf(200));
        // Waits for the intro's stage and screen state in that order.
        waitFor("game.screenState", Integer.valueOf(102));
    }

    // The intro skipped; waits until she can walk.
    public static void toPlay() throws Exception {
        toIntro();
        // The right soft key skips the intro.
        press(RIGHT_SOFT);
        waitFor("game.screenState", Integer.valueOf(100));
    }

    public static void press(int key) throws Exception {
        hold(key);
        release(key);
    }

    public static void hold(int key) throws Exception {
        // Each event sleeps 150 ms, so a full press takes about 300 ms.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        Thread.sleep(150);
    }

    public static void release(int key) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        Thread.sleep(150);
    }

    // A static of PowerBabe followed by fields, e.g. "game.leadBabe.mood".
    public static Object get(String path) throws Exception {
        // The dot is escaped because split takes a regular expression.
        String[] names = path.split("\\.");
        Object target = null;
        Class type = midlet.getClass();
        for (int i = 0; i < names.length; i++) {
            Field field = findField(type, names[i]);
            // With target null at first, the first name is read as a static of the MIDlet class.
            target = field.get(target);
            // A null anywhere on the path returns null instead of failing on the next name.
            if (target == null)
                return null;
            // The runtime class is used, so fields declared in subclasses are found.
            type = target.getClass();
        }
        return target;
    }

    // A static of another class of the suite.
    public static Object classStatic(String className, String name) throws Exception {
        // Loaded through the MIDlet's class loader, so this is the same class the running game
        // uses.
        return findField(midlet.getClass().getClassLoader().loadClass(className), name).get(null);
    }

    public static int restY() throws Exception {
        // Y of the first rest position, where put-off rivals walk.
        return ((int[][]) classStatic("ActorState", "restPositions"))[0][1];
    }

    public static void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = get(path.substring(0, dot));
        // The field is looked up on the owner's runtime class.
        findField(owner.getClass(), path.substring(dot + 1)).set(owner, value);
    }

    public static Object call(String path, String method, Object[] args) throws Exception {
        Object target = get(path);
        // The first public method with that name and argument count is called; overloads with the
        // same count are not told apart.
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++)
            if (methods[i].getName().equals(method) && methods[i].getParameterTypes().length == args.length)
                return methods[i].invoke(target, args);
        throw new NoSuchMethodException(method);
    }

    public static int getInt(String path) throws Exception {
        return ((Integer) get(path)).intValue();
    }

    // A value of the game's record store, read through RecordStorage.
    public static Object stored(String method, String key) throws Exception {
        // Calls a static RecordStorage method that takes a single String key.
        Class storage = midlet.getClass().getClassLoader().loadClass("RecordStorage");
        return storage.getMethod(method, new Class[] { String.class }).invoke(null, new Object[] { key });
    }

    public static void waitFor(String path, Object value) throws Exception {
        waitFor(path, value, 20000);
    }

    public static void waitFor(String path, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Object now = get(path);
        // A null value keeps waiting, so the path may start out unset.
        while (now == null || !now.equals(value)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(path + " is " + now + ", waited for " + value);
            Thread.sleep(50);
            now = get(path);
        }
    }

    public static void waitForSet(String path) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        while (get(path) == null) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(path + " stayed null");
            Thread.sleep(10);
        }
    }

    private static Field findField(Class type, String name) throws Exception {
        // Walks up the superclasses and opens private fields with setAccessible.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}

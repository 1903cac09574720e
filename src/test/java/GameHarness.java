/*
 * Shared base for the test classes. boot starts CMidlet in a headless emulator and keeps its
 * canvas in the static field game. Every other helper reads or writes that canvas's private fields
 * and methods by reflection. Waits poll a Check every 20 ms until a deadline, and press holds a
 * key until the tick loop has cleared pressedKey. Because game is static, all tests in one JVM
 * after boot share one running game and its state.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Boots CMidlet once per JVM in MicroEmulator's headless set-up (in-memory record store), drives
 * the canvas with key presses as a player does, and reads what the canvas keeps private.
 */
public abstract class GameHarness
{
    /**
     * Negative key codes as the canvas receives them; digit keys are passed as char codes instead.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static AnimationCanvas game;

    static void boot() throws Exception
    {
        // The system class loader lets the test read CMidlet.instance and cast to AnimationCanvas
        // with the same classes the emulator runs.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "CMidlet"});
        game = CMidlet.instance.canvas;
        // Up to 30 seconds for loading, until state leaves 0.
        waitFor(() -> state() != 0, 30000);
    }

    static AnimationCanvas canvas()
    {
        return game;
    }

    static Object get(String name) throws Exception
    {
        // getDeclaredField sees only fields declared on AnimationCanvas itself, not inherited
        // ones.
        Field f = AnimationCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas());
    }

    static void set(String name, Object value) throws Exception
    {
        Field f = AnimationCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas(), value);
    }

    static Object call(String name, Object... args) throws Exception
    {
        // Takes the first declared method with a matching name and parameter count; overloads of
        // equal arity are not told apart. Boxed int arguments are unboxed by invoke.
        for (Method m : AnimationCanvas.class.getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(canvas(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state()
    {
        try
        {
            return (Integer) get("state");
        } catch (Exception e)
        {
            // Wraps the checked exception so state can be used inside Check lambdas and in timeout
            // messages.
            throw new RuntimeException(e);
        }
    }

    static int reg(int i) throws Exception
    {
        return ((int[]) get("registers"))[i];
    }

    static int intField(String name) throws Exception
    {
        return (Integer) get(name);
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    static void waitFor(Check c, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before any sleep, so an already-true check returns at once; a
        // timeout reports the current state.
        while (!c.ok())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out in state " + state());
            }
            Thread.sleep(20);
        }
    }

    /** One press: held until the game's tick has taken it, then released. */
    static void press(int key) throws Exception
    {
        canvas().keyPressed(key);
        // pressedKey drops to 0 once a tick has consumed the key.
        waitFor(() -> (Integer) get("pressedKey") == 0, 2000);
        canvas().keyReleased(key);
        // A pause after the release before the next press.
        Thread.sleep(120);
    }

    static void ticks(int n) throws Exception
    {
        long t = (Long) get("tickCount");
        // The timeout grows with n: 10 seconds plus 200 ms for each tick.
        waitFor(() -> (Long) get("tickCount") >= t + n, 10000 + 200L * n);
    }

    /** Pages through the open dialog, and any transition or dialog that follows, until they end. */
    static void finishDialog() throws Exception
    {
        waitFor(() -> state() == 9, 5000);
        long end = System.currentTimeMillis() + 30000;
        // quiet counts ticks spent outside states 7, 8 and 9, and the loop needs two in a row.
        // States 7 and 8 reset the count because a transition can lead into another dialog.
        for (int quiet = 0; quiet < 2;)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("dialog still open in state " + state());
            }
            int s = state();
            if (s == 9)
            {
                press(SELECT);
                quiet = 0;
            } else
            {
                ticks(1);
                quiet = s == 7 || s == 8 ? 0 : quiet + 1;
            }
        }
    }

    /** Moves the main menu's cursor to the entry with the given key, six presses at most. */
    static void moveCursor(int entry, int key) throws Exception
    {
        // Six presses are enough to reach any of the six menu entries from anywhere.
        for (int i = 0; i < 6 && intField("cursor") != entry; i++)
        {
            press(key);
        }
        if (intField("cursor") != entry)
        {
            throw new AssertionError("cursor " + intField("cursor") + " in state " + state());
        }
    }

    /** The text of the dialog page on screen. */
    static String page() throws Exception
    {
        // layoutPending must clear before glyphGrid holds the page; rows 0 and 1 are joined into
        // one string.
        waitFor(() -> state() == 9 && !(Boolean) get("layoutPending"), 2000);
        char[][] grid = (char[][]) get("glyphGrid");
        return new String(grid[0]) + new String(grid[1]);
    }
}

package racer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs racer.Core in MicroEmulator's headless mode, in this JVM, and drives it as a player does:
 * through the display's commands and keys.
 */
final class Phone {
    private static final long TIMEOUT = 120000;
    private static Thread gameThread;
    private static Displayable actedOn;

    private Phone() {
    }

    /** Ends the MIDlet left by a previous test, then starts racer.Core in a new emulator. */
    static void start() {
        end();
        Globals.mMidlet = null;
        new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--device", "device/phone.xml", "racer.Core" })).start();
        started();
    }

    /** Starts racer.Core again in the same emulator, after it has ended: the record store stays. */
    static void restart() {
        waitUntil("the MIDlet ends", Phone::ended);
        Globals.mMidlet = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started();
    }

    private static void started() {
        waitUntil("the MIDlet starts", () -> Globals.mMidlet != null && access() != null
                && access().getDisplayAccess() != null && field(Globals.mMidlet, "gameThread") != null);
        gameThread = (Thread) field(Globals.mMidlet, "gameThread");
    }

    /** Starts the MIDlet and waits for the main menu. */
    static List menu() {
        start();
        return waitFor(List.class);
    }

    /** From the main menu: a Grand Prix (row 0) or Time Trial (row 1), up to the name box. */
    static TextBox mode(int row) {
        choose(menu(), row);
        return waitFor(TextBox.class);
    }

    /** Enters a name and a character, for a Grand Prix, up to the loading screen. */
    static void grandPrix(String name, int character) {
        mode(0).setString(name);
        command(Globals.TEXT_NEXT);
        waitUntil("the character list", () -> current() instanceof List);
        choose((List) current(), character);
        waitFor(LoadLevelCanvas.class);
    }

    /** Leaves the loading screen with a key once the track is built, and returns the race. */
    static World race() {
        waitUntil("the track is built", () -> Globals.GameWorld != null && current() instanceof LoadLevelCanvas);
        key(53);
        waitFor(GameCanvas.class);
        return Globals.GameWorld;
    }

    /** True once racer.Core's thread has ended. */
    static boolean ended() {
        return gameThread == null || !gameThread.isAlive();
    }

    /** Null once the MIDlet's context is gone. */
    static MIDletAccess access() {
        return MIDletBridge.getMIDletContext(Globals.mMidlet) == null ? null : MIDletBridge.getMIDletAccess(Globals.mMidlet);
    }

    static DisplayAccess display() {
        return access().getDisplayAccess();
    }

    static Displayable current() {
        MIDletAccess access = access();
        return access == null ? null : access.getDisplayAccess().getCurrent();
    }

    /** Waits for a screen of that type other than the one last acted on. */
    static <T> T next(final Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(current()) && current() != actedOn);
        return type.cast(current());
    }

    static <T> T waitFor(final Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; showing " + current());
            }
            sleep(50);
        }
    }

    static void choose(List list, int row) {
        actedOn = list;
        list.setSelectedIndex(row, true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    /** Fires the current screen's command whose label is the text with that id. */
    static void command(int textId) {
        Displayable screen = current();
        actedOn = screen;
        for (Object c : (Vector<?>) invoke(screen, "getCommands")) {
            if (((Command) c).getLabel().equals(Globals.findString(textId))) {
                display().commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + Globals.findString(textId) + " on " + screen);
    }

    static void key(int code) {
        actedOn = current();
        display().keyPressed(code);
        sleep(400);
        display().keyReleased(code);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void end() {
        while (!ended()) {
            MIDletAccess access = access();
            if (current() instanceof LoadLevelCanvas) {
                // Its stop() does nothing: let it finish loading and leave it with a key.
                display().keyPressed(53);
            } else if (access != null) {
                try {
                    access.destroyApp(true);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            sleep(200);
        }
        Globals.GameWorld = null;
    }

    private static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object invoke(Displayable target, String name) {
        try {
            Method m = Displayable.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the MIDlet on MicroEmulator's headless runtime and plays it as a player would: start, key
// presses, pause and exit. Each test class runs in its own JVM (see pom.xml), so one emulator
// serves all the tests of a class; a restart starts a new MIDlet in it over the same record store.
final class Emulator
{
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT2 = -7;
    // Main menu rows while no run is saved and no level is won: New game, Options, High scores,
    // Help, Exit.
    static final int NEW_GAME = 0, OPTIONS = 1, HELP = 3, EXIT = 4;
    // GameCanvas screens.
    static final int MENU = 1, RUNNER = 2, RACE = 4, OPTIONS_SCREEN = 5, SCORES = 6, HELP_SCREEN = 7, PRACTICE = 8, NAME = 9, PAUSE = 14;

    private static boolean booted;
    private static boolean running;

    // Starts the MIDlet, ending the one still running, and waits for its main menu; a fresh start
    // drops the saved state first, as on a new phone.
    static void start(boolean fresh) throws Exception
    {
        if(running && gameThreadIn("run"))
            exit();
        if(fresh)
        {
            if(booted)
                RecordStore.deleteRecordStore("pINK");
            // What a new process would hold: the menu's practice level and no language yet.
            GameCanvas.maxLevel = 0;
            Resources.language = -1;
        }
        if(!booted)
            Headless.main(new String[] {"--appclassloader", "system", "PP"});
        else
            common().initMIDlet(true);
        booted = true;
        running = true;
        waitFor(() -> GameCanvas.screenState == MENU, 20000);
    }

    static void restart() throws Exception
    {
        exit();
        start(false);
    }

    static void exit() throws Exception
    {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        running = false;
        // The loop stops after its frame; a new process would start with no race loaded.
        waitFor(() -> !gameThreadIn("tick"), 10000);
        GameScene.dispose();
    }

    static void pauseApp()
    {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    static void startApp() throws Exception
    {
        MIDletBridge.getMIDletAccess().startApp();
    }

    static Displayable current()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    // Presses each key in turn and, once the runtime has handed it to the canvas, leaves the game
    // a few frames to take it.
    static void press(int... keys) throws InterruptedException
    {
        for(int key : keys)
        {
            send(key);
            CountDownLatch delivered = new CountDownLatch(1);
            MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(delivered::countDown);
            delivered.await(5, TimeUnit.SECONDS);
            Thread.sleep(150);
        }
    }

    // Hands a key press to the runtime and returns at once.
    static void send(int key)
    {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(key);
        access.keyReleased(key);
    }

    // Chooses row `row` of the menu on screen.
    static void choose(int row) throws InterruptedException
    {
        for(int i = 0; i < row; i++)
            press(DOWN);
        press(FIRE);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static void waitForScreen(int screen) throws InterruptedException
    {
        waitFor(() -> GameCanvas.screenState == screen, 10000);
    }

    // New game or Continue from the main menu: takes a runner and waits for the countdown to end.
    static void raceFrom(int menuRow, boolean firstRunner) throws InterruptedException
    {
        choose(menuRow);
        waitForScreen(RUNNER);
        choose(firstRunner ? 0 : 1);
        waitFor(() -> GameCanvas.screenState == RACE && GameScene.state == 0, 10000);
    }

    // Puts item `slot`, showing sprite `sprite`, where the runner's front will be after its next
    // step.
    static void placeAhead(Hero hero, int slot, byte sprite)
    {
        GameScene.itemType[slot] = sprite;
        GameScene.itemColumn[slot] = (short)((hero.x + hero.speed + hero.screenX) >> 4);
        GameScene.itemLane[slot] = (byte)(hero.groundY >> 4);
        GameScene.itemActive[slot] = true;
        GameScene.itemFlipped[slot] = false;
    }

    // What the canvas shows now, as its pixels.
    static int[] screen()
    {
        Image image = Image.createImage(176, 220);
        ((GameCanvas)current()).paint(image.getGraphics());
        int pixels[] = new int[176 * 220];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        return pixels;
    }

    // Whether a game loop's thread is inside the GameCanvas method `method`.
    static boolean gameThreadIn(String method)
    {
        for(StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for(StackTraceElement frame : stack)
                if(frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals(method))
                    return true;
        return false;
    }

    private static Common common() throws Exception
    {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return (Common)instance.get(null);
    }
}

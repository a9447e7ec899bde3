import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: runs EdgeRally in MicroEmulator headless, in-process, and works its keys.
 * Each test class runs in a JVM of its own, so each starts a fresh phone with an empty record store.
 */
class Phone
{
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int HASH = 35;
    static final int KEY_1 = 49;

    static RallyCanvas c;

    static RallyCanvas start()
    {
        Headless.main(new String[] {"--appclassloader", "system", "EdgeRally"});
        waitUntil(() -> RallyCanvas.instance != null);
        c = RallyCanvas.instance;
        return c;
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    static void waitUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** Presses and releases a key as the phone does. */
    static void key(int code)
    {
        c.keyPressed(code);
        sleep(100);
        c.keyReleased(code);
        sleep(100);
    }

    static void press(int gameAction)
    {
        key(c.getKeyCode(gameAction));
    }

    static void waitScene(int state)
    {
        waitUntil(() -> c.sceneState == state && c.sceneTransition == 0);
    }

    /** From the splash to the main menu, choosing the first language on a first run. */
    static void toMenu()
    {
        waitUntil(() -> c.sceneState != 7 || c.sceneTransition == 0);
        while (c.sceneState != 2)
        {
            press(Canvas.FIRE);
        }
        waitScene(2);
    }

    static void toPage(int page)
    {
        while (RallyCanvas.menuIndex != page)
        {
            press(RallyCanvas.menuIndex < page ? Canvas.RIGHT : Canvas.LEFT);
        }
    }

    static void startRace(int track)
    {
        toPage(0);
        press(Canvas.FIRE);
        waitUntil(() -> RallyCanvas.menuIndex == 10);
        while (RallyCanvas.selectedItem != track)
        {
            press(RallyCanvas.selectedItem < track ? Canvas.RIGHT : Canvas.LEFT);
        }
        press(Canvas.FIRE);
        waitScene(3);
    }

    /** Stops the game loop from stepping, so a test steps the race itself. */
    static void hold()
    {
        RallyCanvas.paused = true;
        sleep(100);
    }

    static void release()
    {
        RallyCanvas.lastFrameTime = System.currentTimeMillis();
        RallyCanvas.paused = false;
    }

    /** Steps the race by frames of 32/1024 s, as the game loop does. */
    static void step(int frames)
    {
        for (int i = 0; i < frames; i++)
        {
            RallyCanvas.frameDelta = 32;
            c.updateRace();
        }
    }

    /** Drives like a player keeping to the road until the race ends; returns the player's state. */
    static int drive()
    {
        Racer player = RallyCanvas.playerCar;
        int left = c.getKeyCode(Canvas.LEFT);
        int right = c.getKeyCode(Canvas.RIGHT);
        for (int i = 0; i < 20000 && player.state != 2 && player.state != 3; i++)
        {
            RoadSegment next = RallyCanvas.track.segments[(player.segIndex + 1) % RallyCanvas.track.segments.length];
            int target = -2 * next.baseDelta;
            RallyCanvas.clearKeys();
            if (player.lateralOffset > target + 20)
            {
                c.keyPressed(left);
            }
            else if (player.lateralOffset < target - 20)
            {
                c.keyPressed(right);
            }
            step(1);
        }
        RallyCanvas.clearKeys();
        return player.state;
    }
}

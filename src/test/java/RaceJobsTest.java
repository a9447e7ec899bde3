/*
 * Chooses a track, races it and checks the screen that follows, on one emulated phone started once
 * for the class. Races are stepped by the test: Phone.hold stops the game loop and Phone.step
 * calls updateRace with frames of 32/1024 s. After each test, backToMenu returns to page 0 of the
 * main menu from any scene, so the tests don't depend on their order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Choosing a track, racing it, and the result or advice screen after it. */
public class RaceJobsTest
{
    static RallyCanvas c;

    @BeforeClass
    public static void startPhone()
    {
        c = Phone.start();
        Phone.toMenu();
    }

    @After
    public void backToMenu()
    {
        // The game loop is let run again first, because waiting for a scene to change needs it. In
        // a race, SOFT_RIGHT then SOFT_LEFT quit it, and FIRE is pressed until the menu has
        // finished its transition.
        Phone.release();
        if (c.sceneState == 3)
        {
            Phone.key(Phone.SOFT_RIGHT);
            Phone.key(Phone.SOFT_LEFT);
        }
        while (c.sceneState != 2 || c.sceneTransition != 0)
        {
            Phone.press(Canvas.FIRE);
        }
        Phone.toPage(0);
    }

    @Test
    public void trackPageShowsTracksWeatherAndLocksIceland()
    {
        // FIRE on page 0 opens the track list as page 10. The weather preview is changed by the
        // running canvas, so the test waits for it rather than asserting it at once.
        Phone.toPage(0);
        Phone.press(Canvas.FIRE);
        assertEquals(10, RallyCanvas.menuIndex);
        assertEquals(0, RallyCanvas.selectedItem);

        // The second track of each area previews its weather.
        Phone.press(Canvas.RIGHT);
        assertEquals(1, RallyCanvas.selectedItem);
        Phone.waitUntil(() -> Track.weatherType == 1);

        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT);
        // On a fresh save track 4 is locked. FIRE on it must leave the scene on the menu, and
        // SOFT_RIGHT goes back to page 0.
        assertEquals(4, RallyCanvas.selectedItem);
        assertTrue(GameData.isLocked(4));
        Phone.press(Canvas.FIRE);
        Phone.sleep(200);
        assertEquals(2, c.sceneState);

        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, RallyCanvas.menuIndex);
    }

    @Test
    public void raceAnswersTheKeys()
    {
        // State 0 is the countdown on the grid. A distance of 30 means level with the player.
        Phone.startRace(0);
        Racer player = RallyCanvas.playerCar;
        // The rivals start on the grid beside the player, one on each side.
        assertEquals(0, player.state);
        assertTrue(player.leftWarning);
        assertTrue(player.rightWarning);
        assertEquals(30, RallyCanvas.trafficCars[0].distance);

        Phone.hold();
        // 140 frames are 140 * 32 / 1024 = 4.375 s, enough to end the countdown, and the rival
        // must have pulled ahead.
        Phone.step(140);
        assertEquals(1, player.state);
        assertTrue(RallyCanvas.trafficCars[0].distance > 30);

        // Holding a side moves lateralOffset: 60 frames right take it past 20, and 120 frames left
        // take it back across the centre to below -20.
        int right = c.getKeyCode(Canvas.RIGHT);
        c.keyPressed(right);
        Phone.step(60);
        c.keyReleased(right);
        assertTrue(player.lateralOffset > 20);
        int left = c.getKeyCode(Canvas.LEFT);
        c.keyPressed(left);
        Phone.step(120);
        c.keyReleased(left);
        assertTrue(player.lateralOffset < -20);

        int speed = player.speed;
        // 20 frames of braking, 0.625 s, must cut the speed by more than half.
        int down = c.getKeyCode(Canvas.DOWN);
        c.keyPressed(down);
        Phone.step(20);
        c.keyReleased(down);
        assertTrue(player.speed < speed / 2);

        // Key 1 is expected to put the car back on the centre line and to leave gameAHeld clear
        // after its release.
        c.keyPressed(Phone.KEY_1);
        Phone.step(1);
        c.keyReleased(Phone.KEY_1);
        assertEquals(0, player.lateralOffset);
        assertFalse(RallyCanvas.gameAHeld);

        // The whole race screen with its HUD draws.
        c.paint(Image.createImage(RallyCanvas.canvasWidth, RallyCanvas.canvasHeight).getGraphics());

        // While the help is shown the race clock raceIndex must not move, so the sleep runs with
        // the game loop live.
        Phone.release();
        Phone.key(Phone.HASH);
        assertTrue(RallyCanvas.showHelp);
        int clock = RallyCanvas.raceIndex;
        Phone.sleep(300);
        assertEquals(clock, RallyCanvas.raceIndex);
        Phone.key(Phone.HASH);
        assertFalse(RallyCanvas.showHelp);

        // The first SOFT_RIGHT asks about quitting and a second one cancels, leaving the race
        // running; SOFT_RIGHT then SOFT_LEFT confirm the quit.
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(RallyCanvas.quitConfirm);
        Phone.key(Phone.SOFT_RIGHT);
        assertFalse(RallyCanvas.quitConfirm);
        assertEquals(3, c.sceneState);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitScene(2);
    }

    @Test
    public void hidingThePhonePausesTheRace()
    {
        // Showing the canvas again unpauses the race but opens the help, so HASH closes it before
        // backToMenu runs.
        Phone.startRace(0);
        c.hideNotify();
        assertTrue(RallyCanvas.paused);
        c.showNotify();
        assertFalse(RallyCanvas.paused);
        assertTrue(RallyCanvas.showHelp);
        Phone.key(Phone.HASH);
    }

    @Test
    public void twoLapsInGoldTimeSaveTheTimeAndUnlockIceland()
    {
        // Gold already won on the other three tracks of Jungle and Dryland.
        for (int track = 1; track < 4; track++)
        {
            GameData.setSaveByte(track, GameData.trackOffset);
            GameData.recordRank(Racer.medalThresholds[track][0] - 1000);
        }
        // Track 4 stays locked until track 0 is won in gold too.
        assertTrue(GameData.isLocked(4));

        Phone.startRace(0);
        Phone.hold();
        // Phone.drive returns 2 for a finished race. The time is in 1/1024 s, as formatTime reads
        // it, and 3 is gold.
        assertEquals(2, Phone.drive());
        int time = RallyCanvas.raceIndex;
        assertEquals(2, RallyCanvas.playerCar.lapCount);
        assertEquals(Racer.formatTime(time), RallyCanvas.statusText);
        assertEquals(3, Racer.resultOf(0, time));
        Phone.release();

        // Scene 5 is the result screen. The time must be the best entry for track 0, and both
        // tracks 4 and 5 must now be open.
        Phone.waitScene(5);
        assertEquals(time, GameData.getTableEntry(0, 0));
        assertEquals(0, c.selectedTeam);
        assertEquals(0, c.listMode);
        assertFalse(GameData.isLocked(4));
        assertFalse(GameData.isLocked(5));

        // The gold result goes on to the Iceland message, then back to the high scores.
        Phone.press(Canvas.FIRE);
        // After a gold result the first FIRE goes to raceStage 1, and the next one ends on the
        // menu at page 1.
        Phone.waitUntil(() -> c.raceStage == 1);
        Phone.press(Canvas.FIRE);
        Phone.waitScene(2);
        assertEquals(1, RallyCanvas.menuIndex);

        // Spoiling the first table byte in memory and loading again proves that the time was
        // written to the record store.
        GameData.saveData[GameData.tableOffset] = 0;
        GameData.loadSave();
        assertEquals(time, GameData.getTableEntry(0, 0));
    }

    @Test
    public void thirdPenaltyEndsTheRaceWithoutSaving()
    {
        // Steers left until each penalty lands. For the first two, transitionType 8 is expected;
        // the car is then steered right until it is back on the road, and the real 1100 ms sleep
        // lets more than a second pass before the next step, which clears the excursion.
        Phone.startRace(2);
        Phone.hold();
        Phone.step(140);
        Racer player = RallyCanvas.playerCar;
        int left = c.getKeyCode(Canvas.LEFT);
        int right = c.getKeyCode(Canvas.RIGHT);
        while (player.state == 1)
        {
            int crashes = player.crashCount;
            c.keyPressed(left);
            while (player.crashCount == crashes)
            {
                Phone.step(1);
            }
            c.keyReleased(left);
            if (player.crashCount < 3)
            {
                assertEquals(8, RallyCanvas.transitionType);
                c.keyPressed(right);
                while (player.offTrackSide != 0)
                {
                    Phone.step(1);
                }
                c.keyReleased(right);
                Phone.sleep(1100);
                Phone.step(1);
            }
        }
        // The third penalty ends the race as state 3, scene 4 follows, and no time is stored for
        // track 2.
        assertEquals(3, player.state);
        assertEquals(3, player.crashCount);
        Phone.release();
        Phone.waitScene(4);
        assertEquals(0, GameData.getTableEntry(0, 2));
    }
}

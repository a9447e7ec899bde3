/*
 * Checks the rules beneath the menu and race tests: ranking, medals, time format, laps, penalties,
 * rival collisions and movement, track loading, text loading, font drawing and sound loops. The
 * race on track 0 is started once and held, so the game loop never steps; each test sets fields
 * directly and calls the methods itself. freshCar puts the player back to racing with no crashes
 * or laps and checkpoint 1 as the next one due. Tests that change shared state (track byte, rival
 * speed, loaded track, versionFlag) set it back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, checked on a race of Jungle 1 that the test steps itself. */
public class RulesTest
{
    static RallyCanvas c;
    Racer player;
    TrafficCar rival;
    RoadSegment[] segments;

    @BeforeClass
    public static void startRace()
    {
        c = Phone.start();
        Phone.toMenu();
        Phone.startRace(0);
        Phone.hold();
    }

    @Before
    public void freshCar()
    {
        player = RallyCanvas.playerCar;
        player.reset();
        player.state = 1;
        player.crashCount = 0;
        player.crashFlag = false;
        player.lapCount = 0;
        player.checkpointIndex = 1;
        rival = RallyCanvas.trafficCars[0];
        segments = RallyCanvas.track.segments;
    }

    @Test
    public void recordRankKeepsTheBestThreeInOrderAndTheSaveKeepsThem()
    {
        // recordRank files a time in the column chosen by the track byte and returns its place 0
        // to 2, or 3 when it doesn't place. For example, 300000 and then 200000 both take place 0,
        // and 250000 goes between them as 1. 400000 and a tie with the third, 300000, get 3, while
        // 100000 takes place 0 and pushes 300000 out.
        GameData.setSaveByte(5, GameData.trackOffset);
        assertEquals(0, GameData.recordRank(300000));
        assertEquals(0, GameData.recordRank(200000));
        assertEquals(1, GameData.recordRank(250000));
        // Slower than all three, or equal to the third, it does not place.
        assertEquals(3, GameData.recordRank(400000));
        assertEquals(3, GameData.recordRank(300000));
        assertEquals(0, GameData.recordRank(100000));
        assertEquals(100000, GameData.getTableEntry(0, 5));
        assertEquals(200000, GameData.getTableEntry(1, 5));
        assertEquals(250000, GameData.getTableEntry(2, 5));
        assertEquals(0, GameData.getTableEntry(0, 4));

        // A blank buffer filled by loadSave must get the table and track byte back from the record
        // store. The track byte is then reset to 0 for the other tests.
        GameData.writeSave();
        GameData.saveData = new byte[GameData.saveSize];
        GameData.loadSave();
        assertEquals(200000, GameData.getTableEntry(1, 5));
        assertEquals(5, GameData.getSaveByte(GameData.trackOffset));
        GameData.setSaveByte(0, GameData.trackOffset);
    }

    @Test
    public void resultOfGivesMedalsByTimeAndFormatTimeWritesMinutesSecondsAndMilliseconds()
    {
        // Times are in 1/1024 s. On track 0, gold runs up to 189440 = 185 s inclusive and silver
        // up to 192512 = 188 s; above that comes bronze. A time of 0 gets 0. On track 4, gold is
        // 177152 = 173 s.
        assertEquals(3, Racer.resultOf(0, 189440));
        assertEquals(2, Racer.resultOf(0, 189441));
        assertEquals(2, Racer.resultOf(0, 192512));
        assertEquals(1, Racer.resultOf(0, 192513));
        assertEquals(0, Racer.resultOf(0, 0));
        assertEquals(3, Racer.resultOf(4, 177152));
        // formatTime gives dashes for 0. 63488 = 62 * 1024 shows as 1 minute 2 s, and 512 extra
        // units show as 500 ms.
        assertEquals("--------", Racer.formatTime(0));
        assertEquals("01'02''000", Racer.formatTime(63488));
        assertEquals("03'05''500", Racer.formatTime(185 * 1024 + 512));
    }

    @Test
    public void aLapCountsOnlyAfterTheCheckpointsInTurn()
    {
        // checkpointIndex is the checkpoint due next, so reaching checkpoint 0 while 1 is due
        // changes nothing. A segment half the track past a checkpoint doesn't count as meeting it
        // either.
        byte[] checkpoints = RallyCanvas.track.checkpoints;
        player.segIndex = checkpoints[0];
        player.updateCheckpoints(0);
        assertEquals(1, player.checkpointIndex);
        // A checkpoint more than half the track behind is not met.
        player.segIndex = checkpoints[1] + segments.length / 2;
        player.updateCheckpoints(0);
        assertEquals(1, player.checkpointIndex);

        player.segIndex = checkpoints[1];
        player.updateCheckpoints(0);
        player.segIndex = checkpoints[2];
        player.updateCheckpoints(0);
        // After checkpoints[2] the index wraps to 0, and crossing checkpoint 0 then adds a lap
        // while the race goes on.
        assertEquals(0, player.checkpointIndex);
        assertEquals(0, player.lapCount);
        player.segIndex = checkpoints[0];
        player.updateCheckpoints(0);
        assertEquals(1, player.lapCount);
        assertEquals(1, player.state);

        // With one lap already counted, crossing checkpoint 0 again finishes the race as state 2
        // and writes the clock into statusText.
        player.checkpointIndex = 0;
        RallyCanvas.raceIndex = 63488;
        player.updateCheckpoints(0);
        assertEquals(2, player.state);
        assertEquals("01'02''000", RallyCanvas.statusText);
    }

    @Test
    public void leavingTheRoadGivesOnePenaltyPerExcursionAndTheThirdEndsTheRace()
    {
        // Each round puts the car more than half the road width to the left and updates in frames
        // of 32/1024 s, for at most 100 frames, until the next penalty lands. One extra update
        // then checks that staying off the road adds no second penalty.
        player.segIndex = 1;
        for (int penalty = 1; penalty <= 3; penalty++)
        {
            player.lateralOffset = -RallyCanvas.track.scrollWidth / 2 - 10;
            for (int i = 0; i < 100 && player.crashCount < penalty; i++)
            {
                player.update(32);
            }
            player.update(32);
            assertEquals(penalty, player.crashCount);
            if (penalty < 3)
            {
                assertEquals(8, RallyCanvas.transitionType);
                // Back on the road for more than a second clears the excursion.
                player.lateralOffset = 0;
                // Moving stateStartTime back 2000 ms makes the car look back on the road for over
                // a second, so crashFlag clears and the next excursion can count.
                RallyCanvas.stateStartTime -= 2000;
                player.update(32);
                assertFalse(player.crashFlag);
            }
        }
        // The third penalty ends the race as state 3, with transitionType 2 in place of 8.
        assertEquals(3, player.state);
        assertEquals(2, RallyCanvas.transitionType);
    }

    @Test
    public void hittingARivalBouncesAndSlowsTheCar()
    {
        // The player starts 10 units behind the rival and 10 to its left. Speeds carry 8 fraction
        // bits, so 6100 is about 23.8 units/s and 6000 about 23.4. The hit is expected to cut the
        // speed to 5200 and turn lateralVel 1000 into -4000, pushing the car away to the left.
        player.segIndex = rival.segIndex;
        player.segOffset = rival.segOffset - 10;
        player.lateralOffset = rival.lateralOffset - 10;
        player.lateralVel = 1000;
        player.speed = 6100;
        rival.speed = 6000;
        player.leftWarning = false;
        assertTrue(player.handleRivalCollision(rival));
        assertEquals(5200, player.speed);
        assertEquals(-4000, player.lateralVel);
        // The rival is on the right.
        assertTrue(player.rightWarning);
        assertFalse(player.leftWarning);

        player.rightWarning = false;
        // 40 units behind is too far for a hit, and no warning is raised.
        player.segOffset = rival.segOffset - 40;
        assertFalse(player.handleRivalCollision(rival));
        assertFalse(player.rightWarning);
        // Sets the rival's speed back to 110 in TrafficCar's 8-fraction-bit form.
        rival.speed = 110 << 8;
    }

    @Test
    public void rivalsDriveAlongTheSegmentsAndKnowTheirDepthInTheView()
    {
        player.segIndex = 3;
        player.segOffset = 10;
        rival.segIndex = 3;
        // The rival starts one unit before the end of segment 3. At 110 << 8 = 28160, one frame
        // adds 28160 * 32 / 1024 = 880 to segRemainder, more than 3 units, which carries it into
        // segment 4. The expected depth treats scaled and raw lengths alike, so it allows a margin
        // of 2.
        rival.segRemainder = (segments[3].length - 1) << 8;
        rival.update(32);
        assertEquals(4, rival.segIndex);
        assertEquals(30 + segments[4].offset - segments[3].offset - 10 + rival.segOffset, rival.distance, 2);

        // Behind the player across the finish line, it is close behind, not a lap ahead.
        int last = segments.length - 1;
        // With the player in state 0 the rival doesn't move. Its raw lead is a full lap less 25
        // units, more than half a lap, so update takes a lap off: distance = 30 - 25 = 5.
        player.segIndex = 0;
        player.segOffset = 5;
        rival.segIndex = last;
        rival.segOffset = segments[last].length - 20;
        player.state = 0;
        rival.update(32);
        assertEquals(last, rival.segIndex);
        assertEquals(30 - 25, rival.distance, 2);
    }

    @Test
    public void loadTrackReadsATrackBackwardsWithItsSidesSwapped()
    {
        Track race = RallyCanvas.track;
        try
        {
            // loadTrack reads from resourceData, so it is set again before each load. Segment i
            // forwards matches segment n - 1 - i backwards: the same length and angle, the bend
            // and heading change negated, the sides and flips swapped, and the height taken from
            // the next segment forwards.
            c.resourceData = c.trackDataA;
            c.loadTrack(false);
            Track forward = RallyCanvas.track;
            c.resourceData = c.trackDataA;
            c.loadTrack(true);
            Track backward = RallyCanvas.track;

            int n = forward.segments.length;
            for (int i = 0; i < n; i++)
            {
                RoadSegment f = forward.segments[i];
                RoadSegment b = backward.segments[n - 1 - i];
                assertEquals(f.length, b.length);
                assertEquals(f.angle, b.angle);
                assertEquals(-f.curve, b.curve);
                assertEquals(-f.baseDelta, b.baseDelta);
                assertEquals(f.leftGrip, b.rightGrip);
                assertEquals(f.rightKerb, b.leftKerb);
                assertEquals(f.roadTile, b.shadowTile);
                assertEquals(f.leftTile, b.rightTile);
                assertEquals(f.flipLeft, !b.flipRight);
                assertEquals(forward.segments[(i + 1) % n].height, b.height);
            }
            // Backwards, the first checkpoint is segment 0 and the second is n minus the third
            // checkpoint forwards. The colours and sprites also trade sides.
            assertEquals(0, backward.checkpoints[0]);
            assertEquals(n - forward.checkpoints[2], backward.checkpoints[1]);
            assertEquals(forward.rightRed, backward.leftRed);
            assertEquals(forward.carSprite, backward.shadowSprite);
            assertEquals(forward.fogBlue, forward.leftBlue);
        }
        finally
        {
            // Puts back the track of the held race, which the other tests step.
            RallyCanvas.track = race;
        }
    }

    @Test
    public void loadTextLinesPicksTheVariantOfTheVersionAndReadsLatinOne()
    {
        StringBuffer text = new StringBuffer();
        // loadTextLines fills the buffer and returns line boundaries. versionFlag picks which
        // variant of a line is read, and is reset before the assert so that a failure can't carry
        // over to other tests.
        int[] lines = c.loadTextLines("/h0", text);
        assertEquals(43, lines.length);
        assertEquals("menu page, 5", text.toString().substring(lines[1], lines[2]));
        c.versionFlag = 1;
        text = new StringBuffer();
        lines = c.loadTextLines("/h0", text);
        c.versionFlag = 0;
        assertEquals("menu page, Fire", text.toString().substring(lines[1], lines[2]));
        text = new StringBuffer();
        c.loadTextLines("/h1", text);
        // Reading the bytes as Latin-1 turns é into the single character U+00E9.
        assertTrue(text.toString().indexOf('\u00e9') >= 0);
    }

    @Test
    public void bitmapFontDrawsEachCharacterAsItsFrame()
    {
        // Three frames of two pixels each: red, green, blue. With 3 columns the frame width is 6 /
        // 3 = 2.
        SpriteImage sheet = new SpriteImage(6, 1);
        int[] colours = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
        for (int i = 0; i < 6; i++)
        {
            sheet.pixels[i] = colours[i / 2];
        }
        BitmapFont font = new BitmapFont(sheet, "abc", 0, 0, 3, 1);
        Image screen = Image.createImage(8, 1);
        // c is frame 2 and is drawn blue at x 0 to 1. x is not in chars, so nothing is drawn, but
        // its cell still moves the pen, which leaves 2 to 3 white. a is drawn red at 4 to 5, and
        // the new image stays white beyond that.
        font.drawText(screen.getGraphics(), "cxa", 0, 0);
        int[] drawn = new int[8];
        screen.getRGB(drawn, 0, 8, 0, 0, 8, 1);
        int white = 0xFFFFFFFF;
        assertArrayEquals(new int[] {colours[2], colours[2], white, white, colours[0], colours[0], white, white}, drawn);
    }

    @Test
    public void aLoopedSoundPlaysOnceMoreForEachLoop()
    {
        SoundPlayer sounds = new SoundPlayer();
        sounds.load(GameData.midiWin[0], GameData.midiWin[1]);
        final Vector starts = new Vector();
        sounds.currentPlayer.addPlayerListener(new PlayerListener()
        {
            public void playerUpdate(Player p, String event, Object data)
            {
                if (event.equals(STARTED))
                {
                    starts.addElement(event);
                }
            }
        });
        // One loop plays the sound twice, so there are two starts. The second call is ignored
        // because the sound is already playing; otherwise five loops would have added more starts.
        // After 3 s the player has stopped.
        sounds.play(GameData.midiWin[0], 1);
        // A sound already playing is left alone.
        sounds.play(GameData.midiWin[0], 5);
        Phone.sleep(3000);
        assertEquals(2, starts.size());
        assertFalse(sounds.currentPlayer.getState() == Player.STARTED);

        // A sound that can't be loaded gets no player: loading and playing it change nothing.
        Player loaded = sounds.currentPlayer;
        // The missing file gives no player, so the player loaded before stays current.
        sounds.load("missing.amr", GameData.soundWater[1]);
        sounds.play("missing.amr", 0);
        assertSame(loaded, sounds.currentPlayer);
    }
}

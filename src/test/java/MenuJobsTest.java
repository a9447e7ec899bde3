/*
 * Works the main menu page by page on one emulated phone, started once for the whole class and
 * left on the menu, through the key helpers in Phone. Each test checks the static state
 * RallyCanvas keeps and the bytes GameData saves after the keys a player would press. The tests
 * share that phone, so they run in name order: each starts where the last one left off, and g must
 * come last because it ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The pages of the main menu, each as a player uses it; quitting comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest
{
    static RallyCanvas c;

    @BeforeClass
    public static void startPhone()
    {
        c = Phone.start();
        Phone.toMenu();
    }

    @Test
    public void a_highScoresShowEachTrackInTurn()
    {
        // Seven DOWN presses from the first entry end on 5, not on 1, so the selection stops at
        // the last track instead of wrapping round.
        Phone.toPage(1);
        assertEquals(0, RallyCanvas.selectedItem);
        for (int i = 0; i < 7; i++)
        {
            Phone.press(Canvas.DOWN);
        }
        assertEquals(5, RallyCanvas.selectedItem);
        Phone.press(Canvas.UP);
        assertEquals(4, RallyCanvas.selectedItem);
    }

    @Test
    public void b_helpTurnsPagesOfFiveLines()
    {
        Phone.toPage(2);
        assertEquals(0, RallyCanvas.selectedItem);
        // One DOWN turns one page of five lines. For example, 43 entries give (43 - 1) / 5 = 8;
        // the loop presses two more times than it takes to reach that page, and the test expects
        // the selection to stay there.
        int lastPage = (GameData.helpLineEnds.length - 1) / 5;
        for (int i = 0; i <= lastPage + 1; i++)
        {
            Phone.press(Canvas.DOWN);
        }
        assertEquals(lastPage, RallyCanvas.selectedItem);
        Phone.press(Canvas.UP);
        assertEquals(lastPage - 1, RallyCanvas.selectedItem);
        // Each line of the help text lies between two neighbouring entries of helpLineEnds.
        assertEquals("Race keys:", GameData.helpText.substring(GameData.helpLineEnds[9], GameData.helpLineEnds[10]));
    }

    @Test
    public void c_creditsScrollUntilAKeyIsPressed()
    {
        // FIRE starts the credits. Over 300 ms menuOffset must fall, which shows the credits
        // scroll on their own; the next FIRE stops them and stays on page 4.
        Phone.toPage(4);
        Phone.press(Canvas.FIRE);
        assertTrue(c.showingCredits);
        int offset = c.menuOffset;
        Phone.sleep(300);
        assertTrue(c.menuOffset < offset);
        Phone.press(Canvas.FIRE);
        assertFalse(c.showingCredits);
        assertEquals(4, RallyCanvas.menuIndex);
    }

    @Test
    public void d_soundTogglesTheThemeAndIsSaved()
    {
        Phone.toPage(5);
        // A fresh record store starts with sound on. The save byte is 1 for off and 0 for on, and
        // the same theme Player is stopped and started again.
        assertTrue(RallyCanvas.soundOn);
        Phone.press(Canvas.FIRE);
        assertFalse(RallyCanvas.soundOn);
        assertEquals(1, GameData.getSaveByte(GameData.soundOffset));
        Player theme = RallyCanvas.connection.currentPlayer;
        assertNotEquals(Player.STARTED, theme.getState());

        Phone.press(Canvas.FIRE);
        assertTrue(RallyCanvas.soundOn);
        assertEquals(0, GameData.getSaveByte(GameData.soundOffset));
        assertEquals(Player.STARTED, theme.getState());
    }

    @Test
    public void e_vibratorTogglesAndIsSaved()
    {
        // Vibration follows the same rule as sound: on at first, and the save byte 1 means off.
        Phone.toPage(6);
        assertTrue(RallyCanvas.vibrationOn);
        Phone.press(Canvas.FIRE);
        assertFalse(RallyCanvas.vibrationOn);
        assertEquals(1, GameData.getSaveByte(GameData.vibrationOffset));
        Phone.press(Canvas.FIRE);
        assertTrue(RallyCanvas.vibrationOn);
    }

    @Test
    public void f_progressIsKeptAcrossARestart()
    {
        // Sound was turned back on in d, so this press turns it off again, and the press on page 3
        // is expected to leave the language byte at 2. The track byte picks table column 2 for
        // recordRank, and flag byte 4 unlocks track 4.
        Phone.toPage(5);
        Phone.press(Canvas.FIRE);
        Phone.toPage(3);
        Phone.press(Canvas.DOWN);
        GameData.setSaveByte(2, GameData.trackOffset);
        GameData.recordRank(190000);
        GameData.setSaveByte(1, GameData.flagOffset + 4);
        GameData.writeSave();

        // A new start reads everything back from the record store.
        GameData.saveData = null;
        new RallyCanvas(RallyCanvas.game);
        RallyCanvas.instance = c;
        assertFalse(RallyCanvas.soundOn);
        assertEquals(2, GameData.getSaveByte(GameData.languageOffset));
        assertEquals(190000, GameData.getTableEntry(0, 2));
        assertFalse(GameData.isLocked(4));
    }

    @Test
    public void g_quitAsksAndYesEndsTheMidlet()
    {
        // FIRE on the quit page opens the question as page 11. SOFT_RIGHT answers no, back to page
        // 7 with the thread still running; SOFT_LEFT answers yes, which clears the thread and is
        // expected to end the MIDlet within waitUntil's 15 s limit.
        Phone.toPage(7);
        Phone.press(Canvas.FIRE);
        assertEquals(11, RallyCanvas.menuIndex);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(7, RallyCanvas.menuIndex);
        assertTrue(c.t != null);

        Phone.press(Canvas.FIRE);
        Phone.key(Phone.SOFT_LEFT);
        assertNull(c.t);
        Phone.waitUntil(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != RallyCanvas.game);
    }
}

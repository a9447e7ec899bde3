import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Start and language: splash, title, the language screen on the first run, intro, main menu. */
public class StartTest
{
    @Test
    public void firstRunStepsFromSplashToMenuThroughTheLanguageScreen()
    {
        RallyCanvas c = Phone.start();
        assertEquals(7, c.sceneState);
        // The splash and the title each give way by themselves after four seconds.
        Phone.waitScene(1);
        Phone.waitScene(8);
        assertEquals(1, GameData.getSaveByte(GameData.languageOffset));

        Phone.press(Canvas.DOWN);
        assertEquals(2, GameData.getSaveByte(GameData.languageOffset));
        Phone.press(Canvas.FIRE);
        Phone.waitScene(6);
        Phone.press(Canvas.FIRE);
        Phone.waitScene(2);
        assertEquals(0, RallyCanvas.menuIndex);

        // The choice is saved, and the help text is the French one.
        GameData.saveData[GameData.languageOffset] = 0;
        GameData.loadSave();
        assertEquals(2, GameData.getSaveByte(GameData.languageOffset));
        assertTrue(GameData.helpText.startsWith("Menus :"));

        // The Language page of the menu changes it again, wrapping from the first to the last.
        Phone.toPage(3);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        assertEquals(5, GameData.getSaveByte(GameData.languageOffset));
        assertEquals("Jugar", RallyCanvas.localizeArray(GameData.menuItems)[0]);
        GameData.loadSave();
        assertEquals(5, GameData.getSaveByte(GameData.languageOffset));
    }
}

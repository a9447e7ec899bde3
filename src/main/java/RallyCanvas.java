/*
 * Runs the game as a frame loop over eight numbered scenes. The thread in run measures the frame
 * time, calls updateScene and then repaints, and both updateScene and paint pick per-scene methods
 * by sceneState. When a scene's update method returns a nonzero scene number, updateScene calls
 * that scene's exit method at once, and on the next frame enterState calls the new scene's init
 * method, so every scene is entered and left in pairs. Static fields hold the shared state: key
 * flags set by the key callbacks and cleared after use, the logical screen rectangle that a race
 * narrows and then restores, and the sprites array filled from the "/o" archive according to the
 * spriteLoaded flags. Text comes either from localized arrays indexed by the saved language or
 * from resources split into lines by loadTextLines.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Game canvas for EdgeRally.
 *
 * <p>Runs the game loop, draws menus, the HUD and the race view and
 * keeps the low level input state.</p>
 */
public class RallyCanvas extends GameCanvas implements Runnable
{

    /**
     * The MIDlet passed to the constructor; the display query and the final destroyApp call both
     * go through it.
     */
    public static EdgeRally game;

    // Main game thread
    public volatile Thread t = null;

    // Selects the variant inside bracketed parts of text resources
    public byte versionFlag;

    // Input flags
    public static boolean keyDown = false;
    /**
     * In the menus these flags are cleared after each update, so each one acts as a single press.
     * During a race only the soft-key flags are reset every frame, so a direction flag stays set
     * until its key is released or another key is pressed.
     */
    public static boolean upHeld = false;
    public static boolean downHeld = false;
    public static boolean leftHeld = false;
    public static boolean rightHeld = false;
    public static boolean fireHeld = false;
    public static boolean softLeftHeld = false;
    public static boolean softRightHeld = false;
    public static boolean reserveHeld = false;
    public static boolean selectHeld = false;
    public static boolean gameAHeld = false;
    public static boolean hashHeld = false;
    /**
     * Gates keyReleased; only the main menu switches it off.
     */
    public static boolean inputEnabled = true;

    // Timing
    public static long lastFrameTime = 0;
    /**
     * Start of the current timed phase in milliseconds. isTimedOut measures waits from it and the
     * menu slide-in animations interpolate from it, so resetting it restarts both.
     */
    public static long stateStartTime = 0;
    /**
     * Set by enterState to the moment each scene was entered.
     */
    public static long enterTime = 0;
    /**
     * Time of the last frame in 1/1024 second units, clamped by run to 32..127; movement and
     * timers in the race scale their steps by it.
     */
    public static int frameDelta = 0;
    /**
     * Full canvas size; the screen fields below describe the logical area drawn inside it.
     */
    public static int canvasWidth = 0;
    public static int canvasHeight = 0;
    public static int screenX = 0;
    public static int screenY = 0;
    /**
     * Logical area: 176 by 208 and centred in the canvas for menus. initRace narrows it to the
     * race view and releaseRace puts the menu values back.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Centre of the logical area, recomputed whenever the area changes. initRace derives the race
     * view from the menu centre, so it must run while the menu geometry is in place.
     */
    public static int centerX;
    public static int centerY;

    // Progress bar
    public static RallyCanvas instance;
    /**
     * While true, paint draws the loading bar along the canvas bottom on top of the scene.
     */
    public static boolean progressVisible = false;
    /**
     * Steps done so far. resetProgress also stores 127 here as a marker, so that paint blanks the
     * canvas once after loading.
     */
    public static int progressValue = 0;
    /**
     * One less than the step count given to startProgress; paint divides by it to scale the filled
     * width.
     */
    public static int progressLimit = 0;
    /**
     * Bar rectangle: as wide as the logical area minus 16, 2 pixels high, and ending 2 pixels
     * above the canvas bottom.
     */
    public static int barX = 0;
    public static int barY = 0;
    public static int barWidth = 0;
    public static int barHeight = 0;

    // Race overlays
    public static boolean quitConfirm;
    /**
     * Pause overlay flag for the race; updateRace stops advancing the race while it is set.
     */
    public static boolean showHelp;
    /**
     * Asks paintRace to draw the scene one more time beneath an overlay. The overlay paint clears
     * it, so the frozen scene is not redrawn every frame.
     */
    public static boolean redrawPending;

    /**
     * Set when the canvas is hidden or shown; the next paint then clears the whole canvas to black
     * once, which also covers the borders outside the logical area.
     */
    public static boolean fullRepaint = false;
    /**
     * Set in the constructor when the display reports more than 16 alpha levels.
     */
    public static boolean alphaSupported = false;

    // Scene management
    public byte sceneState = 7;
    /**
     * Nonzero between leaving one scene and entering the next. While it is set, paint draws no
     * scene and the next updateScene runs the init method for sceneState.
     */
    public byte sceneTransition;

    /**
     * Set while the canvas is hidden; run skips updating and painting while it holds.
     */
    public static boolean paused = false;

    // Race messages
    public static int transitionType;
    /**
     * Race message timer in frameDelta units; updateMessage advances it until it reaches
     * transitionLength.
     */
    public static int transitionElapsed;
    /**
     * Length of the current race message; 0 means no message is running.
     */
    public static int transitionLength;
    /**
     * Whether the message is drawn this frame; it is false during blink gaps and after the message
     * ends.
     */
    public static boolean transitionVisible;
    /**
     * Blink request for race messages. The credits page reuses it to ask paintCredits for one
     * black clear.
     */
    public static boolean transitionFirst;

    // Menu state
    public static String statusText;
    /**
     * Chooses which table the result screen reads: 0 for rankMessages, 1 for driveMessages.
     */
    public static int listMode;
    /**
     * Random row of the chosen message table, picked when the result or lost screen opens.
     */
    public static int listIndex;
    /**
     * Scratch buffer for names read by readString. readString appends, so each caller empties the
     * buffer after use.
     */
    public static StringBuffer textBuffer = new StringBuffer(32);
    /**
     * Place returned by GameData.recordRank after a race, highlighted in the high score list.
     * Values below 3 make initMainMenu open on the score page, and initRace and the constructor
     * reset it to 3.
     */
    public static byte selectedTeam;

    // Credits backdrop
    public int[] xPositions;
    /**
     * Positions of the 20 items floating over the credits; updateCredits recomputes them every
     * frame.
     */
    public int[] yPositions;

    /**
     * Credit animation phases; phaseC and phaseD are also used directly as sine table indexes.
     */
    public int phaseA;
    public int phaseB;
    public int phaseC;
    public int phaseD;

    /**
     * Passed to recordRank and resultOf. paintRace shifts it right by 10, as it would a frameDelta
     * sum, to time its hints; initRace starts it at 0.
     */
    public static int raceIndex;

    /**
     * Track being raced; loadTrack builds it and releaseRace frees it.
     */
    public static Track track;
    public static Racer playerCar;
    /**
     * The two other cars on the road, set up in initRace.
     */
    public static TrafficCar[] trafficCars;

    /**
     * Sound setting; the save byte holds 0 when sound is on.
     */
    public static boolean soundOn;
    /**
     * SoundPlayer created in initTitle with every tune loaded; later scenes only play and stop
     * tunes through it.
     */
    public static SoundPlayer connection;
    /**
     * Vibration setting, saved the same way as sound: 0 means on.
     */
    public static boolean vibrationOn = true;

    // Digit font of the race HUD
    public static BitmapFont digitFont;
    /**
     * Badge drawn with the "0" glyph over a new SpriteImage made from sprites[5]. initMainMenu and
     * initRaceResult create it and their exit methods release it, so it exists only on those
     * screens.
     */
    public static BitmapFont labelPanel;

    // Images
    public static SpriteImage hudSprite;
    /**
     * Scene inits reassign these to entries of sprites; they are references into that array.
     */
    public static SpriteImage titleSprite;
    public static SpriteImage carSprite;
    public static SpriteImage topSprite;
    public static SpriteImage previewSprite;
    public static SpriteImage arrowSprite;
    public static SpriteImage sliderSprite;
    public static SpriteImage trackSprite;
    public static SpriteImage downSprite;
    public static SpriteImage leftSprite;
    public static SpriteImage upSprite;
    public static SpriteImage handsSprite;
    public static SpriteImage cleanerSprite;

    /**
     * Current menu page. Pages 0 to 7 are stepped with left and right; 10 is the track choice
     * opened from page 0, and 11 is the quit question opened from page 7.
     */
    public static short menuIndex;
    /**
     * Item within a page: the track entry 0..5 on the score and track pages, or the page number on
     * the help page.
     */
    public static short selectedItem;
    /**
     * Bounce offset of the left/right page arrows; it cycles 0..3 while up and down are not being
     * used.
     */
    public short arrowPhase;
    /**
     * Bounce offset of the up/down arrows; it cycles 0..3 after up or down was last used.
     */
    public short arrowOffset;
    /**
     * True when the last input changed selectedItem; it decides which pair of arrows bounces.
     */
    public boolean moved;
    /**
     * Turn sign code 0..7, chosen by updateTurnSign and drawn by paintTurnSign; 0 shows no sign.
     */
    public byte tileVariant;
    /**
     * Stage counter reused per scene. On the result screens it selects the page; in a race it
     * tracks the start lights: 1 while lowering, 2 while raising, 0 once they are gone.
     */
    public byte raceStage;
    /**
     * Vertical position of the start lights in 8.8 fixed point; -4352 is -17 pixels, just above
     * the top of the view.
     */
    public int flagY;

    /**
     * Badge colours. setLabelColor reads row 3 - result, so result 3 uses the first row and result
     * 1 the last.
     */
    public short[][] colorTable = {{255, 255, 32}, {220, 220, 220},
                                   {255, 122, 32}
                                  };

    // Hint icons below the race view
    public static short pendingIcon;
    /**
     * Hint currently shown below the race view. pendingIcon asks for a new hint, and -1 means no
     * request.
     */
    public static short currentIcon;

    /**
     * Decoded images indexed by archive position, parallel to GameData.imageNames. Once decoded,
     * an entry stays in the array.
     */
    public static SpriteImage[] sprites = new SpriteImage[GameData.imageNames.length];
    /**
     * Marks the images the current scene wants. loadSprites reads these flags and
     * clearSpriteLoaded resets them when a scene is left.
     */
    public static boolean[] spriteLoaded = new boolean[GameData.imageNames.length];

    /**
     * Byte array that readPos walks through. loadSprites fills it from a track file, and initRace
     * points it at one of the three caches.
     */
    public byte[] resourceData;
    /**
     * Track files kept after initIntro parses them, so a race does not load them again.
     */
    public byte[] trackDataA;
    public byte[] trackDataB;
    public byte[] trackDataC;

    // Parsing position
    public int readPos;

    /**
     * 32x32 scratch image; fillTiled fills it with one ARGB colour and tiles it.
     */
    public static SpriteImage pixelSprite = new SpriteImage(32, 32);

    /**
     * End offset of each credits line inside menuText, as returned by loadTextLines.
     */
    public int[] menuLines;
    public String menuText;

    /**
     * Phase gap between neighbouring credit ripple lines: one fiftieth of the sine table.
     */
    public static final int angleStep = Track.sineTableLen / 50;

    /**
     * While true, the main menu shows the animated credits instead of its pages.
     */
    public boolean showingCredits;
    /**
     * Sprite drawn at each of the 20 credit positions; releaseCredits releases it.
     */
    public SpriteImage sceneTarget;
    /**
     * Offset of the first credit line from the top of the 120 pixel band. It starts at 120, just
     * below the band.
     */
    public int menuOffset;
    /**
     * Flips every credits frame, so the text scrolls one pixel every second frame.
     */
    public boolean tick;
    /**
     * Total pixel height of the credits text, used to detect when it has scrolled out of the band.
     */
    public int menuHeight;

    public short scoreScroll;
    public short scoreScrollMax;

    public int rowHeight = 96;

    /**
     * Clears input, because a key released while the canvas is hidden may never report its
     * release. paused stops run from updating until showNotify.
     */
    protected final void hideNotify()
    {
        clearKeys();
        paused = true;
        fullRepaint = true;
    }

    /**
     * Returning to a race opens the pause overlay rather than resuming at once, unless the quit
     * question is already up. redrawPending makes paintRace draw the scene once beneath it.
     */
    protected final void showNotify()
    {
        clearKeys();
        paused = false;
        fullRepaint = true;
        if (sceneState == 3)
        {
            if (!quitConfirm)
            {
                showHelp = true;
            }

            redrawPending = true;
        }
    }

    /**
     * Recomputes the menu layout for a new canvas size; '-' binds tighter than '>>', so the
     * difference is halved. For a 240x320 canvas: screenX = (240 - 176) >> 1 = 32, screenY = (320
     * - 208) >> 1 = 56, centre (120, 160), and the bar is 160 wide at x 40, y 316.
     */
    protected void sizeChanged(int width, int height)
    {
        canvasWidth = width;
        canvasHeight = height;
        screenWidth = 176;
        screenHeight = 208;
        screenX = canvasWidth - screenWidth >> 1;
        screenY = canvasHeight - screenHeight >> 1;

        centerX = screenX + (screenWidth >> 1);
        centerY = screenY + (screenHeight >> 1);

        barWidth = screenWidth - 16;
        barHeight = 2;
        barX = centerX - (barWidth >> 1);
        barY = canvasHeight - barHeight - 2;
    }

    /**
     * Constructor.
     */
    public RallyCanvas(EdgeRally midlet)
    {
        // GameCanvas(false) keeps key events flowing to keyPressed and keyReleased, which all of
        // this class's input depends on.
        super(false);
        setFullScreenMode(true);
        game = midlet;
        lastFrameTime = System.currentTimeMillis();
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        screenWidth = 176;
        screenHeight = 208;

        screenX = canvasWidth - screenWidth >> 1;
        screenY = canvasHeight - screenHeight >> 1;

        centerX = screenX + (screenWidth >> 1);
        centerY = screenY + (screenHeight >> 1);

        progressVisible = false;
        instance = this;
        barWidth = screenWidth - 16;
        barHeight = 2;
        barX = centerX - (barWidth >> 1);
        barY = canvasHeight - barHeight - 2;
        // 3 means no recorded place, so the first main menu opens on the play page.
        selectedTeam = 3;

        // The save must be loaded before the sound and vibration bytes are read from it; a 0 byte
        // means enabled.
        GameData.loadSave();

        soundOn = GameData.getSaveByte(GameData.soundOffset) == 0;
        vibrationOn = GameData.getSaveByte(GameData.vibrationOffset) == 0;

        // Enters the first scene directly, because the game loop only calls init methods after a
        // transition.
        enterState(sceneState);

        if (Display.getDisplay(game).numAlphaLevels() > 16)
        {
            alphaSupported = true;
        }
    }

    /**
     * Starts the loop; run keeps going as long as t refers to a thread.
     */
    public void startThread()
    {
        t = new Thread(this);
        t.start();
    }

    /**
     * Clearing t lets the current frame finish. After that, run leaves its loop and calls
     * destroyApp.
     */
    public void stopThread()
    {
        t = null;
    }

    /**
     * Shows the bar starting from 0. With limit 5, the last value reached is 4, which paint scales
     * to the full width.
     */
    public static void startProgress(int limit)
    {
        progressVisible = true;
        progressValue = 0;
        progressLimit = limit - 1;
    }

    /**
     * Loading runs on the game thread inside updateScene, so the loop is not painting at that
     * time. This method forces a repaint and waits for it, so the bar moves during a load.
     */
    public static synchronized void advanceProgress()
    {
        if (progressValue < progressLimit)
        {
            progressValue++;
        }

        instance.repaint(0, 0, canvasWidth, canvasHeight);
        instance.serviceRepaints();
    }

    /**
     * 127 marks that loading has just ended, so the next paint blanks the canvas once.
     */
    public static void resetProgress()
    {
        progressValue = 127;
        progressVisible = false;
    }

    /**
     * run is synchronized on the canvas, and so is updateScene, which it calls.
     */
    public synchronized void run()
    {
        long currentTime;

        try
        {
            while (t != null)
            {
                if (!paused)
                {
                    // Calculate time elapsed since last update
                    currentTime = System.currentTimeMillis();
                    // Converts elapsed milliseconds to 1/1024 second units; the shift applies to
                    // the difference because '-' binds tighter. For example, 50 ms gives (50 <<
                    // 10) / 1000 = 51.
                    frameDelta = (int)(currentTime - lastFrameTime << 10) / 1000;

                    // Clamping keeps a stall or a very fast frame from making one step too large
                    // or too small: 200 ms becomes 127, and 10 ms becomes 32.
                    if (frameDelta > 127)
                    {
                        frameDelta = 127;
                    }
                    else if (frameDelta < 32)
                    {
                        frameDelta = 32;
                    }

                    lastFrameTime = currentTime;

                    // Updating before the repaint means paint always shows the state just
                    // computed.
                    updateScene();

                    // Repaint scene
                    repaint(0, 0, getWidth(), getHeight());
                    // serviceRepaints returns only after paint has run, so update and paint never
                    // overlap.
                    serviceRepaints();

                    // Keep at least 32 ms per frame
                    currentTime = System.currentTimeMillis() - lastFrameTime;
                    // lastFrameTime now marks the start of this frame, so currentTime is the time
                    // spent updating and painting; sleeping for the rest keeps every frame at
                    // least 32 ms long.
                    long target = 32;
                    if (currentTime < target)
                    {
                        Thread.sleep(target - currentTime);
                    }

                    Thread.yield();
                }
            }
        }
        catch (InterruptedException exception)
        {
            System.out.println(exception.toString());
        }

        // Reached when stopThread clears t or the sleep is interrupted; either way the application
        // ends.
        game.destroyApp(true);
    }

    /**
     * With 4, this returns true once more than 4000 ms have passed since stateStartTime, or at
     * once while fire or a soft key is set. Callers clear the keys afterwards so the press does
     * not carry into the next scene.
     */
    public boolean isTimedOut(int seconds)
    {
        // A fire or soft key press ends the wait at once
        if (!fireHeld && !softLeftHeld && !softRightHeld && System.currentTimeMillis() - stateStartTime <= seconds * 1000)
        {
            return false;
        }

        return true;
    }

    /**
     * Soft keys and '#' are matched by raw key code, 35 being the Canvas KEY_POUND value. All
     * other keys go through getGameAction; a key with no matching action only sets keyDown.
     */
    public void setKey(int keycode, boolean press)
    {
        keyDown = press;

        switch (keycode)
        {
        case -7:
            softRightHeld = press;
            break;
        case -6:
            softLeftHeld = press;
            break;
        case 35:
            hashHeld = press;
            break;
        default:
            switch (getGameAction(keycode))
            {
            case UP:
                upHeld = press;
                break;
            case LEFT:
                leftHeld = press;
                break;
            case RIGHT:
                rightHeld = press;
                break;
            case DOWN:
                downHeld = press;
                break;
            case FIRE:
                fireHeld = press;
                break;
            case GAME_A:
                gameAHeld = press;
                break;
            }

            break;
        }
    }

    /**
     * Clearing first leaves only the most recently pressed key set.
     */
    protected void keyPressed(int keyCode)
    {
        clearKeys();
        setKey(keyCode, true);
    }

    /**
     * A release clears every flag, not just the one for its own key.
     */
    protected void keyReleased(int keyCode)
    {
        if (inputEnabled)
        {
            clearKeys();
            setKey(keyCode, false);
        }
    }

    /**
     * Clear input flags.
     */
    public static void clearKeys()
    {
        // Wipes every input flag. It runs on key events, on scene entry and after menu updates.
        keyDown = upHeld = downHeld = leftHeld = rightHeld = false;
        fireHeld = softLeftHeld = softRightHeld = false;
        reserveHeld = selectHeld = gameAHeld = hashHeld = false;
    }

    /**
     * Runs the init method of the given scene, then records enterTime and clears keys, so a press
     * made in the old scene is not seen by the new one.
     */
    public void enterState(int state)
    {
        switch (state)
        {
        case 1:
            initTitle();
            break;
        case 2:
            initMainMenu();
            break;
        case 3:
            initRace();
            break;
        case 4:
            initRaceLost();
            break;
        case 5:
            initRaceResult();
            break;
        case 6:
            // Ask for the language first if none was chosen yet
            if (GameData.saveData[GameData.languageOffset] == 0)
            {
                // sceneState is switched to 8 here, so the language screen is painted and updated,
                // but enterState returns without calling initIntro.
                sceneState = 8;
                initLanguage();
                break;
            }
            initIntro();
            break;
        case 7:
            initSplash();
            break;
        case 8:
            initLanguage();
            break;
        default:
            break;
        }

        enterTime = System.currentTimeMillis();
        clearKeys();
    }

    /**
     * Runs the release code of the scene being left; updateScene calls it before it changes
     * sceneState.
     */
    public void exitState(int state)
    {
        switch (state)
        {
        case 1:
            releaseTitle();
            break;
        case 2:
            exitMainMenu();
            break;
        case 3:
            releaseRace();
            break;
        case 4:
            exitRaceLost();
            break;
        case 5:
            exitRaceResult();
            break;
        case 6:
            exitIntro();
            break;
        case 7:
            exitSplash();
            break;
        case 8:
            exitLanguage();
            break;
        default:
            break;
        }
    }

    /**
     * Paint order: an optional full clear, the font choice, the clip to the logical area, the
     * scene, then the loading bar over everything.
     */
    public void paint(Graphics graphics)
    {
        if (fullRepaint)
        {
            fullRepaint = false;
            fillScreen(graphics, 0, 0, 0);
        }

        // Canvases at most 128 pixels wide keep the large font; wider ones use the small font.
        graphics.setFont(GameData.largeFont);
        if (canvasWidth <= 128)
        {
            graphics.setFont(GameData.largeFont);
        }
        else
        {
            graphics.setFont(GameData.smallFont);
        }

        // Scenes draw inside the logical area unless they reset the clip themselves.
        graphics.setClip(screenX, screenY, screenWidth, screenHeight);

        // No scene is drawn while its init is pending, because its sprite references may not be
        // set yet.
        if (sceneTransition == 0)
        {
            switch (sceneState)
            {
            case 1:
                paintTitle(graphics);
                break;
            case 2:
                paintMainMenu(graphics);
                break;
            case 3:
                paintRace(graphics);
                break;
            case 4:
                paintRaceLost(graphics);
                break;
            case 5:
                paintRaceResult(graphics);
                break;
            case 6:
                paintIntro(graphics);
                break;
            case 7:
                paintSplash(graphics);
                break;
            case 8:
                paintLanguages(graphics);
                break;
            default:
                break;
            }
        }

        // Draw progress bar if flagged on
        if (progressVisible)
        {
            // The bar lies below the logical area, so the clip is widened to the whole canvas and
            // then put back.
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(32, 32, 255);
            graphics.fillRect(barX, barY, barWidth, barHeight);
            graphics.drawRect(barX, barY, barWidth, barHeight);
            graphics.setColor(0);
            // The black part grows over the blue bar as progressValue * (barWidth - 1) /
            // progressLimit; with a 160 pixel bar, 3 of 9 steps gives 159 * 3 / 9 = 53 pixels.
            graphics.fillRect(barX + 1, barY + 1, progressValue * (barWidth - 1) / progressLimit, barHeight - 1);
            graphics.setClip(screenX, screenY, screenWidth, screenHeight);
        }
        else
        {
            // Clear the screen once after loading finished
            if (progressValue == 127)
            {
                // Resets the marker so the clear happens only once.
                progressValue = 0;
                fillScreen(graphics, 0, 0, 0);
            }
        }
    }

    /**
     * Each call does one of two things: it enters a pending scene, or it updates the current scene
     * and, if that returns a scene number, exits it and records the new number. Entering therefore
     * happens one frame after leaving.
     */
    public synchronized void updateScene()
    {
        int state = 0;

        // Enter the pending state
        if (sceneTransition != 0)
        {
            enterState(sceneState);
            sceneTransition = 0;
        }
        else
        {
            switch (sceneState)
            {
            case 1:
                state = updateTitle();
                break;
            case 2:
                state = updateMainMenu();
                break;
            case 3:
                state = updateRace();
                break;
            case 4:
                state = updateRaceLost();
                break;
            case 5:
                state = updateRaceResult();
                break;
            case 6:
                state = updateIntro();
                break;
            case 7:
                state = updateSplash();
                break;
            case 8:
                state = updateLanguage();
                break;
            default:
                break;
            }

            // Leave the current state
            if (state != 0)
            {
                sceneTransition = 1;

                exitState(sceneState);

                // The new number is stored before enterState runs, which lets enterState(6)
                // replace it with 8 for the language screen.
                sceneState = (byte)state;
            }
        }

        // Soft keys are cleared every frame so that one press acts only once, even in a race,
        // where other flags stay set.
        softLeftHeld = false;
        softRightHeld = false;
    }

    /**
     * Flags only index 31; since sprites[3] is still empty at start-up, loadSprites reads the
     * archive and decodes it.
     */
    boolean initSplash()
    {
        spriteLoaded[31] = true;
        loadSprites(null, 0);
        resetProgress();

        titleSprite = sprites[31];

        stateStartTime = System.currentTimeMillis();

        return true;
    }

    /**
     * Clears every request flag; the decoded image stays in sprites.
     */
    void exitSplash()
    {
        clearSpriteLoaded();
        titleSprite = null;
    }

    /**
     * Widens the clip to the whole canvas so the white fill also covers the borders, then centres
     * the image.
     */
    void paintSplash(Graphics graphics)
    {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        fillScreen(graphics, 255, 255, 255);
        titleSprite.draw(graphics, 0, 0, centerX - (titleSprite.width >> 1), centerY - (titleSprite.height >> 1), titleSprite.width, titleSprite.height, 0);
    }

    /**
     * After 4 seconds, or on fire or a soft key, moves on to scene 1.
     */
    byte updateSplash()
    {
        if (isTimedOut(4))
        {
            clearKeys();
            return 1;
        }

        return 0x00;
    }

    /**
     * Requests two images and creates the SoundPlayer. Every tune and effect is loaded into it
     * here, once for the whole game.
     */
    boolean initTitle()
    {
        spriteLoaded[29] = true;
        spriteLoaded[36] = true;
        loadSprites(null, 0);
        resetProgress();
        titleSprite = sprites[29];
        hudSprite = sprites[36];

        stateStartTime = System.currentTimeMillis();

        // Load sound data
        connection = new SoundPlayer();
        connection.load(GameData.midiUnlock[0], GameData.midiUnlock[1]);
        connection.load(GameData.midiStart[0], GameData.midiStart[1]);
        connection.load(GameData.midiFinish[0], GameData.midiFinish[1]);
        connection.load(GameData.midiWin[0], GameData.midiWin[1]);
        connection.load(GameData.midiLose[0], GameData.midiLose[1]);
        connection.load(GameData.midiTheme[0], GameData.midiTheme[1]);
        connection.load(GameData.soundMud[0], GameData.soundMud[1]);
        connection.load(GameData.soundWater[0], GameData.soundWater[1]);

        return true;
    }

    void releaseTitle()
    {
        clearSpriteLoaded();
        titleSprite = null;
        hudSprite = null;
    }

    /**
     * Draws sprites[36] twice, meeting at centerX with the right copy drawn using transform 2, and
     * centres sprites[29] just below the pair.
     */
    void paintTitle(Graphics graphics)
    {
        int y = centerY - (hudSprite.height >> 1) - 1;
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        fillScreen(graphics, 255, 255, 255);
        graphics.setClip(screenX, screenY, screenWidth, screenHeight);
        hudSprite.draw(graphics, 0, 0, centerX - hudSprite.width, y - 4, hudSprite.width, hudSprite.height, 0);
        hudSprite.draw(graphics, 0, 0, centerX, y - 4, hudSprite.width, hudSprite.height, 2);
        titleSprite.draw(graphics, 0, 0, centerX - (titleSprite.width >> 1), y + hudSprite.height, titleSprite.width, titleSprite.height, 0);
    }

    /**
     * Goes to scene 6, which enterState turns into the language screen when no language is saved.
     */
    byte updateTitle()
    {
        if (isTimedOut(4))
        {
            clearKeys();
            return 6;
        }

        return 0x00;
    }

    /**
     * Flags every image from index 3 on. The first loadSprites call below runs while sprites[3] is
     * still empty, so it decodes all of them in one pass through the archive; the later calls find
     * sprites[3] set and only parse the track files.
     */
    boolean initIntro()
    {
        for (int index = 3; index < spriteLoaded.length; index++)
        {
            spriteLoaded[index] = true;
        }

        // loadSprites loads a track file only when resourceData is null, so each cache is passed
        // in through resourceData and the parsed bytes are stored back for initRace.
        resourceData = trackDataA;
        loadSprites("race1", 0);
        trackDataA = resourceData;

        resourceData = trackDataB;
        loadSprites("race2", 0);
        trackDataB = resourceData;

        resourceData = trackDataC;
        // The third file adds one extra step to the bar count.
        loadSprites("race3", 1);
        trackDataC = resourceData;

        spriteLoaded[3] = true;
        spriteLoaded[34] = true;
        loadSprites(null, 0);
        resetProgress();

        carSprite = sprites[3];
        topSprite = sprites[34];

        stateStartTime = System.currentTimeMillis();

        // Starts the menu theme here, so it is already playing when the main menu opens and
        // initMainMenu does not restart it.
        if (soundOn)
        {
            connection.play(GameData.midiTheme[0], -1);
        }

        return true;
    }

    void exitIntro()
    {
        clearSpriteLoaded();
    }

    /**
     * The combined height of both images positions the car as the lower part of a stack, 10 pixels
     * lower; only the car image is drawn.
     */
    void paintIntro(Graphics graphics)
    {
        int y = topSprite.height + carSprite.height;
        carSprite.draw(graphics, 0, 0, centerX - (carSprite.width >> 1) + 2, centerY - (y >> 1) + 10, carSprite.width, carSprite.height, 0);
    }

    /**
     * Goes to the main menu after 4 seconds or on a key.
     */
    byte updateIntro()
    {
        if (isTimedOut(4))
        {
            clearKeys();
            return 2;
        }
        return 0;
    }

    /**
     * Sets up the result screen after a finished race. The saved track byte selects the images,
     * the recorded place and the message table.
     */
    boolean initRaceResult()
    {
        byte trackIndex = GameData.getSaveByte(GameData.trackOffset);
        int[] index = {23, 22, 21};
        // The track byte is halved to pick one of three sprites, so the track must be 0..5 or the
        // index goes past the end of the array.
        spriteLoaded[index[trackIndex >> 1]] = true;
        spriteLoaded[5] = true;
        spriteLoaded[8] = true;
        spriteLoaded[32] = true;
        spriteLoaded[13] = true;
        spriteLoaded[12] = true;
        loadSprites(null, 0);
        resetProgress();

        titleSprite = sprites[index[trackIndex >> 1]];
        hudSprite = sprites[5];
        trackSprite = sprites[8];

        // recordRank stores this race and returns the place reached, which paintHighScores later
        // highlights.
        selectedTeam = (byte)GameData.recordRank(raceIndex);

        // A result of 3 shows a rankMessages entry; any other result shows a driveMessages entry.
        switch (Racer.resultOf(trackIndex, raceIndex))
        {
        case 3:
            listIndex = GameData.randomInt() % localizeTable(GameData.rankMessages).length;
            listMode = 0;
            break;
        default:
            listIndex = GameData.randomInt() % localizeTable(GameData.driveMessages).length;
            listMode = 1;
            break;
        }

        // This panel owns a new SpriteImage, and exitRaceResult releases it.
        labelPanel = new BitmapFont(new SpriteImage(sprites[5], 23, 22, 31, 29), "0", 255, 255, 1, 1);
        // Colours the badge for this track's result.
        setLabelColor(Racer.resultOf(trackIndex, raceIndex));
        advanceProgress();

        stateStartTime = System.currentTimeMillis();

        // Unlock two more entries once all four results are 3
        if (Racer.resultOf(0, GameData.getTableEntry(0, 0)) == 3 && Racer.resultOf(1, GameData.getTableEntry(0, 1)) == 3
                && Racer.resultOf(2, GameData.getTableEntry(0, 2)) == 3 && Racer.resultOf(3, GameData.getTableEntry(0, 3)) == 3)
        {
            GameData.setSaveByte(1, GameData.flagOffset + 4);
            GameData.setSaveByte(1, GameData.flagOffset + 5);
        }

        // Writes the save after the record and any unlock so both survive a restart.
        GameData.writeSave();

        // Stage 0 shows the status line and the chosen message before any later page.
        raceStage = 0;

        if (soundOn)
        {
            connection.play(GameData.midiWin[0], 0);
        }

        return true;
    }

    /**
     * Releases the panel made in initRaceResult and stops the win tune when sound is on.
     */
    void exitRaceResult()
    {
        clearSpriteLoaded();
        labelPanel.release();
        labelPanel = null;

        if (soundOn)
        {
            connection.stop(GameData.midiWin[0]);
        }
    }

    /**
     * Fill screen with color.
     *
     * @param graphics the graphics object
     * @param red the red color level
     * @param green the green color level
     * @param blue the blue color level
     */
    void fillScreen(Graphics graphics, int red, int green, int blue)
    {
        graphics.setColor(red, green, blue);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        // Leaves the clip on the logical area whatever it was before, so a caller drawing outside
        // it must widen it again.
        graphics.setClip(screenX, screenY, screenWidth, screenHeight);
    }

    /**
     * Fill an area with a translucent color by tiling a square image.
     *
     * @param graphics the graphics object
     * @param startX the starting horizontal position of quad
     * @param startY the starting vertical position of quad
     * @param width the width of quad
     * @param height the height of quad
     * @param r the red color level
     * @param g the green color level
     * @param b the blue color level
     * @param a the alpha level
     */
    static void fillTiled(Graphics graphics, int startX, int startY, int width, int height, int r, int g, int b, int a)
    {
        // Fill sprite with requested color
        int color = a << 24 | r << 16 | g << 8 | b;
        // Every pixel gets the same ARGB value; for example (0, 0, 0, 127) gives 0x7F000000, a
        // half-transparent black.
        for (int i = 0; i < pixelSprite.pixels.length; i++)
        {
            pixelSprite.pixels[i] = color;
        }
        pixelSprite.image = null;

        // Store clip values
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // Set clipping region
        graphics.setClip(startX, startY, width, height);

        // Tile 'pixel' sprite throughout clipping region
        for (int y = startY; y < startY + height; y += pixelSprite.height)
        {
            // Tiles step by 32 pixels, so a 160 pixel wide area takes 5 columns; the clip set
            // above trims the last partial tile.
            for (int x = startX; x < startX + width; x += pixelSprite.width)
            {
                pixelSprite.draw(graphics, 0, 0, x, y, pixelSprite.width, pixelSprite.height, 0);
            }
        }

        // Restore original clipping region
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Shared backdrop for the result screen (preview true) and the lost screen (preview false):
     * the checker pattern, a red-framed black panel, an emblem, and a dimmed image below it.
     */
    void drawPreview(Graphics graphics, boolean preview)
    {
        int y = centerY - (titleSprite.height >> 1);

        paintRoadStripes(graphics);
        graphics.setColor(255, 0, 0);
        graphics.drawRect(screenX + 31, screenY + 31, 113, 145);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(screenX + 32, screenY + 32, 112, 144);

        // Draw flag
        if (raceStage == 0 && !preview)
        {
            // The image holds three frames side by side; picking one at random every frame makes
            // it flicker.
            sprites[13].draw(graphics, sprites[13].width / 3 * (GameData.randomInt() % 3), 0, screenX + 66, screenY + 44, sprites[13].width / 3, sprites[13].height, 0);
        }
        else
        {
            sprites[32].draw(graphics, 0, 0, screenX + 60, screenY + 40, sprites[32].width, sprites[32].height, 0);
            labelPanel.drawText(graphics, "0", screenX + 77, screenY + 52);
        }
        sprites[12].draw(graphics, 0, 0, screenX + 49, screenY + 111, sprites[12].width, sprites[12].height, 0);
        // Tiles the same area with black at alpha 127, dimming the image drawn just before.
        fillTiled(graphics, screenX + 49, screenY + 111, sprites[12].width, sprites[12].height, 0, 0, 0, 127);
    }

    /**
     * Stage 0 shows the status line and the chosen message. Later stages show a hint built from 4
     * - completedCount, or the congratulation lines once the count reaches 4.
     */
    void paintRaceResult(Graphics graphics)
    {
        // The first entry is for the status line; the other three are for message lines one to
        // three.
        int[] lineYPositions = {152, 100, 116, 132};

        drawPreview(graphics, true);

        graphics.setFont(GameData.smallFont);
        if (raceStage == 0)
        {
            drawShadowedText(graphics, statusText, centerX - (graphics.getFont().stringWidth(statusText) >> 1), screenY + lineYPositions[0], 255, 255, 0);

            String[] list;
            if (listMode == 0)
            {
                list = localizeTable(GameData.rankMessages)[listIndex];
            }
            else
            {
                list = localizeTable(GameData.driveMessages)[listIndex];
            }

            for (int i = 0; i < list.length; i++)
            {
                // Message lines start at the second y position, so a message can use at most three
                // lines.
                drawShadowedText(graphics, list[i], centerX - (graphics.getFont().stringWidth(list[i]) >> 1), screenY + lineYPositions[1 + i], 255, 255, 255);
            }
        }
        else if (Racer.completedCount() < 4)
        {
            String[] list;
            // When the count is exactly 3 the singular hints are used; otherwise the plural ones.
            if (Racer.completedCount() == 3)
            {
                list = localizeArray(GameData.cupHints);
            }
            else
            {
                list = localizeArray(GameData.cupHintsPlural);
            }

            // First line starts with the number still missing
            String line1 = new StringBuffer().append("").append(4 - Racer.completedCount()).append(" ").append(list[0]).toString();
            // For example, with completedCount 2 this line reads "2 " followed by list[0].
            drawShadowedText(graphics, line1, centerX - (graphics.getFont().stringWidth(line1) >> 1), screenY + lineYPositions[1], 255, 255, 255);

            drawShadowedText(graphics, list[1], centerX - (graphics.getFont().stringWidth(list[1]) >> 1), screenY + lineYPositions[2], 255, 255, 255);
            drawShadowedText(graphics, list[2], centerX - (graphics.getFont().stringWidth(list[2]) >> 1), screenY + lineYPositions[3], 255, 255, 255);
        }
        else
        {
            drawShadowedText(graphics, localizeArray(GameData.congratsMessages)[0], centerX - (graphics.getFont().stringWidth(localizeArray(GameData.congratsMessages)[0]) >> 1), screenY + lineYPositions[1], 255, 255, 255);
            drawShadowedText(graphics, localizeArray(GameData.congratsMessages)[1], centerX - (graphics.getFont().stringWidth(localizeArray(GameData.congratsMessages)[1]) >> 1), screenY + lineYPositions[2], 255, 255, 255);
            drawShadowedText(graphics, localizeArray(GameData.congratsMessages)[2], centerX - (graphics.getFont().stringWidth(localizeArray(GameData.congratsMessages)[2]) >> 1), screenY + lineYPositions[3], 255, 255, 255);
        }
        graphics.setFont(GameData.largeFont);
    }

    /**
     * Each timeout or key press restarts stateStartTime. From stage 0 the screen moves to stage 1
     * only when the track just raced has result 3; otherwise it goes straight to stage 2, which
     * returns to the menu.
     */
    byte updateRaceResult()
    {
        if (isTimedOut(8))
        {
            clearKeys();
            stateStartTime = System.currentTimeMillis();
            // Trace with result 3: stage 0 becomes 1 and shows the hint page; the next timeout
            // makes it 2 and the menu opens. Without result 3 the stage jumps to 2 at the first
            // timeout.
            if (Racer.completedCount() <= 4 && Racer.resultOf(GameData.getSaveByte(GameData.trackOffset), GameData.getTableEntry(0, GameData.getSaveByte(GameData.trackOffset))) == 3)
            {
                raceStage++;
                // Recolours the badge for the second page.
                setLabelColor(Racer.resultOf(GameData.getSaveByte(GameData.trackOffset), GameData.getTableEntry(0, GameData.getSaveByte(GameData.trackOffset))));
            }
            else
            {
                raceStage = 2;
            }
            if (raceStage == 2)
            {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Like the result screen, but without recording a place; it picks a random advice entry and
     * plays the losing tune.
     */
    boolean initRaceLost()
    {
        int[] index = {23, 22, 21};
        // Halving the track byte picks one of three images, so the same 0..5 range applies as on
        // the result screen.
        spriteLoaded[index[GameData.getSaveByte(GameData.trackOffset) >> 1]] = true;
        spriteLoaded[5] = true;
        spriteLoaded[9] = true;
        spriteLoaded[32] = true;
        spriteLoaded[13] = true;
        spriteLoaded[12] = true;
        loadSprites(null, 0);
        resetProgress();

        titleSprite = sprites[index[GameData.getSaveByte(GameData.trackOffset) >> 1]];
        hudSprite = sprites[5];
        trackSprite = sprites[9];

        stateStartTime = System.currentTimeMillis();

        listIndex = GameData.randomInt() % localizeTable(GameData.adviceMessages).length;
        raceStage = 0;

        if (soundOn)
        {
            connection.play(GameData.midiLose[0], 0);
        }

        return true;
    }

    /**
     * Stops the losing tune started by initRaceLost when sound is on.
     */
    void exitRaceLost()
    {
        clearSpriteLoaded();

        if (soundOn)
        {
            connection.stop(GameData.midiLose[0]);
        }
    }

    void paintRaceLost(Graphics graphics)
    {
        // Advice lines go at 88 and 104, so an advice entry can hold two lines.
        int[] lineYPositions = {88, 104};

        drawPreview(graphics, false);

        graphics.setFont(GameData.smallFont);

        String[] list = localizeTable(GameData.adviceMessages)[listIndex];
        for (int i = 0; i < list.length; i++)
        {
            drawShadowedText(graphics, list[i], centerX - (graphics.getFont().stringWidth(list[i]) >> 1), screenY + lineYPositions[i], 255, 255, 255);
        }
        graphics.setFont(GameData.largeFont);
    }

    /**
     * Goes back to the main menu after 8 seconds or on a key.
     */
    byte updateRaceLost()
    {
        if (isTimedOut(8))
        {
            clearKeys();
            return 2;
        }

        return 0x00;
    }

    /**
     * Sets up the sprites for every page, the credits, the weather preview used by the track page,
     * the badge, and the help text in the saved language, then picks the opening page.
     */
    boolean initMainMenu()
    {
        // Key releases are ignored on this menu until exitMainMenu turns input back on, so a
        // press stays held until clearKeys runs.
        inputEnabled = false;
        spriteLoaded[5] = true;
        spriteLoaded[35] = true;
        spriteLoaded[3] = true;
        spriteLoaded[4] = true;
        spriteLoaded[6] = true;
        spriteLoaded[34] = true;
        spriteLoaded[47] = true;
        spriteLoaded[9] = true;
        spriteLoaded[32] = true;
        spriteLoaded[13] = true;
        spriteLoaded[14] = true;
        spriteLoaded[11] = true;
        loadSprites(null, 0);

        hudSprite = sprites[5];
        titleSprite = sprites[35];
        carSprite = sprites[3];
        previewSprite = sprites[4];
        trackSprite = sprites[6];
        topSprite = sprites[34];
        downSprite = sprites[9];
        arrowSprite = sprites[13];
        sliderSprite = sprites[14];
        sceneTarget = sprites[47];

        // Credits text and positions are loaded once here and freed by exitMainMenu through
        // releaseCredits.
        loadCredits();

        // canvasHeight / 3 >> 1 is a sixth of the canvas height; for a 320 pixel canvas that is
        // 53.
        int backgroundY = canvasHeight / 3 >> 1;
        Track.initWeather(screenX, screenY, screenWidth, screenHeight, backgroundY);

        labelPanel = new BitmapFont(new SpriteImage(sprites[5], 23, 22, 31, 29), "0", 255, 255, 1, 1);

        StringBuffer scoreData = new StringBuffer(512);

        // Load the help text of the selected language
        GameData.helpLineEnds = loadTextLines("/h" + (GameData.saveData[GameData.languageOffset] - 1), scoreData);
        // helpText is the joined text and helpLineEnds the end offset of each line in it;
        // paintHelp cuts lines out using this pair.
        GameData.helpText = scoreData.toString();

        // A place from the last race opens the score page on the raced track; otherwise the play
        // page opens.
        if (selectedTeam < 3)
        {
            menuIndex = 1;
            selectedItem = (short)GameData.getSaveByte(GameData.trackOffset);
        }
        else
        {
            menuIndex = 0;
            selectedItem = 0;
        }

        stateStartTime = System.currentTimeMillis();
        resetProgress();
        clearKeys();

        // The menu tune is restarted only when the player is not STARTED, which keeps it from
        // restarting while it already plays.
        if (soundOn && connection.currentPlayer.getState() != Player.STARTED)
        {
            connection.play(GameData.midiTheme[0], -1);
        }

        return true;
    }

    /**
     * Frees what initMainMenu created and turns key releases back on. Stopping the theme here
     * means the next menu visit starts it again.
     */
    void exitMainMenu()
    {
        inputEnabled = true;
        releaseCredits();
        clearSpriteLoaded();
        GameData.helpLineEnds = null;
        GameData.helpText = null;
        Track.clearWeather();
        labelPanel.release();
        labelPanel = null;
        if (soundOn)
        {
            connection.stop(GameData.midiTheme[0]);
        }
    }

    /**
     * Fills the logical area with alternating 16 pixel black and grey squares. When the width is
     * not a multiple of 16, the columns start left of screenX so that the partial squares are
     * split evenly: a width of 170 leaves 10, giving a shift of -16 + 5 = -11.
     */
    void paintRoadStripes(Graphics graphics)
    {
        // Center the checkered pattern horizontally
        int bottom = screenY + screenHeight;
        int leftShift;
        if ((leftShift = screenWidth - screenWidth / 16 * 16) != 0)
        {
            leftShift = -16 + (leftShift >> 1);
        }

        // Paint rows of 16 pixel squares
        int y = screenY;
        int row = 0;
        while (y < bottom)
        {
            // Rows lying wholly above the canvas top are skipped.
            if (y + 16 >= 0)
            {
                // The last row is cut to the remaining height.
                int stripeHeight = y + 16 < bottom ? 16 : bottom - y;

                // The starting colour alternates by row, which forms the checker pattern.
                int column = row & 1;
                for (int x = screenX + leftShift; x < screenX + screenWidth; x += 16)
                {
                    if (column == 0)
                    {
                        graphics.setColor(0, 0, 0);
                    }
                    else
                    {
                        graphics.setColor(128, 128, 128);
                    }

                    graphics.fillRect(x, y, 16, stripeHeight);

                    column ^= 1;
                }
            }

            y += 16;
            row++;
        }
    }

    /**
     * On the track page, draws the preview images and a flickering frame of arrowSprite. On other
     * pages, draws sprites[11] twice so the copies meet at the centre, the right one with
     * transform 2.
     */
    void paintMenuPicture(Graphics graphics)
    {
        switch (menuIndex)
        {
        case 10:
            previewSprite.draw(graphics, 0, 0, centerX - (previewSprite.width >> 1), screenY + 50, previewSprite.width, previewSprite.height, 0);
            topSprite.draw(graphics, 0, 0, screenX + 10, screenY + 10, topSprite.width, topSprite.height, 0);
            arrowSprite.draw(graphics, arrowSprite.width / 3 * (GameData.randomInt() % 3), 0, screenX + 134, screenY + 5, arrowSprite.width / 3, arrowSprite.height, 0);
            break;
        default:

            if (menuIndex != 0)
            {
                sprites[11].draw(graphics, 0, 0, centerX - sprites[11].width, centerY - sprites[11].height / 2, sprites[11].width, sprites[11].height, 0);
                sprites[11].draw(graphics, 0, 0, centerX, centerY - sprites[11].height / 2, sprites[11].width, sprites[11].height, 2);
            }
            else
            {
                sprites[11].draw(graphics, 0, 0, centerX - sprites[11].width, centerY - sprites[11].height / 2, sprites[11].width, sprites[11].height, 0);
                sprites[11].draw(graphics, 0, 0, centerX, centerY - sprites[11].height / 2, sprites[11].width, sprites[11].height, 2);
            }
            break;
        }
    }

    /**
     * Three images move linearly from their start to their end positions during the 384 ms after
     * stateStartTime, then stay still. At 192 ms the title x is -85 + 131 * 192 / 384 = -20 and
     * the button y is 208 - 108 * 192 / 384 = 154.
     */
    void paintPlayPage(Graphics graphics)
    {
        // Slide the title images in during the first 384 ms
        int elapsed;
        int total = elapsed = (int) (System.currentTimeMillis() - stateStartTime);
        int duration = 384;
        if (elapsed > 384)
        {
            elapsed = duration;
        }

        int logoStartX = 60;
        int logoEndX = 60;
        int logoStartY = -36;
        int logoEndY = 17;
        int logoX = logoStartX + (logoEndX - logoStartX) * elapsed / duration;
        int logoY = logoStartY + (logoEndY - logoStartY) * elapsed / duration;
        sprites[32].draw(graphics, 0, 0, screenX + logoX, screenY + logoY, sprites[32].width, sprites[32].height, 0);

        int titleStartX = -85;
        int titleEndX = 46;
        int titleStartY = 24;
        int titleEndY = 24;
        int titleX = titleStartX + (titleEndX - titleStartX) * elapsed / duration;
        int titleY = titleStartY + (titleEndY - titleStartY) * elapsed / duration;
        sprites[34].draw(graphics, 0, 0, screenX + titleX, screenY + titleY, sprites[34].width, sprites[34].height, 0);

        int buttonStartX = 51;
        int buttonEndX = 51;
        int buttonStartY = 208;
        int buttonEndY = 100;
        int buttonX = buttonStartX + (buttonEndX - buttonStartX) * elapsed / duration;
        int buttonY = buttonStartY + (buttonEndY - buttonStartY) * elapsed / duration;

        // The button image holds three frames stacked vertically: frame 0 while it slides, frame 1
        // for the next 128 ms, and frame 2 after that.
        int frame;
        if (total < duration)
        {
            frame = 0;
        }
        else if (total < duration + 128)
        {
            frame = 1;
        }
        else
        {
            frame = 2;
        }
        downSprite.draw(graphics, 0, frame * (downSprite.height / 3), screenX + buttonX, screenY + buttonY, downSprite.width, downSprite.height / 3, 0);
    }

    /**
     * The preview slides horizontally from preview_top to y, and the label column from -30 to
     * left, both over 384 ms. selectedItem >> 1 picks the image column shared by entries 0-1, 2-3
     * and 4-5.
     */
    void paintTrackSelect(Graphics graphics)
    {
        // trackWidth is half of one image column. If trackSprite were 300 wide, a column is 100
        // and trackWidth 50; with screenX 32 and width 176, y = 32 + 176 - 100 - 5 = 103, left =
        // (32 + 103) >> 1 = 67, and preview_top = -30 + 36 = 6.
        int trackWidth = trackSprite.width / 3 >> 1;

        int y = screenX + screenWidth - (trackWidth << 1) - 5;
        int right = screenY + 65;
        int left = screenX + y >> 1;

        // Start and end positions of the sliding preview and label
        int preview_left = -30;
        int preview_right = y;
        int preview_top = -30 + (preview_right - left);
        int duration = 384;

        // Result recorded for this entry; 0 means none yet.
        int number = Racer.resultOf(selectedItem, GameData.getTableEntry(0, selectedItem));

        int elapsed;
        if ((elapsed = (int) (System.currentTimeMillis() - stateStartTime)) > 384)
        {
            elapsed = duration;
        }

        // Current positions based on elapsed time
        int previewX = preview_top + (preview_right - preview_top) * elapsed / duration;
        int labelX = preview_left + (left - preview_left) * elapsed / duration;

        // The column is drawn in two halves, the second starting trackWidth pixels in, which
        // together cover one full column.
        trackSprite.draw(graphics, (selectedItem >> 1) * trackSprite.width / 3, 0, previewX, right, trackWidth, trackSprite.height, 0);
        trackSprite.draw(graphics, (selectedItem >> 1) * trackSprite.width / 3 + trackWidth, 0, previewX + trackWidth, right, trackSprite.width / 3 - trackWidth, trackSprite.height, 0);

        // Odd entries draw their slider frame with transform 2, even entries without it.
        sliderSprite.draw(graphics, (selectedItem >> 1) * sliderSprite.width / 3, 0, labelX - sliderSprite.width / 6, right - 10, sliderSprite.width / 3, sliderSprite.height, (selectedItem & 1) == 0 ? 0 : 2);

        graphics.setColor(255, 255, 255);
        graphics.drawRect(labelX - sliderSprite.width / 6 - 1, right - 11, sliderSprite.width / 3 + 1, sliderSprite.height + 1);
        // Locked entries get a grey translucent cover and, centred on it, a 20x25 part of
        // hudSprite.
        if (GameData.isLocked(selectedItem))
        {
            fillTiled(graphics, previewX, right, trackWidth << 1, trackSprite.height, 127, 127, 127, 127);
            hudSprite.draw(graphics, 55, 27, previewX + trackWidth - 10, right + (trackSprite.height - 24) / 2, 20, 25, 0);
        }

        // The live road preview reuses Track, so this screen depends on Track.initWeather having been
        // called in initMainMenu.
        Track.setOverlay(previewX, right, trackWidth << 1, trackSprite.height, trackSprite.height);

        // Even entries set thunderWarning. Odd entries, when weatherType is 0, reset the thunder
        // timer to 20480 and clear the warning; then updateWeather steps the preview.
        if ((selectedItem & 1) == 0)
        {
            Track.thunderWarning = true;
        }
        else
        {
            if (Track.weatherType == 0)
            {
                Track.thunderTimer = 20480;
                Track.thunderWarning = false;
            }
        }

        Track.updateWeather(frameDelta, false, selectedItem, 1, 1);
        // Particles are clipped to the preview rectangle, then the clip returns to the logical
        // area.
        graphics.setClip(previewX, right, trackWidth << 1, trackSprite.height);
        Track.drawParticles(graphics);
        graphics.setClip(screenX, screenY, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(previewX - 1, right - 1, trackWidth << 1, trackSprite.height);

        int textY = screenY + 100;

        String line1 = GameData.trackNames[selectedItem];
        drawShadowedText(graphics, line1, labelX - (graphics.getFont().stringWidth(line1) >> 1), textY, 255, 255, 255);

        textY += (graphics.getFont().getHeight() + 2);

        String line2 = Racer.formatTime(GameData.getTableEntry(0, selectedItem));
        // The colour of the time depends on the entry's image column.
        switch (selectedItem >> 1)
        {
        case 0:
            drawShadowedText(graphics, line2, labelX - (graphics.getFont().stringWidth(line2) >> 1), textY, 192, 255, 192);
            break;
        case 1:
            drawShadowedText(graphics, line2, labelX - (graphics.getFont().stringWidth(line2) >> 1), textY, 255, 200, 150);
            break;
        case 2:
            drawShadowedText(graphics, line2, labelX - (graphics.getFont().stringWidth(line2) >> 1), textY, 32, 192, 255);
            break;
        default:
            drawShadowedText(graphics, line2, labelX - (graphics.getFont().stringWidth(line2) >> 1), textY, 32, 255, 32);
            break;
        }

        textY += (graphics.getFont().getHeight() + 2);

        // Animate arrows
        if (selectedItem != 0)
        {
            // Arrows bounce by arrowOffset. The left arrow is hidden on the first entry and the
            // right arrow on entry 5; transform 2 points the glyph left.
            titleSprite.draw(graphics, 77, 2, labelX - 15 - arrowOffset, textY, 7, 13, 2);
        }

        if (selectedItem != 5)
        {
            titleSprite.draw(graphics, 77, 2, labelX + 10 + arrowOffset, textY, 7, 13, 0);
        }

        int messageY = screenY + screenHeight - 43;

        String line3;
        if (number == 0)
        {
            if (GameData.isLocked(selectedItem))
            {
                // Locked entries read rankLabels[2] followed by 4 - completedCount. number becomes
                // 3 so the badge below is coloured like a result of 3.
                line3 = new StringBuffer().append(localizeArray(GameData.rankLabels)[2]).append(" ").append(4 - Racer.completedCount()).toString();
                number = 3;
            }
            else
            {
                // Unlocked entries without a result use rankLabels[1]; entries with a result use
                // rankLabels[0].
                line3 = localizeArray(GameData.rankLabels)[1];
            }
        }
        else
        {
            line3 = localizeArray(GameData.rankLabels)[0];
        }

        drawShadowedText(graphics, line3, labelX - (graphics.getFont().stringWidth(line3) >> 1), messageY, 255, 255, 255);

        int badgeY = screenY + screenHeight - 46;
        // The badge is drawn for any result and for locked entries.
        if (number != 0 || GameData.isLocked(selectedItem))
        {
            setLabelColor(number);
            labelPanel.drawText(graphics, "0", previewX + trackWidth + 1, badgeY);
        }
    }

    /**
     * Lists the three best times of the current entry, with a two-letter id at the right edge and
     * bouncing up/down arrows. The place in selectedTeam is highlighted only when the shown entry
     * is the one last raced.
     */
    void paintHighScores(Graphics graphics)
    {
        // Short label made of the first and last letter of the name
        String trackId = "" + GameData.trackNames[selectedItem].charAt(0) + GameData.trackNames[selectedItem].charAt(GameData.trackNames[selectedItem].length() - 1);
        // The id is built from the first and last letters of the name and centred 5 pixels right
        // of trackX.
        int trackX = screenX + screenWidth - 14;
        int halfWidth = graphics.getFont().stringWidth(trackId) >> 1;

        sprites[32].draw(graphics, 0, 0, screenX + 60, screenY + 17, sprites[32].width, sprites[32].height, 0);
        titleSprite.draw(graphics, 0, 0, centerX - (75 >> 1), screenY + 35, 75, 18, 0);

        int trackY = centerY - (graphics.getFont().getHeight() + 2) / 2;
        drawShadowedText(graphics, trackId, trackX + 5 - halfWidth, trackY, 192, 192, 192);

        // Animate up/down arrows
        if (selectedItem != 0)
        {
            // Transforms 6 and 5 turn the same arrow glyph to point up and down.
            titleSprite.draw(graphics, 77, 2, trackX - 2, trackY - 13 - arrowOffset, 7, 13, 6);
        }
        if (selectedItem != 5)
        {
            titleSprite.draw(graphics, 77, 2, trackX - 2, trackY + graphics.getFont().getHeight() + 5 + arrowOffset, 7, 13, 5);
        }

        // The first row starts so that the three rows, each font height + 2 apart, centre on
        // centerY.
        int nextY = centerY - (graphics.getFont().getHeight() + 2) * 3 / 2 + 2;
        int nextX = screenX + 16 + 14;

        for (int place = 0; place < 3; place++)
        {
            String scoreItem = null;
            // Canvases at most 128 wide get two spaces after the slash instead of one.
            if (canvasWidth <= 128)
            {
                scoreItem = new StringBuffer().append("").append(place + 1).append("/").append("  ").append(Racer.formatTime(GameData.getTableEntry(place, selectedItem))).toString();
            }
            else
            {
                scoreItem = new StringBuffer().append("").append(place + 1).append("/").append(" ").append(Racer.formatTime(GameData.getTableEntry(place, selectedItem))).toString();
            }

            int scoreX = centerX - graphics.getFont().stringWidth(scoreItem) / 2;
            int scoreY = nextY;

            // Yellow marks the place just reached; every other row is grey.
            if (place == selectedTeam)
            {
                if (selectedItem == GameData.getSaveByte(GameData.trackOffset))
                {
                    drawShadowedText(graphics, scoreItem, scoreX, scoreY, 255, 255, 32);
                }
                else
                {
                    drawShadowedText(graphics, scoreItem, scoreX, scoreY, 192, 192, 192);
                }
            }
            else
            {
                drawShadowedText(graphics, scoreItem, scoreX, scoreY, 192, 192, 192);
            }

            nextY += graphics.getFont().getHeight() + 2;
        }
    }

    void paintHelp(Graphics graphics)
    {
        // Starts three rows above centerY so the page of five lines and its arrows sit around the
        // centre.
        int y = centerY - (graphics.getFont().getHeight() + 2) * 6 / 2;

        if (selectedItem != 0)
        {
            titleSprite.draw(graphics, 77, 2, centerX - 6, y - 9 - arrowOffset, 7, 13, 6);
        }

        // Five lines per page
        int endLine = 0;
        if (selectedItem * 5 + 5 >= GameData.helpLineEnds.length)
        {
            endLine = GameData.helpLineEnds.length;
        }
        else
        {
            endLine = selectedItem * 5 + 5;
        }

        int line = selectedItem * 5;
        int position = 0;

        if (line > 0)
        {
            // helpLineEnds holds the end offset of each line, so a line starts where the line
            // before it ended.
            position = GameData.helpLineEnds[line - 1];
        }
        for (; line < endLine; line++)
        {
            // Each line runs from the previous line's end offset to its own.
            String currentLine = GameData.helpText.substring(position, GameData.helpLineEnds[line]);
            position = GameData.helpLineEnds[line];

            // Calculate text width and position
            int xstart = centerX - (graphics.getFont().stringWidth(currentLine) >> 1);

            // Lines ending with a colon are headings
            if (currentLine.length() > 0 && currentLine.charAt(currentLine.length() - 1) == ':')
            {
                drawShadowedText(graphics, currentLine, xstart, y, 230, 230, 255);
            }
            else
            {
                drawShadowedText(graphics, currentLine, xstart, y, 192, 192, 192);
            }

            y += (graphics.getFont().getHeight() + 2);
        }

        if (selectedItem * 5 + 5 < GameData.helpLineEnds.length)
        {
            titleSprite.draw(graphics, 77, 2, centerX - 6, y + 2 + arrowOffset, 7, 13, 5);
        }
    }

    /**
     * Shows pressPrefix followed by "5" when versionFlag is 0, or by the localized fire label
     * otherwise.
     */
    void paintCreditsPage(Graphics graphics)
    {
        String line1 = new StringBuffer().append(localize(GameData.pressPrefix)).append(versionFlag == 0 ? "5" : localize(GameData.fireLabels)).toString();
        drawShadowedText(graphics, line1, centerX - (graphics.getFont().stringWidth(line1) >> 1), centerY - graphics.getFont().getHeight() / 2, 230, 230, 255);
    }

    /**
     * Two lines: the press prompt with 5, then the stop label when sound is on or the start label
     * when it is off, matching what fire will do.
     */
    void paintSoundPage(Graphics graphics)
    {
        String prompt = localize(GameData.pressPrefix);

        String line1 = new StringBuffer().append(prompt).append(5).toString();
        drawShadowedText(graphics, line1, centerX - (graphics.getFont().stringWidth(line1) >> 1), centerY - graphics.getFont().getHeight() / 2, 230, 230, 255);

        String line2;
        if (soundOn)
        {
            line2 = localize(GameData.stopLabels);
        }
        else
        {
            line2 = localize(GameData.startLabels);
        }
        drawShadowedText(graphics, line2, centerX - (graphics.getFont().stringWidth(line2) >> 1), centerY - graphics.getFont().getHeight() / 2 + graphics.getFont().getHeight() + 2, 230, 230, 255);
    }

    /**
     * Same layout as the sound page, driven by vibrationOn.
     */
    void paintVibratorPage(Graphics graphics)
    {
        String prompt = localize(GameData.pressPrefix);

        String line1 = new StringBuffer().append(prompt).append(5).toString();
        drawShadowedText(graphics, line1, centerX - (graphics.getFont().stringWidth(line1) >> 1), centerY - graphics.getFont().getHeight() / 2, 230, 230, 255);

        String line2;
        if (vibrationOn)
        {
            line2 = localize(GameData.stopLabels);
        }
        else
        {
            line2 = localize(GameData.startLabels);
        }
        drawShadowedText(graphics, line2, centerX - (graphics.getFont().stringWidth(line2) >> 1), centerY - graphics.getFont().getHeight() / 2 + graphics.getFont().getHeight() + 2, 230, 230, 255);
    }

    /**
     * Draws a 30x25 part of hudSprite at the centre, then a two-pixel-wide black bar with a dot
     * below it on top.
     */
    void paintQuitPage(Graphics graphics)
    {
        graphics.setColor(0);

        hudSprite.draw(graphics, 0, 27, centerX - 15, centerY - 13, 30, 25, 0);

        graphics.drawLine(centerX - 1, centerY - 4, centerX - 1, centerY + 5);
        graphics.drawLine(centerX, centerY - 4, centerX, centerY + 5);

        graphics.drawLine(centerX - 1, centerY + 7, centerX - 1, centerY + 7);
        graphics.drawLine(centerX, centerY + 7, centerX, centerY + 7);
    }

    /**
     * The question takes two lines above the centre. yesLabels sits bottom left and noLabels
     * bottom right, matching the left soft key confirming and the right soft key dismissing.
     */
    void paintQuitQuestion(Graphics graphics)
    {
        int y = centerY - (graphics.getFont().getHeight() + 2);

        // Draw question
        drawShadowedText(graphics, localize(GameData.quitPrompt), centerX - (graphics.getFont().stringWidth(localize(GameData.quitPrompt)) >> 1), y, 230, 230, 255);
        drawShadowedText(graphics, localize(GameData.quitSuffix), centerX - (graphics.getFont().stringWidth(localize(GameData.quitSuffix)) >> 1), y + graphics.getFont().getHeight() + 2, 230, 230, 255);

        // Draw soft key labels
        drawShadowedText(graphics, localize(GameData.yesLabels), screenX + 2, screenY + screenHeight - (graphics.getFont().getHeight() + 4), 230, 230, 255);
        drawShadowedText(graphics, localize(GameData.noLabels), screenX + screenWidth - 2 - graphics.getFont().stringWidth(localize(GameData.noLabels)), screenY + screenHeight - (graphics.getFont().getHeight() + 4), 230, 230, 255);
    }

    /**
     * Clears to black every frame. Pages 0 to 7 also show the page name at the bottom, with arrows
     * except at either end of the list.
     */
    void paintMainMenu(Graphics graphics)
    {
        fillScreen(graphics, 0, 0, 0);

        if (showingCredits)
        {
            paintCredits(graphics);
            return;
        }

        paintMenuPicture(graphics);

        if (menuIndex <= 7)
        {
            // Calculate item position
            int yStart = screenY + screenHeight - graphics.getFont().getHeight() - 2;
            // xStart is half the name width; it both centres the name and places the arrows beside
            // it.
            int xStart = graphics.getFont().stringWidth(localizeArray(GameData.menuItems)[menuIndex]) >> 1;

            // Draw item
            drawShadowedText(graphics, localizeArray(GameData.menuItems)[menuIndex], centerX - xStart, yStart, 255, 255, 255);

            // Draw left/right arrows
            if (menuIndex != 0)
            {
                // Arrows move outward by arrowPhase; yStart + (height - 14) / 2 centres the 13
                // pixel glyph on the text line.
                titleSprite.draw(graphics, 77, 2, centerX - (xStart + 12) - arrowPhase, yStart + (graphics.getFont().getHeight() - 14) / 2, 7, 13, 2);
            }
            if (menuIndex != localizeArray(GameData.menuItems).length - 1)
            {
                titleSprite.draw(graphics, 77, 2, centerX + (xStart + 4) + arrowPhase, yStart + (graphics.getFont().getHeight() - 14) / 2, 7, 13, 0);
            }
        }

        // Each of pages 0 to 7, 10 and 11 has its own painter; the language page draws the
        // language list over the page picture.
        switch (menuIndex)
        {
        case 0:
            paintPlayPage(graphics);
            return;
        case 1:
            paintHighScores(graphics);
            return;
        case 2:
            paintHelp(graphics);
            return;
        case 3:
            paintLanguages(graphics);
            break;
        case 4:
            paintCreditsPage(graphics);
            return;
        case 5:
            paintSoundPage(graphics);
            return;
        case 6:
            paintVibratorPage(graphics);
            return;
        case 7:
            paintQuitPage(graphics);
            return;
        case 10:
            paintTrackSelect(graphics);
            return;
        case 11:
            paintQuitQuestion(graphics);
            return;
        default:
            break;
        }
    }

    /**
     * Handle input in the main menu.
     *
     * @return the next state identifier
     */
    byte updateMainMenu()
    {
        // next becomes 1 when the page changes, so the entry logic of the new page runs and its
        // animation restarts.
        int next = 0;

        // Animate the credits until a key is pressed
        if (showingCredits)
        {
            updateCredits();
            // Any of the three keys ends the credits, and the menu stays on page 4.
            if (fireHeld || softLeftHeld || softRightHeld)
            {
                clearKeys();
                showingCredits = false;
            }
            return 0;
        }

        // On the track page left/right pick the track
        if (menuIndex == 10)
        {
            // On the track page, left and right are remapped to up and down, so they change
            // selectedItem instead of the menu page.
            upHeld = leftHeld;
            downHeld = rightHeld;

            // Cleared so the page-stepping code below does not see them.
            rightHeld = false;
            leftHeld = false;
        }

        // Handle input to select menu item
        if (leftHeld || softLeftHeld)
        {
            // Soft keys also step pages. On pages 10 and 11 they only clear moved, and those
            // pages' own cases below act on them.
            if (menuIndex > 0)
            {
                moved = false;
                if (menuIndex <= 7)
                {
                    next = 1;
                    menuIndex--;
                }
            }
        }
        else if (rightHeld || softRightHeld)
        {
            // The upper page bound is the number of localized page names.
            if (menuIndex < localizeArray(GameData.menuItems).length - 1)
            {
                moved = false;
                if (menuIndex <= 7)
                {
                    next = 1;
                    menuIndex++;
                }
            }
        }
        else if (menuIndex != 3)
        {
            // Up and down change selectedItem on every page except the language page, where
            // updateLanguage handles them.
            if (upHeld || reserveHeld)
            {
                // Select previous item
                moved = true;
                selectedItem--;
            }
            else if (downHeld || selectHeld)
            {
                // Select next item
                moved = true;
                selectedItem++;
            }
        }

        // Only the lower bound is fixed here; each page's case below caps the upper end.
        if (selectedItem < 0)
        {
            selectedItem = 0;
        }

        if (!moved)
        {
            // Update left/right arrow sprites
            arrowPhase = (short)(arrowPhase + 1 & 3);
            arrowOffset = 0;
        }
        else
        {
            // Update up/down arrow sprites
            arrowPhase = 0;
            arrowOffset = (short)(arrowOffset + 1 & 3);
        }

        switch (menuIndex)
        {
        case 0:
            // Open track selection
            if (fireHeld)
            {
                // Opens the track page on the saved track.
                menuIndex = 10;
                selectedItem = (short)GameData.getSaveByte(GameData.trackOffset);

                next = 1;
            }
            break;
        case 1:
            // When arriving from another page, jump to the saved track; entries above 5 are
            // capped.
            if (next == 1)
            {
                selectedItem = (short)GameData.getSaveByte(GameData.trackOffset);
            }

            if (selectedItem >= 6)
            {
                selectedItem = 5;
            }
            break;
        case 2:
            if (next == 1)
            {
                selectedItem = 0;
            }

            // Limit to the last help page
            if (selectedItem >= (GameData.helpLineEnds.length - 1) / 5)
            {
                // With 12 lines the last page is (12 - 1) / 5 = 2.
                selectedItem = (short)((GameData.helpLineEnds.length - 1) / 5);
            }

            break;
        case 3:
            // sceneState is 2 here, so updateLanguage ignores fire and only changes the language.
            updateLanguage();
            clearKeys();
            break;
        case 4:
            // Show the credits
            if (fireHeld)
            {
                showingCredits = true;
                // transitionFirst makes paintCredits clear the canvas once before the first
                // credits frame.
                transitionFirst = true;
            }

            break;
        case 5:
            // Toggle sound
            if (fireHeld && (soundOn || (!soundOn && connection.currentPlayer.getState() != Player.STARTED)))
            {
                // Reached when sound is being turned off, or turned on while the tune player is
                // not STARTED, so the theme is not started a second time.
                soundOn = !soundOn;
                if (soundOn)
                {
                    connection.play(GameData.midiTheme[0], -1);
                }
                else
                {
                    connection.stop(GameData.midiTheme[0]);
                }
                // Saved inverted: 0 means on, as the constructor reads it.
                GameData.setSaveByte(soundOn ? 0 : 1, GameData.soundOffset);
                GameData.writeSave();
            }
            break;
        case 6:
            // Toggle vibration
            if (fireHeld)
            {
                vibrationOn = !vibrationOn;
                GameData.setSaveByte(vibrationOn ? 0 : 1, GameData.vibrationOffset);
                GameData.writeSave();
            }
            break;
        case 7:
            // Ask whether to quit
            if (fireHeld)
            {
                menuIndex = 11;
            }
            break;
        case 10:
            if (selectedItem >= 6)
            {
                selectedItem = 5;
            }

            if (fireHeld)
            {
                // Fire does nothing on a locked entry.
                if (!GameData.isLocked(selectedItem))
                {
                    // Save the choice and start the race
                    GameData.setSaveByte(selectedItem, GameData.trackOffset);
                    GameData.writeSave();

                    // Scene 3 is the race; initRace reads the track from the saved byte written
                    // just above.
                    return 3;
                }
            }
            else if (softRightHeld)
            {
                // The right soft key goes back to the play page.
                menuIndex = 0;

                next = 1;
            }
            break;
        case 11:
            if (softRightHeld)
            {
                menuIndex = 7;
            }
            else if (softLeftHeld)
            {
                // Ends the game loop; the application is destroyed when run returns.
                stopThread();
            }
            break;
        default:
            break;
        }

        // Restarting the timer replays the slide-in animations of the new page.
        if (next == 1)
        {
            stateStartTime = System.currentTimeMillis();
        }

        // Flags are cleared every frame, so a press acts once; key repeats never set flags because
        // keyRepeated is not overridden.
        clearKeys();

        return 0x00;
    }

    // Load the credits text and reset the floating items
    public void loadCredits()
    {
        // Credits text comes from resource "/c", split into lines by loadTextLines.
        StringBuffer scoreData = new StringBuffer(256);
        menuLines = loadTextLines("/c", scoreData);
        menuText = scoreData.toString();

        // Calculate height of all text
        menuHeight = 2 + GameData.smallFont.getHeight() * (menuLines.length);
        // The text starts at the bottom of the 120 pixel band and scrolls up.
        menuOffset = 120;

        // Twenty positions, matching the loops in updateCredits and paintCredits.
        xPositions = new int[20];
        yPositions = new int[20];
        scoreScroll = 0;
        scoreScrollMax = 200;
    }

    /**
     * Frees the credit sprite and the position arrays; exitMainMenu calls it.
     */
    public void releaseCredits()
    {
        sceneTarget.release();
        sceneTarget = null;

        xPositions = null;
        yPositions = null;
    }

    /**
     * Clamps to 0..255 and sets equal red and green with no blue, so lower values are darker
     * yellows.
     */
    public void setShade(Graphics graphics, int shade)
    {
        if (shade < 0)
        {
            shade = 0;
        }
        else if (shade >= 255)
        {
            shade = 255;
        }

        graphics.setColor(shade, shade, 0);
    }

    /**
     * Draws a dark blue 120 pixel band centred vertically, seven rippling lines, the twenty items
     * and the scrolling text, all clipped to the band.
     */
    void paintCredits(Graphics graphics)
    {
        int y = centerY - 60;

        if (transitionFirst)
        {
            transitionFirst = false;
            fillScreen(graphics, 0, 0, 0);
        }

        // Set clipping region
        graphics.setClip(screenX, y, screenWidth, 120);

        // Fill clear backdrop
        graphics.setColor(0, 0, 80);
        graphics.fillRect(screenX, y, screenWidth, 120);

        // Draw waving lines
        int rippleLevel = 55;
        // Each line takes the phase one angleStep further along the table, so the seven lines form
        // a wave that moves as phaseD advances.
        int angle = phaseD;
        for (int i = 0; i < 7; i++)
        {
            // Each line's height follows the sine of its phase, multiplied by 58 and brought back
            // down by the table's 15-bit shift.
            int l = centerY + (Track.sineTable[angle] * 58 >> 15);
            angle = wrapIndex(angle + angleStep);

            // Each line is drawn as five rows that get darker toward the edges: level - 80, level
            // - 40, then level. rippleLevel runs 55, 83, ..., 223 over the seven lines, and
            // negative shades clamp to 0.
            setShade(graphics, rippleLevel - 80);
            graphics.drawLine(screenX, l - 2, screenX + screenWidth, l - 2);
            graphics.drawLine(screenX, l + 2, screenX + screenWidth, l + 2);

            setShade(graphics, rippleLevel - 40);
            graphics.drawLine(screenX, l - 1, screenX + screenWidth, l - 1);
            graphics.drawLine(screenX, l + 1, screenX + screenWidth, l + 1);

            setShade(graphics, rippleLevel);
            graphics.drawLine(screenX, l, screenX + screenWidth, l);

            rippleLevel += 28;
        }

        // Draw items
        for (int item = 0; item < 20; item++)
        {
            sceneTarget.draw(graphics, 0, 0, xPositions[item], yPositions[item], sceneTarget.width, sceneTarget.height, 0);
        }

        // Draw scrolling text
        int verticalPosition = y + menuOffset;

        graphics.setFont(GameData.smallFont);
        graphics.setColor(0);
        int posY = 0;
        for (int index = 0; index < menuLines.length; index++)
        {
            // Lines still above the band are not drawn, but their offsets are still followed.
            if (verticalPosition >= y - GameData.smallFont.getHeight())
            {
                String line = menuText.substring(posY, menuLines[index]);

                graphics.setColor(0);
                // A black copy goes down first and the coloured copy 2 pixels down and right, so
                // the shadow shows to the upper left.
                graphics.drawString(line, centerX - (GameData.smallFont.stringWidth(line) / 2), verticalPosition, 0);

                // Headings ending in ':' are blue, the first line is pink, the next two are grey
                // and the rest are white.
                if (line.length() > 0 && line.charAt(line.length() - 1) == ':')
                {
                    graphics.setColor(127, 127, 255);
                }
                else if (index == 0)
                {
                    graphics.setColor(255, 127, 127);
                }
                else if (index < 3)
                {
                    graphics.setColor(192, 192, 192);
                }
                else
                {
                    graphics.setColor(255, 255, 255);
                }

                graphics.drawString(line, 2 + centerX - (GameData.smallFont.stringWidth(line) / 2), 2 + verticalPosition, 0);
            }

            verticalPosition += GameData.smallFont.getHeight();

            // Stop when line is past bottom of the area
            if (verticalPosition >= y + 120)
            {
                break;
            }
            // posY becomes this line's end offset, which is where the next line starts.
            posY = menuLines[index];
        }
    }

    // Wrap an angle into the sine table range
    public int wrapIndex(int index)
    {
        // Repeated subtraction and addition handle values several table lengths away; with a table
        // length of 256, 600 becomes 88 and -10 becomes 246.
        while (index >= Track.sineTableLen)
        {
            index -= Track.sineTableLen;
        }

        while (index < 0)
        {
            index += Track.sineTableLen;
        }

        return index;
    }

    /**
     * Computes the 20 item positions as sums of sine and cosine terms of the phases, spread evenly
     * around the table, then advances the phases and scrolls the text.
     */
    public byte updateCredits()
    {
        for (int step = 0; step < 20; step++)
        {
            // angle holds step's share of the table in 15-bit fixed point, so angle >> 15 is step
            // * length / 20; item 10 therefore sits half a table away from item 0.
            int angle = (step << 15) / 20 * Track.sineTableLen;

            // Each index adds whole phases shifted into the same fixed point, shifts back down,
            // and wraps into the table.
            int a1 = wrapIndex((phaseA << 15) + (angle << 1) >> 15);
            int a2 = wrapIndex((phaseB << 15) - angle >> 15);
            int a3 = wrapIndex((phaseB << 15) / 2 + (phaseC << 15) + angle >> 15);
            // Horizontal offset from centerX: a cosine term scaled by the sine of phaseD, plus a
            // second cosine, minus 25 times a sine, all reduced by 15 bits.
            xPositions[step] = ((Track.cosine(a1) * 15 >> 15) * Track.sineTable[phaseD]
                                + Track.cosine(a2) * 15 - Track.sineTable[a3] * 25 >> 15) + centerX;

            int a4 = wrapIndex((phaseB << 15) * 3 / 2 + angle >> 15);
            int a5 = wrapIndex((phaseA << 15 << 2) / 3 + (angle << 1) >> 15);
            int a6 = wrapIndex((phaseA << 15) / 2 + (phaseD << 15) + angle >> 15);
            yPositions[step] = ((Track.cosine(a4) * 15 >> 15) * Track.sineTable[phaseC]
                                - Track.sineTable[a5] * 15 + Track.sineTable[a6] * 5 >> 15) + centerY;
        }

        phaseA++;
        phaseB += 2;
        // Only phaseC and phaseD index the table directly, so only they are wrapped here.
        phaseC = wrapIndex(phaseC + 1);
        phaseD = wrapIndex(phaseD + 3);

        // Scroll the text every second frame
        tick = !tick;
        if (tick)
        {
            menuOffset--;
            // The text restarts at the band bottom once its end is more than 60 pixels above the
            // band top.
            if (menuOffset + menuHeight < -60)
            {
                menuOffset = 120;
            }
        }

        return 0;
    }

    /**
     * Narrows the logical area to the race view, picks images for the track group, builds the
     * track, the player car, traffic and roadside objects, then resets race state and runs one
     * update.
     */
    public void initRace()
    {
        // Race view area
        screenHeight = 125;
        // Race view for a 240x320 canvas with menu centre (120, 160): width 224, screenX 8,
        // centerX 120, screenY = (160 - 62) >> 1 = 49, centerY 111.
        screenWidth = canvasWidth - 16;
        screenX = centerX - (screenWidth >> 1);
        centerX = screenX + (screenWidth >> 1);
        screenY = centerY - (screenHeight >> 1) >> 1;
        centerY = screenY + (screenHeight >> 1);

        String downName = "Cockpit_down01";
        String leftName = "Cockpit_left01";
        String upName = "Cockpit_up01";
        String handsName = "Cockpit_hands01";
        String cleanerName = "Cockpit_cleaner01";
        // Cockpit images are found by name in imageNames.
        spriteLoaded[indexOfResource(downName)] = true;
        spriteLoaded[indexOfResource(leftName)] = true;
        spriteLoaded[indexOfResource(upName)] = true;
        spriteLoaded[indexOfResource(handsName)] = true;
        spriteLoaded[indexOfResource(cleanerName)] = true;
        spriteLoaded[5] = true;

        int roadsideLeft;
        int roadsideRight;
        // The track group, the save byte halved, picks the roadside images here, and below it also
        // picks the cached file and the marker colour.
        switch (GameData.getSaveByte(GameData.trackOffset) >> 1)
        {
        case 1:
            roadsideLeft = 25;
            roadsideRight = 45;
            break;
        case 2:
            roadsideLeft = 33;
            roadsideRight = 43;
            break;
        default:
            roadsideLeft = 30;
            roadsideRight = 45;
            break;
        }
        spriteLoaded[roadsideLeft] = true;
        spriteLoaded[roadsideRight] = true;
        spriteLoaded[9] = true;
        spriteLoaded[8] = true;
        spriteLoaded[44] = true;
        spriteLoaded[28] = true;
        spriteLoaded[26] = true;
        spriteLoaded[46] = true;
        spriteLoaded[48] = true;
        spriteLoaded[13] = true;

        downSprite = sprites[indexOfResource(downName)];
        leftSprite = sprites[indexOfResource(leftName)];
        upSprite = sprites[indexOfResource(upName)];
        handsSprite = sprites[indexOfResource(handsName)];
        cleanerSprite = sprites[indexOfResource(cleanerName)];
        hudSprite = sprites[5];
        titleSprite = sprites[34];
        arrowSprite = sprites[13];

        switch (GameData.getSaveByte(GameData.trackOffset) >> 1)
        {
        case 0:
            resourceData = trackDataA;
            break;
        case 1:
            resourceData = trackDataB;
            break;
        default:
            resourceData = trackDataC;
            break;
        }

        // Odd entries drive the track in reverse
        loadTrack((GameData.getSaveByte(GameData.trackOffset) & 1) == 1);
        // resourceData is cleared; the cache arrays keep the bytes for later races.
        resourceData = null;

        // The player car gets the same reversed flag that loadTrack used.
        playerCar = new Racer(120, 180, 5, 1, (GameData.getSaveByte(GameData.trackOffset) & 1) == 1);
        playerCar.downPart = new BitmapFont(downSprite, null, 0, 0, 1, 1);
        playerCar.leftPart = new BitmapFont(leftSprite, null, 0, 0, 1, 1);
        playerCar.upPart = new BitmapFont(upSprite, null, 0, 0, 1, 1);
        playerCar.handsPart = new BitmapFont(handsSprite, null, 0, 0, 1, 3);
        playerCar.cleanerPart = new BitmapFont(cleanerSprite, null, 0, 0, 3, 1);

        short[] colors = {0, 0, 255, 0, 255, 0, 0, 255, 255, 255, 0, 0, 255, 0, 255, 255, 255, 0};
        byte colorIndex = (byte) (GameData.randomInt() % 6);
        // carVariant decides which traffic car uses sprites[9] and which sprites[8]: with 0, car 0
        // gets 9 and car 1 gets 8.
        int carVariant = GameData.randomInt() % 2;

        trafficCars = new TrafficCar[2];
        int laneOffset = 80;
        // The two cars start on opposite sides, at -80 and 80.
        trafficCars[0] = new TrafficCar(0, 110, -laneOffset);
        trafficCars[0].frames = new SpriteImage[6];
        track.buildFrames(trafficCars[0].frames, sprites[carVariant == 0 ? 9 : 8], 0, 6);
        trafficCars[1] = new TrafficCar(0, 100, laneOffset);
        trafficCars[1].frames = new SpriteImage[6];
        track.buildFrames(trafficCars[1].frames, sprites[carVariant == 1 ? 9 : 8], 0, 6);

        int red;
        int green;
        int blue;
        switch (GameData.getSaveByte(GameData.trackOffset) >> 1)
        {
        case 0:
            red = 200;
            green = 153;
            blue = 20;
            break;
        case 1:
            red = 221;
            green = 187;
            blue = 119;
            break;
        default:
            red = 230;
            green = 230;
            blue = 230;
            break;
        }

        // Two marker images are cut from hudSprite, recoloured with the group colour, and expanded
        // into six frames each by buildFrames.
        TrafficCar.markerFrames = new SpriteImage[2][6];
        TrafficCar.markerFrames[0][0] = new SpriteImage(hudSprite, 31, 20, 76, 34);
        TrafficCar.markerFrames[0][0].recolor(red, green, blue, 255, 255, 255);
        track.buildFrames(TrafficCar.markerFrames[0], TrafficCar.markerFrames[0][0], 0, 6);
        TrafficCar.markerFrames[1][0] = new SpriteImage(hudSprite, 31, 20, 107, 34);
        TrafficCar.markerFrames[1][0].recolor(red, green, blue, 255, 255, 255);
        track.buildFrames(TrafficCar.markerFrames[1], TrafficCar.markerFrames[1][0], 0, 6);

        track.tileSprites = new SpriteImage[2][4];
        track.buildFrames(track.tileSprites[0], sprites[roadsideLeft], 0, 4);
        track.buildFrames(track.tileSprites[1], sprites[roadsideRight], 0, 4);

        // Roadside objects, one per segment and side
        int length = track.segments.length;
        track.segmentTexture = new byte[length + 3 << 1];
        track.segmentIndex = new int[length + 3 << 1];
        track.segmentOffset = new int[length + 3 << 1];
        track.segmentDistance = new int[length + 3 << 1];
        track.sideBase = 0;
        track.lastSideStart = (length + 3) * 1;

        int leftCount = 0;
        for (int segment = 0; segment < length; segment++)
        {
            int checkpoint = 0;
            while (checkpoint < 3)
            {
                // Checkpoint segments get type 1 at offset 0; all others get type 0, at offset 1
                // on the left and at half the segment length on the right. The break keeps
                // checkpoint below 3, which skips the fallback.
                if (segment == track.checkpoints[checkpoint])
                {
                    track.setSegment(0, leftCount++, 1, segment % track.segments.length, 0);
                    break;
                }
                checkpoint++;
            }
            if (checkpoint == 3)
            {
                track.setSegment(0, leftCount++, 0, segment % track.segments.length, 1);
            }
        }

        int rightCount = 0;
        for (int segment = 0; segment < length; segment++)
        {
            int checkpoint = 0;
            while (checkpoint < 3)
            {
                if (segment == track.checkpoints[checkpoint])
                {
                    track.setSegment(1, rightCount++, 1, segment % track.segments.length, 0);
                    break;
                }
                checkpoint++;
            }
            if (checkpoint == 3)
            {
                track.setSegment(1, rightCount++, 0, segment % track.segments.length, track.segments[segment % track.segments.length].length / 2);
            }
        }

        // The digit font maps the 12 characters of its string to glyphs cut from hudSprite.
        digitFont = new BitmapFont(new SpriteImage(hudSprite, 108, 9, 66, 98), "1234567890'/", 255, 255, 12, 1);

        track.wheelSprites = new SpriteImage[3];
        track.wheelSprites[0] = sprites[28];
        track.wheelSprites[1] = sprites[26];
        track.wheelSprites[2] = sprites[46];
        track.particle = new BitmapFont(sprites[48], null, 0, 0, 9, 1);
        track.smokeActive = false;

        resetProgress();

        showHelp = false;
        quitConfirm = false;
        transitionLength = 0;
        transitionVisible = false;
        raceIndex = 0;
        statusText = null;
        track.lapCount = 2;
        tileVariant = 0;
        raceStage = 1;
        // -4352 is -17 << 8, which puts the start lights above the view before they lower.
        flagY = -4352;
        selectedTeam = 3;
        currentIcon = -1;
        pendingIcon = -1;

        // One update before the first frame gives the track, cars and sign valid state before
        // paintRace first runs.
        updateRace();

        if (soundOn)
        {
            connection.play(GameData.midiStart[0], 0);
        }
    }

    /**
     * Frees everything initRace made and restores the 176x208 menu area that the result, lost and
     * menu screens draw in.
     */
    void releaseRace()
    {
        clearSpriteLoaded();
        track.release();
        track = null;
        playerCar.releaseSprites();
        playerCar = null;

        for (int index = 0; index < trafficCars.length; index++)
        {
            trafficCars[index].release();
            trafficCars[index] = null;
        }
        trafficCars = null;

        digitFont.release();
        digitFont = null;

        // Restore the menu area
        screenWidth = 176;
        screenHeight = 208;
        screenX = canvasWidth - screenWidth >> 1;
        centerX = screenX + (screenWidth >> 1);
        screenY = canvasHeight - screenHeight >> 1;
        centerY = screenY + (screenHeight >> 1);
    }

    /**
     * While an overlay is up, drawing is skipped unless redrawPending asks for one more frame
     * beneath it; the frozen scene then stays on screen.
     */
    void paintRace(Graphics graphics)
    {
        if (redrawPending || !showHelp && !quitConfirm)
        {
            track.render(graphics);
            playerCar.draw(graphics);
            paintHud(graphics);

            // Choose the hint shown below the race view
            int refresh = 0;
            // While the player state is 0, hint 7 is requested on every frame.
            if (playerCar.state == 0)
            {
                pendingIcon = 7;
                refresh = 1;
            }
            else if (pendingIcon != -1 && pendingIcon != currentIcon)
            {
                refresh = 1;
            }
            else
            {
                // When raceIndex >> 10 crosses a multiple of 20, a random hint 0..3 is chosen;
                // within the same 20-unit window, crossing a multiple of 5 shows hint 8. For
                // example, going from 5100 to 5150 moves 4 to 5 inside window 0, so hint 8
                // appears.
                if (playerCar.state != 0 && (raceIndex - frameDelta >> 10) / 20 == (raceIndex >> 10) / 20)
                {
                    if ((raceIndex - frameDelta >> 10) / 5 != (raceIndex >> 10) / 5)
                    {
                        pendingIcon = 8;
                        refresh = 1;
                    }
                }
                else
                {
                    pendingIcon = (short) (GameData.randomInt() % 4);
                    refresh = 1;
                }
            }

            if (refresh == 1)
            {
                // The hint strip lies below the race view, and its text centres between the view's
                // bottom and the canvas bottom.
                int messageY = (canvasHeight + screenY + screenHeight) / 2;
                currentIcon = pendingIcon;
                pendingIcon = -1;

                graphics.setColor(0);
                // The clip opens onto the strip, and is put back to the race view after drawing.
                graphics.setClip(screenX, screenY + screenHeight, screenWidth, canvasHeight - screenHeight);
                graphics.fillRect(screenX, screenY + screenHeight, screenWidth, canvasHeight - screenY - screenHeight);

                // Hints 4 to 7 show a flickering frame with red text, or yellow text for 7. Hints
                // 0 to 3 and 8 use green text, with hint 8 on a fixed frame.
                if (currentIcon >= 4 && currentIcon != 8)
                {
                    arrowSprite.draw(graphics, arrowSprite.width / 3 * (GameData.randomInt() % 3), 0, screenX + 2, messageY - arrowSprite.height / 2, arrowSprite.width / 3, arrowSprite.height, 0);
                    if (currentIcon != 7)
                    {
                        graphics.setColor(192, 0, 0);
                    }
                    else
                    {
                        graphics.setColor(192, 192, 0);
                    }
                }
                else
                {
                    int frame = currentIcon == 8 ? 0 : GameData.randomInt() % 3;
                    arrowSprite.draw(graphics, arrowSprite.width / 3 * frame, 0, screenX + 2, messageY - arrowSprite.height / 2, arrowSprite.width / 3, arrowSprite.height, 0);
                    graphics.setColor(0, 192, 0);
                }

                graphics.setFont(GameData.smallFont);
                String[] lines = localizeTable(GameData.raceTips)[currentIcon];
                int lineY = messageY - graphics.getFont().getHeight() / 2 - 2 - graphics.getFont().getHeight();
                for (int index = 0; index < lines.length; index++)
                {
                    // Text is centred 16 pixels right of the area centre, keeping it clear of the
                    // icon at the left.
                    graphics.drawString(lines[index], screenX + 16 + screenWidth / 2 - graphics.getFont().stringWidth(lines[index]) / 2, lineY, 0);
                    lineY += graphics.getFont().getHeight() + 1;
                }
                graphics.setFont(GameData.largeFont);
                graphics.setClip(screenX, screenY, screenWidth, screenHeight);
            }

            graphics.setFont(GameData.smallFont);

            // Pause overlay
            if (showHelp)
            {
                // Alpha 192 mostly hides the frozen scene behind the overlay.
                fillTiled(graphics, screenX, screenY, screenWidth, screenHeight, 64, 64, 64, 192);
                int y = centerY - graphics.getFont().getHeight();
                drawShadowedText(graphics, GameData.trackNames[GameData.getSaveByte(GameData.trackOffset)], centerX - (graphics.getFont().stringWidth(GameData.trackNames[GameData.getSaveByte(GameData.trackOffset)]) >> 1), y, 230, 230, 255);
                y += graphics.getFont().getHeight() + 8;
                drawShadowedText(graphics, localize(GameData.pauseLabels), centerX - (graphics.getFont().stringWidth(localize(GameData.pauseLabels)) >> 1), y, 230, 230, 255);
                // Cleared so later frames skip drawing while paused.
                redrawPending = false;
            }

            // Quit question overlay
            if (quitConfirm)
            {
                fillTiled(graphics, screenX, screenY, screenWidth, screenHeight, 64, 64, 64, 192);
                paintQuitQuestion(graphics);
                redrawPending = false;
            }
        }
    }

    /**
     * Input is handled in order: the pause toggle, then the quit question, then the end-of-race
     * timers. The simulation steps only if none of these stops it.
     */
    byte updateRace()
    {
        // The hash key toggles the pause overlay
        if (!quitConfirm && hashHeld)
        {
            // During a race the '#' flag stays set until release, so it is consumed here so that
            // one press toggles only once.
            hashHeld = false;
            showHelp = !showHelp;
            if (showHelp)
            {
                redrawPending = true;
            }
        }
        if (showHelp)
        {
            return 0;
        }

        if (!quitConfirm && softRightHeld)
        {
            // Opening the question consumes the press, so the check below finds no right key on
            // this frame.
            softRightHeld = false;
            redrawPending = true;
            quitConfirm = true;
        }
        if (quitConfirm)
        {
            // While the question is shown, the left soft key confirms and returns to state 2, and
            // the right soft key dismisses it.
            if (!softRightHeld)
            {
                if (softLeftHeld)
                {
                    quitConfirm = false;
                    softLeftHeld = false;
                    return 2;
                }
                return 0;
            }
            // A second right soft press closes the question, and the race resumes on the same
            // frame.
            softRightHeld = false;
            quitConfirm = false;
        }

        // State 2 waits 6 seconds and then goes to the result screen; state 3 waits 4 seconds and
        // then goes to the lost screen. Both waits are measured from stateStartTime and end early
        // on fire or a soft key.
        if (playerCar.state != 1)
        {
            switch (playerCar.state)
            {
            case 2:
                if (isTimedOut(6))
                {
                    return 5;
                }
                break;
            case 3:
                if (isTimedOut(4))
                {
                    return 4;
                }
                break;
            default:
                break;
            }
        }

        // Order matters: road first, then the cars, then the turn sign from the player's new
        // position, the track, and the message timer.
        track.drawRoad();
        playerCar.update(frameDelta);
        for (int index = 0; index < trafficCars.length; index++)
        {
            trafficCars[index].update(frameDelta);
        }
        updateTurnSign();
        track.update(frameDelta);
        updateMessage();
        return 0;
    }

    /**
     * The needle turns through 4/5 of the table at top speed. Its angle is -(speed * range /
     * topSpeed + jitter), wrapped into the table and capped at the last index.
     */
    public void paintSpeedometer(Graphics graphics)
    {
        int needleX = -8;
        int needleY = 8;
        int range = (Track.sineTableLen << 2) / 5;

        // Needle angle with a little jitter
        int angle;
        // (4 - randomInt()) & 7 gives 0..7, because '&' binds more loosely than '-'.
        if ((angle = -(playerCar.speed * range / playerCar.topSpeed + (4 - GameData.randomInt() & 7))) < 0)
        {
            angle += Track.sineTableLen;
        }
        if (angle >= Track.sineTableLen)
        {
            angle = Track.sineTableLen - 1;
        }

        // Rotates the vector (needleX, needleY) by the angle using the table's 15-bit fixed point.
        int rotatedX = needleX * Track.cosine(angle);
        int dx = rotatedX + needleY * Track.sineTable[angle] >> 15;
        int rotatedY = needleY * Track.cosine(angle);
        int dy = rotatedY - needleX * Track.sineTable[angle] >> 15;

        int pivotX = screenX + screenWidth - 17;
        int pivotY = screenY + screenHeight - 22;
        hudSprite.draw(graphics, 79, 0, screenX + screenWidth - 32, screenY + screenHeight - 36, 30, 28, 0);
        graphics.setColor(255, 255, 0);
        graphics.drawLine(pivotX, pivotY, pivotX + dx, pivotY + dy);
        // A second line one pixel higher thickens the needle.
        graphics.drawLine(pivotX, pivotY - 1, pivotX + dx, pivotY + dy);
    }

    /**
     * Right-aligns the crash count against the area edge, with its icon just left of the digits.
     */
    public void paintCounter(Graphics graphics)
    {
        String text = new StringBuffer().append("").append(playerCar.crashCount).toString();
        int x = screenX + screenWidth - 2 - text.length() * digitFont.charWidth;
        hudSprite.draw(graphics, 88, 58, x - 19, screenY + 8, 18, 12, 0);
        digitFont.drawText(graphics, text, screenX + screenWidth - 2 - text.length() * digitFont.charWidth, screenY + 9);
    }

    /**
     * Codes 1 and 3 share a glyph, as do 2 and 4, and 5 and 6; the second of each pair is drawn
     * with transform 2. Code 7 has its own glyph, and 0 draws nothing.
     */
    public void paintTurnSign(Graphics graphics)
    {
        if (tileVariant != 0)
        {
            int x = centerX - 15;
            int y = screenY + 20;
            hudSprite.draw(graphics, 0, 27, x, y, 30, 25, 0);
            switch (tileVariant)
            {
            case 0:
                return;
            case 1:
                hudSprite.draw(graphics, 131, 2, x + 7, y + 9, 15, 14, 0);
                return;
            case 2:
                hudSprite.draw(graphics, 113, 2, x + 9, y + 10, 13, 12, 0);
                return;
            case 3:
                hudSprite.draw(graphics, 131, 2, x + 9, y + 9, 15, 14, 2);
                return;
            case 4:
                hudSprite.draw(graphics, 113, 2, x + 9, y + 10, 13, 12, 2);
                return;
            case 5:
                hudSprite.draw(graphics, 131, 21, x + 7, y + 11, 18, 12, 0);
                return;
            case 6:
                hudSprite.draw(graphics, 131, 21, x + 7, y + 11, 18, 12, 2);
                return;
            case 7:
                hudSprite.draw(graphics, 110, 23, x + 6, y + 14, 19, 8, 0);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Example: with 30 segments, 2 laps, segIndex 15 on lap 0, the bar fills 40 * 15 / 60 = 10
     * pixels upward from the bottom.
     */
    public void paintTrackProgress(Graphics graphics)
    {
        int top = screenY + 30;
        int filled = 40 * (playerCar.segIndex + playerCar.lapCount * track.segments.length) / (track.lapCount * track.segments.length);
        graphics.setColor(240, 240, 240);
        graphics.fillRect(screenX + screenWidth - 4, top, 2, 40);
        graphics.setColor(240, 32, 32);
        graphics.fillRect(screenX + screenWidth - 4, top + 40 - filled, 2, filled);
    }

    /**
     * Draws the speedometer, crash counter and progress bar, then the blinking warnings, the turn
     * sign or final text, the race message, and the start light movement.
     */
    public void paintHud(Graphics graphics)
    {
        // Resets the digit font's image and colour from hudSprite every frame before drawing
        // digits.
        digitFont.setFontImage(hudSprite, 66, 98, 255, 255, 0);
        paintSpeedometer(graphics);
        paintCounter(graphics);
        paintTrackProgress(graphics);

        // Blinking warning lights
        if (playerCar.leftWarning)
        {
            // Toggling on each drawn frame makes the light alternate between two 11 pixel frames.
            playerCar.leftBlink ^= 1;
            hudSprite.draw(graphics, 152 + playerCar.leftBlink * 11, 22, screenX + 1, centerY, 11, 11, 2);
        }
        if (playerCar.rightWarning)
        {
            playerCar.rightBlink ^= 1;
            hudSprite.draw(graphics, 152 + playerCar.rightBlink * 11, 22, screenX + screenWidth - 12, centerY, 11, 11, 0);
        }

        // The turn sign is hidden while a message is visible and after the finish; at the finish,
        // message type 3 also prints statusText.
        if (playerCar.state != 2)
        {
            if (!transitionVisible)
            {
                paintTurnSign(graphics);
            }
        }
        else if (transitionType == 3)
        {
            digitFont.drawText(graphics, statusText, centerX - statusText.length() * (digitFont.charWidth >> 1), centerY + 30);
        }

        if (transitionLength != 0 && transitionVisible)
        {
            switch (transitionType)
            {
            case 1:
                hudSprite.draw(graphics, 151, 0, centerX - 11, centerY + 15, 23, 21, 0);
                hudSprite.draw(graphics, 22, 0, centerX - 28, flagY >> 8, 57, 25, 0);
                // Once message 1 appears, raceStage 2 makes the lights rise when the message is no
                // longer visible.
                if (raceStage == 1)
                {
                    raceStage = 2;
                }
                break;
            case 2:
                hudSprite.draw(graphics, 106, 54, centerX - 16, centerY - 40, 32, 39, 0);
                hudSprite.draw(graphics, 1, 73, centerX - 40, centerY + 2, 81, 18, 0);
                break;
            case 3:
                hudSprite.draw(graphics, 139, 54, centerX - 16, centerY - 40, 32, 39, 0);
                hudSprite.draw(graphics, 1, 54, centerX - 34, centerY + 2, 68, 18, 0);
                break;
            case 4:
                hudSprite.draw(graphics, 162, 34, centerX - 4, centerY + 15, 9, 18, 0);
                hudSprite.draw(graphics, 22, 0, centerX - 28, flagY >> 8, 57, 25, 0);
                hudSprite.draw(graphics, 0, 0, centerX - 22, (flagY >> 8) + 0, 23, 25, 0);
                hudSprite.draw(graphics, 0, 0, centerX + 2, (flagY >> 8) + 0, 23, 25, 0);
                break;
            case 5:
                hudSprite.draw(graphics, 151, 34, centerX - 4, centerY + 15, 9, 18, 0);
                hudSprite.draw(graphics, 22, 0, centerX - 28, flagY >> 8, 57, 25, 0);
                hudSprite.draw(graphics, 0, 0, centerX - 22, (flagY >> 8) + 0, 23, 25, 0);
                hudSprite.draw(graphics, 0, 0, centerX + 2, (flagY >> 8) + 0, 23, 25, 0);
                break;
            case 6:
                hudSprite.draw(graphics, 143, 34, centerX - 2, centerY + 15, 5, 18, 0);
                hudSprite.draw(graphics, 22, 0, centerX - 28, flagY >> 8, 57, 25, 0);
                hudSprite.draw(graphics, 0, 0, centerX + 2, (flagY >> 8) + 0, 23, 25, 0);
                break;
            case 8:
                hudSprite.draw(graphics, 106, 54, centerX - 16, centerY - 40, 32, 39, 0);
                hudSprite.draw(graphics, 1, 93, centerX - 26, centerY + 2, 53, 18, 0);
                break;
            default:
                break;
            }

            // Lower the start lights into view
            if (raceStage == 1)
            {
                // 38400 * frameDelta >> 10 in 8.8 units is 150 pixels per second: a step of 32
                // moves 1200, about 4.7 pixels.
                flagY += 38400 * frameDelta >> 10;
                // The lights stop 18 pixels above centerY; '-' is applied before '<<'.
                if (flagY > centerY - 18 << 8)
                {
                    flagY = centerY - 18 << 8;
                    return;
                }
            }
        }
        else if (raceStage == 2)
        {
            // Raise the start lights out of view
            flagY -= 38400 * frameDelta >> 10;
            // Once the lights are back above the top, stage 0 ends the animation.
            if (flagY < -4352)
            {
                flagY = -4352;
                raceStage = 0;
            }
            hudSprite.draw(graphics, 22, 0, centerX - 28, flagY >> 8, 57, 25, 0);
        }
    }

    /**
     * Advances the running message by frameDelta and sets whether it is visible; once it passes
     * its length, it is cleared.
     */
    public void updateMessage()
    {
        if (transitionLength != 0)
        {
            if (transitionElapsed < transitionLength)
            {
                // Blinking hides the message for the last 80 of every 200 units during the first
                // three quarters. With length 2000, up to 1500 it shows for 0..119 and hides for
                // 120..199 of each cycle, then stays visible.
                transitionElapsed += frameDelta;

                // Blink during the first three quarters if requested
                if (transitionFirst && transitionElapsed % 200 >= 120 && transitionElapsed < 3 * transitionLength / 4)
                {
                    transitionVisible = false;
                    return;
                }
                transitionVisible = true;
                return;
            }
            transitionLength = 0;
            transitionVisible = false;
        }
    }

    /**
     * A call with the type already running does nothing, so calling it on every frame does not
     * restart the timer; a different type, or an idle timer, restarts it.
     */
    public static void setPendingTransition(int type, int length, boolean blink)
    {
        if (transitionType != type || transitionLength == 0)
        {
            transitionElapsed = 0;
            transitionLength = length;
            transitionType = type;
            transitionFirst = blink;
        }
    }

    // Read a zero terminated name and drop its four character extension
    public void readString(StringBuffer buffer)
    {
        // Appends bytes as characters up to a 0 byte. The buffer must be empty on entry, because
        // the removal below assumes it holds only this name.
        byte value;
        while ((value = resourceData[readPos++]) != 0)
        {
            buffer.append((char) value);
        }
        // For example, "road.png" becomes "road".
        buffer.delete(buffer.length() - 4, buffer.length());
    }

    public short readShort()
    {
        // Advances first, then reads the two bytes at the old position.
        readPos += 2;
        return GameData.readShort(resourceData, readPos - 2);
    }

    public byte readByte()
    {
        // Returns a signed byte; callers mask with 0xff to get 0..255.
        return resourceData[readPos++];
    }

    /**
     * Reads, in order: a left name and colour, a right name and colour, a counted list of image
     * names, three checkpoint bytes, a segment count, and the segments. A reversed track is stored
     * back to front with its sides swapped.
     */
    public void loadTrack(boolean reversed)
    {
        // Parsing always starts at the beginning of resourceData.
        readPos = 0;
        track = new Track();

        readString(textBuffer);
        track.leftRed = readByte() & 0xff;
        track.leftGreen = readByte() & 0xff;
        track.leftBlue = readByte() & 0xff;
        track.shadowSprite = sprites[indexOfResource(textBuffer.toString())];
        textBuffer.delete(0, textBuffer.length());

        readString(textBuffer);
        track.rightRed = readByte() & 0xff;
        track.rightGreen = readByte() & 0xff;
        track.rightBlue = readByte() & 0xff;
        track.carSprite = sprites[indexOfResource(textBuffer.toString())];
        textBuffer.delete(0, textBuffer.length());

        track.roadSprite = sprites[44];

        // The count is read unsigned, so up to 255 names.
        int sceneryCount = readByte() & 0xff;
        track.spriteFrames = new SpriteImage[sceneryCount];
        for (int index = 0; index < sceneryCount; index++)
        {
            readString(textBuffer);
            track.spriteFrames[index] = sprites[indexOfResource(textBuffer.toString())];
            textBuffer.delete(0, textBuffer.length());
        }

        track.checkpoints[0] = readByte();
        track.checkpoints[1] = readByte();
        track.checkpoints[2] = readByte();

        // segments is allocated before the mirroring below, which needs its length.
        int segmentCount = readByte() & 0xff;
        track.segments = new RoadSegment[segmentCount];

        // Mirror the checkpoints for the reversed direction
        if (reversed)
        {
            // Example with 40 segments and checkpoints {0, 10, 25}: the swap gives {0, 25, 10},
            // and mirroring gives {0, 15, 30}, still in ascending order.
            byte swap = track.checkpoints[2];
            track.checkpoints[2] = track.checkpoints[1];
            track.checkpoints[1] = swap;
            for (int index = 0; index < track.checkpoints.length; index++)
            {
                track.checkpoints[index] = (byte) ((track.segments.length - track.checkpoints[index]) % track.segments.length);
            }
        }

        // Each segment is three shorts followed by 14 bytes, 20 bytes in all.
        for (int index = 0; index < track.segments.length; index++)
        {
            short offsetX = readShort();
            short offsetY = readShort();
            short bend = readShort();
            int leftEdge = readByte() & 0xff;
            int leftWidth = readByte() & 0xff;
            int rightWidth = readByte() & 0xff;
            int rightEdge = readByte() & 0xff;
            int outerLeft = readByte() & 0xff;
            int innerLeft = readByte() & 0xff;
            int innerRight = readByte() & 0xff;
            int outerRight = readByte() & 0xff;
            int leftFlag = readByte() & 0xff;
            int rightFlag = readByte() & 0xff;
            int farLeft = readByte() & 0xff;
            int nearLeft = readByte() & 0xff;
            int nearRight = readByte() & 0xff;
            int farRight = readByte() & 0xff;
            if (!reversed)
            {
                track.segments[index] = new RoadSegment(leftWidth, rightWidth, leftEdge, rightEdge, bend, offsetY, offsetX, outerLeft, innerLeft, innerRight, outerRight, leftFlag != 0, rightFlag != 0, farLeft, nearLeft,
                        nearRight, farRight);
            }
            else
            {
                // Reversed segments fill the array from the end, with left and right values
                // swapped, bend and offsetX negated, and both flags inverted.
                track.segments[track.segments.length - index - 1] = new RoadSegment(rightWidth, leftWidth, rightEdge, leftEdge, -bend, offsetY, -offsetX, outerRight, innerRight, innerLeft, outerLeft, rightFlag == 0,
                        leftFlag == 0, farRight, nearRight, nearLeft, farLeft);
            }
        }

        // Swap both sides for the reversed direction
        if (reversed)
        {
            // The colours and the two side images swap too, so each stays on its own side of the
            // reversed road.
            int red = track.leftRed;
            track.leftRed = track.rightRed;
            track.rightRed = red;
            int green = track.leftGreen;
            track.leftGreen = track.rightGreen;
            track.rightGreen = green;
            int blue = track.leftBlue;
            track.leftBlue = track.rightBlue;
            track.rightBlue = blue;
            SpriteImage image = track.shadowSprite;
            track.shadowSprite = track.carSprite;
            track.carSprite = image;
        }

        // Fog takes the left colour, after any swap.
        track.fogRed = track.leftRed;
        track.fogGreen = track.leftGreen;
        track.fogBlue = track.leftBlue;
        track.updateSegmentOffsets();
    }

    /**
     * Linear search by exact name; returns -1 when absent. Callers use the result directly as an
     * array index, so every name they pass must be in imageNames.
     */
    public static int indexOfResource(String name)
    {
        for (int index = 0; index < GameData.imageNames.length; index++)
        {
            if (GameData.imageNames[index] != null && GameData.imageNames[index].compareTo(name) == 0)
            {
                return index;
            }
        }

        return -1;
    }

    // Read one entry of the packed archive by its position
    public static byte[] readResourceBytes(String name, int index, boolean flag)
    {
        // The "/o" archive is a sequence of entries, each an int length followed by that many
        // bytes; the entries before index are skipped.
        byte[] data = null;
        DataInputStream input = null;
        try
        {
            input = new DataInputStream(instance.getClass().getResourceAsStream("/o"));
            for (int entry = 0; entry < index; entry++)
            {
                int byteCount = input.readInt();
                int skipped = 0;
                int step;
                do
                {
                    // skipBytes may skip fewer bytes than asked, so the loop repeats until the
                    // entry is passed or no progress is made.
                    step = input.skipBytes(byteCount - skipped);
                    skipped += step;
                }
                while (step > 0 && skipped < byteCount);
            }

            data = new byte[input.readInt()];
            int readCount = 0;
            int read;
            do
            {
                // read may also return fewer bytes than asked; the loop stops when the array is
                // full or nothing more arrives.
                read = input.read(data, readCount, data.length - readCount);
                readCount += read;
            }
            while (read > 0 && readCount < data.length);
            return data;
        }
        catch (IOException exception) {}
        finally
        {
            closeStream(input);
        }

        // After an IOException, returns null if the size had not been read yet; otherwise returns
        // the array as far as it was filled.
        return data;
    }

    /**
     * Closes a possibly null stream and ignores close errors.
     */
    public static void closeStream(DataInputStream input)
    {
        try
        {
            if (input != null)
            {
                input.close();
            }
        }
        catch (IOException exception) {}
    }

    /**
     * Clear sprite load flags.
     */
    public void clearSpriteLoaded()
    {
        // Only the request flags are reset; decoded images stay in sprites.
        for (int index = 0; index < GameData.imageNames.length; index++)
        {
            spriteLoaded[index] = false;
        }
    }

    /**
     * Load the flagged images from the sprite archive.
     *
     * @param resourceName the track data whose sprites get flagged, or null
     * @param startIndex extra steps for the progress bar
     */
    public void loadSprites(String resourceName, int startIndex)
    {
        // Optionally flags the images named in a track file, counts the flagged images for the
        // bar, and, while sprites[3] is still empty, walks the archive once, decoding the flagged
        // images not yet decoded and skipping the rest.
        int actualCount = 0;
        int skip = 0;
        int count = 0;
        int totalCount = GameData.imageNames.length;
        DataInputStream input = null;

        try
        {
            // Flag the sprites named in the track data
            if (resourceName != null)
            {
                readPos = 0;
                // A track file is parsed only when resourceData is not already held; when its
                // bytes come from a cache, nothing is flagged from it here.
                if (resourceData == null)
                {
                    resourceData = GameData.loadData(resourceName, false);
                    for (int index = 0; index < 2; index++)
                    {
                        readString(textBuffer);
                        spriteLoaded[indexOfResource(textBuffer.toString())] = true;
                        // Skips the three colour bytes after each side name, the same layout that
                        // loadTrack reads.
                        readPos += 3;

                        textBuffer.delete(0, textBuffer.length());
                    }

                    int extraCount = readByte() & 0xFF;
                    for (int index = 0; index < extraCount; index++)
                    {
                        readString(textBuffer);
                        spriteLoaded[indexOfResource(textBuffer.toString())] = true;
                        textBuffer.delete(0, textBuffer.length());
                    }
                }
            }

            // Count sprites to load
            for (int index = 0; index < totalCount; index++)
            {
                if (spriteLoaded[index])
                {
                    actualCount++;
                }
            }

            // Each sprite counts twice: reading and decoding
            startProgress((actualCount << 1) + startIndex);

            // The archive is read only while sprites[3] is empty. After initIntro has decoded
            // every image, calls only show and advance the bar.
            if (sprites[3] == null)
            {
                input = new DataInputStream(instance.getClass().getResourceAsStream("/o"));
                int opened = 1;
                for (int counter = 0; counter < totalCount; counter++)
                {
                    // Entries that are wanted and not yet decoded are read; every other entry must
                    // still be skipped to keep position in the sequential stream.
                    if (sprites[counter] == null && spriteLoaded[counter])
                    {
                        // Reopen the archive and move back to the current entry
                        if (opened == 0)
                        {
                            input = new DataInputStream(instance.getClass().getResourceAsStream("/o"));
                            opened = 1;
                            // skip counts every byte passed so far, 4 for each length plus the
                            // entry itself, so a reopened stream can jump past them, then walk
                            // entries from count up to counter.
                            if (skip != 0)
                            {
                                int skipped = 0;
                                int step;
                                do
                                {
                                    step = input.skipBytes(skip - skipped);
                                    skipped += step;
                                }
                                while (step > 0 && skipped < skip);

                                for (int entry = count; entry < counter; entry++)
                                {
                                    int byteCount = input.readInt();
                                    skip += byteCount + 4;
                                    count++;
                                    int done = 0;
                                    int step1;
                                    do
                                    {
                                        step1 = input.skipBytes(byteCount - done);
                                        done += step1;
                                    }
                                    while (step1 > 0 && done < byteCount);
                                }
                            }
                            else
                            {
                                for (int entry = 0; entry < counter; entry++)
                                {
                                    int byteCount = input.readInt();
                                    skip += byteCount + 4;
                                    count++;
                                    int done = 0;
                                    int step;
                                    do
                                    {
                                        step = input.skipBytes(byteCount - done);
                                        done += step;
                                    }
                                    while (step > 0 && done < byteCount);
                                }
                            }
                        }

                        // Adds this entry to skip and count in the same way as the skipped
                        // entries.
                        int spriteSize = input.readInt();
                        skip += spriteSize + 4;
                        count++;

                        byte[] data = new byte[spriteSize];
                        int readCount = 0;
                        int read;
                        do
                        {
                            read = input.read(data, readCount, data.length - readCount);
                            readCount += read;
                        }
                        while (read > 0 && readCount < data.length);

                        // Two bar steps per image, one after reading and one after decoding, which
                        // matches the doubled count given to startProgress.
                        advanceProgress();

                        // Create sprite from data
                        switch (counter)
                        {
                        // Entries 26, 28, 44 and 46 are decoded with false as the second argument;
                        // all others with true.
                        case 26:
                        case 28:
                        case 44:
                        case 46:
                            sprites[counter] = new SpriteImage(data, false);
                            break;
                        default:
                            sprites[counter] = new SpriteImage(data, true);
                            break;
                        }

                        advanceProgress();
                    }
                    else if (opened != 0)
                    {
                        // Skip an entry that is not needed
                        int byteCount = input.readInt();
                        skip += byteCount + 4;
                        count++;
                        int done = 0;
                        int step;
                        do
                        {
                            step = input.skipBytes(byteCount - done);
                            done += step;
                        }
                        while (step > 0 && done < byteCount);
                    }
                }
            }
            return;
        }
        catch (IOException exception)
        {
            return;
        }
        finally
        {
            closeStream(input);
        }
    }

    /**
     * Draws a dark blue copy 2 pixels down and right, then the text in the given colour on top.
     */
    public void drawShadowedText(Graphics graphics, String text, int x, int y, int red, int green, int blue)
    {
        graphics.setColor(0, 0, 127);
        graphics.drawString(text, x + 2, y + 2, 0);

        graphics.setColor(red, green, blue);

        graphics.drawString(text, x, y, 0);
    }

    /**
     * Reads a count line, then that many lines ending in '@', into sb, and returns each line's end
     * offset in sb. For the lines "Hi" and "Go:" the result is {2, 5}.
     */
    public int[] loadTextLines(String resourceName, StringBuffer sb)
    {
        // Each byte found in tokens is replaced by the character at the same position in
        // languageTags.
        byte[] tokens = {(byte) 169
                        };
        String languageTags = "\u00a9";

        int[] lineEnds = null;
        DataInputStream input = null;

        try
        {
            input = new DataInputStream(instance.getClass().getResourceAsStream(resourceName));

            // First line holds the number of text lines
            byte b;
            // The first line holds the decimal line count and ends with CR (13); the LF after it
            // is discarded.
            while ((b = input.readByte()) != 13)
            {
                sb.append((char)b);
            }

            input.readByte(); // Discard line feed
            lineEnds = new int[Integer.parseInt(sb.toString())];
            // sb is used as scratch for the count and then emptied, so afterwards it holds only
            // text.
            sb.delete(0, sb.length());

            int textSize = 0;
            for (int index = 0; index < lineEnds.length; index++)
            {
                // Lines end with '@'
                while ((b = input.readByte()) != 64)
                {
                    int i;
                    for (i = 0; i < tokens.length; i++)
                    {
                        if (b == tokens[i])
                        {
                            sb.append(languageTags.charAt(i));
                            textSize++;
                            break;
                        }
                    }
                    if (i >= tokens.length)
                    {
                        switch (b)
                        {
                        // Only the variant at position versionFlag is kept. For "[ab/cd]" with
                        // versionFlag 1, "ab" is dropped at the '/', and "cd" is added at ']'.
                        // With versionFlag 0, "ab" is added at the '/' and "cd" is discarded. With
                        // a position beyond the last variant, nothing is added.
                        case 91: // '[' starts variants separated by '/'
                        {
                            boolean accept = false;
                            StringBuffer sb2 = new StringBuffer(64);
                            byte table = 0;
                            byte part;
                            while ((part = input.readByte()) != 93)
                            {
                                if (!accept && part == 47)
                                {
                                    if (table == versionFlag)
                                    {
                                        accept = true;
                                        sb.append(sb2.toString());

                                        textSize += sb2.length();
                                    }

                                    sb2.delete(0, sb2.length());

                                    table++;
                                    continue;
                                }
                                sb2.append((char)(part & 0xFF));
                            }

                            if (!accept && table == versionFlag)
                            {
                                sb.append(sb2.toString());
                                textSize += sb2.length();
                            }

                            sb2.delete(0, sb2.length());
                            break;
                        }
                        default:
                            sb.append((char)(b & 0xFF));
                            textSize++;
                            break;
                        }
                    }
                }

                // textSize counts only the characters added, so offsets are cumulative and match
                // sb.
                lineEnds[index] = textSize;
            }
        }
        catch (IOException exception) {}
        finally
        {
            closeStream(input);
        }

        // After an IOException, returns null if the count was never read; otherwise lines not
        // reached keep offset 0.
        return lineEnds;
    }

    // Pick the curve sign for the segment a little ahead of the car
    public void updateTurnSign()
    {
        // Looks at the segment 200 length units ahead of the player: segOffset carries 8 fraction
        // bits, so 51200 / 256 = 200.
        int offset;
        int distance = (offset = playerCar.segOffset + 51200) / 256;

        int segIndex = playerCar.segIndex;
        // Example with segments 150 long and segOffset 25600: the distance is 300, then 150 after
        // one step, then 0 after two, so the sign describes the segment two ahead.
        while (distance >= track.segments[segIndex].length)
        {
            distance = (offset -= track.segments[segIndex].length * 256) / 256;
            segIndex++;

            if (segIndex >= track.segments.length)
            {
                segIndex = 0;
            }
        }

        short start = track.segments[segIndex].curve;
        short end = track.segments[(segIndex + 1) % track.segments.length].curve;

        // Curves within -5..5 count as straight and show no sign, or sign 7 when the segment's
        // angle exceeds 5. Sharper curves pick 5 or 6 when the next segment bends the other way;
        // otherwise 1 or 2 for positive curves and 3 or 4 for negative ones, split at 45.
        if (start >= -5 && start <= 5)
        {
            tileVariant = 0;
            if (track.segments[segIndex].angle > 5)
            {
                tileVariant = 7;
                return;
            }
        }
        else if (start >= 0 && end < -5)
        {
            // For example, a curve of 30 followed by -10 gives 5, while 30 followed by 20 gives 1.
            tileVariant = 5;
            return;
        }
        else if (start <= 0 && end > 5)
        {
            tileVariant = 6;
            return;
        }
        else if (start >= 0)
        {
            if (start < 45)
            {
                tileVariant = 1;
                return;
            }
            else
            {
                tileVariant = 2;
                return;
            }
        }
        else
        {
            if (start > -45)
            {
                tileVariant = 3;
                return;
            }
            tileVariant = 4;
            return;
        }
    }

    /**
     * Result 0 leaves the current colour. Results 1 to 3 read colorTable rows 2 to 0, so only 0..3
     * are valid.
     */
    public void setLabelColor(int result)
    {
        if (result != 0)
        {
            labelPanel.setFontImage(hudSprite, 31, 29, colorTable[3 - result][0], colorTable[3 - result][1], colorTable[3 - result][2]);
        }
    }

    /**
     * Get localized string.
     *
     * @param strings the string array
     * @return the localized string
     */
    public static String localize(String[] strings)
    {
        // The saved language is 1-based, and 0 means none chosen yet. initLanguage sets it to at
        // least 1, which must happen before any lookup here.
        return strings[GameData.saveData[GameData.languageOffset] - 1];
    }

    /**
     * Get localized string list.
     *
     * @param strings the string array
     * @return the localized strings
     */
    public static String[] localizeArray(String[][] strings)
    {
        return strings[GameData.saveData[GameData.languageOffset] - 1];
    }

    /**
     * Get localized table of string lists.
     *
     * @param strings the string array
     * @return the localized string lists
     */
    public static String[][] localizeTable(String[][][] strings)
    {
        return strings[GameData.saveData[GameData.languageOffset] - 1];
    }

    /**
     * Makes language 1 the default when none is saved, so localized lookups are valid while the
     * list is shown.
     */
    boolean initLanguage()
    {
        if (GameData.saveData[GameData.languageOffset] == 0)
        {
            GameData.saveData[GameData.languageOffset] = 1;
        }

        return true;
    }

    void exitLanguage()
    {
        GameData.writeSave();
    }

    void paintLanguages(Graphics graphics)
    {
        int totalHeight = GameData.languageNames.length * graphics.getFont().getHeight() + (GameData.languageNames.length - 1) * 5;
        int y = centerY - (totalHeight >> 1);

        if (sceneState != 2)
        {
            fillScreen(graphics, 0, 0, 0);
        }

        for (int index = 0; index < GameData.languageNames.length; index++)
        {
            if (index == GameData.saveData[GameData.languageOffset] - 1)
            {
                drawShadowedText(graphics, GameData.languageNames[index], centerX - graphics.getFont().stringWidth(GameData.languageNames[index]) / 2, y, 230, 230, 255);
            }
            else
            {
                drawShadowedText(graphics, GameData.languageNames[index], centerX - graphics.getFont().stringWidth(GameData.languageNames[index]) / 2, y, 128, 128, 255);
            }
            y += graphics.getFont().getHeight() + 5;
        }
    }

    /**
     * Outside the main menu, fire confirms and moves to scene 6; enterState then finds a language
     * saved and runs initIntro. Up and down step through the languages, wrapping at both ends, and
     * every change reloads the help text and saves.
     */
    byte updateLanguage()
    {
        // Fire confirms the language outside the main menu
        if (sceneState != 2 && fireHeld)
        {
            return 6;
        }

        int stateEntered = 0;

        // Select adjacent language, wrapping around
        if (upHeld)
        {
            // Keys are cleared before the change, so one press moves by one language.
            clearKeys();
            GameData.saveData[GameData.languageOffset]--;

            if (GameData.saveData[GameData.languageOffset] == 0)
            {
                GameData.saveData[GameData.languageOffset] = (byte)GameData.languageNames.length;
            }
            stateEntered = 1;
        }
        if (downHeld)
        {
            clearKeys();
            GameData.saveData[GameData.languageOffset]++;

            if (GameData.saveData[GameData.languageOffset] > GameData.languageNames.length)
            {
                GameData.saveData[GameData.languageOffset] = 1;
            }
            stateEntered = 1;
        }

        // With 3 languages, up from 1 gives 3 and down from 3 gives 1; after either, the help file
        // "/h" plus the new index minus one is reloaded.
        if (stateEntered != 0)
        {
            StringBuffer scoreData = new StringBuffer(512);

            // Reload the help text in the new language
            GameData.helpLineEnds = loadTextLines("/h" + (GameData.saveData[GameData.languageOffset] - 1), scoreData);
            GameData.helpText = scoreData.toString();

            GameData.writeSave();
        }

        return 0;
    }

}

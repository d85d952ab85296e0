/*
 * Runs the game on a full-screen canvas with its own thread, at about 20 frames a second. Each
 * frame, tick advances the current screen and then drains the keys that keyPressed queued from the
 * event thread, and repaint draws the result. screenState selects what both tick and paint do, and
 * the static fields hold the settings, saved run and score table that Resources saves and loads.
 * pauseGame, resumeGame and shutdown work with the loop through the volatile flags and wait/notify
 * on this. When a race ends, GameScene calls back through nextStage or checkHighScore, which reach
 * the canvas through the static instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// The full-screen canvas that PP starts: it runs the game loop in its own thread and draws every
// screen, from the start-up loading bar through the menus to the race.
public class GameCanvas extends Canvas implements Runnable, CommandListener
{

    // Settings and progress, stored by Resources.saveState in this order.
    protected static boolean soundOn;
    protected static boolean autoExit;
    protected static boolean hintsOn;
    protected static boolean musicOn;
    protected static byte difficulty;
    protected static boolean bonusUnlocked;
    protected static byte startLevel;
    protected static int startScore;
    protected static boolean gameReady;
    /**
     * The table is kept in descending order: commandAction inserts a new score by shifting lower
     * entries down.
     */
    protected static String highScoreNames[] = new String[5];
    protected static int highScores[] = new int[5];

    // Screens. 14 is the pause screen that GameScene checks while counting down.
    private static final int START = 0;
    private static final int MENU = 1;
    private static final int RUNNER = 2;
    protected static final int STAGE = 3;
    private static final int RACE = 4;
    private static final int OPTIONS = 5;
    private static final int SCORES = 6;
    private static final int HELP = 7;
    private static final int PRACTICE = 8;
    private static final int NAME = 9;
    private static final int PAUSE = 14;
    /**
     * String indices for the pause screen's rows. handleKey treats row 0 as returning to the race
     * and any other row as leaving it.
     */
    private static final int PAUSE_ITEMS[] = {7, 8};

    protected static int screenState;
    /**
     * Set for a practice race. While it is set, choosing a runner does not overwrite startLevel
     * and startScore; it is cleared when the race ends or is abandoned.
     */
    protected static boolean inputLocked;
    /**
     * Upper bound for the practice level. The Practice entry appears only when this is above 0.
     */
    protected static byte maxLevel;
    /**
     * Screen that nextStage opens after a won race.
     */
    protected static int pendingAction;
    protected static boolean showFps;
    protected static int fpsValue;

    /**
     * Set by the constructor so that the static callbacks nextStage and checkHighScore can reach
     * the canvas.
     */
    private static GameCanvas instance;
    private PP midlet;
    private Display display;
    /**
     * Volatile because lifecycle calls on other threads change these flags while the game thread
     * reads them.
     */
    private volatile boolean running;
    protected volatile boolean paused;
    private volatile boolean pauseRequested;
    // Keys arrive on the event thread and are handled by the game thread at its next frame.
    private int keys[] = new int[16];
    /**
     * Guarded by the keys lock. Presses beyond 16 in one frame are dropped.
     */
    private int keyCount;

    /**
     * Loading bar value; paint clamps it to 100, and on STAGE a value of 101 means the race is
     * ready.
     */
    private int progress;
    private boolean resourcesLoaded;
    private int menuItems[];
    private int menuIndex;
    /**
     * Level and score that the next STAGE load uses.
     */
    private byte loadLevel;
    private int loadScore;
    private boolean playerOne = true;
    private byte practiceLevel;
    private String helpLines[];
    private int helpTop;
    private int newScore;
    private TextBox nameBox;

    /**
     * instance is set before anything else, and the thread starts last, once screenState and
     * running hold their start values.
     */
    public GameCanvas(PP pp)
    {
        instance = this;
        midlet = pp;
        setFullScreenMode(true);
        display = Display.getDisplay(pp);
        display.setCurrent(this);
        screenState = START;
        running = true;
        new Thread(this).start();
    }

    public void run()
    {
        long second = System.currentTimeMillis();
        int frames = 0;
        while(running)
        {
            synchronized(this)
            {
                // Stays in wait while paused; shutdown clears running and notifies, so this wait
                // also ends on exit.
                while(paused && running)
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException interruptedexception) { }
            }
            if(!running)
                break;
            long start = System.currentTimeMillis();
            tick();
            // Exit ends the MIDlet inside tick, and with it the display that repaints.
            if(!running)
                break;
            repaint();
            serviceRepaints();
            frames++;
            // Counts the frames in windows of at least one second; for example, 20 frames between
            // two checks 1000 ms apart gives fpsValue 20.
            if(start - second >= 1000L)
            {
                fpsValue = frames;
                frames = 0;
                second = start;
            }
            // About 20 frames a second.
            long rest = 50L - (System.currentTimeMillis() - start);
            try
            {
                // A frame that overran 50 ms still sleeps 1 ms so other threads get time; for
                // example, a 30 ms frame sleeps 20 ms.
                Thread.sleep(rest > 0L ? rest : 1L);
            }
            catch(InterruptedException interruptedexception1) { }
        }
    }

    protected final void resumeGame()
    {
        synchronized(this)
        {
            // Only wakes run so it rechecks its loop; run stays waiting while paused is true and
            // running is true.
            notifyAll();
        }
    }

    protected final void pauseGame()
    {
        // The pause screen opens on the next frame, which runs once the MIDlet is resumed.
        pauseRequested = true;
        stopSound();
    }

    protected final void shutdown()
    {
        // running is cleared before the notify so the woken loop exits instead of carrying on. The
        // state is saved last.
        running = false;
        resumeGame();
        Resources.saveState();
    }

    protected void keyPressed(int keyCode)
    {
        // The event thread adds here and the game thread empties the array in tick, so both sides
        // lock on keys.
        synchronized(keys)
        {
            if(keyCount < keys.length)
                keys[keyCount++] = keyCode;
        }
    }

    private final void tick()
    {
        switch(screenState)
        {
        case START:
            // On the first frame, loads the font and saved state and writes default settings and
            // an empty table if nothing was saved. Strings and sounds come after that, so the
            // defaults are in place first.
            if(!resourcesLoaded)
            {
                Resources.loadFont();
                if(!Resources.loadState())
                {
                    soundOn = true;
                    hintsOn = true;
                    for(int i = 0; i < highScoreNames.length; i++)
                    {
                        highScoreNames[i] = "---";
                        highScores[i] = 0;
                    }

                    Resources.saveState();
                }
                Resources.loadStrings();
                Resources.loadSounds();
                resourcesLoaded = true;
                progress = 20;
            } else
            {
                // Later frames step GameScene's loading: loadStep returns a progress value, or -1
                // when loading is done.
                int step = GameScene.loadStep();
                if(step == -1)
                    openMainMenu();
                else
                    progress = step;
            }
            break;

        case STAGE:
            // Called every frame while on STAGE; each call returns progress until 101 signals the
            // race can start.
            progress = GameScene.startLevel(loadLevel, loadScore, playerOne);
            if(progress == 101)
                screenState = RACE;
            break;

        case RACE:
            GameScene.updatePlayers();
            break;

        case PAUSE:
            // The countdown only holds while updatePlayers sees the pause screen.
            if(GameScene.state == 1)
                GameScene.updatePlayers();
            break;
        }
        // Keys come last, so that a screen they open is drawn before its first step runs.
        if(pauseRequested)
        {
            // The request is cleared even outside a race, so a pause that arrives on a menu does
            // nothing.
            pauseRequested = false;
            if(screenState == RACE)
                openMenu(PAUSE, PAUSE_ITEMS);
        }
        int pressed[];
        synchronized(keys)
        {
            // Keys are copied under the lock and handled outside it, so keyPressed is never
            // blocked while a key opens a screen.
            pressed = new int[keyCount];
            System.arraycopy(keys, 0, pressed, 0, keyCount);
            keyCount = 0;
        }
        for(int i = 0; i < pressed.length; i++)
            handleKey(pressed[i]);

    }

    private final void handleKey(int keyCode)
    {
        // The soft keys -6 and -7 map to action 0, so getGameAction cannot turn them into a
        // direction. Keys 2, 4, 6, 8 and 5 also work as directions and fire.
        int action = keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode);
        boolean up = action == UP || keyCode == KEY_NUM2;
        boolean down = action == DOWN || keyCode == KEY_NUM8;
        boolean left = action == LEFT || keyCode == KEY_NUM4;
        boolean right = action == RIGHT || keyCode == KEY_NUM6;
        boolean fire = action == FIRE || keyCode == KEY_NUM5;
        if(screenState == RACE)
        {
            // Only the first match sets its bit in GameScene.inputFlags, and which bit FIRE sets
            // depends on GameScene.state.
            if(up)
                GameScene.inputFlags |= 4;
            else if(down)
                GameScene.inputFlags |= 0x100;
            else if(left)
                GameScene.inputFlags |= 0x10;
            else if(right)
                GameScene.inputFlags |= 0x40;
            else if(fire && GameScene.state == 0)
                GameScene.inputFlags |= 0x20;
            else if(fire && (GameScene.state == 3 || GameScene.state == 4 || GameScene.state == 7))
                GameScene.inputFlags |= 0x1000;
            else if(keyCode == KEY_NUM0)
                GameScene.inputFlags |= 0x80;
            else if(keyCode == KEY_POUND)
                showFps = !showFps;
            else if(keyCode == -7)
                openMenu(PAUSE, PAUSE_ITEMS);
            return;
        }
        // START, STAGE and NAME have no item list, so keys are ignored there.
        if(menuItems == null)
            return;
        boolean back = keyCode == -7;
        boolean choose = fire || keyCode == -6;
        // The cursor moves before the screen's own handling and is clamped to the list, so up and
        // down work on every list screen.
        if(up && menuIndex > 0)
            menuIndex--;
        else if(down && menuIndex < menuItems.length - 1)
            menuIndex++;
        switch(screenState)
        {
        case MENU:
            if(!choose)
                break;
            // The switch is on the string index, not the row, so each entry keeps its action
            // whether or not Continue and Practice are shown.
            switch(menuItems[menuIndex])
            {
            case 0:
                openRunnerChoice(false, (byte)1, 0);
                break;

            case 1:
                // Continue starts from the saved run's level and score.
                openRunnerChoice(false, startLevel, startScore);
                break;

            case 2:
                openMenu(OPTIONS, new int[] {10, 11, 12});
                break;

            case 3:
                openMenu(SCORES, new int[0]);
                break;

            case 4:
                helpLines = Resources.wrapText(Resources.strings[25], 168);
                helpTop = 0;
                openMenu(HELP, new int[0]);
                break;

            case 5:
                practiceLevel = 1;
                openMenu(PRACTICE, new int[] {21});
                break;

            case 6:
                midlet.destroyApp(true);
                break;
            }
            break;

        case RUNNER:
            if(choose)
            {
                // A new game replaces the saved run only once its first race starts.
                if(!inputLocked)
                {
                    startLevel = loadLevel;
                    startScore = loadScore;
                }
                // Row 0 is the first runner.
                playerOne = menuIndex == 0;
                progress = 0;
                openMenu(STAGE, null);
            } else if(back)
                openMainMenu();
            break;

        case OPTIONS:
            // On Options, choose, left and right all toggle or cycle the row under the cursor.
            if(choose || left || right)
                switch(menuIndex)
                {
                case 0:
                    soundOn = !soundOn;
                    if(soundOn)
                        playSfx(0, true);
                    else
                        stopSound();
                    break;

                case 1:
                    hintsOn = !hintsOn;
                    break;

                case 2:
                    Resources.clearStrings();
                    // Cycles through 5 languages: left adds 4, which is one step back mod 5, so 0
                    // becomes 4; right turns 4 into 0.
                    Resources.language = (byte)((Resources.language + (left ? 4 : 1)) % 5);
                    Resources.loadStrings();
                    break;
                }
            else if(back)
            {
                // Options are saved only when the screen is left.
                Resources.saveState();
                openMenu(MENU, menuItems());
            }
            break;

        case SCORES:
            if(choose || back)
                openMainMenu();
            break;

        case HELP:
            // Scrolling stops with the last line at the top. Up and down are used here before
            // choose or back is checked.
            if(up && helpTop > 0)
                helpTop--;
            else if(down && helpTop < helpLines.length - 1)
                helpTop++;
            else if(choose || back)
                openMenu(MENU, menuItems());
            break;

        case PRACTICE:
            // The practice level stays between 1 and maxLevel.
            if((left || up) && practiceLevel > 1)
                practiceLevel--;
            else if((right || down) && practiceLevel < maxLevel)
                practiceLevel++;
            else if(choose)
                openRunnerChoice(true, practiceLevel, 0);
            else if(back)
                openMenu(MENU, menuItems());
            break;

        case PAUSE:
            if(choose && menuIndex == 0)
            {
                menuItems = null;
                screenState = RACE;
            } else if(choose)
            {
                // Abandoning the race frees it and lifts the practice lock, so a later run saves
                // normally.
                GameScene.dispose();
                inputLocked = false;
                openMainMenu();
            }
            break;
        }
    }

    private final void openMenu(int screen, int items[])
    {
        menuItems = items;
        // Every screen opens with its cursor on row 0.
        menuIndex = 0;
        screenState = screen;
    }

    // The runner choice before a race on `level`, started with `score`; a practice race locks the
    // saved run.
    private final void openRunnerChoice(boolean practice, byte level, int score)
    {
        inputLocked = practice;
        loadLevel = level;
        loadScore = score;
        openMenu(RUNNER, new int[] {18, 19});
    }

    // Main menu entries are string indices: Continue and Practice are offered only when there is
    // something to continue or practise.
    private static final int[] menuItems()
    {
        // 7 is the most entries the main menu can hold.
        int items[] = new int[7];
        int count = 0;
        items[count++] = 0;
        if(startLevel > 0)
            items[count++] = 1;
        items[count++] = 2;
        items[count++] = 3;
        items[count++] = 4;
        if(maxLevel > 0)
            items[count++] = 5;
        items[count++] = 6;
        int menu[] = new int[count];
        System.arraycopy(items, 0, menu, 0, count);
        return menu;
    }

    private final void openMainMenu()
    {
        openMenu(MENU, menuItems());
        playSfx(0, true);
    }

    protected void paint(Graphics g)
    {
        int screen = screenState;
        // The layout assumes a fixed 176 by 220 screen.
        g.setClip(0, 0, 176, 220);
        if(screen == RACE || screen == PAUSE)
        {
            GameScene.paint(g);
            // The clip is reset because GameScene.paint may leave a smaller one.
            g.setClip(0, 0, 176, 220);
            if(screen == PAUSE)
            {
                fillOverlay(g, 0, 0, 176, 220, 0xa0000000);
                drawTitle(g, 28);
                drawItems(g);
            }
            return;
        }
        g.setColor(0x3c1450);
        g.fillRect(0, 0, 176, 220);
        if(screen == START || screen == STAGE)
        {
            g.setColor(0xffffff);
            g.drawRect(20, 150, 135, 9);
            // The inner bar is up to 132 px wide; for example, progress 50 gives 132 * 50 / 100 =
            // 66 px.
            g.fillRect(22, 152, (132 * Math.min(progress, 100)) / 100, 6);
            // Strings are null until the first START frame loads them, so the label is skipped
            // before that.
            if(Resources.strings != null)
                Resources.drawTextCentered(g, 0, Resources.strings[22], 88, 130, 0);
            return;
        }
        if(screen == NAME)
            return;
        int h = Resources.charHeight + 4;
        switch(screen)
        {
        case MENU:
            drawItems(g);
            break;

        case RUNNER:
            drawTitle(g, 17);
            drawItems(g);
            break;

        case OPTIONS:
            drawTitle(g, 2);
            drawItems(g);
            // Each option's value is drawn one line below its name.
            String values[] = {Resources.strings[soundOn ? 13 : 14], Resources.strings[hintsOn ? 13 : 14], Resources.strings[15]};
            for(int i = 0; i < values.length; i++)
                Resources.drawTextCentered(g, 0, values[i], 88, itemY(i) + h, 0);

            break;

        case SCORES:
            drawTitle(g, 3);
            for(int i = 0; i < highScores.length; i++)
            {
                // Entered names may hold characters the bitmap font lacks.
                Resources.drawText(g, 1, highScoreNames[i], 16, 50 + i * 24, 0xffffff);
                Resources.drawTextRight(g, 0, String.valueOf(highScores[i]), 160, 50 + i * 24, 0);
            }

            break;

        case HELP:
            drawTitle(g, 4);
            // Lines stop before y + h reaches 206, which keeps them clear of the soft-key labels
            // at the bottom.
            for(int i = helpTop, y = 40; i < helpLines.length && y + h < 206; i++, y += h)
                Resources.drawText(g, 0, helpLines[i], 4, y, 0);

            break;

        case PRACTICE:
            drawTitle(g, 5);
            Resources.drawTextCentered(g, 0, Resources.strings[21] + " " + practiceLevel, 88, 100, 0);
            break;
        }
        // Soft-key labels; the right one is not shown on the main menu.
        Resources.drawText(g, 0, Resources.strings[26], 2, 218 - Resources.charHeight, 0);
        if(screen != MENU)
            Resources.drawTextRight(g, 0, Resources.strings[27], 174, 218 - Resources.charHeight, 0);
    }

    private static final void drawTitle(Graphics g, int string)
    {
        Resources.drawTextCentered(g, 0, Resources.strings[string], 88, 12, 0);
    }

    private static final int itemY(int i)
    {
        // Rows are two line heights apart; for example, charHeight 12 puts rows at 50, 82 and 114.
        return 50 + i * ((Resources.charHeight + 4) << 1);
    }

    private final void drawItems(Graphics g)
    {
        int h = Resources.charHeight + 4;
        // On Options and Pause the highlight also covers the line below each item.
        if(screenState != OPTIONS && screenState != PAUSE)
            h = 0;
        for(int i = 0; i < menuItems.length; i++)
        {
            // The main menu packs its rows closer, at charHeight + 8 apart.
            int y = screenState == MENU ? 40 + i * (Resources.charHeight + 8) : itemY(i);
            if(i == menuIndex)
                fillOverlay(g, 10, y - 2, 156, Resources.charHeight + 4 + h, 0x80f0a0d0);
            Resources.drawTextCentered(g, 0, Resources.strings[menuItems[i]], 88, y, 0);
        }

    }

    public void commandAction(Command command, Displayable displayable)
    {
        String name = nameBox.getString().trim();
        // An empty name is refused: the box stays up until a name is given.
        if(name.length() == 0)
            return;
        int i = highScores.length - 1;
        // Inserts the score by shifting lower entries down, and the last entry drops out. For
        // example, 350 into [500,400,300,200,100] stops at i = 2 and gives [500,400,350,300,200].
        // An equal score goes below the existing one.
        for(; i > 0 && newScore > highScores[i - 1]; i--)
        {
            highScores[i] = highScores[i - 1];
            highScoreNames[i] = highScoreNames[i - 1];
        }

        highScores[i] = newScore;
        highScoreNames[i] = name;
        Resources.saveState();
        nameBox = null;
        openMenu(SCORES, new int[0]);
        // Returns the display from the text box to the canvas.
        display.setCurrent(this);
    }

    protected static final void nextStage(int score)
    {
        // Frees the finished race, then loads startLevel with the score carried over. progress
        // restarts at 0 so the bar begins empty.
        GameScene.dispose();
        instance.loadLevel = startLevel;
        instance.loadScore = score;
        instance.progress = 0;
        instance.openMenu(pendingAction, null);
    }

    protected static final void checkHighScore(int score, boolean gameOver)
    {
        GameScene.dispose();
        inputLocked = false;
        if(gameOver)
        {
            startLevel = 0;
            startScore = 0;
        }
        // Only a score above the lowest table entry asks for a name. The text box takes up to 12
        // characters, and commandAction finishes the entry.
        if(score > highScores[highScores.length - 1])
        {
            instance.newScore = score;
            instance.nameBox = new TextBox(Resources.strings[23], "", 12, TextField.ANY);
            instance.nameBox.addCommand(new Command(Resources.strings[24], Command.OK, 1));
            instance.nameBox.setCommandListener(instance);
            instance.openMenu(NAME, null);
            instance.display.setCurrent(instance.nameBox);
            return;
        }
        // Without a new entry, the state is saved and the table is shown at once.
        Resources.saveState();
        instance.openMenu(SCORES, new int[0]);
    }

    protected static final void playSfx(int id, boolean stopFirst)
    {
        if(!soundOn)
            return;
        if(stopFirst)
            stopSound();
        Resources.playSound(id);
    }

    protected static final void stopSound()
    {
        Resources.stopAllSounds();
    }

    protected static final void emptyHook()
    {
    }

    // Blends the translucent colour argb over the rectangle, one row at a time. An ARGB image is
    // drawn rather than drawRGB, which MicroEmulator copies without blending.
    protected static final void fillOverlay(Graphics g, int x, int y, int w, int h, int argb)
    {
        // A non-positive width returns early, before any image is made.
        if(w <= 0)
            return;
        int row[] = new int[w];
        for(int i = 0; i < w; i++)
            row[i] = argb;

        // A single 1-pixel-high row image is reused for all h rows; anchor 20 is Graphics.TOP |
        // Graphics.LEFT.
        Image line = Image.createRGBImage(row, w, 1, true);
        for(int i = 0; i < h; i++)
            g.drawImage(line, x, y + i, 20);

    }
}

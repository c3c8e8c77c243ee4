/*
 * Runs a MIDP canvas as the game's screen and clock: a thread executes run, which hands elapsed
 * time to updateGame in slices, requests a repaint and waits until paint raises frameReady and
 * calls notifyAll, so updates and paints alternate. ACode.gameState decides what both phases do: 0
 * cycles cover images on a timer, 1 drives the menu, 2 drives Config, and 3 steps pending work
 * behind a message box before closing and reopening black bars and switching to 2. setScreen
 * releases what the old state held and loads what the new one needs. Key events are mapped to
 * keypad codes and parked in heldKey for the loop thread, and all shared state lives in static
 * fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Command OK and CANCEL reach the same path as the soft keys, as codes -6 and -7.
 */
public final class Display extends Canvas implements Runnable, CommandListener {

    // state
    public static ACode app;
    public static int[] keyMap = new int[] { -1, 9, 10, 11, 12, 13, -1, 14, 15, 16, 17, 18, -1, -1 };
    /**
     * Left and right soft-key ids set by navigate: above 0 lets -6 or -7 through handleKey and
     * lets Fire act as -6, and nonzero draws that side's icon in paintHud.
     */
    public static int[] softKeys = new int[2];
    public static short screenWidth;
    public static short screenHeight;
    public static short centerX;
    public static short centerY;
    public static boolean frameReady;
    public static boolean painting;
    public static boolean keyHeld;
    /**
     * Set by keyPressed and taken by updateGame; a second press before the next update replaces
     * the first.
     */
    public static int heldKey = 1000;
    /**
     * Cleared by keyReleased only when the released key maps to the same code.
     */
    public static int lastKey = 1000;

    // UI / screens
    public static Image coverImage;
    /**
     * Index into screenImages; each exit from state 0 advances it before the next cover is loaded.
     */
    public static byte screenIndex;
    public static String[] screenImages = new String[] { "logo_shamrock", "cover" };
    public static String[] soundNames = new String[] { "menu", "lose", "win", "shot", "SetBomb", "BossShot" };
    public static boolean paused = false;
    /**
     * When the current cover appeared; updateGame moves on once more than 2000 ms have passed.
     */
    public static long lastSwitchTime = 0L;

    // timing & game state
    public static long startTime;
    /**
     * Game clock in ms, advanced only by run; the bar masks and animation timing read it, so it
     * stands still while paused.
     */
    public static long currentTime;
    public static long pausedTime;
    /**
     * run adds every delta it consumes, so the difference in frameDelta is only the time not yet
     * handed to updates.
     */
    public static long stallTime;
    /**
     * True until the menu is first entered, which then opens the start box instead of the usual
     * menu setup.
     */
    public static boolean needsStart;

    // resources
    public static SpriteSheet spriteSheet;
    public static SpriteFrame[] frames;
    
    // other
    public static MenuScreen menuScreen;
    public static byte level;
    public static int[] highScores;
    public static byte selectedSlot;
    public static int scalePercent;
    public static boolean effectsOn = true;
    public static int[] textIds = new int[] { 0, 0, 0, 9, 10 };

    // scrolling
    public static int[] scrollTarget = new int[2];
    public static long scrollStart;
    public static long[] scrollPhase = new long[2];
    /**
     * True while a bar animation runs; paintHud is skipped meanwhile and the horizontal run clears
     * it when done.
     */
    public static boolean scrolling;
    public static boolean vertical;
    public static boolean opening;
    public static int[] scrollFrom = new int[2];
    public static boolean scrollActive;
    /**
     * Set by paintScroll once the closing bars meet at centerY; updateGame waits for it before
     * switching to state 2.
     */
    public static boolean active;

    // other
    public static byte pendingAction = 0;
    /**
     * run leaves its loop and calls destroyApp once this is false.
     */
    public static boolean running = true;

    /**
     * Drawing uses a fixed 128 by 160 area whatever the canvas size, so centerX is 64 and centerY
     * 80; both soft keys start off.
     */
    public Display(ACode midlet) {
        super.setFullScreenMode(true);
        app = midlet;
        softKeys[1] = softKeys[0] = 0;
        screenWidth = 128;
        centerX = (short) (screenWidth >> 1);
        screenHeight = 160;
        centerY = (short) (screenHeight >> 1);
        startTime = System.currentTimeMillis();
        pausedTime = 0L;
        stallTime = 0L;
        currentTime = 0L;
    }
    
    // game start
    public final synchronized void startGame() {
        // ACode.display keeps the platform Display, and this canvas is made current before the
        // loop thread starts.
        ACode.thread = new Thread(this);
        (ACode.display = javax.microedition.lcdui.Display.getDisplay(app)).setCurrent(this);
        ACode.thread.start();
    }

    // main loop
    public final void run() {
        // paint only draws while frameReady is false, so clearing it before the first repaint lets
        // the first frame through.
        this.setScreen((byte) 0);
        Display.frameReady = false;
        super.repaint();
        Display.needsStart = true;
        // Each pass updates only after the previous paint set frameReady, clears it, repaints,
        // then blocks until paint sets it again.
        while(Display.running) {
            int dt = Display.frameDelta();
            if(Display.frameReady) {
                // Below 50 ms frameDelta returns 0 and no update runs, but a repaint still
                // follows.
                if(dt >= 50) {
                    Display.stallTime += dt;
                    // Long frames are split into three updates so movement does not jump. Example:
                    // dt 240 gives three steps of 80. The remainder of the division by 3 is
                    // dropped from currentTime.
                    if(dt >= 150) {
                        dt /= 3;
                        Display.currentTime += dt;
                        this.updateGame();
                        Display.currentTime += dt;
                        this.updateGame();
                    }

                    Display.currentTime += dt;
                    this.updateGame();
                }

                Display.frameReady = false;
                super.repaint();
            }

            synchronized(this) {
                try {
                    // Looping on the flag keeps a wake-up before paint finishes from starting the
                    // next pass; exceptions from wait are ignored.
                    while(!Display.frameReady)
                        this.wait();
                }
                catch(Exception ex) {
                    ;
                }
            }
        }

        try {
            app.destroyApp(false);
        }
        catch(Exception ex) {
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if(cmd.getCommandType() == Command.OK)
            this.keyPressed(-6);
        else
            if(cmd.getCommandType() == Command.CANCEL)
                this.keyPressed(-7);
    }

    public final void keyPressed(int key) {
        // handleKey maps this code again, which leaves keypad codes, -6 and -7 unchanged.
        heldKey = lastKey = mapKey(key);
        keyHeld = true;
    }

    public final void keyReleased(int key) {
        // keyHeld clears on any release, even of a key other than lastKey; updateGame skips
        // background work while it is set.
        keyHeld = false;
        if(mapKey(key) == lastKey)
            lastKey = 1000;
    }

    public final synchronized void paint(Graphics g) {
        // Draws once per loop turn: skipped while already painting or while frameReady is still
        // true. The method is synchronized so notifyAll can wake run waiting on this monitor.
        if(!painting && !frameReady) {
            painting = true;
            g.setClip(0, 0, screenWidth, screenHeight);
            // A box taller than centerY is drawn first and replaces the screen body; a shorter one
            // is drawn later, over the screen and the masks.
            if(MessageBox.visible && MessageBox.boxHeight > centerY)
                MessageBox.paint(g);

            if(!MessageBox.visible || MessageBox.boxHeight <= centerY) {
                switch(ACode.gameState) {
                    case 0:
                        Display.paintCover(g);
                        break;
                    case 1:
                        menuScreen.paint(g);
                        break;
                    case 2:
                        Config.paint(g);
                        break;
                }
            }

            if(ACode.gameState >= 0)
                Display.paintScroll(g);

            if(MessageBox.visible && MessageBox.boxHeight <= centerY) 
                MessageBox.paint(g);

            if(!scrolling)
                Display.paintHud(g);

            painting = false;
            frameReady = true;
            super.notifyAll();
        }
    }

    // cover screen
    private static void paintCover(Graphics g) {
        // Fills white, centers the cover image when loaded, and on the last cover, when there is
        // more than one, adds the strip and prompt.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if(coverImage != null)
            g.drawImage(coverImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);

        if(screenIndex == screenImages.length - 1 && screenImages.length > 1) {
            // tiled strip with the prompt text on the last cover
            String text = Drawing.getString(41);
            int width = Drawing.textWidth(text, 0);

            // Text sits 10 rows plus two font cells above the bottom: with a cell of 8 on a 160
            // screen, textY is 134, and the strip is centered on the middle of the text row.
            int textY = screenHeight - 10 - 2 * Drawing.cellSizes[0];
            int stripY = textY + Drawing.cellSizes[0] / 2 - frames[65].height / 2;

            // Sprite 65 repeats at its own width until the screen width is covered.
            for(int i = 0; i < screenWidth; i += frames[65].width)
                Drawing.drawSprite(g, spriteSheet, 65, i, stripY);

            Drawing.drawText(g, centerX - width / 2, textY, text, 0);
        }
    }

    public final void setScreen(byte screen) {
        // The first switch releases what the old state holds and the second sets up the new one;
        // going from 0 to 0 advances screenIndex so the next image loads.
        switch(ACode.gameState) {
            case 0:
                lastSwitchTime = 0L;
                coverImage = null;
                ++screenIndex;
                break;
            case 1:
                if(menuScreen != null) {
                    menuScreen.resetCursor();
                    menuScreen = null;
                    paused = false;
                    coverImage = null;
                    System.gc();
                }
                break;
            case 2:
                Config.release(false);
                break;
            case 3:
                pendingAction = 0;
        }

        ACode.gameState = screen;
        switch (ACode.gameState) {
            case 0:
                lastSwitchTime = System.currentTimeMillis();
                // Restarts the 2000 ms cover timer.
                coverImage = Drawing.loadImage(screenImages[screenIndex]);
                // Only the first cover loads shared resources: the interface sheet and font from
                // gfx.obj, the sounds, the interface animation and /xod.pass.
                if(screenIndex == 0) {
                    Drawing.openPack("gfx.obj");
                    Drawing.preloadImage("gfx.obj", "interface.png");
                    Drawing.preloadImage("gfx.obj", "shrift1.png");
                    spriteSheet = Drawing.getSheet("gfx.obj", "interface.png");
                    frames = Display.spriteSheet.frames;
                    Drawing.font = Drawing.getSheet("gfx.obj", "shrift1.png");
                    Drawing.closePack();
                    Display.loadSounds();
                    AnimFile.load("/interface.anm3");
                    AnimFile.reset("/interface.anm3", -1L);
                    Drawing.loadData("/xod.pass");
                    System.gc();
                }

                if(screenIndex == 1)
                    return;
                break;
            case 1:
                if(menuScreen == null)
                    menuScreen = new MenuScreen(this);

                menuScreen.setState((byte) 0);
                // First menu entry shows box text 22 with buttons 3 and 4 and sets left soft key
                // 2, in place of the Options.play(0) call.
                if(needsStart) {
                    byte[] buttons;
                    (buttons = new byte[2])[0] = 3;
                    buttons[1] = 4;
                    MessageBox.show(this, 1, currentTime, 0, 0, null, Drawing.getString(22), buttons, true, false, 0);
                    Display.setBoxTop(Display.screenHeight - 10);
                    Display.navigate(2, 0);
                    needsStart = false;
                    return;
                }

                // The bottom 10 rows stay masked for the soft-key bar.
                Display.setBoxTop(Display.screenHeight - 10);
                Options.play(0);
                return;
            case 2:
                Display.coverImage = null;
                System.gc();
                // Config gets left soft key 12 and no right key.
                Display.navigate(12, 0);
                break;
            case 3:
                pendingAction = 0;
        }
    }

    public static void navigate(int left, int right) {
        // Index 0 is the left key and 1 the right; 0 hides that side's icon and blocks its key in
        // handleKey.
        softKeys[0] = left;
        softKeys[1] = right;
    }

    private static void updateBackground() {
        // Nothing runs under a message box; only state 2 has background work. updateGame calls
        // this only while no key is held.
        if(MessageBox.visible)
            return;

        switch(ACode.gameState) {
            case 2:
                Config.idle();
            default:
                break;
        }
    }

    private void handleKey(int gameKey) {
        int key = this.mapKey(gameKey);

        // A soft-key code passes only if that side's id is above 0. Fire, KEY_NUM5, becomes -6 for
        // the message box and the menu, and is dropped there when the left id is not above 0.
        if((key != -7 || softKeys[1] > 0) && (key != -6 || softKeys[0] > 0)) {
            if(MessageBox.visible) {
                if(key == Canvas.KEY_NUM5) {
                    if(softKeys[0] <= 0)
                        return;

                    key = -6;
                }

                MessageBox.handleKey(key);
            }
            else {
                switch(ACode.gameState) {
                    case 0:
                        // A key on the last cover backdates lastSwitchTime by 4000 ms, so the next
                        // update sees more than 2000 ms and opens the menu; keys on earlier covers
                        // are ignored.
                        if(screenIndex == screenImages.length - 1)
                            lastSwitchTime = System.currentTimeMillis() - 4000L;
                        break;
                    case 1:
                        if(key == Canvas.KEY_NUM5) {
                            if(softKeys[0] <= 0)
                                return;

                            key = -6;
                        }

                        menuScreen.handleKey(key);
                        break;
                    case 2:
                        Config.handleKey(key);
                        break;
                }
            }
        }
    }

    private int mapKey(int key) {
        // Keypad digits, # and *, -6 and -7 pass unchanged; -11 becomes -7; other codes go through
        // getGameAction, with the four directions and Fire mapped to keypad 2, 4, 6, 8 and 5.
        if((key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9) && key != Canvas.KEY_POUND && key != Canvas.KEY_STAR && key != -6 && key != -7) {
            try {
                if(key == -11)
                    return -7;

                // If getGameAction throws, the assignment never happens and the raw code is
                // returned; a game action other than the five listed is returned as its action
                // value.
                key = super.getGameAction(key);
                switch(key) {
                    case Canvas.UP:
                        key = Canvas.KEY_NUM2;
                        break;
                    case Canvas.LEFT:
                        key = Canvas.KEY_NUM4;
                        break;
                    case Canvas.RIGHT:
                        key = Canvas.KEY_NUM6;
                        break;
                    case Canvas.DOWN:
                        key = Canvas.KEY_NUM8;
                        break;
                    case Canvas.FIRE:
                        key = Canvas.KEY_NUM5;
                        break;
                }
            }
            catch(Throwable ex) {
                ;
            }
        }

        return key;
    }

    // hud
    private static void paintHud(Graphics g) {
        // Draws only in state 1 or later and when some soft key is set: a black 10-row bar at the
        // bottom with icon 15 on the left and 16 on the right.
        if(ACode.gameState >= 1) {
            if(softKeys[0] > 0 || softKeys[1] > 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, screenHeight - 10, screenWidth, 10);
                for(int side = 0; side < 2; side++) {
                    if((side != 0 || softKeys[0] != 0) && (side != 1 || softKeys[1] != 0)) {
                        int iconIndex = side == 0 ? 15 : 16;
                        int posX = side == 0 ? 3 : screenWidth - 3 - frames[iconIndex].width;
                        // Shift binds looser than minus, so this is (10 - height) / 2; an icon 6
                        // high on a 160 screen lands at y 153.
                        int posY = screenHeight - 10 + (10 - frames[iconIndex].height >> 1) + 1;
                        Drawing.drawSprite(g, spriteSheet, iconIndex, posX, posY);
                    }
                }
            }
        }
    }

    private void updateGame() {
        // 1000 means no key. Each press is cleared, then handled once, so a press made while it is
        // handled is kept for the next update.
        if(heldKey != 1000) {
            int key = heldKey;
            heldKey = 1000;
            this.handleKey(key);
        }

        if(!keyHeld)
            updateBackground();

        // Under a message box only Config may update, and only when the box is short; state 3 then
        // runs a fixed sequence.
        if(MessageBox.visible) {
            if(MessageBox.boxHeight <= centerY && ACode.gameState == 2)
                Config.update();

            MessageBox.processPendingKey();
            if(ACode.gameState == 3) {
                if(coverImage != null) {
                    coverImage = null;
                    System.gc();
                }

                // Config.step advances pendingAction until it yields 100, waiting while bars
                // animate. At 100 the vertical bars start closing and soft keys clear; once active
                // reports they met, the box closes, the bottom mask returns, bars open
                // horizontally and state 2 begins.
                if(pendingAction != 100) {
                    if(!scrolling) {
                        pendingAction = Config.step(pendingAction);
                        return;
                    }

                    return;
                }

                if(!scrolling) {
                    setBusy(currentTime, true);
                    navigate(0, 0);
                    return;
                }

                if(active) {
                    MessageBox.hide();
                    Display.setBoxTop(Display.screenHeight - 10);
                    setBusy(currentTime, false);
                    this.setScreen((byte) 2);
                    return;
                }

                return;
            }
        }
        else {
            switch(ACode.gameState) {
                case 0:
                    // abs lets a clock set backwards still move on; after 2000 ms the next cover
                    // loads, or the menu after the last.
                    if(Math.abs(System.currentTimeMillis() - lastSwitchTime) > 2000L) {
                        if(screenIndex < screenImages.length - 1) 
                            this.setScreen((byte) 0);
                        else 
                            setScreen((byte) 1);

                        return;
                    }

                    return;
                case 1:
                    Display.menuScreen.applyPending();
                    return;
                case 2:
                    Config.update();
            }
        }
    }

    /**
     * Returns the ms not yet consumed, but only once it exceeds 50. Gaps over 1500 ms, and any
     * time spent paused, go into pausedTime and return 0, so currentTime does not leap after a
     * suspend.
     */
    private static int frameDelta() {
        int delta;
        if((delta = (int) (System.currentTimeMillis() - startTime - pausedTime - stallTime)) > 50) {
            if(paused) {
                pausedTime += delta;
            }
            else {
                // Example: 80 ms pending returns 80; 2000 ms pending goes into pausedTime and
                // returns 0.
                if(delta <= 1500)
                    return delta;

                pausedTime += delta;
            }
        }

        return 0;
    }

    private static synchronized void unpause() {
        // Clearing paused lets frameDelta return deltas again.
        if(paused)
            paused = false;
    }

    private static synchronized void pauseGame() {
        // Sounds stop on any hide that finds the game unpaused, but paused is set only in state 2
        // with Config.mode other than 0.
        if(!paused) {
            if(ACode.gameState == 2)
                if(Config.mode != 0)
                    paused = true;

            Options.stopAll();
        }
    }

    /**
     * The platform calls this when the canvas is hidden and showNotify when it is shown again.
     */
    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
      unpause();
    }

    private static void loadSounds() {
        // Sound slots follow soundNames order, each loaded from a resource named with a leading
        // slash.
        Options.initSounds(soundNames.length);
        for(int i = 0; i < soundNames.length; i++)
            Options.loadSound("/" + soundNames[i], 0, 1);
    }

    /**
     * From start on, the result at time moves linearly from
     * startNum to endNum over duration ms, and stays at the end value afterwards. Example: 0 to 80
     * over 500 ms gives 40 after 250 ms.
     */
    public static int interpolate(long time, long start, int startNum, int endNum, int duration) {
        int value = startNum;
        int timeDelta;
        if((timeDelta = (int) (time - start)) < 0)
            return startNum;

        int distanceTraveled;
        // Integer division truncates, so the value stays at startNum until one whole unit is due;
        // duration must not be 0, which would throw ArithmeticException.
        if((distanceTraveled = Math.abs(endNum - startNum) * timeDelta / duration) > 0) {
            if(distanceTraveled >= Math.abs(endNum - startNum)) {
                value = endNum;
            }
            else {
                int direction = endNum > startNum ? 1 : -1;
                value = startNum + direction * distanceTraveled;
            }
        }

        return value;
    }

    public static void setBusy(long time, boolean dir) {
        // Starts a bar animation at time: dir true closes bars vertically from the edges in
        // scrollTarget, false opens them horizontally from centerX; opening follows dir and active
        // is cleared.
        vertical = dir;
        scrolling = true;

        for(int i = 0; i < 2; i++) {
            scrollStart = time;
            // scrollStart is a single shared value, so each pass of the loop writes the same time.
            scrollFrom[i] = dir ? scrollTarget[i] : centerX;
        }

        opening = dir;
        active = false;
    }

    private static void paintScroll(Graphics g) {
        // Nothing is masked until setBoxTop has run.
        if(!scrollActive)
            return;

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        // Masks the area outside scrollTarget; when the bottom edge is at or past the screen
        // height, only the 10-row soft-key strip is filled.
        if(scrollTarget[0] > 0)
            g.fillRect(0, 0, screenWidth, scrollTarget[0]);

        if(scrollTarget[1] < screenHeight) 
            g.fillRect(0, scrollTarget[1], screenWidth, screenHeight - scrollTarget[1]);
        else 
            g.fillRect(0, screenHeight - 10, screenWidth, 10);

        // With a width of 128 the period is 2560 ms. Each phase is kept within one period before
        // currentTime.
        int period = screenWidth * 1000 / 50;

        for(int i = 0; i < 2; i++)
            scrollPhase[i] = currentTime - (currentTime - scrollPhase[i]) % period;

        if(scrolling) {
            int scrPos;
            if(vertical) {
                if(opening) {
                    // Top and bottom bars slide from their scrollFrom values to centerY over 500
                    // ms; when the bottom one arrives, active is set.
                    if((scrPos = interpolate(currentTime, scrollStart, scrollFrom[0], centerY, 500)) > 0)
                        g.fillRect(0, 0, screenWidth, scrPos);

                    if((scrPos = interpolate(currentTime, scrollStart, scrollFrom[1], centerY, 500)) < screenHeight)
                        g.fillRect(0, scrPos, screenWidth, screenHeight - scrPos);

                    if(scrPos == centerY)
                        active = true;
                }
            }
            else if(!opening) {
                // Left bar recedes from centerX to -5 and right bar from centerX to the screen
                // width over 500 ms; after 250 ms the left edge is at 64 - 34 = 30. Once the right
                // one arrives, scrolling ends.
                if((scrPos = interpolate(currentTime, scrollStart, scrollFrom[0], -5, 500)) > 0)
                    g.fillRect(0, 0, scrPos, screenHeight);

                if((scrPos = interpolate(currentTime, scrollStart, scrollFrom[1], screenWidth, 500)) < screenWidth)
                    g.fillRect(scrPos, 0, screenWidth - scrPos, screenHeight);

                if(scrPos == screenWidth)
                    scrolling = false;
            }
        }
      
        g.setClip(0, 0, screenWidth, screenHeight);
        Drawing.finishFrame();
    }

    /**
     * The top edge is set to 0, so only the bottom mask varies: with y = screenHeight - 10 = 150
     * the bottom 10 rows are black under the soft-key bar.
     */
    public static void setBoxTop(int y) {
        scrollActive = true;
        scrollTarget[0] = 0;
        scrollTarget[1] = y;
    }

    /**
     * Keeps a six-slot descending table by carrying: each slot lower than the carry swaps with it,
     * and the last carry falls off. Example: 50,40,30,20,10,5 with 35 becomes 50,40,35,30,20,10.
     * Ties keep the older score first, scores below 1 are refused, and the result tells whether
     * the new score entered.
     */
    public static boolean insertScore(int newScore) {
        if(newScore < 1)
            return false;

        boolean inserted = false;
        int carry = newScore;
        int i = 0;
        do {
            if(i >= 6)
                break;

            if(highScores[i] < carry) {
                int tmp = highScores[i];
                highScores[i] = carry;
                carry = tmp;
                inserted = true;
            }

            i++;
        } 
        while(true);

        return inserted;
    }
}

/*
 * Runs one level. step is called with 0 and then with each value it returns until it returns 100:
 * it sets the level up, loads one animation file a call, and finally spawns the actors. After
 * that, update moves the actors each frame, handles bombs, kills, the hostage and the hero's
 * death, and opens message boxes. paint draws the level, and handleKey and idle turn keys into
 * moves and shots. All state is static and shared with the menu code: phase decides whether update
 * moves anything, and save writes the fields ACode.loadGame reads back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game itself: loading a level (state 3) and playing it (state 2). The actors are drawn as
 * flat boxes, a stand-in for their art.
 */
public final class Config {

    public static byte mode;
    public static byte muted;
    // 1 playing, 2 in the game menu, 4 retry chosen, 6 a hint or quest box shows
    public static int phase;
    /**
     * Set once the hero reaches the hostage, so the quest box opens only once a level; release
     * clears it.
     */
    public static Quest currentQuest;

    // codes 250..499 are texts (id = code - 250 + 54, 430 the score table), the others levels
    public static int index;
    /**
     * step reads codes[index] straight as a level, so index must point at a level entry when
     * loading starts: index 10 gives level 3, the last one.
     */
    public static int[] codes = new int[] { 250, 0, 430, 251, 1, 430, 252, 2, 430, 253, 3, 430, 254 };
    // the hint of level n is text 204 + offsets[n]
    public static int[] offsets = new int[] { 1, 2, 3, 4 };
    public static int slot;

    // coins, lives lost and kills at the level's start, and the copy a retry starts from
    public static int[] slots = new int[3];
    public static int[] savedSlots = new int[3];
    /**
     * When set, the next step 0 starts from savedSlots instead of zeros, then clears it, so a
     * restore happens once.
     */
    public static boolean restoreSlots;

    public static int progress;
    public static int coins;
    /**
     * Counts lives lost, so it rises: the third loss ends the level.
     */
    public static int lives;
    public static int score;
    public static boolean hintOn = true;

    // the kinds whose .anm3 file each loading step reads: hero, enemy, bomb, hostage, boss
    private static byte[] loadKinds = new byte[] { 0, 1, 2, 13, 9 };

    /**
     * Step 0 sets the level up, each next step loads one animation file, and the last builds the
     * actors and returns 100.
     */
    public static byte step(byte s) {
        if(s == 0) {
            Display.level = (byte) codes[index];
            slot = Display.level;
            setMode((byte) 1);
            // Phase 6 makes the first update open the level's hint before anything moves.
            phase = hintOn ? 6 : 1;
            coins = restoreSlots ? savedSlots[0] : 0;
            lives = restoreSlots ? savedSlots[1] : 0;
            score = restoreSlots ? savedSlots[2] : 0;
            restoreSlots = false;
            slots[0] = coins;
            slots[1] = lives;
            slots[2] = score;
        }
        else if(s <= loadKinds.length) {
            // Calls 1 to 5 each read the file of loadKinds[s - 1], so call 6 is the first to
            // spawn.
            AnimFile.load(Actor.animFiles[loadKinds[s - 1]]);
        }
        else {
            long time = Display.currentTime;
            int floor = Display.screenHeight - 10 - 12;
            // The hero goes in the centre; handleKey reads the same locator under 100 to aim.
            spawn(0, 0, Display.centerX, floor, time).loadLocators(0, 100, "GUN");
            // Level n gets n + 2 enemies, 20 px apart from x 12, in rows alternating at y 14 and
            // 30 and moving at +20 and -20 px/s in turn; level 0 has two, at x 12 and 32.
            for(int i = 0; i < Display.level + 2; i++)
                spawn(1, 1, 12 + i * 20, 14 + i % 2 * 16, time).setMotion(i % 2 == 0 ? 20 : -20, 0, time, 0);

            if(Display.level >= 1)
                spawn(13, 0, 16, floor, time);

            // Only level 3 has the boss.
            if(Display.level == 3)
                spawn(9, 0, Display.centerX, 50, time).setMotion(20, 0, time, 0);

            Display.scalePercent = 100;
            return 100;
        }

        // The bar counts six calls: s 1 gives 16, s 5 gives 83.
        Display.scalePercent = s * 100 / (loadKinds.length + 1);
        return (byte) (s + 1);
    }

    private static Actor spawn(int kind, int variant, int x, int y, long time) {
        Actor actor = new Actor((byte) kind, time);
        actor.variant = (byte) variant;
        actor.setPosition(x, y, (byte) 0);
        Actor.initHealth(actor);
        actor.link();
        actor.play(time, 0, true);
        return actor;
    }

    static Actor find(int kind) {
        // Walks from Actor.head along prev and gives the first actor of the kind, or null; the
        // callers that use the hero count on it being there.
        for(Actor actor = Actor.head; actor != null; actor = actor.prev) {
            if(actor.kind == kind)
                return actor;
        }

        return null;
    }

    private static int width(Actor actor) {
        // Boxes are centred on posX and hang down from posY; the boss is 24 px wide, a bomb 4 by
        // 4, all others 12 by 12.
        return actor.kind == 9 ? 24 : actor.kind == 2 ? 4 : 12;
    }

    private static int height(Actor actor) {
        return actor.kind == 2 ? 4 : 12;
    }

    public static void update() {
        long time = Display.currentTime;
        if(phase == 6 && !MessageBox.visible) {
            int text = 204 + offsets[slot];
            MessageBox.show(ACode.menu, 10, time, 0, 64, Drawing.getString(25), Drawing.getString(text), null, false, true, getFlags(text));
            Display.navigate(8, 0);
        }

        // Phase 4 moves index on, shows text 21 and hands over to screen 3, returning so nothing
        // moves this frame.
        if(phase == 4) {
            ++index;
            MessageBox.show(ACode.menu, 4, time, 0, 0, null, Drawing.getString(21), null, true, false, 0);
            Display.navigate(0, 0);
            Display.setBusy(time, false);
            ACode.menu.setScreen((byte) 3);
            return;
        }

        // Only phase 1 moves the level, so menus and boxes freeze it.
        if(phase != 1)
            return;

        Actor hero = find(0);
        boolean foes = false;
        for(Actor actor = Actor.head; actor != null; actor = actor.prev) {
            // speeds are in px/s
            int dx = (int) (actor.speedX * (time - actor.moveStart) / 1000L);
            int dy = (int) (actor.speedY * (time - actor.moveStart) / 1000L);
            if(dx != 0 || dy != 0) {
                actor.posX += dx;
                actor.posY += dy;
                actor.moveStart = time;
            }

            // the hero stops at the edges, the others turn there
            int half = width(actor) / 2;
            if(actor.posX < half || actor.posX > Display.screenWidth - half) {
                actor.posX = Drawing.clamp(actor.posX, half, Display.screenWidth - half);
                if(actor.kind != 0)
                    actor.speedX = -actor.speedX;
            }

            // Each enemy and the boss drops a bomb every respawnDelay ms from its box bottom,
            // falling at 60 px/s, and counts as a foe still alive.
            if(actor.kind == 1 || actor.kind == 9) {
                foes = true;
                if(time - actor.lastStart >= actor.respawnDelay) {
                    spawn(2, 0, actor.posX, actor.posY + height(actor), time).setMotion(0, 60, time, 0);
                    actor.updateState(time, 2);
                    actor.lastStart = time;
                    Options.play(actor.kind == 9 ? 5 : 4);
                }
            }
            else if(actor.kind == 2) {
                // A bomb hits when its bottom reaches the hero's top within 6 px sideways; it is
                // removed and the hero loses 20 HP.
                if(actor.posY + height(actor) >= hero.posY && Math.abs(actor.posX - hero.posX) <= 6) {
                    actor.unlink();
                    hero.takeDamage(20);
                    if(ACode.vibration == 1)
                        ACode.display.vibrate(200);
                }
                else if(actor.posY > Display.screenHeight)
                    actor.unlink();
            }
            else if(actor.kind == 13 && currentQuest == null && Math.abs(actor.posX - hero.posX) < 12) {
                currentQuest = new Quest();
                currentQuest.steps = new int[] { 100, 101 };
                phase = 6;
                MessageBox.show(ACode.menu, 10, time, 0, 64, null, Drawing.getString(154), null, false, true, getFlags(154));
                Display.navigate(8, 0);
            }
        }

        // The third lost life shows the lost box and returns before the clear check, so a level is
        // not lost and won in one frame.
        if(hero.hp == 0) {
            ++lives;
            Options.play(1);
            if(lives < 3)
                Actor.initHealth(hero);
            else {
                MessageBox.show(ACode.menu, 12, time, 0, 0, null, Drawing.getString(52), null, true, false, 0);
                Display.navigate(8, 0);
                return;
            }
        }

        // No enemy or boss left means the level is cleared: its balance goes into progress and the
        // complete box opens.
        if(!foes) {
            progress += getBalance();
            MessageBox.show(ACode.menu, 5, time, 0, 0, null, Drawing.getString(48), null, true, false, 0);
            Display.navigate(8, 0);
        }
    }

    public static void paint(Graphics g) {
        g.setColor(0x406080);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        for(Actor actor = Actor.head; actor != null; actor = actor.prev) {
            switch(actor.kind) {
                case 0:
                    g.setColor(0x30C030);
                    break;
                case 2:
                    g.setColor(0);
                    break;
                case 13:
                    g.setColor(0xE0E0E0);
                    break;
                default:
                    g.setColor(0xC03030);
            }

            g.fillRect(actor.posX - width(actor) / 2, actor.posY, width(actor), height(actor));
        }

        String text = "" + score;
        Drawing.drawText(g, 2, 1, "HP " + find(0).hp, 0);
        Drawing.drawText(g, Display.screenWidth - 2 - Drawing.textWidth(text, 0), 1, text, 0);
    }

    /**
     * The left soft key opens the game menu, 4 and 6 move the hero and 5 fires at the lowest enemy
     * above the gun.
     */
    public static void handleKey(int key) {
        Actor hero = find(0);
        if(key == -6) {
            phase = 2;
            MessageBox.show(ACode.menu, 8, Display.currentTime, 0, 0, null, null, new byte[] { 24, 1, 5, 3, 25, 26 }, true, false, 0);
            Display.navigate(2, 5);
        }
        else if(key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
            hero.setMotion(key == Canvas.KEY_NUM4 ? -60 : 60, 0, Display.currentTime, 0);
        }
        else if(key == Canvas.KEY_NUM5) {
            Options.play(3);
            // x is where the gun points; the target is the enemy or boss whose box spans x, the
            // lowest on the screen when several do.
            int x = hero.posX + hero.getLocatorOffset(hero, true, 100, Display.currentTime);
            Actor target = null;
            for(Actor actor = Actor.head; actor != null; actor = actor.prev) {
                if((actor.kind == 1 || actor.kind == 9) && Math.abs(actor.posX - x) <= width(actor) / 2 && (target == null || actor.posY > target.posY))
                    target = actor;
            }

            if(target != null) {
                // Each shot takes 50 HP, so an enemy dies in two and the boss, with 300 HP, in
                // six.
                target.takeDamage(50);
                if(target.hp == 0) {
                    target.unlink();
                    // A kill scores 1 and the boss 5: level 3, with five enemies and the boss,
                    // gives 10.
                    score += target.kind == 9 ? 5 : 1;
                }
            }
        }
    }

    // no key held: the hero stops
    public static void idle() {
        find(0).setMotion(0, 0, Display.currentTime, 0);
    }

    public static void release(boolean all) {
        Actor.head = null;
        currentQuest = null;
    }

    // the sum of the score table's three rows
    public static int getBalance() {
        // Coins and lost lives weigh 100 + 20 × selectedSlot each, a life five times over, and
        // kills 100 × (selectedSlot + 1): with selectedSlot 1, 10 coins, 1 life lost and score 2
        // it is 1200 − 600 + 400 = 1000, and it goes below zero when losses outweigh the rest.
        int factor = 100 + 20 * Display.selectedSlot;
        return coins * factor - lives * factor * 5 + score * (100 * (Display.selectedSlot + 1));
    }

    // hint texts show the hint icon
    public static int getFlags(int id) {
        // The level hints 204 + offsets[n], 205 to 208, all fall in this range.
        return id >= 205 && id <= 219 ? 13 : 0;
    }

    public static void setMode(byte newMode) {
        mode = newMode;
    }

    /**
     * Writes the record ACode.loadGame reads. A finished game clears level, index and progress
     * first, so Continue goes away.
     */
    public static void save(boolean finished) {
        if(finished) {
            Display.level = 0;
            index = 0;
            progress = 0;
        }

        // The fields go in the order loadGame reads them, 34 bytes in all; the first save adds
        // record 1 and later ones overwrite it, and any failure is dropped.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(Display.level);
            out.writeInt(index);
            out.writeInt(progress);
            out.writeByte(Display.selectedSlot);
            for(int i = 0; i < 6; i++)
                out.writeInt(Display.highScores[i]);

            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("program", true);
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);

            store.closeRecordStore();
        }
        catch(Exception ex) {
        }
    }
}

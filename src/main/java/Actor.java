/**
 * Holds one map object: its kind, variant, position, motion, hit points and the animation it is
 * playing, and keeps all live objects in a static doubly linked list reached through head. play
 * picks a row of frameNames and the matching animFiles entry from kind, shifted by variant for
 * kinds 1 and 12, starts that animation through AnimFile and records when it began. loadLocators
 * samples a named locator's offset from the base LOCATOR for every frame of a row ahead of time,
 * and getLocatorOffset later reads the sample that matches an actor's current frame and elapsed
 * time. initHealth and takeDamage read Display.level, so health depends on the current level.
 */
public final class Actor {

    // linked list of map objects
    public static Actor head = null;
    /**
     * link and unlink treat head as the end whose next is null; prev points away from head, toward
     * the end where link attaches new actors.
     */
    public Actor prev = null;
    public Actor next = null;

    // properties
    public byte kind;
    /**
     * Set to 1 by updateState and by initHealth for kind 0; takeDamage treats 10 as a state in
     * which no damage is applied.
     */
    public byte state = 0;
    /**
     * For kinds 1 and 12, play and getFrameName add variant - 1, floored at 0, to kind to pick the
     * row, so variant 3 of kind 1 uses row 3 and of kind 12 uses row 14.
     */
    public byte variant;
    /**
     * Base frame that updateState adds its per-state offset to; set through setPosition.
     */
    public byte animBase;
    public byte flagA;
    public byte flagB = 0;
    public byte flagC;

    // animation state
    public int frame = -1;
    /**
     * Reset on every play; getLocatorOffset measures elapsed time from it.
     */
    public long animStart;
    public boolean loop;
    public boolean paused;

    // animation properties
    public static int[] frameDelays = new int[] { 150, 150, 150, 150, 150, 150, 150, 150, 300, 300, 300,
                                                  300, 350, 350, 350, 350, 550, 550, 550, 550, 550, 550, 550, 550 };
    public int depth;
    public int[] hitBoxes = null;
    /**
     * Filled by loadLocators with one row per frame name, indexed by the same frame value that
     * play stores, each row holding x,y byte pairs per sample; a row stays null if loading that
     * frame threw.
     */
    public byte[][] locatorOffsets;
    /**
     * Set by updateState in states 2 and 3 to 300 plus Drawing.random(700).
     */
    public int respawnDelay;
    public long lastStart;
    public long moveStart;
    public int speedX;
    public int speedY;
    public int posX;
    public int posY;
    public int hp;
    public int prevHp;
    public boolean hit;

    /**
     * One row of animation names per index, lined up with animFiles; play and getFrameName pick a
     * row by kind plus the variant shift, then a column by frame. Row 18 is empty.
     */
    public static String[][] frameNames = new String[][] { { "910", "10", "911", "11", "911", "11", "2", "1",
            "924", "24", "924", "24", "921", "21", "924", "24", "924", "24", "927", "27", "921", "21", "920", "20", "924",
            "24", "925", "25", "926", "26", "920", "20", "924", "24", "922", "22", "923", "23", "930", "30", "933", "33",
            "939", "39", "939", "39", "931", "31", "938", "38", "932", "32", "932", "32", "917", "17", "917", "17",
            "917", "17", "917", "17", "928", "28", "928", "28", "928", "28", "934", "34", "935", "35", "936", "36",
            "942", "42", "912", "12", "912", "12", "914", "14", "913", "13", "936", "36", "903", "3", "37", "941",
            "41", "937", "37", "937", "37", "941", "41", "10", "13", "11", "14", "15", "12", "16", "940",
            "40", "913", "13", "17" }, { "10", "910", "10", "910", "1", "2", "11",
            "911", "12", "912", "13", "913", "10", "910", "16", "916", "17", "917", "17", "917", "15", "915", "19",
            "919", "24", "924", "20", "920", "26", "926", "25", "925", "18", "918", "19", "919", "80", "28", "928", "4",
            "3", "13", "5", "16", "29", "929" }, { "2", "1", "3", "8", "7", "10", "9", "6", "5" },
            { "21", "26", "22", "27" }, { "30", "31", "20", "39" }, { "10", "10", "11", "11", "11",
            "11", "12", "912", "14", "914", "15", "915", "13", "913", "38", "38" }, { "23", "23", "5", "24",
            "25", "3" }, { "28" }, { "35", "32", "37", "34", "36", "33", "2" },
            { "1", "2", "3", "4", "5", "6" }, { "1", "2", "1", "15", "3", "4", "14", "7", "13", "8", "8", "9",
            "10", "12", "6" }, { "9", "9", "8", "7", "8" }, { "40", "41" }, { "1", "2" }, { "3", "4" },
            { "5", "7", "6" }, { "7", "6", "8", "9" }, { "12" }, new String[0], { "0" } };

    /**
     * Twenty animation resources, one per row of frameNames; the same resource backs several rows.
     */
    public static String[] animFiles = new String[] { "/geroi.anm3", "/vrag1.anm3", "/bomba.anm3", "/functional.anm3",
            "/functional.anm3", "/functional.anm3", "/functional.anm3", "/functional.anm3", "/functional.anm3",
            "/boss.anm3", "/boss2.anm3", "/boss.anm3", "/functional.anm3", "/zalog.anm3", "/zalog.anm3",
            "/zalog.anm3", "/functional.anm3", "/functional.anm3", "/functional.anm3", "/interface.anm3" };

    static {
        // resource tables built but not used
        String[] objFiles = new String[] { "geroi.obj", "vrag1.obj", "bomba.obj", "functional.obj",
                "functional.obj", "functional.obj", "functional.obj", "functional.obj", "functional.obj", "boss.obj",
                "boss2.obj", "boss.obj", "functional.obj", "zalog.obj", "zalog.obj", "zalog.obj", "functional.obj",
                "functional.obj", "functional.obj", "gfx.obj" };

        String[] pngFiles = new String[] { "geroi.png", "vrag1.png", "bomba.png", "fynctional.png",
                "fynctional.png", "fynctional.png", "fynctional.png", "fynctional.png", "fynctional.png", "boss.png",
                "boss2.png", "boss.png", "fynctional.png", "zalog.png", "zalog.png", "zalog.png", "fynctional.png",
                "fynctional.png", "fynctional.png", "interface.png" };
    }

    /**
     * frame stays -1 and state 0 until play or updateState runs.
     */
    public Actor(byte type, long time) {
        this.kind = type;
        this.lastStart = time;
        this.flagA = 0;
        this.variant = 0;
    }

    /**
     * The parameter state, not the field, picks the animation: 0 and 1 loop animBase; 2 and 3 loop
     * 2 + animBase for variant 1 or frame 2 for variant 2, leave other variants' animation as it
     * was, and draw a new respawnDelay.
     */
    public final void updateState(long time, int state) {
        switch(state) {
            case 0:
            case 1:
                play(time, (0 + this.animBase), true);
                break;
            case 2:
            case 3:
                if(this.variant == 1)
                    play(time, (2 + this.animBase), true);
                else
                    if(this.variant == 2)
                        play(time, 2, true);

                this.respawnDelay = 300 + Drawing.random(700);
                break;
            default:
                break;
        }

        // The field becomes 1 whatever value was passed, including unmatched ones.
        this.state = 1;
    }

    // locator
    public final void loadLocators(int type, int interval, String locator) {
        // Precomputes, for each frame name in row type, the named locator's offset from the base
        // locator at each sample time n * interval, stored as x,y pairs.
        this.locatorOffsets = new byte[frameNames[type].length][];

        for (int i = 0; i < frameNames[type].length; i++) {
            try {
                AnimFile anim = AnimFile.get(animFiles[type], frameNames[type][i]);
                // Sample count is (duration + frameStep) / frameStep with frameStep = interval /
                // 50: interval 100 gives frameStep 2, so a duration of 9 gives 5 samples, 10
                // bytes. An interval below 50 makes frameStep 0 and throws, which the catch
                // absorbs, leaving that row null.
                int frameStep = interval / 50;
                this.locatorOffsets[i] = new byte[(anim.duration + frameStep) / frameStep * 2];

                for (int n = 0; n < (anim.duration + frameStep) / frameStep; n++) {
                    int time = n * interval;
                    int base = AnimFile.findLocator(anim, "LOCATOR", true);
                    int baseX = AnimFile.locatorCoord(anim, true, time, base);
                    int baseY = AnimFile.locatorCoord(anim, false, time, base);
                    // Differences are cast to byte, so offsets outside -128..127 wrap around.
                    this.locatorOffsets[i][n * 2] = (byte) (AnimFile.namedLocatorCoord(anim, true, time, locator, true) - baseX);
                    this.locatorOffsets[i][n * 2 + 1] = (byte) (AnimFile.namedLocatorCoord(anim, false, time, locator, true) - baseY);
                }
            }
            catch(Exception ex) {
            }
        }
    }

    /**
     * Reads this actor's table with another actor's frame and animStart: elapsed time divided by
     * interval, wrapped by the number of pairs, picks a pair, and horizontal picks x over y.
     * Example: elapsed 370, interval 100, four pairs gives pair 3, entry 6 for x or 7 for y.
     */
    public final int getLocatorOffset(Actor actor, boolean horizontal, int interval, long cur) {
        byte axis = (byte) (horizontal ? 0 : 1);
        int index = (int) ((cur - actor.animStart) / interval % (this.locatorOffsets[actor.frame].length >> 1));
        index = 2 * Drawing.clamp(index, 0, this.locatorOffsets[actor.frame].length >> 1);
        return this.locatorOffsets[actor.frame][index + axis];
    }

    /**
     * lv is level - 1 floored at 0; level 3 gives lv 2, so a kind 1 variant 1 actor gets 200 hp
     * and kinds 9 and 10 get 300. Kind 0 gets 100 and state 1; other kinds and variants keep their
     * hp, and every path copies hp into prevHp.
     */
    public static void initHealth(Actor actor) {
        int lv = Display.level == 0 ? 0 : Display.level - 1;
        switch(actor.kind) {
            case 0:
                actor.hp = 100;
                actor.state = 1;
                break;
            case 1:
                switch(actor.variant) {
                    case 1:
                        actor.hp = 100 + 50 * lv;
                        break;
                    default:
                        break;
                }

                actor.prevHp = actor.hp;
                return;
            case 9:
            case 10:
                actor.hp = 150 + 75 * lv;
                break;
            default:
                break;
        }

        actor.prevHp = actor.hp;
    }

    public final void setPosition(int x, int y, byte anim) {
        this.posX = x;
        this.posY = y;
        this.animBase = anim;
    }

    /**
     * Walks prev links from head to the far end and attaches this actor beyond it, so head only
     * changes when the list was empty.
     */
    public final void link() {
        Actor item = head;
        Actor last = head;
        while (item != null) {
            last = item;
            item = item.prev;
        }

        if (last == null) {
            this.next = null;
            this.prev = null;
            head = this;
        }
        else {
            this.prev = null;
            this.next = last;
            last.prev = this;
        }
    }

    /**
     * Joins this actor's neighbours to each other; when it was head, meaning next is null, head
     * moves to its prev. Its own prev and next keep their values.
     */
    public final void unlink() {
        if (this.prev != null)
            this.prev.next = this.next;

        if (this.next != null)
            this.next.prev = this.prev;
        else
            head = this.prev;
    }

    public final void setMotion(int speedX, int speedY, long start, int depth) {
        this.speedX = speedX;
        this.speedY = speedY;
        this.moveStart = start;
        this.depth = depth;
    }

    /**
     * Returns true only when state is 10, and then hp is untouched. Otherwise hp drops by amount,
     * floored at 0, and hit is cleared, except for kind 0 while Display.level is 0, which takes no
     * damage.
     */
    public final boolean takeDamage(int amount) {
        boolean hasHit = false;
        if(this.state == 10)
            hasHit = true;
        else
            if(this.kind != 0 || Display.level != 0) {
                this.hp -= amount;
                this.hit = false;

                if(this.hp <= 0)
                    this.hp = 0;
            }

        return hasHit;
    }

    /**
     * The same row index picks both the resource in animFiles and the name in frameNames. Each
     * call resets animStart, clears paused and stores loop; only kind 1 also moves lastStart.
     */
    public final void play(long time, int frame, boolean loop) {
        int offset = 0;
        if(this.kind == 1 || this.kind == 12)
            offset = this.variant - 1;

        if(offset < 0)
            offset = 0;

        this.frame = frame;
        AnimFile.start(animFiles[this.kind + offset], frameNames[this.kind + offset][this.frame], time);
        this.animStart = time;
        this.paused = false;
        this.loop = loop;
        if(this.kind == 1)
            this.lastStart = time;
    }

    /**
     * For kinds 1 and 12 this reads the same row as play, with variant 0 treated like variant 1.
     */
    public final String getFrameName() {
        return this.kind != 1 && this.kind != 12 ? frameNames[this.kind][this.frame] : frameNames[this.kind + Math.max(this.variant - 1, 0)][this.frame];
    }
}

/*
 * Drives the level rules directly on the emulated device, without starting the MIDlet. Each test
 * loads a level through Config's stepwise loader. Where it needs fixed positions, it freezes the
 * actors with calm, then moves time forward by hand with update, so every move is deterministic.
 * Actors are walked from Actor.head through the prev links and picked out by kind, and the message
 * box is driven straight through MessageBox.handleKey. Game state is static and shared across
 * tests, so quiet resets the box, the hint flag, the bar scroll and the clock before each one.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of a level, played one update at a time on the phone's device. */
public class LevelRulesTest {

    @BeforeClass
    public static void device() {
        // Runs once for the class, because the canvas and the shared resources must exist before
        // any level can load.
        Phone.device();
    }

    @Before
    public void quiet() {
        // Every test starts with the box hidden, hints off, the bars still and the clock at 1000,
        // because all of these are static and earlier tests leave them changed.
        MessageBox.hide();
        Config.hintOn = false;
        Display.scrolling = false;
        Display.currentTime = 1000;
    }

    /** Loads the level of the code at index, all its steps. */
    static void load(int index) {
        Config.release(false);
        Config.index = index;
        byte step = 0;
        // Each step call returns the next step number, and loading is done at 100. Until then the
        // scale must stay under 100, so a loader that reaches full scale early fails here.
        do {
            step = Config.step(step);
            assertTrue(step == 100 || Display.scalePercent < 100);
        }
        while(step != 100);
        assertEquals(100, Display.scalePercent);
    }

    /** Stops every foe and holds its bombs back. */
    static void calm() {
        // Zero speed keeps each actor in place, and a lastStart of now with a delay of 100000 ms
        // puts the next bomb far past any test's run.
        for(Actor actor = Actor.head; actor != null; actor = actor.prev) {
            actor.speedX = 0;
            actor.lastStart = Display.currentTime;
            actor.respawnDelay = 100000;
        }
    }

    static int count(int kind) {
        // The tests use kind 1 for foes, 2 for bombs, 9 for the boss and 13 for the hostage.
        int count = 0;
        for(Actor actor = Actor.head; actor != null; actor = actor.prev)
            if(actor.kind == kind)
                count++;
        return count;
    }

    static void update(long ms) {
        // Time moves only here. The clock is advanced first so that Config.update sees the whole
        // step as elapsed.
        Display.currentTime += ms;
        Config.update();
    }

    @Test
    public void levelsGrowAndARetryStartsFromTheSavedSlots() {
        load(1);
        assertEquals(0, Display.level);
        // Code 1 is level 0 with two foes and neither boss nor hostage. Code 10 with saved slots
        // is level 3 with five foes, a hostage and a boss at 300 hp.
        assertEquals(2, count(1));
        assertEquals(0, count(13) + count(9));
        assertEquals(1, Config.phase);
        // With restoreSlots set, loading takes coins, lives and score from savedSlots in that
        // order and then clears the flag. With hintOn set, the level is left in phase 6 rather
        // than 1.
        Config.restoreSlots = true;
        Config.savedSlots = new int[] { 10, 1, 3 };
        Config.hintOn = true;
        load(10);
        assertEquals(3, Display.level);
        assertEquals(5, count(1));
        assertEquals(1, count(13));
        assertEquals(300, Config.find(9).hp);
        assertEquals(6, Config.phase);
        assertEquals(10, Config.coins);
        assertEquals(1, Config.lives);
        assertEquals(3, Config.score);
        assertArrayEquals(new int[] { 10, 1, 3 }, Config.slots);
        assertFalse(Config.restoreSlots);
    }

    @Test
    public void foesMoveTurnAtTheEdgesAndDropBombsWhenTheirDelayRunsOut() {
        load(4);
        calm();
        Actor foe = Config.find(1);
        foe.posX = 120;
        // Speed is in pixels per second: the second 100 ms step moves the foe from 122 to 118,
        // four pixels at 40. The first step ends at 122, not 124, with the speed turned to -40.
        foe.speedX = 40;
        update(100);
        assertEquals(122, foe.posX);
        assertEquals(-40, foe.speedX);
        update(100);
        assertEquals(118, foe.posX);
        assertEquals(0, count(2));
        // A 500 ms delay run out by a 500 ms update drops one bomb. The next delay is then drawn
        // from 300 to 999 ms and timed from now.
        foe.respawnDelay = 500;
        update(500);
        assertEquals(1, count(2));
        assertTrue(foe.respawnDelay >= 300 && foe.respawnDelay < 1000);
        assertEquals(Display.currentTime, foe.lastStart);
    }

    @Test
    public void aBombHurtsTheHeroOnlyOverHimAndNotOnLevel0() {
        load(4);
        calm();
        Actor hero = Config.find(0);
        Actor beside = new Actor((byte) 2, 0);
        // Only the bomb 6 px right of the hero hurts him: it takes 20 hp and vanishes. The one 10
        // px right stays, and once set moving it is gone after ten 100 ms updates without a hit.
        beside.setPosition(hero.posX + 10, hero.posY - 4, (byte) 0);
        beside.link();
        Actor over = new Actor((byte) 2, 0);
        over.setPosition(hero.posX + 6, hero.posY - 4, (byte) 0);
        over.link();
        update(50);
        assertEquals(80, hero.hp);
        assertEquals(1, count(2));
        beside.setMotion(0, 60, Display.currentTime, 0);
        for(int i = 0; i < 10; i++)
            update(100);
        assertEquals(0, count(2));
        assertEquals(80, hero.hp);
        // On code 1, which is level 0, even a bomb right on the hero leaves him at 100.
        load(1);
        calm();
        hero = Config.find(0);
        over = new Actor((byte) 2, 0);
        over.setPosition(hero.posX, hero.posY, (byte) 0);
        over.link();
        update(50);
        assertEquals(100, hero.hp);
    }

    @Test
    public void eachLostLifeRestoresTheHeroUntilTheThirdShowsTheLostBox() {
        load(4);
        calm();
        // Lives counts lives lost, upward. A first loss sets it to 1 and refills hp to 100 with no
        // box. From 2, the next loss makes it 3 and opens box mode 12 with text 52.
        Config.find(0).hp = 0;
        update(50);
        assertEquals(1, Config.lives);
        assertEquals(100, Config.find(0).hp);
        assertFalse(MessageBox.visible);
        Config.lives = 2;
        Config.find(0).hp = 0;
        update(50);
        assertEquals(3, Config.lives);
        assertEquals(12, MessageBox.mode);
        assertEquals(Drawing.getString(52), MessageBox.lines[0]);
    }

    @Test
    public void aShotHitsOnlyTheLowestFoeUnderTheGun() {
        load(10);
        calm();
        Actor hero = Config.find(0);
        Actor high = Config.find(1);
        Actor low = high.prev;
        Actor beside = low.prev;
        Actor boss = Config.find(9);
        // Two foes share the gun's column and one stands 12 px off. Each shot takes 50 hp from the
        // lower foe only, so low drops from 200 to 150 while the others keep 200.
        high.posX = low.posX = hero.posX + 5;
        beside.posX = hero.posX + 12;
        boss.posX = hero.posX + 60;
        Config.handleKey(53);
        assertEquals(200, high.hp);
        assertEquals(150, low.hp);
        assertEquals(200, beside.hp);
        // At 50 hp the next shot kills low, leaving four foes and a score of 1. The boss, once
        // under the gun at y 100, adds 5 to reach 6.
        low.hp = 50;
        Config.handleKey(53);
        assertEquals(0, count(1) - 4);
        assertEquals(1, Config.score);
        boss.posX = hero.posX + 5;
        boss.posY = 100;
        boss.hp = 50;
        Config.handleKey(53);
        assertNull(Config.find(9));
        assertEquals(6, Config.score);
    }

    @Test
    public void noFoesLeftAddsTheBalanceAndShowsTheLevelBox() {
        load(1);
        Display.selectedSlot = 2;
        Config.progress = 100;
        Config.coins = 10;
        Config.lives = 1;
        Config.score = 3;
        // 10 coins at 140, one life at -700, 3 kills at 300
        assertEquals(1600, Config.getBalance());
        for(Actor foe = Config.find(1); foe != null; foe = Config.find(1))
            foe.unlink();
        update(50);
        // The balance is added to progress, so 100 plus 1600 gives 1700, and the level box opens
        // as mode 5 with text 48.
        assertEquals(1700, Config.progress);
        assertEquals(5, MessageBox.mode);
        assertEquals(Drawing.getString(48), MessageBox.lines[0]);
    }

    /** Answers the "Try again?" box once the bars have met over it. */
    static void answerTryAgain(int option) {
        // Builds the mode 13 box by hand with two options, then sets scrolling and active so that
        // the -6 key acts as it does once the bars have met.
        MessageBox.show(ACode.menu, 13, Display.currentTime, 0, 0, null, "?", new byte[] { 3, 4 }, true, false, 0);
        MessageBox.selectedOption = option;
        Display.scrolling = Display.active = true;
        MessageBox.handleKey(-6);
    }

    @Test
    public void tryAgainReloadsTheSameLevelFromItsStartingSlots() {
        load(4);
        Config.slots = new int[] { 5, 1, 2 };
        Config.coins = 20;
        // Option 0 sets phase 4. The next update then reloads code 4, with game state 3 and the
        // loading box, mode 4.
        answerTryAgain(0);
        assertEquals(4, Config.phase);
        update(50);
        assertEquals(4, Config.index);
        assertEquals(3, ACode.gameState);
        assertEquals(4, MessageBox.mode);
        Display.scrolling = false;
        load(4);
        // The reload takes coins, lives and score from the slots {5, 1, 2}, not the 20 coins held
        // when the answer came.
        assertEquals(5, Config.coins);
        assertEquals(1, Config.lives);
        assertEquals(2, Config.score);
        // No saves the game and goes back to the menu
        Display.highScores = new int[6];
        // Option 1 returns to the menu, with state 1 and mode 0. loadGame then reads back level 1
        // even though level was zeroed.
        answerTryAgain(1);
        assertEquals(1, ACode.gameState);
        assertEquals(0, Config.mode);
        Display.level = 0;
        ACode.loadGame();
        assertEquals(1, Display.level);
    }

    @Test
    public void theHintShowsOnceAndNothingMovesOutsidePhase1() {
        Config.hintOn = true;
        load(4);
        Actor foe = Config.find(1);
        int x = foe.posX;
        // With the hint on, two 500 ms updates move nothing and show box mode 10 with text 206.
        update(500);
        update(500);
        assertEquals(x, foe.posX);
        assertEquals(10, MessageBox.mode);
        assertEquals(Drawing.getString(206), String.join(" ", MessageBox.lines));
        // Two -6 presses close the box, leaving phase 1. In phase 2 the foe still does not move.
        MessageBox.handleKey(-6);
        MessageBox.handleKey(-6);
        assertFalse(MessageBox.visible);
        assertEquals(1, Config.phase);
        Config.phase = 2;
        update(500);
        assertEquals(x, foe.posX);
    }

    @Test
    public void reachingTheHostageRunsTheTwoStepQuestThatFreesIt() {
        load(4);
        calm();
        // Standing 11 px right of the hostage starts quest steps 100 and 101 in phase 6, each
        // shown as a box closed by two presses. At the end the hostage is gone, coins are 10 and
        // phase is back to 1.
        Config.find(0).posX = Config.find(13).posX + 11;
        update(50);
        assertArrayEquals(new int[] { 100, 101 }, Config.currentQuest.steps);
        assertEquals(6, Config.phase);
        assertEquals(Drawing.getString(154), String.join(" ", MessageBox.lines));
        MessageBox.handleKey(-6);
        MessageBox.handleKey(-6);
        assertEquals(Drawing.getString(155), String.join(" ", MessageBox.lines));
        MessageBox.handleKey(-6);
        MessageBox.handleKey(-6);
        assertNull(Config.currentQuest);
        assertNull(Config.find(13));
        assertEquals(10, Config.coins);
        assertEquals(1, Config.phase);
    }
}

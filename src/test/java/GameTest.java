/*
 * Drives one game through an emulated phone from level 0 to level 2: test01 starts it and each
 * later test picks up the state the one before left, so they run in name order. The helpers press
 * keys through Phone and wait for the game to reach a state. They shoot foes, place them over the
 * hero, skip hints, clear levels and pick game-menu options.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    static Actor hero() {
        return Config.find(0);
    }

    /** The text of the box that shows. */
    static String text() {
        return String.join(" ", MessageBox.lines);
    }

    /** Stops a foe right above the hero's gun and fires until it dies. */
    static void shoot(Actor foe) {
        // 53 is the 5 key; each pass stops the foe 5 px right of the hero so the next shot finds
        // it, for up to 20 shots.
        for(int i = 0; i < 20 && foe.hp > 0; i++) {
            foe.speedX = 0;
            foe.posX = hero().posX + 5;
            Phone.press(53);
        }
        assertEquals(0, foe.hp);
    }

    /** Puts a foe right above the hero, where its bombs fall on him. */
    static void bombHero() {
        Actor foe = Config.find(1);
        foe.speedX = 0;
        // A bomb hits within 6 px, so the same x makes every bomb land on him.
        foe.posX = hero().posX;
    }

    /** Dismisses the hint that opens the level. */
    static void skipHint() {
        Phone.await(() -> ACode.gameState == 2 && MessageBox.visible && MessageBox.mode == 10);
        Phone.confirm();
        Phone.confirm();
        assertEquals(1, Config.phase);
    }

    /** Clears the level, then goes through its box, the score table and the story to the next level. */
    static void clearLevel() {
        for(Actor foe = Config.find(1); foe != null; foe = Config.find(1))
            shoot(foe);
        Phone.await(() -> MessageBox.visible && MessageBox.mode == 5);
        // Four confirms close the complete box, the score table and the story, whose first confirm
        // comes while it still types.
        Phone.confirm();
        Phone.confirm();
        Phone.confirm();
        Phone.confirm();
        Phone.await(() -> ACode.gameState == 2);
        skipHint();
    }

    /** Opens the game menu and chooses its option. */
    static void gameMenu(int option) {
        // -6 opens the menu; after its scrolling ends, each 56, the 8 key, moves down one option:
        // 0 resume, 1 restart, 2 settings, 3 help, 4 hint, 5 quit, as the tests use them.
        Phone.press(-6);
        Phone.await(() -> MessageBox.visible && !Display.scrolling);
        for(int i = 0; i < option; i++)
            Phone.press(56);
        Phone.confirm();
    }

    @Test
    public void test01LevelStartsWithItsHint() {
        Phone.start();
        // 2 starts a new game; the three confirms pass the text that comes before level 0.
        Phone.open(2);
        Phone.confirm();
        Phone.confirm();
        Phone.confirm();
        Phone.await(() -> ACode.gameState == 2 && MessageBox.visible);
        assertEquals(10, MessageBox.mode);
        assertEquals("Hint", MessageBox.title);
        assertEquals(13, MessageBox.iconId);
        // Level 0's hint is text 204 + offsets[0] = 205, with icon 13 from getFlags.
        assertEquals(Drawing.getString(205), text());
        assertEquals(6, Config.phase);
        skipHint();
        assertFalse(MessageBox.visible);
    }

    @Test
    public void test02HeroMovesWhileHeldAndStopsOnRelease() {
        int start = hero().posX;
        // 54 is the 6 key: at 60 px/s, 300 ms moves about 18 px.
        ACode.menu.keyPressed(54);
        Phone.sleep(300);
        assertTrue(hero().posX > start + 6);
        ACode.menu.keyReleased(54);
        // The first 150 ms let the stop take effect before the position is taken.
        Phone.sleep(150);
        int stop = hero().posX;
        Phone.sleep(300);
        assertEquals(stop, hero().posX);
    }

    @Test
    public void test03TwoShotsKillTheEnemyAboveAndBombsSpareTheHeroOnLevel0() {
        Actor foe = Config.find(1);
        shoot(foe);
        assertNotSame(foe, Config.find(1));
        assertEquals(1, Config.score);
        bombHero();
        Phone.sleep(3000);
        // On level 0 three seconds of bombs cost no HP.
        assertEquals(100, hero().hp);
    }

    @Test
    public void test04GameMenuResumesAndShowsHintSettingsAndHelp() {
        Phone.press(-6);
        Phone.await(() -> MessageBox.visible && !Display.scrolling);
        assertArrayEquals(new byte[] { 24, 1, 5, 3, 25, 26 }, MessageBox.options);
        assertEquals(2, Config.phase);
        Phone.back();
        assertEquals(1, Config.phase);
        // Option 4 shows the hint again, as a mode-9 box.
        gameMenu(4);
        assertEquals(9, MessageBox.mode);
        assertEquals(13, MessageBox.iconId);
        assertEquals(Drawing.getString(205), text());
        Phone.confirm();
        assertFalse(MessageBox.visible);
        assertEquals(1, Config.phase);
        gameMenu(2);
        assertEquals(11, MessageBox.mode);
        Phone.back();
        gameMenu(3);
        assertEquals(9, MessageBox.mode);
        assertEquals(Drawing.getString(51).substring(0, 8), MessageBox.lines[0].substring(0, 8));
        Phone.confirm();
        assertFalse(MessageBox.visible);
        gameMenu(0);
        assertFalse(MessageBox.visible);
        assertEquals(1, Config.phase);
    }

    @Test
    public void test05RestartReloadsTheLevel() {
        gameMenu(1);
        skipHint();
        assertEquals(0, Display.level);
        assertEquals(0, Config.score);
        assertEquals(100, hero().hp);
        assertNotNull(Config.find(1).prev);
    }

    @Test
    public void test06ClearedLevelShowsItsBoxScoreTableAndStoryThenTheNext() {
        for(Actor foe = Config.find(1); foe != null; foe = Config.find(1))
            shoot(foe);
        Phone.await(() -> MessageBox.visible && MessageBox.mode == 5);
        assertEquals("Level complete!", MessageBox.lines[0]);
        // 400 is getBalance for two kills with no coins and no lost lives, which holds with
        // selectedSlot 1.
        assertEquals(400, Config.progress);
        Phone.confirm();
        assertEquals(15, MessageBox.mode);
        assertEquals("Score", MessageBox.title);
        Phone.confirm();
        assertEquals(5, MessageBox.mode);
        assertEquals("Story", MessageBox.title);
        assertTrue(MessageBox.typing);
        Phone.confirm();
        Phone.confirm();
        skipHint();
        assertEquals(1, Display.level);
        // Level 1 brings the hostage.
        assertNotNull(Config.find(13));
    }

    @Test
    public void test07BombsHurtTheHeroFromLevel1() {
        bombHero();
        Phone.await(() -> hero().hp < 100);
        // Each bomb costs 20 HP.
        assertEquals(0, (100 - hero().hp) % 20);
    }

    @Test
    public void test08HostageQuestPaysTenCoins() {
        // 52, the 4 key, walks the hero left until he is within 12 px of the hostage, which opens
        // the quest.
        ACode.menu.keyPressed(52);
        Phone.await(() -> MessageBox.visible);
        ACode.menu.keyReleased(52);
        assertEquals(10, MessageBox.mode);
        assertEquals(Drawing.getString(154), text());
        assertEquals(6, Config.phase);
        Phone.confirm();
        Phone.confirm();
        assertEquals(Drawing.getString(155), text());
        Phone.confirm();
        Phone.confirm();
        assertFalse(MessageBox.visible);
        assertEquals(1, Config.phase);
        // The quest's end removed the hostage and paid 10 coins.
        assertEquals(10, Config.coins);
        assertNull(Config.find(13));
    }

    @Test
    public void test09ThirdLostLifeOffersARetryThatReloadsTheLevel() {
        // Two lives are already lost and 20 HP are left, so the next bomb makes the third loss.
        Config.lives = 2;
        hero().hp = 20;
        bombHero();
        Phone.await(() -> MessageBox.visible && MessageBox.mode == 12);
        assertEquals("You lost!", MessageBox.lines[0]);
        Phone.confirm();
        assertEquals(13, MessageBox.mode);
        Phone.confirm();
        skipHint();
        assertEquals(1, Display.level);
        // The retry starts from the level's start totals, here zero.
        assertEquals(0, Config.lives);
        assertEquals(0, Config.coins);
        assertNotNull(Config.find(13));
    }

    @Test
    public void test10QuitFromLevel2OffersContinueAndNewGameAsksFirst() {
        clearLevel();
        assertEquals(2, Display.level);
        gameMenu(5);
        Phone.await(() -> ACode.gameState == 1);
        // After a quit the main menu leads with Continue, item 24.
        assertEquals(24, Display.menuScreen.items[0]);
        Phone.open(24);
        skipHint();
        assertEquals(2, Display.level);
        gameMenu(5);
        Phone.await(() -> ACode.gameState == 1);
        Phone.open(2);
        // With a saved game, a new game asks first in a mode-16 box.
        assertEquals(16, MessageBox.mode);
        Phone.confirm();
        assertEquals(7, MessageBox.mode);
    }
}

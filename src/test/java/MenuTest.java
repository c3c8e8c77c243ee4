/*
 * Checks the main menu of a running MIDlet. One start for the whole class brings up the menu. Each
 * test opens an item with Phone.open and leaves with back or a No answer, so the next test again
 * begins at the menu whatever order the tests run in.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void leftAndRightBrowseTheItemsRoundAndRound() {
        MenuScreen menu = Display.menuScreen;
        assertEquals(6, menu.itemCount);
        // The cursor is wherever an earlier test left it, so 54 is pressed until it reaches item
        // 0. From there 52 wraps to 5, and 54 wraps back to 0.
        for(int i = 0; i < 6 && menu.cursor != 0; i++)
            Phone.press(54);
        Phone.press(52);
        assertEquals(5, menu.cursor);
        Phone.press(54);
        assertEquals(0, menu.cursor);
        Phone.press(54);
        assertEquals(1, menu.cursor);
    }

    @Test
    public void helpScrollsAndClosesWithBack() {
        Phone.open(3);
        assertEquals(3, MessageBox.mode);
        assertTrue(MessageBox.scrollbarSize > 0);
        // Two presses of 56 move the first line to 2, and one press of 50 moves it back to 1.
        Phone.press(56);
        Phone.press(56);
        assertEquals(2, MessageBox.firstLine);
        Phone.press(50);
        assertEquals(1, MessageBox.firstLine);
        Phone.back();
        assertEquals(1, ACode.gameState);
    }

    @Test
    public void highScoresListSixEntries() {
        Phone.open(4);
        assertEquals("High scores", MessageBox.title);
        assertEquals(6, MessageBox.lines.length);
        assertEquals("6.   0", MessageBox.lines[5]);
        Phone.back();
    }

    @Test
    public void settingsFlipEachOfTheFour() {
        Phone.open(5);
        assertEquals(6, MessageBox.mode);
        boolean sound = Options.isSound();
        // Each -6 flips the setting under the cursor, and 56 moves down to the next one. The hint
        // box stays open afterwards, so a second -6 turns hints back on.
        Phone.press(-6);
        assertEquals(!sound, Options.isSound());
        Phone.press(56);
        Phone.press(-6);
        assertEquals(1, ACode.vibration);
        Phone.press(56);
        Phone.press(-6);
        assertFalse(Display.effectsOn);
        Phone.press(56);
        Phone.press(-6);
        assertFalse(Config.hintOn);
        assertTrue(MessageBox.visible);
        Phone.press(-6);
        assertTrue(Config.hintOn);
        Phone.back();
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() {
        Phone.open(6);
        assertEquals("1.0.0", MessageBox.lines[0]);
        Phone.back();
    }

    @Test
    public void exitNoAndBackKeyAskAndReturnToTheMenu() {
        Phone.open(8);
        assertEquals(2, MessageBox.mode);
        // Key 56 picks No, which closes the box. Then -7 from the menu asks again, and a second No
        // leaves the game running.
        Phone.press(56);
        Phone.confirm();
        assertFalse(MessageBox.visible);
        Phone.press(-7);
        Phone.await(() -> MessageBox.visible && !Display.scrolling);
        assertEquals(2, MessageBox.mode);
        Phone.press(56);
        Phone.confirm();
        assertFalse(MessageBox.visible);
        assertTrue(Display.running);
        assertTrue(ACode.thread.isAlive());
    }
}

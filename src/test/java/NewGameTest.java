/*
 * Plays a new game from a freshly started MIDlet. The difficulty box preselects option 1, and key
 * 56 moves to option 2, which becomes the selected slot. The story then types out: the first -6
 * finishes it, the second starts loading, and the level comes up at level 0 with scale 100.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameAsksTheDifficultyThenTypesTheStoryThenLoadsTheLevel() {
        Phone.start();
        Phone.open(2);
        assertEquals(7, MessageBox.mode);
        assertArrayEquals(new byte[] { 34, 35, 36, 37 }, MessageBox.options);
        assertEquals(1, MessageBox.selectedOption);
        Phone.press(56);
        Phone.confirm();
        assertEquals(2, Display.selectedSlot);
        assertEquals(5, MessageBox.mode);
        assertTrue(MessageBox.typing);
        assertTrue(MessageBox.typedChars < MessageBox.totalChars - 10);
        Phone.press(-6);
        assertTrue(MessageBox.typedChars >= MessageBox.totalChars - 1);
        assertTrue(MessageBox.visible && !Display.scrolling);
        Phone.press(-6);
        Phone.await(() -> ACode.gameState == 3);
        assertEquals(4, MessageBox.mode);
        assertEquals("Loading...", MessageBox.lines[0]);
        Phone.await(() -> ACode.gameState == 2);
        assertEquals(100, Display.scalePercent);
        assertEquals(0, Display.level);
    }
}

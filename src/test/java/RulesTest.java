/*
 * Tests single rules on the bare device, with no MIDlet running, by calling the game's static
 * methods and reading its static fields directly. Each test first sets the fields it later reads,
 * because the state is shared. Saving runs against the emulator's in-memory record store.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

    @BeforeClass
    public static void device() {
        Phone.device();
    }

    @Test
    public void insertScoreShiftsLowerScoresDownAndRejectsTiesAndZero() {
        Display.highScores = new int[] { 50, 30, 10, 0, 0, 0 };
        // 40 goes after 50 and pushes 30 and 10 down, dropping the last 0. In a full table, a tie
        // with the lowest score, 10, is rejected, and so is a zero, while 15 replaces the 10.
        assertTrue(Display.insertScore(40));
        assertArrayEquals(new int[] { 50, 40, 30, 10, 0, 0 }, Display.highScores);
        Display.highScores = new int[] { 60, 50, 40, 30, 20, 10 };
        assertFalse(Display.insertScore(10));
        assertFalse(Display.insertScore(0));
        assertTrue(Display.insertScore(15));
        assertArrayEquals(new int[] { 60, 50, 40, 30, 20, 15 }, Display.highScores);
    }

    @Test
    public void splitTextWrapsAtSpacesBreaksLongWordsAndHonoursNewlines() {
        // glyphs are 6 px wide, so 30 px hold five
        assertArrayEquals(new String[] { "ab cd", "ef" }, Drawing.splitText("ab cd ef", 0, 30));
        // A word longer than the width is cut after five glyphs, and two newlines in a row give an
        // empty line.
        assertArrayEquals(new String[] { "abcde", "fgh" }, Drawing.splitText("abcdefgh", 0, 30));
        assertArrayEquals(new String[] { "a", "", "b c" }, Drawing.splitText("a\n\nb c", 0, 30));
    }

    @Test
    public void optionsAndScrollingClampAtBothEnds() {
        MessageBox.show(ACode.menu, 6, 0, 0, 0, null, null, new byte[] { 27, 31 }, true, false, 0);
        MessageBox.handleKey(56);
        MessageBox.handleKey(56);
        assertEquals(1, MessageBox.selectedOption);
        MessageBox.handleKey(50);
        MessageBox.handleKey(50);
        assertEquals(0, MessageBox.selectedOption);
        MessageBox.show(ACode.menu, 3, 0, 0, 0, null, Drawing.getString(51), null, true, false, 0);
        MessageBox.lineLimit = 3;
        for(int i = 0; i < 5; i++)
            MessageBox.handleKey(56);
        assertEquals(2, MessageBox.firstLine);
        MessageBox.handleKey(50);
        MessageBox.handleKey(50);
        MessageBox.handleKey(50);
        assertEquals(0, MessageBox.firstLine);
        // A range whose upper bound is below its lower one still yields 0.
        assertEquals(0, Drawing.clamp(0, 0, -1));
    }

    @Test
    public void anm3LocatorsAreLinearBetweenKeyPointsAndRelativeForActors() {
        AnimFile.load("/geroi.anm3");
        AnimFile anim = AnimFile.get("/geroi.anm3", "910");
        assertEquals(10, anim.duration);
        // GUN's x goes 4, 5, 6 at 0, 250 and 900 ms, and its y is -2. A missing locator gives -1
        // only when the last flag is false, and otherwise throws.
        assertEquals(4, AnimFile.namedLocatorCoord(anim, true, 0, "GUN", true));
        assertEquals(5, AnimFile.namedLocatorCoord(anim, true, 250, "GUN", true));
        assertEquals(6, AnimFile.namedLocatorCoord(anim, true, 900, "GUN", true));
        assertEquals(-2, AnimFile.namedLocatorCoord(anim, false, 250, "GUN", true));
        assertEquals(-1, AnimFile.findLocator(anim, "HAND", false));
        try {
            AnimFile.findLocator(anim, "HAND", true);
            fail();
        }
        catch(IllegalArgumentException expected) {
        }

        Actor hero = new Actor((byte) 0, 0);
        // Sampling from 0 to 100 stores x and y pairs for GUN in slot 0, six pairs here, and
        // leaves slot 1 null.
        hero.loadLocators(0, 100, "GUN");
        assertArrayEquals(new byte[] { 4, -2, 4, -2, 4, -2, 5, -2, 5, -2, 6, -2 }, hero.locatorOffsets[0]);
        assertNull(hero.locatorOffsets[1]);
    }

    @Test
    public void packAndTextTableLoadAtTheFirstCover() {
        assertEquals(66, Display.frames.length);
        assertEquals(80, Display.frames[26].width);
        assertEquals(14, Display.frames[65].height);
        assertEquals(95, Drawing.font.frames.length);
        // Font frames sit 6 px apart, so frame 94 starts at x 564.
        assertEquals(6 * 94, Drawing.font.frames[94].x);
        assertEquals("Yes", Drawing.getString(9));
        assertTrue(Drawing.getString(51).indexOf('\n') > 0);
        assertEquals("", Drawing.getString(500));
    }

    @Test
    public void saveWritesTheRecordThatLogoutReads() {
        // Records are kept in memory, so the first load finds no record and six zero scores.
        ACode.loadGame();
        assertArrayEquals(new int[6], Display.highScores);
        Display.level = 2;
        Config.index = 7;
        Config.progress = 1234;
        Display.selectedSlot = 3;
        Display.highScores = new int[] { 9, 8, 7, 6, 5, 4 };
        Config.save(false);
        Display.level = 0;
        Config.index = 0;
        Config.progress = 0;
        Display.selectedSlot = 0;
        ACode.loadGame();
        assertEquals(2, Display.level);
        assertEquals(7, Config.index);
        assertEquals(1234, Config.progress);
        assertEquals(3, Display.selectedSlot);
        assertArrayEquals(new int[] { 9, 8, 7, 6, 5, 4 }, Display.highScores);
        // save(true) clears level, index and progress in the record but keeps the high scores.
        Config.save(true);
        Display.level = 2;
        ACode.loadGame();
        assertEquals(0, Display.level);
        assertEquals(0, Config.index);
        assertEquals(0, Config.progress);
        assertArrayEquals(new int[] { 9, 8, 7, 6, 5, 4 }, Display.highScores);
    }
}

/*
 * Follows the MIDlet's first run in three steps that must run in name order, because each
 * continues from the screen the one before left. First, the logo and cover give way to the sound
 * prompt. Next, No turns sound off while the bars close and open. Last, Yes on the exit box ends
 * the MIDlet's thread.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void test1LogoThenCoverThenAKeyOpensTheSoundPrompt() {
        Phone.launch();
        Phone.await(() -> Display.coverImage != null);
        assertEquals(0, Display.screenIndex);
        Phone.await(() -> Display.screenIndex == 1);
        assertEquals(0, ACode.gameState);
        Phone.press(53);
        Phone.await(() -> ACode.gameState == 1);
        assertTrue(MessageBox.visible);
        assertEquals(1, MessageBox.mode);
        assertEquals("Enable sound?", MessageBox.lines[0]);
        // the Yes and No lines show below the body
        Image shot = Image.createImage(128, 160);
        // Holding the monitor of ACode.menu keeps this paint from running at the same time as code
        // synchronized on the same canvas. Rows 120 to 149 of the shot must hold the colour
        // 0xFFE040.
        synchronized(ACode.menu) {
            MessageBox.dirty = true;
            MessageBox.paint(shot.getGraphics());
        }
        int[] rows = new int[128 * 30];
        shot.getRGB(rows, 0, 128, 0, 120, 128, 30);
        assertTrue(Arrays.stream(rows).anyMatch(pixel -> (pixel & 0xFFFFFF) == 0xFFE040));
    }

    @Test
    public void test2SoundPromptNoTurnsSoundOffBehindTheBars() {
        Phone.press(56);
        assertEquals(1, MessageBox.selectedOption);
        Phone.press(-6);
        // the bars close over the prompt, and it goes only once they have met
        assertTrue(Display.scrolling && Display.vertical);
        assertTrue(MessageBox.visible);
        Phone.await(() -> !MessageBox.visible);
        // The bars then move the other way, and the sound flag is read only after they stop.
        assertTrue(Display.scrolling && !Display.vertical);
        Phone.await(() -> !Display.scrolling);
        assertFalse(Options.isSound());
        assertEquals(1, ACode.gameState);
        assertEquals(2, Display.softKeys[0]);
    }

    @Test
    public void test3ExitYesEndsTheMidlet() {
        Phone.open(8);
        assertEquals(2, MessageBox.mode);
        Phone.press(-6);
        Phone.await(() -> !ACode.thread.isAlive());
        assertFalse(Display.running);
    }
}

/*
 * Plays a game saved on the last level to its end and checks that the score reaches the high-score
 * table and that finishing clears the saved level.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Common;

public class EndTest {

    @Test
    public void lastLevelWithTheBossEndsInTheHighScoresWithoutContinue() {
        // a game saved on the last level, before the MIDlet starts
        Common phone = Phone.midlet();
        Display.level = 3;
        Config.index = 10;
        Config.progress = 5000;
        Display.highScores = new int[] { 9000, 100, 0, 0, 0, 0 };
        Config.save(false);
        phone.initMIDlet(true);
        Phone.toMenu();
        // Seven main-menu items while a saved game can continue, six once it is finished.
        assertEquals(7, Display.menuScreen.itemCount);
        Phone.open(24);
        Phone.await(() -> ACode.gameState == 2 && MessageBox.visible && MessageBox.mode == 10);
        Phone.confirm();
        Phone.confirm();
        assertEquals(3, Display.level);
        assertEquals(300, Config.find(9).hp);
        GameTest.hero().state = 10;
        for(Actor foe = Config.find(1); foe != null; foe = Config.find(1))
            GameTest.shoot(foe);
        GameTest.shoot(Config.find(9));
        // Five enemies on level 3 at 1 each, plus the boss at 5.
        assertEquals(10, Config.score);
        Phone.await(() -> MessageBox.visible && MessageBox.mode == 5);
        int total = Config.progress;
        // With no coins or lost lives, the balance is the score times 100 × (selectedSlot + 1).
        assertEquals(5000 + 10 * 100 * (Display.selectedSlot + 1), total);
        Phone.confirm();
        Phone.confirm();
        assertEquals(Drawing.getString(58), GameTest.text());
        Phone.confirm();
        Phone.confirm();
        Phone.await(() -> ACode.gameState == 1);
        // The new total takes second place, moving 100 down and dropping the last zero.
        assertArrayEquals(new int[] { 9000, total, 100, 0, 0, 0 }, Display.highScores);
        assertEquals(6, Display.menuScreen.itemCount);
        ACode.loadGame();
        assertEquals(0, Display.level);
        assertEquals(total, Display.highScores[1]);
    }
}

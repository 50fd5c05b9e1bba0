/*
 * Each test starts a new emulator, answers the sound prompt with the right soft key and skips the
 * intro into play. It then forces the round's end by writing game fields: a win with collected one
 * short of the goal and the lead placed beside the boy, a loss by setting the boy's mood to 1 so
 * the next mood drop empties it. Both go through lastLines and then check the end screen, the won
 * flag and the stored score.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class EndIT {

    @Before
    public void play() throws Exception {
        Emulator.start();
        Emulator.toMenu(Emulator.RIGHT_SOFT);
        Emulator.toPlay();
    }

    // Fire through the characters' last lines; they walk off.
    private void lastLines() throws Exception {
        // 280 is the ending stage that finishRound sets, with its two speakers in opponents.
        assertEquals(280, Emulator.getInt("game.dialogStage"));
        assertEquals(2, ((Vector) Emulator.get("game.opponents")).size());
        // One FIRE for each of the two last lines.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(103, Emulator.getInt("game.screenState"));
    }

    @Test
    public void wonRoundShowsTheCoupleCountsThePointsAndUnlocksPeter() throws Exception {
        // One positive rating is then enough to reach the goal.
        Emulator.set("game.collected", Integer.valueOf(Emulator.getInt("game.collectGoal") - 1));
        Emulator.set("game.baseScore", Integer.valueOf(7));
        Emulator.set("game.leadBabe.posX", Emulator.get("game.fourthBabe.posX"));
        // Two pixels below the boy, so the game takes him as the lead's target.
        Emulator.set("game.leadBabe.posY", Integer.valueOf(Emulator.getInt("game.fourthBabe.posY") + 2));
        Emulator.waitFor("game.targetBabe.babeName", "Joe");
        Emulator.press(Emulator.FIRE);
        // Four DOWNs from the first entry select the fifth, move 4 in Joe's list, which his
        // reactions row rates '4', so r = 2: 7+2 gives the 9 used below.
        for (int i = 0; i < 4; i++)
            Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("game.screenState", Integer.valueOf(102));
        Emulator.press(Emulator.FIRE);
        // The ending follows once the target's tick sees the goal reached with the lead idle.
        Emulator.waitFor("game.dialogStage", Integer.valueOf(280));
        lastLines();
        Emulator.waitFor("game.screenState", Integer.valueOf(12));
        assertEquals(Boolean.TRUE, Emulator.get("game.won"));
        // Leaves time for updateFace to add hearts.
        Thread.sleep(500);
        assertFalse(((Vector) Emulator.get("game.leadBabe.effectBuffer")).isEmpty());

        Emulator.press(Emulator.FIRE);
        int total = 9 * 25 + Emulator.getInt("game.sessionScore");
        assertTrue(total > 190);
        Emulator.waitFor("game.rightScore", Emulator.get("game.sessionScore"));
        // The left score is the 9 points of baseScore, 25 each.
        assertEquals(9 * 25, Emulator.getInt("game.leftScore"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("game.screenState", Integer.valueOf(9));
        // The win raises the stored lock point to 2 and shows Peter as the next character.
        assertEquals(Integer.valueOf(2), Emulator.stored("getInt", "lockpoint"));
        assertEquals("Peter", Emulator.get("game.focusBabe.babeName"));
        Emulator.press(Emulator.FIRE);
        assertEquals(0, Emulator.getInt("game.screenState"));
        // The total is stored as a string.
        assertEquals("" + total, Emulator.stored("getString", "score"));
    }

    @Test
    public void lostRoundEndsWhenHisMoodRunsOut() throws Exception {
        // Mood drops by one every 25 frames, so the target's next drop empties it and
        // finishRound(false) follows.
        Emulator.set("game.fourthBabe.mood", Integer.valueOf(1));
        Emulator.waitFor("game.dialogStage", Integer.valueOf(280));
        assertEquals(0, Emulator.getInt("game.fourthBabe.mood"));
        assertSame(Emulator.get("game.fourthBabe"), Emulator.get("game.focusBabe"));
        lastLines();
        Emulator.waitFor("game.screenState", Integer.valueOf(14));
        assertEquals(Boolean.FALSE, Emulator.get("game.won"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("game.screenState", Integer.valueOf(0));
        // A lost round stores a score of "0".
        assertEquals("0", Emulator.stored("getString", "score"));
    }
}

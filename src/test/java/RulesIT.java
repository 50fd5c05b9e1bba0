/*
 * Calls the actors' react and tickAnimation directly through Emulator.call, with paused set once
 * for the class. Before each test, the boy's mood is reset to 50, lastMove to -1, and collected
 * and baseScore to 0. Every mood and score checked is therefore measured from those numbers.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules of a round, driven tick by tick while the game's own loop is paused.
public class RulesIT {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMenu(Emulator.RIGHT_SOFT);
        Emulator.toPlay();
        Emulator.set("game.paused", Boolean.TRUE);
        // The 200 ms sleep gives the running loop time to see paused before the tests begin
        // writing fields.
        Thread.sleep(200);
    }

    @Before
    public void freshBoy() throws Exception {
        Emulator.set("game.fourthBabe.mood", Integer.valueOf(50));
        // Resetting lastMove to -1 stops a move left over from an earlier test from counting as a
        // repeat.
        Emulator.set("game.fourthBabe.lastMove", Integer.valueOf(-1));
        Emulator.set("game.collected", Integer.valueOf(0));
        Emulator.set("game.baseScore", Integer.valueOf(0));
    }

    private static void react(String actor, int move) throws Exception {
        Emulator.call("game." + actor, "react", new Object[] { Integer.valueOf(move) });
    }

    private static void tick(String actor, int frame) throws Exception {
        Emulator.call("game." + actor, "tickAnimation", new Object[] { Integer.valueOf(frame) });
    }

    private static int mood() throws Exception {
        return Emulator.getInt("game.fourthBabe.mood");
    }

    @Test
    public void aGoodMoveRaisesHisMoodCollectsAndIsRatedButBoresWhenRepeated() throws Exception {
        // Move 4 from mood 50 gives 66, a rise of 16, and adds 1 to collected and 2 to baseScore.
        // Repeating it gives 74, a rise of only 8, and adds just 1 to baseScore.
        react("fourthBabe", 4);
        assertEquals(66, mood());
        assertEquals(1, Emulator.getInt("game.collected"));
        assertEquals(2, Emulator.getInt("game.baseScore"));
        assertEquals(44, Emulator.getInt("game.fourthBabe.scoreSum"));
        assertEquals(Boolean.FALSE, Emulator.get("game.fourthBabe.scored"));
        assertEquals(3, Emulator.getInt("game.fourthBabe.faceSprite.frame"));
        assertEquals("1-joe-4-0", Emulator.get("game.messageKey"));
        assertEquals(102, Emulator.getInt("game.screenState"));
        react("fourthBabe", 4);
        assertEquals(74, mood());
        assertEquals(3, Emulator.getInt("game.baseScore"));
    }

    @Test
    public void hisMoodFallsByItselfAndStaysWithinItsBounds() throws Exception {
        // Ticks at frames 25 and 26 lower the mood only once, from 50 to 49, so it does not fall
        // on every frame.
        tick("fourthBabe", 25);
        tick("fourthBabe", 26);
        assertEquals(49, mood());
        // From 95, move 7 is capped at 100. From 3, move 3 is floored at 0, yet it still counts as
        // collected, with key suffix 1.
        Emulator.set("game.fourthBabe.mood", Integer.valueOf(95));
        react("fourthBabe", 7);
        assertEquals(100, mood());
        Emulator.set("game.fourthBabe.mood", Integer.valueOf(3));
        react("fourthBabe", 3);
        assertEquals(0, mood());
        assertEquals(1, Emulator.getInt("game.collected"));
        assertEquals("1-joe-3-1", Emulator.get("game.messageKey"));
    }

    @Test
    public void aRivalGoesAfterHimAndBacksOffWhenPutOff() throws Exception {
        Emulator.set("game.screenState", Integer.valueOf(100));
        int slot = Emulator.getInt("game.secondBabe.slot");
        // The rival is ticked at frame 100 + slot*50, for example 150 for slot 1. After that tick,
        // her target must be the boy.
        tick("secondBabe", 100 + slot * 50);
        assertSame(Emulator.get("game.fourthBabe"), Emulator.get("game.secondBabe.targetBabe"));
        // Ticks with rising frames until actionTimer reaches 1, at most 149 ticks. Her state must
        // then be 11, and one more tick lowers his mood from 50 to 46.
        for (int f = 1; f < 150 && Emulator.getInt("game.secondBabe.actionTimer") != 1; f++)
            tick("secondBabe", f);
        assertEquals(11, Emulator.getInt("game.secondBabe.actionState"));
        tick("secondBabe", 1);
        assertEquals(46, mood());

        // Move 6 on her scores 1. On the next tick she drops her target and her lockedY becomes
        // the y of the first rest position.
        react("secondBabe", 6);
        assertEquals(1, Emulator.getInt("game.baseScore"));
        tick("secondBabe", 1);
        assertNull(Emulator.get("game.secondBabe.targetBabe"));
        assertEquals(((int[][]) Emulator.classStatic("ActorState", "restPositions"))[0][1], Emulator.getInt("game.secondBabe.lockedY"));

        // Clearing lockedX and busy lets her take a target again. Move 11 then lowers his mood
        // from 46 to 41 with key anna-11-1, and the next tick sends her back to him.
        Emulator.set("game.secondBabe.lockedX", Integer.valueOf(-1));
        Emulator.set("game.secondBabe.busy", Boolean.FALSE);
        react("secondBabe", 11);
        assertEquals(41, mood());
        assertEquals("anna-11-1", Emulator.get("game.messageKey"));
        tick("secondBabe", 1);
        assertSame(Emulator.get("game.fourthBabe"), Emulator.get("game.secondBabe.targetBabe"));
    }

    @Test
    public void theOtherBoyMakesHimJealous() throws Exception {
        // The boy's mood change from the other boy's move 1 comes from that actor's reactions
        // string: (character 1 minus '2') times 4. A '5' would give 50 + 3*4 = 62.
        String table = ((String[]) Emulator.classStatic("ActorState", "reactions"))[Emulator.getInt("game.fifthBabe.slot")];
        react("fifthBabe", 1);
        assertEquals(50 + (table.charAt(1) - '2') * 4, mood());
        assertEquals(0, Emulator.getInt("game.collected"));
        // A move between the two boys adds nothing to collected. Its key starts with 0-peter-1-.
        assertTrue(((String) Emulator.get("game.messageKey")).startsWith("0-peter-1-"));
    }

    @Test
    public void girlsAreOfferedFewerMovesAndCancelDoesNothing() throws Exception {
        // Both move lists end in 12. The boy's list holds 13 entries and the girl's holds fewer.
        int[] girl = (int[]) Emulator.call("game.thirdBabe", "getMoves", new Object[0]);
        int[] boy = (int[]) Emulator.call("game.fourthBabe", "getMoves", new Object[0]);
        assertEquals(12, girl[girl.length - 1]);
        assertEquals(13, boy.length);
        assertTrue(girl.length < boy.length);
        Emulator.set("game.screenState", Integer.valueOf(101));
        // Choosing move 12 from screenState 101 returns to 100 with no pending action and leaves
        // the mood at 50.
        Emulator.call("game.fourthBabe", "chooseMove", new Object[] { Integer.valueOf(12) });
        assertEquals(100, Emulator.getInt("game.screenState"));
        assertEquals(-1, Emulator.getInt("game.leadBabe.pendingAction"));
        assertEquals(50, mood());
    }
}

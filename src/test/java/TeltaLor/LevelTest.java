/*
 * Checks level endings and scripted events. Each test enters a level through Phone, puts the
 * player by world pixels (cell times 60, plus 30 for the centre) before a spot on the map, and
 * waits for the story, end screen or level change that the game loop produces. One test instead
 * calls loadLevel directly, from the menu, for each of the six levels.
 */
package TeltaLor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Exits and the events of the six levels, through the running MIDlet
public class LevelTest
{
    @Test
    public void reachingTheExitEndsInCongratsAndNextLevelLoadsTheNext() throws Exception
    {
        TeltaLor_2 game = Phone.playLevel(1);
        // 21*60+30 = 1290 and 10*60+30 = 630 put the player in the centre of cell (21,10), facing
        // 18 (to the right), so UP walks towards column 22.
        Phone.place(game, 21 * 60 + 30, 10 * 60 + 30, 18);   // before the exit's opening
        // endTimer starts as soon as the exit is reached, and the Congrats screen follows once the
        // timer has run.
        Phone.hold(game, Phone.UP, "the exit", () -> game.endTimer > 0);
        Phone.waitFor("\"Congrats!\"", () -> game.gameState == 2 && game.endMode == 0);

        // Next Level raises level by one and places the player at the usual start column 3.
        Phone.press(game, Phone.SELECT);   // Next Level
        assertEquals(2, game.level);
        assertEquals(3, game.gameState);
        assertEquals("the new level's start", 3, game.tileX);
    }

    @Test
    public void everyLevelLoadsWithItsStartAndLevelFourOpensWithTheHeat() throws Exception
    {
        TeltaLor_2 game = Phone.startInMenu();
        for (int level = 1; level <= 6; level++)
        {
            game.level = level;
            // loadLevel reads the level number set on the line above. Every level clears the start
            // cell (3,2). Only levels 1 and 4 open with a story: story 11 on level 4, and index 0
            // on level 1.
            game.loadLevel();
            assertEquals("start tile of level " + level, 0, game.tileMap[3][2]);
            assertEquals("story of level " + level, level == 4 ? 11 : 0, game.storyIndex);
            assertEquals(level == 1 || level == 4 ? 1 : 0, game.storyActive);
        }
    }

    @Test
    public void levelFiveExitTakesTheCrystalWithStoryTwelve() throws Exception
    {
        TeltaLor_2 game = Phone.playLevel(5);
        assertEquals("the crystal", 52, game.tileMap[22][12]);
        // This is the centre of cell (21,12), facing right, so walking forward enters the
        // crystal's cell (22,12).
        Phone.place(game, 21 * 60 + 30, 12 * 60 + 30, 18);
        Phone.hold(game, Phone.UP, "the crystal", () -> game.storyActive == 1);
        assertEquals(12, game.storyIndex);
        assertEquals("the crystal taken", 0, game.tileMap[22][12]);
        Phone.waitFor("\"Congrats!\"", () -> game.gameState == 2 && game.endMode == 0);
    }

    @Test
    public void levelSixWizardMeetsThePlayerAndItsDeathEndsTheGame() throws Exception
    {
        TeltaLor_2 game = Phone.playLevel(6);
        assertEquals("the wizard in slot 7", 10, game.enemyType[7]);
        assertEquals(11, game.enemyType[8]);
        // 17*60+30 = 1050 and 4*60+30 = 270 give cell (17,4). Reaching it starts story 13 without
        // any key press.
        Phone.place(game, 17 * 60 + 30, 4 * 60 + 30, 18);   // two cells before it, off the rock's column
        Phone.waitFor("the wizard's words, story 13", () -> game.storyActive == 1 && game.storyIndex == 13);
        Phone.press(game, Phone.LEFT_SOFT);
        assertEquals(0, game.storyActive);

        Phone.between(game, () ->
        {
            // The wizard in slot 7 is set to hp 1 and put 10 px to the right of the player, who
            // still faces right, so one blow is enough.
            game.enemyHp[7] = 1;
            game.enemyX[7] = game.playerX + 10;
            game.enemyY[7] = game.playerY;
        });
        Phone.strikeUntil(game, "the wizard struck down", () -> game.enemyHp[7] == 0);
        for (int story = 15; story <= 18; story++)
        {
            // A final copy of story is made because the lambda cannot use the changing loop
            // variable. Stories 15 to 18 must each become active in turn.
            final int next = story;
            Phone.waitFor("story " + story, () -> game.storyIndex == next && game.storyActive == 1);
        }
        Phone.waitFor("the end screen", () -> game.gameState == 2);
        // The game ends on the same endMode 0 as a reached exit.
        assertEquals(0, game.endMode);
    }
}

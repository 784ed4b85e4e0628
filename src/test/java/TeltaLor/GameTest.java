/*
 * Drives the running game through Phone and checks its public state fields after each input. Each
 * test starts a game, often edits the map or the player between two frames, then presses or holds
 * keys and polls with waitFor until the game loop shows the result. The loop runs on its own
 * thread, so results that take frames are waited for rather than read at once. The asserts rely on
 * the game's own numbering of tiles, states and story steps, which the assertion messages name.
 */
package TeltaLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

// New game, play, items, hazards, death, pause and sound, through the running MIDlet
public class GameTest
{
    // Keeps a walk going for the given time, as a player pushing against what stops it
    static boolean pushed(long millis)
    {
        // The interrupt flag is restored so that a wait further up can still see it. Returning
        // true lets pushed sit last in an && inside a hold condition, so the wait sleeps only once
        // the first part already holds, and then ends.
        try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return true;
    }

    @Test
    public void newGamePlaysTheIntroWithTheOrcThenTakesKeys() throws Exception
    {
        TeltaLor_2 game = Phone.startInMenu();
        Phone.press(game, Phone.SELECT);   // New Game
        // gameState 3 is the state in which Phone.between lets the loop update the game, so play
        // has begun.
        assertEquals(3, game.gameState);
        assertEquals("the cell door is locked", 3, game.tileMap[3][4]);
        // Nothing is pressed here: the intro opens the door tile and moves on to story 9 by
        // itself.
        Phone.waitFor("the cell door opened by the story", () -> game.tileMap[3][4] == 0);
        Phone.waitFor("the oath, story 9", () -> game.storyIndex == 9);
        // Slot 0 is the intro's orc; hp 0 together with enemyDir 0 is how the test sees it struck
        // down.
        assertEquals("the orc was struck down", 0, game.enemyHp[0]);
        assertEquals(0, game.enemyDir[0]);
        Phone.waitFor("the end of the intro", () -> game.storyActive == 0);

        // The condition only needs facing to fall below 23, so any turn passes; it shows that keys
        // reach the player once the intro is over.
        Phone.hold(game, Phone.RIGHT, "a turn", () -> game.facing < 23);
    }

    @Test
    public void leftSoftKeySkipsTheIntroAndOpensTheCellDoor() throws Exception
    {
        TeltaLor_2 game = Phone.startInMenu();
        Phone.press(game, Phone.SELECT);
        // Skipping must leave the same door open that the full intro opens, and must not bring in
        // the orc.
        Phone.press(game, Phone.LEFT_SOFT);
        assertEquals(0, game.storyActive);
        assertEquals(0, game.tileMap[3][4]);
        assertEquals("the orc stays out", 0, game.enemyDir[0]);
    }

    @Test
    public void walkingMovesTheTurnedPlayerAndWallsStopIt() throws Exception
    {
        TeltaLor_2 game = Phone.playLevel(1);
        // Every level starts the player in cell (3,2), as LevelTest also checks.
        assertEquals(3, game.tileX);
        assertEquals(2, game.tileY);
        // At the start facing, UP raises tileY, so forward is down the map.
        Phone.hold(game, Phone.UP, "a step down the cell", () -> game.tileY == 3);
        Phone.hold(game, Phone.DOWN, "a step back", () -> game.tileY == 2);

        Phone.hold(game, Phone.RIGHT, "a quarter turn", () -> game.facing <= 18);
        // Cells are 60 px, so column 3 covers x 180 to 239. Once x passes 230 the player keeps
        // pushing for 300 ms more, and tileX must still be 3.
        Phone.hold(game, Phone.UP, "a walk into the cell wall", () -> game.playerX > 230 && pushed(300));
        assertEquals("the wall stops the player", 3, game.tileX);
    }

    @Test
    public void attackBreaksABarrelPotionHealsAndAKeyOpensALockedDoor() throws Exception
    {
        TeltaLor_2 game = Phone.playLevel(1);
        // The cell ahead gets tile 21, the barrel that breaks into potion 11, and the cell behind
        // it gets locked door 3. Health drops to 30 so that the heal can be seen.
        Phone.between(game, () -> { game.tileMap[3][4] = 21; game.tileMap[3][5] = 3; game.health = 30; });
        // 210/60 = 3 and 215/60 = 3, so the player stands in cell (3,3) facing 0, down the map,
        // with the barrel in cell (3,4) directly ahead.
        Phone.place(game, 210, 215, 0);
        Phone.press(game, Phone.SELECT);
        Phone.waitFor("the barrel broken, a potion inside", () -> game.tileMap[3][4] == 11);

        Phone.hold(game, Phone.UP, "the potion", () -> game.tileMap[3][4] == 0);
        // 30 plus the heal ends at 41 and no higher, the same value the game starts and restarts
        // with.
        assertEquals("healed, not past 41", 41, game.health);

        // Row 4 covers y 240 to 299. The player passes 290 and keeps pushing, yet must stay in row
        // 4 while holding no key.
        Phone.hold(game, Phone.UP, "a walk into the locked door", () -> game.playerY > 290 && pushed(300));
        assertEquals("the locked door stops the player", 4, game.tileY);

        // A key, tile 9, is put into the cell the player is standing in, so it is picked up
        // without moving.
        Phone.between(game, () -> game.tileMap[3][4] = 9);
        Phone.waitFor("the key picked up", () -> game.hasKey == 1);
        // Walking into the locked door with the key opens the door and uses up the key.
        Phone.hold(game, Phone.UP, "a walk through the door", () -> game.tileY == 5);
        assertEquals("the door is open", 0, game.tileMap[3][5]);
        assertEquals("the key is used up", 0, game.hasKey);
    }

    @Test
    public void aCollapsingFloorDropsThePlayerIntoAHoleAndRestartReloads() throws Exception
    {
        TeltaLor_2 game = Phone.playLevel(1);
        // Collapsing floor 5 goes in the player's own start cell. The waits trace its course: the
        // value climbs above 59 while it sinks, becomes hole 1, the fall starts and the game ends
        // with endMode 1.
        Phone.between(game, () -> game.tileMap[3][2] = 5);
        Phone.waitFor("the floor sinking", () -> game.tileMap[3][2] > 59);
        Phone.waitFor("the floor gone", () -> game.tileMap[3][2] == 1);
        Phone.waitFor("the fall", () -> game.fallTimer > 0);
        Phone.waitFor("\"Failed!\"", () -> game.gameState == 2 && game.endMode == 1);

        // Restart reloads the map from the level data, so the start cell is floor 0 again and
        // health is back to 41.
        Phone.press(game, Phone.SELECT);   // Restart
        assertEquals(3, game.gameState);
        assertEquals("the level reloaded", 0, game.tileMap[3][2]);
        assertEquals(41, game.health);
    }

    @Test
    public void losingAllHealthOnSpikesEndsInFailedAndMenuReturns() throws Exception
    {
        TeltaLor_2 game = Phone.playLevel(1);
        // The player is moved to (210,170), cell (3,2), facing down the map, with spikes, tile 7,
        // in cell (3,3) ahead, and health is set to 2 so one hit ends it.
        Phone.between(game, () -> { game.tileMap[3][3] = 7; game.health = 2; });
        Phone.place(game, 210, 170, 0);
        // The wait is for health below 0, not for 0.
        Phone.hold(game, Phone.UP, "the spikes", () -> game.health < 0);
        assertEquals("the death pose", 4, game.attackMode);
        Phone.waitFor("\"Failed!\"", () -> game.gameState == 2 && game.endMode == 1);

        // DOWN moves the end screen's choice from Restart to Menu.
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.SELECT);   // Menu
        assertEquals(1, game.gameState);
        // menuState -1 is the main menu, as in MenuTest.
        assertEquals(-1, game.menuState);
    }

    @Test
    public void aChasingOrcComesOnlyFromNearHurtsThePlayerAndABlowKillsIt() throws Exception
    {
        TeltaLor_2 game = Phone.playLevel(1);
        assertEquals(1, game.enemyType[1]);
        // player x, y and orc x, y on the lower corridor's floor: the orc 300 px to the left, then above
        int[][] farOff = { { 570, 750, 270, 750 }, { 270, 750, 270, 450 } };
        // The orc is 300 px from the player, first along x and then along y. In each case it must
        // not move at all within 500 ms.
        for (int[] at : farOff)
        {
            Phone.between(game, () -> { game.playerX = at[0]; game.playerY = at[1]; game.enemyX[1] = at[2]; game.enemyY[1] = at[3]; });
            pushed(500);
            assertTrue("an orc 300 px away stays", game.enemyX[1] == at[2] && game.enemyY[1] == at[3]);
        }
        // Only 50 px above the player, the orc must attack and lower health below the starting 41.
        Phone.between(game, () -> { game.enemyX[1] = game.playerX; game.enemyY[1] = game.playerY - 50; });
        Phone.waitFor("the orc's blow", () -> game.health < 41);
        Phone.strikeUntil(game, "the orc struck down", () -> game.enemyDir[1] == 0);
        assertEquals(0, game.enemyHp[1]);
    }

    @Test
    public void leftSoftKeyPausesAndThePauseMenuContinuesTogglesSoundRestartsAndLeaves() throws Exception
    {
        TeltaLor_2 game = Phone.playLevel(1);
        // gameState 4 is the pause menu, the same state Phone.between uses to hold the loop.
        Phone.press(game, Phone.LEFT_SOFT);
        assertEquals("paused", 4, game.gameState);
        Phone.press(game, Phone.SELECT);   // Continue
        assertEquals(3, game.gameState);

        Phone.press(game, Phone.LEFT_SOFT);
        // One DOWN moves from Continue to Sound. Toggling sound keeps the game paused, which the
        // next assert checks.
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.SELECT);   // Sound
        assertEquals(0, game.soundOn);
        assertEquals(4, game.gameState);
        Phone.press(game, Phone.SELECT);
        assertEquals(1, game.soundOn);

        // This marks cell (3,3) so that the restart can be seen to reload the map.
        game.tileMap[3][3] = 8;
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.SELECT);   // Restart
        assertEquals(3, game.gameState);
        assertEquals("the level reloaded", 0, game.tileMap[3][3]);
        assertEquals("the intro again", 1, game.storyActive);

        Phone.press(game, Phone.LEFT_SOFT);
        Phone.press(game, Phone.LEFT_SOFT);   // the pause menu again, from Continue
        // From Continue, three DOWN presses pass Sound and Restart and land on Menu.
        for (int i = 0; i < 3; i++) Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.SELECT);   // Menu
        assertEquals(1, game.gameState);
        assertEquals(-1, game.menuState);
    }

    @Test
    public void pickingUpAnItemPlaysItsSoundOnlyWithSoundOn() throws Exception
    {
        TeltaLor_2 game = Phone.playLevel(1);
        // Putting key 9 under the player at the start cell triggers a pickup without any walking.
        Phone.between(game, () -> game.tileMap[3][2] = 9);
        Phone.waitFor("the key picked up", () -> game.hasKey == 1);
        // Slot 4 of sounds is the one a pickup starts.
        assertEquals(Player.STARTED, game.sounds[4].getState());
        // soundTimer falling back to 0 marks the sound as released, so the next check starts from
        // a quiet state.
        Phone.waitFor("the sound released", () -> game.soundTimer == 0);

        game.soundOn = 0;
        Phone.between(game, () -> game.tileMap[3][2] = 11);
        Phone.waitFor("the potion picked up", () -> game.tileMap[3][2] == 0);
        // With soundOn at 0 the pickup must neither start the player nor set the timer.
        assertTrue("no sound", game.sounds[4].getState() != Player.STARTED && game.soundTimer == 0);
    }
}

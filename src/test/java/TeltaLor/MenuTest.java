/*
 * Walks the menu screens by key presses and checks menuState, cursor, soundOn and the saved level.
 * As the asserts show, menuState is -4 and -3 for the splash screens, -2 for the title, -1 for the
 * main menu, 0 for Options and 1 to 5 for the instruction pages. The record store lives in memory
 * for the whole run, so forgetProgress deletes the save after each test, and one test's save
 * cannot add Continue Game to the next test's menu.
 */
package TeltaLor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

// Start, main menu, options and saved progress, through the running MIDlet
public class MenuTest
{
    @After
    public void forgetProgress() throws Exception
    {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when there are no stores, and deleting a store that does
        // not exist throws, so the delete runs only when some store exists.
        if (stores != null && stores.length > 0) RecordStore.deleteRecordStore(TeltaLor_2.saveName);
    }

    @Test
    public void splashScreensPassToTheTitleAndAKeyOpensTheMainMenu() throws Exception
    {
        TeltaLor_2 game = Phone.start();
        assertEquals(-4, game.menuState);
        Phone.waitFor("the second splash screen", () -> game.menuState == -3);
        Phone.waitFor("the title", () -> game.menuState == -2);

        // Any key press on the title opens the menu, and by then the game art has been loaded.
        Phone.press(game, 48);
        assertEquals(-1, game.menuState);
        assertNotNull("game art is loaded", game.images[27]);

        // New Game, Options, Quit: no Continue Game on a first start
        assertEquals(0, game.hasContinue);
        // The cursor counts entries from 1 and stops at the last one, so four DOWN presses over
        // three entries leave it at 3 (Quit). UP then moves to 2, Options.
        for (int i = 0; i < 4; i++) Phone.press(game, Phone.DOWN);
        assertEquals(3, game.cursor);
        Phone.press(game, Phone.UP);
        Phone.press(game, Phone.SELECT);
        assertEquals("Options opened", 0, game.menuState);
    }

    @Test
    public void optionsToggleSoundPageThroughTheInstructionsAndReturn() throws Exception
    {
        TeltaLor_2 game = Phone.startInMenu();
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.SELECT);
        assertEquals(0, game.menuState);

        // UP moves from the Options cursor's start to the sound line. SELECT turns sound off and
        // the left soft key turns it back on.
        Phone.press(game, Phone.UP);
        Phone.press(game, Phone.SELECT);
        assertEquals("sound off", 0, game.soundOn);
        Phone.press(game, Phone.LEFT_SOFT);
        assertEquals("sound on", 1, game.soundOn);

        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.SELECT);
        assertEquals("first instruction page", 1, game.menuState);
        // Paging stops at both ends: six presses over five pages end on page 5 going down and on
        // page 1 going up.
        for (int i = 0; i < 6; i++) Phone.press(game, Phone.DOWN);
        assertEquals("last of the five pages", 5, game.menuState);
        for (int i = 0; i < 6; i++) Phone.press(game, Phone.UP);
        assertEquals(1, game.menuState);
        Phone.press(game, Phone.RIGHT_SOFT);
        assertEquals("back in Options", 0, game.menuState);

        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.SELECT);
        assertEquals("Menu returns", -1, game.menuState);
    }

    @Test
    public void quitSavesTheLevelAndTheNextStartOffersContinueGame() throws Exception
    {
        TeltaLor_2 game = Phone.startInMenu();
        // The level is set directly; choosing Quit writes it to the save.
        game.level = 4;
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.DOWN);
        Phone.press(game, Phone.SELECT);   // Quit

        TeltaLor_2 next = Phone.start();
        assertEquals("level read back from " + TeltaLor_2.saveName, 4, next.level);
        assertEquals(1, next.hasContinue);
        // A second start reads the save, so level 4 and Continue Game come from the record store.
        // The five presses pass the splash screens and the title, as startInMenu does.
        for (int i = 0; i < 5; i++) Phone.press(next, 53);
        for (int i = 0; i < 5; i++) Phone.press(next, Phone.DOWN);
        assertEquals("Continue Game, New Game, Options, Quit", 4, next.cursor);
    }
}

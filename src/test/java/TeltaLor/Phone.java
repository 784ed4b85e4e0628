/*
 * All tests reach the game through these static helpers, which share one emulator started once per
 * JVM. Keys go straight to the canvas handlers from the test thread, so results are polled every 5
 * ms by waitFor, for at most 60 s. Writes to fields that the loop also writes go through between,
 * which parks the loop in the pause state; place, hold and strikeUntil build on between and
 * waitFor.
 */
package TeltaLor;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// ─── Phone ──────────────────────────────────────────────────────────────────
// Test helper: runs TeltaLor_2 in MicroEmulator's headless phone and drives it
// by key codes while the MIDlet's own GameLoop thread runs.
// ───────────────────────────────────────────────────────────────────────────────
final class Phone
{
    // Key codes of MicroEmulator's default device, and the two soft keys that the MIDlet reads
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    static final int LEFT_SOFT = 21, RIGHT_SOFT = 22;

    /**
     * This is read and set only inside the synchronized start, so only the first call boots the
     * emulator.
     */
    private static boolean emulatorStarted;

    private Phone() { }

    // A freshly started MIDlet: the first one is created by the emulator, each later one
    // as the phone creates it on its next start (the record store stays in memory)
    static synchronized TeltaLor_2 start()
    {
        if (!emulatorStarted)
        {
            emulatorStarted = true;
            // The record store lives in memory, and the MIDlet is loaded by the system class
            // loader, so the cast below and the tests see the same TeltaLor_2 class.
            Headless.main(new String[]{ "--rms", "memory", "--appclassloader", "system", "TeltaLor.TeltaLor_2" });
            return (TeltaLor_2) MIDletBridge.getCurrentMIDlet();
        }
        // Later starts construct a new MIDlet directly in the already running emulator.
        return new TeltaLor_2();
    }

    // Started, past the splash screens and the title, in the main menu
    static TeltaLor_2 startInMenu() throws InterruptedException
    {
        TeltaLor_2 game = start();
        // The loop presses key 53 until the main menu is reached. The menu art may still be
        // loading, so the wait also needs images[30].
        while (game.menuState < -1)
        {
            press(game, 53);
        }
        waitFor("the main menu", () -> game.menuState == -1 && game.images[30] != null);
        return game;
    }

    // A level under play, entered from the main menu: level 1 by New Game with its intro
    // skipped, a later one by Continue Game, as when that level was saved
    static TeltaLor_2 playLevel(int level) throws InterruptedException
    {
        TeltaLor_2 game = startInMenu();
        // For a later level, setting level and hasContinue makes Continue Game the first entry, so
        // the same SELECT continues at that level. For level 1, SELECT picks New Game.
        if (level > 1)
        {
            game.level = level;
            game.hasContinue = 1;
        }
        press(game, SELECT);
        waitFor("level " + level, () -> game.gameState == 3 && game.level == level);
        // This skips the intro, which only level 1 plays on New Game.
        if (level == 1) press(game, LEFT_SOFT);
        return game;
    }

    // Changes the game between two of its frames: the game loop updates the game
    // only while gameState is 3, and the frame under way ends within the sleep
    static void between(TeltaLor_2 game, Runnable change) throws InterruptedException
    {
        // The loop does not update in state 4, and 300 ms lets a frame already under way finish.
        // Afterwards gameState is always set to 3, whatever it was before.
        game.gameState = 4;
        Thread.sleep(300);
        change.run();
        game.gameState = 3;
    }

    // Puts the player at world position x, y, turned to facing (0: down the map, 18: to the right)
    static void place(TeltaLor_2 game, int x, int y, int facing) throws InterruptedException
    {
        between(game, () -> { game.playerX = x; game.playerY = y; game.facing = facing; });
    }

    // Holds a key down until the condition holds
    static void hold(TeltaLor_2 game, int keyCode, String what, BooleanSupplier condition) throws InterruptedException
    {
        // The release sits in finally, so a failed wait cannot leave the key held down for later
        // steps.
        game.canvas.keyPressed(keyCode);
        try { waitFor(what, condition); }
        finally { game.canvas.keyReleased(keyCode); }
    }

    // Strikes with the sword again each time the last blow is over, until the condition holds
    static void strikeUntil(TeltaLor_2 game, String what, BooleanSupplier condition) throws InterruptedException
    {
        waitFor(what, () ->
        {
            // The check runs inside the poll, so a new blow starts within about 5 ms of attackMode
            // returning to 0.
            if (game.attackMode == 0) press(game, SELECT);
            return condition.getAsBoolean();
        });
    }

    static void press(TeltaLor_2 game, int keyCode)
    {
        game.canvas.keyPressed(keyCode);
        // Releasing at once means the game sees one single press, not a held key.
        game.canvas.keyReleased(keyCode);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // After 60 s, fail throws an AssertionError that ends the test.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }
}

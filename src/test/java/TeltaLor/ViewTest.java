/*
 * Paints the game's screens into an off-screen image of 176 by 203 pixels and checks that most of
 * a band of rows is not black, at every facing from 0 to 24. The game view test fills the map with
 * a repeating pattern of tile codes, varies every timer and mode with the facing, and puts each
 * enemy type near the player, so one loop reaches many drawing branches.
 */
package TeltaLor;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The first-person view: the title room and the game view painted at every facing
public class ViewTest
{
    // Every tile code that the paint code draws, with stages of a collapsing floor
    static final byte[] TILES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 21, 40, 51, 52, 60, 75, 89 };
    // Every enemy type that the paint code draws
    static final byte[] ENEMIES = { 1, 2, 3, 4, 6, 10, 11 };

    // Share of the pixels in rows top..bottom that are not black
    static double drawnShare(Image screen, int top, int bottom)
    {
        // The getRGB call reads the full 176 px width of rows top to bottom-1 into rgb, with scan
        // length 176. Masking out alpha counts any non-black pixel, e.g. rows 20 to 109 give
        // 176*90 = 15840 values.
        int[] rgb = new int[176 * (bottom - top)];
        screen.getRGB(rgb, 0, 176, 0, top, 176, bottom - top);
        int drawn = 0;
        for (int i = 0; i < rgb.length; i++) if ((rgb[i] & 0xFFFFFF) != 0) drawn++;
        return (double) drawn / rgb.length;
    }

    @Test
    public void titleRoomIsDrawnAtEveryFacing() throws Exception
    {
        TeltaLor_2 game = Phone.start();
        while (game.menuState < -2) Phone.press(game, 48);
        Image screen = Image.createImage(176, 203);
        for (int f = 0; f < 25; f++)
        {
            game.facing = f;
            game.canvas.paint(screen.getGraphics());
            // At least 90% of rows 75 to 169 must be non-black at every facing.
            assertTrue("room drawn under the title at facing " + f, drawnShare(screen, 75, 170) > 0.9);
        }
    }

    @Test
    public void gameViewDrawsEveryTileEnemyAndPlayerPoseAtEveryFacing() throws Exception
    {
        TeltaLor_2 game = Phone.startInMenu();
        Image screen = Image.createImage(176, 203);
        game.tileX = 12;
        game.tileY = 8;
        game.viewScale = 15;
        game.health = 20;
        game.hasKey = 1;
        for (int x = 0; x < 27; x++)
        {
            // The pattern cycles through all 21 codes. For example, x 1 and y 2 give (5+6) % 21 =
            // 11, which is TILES[11], potion code 11.
            for (int y = 0; y < 16; y++) game.tileMap[x][y] = TILES[(x * 5 + y * 3) % TILES.length];
        }
        // This runs only levels 2 and 6.
        for (int level = 2; level <= 6; level += 4)
        {
            game.level = level;
            for (int f = 0; f < 25; f++)
            {
                game.facing = f;
                game.animFrame = f % 5;
                game.screenOffX = f - 12;
                game.screenOffY = 12 - f;
                // On odd facings the player's cell holds 70, between the collapsing-floor stages
                // 60 and 75.
                game.tileMap[game.tileX][game.tileY] = (byte) (f % 2 == 0 ? 0 : 70);
                game.attackMode = (byte) (f % 5);
                game.actionTimer = (byte) (2 + f % 2);
                game.fallTimer = (byte) (f % 7 == 6 ? 9 : 0);
                game.invulnTimer = (byte) (f % 3);
                // Only facings 10 and 21 paint the end state, with endMode 0 and endTimer 4.
                game.endMode = (byte) (f % 11 == 10 ? 0 : 1);
                game.endTimer = (byte) (f % 11 == 10 ? 4 : 0);
                game.storyActive = (byte) (f % 4 == 3 ? 1 : 0);
                // Story 15 is shown at facings 3, 11 and 19, and story 12 at the others.
                game.storyIndex = (byte) (f % 8 == 3 ? 15 : 12);
                game.storyTimer = (byte) (f % 10);
                // each enemy type in a cell near the player, two to a cell
                for (int e = 0; e < ENEMIES.length; e++)
                {
                    // e from 0 to 6 covers dx -1..1 and dy -1..1 row by row, e.g. e 4 is the
                    // player's own cell and e 6 is (-1,+1).
                    int dx = e % 3 - 1, dy = e / 3 - 1;
                    game.enemyType[e] = ENEMIES[e];
                    game.stunTimer[e] = (byte) (f % 2);
                    // These come to 10 px past and 10 px short of the cell offset, e.g. e 0 gives
                    // -50 and -70.
                    game.enemyLastDx[e] = dx * 60 + 10;
                    game.enemyLastDy[e] = dy * 60 - 10;
                    // Each slot is stored as e+1 in the low four bits, with the cell's previous
                    // value shifted up by four. For example, a cell holding 1 that then gets slot
                    // 3 becomes 16 + 4 = 20.
                    game.occupancy[game.tileX + dx][game.tileY + dy] =
                        (game.occupancy[game.tileX + dx][game.tileY + dy] << 4) + e + 1;
                }
                game.canvas.paintGame(screen.getGraphics());
                // At least 90% of rows 20 to 109 must be drawn.
                assertTrue("view drawn at facing " + f, drawnShare(screen, 20, 110) > 0.9);
            }
        }
    }
}

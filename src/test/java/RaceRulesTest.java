/*
 * Before each test, a fresh level 1 is built and stepped until GameScene.state is 0. Tests then
 * call Hero.update on one runner at a time and check its state codes, offsets, pickups and the
 * shared score. moveTo and groundColumn place runners by tile column, 16 pixels each.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The race's rules, stepped one update at a time on level 1 while the game waits in its menu.
public class RaceRulesTest
{

    private Hero player;
    private Hero rival;

    @BeforeClass
    public static void startGame() throws Exception
    {
        Emulator.start(true);
    }

    @Before
    public void startRace() throws Exception
    {
        // Drops the previous test's scene before level 1 is built again.
        GameScene.dispose();
        while(GameScene.startLevel((byte)1, 0, true) != 101)
            ;
        // Steps both runners every 50 ms until the scene's state is 0, which every test takes as
        // its starting point.
        while(GameScene.state != 0)
        {
            GameScene.updatePlayers();
            Thread.sleep(50);
        }
        player = GameScene.currentPlayer;
        rival = GameScene.opponentPlayer;
    }

    // Puts a runner with its front point on column `column`, past every tile before it.
    private static void moveTo(Hero hero, int column)
    {
        // Shifting by 4 gives pixels, so column 12 is x 192; subtracting screenX and the first
        // half-width makes x + screenX + halfWidths[0] equal that pixel.
        hero.x = (column << 4) - hero.screenX - hero.halfWidths[0];
    }

    // The first column from `from` whose ground in the runner's lane carries `flag`.
    private static int groundColumn(Hero hero, int from, int flag)
    {
        // mapPixelWidth >> 4 is the number of columns, and the flag is tested as a bit of the tile
        // value in the runner's ground row.
        for(int column = from; column < GameScene.mapPixelWidth >> 4; column++)
            if((GameScene.tileAt(column << 4, hero.groundY) & flag) != 0)
                return column;
        throw new AssertionError("no ground with flag " + flag);
    }

    @Test
    public void laneChangeRampsOverThreeUpdates()
    {
        assertEquals(58, player.groundOffset);
        // Bit 4 asks for the lane change: the offset falls by 13, 13, then 4 and stops at 28.
        GameScene.inputFlags |= 4;
        int offsets[] = new int[3];
        for(int i = 0; i < 3; i++)
        {
            GameScene.updatePlayers();
            offsets[i] = player.groundOffset;
        }
        assertArrayEquals(new int[] {45, 32, 28}, offsets);
        assertEquals(0, player.pose);
    }

    @Test
    public void groundTilesSlowSinkAndHit() throws Exception
    {
        // Each flag pairs with the state at the same index: 32 gives 0 with targetMode 1, 16 gives
        // 10 and 64 gives 2.
        int flags[] = {32, 16, 64};
        int states[] = {0, 10, 2};
        for(int i = 0; i < flags.length; i++)
        {
            // A new race for each flag, searching from column 12.
            startRace();
            moveTo(player, groundColumn(player, 12, flags[i]));
            player.update();
            assertEquals("flag " + flags[i], states[i], player.state);
            if(flags[i] == 32)
                assertEquals(1, player.targetMode);
        }
    }

    @Test
    public void fiveCoinsStartAHold()
    {
        // busy stays false through the first four coins and turns true with the fifth, together
        // with targetMode 4.
        for(int i = 0; i < 5; i++)
        {
            assertFalse(player.busy);
            Emulator.placeAhead(player, i, GameScene.coinIndex);
            player.update();
            assertEquals(i + 1, player.pickupCount);
        }
        assertTrue(player.busy);
        assertEquals(4, player.targetMode);
    }

    @Test
    public void projectileFlipsTheRunnerAheadInItsLane()
    {
        // Copying pose and groundOffset puts the rival in the player's lane, 80 pixels past the
        // player's x plus screenX.
        rival.pose = player.pose;
        rival.groundOffset = player.groundOffset;
        rival.x = player.x + player.screenX + 80;
        player.grabTarget = GameScene.bumpIndex;
        player.useItem();
        int score = GameScene.score;
        // Only the thrower steps, so the rival cannot dodge.
        for(int i = 0; i < 6 && rival.state != 6; i++)
            player.update();
        assertEquals(6, rival.state);
        assertEquals(score + 200, GameScene.score);
        assertEquals(-1, player.pickTarget);
    }

    @Test
    public void droppedTrapTripsTheRunnerBehind()
    {
        // Moving the player 160 pixels ahead leaves room for the rival behind the trap.
        player.x += 160;
        player.grabTarget = GameScene.flagIndex;
        player.useItem();
        // The dropped trap is the last item in the scene's list.
        int trap = GameScene.itemCount - 1;
        assertTrue(GameScene.itemFlipped[trap]);
        assertEquals(-1, player.grabTarget);
        rival.pose = player.pose;
        rival.groundOffset = player.groundOffset;
        // The rival's first frame ends where the trap's column begins.
        rival.x = (GameScene.itemColumn[trap] << 4) - rival.frameWidths[0];
        int score = GameScene.score;
        for(int i = 0; i < 6 && rival.state != 12; i++)
            rival.update();
        assertEquals(12, rival.state);
        assertEquals(score + 200, GameScene.score);
    }

    @Test
    public void pickUpHintShowsOnlyWithHintsOn()
    {
        boolean shown[] = new boolean[2];
        for(int i = 0; i < 2; i++)
        {
            GameCanvas.hintsOn = i == 0;
            // Both fields are cleared so each round starts with no target and no hint; only
            // grabHintEnd may differ between rounds.
            player.grabTarget = -1;
            player.grabHintEnd = 0;
            Emulator.placeAhead(player, 0, GameScene.bumpIndex);
            player.update();
            assertEquals(GameScene.bumpIndex, player.grabTarget);
            shown[i] = player.grabHintEnd != 0;
        }
        // The class shares one start-up, so hints are turned back on for later tests.
        GameCanvas.hintsOn = true;
        assertArrayEquals(new boolean[] {true, false}, shown);
    }

    @Test
    public void randomBelowStaysInRangeAndRefusesEmptyRanges()
    {
        for(int i = 0; i < 1000; i++)
        {
            int power = GameScene.randomBelow(4);
            int other = GameScene.randomBelow(100);
            assertTrue(power >= 0 && power < 4 && other >= 0 && other < 100);
        }
        try
        {
            // An empty range must throw rather than return a number.
            GameScene.randomBelow(0);
            fail();
        }
        catch(IllegalArgumentException expected) { }
    }
}

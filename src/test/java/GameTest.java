import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

// Races started from the main menu and played with keys on the headless runtime.
public class GameTest
{

    @Before
    public void freshStart() throws Exception
    {
        Emulator.start(true);
    }

    // Moves a runner close to the finish so that it wins the race in a few frames, and waits for
    // the race to end in `endState`.
    private static void finishFirst(Hero hero, int endState) throws InterruptedException
    {
        hero.x = GameScene.mapPixelWidth - 500;
        Emulator.waitFor(() -> GameScene.state == endState, 20000);
    }

    // The player's runner keeps its place for a while; returns that place.
    private static int standsStill() throws InterruptedException
    {
        int x = GameScene.currentPlayer.x;
        Thread.sleep(500);
        assertEquals(x, GameScene.currentPlayer.x);
        return x;
    }

    // Resume, the pause screen's first row, lets the runner go on from x.
    private static void resumeWithFire(int x) throws InterruptedException
    {
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(Emulator.RACE);
        Thread.sleep(300);
        assertTrue(GameScene.currentPlayer.x > x);
    }

    @Test
    public void raceEndsWithOneRunnerWinning() throws Exception
    {
        Emulator.raceFrom(Emulator.NEW_GAME, true);
        assertEquals(1, GameScene.level);
        assertSame(GameScene.hero1, GameScene.currentPlayer);
        int start = GameScene.currentPlayer.x;
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        Emulator.waitFor(() -> GameScene.state == 3 || GameScene.state == 7, 60000);
        assertTrue(GameScene.currentPlayer.x > start);
    }

    // The sound players that Resources holds now.
    private static Player[] players() throws Exception
    {
        Field field = Resources.class.getDeclaredField("players");
        field.setAccessible(true);
        return (Player[])field.get(null);
    }

    // With sound on, the runner picks up a coin and jumps, twice: the players loaded at the start
    // still serve, and the jump sound starts again.
    @Test
    public void soundsPlayAgainWithTheSamePlayers() throws Exception
    {
        Player players[] = players();
        assertTrue(GameCanvas.soundOn);
        Emulator.raceFrom(Emulator.NEW_GAME, true);
        Hero player = GameScene.currentPlayer;
        for(int i = 1; i <= 2; i++)
        {
            // A new sound starts only while none plays.
            Emulator.waitFor(() -> Arrays.stream(players).noneMatch(p -> p.getState() == Player.STARTED), 10000);
            Emulator.placeAhead(player, 0, GameScene.coinIndex);
            int pickups = i;
            Emulator.waitFor(() -> player.pickupCount == pickups, 5000);
            Emulator.waitFor(() -> players[5].getState() != Player.STARTED && player.state == 0, 5000);
            // The level's own obstacles may stop the runner before it takes the key, so FIRE is
            // pressed again while it stands on the ground.
            Emulator.waitFor(() -> {
                if(player.state == 0)
                    Emulator.send(Emulator.FIRE);
                return players[2].getState() == Player.STARTED;
            }, 10000);
        }
        assertSame(players, players());
    }

    // A jump sound whose player does not start makes playSound load all sounds again; the players
    // it replaces are closed.
    @Test
    public void soundsReloadedAfterAFailedStartCloseTheOldPlayers() throws Exception
    {
        Player players[] = players();
        players[2] = (Player)Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> method.getName().equals("getState") ? Player.PREFETCHED : null);
        Resources.playSound(2);
        Player reloaded[] = players();
        assertNotSame(players, reloaded);
        assertEquals(Player.STARTED, reloaded[2].getState());
        for(int i = 0; i < players.length; i++)
            if(i != 2)
                assertEquals(Player.CLOSED, players[i].getState());
    }

    @Test
    public void wonLevelGoesOnToTheNextWithItsScore() throws Exception
    {
        Emulator.raceFrom(Emulator.NEW_GAME, false);
        assertSame(GameScene.hero2, GameScene.currentPlayer);
        GameScene.score = 1234;
        finishFirst(GameScene.currentPlayer, 3);
        int score = GameScene.score;
        assertTrue(score >= 1234);
        assertEquals(2, GameCanvas.startLevel);
        assertEquals(score, GameCanvas.startScore);
        assertEquals(1, GameCanvas.maxLevel);

        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameCanvas.screenState == Emulator.RACE && GameScene.level == 2, 10000);
        assertEquals(score, GameScene.score);
        assertSame(GameScene.hero2, GameScene.currentPlayer);
    }

    @Test
    public void continueResumesTheSavedRunAfterRestart() throws Exception
    {
        Emulator.raceFrom(Emulator.NEW_GAME, true);
        GameScene.score = 800;
        finishFirst(GameScene.currentPlayer, 3);
        int score = GameScene.score;

        Emulator.restart();
        Emulator.raceFrom(1, true);
        assertEquals(2, GameScene.level);
        assertEquals(score, GameScene.score);
    }

    @Test
    public void lostRaceEndsTheRunAndAsksForTheName() throws Exception
    {
        Emulator.raceFrom(Emulator.NEW_GAME, true);
        GameScene.score = 600;
        finishFirst(GameScene.opponentPlayer, 7);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(Emulator.NAME);
        assertEquals(0, GameCanvas.startLevel);
        assertEquals(0, GameCanvas.startScore);
    }

    @Test
    public void softKeyPausesAndResumesTheRace() throws Exception
    {
        Emulator.raceFrom(Emulator.NEW_GAME, true);
        Emulator.press(Emulator.SOFT2);
        Emulator.waitForScreen(Emulator.PAUSE);
        resumeWithFire(standsStill());
    }

    @Test
    public void pauseMenuLeavesTheRaceForTheMainMenu() throws Exception
    {
        Emulator.raceFrom(Emulator.NEW_GAME, true);
        Emulator.press(Emulator.SOFT2, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitForScreen(Emulator.MENU);
        assertNull(GameScene.currentPlayer);
    }

    @Test
    public void countdownHoldsWhilePaused() throws Exception
    {
        Emulator.choose(Emulator.NEW_GAME);
        Emulator.choose(0);
        Emulator.waitForScreen(Emulator.RACE);
        Emulator.press(Emulator.SOFT2);
        byte count = GameScene.countdown;
        Thread.sleep(1500);
        assertEquals(count, GameScene.countdown);
        assertEquals(1, GameScene.state);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameScene.state == 0, 5000);
    }

    @Test
    public void pausingTheMidletPausesTheRace() throws Exception
    {
        Emulator.raceFrom(Emulator.NEW_GAME, true);
        Emulator.pauseApp();
        Thread.sleep(200);
        int x = standsStill();
        Emulator.startApp();
        Emulator.waitForScreen(Emulator.PAUSE);
        resumeWithFire(x);
    }

    @Test
    public void practiceLeavesTheSavedRunAndTableAlone() throws Exception
    {
        GameCanvas.maxLevel = 2;
        GameCanvas.startLevel = 4;
        GameCanvas.startScore = 2500;
        Resources.saveState();
        Emulator.restart();
        int scores[] = GameCanvas.highScores.clone();
        // New game, Continue, Options, High scores, Help, Practice
        Emulator.choose(5);
        Emulator.waitForScreen(Emulator.PRACTICE);
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        Emulator.choose(0);
        Emulator.waitFor(() -> GameCanvas.screenState == Emulator.RACE && GameScene.state == 0, 10000);
        assertEquals(2, GameScene.level);
        assertTrue(GameCanvas.inputLocked);
        GameScene.score = 5000;
        finishFirst(GameScene.currentPlayer, 3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForScreen(Emulator.SCORES);
        assertFalse(GameCanvas.inputLocked);

        Emulator.restart();
        assertEquals(4, GameCanvas.startLevel);
        assertEquals(2500, GameCanvas.startScore);
        assertArrayEquals(scores, GameCanvas.highScores);
    }
}

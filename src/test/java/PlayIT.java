import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Job 6: holding fire pulls the player, toward every person in reach; a hand in its way costs a life; the hook
 * carries it and lets go on fire; the teleporter moves it.
 */
public class PlayIT {

    /**
     * A tile is 24 pixels in 8.8 fixed point, 6144, the same unit as playerX and enemyY.
     */
    private static final int TILE = 24 << 8;

    @Test
    public void handHurtsHookCarriesAndTeleporterMovesThePlayer() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(false);
        game.secret();
        game.select(5);
        // world 5, level 8: the people pull the player through the reach of two hands, the level's one danger
        game.playLevel(7, 0);
        game.hold(GameDriver.FIRE);
        // A hand costs one life, 3 to 2, and play goes on.
        game.waitFor("a hand's touch", () -> game.num("lives") == 2);
        game.waitFor("the light", () -> game.num("endState") == 1);
        game.release(GameDriver.FIRE);
        assertEquals(2, game.num("lives"));

        // the next one, world 5, level 9: people below pull the player up to the hook
        game.waitForScreen(-2, 10);
        game.press(GameDriver.FIRE);
        game.waitFor("next level", () -> game.state() == -5);
        game.startPlay();
        int hook = game.object(80);
        game.hold(GameDriver.FIRE);
        // The hook's enemyState is 1 while it carries the player and 2 once it has let go.
        game.waitFor("the hook takes the player", () -> game.ints("enemyState")[hook] == 1);
        // Pulls up to the hook spend energy in the normal mode too.
        assertTrue(game.num("energyUsed") > 0);
        int x = game.num("playerX");
        // More than two tiles, 12288 units, shows the rail moving the player.
        game.waitFor("carried along the rail", () -> game.num("playerX") > x + 2 * TILE);
        // held half a tile under the hook, give or take the frame's gravity
        assertEquals(game.ints("enemyY")[hook] + TILE / 2, game.num("playerY"), TILE / 8);
        game.release(GameDriver.FIRE);
        int y = game.num("playerY");
        // A fresh press of fire lets go of the hook.
        game.press(GameDriver.FIRE);
        assertEquals(2, game.ints("enemyState")[hook]);
        game.waitFor("a fall", () -> game.num("playerY") > y + TILE);

        // level 6 of the same world: rolled into the teleporter, the player comes out at its target
        game.press(GameDriver.SOFT_RIGHT);
        game.waitForScreen(-2, 4);
        game.select(89);
        game.select(111);
        game.waitForScreen(-2, 0);
        game.select(5);
        game.playLevel(5, 0);
        int teleporter = game.object(82);
        // its target is the centre of tile 83, two tiles right of it behind a wall
        assertEquals(6 * TILE + TILE / 2, game.ints("enemyMinX")[teleporter]);
        game.hold(GameDriver.FIRE);
        // the wall in column 5 leaves no other way into the right half
        game.waitFor("teleported", () -> game.num("playerX") >= 6 * TILE);
        game.waitFor("the light", () -> game.num("endState") == 1);
        game.release(GameDriver.FIRE);
    }

    @Test
    public void moreThanEightPeopleInReachAllPullThePlayer() throws Exception {
        // world 1, level 1 with people in the bottom wall too: nine of them in reach at the start
        byte[] levels = Files.readAllBytes(Paths.get("target/classes/level1.dat"));
        for (int col = 1; col < 9; col++) {
            // Row 4, columns 1 to 8, at ten bytes a row after two leading bytes. -128 puts a
            // person there.
            levels[2 + 4 * 10 + col] = -128;
        }
        GameDriver game = new GameDriver(GameDriver.jarWith("level1.dat", levels)).toMainMenu(false);
        game.newGame();
        game.hold(GameDriver.FIRE);
        // More than eight targets shows that every person in reach pulls, not only eight of them.
        game.waitFor("more than eight targets", () -> game.num("targetCount") > 8);
        game.waitFor("the light", () -> game.num("endState") == 1);
        game.release(GameDriver.FIRE);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6's modes: the time mode counts down to a loss, the energy mode spends energy on every pull. */
public class ModesIT {

    @Test
    public void timeRunsOutAndEnergyIsSpent() throws Exception {
        GameDriver game = new GameDriver().toMainMenu(false);
        game.secret();
        game.select(5);
        int[] times = (int[]) GameDriver.get(game.gameClass("BaseCanvas"), "levelTimes");
        int[] energies = (int[]) GameDriver.get(game.gameClass("BaseCanvas"), "levelEnergies");
        // world 5, level 2 in the time mode, left alone
        game.playLevel(1, 1);
        int time = game.num("timeLeft");
        // The time mode gives 125% of the level's time. Level 2 of world 5 is entry 4 * 10 + 1 =
        // 41.
        assertEquals(times[41] * 125 / 100, time);
        game.waitFor("a second", () -> game.num("timeLeft") < time);
        game.waitFor("warning", () -> game.num("messageId") == 65);
        game.waitFor("time out", () -> game.num("endState") == -1);
        // Running out of time loses the level without costing a life.
        assertEquals(3, game.num("lives"));
        game.waitForScreen(-2, 11);

        // world 5, level 9 in the energy mode: pulls spend energy until none is left and the hook stops the player
        game.select(89);
        game.select(5);
        game.playLevel(8, 2);
        int energy = game.num("energyLimit");
        // The energy mode gives 250% of the level's energy. Level 9 of world 5 is entry 4 * 10 + 8
        // = 48.
        assertEquals(energies[48] * 250 / 100, energy);
        game.hold(GameDriver.FIRE);
        game.waitFor("energy spent", () -> game.num("energyUsed") > energy);
        game.waitFrames(2);
        // Once the energy is spent, firing stops even while fire is still held.
        assertEquals(0, game.num("firing"));
        game.waitFor("out of energy", () -> game.num("endState") == -1);
        game.release(GameDriver.FIRE);
        assertTrue(game.num("lives") > 0);
    }
}

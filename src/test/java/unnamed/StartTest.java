/*
 * Drives the game to the main menu, then checks that saved hardware is 0, music is off and
 * drawable 7 is set.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void firstStartAsksHardwareAndSoundThenShowsTheMainMenu() {
        GameDriver.toMainMenu();
        assertEquals(0, GameScreen.savedHardware);
        assertFalse(GameScreen.musicEnabled);
        assertNotNull(GameScreen.drawables[7]);
    }
}

package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.GameDriver.*;

import javax.microedition.media.Player;
import org.junit.jupiter.api.Test;

/**
 * The music under the host. Sound is turned on at the first start, so this class has its own JVM.
 * With no sound device, MicroEmulator's MIDI player prints "Can not open line" and plays nothing,
 * but it is made and started as with one.
 */
class MusicTest {

    @Test
    void menuMusicPlaysWithSoundOnAndStopsWhenTurnedOffInTheOptions() {
        // True turns sound on at the first start, which is why this class needs its own JVM.
        toMainMenu(true);
        assertTrue(GameScreen.musicEnabled);
        SoundPlayer sound = SoundPlayer.getInstance();
        // The menu music is loaded asynchronously, so the test polls for its id rather than
        // checking it at once.
        waitFor("menu music", () -> sound.currentId == 23);
        Player player = (Player) sound.loadedData;
        assertEquals(Player.STARTED, player.getState());

        frames(10); // the menu slides in before it takes keys
        FrontEndTest.open(FrontEndTest.OPTIONS, 7);
        press(FIRE); // 677 Sound
        frames(4);
        assertFalse(GameScreen.musicEnabled);
        // Turning sound off closes the player rather than only stopping it, and clears the current
        // id to -1.
        assertEquals(Player.CLOSED, player.getState(), "the menu music is stopped");
        assertEquals(-1, sound.currentId);
    }
}

/*
 * Plays SoundPlayer sounds through MMAPI Players. decode picks a content type from the first data
 * byte and builds a Player from the bytes. loadSound realizes and prefetches that Player, and
 * onPlay rewinds it, applies the loop count and volume, then starts it. onStop releases the Player
 * and clears loadedData; isBusy and setScale act only while currentId is not -1. onTick vibrates
 * the display instead of playing audio.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioChannel extends SoundPlayer {
    // WAV data is played as "audio/x-wav" when the device lists that type, else as "audio/wav".
    private boolean wavSupported;

    AudioChannel() {
        // A null protocol asks for the content types of every protocol; the scan stops at the
        // first match.
        String audioTypes[] = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < audioTypes.length; ++i) {
            if (audioTypes[i].equals("audio/x-wav")) {
                wavSupported = true;
                return;
            }
        }
    }

    public final void setScale(int scale) {
        super.setScale(scale);
        // The new scale always reaches the base class, but it is applied to a Player only when a
        // sound is current.
        if (currentId == -1) {
            return;
        }
        Player player = (Player) getLoadedData();
        if (player == null) {
            return;
        }
        ((VolumeControl) player.getControl("VolumeControl")).setLevel(getScale());
    }

    protected final Object decode(byte[] data) {
        String contentType = null;
        // Any leading byte other than these three leaves contentType null.
        switch (data[0]) {
            case 0x4D:
                contentType = "audio/midi";
                break;
            case 0x23:
                contentType = "audio/amr";
                break;
            case 0x52:
                contentType = wavSupported ? "audio/x-wav" : "audio/wav";
                break;
        }
        if (contentType == null) {
            return null;
        }
        Player player = null;
        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(data);
            player = Manager.createPlayer(bs, contentType);
            bs.close();
        } catch (Exception ex) {}
        return player;
    }

    public final void loadSound(int id) { // You can load a player
        super.loadSound(id);
        try {
            Player player = (Player) getLoadedData();
            // realize and then prefetch so that start has less to do; a failed prefetch leaves the
            // Player realized.
            player.realize();
            try {
                player.prefetch();
            } catch (Exception ex) {}
        } catch (Exception ex) {}
    }

    protected final void onPlay(int soundId) { // Play it
        Player player = (Player) getLoadedData();
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(loopCount);
            // Rewinds the Player so that a replay starts from the beginning.
            player.setMediaTime(0);
        } catch (Exception ex) {}
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(getScale());
        } catch (Exception ex) {}
        try {
            player.start();
            // currentId changes only if start succeeds.
            currentId = soundId;
        } catch (Exception ex) {}
    }

    protected final void onStop(int id) { // Stop current playing or loaded sound
        if (currentId == -1) {
            return;
        }
        Player player = (Player) getLoadedData();
        if (player == null) {
            return;
        }
        try {
            // The state checks let stop and deallocate run only in the states the code tests for,
            // before close.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }
            player.close();
            loadedData = null;
        } catch (Exception ex) {
            // On failure, loadedData and currentId are left as they were, so the sound still
            // counts as current.
            return;
        }
        currentId = -1;
    }

    public final void onTick(int durationMillis) {
        Display.getDisplay(Font.midlet).vibrate(durationMillis);
    }

    protected final boolean isBusy() {
        if (currentId == -1) {
            return false;
        }
        // A sound is busy only while its Player is STARTED; a finished or stopped Player is not
        // busy.
        if (((Player) getLoadedData()).getState() == Player.STARTED) {
            return true;
        }
        return false;
    }
    
}

/*
 * Builds and controls MMAPI Player objects for sounds held as byte arrays, using getSoundData from
 * SoundPlayer2 to look players up by id. decode picks a MIME type from the data's first byte and
 * creates a Player. loadSound realizes and prefetches that player after the superclass has loaded
 * it. startPlayback rewinds the player, sets its loop count and volume and starts it, and
 * stopPlayback releases it. currentId holds the id last started, or -1 when none is, and isPlaying
 * checks it.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends SoundPlayer2 {

    public SoundPlayer() {
        // When the platform lists audio/x-wav among its supported types, decode uses that name for
        // WAV data instead of audio/wav.
        String[] types = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("audio/x-wav")) {
                this.useXWav = true;
                return;
            }
        }
    }

    public final Object decode(byte[] packed) {
        String mimeType = null;
        // The type comes from the first byte alone: 77 ('M'), 82 ('R') or 35 ('#'). Null data
        // matches no type and returns null.
        switch (packed == null ? 0 : packed[0]) {
        case 77:
            mimeType = "audio/midi";
            break;
        case 82:
            if (this.useXWav) {
                mimeType = "audio/x-wav";
            } else {
                mimeType = "audio/wav";
            }
            break;
        case 35:
            mimeType = "audio/amr";
        }
        if (mimeType == null) {
            if (Debug.isEnabled()) {
                Backend.log("SDKSoundcreatePlayer::Content type of the sound not recognized", 4);
            }
            return null;
        } else if (Debug.isEnabled()) {
            Backend.log(new StringBuffer()
                .append("SDKSoundcreatePlayer::A valid content type detected :")
                .append(mimeType)
                .toString(), 1);
        }
        Player player = null;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(packed);
            // If creating the player fails, the error is logged and null is returned.
            player = Manager.createPlayer(in, mimeType);
            in.close();
        } catch (Exception ex) {
            if (Debug.isEnabled()) {
                Backend.log(new StringBuffer()
                    .append("SDKSoundcreatePlayer::Exception while trying to create player: ")
                    .append(ex.getMessage())
                    .toString(), 4);
            }
        }
        return player;
    }

    public final void loadSound(int soundId) {
        super.loadSound(soundId);
        try {
            Player player = (Player)this.getSoundData(soundId);
            player.realize();
            // Prefetch has its own catch, so a player that realized successfully is kept even when
            // prefetch fails; the outer catch covers a missing player or a failed realize.
            try {
                player.prefetch();
            } catch (Exception ex) {
                if (Debug.isEnabled()) {
                    Backend.log(new StringBuffer()
                        .append("SDKSound An error occured while trying to prefecth the sound  :")
                        .append(soundId)
                        .append(" ")
                        .append(ex.getMessage())
                        .toString(), 3);
                }
            }
        } catch (Exception e) {
            if (Debug.isEnabled()) {
                Backend.log(new StringBuffer()
                    .append("SDKSound An error occured while trying to prefecth the sound  :")
                    .append(soundId)
                    .append(" ")
                    .append(e.getMessage())
                    .toString(), 3);
            }
        }
    }

    public final void startPlayback(int soundId) {
        Object player = this.getSoundData(soundId);
        if (player == null) {
            return;
        }
        // Each step has its own guard, so a failed loop-count or volume setting does not block
        // start; currentId changes only when start succeeds.
        try {
            ((Player)player).setLoopCount(this.currentLoop);
            ((Player)player).setMediaTime(0L);
        } catch (Exception ex) {}
        // The level comes from getVolumePercent, on VolumeControl's 0 to 100 scale.
        try {
            ((VolumeControl)((Player)player).getControl("VolumeControl")).setLevel(this.getVolumePercent());
        } catch (Exception ex) {}
        try {
            ((Player)player).start();
            this.currentId = soundId;
        } catch (Exception ex) {}
    }

    public final void stopPlayback(int soundId) {
        if (Debug.isEnabled()) {
            Backend.log(new StringBuffer()
                .append("SDKSound[SDKSoundManagerMIDP2.stopSoundInternal] stop sound ID: ")
                .append(soundId)
                .toString(), 1);
        }
        // There is nothing to stop when no sound is current and no sound data is held.
        if (this.currentId == -1 && this.soundData == null) {
            return;
        }
        Player player = (Player)this.getSoundData(soundId);
        if (player == null) {
            return;
        }
        try {
            // 400 and 300 are Player.STARTED and Player.PREFETCHED: a running player is stopped
            // first, then its prefetched resources are released before close.
            if (player.getState() == 400) {
                if (Debug.isEnabled()) {
                    Backend.log(new StringBuffer()
                        .append("SDKSound Stop the sound ID :")
                        .append(soundId)
                        .toString(), 1);
                }
                player.stop();
            }
            if (player.getState() == 300) {
                player.deallocate();
            }
            player.close();
            // soundData is cleared once the player is closed; on an exception the method returns
            // before currentId is reset.
            this.soundData = null;
        } catch (Exception e) {
            if (Debug.isEnabled()) {
                Backend.log(new StringBuffer()
                    .append("SDKSound An error occured while stopping the sound :")
                    .append(soundId)
                    .append(":")
                    .append(e.getMessage())
                    .toString(), 4);
            }
            return;
        }
        this.currentId = -1;
    }

    public final boolean isPlaying() {
        if (this.currentId == -1) {
            return false;
        }
        // A state of STARTED (400) means the current sound is still playing.
        if (((Player)this.getSoundData(this.currentId)).getState() == 400) {
            return true;
        }
        return false;
    }
}

package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends SoundPlayer2 {

    public SoundPlayer() {
        String[] types = Manager.getSupportedContentTypes((String)null);
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("audio/x-wav")) {
                this.paused = true;
                return;
            }
        }
    }

    public final Object decode(byte[] packed) {
        String mimeType = null;
        switch (packed == null ? 0 : packed[0]) {
        case 77:
            mimeType = "audio/midi";
            break;
        case 82:
            if (this.paused) {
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

    public final void loadSound(int i) {
        super.loadSound(i);
        try {
            Player player = (Player)this.getSoundData(i);
            player.realize();
            try {
                player.prefetch();
            } catch (Exception ex) {
                if (Debug.isEnabled()) {
                    Backend.log(new StringBuffer()
                        .append("SDKSound An error occured while trying to prefecth the sound  :")
                        .append(i)
                        .append(" ")
                        .append(ex.getMessage())
                        .toString(), 3);
                }
            }
        } catch (Exception e) {
            if (Debug.isEnabled()) {
                Backend.log(new StringBuffer()
                    .append("SDKSound An error occured while trying to prefecth the sound  :")
                    .append(i)
                    .append(" ")
                    .append(e.getMessage())
                    .toString(), 3);
            }
        }
    }

    public final void prepare(int i) {
        Object player = this.getSoundData(i);
        if (player == null) {
            return;
        }
        try {
            ((Player)player).setLoopCount(this.currentLoop);
            ((Player)player).setMediaTime(0L);
        } catch (Exception ex) {}
        try {
            ((VolumeControl)((Player)player).getControl("VolumeControl")).setLevel(this.getLoadedPercent());
        } catch (Exception ex) {}
        try {
            ((Player)player).start();
            this.currentId = i;
        } catch (Exception ex) {}
    }

    public final void stopPlayback(int i) {
        if (Debug.isEnabled()) {
            Backend.log(new StringBuffer()
                .append("SDKSound[SDKSoundManagerMIDP2.stopSoundInternal] stop sound ID: ")
                .append(i)
                .toString(), 1);
        }
        if (this.currentId == -1 && this.soundData == null) {
            return;
        }
        Player soundData = (Player)this.getSoundData(i);
        if (soundData == null) {
            return;
        }
        try {
            if (soundData.getState() == 400) {
                if (Debug.isEnabled()) {
                    Backend.log(new StringBuffer()
                        .append("SDKSound Stop the sound ID :")
                        .append(i)
                        .toString(), 1);
                }
                soundData.stop();
            }
            if (soundData.getState() == 300) {
                soundData.deallocate();
            }
            soundData.close();
            this.soundData = null;
        } catch (Exception e) {
            if (Debug.isEnabled()) {
                Backend.log(new StringBuffer()
                    .append("SDKSound An error occured while stopping the sound :")
                    .append(i)
                    .append(":")
                    .append(e.getMessage())
                    .toString(), 4);
            }
            return;
        }
        this.currentId = -1;
    }

    public final boolean isSupported() {
        if (this.currentId == -1) {
            return false;
        }
        if (((Player)this.getSoundData(this.currentId)).getState() == 400) {
            return true;
        }
        return false;
    }
}

/*
 * Sound manager reached through one shared instance of its SoundPlayer subclass. playSound is the
 * entry point: it returns when sound is disabled and drops the request when something is playing
 * and configMode is 1. Otherwise it stops the current id, loads the new one and starts it. decode,
 * isPlaying, startPlayback and stopPlayback are empty hooks here. loader must be set before any
 * load, because getResource calls it unconditionally.
 */
package unnamed;

import java.util.Vector;

public class SoundPlayer2
{
    /**
     * This is declared before instance so it is already set when the instance's volume field is
     * initialised from it, since static initialisers run in textual order.
     */
    private static int maxVolume = Player2.getMaxVolume();
    private static final SoundPlayer2 instance = new SoundPlayer();
    public int volume = SoundPlayer2.maxVolume;
    public boolean useXWav = false;
    public int currentId = -1;
    public int currentLoop = 1;

    public int configMode = 0;
    public boolean enabled = true;
    public GameCanvas2 loader;
    public Object soundData;

    public static final SoundPlayer2 getInstance()
    {
        return instance;
    }

    public final void setCurrentLoop(int count)
    {
        // Valid counts are -1 or at least 1; other values are only logged in debug builds and are
        // still stored.
        if(Debug.isEnabled() && count < 1 && count != -1)
             Backend.log((new StringBuffer()).append("SDKSound::setCurrentLoop::count: ").append(count).append(" will result in undefined behavior").toString(), 4);
           currentLoop = count;
    }

    public final int getVolumePercent()
    {
        // Integer percentage: a volume of 50 with a maximum of 200 gives 25.
        return (volume * 100) / maxVolume;
    }

    public void loadSound(int soundId)
    {
        if(Debug.isEnabled())
             Backend.log((new StringBuffer()).append("SDKSound Loading the sound with the resource Id :").append(soundId).toString(), 1);
        // A request for the id already loaded is skipped, so its data is not decoded again.
        if(this.currentId == soundId)
        {
            if(Debug.isEnabled())
                Backend.log((new StringBuffer()).append("SDKSound Sound ID :").append(soundId).append("is already loaded(the request is ignored)").toString(), 1);

            return;
        }
        byte[] soundDesc = getResource(soundId);
        if(Debug.isEnabled() && soundDesc == null)
                 Backend.log((new StringBuffer()).append("SDKSound::loadSound::loadResource() returned null for sound ").append(soundId).toString(), 4);

        soundData = decode(soundDesc);
    }


    public final void play(int soundId)
    {
        playSound(soundId);
    }


    public final void stopSound(int soundId)
    {
        if(Debug.isEnabled())
             Backend.log((new StringBuffer()).append("SDKSound[SDKSoundManager.stopSound] stop sound ID: ").append(soundId).toString(), 1);

        stopPlayback(soundId);
    }


    public final void stopCurrent()
    {
        if(currentId == -1)
        {
            return;
        } else
        {
            stopSound(currentId);
            return;
        }
    }


    public final void setEnabled(boolean on)
    {
        if(Debug.isEnabled())
             Backend.log((new StringBuffer()).append("SDKSound[SDKSoundManager.setSoundEnabled] set sound enabled: ").append(on).toString(), 1);

        this.enabled = on;
        if(!on)
            stopCurrent();
    }

    public SoundPlayer2()
    {
        new Vector();
        loader = null;
    }


    public final byte[] getResource(int soundId)
    {
        if(Debug.isEnabled())
            if(loader == null)
                Backend.log("SDKSound:getResource:No loader set. ***** Don't forget to do setLoader() first! *****", 4);

        // If no loader was set, this throws NullPointerException; the debug log above only warns.
        return loader.readResource(soundId);
    }

    public Object decode(byte soundDesc[])
    {
        return null;
    }


    public boolean isPlaying()
    {
        return false;
    }

    public void startPlayback(int soundId)
    {
    }


    public final void playSound(int soundId)
    {

        if(Debug.isEnabled())
             Backend.log((new StringBuffer()).append("SDKSound Try to start the playback for sound :").append(soundId).toString(), 1);

        if(!enabled)
            return;
        // configMode 1 ignores new requests while a sound is playing; any other mode cuts the
        // current sound off.
        if(isPlaying())
            if(configMode == 1)
            {
                if(Debug.isEnabled())
                         Backend.log((new StringBuffer()).append("SDKSound The request of playing sound : ").append(soundId).append("is ignored .The sound configuration is set to IGNORE").toString(), 1);
                return;
            }

        stopPlayback(currentId);
        loadSound(soundId);
        startPlayback(soundId);
    }

    public void stopPlayback(int id)
    {
    }

    public final Object getSoundData(int soundId)
    {
        // The id is ignored; this returns whatever the last loadSound decoded.
        return soundData;
    }
}

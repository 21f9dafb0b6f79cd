package unnamed;

import java.util.Vector;

public class SoundPlayer2
{
    private static int totalSize = Player2.getTotalSize();
    private static final SoundPlayer2 sm = new SoundPlayer();
    public int loadedSize = SoundPlayer2.totalSize;
    public boolean paused = false;
    public int currentId = -1;
    public int currentLoop = 1;

    public int configMode = 0;
    public boolean enabled = true;
    public GameCanvas2 loader;
    public Object soundData;

    public static final SoundPlayer2 getInstance()
    {
        return sm;
    }

    public final void setLoopCount2(int count)
    {
        if(Debug.isEnabled() && count < 1 && count != -1)
             Backend.log((new StringBuffer()).append("SDKSound::setCurrentLoop::count: ").append(count).append(" will result in undefined behavior").toString(), 4);
           currentLoop = count;
    }

    public final int getLoadedPercent()
    {
        return (loadedSize * 100) / totalSize;
    }

    public void loadSound(int currentId)
    {
        if(Debug.isEnabled())
             Backend.log((new StringBuffer()).append("SDKSound Loading the sound with the resource Id :").append(currentId).toString(), 1);
        if(this.currentId == currentId)
        {
            if(Debug.isEnabled())
                Backend.log((new StringBuffer()).append("SDKSound Sound ID :").append(currentId).append("is already loaded(the request is ignored)").toString(), 1);

            return;
        }
        byte[] soundDesc = getResource(currentId);
        if(Debug.isEnabled() && soundDesc == null)
                 Backend.log((new StringBuffer()).append("SDKSound::loadSound::loadResource() returned null for sound ").append(currentId).toString(), 4);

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


    public final void setEnabled(boolean ingameSupport)
    {
        if(Debug.isEnabled())
             Backend.log((new StringBuffer()).append("SDKSound[SDKSoundManager.setSoundEnabled] set sound enabled: ").append(ingameSupport).toString(), 1);

        this.enabled = ingameSupport;
        if(!ingameSupport)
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

        return loader.readResource(soundId);
    }

    public Object decode(byte soundDesc[])
    {
        return null;
    }


    public boolean isSupported()
    {
        return false;
    }

    public void prepare(int soundIndex)
    {
    }


    public final void playSound(int soundIndex)
    {

        if(Debug.isEnabled())
             Backend.log((new StringBuffer()).append("SDKSound Try to start the playback for sound :").append(soundIndex).toString(), 1);

        if(!enabled)
            return;
        if(isSupported())
            if(configMode == 1)
            {
                if(Debug.isEnabled())
                         Backend.log((new StringBuffer()).append("SDKSound The request of playing sound : ").append(soundIndex).append("is ignored .The sound configuration is set to IGNORE").toString(), 1);
                return;
            }

        stopPlayback(currentId);
        loadSound(soundIndex);
        prepare(soundIndex);
    }

    public void stopPlayback(int id)
    {
    }

    public final Object getSoundData(int soundIndex)
    {
        return soundData;
    }
}

package unnamed;

/** Sound volume scale: SoundPlayer2's volume percent (getVolumePercent) is taken out of this. */
public final class Player2 {
    /** Full volume, the top of VolumeControl's 0..100 range. */
    public static final int getMaxVolume() {
        // A percent of this maps straight onto a level: 50 percent gives level 50.
        return 100;
    }
}

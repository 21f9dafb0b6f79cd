package unnamed;

import com.ea.sdk.SDKMIDlet;

/** The debug switch for the SDK log: the MIDlet property "Debug" set to "true". */
public final class Debug {
    private static final boolean enabled = SDKMIDlet.b != null && "true".equals(SDKMIDlet.a("Debug"));

    public static final boolean isEnabled() {
        return enabled;
    }
}

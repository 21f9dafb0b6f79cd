/*
 * Provides logException, which prints a message followed by the exception's stack trace. Its
 * static initializer lists state names for objects, guns, enemies and the player.
 */
package unnamed;

public final class StateNames
{
    /**
     * The message goes to System.out, while printStackTrace writes the trace to System.err.
     */
    public static final void logException(String msg, Exception e)
    {
        System.out.println(msg);
        e.printStackTrace();
    }

    static 
    {
        new TextBuffer(100, 1);
        String[] objectStates = {
            "IDLE", "ACTIVATED", "EMPTY"
        };
        String[] gunStates = {
            "IDLE", "ACTIVATED", "SHOOTING", "PLAYERCONTROLLED"
        };
        String[] enemyStates = {
            "IDLE", "DEAD", "SHOOTING", "INVALID", "ALERTING", "FOLLOW", "RETURN", "PATROL", "ASSIST", "LOOKAROUND", 
            "GUNNER", "GOTO", "RELOADING", "THROWGRENADE", "SHAKING", "COVERLOOK", "COVERSTAY", "HIDDEN", "LOOK", "LOOKDEAD"
        };
        String[] playerStates = {
            "IDLE", "RUN", "SHOOTING", "RELOADING", "OPENING", "GOTO", "DEAD", "JUMP", "GUNNER", "STAYDEAD", 
            "ENTERCOVER", "LOOKDEAD", "FAKESHOOT", "HIDDEN", "HIDE", "UNHIDE", "PLACECHARGE", "MORESTATE"
        };
    }
}

/*
 * Checks that a send the server refuses shows the failure message: a local SendServer answers
 * every send with the given status, the game is played from a first kill to the send question, and
 * the message shown after the left soft key is returned.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import server.SendServer;

public class SendFailureTest {
    /** After message 271 the next message asks to send; the left soft key sends, the answer is shown. */
    static int sendAt(int status) throws Exception {
        // Port 0 lets the system pick a free port; any status other than 200 makes the server
        // answer FAIL.
        HttpServer server = SendServer.start(0, status);
        try {
            SaveTest.firstKill();
            // The game sends to whatever port the server actually got.
            ResourceLoader.reader.sendUrl = "http://localhost:" + server.getAddress().getPort() + "/send";
            Host.fire();
            Play.fight(new Host.Condition() {
                public boolean holds() {
                    return GameCanvas2.mode == 3 && GameCanvas2.messageTextId == 329;
                }
            }, false);
            Host.check("the send question", GameCanvas2.messageTextId == 329);
            Host.press(Host.LEFT_SOFT);
            Host.check("an answer", Host.waitFor(10000, new Host.Condition() {
                public boolean holds() {
                    return GameCanvas2.messageTextId == 331 || GameCanvas2.messageTextId == 332;
                }
            }));
            return GameCanvas2.messageTextId;
        } finally {
            // Stopping in finally frees the port even when a check fails.
            server.stop(0);
        }
    }

    @Test
    public void aRefusedSendShowsTheFailure() throws Exception {
        // Status 500 is refused, so the answer must be message 332, not 331.
        assertEquals(332, sendAt(500));
    }
}

package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * The send service: request(n) sends an HTTP GET to the URL in the MIDlet property "Send-URL",
 * with "n=<n>" added to its query, on a thread of its own. An answer 200 counts as success; the
 * static flags tell the outcome: succeeded is set before finished.
 * The same loader is also link (the URL the 'more' entry opens, MIDlet property "MIDlet-Info-URL")
 * and reader (the send mode, MIDlet property "Send-Mode": 1 one send, 0 three sends; 1 if unset).
 */
public final class ResourceLoader implements Runnable {
    /**
     * Pollers wait for finished, then read succeeded. run writes succeeded first, so once finished
     * is set, succeeded holds the final outcome.
     */
    public static volatile boolean finished;
    public static volatile boolean succeeded;
    public static ResourceLoader link;
    public static ResourceLoader reader;

    public String sendUrl;
    public String moreUrl;
    public int mode = 1;
    private int sendNumber;

    public ResourceLoader(MIDlet midlet) {
        if (midlet != null) {
            sendUrl = midlet.getAppProperty("Send-URL");
            moreUrl = midlet.getAppProperty("MIDlet-Info-URL");
            String m = midlet.getAppProperty("Send-Mode");
            if (m != null) {
                // Spaces around the value are ignored. A Send-Mode that is not a number throws
                // NumberFormatException out of the constructor.
                mode = Integer.parseInt(m.trim());
            }
        }
        // The latest loader replaces any earlier one as both link and reader, even one made with a
        // null MIDlet.
        link = this;
        reader = this;
    }

    /** Starts sending request n; finished is set once the answer (or the failure) is in. */
    public final void request(int n) {
        sendNumber = n;
        // Both flags are cleared before the thread starts, so a poller never sees the previous
        // request's outcome.
        succeeded = false;
        finished = false;
        new Thread(this).start();
    }

    public final void run() {
        boolean ok = false;
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(sendUrl + (sendUrl.indexOf('?') < 0 ? '?' : '&') + "n=" + sendNumber);
            c.setRequestMethod(HttpConnection.GET);
            ok = c.getResponseCode() == HttpConnection.HTTP_OK;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                }
            }
        }
        succeeded = ok;
        finished = true;
    }

    /** The URL the 'more' entry opens. */
    public final String getMoreUrl() {
        return moreUrl;
    }

    /** The send mode; reading it doesn't consume it. */
    public final int getSendMode() {
        return mode;
    }
}

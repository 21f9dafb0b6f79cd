package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import org.junit.BeforeClass;
import org.junit.Test;
import server.SendServer;

/** The data rules: records, texts, resources and the send request (the host gives the record stores). */
public class DataTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    @Test
    public void optionsRecordIsWrittenAndReadBack() {
        assertTrue(Dispatcher.isEmpty(0));
        GameCanvas2.currentLevel = 2;
        GameCanvas2.burstCount = 1;
        GameCanvas2.autoSave = true;
        GameCanvas2.checkpointX = 2;
        GameCanvas2.saveOptions();
        assertFalse(Dispatcher.isEmpty(0));
        GameCanvas2.currentLevel = 0;
        GameCanvas2.burstCount = 0;
        GameCanvas2.autoSave = false;
        GameCanvas2.checkpointX = -1;
        GameCanvas2.loadOptions();
        assertEquals(2, GameCanvas2.currentLevel);
        assertEquals(1, GameCanvas2.burstCount);
        assertTrue(GameCanvas2.autoSave);
        assertEquals(2, GameCanvas2.checkpointX);
        Dispatcher.deleteEntry(0);
        assertTrue("a deleted record is empty", Dispatcher.isEmpty(0));
    }

    @Test
    public void textsComeByIdInTheChosenLanguage() throws IOException {
        byte[] header = new byte[1024];
        InputStream in = DataTest.class.getResourceAsStream("/hdr");
        in.read(header);
        in.close();
        assertEquals(2, Dispatcher.parseHeader(header));
        Dispatcher.setLanguage(1);
        assertEquals("Nouvelle partie", Dispatcher.getString(6, null).toString());
        assertEquals("Français", Dispatcher.getLocalizedString(1, 0, null).toString());
        Dispatcher.setLanguage(0);
        assertEquals("New game", Dispatcher.getString(6, new TextBuffer("old")).toString());
        assertEquals("an unknown id", "", Dispatcher.getString(30000, null).toString());
    }

    @Test
    public void aResourceIsReadWithinItsBounds() throws IOException {
        byte[] whole = DataReader.readBytes(12);
        DataReader reader = new DataReader(12);
        assertEquals(whole.length, reader.available());
        reader.skip(whole.length - 2);
        assertEquals(2, reader.available());
        reader.readShort();
        try {
            reader.readInt();
            fail("read past the resource");
        } catch (EOFException e) {
            // the end of resource 12, whatever follows it in the jar
        }
        assertNull(DataReader.readBytes(31999));
        try {
            new DataReader(31999);
            fail("a missing resource");
        } catch (IOException e) {
            // callers catch IOException
        }
    }

    @Test
    public void aRequestIsAnsweredOrRefused() throws Exception {
        assertTrue(send(200));
        assertEquals("n=1", SendServer.lastQuery);
        assertFalse(send(500));
    }

    private static boolean send(int status) throws Exception {
        HttpServer server = SendServer.start(0, status);
        try {
            ResourceLoader loader = new ResourceLoader(null);
            loader.sendUrl = "http://localhost:" + server.getAddress().getPort() + "/send";
            loader.request(1);
            Host.check("answer", Host.waitFor(5000, new Host.Condition() {
                public boolean holds() {
                    return ResourceLoader.finished;
                }
            }));
            return ResourceLoader.succeeded;
        } finally {
            server.stop(0);
        }
    }
}

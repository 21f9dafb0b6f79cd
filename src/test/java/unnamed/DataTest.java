/*
 * Tests the data layer inside the running host. It writes and reads back the options record, looks
 * up texts by id and language after parsing the "/hdr" header, and checks line counts from
 * wrapText with the loaded font. It also tests DataReader's bounds and the ResourceLoader send
 * against a local HTTP server answering a chosen status.
 */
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
    /**
     * Starts the MIDlet once before any test of the class.
     */
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    @Test
    public void optionsRecordIsWrittenAndReadBack() {
        // Record 0 must start empty; the test deletes it again at the end.
        assertTrue(Dispatcher.isEmpty(0));
        GameCanvas2.currentLevel = 2;
        GameCanvas2.unlockedLevel = 1;
        GameCanvas2.markersEnabled = true;
        GameCanvas2.continueLevel = 2;
        GameCanvas2.saveOptions();
        assertFalse(Dispatcher.isEmpty(0));
        // Every field gets a different value, so each assertion below proves loadOptions restored
        // it from the record.
        GameCanvas2.currentLevel = 0;
        GameCanvas2.unlockedLevel = 0;
        GameCanvas2.markersEnabled = false;
        GameCanvas2.continueLevel = -1;
        GameCanvas2.loadOptions();
        assertEquals(2, GameCanvas2.currentLevel);
        assertEquals(1, GameCanvas2.unlockedLevel);
        assertTrue(GameCanvas2.markersEnabled);
        assertEquals(2, GameCanvas2.continueLevel);
        Dispatcher.deleteEntry(0);
        assertTrue("a deleted record is empty", Dispatcher.isEmpty(0));
    }

    private static int readHeader() throws IOException {
        // The header is read with a single read call into a 1024-byte buffer.
        byte[] header = new byte[1024];
        InputStream in = DataTest.class.getResourceAsStream("/hdr");
        in.read(header);
        in.close();
        return Dispatcher.parseHeader(header);
    }

    @Test
    public void textsComeByIdInTheChosenLanguage() throws IOException {
        assertEquals(2, readHeader());
        Dispatcher.setLanguage(1);
        assertEquals("Nouveau jeu", Dispatcher.getString(6, null).toString());
        assertEquals("Français", Dispatcher.getLocalizedString(1, 0, null).toString());
        Dispatcher.setLanguage(0);
        // A reused buffer holding "old" still yields exactly "New game", so no earlier text
        // remains.
        assertEquals("New game", Dispatcher.getString(6, new TextBuffer("old")).toString());
        // An unknown id gives an empty text, not null.
        assertEquals("an unknown id", "", Dispatcher.getString(30000, null).toString());
    }

    @Test
    public void textsFitWhereTheyAreDrawn() throws IOException {
        BitmapFont font = new BitmapFont();
        InputStream in = DataTest.class.getResourceAsStream("/font.dat");
        font.load(in);
        in.close();
        font.newlineChar = '|';                     // as GameCanvas2.initialize registers it
        font.shadowColor = 0;
        Dispatcher.setFont(font);
        readHeader();
        // the message screen draws one line on the 240-pixel screen; the help page wraps at 220 and
        // the message boxes at 145: a line too long is broken once more
        int[][] wrapped = {{206, 220}, {262, 145}, {264, 145}, {266, 145}, {267, 145}, {271, 145}, {330, 145}};
        for (int lang = 0; lang < 2; lang++) {
            Dispatcher.setLanguage(lang);
            for (int id : new int[] {138, 139, 314, 315, 316, 338}) {
                TextBuffer text = Dispatcher.getString(id, null);
                // Texts drawn on one line must have no break character and measure at most 240
                // pixels.
                assertTrue(text.toString(), text.toString().indexOf('|') < 0 && Dispatcher.measureText(text) <= 240);
            }
            for (int[] place : wrapped) {
                TextBuffer text = Dispatcher.getString(place[0], null);
                String s = text.toString();
                // Lines are the break count plus one: "a|b|c" gives 5 - 3 + 1 = 3. wrapText's
                // first element must equal it.
                int lines = s.length() - s.replace("|", "").length() + 1;
                assertEquals(s, lines, Dispatcher.wrapText(text, null, place[1], (short) '|')[0]);
            }
        }
        Dispatcher.setLanguage(0);
    }

    @Test
    public void aResourceIsReadWithinItsBounds() throws IOException {
        byte[] whole = DataReader.readBytes(12);
        DataReader reader = new DataReader(12);
        assertEquals(whole.length, reader.available());
        // This leaves 2 bytes. readShort takes them, so a 4-byte readInt must hit the end.
        reader.skip(whole.length - 2);
        assertEquals(2, reader.available());
        reader.readShort();
        try {
            reader.readInt();
            fail("read past the resource");
        } catch (EOFException e) {
            // the end of resource 12, whatever follows it in the jar
        }
        // A missing id gives null from readBytes but an IOException from the constructor.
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
        // request(1) adds "?n=1", since the URL has no query yet.
        assertTrue(send(200));
        assertEquals("n=1", SendServer.lastQuery);
        // A 500 still sets finished, but succeeded stays false.
        assertFalse(send(500));
    }

    private static boolean send(int status) throws Exception {
        // Port 0 lets the system choose a free port, read back below.
        HttpServer server = SendServer.start(0, status);
        try {
            // With a null MIDlet no properties are read, so sendUrl is set directly.
            ResourceLoader loader = new ResourceLoader(null);
            loader.sendUrl = "http://localhost:" + server.getAddress().getPort() + "/send";
            loader.request(1);
            // Throws if finished is not set within 5 s.
            Host.check("answer", Host.waitFor(5000, new Host.Condition() {
                public boolean holds() {
                    return ResourceLoader.finished;
                }
            }));
            return ResourceLoader.succeeded;
        } finally {
            // The server stops even when the wait fails.
            server.stop(0);
        }
    }
}

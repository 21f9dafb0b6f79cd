package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The "more games" page shown on screen 3 before the main menu, loaded from /moregames.
 * /moregames is a list of pages, each: UTF name, s16 ticks it stays open (0 = until a key),
 * u8 n, n x s16 text ids (the first is the title). An empty name (or the file's end) ends the list.
 * A page that isn't there leaves the dialog closed.
 */
public final class Dialog {
    private int width;
    private int height;
    private byte[] data;
    private Object[] fonts;
    private short[] textIds;
    private int ticks;
    private boolean open;
    private TextBuffer text = new TextBuffer(64, 0);
    private short[] lines;

    public Dialog(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void loadData(byte[] data) {
        this.data = data;
    }

    /** The fonts: [0] draws the text, [2] the title. */
    public final void setFonts(Object[] newFonts) {
        fonts = newFonts;
    }

    /** Opens page name. */
    public final void open(String name) {
        open = false;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String page;
            // Reaching the end of the file throws, and the dialog stays closed.
            while ((page = in.readUTF()).length() > 0) {
                int time = in.readShort();
                short[] ids = new short[in.readUnsignedByte()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = in.readShort();
                }
                if (page.equals(name)) {
                    textIds = ids;
                    ticks = time;
                    // A page without text ids does not open.
                    open = ids.length > 0;
                    return;
                }
            }
        } catch (IOException e) {
        }
    }

    public final boolean isOpen() {
        return open;
    }

    /** One tick: a timed page closes when its time is up. */
    public final void update() {
        // A time of 0 never runs out. A time of 3 closes the page on the third update.
        if (ticks > 0 && --ticks == 0) {
            open = false;
        }
    }

    /** A key closes the open page. */
    public final void onKey(int keyCode) {
        if (open && keyCode != 0) {
            open = false;
        }
    }

    /** The page on black, its texts wrapped and centred. */
    public final void paint(GfxCanvas g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int total = 0;
        // The first pass only measures the total height, and the second draws the block centred by
        // it.
        for (int pass = 0; pass < 2; pass++) {
            int y = (height - total) >> 1;
            for (int i = 0; i < textIds.length; i++) {
                Dispatcher.setFont(fonts[i == 0 ? 2 : 0]);
                text = Dispatcher.getString(textIds[i], text);
                // 124 is '|', the line break of the text store.
                lines = Dispatcher.wrapText(text, lines, width - 20, (short) 124);
                if (lines != null) {
                    if (pass == 1) {
                        // The anchor 17 is HCENTER | TOP.
                        Dispatcher.drawWrappedText(text, lines, 1, lines[0], width >> 1, y, 17);
                    }
                    // A blank line follows each text.
                    y += (lines[0] + 1) * Dispatcher.lineHeight();
                }
            }
            total = y - ((height - total) >> 1);
        }
    }
}

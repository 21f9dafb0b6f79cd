package unnamed;

import java.io.IOException;

/**
 * The static map of a level: the collision grid, the tile layer drawn at the cell size,
 * and a screen-sized buffer holding the ground under the world, rebuilt when the view moves.
 * Collision resource: u16 columns, u16 rows, columns*rows u8 cells (row-major).
 * Tile resource: u16 columns, u16 rows, u16 sheet, u16 alternate sheet (0xFFFF none),
 * columns*rows u8 tiles (row-major).
 */
public final class TileMap {
    // cell size in pixels; halved in map type 2
    public static final int CELL_SIZE = 16;
    public static final int BACKGROUND = 0x000000;
    // cell colours when no tile sheet is given, by tile value & 15
    private static final int[] TILE_COLORS = {
        0x4F7A35, 0x3A5F2A, 0x6B8E3D, 0x8B7D5A, 0xA89870, 0x6E6E6E, 0x4A4A4A, 0x7A5230,
        0x2F4F6F, 0x5C4033, 0x9A9A9A, 0x303030, 0x556B2F, 0xC2B280, 0x3B3B5B, 0x000000
    };

    // collision grid: 0 solid, 1 low cover, 3 destructible, 15 open; index = y * columns + x
    public static byte[] collisionData;
    public static int mapWidth; // in cells
    public static int mapHeight;
    public static int cellCount;
    public static int collisionCellWidth = CELL_SIZE;
    public static int collisionCellHeight = CELL_SIZE;
    public static int mapPixelWidth;
    public static int mapPixelHeight;

    // tile layer: one tile index per cell; tileLayers = {sheet, alternate sheet} or null
    public static byte[] tileMapData;
    public static int tileColumns;
    public static int tileRows;
    public static Bitmap[] tileLayers;
    public static boolean alternateTiles;

    // the ground of the current view, and the view rect {x, y, w, h} it was drawn for
    public static Bitmap mapImage;
    public static GfxCanvas mapGraphics;
    public static int[] drawnView;
    // set when the ground changed: the buffer is redrawn on the next paint
    public static boolean groundChanged;
    // cleared on a mode change: the buffer is redrawn on the next paint
    public static boolean bufferDrawn;
    // redraw the buffer on every paint
    public static boolean forceRedraw;
    // reset by GameCanvas2.loadMapType; not read here
    public static boolean clipEnabled;

    public static final void initTileSize() {
        // Must run before loadCollisionMap, which multiplies the map size by this cell size: 8
        // pixels in map type 2, 16 otherwise.
        collisionCellWidth = GameCanvas2.mapType == 2 ? CELL_SIZE >> 1 : CELL_SIZE;
        collisionCellHeight = collisionCellWidth;
        alternateTiles = false;
    }

    public static final void loadCollisionMap(int resId) throws IOException {
        DataReader reader = new DataReader(resId);
        mapWidth = reader.readUnsignedShort();
        mapHeight = reader.readUnsignedShort();
        cellCount = mapWidth * mapHeight;
        collisionData = new byte[cellCount];
        for (int i = 0; i < cellCount; i++) {
            collisionData[i] = reader.readByte();
        }
        reader.close();
        // Example: 30 by 40 cells of 16 pixels give a 480 by 640 pixel map.
        mapPixelWidth = mapWidth * collisionCellWidth;
        mapPixelHeight = mapHeight * collisionCellHeight;
    }

    public static final void loadTileMap(int resId) throws IOException {
        DataReader reader = new DataReader(resId);
        tileColumns = reader.readUnsignedShort();
        tileRows = reader.readUnsignedShort();
        int sheet = reader.readUnsignedShort();
        int altSheet = reader.readUnsignedShort();
        tileMapData = new byte[tileColumns * tileRows];
        for (int i = 0; i < tileMapData.length; i++) {
            tileMapData[i] = reader.readByte();
        }
        reader.close();
        tileLayers = null;
        if (sheet != 0xFFFF) {
            tileLayers = new Bitmap[2];
            tileLayers[0] = DataReader.loadImage(sheet);
            // Without an alternate sheet both entries hold the same image, so alternateTiles
            // always finds one.
            tileLayers[1] = altSheet != 0xFFFF ? DataReader.loadImage(altSheet) : tileLayers[0];
        }
    }

    // Value of cell idx; 0 (solid) outside the grid.
    public static final int cellAt(int idx) {
        if (idx < 0 || idx >= cellCount) {
            return 0;
        }
        // Bytes are signed, but the grid values 0, 1, 3 and 15 read back unchanged.
        return collisionData[idx];
    }

    // Value of the cell under world pixel (x, y); 0 outside the grid.
    public static final int getCollisionCell(int x, int y) {
        // Rows are not checked here: a y below the last row makes an index of cellCount or more,
        // which cellAt answers with 0.
        if (x < 0 || y < 0 || x / collisionCellWidth >= mapWidth) {
            return 0;
        }
        return cellAt(y / collisionCellHeight * mapWidth + x / collisionCellWidth);
    }

    // Writes the cell under world pixel (x, y); ignored outside the grid.
    public static final void setCollisionCell(int x, int y, int value) {
        if (x >= 0 && y >= 0 && x / collisionCellWidth < mapWidth
                && y / collisionCellHeight < mapHeight) {
            collisionData[y / collisionCellHeight * mapWidth + x / collisionCellWidth] = (byte) value;
        }
    }

    public static final void initBuffer() {
        mapImage = Dispatcher.createBitmap(240, 320);
        mapGraphics = new GfxCanvas();
        mapGraphics.setGraphics(mapImage.image.getGraphics());
        drawnView = new int[4];
        // A new buffer holds nothing yet, so the next paint must draw it.
        groundChanged = true;
    }

    // Redraws the buffer for the current camera: tiles, then the flat ground decorations.
    public static final void updateView() {
        if (mapImage == null) {
            initBuffer();
        }
        GfxCanvas g = mapGraphics;
        int viewX = Camera.cameraX;
        int viewY = Camera.cameraY;
        int w = collisionCellWidth;
        int h = collisionCellHeight;
        g.setClip(0, 0, 240, 320);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, 240, 320);
        if (tileMapData != null) {
            Bitmap sheet = tileLayers == null ? null : tileLayers[alternateTiles ? 1 : 0];
            // Example with 16-pixel cells: viewX 100 gives columns 6 to 21, since (100 + 239) / 16
            // = 21. A view left of or above the map starts at cell 0, and the end is clamped to
            // the last tile column or row.
            int col0 = viewX < 0 ? 0 : viewX / w;
            int row0 = viewY < 0 ? 0 : viewY / h;
            int col1 = (viewX + 239) / w;
            int row1 = (viewY + 319) / h;
            if (col1 >= tileColumns) {
                col1 = tileColumns - 1;
            }
            if (row1 >= tileRows) {
                row1 = tileRows - 1;
            }
            for (int row = row0; row <= row1; row++) {
                for (int col = col0; col <= col1; col++) {
                    // & 255 turns the signed byte into a tile index from 0 to 255.
                    int tile = tileMapData[row * tileColumns + col] & 255;
                    int x = col * w - viewX;
                    int y = row * h - viewY;
                    if (sheet == null) {
                        // Only the low four bits choose the colour. Halved, 0x4F7A35 becomes
                        // 0x273D1A: the mask drops the bit each channel shifts into the next one.
                        int color = TILE_COLORS[tile & 15];
                        // the alternate set is the same colours at half brightness
                        g.setColor(alternateTiles ? color >> 1 & 0x7F7F7F : color);
                        g.fillRect(x, y, w, h);
                    } else {
                        int perRow = sheet.getWidth() / w;
                        // Tiles run row by row across the sheet: with 8 tiles per row and 16-pixel
                        // cells, tile 19 comes from (48, 32). Anchor 20 is TOP | LEFT.
                        g.drawRegion(sheet, tile % perRow * w, tile / perRow * h, w, h, 0, x, y, 20);
                    }
                }
            }
        }
        // The decorations draw into the buffer through Sprite's renderer. The alt state and the
        // old renderer are put back afterwards, so later sprites draw to the screen again.
        GfxCanvas saved = Sprite.renderer;
        Sprite.pushAltState(GameCanvas2.mapType != 1);
        Sprite.setRenderer(g);
        GameCanvas2.setViewport(viewX, viewY, 240, 320);
        GameCanvas2.drawSortedTiles();
        Sprite.popAltState();
        Sprite.setRenderer(saved);
        // Recording the view lets paintMap skip the redraw while the camera stays still.
        drawnView[0] = viewX;
        drawnView[1] = viewY;
        drawnView[2] = 240;
        drawnView[3] = 320;
        groundChanged = false;
        bufferDrawn = true;
    }

    // Draws the ground under the world; redraws the buffer first when the view moved.
    public static final void paintMap(GfxCanvas g) {
        // The null check comes first because drawnView only exists once initBuffer has run.
        if (mapImage == null || groundChanged || forceRedraw || !bufferDrawn
                || drawnView[0] != Camera.cameraX || drawnView[1] != Camera.cameraY) {
            updateView();
        }
        g.drawImage(mapImage, 0, 0, 20);
    }

    public static final void releaseBuffers() {
        // A null image and bufferDrawn false make the next paint rebuild the buffer. With
        // tileLayers null, tiles then draw as flat colours until loadTileMap runs again.
        mapImage = null;
        mapGraphics = null;
        tileLayers = null;
        bufferDrawn = false;
    }
}

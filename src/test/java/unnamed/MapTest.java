/*
 * Before each test, loads collision map 900 into TileMap and hands it to PathFinder. The tests
 * then check the grid rules against the map's known wall and cover: paths, rectangle overlap, line
 * of sight, the nearest-cell search and camera clamping. Pixel coordinates are cells times 16. For
 * example, (40,56) to (104,56) runs along row 3, from column 2 to column 6, across the wall at
 * column 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The grid rules on a 30 x 40 map of 16-pixel cells (test resource 900): walls round the edge,
 * a wall from (4,2) to (4,5), low cover at (7,3); and the shape rules that collisions rest on.
 */
public class MapTest {
    @Before
    public void loadGrid() throws Exception {
        GameCanvas2.mapType = 1;
        TileMap.initTileSize();
        TileMap.loadCollisionMap(900);
        // PathFinder is given the loaded map's size and collision array, so this call has to come
        // after loadCollisionMap.
        PathFinder.setMapSize(TileMap.mapWidth, TileMap.mapHeight, TileMap.collisionData);
    }

    @Test
    public void pathGoesRoundTheWall() {
        short[] xs = new short[96];
        short[] ys = new short[96];
        // The last argument lists the cell values a path may use. Every returned cell is checked
        // to hold 15, and the last cell must be the goal (6,4).
        int length = PathFinder.findPath(2, 4, 6, 4, xs, ys, new int[] {15});
        assertTrue(length > 0);
        assertEquals(6, xs[length - 1]);
        assertEquals(4, ys[length - 1]);
        for (int i = 0; i < length; i++) {
            assertEquals("cell " + xs[i] + "," + ys[i], 15, TileMap.cellAt(ys[i] * TileMap.mapWidth + xs[i]));
        }
    }

    @Test
    public void pathToItsOwnCellAndPathsAfterManySearches() {
        short[] xs = new short[96];
        short[] ys = new short[96];
        // When start and goal are the same cell, the path is one cell long: the start itself. The
        // 300 searches after it check that repeated searching still finds the path.
        assertEquals(1, PathFinder.findPath(3, 3, 3, 3, xs, ys, new int[] {15}));
        assertEquals(3, xs[0]);
        assertEquals(3, ys[0]);
        for (int i = 0; i < 300; i++) {
            assertTrue("search " + i, PathFinder.findPath(2, 4, 6, 4, xs, ys, new int[] {15}) > 0);
        }
    }

    @Test
    public void rectanglesCollideByWidthAndHeight() {
        // The last two bytes are width and height, so the tall shape is 10 by 40. Its 40-pixel
        // height reaches the small shape 30 pixels below, but the small shape's 10 does not reach
        // the tall one. The check therefore depends on argument order.
        byte[] tall = {2, 0, 0, 10, 40};
        byte[] small = {2, 0, 0, 10, 10};
        assertTrue("within the tall one's height", GameMath.shapesCollide(0, 0, tall, 0, 30, small));
        assertFalse(GameMath.shapesCollide(0, 0, small, 0, 30, tall));
        assertTrue(GameMath.rectContainsRect(new int[] {0, 0, 100, 100}, new int[] {10, 10, 20, 20}));
        assertFalse(GameMath.rectContainsRect(new int[] {10, 10, 20, 20}, new int[] {0, 0, 100, 100}));
    }

    @Test
    public void sightIsBlockedByWallsOnly() {
        assertTrue(GameCanvas2.isBlocked(40, 56, 104, 56));
        assertFalse(GameCanvas2.isClear(40, 56, 104, 56));
        assertFalse("over open ground", GameCanvas2.isBlocked(40, 24, 136, 24));
        assertFalse("over low cover", GameCanvas2.isBlocked(88, 56, 136, 56));
    }

    @Test
    public void freeCellSearchFindsTheNearestCellOfAKind() {
        // The result packs x in the low 16 bits and y above them; here that is (7,3), the low
        // cover. A result of -1 means no matching cell was found.
        int cell = GameCanvas2.findNearestCell(104, 72, 6, 1);
        assertEquals(7, cell & 0xffff);
        assertEquals(3, cell >> 16);
        assertEquals(-1, GameCanvas2.findNearestCell(40, 40, 3, 3));
    }

    @Test
    public void cameraStaysInsideTheMap() {
        Camera.centerOn(0, 0);
        assertEquals(0, Camera.cameraX);
        assertEquals(0, Camera.cameraY);
        // Positions are shifted left by 8. The target lies far past the map, so the 240 by 320
        // view is clamped to the map's right and bottom edges.
        Camera.moveTo(10000 << 8, 10000 << 8, 50);
        for (int i = 0; i < 100 && Camera.state != 0; i++) {
            Camera.apply();
        }
        assertEquals(0, Camera.state);
        assertEquals(TileMap.mapPixelWidth - 240, Camera.cameraX);
        assertEquals(TileMap.mapPixelHeight - 320, Camera.cameraY);
    }
}

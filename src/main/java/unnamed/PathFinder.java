/*
 * Finds grid paths with A* search over eight neighbours. Each step costs one if stepCost finds the
 * tile in the allowed list, and a cell's priority is its cost plus twice its Manhattan distance to
 * the goal. Open cells sit in a 1-based binary min-heap of packed cell keys, ordered by the
 * priority of their PathNode in the shared nodes table. findPath walks parent links back into
 * pathX/pathY and copies them reversed to the caller. All state is static, so only one search can
 * run at a time, and setMapSize must set the bounds first.
 */
package unnamed;

import java.util.Hashtable;

public final class PathFinder {
	public static short[] pathX = new short[96];
	public static short[] pathY = new short[96];
	public static short pathLength;
	public static Hashtable nodes = new Hashtable(96);
	private static boolean stopped = false;
	private static byte openMark = 1;
	private static byte closedMark = 2;
	private static short heuristic = 0;
	private static int currentKey = 0;
	private static short curX = 0;
	private static short curY = 0;
	private static int neighborKey = 0;
	private static short nextX = 0;
	private static short nextY = 0;
	private static int goalKey = 0;
	private static short newCost = 0;
	private static short expandCount = 0;
	private static boolean found = false;
	/**
	 * The four straight moves come first, then the four diagonals; diagonals cost the same one
	 * step.
	 */
	public static byte[][] moveDirs = { { 0, -1 }, { 1, 0 }, { 0, 1 },
			{ -1, 0 }, { 1, -1 }, { 1, 1 }, { -1, 1 }, { -1, -1 } };
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	/**
	 * Slots start at index 1, so entry i has children 2i and 2i+1 and parent i/2; slot 0 is not
	 * used.
	 */
	public static int[] heap = new int[1024];
	public static int heapSize = 0;

	public static final void setMapSize(int width, int height, byte[] tiles) {
		mapWidth = width;
		mapHeight = height;
	}

	// A* search over the tile grid; node keys pack a cell as (y << 16) + x.
	public static final int findPath(int startX, int startY, int goalX,
			int goalY, short[] outX, short[] outY, int[] walkableTiles) {
		if (startX == goalX && startY == goalY) {
			outX[0] = (short) startX;
			outY[0] = (short) startY;
			pathLength = 1;
			return 1;
		}
		found = false;
		stopped = false;
		expandCount = 0;
		// Marks rise by two per search; when closedMark wraps to 0, both are reset to 1 and 2, so
		// neither mark is ever 0.
		openMark += 2;
		closedMark += 2;
		if (closedMark == 0) {
			openMark = 1;
			closedMark = 2;
		}
		heapSize = 0;
		// Example: cell (3, 2) packs to (2 << 16) + 3 = 131075; decoding takes the low 16 bits as
		// x and the rest as y, so coordinates must stay within 0..65535.
		currentKey = (startY << 16) + startX;
		goalKey = (goalY << 16) + goalX;
		nodes.clear();
		PathNode startNode = new PathNode();
		startNode.cost = 0;
		startNode.priority = 2;
		// The start node is its own parent; that self-link is what ends the backward walk.
		startNode.parentX = (short) startX;
		startNode.parentY = (short) startY;
		startNode.mark = openMark;
		nodes.put(new Integer(currentKey), startNode);
		heapPush(currentKey);
		while (heapSize > 0 && !stopped) {
			currentKey = heapPop();
			curX = (short) (currentKey & 0xffff);
			curY = (short) (currentKey >> 16);
			PathNode current = (PathNode) nodes.get(new Integer(currentKey));
			// A cell is pushed again when its cost drops, so old heap copies of cells already
			// closed are skipped here.
			if (current.mark == closedMark) {
				continue;
			}
			if (currentKey == goalKey) {
				current.mark = closedMark;
				found = true;
				break;
			}
			// After 97 expansions the search gives up and falls back to the best open cell left.
			if (expandCount > 96) {
				stopped = true;
				break;
			}
			for (int dir = 0; dir < 8; dir++) {
				nextX = (short) (curX + moveDirs[dir][0]);
				nextY = (short) (curY + moveDirs[dir][1]);
				neighborKey = (nextY << 16) + nextX;
				if (nextX < mapWidth && nextY < mapHeight && nextX >= 0
						&& nextY >= 0) {
					Integer neighborIndex = new Integer(neighborKey);
					PathNode neighbor = null;
					if (!nodes.containsKey(neighborIndex)) {
						neighbor = new PathNode();
						nodes.put(neighborIndex, neighbor);
					} else {
						neighbor = (PathNode) nodes.get(neighborIndex);
					}
					if (neighbor.mark != closedMark) {
						int tileCost = stepCost(nextX, nextY, walkableTiles);
						if (tileCost != -1) {
							newCost = (short) (current.cost + tileCost);
							if ((neighbor.mark == openMark || neighbor.mark == closedMark)
									&& neighbor.cost <= newCost) {
								continue;
							}
							neighbor.parentX = curX;
							neighbor.parentY = curY;
							neighbor.cost = newCost;
							// Example: neighbour (3, 4) with goal (5, 1) gets 2 * (2 + 3) = 10
							// added to its cost.
							heuristic = (short) (2 * (Math.abs(nextX - goalX) + Math
									.abs(nextY - goalY)));
							neighbor.priority = (short) (newCost + heuristic);
							heapPush(neighborKey);
							neighbor.mark = openMark;
						}
					}
				}
			}
			expandCount++;
			current.mark = closedMark;
		}
		pathLength = 0;
		if (!found) {
			if (found || heapSize <= 0) {
				return 0;
			}
			// Partial path: the open cell with the lowest priority becomes the end point, so the
			// route heads toward the goal without reaching it.
			currentKey = heapPop();
			short endX = (short) (currentKey & 0xffff);
			short endY = (short) (currentKey >> 16);
			Integer key = new Integer((endY << 16) + endX);
			PathNode endNode = (PathNode) nodes.get(key);
			// Follows parents to the self-linked start; at most 95 cells are collected plus the
			// last one, so output arrays need room for 96.
			while ((endX != endNode.parentX || endY != endNode.parentY)
					&& pathLength < 95) {
				pathX[pathLength] = endX;
				pathY[pathLength] = endY;
				pathLength++;
				endX = endNode.parentX;
				endY = endNode.parentY;
				key = new Integer((endY << 16) + endX);
				endNode = (PathNode) nodes.get(key);
			}
			pathX[pathLength] = endX;
			pathY[pathLength] = endY;
			pathLength++;
			for (int i = 0; i < pathLength; i++) {
				outX[i] = pathX[pathLength - i - 1];
				outY[i] = pathY[pathLength - i - 1];
			}
			return pathLength;
		}
		short currentX = (short) goalX;
		short currentY = (short) goalY;
		Integer key = new Integer((currentY << 16) + currentX);
		PathNode endNode = (PathNode) nodes.get(key);
		while ((currentX != endNode.parentX || currentY != endNode.parentY)
				&& pathLength < 95) {
			pathX[pathLength] = currentX;
			pathY[pathLength] = currentY;
			pathLength++;
			currentX = endNode.parentX;
			currentY = endNode.parentY;
			key = new Integer((currentY << 16) + currentX);
			endNode = (PathNode) nodes.get(key);
		}
		pathX[pathLength] = currentX;
		pathY[pathLength] = currentY;
		pathLength++;
		for (int i = 0; i < pathLength; i++) {
			outX[i] = pathX[pathLength - i - 1];
			outY[i] = pathY[pathLength - i - 1];
		}

		return pathLength;
	}

	/**
	 * Returns 1 for tiles in the allowed list and -1, treated as impassable, for any other; the
	 * index uses TileMap's width, not PathFinder's.
	 */
	public static final int stepCost(int tileX, int tileY, int[] allowed) {
		int tileIndex = tileY * TileMap.mapWidth + tileX;
		int tile = TileMap.cellAt(tileIndex);
		for (int i = 0; i < allowed.length; i++) {
			if (tile == allowed[i]) {
				return 1;
			}
		}
		return -1;
	}

	public static final void heapPush(int value) {
		heapSize++;
		int i = heapSize;
		PathNode valueNode = (PathNode) nodes.get(new Integer(value));
		// Sift up: each parent with a higher priority moves down until the new key's priority is
		// not below its parent's.
		while (i != 1) {
			PathNode parentNode = (PathNode) nodes.get(new Integer(heap[i >> 1]));
			if (valueNode.priority >= parentNode.priority) {
				break;
			}
			heap[i] = heap[i >> 1];
			i >>= 1;
		}
		heap[i] = value;
	}

	public static final int heapPop() {
		int result = heap[1];
		int lastValue = heap[heapSize];
		PathNode lastNode = (PathNode) nodes.get(new Integer(lastValue));
		heapSize--;
		int i = 1;
		while (i << 1 <= heapSize) {
			int childIndex = i << 1;
			PathNode childNode = (PathNode) nodes.get(new Integer(heap[childIndex]));
			PathNode nextChildNode = (PathNode) nodes.get(new Integer(heap[childIndex + 1]));
			PathNode smallerChild = childNode;
			// The right child is only compared when it lies inside the heap.
			if (childIndex < heapSize && childNode.priority > nextChildNode.priority) {
				smallerChild = nextChildNode;
				childIndex++;
			}
			if (lastNode.priority <= smallerChild.priority) {
				break;
			}
			heap[i] = heap[childIndex];
			i = childIndex;
		}
		heap[i] = lastValue;
		return result;
	}
}

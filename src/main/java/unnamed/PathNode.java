/*
 * Plain mutable holder of four short fields and one byte field, with no methods or checks.
 */
package unnamed;

public final class PathNode {
	public short priority;
	public short cost;
	public short parentX;
	public short parentY;
	public byte mark;
}

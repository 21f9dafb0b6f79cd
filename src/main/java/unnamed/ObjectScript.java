/*
 * Holds one scripted map object whose integer type chooses both the operand arrays the constructor
 * allocates and how decode and update treat them. A caller builds the object with its type, calls
 * decode once to read its operands from a DataReader, then calls update each frame. Type 105 sets
 * off a timed chain of explosions and then marks itself finished. Types 6 and 24 are player
 * trigger zones that start scripts through GameCanvas2.scriptVm: type 6 once, type 24 on each
 * entry and each exit. Types 3, 9 and 10 are decoded but not updated, and the remaining allocated
 * types take part in neither.
 */
package unnamed;

import java.io.IOException;

public class ObjectScript {

    /** Position in fixed point (pixels << 8). */
    public int posX, posY;
    /** Script type id — selects decode/update behavior. */
    public int type;
    /** The id that scripts find the object by. */
    public int tag;
    /** State of the object's state machine. */
    public int state;
    /** Byte parameters decoded from operands. */
    public byte[] data;
    /** Short parameters decoded from operands. */
    public short[] shorts;
    /** Extra integer parameters. */
    public int[] ints;

    /** Set once the script has run to its end. */
    public boolean finished = false;

    /**
     * Leaves type 0 and every array null, so decode and update fall through to their default
     * cases.
     */
    public ObjectScript() {
    }

    /**
     * Types 6 and 24 get no shorts array here, because decode sizes it from a count read from the
     * stream.
     */
    public ObjectScript(int type) {
        this.type = type;
        switch (type) {
            case 105:
                shorts = new short[9];
                break;
            case 15:
                shorts = new short[2];
                break;
            case 103:
                data = new byte[5];
                ints = new int[9];
                break;
            // State 0 is the armed state of the trigger zones: for type 6 it means not yet fired,
            // and for type 24 it means the player is outside.
            case 6:
                data = new byte[6];
                state = 0;
                break;
            case 24:
                data = new byte[8];
                state = 0;
                break;
            case 14:
                data = new byte[1];
                shorts = new short[2];
                break;
            case 13:
                data = new byte[4];
                shorts = new short[3];
                break;
            case 11:
                data = new byte[8];
                break;
            case 9:
                data = new byte[5];
                shorts = new short[1];
                break;
            case 4:
                data = new byte[4];
                shorts = new short[2];
                break;
            case 3:
                data = new byte[12];
                shorts = new short[8];
                break;
            case 10:
                data = new byte[2];
                break;
            case 2:
                data = new byte[6];
                break;
            case 26:
                data = new byte[6];
                break;
            case 27:
                data = new byte[3];
                shorts = new short[4];
                ints = new int[1];
                break;
            default:
                // Other types allocate nothing.
                break;
        }
    }

    /** Decodes this script's operands from the stream. */
    public void decode(DataReader in) {
        // Operands are read in stream order, which is not index order, so reordering these reads
        // changes the format. Any exception, including an IOException from readHeader or an index
        // error, is caught and printed, and the fields read before it keep their new values.
        try {
            switch (type) {
                case 10:
                    // The tag is stored as 0..255, but the data bytes stay signed even where the
                    // read was masked first; code that needs one unsigned masks it again with
                    // 0xff, as update does with data[3].
                    this.tag = in.read() & 0xff;
                    this.data[0] = (byte) in.read();
                    this.data[1] = (byte) in.read();
                    break;

                case 9:
                    this.tag = in.read() & 0xff;
                    this.data[0] = (byte) in.read();
                    this.data[1] = (byte) (in.read() & 0xff);
                    this.data[2] = (byte) (in.read() & 0xff);
                    this.data[3] = (byte) (in.read() & 0xff);
                    this.data[4] = (byte) (in.read() & 0xff);
                    this.shorts[0] = in.readShort();
                    break;

                // Type 3 puts the header in data[0..4] and its remaining bytes in data[6..11];
                // data[5] is left unfilled.
                case 3:
                    this.tag = in.read() & 0xff;
                    readHeader(in);
                    this.shorts[0] = in.readShort();
                    this.data[6] = (byte) in.read();
                    this.data[7] = (byte) (in.read() & 0xff);
                    this.data[8] = (byte) (in.read() & 0xff);
                    this.shorts[1] = in.readShort();
                    this.data[9] = (byte) in.read();
                    this.shorts[2] = in.readShort();
                    this.shorts[3] = in.readShort();
                    this.shorts[4] = in.readShort();
                    this.shorts[5] = in.readShort();
                    this.shorts[6] = in.readShort();
                    this.data[10] = (byte) in.read();
                    this.data[11] = (byte) in.read();
                    this.shorts[7] = in.readShort();
                    break;

                // Layout: tag, argument count into data[5], the zone position in shorts[0] and
                // shorts[1], the five header bytes, the script id into shorts[2], then one short
                // per argument.
                case 6:
                    this.tag = in.read() & 0xff;
                    this.data[5] = (byte) in.read();
                    // The array is sized from the count just read: with a count of 2 it gets 5
                    // slots, and the arguments land in shorts[3] and shorts[4].
                    this.shorts = new short[3 + this.data[5]];
                    this.shorts[0] = in.readShort();
                    this.shorts[1] = in.readShort();
                    readHeader(in);
                    this.shorts[2] = in.readShort();
                    for (int i = 0; i < this.data[5]; i++) {
                        this.shorts[3 + i] = in.readShort();
                    }
                    break;

                // Type 24 reads no tag. data[5] is the total argument count, data[6] the count for
                // the enter script shorts[2], and data[7] the count for the leave script
                // shorts[3]. Because update reads enter arguments from shorts[4] on and leave
                // arguments directly after them, the stream needs data[5] = data[6] + data[7].
                case 24:
                    this.data[5] = (byte) in.read();
                    this.shorts = new short[4 + this.data[5]];
                    this.shorts[0] = in.readShort();
                    this.shorts[1] = in.readShort();
                    readHeader(in);
                    this.shorts[2] = in.readShort();
                    this.data[6] = (byte) (in.read() & 0xff);
                    this.shorts[3] = in.readShort();
                    this.data[7] = (byte) (in.read() & 0xff);
                    for (int i = 0; i < this.data[5]; i++) {
                        this.shorts[4 + i] = in.readShort();
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Updates this object once per frame. */
    public void update() {
        switch (type) {
            // shorts[8] counts updates. On updates 8, 16, 24 and 32 an explosion goes off at a
            // random part of frame shorts[7] of sprite 2, and on update 33 the object is marked
            // finished.
            case 105:
                this.shorts[8]++;
                if (this.shorts[8] % 8 == 0) {
                    Sprite sprite = GameCanvas2.sprites[2];
                    // The parts of frame f run from frameStarts[f] up to frameStarts[f + 1], so
                    // this difference is the part count from which one part is picked.
                    int partCount = sprite.frameStarts[this.shorts[7] + 1]
                             - sprite.frameStarts[this.shorts[7]];
                    int part = GameMath.nextRandomBelow(partCount);
                    int offsetX = sprite.partX[sprite.frameStarts[this.shorts[7]]
                                          + part];
                    int offsetY = sprite.partY[sprite.frameStarts[this.shorts[7]]
                                          + part];
                    if (Sprite.useAltBank && GameCanvas2.mapType != 3) {
                        offsetX >>= 1;
                        offsetY >>= 1;
                    }
                    // shorts[5] is halved before each explosion, with a floor of 2: starting from
                    // 20, the four explosions get 10, 5, 2 and 2.
                    this.shorts[5] = (short) (this.shorts[5] / 2);
                    this.shorts[5] = this.shorts[5] < 2 ? 2
                                                        : this.shorts[5];
                    // Shift binds looser than +, so each coordinate is (pixel + offset) << 8,
                    // which is the fixed-point form posX uses.
                    GameCanvas2.explode(this.shorts[0] + offsetX << 8,
                                        this.shorts[1] + offsetY << 8,
                                        this.shorts[2], this.shorts[3],
                                        this.shorts[5], this.shorts[4],
                                        (byte) 0);
                }
                // This runs once, on the update of the third explosion, and raises
                // TileMap.groundChanged together with the flag bit.
                if (this.shorts[8] == 24) {
                    GameCanvas2.setFlagBits(this.shorts[6], 64);
                    TileMap.groundChanged = true;
                }
                if (this.shorts[8] > 32) {
                    this.finished = true;
                }
                break;

            case 6:
                // State 1 is set on the first frame the player is inside, so every later update
                // stops here.
                if (this.state == 1) {
                    break;
                }
                boolean playerInTrigger;
                // If data[0] is 2, the zone position, the header and the player's pixel position
                // and data go to GameMath.shapesCollide. Otherwise data[3] acts as a diameter, and
                // the player is tested against a circle offset by data[1] and data[2]. Example:
                // shorts[0]=100, shorts[1]=50, data[1]=4, data[2]=0 and data[3]=20 give radius 10
                // centred at (114, 60).
                if (this.data[0] == 2) {
                    playerInTrigger =
                        GameMath.shapesCollide(this.shorts[0], this.shorts[1],
                                               this.data,
                                               GameCanvas2.player.posX >> 8,
                                               GameCanvas2.player.posY >> 8,
                                               GameCanvas2.player.data);
                } else {
                    playerInTrigger =
                        GameMath.pointInCircle(GameCanvas2.player.posX >> 8,
                                               GameCanvas2.player.posY >> 8,
                                               this.data[1] + this.shorts[0]
                                               + ((this.data[3] & 0xff) >> 1),
                                               this.data[2] + this.shorts[1]
                                               + ((this.data[3] & 0xff) >> 1),
                                               (this.data[3] & 0xff) >> 1);
                }
                if (playerInTrigger) {
                    // With a count of 0 the script receives null, not an empty array.
                    int[] args = null;
                    if (this.data[5] > 0) {
                        args = new int[this.data[5]];
                        for (int i = 0; i < this.data[5]; i++) {
                            args[i] = this.shorts[3 + i];
                        }
                    }
                    // The trigger is spent even when shorts[2] is -1; in that case no script
                    // starts.
                    this.state = 1;
                    if (this.shorts[2] != -1) {
                        GameCanvas2.scriptVm.spawnWithArgs(this.shorts[2], -1,
                                                            args);
                    }
                }
                break;

            case 24:
                // Type 24 tracks the player across frames, with state 0 for outside and 1 for
                // inside. update never sets state 2 itself; once set, it silences the zone.
                if (this.state == 2) {
                    break;
                }
                boolean playerInZone;
                if (this.data[0] == 2) {
                    playerInZone =
                        GameMath.shapesCollide(this.shorts[0], this.shorts[1],
                                               this.data,
                                               GameCanvas2.player.posX >> 8,
                                               GameCanvas2.player.posY >> 8,
                                               GameCanvas2.player.data);
                } else {
                    playerInZone =
                        GameMath.pointInCircle(GameCanvas2.player.posX >> 8,
                                               GameCanvas2.player.posY >> 8,
                                               this.data[1] + this.shorts[0]
                                               + ((this.data[3] & 0xff) >> 1),
                                               this.data[2] + this.shorts[1]
                                               + ((this.data[3] & 0xff) >> 1),
                                               (this.data[3] & 0xff) >> 1);
                }
                if (playerInZone && this.state == 0) {
                    if (this.shorts[2] != -1) {
                        int[] enterArgs = null;
                        if (this.data[6] > 0) {
                            enterArgs = new int[this.data[6]];
                            for (int i = 0; i < this.data[6]; i++) {
                                enterArgs[i] = this.shorts[4 + i];
                            }
                        }
                        GameCanvas2.scriptVm.spawnWithArgs(this.shorts[2],
                                                            -1, enterArgs);
                    }
                    this.state = 1;
                    break;
                }
                if (!playerInZone && this.state == 1) {
                    if (this.shorts[3] != -1) {
                        int[] leaveArgs = null;
                        if (this.data[7] > 0) {
                            leaveArgs = new int[this.data[7]];
                            for (int i = 0; i < this.data[7]; i++) {
                                // Leave arguments follow the enter ones: with data[6]=2 and
                                // data[7]=1, the single leave argument is shorts[6].
                                leaveArgs[i] = this.shorts[4 + this.data[6] + i];
                            }
                        }
                        GameCanvas2.scriptVm.spawnWithArgs(this.shorts[3],
                                                            -1, leaveArgs);
                    }
                    this.state = 0;
                }
                break;

            default:
                break;
        }
    }

    /** Draws this object; the base script draws nothing. */
    public void draw(GfxCanvas g) {
    }

    /** Reads the five header bytes of the script operands. */
    public final void readHeader(DataReader in) throws IOException {
        // Needs data to hold at least five bytes. update uses data[0] to pick the test and
        // data[1]..data[3] for the circle, while data[4] reaches shapesCollide only as part of the
        // array.
        this.data[0] = (byte) in.read();
        this.data[1] = (byte) in.read();
        this.data[2] = (byte) in.read();
        this.data[3] = (byte) in.read();
        this.data[4] = (byte) in.read();
    }
}

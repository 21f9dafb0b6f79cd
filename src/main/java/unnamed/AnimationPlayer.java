/*
 * Steps and draws one frame-based animation taken from the shared sprite table
 * GameCanvas2.sprites, chosen by animId. setSequence or setFrameIndex places the playhead and
 * loads that frame's tick count. Each advance call counts the ticks down and then moves to the
 * next frame, or to the previous one when flag 0x1000 is set. The draw methods render the current
 * frame or a given one. Bit 0x800 holds the end frame instead of looping, bit 0x20 marks that the
 * end was reached, and the low three bits of flags are passed to the sprite's draw calls.
 */
package unnamed;

public final class AnimationPlayer {

    public int animId;
    public int sequence;
    public int frameIndex;
    public int frameTicks;
    public int flags;
    /**
     * The defaults, -1 and 0, are the same values the draw methods put back on the shared Sprite
     * after drawing.
     */
    public int variant = -1;
    public int bank;

    public AnimationPlayer() {
        this.bank = 0;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
        // Backward playback starts on the last frame of the sequence so that advance can count
        // down toward index 0.
        if ((this.flags & 0x1000) == 0) {
            this.frameIndex = 0;
        } else {
            this.frameIndex = GameCanvas2.sprites[this.animId].getSequenceLength(sequence) - 1;
        }
        this.frameTicks = GameCanvas2.sprites[this.animId].getFrameTicks(this.sequence, this.frameIndex);
        // Clearing 0x20 makes isFinished return false again while ticks remain.
        this.flags &= 0xffffffdf;
    }

    public final void setFrameIndex(int value) {
        this.frameIndex = value;
        this.frameTicks = GameCanvas2.sprites[this.animId].getFrameTicks(this.sequence, this.frameIndex);
        this.flags &= 0xffffffdf;
    }

    public final int getFrameCount() {
        return GameCanvas2.sprites[this.animId].getSequenceLength(this.sequence);
    }

    public final int getFrameId() {
        Sprite sprite = GameCanvas2.sprites[this.animId];
        // sequenceStarts gives where the sequence begins in the flat sequenceFrames table, and
        // adding frameIndex picks this frame's id.
        return sprite.sequenceFrames[sprite.sequenceStarts[this.sequence] + this.frameIndex];
    }

    public final void advance() {
        // With zero ticks the player does not move, and isFinished reports true for it.
        if (this.frameTicks != 0) {
            // Both 0x800 and 0x20 set means a held animation has already reached its end, so it
            // freezes on that frame and keeps 0x20 set.
            if ((this.flags & 0x820) == 2080) {
                return;
            } else {
                // 0x20 is cleared on every running tick, so for a looping animation it is set only
                // on the tick that wraps.
                this.flags &= 0xffffffdf;
                --this.frameTicks;
                if (this.frameTicks <= 0) {
                    Sprite sprite = GameCanvas2.sprites[this.animId];
                    if ((this.flags & 0x1000) == 0) {
                        ++this.frameIndex;
                        // Example: in a 3-frame sequence, index 2 steps to 3. With 0x800 set it
                        // goes back to 2, otherwise it wraps to 0, and in both cases 0x20 is set.
                        if (this.frameIndex >= sprite.getSequenceLength(this.sequence)) {
                            if ((this.flags & 0x800) != 0) {
                                --this.frameIndex;
                            } else {
                                this.frameIndex = 0;
                            }
                            this.flags |= 0x20;
                        }
                    } else {
                        --this.frameIndex;
                        if (this.frameIndex < 0) {
                            if ((this.flags & 0x800) != 0) {
                                ++this.frameIndex;
                            } else {
                                this.frameIndex = GameCanvas2.sprites[this.animId].getSequenceLength(this.sequence) - 1;
                            }
                            this.flags |= 0x20;
                        }
                    }
                    // The new duration is loaded after the index settles, so a held frame starts
                    // its own tick count again.
                    this.frameTicks = sprite.getFrameTicks(this.sequence, this.frameIndex);
                }
            }
        }
    }

    public final boolean isFinished() {
        // True when no ticks remain or when the end was reached on the last tick.
        if (this.frameTicks != 0 && (this.flags & 0x20) == 0) {
            return false;
        }
        return true;
    }

    public final void drawCurrent(GfxCanvas g, int x, int y) {
        Sprite sprite = GameCanvas2.sprites[this.animId];
        // Every player with the same animId shares one Sprite, so variant and bank are written
        // just before the draw and reset just after, which keeps them out of other draws.
        Sprite.setRenderer(g);
        sprite.variantIndex = this.variant;
        sprite.bankIndex = this.bank;
        // Subtracting the camera position turns world coordinates into screen ones; drawAbsolute
        // leaves them as given.
        sprite.drawSequence(this.sequence, this.frameIndex, x - Camera.cameraX, y - Camera.cameraY, this.flags & 7);
        sprite.variantIndex = -1;
        sprite.bankIndex = 0;
    }

    public final void drawAbsolute(GfxCanvas g, int x, int y) {
        Sprite sprite = GameCanvas2.sprites[this.animId];
        Sprite.setRenderer(g);
        sprite.variantIndex = this.variant;
        sprite.bankIndex = this.bank;
        sprite.drawSequence(this.sequence, this.frameIndex, x, y, this.flags & 7);
        sprite.variantIndex = -1;
        sprite.bankIndex = 0;
    }

    public final void drawSequenceFrame(GfxCanvas g, int sequence, int frameNum, int x, int y) {
        Sprite sprite = GameCanvas2.sprites[this.animId];
        Sprite.setRenderer(g);
        sprite.variantIndex = this.variant;
        sprite.bankIndex = this.bank;
        sprite.drawSequence(sequence, frameNum, x - Camera.cameraX, y - Camera.cameraY, this.flags & 7);
        sprite.variantIndex = -1;
        sprite.bankIndex = 0;
    }

    public final void drawFrame(GfxCanvas g, int frameId, int x, int y) {
        Sprite sprite = GameCanvas2.sprites[this.animId];
        Sprite.setRenderer(g);
        sprite.variantIndex = this.variant;
        sprite.bankIndex = this.bank;
        sprite.drawFrame(frameId, x - Camera.cameraX, y - Camera.cameraY, this.flags & 7);
        sprite.variantIndex = -1;
        sprite.bankIndex = 0;
    }

    public final void drawByIndex(GfxCanvas g, int x, int y) {
        Sprite sprite = GameCanvas2.sprites[this.animId];
        Sprite.setRenderer(g);
        sprite.variantIndex = this.variant;
        sprite.bankIndex = this.bank;
        // frameIndex is passed straight to drawFrame as a frame id; it is not looked up through
        // the sequence table the way getFrameId does.
        sprite.drawFrame(this.frameIndex, x - Camera.cameraX, y - Camera.cameraY, this.flags & 7);
        sprite.variantIndex = -1;
        sprite.bankIndex = 0;
    }
}

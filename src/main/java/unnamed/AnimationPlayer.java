package unnamed;

public final class AnimationPlayer {

    public int animId;
    public int frame;
    public int frameIndex;
    public int frameTicks;
    public int flags;
    public int tint = -1;
    public int alpha;

    public AnimationPlayer() {
        this.alpha = 0;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
        if ((this.flags & 0x1000) == 0) {
            this.frameIndex = 0;
        } else {
            this.frameIndex = GameCanvas2.sprites[this.animId].getSequenceLength(frame) - 1;
        }
        this.frameTicks = GameCanvas2.sprites[this.animId].getSequenceValue(this.frame, this.frameIndex);
        this.flags &= 0xffffffdf;
    }

    public final void setSequenceIndex(int value) {
        this.frameIndex = value;
        this.frameTicks = GameCanvas2.sprites[this.animId].getSequenceValue(this.frame, this.frameIndex);
        this.flags &= 0xffffffdf;
    }

    public final int getFrameCount() {
        return GameCanvas2.sprites[this.animId].getSequenceLength(this.frame);
    }

    public final int getFrameValue() {
        Sprite spr = GameCanvas2.sprites[this.animId];
        return spr.partIds[spr.sequenceStarts[this.frame] + this.frameIndex];
    }

    public final void advance() {
        if (this.frameTicks != 0) {
            if ((this.flags & 0x820) == 2080) {
                return;
            } else {
                this.flags &= 0xffffffdf;
                --this.frameTicks;
                if (this.frameTicks <= 0) {
                    Sprite spr = GameCanvas2.sprites[this.animId];
                    if ((this.flags & 0x1000) == 0) {
                        ++this.frameIndex;
                        if (this.frameIndex >= spr.getSequenceLength(this.frame)) {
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
                                this.frameIndex = GameCanvas2.sprites[this.animId].getSequenceLength(this.frame) - 1;
                            }
                            this.flags |= 0x20;
                        }
                    }
                    this.frameTicks = spr.getSequenceValue(this.frame, this.frameIndex);
                }
            }
        }
    }

    public final boolean isFinished() {
        if (this.frameTicks != 0 && (this.flags & 0x20) == 0) {
            return false;
        }
        return true;
    }

    public final void drawCurrent(GfxCanvas g, int x, int y) {
        Sprite spr = GameCanvas2.sprites[this.animId];
        Sprite.setRenderer(g);
        spr.variantIndex = this.tint;
        spr.bankIndex = this.alpha;
        spr.drawSequence(this.frame, this.frameIndex, x - Camera.cameraX, y - Camera.cameraY, this.flags & 7);
        spr.variantIndex = -1;
        spr.bankIndex = 0;
    }

    public final void drawAbsolute(GfxCanvas g, int x, int y) {
        Sprite spr = GameCanvas2.sprites[this.animId];
        Sprite.setRenderer(g);
        spr.variantIndex = this.tint;
        spr.bankIndex = this.alpha;
        spr.drawSequence(this.frame, this.frameIndex, x, y, this.flags & 7);
        spr.variantIndex = -1;
        spr.bankIndex = 0;
    }

    public final void drawInRect(GfxCanvas g, int frame, int index, int x, int y) {
        Sprite spr = GameCanvas2.sprites[this.animId];
        Sprite.setRenderer(g);
        spr.variantIndex = this.tint;
        spr.bankIndex = this.alpha;
        spr.drawSequence(frame, index, x - Camera.cameraX, y - Camera.cameraY, this.flags & 7);
        spr.variantIndex = -1;
        spr.bankIndex = 0;
    }

    public final void drawFrame(GfxCanvas g, int frame, int x, int y) {
        Sprite spr = GameCanvas2.sprites[this.animId];
        Sprite.setRenderer(g);
        spr.variantIndex = this.tint;
        spr.bankIndex = this.alpha;
        spr.drawFrame(frame, x - Camera.cameraX, y - Camera.cameraY, this.flags & 7);
        spr.variantIndex = -1;
        spr.bankIndex = 0;
    }

    public final void drawByIndex(GfxCanvas g, int x, int y) {
        Sprite spr = GameCanvas2.sprites[this.animId];
        Sprite.setRenderer(g);
        spr.variantIndex = this.tint;
        spr.bankIndex = this.alpha;
        spr.drawFrame(this.frameIndex, x - Camera.cameraX, y - Camera.cameraY, this.flags & 7);
        spr.variantIndex = -1;
        spr.bankIndex = 0;
    }
}

package unnamed;

public final class Tile
extends ObjectScript {

    public static int[] dieFrames;
    public static int[] carryFrames;
    public int damage;
    public int recharge;
    public boolean readyToAttack;
    public boolean showOverlay;
    public boolean pendingDeath;
    public boolean harvested;
    public boolean provoked;
    public boolean engaged;
    public static int[] gatherFrames;
    public static int[] collectFrames;
    public int selectedItem = -1;
    public int flashX;
    public AnimationPlayer sprite;
    public AnimationPlayer shadowSprite;
    public AnimationPlayer statusSprite;
    public Actor linked;
    public int leashTimer = 0;
    public int effectY;
    public int cooldown;
    public PlayerUnit target;
    public boolean moving;
    public PlayerUnit lastAttacker;
    public int targetX;
    public int targetY;
    public int pathIndex;
    public int aggro;
    public int moveX;
    public int moveY;
    public int maxHealth;
    public int speedScale;
    public int facing;
    public int baseFacing;
    public int timer;
    public int kind;
    public int health;
    public int pathLength;
    public short[] pathXs;
    public short[] pathYs;
    public int phase;
    public boolean flashing;
    public int phaseTicks;
    public int homeX;
    public int homeY;
    public byte[] waypointTimes;
    public short[] waypointX;
    public byte[] waypointFlags;
    public int waypointIndex;
    public int waypointStep;
    public int[] waypointData;
    public Soldier goal = null;
    public byte flags;
    public boolean charging;
    public AnimationPlayer effectSprite;
    public int effectX;
    public int returnX;
    public int returnY;
    public int returnIndex;

    public static final boolean isStructure(ObjectScript object) {
        if (object.type == 4) {
            return true;
        }
        return false;
    }

    public Tile() {
        super(4);
        this.pathXs = new short[96];
        this.pathYs = new short[96];
        this.pathLength = 0;
        this.pathIndex = 0;
        this.targetX = -1;
        this.targetY = -1;
        this.sprite = new AnimationPlayer();
        this.shadowSprite = new AnimationPlayer();
        this.effectSprite = new AnimationPlayer();
        this.effectSprite.animId = 5;
        this.statusSprite = null;
        this.target = GameCanvas2.player;
        this.provoked = false;
        this.engaged = false;
        this.harvested = false;
        this.moving = false;
        this.pendingDeath = false;
        this.showOverlay = false;
        this.lastAttacker = null;
        this.readyToAttack = true;
        this.flashing = false;
        this.flashX = 0;
        this.goal = null;
        this.linked = null;
    }

    public final boolean isWalker() {
        if (this.kind != 2 && this.kind != 7 && this.kind != 10 || this.harvested) {
            return false;
        }
        return true;
    }

    public final void decode(DataReader dataReader) {
        try {
            int n;
            this.mode = dataReader.readShort() & 65535;
            this.posX = dataReader.readShort() << 8;
            this.posY = dataReader.readShort() << 8;
            this.kind = dataReader.read() & 255;
            this.baseFacing = this.facing = dataReader.read();
            this.maxHealth = this.health = this.getTemplate().shorts[0];
            this.sprite.animId = this.getTemplate().data[6];
            this.shadowSprite.animId = this.sprite.animId;
            this.sprite.setFrame(PlayerUnit.idleFrames[this.facing]);
            this.shadowSprite.setFrame(PlayerUnit.defaultFrames[this.facing]);
            this.flags = (byte)dataReader.read();
            if (this.isWalker() || (this.flags & 32) != 0) {
                this.statusSprite = new AnimationPlayer();
                this.statusSprite.animId = 0;
                this.statusSprite.setFrame(336);
            }
            this.setVariant((byte)(dataReader.read() & 255));
            this.data[0] = (byte)(dataReader.read() & 255);
            this.data[1] = (byte)(dataReader.read() & 255);
            this.data[2] = (byte)(dataReader.read() & 255);
            this.data[3] = (byte)(dataReader.read() & 255);
            this.shorts[0] = dataReader.readShort();
            this.recharge = this.getTemplate().data[8];
            int n4 = (dataReader.read() & 255) << 1;
            if (n4 > 0 && this.isWalker()) {
                this.homeX = dataReader.readShort();
                this.homeY = dataReader.readShort();
                dataReader.read();
                this.shorts[1] = dataReader.readShort();
                dataReader.read();
                n4 -= 2;
            }
            if (n4 > 0) {
                this.waypointData = new int[n4];
                this.waypointTimes = new byte[n4 >> 1];
                this.waypointX = new short[n4 >> 1];
                this.waypointFlags = new byte[n4 >> 1];
                n = 0;
                while (n < this.waypointData.length >> 1) {
                    this.waypointData[n << 1] = dataReader.readShort();
                    this.waypointData[(n << 1) + 1] = dataReader.readShort();
                    this.waypointTimes[n] = (byte)(dataReader.read() & 255);
                    this.waypointX[n] = dataReader.readShort();
                    this.waypointFlags[n] = (byte)(dataReader.read() & 255);
                    ++n;
                }
                this.waypointIndex = 0;
                this.waypointStep = 1;
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public final void setVariant(int n) {
        this.sprite.tint = n;
        this.shadowSprite.tint = n;
        this.sprite.alpha = 1;
        this.shadowSprite.alpha = 1;
    }

    public final void updateOverlay() {
        if ((this.flags & 32) != 0 && GameCanvas2.player != null) {
            if (this.aggro != 0) {
                if (this.statusSprite.frame != 335) {
                    this.statusSprite.setFrame(335);
                }
                this.showOverlay = true;
                return;
            }
            if (this.leashTimer < 30) {
                if (this.statusSprite.frame != 336) {
                    this.statusSprite.setFrame(336);
                }
                this.showOverlay = true;
                return;
            }
        }
        this.showOverlay = false;
    }

    public final void returnToIdle() {
        if (this.state == 11 || this.state == 1 || this.state == 17) {
            return;
        }
        if (this.waypointData != null && (this.flags & 2) != 0) {
            this.setState(7);
            return;
        }
        this.setState(0);
    }

    public static final int lookupHeight(int n) {
        Sprite sprite = GameCanvas2.sprites[0];
        short s = sprite.partIds[sprite.sequenceStarts[PlayerUnit.slotFrames[n]]];
        return sprite.partY[sprite.frameStarts[s + 1] - 1];
    }

    public final void updateShadow() {
        int n;
        if ((n = this.frameForState(this.targetDirection())) != this.shadowSprite.frame) {
            this.shadowSprite.setFrame(n);
            this.shadowSprite.setSequenceIndex(this.sprite.frameIndex % this.shadowSprite.getFrameCount());
            this.damage = Tile.lookupHeight(this.targetDirection());
        }
    }

    public final int frameForState(int n) {
        switch (this.state) {
            case 12: {
                if (!this.engaged) {
                    return PlayerUnit.reloadFrames[n];
                }
                return PlayerUnit.crouchReloadFrames[n];
            }
            case 16: {
                return PlayerUnit.defaultFrames[n];
            }
            case 10: {
                return PlayerUnit.deathFrames[n];
            }
            case 9: {
                if (!this.engaged) {
                    return PlayerUnit.guardFrames[n];
                }
                return PlayerUnit.gatherFrames[n];
            }
            case 14: {
                break;
            }
            case 2: {
                if (!this.engaged) {
                    return PlayerUnit.slotFrames[n];
                }
                return PlayerUnit.crouchSlotFrames[n];
            }
            case 13: {
                if (!this.engaged) {
                    return PlayerUnit.slotFrames[n];
                }
                return PlayerUnit.crouchSlotFrames[n];
            }
            case 15: {
                return PlayerUnit.gatherFrames[n];
            }
            case 0: 
            case 18: {
                if (!this.engaged) {
                    return PlayerUnit.defaultFrames[n];
                }
                return PlayerUnit.defaultFrames[n];
            }
            case 7: {
                if (this.timer < 0) {
                    return PlayerUnit.defaultFrames[this.pathDirection()];
                }
                return PlayerUnit.standFrames[this.pathDirection()];
            }
            case 4: 
            case 5: 
            case 6: 
            case 8: 
            case 11: {
                return PlayerUnit.standFrames[this.pathDirection()];
            }
        }
        return PlayerUnit.defaultFrames[n];
    }

    public final int targetDirection() {
        if (this.aggro != 0 && this.state != 10 && this.state != 11) {
            return GameCanvas2.directionOf(this.target.posX - this.posX >> 8, this.target.posY - this.posY >> 8);
        }
        return this.facing;
    }

    public final int pathDirection() {
        int n = 0;
        int n2 = 0;
        if (this.pathIndex < this.pathLength - 1) {
            n = this.pathXs[this.pathIndex + 1] - this.pathXs[this.pathIndex];
            n2 = this.pathYs[this.pathIndex + 1] - this.pathYs[this.pathIndex];
        } else if (this.pathIndex > 0) {
            n = this.pathXs[this.pathIndex] - this.pathXs[this.pathIndex - 1];
            n2 = this.pathYs[this.pathIndex] - this.pathYs[this.pathIndex - 1];
        } else {
            return this.targetDirection();
        }
        return GameCanvas2.directionOf(n <<= 8, n2 <<= 8);
    }

    public final void draw(GfxCanvas gfxCanvas) {
        int n;
        if ((this.flags & 16) != 0 && this.selectedItem != -1) {
            if (this.state != 17) {
                Dispatcher.setFont(GameCanvas2.fonts[1]);
            } else {
                Dispatcher.setFont(GameCanvas2.fonts[0]);
            }
            Dispatcher.getString(this.selectedItem, GameCanvas2.currentText);
            GameCanvas2.wrappedLines = Dispatcher.wrapText(GameCanvas2.currentText, GameCanvas2.wrappedLines, 960, (short)124);
            Dispatcher.drawGlyphs(GameCanvas2.currentText, GameCanvas2.wrappedLines, 1, GameCanvas2.wrappedLines[0], (this.posX >> 8) - Camera.cameraX, (this.posY >> 8) - Camera.cameraY - 27, 33);
            if (this.state == 1 && this.phase != 0) {
                this.sprite.drawFrame(gfxCanvas, 297, this.posX >> 8, this.posY >> 8);
                return;
            }
        }
        if (this.state == 1 && this.phase == 3) {
            this.sprite.drawFrame(gfxCanvas, 297, this.posX >> 8, this.posY >> 8);
            return;
        }
        if (this.state == 1 && this.phase == 2 || this.state == 17) {
            return;
        }
        if (this.flashing) {
            // clip to the half of the screen on the facing side of the flash line
            int n2;
            if (this.facing > 4) {
                n = 0;
                n2 = this.flashX - Camera.cameraX - 3;
            } else {
                n = this.flashX - Camera.cameraX + 3;
                n2 = 240 - (this.flashX - Camera.cameraX + 3);
            }
            gfxCanvas.setClip(n, 0, n2, 320);
        }
        n = this.posX >> 8;
        int n3 = this.posY >> 8;
        this.sprite.drawCurrent(gfxCanvas, n, n3);
        if (this.hasShadow()) {
            this.shadowSprite.drawCurrent(gfxCanvas, n, n3);
        }
        if ((this.isWalker() || this.showOverlay) && this.state != 1 && (!GameCanvas2.player.attackPending || GameCanvas2.player.controller.target != this)) {
            this.statusSprite.drawCurrent(gfxCanvas, n, n3 - 60);
        }
        if (this.isOnScreen() && GameCanvas2.player != null && GameCanvas2.player.state != 6 && this.state != 1 && this.state != 17 && GameCanvas2.player.currentType() == 2 && GameCanvas2.player.canHit(this) && !GameCanvas2.player.engaged && !GameCanvas2.player.attackPending) {
            if (Tile.isSafePath(GameCanvas2.player.posX >> 8, GameCanvas2.player.posY >> 8, this.posX >> 8, this.posY >> 8, this, GameCanvas2.player)) {
                GameCanvas2.sprites[5].drawFrame(14, n - Camera.cameraX, n3 - Camera.cameraY, 0);
            } else {
                GameCanvas2.sprites[5].drawFrame(15, n - Camera.cameraX, n3 - Camera.cameraY, 0);
            }
        }
        if (GameCanvas2.mode != 1 && GameCanvas2.mapType == 1 && this.state != 1) {
            int n4;
            if (this.health <= this.maxHealth >> 1) {
                GameCanvas2.fillColorRect(gfxCanvas, 0, (this.posX >> 8) - Camera.cameraX - 20, (this.posY >> 8) - Camera.cameraY - 55, 40, 5);
                n4 = 36 * this.health / this.maxHealth;
                GameCanvas2.fillColorRect(gfxCanvas, 65280, (this.posX >> 8) - Camera.cameraX - 18, (this.posY >> 8) - Camera.cameraY - 54, n4, 3);
            }
        }
        if (this.flashing) {
            gfxCanvas.setClip(0, 0, 240, 320);
        }
    }

    public final void drawEffect(GfxCanvas gfxCanvas) {
        if (this.state == 13) {
            this.effectSprite.drawCurrent(gfxCanvas, this.effectX >> 8, this.effectY >> 8);
            this.effectSprite.drawFrame(gfxCanvas, 28, this.effectX >> 8, this.effectY >> 8);
            return;
        }
        if (this.linked != null && this.linked.isValid()) {
            this.effectSprite.drawCurrent(gfxCanvas, this.effectX >> 8, this.effectY >> 8);
            if (this.linked.data[1] < this.linked.data[2] / 3) {
                this.effectSprite.drawFrame(gfxCanvas, 29, this.effectX >> 8, this.effectY >> 8);
                return;
            }
            if (this.linked.data[1] < 2 * this.linked.data[2] / 3) {
                this.effectSprite.drawFrame(gfxCanvas, 30, this.effectX >> 8, this.effectY >> 8);
                return;
            }
            this.effectSprite.drawFrame(gfxCanvas, 31, this.effectX >> 8, this.effectY >> 8);
        }
    }

    public final boolean hasShadow() {
        if (this.moving) {
            return false;
        }
        switch (this.state) {
            case 1: 
            case 14: 
            case 16: {
                return false;
            }
            case 4: {
                if (this.phase != 1) {
                    return false;
                }
                return true;
            }
            case 0: 
            case 18: {
                if (this.engaged) {
                    return false;
                }
                return true;
            }
        }
        return true;
    }

    public final void update() {
        if (this.state == 17) {
            return;
        }
        super.update();
        --this.cooldown;
        if (this.flashing && (this.timer > 8 || this.state == 1)) {
            this.flashing = false;
        }
        if (this.linked != null) {
            if (this.linked.isValid()) {
                this.effectSprite.advance();
            } else {
                this.linked = null;
            }
        }
        if (this.state == 1) {
            switch (this.phase) {
                case 0: {
                    if (this.sprite.isFinished()) {
                        this.phase = 1;
                        break;
                    }
                    this.sprite.advance();
                    break;
                }
                case 1: {
                    if (++this.phaseTicks >= 20) {
                        GameCanvas2.maybeSpawnBonus(this.posX, this.posY);
                        this.phase = 2;
                    }
                    break;
                }
            }
            return;
        }
        if (this.state == 14) {
            if (this.sprite.isFinished()) {
                this.setState(0);
            } else {
                this.posX -= GameCanvas2.dirUnitX[this.facing];
                this.posY -= GameCanvas2.dirUnitY[this.facing];
            }
            this.sprite.advance();
            return;
        }
        if (this.statusSprite != null) {
            this.statusSprite.advance();
        }
        int n2 = 0;
        int n3 = 0;
        this.target = GameCanvas2.player;
        int n5 = this.aggro;
        this.aggro = this.evaluateAggro();
        if (this.aggro != 3) {
            // look for an NPC that is a better target than the player
            for (int i = 0; i < GameCanvas2.allyCount; ++i) {
                if (GameCanvas2.allies[i].state == 6 || GameCanvas2.allies[i].state == 9) continue;
                PlayerUnit playerUnit = this.target;
                this.target = GameCanvas2.allies[i];
                int n4 = this.evaluateAggro();
                if (n4 == 3) {
                    this.aggro = n4;
                    break;
                }
                if (n2 != 2 && n4 == 2) {
                    n2 = n4;
                    n3 = i;
                }
                this.target = playerUnit;
            }
        }
        if (this.target == GameCanvas2.player && (this.aggro == 0 || this.aggro == 1) && n2 == 2) {
            this.aggro = n2;
            this.target = GameCanvas2.allies[n3];
        }
        switch (this.aggro) {
            case 0: {
                if ((this.state == 5 || this.state == 2) && !this.moving) {
                    if (GameMath.approxDistance(this.target.posX - this.posX, this.target.posY - this.posY) < 14080) {
                        this.setFacing(GameCanvas2.directionOf(this.target.posX - this.posX, this.target.posY - this.posY));
                    } else {
                        this.setState(9);
                    }
                }
                this.readyToAttack = true;
                break;
            }
            case 2: {
                if (this.isWalker()) {
                    this.setState(4);
                    break;
                }
                if (this.canGather()) {
                    this.beginEffect(this.target.posX, this.target.posY);
                    break;
                }
                if (this.state == 13 || this.linked != null || this.state == 10 || this.state == 11) break;
                if (!this.engaged && this.readyToAttack && this.rollAggro()) {
                    this.tryMoveTowards(this.target.posX, this.target.posY);
                    break;
                }
                if ((this.flags & 1) == 0 && !this.provoked || this.state == 10 || this.state == 11) break;
                this.moveX = this.target.posX;
                this.moveY = this.target.posY;
                this.setState(5);
                break;
            }
            case 3: {
                if (this.isWalker()) {
                    this.setState(4);
                    break;
                }
                if (this.moving || this.state == 10 || this.state == 11 || this.state == 12 || this.state == 13 || this.state == 2) break;
                if (!this.engaged && this.readyToAttack && this.rollAggro()) {
                    this.tryMoveTowards(this.target.posX, this.target.posY);
                    break;
                }
                if (this.recharge > 0) {
                    if (this.engaged) {
                        if (this.state != 16) {
                            this.setState(15);
                        }
                    } else {
                        this.setState(18);
                    }
                } else {
                    this.setState(12);
                }
            }
        }
        switch (this.state) {
            case 0: {
                int n6;
                if ((n6 = this.targetDirection()) != this.facing) {
                    this.setFacing(n6);
                }
                if (this.targetX == -1) break;
                this.setState(9);
                break;
            }
            case 1: {
                return;
            }
            case 2: {
                if (!this.charging && this.shadowSprite.isFinished()) {
                    this.timer = 0;
                    this.charging = true;
                    this.shadowSprite.advance();
                }
                if (this.timer <= this.getTemplate().data[10] || !this.charging) break;
                this.charging = false;
                if (!this.engaged) {
                    this.setState(0);
                    break;
                }
                this.setState(16);
                break;
            }
            case 4: {
                switch (this.phase) {
                    case 0: {
                        if (this.sprite.isFinished()) {
                            this.phase = 1;
                            this.planPath(this.homeX, this.homeY);
                            this.refreshSprite();
                        }
                        break;
                    }
                    case 1: {
                        if (this.stepAlongPath()) {
                            this.phase = 2;
                            this.refreshSprite();
                        }
                        break;
                    }
                    case 2: {
                        if (!this.sprite.isFinished()) break;
                        GameCanvas2.triggerNearby(this.posX >> 8, this.posY >> 8, this.getTemplate().shorts[7]);
                        this.harvested = true;
                        if (this.shorts[1] > 0) {
                            GameCanvas2.scriptVm.spawn(this.shorts[1], -1);
                        }
                        this.setState(0);
                        break;
                    }
                }
                break;
            }
            case 6: {
                if (!this.stepAlongPath()) break;
                this.targetX = -1;
                this.targetY = -1;
                this.provoked = false;
                this.setFacing(this.baseFacing);
                this.setState(0);
                break;
            }
            case 7: {
                if (this.waypointData == null || this.waypointData.length <= 0 || this.timer < 0) break;
                if (this.timer == 0) {
                    this.refreshSprite();
                }
                if (!this.stepAlongPath()) break;
                this.timer = -this.waypointTimes[this.waypointIndex];
                this.refreshSprite();
                if ((this.waypointFlags[this.waypointIndex] & 1) != 0 && this.waypointX[this.waypointIndex] > 0) {
                    GameCanvas2.scriptVm.spawn(this.waypointX[this.waypointIndex], -1);
                }
                this.waypointIndex += this.waypointStep;
                int n7 = this.waypointStep > 0 ? (this.waypointIndex < this.waypointData.length >> 1 ? 1 : 0) : (this.waypointIndex > -1 ? 1 : 0);
                if (n7 != 0) {
                    this.planPath(this.waypointData[2 * this.waypointIndex], this.waypointData[2 * this.waypointIndex + 1]);
                    break;
                }
                // reached an end of the patrol route: turn around
                this.waypointIndex = this.waypointStep > 0 ? (this.waypointData.length >> 1) - 1 : 0;
                this.waypointStep *= -1;
                this.planPath(this.waypointData[2 * this.waypointIndex], this.waypointData[2 * this.waypointIndex + 1]);
                break;
            }
            case 5: {
                if (this.stepAlongPath()) {
                    this.setState(0);
                    break;
                }
                if (GameMath.approxDistance(this.moveX - this.target.posX, this.moveY - this.target.posY) >> 8 <= 100) break;
                this.moveToward(this.target.posX, this.target.posY);
                break;
            }
            case 8: {
                if (!this.stepAlongPath()) break;
                this.setState(9);
                break;
            }
            case 9: {
                if (this.timer > 48) {
                    int cell;
                    if (GameCanvas2.mapType != 1 || GameMath.nextRandom() % 2 != 0 || (cell = GameCanvas2.findCoverSpot(this.posX, this.posY, this.target.posX, this.target.posY)) == -1) {
                        this.setState(6);
                        break;
                    }
                    this.targetX = -1;
                    this.targetY = -1;
                    this.provoked = false;
                    // packed cell: column in the low byte, row in the upper half
                    this.moveX = TileMap.collisionCellHeight * (cell & 255) << 8;
                    this.moveY = TileMap.collisionCellWidth * (cell >> 16) << 8;
                    this.setState(11);
                    break;
                }
                if (this.timer % 6 != 0) break;
                this.setFacing((this.facing + 1) % 8);
                break;
            }
            case 10: {
                if (this.aggro != 0 && this.aggro != 1 && !this.goal.findTarget()) {
                    this.goal = null;
                    this.setState(0);
                    break;
                }
                this.posX = this.goal.getMuzzleX();
                this.posY = this.goal.getMuzzleY();
                this.setFacing(this.goal.currentTowardsPlayer);
                break;
            }
            case 11: {
                if (this.goal != null && this.goal.state != 0) {
                    this.setState(0);
                    break;
                }
                if (this.stepAlongPath()) {
                    if (this.goal != null) {
                        this.setState(10);
                        break;
                    }
                    this.setState(0);
                    if (this.target == null) break;
                    this.setFacing(GameCanvas2.directionOf(this.target.posX - this.posX, this.target.posY - this.posY));
                    break;
                }
                break;
            }
            case 13: {
                if (this.shadowSprite.isFinished()) {
                    this.linked = GameCanvas2.createMissile(this.posX, this.posY, this.effectX, this.effectY, -(this.damage << 8), this.facing, 1);
                    --this.data[1];
                    this.setState(0);
                }
                this.effectSprite.advance();
                break;
            }
            case 12: {
                if (!this.shadowSprite.isFinished()) break;
                this.recharge = this.getTemplate().data[8];
                this.setState(0);
                break;
            }
            case 15: {
                if (this.timer <= 20) break;
                this.setState(2);
                break;
            }
            case 18: {
                if (this.timer <= this.getTemplate().data[11]) break;
                this.setState(2);
                break;
            }
            case 16: {
                if (this.timer <= 40) break;
                this.setState(0);
            }
        }
        this.updateShadow();
        this.sprite.advance();
        if (this.state != 10 || this.goal.state == 2) {
            this.shadowSprite.advance();
        }
        if (n5 != this.aggro && this.aggro != 0 && this.aggro != 1) {
            GameCanvas2.alertSpritesNear(this.posX >> 8, this.posY >> 8, this.target.posX >> 8, this.target.posY >> 8, this.getTemplate().shorts[6] >> 1);
        }
        ++this.timer;
    }

    public final boolean canPlaceAt(int n, int n2) {
        int n3 = 0;
        if (GameCanvas2.player != null && GameMath.approxDistance(n - GameCanvas2.player.posX, n2 - GameCanvas2.player.posY) < 25600) {
            return false;
        }
        n3 = 0;
        while (n3 < GameCanvas2.allyCount) {
            if (GameMath.approxDistance(n - GameCanvas2.allies[n3].posX, n2 - GameCanvas2.allies[n3].posY) < 25600) {
                return false;
            }
            ++n3;
        }
        return true;
    }

    public final boolean tryMoveTowards(int n, int n2) {
        int n3;
        int n4;
        int n5 = 0;
        if ((n3 = GameCanvas2.findCoverSpot(this.posX, this.posY, n, n2)) != -1) {
            n4 = TileMap.collisionCellHeight * (n3 & 255) << 8;
            n5 = TileMap.collisionCellWidth * (n3 >> 16) << 8;
            if (this.canPlaceAt(n4, n5) && GameMath.approxDistance(n - n4, n2 - n5) <= this.getTemplate().shorts[3] << 8) {
                this.moveX = n4;
                this.moveY = n5;
                this.setState(11);
                return true;
            }
        }
        return false;
    }

    public final boolean rollAggro() {
        this.moving = false;
        if (GameMath.nextRandom() % 100 < this.data[2]) {
            return true;
        }
        return false;
    }

    public final boolean rollHit(int n) {
        if (GameMath.nextRandomBelow(100 - (this.getTemplate().shorts[3] - (n >>= 8) >> 1)) > this.data[0]) {
            return true;
        }
        return false;
    }

    public final boolean canGather() {
        if (this.state == 10 || this.state == 4 || this.moving || this.linked != null || (this.flags & 4) == 0 || this.data[1] <= 0 || this.state == 13) {
            return false;
        }
        return true;
    }

    public final void beginEffect(int n, int n2) {
        this.effectX = n;
        this.effectY = n2;
        this.setState(13);
    }

    public static final boolean isSafePath(int n, int n2, int n3, int n4, Tile tile, PlayerUnit playerUnit) {
        boolean bl = GameCanvas2.hasCellOnLine(n, n2, n3, n4, 0);
        boolean bl2 = GameCanvas2.hasCellOnLine(n, n2, n3, n4, 1);
        if (!bl && !bl2) {
            return true;
        }
        if (bl) {
            return false;
        }
        if (tile.state == 14 || tile.state == 2 && tile.charging || tile.state == 15) {
            return true;
        }
        if (tile.engaged) {
            return false;
        }
        return true;
    }

    public final void fireAttack() {
        --this.recharge;
        if (this.rollHit(GameMath.approxDistance(this.posX - this.target.posX, this.posY - this.target.posY))) {
            // a miss still consumes these random draws
            GameMath.randomInRange(15, 25);
            GameMath.nextRandomBelow(2);
            GameMath.randomInRange(15, 25);
            GameMath.nextRandomBelow(2);
            return;
        }
        boolean bl = false;
        if (this.target.crouching && this.target.state != 2 && this.target.state != 7) {
            bl = GameCanvas2.isCoveredFrom(this.target.posX >> 8, this.target.posY >> 8, this.posX >> 8, this.posY >> 8, true);
        }
        if (!(bl || GameCanvas2.isBlocked(this.posX >> 8, this.posY >> 8, this.target.posX >> 8, this.target.posY >> 8))) {
            int n3 = this.target.health;
            this.target.takeDamage(this.getTemplate().data[7], this.posX, this.posY);
            if (this.target.health != n3) {
                Sprite sprite = GameCanvas2.sprites[this.target.actionTrack.animId];
                short s = sprite.partIds[sprite.sequenceStarts[this.target.actionTrack.frame]];
                short s2 = sprite.partY[sprite.frameStarts[s] + 1];
                GameCanvas2.createEffect(this.target.posX, this.target.posY + (s2 << 8), 8, 16);
            }
        }
    }

    public final void refreshSprite() {
        switch (this.state) {
            case 0: 
            case 18: {
                if (!this.engaged) {
                    this.sprite.setFrame(PlayerUnit.idleFrames[this.facing]);
                    break;
                }
                this.sprite.setFrame(PlayerUnit.crouchIdleFrames[this.facing]);
                break;
            }
            case 2: 
            case 9: 
            case 13: {
                if (!this.engaged) {
                    this.sprite.setFrame(PlayerUnit.runFrames[this.facing]);
                    break;
                }
                this.sprite.setFrame(PlayerUnit.crouchRunFrames[this.facing]);
                break;
            }
            case 12: {
                if (!this.engaged) {
                    this.sprite.setFrame(PlayerUnit.runFrames[this.facing]);
                    break;
                }
                this.sprite.setFrame(PlayerUnit.crouchRunFrames[this.facing]);
                break;
            }
            case 14: {
                this.sprite.setFrame(dieFrames[this.facing]);
                break;
            }
            case 4: {
                switch (this.phase) {
                    case 0: {
                        this.sprite.setFrame(collectFrames[this.facing]);
                        break;
                    }
                    case 1: {
                        if (this.moving) {
                            this.sprite.setFrame(PlayerUnit.dashFrames[this.facing]);
                            break;
                        }
                        this.sprite.setFrame(PlayerUnit.walkFrames[this.facing]);
                        break;
                    }
                    case 2: {
                        this.sprite.setFrame(gatherFrames[this.facing]);
                        break;
                    }
                }
                break;
            }
            case 5: 
            case 6: 
            case 8: 
            case 11: {
                if (this.moving) {
                    this.sprite.setFrame(PlayerUnit.dashFrames[this.facing]);
                    break;
                }
                this.sprite.setFrame(PlayerUnit.walkFrames[this.facing]);
                break;
            }
            case 7: {
                if (this.moving) {
                    this.sprite.setFrame(PlayerUnit.dashFrames[this.facing]);
                    break;
                }
                if (this.timer < 0) {
                    this.sprite.setFrame(PlayerUnit.idleFrames[this.facing]);
                    break;
                }
                this.sprite.setFrame(PlayerUnit.walkFrames[this.facing]);
                break;
            }
            case 15: {
                this.sprite.setFrame(PlayerUnit.crouchRunFrames[this.facing]);
                break;
            }
            case 16: {
                this.sprite.setFrame(PlayerUnit.crouchIdleFrames[this.facing]);
                break;
            }
            case 10: {
                this.sprite.setFrame(PlayerUnit.runFrames[this.facing]);
                break;
            }
        }
        this.updateShadow();
    }

    public final boolean stepAlongPath() {
        if (this.moving) {
            this.settleReturn();
            return false;
        }
        if (this.pathIndex >= this.pathLength - 1) {
            this.pathIndex = 0;
            this.pathLength = 0;
            return true;
        }
        if (TileMap.cellAt(this.pathYs[this.pathIndex + 1] * TileMap.mapWidth + this.pathXs[this.pathIndex + 1]) == 1) {
            // next cell is blocked: jump to the first cell of type 15 further along the path
            for (int i = this.pathIndex + 2; i < this.pathLength; ++i) {
                if (TileMap.cellAt(this.pathYs[i] * TileMap.mapWidth + this.pathXs[i]) != 15) continue;
                this.returnX = this.pathXs[i] * TileMap.collisionCellHeight << 8;
                this.returnY = this.pathYs[i] * TileMap.collisionCellWidth << 8;
                this.returnIndex = i;
                this.moving = true;
                this.setFacing(this.pathDirection());
                this.refreshSprite();
                this.settleReturn();
                if (GameCanvas2.player != null && GameCanvas2.player.controller != null && GameCanvas2.player.controller.target == this) {
                    GameCanvas2.player.controller.loadRanges();
                }
                return false;
            }
            this.moving = false;
            return true;
        }
        if (this.isChasedByPlayer()) {
            return false;
        }
        int n = this.pathXs[this.pathIndex + 1] - this.pathXs[this.pathIndex];
        int n2 = this.pathYs[this.pathIndex + 1] - this.pathYs[this.pathIndex];
        this.setFacing(this.pathDirection());
        byte by = this.getTemplate().data[9];
        if (n * n2 != 0) {
            // diagonal step: 179/256 is roughly 1/sqrt(2)
            this.posX += n * by * 179;
            this.posY += n2 * by * 179;
        } else {
            this.posX += n * by << 8;
            this.posY += n2 * by << 8;
        }
        if (n > 0 && this.posX >> 8 > this.pathXs[this.pathIndex + 1] * TileMap.collisionCellHeight) {
            ++this.pathIndex;
        } else if (n < 0 && this.posX >> 8 < this.pathXs[this.pathIndex + 1] * TileMap.collisionCellHeight) {
            ++this.pathIndex;
        } else if (n2 > 0 && this.posY >> 8 > this.pathYs[this.pathIndex + 1] * TileMap.collisionCellWidth) {
            ++this.pathIndex;
        } else if (n2 < 0 && this.posY >> 8 < this.pathYs[this.pathIndex + 1] * TileMap.collisionCellWidth) {
            ++this.pathIndex;
        }
        this.setEngaged(GameCanvas2.isNearCover(this.posX >> 8, this.posY >> 8, this.facing, this.engaged));
        return false;
    }

    private void settleReturn() {
        if (this.sprite.isFinished()) {
            this.setEngaged(false);
            if (this.pendingDeath) {
                this.setState(1);
                return;
            }
            this.posX = this.returnX;
            this.posY = this.returnY;
            this.pathIndex = this.returnIndex;
            this.moving = false;
            this.refreshSprite();
            if (GameCanvas2.player != null && GameCanvas2.player.controller != null && GameCanvas2.player.controller.target == this) {
                GameCanvas2.player.controller.loadRanges();
                return;
            }
        } else if (this.sprite.frameIndex > 3) {
            int n;
            if ((n = this.sprite.getFrameCount() - this.sprite.frameIndex - 1) > 0) {
                this.posX += (this.returnX - this.posX) / n;
                this.posY += (this.returnY - this.posY) / n;
            } else {
                this.posX = this.returnX;
                this.posY = this.returnY;
            }
        }
    }

    public final void planPath(int n, int n2) {
        int[] nArray = new int[]{15, 1};
        this.pathLength = PathFinder.findPath((this.posX >> 8) / TileMap.collisionCellHeight, (this.posY >> 8) / TileMap.collisionCellWidth, n / TileMap.collisionCellHeight, n2 / TileMap.collisionCellWidth, this.pathXs, this.pathYs, nArray);
        this.pathIndex = 0;
    }

    public final void moveToward(int n, int n2) {
        int n3 = this.posX - n;
        int n4 = this.posY - n2;
        int n5 = Math.max(1, GameMath.approxDistance(n3, n4));
        int n6 = GameMath.randomInRange(-3, 3);
        this.moveX = n + (int)((long)n4 * (this.getTemplate().shorts[3] << 8) * n6 / (3 * n5));
        this.moveY = n2 + (int)((long)n3 * (this.getTemplate().shorts[3] << 8) * n6 / (3 * n5));
        this.planPath(this.moveX >> 8, this.moveY >> 8);
    }

    public final void setState(int n) {
        if (this.state == n || this.state == 1) {
            return;
        }
        this.timer = 0;
        this.updateOverlay();
        this.moving = false;
        this.sprite.flags &= -2049;
        switch (this.state) {
            case 17: {
                this.setFacing(this.baseFacing);
            }
        }
        switch (n) {
            case 0: {
                if ((this.flags & 2) == 0) break;
                n = 7;
                break;
            }
            case 1: {
                this.sprite.flags |= 2048;
                if (PlayerUnit.debugFlag || this.target.controller.targetMode == 1) {
                    PlayerUnit.debugFlag = false;
                    this.sprite.setFrame(PlayerUnit.lootCrouchFrames[this.facing]);
                } else if (this.target.attacking) {
                    this.sprite.setFrame(carryFrames[this.facing]);
                } else {
                    this.sprite.setFrame(PlayerUnit.lootFrames[this.facing]);
                }
                this.phase = 0;
                if (this.shorts[0] != -1) {
                    GameCanvas2.scriptVm.spawn(this.shorts[0], -1);
                }
                break;
            }
            case 16: 
            case 15: {
                if (GameCanvas2.player != null && GameCanvas2.player.controller != null && GameCanvas2.player.controller.target == this) {
                    GameCanvas2.player.controller.loadRanges();
                }
            }
            case 9: {
                this.timer = 0;
                break;
            }
            case 4: {
                this.statusSprite.setFrame(335);
                if (this.targetX == -1) {
                    this.targetX = this.posX;
                    this.targetY = this.posY;
                }
                this.phase = 0;
                break;
            }
            case 6: {
                if (this.targetX != -1) {
                    this.planPath(this.targetX >> 8, this.targetY >> 8);
                    break;
                }
                n = 0;
                break;
            }
            case 13: {
                this.effectSprite.setFrame(1);
                break;
            }
            case 14: {
                this.cooldown = 10;
                break;
            }
            case 2: {
                if (GameCanvas2.mapType == 2) {
                    n = 0;
                    break;
                }
                this.charging = false;
                this.fireAttack();
                break;
            }
            case 7: {
                if (this.waypointData == null) break;
                this.planPath(this.waypointData[0], this.waypointData[1]);
                break;
            }
            case 5: 
            case 8: {
                if (this.targetX == -1) {
                    this.targetX = this.posX;
                    this.targetY = this.posY;
                }
                this.provoked = true;
                this.moveToward(this.moveX, this.moveY);
                break;
            }
            case 10: {
                this.goal.alert();
                break;
            }
            case 11: {
                this.planPath(this.moveX >> 8, this.moveY >> 8);
            }
        }
        if (this.state != 19) {
            this.state = n;
            this.refreshSprite();
        } else {
            this.state = 1;
            this.phase = 3;
        }
        if (this.state == 1 && this.phase != 3) {
            GameCanvas2.checkTriggerConditions(1);
        }
    }

    public final void setFacing(int n) {
        if (this.facing == n) {
            return;
        }
        this.facing = n;
        this.refreshSprite();
    }

    public final ObjectScript getTemplate() {
        return GameCanvas2.enemyTemplates[this.kind];
    }

    public final void takeDamage(int n, int n2, int n3) {
        int n4 = this.health;
        if (!this.moving) {
            this.setFacing(GameCanvas2.directionOf(n2 - this.posX, n3 - this.posY));
        }
        this.health -= n;
        if (this.health <= 0) {
            if (GameCanvas2.mapType == 1 && n4 == this.maxHealth) {
                GameCanvas2.alertSpritesNear(this.posX >> 8, this.posY >> 8, this.target.posX >> 8, this.target.posY >> 8, this.getTemplate().shorts[6] >> 1);
            }
            if (this.moving) {
                this.pendingDeath = true;
                return;
            }
            this.setState(1);
            return;
        }
        if (n4 == this.maxHealth && this.target != null && GameCanvas2.mapType == 1) {
            GameCanvas2.alertSpritesNear(this.posX >> 8, this.posY >> 8, this.target.posX >> 8, this.target.posY >> 8, this.getTemplate().shorts[6]);
        }
        this.provoked = true;
        this.readyToAttack = true;
        if (n > 0 && !this.moving && this.cooldown <= 0) {
            this.setState(14);
        }
        if (this.target != null && !this.target.attacking && this.isWalker()) {
            this.setState(4);
        }
    }

    public final boolean isOnScreen() {
        int n = (this.posX >> 8) - Camera.cameraX;
        int n2 = (this.posY >> 8) - Camera.cameraY;
        if (GameCanvas2.mapType == 1 || GameCanvas2.mapType == 3) {
            if (n >= 0 && n <= 240 && n2 >= 0 && n2 <= 320) {
                return true;
            }
            return false;
        }
        if (n >= 0 && n <= 480 && n2 >= 0 && n2 <= 640) {
            return true;
        }
        return false;
    }

    public final void setEngaged(boolean bl) {
        if (this.engaged != bl) {
            this.engaged = bl;
            this.speedScale = this.engaged ? this.speedScale >> 1 : this.speedScale << 1;
            this.refreshSprite();
            if (GameCanvas2.player != null && GameCanvas2.player.controller != null && GameCanvas2.player.controller.target == this) {
                GameCanvas2.player.controller.loadRanges();
            }
        }
    }

    public final void updateLastAttacker(int n) {
        if (this.target == this.lastAttacker && n == 0) {
            this.lastAttacker = null;
            return;
        }
        if (this.target != this.lastAttacker && (n == 3 || n == 2)) {
            this.lastAttacker = this.target;
        }
    }

    public final boolean isInRange(int n, int n2, int n3) {
        if (n3 > this.getTemplate().shorts[4]) {
            return false;
        }
        int n4 = GameCanvas2.getDirection(n - this.posX, n2 - this.posY);
        if (Math.abs(n4 - (this.facing << 1)) <= 2 || 16 - Math.abs(n4 - (this.facing << 1)) <= 2) {
            return true;
        }
        return false;
    }

    public final boolean isChasedByPlayer() {
        if (GameCanvas2.player != null && GameCanvas2.player.state == 2 && GameCanvas2.player.engaged && GameCanvas2.player.controller.target == this) {
            return true;
        }
        return false;
    }

    public final int evaluateAggro() {
        if (!(GameCanvas2.mapType == 2 || this.target == null || this.target.state == 6 || this.target.state == 13 || this.target.state == 15 || !this.isOnScreen() && this.target != this.lastAttacker)) {
            int n3 = GameMath.approxDistance(this.posX - this.target.posX >> 8, this.posY - this.target.posY >> 8);
            if (n3 > this.getTemplate().shorts[5]) {
                this.updateLastAttacker(0);
                return 0;
            }
            if (n3 >= 50 && !this.isInRange(this.target.posX, this.target.posY, n3) && this.target != this.lastAttacker) {
                this.leashTimer = 30;
                this.updateLastAttacker(0);
                this.updateOverlay();
                return 0;
            }
            if (this.isChasedByPlayer()) {
                this.leashTimer = 30;
                this.updateLastAttacker(0);
                this.updateOverlay();
                return 0;
            }
            if (!this.isInRange(this.target.posX, this.target.posY, n3) && this.leashTimer > 0) {
                --this.leashTimer;
                this.updateLastAttacker(0);
                this.updateOverlay();
                return 0;
            }
            boolean bl = GameCanvas2.isClear(this.posX >> 8, this.posY >> 8, this.target.posX >> 8, this.target.posY >> 8);
            int n5 = bl && this.target.crouching && this.target.state != 2 && GameCanvas2.isCoveredFrom(this.target.posX >> 8, this.target.posY >> 8, this.posX >> 8, this.posY >> 8, false) && this.target != this.lastAttacker ? 1 : 0;
            int n6 = bl && n5 == 0 ? 1 : 0;
            if (n3 <= this.getTemplate().shorts[3] && n6 != 0) {
                this.updateLastAttacker(3);
                return 3;
            }
            if (n3 <= this.getTemplate().shorts[4] && (n6 != 0 || this.state == 5 && this.target == this.lastAttacker)) {
                this.updateLastAttacker(2);
                return 2;
            }
            if (n3 <= this.getTemplate().shorts[5] && n6 != 0) {
                this.updateLastAttacker(1);
                return 1;
            }
            this.updateLastAttacker(0);
            return 0;
        }
        this.updateLastAttacker(0);
        return 0;
    }

    public final void orderMove(int n, int n2) {
        if (this.state == 0 || this.state == 7 || this.state == 9) {
            this.moveX = n << 8;
            this.moveY = n2 << 8;
            this.setState(8);
        }
    }

    public final void orderGoto(int n, int n2) {
        this.targetX = n << 8;
        this.targetY = n2 << 8;
        this.setState(6);
    }

    public final void tryFlee(int n, int n2) {
        if (GameMath.nextRandomBelow(100) > this.data[3]) {
            if (this.targetX == -1) {
                this.targetX = this.posX;
                this.targetY = this.posY;
            }
            if (!this.tryMoveTowards(n, n2)) {
                // step directly away from the threat
                int n3 = n << 8;
                int n4 = n2 << 8;
                int n5 = GameMath.approxDistance(n3 - this.posX, n4 - this.posY) >> 8;
                int n6 = 50 - (this.data[3] >> 2);
                if (n5 > 0) {
                    int n7 = this.posX + (this.posX - n3) * n6 / n5;
                    int n8 = this.posY + (this.posY - n4) * n6 / n5;
                    if (this.canPlaceAt(n7, n8)) {
                        this.moveX = n7;
                        this.moveY = n8;
                        this.setState(11);
                    }
                }
            }
        }
    }

    public final void setFlash(int n, int n2) {
        this.flashing = true;
        this.flashX = n;
    }

    public final void setGoal(Soldier soldier) {
        this.targetX = this.posX;
        this.targetY = this.posY;
        this.moveX = soldier.getMuzzleX();
        this.moveY = soldier.getMuzzleY();
        this.goal = soldier;
        this.setState(11);
    }
}

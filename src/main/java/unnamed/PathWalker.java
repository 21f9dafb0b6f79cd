/*
 * A PlayerUnit that follows waypoints read by decode. While idle it first looks for a visible
 * enemy within 200 pixels and turns to shoot if one is found. Otherwise it walks to the current
 * waypoint, holds there if that point's bit 0 is set, or moves on to the next. update drives the
 * numbered states shared with PlayerUnit, and setState adds facing on arrival and the death
 * script. Positions are fixed point with 8 fraction bits, so >> 8 gives pixels.
 */
package unnamed;

import java.io.IOException;

public final class PathWalker extends PlayerUnit {
	public int pointCount;
	public int[] pathPoints;
	public short[] pointFlags;
	public short[] pointScripts;
	public int pointIndex = -1;
	public byte flags;
	public byte group;
	public byte shotDamage;
	public byte accuracy;
	public byte delay;
	public boolean waiting;
	public int deathScript = -1;

    @Override
    public final void decode(DataReader reader) {
        try {
            super.decode(reader);

            // Fields follow the PlayerUnit data in this fixed order: group, flags, damage,
            // accuracy, delay, death script, position, then the points.
            group = (byte) (reader.read() & 0xFF);
            flags = (byte) (reader.read() & 0xFF);
            shotDamage = (byte) (reader.read() & 0xFF);
            accuracy = (byte) (reader.read() & 0xFF);
            delay = (byte) (reader.read() & 0xFF);
            deathScript = reader.readByte();
            // Stored positions are whole pixels; the shift makes them fixed point, e.g. 12 becomes
            // 3072.
            posX = reader.readShort() << 8;
            posY = reader.readShort() << 8;
            pointCount = reader.read();
            if (pointCount > 0) {
                // Coordinates are interleaved: point i is at pathPoints[2i] and pathPoints[2i+1].
                pathPoints = new int[pointCount << 1];
                pointFlags = new short[pointCount];
                pointScripts = new short[pointCount];
                for (int i = 0; i < pointCount; i++) {
                    pathPoints[2 * i] = reader.readShort();
                    pathPoints[2 * i + 1] = reader.readShort();
                    pointFlags[i] = reader.readShort();
                    pointScripts[i] = reader.readByte();
                }
            }
        } catch (IOException e) {
            // A read failure leaves the remaining fields as they were, but the reset below still
            // runs.
            e.printStackTrace();
        }
        type = 0x10;
        setVariant(defaultVariant);
        pointIndex = 0;
        currentSlot = 0;
        facing = 0;
    }

    @Override
    public final void updateAnimation() {
        super.updateAnimation();
        // The path toward the current waypoint is restarted after each animation update, except in
        // states 6 and 13 or once every point is used.
        if (pointCount > 0 && pointIndex < pointCount && state != 6 && state != 13) {
            startPath(pathPoints[2 * pointIndex], pathPoints[2 * pointIndex + 1]);
        }
    }

    @Override
    public final void draw(GfxCanvas gfx) {
        if (state == 13) return;
        int pixelX = posX >> 8;
        int  pixelY = posY >> 8;
        if (state == 11) {
            GameCanvas2.sprites[0].drawFrame(297, pixelX - Camera.cameraX, pixelY - Camera.cameraY, 0);
            return;
        }
        if (state == 12) {
            moveTrack.drawCurrent(gfx, pixelX, pixelY);
            actionTrack.drawCurrent(gfx, pixelX, pixelY);
            return;
        }
        super.draw(gfx);
    }

    @Override
    public final void setState(int newState) {
        // Crouching is worked out again on every state change, from cover near the current pixel
        // position.
        setCrouching(GameCanvas2.isNearCover(posX >> 8, posY >> 8, facing, crouching));
        if (state == 5 && newState == 0 && pointFlags != null) {
            if (pointIndex < pointCount) {
                int dir = -1;
                // Facing is the index of the highest set bit among bits 1-8 of the point flags.
                short dirBits = (short) ((pointFlags[pointIndex] & 0x1FE) >> 1);
                // Example: flags 0x11 give (0x10) >> 1 = 8, which takes four shifts to clear, so
                // dir = 3.
                while (dirBits != 0) {
                    dir++;
                    dirBits >>= 1;
                }
                if (dir != -1) {
                    setFacing(dir);
                }
            }
        }
        // Entering state 6 starts the death script, if there is one, before the state changes.
        if (newState == 6 && deathScript != -1) {
            GameCanvas2.scriptVm.spawn(deathScript, -1);
        }
        super.setState(newState);
    }

    @Override
    public final void update() {
        if (state == 13) {
            return;
        }
        tickCount++;
        tickSpeech();
        // The current slot is refilled to 10 every tick, even in state 9.
        ammo[currentSlot] = 10;
        if (state == 9) {
            return;
        }
        // Health grows by regenAmount every regenInterval ticks, capped at maxHealth.
        if (tickCount % regenInterval == 0) {
            health += regenAmount;
            if (health > maxHealth) {
                health = maxHealth;
            }
        }
        moveTrack.advance();
        switch (state) {
            case 0:
                controller.target = null;
                updateFrame();
                actionTrack.advance();
                controller.state = 0;
                // Bit 0 of the unit's flags turns off enemy scanning; enemies in states 1, 14 and
                // 17 are passed over.
                if ((flags & 1) == 0 && GameCanvas2.nearbyEnemyCount > 0) {
                    int i = 0;
                    while (i < GameCanvas2.nearbyEnemyCount) {
                        Tile other = GameCanvas2.enemies[GameCanvas2.nearbyEnemies[i]];
                        if (other.state == 1 || other.state == 17 || other.state == 14) {
                            ++i;
                            continue;
                        }
                        // Approximate distance in pixels; the first visible enemy under 200
                        // becomes the target and ends the scan.
                        int gap = GameMath.approxDistance(posX - other.posX, posY - other.posY) >> 8;
                        if (gap < 200) {
                            if (GameCanvas2.isClear(posX >> 8, posY >> 8, other.posX >> 8, other.posY >> 8)) {
                                controller.target = other;
                                controller.state = 2;
                                controller.tick();
                                setFacing(getDirection());
                                setState(2);
                                break;
                            }
                        }
                        ++i;
                    }
                }
                // The state check skips path logic when the scan has just switched to shooting.
                if (pathPoints != null && pointFlags != null && state == 0) {
                    if (pointIndex < pointCount && pathStep < pathLength - 1) {
                        setState(5);
                        break;
                    }
                    // Point bit 0 keeps the unit at this point until something else changes its
                    // state.
                    if (pointIndex < pointCount && (pointFlags[pointIndex] & 1) != 0) {
                        break;
                    }
                    ++pointIndex;
                    if (pointIndex < pointCount) {
                        startPath(pathPoints[2 * pointIndex], pathPoints[2 * pointIndex + 1]);
                        break;
                    }
                    // Keeps pointIndex at pointCount so it cannot run past the end on later ticks.
                    pointIndex = pointCount;
                }
                break;
            case 1:
                updateFrame();
                actionTrack.advance();
                break;
            case 2:
                // One shot per attack: it fires when the action animation ends, then waits.
                if (!waiting && actionTrack.isFinished()) {
                    tickCount = 0;
                    waiting = true;
                    controller.state = 2;
                    setFacing(getDirection());
                    updateFrame();
                    actionTrack.advance();
                    fireOrReload();
                }
                // Example: delay 10 waits 11 ticks after the shot, since tickCount restarts at 0
                // and must exceed delay; then the unit walks on if its path is unfinished,
                // otherwise it idles.
                if (tickCount > delay && waiting) {
                    waiting = false;
                    setState(pointIndex < pointCount ? (pathStep >= pathLength - 1 ? 0 : 5) : 0);
                }
                if (!waiting) {
                    updateFrame();
                    actionTrack.advance();
                    break;
                }
                break;
            case 3:
                if (actionTrack.isFinished()) {
                    reloadClip();
                    setState(0);
                }
                controller.tick();
                updateFrame();
                actionTrack.advance();
                break;
            case 5:
                updateFrame();
                // The action track stays on the standFrames sequence for the current facing while
                // walkPath moves the unit.
                if (actionTrack.sequence != PlayerUnit.standFrames[facing]) {
                    actionTrack.setSequence(PlayerUnit.standFrames[facing]);
                }
                actionTrack.advance();
                walkPath();
                break;
            case 6:
                if (moveTrack.isFinished()) {
                    setState(9);
                }
                actionTrack.advance();
                break;
            case 7:
                if (moveTrack.isFinished()) {
                    setCrouching(false);
                    if (dying) {
                        setState(6);
                    } else {
                        posX = landingX;
                        posY = landingY;
                        setState(0);
                    }
                } else if (moveTrack.frameIndex > 3) {
                    // From frame 4 on, the gap to the landing spot is divided by the frames left,
                    // e.g. a gap of 1200 with 3 frames left moves 400, then 800/2 and 400/1 land
                    // exactly.
                    int remaining = moveTrack.getFrameCount() - moveTrack.frameIndex - 1;
                    if (remaining > 0) {
                        posX += (landingX - posX) / remaining;
                        posY += (landingY - posY) / remaining;
                    } else {
                        posX = landingX;
                        posY = landingY;
                    }
                }
                break;
            case 12:
                actionTrack.advance();
                break;
        }
        controller.tick();
    }
    public static final boolean isPathWalker(ObjectScript script) {
		if (script.type == 16) {
			return true;
		}
		return false;
	}
}

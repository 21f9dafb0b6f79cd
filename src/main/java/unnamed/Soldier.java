/*
 * A gun emplacement actor that update advances once per tick. It first waits out a short random
 * delay before handing the gun to its tagged enemy gunner, then runs a state machine: 0 idle, 1
 * looking for a target, 2 firing under AI, 3 firing under player control. setState carries the
 * side effects of every switch: looping sound, camera following, starting aim and impact puffs.
 * Positions are fixed point with 8 fractional bits; shorts[0] holds the range in pixels, shorts[1]
 * the gunner's enemy index or -1, and data[0] the base heading that bounds the arc. draw paints
 * the gun, impact puffs and tracer, and the player when near.
 */
package unnamed;

// Mounted gun: fires on its own at targets inside its arc, or can be taken over by the player.
public final class Soldier extends Actor
{
    /**
     * Eight-way facing (0 to 7) that indexes dirDX/dirDY; heading16 is the matching 16-way value
     * that selects the animation sequence.
     */
    public int heading;
    public int heading16;
    public AnimationPlayer impactAnim;
    public AnimationPlayer gun;
    public int tickCount;
    public PlayerUnit playerTarget;
    public boolean gunnerPending;
    public boolean tracerVisible;
    public int lineX1;
    public int lineY1;
    public int lineX2;
    public int lineY2;
    public int lineTimer;
    /**
     * Pixel positions of the eight impact puffs along the firing line; impactStep holds each
     * puff's animation frame, which cycles 0 to 6.
     */
    public short impactX[];
    public short impactY[];
    public short impactStep[];
    public int aimX;
    public int aimY;
    public int savedPlayerX;
    public int savedPlayerY;
    /**
     * Gunner seat offsets indexed by heading16; they start null and must be filled before
     * getGunnerX, getGunnerY or isPlayerAtGun run.
     */
    public static int gunnerDx[] = null;
    public static int gunnerDy[] = null;

    public Soldier(int type)
    {
        super(type);
        gunnerPending = false;
        impactAnim = new AnimationPlayer();
        impactAnim.animId = 8;
        gun = new AnimationPlayer();
        gun.animId = 7;
        gun.setSequence(4);
        anim.animId = 3;
        setState(0);
        impactX = new short[8];
        impactY = new short[8];
        impactStep = new short[8];
        tickCount = 0;
        lineTimer = 0;
        tracerVisible = false;
    }
    
    public final void decode(DataReader in)
    {
        try
        {
            // Map data is in pixels; shifting by 8 converts it to the fixed point used for all
            // positions.
            posX = in.readShort() << 8;
            posY = in.readShort() << 8;
            shorts[0] = in.readShort();
            heading = data[0] = (byte)in.read();
            // heading16 is twice the 8-way heading, so each of the 8 directions lands on an even
            // 16-way sequence.
            heading16 = heading << 1;
            short gunnerTag;
            // A positive tag names the enemy that mans this gun; its index is kept in shorts[1],
            // and assignGun is deferred to update.
            if((gunnerTag = in.readShort()) > 0)
            {
                for(int i = 0; i < GameCanvas2.enemyCount; i++)
                {
                    if(GameCanvas2.enemies[i].tag != gunnerTag)
                        continue;
                    shorts[1] = (short)i;
                    gunnerPending = true;
                    // A negative tickCount delays the hand-over: update counts up and only calls
                    // assignGun once tickCount reaches 0.
                    tickCount = -GameMath.randomInRange(2, 5);
                    break;
                }

            } else
            {
                shorts[1] = -1;
            }
            anim.setSequence(heading16);
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public final boolean isPlayerNear()
    {
        if(GameCanvas2.player != null)
        {
            int distX = GameCanvas2.player.posX - posX >> 8;
            int distY = GameCanvas2.player.posY - posY >> 8;
            // Window in pixels: within 24 px horizontally and 16 to 84 px below the gun; draw uses
            // it to paint the player again on top of the gun.
            if(distX > -25 && distX < 25 && distY > 15 && distY < 85)
                return true;
        }
        return false;
    }

    public final void draw(GfxCanvas gfxCanvas)
    {
        int savedX = posX;
        int savedY = posY;
        if(state == 2 || state == 3)
        {
            anim.drawCurrent(gfxCanvas, posX >> 8, posY >> 8);
            for(int i = 0; i < 8; i++)
                impactAnim.drawSequenceFrame(gfxCanvas, 0, impactStep[i], impactX[i], impactY[i]);

            // By operator precedence this reads (state 3 and heading16 outside 6..10) or player
            // near; in those cases the player is painted after the gun and puffs.
            if(state == 3 && (heading16 < 6 || heading16 > 10) || isPlayerNear())
                GameCanvas2.player.draw(gfxCanvas);
        } else
        {
            anim.drawSequenceFrame(gfxCanvas, heading16, 0, posX >> 8, posY >> 8);
            if(isPlayerNear())
                GameCanvas2.player.draw(gfxCanvas);
        }
        // On map type 1 an idle gun shows its animated overlay while the player is at the seat,
        // and otherwise a static frame from sprite sheet 7 at camera-relative coordinates.
        if(GameCanvas2.mapType == 1 && state == 0)
            if(isPlayerAtGun())
                gun.drawCurrent(gfxCanvas, posX >> 8, posY >> 8);
            else
                GameCanvas2.sprites[7].drawFrame(46, (posX >> 8) - Camera.cameraX, (posY >> 8) - Camera.cameraY, 0);
        if(tracerVisible)
        {
            gfxCanvas.setColor(0xffffff);
            // Tracer endpoints are fixed-point world positions, so they are shifted and offset by
            // the camera.
            gfxCanvas.drawLine((lineX1 >> 8) - Camera.cameraX, (lineY1 >> 8) - Camera.cameraY, (lineX2 >> 8) - Camera.cameraX, (lineY2 >> 8) - Camera.cameraY);
        }
        posX = savedX;
        posY = savedY;
    }

    public final void update()
    {
        tickCount++;
        if(gunnerPending)
        {
            if(tickCount < 0)
                return;
            gunnerPending = false;
            if(shorts[1] != -1)
                GameCanvas2.enemies[shorts[1]].assignGun(this);
        }
        if(tracerVisible)
            if(lineTimer-- <= 0)
                tracerVisible = false;
        switch(state)
        {
        case 0:
            // An unmanned gun that sees a target recruits the first enemy within 50 px that is not
            // in state 1, 17, 14 or 10, has no gun already and has flag bit 8 set.
            if(shorts[1] == -1 && findTarget())
            {
                for(int i = 0; i < GameCanvas2.enemyCount; i++)
                {
                    Tile unit;
                    if((unit = GameCanvas2.enemies[i]).state == 1 || unit.state == 17 || unit.state == 14 || unit.state == 10 || unit.mountedGun != null || (unit.flags & 8) == 0)
                        continue;
                    if(GameMath.approxDistance(posX - unit.posX, posY - unit.posY) >> 8 >= 50)
                        continue;
                    shorts[1] = (short)i;
                    unit.assignGun(this);
                    break;
                }

            }
            if(isPlayerAtGun())
            {
                gun.advance();
                GameCanvas2.player.setNearbyGun(this);
            }
            break;

        case 1:
            if(findTarget())
                setState(2);
            break;

        case 2:
            if(findTarget())
            {
                // The aim eases toward the target by 1/32 of the gap each tick: a gap of 32 px
                // (8192) moves the aim 1 px (256).
                aimX += playerTarget.posX - aimX >> 5;
                aimY += playerTarget.posY - aimY >> 5;
                int dir;
                // 8 means the aim point has left the gun's three-direction arc, so on this tick
                // the gun neither turns, fires nor advances its animation.
                if((dir = getDirectionTo(aimX, aimY)) == 8)
                    break;
                int oldFrameIndex = anim.frameIndex;
                if(dir != heading)
                    heading = dir;
                heading16 = GameCanvas2.direction16Of(aimX - posX, aimY - posY);
                anim.setSequence(heading16);
                // Restoring the frame index stops the firing animation from restarting each time
                // the sequence is reset for a new direction.
                anim.setFrameIndex(oldFrameIndex);
                // Only a manned gun fires, once every 5 ticks.
                if(shorts[1] != -1 && tickCount % 5 == 0)
                    shootAtTarget();
                updateImpacts();
                anim.advance();
            } else
            {
                setState(1);
            }
            break;

        case 3:
            if(tickCount % 5 == 0)
                fire();
            updateImpacts();
            anim.advance();
            break;

        default:
            break;
        }
        // Unless the player is on the gun, losing the gunner, or the gunner leaving states 10 and
        // 11, sends the gun back to idle.
        if((shorts[1] == -1 || GameCanvas2.enemies[shorts[1]].state != 10 && GameCanvas2.enemies[shorts[1]].state != 11) && state != 3)
        {
            shorts[1] = -1;
            setState(0);
        }
    }

    public final void initImpacts()
    {
        // One fifteenth of the gun-to-aim vector, in pixels; puff i sits at (i + 4) fifteenths
        // plus up to 25 px of random scatter. Example: an aim 150 px to the right gives stepX 10,
        // so the puffs are centred 40 to 110 px out.
        int stepX = (aimX - posX) / 15 >> 8;
        int stepY = (aimY - posY) / 15 >> 8;
        for(int i = 0; i < 8; i++)
        {
            impactX[i] = (short)((posX >> 8) + (i + 4) * stepX + GameMath.randomInRange(-25, 25));
            impactY[i] = (short)((posY >> 8) + (i + 4) * stepY + GameMath.randomInRange(-25, 25));
            // Random start frames stagger the puffs so they do not all appear at once.
            impactStep[i] = (short)GameMath.nextRandomBelow(5);
        }

    }

    public final void updateImpacts()
    {
        int stepX = (aimX - posX) / 15 >> 8;
        int stepY = (aimY - posY) / 15 >> 8;
        for(int i = 0; i < 8; i++)
            if(impactStep[i]++ > 5)
            {
                impactX[i] = (short)((posX >> 8) + (i + 4) * stepX + GameMath.randomInRange(-25, 25));
                impactY[i] = (short)((posY >> 8) + (i + 4) * stepY + GameMath.randomInRange(-25, 25));
                impactStep[i] = 0;
            }

    }

    public final void detonateNearbyExplosives()
    {
        for(int i = 0; i < GameCanvas2.mapItemCount; i++)
        {
            ObjectScript objectScript;
            // Only type 15 items not yet flagged in shorts[1] count; setting the flag to 1 before
            // exploding makes each one go off only once.
            if((objectScript = GameCanvas2.mapItems[i]).type != 15 || objectScript.shorts[1] == 1)
                continue;
            if(GameMath.approxDistance(objectScript.posX - aimX, objectScript.posY - aimY) >> 8 >= 50)
                continue;
            objectScript.shorts[1] = 1;
            GameCanvas2.explode(objectScript.posX, objectScript.posY, 9, GameMath.nextRandomBelow(1), 106, 100, (byte)0);
        }

    }

    /**
     * Player-controlled burst: explosives near the aim point go off, then each nearby on-screen
     * enemy is tested against the firing line.
     */
    public final void fire()
    {
        detonateNearbyExplosives();
        int aimDistance = GameMath.approxDistance(aimX - posX, aimY - posY);
        for(int i = 0; i < GameCanvas2.nearbyEnemyCount; i++)
        {
            Tile unit;
            if(!(unit = GameCanvas2.enemies[GameCanvas2.nearbyEnemies[i]]).isOnScreen() || unit.state == 1 || unit.state == 17)
                continue;
            int dist;
            // Idle enemies within range turn to face the gun even if the shot does not reach them.
            if((dist = GameMath.approxDistance(unit.posX - posX, unit.posY - posY)) >> 8 < shorts[0] && unit.state == 0)
                unit.setFacing(GameCanvas2.directionOf(posX - unit.posX, posY - unit.posY));
            // Enemies at least as far away as the aim point are past the end of the shot.
            if(dist >= aimDistance)
                continue;
            // side of the firing line, taken from points 25px left and right of the gun
            int sideLeft = (aimX - posX >> 8) * (unit.posY - posY >> 8) - (aimY - posY >> 8) * (unit.posX - (posX - 6400) >> 8);
            int sideRight = (aimX - posX >> 8) * (unit.posY - posY >> 8) - (aimY - posY >> 8) * (unit.posX - (posX + 6400) >> 8);
            int distToAim = GameMath.approxDistance(aimX - unit.posX, aimY - unit.posY);
            // Same-sign products mean the unit lies on one side of both offset lines, outside the
            // band between them. A distToAim not below aimDistance means the unit is at least as
            // far from the aim point as the gun is.
            if(sideLeft * sideRight > 0 || distToAim >= aimDistance)
                continue;
            boolean shielded = false;
            // A crouching enemy on the ground gets a cover check unless it is mid-shot (state 2
            // without shotFinished); cover or a blocked line both spare it.
            if(unit.crouching && !unit.jumping && (unit.state != 2 || unit.state == 2 && unit.shotFinished))
                shielded = GameCanvas2.isCoveredFrom(unit.posX >> 8, unit.posY >> 8, posX >> 8, posY >> 8, true);
            if(shielded || GameCanvas2.isBlocked(posX >> 8, posY >> 8, unit.posX >> 8, unit.posY >> 8))
                continue;
            int previousHealth = unit.health;
            unit.takeDamage(100, posX, posY);
            // The hit effect appears only when takeDamage actually lowered health, and it is
            // placed at the aim point rather than on the enemy.
            if(unit.health != previousHealth)
                GameCanvas2.createEffect(aimX, aimY, 8, 16);
            if(unit.health <= 0)
            {
                // Each kill by the mounted gun is counted and marks an achievement check as
                // pending.
                GameCanvas2.mountedGunKills++;
                GameCanvas2.achievementPending = true;
            }
        }

    }

    public final void shootAtTarget()
    {
        detonateNearbyExplosives();
        // The gunner rolls a miss from the gun-to-aim distance, and even a roll that is not a miss
        // lands only when the aim point is within 50 px of the target.
        if(!GameCanvas2.enemies[shorts[1]].rollMiss(GameMath.approxDistance(posX - aimX, posY - aimY)) && GameMath.approxDistance(aimX - playerTarget.posX, aimY - playerTarget.posY) >> 8 < 50)
        {
            boolean shielded = false;
            // A crouching target can use cover unless it is shooting with a weapon other than type
            // 3, and never in state 7.
            if(playerTarget.crouching && (playerTarget.state != 2 || playerTarget.currentWeaponType() == 3) && playerTarget.state != 7)
                shielded = GameCanvas2.isCoveredFrom(playerTarget.posX >> 8, playerTarget.posY >> 8, posX >> 8, posY >> 8, true);
            if(!shielded && !GameCanvas2.isBlocked(posX >> 8, posY >> 8, playerTarget.posX >> 8, playerTarget.posY >> 8))
            {
                int previousHealth = playerTarget.health;
                playerTarget.takeDamage(50, posX, posY);
                if(playerTarget.health != previousHealth)
                {
                    Sprite sprite;
                    // The hit effect is raised by a vertical offset read from the sprite part data
                    // of the target's current animation frame.
                    short frameId = (sprite = GameCanvas2.sprites[playerTarget.actionTrack.animId]).sequenceFrames[sprite.sequenceStarts[playerTarget.actionTrack.sequence]];
                    short hitOffsetY = sprite.partY[sprite.frameStarts[frameId] + 1];
                    GameCanvas2.createEffect(playerTarget.posX, playerTarget.posY + (hitOffsetY << 8), 8, 16);
                }
            }
        }
    }

    public final void setState(int newState)
    {
        // This cleanup runs before the equality check, so calling setState with the current state
        // 2 or 3 still stops the loop sound, plus camera following for 3, and then returns.
        if(state == 2 || state == 3)
        {
            GameCanvas2.soundPlayer.stopCurrent();
            GameCanvas2.gunSoundLooping = false;
        }
        if(state == 3)
            Camera.setFollowing(false);
        if(state == newState)
            return;
        switch(newState)
        {
        case 0:
            // The gun goes back to the base heading from data[0], and any gunner's mountedGun link
            // is cleared.
            anim.setSequence(heading16 = data[0] << 1);
            heading = data[0];
            if(shorts[1] != -1)
                GameCanvas2.enemies[shorts[1]].mountedGun = null;
            shorts[1] = -1;
            break;

        case 1:
            anim.setSequence(data[0] << 1);
            break;

        case 2:
            // The aim starts a quarter of the way from the gun to the player: gun at 0 and player
            // at 100 px give an aim of 25 px, which update then eases toward the target.
            aimX = GameCanvas2.player.posX + 3 * posX >> 2;
            aimY = GameCanvas2.player.posY + 3 * posY >> 2;
            heading16 = GameCanvas2.direction16Of(aimX - posX, aimY - posY);
            anim.setSequence(heading16);
            GameCanvas2.playSoundLooped(8);
            GameCanvas2.gunSoundLooping = true;
            initImpacts();
            break;

        case 3:
            // Player control starts aiming straight along the current heading at full range.
            aimX = posX + GameCanvas2.dirDX[heading] * (shorts[0] << 8);
            aimY = posY + GameCanvas2.dirDY[heading] * (shorts[0] << 8);
            heading16 = GameCanvas2.direction16Of(aimX - posX, aimY - posY);
            anim.setSequence(heading16);
            GameCanvas2.playSoundLooped(8);
            GameCanvas2.gunSoundLooping = true;
            initImpacts();
            Camera.setFollowing(true);
            break;

        default:
            break;
        }
        state = newState;
    }

    public final boolean isPlayerAtGun()
    {
        // The reference point is three quarters of the way from the gun to its gunner seat; the
        // player counts as at the gun within 30 px of it.
        if(GameMath.approxDistance(GameCanvas2.player.posX - (3 * getGunnerX() + posX >> 2), GameCanvas2.player.posY - (3 * getGunnerY() + posY >> 2)) >> 8 < 30)
            return true;
        else
            return false;
    }

    public final boolean findTarget()
    {
        playerTarget = null;
        // The player takes priority over allies. A target must be outside the excluded states,
        // within range and inside the arc (getDirectionTo not 8); otherwise the first qualifying
        // ally is used.
        if(GameCanvas2.player.state != 6 && GameMath.approxDistance(GameCanvas2.player.posX - posX, GameCanvas2.player.posY - posY) >> 8 < shorts[0] && getDirectionTo(GameCanvas2.player.posX, GameCanvas2.player.posY) != 8)
        {
            playerTarget = GameCanvas2.player;
            return true;
        }
        for(int i = 0; i < GameCanvas2.allyCount; i++)
        {
            PathWalker unit;
            if((unit = GameCanvas2.allies[i]).state != 6 && unit.state != 9 && unit.state != 8 && GameMath.approxDistance(unit.posX - posX, unit.posY - posY) >> 8 < shorts[0] && getDirectionTo(unit.posX, unit.posY) != 8)
            {
                playerTarget = unit;
                return true;
            }
        }

        return false;
    }

    public final int getDirectionTo(int x, int y)
    {
        return snapDirection(GameCanvas2.directionOf(x - posX, y - posY));
    }

    public final int snapDirection(int dir)
    {
        // Adding 7 mod 8 steps one direction down without going negative, so base 0 allows 7, 0
        // and 1; anything else returns 8 for out of arc.
        int leftDir = (data[0] + 7) % 8;
        int rightDir = (data[0] + 1) % 8;
        if(dir != leftDir && dir != rightDir && dir != data[0])
            return 8;
        else
            return dir;
    }

    public final int getAimDirection(int x, int y)
    {
        int lineDir = GameCanvas2.direction16Of(x - posX, y - posY);
        // The 16-way arc is the doubled base direction plus or minus three steps: base 2 gives
        // forward 4 and accepts 1 to 7, and anything else returns 16.
        int left1 = ((data[0] << 1) + 15) % 16;
        int right1 = ((data[0] << 1) + 1) % 16;
        int left2 = ((data[0] << 1) + 14) % 16;
        int right2 = ((data[0] << 1) + 2) % 16;
        int left3 = ((data[0] << 1) + 13) % 16;
        int right3 = ((data[0] << 1) + 3) % 16;
        int forwardDir = data[0] << 1;
        if(lineDir != left1 && lineDir != right1 && lineDir != left2 && lineDir != right2 && lineDir != left3 && lineDir != right3 && lineDir != forwardDir)
            return 16;
        else
            return lineDir;
    }

    public final void alert()
    {
        setState(1);
    }

    public final boolean setPlayerControlled(boolean enable)
    {
        // Taking control succeeds only from idle and saves the player's position for the release.
        if(enable)
            if(state == 0)
            {
                savedPlayerX = GameCanvas2.player.posX;
                savedPlayerY = GameCanvas2.player.posY;
                setState(3);
                return true;
            } else
            {
                return false;
            }
        int cell;
        // On release the player goes to the nearest cell found around the saved spot; the packed
        // cell holds the column in the low 8 bits and the row from bit 16 up, scaled by TileMap
        // cell sizes. If no cell is found, the saved position is used.
        if((cell = GameCanvas2.findNearestCell(savedPlayerX >> 8, savedPlayerY >> 8, 4, 15)) != -1)
        {
            GameCanvas2.player.posX = TileMap.collisionCellHeight * (cell & 0xff) << 8;
            GameCanvas2.player.posY = TileMap.collisionCellWidth * (cell >> 16) << 8;
        } else
        {
            GameCanvas2.player.posX = savedPlayerX;
            GameCanvas2.player.posY = savedPlayerY;
        }
        setState(0);
        return true;
    }

    public final int getGunnerX()
    {
        // Offsets are in pixels on map type 1 and at half scale elsewhere: a table value of 10
        // gives 10 px or 5 px.
        if(GameCanvas2.mapType == 1)
            return posX + (gunnerDx[heading16] << 8);
        else
            return posX + (gunnerDx[heading16] << 7);
    }

    public final int getGunnerY()
    {
        if(GameCanvas2.mapType == 1)
            return posY + (gunnerDy[heading16] << 8);
        else
            return posY + (gunnerDy[heading16] << 7);
    }

    public final void chooseHeading()
    {
        int keyDir = 8;
        // A row applies only when its key is held and the direction found so far equals its second
        // column, starting from 8 (none), so a later row can build on an earlier match.
        for(int i = 0; i < GameCanvas2.keyDirectionTable.length; i++)
            if(GameCanvas.isKeyPressed(GameCanvas2.keyDirectionTable[i][0]) && keyDir == GameCanvas2.keyDirectionTable[i][1])
                keyDir = GameCanvas2.keyDirectionTable[i][2];

        if(keyDir != 8)
        {
            // If the 7-unit step would leave the range, the aim instead moves 7 px (1792) toward
            // the range edge along keyDir, but only when that edge is more than 3 px away.
            int newAimX = aimX + GameCanvas2.dirUnitX[keyDir] * 7;
            int newAimY = aimY + GameCanvas2.dirUnitY[keyDir] * 7;
            if(GameMath.approxDistance(posX - newAimX, posY - newAimY) >> 8 > shorts[0])
            {
                int toEdgeX = (posX + shorts[0] * GameCanvas2.dirUnitX[keyDir]) - aimX;
                int toEdgeY = (posY + shorts[0] * GameCanvas2.dirUnitY[keyDir]) - aimY;
                int toEdgeDist;
                if((toEdgeDist = GameMath.approxDistance(toEdgeX, toEdgeY)) >> 8 > 3)
                {
                    newAimX = aimX + 1792 * toEdgeX / toEdgeDist;
                    newAimY = aimY + 1792 * toEdgeY / toEdgeDist;
                }
            }
            int dir;
            // A move that would leave the 16-way arc is dropped, and the aim stays where it was.
            if((dir = getAimDirection(newAimX, newAimY)) != 16)
            {
                int oldFrameIndex = anim.frameIndex;
                aimX = newAimX;
                aimY = newAimY;
                heading16 = dir;
                anim.setSequence(heading16);
                anim.setFrameIndex(oldFrameIndex);
                int newHeading;
                if(heading != (newHeading = GameCanvas2.directionOf(aimX - posX, aimY - posY)))
                    heading = newHeading;
            }
        }
    }
}

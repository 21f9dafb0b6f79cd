package unnamed;

// Mounted gun: fires on its own at targets inside its arc, or can be taken over by the player.
public final class Soldier extends Actor
{
    public int currentTowardsPlayer;
    public int currentDirectionInt;
    public AnimationPlayer body;
    public AnimationPlayer gun;
    public int animoffset;
    public PlayerUnit playerTarget;
    public boolean isAlerted;
    public boolean isDraw;
    public int x1Movement;
    public int y1Movement;
    public int x2Movement;
    public int y2Movement;
    public int lineTimer;
    public short xShoot[];
    public short yShoot[];
    public short canShoot2[];
    public int oxCover;
    public int oyCover;
    public int savedPlayerX;
    public int savedPlayerY;
    public static int muzzleDx[] = null;
    public static int muzzleDy[] = null;

    public Soldier(int id)
    {
        super(id);
        isAlerted = false;
        body = new AnimationPlayer();
        body.animId = 8;
        gun = new AnimationPlayer();
        gun.animId = 7;
        gun.setFrame(4);
        anim.animId = 3;
        setState(0);
        xShoot = new short[8];
        yShoot = new short[8];
        canShoot2 = new short[8];
        animoffset = 0;
        lineTimer = 0;
        isDraw = false;
    }
    
    public final void decode(DataReader dataReaderUtilities)
    {
        try
        {
            posX = dataReaderUtilities.readShort() << 8;
            posY = dataReaderUtilities.readShort() << 8;
            shorts[0] = (short)dataReaderUtilities.readShort();
            currentTowardsPlayer = data[0] = (byte)dataReaderUtilities.read();
            currentDirectionInt = currentTowardsPlayer << 1;
            short currentLevel;
            if((currentLevel = (short)dataReaderUtilities.readShort()) > 0)
            {
                for(int i = 0; i < GameCanvas2.enemyCount; i++)
                {
                    if(GameCanvas2.enemies[i].tag != currentLevel)
                        continue;
                    shorts[1] = (short)i;
                    isAlerted = true;
                    animoffset = -GameMath.randomInRange(2, 5);
                    break;
                }

            } else
            {
                shorts[1] = -1;
            }
            anim.setFrame(currentDirectionInt);
            return;
        }
        catch(Exception exception)
        {
            Exception e = exception;
            e.printStackTrace();
        }
    }

    public final boolean isPlayerNear()
    {
        if(GameCanvas2.player != null)
        {
            int distX = GameCanvas2.player.posX - posX >> 8;
            int distY = GameCanvas2.player.posY - posY >> 8;
            if(distX > -25 && distX < 25 && distY > 15 && distY < 85)
                return true;
        }
        return false;
    }

    public final void draw(GfxCanvas gfxCanvas)
    {
        int old_x = posX;
        int old_y = posY;
        if(state == 2 || state == 3)
        {
            anim.drawCurrent(gfxCanvas, posX >> 8, posY >> 8);
            for(int i = 0; i < 8; i++)
                body.drawInRect(gfxCanvas, 0, canShoot2[i], xShoot[i], yShoot[i]);

            if(state == 3 && (currentDirectionInt < 6 || currentDirectionInt > 10) || isPlayerNear())
                GameCanvas2.player.draw(gfxCanvas);
        } else
        {
            anim.drawInRect(gfxCanvas, currentDirectionInt, 0, posX >> 8, posY >> 8);
            if(isPlayerNear())
                GameCanvas2.player.draw(gfxCanvas);
        }
        if(GameCanvas2.mapType == 1 && state == 0)
            if(isNearTarget())
                gun.drawCurrent(gfxCanvas, posX >> 8, posY >> 8);
            else
                GameCanvas2.sprites[7].drawFrame(46, (posX >> 8) - Camera.cameraX, (posY >> 8) - Camera.cameraY, 0);
        if(isDraw)
        {
            gfxCanvas.setColor(0xffffff);
            gfxCanvas.drawLine((x1Movement >> 8) - Camera.cameraX, (y1Movement >> 8) - Camera.cameraY, (x2Movement >> 8) - Camera.cameraX, (y2Movement >> 8) - Camera.cameraY);
        }
        posX = old_x;
        posY = old_y;
    }

    public final void update()
    {
        animoffset++;
        if(isAlerted)
        {
            if(animoffset < 0)
                return;
            isAlerted = false;
            if(shorts[1] != -1)
                GameCanvas2.enemies[shorts[1]].assignGun(this);
        }
        if(isDraw)
            if(lineTimer-- <= 0)
                isDraw = false;
        switch(state)
        {
        case 0: // '\0'
            if(shorts[1] == -1 && findTarget())
            {
                for(int i = 0; i < GameCanvas2.enemyCount; i++)
                {
                    Tile unit;
                    if((unit = GameCanvas2.enemies[i]).state == 1 || unit.state == 17 || unit.state == 14 || unit.state == 10 || unit.mountedGun != null || (unit.flags & 8) == 0)
                        continue;
                    int k;
                    if((k = GameMath.approxDistance(posX - unit.posX, posY - unit.posY)) >> 8 >= 50)
                        continue;
                    shorts[1] = (short)i;
                    unit.assignGun(this);
                    break;
                }

            }
            if(isNearTarget())
            {
                gun.advance();
                GameCanvas2.player.setPendingAction(this);
            }
            break;

        case 1: // '\001'
            if(findTarget())
                setState(2);
            break;

        case 2: // '\002'
            if(findTarget())
            {
                oxCover += playerTarget.posX - oxCover >> 5;
                oyCover += playerTarget.posY - oyCover >> 5;
                int dir;
                if((dir = getDirectionTo(oxCover, oyCover)) == 8)
                    break;
                int oldDirection = anim.frameIndex;
                if(dir != currentTowardsPlayer)
                    currentTowardsPlayer = dir;
                currentDirectionInt = GameCanvas2.getDirection(oxCover - posX, oyCover - posY);
                anim.setFrame(currentDirectionInt);
                anim.setSequenceIndex(oldDirection);
                if(shorts[1] != -1 && animoffset % 5 == 0)
                    shootAtTarget();
                updateBullets();
                anim.advance();
            } else
            {
                setState(1);
            }
            break;

        case 3: // '\003'
            if(animoffset % 5 == 0)
                fire();
            updateBullets();
            anim.advance();
            break;

        default:
            break;
        }
        if((shorts[1] == -1 || GameCanvas2.enemies[shorts[1]].state != 10 && GameCanvas2.enemies[shorts[1]].state != 11) && state != 3)
        {
            shorts[1] = -1;
            setState(0);
        }
    }

    public final void initBullets()
    {
        int stepX;
        int stepY = stepX = 0;
        stepX = (oxCover - posX) / 15 >> 8;
        stepY = (oyCover - posY) / 15 >> 8;
        for(int i = 0; i < 8; i++)
        {
            xShoot[i] = (short)((posX >> 8) + (i + 4) * stepX + GameMath.randomInRange(-25, 25));
            yShoot[i] = (short)((posY >> 8) + (i + 4) * stepY + GameMath.randomInRange(-25, 25));
            canShoot2[i] = (short)GameMath.nextRandomBelow(5);
        }

    }

    public final void updateBullets()
    {
        int stepX;
        int stepY = stepX = 0;
        stepX = (oxCover - posX) / 15 >> 8;
        stepY = (oyCover - posY) / 15 >> 8;
        for(int i = 0; i < 8; i++)
            if(canShoot2[i]++ > 5)
            {
                xShoot[i] = (short)((posX >> 8) + (i + 4) * stepX + GameMath.randomInRange(-25, 25));
                yShoot[i] = (short)((posY >> 8) + (i + 4) * stepY + GameMath.randomInRange(-25, 25));
                canShoot2[i] = 0;
            }

    }

    public final void alertAllies()
    {
        for(int i = 0; i < GameCanvas2.mapItemCount; i++)
        {
            ObjectScript objectScript;
            if((objectScript = GameCanvas2.mapItems[i]).type != 15 || objectScript.shorts[1] == 1)
                continue;
            int k;
            if((k = GameMath.approxDistance(((Actor) (objectScript)).posX - oxCover, ((Actor) (objectScript)).posY - oyCover)) >> 8 >= 50)
                continue;
            objectScript.shorts[1] = 1;
            GameCanvas2.explode(((Actor) (objectScript)).posX, ((Actor) (objectScript)).posY, 9, GameMath.nextRandomBelow(1), 106, 100, (byte)0);
        }

    }

    public final void fire()
    {
        alertAllies();
        int j = GameMath.approxDistance(oxCover - posX, oyCover - posY);
        int k = 0;
        for(int i = 0; i < GameCanvas2.nearbyEnemyCount; i++)
        {
            Tile unit;
            if(!(unit = GameCanvas2.enemies[GameCanvas2.nearbyEnemies[i]]).isOnScreen() || unit.state == 1 || unit.state == 17)
                continue;
            int dist1;
            if((dist1 = GameMath.approxDistance(unit.posX - posX, unit.posY - posY)) >> 8 < shorts[0] && unit.state == 0)
                unit.setFacing(GameCanvas2.directionOf(posX - unit.posX, posY - unit.posY));
            if(dist1 >= j)
                continue;
            // side of the firing line, taken from points 25px left and right of the gun
            int s2 = (oxCover - posX >> 8) * (unit.posY - posY >> 8) - (oyCover - posY >> 8) * (unit.posX - (posX - 6400) >> 8);
            int s3 = (oxCover - posX >> 8) * (unit.posY - posY >> 8) - (oyCover - posY >> 8) * (unit.posX - (posX + 6400) >> 8);
            int s4 = GameMath.approxDistance(oxCover - unit.posX, oyCover - unit.posY);
            if(s2 * s3 > 0 || s4 >= j)
                continue;
            boolean flag = false;
            if(unit.crouching && !unit.jumping && (unit.state != 2 || unit.state == 2 && unit.charging))
                flag = GameCanvas2.isCoveredFrom(unit.posX >> 8, unit.posY >> 8, posX >> 8, posY >> 8, true);
            if(flag || GameCanvas2.isBlocked(posX >> 8, posY >> 8, unit.posX >> 8, unit.posY >> 8))
                continue;
            int m = unit.health;
            unit.takeDamage(100, posX, posY);
            if(unit.health != m)
                GameCanvas2.createEffect(oxCover, oyCover, 8, 16);
            if(unit.health <= 0)
            {
                GameCanvas2.machineGunKills++;
                GameCanvas2.achievementPending = true;
            }
        }

    }

    public final void shootAtTarget()
    {
        alertAllies();
        if(!GameCanvas2.enemies[shorts[1]].rollMiss(GameMath.approxDistance(posX - oxCover, posY - oyCover)) && GameMath.approxDistance(oxCover - playerTarget.posX, oyCover - playerTarget.posY) >> 8 < 50)
        {
            boolean flag = false;
            if(playerTarget.crouching && (playerTarget.state != 2 || playerTarget.currentType() == 3) && playerTarget.state != 7)
                flag = GameCanvas2.isCoveredFrom(playerTarget.posX >> 8, playerTarget.posY >> 8, posX >> 8, posY >> 8, true);
            if(!flag && !GameCanvas2.isBlocked(posX >> 8, posY >> 8, playerTarget.posX >> 8, playerTarget.posY >> 8))
            {
                int m = playerTarget.health;
                playerTarget.takeDamage(50, posX, posY);
                if(playerTarget.health != m)
                {
                    Sprite sprite;
                    short frameId = (sprite = GameCanvas2.sprites[playerTarget.actionTrack.animId]).partIds[sprite.sequenceStarts[playerTarget.actionTrack.frame]];
                    short oyy2 = sprite.partY[sprite.frameStarts[frameId] + 1];
                    GameCanvas2.createEffect(playerTarget.posX, playerTarget.posY + (oyy2 << 8), 8, 16);
                }
            }
        }
    }

    public final void setState(int level)
    {
        if(state == 2 || state == 3)
        {
            GameCanvas2.soundPlayer.stopCurrent();
            GameCanvas2.gunSoundLooping = false;
        }
        if(state == 3)
            Camera.setFollowing(false);
        if(state == level)
            return;
        switch(level)
        {
        case 0: // '\0'
            anim.setFrame(currentDirectionInt = data[0] << 1);
            currentTowardsPlayer = data[0];
            if(shorts[1] != -1)
                GameCanvas2.enemies[shorts[1]].mountedGun = null;
            shorts[1] = -1;
            break;

        case 1: // '\001'
            anim.setFrame(data[0] << 1);
            break;

        case 2: // '\002'
            oxCover = GameCanvas2.player.posX + 3 * posX >> 2;
            oyCover = GameCanvas2.player.posY + 3 * posY >> 2;
            currentDirectionInt = GameCanvas2.getDirection(oxCover - posX, oyCover - posY);
            anim.setFrame(currentDirectionInt);
            GameCanvas2.playSoundLooped(8);
            GameCanvas2.gunSoundLooping = true;
            initBullets();
            break;

        case 3: // '\003'
            oxCover = posX + GameCanvas2.dirDX[currentTowardsPlayer] * (shorts[0] << 8);
            oyCover = posY + GameCanvas2.dirDY[currentTowardsPlayer] * (shorts[0] << 8);
            currentDirectionInt = GameCanvas2.getDirection(oxCover - posX, oyCover - posY);
            anim.setFrame(currentDirectionInt);
            GameCanvas2.playSoundLooped(8);
            GameCanvas2.gunSoundLooping = true;
            initBullets();
            Camera.setFollowing(true);
            break;

        default:
            break;
        }
        state = level;
    }

    public final boolean isNearTarget()
    {
        if(GameMath.approxDistance(GameCanvas2.player.posX - (3 * getMuzzleX() + posX >> 2), GameCanvas2.player.posY - (3 * getMuzzleY() + posY >> 2)) >> 8 < 30)
            return true;
        else
            return false;
    }

    public final boolean findTarget()
    {
        playerTarget = null;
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

    public final int snapDirection(int j)
    {
        int j3 = (data[0] + 7) % 8;
        int k3 = (data[0] + 1) % 8;
        if(j != j3 && j != k3 && j != data[0])
            return 8;
        else
            return j;
    }

    public final int getAimDirection(int x, int y)
    {
        int lineDir = GameCanvas2.getDirection(x - posX, y - posY);
        int upperLeft = ((data[0] << 1) + 15) % 16;
        int leftDir = ((data[0] << 1) + 1) % 16;
        int upperFront = ((data[0] << 1) + 14) % 16;
        int frontDir = ((data[0] << 1) + 2) % 16;
        int downLeft = ((data[0] << 1) + 13) % 16;
        int rightDir = ((data[0] << 1) + 3) % 16;
        int forwardDir = data[0] << 1;
        if(lineDir != upperLeft && lineDir != leftDir && lineDir != upperFront && lineDir != frontDir && lineDir != downLeft && lineDir != rightDir && lineDir != forwardDir)
            return 16;
        else
            return lineDir;
    }

    public final void alert()
    {
        setState(1);
    }

    public final boolean toggleCover(boolean enable)
    {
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
        int i;
        if((i = GameCanvas2.findNearestCell(savedPlayerX >> 8, savedPlayerY >> 8, 4, 15)) != -1)
        {
            GameCanvas2.player.posX = TileMap.collisionCellHeight * (i & 0xff) << 8;
            GameCanvas2.player.posY = TileMap.collisionCellWidth * (i >> 16) << 8;
        } else
        {
            GameCanvas2.player.posX = savedPlayerX;
            GameCanvas2.player.posY = savedPlayerY;
        }
        setState(0);
        return true;
    }

    public final int getMuzzleX()
    {
        if(GameCanvas2.mapType == 1)
            return posX + (muzzleDx[currentDirectionInt] << 8);
        else
            return posX + (muzzleDx[currentDirectionInt] << 7);
    }

    public final int getMuzzleY()
    {
        if(GameCanvas2.mapType == 1)
            return posY + (muzzleDy[currentDirectionInt] << 8);
        else
            return posY + (muzzleDy[currentDirectionInt] << 7);
    }

    public final void chooseHeading()
    {
        int j = 8;
        for(int i = 0; i < GameCanvas2.keyDirectionTable.length; i++)
            if(GameCanvas.isKeyPressed(GameCanvas2.keyDirectionTable[i][0]) && j == GameCanvas2.keyDirectionTable[i][1])
                j = GameCanvas2.keyDirectionTable[i][2];

        if(j != 8)
        {
            int newPosX = oxCover + GameCanvas2.dirUnitX[j] * 7;
            int newPosY = oyCover + GameCanvas2.dirUnitY[j] * 7;
            if(GameMath.approxDistance(posX - newPosX, posY - newPosY) >> 8 > shorts[0])
            {
                int i2 = (posX + shorts[0] * GameCanvas2.dirUnitX[j]) - oxCover;
                int j2 = (posY + shorts[0] * GameCanvas2.dirUnitY[j]) - oyCover;
                int k2;
                if((k2 = GameMath.approxDistance(i2, j2)) >> 8 > 3)
                {
                    newPosX = oxCover + 1792 * i2 / k2;
                    newPosY = oyCover + 1792 * j2 / k2;
                }
            }
            int dir;
            if((dir = getAimDirection(newPosX, newPosY)) != 16)
            {
                int oldDirection = anim.frameIndex;
                oxCover = newPosX;
                oyCover = newPosY;
                currentDirectionInt = dir;
                anim.setFrame(currentDirectionInt);
                anim.setSequenceIndex(oldDirection);
                int cDir;
                if(currentTowardsPlayer != (cDir = GameCanvas2.directionOf(oxCover - posX, oyCover - posY)))
                    currentTowardsPlayer = cDir;
            }
        }
    }
}

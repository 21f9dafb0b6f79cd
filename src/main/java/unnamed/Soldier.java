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
        backend.animId = 3;
        setState(0);
        xShoot = new short[8];
        yShoot = new short[8];
        canShoot2 = new short[8];
        animoffset = 0;
        lineTimer = 0;
        isDraw = false;
    }
    
    public final void loadInfo(DataReaderUtilities dataReaderUtilities)
    {
        try
        {
            oxx = dataReaderUtilities.nextShort() << 8;
            oyy = dataReaderUtilities.nextShort() << 8;
            chx[0] = (short)dataReaderUtilities.nextShort();
            currentTowardsPlayer = cha[0] = (byte)dataReaderUtilities.read();
            currentDirectionInt = currentTowardsPlayer << 1;
            short currentLevel;
            if((currentLevel = (short)dataReaderUtilities.nextShort()) > 0)
            {
                for(int i = 0; i < Game.spriteCount2; i++)
                {
                    if(Game.sprites2[i].mode != currentLevel)
                        continue;
                    chx[1] = (short)i;
                    isAlerted = true;
                    animoffset = -GameMath.randomInRange(2, 5);
                    break;
                }

            } else
            {
                chx[1] = -1;
            }
            backend.setFrame(currentDirectionInt);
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
        if(Game.player != null)
        {
            int distX = Game.player.oxx - oxx >> 8;
            int distY = Game.player.oyy - oyy >> 8;
            if(distX > -25 && distX < 25 && distY > 15 && distY < 85)
                return true;
        }
        return false;
    }

    public final void draw(GfxCanvas gfxCanvas)
    {
        int old_x = oxx;
        int old_y = oyy;
        if(state == 2 || state == 3)
        {
            backend.drawCurrent(gfxCanvas, oxx >> 8, oyy >> 8);
            for(int i = 0; i < 8; i++)
                body.drawInRect(gfxCanvas, 0, canShoot2[i], xShoot[i], yShoot[i]);

            if(state == 3 && (currentDirectionInt < 6 || Game.player.npcOrderedNumber.value > 10) || isPlayerNear())
                Game.player.draw(gfxCanvas);
        } else
        {
            backend.drawInRect(gfxCanvas, currentDirectionInt, 0, oxx >> 8, oyy >> 8);
            if(isPlayerNear())
                Game.player.draw(gfxCanvas);
        }
        if(Game.mapType == 1 && state == 0)
            if(isNearTarget())
                gun.drawCurrent(gfxCanvas, oxx >> 8, oyy >> 8);
            else
                Game.sprites[7].drawFrame(46, (oxx >> 8) - Camera.posX, (oyy >> 8) - Camera.posY, 0);
        if(isDraw)
        {
            gfxCanvas.setColor(0xffffff);
            gfxCanvas.drawLine((x1Movement >> 8) - Camera.posX, (y1Movement >> 8) - Camera.posY, (x2Movement >> 8) - Camera.posX, (y2Movement >> 8) - Camera.posY);
        }
        oxx = old_x;
        oyy = old_y;
    }

    public final void update()
    {
        animoffset++;
        if(isAlerted)
        {
            if(animoffset < 0)
                return;
            isAlerted = false;
            if(chx[1] > 0)
                Game.sprites2[chx[1]].setGoal(this);
        }
        if(isDraw)
            if(lineTimer-- <= 0)
                isDraw = false;
        switch(state)
        {
        case 0: // '\0'
            if(chx[1] == -1 && findTarget())
            {
                for(int i = 0; i < Game.spriteCount2; i++)
                {
                    Unit unit;
                    if((unit = Game.sprites2[i]).state == 1 || unit.state == 17 || unit.state == 14 || unit.state == 10 || unit.goal != null || (unit.flags & 8) == 0)
                        continue;
                    int k;
                    if((k = GameMath.approxDistance(oxx - unit.oxx, oyy - unit.oyy)) >> 8 >= 50)
                        continue;
                    chx[1] = (short)i;
                    unit.setGoal(this);
                    break;
                }

            }
            if(isNearTarget())
            {
                gun.advance();
                Game.player.setPendingAction(this);
            }
            break;

        case 1: // '\001'
            if(findTarget())
                setState(2);
            break;

        case 2: // '\002'
            if(findTarget())
            {
                oxCover += playerTarget.oxx - oxCover >> 5;
                oyCover += playerTarget.oyy - oyCover >> 5;
                int dir;
                if((dir = getDirectionTo(oxCover, oyCover)) == 8)
                    break;
                int oldDirection = backend.frameIndex;
                if(dir != currentTowardsPlayer)
                    currentTowardsPlayer = dir;
                currentDirectionInt = Game.getDirection(oxCover - oxx, oyCover - oyy);
                backend.setFrame(currentDirectionInt);
                backend.setFrameIndex(oldDirection);
                if(chx[1] != -1 && animoffset % 5 == 0)
                    shootAtTarget();
                updateBullets();
                backend.advance();
            } else
            {
                setState(1);
            }
            break;

        case 3: // '\003'
            if(animoffset % 5 == 0)
                fire();
            updateBullets();
            backend.advance();
            break;

        default:
            break;
        }
        if((chx[1] == -1 || Game.sprites2[chx[1]].state != 10 && Game.sprites2[chx[1]].state != 11) && state != 3)
        {
            chx[1] = -1;
            setState(0);
        }
    }

    public final void initBullets()
    {
        int stepX;
        int stepY = stepX = 0;
        stepX = (oxCover - oxx) / 15 >> 8;
        stepY = (oyCover - oyy) / 15 >> 8;
        for(int i = 0; i < 8; i++)
        {
            xShoot[i] = (short)((oxx >> 8) + (i + 4) * stepX + GameMath.randomInRange(-25, 25));
            yShoot[i] = (short)((oyy >> 8) + (i + 4) * stepY + GameMath.randomInRange(-25, 25));
            canShoot2[i] = (short)GameMath.nextRandomBelow(5);
        }

    }

    public final void updateBullets()
    {
        int stepX;
        int stepY = stepX = 0;
        stepX = (oxCover - oxx) / 15 >> 8;
        stepY = (oyCover - oyy) / 15 >> 8;
        for(int i = 0; i < 8; i++)
            if(canShoot2[i]++ > 5)
            {
                xShoot[i] = (short)((oxx >> 8) + (i + 4) * stepX + GameMath.randomInRange(-25, 25));
                yShoot[i] = (short)((oyy >> 8) + (i + 4) * stepY + GameMath.randomInRange(-25, 25));
                canShoot2[i] = 0;
            }

    }

    public final void alertAllies()
    {
        for(int i = 0; i < Game.itemCount2; i++)
        {
            ObjectScript objectScript;
            if((objectScript = Game.buildings[i]).type != 15 || objectScript.chx[1] == 1)
                continue;
            int k;
            if((k = GameMath.approxDistance(((Actor) (objectScript)).oxx - oxCover, ((Actor) (objectScript)).oyy - oyCover)) >> 8 >= 50)
                continue;
            objectScript.chx[1] = 1;
            Game.explode(((Actor) (objectScript)).oxx, ((Actor) (objectScript)).oyy, 9, GameMath.nextRandomBelow(1), 106, 100, (byte)0);
        }

    }

    public final void fire()
    {
        alertAllies();
        int j = GameMath.approxDistance(oxCover - oxx, oyCover - oyy);
        int k = 0;
        for(int i = 0; i < Game.actorCount; i++)
        {
            Unit unit;
            if(!(unit = Game.sprites2[Game.actorOrder[i]]).isOnScreen() || unit.state == 1 || unit.state == 17)
                continue;
            int dist1;
            if((dist1 = GameMath.approxDistance(unit.oxx - oxx, unit.oyy - oyy)) >> 8 < chx[0] && unit.state == 0)
                unit.setFacing(Game.directionOf(oxx - unit.oxx, oyy - unit.oyy));
            if(dist1 >= j)
                continue;
            // side of the firing line, taken from points 25px left and right of the gun
            int s2 = (oxCover - oxx >> 8) * (unit.oyy - oyy >> 8) - (oyCover - oyy >> 8) * (unit.oxx - (oxx - 6400) >> 8);
            int s3 = (oxCover - oxx >> 8) * (unit.oyy - oyy >> 8) - (oyCover - oyy >> 8) * (unit.oxx - (oxx + 6400) >> 8);
            int s4 = GameMath.approxDistance(oxCover - unit.oxx, oyCover - unit.oyy);
            if(s2 * s3 > 0 || s4 >= j)
                continue;
            boolean flag = false;
            if(unit.engaged && !unit.moving && (unit.state != 2 || unit.state == 2 && unit.charging))
                flag = Game.tryMove(unit.oxx >> 8, unit.oyy >> 8, oxx >> 8, oyy >> 8, true);
            if(flag || Game.isBlocked(oxx >> 8, oyy >> 8, unit.oxx >> 8, unit.oyy >> 8))
                continue;
            int m = unit.health;
            unit.takeDamage(100, oxx, oyy);
            if(unit.health != m)
                Game.createPickup(oxCover, oyCover, 8, 16);
            if(unit.health <= 0)
            {
                Game.score++;
                Game.achievementPending = true;
            }
        }

    }

    public final void shootAtTarget()
    {
        alertAllies();
        if(!Game.sprites2[chx[1]].rollHit(GameMath.approxDistance(oxx - oxCover, oyy - oyCover)) && GameMath.approxDistance(oxCover - playerTarget.oxx, oyCover - playerTarget.oyy) >> 8 < 50)
        {
            boolean flag = false;
            if(playerTarget.crouching && (playerTarget.state != 2 || playerTarget.currentType() == 3) && playerTarget.state != 7)
                flag = Game.tryMove(playerTarget.oxx >> 8, playerTarget.oyy >> 8, oxx >> 8, oyy >> 8, true);
            if(!flag && !Game.isBlocked(oxx >> 8, oyy >> 8, playerTarget.oxx >> 8, playerTarget.oyy >> 8))
            {
                int m = playerTarget.health;
                playerTarget.takeDamage(50, oxx, oyy);
                if(playerTarget.health != m)
                {
                    Sprite sprite;
                    short frameId = (sprite = Game.sprites[playerTarget.actionTrack.animId]).partIds[sprite.sequenceStarts[playerTarget.actionTrack.sequenceIndex]];
                    short oyy2 = sprite.partY[sprite.frameStarts[frameId] + 1];
                    Game.createPickup(playerTarget.oxx, playerTarget.oyy + (oyy2 << 8), 8, 16);
                }
            }
        }
    }

    public final void setState(int level)
    {
        if(state == 2 || state == 3)
        {
            Game.displayHandler.hide();
            Game.hasPendingMenu = false;
        }
        if(state == 3)
            Camera.setFollowing(false);
        if(state == level)
            return;
        switch(level)
        {
        case 0: // '\0'
            backend.setFrame(currentDirectionInt = cha[0] << 1);
            currentTowardsPlayer = cha[0];
            if(chx[1] != -1)
                Game.sprites2[chx[1]].goal = null;
            chx[1] = -1;
            break;

        case 1: // '\001'
            backend.setFrame(cha[0] << 1);
            break;

        case 2: // '\002'
            oxCover = Game.player.oxx + 3 * oxx >> 2;
            oyCover = Game.player.oyy + 3 * oyy >> 2;
            currentDirectionInt = Game.getDirection(oxCover - oxx, oyCover - oyy);
            backend.setFrame(currentDirectionInt);
            Game.releaseKey(8);
            Game.hasPendingMenu = true;
            initBullets();
            break;

        case 3: // '\003'
            oxCover = oxx + Game.dirDX[currentTowardsPlayer] * (chx[0] << 8);
            oyCover = oyy + Game.dirDY[currentTowardsPlayer] * (chx[0] << 8);
            currentDirectionInt = Game.getDirection(oxCover - oxx, oyCover - oyy);
            backend.setFrame(currentDirectionInt);
            Game.releaseKey(8);
            Game.hasPendingMenu = true;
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
        if(GameMath.approxDistance(Game.player.oxx - (3 * getMuzzleX() + oxx >> 2), Game.player.oyy - (3 * getMuzzleY() + oyy >> 2)) >> 8 < 30)
            return true;
        else
            return false;
    }

    public final boolean findTarget()
    {
        playerTarget = null;
        if(Game.player.state != 6 && GameMath.approxDistance(Game.player.oxx - oxx, Game.player.oyy - oyy) >> 8 < chx[0] && getDirectionTo(Game.player.oxx, Game.player.oyy) != 8)
        {
            playerTarget = Game.player;
            return true;
        }
        for(int i = 0; i < Game.npcCount2; i++)
        {
            PathWalker unit;
            if((unit = Game.npcs[i]).state != 6 && unit.state != 9 && unit.state != 8 && GameMath.approxDistance(unit.oxx - oxx, unit.oyy - oyy) >> 8 < chx[0] && getDirectionTo(unit.oxx, unit.oyy) != 8)
            {
                playerTarget = unit;
                return true;
            }
        }

        return false;
    }

    public final int getDirectionTo(int x, int y)
    {
        return snapDirection(Game.directionOf(x - oxx, y - oyy));
    }

    public final int snapDirection(int j)
    {
        int j3 = (cha[0] + 7) % 8;
        int k3 = (cha[0] + 1) % 8;
        if(j != j3 && j != k3 && j != cha[0])
            return 8;
        else
            return j;
    }

    public final int getAimDirection(int x, int y)
    {
        int lineDir = Game.getDirection(x - oxx, y - oyy);
        int upperLeft = ((cha[0] << 1) + 15) % 16;
        int leftDir = ((cha[0] << 1) + 1) % 16;
        int upperFront = ((cha[0] << 1) + 14) % 16;
        int frontDir = ((cha[0] << 1) + 2) % 16;
        int downLeft = ((cha[0] << 1) + 13) % 16;
        int rightDir = ((cha[0] << 1) + 3) % 16;
        int forwardDir = cha[0] << 1;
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
                savedPlayerX = Game.player.oxx;
                savedPlayerY = Game.player.oyy;
                setState(3);
                return true;
            } else
            {
                return false;
            }
        int i;
        if((i = Game.findFreeCell(savedPlayerX >> 8, savedPlayerY >> 8, 4, 15)) != -1)
        {
            Game.player.oxx = TileMap.collisionCellHeight * (i & 0xff) << 8;
            Game.player.oyy = TileMap.collisionCellWidth * (i >> 16) << 8;
        } else
        {
            Game.player.oxx = savedPlayerX;
            Game.player.oyy = savedPlayerY;
        }
        setState(0);
        return true;
    }

    public final int getMuzzleX()
    {
        if(Game.mapType == 1)
            return oxx + (muzzleDx[currentDirectionInt] << 8);
        else
            return oxx + (muzzleDx[currentDirectionInt] << 7);
    }

    public final int getMuzzleY()
    {
        if(Game.mapType == 1)
            return oyy + (muzzleDy[currentDirectionInt] << 8);
        else
            return oyy + (muzzleDy[currentDirectionInt] << 7);
    }

    public final void chooseHeading()
    {
        int j = 8;
        for(int i = 0; i < Game.bonusTable.length; i++)
            if(GameCanvas.isKeyPressed(Game.bonusTable[i][0]) && j == Game.bonusTable[i][1])
                j = Game.bonusTable[i][2];

        if(j != 8)
        {
            int newPosX = oxCover + Game.mapOffsetX[j] * 7;
            int newPosY = oyCover + Game.cosTable[j] * 7;
            if(GameMath.approxDistance(oxx - newPosX, oyy - newPosY) >> 8 > chx[0])
            {
                int i2 = (oxx + chx[0] * Game.mapOffsetX[j]) - oxCover;
                int j2 = (oyy + chx[0] * Game.cosTable[j]) - oyCover;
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
                int oldDirection = backend.frameIndex;
                oxCover = newPosX;
                oyCover = newPosY;
                currentDirectionInt = dir;
                backend.setFrame(currentDirectionInt);
                backend.setFrameIndex(oldDirection);
                int cDir;
                if(currentTowardsPlayer != (cDir = Game.directionOf(oxCover - oxx, oyCover - oyy)))
                    currentTowardsPlayer = cDir;
            }
        }
    }
}

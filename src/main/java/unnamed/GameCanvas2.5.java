package unnamed;
import java.util.Vector;

public final class GameCanvas2 {

    // +--------------------------------------------------------------+
    // | Raw game loop                                                |
    // +--------------------------------------------------------------+
    public final void tickHud() {
        if(!GameMath.testBits(levelTable[currentLevel][6], 2)) {
            int iterCount = 0;

            do {
                player.nextSlot();
            } while(player.cooldowns[player.currentSlot] <= 0 && ++iterCount <= player.spellCount);
        }
    }

    public static final void setState(int state) {
        displayHandler.stopCurrent();

        if(hasPendingMenu)
            releaseKey(8);

        switch(mode) {
            case 1:  paused = scrollLocked;                          break;
        }

        switch(state) {
            case 0: {
                if(mapType == 1)
                    gameStarted = true;

                if(sprites[13] != null || cachedArgs[3] != null) {
                    // free space
                    sprites[13] = null;
                    cachedArgs[3] = null;
                    cachedArgs[2] = null;

                    System.gc();
                }
            } break;

            case 1: {
                scrollLocked = paused;
                paused = true;

                if(autoAdvance || mode == 3)
                    ;
                else
                    curtainHeight = 0;
            } break;

            case 3: {
                bannerVisible = false;
                updateMenuWidth();
            } break;

            case 4: {
                fireState = 0;
                updateMenuWidth();
            } break;

            case 6: {
                boss.transitioning = true;
                boss.slidingOut = true;
                boss.targetMode = cursorX;
                boss.slideDone = false;
                boss.slideOffset = 0;
                ammoRefillEnabled = false;
            } break;

            case 7: {
                boss.transitioning = true;
                boss.slidingOut = false;
                boss.targetMode = cursorX;
                boss.slideDone = false;
                boss.slideOffset = 90;
                ammoRefillEnabled = false;
            } break;

            case 8: {
                finalSceneDone = false;
                changeState(2);
                boss.setMode(2);
                boss.cursor = 0;
            } break;

            case 9: {
                boss.scrollOffset = 0;
                boss.cursor = 0;
                comboLimit = 0;
                boss.itemCount = 0;

                for(int i = 0; i < bossCount; i++) {
                    if(actors[i].phase != 0)
                        ++boss.itemCount;
                }

                boss.visibleCount = boss.itemCount;

                for(int i = 0; i < achievementCount; i++) {
                    if(achievementShown[i] || (!currentFlags[i] && achievementUnlocked[i]))
                        ++comboLimit;
                }
            } break;

            case 10: {
                if(iconId != -1) {
                    iconId = 0;
                    leftSoftPressed = true;
                    return;
                } else if(state == 3) {
                    leftSoftPressed = true;
                    return;
                }

                gridVisible = true;
            } break;

            case 11:
            case 12: {
                gridVisible = true;
            } break;
        }

        mode = (byte)state;
        GameCanvas.resetKeys(0);
    }

    public static final void copyUnlockFlags() {
        for(int i = 0; i < achievementCount; i++)
            currentFlags[i] = achievementUnlocked[i];
    }

    public static final void advanceLevel() {
        if(currentLevel < levelTable.length - 1) {
            ++currentLevel;

            if(currentLevel != 8 && currentLevel != 4 && currentLevel != 6)
                saveBuffer = null;

            stopAudio();

            if(currentLevel != 8 && currentLevel != 4 && currentLevel != 6) {
                for(int i = 0; i < achievementCount; i++)
                    achievementShown[i] = false;

                saveKeys();
            }

            burstCount = Math.max(currentLevel, burstCount);

            saveOptions();
            boss.stackDepth = 0;
            copyUnlockFlags();
            loadLevel((byte)levelTable[currentLevel][3], false, false);
            GameCanvas.resetKeys(1);
        } else
            changeState(2);
    }

    public static final void startLevel(int level) {
        levelIndex = level;
        finalSceneDone = false;
        ammoRefillEnabled = false;
        setState(6);
    }

    public static final void startBonusLevel(int level) {
        levelIndex = level;
        finalSceneDone = false;
        ammoRefillEnabled = false;
        setState(7);
    }

    public static final void centerCameraOn(int x, int y, int xd, int yd) {
        int act = 8;

        // each row maps a pressed key and a current direction to a new direction
        for(int i = 0; i < directionKeys.length; i++) {
            if(GameCanvas.isKeyPressed(directionKeys[i][0])) {
                if(act == directionKeys[i][1])
                    act = directionKeys[i][2];
            }
        }

        if(act != 8) {
            int cameraX = Camera.viewX + 120 + (mapOffsetX[act] * 20 >> 8),
                cameraY = Camera.viewY + 160 + (cosTable[act] * 20 >> 8);

            if(x - cameraX > xd || x - cameraX < -xd)
                cameraX = Camera.viewX + 120;

            if(y - cameraY > yd || y - cameraY < -yd)
                cameraY = Camera.viewY + 160;

            Camera.setTarget(cameraX << 8, cameraY << 8);
        }
    }

    // +--------------------------------------------------------------+
    // | Manager                                                      |
    // +--------------------------------------------------------------+
    public final void updateCamera() {
        if(mapType != 1) return;

        if(mode == 0) {

            if(player.controller == null) {
                // no controller: only apply the camera
                Camera.apply();
                return;
            }

            if(player.state == 8) {
                // center between player and the pending action's target
                Camera.setTarget(player.posX + player.pendingAction.targetX >> 1,
                         player.posY + player.pendingAction.targetY >> 1);
            } else if(player.state == 13) {
                centerCameraOn(player.posX >> 8, player.posY >> 8, 120, 160);
            } else if(player.controller.targetMode != 1) {
                if(!player.controller.isChasing() && player.controller.state != 1) {
                    if(fadeStep != player.facing) {
                        fadeStep = player.facing;
                        hudState = 0;
                    } else {
                        // camera centre (120, 160) in 8.8 fixed point
                        int absX = player.posX + rotationTable[player.facing][0],
                            absY = player.posY + rotationTable[player.facing][1],
                            curX = Camera.fixedX + 30720,
                            curY = Camera.fixedY + 40960,
                            dist;

                        if((dist = GameMath.approxDistance(absX - curX >> 8, absY - curY >> 8)) == 0)
                            dist = 1;

                        if(hudState == 0 && lastStep == 1 && player.state == 1)
                            hudState = player.maxSpeed * 6;

                        int stepX = (hudState * (absX - curX)) / dist,
                            stepY = (hudState * (absY - curY)) / dist;

                        if(hudState < dist)
                            Camera.setTarget(curX + stepX, curY + stepY);
                        else
                            Camera.setTarget(absX, absY);

                        ++hudState;
                    }
                } else {
                    // center between target and player
                    ObjectScript actor = player.controller.target;
                    int absX = actor.posX - player.posX;
                    int absY = actor.posY - player.posY;

                    Camera.setTarget(player.posX + (absX >> 1),
                             player.posY + (absY >> 1));
                }

                lastStep = player.state;
            } else {
                // move to the controller's position
                Camera.setTarget(player.controller.posX,
                         player.controller.posY);
            }
        } else if(mode == 1 && currentUnit != null) {
            Camera.setTarget(Unit.isStructure(currentUnit) ? ((Unit)currentUnit).posX :
                          PathWalker.isPlayerAt(currentUnit)  ? ((PathWalker)currentUnit).posX  : ((PlayerUnit)currentUnit).posX,
                     Unit.isStructure(currentUnit) ? ((Unit)currentUnit).posY :
                          PathWalker.isPlayerAt(currentUnit)  ? ((PathWalker)currentUnit).posY  : ((PlayerUnit)currentUnit).posY);
        }

        Camera.apply();
    }

    public static final void explode(int x, int y, int type, int d, int radius, int strength, byte touchFlag) {
        createPickup(x, y, type, d);

        if(mapType == 1) {
            if((GameMath.approxDistance(player.posX - x, player.posY - y) >> 8) < radius)
                player.takeDamageNoHit(strength >> (player.crouching ? 2 : 1));
        }

        if(mapType == 1 || mapType == 3) {
            for(int i = 0; i < npcCount2; i++) {
                if((GameMath.approxDistance(npcs[i].posX - x, npcs[i].posY - y) >> 8) < radius)
                    npcs[i].applyDamage(strength >> 1);
            }
        }

        int matchedCT = 0;

        for(int i = 0; i < spriteCount; i++) {
            Unit unit;
            int dist;

            if((unit = sprites2[i]).state != 1 && unit.state != 17) {
                if((dist = GameMath.approxDistance(unit.posX - x, unit.posY - y)) >> 8 < radius) {
                    if(type == 9)
                        PlayerUnit.debugFlag = true;

                    unit.takeDamage(strength, x, y);

                    if(unit.health <= 0)
                        ++matchedCT;
                }
            }
        }

        if(touchFlag == 1) {
            killCountA += matchedCT;
            achievementPending = matchedCT > 1;
        } else if(touchFlag == 3) {
            killCountB += matchedCT;
            achievementPending = matchedCT > 1;
        }

        if(mapType == 1) {
            for(int i = 0; i < itemCount2; i++) {
                ObjectScript obj;
                int dist;

                if((obj = buildings[i]).type == 15 && obj.shorts[1] != 1) {
                    if((dist = GameMath.approxDistance(((Actor)obj).posX - x, ((Actor)obj).posY - y)) >> 8 < radius) {
                        obj.shorts[1] = 1;
                        explode(((Actor)obj).posX, ((Actor)obj).posY, 9, GameMath.nextRandomBelow(1), 106, strength, (byte)0);
                    }
                }
            }
        }


        if(d == 1) {
            int[] coords = new int[90];
            int coordCT = 0;

            for(int i = 0; i < 2; i++) {
                setViewport((x >> 8) - (radius << 1), (y >> 8) - (radius << 1), radius << 2, radius << 2);
                startFrame(i == 0);

                for(int j = 0; j < drawCount; j++) {
                    int k = positions[j],
                        spriteIdx = (drawFlags[k] >> 0)  & 0xff,
                        spriteSel = (drawFlags[k] >> 8)  & 0xff,
                        f = (drawFlags[k] >> 16) & 0xff,
                        absX = drawKeys[k] & 0xffff,
                        absY = drawKeys[k] >> 16 & 0xffff;

                    if(TileMap.getCollisionCell(absX, absY) == 3) {
                        int colEntry[];
                        if(GameMath.rectCircleIntersect((colEntry = sprites[spriteIdx].renderToBuffer(spriteSel, absX, absY, f))[0], colEntry[1], colEntry[2] - colEntry[0], colEntry[3] - colEntry[1], x >> 8, y >> 8, radius)) {
                            setFlagBits(k, 16);

                            coords[2 * coordCT] = absX;
                            coords[2 * coordCT + 1] = absY;

                            ++coordCT;
                            TileMap.scrolledFar = true;
                        }
                    } else {
                        int palDataIndex = findIndex(spriteIdx, spriteSel);

                        int colEntry[];
                        if(((f & 0x20) == 0 && palDataIndex != -1)) {
                            if(GameMath.rectCircleIntersect((colEntry = sprites[spriteIdx].renderToBuffer(spriteSel, absX, absY, f))[0], colEntry[1], colEntry[2] - colEntry[0], colEntry[3] - colEntry[1], x >> 8, y >> 8, radius)) {
                                if(mapLayout[4 * palDataIndex + 3] == 1) {
                                    setFlagBits(k, 32);
                                    ObjectScript scr = new ObjectScript(105);
                                    scr.shorts[0] = (short)absX;
                                    scr.shorts[1] = (short)absY;
                                    scr.shorts[2] = (short)type;
                                    scr.shorts[3] = (short)d;
                                    scr.shorts[5] = (short)radius;
                                    scr.shorts[4] = (short)strength;
                                    scr.shorts[6] = (short)k;
                                    scr.shorts[7] = (short)spriteSel;

                                    entities.addElement(scr);
                                } else {
                                    setFlagBits(k, 64);
                                    TileMap.scrolledFar = true;
                                }

                                if(spriteSel == 0 && spriteIdx == 14) {
                                    int halfRadius;
                                    if((halfRadius = radius >> 1) <= 0) { halfRadius = 1; }

                                    byte fireEffect[] = new byte[5];
                                    fireEffect[0] = 2;
                                    fireEffect[1] = (byte)(-halfRadius);
                                    fireEffect[2] = (byte)(-halfRadius);
                                    fireEffect[3] = (byte)(halfRadius << 1);
                                    fireEffect[4] = (byte)(halfRadius << 1);

                                    for(int s = 0; s < effectCount2; s++) {
                                        if(effectSprites[s].type == 24 && GameMath.shapesCollide(effectSprites[s].shorts[0], effectSprites[s].shorts[1], effectSprites[s].data, x >> 8, y >> 8, fireEffect))
                                            effectSprites[s].state = 2;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            for(int i = 0; i < coordCT; i++) {
                if(TileMap.getCollisionCell(coords[2 * i], coords[2 * i + 1]) == 3)
                    markVisited(coords[2 * i], coords[2 * i + 1]);
            }
        }
    }

    public static final void maybeSpawnBonus(int x, int y) {
        if(mapType != 1) return;
        if(GameMath.approxDistance(player.posX - x, player.posY - y) > (600 << 8)) return;

        int chance = GameMath.nextRandomBelow(100),
            type = -1;

        long time = GameCanvas.getInstance().getElapsedTime();
        if(player.health <= 50 && chance >= 50 && time - lastSpawnTime > 24000L) {
            type = 6;
            lastSpawnTime = time;
        } else if(player.health <= 20 && chance >= 10 && time - lastSpawnTime > 24000L) {
            type = 6;
            lastSpawnTime = time;
        } else if(!GameMath.testBits(levelTable[currentLevel][6], 2)) {
            for(int i = 0; i < player.spellCount; i++) {
                if(player.cooldowns[i] != 0 && (player.cooldowns[i] > (player.spells[i].data[4] >> 1) || chance < 50))
                    continue;

                if(player.spells[i].data[0] == 1)
                    continue;

                // weapon rolls
                if(time - lastTriggerTime > 24000L) {
                    switch(player.spells[i].data[0]) {
                        case 0: {
                            type = 0;
                            lastTriggerTime = time;
                        } break;
                    }

                    break;
                }
            }
        }

        // nothing to place
        if(type == -1) return;

        int cell = findFreeCell(x >> 8, y >> 8, 50, 15);
        ObjectScript actor = new Actor(25);
        actor.posX = TileMap.collisionCellHeight * (cell & 0xff) << 8;
        actor.posY = TileMap.collisionCellWidth * (cell >> 16) << 8;
        actor.state = type;

        entities.addElement(actor);
    }

    public static final Actor createPickup(int x, int y, int type, int d) {
        Actor actor = new Actor(104);
        actor.posX = x;
        actor.posY = y;
        actor.animation.spriteId = type;
        actor.animation.flags |= 2048;
        actor.animation.play(d);

        entities.addElement(actor);

        return actor;
    }

    public static final void alertSpritesNear(int x, int y, int posX, int posY, int maxDist) {
        if(maxDist == 0) return;

        int actionCT = 0;

        for(int i = 0; i < actorCount; i++) {
            Unit unit = sprites2[actorOrder[i]];
            int absX = unit.posX >> 8,
                absY = unit.posY >> 8;

            if(unit.state != 1 && unit.state != 17 && unit.state != 8) {
                if(GameMath.approxDistance(x - absX, y - absY) < maxDist) {
                    if(++actionCT > 3) return;
                    unit.orderMove(posX, posY);
                }
            }
        }
    }

    public static final void triggerNearby(int q, int w, int limit) {
        for(int i = 0; i < generatorCount; i++) {
            if(generators[i].state == 0) {
                int absX = generators[i].posX >> 8,
                    absY = generators[i].posY >> 8;

                if(GameMath.approxDistance(q - absX, w - absY) < limit) {
                    int canStart = 1;
                    int contents[];
                    for(int j = 0; j < 2; j++) {
                        startFrame(j == 0);

                        if(canStart == 0) break;

                        for(int k = 0; k < drawCount; k++) {
                            int slot = positions[k],
                                spriteIdx = (drawFlags[slot] >> 0)  & 0xff,
                                spriteSel = (drawFlags[slot] >> 8)  & 0xff,
                                f = (drawFlags[slot] >> 16) & 0xff,
                                drawX = drawKeys[slot] & 0xffff,
                                drawY = (drawKeys[slot] >> 16) & 0xffff;

                            contents = sprites[spriteIdx].renderToBuffer(spriteSel, drawX, drawY, f);

                            if((f & 64) != 0 && (absX >= contents[0] && absX <= contents[2]) && (absY >= contents[1] && absY <= contents[3])) {
                                canStart = 0;
                                break;
                            }
                        }
                    }

                    if(canStart != 0)
                        generators[i].activate(q, w);
                }
            }
        }

        alertSpritesNear(q, w, player.posX >> 8, player.posY >> 8, limit);
    }

    public static final Actor createMissile(int x, int y, int x1, int y1, int height, int direction, int velKind) {
        Actor actor;

        (actor = new Actor(103)).animation.direction = mapIndexA[direction];
        actor.data[0] = 3;
        actor.data[1] = 0;
        actor.data[3] = 1;
        actor.ints[0] = x;
        actor.ints[1] = y;
        actor.ints[7] = actor.ints[4] = height;
        actor.ints[2] = x1 - x;
        actor.ints[3] = y1 - (y - height);

        int force = GameMath.approxDistance(actor.ints[2], actor.ints[3]);
        actor.data[2] = (byte)(force / (velKind == 1 ? 1500 : 3000));

        if(actor.data[2] == 0) actor.data[2] = 1;

        actor.ints[8] = actor.ints[5] = ((velKind == 1 ? 240 : 300) * 3000) >> 8;
        actor.ints[6] = (actor.ints[5] << 1) / actor.data[2];
        actor.data[4] = (byte)velKind;

        entities.addElement(actor);

        return actor;
    }

    public static final ObjectScript findEntityByType(int type) {
        for(int i = 0; i < entityCount; i++) {
            if(barrierLines[i].data[0] == type)
                return barrierLines[i];
        }

        return null;
    }

    // +--------------------------------------------------------------+
    // | View                                                         |
    // +--------------------------------------------------------------+
    public final void drawHud(GfxCanvas g) {
        Dispatcher.setFont(cachedArgs[1]);
        currentText = Dispatcher.getString(217, currentText);
        glyphBuffer = Dispatcher.wrap(currentText, glyphBuffer, 240, (short)124);
        Dispatcher.drawWrapped(currentText, glyphBuffer, 1, glyphBuffer[0], 120, 18, 17);
    }

    public final void drawAchievements(GfxCanvas g, int posY) {
        int displayIdx = -(comboCount * 4);

        Dispatcher.setFont(cachedArgs[0]);

        for(int i = 0; i < achievementCount; i++) {
            if(!achievementShown[i] && (currentFlags[i] || !achievementUnlocked[i]))
                continue;

            if(++displayIdx > 4)
                return;

            if(displayIdx <= 0) continue;

            currentText = Dispatcher.getString(achievementText[i], currentText);
            fontBuffer.setLength(0);
            fontBuffer.appendBuffer(currentText);

            if(i >= 20) {
                if(!GameMath.testBits(levelTable[i - 20][6], 8) || i == 23 || i == 25) {
                    --displayIdx; // skip
                    continue;
                } else if(i == 24 && !achievementUnlocked[23] || i == 26 && !achievementUnlocked[25])
                    continue;

                fontBuffer.append("\"");
                currentText = Dispatcher.getString(levelTable[i - 20][4], currentText);
                fontBuffer.appendBuffer(currentText);
                fontBuffer.append("\"");
            }

            sprites[10].drawFrame(5, 118, posY, 0);
            glyphBuffer = Dispatcher.wrap(fontBuffer, glyphBuffer, 200, (short)124);
            Dispatcher.drawWrapped(fontBuffer, glyphBuffer, 1, glyphBuffer[0], 38, posY + 21 - 4, 6);
            posY += 43;
        }
    }
    // +--------------------------------------------------------------+
    // | STATE FIELDS                                                 |
    // +--------------------------------------------------------------+
    public static byte mode,
        lastKeyState,
        mapType;

    // +--------------------------------------------------------------+
    // | Game objects                                                 |
    // +--------------------------------------------------------------+
    public static PlayerUnit player;
    public static Unit[] sprites2;
    public static byte[] actorOrder;
    public static PathWalker[] npcs;
    public static ObjectScript[] buildings,
                                 effectSprites;
    public static Actor[] generators,
                          projectiles,
                          particles;
    public static ObjectScript[] barrierLines;
    public static Vector entities;

    // +--------------------------------------------------------------+
    // | Misc variables / flags                                       |
    // +--------------------------------------------------------------+
    public static int
        spriteCount,
        actorCount,
        itemCount2,
        npcCount2,
        effectCount2,
        generatorCount,
        projectileCount,
        npcCount,
        entityCount,
        fontId,
        fadeStep,
        lastStep,
        hudState,
        mapLayout[];
    public static short itemTypes[];

    public static int drawKeys[] = new int[1153],
                      drawFlags[] = new int[1153],
                      positions[] = new int[100],
                      drawCount;

    public static int cameraPosition[] = new int[2];

    public static int burstCount = 0,
                      cursorX;

    public static boolean gameStarted;

    public static int levelIndex;

    // +--------------------------------------------------------------+
    // | Objects                                                      |
    // +--------------------------------------------------------------+
    public static SoundPlayer2 displayHandler;
    public static Object cachedArgs[];
    public static TextBuffer currentText = new TextBuffer(""),
                fontBuffer = new TextBuffer(64, 0);
    public static short glyphBuffer[] = new short[128];
    public static ObjectScript currentUnit;

    // +--------------------------------------------------------------+
    // | Level flow control                                           |
    // +--------------------------------------------------------------+
    public static int[][]  levelTable;
    public static int currentLevel;
    public static boolean scrollLocked      = false,
                          paused            = false,
                          leftSoftPressed   = false,
                          autoAdvance       = false;
    public static int curtainHeight         = 0;

    // +--------------------------------------------------------------+
    // | Managers/gui objects                                         |
    // +--------------------------------------------------------------+
    public static AnimationPlayer board;
    public static MenuScreen boss;

    // +--------------------------------------------------------------+
    // | Current state control                                        |
    // +--------------------------------------------------------------+
    public static int iconId2;
    public static boolean bannerVisible;
    public static byte fireState;
    public static short iconId;
    public static Sprite sprites[];
    public static boolean ammoRefillEnabled,
                          finalSceneDone;

    public static Trigger actors[];
    public static int bossCount,
                      killCountA,
                      killCountB;
    public static boolean achievementPending;

    // +--------------------------------------------------------------+
    // | Achievements and stats storage                               |
    // +--------------------------------------------------------------+
    public static boolean achievementUnlocked[]  = null,
                          currentFlags[]         = null,
                          achievementShown[]     = null;

    public static int achievementText[]          = null,
                      achievementCount;
    public static int comboCount                 = 0,
                      comboLimit                 = 0;

    // persistance
    public static byte saveBuffer[] = null;

    public static final int directionKeys[][];

    public static final int
        mapOffsetX[],
        cosTable[];

    public static final int rotationTable[][];

    private static int mapIndexA[];

    private static long lastSpawnTime, lastTriggerTime;
    public static boolean
        gridVisible,
        hasPendingMenu;
}

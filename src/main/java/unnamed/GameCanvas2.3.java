package unnamed;

import java.util.Vector;

public final class GameCanvas2
{
    public static byte          mode;
    public static byte          lastKeyState;
    public static byte          mapType;
    public static PlayerUnit    player;
    public static Unit[] sprites2;
    public static byte[] actorOrder;
    public static int   frameCounter;
    public static int   cameraX;
    public static PathWalker[] npcs;
    public static ObjectScript[] buildings;
    public static ObjectScript[] effectSprites;
    public static Soldier[] npcs2;
    public static Actor[] projectiles;
    public static Actor[] particles;
    public static ObjectScript[] barrierLines;
    public static Vector entities;
    public static int   spriteCount;
    public static int   actorCount;
    public static int   buildingCount;
    public static int   npcCount;
    public static int   effectSpriteCount;
    public static int   particleCount;
    public static int   npcCount2;
    public static int   itemCount;
    public static short[] itemTypes;
    public static int[]   drawFlags                       = new int[1153];
    public static int   effectCount;
    public static int   focusTarget                       = -1;
    public static int   lastSelectedUnit                  = -1;
    public static int   upperOffset                       = 0;
    public static int   lastTargetIndex                   = -1;
    public static int   lastHitIndex                      = -1;
    public static int   lowerOffset                       = 0;
    public static int   activeUnitIndex                   = -1;
    public static PathWalker    activeVehicle;
    public static Unit          activeEnemy;
    public static int[]         cameraPosition                  = new int[2];
    public static final int[]   movementTable = {
        -2560, -2560, 2304, 2304, 2304, -2048, -2048, 1280, 1024
    };
    public static int   movementStep;
    public static boolean       advancing;
    public static int   currentStage;
    public static boolean       scrollReverse;
    public static final int[][] SCROLL_LEVELS = {
        {
            150, 160
        }, {
        180, 200
    }, {
        210, 240
    }, {
            240, 280
    }
    };
    public static int   actionCooldown                          = 0;
    public static int   dragSpeed                               = 0;
    public static ScriptVm hud;
    public static Object[]      cachedArgs;
    public static TextBuffer currentText                       = new TextBuffer("");
    public static short[] glyphBuffer                         = new short[128];
    public static int[][] levelTable;
    public static int   currentLevel;
    public static int   checkpointX                            = -1;
    public static int   alertTimer2                             = 0;
    public static Sprite[] sprites;
    public static byte[] fileData;
    public static int   fileOffset;
    public static Trigger[] triggers;
    public static int   triggerCount;
    public static int   activeTrigger;
    public static int   kills                     = 0;
    public static int   captures                  = 0;
    public static int   killCountA;
    public static int   killCountB;
    public static int   captures2;
    public static int   retreats;
    public static int   score                     = 0;
    public static boolean       achievementPending;
    public static boolean[]     achievementUnlocked             = null;
    public static boolean[]     achievementShown                = null;
    public static int   achievementIndex;
    public static byte[] inputBuffer                        = new byte[1024];

    public static byte[]        saveBuffer                      = null;
    public static int   saveOffset;
    public static int   mirrorOffset;
    public static int   blockStart;
    public static int   blockCount;
    public static int   pairCount;
    public static int   enemiesAtSave;
    public static short[] pairKeysA                       = new short[64];
    public static short[] pairKeysB                       = new short[64];
    public static int   checksumA = -1;
    public static int   checksumB = -1;
    public static int   checksumC = -1;
    public static int   checksumD = -1;

    public static final void drawSidebar(GfxCanvas g)
    {
        GfxUtil.setFont(cachedArgs[0]);
        int sidebarH = 2 * GfxUtil.getFontHeight() + 6;
        int charY = 302 - sidebarH;

        if(mapType == 3)
        {
            g.setColor(0);

            drawTransition(g, 0, charY, 240, sidebarH);

            currentText = GfxUtil.getString(183, currentText);
            GfxUtil.drawString(currentText, 0, charY + 2, 0x24);

            if(cameraPosition[cameraPosition.length - 1] != -1)
            {
                currentText = GfxUtil.getString(cameraPosition[cameraPosition.length - 1], currentText);

                lastSelectedUnit = GfxUtil.getStringWidth(currentText) - 245;

                /* text wider than the panel scrolls back and forth */
                if(lastSelectedUnit > 0)
                {
                    GfxUtil.drawString(currentText, 120 + upperOffset, charY, 1);

                    if(upperOffset < -lastSelectedUnit)
                    {
                        lastTargetIndex = 1;
                    }

                    if(upperOffset > lastSelectedUnit)
                    {
                        lastTargetIndex = -1;
                    }

                    upperOffset += lastTargetIndex;
                    charY += GfxUtil.getFontHeight();
                }
                else
                {
                    GfxUtil.drawString(currentText, 120, charY, 1);
                    charY += GfxUtil.getFontHeight();
                }
            }

            int idx = cameraPosition.length - 2;

            for(int i = idx; i >= 0;
                    i--)
            {
                if(cameraPosition[i] != -1)
                {
                    currentText = GfxUtil.getString(cameraPosition[i], currentText);
                    lastHitIndex = GfxUtil.getStringWidth(currentText) - 240;

                    if(lastHitIndex > 0)
                    {
                        GfxUtil.drawString(currentText, 120 + lowerOffset, charY, 1);

                        if(lowerOffset < -lastHitIndex)
                        {
                            activeUnitIndex = 1;
                        }

                        if(lowerOffset > lastHitIndex)
                        {
                            activeUnitIndex = -1;
                        }

                        lowerOffset += activeUnitIndex;
                        charY += GfxUtil.getFontHeight();
                    }
                    else
                    {
                        GfxUtil.drawString(currentText, 120, charY, 1);
                        charY += GfxUtil.getFontHeight();
                    }
                }
            }
        }
        else if(cameraPosition[cameraPosition.length - 1] != -1)
        {
            currentText = GfxUtil.getString(cameraPosition[cameraPosition.length - 1], currentText);
            glyphBuffer =
                    GfxUtil.wrapText(currentText, glyphBuffer, 240, (short)124);
            int textY = 302 - glyphBuffer[0] * GfxUtil.getFontHeight();
            g.setColor(0);
            drawTransition(g, 0, textY, 240, glyphBuffer[0] * GfxUtil.getFontHeight());
            GfxUtil.drawWrappedText(currentText, glyphBuffer, 1, glyphBuffer[0], 120, textY, 17);
        }
    }

    public final void queueCommand(int flag)
    {
        if(flag == -1)
        {
            for(int i = 0; i < cameraPosition.length; i++)
            {
                cameraPosition[i] = -1;
            }
        }

        for(int i = 0; i < cameraPosition.length - 1; i++)
        {
            cameraPosition[i] = cameraPosition[i + 1];
        }

        cameraPosition[cameraPosition.length - 1] = flag;
        upperOffset = 0;
        lastTargetIndex = -1;
        lowerOffset = 0;
        activeUnitIndex = -1;
    }

    private void updateInput()
    {
        if(mapType != 3)
        {
            return;
        }

        boolean animating = false;
        dragSpeed++;
        dragSpeed = dragSpeed > 10 ? 10 : dragSpeed;

        if(!advancing)
        {
            if(scrollReverse)
            {
                if(currentStage < SCROLL_LEVELS.length)
                {
                    currentStage++;
                    animating = true;
                }
            }
            else if(currentStage >= 0)
            {
                currentStage--;

                if(currentStage < 0)
                {
                    advancing = true;
                }
                else
                {
                    animating = true;
                }
            }
        }

        if(animating)
        {
            return;
        }

        int offsetX = 0;
        int offsetY = 0;

        if(movementStep >= movementTable.length)
        {
            if(GameCanvas.isKeyPressed(2052) || GameCanvas.isKeyPressed(8200))
            {
                offsetX = GameCanvas.isKeyPressed(2052) ? -dragSpeed : dragSpeed;
            }

            if(GameCanvas.isKeyPressed(513) || GameCanvas.isKeyPressed(32770))
            {
                offsetY = GameCanvas.isKeyPressed(513) ? -dragSpeed : dragSpeed;
            }

            if(!GameCanvas.isKeyPressed(513) && !GameCanvas.isKeyPressed(32770)
                    && !GameCanvas.isKeyPressed(2052)
                    && !GameCanvas.isKeyPressed(8200))
            {
                dragSpeed = 0;
            }

            if(offsetX != 0 || offsetY != 0)
            {
                Camera.setPosition(Camera.getX() + (offsetX << 8),
                                   Camera.getY() + (offsetY << 8));
            }
            else if(GameCanvas.isKeyPressed(128)
                    && !GameMath.testBits(levelTable[currentLevel][6], 4))
            {
                Camera.centerOn(activeVehicle.x, activeVehicle.y);
            }

            if(GameCanvas.wasKeyPressed(65536))
            {
                scrollReverse = advancing;
                currentStage = scrollReverse ? 0 : SCROLL_LEVELS.length - 1;

                if(advancing)
                {
                    advancing = false;
                }
            }
        }
        else
        {
            Camera.setPosition(Camera.getX(),
                               Camera.getY() + movementTable[movementStep]);
            movementStep++;
        }

        Camera.update();
        actionCooldown--;

        if(actionCooldown <= 0 && GameCanvas.wasKeyPressed(4112) && advancing)
        {
            actionCooldown = 25;
            pressKey(11);
            movementStep = 0;
            int x = 120 + Camera.scrollX;
            int y = 160 + Camera.scrollY;

            if(TileMap.getCollisionCell(x, y) == 15)
            {
                createPickup(x << 8, y << 8, 8, 0);
            }

            for(int i = 0; i < actorCount; i++)
            {
                Unit sprite = sprites2[actorOrder[i]];

                if(sprite.state != 1 && sprite.state != 17
                        && sprite.isActive())
                {
                    int sprX = sprite.x >> 8;
                    int sprY = sprite.y >> 8;
                    int[] hitboxes = sprites[5].getFrameBounds(14, sprX, sprY, 0);
                    int rectH = (hitboxes[3] - hitboxes[1] - 9) / 3;
                    int rectW = hitboxes[2] - hitboxes[0] - 12 >> 1;
                    int headX = hitboxes[0] + 6 + (rectW >> 1);
                    int headY = hitboxes[1] + 3 + (sprite.crouching ? rectH + 3 : 0);

                    if(sprite.state == 10)
                    {
                        headY = hitboxes[1] + 10;
                    }

                    int bodyX = hitboxes[0] + 6;
                    int bodyY = hitboxes[1] + 3 + rectH + (sprite.crouching ? rectH + 3 : 0);

                    if(sprite.state == 10)
                    {
                        bodyY = hitboxes[1] + 10 + rectH;
                    }

                    if(GameMath.pointInRect(x, y, headX, headY, rectW, rectH))
                    {
                        captures2++;
                        achievementPending = true;
                        queueCommand(98);
                        sprite.hit(100, x << 8,
                                   y + (sprite.crouching ? 35 : 50) << 8);
                        break;
                    }

                    if(GameMath.pointInRect(x, y, bodyX, bodyY, rectW << 1,
                                            sprite.crouching ? rectH : rectH << 1))
                    {
                        sprite.hit(100, x << 8,
                                   y + (sprite.crouching ? 35 : 50) << 8);
                        break;
                    }
                }
            }

            alertSpritesNear(x, y, 100);

            for(int i = 0; i < buildingCount; i++)
            {
                ObjectScript spr;

                if((spr = buildings[i]).type == 15 && spr.data[1] != 1)
                {
                    int[] hitboxes = sprites[2].getFrameBounds(spr.data[0], ((Actor)spr).x >> 8,
                                                               ((Actor)spr).y >> 8, 0);

                    if(GameMath.pointInRect(x, y, hitboxes[0], hitboxes[1],
                                            hitboxes[2] - hitboxes[0], hitboxes[3] - hitboxes[1]))
                    {
                        spr.data[1] = 1;
                        explode(((Actor)spr).x, ((Actor)spr).y, 9, GameMath.nextRandomBelow(1), 53, 100, (byte)0);

                        break;
                    }
                }
            }
        }

        int largestY = 0xffffff;
        Unit sprite = null;

        for(int i = 0; i < spriteCount; i++)
        {
            if(sprites2[i].state != 1)
            {
                if(sprites2[i].state != 17)
                {
                    if((sprites2[i].flags & 4) != 0)
                    {
                        int dist;

                        if((dist =
                                    GameMath.approxDistance(sprites2[i].x - activeVehicle.x >> 8,
                                                            sprites2[i].y - activeVehicle.y >> 8)) < 200
                                && sprites2[i].getScript().data[3] >= dist && dist < largestY)
                        {
                            largestY = dist;
                            sprite = sprites2[i];
                        }
                    }
                }
            }
        }

        if(sprite == null && !GameMath.testBits(levelTable[currentLevel][6], 4))
        {
            largestY = 0xffffff;

            for(int i = 0; i < spriteCount; i++)
            {
                if(sprites2[i].state != 1)
                {
                    if(sprites2[i].state != 17)
                    {
                        int dist;

                        if((dist =
                                    GameMath.approxDistance(sprites2[i].x - activeVehicle.x >> 8,
                                                            sprites2[i].y - activeVehicle.y >> 8)) < 200
                                && dist < largestY)
                        {
                            largestY = dist;
                            sprite = sprites2[i];
                        }
                    }
                }
            }
        }

        if(largestY < 320)
        {
            boolean flag = (sprite.flags & 4) != 0;

            if(activeEnemy != sprite && flag)
            {
                int dx = sprite.x - (Camera.getX());
                int dy = sprite.y - (Camera.getY());

                if(Math.abs(dx) > Math.abs(dy))
                {
                    queueCommand(dx > 0 ? 180 : 182);
                }
                else
                {
                    queueCommand(dy > 0 ? 181 : 179);
                }
            }

            activeEnemy = sprite;
        }
        else
        {
            activeEnemy = null;
        }

        for(int i = 0; i < npcCount2; i++)
        {
            npcs2[i].update();
        }
    }

    public static final void alertSpritesNear(final int x, final int y, final int radius)
    {
        for(int i = 0; i < spriteCount; i++)
        {
            if(sprites2[i].state != 1)
            {
                if(sprites2[i].isActive()
                        && GameMath.approxDistance(sprites2[i].x - (x << 8),
                                                   sprites2[i].y - (y << 8))
                        < radius << 8)
                {
                    sprites2[i].alert(x, y);
                }
            }
        }
    }

    public static final void activateTrigger(int id, int phase)
    {
        for(int i = 0; i < triggerCount; i++)
        {
            if(triggers[i].id == id)
            {
                if(triggers[i].state == 1 && phase == 1)
                {
                    setActiveTrigger(i);

                    return;
                }

                triggers[i].setState(phase);

                return;
            }
        }
    }

    public static final void setActiveTrigger(int num)
    {
        activeTrigger = num;
    }

    public static final void selectTriggerById(int id)
    {
        for(int i = 0; i < triggerCount; i++)
        {
            if(triggers[i].id == id)
            {
                activeTrigger = i;

                return;
            }
        }
    }

    public static final boolean isInputExhausted()
    {
        if((fileData.length - fileOffset) <= 0)
        {
            return true;
        }

        return false;
    }

    public static final int findTriggerIndex(int type)
    {
        for(int i = 0; i < triggerCount; i++)
        {
            if(triggers[i].type == type)
            {
                return i;
            }
        }

        return -1;
    }

    public static final void checkTriggerConditions(int type)
    {
        for(int i = 0; i < triggerCount; i++)
        {
            if(triggers[i].state == 1 && triggers[i].type == type)
            {
                switch(type)
                {
                    case 1:
                    {
                        for(int j = 0; j < spriteCount; j++)
                        {
                            for(int index = 0; index < triggers[i].targetCount; index++)
                            {
                                if(triggers[i].targets[index] == sprites2[j].id)
                                {
                                    if(sprites2[j].state != 1)
                                    {
                                        return;
                                    }
                                }
                            }
                        }

                        triggers[i].setState(2);

                        break;
                    }

                    case 2:
                    {
                        for(int j = 0; j < npcCount; j++)
                        {
                            for(int index = 0; index < triggers[i].targetCount; index++)
                            {
                                if(triggers[i].targets[index] == npcs[j].id)
                                {
                                    if(npcs[j].state != 6)
                                    {
                                        return;
                                    }
                                }
                            }

                            triggers[i].setState(3);
                        }

                        break;
                    }

                    case 3:
                    {
                        for(int j = 0; j < particleCount; j++)
                        {
                            for(int index = 0; index < triggers[i].targetCount; index++)
                            {
                                if(triggers[i].targets[index] == particles[j].id)
                                {
                                    if(particles[j].state != 2)
                                    {
                                        return;
                                    }
                                }
                            }
                        }

                        triggers[i].setState(2);

                        break;
                    }

                    case 4:
                    {
                        for(int index = 0; index < triggers[i].targetCount; index++)
                        {
                            if(triggers[triggers[i].targets[index]].state != 2)
                            {
                                return;
                            }
                        }

                        triggers[i].setState(2);

                        break;
                    }

                    case 6:
                    {
                        if(player.health != player.maxHealth)
                        {
                            triggers[i].setState(3);
                        }

                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    public final void checkAchievements()
    {
        if(achievementPending)
        {
            if(kills >= 1 && !achievementUnlocked[0])
            {
                achievementUnlocked[0] = true;
                achievementShown[0] = true;
                achievementIndex = 0;
                saveKeys();
                return;
            }

            if(kills >= 3 && !achievementUnlocked[1])
            {
                achievementUnlocked[1] = true;
                achievementShown[1] = true;
                achievementIndex = 1;
                saveKeys();
                return;
            }

            if(kills >= 5 && !achievementUnlocked[2])
            {
                achievementUnlocked[2] = true;
                achievementShown[2] = true;
                achievementIndex = 2;
                saveKeys();
                return;
            }

            if(kills >= 10 && !achievementUnlocked[3])
            {
                achievementUnlocked[3] = true;
                achievementShown[3] = true;
                achievementIndex = 3;
                saveKeys();
                return;
            }

            if(captures >= 1 && !achievementUnlocked[4])
            {
                achievementUnlocked[4] = true;
                achievementShown[4] = true;
                achievementIndex = 4;
                saveKeys();
                return;
            }

            if(captures >= 3 && !achievementUnlocked[5])
            {
                achievementUnlocked[5] = true;
                achievementShown[5] = true;
                achievementIndex = 5;
                saveKeys();
                return;
            }

            if(captures >= 5 && !achievementUnlocked[6])
            {
                achievementUnlocked[6] = true;
                achievementShown[6] = true;
                achievementIndex = 6;
                saveKeys();
                return;
            }

            if(captures >= 10 && !achievementUnlocked[7])
            {
                achievementUnlocked[7] = true;
                achievementShown[7] = true;
                achievementIndex = 7;
                saveKeys();
                return;
            }

            if(killCountA >= 5 && !achievementUnlocked[10])
            {
                achievementUnlocked[10] = true;
                achievementUnlocked[9] = true;
                achievementUnlocked[8] = true;
                achievementShown[10] = true;
                achievementShown[9] = true;
                achievementShown[8] = true;
                achievementIndex = 10;
                saveKeys();
                return;
            }

            if(killCountA >= 3 && !achievementUnlocked[9])
            {
                achievementUnlocked[9] = true;
                achievementUnlocked[8] = true;
                achievementShown[9] = true;
                achievementShown[8] = true;
                achievementIndex = 9;
                saveKeys();
                return;
            }

            if(killCountA >= 2 && !achievementUnlocked[8])
            {
                achievementUnlocked[8] = true;
                achievementShown[8] = true;
                achievementIndex = 8;
                saveKeys();
                return;
            }

            if(killCountB >= 5 && !achievementUnlocked[16])
            {
                achievementUnlocked[16] = true;
                achievementUnlocked[15] = true;
                achievementShown[16] = true;
                achievementShown[15] = true;
                achievementIndex = 16;
                saveKeys();
                return;
            }

            if(killCountB >= 3 && !achievementUnlocked[15])
            {
                achievementUnlocked[15] = true;
                achievementShown[15] = true;
                achievementIndex = 15;
                saveKeys();
                return;
            }

            if(captures2 >= 10 && !achievementUnlocked[13])
            {
                achievementUnlocked[13] = true;
                achievementUnlocked[12] = true;
                achievementUnlocked[11] = true;
                achievementShown[13] = true;
                achievementShown[12] = true;
                achievementShown[11] = true;
                achievementIndex = 13;
                saveKeys();
                return;
            }

            if(captures2 >= 5 && !achievementUnlocked[12])
            {
                achievementUnlocked[12] = true;
                achievementUnlocked[11] = true;
                achievementShown[12] = true;
                achievementShown[11] = true;
                achievementIndex = 12;
                saveKeys();
                return;
            }

            if(captures2 >= 3 && !achievementUnlocked[11])
            {
                achievementUnlocked[11] = true;
                achievementShown[11] = true;
                achievementIndex = 11;
                saveKeys();
                return;
            }

            if(retreats >= 15 && !achievementUnlocked[14])
            {
                achievementUnlocked[14] = true;
                achievementShown[14] = true;
                achievementIndex = 14;
                saveKeys();
                return;
            }

            if(score >= 3 && !achievementUnlocked[17])
            {
                achievementUnlocked[17] = true;
                achievementShown[17] = true;
                achievementIndex = 17;
                saveKeys();
                return;
            }

            if(score >= 5 && !achievementUnlocked[18])
            {
                achievementUnlocked[17] = true;
                achievementUnlocked[18] = true;
                achievementShown[17] = true;
                achievementShown[18] = true;
                achievementIndex = 18;
                saveKeys();
                return;
            }

            /* level cleared of every type-11 object that is not in state 3 */
            if(GameMath.testBits(levelTable[currentLevel][6], 8)
                    && !achievementUnlocked[20 + currentLevel])
            {
                boolean found = false;

                for(int i = 0; i < buildingCount; i++)
                {
                    if(buildings[i].type == 11 && buildings[i].state != 3)
                    {
                        found = true;
                    }

                    if(found)
                    {
                        break;
                    }
                }

                if(!found)
                {
                    achievementUnlocked[20 + currentLevel] = true;
                    achievementShown[20 + currentLevel] = true;

                    if(currentLevel != 3)
                    {
                        achievementIndex = 20 + currentLevel;
                    }

                    saveKeys();
                    return;
                }
            }
        }

        achievementPending = false;
    }

    /* reserves two bytes for the entry count that endBlock() fills in */
    public static final void beginBlock()
    {
        blockCount = 0;
        blockStart = saveOffset;
        saveOffset += 2;
    }

    public static final void endBlock()
    {
        int prevOffset = saveOffset;
        saveOffset = blockStart;
        writeShort(blockCount);
        saveOffset = prevOffset;
    }

    public static final void writeBool(boolean v)
    {
        inputBuffer[saveOffset++] = (byte)(v ? 1 : 0);
    }

    public static final void writeByte(int n)
    {
        inputBuffer[saveOffset++] = (byte)(n & 0xFF);
    }

    public static final void writeMirrorByte(int n)
    {
        saveBuffer[mirrorOffset] = (byte)(n & 0xff);
    }

    public static final void writeShort(int v)
    {
        inputBuffer[saveOffset++] = (byte)((v >> 8) & 0xFF);
        inputBuffer[saveOffset++] = (byte)(v & 0xFF);
    }

    public static final void writeMirrorShort(int n)
    {
        saveBuffer[mirrorOffset] = (byte)((n >> 8) & 0xff);
        saveBuffer[mirrorOffset + 1] = (byte)(n & 0xff);
    }

    public static final void writeInt(int val)
    {
        inputBuffer[saveOffset++] = (byte)((val >> 24) & 0xFF);
        inputBuffer[saveOffset++] = (byte)((val >> 16) & 0xFF);
        inputBuffer[saveOffset++] = (byte)((val >> 8) & 0xFF);
        inputBuffer[saveOffset++] = (byte)(val & 0xFF);
    }

    public static final boolean readBool()
    {
        return(inputBuffer[saveOffset++] == 1);
    }

    public static final int readByte()
    {
        return(inputBuffer[saveOffset++] & 255);
    }

    public static final int readMirrorByte()
    {
        return saveBuffer[mirrorOffset] & 0xff;
    }

    public static final int readMirrorShort()
    {
        return((saveBuffer[mirrorOffset]) & 0xFF) << 8
        | ((saveBuffer[mirrorOffset + 1]) & 0xFF);
    }

    public static final int readShort()
    {
        int val = ((inputBuffer[saveOffset]) & 0xFF) << 8
                   | ((inputBuffer[saveOffset + 1]) & 0xFF);
        saveOffset += 2;
        return val;
    }

    public static final int readInt()
    {
        int val = ((inputBuffer[saveOffset]
                               ) & 0xFF) << 24
                   | ((inputBuffer[saveOffset + 1]) & 0xFF) << 16
                   | ((inputBuffer[saveOffset + 2]) & 0xFF) << 8
                   | ((inputBuffer[saveOffset + 3]) & 0xFF);
        saveOffset += 4;
        return val;
    }

    public static final void stopAudio()
    {
        GfxUtil.stopSound(1);
    }

    public static final void saveState()
    {
        checkpointX = -1;
        alertTimer2 = 40;
        saveOffset = 0;
        beginBlock();

        for(int i = 0; i < enemiesAtSave; i++)
        {
            if(sprites2[i].state == 1)
            {
                writeShort(i);
                blockCount++;
            }
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < enemiesAtSave; i++)
        {
            if(sprites2[i].state == 17)
            {
                writeShort(i);
                blockCount++;
            }
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < itemCount; i++)
        {
            int val;

            if(((val = (drawFlags[i] >> 16) & 255) & 0x70) != 0)
            {
                writeShort(itemTypes[i]);
                blockCount++;
            }
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < entities.size(); i++)
        {
            ObjectScript spr;

            if((spr = (ObjectScript)entities.elementAt(i)).type == 25)
            {
                writeShort(((Actor)spr).x >> 8);
                writeShort(((Actor)spr).y >> 8);
                writeByte(spr.state);
                blockCount++;
            }
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < pairCount; i++)
        {
            writeShort(pairKeysA[i]);
            writeShort(pairKeysB[i]);
            blockCount++;
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < effectSpriteCount; i++)
        {
            if(effectSprites[i].state == 1)
            {
                writeShort(i);
                blockCount++;
            }
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < buildingCount; i++)
        {
            if(buildings[i].type == 11)
            {
                writeShort(buildings[i].state);
                blockCount++;
            }
            else if(buildings[i].type == 15)
            {
                writeShort(buildings[i].data[1]);
                blockCount++;
            }
        }

        endBlock();
        saveBuffer = null;
        mirrorOffset = 0;

        if((currentLevel == 7 || currentLevel == 3
                    || currentLevel == 5))
        {
            saveBuffer = new byte[1024];
        }

        writeShort(player.x >> 8);
        writeShort(player.y >> 8);
        writeByte(player.facing);

        if(saveBuffer != null)
        {
            mirrorOffset = 0;
            writeMirrorByte(player.health);
            mirrorOffset += 1;
            writeMirrorByte(player.reserve);
            mirrorOffset += 1;
            writeMirrorByte(player.followerCount);
            mirrorOffset += 1;
        }

        writeByte(player.health);
        writeByte(player.reserve);
        writeByte(player.followerCount);

        for(int i = 0; i < player.followerCount; i++)
        {
            writeByte(player.followers[i].params[0]);
            writeShort(player.followerX[i]);
            writeShort(player.followerY[i]);

            if(saveBuffer != null)
            {
                writeMirrorByte(player.followers[i].params[0]);
                mirrorOffset += 1;
                writeMirrorShort(player.followerX[i]);
                mirrorOffset += 2;
                writeMirrorShort(player.followerY[i]);
                mirrorOffset += 2;
            }
        }

        for(int i = 0; i < npcCount; i++)
        {
            PathWalker spr = npcs[i];

            if(mapType != 1
                    && mapType != 3)
            {
                writeShort(spr.x >> 7);
                writeShort(spr.y >> 7);
            }
            else
            {
                writeShort(spr.x >> 8);
                writeShort(spr.y >> 8);
            }

            writeByte(spr.route);
            writeByte(spr.waypoint);
            writeByte(spr.state);
            writeByte(spr.facing);
        }

        writeInt(activeTrigger);

        for(int i = 0; i < triggerCount; i++)
        {
            writeByte(triggers[i].state);
            writeShort(triggers[i].x >> 8);
            writeShort(triggers[i].y >> 8);
        }

        for(int i = 0; i < hud.globals.length; i++)
        {
            writeInt(hud.globals[i]);
        }

        for(int i = 0; i < particleCount; i++)
        {
            writeByte(particles[i].state);
            writeByte(particles[i].params[2]);
        }

        writeShort(Camera.scrollX);
        writeShort(Camera.scrollY);
        writeInt(focusTarget);
        writeInt(checksumC);
        writeInt(checksumD);
        writeInt(checksumA);
        writeInt(checksumB);
        GfxUtil.saveRecord(1, inputBuffer);
        saveOptions();
    }
}

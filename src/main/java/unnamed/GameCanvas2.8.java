package unnamed;

public final class GameCanvas2 {
    public static byte mode;
    public static byte lastKeyState;
    public static byte mapType;
    public static PlayerUnit player;
    public static Unit[] sprites2;
    public static byte[] flagBytes;
    public static int frameCounter;
    public static int cameraX;
    public static PathWalker[] npcs;
    public static ObjectScript[] buildings;
    public static ObjectScript[] effectSprites;
    public static Soldier[] npcs2;
    public static Actor[] generators;
    public static Actor[] particles;
    public static Actor[] projectiles;
    public static ObjectScript[] sceneObjects;
    public static int spriteCount;
    public static int itemCount2;
    public static int npcCount2;
    public static int effectCount2;
    public static int generatorCount;
    public static int projectileCount;
    public static int entityCount;
    public static int fontId;
    public static int mapEntryCount;
    public static AnimationPlayer[] cellSprites = new AnimationPlayer[12];
    public static int[] cellTimes = new int[12];
    public static int focusTarget = -1;
    public static int[] cameraPosition = new int[2];
    public static int idleTicks;
    public static boolean advancing;
    public static int currentStage;
    public static boolean scrollReverse;
    public static final int[][] scrollLevels = new int[][] { { 150, 160 }, { 180, 200 }, { 210, 240 }, { 240, 280 } };
    public static boolean gameStarted;
    public static ObjectScript currentUnit;
    public static int[][] levelTable;
    public static int currentLevel;
    public static boolean autoAdvance = false;
    public static int checkpointX = -1;
    public static int checkpointY = -1;
    public static int curtainHeight = 0;
    public static int alertTimer2 = 0;
    public static short[] counters = new short[6];
    public static long lastSaveTime;
    public static AnimationPlayer board;
    public static AnimationPlayer preview;
    public static boolean continueAvailable;
    public static int iconId2;
    public static int messageArg;
    public static short bannerWidth;
    public static boolean levelLocked;
    public static short dialogX;
    public static short dialogY;
    public static short dialogId;
    public static int dialogPixelX;
    public static int dialogPixelY;
    public static boolean dialogsEnabled = true;
    public static SceneTrigger[] triggers;
    public static int triggerCount;
    public static boolean autoScroll = true;
    public static boolean[] achievementUnlocked = null;
    public static int achievementIndex;
    public static long messageTime;
    public static int checksumA = -1;
    public static int checksumB = -1;
    public static int checksumC = -1;
    public static int checksumD = -1;
    public static int cursorX;
    public static int cursorY;
    private static int alignmentX;
    private static int alignmentY;

    // Executes one script opcode: reads its operands from the VM and pushes its results back.
    public final void runOpcode(final int opcode, final ScriptVm vm) {
        switch (opcode) {
        case 0: {
            final int playerX = vm.readShort();
            final int targetX = vm.readShort();
            final int playerY = vm.readShort();
            final int targetY = vm.readShort();
            vm.pushCurrent(GameMath.approxDistance(playerX - targetX, playerY - targetY));
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 1: {
            vm.readShort();
            vm.readShort();
            vm.pushCurrent(0);
            vm.pushCurrent(player.posX >> 8);
            vm.pushCurrent(player.posY >> 8);
            break;
        }
        case 2: {
            vm.readShort();
            vm.readShort();
            final int spriteIndex = vm.readShort();
            int screenX = -1;
            int screenY = -1;
            if (spriteIndex >= 0 && spriteIndex < spriteCount && sprites2[spriteIndex].state != 1) {
                screenX = sprites2[spriteIndex].posX >> 8;
                screenY = sprites2[spriteIndex].posY >> 8;
            }
            vm.pushCurrent(0);
            vm.pushCurrent(screenX);
            vm.pushCurrent(screenY);
            vm.pushCurrent(0);
            break;
        }
        case 3: {
            final int removeIndex = vm.readShort();
            sprites2[removeIndex].setState(2);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 6: {
            final int up = vm.readShort();
            final int spriteIndex2 = vm.readShort();
            sprites2[spriteIndex2].setEngaged(up == 1);
            for (int i = 0; i < 3; ++i) {
                vm.pushCurrent(0);
            }
            break;
        }
        case 7: {
            final int n = vm.readShort();
            final int rndValue = GameMath.nextRandomBelow(n);
            vm.pushCurrent(rndValue);
            vm.pushCurrent(0);
            break;
        }
        case 8: {
            final int distThreshold = vm.readShort();
            final int flags2 = vm.readNext();
            for (int k = 0; k < npcCount2; ++k) {
                final int dist2 = GameMath.approxDistance(player.posX - npcs[k].posX, player.posY - npcs[k].posY) >> 8;
                if (dist2 < distThreshold) {
                    applyFlag(npcs[k], (byte) (flags2 & 0xFF));
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 9: {
            final int limit = vm.readShort();
            for (int l = 0; l < itemCount2; ++l) {
                final ObjectScript obj = (Actor) buildings[l];
                if (buildings[l].type == 15 && buildings[l].mode == limit && buildings[l].shorts[1] != 1) {
                    explode(obj.posX, obj.posY, 9, GameMath.nextRandomBelow(1), 106, 100, (byte) 0);
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 10: {
            final int levelIndex = vm.readShort();
            final int iconId = vm.readShort();
            final int param3 = vm.readNext();
            if (!levelLocked) {
                startLevel(levelIndex, iconId, param3);
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 11: {
            autoScroll = true;
            final int sectionId = vm.readShort();
            activateTrigger(sectionId, 1);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 12: {
            final int sectionId = vm.readShort();
            activateTrigger(sectionId, 2);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 13: {
            final int kind = vm.readNext() & 0xFF;
            final int flags3 = vm.readNext() & 0xFF;
            applyFlagsToKind((byte) kind, (byte) flags3);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 14: {
            final int unitId = vm.readShort();
            final int tileX = vm.readShort();
            final int tileY = vm.readShort();
            placeUnit(unitId, tileX, tileY);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 15: {
            final int character = vm.readShort();
            final int msgX = vm.readShort();
            final int msgY = vm.readShort();
            showDialog(character, msgX, msgY, 6, 0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 16: {
            final int i2 = vm.readShort();
            if (i2 == 1) {
                setMode((byte) 1, true, true);
            } else if (i2 == 2) {
                setMode((byte) 2, false, true);
            } else {
                setMode((byte) 3, true, true);
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 17: {
            final int tileX = vm.readShort();
            final int tileY2 = vm.readShort();
            player.setState(0);
            player.posX = tileX << 8;
            player.posY = tileY2 << 8;
            player.update();
            if (mapType == 1 || mapType == 3) {
                Camera.setPosition(player.posX, player.posY);
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 18: {
            final int n = vm.readNext();
            final int mp = vm.readShort();
            if (n > 2) {
                currentUnit = null;
                vm.pushCurrent(0);
                vm.pushCurrent(0);
                vm.pushCurrent(0);
                return;
            }
            if (n == 2) {
                currentUnit = player;
                vm.pushCurrent(0);
                vm.pushCurrent(0);
                vm.pushCurrent(0);
                return;
            }
            final int cnt = (n == 0) ? spriteCount : npcCount2;
            final ObjectScript[] arr = (n == 0) ? sprites2 : npcs;
            for (int ui = 0; ui < cnt; ++ui) {
                if (arr[ui].mode == mp) {
                    currentUnit = arr[ui];
                    vm.pushCurrent(0);
                    vm.pushCurrent(0);
                    vm.pushCurrent(0);
                    return;
                }
            }
            break;
        }
        case 19: {
            final int n = vm.readShort();
            final int flags4 = vm.readNext();
            setUnitFlags(n, (byte) flags4);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 20: {
            final int startX = vm.readShort();
            final int startY = vm.readShort();
            player.startPath(startX, startY);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 21: {
            int tileX = vm.readShort();
            int tileY = vm.readShort();
            // map type 2 uses halved coordinates
            if (mapType == 2) {
                tileX >>= 1;
                tileY >>= 1;
            }
            final int cloudLayers = vm.readShort();
            final int smokePuffs = vm.readShort();
            explode(tileX << 8, tileY << 8, 9, 1, cloudLayers, smokePuffs, (byte) 0);
            for (int i3 = 0; i3 < 5; ++i3) {
                vm.pushCurrent(0);
            }
            break;
        }
        case 22: {
            vm.readShort();
            vm.readShort();
            vm.pushCurrent(0);
            vm.pushCurrent(Camera.posX + 120);
            vm.pushCurrent(Camera.posY + 160);
            break;
        }
        case 23: {
            int tileX2 = vm.readShort();
            int tileY3 = vm.readShort();
            currentUnit = null;
            if (mapType == 2) {
                tileX2 >>= 1;
                tileY3 >>= 1;
            }
            Camera.setPosition(tileX2 << 8, tileY3 << 8);
            updateCamera();
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 24: {
            final int value2 = vm.readShort();
            setState(value2);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 25: {
            vm.pushCurrent(mode);
            break;
        }
        case 26: {
            final int n = vm.readShort();
            boolean b = false;
            for (int h = 0; h < spriteCount; ++h) {
                if (sprites2[h].mode == n) {
                    vm.pushCurrent(sprites2[h].state);
                    b = true;
                    break;
                }
            }
            if (!b) {
                vm.pushCurrent(-1);
                break;
            }
            break;
        }
        case 27: {
            final int n = vm.readShort();
            final int value3 = vm.readShort();
            for (int j = 0; j < spriteCount; ++j) {
                if (sprites2[j].mode == n) {
                    sprites2[j].setState(value3);
                    break;
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 28: {
            startMainLevel(-1);
            vm.pushCurrent(0);
            break;
        }
        case 29: {
            startBonusLevel(-1);
            vm.pushCurrent(0);
            break;
        }
        case 30: {
            final int i4 = vm.readNext();
            if (i4 == 0) {
                gameStarted = false;
                levelLocked = false;
            } else {
                gameStarted = true;
                levelLocked = false;
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 31: {
            final int n = vm.readShort();
            final int dialogPosX = vm.readShort();
            final int face = vm.readShort();
            final int i5 = vm.readNext();
            if (dialogsEnabled) {
                showDialog(n, dialogPosX, face, 7, i5);
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 32: {
            focusTarget = vm.readShort();
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 33: {
            final int n = vm.readShort();
            for (int m = 0; m < effectCount2; ++m) {
                if (effectSprites[m].type == 6 && effectSprites[m].mode == n) {
                    effectSprites[m].state = 1;
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 34: {
            int n = vm.readShort();
            int value5 = vm.readShort();
            currentUnit = null;
            if (mapType == 2) {
                n >>= 1;
                value5 >>= 1;
            }
            Camera.moveTo(n << 8, value5 << 8, 4);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 35: {
            final int mode = vm.readShort();
            final PathWalker buildingByMode = this.findBuildingByTag(mode);
            vm.pushCurrent(buildingByMode.state);
            vm.pushCurrent(0);
            break;
        }
        case 36: {
            final int n = vm.readShort();
            final int value6 = vm.readShort();
            final PathWalker buildingByMode2 = this.findBuildingByTag(n);
            if (buildingByMode2 != null) {
                buildingByMode2.setState(value6);
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 37: {
            final int mode = vm.readShort();
            final PathWalker building3 = this.findBuildingByTag(mode);
            final int nX = vm.readShort();
            building3.posX = (nX << 8);
            final int nY = vm.readShort();
            building3.posY = (nY << 8);
            building3.looping = false;
            building3.setState(0);
            building3.animTickA = 0;
            building3.animTickB = 0;
            for (int i6 = 0; i6 < 4; ++i6) {
                vm.pushCurrent(0);
            }
            break;
        }
        case 38: {
            final int mode = vm.readShort();
            final PathWalker buildingByMode4 = this.findBuildingByTag(mode);
            buildingByMode4.startTime = vm.readShort();
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 39: {
            final int n = vm.readNext();
            final int n2 = vm.readShort();
            final int value8 = vm.readShort();
            if (n == 1) {
                player.enqueueInput(value8);
            } else if (n == 2) {
                final PlayerUnit buildingByMode5 = this.findBuildingByTag(n2);
                if (buildingByMode5 != null) {
                    buildingByMode5.enqueueInput(value8);
                }
            } else if (n == 3) {
                for (int n3 = 0; n3 < spriteCount; ++n3) {
                    if (sprites2[n3].mode == n2) {
                        sprites2[n3].selectedItem = value8;
                        break;
                    }
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 40: {
            setState(2);
            vm.pushCurrent(0);
            break;
        }
        case 41: {
            saveState();
            vm.pushCurrent(0);
            break;
        }
        case 42: {
            final int playerX = vm.readShort();
            final int playerY2 = vm.readShort();
            final int n = vm.readShort();
            final int n4 = vm.readShort();
            final boolean b2 = GameMath.rectsOverlap(playerX, playerY2, n, n4, vm.readShort(), vm.readShort(), vm.readShort(), vm.readShort());
            vm.pushCurrent(b2 ? 1 : 0);
            for (int i7 = 0; i7 < 6; ++i7) {
                vm.pushCurrent(0);
            }
            break;
        }
        case 43: {
            final int mode = vm.readShort();
            final PathWalker buildingByMode6 = this.findBuildingByTag(mode);
            vm.pushCurrent(buildingByMode6.pointIndex);
            vm.pushCurrent(0);
            break;
        }
        case 44: {
            final int n = vm.readShort();
            final int value14 = vm.readShort();
            final PathWalker pathWalker = this.findBuildingByTag(n);
            pathWalker.pointIndex = value14;
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 45: {
            idleTicks = vm.readShort();
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 46: {
            final int flag = vm.readNext();
            final boolean b3 = flag == 1;
            final boolean b4 = (scrollReverse && currentStage < scrollLevels.length) || (!scrollReverse && currentStage >= 0);
            if (b3 != advancing && !b4) {
                scrollReverse = advancing;
                currentStage = (scrollReverse ? 0 : (scrollLevels.length - 1));
                if (advancing) {
                    advancing = false;
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 47: {
            final int mode = vm.readShort();
            final int pointIndex = vm.readShort();
            final int bit = vm.readShort();
            final PathWalker building8 = this.findBuildingByTag(mode);
            building8.pointX[pointIndex] |= 1 << bit;
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 48: {
            final int mode = vm.readShort();
            final int pointIndex = vm.readShort();
            final int bit = vm.readShort();
            final PathWalker building9 = this.findBuildingByTag(mode);
            building9.pointX[pointIndex] &= ~(1 << bit);
            for (int n8 = 0; n8 < 4; ++n8) {
                vm.pushCurrent(0);
            }
            break;
        }
        case 49: {
            final int n = vm.readShort();
            final Unit unit = this.findUnitByTag(n);
            final int dir = vm.readNext();
            unit.setFacing(dir);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 50: {
            final int mode = vm.readShort();
            for (int n9 = 0; n9 < generatorCount; ++n9) {
                if (generators[n9].mode == mode && generators[n9].state == 0) {
                    generators[n9].moveTo(player.posX >> 8, player.posY >> 8);
                    break;
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 51: {
            final int value15 = vm.readShort();
            this.queueCommand(value15);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 52: {
            final int n = vm.readShort();
            final int flags5 = vm.readNext();
            clearUnitFlags(n, (byte) flags5);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 53: {
            final int mode = vm.readNext();
            if (TileMap.tilesLoaded != (mode == 1)) {
                TileMap.tilesLoaded = false;
                TileMap.scrolledFar = true;
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 54: {
            final int value16 = vm.readShort();
            final int value18 = vm.readShort();
            markVisited(value16, value18);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 55: {
            final int n = vm.readNext();
            if (n == 0) {
                GameCanvas2.levelTable[GameCanvas2.currentLevel][6] = GameMath.clearBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2);
            } else {
                GameCanvas2.levelTable[GameCanvas2.currentLevel][6] = GameMath.setBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2);
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 56: {
            final int mode = vm.readShort();
            final int n = vm.readNext();
            final int n2 = vm.readNext();
            final Unit unitByMode = this.findUnitByTag(mode);
            if (n < unitByMode.waypointFlags.length) {
                if (n2 == 1) {
                    unitByMode.waypointFlags[n] |= 0x1;
                }
                else {
                    unitByMode.waypointFlags[n] &= 0xFFFFFFFE;
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 57: {
            final int value = vm.readShort();
            final int n = vm.readShort();
            cursorX = value;
            cursorY = n;
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 58: {
            int mode = vm.readShort();
            int n = vm.readShort();
            final int spd = vm.readShort();
            currentUnit = null;
            if (mapType == 2) {
                mode >>= 1;
                n >>= 1;
            }
            Camera.moveTo(mode << 8, n << 8, spd);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 59: {
            clearFlags();
            vm.pushCurrent(0);
            break;
        }
        case 60: {
            checksumA = vm.readShort();
            checksumC = vm.readShort();
            checksumB = vm.readShort();
            checksumD = vm.readShort();
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 61: {
            final int mode = vm.readShort();
            for (int n10 = 0; n10 < projectileCount; ++n10) {
                if (projectiles[n10].mode == mode) {
                    projectiles[n10].setState(1);
                }
            }
            break;
        }
        case 62: {
            if (!GameCanvas2.achievementUnlocked[19]) {
                GameCanvas2.achievementUnlocked[19] = true;
                achievementIndex = 19;
                saveKeys();
            }
            vm.pushCurrent(0);
            break;
        }
        case 63: {
            advanceLevel();
            continueAvailable = true;
            vm.pushCurrent(0);
            break;
        }
        case 64: {
            final int n = vm.readShort();
            final int tx = vm.readShort();
            final int ty = vm.readShort();
            moveSprite(n, tx, ty);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 65: {
            final int n = vm.readNext();
            if (n == 0) {
                GameCanvas2.autoAdvance = false;
            }
            else {
                GameCanvas2.autoAdvance = true;
                GameCanvas2.curtainHeight = 0;
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 66: {
            final int mode = vm.readShort();
            final int n = vm.readShort();
            final int n2 = vm.readShort();
            for (int n3 = 0; n3 < spriteCount; ++n3) {
                if (sprites2[n3].mode == mode && sprites2[n3].state != 1 && sprites2[n3].state != 17) {
                    sprites2[n3].orderGoto(n, n2);
                    break;
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 67: {
            vm.readNext();
            vm.pushCurrent(0);
            vm.pushCurrent(advancing ? 1 : 0);
            break;
        }
        case 68: {
            vm.readShort();
            vm.readShort();
            vm.pushCurrent(0);
            vm.pushCurrent(240);
            vm.pushCurrent(320);
            break;
        }
        case 69: {
            final int mode = vm.readShort();
            for (int n11 = 0; n11 < projectileCount; ++n11) {
                if (projectiles[n11].mode == mode) {
                    projectiles[n11].setState(2);
                }
            }
            break;
        }
        case 70: {
            autoScroll = false;
            final int sectionId = vm.readShort();
            activateTrigger(sectionId, 1);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        default: {
            break;
        }
        }
    }

    public final void moveSprite(final int n, final int tx, final int ty) {
        for (int i = 0; i < triggerCount; ++i) {
            if (triggers[i].sceneId == n) {
                triggers[i].originX = tx << 8;
                triggers[i].originY = ty << 8;
            }
        }
    }

    public final PathWalker findBuildingByTag(final int n) {
        for (int i = 0; i < npcCount2; ++i) {
            if (npcs[i].mode == n) {
                return npcs[i];
            }
        }
        return null;
    }

    public final void showDialog(final int textId, final int n, final int n2, final int n3, final int state) {
        board.animationId = 15;
        board.setFrame(state);
        board.flags |= 0x800;
        if (n3 == 6) {
            final int n4 = n << 8;
            final int n5 = (n2 + 80 + 10) << 8;
            dialogX = (short) n;
            dialogY = (short) n2;
            dialogId = (short) textId;
            dialogPixelX = Camera.viewX + 30720;
            dialogPixelY = Camera.viewY + 40960;
            Camera.moveTo(n4, n5, 4);
        }
        else {
            dialogX = (short) n;
            dialogY = (short) n2;
            dialogId = (short) textId;
        }
        showMessage(dialogId, n3, state);
        setState(4);
    }

    public final void placeUnit(final int n, final int tx, final int ty) {
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites2[i].mode == n && sprites2[i].state != 1 && sprites2[i].state != 17) {
                sprites2[i].moveX = tx << 8;
                sprites2[i].moveY = ty << 8;
                sprites2[i].setState(11);
                return;
            }
        }
    }

    public final void setUnitFlags(final int n, final byte b) {
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites2[i].mode == n) {
                sprites2[i].flags |= b;
            }
        }
    }

    public final void clearUnitFlags(final int n, final byte b) {
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites2[i].mode == n) {
                sprites2[i].flags &= ~b;
            }
        }
    }

    public final Unit findUnitByTag(final int n) {
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites2[i].mode == n) {
                return sprites2[i];
            }
        }
        return null;
    }

    public static final void applyFlagsToKind(final byte b, final byte b2) {
        for (int i = 0; i < npcCount2; ++i) {
            if (npcs[i] != null && npcs[i].mode2 == b) {
                applyFlag(npcs[i], b2);
            }
        }
    }

    private static void applyFlag(final PathWalker pathWalker, final byte b) {
        if (pathWalker == null) {
            return;
        }
        switch (b) {
        case 0: {
            pathWalker.flags |= 0x1;
            return;
        }
        case 1: {
            pathWalker.flags &= 0xFFFFFFFE;
            return;
        }
        case 2: {
            if (pathWalker.pointIndex < pathWalker.pointCount) {
                pathWalker.pointX[pathWalker.pointIndex] &= ~1;
            }
            break;
        }
        default: {
            break;
        }
        }
    }

    public static final void startLevel(final int messageArg, final int iconId, final int difficulty) {
        startMission(messageArg, iconId, difficulty, 0);
    }

    public static final void startMission(final int messageArg, final int iconId, final int n, final int n2) {
        if (GameCanvas2.messageTime != -1L) {
            GameCanvas2.bannerWidth = 30;
        }
        else {
            GameCanvas2.bannerWidth = 0;
        }
        GameCanvas2.messageArg = messageArg;
        if (GameCanvas2.alignmentX == 1) {
            if (ResourceLoader.reader.readUnsignedByte() == 1) {
                GameCanvas2.iconId2 = 329;
            }
            else if (ResourceLoader.reader.readUnsignedByte() == 0) {
                GameCanvas2.iconId2 = 330;
            }
        }
        else if (GameCanvas2.alignmentX == 2 && GameCanvas2.iconId2 == 271) {
            GameCanvas2.iconId2 = 336 + (GameCanvas2.alignmentY - 1);
        }
        else {
            GameCanvas2.iconId2 = iconId;
        }
        if (GameCanvas2.preview != null) {
            GameCanvas2.preview.setSequenceIndex(0);
        }
        initMenu(n, n2);
        setState(3);
    }

    public static final void showMessage(final int n, final int n2, final int n3) {
        setMessage(-1, n, n2, n3);
    }

    public static final void setMessage(final int messageArg, final int iconId, final int n, final int n2) {
        GameCanvas2.messageArg = messageArg;
        GameCanvas2.iconId2 = iconId;
        initMenu(n, n2);
    }
}

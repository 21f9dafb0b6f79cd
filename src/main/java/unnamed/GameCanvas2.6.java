package unnamed;
import java.util.Vector;

public final class GameCanvas2 {
    public static byte mode;
    public static byte lastKeyState;
    public static byte mapType;
    public static PlayerUnit player;
    public static Unit[] units;
    public static byte[] unitCount;
    public static int windowCount;
    public static int currentSong;
    public static PathWalker[] bullets;
    public static ObjectScript[] react;
    public static Soldier[] npcs2;
    public static Actor[] explosions;
    public static Actor[] debris;
    public static Vector actors;
    public static int totalActors;
    public static int actorCount;
    public static int idleTick;
    public static int closeCooldown;
    public static int[] tileMap;
    public static int[] worldObjects = new int[1153];
    public static int[] worldObjectOther = new int[1153];
    public static AnimationPlayer[] actorSprite = new AnimationPlayer[12];
    public static int[] tempKeys = new int[12];
    public static int[] tempZPos = new int[100];
    public static int[] tempIdx = new int[100];
    public static int spriteCount;
    public static int bulletCount;
    public static int[] bulletsZPos = new int[50];
    public static int[] bulletsIdx = new int[50];
    public static boolean isInFocus;
    public static int focusHero = -1;
    public static boolean fctEnabled;
    public static int[] screenPoint = new int[2];
    public static boolean overlayShown;
    public static Object[] cText;
    public static TextBuffer ctime = new TextBuffer("");
    public static TextBuffer timeTB = new TextBuffer(64, 0);
    public static short[] linesThisPage = new short[128];
    public static int[][] levelData;
    public static int currentLevel;
    public static boolean letterboxActive = false;
    public static int yTop = 0;
    public static int levelTicker = 0;
    public static short[] chanceSave = new short[6];
    public static AnimationPlayer transitionPro;
    public static MenuScreen spell1;
    public static byte stage;
    public static short intro_Camera_X;
    public static short intro_Camera_Y;
    public static Sprite[] airSprite;
    public static boolean pursuitEnabled;
    public static int[] shifts;
    public static int cursorX;
    public static int cursorY;
    public static int[] markerPositions;
    public static byte[] fov;
    public static boolean moodflashin;
    public static int[] messageTextIds = null;
    public static int messageIndex;
    public static long messageStartTime;
    public static int visitCount;
    public static short[] lnUp = new short[64];
    public static short[] lnDwn = new short[64];
    public static final int[] mapOffsetX;
    public static final int[] cosTable;
    private static int[] directionCodes;
    public static int[] hgmt_Dir_X;
    public static int[] hgmt_Dir_Y;
    public static final int[] hgmt_Dir_X1;
    public static final int[] hgmt_Dir_X2;
    public static final int[] hgmt_Dir_Y1;
    public static final int[] hgmt_Dir_Y2;

    public final void paint(GfxCanvas g_) {
        if (this.mode == 9) {
            Sprite.pushAltState(false);
            this.drawHud(g_);
            GameCanvas2.spell1.drawPage(g_, 84, false);
            this.paintIcons(g_);
            Sprite.popAltState();
            return;
        }
        if (this.mode == 11) {
            Sprite.pushAltState(false);
            this.drawHud(g_);
            drawAchievements(g_, 84);
            this.paintIcons(g_);
            Sprite.popAltState();
            return;
        }
        g_.setClip(0, 0, 240, 320);
        TileMap.paintMap(g_);
        Sprite.setRenderer(g_);
        Dispatcher.useGraphics(GameCanvas2.cText[0]);
        switch (this.mapType) {
            case 2: {
                Sprite.setAltBank(true);
                GameCanvas2.renderStage(g_);
                if (this.mode == 12) {
                    drawTransition(g_, 0, 0, 240, 320);
                    return;
                }
                if (!GameMath.testBits(GameCanvas2.levelData[GameCanvas2.currentLevel][6], 16)) {
                    paintResults(g_);
                }
                GameCanvas2.drawLetterbox(g_);
                this.paintIcons(g_);
                this.paintTargetMarkers(g_);
                break;
            }
            case 3: {
                Sprite.setAltBank(true);
                GameCanvas2.renderStage(g_);
                if (this.fctEnabled) break;
                Sprite.pushAltState(false);
                GameCanvas2.drawLetterbox(g_);
                this.paintIcons(g_);
                this.renderMapOverlay(g_);
                this.renderScene(g_);
                Sprite.popAltState();
                break;
            }
            default: {
                if (GameCanvas2.player.currentType() == 2) {
                    if (GameCanvas2.player.animState != 8 && !GameCanvas2.player.engaged && !GameCanvas2.player.attackPending) {
                        GameCanvas2.drawPlayerMarker(g_);
                    }
                }
                for (int i = 0; i < this.actorCount; ++i) {
                    GameCanvas2.units[GameCanvas2.unitCount[i]].drawEffect(g_);
                }
                GameCanvas2.drawSelectionBoxes(g_);
                if (GameCanvas2.player.controller != null) {
                    if (GameCanvas2.player.controller.targetMode == 1) {
                        GameCanvas2.player.controller.drawPursuit(g_);
                        GameCanvas2.renderStage(g_);
                    } else {
                        GameCanvas2.renderStage(g_);
                        GameCanvas2.player.controller.drawPursuit(g_);
                    }
                }
                if ((this.mode == 0 || this.mode == 4 && this.stage == 7 || this.mode == 1) && this.mode != 1) {
                    this.paint2(g_);
                }
                GameCanvas2.drawLetterbox(g_);
                if ((this.mode == 0 || this.mode == 4 && this.stage == 7 || this.mode == 1) && this.isInFocus && GameCanvas2.focusHero >= 0) {
                    Object textParams = Dispatcher.saveGraphics();
                    Dispatcher.useGraphics(GameCanvas2.cText[0]);
                    GameCanvas2.appendTime(GameCanvas2.focusHero, GameCanvas2.timeTB);
                    Dispatcher.drawText(GameCanvas2.timeTB, 120, 0, 1);
                    Dispatcher.useGraphics(textParams);
                }
                this.paintIcons(g_);
                break;
            }
        }
        if (this.mode == 2) {
            drawTransition(g_, 0, 0, 240, 320);
            GameCanvas2.ctime = Dispatcher.lookupText(9, GameCanvas2.ctime);
            Dispatcher.useGraphics(GameCanvas2.cText[1]);
            Dispatcher.drawText(GameCanvas2.ctime, 120, 160, 3);
            this.paintIcons(g_);
            return;
        }
        if (this.mode == 10) {
            drawTransition(g_, 0, 0, 240, 320);
            GameCanvas2.ctime = Dispatcher.lookupText(217, GameCanvas2.ctime);
            Dispatcher.useGraphics(GameCanvas2.cText[1]);
            Sprite.pushAltState(false);
            g_.setColor(0);
            drawTransition(g_, 0, 150, 240, 40);
            GameCanvas2.airSprite[10].drawFrame(0, 20, 179, 0);
            Sprite.popAltState();
            this.paintIcons(g_);
            Dispatcher.drawText(GameCanvas2.ctime, 120, 160, 3);
            return;
        }
        if (this.mode == 3 && (this.mapType != 3 || this.fctEnabled || !this.overlayShown)) {
            this.renderOverlay(g_);
        }
        if (this.mode == 4 && (this.mapType != 3 || this.fctEnabled || !this.overlayShown) && Camera.state == 0) {
            Sprite.pushAltState(false);
            if (!GameCanvas2.transitionPro.isFinished() || GameCanvas2.chanceSave[5]++ % 14 < 7) {
                if (this.stage == 7) {
                    GameCanvas2.transitionPro.drawAbsolute(g_, GameCanvas2.intro_Camera_X, GameCanvas2.intro_Camera_Y);
                } else {
                    GameCanvas2.transitionPro.drawCurrent(g_, GameCanvas2.intro_Camera_X, GameCanvas2.intro_Camera_Y);
                }
            }
            Sprite.popAltState();
            if (GameCanvas2.transitionPro.isFinished()) {
                this.renderOverlay(g_);
            }
        }
        if (GameCanvas2.messageIndex != -1) {
            if (this.currentLevel == 6 && GameCanvas2.messageIndex >= 20) {
                GameCanvas2.messageIndex = -1;
                return;
            }
            if (GameCanvas2.messageStartTime == -1L) {
                GameCanvas2.messageStartTime = GameCanvas.getInstance().getElapsedTime();
            }
            if (GameCanvas.getInstance().getElapsedTime() < GameCanvas2.messageStartTime + 6000L) {
                g_.setColor(0);
                drawTransition(g_, 0, 20, 240, 57);
                Sprite.pushAltState(false);
                GameCanvas2.airSprite[10].drawFrame(0, 20, 49, 0);
                Sprite.popAltState();
                GameCanvas2.ctime = Dispatcher.lookupText(GameCanvas2.messageTextIds[GameCanvas2.messageIndex], GameCanvas2.ctime);
                GameCanvas2.timeTB.setLength(0);
                GameCanvas2.timeTB.append(GameCanvas2.ctime);
                if (GameCanvas2.messageIndex >= 20) {
                    GameCanvas2.timeTB.append("\"");
                    GameCanvas2.ctime = Dispatcher.lookupText(GameCanvas2.levelData[this.currentLevel][4], GameCanvas2.ctime);
                    GameCanvas2.timeTB.append(GameCanvas2.ctime);
                    GameCanvas2.timeTB.append("\"");
                }
                Dispatcher.useGraphics(GameCanvas2.cText[0]);
                GameCanvas2.linesThisPage = Dispatcher.wrapText(GameCanvas2.timeTB, GameCanvas2.linesThisPage, 200, (short)124);
                Dispatcher.drawWrappedLines(GameCanvas2.timeTB, GameCanvas2.linesThisPage, 1, GameCanvas2.linesThisPage[0], 138, 55, 3);
                GameCanvas2.ctime = Dispatcher.lookupText(48, GameCanvas2.ctime);
                Dispatcher.useGraphics(GameCanvas2.cText[0]);
                Dispatcher.drawText(GameCanvas2.ctime, 120, 20, 17);
            } else {
                GameCanvas2.messageIndex = -1;
                GameCanvas2.messageStartTime = -1L;
            }
        }
        if (this.levelTicker / 5 % 3 > 0) {
            Sprite.pushAltState(false);
            GameCanvas2.airSprite[7].drawFrame(45, 11, 14, 0);
            Sprite.popAltState();
        }
        if (this.levelTicker > 0) {
            Dispatcher.useGraphics(GameCanvas2.cText[0]);
            GameCanvas2.ctime = Dispatcher.lookupText(320, GameCanvas2.ctime);
            Dispatcher.drawText(GameCanvas2.ctime, 23, 9, 6);
        }
        Sprite.pushAltState(false);
        if (this.mode == 6 || this.mode == 7) {
            GameCanvas2.spell1.drawBackground(g_);
        }
        if (GameCanvas2.moodflashin) {
            this.drawFade(g_, 0);
        }
        Sprite.popAltState();
    }

    public static final void drawPlayerMarker(GfxCanvas g_) {
        if (GameCanvas2.mode == 0) {
            int screenX = (GameCanvas2.player.posX >> 8) - Camera.cameraX;
            int screenY = (GameCanvas2.player.posY >> 8) - Camera.cameraY;
            GameCanvas2.airSprite[10].drawFrame(PlayerUnit.frameTicks[GameCanvas2.player.facing], screenX, screenY, 0);
            g_.setColor(10027008);
            g_.drawLine(screenX + GameCanvas2.hgmt_Dir_X1[GameCanvas2.player.facing], screenY + GameCanvas2.hgmt_Dir_Y1[GameCanvas2.player.facing], screenX, screenY);
            g_.drawLine(screenX + GameCanvas2.hgmt_Dir_X2[GameCanvas2.player.facing], screenY + GameCanvas2.hgmt_Dir_Y2[GameCanvas2.player.facing], screenX, screenY);
        }
    }

    public static final void drawLetterbox(GfxCanvas g_) {
        if (GameCanvas2.mode == 1 || GameCanvas2.letterboxActive) {
            if (GameCanvas2.yTop < 20) {
                GameCanvas2.yTop += 3;
            }
            drawTransition(g_, 0, 0, 240, GameCanvas2.yTop);
            drawTransition(g_, 0, 320 - GameCanvas2.yTop, 240, GameCanvas2.yTop);
        }
    }

    public static final void drawSortedTiles() {
        GameCanvas2.startFrame(true);
        GameMath.sortIndexed(GameCanvas2.tempZPos, GameCanvas2.tempIdx, 0, GameCanvas2.spriteCount - 1);
        for (int i = 0; i < GameCanvas2.spriteCount; ++i) {
            GameCanvas2.drawCell(GameCanvas2.tempIdx[i]);
        }
    }

    public static final void renderStage(GfxCanvas g_) {
        Sprite.setRenderer(g_);
        GameCanvas2.setViewport(Camera.cameraX, Camera.cameraY, 240, 320);
        GameCanvas2.startFrame(false);
        GameMath.sortIndexed(GameCanvas2.tempZPos, GameCanvas2.tempIdx, 0, GameCanvas2.spriteCount - 1);
        GameCanvas2.collectHits();
        GameMath.sortIndexed(GameCanvas2.bulletsZPos, GameCanvas2.bulletsIdx, 0, GameCanvas2.bulletCount - 1);
        // Merge the two depth-sorted lists so tiles and entities are drawn back to front
        int tile = 0;
        int entry = 0;
        while (tile < GameCanvas2.spriteCount && entry < GameCanvas2.bulletCount) {
            if (GameCanvas2.tempZPos[tile] < GameCanvas2.bulletsZPos[entry]) {
                GameCanvas2.drawCell(GameCanvas2.tempIdx[tile++]);
                continue;
            }
            GameCanvas2.drawEntry(entry++, g_);
        }
        while (tile < GameCanvas2.spriteCount) {
            GameCanvas2.drawCell(GameCanvas2.tempIdx[tile++]);
        }
        while (entry < GameCanvas2.bulletCount) {
            GameCanvas2.drawEntry(entry++, g_);
        }
    }

    public static final void drawEntry(int i, GfxCanvas g_) {
        // Low 16 bits hold the entity kind, high 16 bits its index
        int kind = GameCanvas2.bulletsIdx[i] & 65535;
        int index = GameCanvas2.bulletsIdx[i] >> 16 & 65535;
        switch(kind) {
            case 2 : {
                GameCanvas2.units[index].draw(g_);
                break;
            }
            case 16 : {
                GameCanvas2.bullets[index].draw(g_);
                break;
            }
            case 128 : {
                GameCanvas2.debris[index].draw(g_);
                break;
            }
            case 8 : {
                ((ObjectScript)GameCanvas2.actors.elementAt(index)).draw(g_);
                break;
            }
            case 4 : {
                GameCanvas2.react[index].draw(g_);
                break;
            }
            case 32 : {
                GameCanvas2.npcs2[index].render(g_);
                break;
            }
            case 64 : {
                GameCanvas2.explosions[index].draw(g_);
                break;
            }
            case 1 : {
                GameCanvas2.player.draw(g_);
                break;
            }
        }
    }

    public static final void drawCell(int i) {
        int x = GameCanvas2.worldObjects[i] & 65535;
        int y = GameCanvas2.worldObjects[i] >> 16 & 65535;
        if (GameCanvas2.isVisible(i)) {
            int flags = GameCanvas2.worldObjectOther[i] >> 16 & 255;
            if ((flags & 16) == 0) {
                for (int slot = 0; slot < 12; slot++) {
                    if (GameCanvas2.tempKeys[slot] == i) {
                        GameCanvas2.actorSprite[slot].drawCurrent(Sprite.renderer, x, y);
                        GameCanvas2.actorSprite[slot].advance();
                        break;
                    }
                }
            }
        } else {
            int bank = GameCanvas2.worldObjectOther[i] >> 0 & 255;
            int frame = GameCanvas2.worldObjectOther[i] >> 8 & 255;
            int flags = GameCanvas2.worldObjectOther[i] >> 16 & 255;
            if ((flags & 64) != 0) {
                int index = GameCanvas2.findIndex(bank, frame);
                if (index != -1) {
                    int screenX = x - Camera.cameraX;
                    int screenY = y - Camera.cameraY;
                    GameCanvas2.airSprite[bank].drawFrame(GameCanvas2.tileMap[4 * index + 2], screenX, screenY, flags);
                }
            } else if ((flags & 16) == 0) {
                int screenX = x - Camera.cameraX;
                int screenY = y - Camera.cameraY;
                GameCanvas2.airSprite[bank].drawFrame(frame, screenX, screenY, flags);
            }
        }
    }

    public static final void drawSelectionBoxes(GfxCanvas g_) {
        if (GameCanvas2.currentLevel == 7 || GameCanvas2.currentLevel == 8) {
            for (int i = 0; i < 12; i++) {
                if (GameCanvas2.actorSprite[i] != null) {
                    int x = GameCanvas2.worldObjects[GameCanvas2.tempKeys[i]] & 65535;
                    int y = GameCanvas2.worldObjects[GameCanvas2.tempKeys[i]] >> 16 & 65535;
                    int[] is = { 11193378, 9808935, 8358957, 6908723, 5458489 };
                    for (int ring = 0; ring < is.length; ring++) {
                        g_.setColor(is[ring]);
                        g_.drawArc(x - Camera.cameraX - 80 + ring * 1, y - Camera.cameraY - 40 - 5 + ring * 1, 160 - 2 * ring * 1, 80 - 2 * ring, 0, 360);
                    }
                }
            }
        }
    }

    private void paintTargetMarkers(GfxCanvas g_) {
        if (GameCanvas2.pursuitEnabled) {
            return;
        }
        Sprite.pushAltState(false);
        GameCanvas2.airSprite[5].drawFrame(25, GameCanvas2.cursorX >> 8, GameCanvas2.cursorY >> 8, 0);
        if (!GameMath.testBits(GameCanvas2.levelData[GameCanvas2.currentLevel][6], 16) && GameCanvas2.fov != null && GameCanvas2.markerPositions != null) {
            for (int i = 0; i < GameCanvas2.markerPositions.length >> 1; i++) {
                if (GameCanvas2.fov[i] == 1) {
                    GameCanvas2.airSprite[5].drawFrame(0, GameCanvas2.markerPositions[2 * i] >> 8, GameCanvas2.markerPositions[2 * i + 1] >> 8, 0);
                } else if (GameCanvas2.fov[i] == 2) {
                    int distance;
                    if ((distance = GameMath.approxDistance((GameCanvas2.cursorX >> 8) - (GameCanvas2.shifts[2 * i] - Camera.cameraX), (GameCanvas2.cursorY >> 8) - (GameCanvas2.shifts[2 * i + 1] - Camera.cameraY))) > 20) {
                        GameCanvas2.airSprite[5].drawFrame(22, GameCanvas2.shifts[2 * i] - Camera.cameraX, GameCanvas2.shifts[2 * i + 1] - Camera.cameraY, 0);
                    } else {
                        GameCanvas2.airSprite[5].drawFrame(23, GameCanvas2.shifts[2 * i] - Camera.cameraX, GameCanvas2.shifts[2 * i + 1] - Camera.cameraY, 0);
                    }
                } else if (GameCanvas2.fov[i] == 3) {
                    GameCanvas2.airSprite[5].drawFrame(1, GameCanvas2.shifts[2 * i] - Camera.cameraX, GameCanvas2.shifts[2 * i + 1] - Camera.cameraY, 0);
                }
            }
        }
        Sprite.popAltState();
    }

    private void drawFade(GfxCanvas g_, int color) {
        g_.setClip(0, 0, 240, 320);
        g_.setColor(color);
        g_.fillRect(0, 0, 240, 320);
    }

    public static final void appendTime(int seconds, TextBuffer buffer) {
        buffer.setLength(0);
        int minutes = seconds / 60;
        int rest = seconds % 60;
        if (minutes < 10) {
            buffer.append("0");
        }
        buffer.append(minutes);
        buffer.append(":");
        if (rest < 10) {
            buffer.append("0");
        }
        buffer.append(rest);
    }

    public static final boolean markVisited(int x, int y) {
        GameCanvas2.lnUp[GameCanvas2.visitCount] = (short)x;
        GameCanvas2.lnDwn[GameCanvas2.visitCount] = (short)y;
        GameCanvas2.visitCount++;
        return GameCanvas2.markReachable(x, y);
    }

    public static final boolean markReachable(int x, int y) {
        boolean bool = false;
        // Flood fill: tiles of type 3 become type 15
        if (TileMap.getTileType(x, y) == 3) {
            TileMap.setTileType(x, y, 15);
            GameCanvas2.markReachable(x - TileMap.tileHeight, y);
            GameCanvas2.markReachable(x + TileMap.tileHeight, y);
            GameCanvas2.markReachable(x, y - TileMap.tileWidth);
            GameCanvas2.markReachable(x, y + TileMap.tileWidth);
            bool = true;
        }
        return bool;
    }

    public static final boolean isMarked(int x, int y) {
        if (TileMap.getTileType(x, y) == 15) {
            return true;
        }
        return false;
    }

    public static final boolean isFloor(int x, int y) {
        if (TileMap.getTileType(x, y) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Walks the tile line from (fromX, fromY) to (toX, toY) and returns the first cell of
     * the given type packed as y << 16 | x, or -1 if none is hit.
     */
    public static final int isAt(int fromX, int fromY, int toX, int toY, int tileType) {
        int x = fromX;
        int y = fromY;
        int dx = toX - fromX;
        int dy = toY - fromY;
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int index = y * TileMap.mapWidth + x;
        int rowStep = stepY * TileMap.mapWidth;
        int absDx = dx < 0 ? -dx : dx;
        int absDy = dy < 0 ? -dy : dy;
        if (absDx > absDy) {
            int error = absDy - absDx;
            for (; TileMap.cellAt(index) != tileType; index += stepX) {
                if (x == toX) {
                    return -1;
                }
                if (error >= 0) {
                    error -= absDx;
                    y += stepY;
                    index += rowStep;
                }
                x += stepX;
                error += absDy;
            }
            return y << 16 | x;
        }
        int error = absDx - absDy;
        for (; TileMap.cellAt(index) != tileType; index += rowStep) {
            if (y == toY) {
                return -1;
            }
            if (error >= 0) {
                error -= absDy;
                x += stepX;
                index += stepX;
            }
            y += stepY;
            error += absDx;
        }
        return y << 16 | x;
    }

    public static final int findFreeNear(int fromX, int fromY, int toX, int toY) {
        int cell;
        if ((cell = GameCanvas2.findFreeCell(3 * fromX + toX >> 10, 3 * fromY + toY >> 10, 24, 1)) == -1) {
            return -1;
        }
        return GameCanvas2.findTargetAlong((toX >> 8) / TileMap.tileWidth, (toY >> 8) / TileMap.tileHeight, cell & 255, cell >> 16);
    }

    // Searches outward in a square spiral for a cell of the given type
    public static final int findFreeCell(int x, int y, int maxRing, int tileType) {
        int cellX = x / TileMap.tileWidth;
        int cellY = y / TileMap.tileHeight;
        int count = 0;
        int direction = -1;
        for (int ring = 1; ring < maxRing; ring++) {
            for (int step = 1; step < ring; step++) {
                int first;
                if ((first = (cellY + direction * step) * TileMap.mapWidth + cellX) < TileMap.cellCount && TileMap.cellAt(first) == tileType) {
                    return cellX | cellY + direction * step << 16;
                }
                int second;
                if ((second = (cellY + direction * (ring - 1)) * TileMap.mapWidth + (cellX + direction * step)) < TileMap.cellCount && TileMap.cellAt(second) == tileType) {
                    return cellY + direction * (ring - 1) << 16 | cellX + direction * step;
                }
            }
            cellX += direction * (ring - 1);
            cellY += direction * (ring - 1);
            direction = -direction;
        }
        return -1;
    }

    private static int findTargetAlong(int fromX, int fromY, int x, int y) {
        int stepX = x > fromX ? 1 : x < fromX ? -1 : 0;
        int stepY = y > fromY ? 1 : y < fromY ? -1 : 0;
        for (int step = 1; step < 10; step++) {
            int index;
            if (TileMap.cellAt(index = (y + stepY * step) * TileMap.mapWidth + (x + stepX * step)) == 15) {
                return y + stepY * step << 16 | x + stepX * step;
            }
        }
        return -1;
    }

    public static final boolean hasLineOfSight(int fromX, int fromY, int toX, int toY, int tileType) {
        int hit;
        if ((hit = GameCanvas2.isAt(fromX / TileMap.tileWidth, fromY / TileMap.tileHeight, toX / TileMap.tileWidth, toY / TileMap.tileHeight, tileType)) == -1) {
            return false;
        }
        return true;
    }

    public static final boolean isBelowLine(int fromX, int fromY, int direction, int toX, int toY) {
        return (GameCanvas2.cosTable[direction] * (toY - fromY) >= -(GameCanvas2.mapOffsetX[direction] << 1) * (toX - fromX));
    }

    public static final boolean isClear(int fromX, int fromY, int toX, int toY) {
        int hit;
        if ((hit = GameCanvas2.isAt(fromX / TileMap.tileWidth, fromY / TileMap.tileHeight, toX / TileMap.tileWidth, toY / TileMap.tileHeight, 0)) == -1) {
            return true;
        }
        return false;
    }

    public static final boolean isBlocked(int fromX, int fromY, int toX, int toY) {
        int hit;
        if ((hit = GameCanvas2.isAt(fromX / TileMap.tileWidth, fromY / TileMap.tileHeight, toX / TileMap.tileWidth, toY / TileMap.tileHeight, 0)) == -1) {
            return false;
        }
        return true;
    }

    public static final boolean tryMove(int fromX, int fromY, int toX, int toY, boolean spawn) {
        int startX = fromX / TileMap.tileWidth;
        int startY = fromY / TileMap.tileHeight;
        int endX = toX / TileMap.tileWidth;
        int endY = toY / TileMap.tileHeight;
        int hit;
        if ((hit = GameCanvas2.isAt(startX, startY, endX, endY, 1)) == -1) {
            return false;
        }
        int hitX = hit & 65535;
        int hitY;
        if (Math.abs((hitY = hit >> 16 & 65535) - startY) > 2 && Math.abs(hitX - startX) > 2) {
            return false;
        }
        if (GameCanvas2.isWalkableLine(hitX, startY, hitX, hitY)) {
            if (spawn) {
                GameCanvas2.createPickup(hitX * TileMap.tileWidth << 8, (hitY - 2) * TileMap.tileHeight << 8, 8, GameCanvas2.directionCodes[GameCanvas2.directionBetween(endX, endY, startX, startY)]);
            }
            return true;
        }
        if (GameCanvas2.isWalkableLine(startX, hitY, hitX, hitY)) {
            if (spawn) {
                GameCanvas2.createPickup(hitX * TileMap.tileWidth << 8, (hitY - 2) * TileMap.tileHeight << 8, 8, GameCanvas2.directionCodes[GameCanvas2.directionBetween(endX, endY, startX, startY)]);
            }
            return true;
        }
        return false;
    }

    public static final boolean isWalkableLine(int x1, int y1, int x2, int y2) {
        if (x1 > x2) {
            int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        if (y1 > y2) {
            int swap = y1;
            y1 = y2;
            y2 = swap;
        }
        int index = y1 * TileMap.mapWidth + x1;
        if (x1 == x2) {
            for (int y = y1; y <= y2; y++) {
                if (TileMap.cellAt(index) != 1) {
                    return false;
                }
                index += TileMap.mapWidth;
            }
            return true;
        }
        for (int x = x1; x <= x2; x++) {
            if (TileMap.cellAt(index) != 1) {
                return false;
            }
            index++;
        }
        return true;
    }

    public static final int directionBetween(int x1, int y1, int x2, int y2) {
        return GameCanvas2.directionOf(x1 - x2, y1 - y2);
    }

    public static final boolean hasNeighbor(int x, int y, int direction, boolean area) {
        if (!area) {
            int cellX = x / TileMap.tileWidth;
            int cellY;
            int index = (cellY = y / TileMap.tileHeight) * TileMap.mapWidth + cellX;
            int step = GameCanvas2.hgmt_Dir_X[direction] + GameCanvas2.hgmt_Dir_Y[direction] * TileMap.mapWidth;
            for (int i = 0; i < 2; i++) {
                if ((index += step) > 0 && index < TileMap.cellCount && TileMap.cellAt(index) == 1) {
                    return true;
                }
            }
            return false;
        }
        // Check the 5x5 block of cells around the position
        int cellX = x / TileMap.tileWidth - 2;
        int cellY;
        int index = (cellY = y / TileMap.tileHeight - 2) * TileMap.mapWidth + cellX;
        int count = 0;
        int row = 0;
        while (row <= 4) {
            for (int column = 0; column <= 4; column++) {
                if (index + column > 0 && index + column < TileMap.cellCount && TileMap.cellAt(index + column) == 1) {
                    return true;
                }
            }
            row++;
            index += TileMap.mapWidth;
        }
        return false;
    }

    public static final int traceRoute(int fromX, int fromY, int toX, int toY, int tileType) {
        return GameCanvas2.isAt(fromX / TileMap.tileWidth, fromY / TileMap.tileHeight, toX / TileMap.tileWidth, toY / TileMap.tileHeight, tileType);
    }

    // Maps a vector to one of eight compass directions, 0 being up
    public static final int directionOf(int dx, int dy) {
        int distance;
        if ((distance = GameMath.approxDistance(dx, dy)) > 0) {
            int ratio;
            if ((ratio = (-dy << 8) / distance) < 97 && ratio > -97 && dx > 0) {
                return 2;
            }
            if (ratio < 97 && ratio > -97 && dx < 0) {
                return 6;
            }
            if (ratio <= -237) {
                return 4;
            }
            if (ratio >= 237) {
                return 0;
            }
            if (ratio >= 97 && ratio < 237 && dx > 0) {
                return 1;
            }
            if (ratio >= 97 && ratio < 237 && dx < 0) {
                return 7;
            }
            if (ratio <= -97 && ratio > -237 && dx > 0) {
                return 3;
            }
            if (ratio <= -97 && ratio > -237 && dx < 0) {
                return 5;
            }
        }
        return 0;
    }
}

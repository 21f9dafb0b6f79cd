package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class GameCanvas2 {
  public static byte mode;
  public static byte lastKeyState;
  public static byte mapType;
  public static PlayerUnit player;
  public static Tile[] sprites2;
  public static byte[] actorOrder;
  public static PathWalker[] npcs;
  public static ObjectScript[] buildings;
  public static ObjectScript[] effectSprites;
  public static Soldier[] npcs2;
  public static Actor[] generators;
  public static Actor[] projectiles;
  public static Actor[] particles;
  public static ObjectScript[] hazards;
  public static ObjectScript[] barrierLines;
  public static ObjectScript[] flagPoints;
  public static int spriteCount;
  public static int itemCount2;
  public static int npcCount2;
  public static int effectCount2;
  public static int generatorCount;
  public static int frameTick;
  public static int projectileCount;
  public static int npcCount;
  public static int entityCount;
  public static int fontId;
  public static int mapEntryCount2;
  public static int mapEntryCount;
  public static int[] mapLayout;
  public static int[] drawKeys = new int[1153];
  public static int[] drawFlags = new int[1153];
  public static short[] lookupTable = new short[1153];
  public static boolean hasTarget;
  public static int elapsedTicks;
  public static int focusTarget = -1;
  public static boolean cameraActive;
  public static PathWalker activeVehicle;
  public static Tile activeEnemy;
  public static int[] cameraPosition = new int[2];
  public static boolean advancing;
  public static int currentStage;
  public static boolean scrollReverse;
  public static final int[][] scrollLevels =
      {{150, 160}, {180, 200}, {210, 240}, {240, 280}};
  public static int actionCooldown = 0;
  public static int levelType;
  public static boolean gameStarted;
  public static Dialog audio;
  public static ScriptVm hud;
  public static Object[] cachedArgs;
  public static TextBuffer fontBuffer = new TextBuffer(64, 0);
  public static int levelIndex2;
  public static int[][][] levelSpawns;
  public static int[][] levelTable;
  public static int currentLevel;
  public static int loadPercent;
  public static int loadStep;
  public static int iconId2;
  public static Sprite[] sprites;
  public static int[][] modelData;
  public static int[][] modelIndex;
  public static int[] modelTypes;
  public static int[] animFrames;
  public static int[] pathX;
  public static int[] pathY;
  public static byte[] fileData;
  public static int hasAnim;
  public static int alertTimer;
  public static int[] alertColors;
  public static int lastFrameTime;
  public static int lastInputTime;
  public static Trigger[] actors;
  public static int bossCount;
  public static boolean[] achievementUnlocked = null;
  public static boolean[] currentFlags = null;
  public static boolean[] achievementShown = null;
  public static int[] achievementText = null;
  public static int achievementCount;
  private static int[] mapIndexA;
  private static int[] bounceTable;
  public static int[] soundIds;
  public static int[] dirDX;
  public static int[] dirDY;
  private static Bitmap[] loadedData;

  // Runs one step of the loading sequence per call; loadStep 7 means done.
  public final void advanceLoading() {
    switch (loadStep) {
      case 1:
        {
          addLoadProgress(50000);
          byte[] buf = new byte[1024];

          try {
            InputStream stream;
            (stream = this.getClass().getResourceAsStream("/moregames"))
                .read(buf);
            stream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }

          audio.loadData(buf);
          Object[] options;
          (options = new Object[5])[0] = cachedArgs[0];
          options[2] = cachedArgs[1];
          options[3] = cachedArgs[0];
          options[4] = cachedArgs[1];
          options[1] = cachedArgs[0];
          audio.setOptions(options);
          loadedData = null;
          ++loadStep;
          addLoadProgress(50000);
          break;
        }
      case 2:
        ++loadStep;
        addLoadProgress(5000);
        break;
      case 3:
        try {
          DataReader dr;
          MenuScreen.menuModes =
              ArrayReader.readIntArray((dr = new DataReader(12)),
                                       dr.readShort(),
                                       (int[]) null,
                                       0);
          MenuScreen.submenuIds =
              ArrayReader.readIntArray(dr, dr.readShort(), (int[]) null, 0);
          MenuScreen.settingIds =
              ArrayReader.readIntArray(dr, dr.readShort(), (int[]) null, 0);
          dr.close();
          DataReader.releaseBuffers();
          addLoadProgress(50000);
          DataReader dr0;
          PlayerUnit.resourceId01 =
              ArrayReader.readIntArray((dr0 = new DataReader(13)),
                                       dr0.readShort(),
                                       (int[]) null,
                                       0);
          PlayerUnit.resourceId02 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId03 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId04 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId05 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId06 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId07 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId08 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId09 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId10 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId11 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId12 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId13 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId14 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId15 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId16 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId17 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId18 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId19 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId20 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId21 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId22 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          addLoadProgress(50000);
          PlayerUnit.resourceId23 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId24 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId25 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId26 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId27 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId28 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId29 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId30 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId31 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId32 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId33 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId34 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId35 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId36 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId37 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId38 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.resourceId39 =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          Tile.carryFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          Tile.dieFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          Tile.gatherFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          Tile.collectFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          dr0.close();
          DataReader.releaseBuffers();
        } catch (IOException e) {
          e.printStackTrace();
        }

        ++loadStep;
        addLoadProgress(5000);
        break;
      case 4:
        try {
          DataReader dr;
          mapLayout =
              ArrayReader.readIntArray((dr = new DataReader(14)),
                                       dr.readShort(),
                                       (int[]) null,
                                       0);
          levelSpawns = ArrayReader.readIntArray3D(dr, (int[][][]) null);
          levelTable = ArrayReader.readIntArray2D(dr, (int[][]) null);
          mapIndexA =
              ArrayReader.readIntArray(dr, dr.readShort(), (int[]) null, 0);
          bounceTable =
              ArrayReader.readIntArray(dr, dr.readShort(), (int[]) null, 0);
          Soldier.dirDx =
              ArrayReader.readIntArray(dr, dr.readShort(), (int[]) null, 0);
          Soldier.dirDy =
              ArrayReader.readIntArray(dr, dr.readShort(), (int[]) null, 0);
          soundIds =
              ArrayReader.readIntArray(dr, dr.readShort(), (int[]) null, 0);
          dirDX =
              ArrayReader.readIntArray(dr, dr.readShort(), (int[]) null, 0);
          dirDY =
              ArrayReader.readIntArray(dr, dr.readShort(), (int[]) null, 0);
          dr.close();
          DataReader.releaseBuffers();
          addLoadProgress(50000);
          achievementCount = 20 + levelTable.length;
          achievementUnlocked = new boolean[achievementCount];
          currentFlags = new boolean[achievementCount];
          achievementShown = new boolean[achievementCount];
          achievementText = new int[achievementCount];
          achievementText[0] = 28;
          achievementText[1] = 29;
          achievementText[2] = 30;
          achievementText[3] = 31;
          achievementText[4] = 32;
          achievementText[5] = 33;
          achievementText[6] = 34;
          achievementText[7] = 35;
          achievementText[8] = 36;
          achievementText[9] = 37;
          achievementText[10] = 38;
          achievementText[11] = 44;
          achievementText[12] = 45;
          achievementText[13] = 46;
          achievementText[14] = 39;
          achievementText[15] = 40;
          achievementText[16] = 41;
          achievementText[17] = 42;
          achievementText[18] = 43;
          achievementText[19] = 291;

          // One extra achievement per level, all sharing the same text.
          for (int i = 20; i < achievementCount; ++i) {
            achievementText[i] = 218;
          }

          loadKeys();
        } catch (Exception e) {
          e.printStackTrace();
        }

        ++loadStep;
        addLoadProgress(50000);
        break;
      case 5:
        hud = new ScriptVm();
        hud.setHost(this);
        System.gc();
        addLoadProgress(50000);
        ++loadStep;
        break;
      case 6:
        // First pass reads the model tables, later passes build one model each.
        switch (levelIndex2) {
          case -1:
            try {
              DataReader dr;
              modelData =
                  ArrayReader.readIntArray2D(dr = new DataReader(15),
                                             (int[][]) null);
              modelTypes =
                  ArrayReader.readIntArray(dr, dr.readShort(), (int[]) null,
                                           0);
              modelIndex =
                  ArrayReader.readIntArray2D(dr, (int[][]) null);
              dr.close();
              DataReader.releaseBuffers();
            } catch (IOException e) {
              e.printStackTrace();
            }

            addLoadProgress(50000);
            break;
          default:
            try {
              createModel(modelIndex[0][levelIndex2]);
              DataReader.releaseBuffers();
              addLoadProgress(100000);
            } catch (Exception e) {
              e.printStackTrace();
            }
        }

        if (++levelIndex2 >= modelIndex[0].length) {
          ++loadStep;
          break;
        }
        break;
      default:
        ++loadStep;
    }

    if (loadStep >= 7) {
      loadPercent = 100;
      DataReader.releaseBuffers();
    }
  }

  // Adds amount / 1000000 of the whole load to the percentage, capped at 100.
  public static final void addLoadProgress(int amount) {
    loadPercent += 100 * amount / 1000000;
    if (loadPercent > 100) {
      loadPercent = 100;
    }
  }

  // Reads a map resource as a sequence of typed records.
  private static void parseMapData(int resId) {
    int recordIndex = 0;

    try {
      DataReader reader = new DataReader(resId);

      while (true) {
        if (reader.available() == 0) {
          reader.close();
          DataReader.releaseBuffers();
          return;
        }

        int type = reader.read() & 255;
        if (recordIndex++ % 400 == 0) {
          addLoadProgress(50000);
        }

        switch (type) {
          case 1:
          case 8:
            lookupTable[mapEntryCount] = reader.readShort();
            drawKeys[mapEntryCount] = reader.readShort();
            drawKeys[mapEntryCount] |= reader.readShort() << 16;
            drawFlags[mapEntryCount] = 0;
            drawFlags[mapEntryCount] |= reader.read() << 0;
            drawFlags[mapEntryCount] |= reader.read() << 8;
            if (type == 8) {
              drawFlags[mapEntryCount] |= 8388608;
              drawFlags[mapEntryCount] |= 16777216;
            } else {
              drawFlags[mapEntryCount] |= reader.read() << 16;
              drawFlags[mapEntryCount] |= reader.read() << 24;
            }

            ++mapEntryCount;
            break;
          case 2:
            player = new PlayerUnit();
            player.controller = new PursuitController(player);
            player.decode(reader);
            break;
          case 3:
            ObjectScript hazard;
            (hazard = new ObjectScript(3)).decode(reader);
            storeSprite(hazard);
            break;
          case 4:
            Tile tile;
            (tile = new Tile()).decode(reader);
            addTile(tile);
            break;
          case 5:
            reader.read();
            if (player != null) {
              player.posX = reader.readShort() << 8;
              player.posY = reader.readShort() << 8;
              Camera.setPosition(player.posX, player.posY);
            } else {
              Camera.setPosition(reader.readShort() << 8,
                                 reader.readShort() << 8);
            }

            levelType = reader.read();
            lastFrameTime = reader.readShort();
            lastInputTime = reader.readShort();
            alertTimer = reader.read();
            alertColors = new int[3 * alertTimer];
            byte facing = (byte)reader.read();
            if (player != null) {
              player.facing = facing;
            }

            focusTarget = -1;
            hasTarget = reader.read() == 1;
            elapsedTicks = reader.readShort();
            break;
          case 6:
            ObjectScript effect;
            (effect = new ObjectScript(6)).decode(reader);
            effectSprites[effectCount2++] = effect;
            break;
          case 9:
            ObjectScript barrier;
            (barrier = new ObjectScript(9)).decode(reader);
            storeEffectSprite(barrier);
            break;
          case 10:
            ObjectScript flag;
            (flag = new ObjectScript(10)).decode(reader);
            storeSprite3(flag);
            break;
          case 11:
          case 15:
            Actor item;
            (item = new Actor(type)).decode(reader);
            addItemSprite((ObjectScript)item);
            break;
          case 13:
            Actor generator;
            (generator = new Actor(13)).decode(reader);
            addItemObject(generator);
            break;
          case 14:
            Soldier soldier;
            (soldier = new Soldier(14)).decode(reader);
            addNpc(soldier);
            break;
          case 16:
            npcs[npcCount2] = new PathWalker();
            npcs[npcCount2].controller = new PursuitController(npcs[npcCount2]);
            npcs[npcCount2++].decode(reader);
            break;
          case 18:
            Trigger trigger;
            (trigger = new Trigger()).load(reader);
            addSpawn(trigger);
            break;
          case 20:
            int frameCount;
            animFrames = new int[(frameCount = reader.read() & 255) << 2];

            for (int i = 0; i < animFrames.length >> 2; ++i) {
              animFrames[i << 2] = reader.readShort() << 8 >> 1;
              animFrames[(i << 2) + 1] = reader.readShort() << 8 >> 1;
              animFrames[(i << 2) + 2] = reader.readShort();
              animFrames[(i << 2) + 3] = reader.readShort();
              if (i == 0) {
                hud.spawn(animFrames[3], -1);
              }
            }

            hasAnim = 1;
            break;
          case 22:
            int pointCount;
            if ((pointCount = reader.read() & 255) > 0) {
              pathX = new int[pointCount << 1];
              pathY = new int[pointCount << 1];
              fileData = new byte[pointCount];

              for (int i = 0; i < pathX.length >> 1; ++i) {
                pathX[2 * i] = reader.readShort() >> 1;
                pathX[2 * i + 1] = reader.readShort() >> 1;
                pathY[2 * i] = GameMath.nextRandomBelow(240) << 8;
                pathY[2 * i + 1] = 81920;
              }
            }
            break;
          case 24:
            ObjectScript extraEffect;
            (extraEffect = new ObjectScript(24)).decode(reader);
            effectSprites[effectCount2++] = extraEffect;
            break;
          case 26:
            Actor projectile;
            (projectile = new Actor(type)).decode(reader);
            storeObjectB(projectile);
            break;
          case 27:
            Actor particle;
            (particle = new Actor(type)).decode(reader);
            storeObjectC(particle);
            break;
          default:
            break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Picks the bank types for the sprite and loads its banks.
  public static final void loadBanks(Sprite sprite, int bankId,
                                     int fallbackType) throws IOException {
    int[] types;
    if (sprite.spriteId == 0) {
      types = modelTypes;
    } else if (sprite.spriteId == 1) {
      if (mapType == 3) {
        (types = new int[1])[0] = -1;
      } else {
        (types = new int[3])[0] = -1;
        types[1] = 22;
        types[2] = 23;
      }
    } else if (sprite.spriteId == 6) {
      if (mapType == 3) {
        (types = new int[1])[0] = -1;
      } else {
        (types = new int[3])[0] = -1;
        types[1] = 35;
        types[2] = 36;
      }
    } else if (sprite.spriteId == 16) {
      if (mapType == 3) {
        (types = new int[1])[0] = -1;
      } else {
        (types = new int[2])[0] = -1;
        types[1] = 26;
      }
    } else {
      if (fallbackType == 0) {
        (types = new int[1])[0] = -1;
      } else {
        (types = new int[2])[0] = -1;
        types[1] = fallbackType;
      }
    }

    sprite.banks =
        DataReader.readBanks(bankId, types);
  }

  public final byte[] readResource(int res) {
    return DataReader.readBlock(res);
  }

  public static final void loadModelData(int id) throws IOException {
    try {
      Sprite sprite = sprites[id];
      DataReader reader = new DataReader(modelData[id][0]);
      sprite.loadData(reader);
      reader.close();
      loadBanks(sprite, modelData[id][1], modelData[id][2]);
    } catch (Exception e) {
      return;
    }
  }

  public static final Sprite createModel(int id) throws IOException {
    sprites[id] = new Sprite(id);
    sprites[id].tintColor = modelData[id][3];
    loadModelData(id);
    if (mapType == 2) {
      if (id == 5) {
        sprites[id].convertBanks(true, true);
      } else {
        sprites[id].convertBanks(false, true);
      }
    } else if (mapType == 3 && id != 11) {
      sprites[id].copyBanks(false, false);
    }

    if (currentLevel == 11) {
      if (id == 6 || id == 1) {
        sprites[id].banks[0] = null;
        sprites[id].banks[2] = null;
      }

      if (id == 16) {
        sprites[id].banks[1] = null;
      }
    } else if (currentLevel != 7 && currentLevel != 8) {
      if ((id == 6 || id == 1) && mapType != 3 && mapType != 2) {
        sprites[id].banks[1] = null;
        sprites[id].banks[2] = null;
      }

      if (id == 16 && mapType != 3 && mapType != 2) {
        sprites[id].banks[1] = null;
      }
    } else {
      if (id == 6 || id == 1) {
        sprites[id].banks[0] = null;
        sprites[id].banks[1] = null;
      }

      if (id == 16) {
        sprites[id].banks[0] = null;
      }
    }

    return sprites[id];
  }

  public static final void addSpawn(Trigger trigger) {
    actors[bossCount++] = trigger;
  }

  public static final void addTile(Tile tile) {
    sprites2[spriteCount++] = tile;
  }

  private static void storeSprite(ObjectScript script) {
    hazards[script.mode] = script;
  }

  private static void storeEffectSprite(ObjectScript script) {
    barrierLines[entityCount++] = script;
  }

  private static void storeSprite3(ObjectScript script) {
    flagPoints[fontId++] = script;
  }

  public static final void addItemSprite(ObjectScript script) {
    buildings[itemCount2++] = script;
  }

  public static final void addItemObject(Actor actor) {
    generators[generatorCount++] = actor;
  }

  public static final void addNpc(Soldier soldier) {
    npcs2[npcCount++] = soldier;
  }

  public static final void storeObjectB(Actor actor) {
    projectiles[frameTick++] = actor;
  }

  public static final void storeObjectC(Actor actor) {
    particles[projectileCount++] = actor;
  }

  public final void renderOverlay(GfxCanvas graphics) {
    boolean scrolling =
        !advancing &&
        (scrollReverse && currentStage < scrollLevels.length ||
         !scrollReverse && currentStage >= 0);

    if (advancing && !scrolling) {
      cameraActive = true;
      Sprite.pushAltState(false);
      graphics.setClip(0, 0, 240, 320);
      sprites[11].drawFrame(0, 120, 160, 0);
      Sprite.popAltState();
      // Off-screen targets are marked by a dot at the frame's edge.
      if (activeEnemy != null) {
        int dx = activeEnemy.posX - Camera.getX();
        int dy = activeEnemy.posY - Camera.getY();
        if (dx > 70000) {
          dx = 70000;
        }

        if (dx < -70000) {
          dx = -70000;
        }

        if (dy > 70000) {
          dy = 70000;
        }

        if (dy < -70000) {
          dy = -70000;
        }

        int distance;
        if ((distance = GameMath.approxDistance(dx, dy)) > 8320) {
          Sprite.pushAltState(true);
          sprites[11].renderToBuffer(0, 0, 0, 0);
          Sprite.popAltState();
          int radius =
              (Sprite.scratchBuffer[2] - Sprite.scratchBuffer[0]) / 4 + 20 << 8;
          int markerX = Camera.getX() + dx * radius / distance >> 8;
          int markerY = Camera.getY() + dy * radius / distance >> 8;
          graphics.setColor(16711680);
          graphics.fillArc(markerX - Camera.offsetX - 4,
                           markerY - Camera.offsetY - 4, 8, 8, 0, 360);
        }
      }

      if (activeVehicle != null) {
        int dx = activeVehicle.posX - Camera.getX();
        int dy = activeVehicle.posY - Camera.getY();
        if (dx > 70000) {
          dx = 70000;
        }

        if (dx < -70000) {
          dx = -70000;
        }

        if (dy > 70000) {
          dy = 70000;
        }

        if (dy < -70000) {
          dy = -70000;
        }

        int distance;
        if ((distance = GameMath.approxDistance(dx, dy)) > 8320) {
          Sprite.pushAltState(true);
          sprites[11].renderToBuffer(0, 0, 0, 0);
          Sprite.popAltState();
          int radius =
              (Sprite.scratchBuffer[2] - Sprite.scratchBuffer[0]) / 4 + 20 << 8;
          int markerX = Camera.getX() + dx * radius / distance >> 8;
          int markerY = Camera.getY() + dy * radius / distance >> 8;
          graphics.setColor(65280);
          graphics.fillArc(markerX - Camera.offsetX - 4,
                           markerY - Camera.offsetY - 4, 8, 8, 0, 360);
        }
      }

      if (actionCooldown > 0) {
        int barHeight = 50 * (actionCooldown * 100 / 25) / 100;
        graphics.setColor(65280);
        graphics.drawLine(120, 240, 120, 240 - barHeight);
      }

      Sprite.popAltState();
    } else if (scrolling) {
      Sprite.pushAltState(false);
      sprites[11].drawFrame(0, scrollLevels[currentStage][0],
                            scrollLevels[currentStage][1], 0);
      Sprite.popAltState();
    }
  }

  public final void renderScene(GfxCanvas graphics) {
    if (gameStarted) {
      Sprite.pushAltState(false);
      if (hasTarget && focusTarget >= 0) {
        Object previousContext = Dispatcher.getContext();
        Dispatcher.setContext(cachedArgs[0]);
        appendTime(focusTarget, fontBuffer);
        Dispatcher.drawBuffer(fontBuffer, 120, 0, 1);
        Dispatcher.setContext(previousContext);
      }

      if (!GameMath.testBits(levelTable[currentLevel][6], 4)) {
        sprites[10].renderToBuffer(30, 0, 0, 0);
        sprites[10].drawFrame(30, 240 - Sprite.scratchBuffer[2],
                              -Sprite.scratchBuffer[1], 0);
        int barWidth = Sprite.scratchBuffer[2] - Sprite.scratchBuffer[0];
        int barY = Sprite.scratchBuffer[3] - Sprite.scratchBuffer[1];
        int healthWidth =
            barWidth * activeVehicle.health / activeVehicle.maxHealth;
        if (activeVehicle.state != 6) {
          graphics.setColor(1175057);
          graphics.fillRect(240 - barWidth, barY, healthWidth, 10);
        }
      }

      sprites[10].renderToBuffer(29, 0, 0, 0);
      sprites[10].drawFrame(29, 0 - Sprite.scratchBuffer[0], 251, 0);
      drawSidebar(graphics);
      Sprite.popAltState();
    }
  }
}

package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class GameCanvas2 {

	public static byte mode;
	public static byte lastKeyState;
	public static byte mapType;
	public static PlayerUnit player;
	public static Unit sprites2[];
	public static byte actorOrder[];
	public static int frameCounter;
	public static int cameraX;
	public static int cameraY;
	public static PathWalker npcs[];
	public static ObjectScript buildings[];
	public static ObjectScript effectSprites[];
	public static Soldier npcs2[];
	public static Actor generators[];
	public static Actor projectiles[];
	public static Actor particles[];
	public static ObjectScript hazards[];
	public static ObjectScript barrierLines[];
	public static ObjectScript flagPoints[];
	public static Vector entities;
	public static int spriteCount;
	public static int actorCount;
	public static int itemCount2;
	public static int npcCount2;
	public static int effectCount2;
	public static int generatorCount;
	public static int frameTick;
	public static int projectileCount;
	public static int npcCount;
	public static int entityCount;
	public static int fontId;
	public static int fadeStep;
	public static int lastStep;
	public static int hudState;
	public static int mapEntryCount;
	public static int mapLayout[];
	public static short itemTypes[];
	public static int tileCount;
	public static short tileMap[];
	public static int tileData[];
	public static int drawKeys[] = new int[1153];
	public static int drawFlags[] = new int[1153];
	public static AnimationPlayer cellSprites[] = new AnimationPlayer[12];
	public static int cellStates[] = new int[12];
	public static short lookupTable[] = new short[1153];
	public static int projectileX[] = new int[100];
	public static int positions[] = new int[100];
	public static int drawCount;
	public static int effectCount;
	public static int explosionX[] = new int[50];
	public static int explosionY[] = new int[50];
	public static int pathIndex[] = new int[4];
	public static int playerScore[] = new int[4];
	public static int playerLives[] = new int[4];
	public static boolean paused2;
	public static boolean levelComplete;
	public static boolean hasTarget;
	public static int elapsedTicks;
	public static int focusTarget = -1;
	public static long lastTickTime;
	public static boolean cameraActive;
	public static int lastSelectedUnit = -1;
	public static int upperOffset = 0;
	public static int lastTargetIndex = -1;
	public static int lastHitIndex = -1;
	public static int lowerOffset = 0;
	public static int activeUnitIndex = -1;
	public static PathWalker activeVehicle;
	public static Unit activeEnemy;
	public static int cameraPosition[] = new int[2];
	public static final int movementTable[];
	public static int movementStep;
	public static int idleTicks;
	public static boolean advancing;
	public static int currentStage;
	public static boolean scrollReverse;
	public static final int scrollLevels[][];
	public static int actionCooldown = 0;
	public static int dragSpeed = 0;
	public static int burstCount = 0;
	public static int savedLevel = 0;
	public static int cursorX;
	public static int levelType;
	public static boolean gameStarted;
	public static int levelIndex;
	public static boolean dirty = false;
	public static final int ammoCapacity[] = {6};
	public static Dialog audio;
	public static SoundPlayer2 displayHandler;
	public static ScriptVm hud;
	public static Object cachedArgs[];
	public static TextBuffer currentText;
	public static TextBuffer fontBuffer;
	public static short glyphBuffer[];
	public static ObjectScript currentUnit;
	public static int itemCount;
	public static int levelIndex2;
	public static int levelSpawns[][][];
	public static int levelTable[][];
	public static int currentLevel;
	public static long frameTicks;
	public static boolean scrollLocked = false;
	public static boolean paused = false;
	public static boolean leftSoftPressed = false;
	public static boolean rightSoftPressed = false;
	public static boolean autoAdvance;
	public static int checkpointX;
	public static int checkpointY;
	public static int curtainHeight;
	public static int alertTimer2;
	public static short counters[];
	public static boolean hasAlert;
	public static long lastSaveTime;
	public static AnimationPlayer board;
	public static AnimationPlayer preview;
	public static TextBuffer messageTexts[];
	public static MenuScreen boss;
	public static int loadPercent;
	public static int loadStep;
	public static int level;
	public static int bonus;
	public static boolean continueAvailable;
	public static int iconId2;
	public static int messageArg;
	public static short bannerX;
	public static short bannerY;
	public static short bannerWidth;
	public static byte stage;
	public static boolean bannerVisible;
	public static short dialogX;
	public static short dialogY;
	public static short dialogId;
	public static byte fireState;
	public static int dialogPixelX;
	public static int dialogPixelY;
	public static short iconX;
	public static short iconY;
	public static short iconId;
	public static boolean autoSave;
	public static Sprite sprites[];
	public static int modelData[][];
	public static int modelIndex[][];
	public static int modelTypes[];
	public static boolean bridgeBuilt;
	public static int animFrames[];
	public static int pathX[];
	public static int focusX;
	public static int focusY;
	public static int pathY[];
	public static byte fileData[];
	public static int hasAnim;
	public static int focus;
	public static int alertTimer;
	public static int alertColors[];
	public static int firstItem;
	public static int alertCount;
	public static int lastFrameTime;
	public static int lastInputTime;
	public static long totalPlaytime;
	public static boolean ammoRefillEnabled;
	public static boolean finalSceneDone;
	public static Trigger actors[];
	public static int bossCount;
	public static int activeTrigger;
	public static int rallyPoint;
	public static boolean autoScroll;
	public static int kills;
	public static int captures;
	public static int killCountA;
	public static int killCountB;
	public static int captures2;
	public static int retreats;
	public static int score;
	public static boolean achievementPending;
	public static boolean achievementUnlocked[] = null;
	public static boolean currentFlags[] = null;
	public static boolean achievementShown[] = null;
	public static int achievementText[] = null;
	public static int achievementIndex;
	public static long messageStart;
	public static int achievementCount;
	public static int comboCount;
	public static int comboLimit;
	public static byte inputBuffer[];
	public static byte saveBuffer[];
	public static int saveOffset;
	public static int mirrorOffset;
	public static int saveChecksum;
	public static int blockCount;
	public static int lastKey;
	public static int enemiesAtSave;
	public static short pairKeysA[];
	public static short pairKeysB[];
	public static int checksumA;
	public static int checksumB;
	public static int checksumC;
	public static int checksumD;
	public static final int bonusTable[][];
	public static final int mapOffsetX[];
	public static final int cosTable[];
	public static final int rotationTable[][];
    private static int[] mapIndexA;
    private static int[] bounceTable;
    public static int[] soundIds;
    public static int[] dirDX;
    public static int[] dirDY;
    private static Bitmap[] loadedData;
    private static Bitmap[] musicSlots;
    private static long lastSpawnTime;
    private static long lastTriggerTime;
    public static int cursorX2;
    public static int cursorY;
    private static BitmapFont fontRenderer;
    public static ResourceLoader loader;
    private static int alignmentX;
    private static int alignmentY;
    public static boolean gridVisible;
    public static int retryCount;
    public static final int aimOffsetX1[];
    public static final int aimOffsetX2[];
    public static final int aimOffsetY1[];
    public static final int aimOffsetY2[];
    public static boolean debugOverlay;
    private static final int shakeIntensities[];
    private static int shakeIndex;
    public static boolean alertFlags[];
    public static boolean hasPendingMenu;
    private static Bitmap logoImage;

	static {
		movementTable = (new int[] {
			-2560, -2560, 2304, 2304, 2304, -2048, -2048, 1280, 1024
		});
		scrollLevels = (new int[][] {
			{
				150, 160
			}, {
				180, 200
			}, {
				210, 240
			}, {
				240, 280
			}
		});
		currentText = new TextBuffer("");
		fontBuffer = new TextBuffer(64, 0);
		glyphBuffer = new short[128];
		autoAdvance = false;
		checkpointX = -1;
		checkpointY = -1;
		curtainHeight = 0;
		alertTimer2 = 0;
		counters = new short[6];
		messageTexts = new TextBuffer[2];
		autoSave = true;
		autoScroll = true;
		kills = 0;
		captures = 0;
		score = 0;
		comboCount = 0;
		comboLimit = 0;
		inputBuffer = new byte[1024];
		saveBuffer = null;
		pairKeysA = new short[64];
		pairKeysB = new short[64];
		checksumA = -1;
		checksumB = -1;
		checksumC = -1;
		checksumD = -1;
		bonusTable = (new int[][] {
			new int[] {
				513, 8, 0
			}, new int[] {
				513, 2, 1
			}, new int[] {
				513, 6, 7
			}, new int[] {
				513, 4, 8
			}, new int[] {
				32770, 8, 4
			}, new int[] {
				32770, 2, 3
			}, new int[] {
				32770, 6, 5
			}, new int[] {
				32770, 0, 8
			}, new int[] {
				2052, 8, 6
			}, new int[] {
				2052, 0, 7
			}, new int[] {
				2052, 4, 5
			}, new int[] {
				2052, 2, 8
			}, new int[] {
				8200, 8, 2
			}, new int[] {
				8200, 7, 0
			}, new int[] {
				8200, 5, 4
			}, new int[] {
				8200, 0, 1
			}, new int[] {
				8200, 4, 3
			}, new int[] {
				8200, 6, 8
			}, new int[] {
				0x10000, 8, 3
			}, new int[] {
				16384, 8, 5
			}, new int[] {
				256, 8, 7
			}, new int[] {
				1024, 8, 1
			}
		});
		mapOffsetX = (new int[] {
			0, 0xb3, 256, 0xb3, 0, -179, -256, -179, 0
		});
		cosTable = (new int[] {
			-256, -179, 0, 0xb3, 256, 0xb3, 0, -179, 0
		});
		rotationTable = (new int[][] {
			new int[] {
				0, -32000
			}, new int[] {
				14320, -27029
			}, new int[] {
				0x5000, 0
			}, new int[] {
				14320, 18974
			}, new int[] {
				0, 0x5000
			}, new int[] {
				-14320, 18974
			}, new int[] {
				-20480, 0
			}, new int[] {
				-14320, -27029
			}
		});
		lastSpawnTime = 0L;
		lastTriggerTime = 0L;
		cursorX2 = -1;
		cursorY = -1;
		alignmentX = 0;
		alignmentY = 0;
		gridVisible = true;
		retryCount = 0;
		aimOffsetX1 = (new int[] {
			-53, 16, 78, 90, 53, -15, -78, -90
		});
		aimOffsetX2 = (new int[] {
			54, 90, 78, 16, -54, -90, -79, -16
		});
		aimOffsetY1 = (new int[] {
			-77, -91, -55, 15, 78, 90, 53, -16
		});
		aimOffsetY2 = (new int[] {
			-77, -16, 52, 90, 78, 16, -54, -90
		});
		debugOverlay = false;
		shakeIntensities = (new int[] {
			5, 25, 50, 70, 90
		});
		shakeIndex = 0;
		alertFlags = new boolean[6];
		hasPendingMenu = false;
	}
	public GameCanvas2(GameCanvas canvas) {
		loader = new ResourceLoader(SDKMIDlet.b);
	}
	public final boolean waitUntilReady() {
        loader.request(1);
        do {
            if(ResourceLoader.succeeded) {
                return ResourceLoader.succeeded;
            }
            try {
                Thread.sleep(100L);
            } catch(InterruptedException interruptedexception) {
                interruptedexception.printStackTrace();
            }
        } while(!ResourceLoader.finished);
        return ResourceLoader.succeeded;
	}

    public final void initialize() {
		focusX = 0x7800;
		focusY = 0xa000;
		iconId = -1;
		cachedArgs = new Object[4];
		for (int j = 0; j < 4; j++) {
			cachedArgs[j] = null;
		}

		audio = new Dialog(240, 320);
		displayHandler = SoundPlayer2.getInstance();
		displayHandler.loader = this;
		displayHandler.configMode = 1;
		boss = new MenuScreen(1);
		sprites = new Sprite[20];
		board = new AnimationPlayer();
		byte temp[] = new byte['\u0400'];
		try {
			InputStream is = getClass().getResourceAsStream("/hdr");
			is.read(temp);
			is.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		itemCount = Dispatcher.parseHeader(temp);
		Dispatcher.setMode(1);
		byte fontImage[] = DataReader.readBytes(280);
		loadedData = DataReader.readImages(281, new int[] {
			-1, 282
		});
		cachedArgs[0] = Dispatcher.createFont(loadedData[0], fontImage);
		cachedArgs[1] = Dispatcher.createFont(loadedData[1], fontImage);
		DataReader.closeFile();
		MenuScreen.hideLocked = !Dispatcher.hasRecord(1) || checkpointX != -1;
		saveBuffer = null;
		loadOptions();
		loadFlags();
		if (savedLevel < 0) {
			changeState(9);
		} else {
			Dispatcher.loadSetting(savedLevel);
			changeState(5);
		}
		System.out.println("------------s_cfont:");
		if (fontRenderer == null) {
			fontRenderer = new BitmapFont();
			try {
				InputStream is2 = ( "." ).getClass().getResourceAsStream("/font.dat");
				fontRenderer.load(is2);
				is2.close();
				fontRenderer.newlineChar = '|';
				fontRenderer.glyphColor = 0xffffff;
				Dispatcher.registerFont(fontRenderer);
				fontRenderer.shadowColor = 0x000000;
			} catch (Exception f) {
				f.printStackTrace();
			}
		}
		Dispatcher.setCurrentFont(cachedArgs[0]);
		lastKeyState = 0;
		autoAdvance = false;
	}

    public static final void clearTileData() {
        tileMap = null;
        tileData = null;
    }
    public static final void releaseLevelData() {
        if(player != null) {
            player = null;
        }
        if(sprites2 != null) {
            for(int j = 0; j < 89; j++) {
                if(sprites2[j] != null) {
                    sprites2[j] = null;
                }
            }
            sprites2 = null;
        }
        if(hazards != null) {
            for(int k = 0; k < 14; k++)
                if(hazards[k] != null) {
                    hazards[k] = null;
                }
            hazards = null;
        }
        if(barrierLines != null) {
            for(int l = 0; l < 5; l++)
                if(barrierLines[l] != null) {
                    barrierLines[l] = null;
                }
            barrierLines = null;
        }
        if(flagPoints != null) {
            for(int i1 = 0; i1 < 5; i1++)
                if(flagPoints[i1] != null) {
                    flagPoints[i1] = null;
                }
            flagPoints = null;
        }
        if(effectSprites != null) {
            for(int j1 = 0; j1 < 24; j1++)
                if(effectSprites[j1] != null) {
                    effectSprites[j1] = null;
                }
            effectSprites = null;
        }
        if(generators != null) {
            for(int k1 = 0; k1 < 5; k1++)
                if(generators[k1] != null) {
                    generators[k1] = null;
                }
            generators = null;
        }
        if(npcs2 != null) {
            for(int l1 = 0; l1 < 16; l1++)
                if(npcs2[l1] != null) {
                    npcs2[l1] = null;
                }
            npcs2 = null;
        }
        if(buildings != null) {
            for(int i2 = 0; i2 < 16; i2++)
                if(buildings[i2] != null) {
                    buildings[i2] = null;
                }
            buildings = null;
        }
        if(entities != null) {
            for(int j2 = -1; ++j2 < entities.size();)
                entities.removeElementAt(j2);
            entities = null;
        }
        if(npcs != null) {
            for(int k2 = 0; k2 < 23; k2++)
                if(npcs[k2] != null) {
                    npcs[k2] = null;
                }
            npcs = null;
        }
        if(projectiles != null) {
            for(int l2 = 0; l2 < 8; l2++)
                if(projectiles[l2] != null) {
                    projectiles[l2] = null;
                }
            projectiles = null;
        }
        if(particles != null) {
            for(int i3 = 0; i3 < 8; i3++)
                if(particles[i3] != null) {
                    particles[i3] = null;
                }
            particles = null;
        }
        if(actorOrder != null) {
            actorOrder = null;
        }
        if(actors != null) {
            for(int j3 = 0; j3 < 8; j3++)
                if(actors[j3] != null) {
                    actors[j3] = null;
                }
            actors = null;
        }
        TileMap.releaseBuffers();
        TileMap.dirtyRects = null;
        TileMap.tileLayers = null;
        TileMap.tileMapData = null;
        TileMap.collisionData = null;
        TileMap.mapImage = null;
        TileMap.dirtyRects = null;
        TileMap.mapGraphics = null;
        System.gc();
    }

	// Runs the loading step selected by level, then advances to the next one.
	private void runLoadStep() {
		try {
			switch (level) {
				case 0: // '\0'
					sprites[13] = null;
					cachedArgs[3] = null;
					cachedArgs[2] = null;
					clearPressedKeys();
					System.gc();
					addLoadProgress(50000);
					hud.clearScripts();
					hud.resetGlobals();
					resetState();
					for (int i = 0; i < ( levelSpawns[0] ).length; i++) {
						hud.addScript(levelSpawns[0][i][0]);
					}

					int j = currentLevel + 1;
					if (levelSpawns[j] != null) {
						for (int k = 0; k < ( levelSpawns[j] ).length; k++) {
							hud.addScript(levelSpawns[j][k][0]);
						}

					}
					DataReader.closeFile();
					addLoadProgress(150000);
					break;

				case 1: // '\001'
					drawFlags = new int[1153];
					for (int k1 = 0; k1 < drawFlags.length; k1++) {
						drawFlags[k1] = 0;
					}

					drawKeys = new int[1153];
					for (int i2 = 0; i2 < drawFlags.length; i2++) {
						drawKeys[i2] = 0;
					}

					for (int j2 = 0; j2 < cellSprites.length; j2++) {
						cellSprites[j2] = null;
					}

					releaseLevelData();
					mapEntryCount = 0;
					sprites2 = new Unit[89];
					actorOrder = new byte[25];
					spriteCount = 0;
					lastKey = 0;
					hazards = new ObjectScript[14];
					barrierLines = new ObjectScript[5];
					flagPoints = new ObjectScript[5];
					entityCount = 0;
					fontId = 0;
					effectSprites = new ObjectScript[24];
					effectCount2 = 0;
					generators = new Actor[5];
					generatorCount = 0;
					projectiles = new Actor[8];
					for (int k2 = 0; k2 < 8; k2++) {
						projectiles[k2] = null;
					}

					frameTick = 0;
					particles = new Actor[8];
					for (int l2 = 0; l2 < 8; l2++) {
						particles[l2] = null;
					}

					projectileCount = 0;
					npcs2 = new Soldier[16];
					npcCount = 0;
					buildings = new ObjectScript[16];
					npcs = new PathWalker[23];
					npcCount2 = 0;
					itemCount2 = 0;
					actors = new Trigger[8];
					bossCount = 0;
					activeTrigger = -1;
					autoAdvance = false;
					entities = new Vector();
					addLoadProgress(50000);
					break;

				case 2: // '\002'
					releaseSprites();
					addLoadProgress(50000);
					break;

				case 3: // '\003'
				case 4: // '\004'
				case 5: // '\005'
				case 6: // '\006'
				case 7: // '\007'
					int k3 = modelIndex[mapType].length / 5;
					for (int l3 = retryCount; l3 < modelIndex[mapType].length; l3++) {
						if (k3 >= 0) {
							retryCount++;
							createModel(modelIndex[mapType][l3]);
							addLoadProgress(50000);
							DataReader.closeFile();
							k3--;
						}
					}

					break;

				case 8: // '\b'
					TileMap.initTileSize();
					parseMapData(239);
					DataReader.closeFile();
					addLoadProgress(50000);
					parseMapData(levelTable[currentLevel][2]);
					DataReader.closeFile();
					addLoadProgress(50000);
					TileMap.loadCollisionMap(levelTable[currentLevel][0]);
					DataReader.closeFile();
					addLoadProgress(50000);
					TileMap.loadTileMap(levelTable[currentLevel][1]);
					DataReader.closeFile();
					addLoadProgress(50000);
					for (int l1 = 0; l1 < spriteCount; l1++) {
						sprites2[l1].setVariant(centerCameraOn(sprites2[l1].posX >> 8, sprites2[l1].posY >> 8, sprites2[l1].facing, sprites2[l1].engaged));
					}

					System.out.println((new StringBuffer()).append("currentLevel : ").append(currentLevel).toString());
					System.out.println((new StringBuffer()).append("numStaticDecorators : ").append(mapEntryCount).toString());
					System.out.println((new StringBuffer()).append("numEnemies : ").append(spriteCount).toString());
					System.out.println((new StringBuffer()).append("numBarracks : ").append(generatorCount).toString());
					System.out.println((new StringBuffer()).append("numMachineguns : ").append(npcCount).toString());
					System.out.println((new StringBuffer()).append("numHidingPlaces : ").append(frameTick).toString());
					System.out.println((new StringBuffer()).append("numTriggers : ").append(effectCount2).toString());
					System.out.println((new StringBuffer()).append("numEntities : ").append(itemCount2).toString());
					System.out.println((new StringBuffer()).append("numObjectives : ").append(bossCount).toString());
					System.out.println((new StringBuffer()).append("numAllies : ").append(npcCount2).toString());
					System.out.println((new StringBuffer()).append("numCrateClasses : ").append(fontId).toString());
					System.out.println((new StringBuffer()).append("levelType : ").append(levelType).toString());
					if (levelType == 1) {
						TileMap.alternateTiles = true;
						sprites[6].bankIndex = 1;
						sprites[1].bankIndex = 1;
						sprites[16].bankIndex = 0;
					} else if (levelType == 2) {
						sprites[6].bankIndex = 2;
						sprites[1].bankIndex = 2;
						sprites[16].bankIndex = 1;
					} else {
						sprites[6].bankIndex = 0;
						sprites[1].bankIndex = 0;
						sprites[16].bankIndex = 0;
					}
					break;

				case 9: // '\t'
					PathFinder.setup(TileMap.collisionColumns, TileMap.collisionRows, TileMap.collisionData);
					TileMap.initBuffer();
					break;

				case 10: // '\n'
					enemiesAtSave = spriteCount;
					restoreSession();
					if (mapType == 2) {
						checksumD = -1;
						checksumA = -1;
						checksumB = -1;
						checksumC = -1;
					}
					break;
			}
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		level++;
		System.gc();
	}

    public static final void startLevel() {
        gameStarted = true;
        currentUnit = null;
        achievementPending = false;
        achievementIndex = -1;
        messageStart = -1L;
        lastTriggerTime = 0L;
        paused = false;
        alertTimer2 = 0;
        for(int i = 0; i < spriteCount; i++) {
            sprites2[i].returnToIdle();
        }

        preview = new AnimationPlayer();
        preview.animId = 15;
        preview.setFrame(3);
        switch(mapType) {
            case 2: // '\002'
                for(int j = 0; j < cameraPosition.length; j++) {
                    cameraPosition[j] = -1;
                }

                scaleDown();
                initLabels();
                Camera.centerOn(animFrames[0], animFrames[1]);
                break;

            case 3: // '\003'
                for(int k = 0; k < cameraPosition.length; k++) {
                    cameraPosition[k] = -1;
                }

                advancing = false;
                scrollReverse = false;
                currentStage = -1;
                activeEnemy = null;
                if(GameMath.testBits(levelTable[currentLevel][6], 4)) {
                    activeVehicle = null;
                    for(int l = 0; l < npcCount2; l++) {
                        npcs[l].updateAnimation();
                    }

                    Camera.centerOn(56960, 380032);
                } else {
                    activeVehicle = npcs[0];
                    activeVehicle.updateAnimation();
                    Camera.centerOn(activeVehicle.posX, activeVehicle.posY);
                }
                idleTicks = 0;
                movementStep = movementTable.length;
                break;

            default:
                player.updateAnimation();
                for(int i1 = 0; i1 < npcCount2; i1++) {
                    npcs[i1].updateAnimation();
                }

                Camera.centerOn(player.posX, player.posY);
                break;
        }

        frameTicks = 0L;
        hasAlert = false;
        firstItem = 0;
        alertCount = 0;
        rallyPoint = 16;
        initSortIndex();
        changeState(1);
        switch(mapType) {
            case 1: // '\001'
                Sprite.pushAltState(false);
                break;

            case 2: // '\002'
            case 3: // '\003'
                Sprite.pushAltState(true);
                break;
        }
        TileMap.scrolledFar = true;
        TileMap.updateView();
        Sprite.popAltState();
        updateVisibleSprites();
        focus = -1;
        cursorX2 = -1;
        cursorY = -1;
        GameCanvas.resetKeys(0);
        setLevelIndex(0);
        if(currentLevel == 2 && mapType == 1) {
            setLevelIndex(1);
            return;
        } else {
            setLevelIndex(0);
            return;
        }
    }

}

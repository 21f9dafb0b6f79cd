package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 {

	public static byte mode;
	public static byte lastKeyState;
	public static byte mapType;
	public static PlayerUnit player;
	public static Tile[] sprites2;
	public static byte[] actorOrder;
	public static int frameCounter;
	public static int cameraX;
	public static int cameraY;
	public static PathWalker[] npcs;
	public static ObjectScript[] buildings;
	public static ObjectScript[] effectSprites;
	public static Soldier[] npcs2;
	public static Actor[] generators;
	public static Actor[] projectiles;
	public static Actor[] particles;
	public static ObjectScript[] hazards;
	public static ObjectScript[] barrierLines;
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
	public static int[] mapLayout;
	public static short itemTypes[];
	public static int tileCount;
	public static short[] tileMap;
	public static int[] tileData;
	public static int[] drawKeys = new int[1153];
	public static int[] drawFlags = new int[1153];
	public static AnimationPlayer[] cellSprites = new AnimationPlayer[12];
	public static int[] cellIndices = new int[12];
	public static short[] lookupTable = new short[1153];
	public static int[] projectileX = new int[100];
	public static int positions[] = new int[100];
	public static int drawCount;
	public static int effectCount;
	public static int[] explosionX = new int[50];
	public static int[] explosionY = new int[50];
	public static int[] pathIndex = new int[4];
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
	public static Tile activeEnemy;
	public static int[] cameraPosition = new int[2];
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
	public static int savedLevel = -1;
	public static int cursorX;
	public static int levelType;
	public static boolean gameStarted;
	public static int levelIndex;
	public static boolean dirty = false;
	public static final int ammoCapacity[] = {6};
	public static Dialog audio;
	public static SoundPlayer2 displayHandler;
	public static ScriptVm hud;
	public static Object[] cachedArgs;
	public static TextBuffer currentText = new TextBuffer("");
	public static TextBuffer fontBuffer = new TextBuffer(64, 0);
	public static short[] glyphBuffer = new short[128];
	public static ObjectScript currentUnit;
	public static int itemCount;
	public static int levelIndex2;
	public static int levelSpawns[][][];
	public static int[][] levelTable;
	public static int currentLevel;
	public static long frameTicks;
	public static boolean scrollLocked = false;
	public static boolean paused = false;
	public static boolean leftSoftPressed = false;
	public static boolean rightSoftPressed = false;
	public static boolean autoAdvance;
	public static int checkpointX = -1;
	public static int checkpointY = -1;
	public static int curtainHeight;
	public static int alertTimer2 = 0;
	public static short[] counters = new short[6];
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
	public static Sprite[] sprites;
	public static int modelData[][];
	public static int modelIndex[][];
	public static int modelTypes[];
	public static boolean bridgeBuilt;
	public static int[] animFrames;
	public static int[] pathX;
	public static int focusX;
	public static int focusY;
	public static int[] pathY;
	public static byte[] fileData;
	public static int hasAnim;
	public static int focus;
	public static int alertTimer;
	public static int[] alertColors;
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
	public static boolean[] achievementUnlocked = null;
	public static boolean[] currentFlags = null;
	public static boolean[] achievementShown = null;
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
	public static int   blockStart;
	public static int blockCount;
	public static int lastKey;
	public static int enemiesAtSave;
	public static short pairKeysA[];
	public static short pairKeysB[];
	public static int checksumA = -1;
	public static int checksumB = -1;
	public static int checksumC = -1;
	public static int checksumD = -1;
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
    private static int sendPhase;
    private static int sendRetries;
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
		sendPhase = 0;
		sendRetries = 0;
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
	public final boolean sendAndWait() {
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
		board.animId = 15;
		byte headerData[] = new byte['\u0400'];
		try {
			InputStream is = getClass().getResourceAsStream("/hdr");
			is.read(headerData);
			is.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		itemCount = Dispatcher.parseHeader(headerData);
		Dispatcher.setMode(1);
		byte fontImage[] = DataReader.readBytes(280);
		loadedData = DataReader.readImages(281, new int[] {
			-1, 282
		});
		cachedArgs[0] = Dispatcher.createFont(loadedData[0], fontImage);
		cachedArgs[1] = Dispatcher.createFont(loadedData[1], fontImage);
		DataReader.releaseBuffers();
		saveBuffer = null;
		loadOptions();
		MenuScreen.hasProgress = !Dispatcher.isEmpty(1) || checkpointX != -1;
		loadSendState();
		if (savedLevel < 0) {
			changeState(9);
		} else {
			Dispatcher.setLanguage(savedLevel);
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
				Dispatcher.setFont(fontRenderer);
				fontRenderer.shadowColor = 0x000000;
			} catch (Exception f) {
				f.printStackTrace();
			}
		}
		Dispatcher.setFont(cachedArgs[0]);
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
					clearSoundFlags();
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
					DataReader.releaseBuffers();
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
					sprites2 = new Tile[89];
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
					int modelsLeft = modelIndex[mapType].length / 5;
					for (int l3 = retryCount; l3 < modelIndex[mapType].length; l3++) {
						if (modelsLeft >= 0) {
							retryCount++;
							createModel(modelIndex[mapType][l3]);
							addLoadProgress(50000);
							DataReader.releaseBuffers();
							modelsLeft--;
						}
					}

					break;

				case 8: // '\b'
					TileMap.initTileSize();
					parseMapData(239);
					DataReader.releaseBuffers();
					addLoadProgress(50000);
					parseMapData(levelTable[currentLevel][2]);
					DataReader.releaseBuffers();
					addLoadProgress(50000);
					TileMap.loadCollisionMap(levelTable[currentLevel][0]);
					DataReader.releaseBuffers();
					addLoadProgress(50000);
					TileMap.loadTileMap(levelTable[currentLevel][1]);
					DataReader.releaseBuffers();
					addLoadProgress(50000);
					for (int l1 = 0; l1 < spriteCount; l1++) {
						sprites2[l1].setEngaged(isNearCover(sprites2[l1].posX >> 8, sprites2[l1].posY >> 8, sprites2[l1].facing, sprites2[l1].engaged));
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
					PathFinder.setMapSize(TileMap.mapWidth, TileMap.collisionRows, TileMap.collisionData);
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
        setState(0);
        if(currentLevel == 2 && mapType == 1) {
            setState(1);
            return;
        } else {
            setState(0);
            return;
        }
    }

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
          MenuScreen.mainMenuItems =
              ArrayReader.readIntArray((dr = new DataReader(12)),
                                       dr.readShort(),
                                       (int[]) null,
                                       0);
          MenuScreen.pauseMenuItems =
              ArrayReader.readIntArray(dr, dr.readShort(), (int[]) null, 0);
          MenuScreen.optionItems =
              ArrayReader.readIntArray(dr, dr.readShort(), (int[]) null, 0);
          dr.close();
          DataReader.releaseBuffers();
          addLoadProgress(50000);
          DataReader dr0;
          PlayerUnit.dashFrames =
              ArrayReader.readIntArray((dr0 = new DataReader(13)),
                                       dr0.readShort(),
                                       (int[]) null,
                                       0);
          PlayerUnit.attackFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.hitFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.idleFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.walkFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.runFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.crouchRunFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.crouchIdleFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.crouchWalkFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.defaultFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.standFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.reloadFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.crouchReloadFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.shootFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.guardFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.slotFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.crouchSlotFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.slotRunFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.crouchSlotRunFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.crouchSlotAltFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.reloadSlotFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.crouchReloadSlotFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          addLoadProgress(50000);
          PlayerUnit.slotWalkFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.slotAimFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.slotAimAltFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.aimReloadFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.crouchAimReloadFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.slotAltWalkFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.slotAimWalkFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.crouchAimWalkFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.lootFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.lootCrouchFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.deathFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.effectFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.gatherFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.hurtFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.stunFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.throwFrames =
              ArrayReader.readIntArray(dr0, dr0.readShort(), (int[]) null, 0);
          PlayerUnit.rallyFrames =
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
          Soldier.muzzleDx =
              ArrayReader.readIntArray(dr, dr.readShort(), (int[]) null, 0);
          Soldier.muzzleDy =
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

          loadAchievements();
        } catch (Exception e) {
          e.printStackTrace();
        }

        ++loadStep;
        addLoadProgress(50000);
        break;
      case 5:
        hud = new ScriptVm();
        hud.setClient(this);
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
            addEnemyTemplate(hazard);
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
            addWeaponType(barrier);
            break;
          case 10:
            ObjectScript flag;
            (flag = new ObjectScript(10)).decode(reader);
            addCrateClass(flag);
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
            addBarracks(generator);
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
            addTrigger(trigger);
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
            addHidingPlace(projectile);
            break;
          case 27:
            Actor particle;
            (particle = new Actor(type)).decode(reader);
            addChargeSpot(particle);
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
        DataReader.readImages(bankId, types);
  }

  public final byte[] readResource(int res) {
    return DataReader.readBytes(res);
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

  public static final void addTrigger(Trigger trigger) {
    actors[bossCount++] = trigger;
  }

  public static final void addTile(Tile tile) {
    sprites2[spriteCount++] = tile;
  }

  private static void addEnemyTemplate(ObjectScript script) {
    hazards[script.mode] = script;
  }

  private static void addWeaponType(ObjectScript script) {
    barrierLines[entityCount++] = script;
  }

  private static void addCrateClass(ObjectScript script) {
    flagPoints[fontId++] = script;
  }

  public static final void addItemSprite(ObjectScript script) {
    buildings[itemCount2++] = script;
  }

  public static final void addBarracks(Actor actor) {
    generators[generatorCount++] = actor;
  }

  public static final void addNpc(Soldier soldier) {
    npcs2[npcCount++] = soldier;
  }

  public static final void addHidingPlace(Actor actor) {
    projectiles[frameTick++] = actor;
  }

  public static final void addChargeSpot(Actor actor) {
    particles[projectileCount++] = actor;
  }

  public final void drawScopeOverlay(GfxCanvas graphics) {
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
              (Sprite.frameSize[2] - Sprite.frameSize[0]) / 4 + 20 << 8;
          int markerX = Camera.getX() + dx * radius / distance >> 8;
          int markerY = Camera.getY() + dy * radius / distance >> 8;
          graphics.setColor(16711680);
          graphics.fillArc(markerX - Camera.cameraX - 4,
                           markerY - Camera.cameraY - 4, 8, 8, 0, 360);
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
              (Sprite.frameSize[2] - Sprite.frameSize[0]) / 4 + 20 << 8;
          int markerX = Camera.getX() + dx * radius / distance >> 8;
          int markerY = Camera.getY() + dy * radius / distance >> 8;
          graphics.setColor(65280);
          graphics.fillArc(markerX - Camera.cameraX - 4,
                           markerY - Camera.cameraY - 4, 8, 8, 0, 360);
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

  public final void drawScopeHud(GfxCanvas graphics) {
    if (gameStarted) {
      Sprite.pushAltState(false);
      if (hasTarget && focusTarget >= 0) {
        Object previousContext = Dispatcher.getRemote();
        Dispatcher.setFont(cachedArgs[0]);
        appendTime(focusTarget, fontBuffer);
        Dispatcher.drawText(fontBuffer, 120, 0, 1);
        Dispatcher.setFont(previousContext);
      }

      if (!GameMath.testBits(levelTable[currentLevel][6], 4)) {
        sprites[10].renderToBuffer(30, 0, 0, 0);
        sprites[10].drawFrame(30, 240 - Sprite.frameSize[2],
                              -Sprite.frameSize[1], 0);
        int barWidth = Sprite.frameSize[2] - Sprite.frameSize[0];
        int barY = Sprite.frameSize[3] - Sprite.frameSize[1];
        int healthWidth =
            barWidth * activeVehicle.health / activeVehicle.maxHealth;
        if (activeVehicle.state != 6) {
          graphics.setColor(1175057);
          graphics.fillRect(240 - barWidth, barY, healthWidth, 10);
        }
      }

      sprites[10].renderToBuffer(29, 0, 0, 0);
      sprites[10].drawFrame(29, 0 - Sprite.frameSize[0], 251, 0);
      drawMessagePanel(graphics);
      Sprite.popAltState();
    }
  }

    public static final void drawMessagePanel(GfxCanvas g)
    {
        Dispatcher.setFont(cachedArgs[0]);
        int panelHeight = 2 * Dispatcher.lineHeight() + 6;
        int lineY = 302 - panelHeight;

        if(mapType == 3)
        {
            g.setColor(0);

            drawHatch(g, 0, lineY, 240, panelHeight);

            currentText = Dispatcher.getString(183, currentText);
            Dispatcher.drawText(currentText, 0, lineY + 2, 0x24);

            if(cameraPosition[cameraPosition.length - 1] != -1)
            {
                currentText = Dispatcher.getString(cameraPosition[cameraPosition.length - 1], currentText);

                lastSelectedUnit = Dispatcher.measureText(currentText) - 245;

                /* text wider than the panel scrolls back and forth */
                if(lastSelectedUnit > 0)
                {
                    Dispatcher.drawText(currentText, 120 + upperOffset, lineY, 1);

                    if(upperOffset < -lastSelectedUnit)
                    {
                        lastTargetIndex = 1;
                    }

                    if(upperOffset > lastSelectedUnit)
                    {
                        lastTargetIndex = -1;
                    }

                    upperOffset += lastTargetIndex;
                    lineY += Dispatcher.lineHeight();
                }
                else
                {
                    Dispatcher.drawText(currentText, 120, lineY, 1);
                    lineY += Dispatcher.lineHeight();
                }
            }

            int idx = cameraPosition.length - 2;

            for(int i = idx; i >= 0;
                    i--)
            {
                if(cameraPosition[i] != -1)
                {
                    currentText = Dispatcher.getString(cameraPosition[i], currentText);
                    lastHitIndex = Dispatcher.measureText(currentText) - 240;

                    if(lastHitIndex > 0)
                    {
                        Dispatcher.drawText(currentText, 120 + lowerOffset, lineY, 1);

                        if(lowerOffset < -lastHitIndex)
                        {
                            activeUnitIndex = 1;
                        }

                        if(lowerOffset > lastHitIndex)
                        {
                            activeUnitIndex = -1;
                        }

                        lowerOffset += activeUnitIndex;
                        lineY += Dispatcher.lineHeight();
                    }
                    else
                    {
                        Dispatcher.drawText(currentText, 120, lineY, 1);
                        lineY += Dispatcher.lineHeight();
                    }
                }
            }
        }
        else if(cameraPosition[cameraPosition.length - 1] != -1)
        {
            currentText = Dispatcher.getString(cameraPosition[cameraPosition.length - 1], currentText);
            glyphBuffer =
                    Dispatcher.wrapText(currentText, glyphBuffer, 240, (short)124);
            int textY = 302 - glyphBuffer[0] * Dispatcher.lineHeight();
            g.setColor(0);
            drawHatch(g, 0, textY, 240, glyphBuffer[0] * Dispatcher.lineHeight());
            Dispatcher.drawGlyphs(currentText, glyphBuffer, 1, glyphBuffer[0], 120, textY, 17);
        }
    }

    public final void pushMessage(int textId)
    {
        if(textId == -1)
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

        cameraPosition[cameraPosition.length - 1] = textId;
        upperOffset = 0;
        lastTargetIndex = -1;
        lowerOffset = 0;
        activeUnitIndex = -1;
    }

    private void updateScope()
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
                if(currentStage < scrollLevels.length)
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
                Camera.centerOn(activeVehicle.posX, activeVehicle.posY);
            }

            if(GameCanvas.wasKeyPressed(65536))
            {
                scrollReverse = advancing;
                currentStage = scrollReverse ? 0 : scrollLevels.length - 1;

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

        Camera.apply();
        actionCooldown--;

        if(actionCooldown <= 0 && GameCanvas.wasKeyPressed(4112) && advancing)
        {
            actionCooldown = 25;
            playSoundOnce(11);
            movementStep = 0;
            int x = 120 + Camera.cameraX;
            int y = 160 + Camera.cameraY;

            if(TileMap.getCollisionCell(x, y) == 15)
            {
                createEffect(x << 8, y << 8, 8, 0);
            }

            for(int i = 0; i < actorCount; i++)
            {
                Tile sprite = sprites2[actorOrder[i]];

                if(sprite.state != 1 && sprite.state != 17
                        && sprite.isOnScreen())
                {
                    int sprX = sprite.posX >> 8;
                    int sprY = sprite.posY >> 8;
                    int[] hitboxes = sprites[5].renderToBuffer(14, sprX, sprY, 0);
                    int rectH = (hitboxes[3] - hitboxes[1] - 9) / 3;
                    int rectW = hitboxes[2] - hitboxes[0] - 12 >> 1;
                    int headX = hitboxes[0] + 6 + (rectW >> 1);
                    int headY = hitboxes[1] + 3 + (sprite.engaged ? rectH + 3 : 0);

                    if(sprite.state == 10)
                    {
                        headY = hitboxes[1] + 10;
                    }

                    int bodyX = hitboxes[0] + 6;
                    int bodyY = hitboxes[1] + 3 + rectH + (sprite.engaged ? rectH + 3 : 0);

                    if(sprite.state == 10)
                    {
                        bodyY = hitboxes[1] + 10 + rectH;
                    }

                    if(GameMath.pointInRect(x, y, headX, headY, rectW, rectH))
                    {
                        captures2++;
                        achievementPending = true;
                        pushMessage(98);
                        sprite.takeDamage(100, x << 8,
                                   y + (sprite.engaged ? 35 : 50) << 8);
                        break;
                    }

                    if(GameMath.pointInRect(x, y, bodyX, bodyY, rectW << 1,
                                            sprite.engaged ? rectH : rectH << 1))
                    {
                        sprite.takeDamage(100, x << 8,
                                   y + (sprite.engaged ? 35 : 50) << 8);
                        break;
                    }
                }
            }

            alertSpritesNear(x, y, 100);

            for(int i = 0; i < itemCount2; i++)
            {
                ObjectScript spr;

                if((spr = buildings[i]).type == 15 && spr.shorts[1] != 1)
                {
                    int[] hitboxes = sprites[2].renderToBuffer(spr.shorts[0], ((Actor)spr).posX >> 8,
                                                               ((Actor)spr).posY >> 8, 0);

                    if(GameMath.pointInRect(x, y, hitboxes[0], hitboxes[1],
                                            hitboxes[2] - hitboxes[0], hitboxes[3] - hitboxes[1]))
                    {
                        spr.shorts[1] = 1;
                        explode(((Actor)spr).posX, ((Actor)spr).posY, 9, GameMath.nextRandomBelow(1), 53, 100, (byte)0);

                        break;
                    }
                }
            }
        }

        int nearestDist = 0xffffff;
        Tile sprite = null;

        for(int i = 0; i < spriteCount; i++)
        {
            if(sprites2[i].state != 1)
            {
                if(sprites2[i].state != 17)
                {
                    if((sprites2[i].flags & 4) != 0 && activeVehicle != null)
                    {
                        int dist;

                        if((dist =
                                    GameMath.approxDistance(sprites2[i].posX - activeVehicle.posX >> 8,
                                                            sprites2[i].posY - activeVehicle.posY >> 8)) < 200
                                && sprites2[i].getTemplate().data[3] >= dist && dist < nearestDist)
                        {
                            nearestDist = dist;
                            sprite = sprites2[i];
                        }
                    }
                }
            }
        }

        if(sprite == null && !GameMath.testBits(levelTable[currentLevel][6], 4))
        {
            nearestDist = 0xffffff;

            for(int i = 0; i < spriteCount; i++)
            {
                if(sprites2[i].state != 1)
                {
                    if(sprites2[i].state != 17)
                    {
                        int dist;

                        if((dist =
                                    GameMath.approxDistance(sprites2[i].posX - activeVehicle.posX >> 8,
                                                            sprites2[i].posY - activeVehicle.posY >> 8)) < 200
                                && dist < nearestDist)
                        {
                            nearestDist = dist;
                            sprite = sprites2[i];
                        }
                    }
                }
            }
        }

        if(nearestDist < 320)
        {
            boolean flag = (sprite.flags & 4) != 0;

            if(activeEnemy != sprite && flag)
            {
                int dx = sprite.posX - (Camera.getX());
                int dy = sprite.posY - (Camera.getY());

                if(Math.abs(dx) > Math.abs(dy))
                {
                    pushMessage(dx > 0 ? 180 : 182);
                }
                else
                {
                    pushMessage(dy > 0 ? 181 : 179);
                }
            }

            activeEnemy = sprite;
        }
        else
        {
            activeEnemy = null;
        }

        for(int i = 0; i < npcCount; i++)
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
                if(sprites2[i].isOnScreen()
                        && GameMath.approxDistance(sprites2[i].posX - (x << 8),
                                                   sprites2[i].posY - (y << 8))
                        < radius << 8)
                {
                    sprites2[i].tryFlee(x, y);
                }
            }
        }
    }

    public static final void activateTrigger(int id, int phase)
    {
        for(int i = 0; i < bossCount; i++)
        {
            if(actors[i].mapNameIndex == id)
            {
                if(actors[i].state == 1 && phase == 1)
                {
                    setActiveTrigger(i);

                    return;
                }

                actors[i].setState(phase);

                return;
            }
        }
    }

    public static final void setActiveTrigger(int index)
    {
        activeTrigger = index;
    }

    public static final void selectTriggerById(int id)
    {
        for(int i = 0; i < bossCount; i++)
        {
            if(actors[i].mapNameIndex == id)
            {
                activeTrigger = i;

                return;
            }
        }
    }

    public static final boolean allTargetsMarked()
    {
        if((fileData.length - alertCount) <= 0)
        {
            return true;
        }

        return false;
    }

    public static final int findTriggerIndex(int type)
    {
        for(int i = 0; i < bossCount; i++)
        {
            if(actors[i].mapType == type)
            {
                return i;
            }
        }

        return -1;
    }

    public static final void checkTriggerConditions(int type)
    {
        for(int i = 0; i < bossCount; i++)
        {
            if(actors[i].state == 1 && actors[i].mapType == type)
            {
                switch(type)
                {
                    case 1:
                    {
                        for(int j = 0; j < spriteCount; j++)
                        {
                            for(int index = 0; index < actors[i].textBoxCount; index++)
                            {
                                if(actors[i].textboxes[index] == sprites2[j].mode)
                                {
                                    if(sprites2[j].state != 1)
                                    {
                                        return;
                                    }
                                }
                            }
                        }

                        actors[i].setState(2);

                        break;
                    }

                    case 2:
                    {
                        for(int j = 0; j < npcCount2; j++)
                        {
                            for(int index = 0; index < actors[i].textBoxCount; index++)
                            {
                                if(actors[i].textboxes[index] == npcs[j].mode)
                                {
                                    if(npcs[j].state != 6)
                                    {
                                        return;
                                    }
                                }
                            }
                        }

                        actors[i].setState(3);

                        break;
                    }

                    case 3:
                    {
                        for(int j = 0; j < projectileCount; j++)
                        {
                            for(int index = 0; index < actors[i].textBoxCount; index++)
                            {
                                if(actors[i].textboxes[index] == particles[j].mode)
                                {
                                    if(particles[j].state != 2)
                                    {
                                        return;
                                    }
                                }
                            }
                        }

                        actors[i].setState(2);

                        break;
                    }

                    case 4:
                    {
                        for(int index = 0; index < actors[i].textBoxCount; index++)
                        {
                            if(actors[actors[i].textboxes[index]].state != 2)
                            {
                                return;
                            }
                        }

                        actors[i].setState(2);

                        break;
                    }

                    case 6:
                    {
                        if(player.health != player.maxHealth)
                        {
                            actors[i].setState(3);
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
                saveAchievements();
                return;
            }

            if(kills >= 3 && !achievementUnlocked[1])
            {
                achievementUnlocked[1] = true;
                achievementShown[1] = true;
                achievementIndex = 1;
                saveAchievements();
                return;
            }

            if(kills >= 5 && !achievementUnlocked[2])
            {
                achievementUnlocked[2] = true;
                achievementShown[2] = true;
                achievementIndex = 2;
                saveAchievements();
                return;
            }

            if(kills >= 10 && !achievementUnlocked[3])
            {
                achievementUnlocked[3] = true;
                achievementShown[3] = true;
                achievementIndex = 3;
                saveAchievements();
                return;
            }

            if(captures >= 1 && !achievementUnlocked[4])
            {
                achievementUnlocked[4] = true;
                achievementShown[4] = true;
                achievementIndex = 4;
                saveAchievements();
                return;
            }

            if(captures >= 3 && !achievementUnlocked[5])
            {
                achievementUnlocked[5] = true;
                achievementShown[5] = true;
                achievementIndex = 5;
                saveAchievements();
                return;
            }

            if(captures >= 5 && !achievementUnlocked[6])
            {
                achievementUnlocked[6] = true;
                achievementShown[6] = true;
                achievementIndex = 6;
                saveAchievements();
                return;
            }

            if(captures >= 10 && !achievementUnlocked[7])
            {
                achievementUnlocked[7] = true;
                achievementShown[7] = true;
                achievementIndex = 7;
                saveAchievements();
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
                saveAchievements();
                return;
            }

            if(killCountA >= 3 && !achievementUnlocked[9])
            {
                achievementUnlocked[9] = true;
                achievementUnlocked[8] = true;
                achievementShown[9] = true;
                achievementShown[8] = true;
                achievementIndex = 9;
                saveAchievements();
                return;
            }

            if(killCountA >= 2 && !achievementUnlocked[8])
            {
                achievementUnlocked[8] = true;
                achievementShown[8] = true;
                achievementIndex = 8;
                saveAchievements();
                return;
            }

            if(killCountB >= 5 && !achievementUnlocked[16])
            {
                achievementUnlocked[16] = true;
                achievementUnlocked[15] = true;
                achievementShown[16] = true;
                achievementShown[15] = true;
                achievementIndex = 16;
                saveAchievements();
                return;
            }

            if(killCountB >= 3 && !achievementUnlocked[15])
            {
                achievementUnlocked[15] = true;
                achievementShown[15] = true;
                achievementIndex = 15;
                saveAchievements();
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
                saveAchievements();
                return;
            }

            if(captures2 >= 5 && !achievementUnlocked[12])
            {
                achievementUnlocked[12] = true;
                achievementUnlocked[11] = true;
                achievementShown[12] = true;
                achievementShown[11] = true;
                achievementIndex = 12;
                saveAchievements();
                return;
            }

            if(captures2 >= 3 && !achievementUnlocked[11])
            {
                achievementUnlocked[11] = true;
                achievementShown[11] = true;
                achievementIndex = 11;
                saveAchievements();
                return;
            }

            if(retreats >= 15 && !achievementUnlocked[14])
            {
                achievementUnlocked[14] = true;
                achievementShown[14] = true;
                achievementIndex = 14;
                saveAchievements();
                return;
            }

            if(score >= 3 && !achievementUnlocked[17])
            {
                achievementUnlocked[17] = true;
                achievementShown[17] = true;
                achievementIndex = 17;
                saveAchievements();
                return;
            }

            if(score >= 5 && !achievementUnlocked[18])
            {
                achievementUnlocked[17] = true;
                achievementUnlocked[18] = true;
                achievementShown[17] = true;
                achievementShown[18] = true;
                achievementIndex = 18;
                saveAchievements();
                return;
            }

            /* level cleared of every type-11 object that is not in state 3 */
            if(GameMath.testBits(levelTable[currentLevel][6], 8)
                    && !achievementUnlocked[20 + currentLevel])
            {
                boolean found = false;

                for(int i = 0; i < itemCount2; i++)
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

                    saveAchievements();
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

    public static final void writeByte(int value)
    {
        inputBuffer[saveOffset++] = (byte)(value & 0xFF);
    }

    public static final void writeMirrorByte(int value)
    {
        saveBuffer[mirrorOffset] = (byte)(value & 0xff);
    }

    public static final void writeShort(int v)
    {
        inputBuffer[saveOffset++] = (byte)((v >> 8) & 0xFF);
        inputBuffer[saveOffset++] = (byte)(v & 0xFF);
    }

    public static final void writeMirrorShort(int value)
    {
        saveBuffer[mirrorOffset] = (byte)((value >> 8) & 0xff);
        saveBuffer[mirrorOffset + 1] = (byte)(value & 0xff);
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

    public static final void deleteLevelSave()
    {
        Dispatcher.deleteEntry(1);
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

        for(int i = 0; i < mapEntryCount; i++)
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
                writeShort(((Actor)spr).posX >> 8);
                writeShort(((Actor)spr).posY >> 8);
                writeByte(spr.state);
                blockCount++;
            }
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < lastKey; i++)
        {
            writeShort(pairKeysA[i]);
            writeShort(pairKeysB[i]);
            blockCount++;
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < effectCount2; i++)
        {
            if(effectSprites[i].state == 1)
            {
                writeShort(i);
                blockCount++;
            }
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < itemCount2; i++)
        {
            if(buildings[i].type == 11)
            {
                writeShort(buildings[i].state);
                blockCount++;
            }
            else if(buildings[i].type == 15)
            {
                writeShort(buildings[i].shorts[1]);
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

        writeShort(player.posX >> 8);
        writeShort(player.posY >> 8);
        writeByte(player.facing);

        if(saveBuffer != null)
        {
            mirrorOffset = 0;
            writeMirrorByte(player.health);
            mirrorOffset += 1;
            writeMirrorByte(player.currentSlot);
            mirrorOffset += 1;
            writeMirrorByte(player.spellCount);
            mirrorOffset += 1;
        }

        writeByte(player.health);
        writeByte(player.currentSlot);
        writeByte(player.spellCount);

        for(int i = 0; i < player.spellCount; i++)
        {
            writeByte(player.spells[i].data[0]);
            writeShort(player.cooldowns[i]);
            writeShort(player.charges[i]);

            if(saveBuffer != null)
            {
                writeMirrorByte(player.spells[i].data[0]);
                mirrorOffset += 1;
                writeMirrorShort(player.cooldowns[i]);
                mirrorOffset += 2;
                writeMirrorShort(player.charges[i]);
                mirrorOffset += 2;
            }
        }

        for(int i = 0; i < npcCount2; i++)
        {
            PathWalker spr = npcs[i];

            if(mapType != 1
                    && mapType != 3)
            {
                writeShort(spr.posX >> 7);
                writeShort(spr.posY >> 7);
            }
            else
            {
                writeShort(spr.posX >> 8);
                writeShort(spr.posY >> 8);
            }

            writeByte(spr.pointIndex);
            writeByte(spr.flags);
            writeByte(spr.state);
            writeByte(spr.facing);
        }

        writeInt(activeTrigger);

        for(int i = 0; i < bossCount; i++)
        {
            writeByte(actors[i].state);
            writeShort(actors[i].ox >> 8);
            writeShort(actors[i].oy >> 8);
        }

        for(int i = 0; i < hud.globals.length; i++)
        {
            writeInt(hud.globals[i]);
        }

        for(int i = 0; i < projectileCount; i++)
        {
            writeByte(particles[i].state);
            writeByte(particles[i].data[2]);
        }

        writeShort(Camera.cameraX);
        writeShort(Camera.cameraY);
        writeInt(focusTarget);
        writeInt(checksumC);
        writeInt(checksumD);
        writeInt(checksumA);
        writeInt(checksumB);
        Dispatcher.writeEntry(1, inputBuffer);
        saveOptions();
    }

   public static final void restoreSession() {
      if (saveBuffer != null) {
         mirrorOffset = 0;
         player.health = readMirrorByte();
         mirrorOffset++;
         player.currentSlot = readMirrorByte();
         mirrorOffset++;
         player.spellCount = readMirrorByte();
         mirrorOffset++;

         for(int i = 0; i < player.spellCount; ++i) {
            player.spells[i] = findEntityByType(readMirrorByte());
            ++mirrorOffset;
            player.cooldowns[i] = (short)readMirrorShort();
            mirrorOffset += 2;
            player.charges[i] = (byte)readMirrorShort();
            mirrorOffset += 2;
         }

         player.selectSlot(player.currentSlot);
      }

      byte[] data;
      if (Dispatcher.isEmpty(1)) {
         checksumD = -1;
         checksumC = -1;
         checksumA = -1;
         checksumB = -1;
      } else if ((data = Dispatcher.readEntry(1)) != null) {
         System.arraycopy(data, 0, inputBuffer, 0, data.length);
         saveOffset = 0;
         int cnt = readShort();

         int i;
         for(i = 0; i < cnt; ++i) {
            int idx = readShort();
            sprites2[idx].state = 1;
            sprites2[idx].phase = 2;
         }

         cnt = readShort();

         for(i = 0; i < cnt; ++i) {
            int idx = readShort();
            sprites2[idx].setState(17);
         }

         cnt = readShort();

         for(i = 0; i < cnt; ++i) {
            int idx = readShort();
            if (findIndex(drawFlags[idx] >> 0 & 255, drawFlags[idx] >> 8 & 255) != -1) {
               drawFlags[idx] |= 1<<22;
            } else {
               drawFlags[idx] |= 1<<20;
            }
         }

         cnt = readShort();

         for(i = 0; i < cnt; ++i) {
            ObjectScript entity = new Actor(25);
            entity.posX = readShort() << 8;
            entity.posY = readShort() << 8;
            entity.state = readByte();
            entities.addElement(entity);
         }

         cnt = readShort();

         for(i = 0; i < cnt; ++i) {
            int loadX = readShort();
            int loadY = readShort();
            clearDestructible(loadX, loadY);
         }

         cnt = readShort();

         for(i = 0; i < cnt; ++i) {
            int idx = readShort();
            effectSprites[idx].state = 1;
         }

         if ((cnt = readShort()) > 0) {
            int restoredCount = 0;

            for(int b = 0; b < buildings.length; ++b) {
               if (buildings[b].type == 11) {
                  ((Actor)buildings[b]).setState(readShort());
                  if (++restoredCount == cnt) {
                     break;
                  }
               } else if (buildings[b].type == 15) {
                  buildings[b].shorts[1] = (short)readShort();
                  if (++restoredCount == cnt) {
                     break;
                  }
               }
            }
         }

         player.posX = readShort() << 8;
         player.posY = readShort() << 8;
         player.facing = readByte();
         player.health = readByte();
         player.currentSlot = readByte();
         player.spellCount = readByte();

         for(i = 0; i < player.spellCount; ++i) {
            player.spells[i] = findEntityByType(readByte());
            player.cooldowns[i] = (short)readShort();
            player.charges[i] = (byte)readShort();
         }

         player.selectSlot(player.currentSlot);

         for(i = 0; i < npcCount2; ++i) {
            npcs[i].posX = readShort() << 8;
            npcs[i].posY = readShort() << 8;
            npcs[i].pointIndex = readByte();
            npcs[i].flags = (byte)readByte();
            if ((cnt = readByte()) == 5) {
               npcs[i].startPath(npcs[i].pathPoints[2 * npcs[i].pointIndex], npcs[i].pathPoints[2 * npcs[i].pointIndex + 1]);
            } else if (cnt == 11) {
               npcs[i].state = 11;
            } else if (cnt == 13) {
               npcs[i].state = 13;
            } else if (cnt == 6) {
               npcs[i].state = 6;
            } else {
               npcs[i].state = 0;
            }

            npcs[i].facing = readByte();
         }

         activeTrigger = readInt();

         for(i = 0; i < bossCount; ++i) {
            actors[i].state = readByte();
            actors[i].ox = readShort() << 8;
            actors[i].oy = readShort() << 8;
         }

         for(i = 0; i < hud.globals.length; ++i) {
            hud.globals[i] = readInt();
         }

         for(i = 0; i < projectileCount; ++i) {
            particles[i].state = readByte();
            if (particles[i].state == 2) {
               particles[i].backend.frame = particles[i].data[0];
            }

            particles[i].data[2] = (byte)readByte();
            if (particles[i].state == 1) {
               particles[i].ints[0] = (int)(System.currentTimeMillis() & -1L);
            }
         }

         Camera.setPosition(readShort() + 120 << 8, readShort() + 160 << 8);
         focusTarget = readInt();
         checksumC = readInt();
         checksumD = readInt();
         checksumA = readInt();
         checksumB = readInt();
      } else {
         checksumD = -1;
         checksumC = -1;
         checksumA = -1;
         checksumB = -1;
      }

   }

   public static final void saveOptions() {
      saveOffset = 0;
      writeByte(currentLevel);
      writeByte(burstCount);
      writeBool(autoSave);
      writeInt(checkpointX);
      if (cursorX != 9) {
         writeInt(Dispatcher.currentLanguage());
      } else {
         writeInt(-1);
      }

      Dispatcher.writeEntry(0, inputBuffer);
   }

   public static final void loadOptions() {
      byte[] data;
      if (!Dispatcher.isEmpty(0)) {
         if ((data = Dispatcher.readEntry(0)) != null) {
            System.arraycopy(data, 0, inputBuffer, 0, data.length);
            saveOffset = 0;
            currentLevel = readByte();
            burstCount = readByte();
            autoSave = readBool();
            checkpointX = readInt();
            savedLevel = readInt();
         }

      }
   }

   public static final void saveSendState() {
      saveOffset = 0;
      writeInt(sendPhase);
      writeInt(sendRetries);
      Dispatcher.writeEntry(3, inputBuffer);
   }

   public static final void loadSendState() {
      byte[] data;
      if (!Dispatcher.isEmpty(3)) {
         if ((data = Dispatcher.readEntry(3)) != null) {
            System.arraycopy(data, 0, inputBuffer, 0, data.length);
            saveOffset = 0;
            sendPhase = readInt();
            sendRetries = readInt();
         }

      }
   }

   public static final void saveAchievements() {
      saveOffset = 0;

      int i;
      for(i = 0; i < achievementCount; ++i) {
         writeBool(achievementUnlocked[i]);
      }

      for(i = 0; i < achievementCount; ++i) {
         writeBool(achievementShown[i]);
      }

      writeInt(captures2);
      writeInt(score);
      Dispatcher.writeEntry(2, inputBuffer);
   }

   public static final void loadAchievements() {
      byte[] data;
      if (!Dispatcher.isEmpty(2)) {
         System.arraycopy(data = Dispatcher.readEntry(2), 0, inputBuffer, 0, data.length);
         saveOffset = 0;

         int i;
         for(i = 0; i < achievementCount; ++i) {
            achievementUnlocked[i] = readBool();
         }

         for(i = 0; i < achievementCount; ++i) {
            achievementShown[i] = readBool();
         }

         captures2 = readInt();
         score = readInt();
      }
   }

   public static final void updateVisibleSprites() {
      frameCounter = 0;
      int width = 240;
      int height = 320;
      if (mapType == 2) {
         width <<= 1;
         height <<= 1;
      }

      int boundsLeft = Camera.cameraX - (width >> 1);
      int boundsTop = Camera.cameraY - (height >> 1);
      int boundsRight = Camera.cameraX + width + (width >> 1);
      int boundsBottom = Camera.cameraY + height + (height >> 1);
      cameraX = Camera.cameraX;
      cameraY = Camera.cameraY;
      actorCount = 0;

      for(int i = 0; i < spriteCount; ++i) {
         ObjectScript sprite = sprites2[i];
         if (sprite.posX >> 8 > boundsLeft && sprite.posX >> 8 < boundsRight && sprite.posY >> 8 > boundsTop && sprite.posY >> 8 < boundsBottom && sprite.state != 1 && sprite.state != 17) {
            if (actorCount >= 25) {
               break;
            }

            actorOrder[actorCount++] = (byte)i;
         }
      }

   }

   private void tickTimer() {
      if (hasTarget && focusTarget > 0) {
         long now;
         if ((now = System.currentTimeMillis()) - lastTickTime < 1000L) {
            return;
         }

         --focusTarget;
         lastTickTime = now;
      }

   }

   private void updateGame() {
      if (alertTimer2 > 0) {
         --alertTimer2;
      }

      ++frameTicks;
      ++frameCounter;
      if (frameCounter >= 30) {
         updateVisibleSprites();
      }

      switch (mode) {
         case 0:
            achievementPending = false;
            killCountA = 0;
            killCountB = 0;
            if (idleTicks > 0) {
               --idleTicks;
               if ((frameTicks & 1L) != 0L) {
                  updateScope();
                  GameCanvas2.stepCamera();
                  return;
               }
            }

            hud.runScheduled();
            if (cursorX != 1) {
            } else {
               updateEntities();
               updateAirStrike();
               if (mapType == 1 || mapType == 3) {
                  tickNpcs();
               }

               if (iconId > 0) {
                  --iconId;
               } else if (iconId == 0) {
                  iconId = -1;
                  startLevel(iconX, iconY, 8);
               }

               updateScope();
               GameCanvas2.stepCamera();
               tickTimer();
               checkAchievements();
            }
            break;
         case 1:
            hud.runScheduled();
            if (cursorX2 != -1 && cursorY != -1 && GameCanvas.wasKeyPressed(32)) {
               hud.spawnWithArgs(cursorY, -1, new int[] {cursorX2});
            } else {
               updateEntities();
               tickNpcs();
               GameCanvas2.stepCamera();
               tickTimer();
            }
            break;
         case 2:
            if (GameCanvas.wasKeyPressed(4144)) {
               changeState(2);
               boss.setMode(1);
            }
            break;
         case 3:
            if (board != null && stage != 9 && stage != 10) {
               board.advance();
            }

            if (stage == 8) {
               if (board.isFinished()) {
                  preview.advance();
               }
            }

            if (GameCanvas.wasKeyPressed(4112)) {
               if ((sendPhase == 1 || sendPhase == 4 || sendPhase == 2) && iconId2 >= 329 && iconId2 <= 337) {
                  return;
               }

               if (sendPhase == 3 && iconId2 == 331) {
                  sendPhase = 5;
                  saveSendState();
                  iconId2 = 272;
                  openMessageBox(-1, 272, 10, 0);
                  return;
               }

               if (iconId2 == 271) {
                  loadSendState();
                  if (sendPhase != 5) {
                     if (sendPhase == 3) {
                        sendPhase = 5;
                        saveSendState();
                     } else if (ResourceLoader.reader.readUnsignedByte() == 1) {
                        sendPhase = 1;
                     } else if (ResourceLoader.reader.readUnsignedByte() == 0) {
                        if (sendRetries == 0) {
                           sendPhase = 1;
                        } else {
                           sendPhase = 2;
                        }
                     }
                  }
               }

               if (leftSoftPressed) {
                  leftSoftPressed = false;
                  setState(9);
               } else if (rightSoftPressed) {
                  rightSoftPressed = false;
                  closeShutter(checkpointY);
               } else {
                  setState(0);
               }
            }

            if (GameCanvas.wasKeyPressed(32)) {
               if (sendPhase != 1 && sendPhase != 4 || iconId2 != 329 && iconId2 != 330 && iconId2 != 332) {
                  if (sendPhase == 2 && (iconId2 == 336 || iconId2 == 337)) {
                     if (sendAndWait()) {
                        System.out.println(" **** SEND SUCCESSED ****");
                        if (sendRetries == 1) {
                           sendRetries = 2;
                           openMessageBox(-1, 337, 10, 0);
                        } else if (sendRetries == 2) {
                           sendRetries = 3;
                           sendPhase = 3;
                           openMessageBox(-1, 331, 10, 0);
                        }
                     } else {
                        System.out.println(" **** SEND FAILED ****");
                        sendPhase = 4;
                        openMessageBox(-1, 332, 10, 0);
                     }

                     saveSendState();
                     return;
                  }

                  if (sendPhase == 3 && iconId2 == 331) {
                     sendPhase = 5;
                     saveSendState();
                     iconId2 = 272;
                     openMessageBox(-1, 272, 10, 0);
                     return;
                  }

                  if (iconId2 == 271) {
                     loadSendState();
                     if (sendPhase != 5) {
                        if (sendPhase == 3) {
                           sendPhase = 5;
                           saveSendState();
                        } else if (ResourceLoader.reader.readUnsignedByte() == 1) {
                           sendPhase = 1;
                        } else if (ResourceLoader.reader.readUnsignedByte() == 0) {
                           if (sendRetries == 0) {
                              sendPhase = 1;
                           } else {
                              sendPhase = 2;
                           }
                        }
                     }
                  }

                  bannerVisible = true;
                  if (leftSoftPressed) {
                     leftSoftPressed = false;
                     setState(9);
                  } else if (rightSoftPressed) {
                     rightSoftPressed = false;
                     closeShutter(checkpointY);
                  } else {
                     setState(0);
                  }
               } else {
                  if (sendAndWait()) {
                     System.out.println(" **** SEND SUCCESSED ****");
                     if (ResourceLoader.reader.readUnsignedByte() == 1) {
                        sendPhase = 3;
                        openMessageBox(-1, 331, 10, 0);
                     } else if (ResourceLoader.reader.readUnsignedByte() == 0) {
                        ++sendRetries;
                        if (sendRetries == 3) {
                           sendPhase = 3;
                           openMessageBox(-1, 331, 10, 0);
                        } else {
                           sendPhase = 2;
                           openMessageBox(-1, 336 + (sendRetries - 1), 10, 0);
                        }
                     }
                  } else {
                     System.out.println(" **** SEND FAILED ****");
                     sendPhase = 4;
                     openMessageBox(-1, 332, 10, 0);
                  }

                  saveSendState();
               }
            }
            break;
         case 4:
            updateCamera();
            GameCanvas2.stepCamera();
            preview.advance();
            if (stage == 7) {
               board.advance();
               if (GameCanvas.wasKeyPressed(4144)) {
                  setState(0);
               }
               break;
            }

            if (Camera.state == 0) {
               if (fireState == 0) {
                  board.advance();
               } else {
                  setState(0);
               }
            }

            if (GameCanvas.wasKeyPressed(4144)) {
               Camera.moveTo(dialogPixelX, dialogPixelY, 4);
               fireState = 1;
            }
            break;
         case 5:
         case 8:
         case 11:
         default:
            break;
         case 6:
         case 7:
            if (!ammoRefillEnabled) {
               boss.updateSlide();
               if (boss.slideInPlace) {
                  ammoRefillEnabled = true;
                  if (mode == 7) {
                     finalSceneDone = true;
                  }

                  if (dirty) {
                     gridVisible = true;
                     dirty = false;
                     changeState(levelIndex);
                  } else if (mode != levelIndex && levelIndex != -1) {
                     if (levelIndex == -4) {
                        setState((byte)1, true, true);
                     } else if (levelIndex == -2) {
                        setState((byte)2, false, true);
                     } else if (levelIndex == -3) {
                        setState((byte)3, true, true);
                     } else {
                        switch (mapType) {
                           case 1:
                              Sprite.setAltBank(false);
                              break;
                           case 2:
                           case 3:
                              Sprite.setAltBank(true);
                        }

                        setState(levelIndex);
                     }
                  }
               }
            } else {
               hud.runScheduled();
            }
            break;
         case 9:
            if (GameCanvas.wasKeyPressed(513)) {
               if (boss.selectedIndex > 0) {
                  --boss.selectedIndex;
               }

               if (boss.selectedIndex < boss.firstVisible) {
                  --boss.firstVisible;
               }
            } else if (GameCanvas.wasKeyPressed(32770)) {
               if (boss.selectedIndex < boss.objectiveCount - 1) {
                  ++boss.selectedIndex;
               }

               if (boss.selectedIndex > boss.firstVisible + boss.visibleObjectives) {
                  ++boss.firstVisible;
               }
            }
            break;
         case 10:
            board.advance();
            if (GameCanvas.wasKeyPressed(4144)) {
               checkpointX = currentLevel + 1;
               setState(9);
            } else {
               if (GameCanvas.wasKeyPressed(64)) {
                  checkpointX = currentLevel + 1;
                  burstCount = Math.max(currentLevel + 1, burstCount);
                  boss.setMode(1);
                  changeState(2);
               }
            }
            break;
         case 12:
            changeState(2);
            boss.setMode(1);
      }

   }

   private void updateAirStrike() {
      if (mapType != 2) {
      } else {
         if (GameCanvas.isKeyPressed(32770)) {
            focusY += 2000;
         }

         if (GameCanvas.isKeyPressed(513)) {
            focusY -= 2000;
         }

         if (GameCanvas.isKeyPressed(8200)) {
            focusX += 2000;
         }

         if (GameCanvas.isKeyPressed(2052)) {
            focusX -= 2000;
         }

         if (focusX >> 8 < 0) {
            focusX = 0;
         }

         if (focusY >> 8 < 0) {
            focusY = 0;
         }

         if (focusX >> 8 > 240) {
            focusX = 61440;
         }

         if (focusY >> 8 > 320) {
            focusY = 81920;
         }

         int idx;
         for(idx = 0; idx <= firstItem; ++idx) {
            if (3 * idx + 2 < alertColors.length) {
               if (--alertColors[3 * idx + 2] == 0) {
                  explode(alertColors[3 * idx], alertColors[3 * idx + 1], 9, 1, lastFrameTime, lastInputTime, (byte)3);
                  alertSpritesNear(alertColors[3 * idx] >> 8, alertColors[3 * idx + 1] >> 8, 100);
               }

               if (alertColors[3 * idx + 2] < 0) {
                  alertColors[3 * idx + 2] = -1;
               }
            }
         }

         int cnt;
         if (GameCanvas.wasKeyPressed(4112) && firstItem < alertTimer - 1) {
            alertColors[3 * ++firstItem] = Camera.offsetX + focusX;
            alertColors[3 * firstItem + 1] = Camera.offsetY + focusY;
            alertColors[3 * firstItem + 2] = 8;
            if (pathY != null) {
               for(int i = 0; i < pathY.length >> 1; ++i) {
                  if (fileData[i] != 3 && fileData[i] != 4 && (cnt = GameMath.approxDistance((focusX >> 8) - (pathX[2 * i] - Camera.cameraX), (focusY >> 8) - (pathX[2 * i + 1] - Camera.cameraY))) <= 20) {
                     fileData[i] = 3;
                     ++alertCount;
                     checkTriggerConditions(5);
                  }
               }
            }
         }

         if (hasAnim < animFrames.length >> 2) {
            int dx = -(animFrames[hasAnim - 1 << 2] - animFrames[4 * hasAnim]);
            int dy = -(animFrames[(hasAnim - 1 << 2) + 1] - animFrames[4 * hasAnim + 1]);
            int dist = GameMath.approxDistance((animFrames[4 * (hasAnim - 1)] >> 8) - (animFrames[4 * hasAnim] >> 8), (animFrames[4 * (hasAnim - 1) + 1] >> 8) - (animFrames[4 * hasAnim + 1] >> 8));
            int speed = animFrames[4 * (hasAnim - 1) + 2];
            cnt = speed * dx / dist;
            int stepY = speed * dy / dist;
            int targetX = Camera.offsetX + cnt + 30720;
            int targetY = Camera.offsetY + stepY + 40960;
            Camera.setPosition(targetX, targetY);
            Camera.applyBounds();
            int distToTarget = GameMath.approxDistance(animFrames[4 * hasAnim] - targetX >> 8, animFrames[4 * hasAnim + 1] - targetY >> 8);
            if (distToTarget <=speed << 4) {
               if (animFrames[(hasAnim << 2) + 3] != -1) {
                  hud.spawn(animFrames[(hasAnim << 2) + 3], -1);
               }

               ++hasAnim;
               int trig;
               if (hasAnim >= animFrames.length / 4 && (trig = findTriggerIndex(5)) != -1) {
                  if (allTargetsMarked()) {
                     actors[trig].setState(2);
                  } else {
                     actors[trig].setState(3);
                  }
               }
            }
         }

         if (fileData != null) {
            for(idx = 0; idx < fileData.length; ++idx) {
               int dx;
               int dy;
               int dist;
               if (fileData[idx] == 0) {
                  if (pathX[2 * idx] - Camera.cameraX > 0 && pathX[2 * idx] - Camera.cameraX < 240 && pathX[2 * idx + 1] - Camera.cameraY > 0 && pathX[2 * idx + 1] - Camera.cameraY < 320) {
                     fileData[idx] = 1;
                     pathY[2 * idx] = GameMath.nextRandomBelow(240) << 8;
                     pathY[2 * idx + 1] = 81920;
                  }
               } else if (fileData[idx] == 1) {
                  dx = -(pathY[2 * idx] >> 8) + (pathX[2 * idx] - Camera.cameraX);
                  dy = -(pathY[2 * idx + 1] >> 8) + (pathX[2 * idx + 1] - Camera.cameraY);
                  dist = GameMath.approxDistance(dx, dy);
                  cnt = dist / 2;
                  if (cnt < 5) {
                     cnt = 5;
                  }

                  dx = cnt * dx / dist;
                  dy = cnt * dy / dist;
                  pathY[2 * idx] += dx << 8;
                  pathY[2 * idx + 1] += dy << 8;
                  if (GameMath.approxDistance((pathY[2 * idx] >> 8) - (pathX[2 * idx] - Camera.cameraX), (pathY[2 * idx + 1] >> 8) - (pathX[2 * idx + 1] - Camera.cameraY)) < 5) {
                     fileData[idx] = 2;
                     pathY[2 * idx] += pathX[2 * idx] - Camera.cameraX;
                     pathY[2 * idx + 1] += pathX[2 * idx + 1] - Camera.cameraY;
                  }
               }
            }

         }
      }
   }

   private void tickNpcs() {
      for(int i = 0; i < npcCount2; ++i) {
         npcs[i].update();
      }

   }

   public final void updateEntities() {
      int i;
      for(i = 0; i < spriteCount; ++i) {
         sprites2[i].update();
      }

      for(i = 0; i < generatorCount; ++i) {
         generators[i].update();
      }

      if (mapType == 1) {
         for(i = 0; i < npcCount; ++i) {
            npcs2[i].update();
         }

         for(i = 0; i < effectCount2; ++i) {
            effectSprites[i].update();
         }
      }

      for(i = 0; i < projectileCount; ++i) {
         particles[i].update();
      }

      for(i = 0; i < itemCount2; ++i) {
         buildings[i].update();
      }

      i = -1;

      while(true) {
         ++i;
         if (i >= entities.size()) {
            int size = entities.size();

            for(int k = 0; k < size; ++k) {
               ObjectScript entity;
               (entity = (ObjectScript)entities.elementAt(k)).update();
               // the entity removed itself during its update, so revisit this index
               if (k < entities.size() && entities.elementAt(k) != entity) {
                  --k;
                  --size;
               }
            }

            if (mapType == 1) {
               player.update();
               updateHudValues();
            }

            updateCamera();
            return;
         }

         ObjectScript entity;
         if ((entity = (ObjectScript)entities.elementAt(i)).finished) {
            entities.removeElement(entity);
            --i;
         }
      }
   }

   // Per-frame camera step for map types 2 and 3, whose camera updateCamera() leaves
   // alone: runs the scripted pans (Camera.moveTo) of cutscenes and dialogs.
   public static final void stepCamera() {
      if (mapType != 1) {
         Camera.apply();
      }
   }

    // +--------------------------------------------------------------+
    // | Raw game loop                                                |
    // +--------------------------------------------------------------+
    public final void selectSlotWithAmmo() {
        if(!GameMath.testBits(levelTable[currentLevel][6], 2)) {
            int attempts = 0;

            do {
                player.nextSlot();
            } while(player.cooldowns[player.currentSlot] <= 0 && ++attempts <= player.spellCount);
        }
    }

    public static final void setState(int newMode) {
        displayHandler.stopCurrent();

        if(hasPendingMenu)
            playSoundLooped(8);

        switch(mode) {
            case 1:  paused = scrollLocked;                          break;
        }

        switch(newMode) {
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
                measureMessageBox();
            } break;

            case 4: {
                fireState = 0;
                measureMessageBox();
            } break;

            case 6: {
                boss.transitioning = true;
                boss.opening = true;
                boss.nextMode = cursorX;
                boss.slideInPlace = false;
                boss.slideOffset = 0;
                ammoRefillEnabled = false;
            } break;

            case 7: {
                boss.transitioning = true;
                boss.opening = false;
                boss.nextMode = cursorX;
                boss.slideInPlace = false;
                boss.slideOffset = 90;
                ammoRefillEnabled = false;
            } break;

            case 8: {
                finalSceneDone = false;
                changeState(2);
                boss.setMode(2);
                boss.selectedIndex = 0;
            } break;

            case 9: {
                boss.firstVisible = 0;
                boss.selectedIndex = 0;
                comboLimit = 0;
                boss.objectiveCount = 0;

                for(int i = 0; i < bossCount; i++) {
                    if(actors[i].state != 0)
                        ++boss.objectiveCount;
                }

                boss.visibleObjectives = boss.objectiveCount;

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
                } else if(newMode == 3) {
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

        mode = (byte)newMode;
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

            deleteLevelSave();

            if(currentLevel != 8 && currentLevel != 4 && currentLevel != 6) {
                for(int i = 0; i < achievementCount; i++)
                    achievementShown[i] = false;

                saveAchievements();
            }

            burstCount = Math.max(currentLevel, burstCount);

            saveOptions();
            boss.stackDepth = 0;
            copyUnlockFlags();
            setState((byte)levelTable[currentLevel][3], false, false);
            GameCanvas.resetKeys(1);
        } else
            changeState(2);
    }

    public static final void startLevel(int nextMode) {
        levelIndex = nextMode;
        finalSceneDone = false;
        ammoRefillEnabled = false;
        setState(6);
    }

    public static final void closeShutter(int nextMode) {
        levelIndex = nextMode;
        finalSceneDone = false;
        ammoRefillEnabled = false;
        setState(7);
    }

    public static final void peekCamera(int x, int y, int rangeX, int rangeY) {
        int dir = 8;

        // each row maps a pressed key and a current direction to a new direction
        for(int i = 0; i < bonusTable.length; i++) {
            if(GameCanvas.isKeyPressed(bonusTable[i][0])) {
                if(dir == bonusTable[i][1])
                    dir = bonusTable[i][2];
            }
        }

        if(dir != 8) {
            int lookX = Camera.cameraX + 120 + (mapOffsetX[dir] * 20 >> 8),
                lookY = Camera.cameraY + 160 + (cosTable[dir] * 20 >> 8);

            if(x - lookX > rangeX || x - lookX < -rangeX)
                lookX = Camera.cameraX + 120;

            if(y - lookY > rangeY || y - lookY < -rangeY)
                lookY = Camera.cameraY + 160;

            Camera.setTarget(lookX << 8, lookY << 8);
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
                Camera.setTarget(player.posX + player.pendingAction.oxCover >> 1,
                         player.posY + player.pendingAction.oyCover >> 1);
            } else if(player.state == 13) {
                peekCamera(player.posX >> 8, player.posY >> 8, 120, 160);
            } else if(player.controller.targetMode != 1) {
                if(!player.controller.isChasing() && player.controller.state != 1) {
                    if(fadeStep != player.facing) {
                        fadeStep = player.facing;
                        hudState = 0;
                    } else {
                        // camera centre (120, 160) in 8.8 fixed point
                        int absX = player.posX + rotationTable[player.facing][0],
                            absY = player.posY + rotationTable[player.facing][1],
                            curX = Camera.offsetX + 30720,
                            curY = Camera.offsetY + 40960,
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
            Camera.setTarget(Tile.isStructure(currentUnit) ? ((Tile)currentUnit).posX :
                          PathWalker.isPlayerAt(currentUnit)  ? ((PathWalker)currentUnit).posX  : ((PlayerUnit)currentUnit).posX,
                     Tile.isStructure(currentUnit) ? ((Tile)currentUnit).posY :
                          PathWalker.isPlayerAt(currentUnit)  ? ((PathWalker)currentUnit).posY  : ((PlayerUnit)currentUnit).posY);
        }

        Camera.apply();
    }

    public static final void explode(int x, int y, int type, int sequence, int radius, int strength, byte killSource) {
        createEffect(x, y, type, sequence);

        if(mapType == 1) {
            if((GameMath.approxDistance(player.posX - x, player.posY - y) >> 8) < radius)
                player.takeDamageNoHit(strength >> (player.crouching ? 2 : 1));
        }

        if(mapType == 1 || mapType == 3) {
            for(int i = 0; i < npcCount2; i++) {
                if((GameMath.approxDistance(npcs[i].posX - x, npcs[i].posY - y) >> 8) < radius)
                    npcs[i].takeDamageNoHit(strength >> 1);
            }
        }

        int killed = 0;

        for(int i = 0; i < spriteCount; i++) {
            Tile unit;
            int dist;

            if((unit = sprites2[i]).state != 1 && unit.state != 17) {
                if((dist = GameMath.approxDistance(unit.posX - x, unit.posY - y)) >> 8 < radius) {
                    if(type == 9)
                        PlayerUnit.debugFlag = true;

                    unit.takeDamage(strength, x, y);

                    if(unit.health <= 0)
                        ++killed;
                }
            }
        }

        if(killSource == 1) {
            killCountA += killed;
            achievementPending = killed > 1;
        } else if(killSource == 3) {
            killCountB += killed;
            achievementPending = killed > 1;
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

        if(sequence == 1) {
            int[] coords = new int[90];
            int coordCT = 0;

            for(int i = 0; i < 2; i++) {
                setViewport((x >> 8) - (radius << 1), (y >> 8) - (radius << 1), radius << 2, radius << 2);
                collectMapObjects(i == 0);

                for(int j = 0; j < drawCount; j++) {
                    int k = positions[j],
                        spriteIdx = (drawFlags[k] >> 0)  & 0xff,
                        spriteSel = (drawFlags[k] >> 8)  & 0xff,
                        f = (drawFlags[k] >> 16) & 0xff,
                        absX = drawKeys[k] & 0xffff,
                        absY = drawKeys[k] >> 16 & 0xffff;

                    if(TileMap.getCollisionCell(absX, absY) == 3) {
                        int bounds[];
                        if(GameMath.rectCircleIntersect((bounds = sprites[spriteIdx].renderToBuffer(spriteSel, absX, absY, f))[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], x >> 8, y >> 8, radius)) {
                            setFlagBits(k, 16);

                            coords[2 * coordCT] = absX;
                            coords[2 * coordCT + 1] = absY;

                            ++coordCT;
                            TileMap.scrolledFar = true;
                        }
                    } else {
                        int layoutIndex = findIndex(spriteIdx, spriteSel);

                        int bounds[];
                        if(((f & 0x20) == 0 && layoutIndex != -1)) {
                            if(GameMath.rectCircleIntersect((bounds = sprites[spriteIdx].renderToBuffer(spriteSel, absX, absY, f))[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], x >> 8, y >> 8, radius)) {
                                if(mapLayout[4 * layoutIndex + 3] == 1) {
                                    setFlagBits(k, 32);
                                    ObjectScript scr = new ObjectScript(105);
                                    scr.shorts[0] = (short)absX;
                                    scr.shorts[1] = (short)absY;
                                    scr.shorts[2] = (short)type;
                                    scr.shorts[3] = (short)sequence;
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
                    clearDestructible(coords[2 * i], coords[2 * i + 1]);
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

        int cell = findNearestCell(x >> 8, y >> 8, 50, 15);
        if(cell == -1) return;
        ObjectScript actor = new Actor(25);
        actor.posX = TileMap.collisionCellHeight * (cell & 0xff) << 8;
        actor.posY = TileMap.collisionCellWidth * (cell >> 16) << 8;
        actor.state = type;

        entities.addElement(actor);
    }

    public static final Actor createEffect(int x, int y, int spriteId, int frame) {
        Actor actor = new Actor(104);
        actor.posX = x;
        actor.posY = y;
        actor.backend.animId = spriteId;
        actor.backend.flags |= 2048;
        actor.backend.setFrame(frame);

        entities.addElement(actor);

        return actor;
    }

    public static final void alertSpritesNear(int x, int y, int targetX, int targetY, int maxDist) {
        if(maxDist == 0) return;

        int orderedCount = 0;

        for(int i = 0; i < actorCount; i++) {
            Tile unit = sprites2[actorOrder[i]];
            int absX = unit.posX >> 8,
                absY = unit.posY >> 8;

            if(unit.state != 1 && unit.state != 17 && unit.state != 8) {
                if(GameMath.approxDistance(x - absX, y - absY) < maxDist) {
                    if(++orderedCount > 3) return;
                    unit.orderMove(targetX, targetY);
                }
            }
        }
    }

    public static final void triggerNearby(int x, int y, int limit) {
        for(int i = 0; i < generatorCount; i++) {
            if(generators[i].state == 0) {
                int absX = generators[i].posX >> 8,
                    absY = generators[i].posY >> 8;

                if(GameMath.approxDistance(x - absX, y - absY) < limit) {
                    int canStart = 1;
                    int bounds[];
                    for(int j = 0; j < 2; j++) {
                        collectMapObjects(j == 0);

                        if(canStart == 0) break;

                        for(int k = 0; k < drawCount; k++) {
                            int slot = positions[k],
                                spriteIdx = (drawFlags[slot] >> 0)  & 0xff,
                                spriteSel = (drawFlags[slot] >> 8)  & 0xff,
                                flags = (drawFlags[slot] >> 16) & 0xff,
                                drawX = drawKeys[slot] & 0xffff,
                                drawY = (drawKeys[slot] >> 16) & 0xffff;

                            bounds = sprites[spriteIdx].renderToBuffer(spriteSel, drawX, drawY, flags);

                            if((flags & 64) != 0 && (absX >= bounds[0] && absX <= bounds[2]) && (absY >= bounds[1] && absY <= bounds[3])) {
                                canStart = 0;
                                break;
                            }
                        }
                    }

                    if(canStart != 0)
                        generators[i].activate(x, y);
                }
            }
        }

        alertSpritesNear(x, y, player.posX >> 8, player.posY >> 8, limit);
    }

    public static final Actor createMissile(int x, int y, int targetX, int targetY, int height, int direction, int velKind) {
        Actor actor;

        (actor = new Actor(103)).backend.frame = mapIndexA[direction];
        actor.data[0] = 3;
        actor.data[1] = 0;
        actor.data[3] = 1;
        actor.ints[0] = x;
        actor.ints[1] = y;
        actor.ints[7] = actor.ints[4] = height;
        actor.ints[2] = targetX - x;
        actor.ints[3] = targetY - (y - height);

        int distance = GameMath.approxDistance(actor.ints[2], actor.ints[3]);
        actor.data[2] = (byte)(distance / (velKind == 1 ? 1500 : 3000));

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
    public final void drawMissionTitle(GfxCanvas g) {
        Dispatcher.setFont(cachedArgs[1]);
        currentText = Dispatcher.getString(217, currentText);
        glyphBuffer = Dispatcher.wrapText(currentText, glyphBuffer, 240, (short)124);
        Dispatcher.drawGlyphs(currentText, glyphBuffer, 1, glyphBuffer[0], 120, 18, 17);
    }

    public final void drawAchievements(GfxCanvas g, int y) {
        int displayIdx = -(comboCount * 4);

        Dispatcher.setFont(cachedArgs[0]);

        for(int i = 0; i < achievementCount; i++) {
            if(!achievementShown[i] && (currentFlags[i] || !achievementUnlocked[i]))
                continue;

            if(++displayIdx > 4)
                return;

            if(displayIdx <= 0) continue;

            currentText = Dispatcher.getString(achievementText[i], currentText);
            fontBuffer.reset(0);
            fontBuffer.append(currentText);

            if(i >= 20) {
                if(!GameMath.testBits(levelTable[i - 20][6], 8) || i == 23 || i == 25) {
                    --displayIdx; // skip
                    continue;
                } else if(i == 24 && !achievementUnlocked[23] || i == 26 && !achievementUnlocked[25])
                    continue;

                fontBuffer.append("\"");
                currentText = Dispatcher.getString(levelTable[i - 20][4], currentText);
                fontBuffer.append(currentText);
                fontBuffer.append("\"");
            }

            sprites[10].drawFrame(5, 118, y, 0);
            glyphBuffer = Dispatcher.wrapText(fontBuffer, glyphBuffer, 200, (short)124);
            Dispatcher.drawGlyphs(fontBuffer, glyphBuffer, 1, glyphBuffer[0], 38, y + 21 - 4, 6);
            y += 43;
        }
    }

    public final void paint(GfxCanvas g_) {
        if (this.mode == 9) {
            Sprite.pushAltState(false);
            this.drawMissionTitle(g_);
            GameCanvas2.boss.drawObjectiveList(g_, 84, false);
            this.paintIcons(g_);
            Sprite.popAltState();
            return;
        }
        if (this.mode == 11) {
            Sprite.pushAltState(false);
            this.drawMissionTitle(g_);
            drawAchievements(g_, 84);
            this.paintIcons(g_);
            Sprite.popAltState();
            return;
        }
        g_.setClip(0, 0, 240, 320);
        TileMap.paintMap(g_);
        Sprite.setRenderer(g_);
        Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
        switch (this.mapType) {
            case 2: {
                Sprite.setAltBank(true);
                GameCanvas2.renderStage(g_);
                if (this.mode == 12) {
                    drawHatch(g_, 0, 0, 240, 320);
                    return;
                }
                if (!GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 16)) {
                    paintAirStrikeHud(g_);
                }
                GameCanvas2.drawLetterbox(g_);
                this.paintIcons(g_);
                this.paintTargetMarkers(g_);
                break;
            }
            case 3: {
                Sprite.setAltBank(true);
                GameCanvas2.renderStage(g_);
                if (this.cameraActive) break;
                Sprite.pushAltState(false);
                GameCanvas2.drawLetterbox(g_);
                this.paintIcons(g_);
                this.drawScopeOverlay(g_);
                this.drawScopeHud(g_);
                Sprite.popAltState();
                break;
            }
            default: {
                if (GameCanvas2.player.currentType() == 2) {
                    if (GameCanvas2.player.state != 8 && !GameCanvas2.player.engaged && !GameCanvas2.player.attackPending) {
                        GameCanvas2.drawPlayerMarker(g_);
                    }
                }
                for (int i = 0; i < this.actorCount; ++i) {
                    GameCanvas2.sprites2[GameCanvas2.actorOrder[i]].drawEffect(g_);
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
                    this.paintHudLayer(g_);
                }
                GameCanvas2.drawLetterbox(g_);
                if ((this.mode == 0 || this.mode == 4 && this.stage == 7 || this.mode == 1) && this.hasTarget && GameCanvas2.focusTarget >= 0) {
                    Object previousFont = Dispatcher.getRemote();
                    Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
                    GameCanvas2.appendTime(GameCanvas2.focusTarget, GameCanvas2.fontBuffer);
                    Dispatcher.drawText(GameCanvas2.fontBuffer, 120, 0, 1);
                    Dispatcher.setFont(previousFont);
                }
                this.paintIcons(g_);
                break;
            }
        }
        if (this.mode == 2) {
            drawHatch(g_, 0, 0, 240, 320);
            GameCanvas2.currentText = Dispatcher.getString(9, GameCanvas2.currentText);
            Dispatcher.setFont(GameCanvas2.cachedArgs[1]);
            Dispatcher.drawText(GameCanvas2.currentText, 120, 160, 3);
            this.paintIcons(g_);
            return;
        }
        if (this.mode == 10) {
            drawHatch(g_, 0, 0, 240, 320);
            GameCanvas2.currentText = Dispatcher.getString(217, GameCanvas2.currentText);
            Dispatcher.setFont(GameCanvas2.cachedArgs[1]);
            Sprite.pushAltState(false);
            g_.setColor(0);
            drawHatch(g_, 0, 150, 240, 40);
            GameCanvas2.sprites[10].drawFrame(0, 20, 179, 0);
            Sprite.popAltState();
            this.paintIcons(g_);
            Dispatcher.drawText(GameCanvas2.currentText, 120, 160, 3);
            return;
        }
        if (this.mode == 3 && (this.mapType != 3 || this.cameraActive || !this.advancing)) {
            this.renderOverlay(g_);
        }
        if (this.mode == 4 && (this.mapType != 3 || this.cameraActive || !this.advancing) && Camera.state == 0) {
            Sprite.pushAltState(false);
            if (!GameCanvas2.board.isFinished() || GameCanvas2.counters[5]++ % 14 < 7) {
                if (this.stage == 7) {
                    GameCanvas2.board.drawAbsolute(g_, GameCanvas2.dialogX, GameCanvas2.dialogY);
                } else {
                    GameCanvas2.board.drawCurrent(g_, GameCanvas2.dialogX, GameCanvas2.dialogY);
                }
            }
            Sprite.popAltState();
            if (GameCanvas2.board.isFinished()) {
                this.renderOverlay(g_);
            }
        }
        if (GameCanvas2.achievementIndex != -1) {
            if (this.currentLevel == 6 && GameCanvas2.achievementIndex >= 20) {
                GameCanvas2.achievementIndex = -1;
                return;
            }
            if (GameCanvas2.messageStart == -1L) {
                GameCanvas2.messageStart = GameCanvas.getInstance().getElapsedTime();
            }
            if (GameCanvas.getInstance().getElapsedTime() < GameCanvas2.messageStart + 6000L) {
                g_.setColor(0);
                drawHatch(g_, 0, 20, 240, 57);
                Sprite.pushAltState(false);
                GameCanvas2.sprites[10].drawFrame(0, 20, 49, 0);
                Sprite.popAltState();
                GameCanvas2.currentText = Dispatcher.getString(GameCanvas2.achievementText[GameCanvas2.achievementIndex], GameCanvas2.currentText);
                GameCanvas2.fontBuffer.reset(0);
                GameCanvas2.fontBuffer.append(GameCanvas2.currentText);
                if (GameCanvas2.achievementIndex >= 20) {
                    GameCanvas2.fontBuffer.append("\"");
                    GameCanvas2.currentText = Dispatcher.getString(GameCanvas2.levelTable[this.currentLevel][4], GameCanvas2.currentText);
                    GameCanvas2.fontBuffer.append(GameCanvas2.currentText);
                    GameCanvas2.fontBuffer.append("\"");
                }
                Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
                GameCanvas2.glyphBuffer = Dispatcher.wrapText(GameCanvas2.fontBuffer, GameCanvas2.glyphBuffer, 200, (short)124);
                Dispatcher.drawGlyphs(GameCanvas2.fontBuffer, GameCanvas2.glyphBuffer, 1, GameCanvas2.glyphBuffer[0], 138, 55, 3);
                GameCanvas2.currentText = Dispatcher.getString(48, GameCanvas2.currentText);
                Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
                Dispatcher.drawText(GameCanvas2.currentText, 120, 20, 17);
            } else {
                GameCanvas2.achievementIndex = -1;
                GameCanvas2.messageStart = -1L;
            }
        }
        if (this.alertTimer2 / 5 % 3 > 0) {
            Sprite.pushAltState(false);
            GameCanvas2.sprites[7].drawFrame(45, 11, 14, 0);
            Sprite.popAltState();
        }
        if (this.alertTimer2 > 0) {
            Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
            GameCanvas2.currentText = Dispatcher.getString(320, GameCanvas2.currentText);
            Dispatcher.drawText(GameCanvas2.currentText, 23, 9, 6);
        }
        Sprite.pushAltState(false);
        if (this.mode == 6 || this.mode == 7) {
            GameCanvas2.boss.drawShutter(g_);
        }
        if (GameCanvas2.finalSceneDone) {
            this.drawFade(g_, 0);
        }
        Sprite.popAltState();
    }

    public static final void drawPlayerMarker(GfxCanvas g_) {
        if (GameCanvas2.mode == 0) {
            int screenX = (GameCanvas2.player.posX >> 8) - Camera.cameraX;
            int screenY = (GameCanvas2.player.posY >> 8) - Camera.cameraY;
            GameCanvas2.sprites[10].drawFrame(PlayerUnit.effectFrames[GameCanvas2.player.facing], screenX, screenY, 0);
            g_.setColor(10027008);
            g_.drawLine(screenX + GameCanvas2.aimOffsetX1[GameCanvas2.player.facing], screenY + GameCanvas2.aimOffsetY1[GameCanvas2.player.facing], screenX, screenY);
            g_.drawLine(screenX + GameCanvas2.aimOffsetX2[GameCanvas2.player.facing], screenY + GameCanvas2.aimOffsetY2[GameCanvas2.player.facing], screenX, screenY);
        }
    }

    public static final void drawLetterbox(GfxCanvas g_) {
        if (GameCanvas2.mode == 1 || GameCanvas2.autoAdvance) {
            if (GameCanvas2.curtainHeight < 20) {
                GameCanvas2.curtainHeight += 3;
            }
            drawHatch(g_, 0, 0, 240, GameCanvas2.curtainHeight);
            drawHatch(g_, 0, 320 - GameCanvas2.curtainHeight, 240, GameCanvas2.curtainHeight);
        }
    }

    public static final void drawSortedTiles() {
        GameCanvas2.collectMapObjects(true);
        GameMath.sortIndexed(GameCanvas2.projectileX, GameCanvas2.positions, 0, GameCanvas2.drawCount - 1);
        for (int i = 0; i < GameCanvas2.drawCount; ++i) {
            GameCanvas2.drawCell(GameCanvas2.positions[i]);
        }
    }

    public static final void renderStage(GfxCanvas g_) {
        Sprite.setRenderer(g_);
        GameCanvas2.setViewport(Camera.cameraX, Camera.cameraY, 240, 320);
        GameCanvas2.collectMapObjects(false);
        GameMath.sortIndexed(GameCanvas2.projectileX, GameCanvas2.positions, 0, GameCanvas2.drawCount - 1);
        GameCanvas2.collectEntities();
        GameMath.sortIndexed(GameCanvas2.explosionX, GameCanvas2.explosionY, 0, GameCanvas2.effectCount - 1);
        // Merge the two depth-sorted lists so tiles and entities are drawn back to front
        int tile = 0;
        int entry = 0;
        while (tile < GameCanvas2.drawCount && entry < GameCanvas2.effectCount) {
            if (GameCanvas2.projectileX[tile] < GameCanvas2.explosionX[entry]) {
                GameCanvas2.drawCell(GameCanvas2.positions[tile++]);
                continue;
            }
            GameCanvas2.drawEntry(entry++, g_);
        }
        while (tile < GameCanvas2.drawCount) {
            GameCanvas2.drawCell(GameCanvas2.positions[tile++]);
        }
        while (entry < GameCanvas2.effectCount) {
            GameCanvas2.drawEntry(entry++, g_);
        }
    }

    public static final void drawEntry(int i, GfxCanvas g_) {
        // Low 16 bits hold the entity kind, high 16 bits its index
        int kind = GameCanvas2.explosionY[i] & 65535;
        int index = GameCanvas2.explosionY[i] >> 16 & 65535;
        switch(kind) {
            case 2 : {
                GameCanvas2.sprites2[index].draw(g_);
                break;
            }
            case 16 : {
                GameCanvas2.npcs[index].draw(g_);
                break;
            }
            case 128 : {
                GameCanvas2.particles[index].draw(g_);
                break;
            }
            case 8 : {
                ((ObjectScript)GameCanvas2.entities.elementAt(index)).draw(g_);
                break;
            }
            case 4 : {
                GameCanvas2.buildings[index].draw(g_);
                break;
            }
            case 32 : {
                GameCanvas2.npcs2[index].draw(g_);
                break;
            }
            case 64 : {
                GameCanvas2.projectiles[index].draw(g_);
                break;
            }
            case 1 : {
                GameCanvas2.player.draw(g_);
                break;
            }
        }
    }

    public static final void drawCell(int i) {
        int x = GameCanvas2.drawKeys[i] & 65535;
        int y = GameCanvas2.drawKeys[i] >> 16 & 65535;
        if (GameCanvas2.isAnimated(i)) {
            int flags = GameCanvas2.drawFlags[i] >> 16 & 255;
            if ((flags & 16) == 0) {
                for (int slot = 0; slot < 12; slot++) {
                    if (GameCanvas2.cellIndices[slot] == i) {
                        GameCanvas2.cellSprites[slot].drawCurrent(Sprite.renderer, x, y);
                        GameCanvas2.cellSprites[slot].advance();
                        break;
                    }
                }
            }
        } else {
            int bank = GameCanvas2.drawFlags[i] >> 0 & 255;
            int frame = GameCanvas2.drawFlags[i] >> 8 & 255;
            int flags = GameCanvas2.drawFlags[i] >> 16 & 255;
            if ((flags & 64) != 0) {
                int index = GameCanvas2.findIndex(bank, frame);
                if (index != -1) {
                    int screenX = x - Camera.cameraX;
                    int screenY = y - Camera.cameraY;
                    GameCanvas2.sprites[bank].drawFrame(GameCanvas2.mapLayout[4 * index + 2], screenX, screenY, flags);
                }
            } else if ((flags & 16) == 0) {
                int screenX = x - Camera.cameraX;
                int screenY = y - Camera.cameraY;
                GameCanvas2.sprites[bank].drawFrame(frame, screenX, screenY, flags);
            }
        }
    }

    public static final void drawSelectionBoxes(GfxCanvas g_) {
        if (GameCanvas2.currentLevel == 7 || GameCanvas2.currentLevel == 8) {
            for (int i = 0; i < 12; i++) {
                if (GameCanvas2.cellSprites[i] != null) {
                    int x = GameCanvas2.drawKeys[GameCanvas2.cellIndices[i]] & 65535;
                    int y = GameCanvas2.drawKeys[GameCanvas2.cellIndices[i]] >> 16 & 65535;
                    int[] ringColors = { 11193378, 9808935, 8358957, 6908723, 5458489 };
                    for (int ring = 0; ring < ringColors.length; ring++) {
                        g_.setColor(ringColors[ring]);
                        g_.drawArc(x - Camera.cameraX - 80 + ring * 1, y - Camera.cameraY - 40 - 5 + ring * 1, 160 - 2 * ring * 1, 80 - 2 * ring, 0, 360);
                    }
                }
            }
        }
    }

    private void paintTargetMarkers(GfxCanvas g_) {
        if (GameCanvas2.bridgeBuilt) {
            return;
        }
        Sprite.pushAltState(false);
        GameCanvas2.sprites[5].drawFrame(25, GameCanvas2.focusX >> 8, GameCanvas2.focusY >> 8, 0);
        if (!GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 16) && GameCanvas2.fileData != null && GameCanvas2.pathY != null) {
            for (int i = 0; i < GameCanvas2.pathY.length >> 1; i++) {
                if (GameCanvas2.fileData[i] == 1) {
                    GameCanvas2.sprites[5].drawFrame(0, GameCanvas2.pathY[2 * i] >> 8, GameCanvas2.pathY[2 * i + 1] >> 8, 0);
                } else if (GameCanvas2.fileData[i] == 2) {
                    int distance;
                    if ((distance = GameMath.approxDistance((GameCanvas2.focusX >> 8) - (GameCanvas2.pathX[2 * i] - Camera.cameraX), (GameCanvas2.focusY >> 8) - (GameCanvas2.pathX[2 * i + 1] - Camera.cameraY))) > 20) {
                        GameCanvas2.sprites[5].drawFrame(22, GameCanvas2.pathX[2 * i] - Camera.cameraX, GameCanvas2.pathX[2 * i + 1] - Camera.cameraY, 0);
                    } else {
                        GameCanvas2.sprites[5].drawFrame(23, GameCanvas2.pathX[2 * i] - Camera.cameraX, GameCanvas2.pathX[2 * i + 1] - Camera.cameraY, 0);
                    }
                } else if (GameCanvas2.fileData[i] == 3) {
                    GameCanvas2.sprites[5].drawFrame(1, GameCanvas2.pathX[2 * i] - Camera.cameraX, GameCanvas2.pathX[2 * i + 1] - Camera.cameraY, 0);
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
        buffer.reset(0);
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

    public static final boolean clearDestructible(int x, int y) {
        GameCanvas2.pairKeysA[GameCanvas2.lastKey] = (short)x;
        GameCanvas2.pairKeysB[GameCanvas2.lastKey] = (short)y;
        GameCanvas2.lastKey++;
        return GameCanvas2.floodClearDestructible(x, y);
    }

    public static final boolean floodClearDestructible(int x, int y) {
        boolean cleared = false;
        // Flood fill: tiles of type 3 become type 15
        if (TileMap.getCollisionCell(x, y) == 3) {
            TileMap.setTileType(x, y, 15);
            GameCanvas2.floodClearDestructible(x - TileMap.collisionCellHeight, y);
            GameCanvas2.floodClearDestructible(x + TileMap.collisionCellHeight, y);
            GameCanvas2.floodClearDestructible(x, y - TileMap.collisionCellWidth);
            GameCanvas2.floodClearDestructible(x, y + TileMap.collisionCellWidth);
            cleared = true;
        }
        return cleared;
    }

    public static final boolean isOpenCell(int x, int y) {
        if (TileMap.getCollisionCell(x, y) == 15) {
            return true;
        }
        return false;
    }

    public static final boolean isLowCover(int x, int y) {
        if (TileMap.getCollisionCell(x, y) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Walks the tile line from (fromX, fromY) to (toX, toY) and returns the first cell of
     * the given type packed as y << 16 | x, or -1 if none is hit.
     */
    public static final int findCellOnLine(int fromX, int fromY, int toX, int toY, int tileType) {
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

    public static final int findCoverSpot(int fromX, int fromY, int toX, int toY) {
        int cell;
        if ((cell = GameCanvas2.findNearestCell(3 * fromX + toX >> 10, 3 * fromY + toY >> 10, 24, 1)) == -1) {
            return -1;
        }
        return GameCanvas2.findOpenCellBehind((toX >> 8) / TileMap.collisionCellWidth, (toY >> 8) / TileMap.collisionCellHeight, cell & 255, cell >> 16);
    }

    // Searches outward in a square spiral for a cell of the given type
    public static final int findNearestCell(int x, int y, int maxRing, int tileType) {
        int cellX = x / TileMap.collisionCellWidth;
        int cellY = y / TileMap.collisionCellHeight;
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

    private static int findOpenCellBehind(int fromX, int fromY, int coverX, int coverY) {
        int stepX = coverX > fromX ? 1 : coverX < fromX ? -1 : 0;
        int stepY = coverY > fromY ? 1 : coverY < fromY ? -1 : 0;
        for (int step = 1; step < 10; step++) {
            int index;
            if (TileMap.cellAt(index = (coverY + stepY * step) * TileMap.mapWidth + (coverX + stepX * step)) == 15) {
                return coverY + stepY * step << 16 | coverX + stepX * step;
            }
        }
        return -1;
    }

    public static final boolean hasCellOnLine(int fromX, int fromY, int toX, int toY, int tileType) {
        int hit;
        if ((hit = GameCanvas2.findCellOnLine(fromX / TileMap.collisionCellWidth, fromY / TileMap.collisionCellHeight, toX / TileMap.collisionCellWidth, toY / TileMap.collisionCellHeight, tileType)) == -1) {
            return false;
        }
        return true;
    }

    public static final boolean isBelowLine(int fromX, int fromY, int direction, int toX, int toY) {
        return (GameCanvas2.cosTable[direction] * (toY - fromY) >= -(GameCanvas2.mapOffsetX[direction] << 1) * (toX - fromX));
    }

    public static final boolean isClear(int fromX, int fromY, int toX, int toY) {
        int hit;
        if ((hit = GameCanvas2.findCellOnLine(fromX / TileMap.collisionCellWidth, fromY / TileMap.collisionCellHeight, toX / TileMap.collisionCellWidth, toY / TileMap.collisionCellHeight, 0)) == -1) {
            return true;
        }
        return false;
    }

    public static final boolean isBlocked(int fromX, int fromY, int toX, int toY) {
        int hit;
        if ((hit = GameCanvas2.findCellOnLine(fromX / TileMap.collisionCellWidth, fromY / TileMap.collisionCellHeight, toX / TileMap.collisionCellWidth, toY / TileMap.collisionCellHeight, 0)) == -1) {
            return false;
        }
        return true;
    }

    public static final boolean isCoveredFrom(int fromX, int fromY, int toX, int toY, boolean showImpact) {
        int startX = fromX / TileMap.collisionCellWidth;
        int startY = fromY / TileMap.collisionCellHeight;
        int endX = toX / TileMap.collisionCellWidth;
        int endY = toY / TileMap.collisionCellHeight;
        int hit;
        if ((hit = GameCanvas2.findCellOnLine(startX, startY, endX, endY, 1)) == -1) {
            return false;
        }
        int hitX = hit & 65535;
        int hitY;
        if (Math.abs((hitY = hit >> 16 & 65535) - startY) > 2 && Math.abs(hitX - startX) > 2) {
            return false;
        }
        if (GameCanvas2.isCoverLine(hitX, startY, hitX, hitY)) {
            if (showImpact) {
                GameCanvas2.createEffect(hitX * TileMap.collisionCellWidth << 8, (hitY - 2) * TileMap.collisionCellHeight << 8, 8, GameCanvas2.bounceTable[GameCanvas2.directionBetween(endX, endY, startX, startY)]);
            }
            return true;
        }
        if (GameCanvas2.isCoverLine(startX, hitY, hitX, hitY)) {
            if (showImpact) {
                GameCanvas2.createEffect(hitX * TileMap.collisionCellWidth << 8, (hitY - 2) * TileMap.collisionCellHeight << 8, 8, GameCanvas2.bounceTable[GameCanvas2.directionBetween(endX, endY, startX, startY)]);
            }
            return true;
        }
        return false;
    }

    public static final boolean isCoverLine(int x1, int y1, int x2, int y2) {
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

    public static final boolean isNearCover(int x, int y, int direction, boolean crouched) {
        if (!crouched) {
            int cellX = x / TileMap.collisionCellWidth;
            int cellY;
            int index = (cellY = y / TileMap.collisionCellHeight) * TileMap.mapWidth + cellX;
            int step = GameCanvas2.dirDX[direction] + GameCanvas2.dirDY[direction] * TileMap.mapWidth;
            for (int i = 0; i < 2; i++) {
                if ((index += step) > 0 && index < TileMap.cellCount && TileMap.cellAt(index) == 1) {
                    return true;
                }
            }
            return false;
        }
        // Check the 5x5 block of cells around the position
        int cellX = x / TileMap.collisionCellWidth - 2;
        int cellY;
        int index = (cellY = y / TileMap.collisionCellHeight - 2) * TileMap.mapWidth + cellX;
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
        return GameCanvas2.findCellOnLine(fromX / TileMap.collisionCellWidth, fromY / TileMap.collisionCellHeight, toX / TileMap.collisionCellWidth, toY / TileMap.collisionCellHeight, tileType);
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

	public static final int getDirection(int dx, int dy) {
		int dist;
		if ((dist =  GameMath.approxDistance(dx, dy)) > 0) {
			int ratio;
			if ((ratio = (-dy << 8) / dist) > -49 && ratio < 49 && dx > 0) {
				return 4;
			}

			if (ratio > -49 && ratio < 49 && dx < 0) {
				return 12;
			}

			if (ratio <= -250) {
				return 8;
			}

			if (ratio >= 250) {
				return 0;
			}

			if (ratio >= 49 && ratio < 140 && dx > 0) {
				return 3;
			}

			if (ratio >= 140 && ratio < 212 && dx > 0) {
				return 2;
			}

			if (ratio >= 212 && ratio < 250 && dx > 0) {
				return 1;
			}

			if (ratio >= 49 && ratio < 140 && dx < 0) {
				return 13;
			}

			if (ratio >= 140 && ratio < 212 && dx < 0) {
				return 14;
			}

			if (ratio >= 212 && ratio < 250 && dx < 0) {
				return 15;
			}

 			if (ratio <= -49 && ratio > -140 && dx > 0) 
				return 5;

			if (ratio <= -140 && ratio > -212 && dx > 0) {
				return 6;
			}

			if (ratio <= -212 && ratio > -250 && dx > 0) {
				return 7;
			}

			if (ratio <= -49 && ratio > -140 && dx < 0) {
				return 11;
			}

			if (ratio <= -140 && ratio > -212 && dx < 0) {
				return 10;
			}

			if (ratio <= -212 && ratio > -250 && dx < 0) {
				return 9;
			}
		}
		return 0;
	}

	public static final void fillColorRect(GfxCanvas g, int color, int x,
			int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static final void drawHatch(GfxCanvas g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		g.setColor(0);
		for (int lineX = x - h; lineX < w; lineX += 2) {
			g.drawLine(lineX, y, w, y + w - lineX);
		}
		g.setClip(0, 0, 240, 320);
	}

	public static final void initSortIndex() {
		tileMap = new short[mapEntryCount * 2 + 1];
		tileData = new int[mapEntryCount * 2 + 1];
		itemTypes = new short[mapEntryCount];
		for (int i = 0; i < mapEntryCount; i++)
			itemTypes[i] = (short) i;

		GameMath.setSeed(System.currentTimeMillis());

		tileCount = 0;
		buildTree(0, mapEntryCount - 1, 0);

		int count = 0;
		for (int i = 0; i < mapEntryCount; i++) {
			if (isAnimated(i)) {
				AnimationPlayer anim;
				(anim = new AnimationPlayer()).animId = drawFlags[i] >> 0 & 0xff;
				anim.setFrame(drawFlags[i] >> 8 & 0xff);
				cellIndices[count] = i;
				cellSprites[count] = anim;
				count++;
			}
		}
	}

	// Builds a 2-d tree over the map entries, splitting on x and y in turn.
	public static final int buildTree(int lo, int hi, int depth) {
		int node = tileCount;
		tileCount++;
		if (hi <= lo) {
			tileMap[node] = (short) ((lo << 1) + depth);
			tileData[node] = 0;
		} else {
			int mid = partition(lo, hi, depth << 4, lo + (hi - lo) / 2);

			int value = drawKeys[mid] >> (depth << 4) & 0xffff;

			tileData[node] = buildTree(lo, mid, ~depth & 1)
					+ (buildTree(mid + 1, hi, ~depth & 1) << 16);

			tileMap[node] = (short) ((value << 1) + depth);
		}
		return node;
	}

	public static final int partition(int lo, int hi, int shift,
			int target) {
		swapEntries(hi, GameMath.randomInRange(lo, hi));
		int pivot = drawKeys[hi] >> shift & 0xffff;

		int store = lo;
		for (int j = lo; j < hi; j++) {
			if ((drawKeys[j] >> shift & 0xffff) <= pivot) {
				swapEntries(store, j);
				store++;
			}
		}

		swapEntries(store, hi);

		if (target == store) {
			return store;
		}

		if (target < store) {
			return partition(lo, store - 1, shift, target);
		}

		return partition(store + 1, hi, shift, target);
	}

	public static final void swapEntries(int first, int second) {
		int tmpKey = drawKeys[first];
		drawKeys[first] = drawKeys[second];
		drawKeys[second] = tmpKey;

		int tmpFlags = drawFlags[first];
		drawFlags[first] = drawFlags[second];
		drawFlags[second] = tmpFlags;

		short tmpItem = itemTypes[first];
		itemTypes[first] = itemTypes[second];
		itemTypes[second] = (short) tmpItem;

		short tmpLookup = lookupTable[first];
		lookupTable[first] = lookupTable[second];
		lookupTable[second] = (short) tmpLookup;
	}

	public static final void collectEntities() {
		GameMath.setRectOffset(pathIndex, Camera.cameraX, Camera.cameraY, 240, 320);
		GameMath.inflateRect(playerScore, pathIndex, 100);

		effectCount = 0;

		if (mapType == 1) {
			if (GameMath.containsPoint(playerScore, player.posX >> 8,
					player.posY >> 8)) {
				addEntity(1,
						sortKey(1, 0, player.posY >> 8));
			}

			for (int i = 0; i < frameTick; i++) {
				ObjectScript obj;
				int x = (obj = projectiles[i]).posX >> 8;
				int y = obj.posY >> 8;

				if (GameMath.containsPoint(playerScore, x, y)) {
					addEntity(64 | i << 16, sortKey(0, 0, y));
				}
			}
		}

		if (mapType == 1 || mapType == 3) {
			for (int i = 0; i < npcCount2; i++) {
				ObjectScript obj = npcs[i];

				if (GameMath.containsPoint(playerScore, obj.posX >> 8,
						obj.posY >> 8)) {
					addEntity(16 | i << 16, sortKey(1, 0, obj.posY >> 8));
				}
			}
		}

		for (int i = 0; i < projectileCount; i++) {
			Actor actor;
			int x = (actor = particles[i]).posX >> 8;
			int y = actor.posY >> 8;

			sprites[actor.backend.animId].renderToBuffer(actor.backend.frame, x, y, 0);

			if (GameMath.rectsIntersect(playerScore, Sprite.frameSize)) {
				addEntity(128 | i << 16, sortKey(1, 0, y));
			}
		}

		for (int i = 0; i < actorCount; i++) {
			ObjectScript obj;
			int x = (obj = sprites2[actorOrder[i]]).posX >> 8;
			int y = obj.posY >> 8;

			if (GameMath.containsPoint(playerScore, x, y)) {
				addEntity(2 | actorOrder[i] << 16, sortKey(1, 0, y));
			}
		}

		for (int i = 0; i < npcCount; i++) {
			ObjectScript obj;
			int x = (obj = npcs2[i]).posX >> 8;
			int y = obj.posY >> 8;

			if (GameMath.containsPoint(playerScore, x, y)) {
				addEntity(32 | i << 16, sortKey(2, 0, y));
			}
		}

		for (int i = 0; i < entities.size(); i++) {
			ObjectScript obj;
			if ((obj = (ObjectScript) entities.elementAt(i)).type == 103
					|| obj.type == 104 || obj.type == 25) {
				int x = ((Actor) obj).posX >> 8;
				int y = ((Actor) obj).posY >> 8;

				if (GameMath.containsPoint(playerScore, x, y)) {
					addEntity(8 | i << 16, sortKey(
									obj.type == 25 ? 1 : 2, 0, y));
				}
			}
		}

		for (int i = 0; i < itemCount2; i++) {
			ObjectScript obj;
			if (Actor.isActor(
					obj = buildings[i])) {
				int x = ((Actor) obj).posX >> 8;
				int y = ((Actor) obj).posY >> 8;

				if (GameMath.containsPoint(playerScore, x, y)) {
					addEntity(4 | i << 16, sortKey(1, 0, y));
				}
			}
		}
	}

	// Packs a layer kind and a y position into one sort key; kind 0 keeps the value as is.
	public static final int sortKey(int kind, int value, int pos) {
		if (kind == 0) {
			return value;
		}
		return kind << 16 | pos & 0xffff;
	}

	public static final void addEntity(int key, int value) {
		if (effectCount >= 50) {
			return;
		}
		explosionY[effectCount] = key;
		explosionX[effectCount] = value;
		effectCount++;
	}

	public static final void setViewport(int x, int y, int w, int h) {
		GameMath.setRectOffset(pathIndex, x, y, w, h);
		GameMath.inflateRect(playerScore, pathIndex, 100);
	}

	public static final void collectMapObjects(boolean groundLayer) {
		drawCount = 0;
		GameCanvas2.paused2 = groundLayer;
		traverseTree(0, 0, 0, 268435455, 268435455);
	}

	public static final void traverseTree(int node, int x1, int y1,
			int x2, int y2) {
		if (tileData[node] == 0) {
			if (isObjectInRect(tileMap[node] >> 1, playerScore)) {
				addLeaf(tileMap[node] >> 1);
			}
			return;
		}

		int left = tileData[node] & 0xffff;
		int right = tileData[node] >> 16 & 0xffff;

		GameMath.setRect(playerLives, x1, y1, x2, y2);

		if (clipNode(node, true, playerLives)) {
			if (GameMath.rectContainsRect(playerScore,
					GameMath.scratchRect)) {
				collectNode(left);
			} else if (GameMath.rectsIntersect(
					GameMath.scratchRect, playerScore)) {
				traverseTree(left, GameMath.scratchRect[0],
						GameMath.scratchRect[1],
						GameMath.scratchRect[2],
						GameMath.scratchRect[3]);
			}
		}

		GameMath.setRect(playerLives, x1, y1, x2, y2);

		if (clipNode(node, false, playerLives)) {
			if (GameMath.rectContainsRect(playerScore,
					GameMath.scratchRect)) {
				collectNode(right);
				return;
			}
			if (GameMath.rectsIntersect(GameMath.scratchRect,
					playerScore)) {
				traverseTree(right, GameMath.scratchRect[0],
						GameMath.scratchRect[1],
						GameMath.scratchRect[2],
						GameMath.scratchRect[3]);
			}
		}
	}

	public static final boolean clipNode(int node, boolean isLeft,
			int[] rect) {
		int axis = tileMap[node] & 1;
		int split = tileMap[node] >> 1;

		if (axis == 0) {
			if (split >= rect[0] && split <= rect[2]) {
				GameMath.setRect(GameMath.scratchRect, isLeft ? rect[0]
						: split, rect[1], isLeft ? split : rect[2],
						rect[3]);
				return true;
			}
			return false;
		}
		if (split >= rect[1] && split <= rect[3]) {
			GameMath.setRect(GameMath.scratchRect, rect[0],
					isLeft ? rect[1] : split, rect[2],
					isLeft ? split : rect[3]);
			return true;
		}
		return false;
	}

	public static final boolean isHidden(int index) {
		int flags;
		if (((flags = drawFlags[index] >> 16 & 0xff) & 8) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isAnimated(int index) {
		int flags;
		if (((flags = drawFlags[index] >> 16 & 0xff) & 128) != 0) {
			return true;
		}
		return false;
	}

	public static final void revealHiddenObjects() {
		for (int i = 0; i < mapEntryCount; i++) {
			if (isHidden(i)) {
				drawFlags[i] &= ~0x80000;
			}
		}
	}

	public static final boolean isObjectInRect(int index, int[] rect) {
		int spriteIndex = drawFlags[index] >> 0 & 0xff;
		int x = drawKeys[index] & 0xffff;
		int y = drawKeys[index] >> 16 & 0xffff;
		int frame = drawFlags[index] >> 8 & 0xff;
		if (isAnimated(index)) {
			for (int j = 0; j < 12; j++) {
				if (cellIndices[j] == index) {
					frame = cellSprites[j].getFrameValue();
					break;
				}
			}
		}

		int flags = drawFlags[index] >> 16 & 0xff;

		sprites[spriteIndex].renderToBuffer(frame, x, y, flags);

		if (GameMath.rectsIntersect(rect, Sprite.frameSize)) {
			return true;
		}
		return false;
	}

	public static final void collectNode(int node) {
		if (tileData[node] == 0) {
			addLeaf(tileMap[node] >> 1);
			return;
		}
		collectNode(tileData[node] & 0xffff);
		collectNode(tileData[node] >> 16 & 0xffff);
	}

	public static final void addLeaf(int node) {
		if (drawCount >= 100) {
			return;
		}
		if (isObjectInRect(node, pathIndex)) {
			if (isHidden(node)) {
				return;
			}
			int type = drawFlags[node] >> 24 & 0xff;
			if (paused2 && type != 0) {
				return;
			}
			if (!paused2 && type == 0) {
				return;
			}
			int value = drawKeys[node] >> 16 & 0xffff;
			positions[drawCount] = node;
			projectileX[drawCount] = sortKey(type, 
					itemTypes[node], value);
			drawCount++;
		}
	}

	public static final void setFlagBits(int index, int bits) {
		drawFlags[index] |= (drawFlags[index] >> 16 & 0xff | bits) << 16;
	}

	public static final int findIndex(int key, int value) {
		for (int index = 0; index < mapLayout.length >> 2; index++) {
			if (key == mapLayout[4 * index]
					&& value == mapLayout[4 * index + 1]) {
				return index;
			}
		}
		return -1;
	}

	public final void update(long now) {
		try {
			switch (cursorX) {
			case 0:
				if (loadStep >= 7) {
					changeState(2);
					boss.setMode(1);
				} else {
					advanceLoading();
				}
				break;

			case 1:
				updateGame();
				break;

			case 2:
				boss.tick();
				break;

			case 3:
				if (audio.isOpen()) {
					audio.update();
				} else {
					changeState(2);
				}
				if (MenuScreen.musicDelay > 0) {
					MenuScreen.musicDelay--;
					if (MenuScreen.musicDelay == 0
							&& displayHandler.enabled) {
						displayHandler.stopCurrent();
						playSoundLooped(6);
						MenuScreen.musicDelay = -1;
					}
				}
				break;

			case 4:
				if (level < 11) {
					runLoadStep();
				} else {
					if (continueAvailable) {
						Camera.state = 0;

						startLevel();
					}
				}
				break;

			case 5:
				if (!AppConfig.exitEnabled) {
					if (AppConfig.skipPrompt) {
						changeState(0);
					}
					if (SplashCanvas.finished) {
						displayHandler.setEnabled(true);
					} else {
						displayHandler.setEnabled(false);
					}
				}

				if (GameCanvas.isKeyPressed(524352)) {
					displayHandler.setEnabled(false);
					changeState(0);
					totalPlaytime = now;
				}

				if (GameCanvas.isKeyPressed(4144)) {
					displayHandler.setEnabled(true);
					changeState(0);
					totalPlaytime = now;
				}
				break;

			case 6:
				if (now - totalPlaytime > 2500L) {
					changeState(0);
				}

				Thread.sleep(10L);
				break;

			case 7:
				if (GameCanvas.isKeyPressed(524352)) {
					changeState(2);
				}

				if (GameCanvas.isKeyPressed(4144)) {
					if (AppConfig.exitEnabled) {
						SDKMIDlet.d();
					}
				}
				break;

			case 8:
				if (GameCanvas.isKeyPressed(524352)) {
					changeState(2);
				}
				if (GameCanvas.isKeyPressed(4144)) {
					hasPendingMenu = false;
					for (int i = 0; i < achievementCount; i++) {
						achievementShown[i] = false;
					}
					saveAchievements();
					boss.openLevel(boss.pendingLevel);
				}
				break;

			case 9:
				if (GameCanvas.wasKeyPressed(513)) {
					if (--savedLevel < 0) {
						savedLevel = itemCount - 1;
					}
				} else if (GameCanvas.wasKeyPressed(32770)) {
					savedLevel = (savedLevel + 1) % itemCount;
				}
				if (GameCanvas.isKeyPressed(4144)) {
					Dispatcher.setLanguage(savedLevel);
					changeState(5);
				}
				break;

			case 10:
				if (GameCanvas.isKeyPressed(524352)) {
					changeState(2);
				}

				if (GameCanvas.isKeyPressed(4144)) {
					try {
						((MIDlet) SDKMIDlet.b)
								.platformRequest(ResourceLoader.link.getUrl());
					} catch (Exception err) {
						err.printStackTrace();
					}
					SDKMIDlet.d();
				}
				break;
			}

		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	public static final void setState(byte newMapType, boolean saveFirst,
			boolean skipBriefing) {
		if (saveFirst) {
			saveState();
		}
		TileMap.clipEnabled = false;
		TileMap.forceRedraw = false;
		TileMap.tilesLoaded = false;
		mapType = newMapType;
		switch (mapType) {
		case 2:
			TileMap.tilesLoaded = false;
			Sprite.setAltBank(true);
			break;
		case 3:
			TileMap.tilesLoaded = false;
			Sprite.setAltBank(true);
			break;
		default:
			Sprite.setAltBank(false);
			break;
		}

		continueAvailable = skipBriefing;
		changeState(4);
	}

	public static final void scaleDown() {
		for (int i = 0; i < spriteCount; i++) {
			sprites2[i].posX >>= 1;
			sprites2[i].posY >>= 1;
			if (sprites2[i].waypointData != null) {
				int length = sprites2[i].waypointData.length;
				for (int j = 0; j < length >> 1; j++) {
					sprites2[i].waypointData[j << 1] >>= 1;
					sprites2[i].waypointData[(j << 1) + 1] >>= 1;
				}
			}
			if (sprites2[i].state == 7) {
				sprites2[i].pathLength = 0;
			}
		}
		for (int i = 0; i < hazards.length; i++) {
			if (hazards[i] != null) {
				hazards[i].data[9] >>= 1;
			}
		}
		for (int i = 0; i < npcCount2; i++) {
			npcs[i].posX >>= 1;
			npcs[i].posY >>= 1;
			npcs[i].maxSpeed >>= 1;
			if (npcs[i].pathPoints != null) {
				int length = npcs[i].pathPoints.length;
				for (int j = 0; j < length >> 1; j++) {
					npcs[i].pathPoints[j << 1] >>= 1;
					npcs[i].pathPoints[(j << 1) + 1] >>= 1;
				}
			}
		}
		for (int i = 0; i < mapEntryCount; i++) {
			drawKeys[i] = drawKeys[i] >> 17 << 16
					| (drawKeys[i] & 0xffff) >> 1;
		}
		for (int i = 0; i < itemCount2; i++) {
			if (Actor.isActor(
					buildings[i])) {
				((Actor) buildings[i]).posX >>= 1;
				((Actor) buildings[i]).posY >>= 1;
			}
		}
		for (int i = 0; i < npcCount; i++) {
			npcs2[i].posX >>= 1;
			npcs2[i].posY >>= 1;
		}
		for (int i = 0; i < generatorCount; i++) {
			generators[i].posX >>= 1;
			generators[i].posY >>= 1;
		}
	}

	public static final void layoutMessageBox(int layout, int extra) {
		shakeIndex = 0;
		if (layout == 10 || layout == 9) {
			bannerY = 220;
		} else {
			bannerY = 155;
		}
		bannerX = 8;
		stage = (byte) layout;
		Dispatcher.setFont(cachedArgs[0]);
		if (messageArg != -1) {
			bannerX += 4;
			bannerX += Dispatcher.lineHeight();
		}
		if (iconId2 != -1) {
			currentText = Dispatcher
					.getString(iconId2, currentText);
			glyphBuffer = Dispatcher.wrapText(currentText,
					glyphBuffer, bannerY - 10, (short) 124);
			bannerX += glyphBuffer[0] * Dispatcher.lineHeight();
		}
	}

	public static final void measureMessageBox() {
		bannerX = 8;
		Dispatcher.setFont(cachedArgs[0]);
		if (messageArg != -1) {
			bannerX += 4;
			bannerX += Dispatcher.lineHeight();
		}
		if (iconId2 != -1) {
			currentText = Dispatcher
					.getString(iconId2, currentText);
			glyphBuffer = Dispatcher.wrapText(currentText,
					glyphBuffer, bannerY - 10, (short) 124);
			bannerX += glyphBuffer[0] * Dispatcher.lineHeight();
		}
	}

	public static final void loadResources() {
		if (sprites[13] == null) {
			try {
				if (sprites[13] == null) {
					DataReader reader = new DataReader(1);
					Sprite sprite;
					(sprite = new Sprite(13))
							.loadData(reader);
					reader.close();
					loadBanks(sprite, 2, 0);
					sprites[13] = sprite;
					DataReader.releaseBuffers();
				}
				if (cachedArgs[2] == null
						|| cachedArgs[3] == null) {
					byte[] data = DataReader.readBytes(3);
					musicSlots = DataReader.readImages(4, new int[] {
							-1, 5 });
					cachedArgs[2] = Dispatcher.createFont(
							musicSlots[0], data);
					cachedArgs[3] = Dispatcher.createFont(
							musicSlots[1], data);
					musicSlots = null;
					DataReader.releaseBuffers();
				}
				DataReader.releaseBuffers();
			} catch (IOException err) {
				err.printStackTrace();
			}
		}
	}

	public static final void changeState(int screen) {
		if (cursorX == screen) {
			return;
		}

		GameCanvas.resetKeys(0);

		try {
			Thread.sleep(10L);
		} catch (Exception err) {
		}
		if (displayHandler != null) {
			displayHandler.stopCurrent();
		}
		Sprite.altStatePushed = false;

		switch (cursorX) {
		case 0:
			loadStep = loadPercent = 0;
			logoImage = null;
			DataReader.releaseBuffers();
			break;

		case 4:
			bonus = 0;
			break;
		}

		switch (screen) {
		case 0:
			loadResources();
			loadStep = 0;
			levelIndex2 = -1;
			break;

		case 1:
			sprites[13] = null;
			cachedArgs[3] = null;
			cachedArgs[2] = null;
			System.gc();
			mode = lastKeyState;
			break;

		case 2:
			boss.startOpening();
			debugOverlay = true;
			break;

		case 3:
			Dispatcher.loadTexts(2);
			audio.open("mnu");
			MenuScreen.musicDelay = 20;
			break;

		case 4:
			level = 0;
			retryCount = 0;
			break;

		case 6:
			logoImage = DataReader
					.loadImage(0);
			break;
		}

		cursorX = screen;
	}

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
            int unitX = -1;
            int unitY = -1;
            if (spriteIndex >= 0 && spriteIndex < spriteCount && sprites2[spriteIndex].state != 1) {
                unitX = sprites2[spriteIndex].posX >> 8;
                unitY = sprites2[spriteIndex].posY >> 8;
            }
            vm.pushCurrent(0);
            vm.pushCurrent(unitX);
            vm.pushCurrent(unitY);
            vm.pushCurrent(0);
            break;
        }
        case 3: {
            final int attackerIndex = vm.readShort();
            sprites2[attackerIndex].setState(2);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 6: {
            final int crouched = vm.readShort();
            final int unitIndex = vm.readShort();
            sprites2[unitIndex].setEngaged(crouched == 1);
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
            final int npcAction = vm.readNext();
            for (int k = 0; k < npcCount2; ++k) {
                final int distance = GameMath.approxDistance(player.posX - npcs[k].posX, player.posY - npcs[k].posY) >> 8;
                if (distance < distThreshold) {
                    applyFlag(npcs[k], (byte) (npcAction & 0xFF));
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 9: {
            final int explosiveTag = vm.readShort();
            for (int l = 0; l < itemCount2; ++l) {
                final ObjectScript obj = (Actor) buildings[l];
                if (buildings[l].type == 15 && buildings[l].mode == explosiveTag && buildings[l].shorts[1] != 1) {
                    explode(obj.posX, obj.posY, 9, GameMath.nextRandomBelow(1), 106, 100, (byte) 0);
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 10: {
            final int titleTextId = vm.readShort();
            final int bodyTextId = vm.readShort();
            final int layout = vm.readNext();
            if (!bannerVisible) {
                startLevel(titleTextId, bodyTextId, layout);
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
            final int kindAction = vm.readNext() & 0xFF;
            applyFlagsToKind((byte) kind, (byte) kindAction);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 14: {
            final int unitId = vm.readShort();
            final int tileX = vm.readShort();
            final int tileY = vm.readShort();
            sendUnitTo(unitId, tileX, tileY);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 15: {
            final int dialogTextId = vm.readShort();
            final int msgX = vm.readShort();
            final int msgY = vm.readShort();
            showDialog(dialogTextId, msgX, msgY, 6, 0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 16: {
            final int newMapType = vm.readShort();
            if (newMapType == 1) {
                setState((byte) 1, true, true);
            } else if (newMapType == 2) {
                setState((byte) 2, false, true);
            } else {
                setState((byte) 3, true, true);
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
            final int tag = vm.readShort();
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
            final int count = (n == 0) ? spriteCount : npcCount2;
            final ObjectScript[] units = (n == 0) ? sprites2 : npcs;
            for (int ui = 0; ui < count; ++ui) {
                if (units[ui].mode == tag) {
                    currentUnit = units[ui];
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
            final int flagsToSet = vm.readNext();
            setUnitFlags(n, (byte) flagsToSet);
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
            final int radius = vm.readShort();
            final int strength = vm.readShort();
            explode(tileX << 8, tileY << 8, 9, 1, radius, strength, (byte) 0);
            for (int i3 = 0; i3 < 5; ++i3) {
                vm.pushCurrent(0);
            }
            break;
        }
        case 22: {
            vm.readShort();
            vm.readShort();
            vm.pushCurrent(0);
            vm.pushCurrent(Camera.cameraX + 120);
            vm.pushCurrent(Camera.cameraY + 160);
            break;
        }
        case 23: {
            int viewX = vm.readShort();
            int viewY = vm.readShort();
            currentUnit = null;
            if (mapType == 2) {
                viewX >>= 1;
                viewY >>= 1;
            }
            Camera.setPosition(viewX << 8, viewY << 8);
            updateCamera();
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 24: {
            final int newMode = vm.readShort();
            setState(newMode);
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
            boolean found = false;
            for (int h = 0; h < spriteCount; ++h) {
                if (sprites2[h].mode == n) {
                    vm.pushCurrent(sprites2[h].state);
                    found = true;
                    break;
                }
            }
            if (!found) {
                vm.pushCurrent(-1);
                break;
            }
            break;
        }
        case 27: {
            final int n = vm.readShort();
            final int unitState = vm.readShort();
            for (int j = 0; j < spriteCount; ++j) {
                if (sprites2[j].mode == n) {
                    sprites2[j].setState(unitState);
                    break;
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 28: {
            startLevel(-1);
            vm.pushCurrent(0);
            break;
        }
        case 29: {
            closeShutter(-1);
            vm.pushCurrent(0);
            break;
        }
        case 30: {
            final int started = vm.readNext();
            if (started == 0) {
                gameStarted = false;
                bannerVisible = false;
            } else {
                gameStarted = true;
                bannerVisible = false;
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 31: {
            final int n = vm.readShort();
            final int dialogPosX = vm.readShort();
            final int dialogPosY = vm.readShort();
            final int portraitFrame = vm.readNext();
            if (autoSave) {
                showDialog(n, dialogPosX, dialogPosY, 7, portraitFrame);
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
            int panY = vm.readShort();
            currentUnit = null;
            if (mapType == 2) {
                n >>= 1;
                panY >>= 1;
            }
            Camera.moveTo(n << 8, panY << 8, 4);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 35: {
            final int mode = vm.readShort();
            final PathWalker queriedWalker = this.findWalkerByTag(mode);
            vm.pushCurrent(queriedWalker.state);
            vm.pushCurrent(0);
            break;
        }
        case 36: {
            final int n = vm.readShort();
            final int walkerState = vm.readShort();
            final PathWalker orderedWalker = this.findWalkerByTag(n);
            if (orderedWalker != null) {
                orderedWalker.setState(walkerState);
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 37: {
            final int mode = vm.readShort();
            final PathWalker movedWalker = this.findWalkerByTag(mode);
            final int nX = vm.readShort();
            movedWalker.posX = (nX << 8);
            final int nY = vm.readShort();
            movedWalker.posY = (nY << 8);
            movedWalker.waiting = false;
            movedWalker.setState(0);
            movedWalker.pathStep = 0;
            movedWalker.pathLength = 0;
            for (int i6 = 0; i6 < 4; ++i6) {
                vm.pushCurrent(0);
            }
            break;
        }
        case 38: {
            final int mode = vm.readShort();
            final PathWalker soundWalker = this.findWalkerByTag(mode);
            soundWalker.soundId = vm.readShort();
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 39: {
            final int n = vm.readNext();
            final int n2 = vm.readShort();
            final int inputKey = vm.readShort();
            if (n == 1) {
                player.enqueueInput(inputKey);
            } else if (n == 2) {
                final PlayerUnit inputWalker = this.findWalkerByTag(n2);
                if (inputWalker != null) {
                    inputWalker.enqueueInput(inputKey);
                }
            } else if (n == 3) {
                for (int n3 = 0; n3 < spriteCount; ++n3) {
                    if (sprites2[n3].mode == n2) {
                        sprites2[n3].selectedItem = inputKey;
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
            final boolean overlaps = GameMath.rectsOverlap(playerX, playerY2, n, n4, vm.readShort(), vm.readShort(), vm.readShort(), vm.readShort());
            vm.pushCurrent(overlaps ? 1 : 0);
            for (int i7 = 0; i7 < 6; ++i7) {
                vm.pushCurrent(0);
            }
            break;
        }
        case 43: {
            final int mode = vm.readShort();
            final PathWalker pointWalker = this.findWalkerByTag(mode);
            vm.pushCurrent(pointWalker.pointIndex);
            vm.pushCurrent(0);
            break;
        }
        case 44: {
            final int n = vm.readShort();
            final int value14 = vm.readShort();
            final PathWalker pathWalker = this.findWalkerByTag(n);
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
            final boolean requested = flag == 1;
            final boolean scrolling = (scrollReverse && currentStage < scrollLevels.length) || (!scrollReverse && currentStage >= 0);
            if (requested != advancing && !scrolling) {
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
            final PathWalker markedWalker = this.findWalkerByTag(mode);
            markedWalker.pointX[pointIndex] |= 1 << bit;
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
            final PathWalker unmarkedWalker = this.findWalkerByTag(mode);
            unmarkedWalker.pointX[pointIndex] &= ~(1 << bit);
            for (int n8 = 0; n8 < 4; ++n8) {
                vm.pushCurrent(0);
            }
            break;
        }
        case 49: {
            final int n = vm.readShort();
            final Tile unit = this.findUnitByTag(n);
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
                    generators[n9].activate(player.posX >> 8, player.posY >> 8);
                    break;
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 51: {
            final int command = vm.readShort();
            this.pushMessage(command);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 52: {
            final int n = vm.readShort();
            final int flagsToClear = vm.readNext();
            clearUnitFlags(n, (byte) flagsToClear);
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
            final int wallX = vm.readShort();
            final int wallY = vm.readShort();
            clearDestructible(wallX, wallY);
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
            final Tile waypointUnit = this.findUnitByTag(mode);
            if (n < waypointUnit.waypointFlags.length) {
                if (n2 == 1) {
                    waypointUnit.waypointFlags[n] |= 0x1;
                }
                else {
                    waypointUnit.waypointFlags[n] &= 0xFFFFFFFE;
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
            cursorX2 = value;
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
            revealHiddenObjects();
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
                if (particles[n10].mode == mode) {
                    particles[n10].setState(1);
                }
            }
            break;
        }
        case 62: {
            if (!GameCanvas2.achievementUnlocked[19]) {
                GameCanvas2.achievementUnlocked[19] = true;
                achievementIndex = 19;
                saveAchievements();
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
            moveObjective(n, tx, ty);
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
                if (particles[n11].mode == mode) {
                    particles[n11].setState(2);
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

    public final void moveObjective(final int objectiveId, final int tx, final int ty) {
        for (int i = 0; i < bossCount; ++i) {
            if (actors[i].mapNameIndex == objectiveId) {
                actors[i].ox = tx << 8;
                actors[i].oy = ty << 8;
            }
        }
    }

    public final PathWalker findWalkerByTag(final int tag) {
        for (int i = 0; i < npcCount2; ++i) {
            if (npcs[i].mode == tag) {
                return npcs[i];
            }
        }
        return null;
    }

    public final void showDialog(final int textId, final int x, final int y, final int layout, final int portraitFrame) {
        board.animId = 15;
        board.setFrame(portraitFrame);
        board.flags |= 0x800;
        if (layout == 6) {
            final int panX = x << 8;
            final int panY = (y + 80 + 10) << 8;
            dialogX = (short) x;
            dialogY = (short) y;
            dialogId = (short) textId;
            dialogPixelX = Camera.offsetX + 30720;
            dialogPixelY = Camera.offsetY + 40960;
            Camera.moveTo(panX, panY, 4);
        }
        else {
            dialogX = (short) x;
            dialogY = (short) y;
            dialogId = (short) textId;
        }
        showMessage(dialogId, layout, portraitFrame);
        setState(4);
    }

    public final void sendUnitTo(final int tag, final int tx, final int ty) {
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites2[i].mode == tag && sprites2[i].state != 1 && sprites2[i].state != 17) {
                sprites2[i].moveX = tx << 8;
                sprites2[i].moveY = ty << 8;
                sprites2[i].setState(11);
                return;
            }
        }
    }

    public final void setUnitFlags(final int tag, final byte bits) {
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites2[i].mode == tag) {
                sprites2[i].flags |= bits;
            }
        }
    }

    public final void clearUnitFlags(final int tag, final byte bits) {
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites2[i].mode == tag) {
                sprites2[i].flags &= ~bits;
            }
        }
    }

    public final Tile findUnitByTag(final int tag) {
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites2[i].mode == tag) {
                return sprites2[i];
            }
        }
        return null;
    }

    public static final void applyFlagsToKind(final byte kind, final byte action) {
        for (int i = 0; i < npcCount2; ++i) {
            if (npcs[i] != null && npcs[i].mode2 == kind) {
                applyFlag(npcs[i], action);
            }
        }
    }

    private static void applyFlag(final PathWalker pathWalker, final byte action) {
        if (pathWalker == null) {
            return;
        }
        switch (action) {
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

    public static final void startLevel(final int messageArg, final int textId, final int layout) {
        openMessageBox(messageArg, textId, layout, 0);
    }

    public static final void openMessageBox(final int messageArg, final int textId, final int layout, final int extra) {
        if (GameCanvas2.messageStart != -1L) {
            GameCanvas2.bannerWidth = 30;
        }
        else {
            GameCanvas2.bannerWidth = 0;
        }
        GameCanvas2.messageArg = messageArg;
        if (GameCanvas2.sendPhase == 1) {
            if (ResourceLoader.reader.readUnsignedByte() == 1) {
                GameCanvas2.iconId2 = 329;
            }
            else if (ResourceLoader.reader.readUnsignedByte() == 0) {
                GameCanvas2.iconId2 = 330;
            }
        }
        else if (GameCanvas2.sendPhase == 2 && GameCanvas2.iconId2 == 271) {
            GameCanvas2.iconId2 = 336 + (GameCanvas2.sendRetries - 1);
        }
        else {
            GameCanvas2.iconId2 = textId;
        }
        if (GameCanvas2.preview != null) {
            GameCanvas2.preview.setSequenceIndex(0);
        }
        layoutMessageBox(layout, extra);
        setState(3);
    }

    public static final void showMessage(final int textId, final int layout, final int extra) {
        setMessage(-1, textId, layout, extra);
    }

    public static final void setMessage(final int messageArg, final int textId, final int layout, final int extra) {
        GameCanvas2.messageArg = messageArg;
        GameCanvas2.iconId2 = textId;
        layoutMessageBox(layout, extra);
    }

	public static boolean menuFinished;

	public final int getSetting(int key) {
		int value = 0;

		switch (key) {
			case 0: {
				value = this.spriteCount;
				break;
			}

			case 1: {
				value = this.levelComplete ? 1 : 0;
				break;
			}

			case 2: {
				value = this.ammoRefillEnabled ? 1 : 0;
				break;
			}

			case 3: {
				value = 240;
				break;
			}

			case 4: {
				value = 320;
				break;
			}

			case 5: {
				value = this.bridgeBuilt ? 1 : 0;
				break;
			}

			case 6: {
				value = this.focus;
			}
		}

		return value;
	}

	public final void setSetting(int index, int value) {
		switch (index) {
			case 0:
				break;

			case 1:
				this.levelComplete = value != 0;
				break;

			case 5:
				this.bridgeBuilt = value != 0;
				break;

			case 6:
				this.focus = value;
				break;
		}

	}

	public final int getGlobalCount() {
		return 50;
	}

	public final void paintHudLayer(GfxCanvas device) {
		this.paintHud(device);
	}

	public final void paintHud(GfxCanvas device) {
		if (!this.gameStarted) {
			return;
		}
		
		this.sprites[7].renderToBuffer(0, 0, 0, 0);
		this.sprites[7].drawFrame(0, 5, 311 - Sprite.frameSize[3], 0);
		int buttonW = Sprite.frameSize[2];
		int buttonH = Sprite.frameSize[3];
		
		if (this.player.state == 8) {
			this.drawButton(-1, buttonW, buttonH, true, false);
		} else if (this.player.engaged || this.player.attackPending || this.player.state == 13
				|| GameMath.testBits(this.levelTable[this.currentLevel][6], 2)) {
			this.drawButton(-3, buttonW, buttonH, true, false);
		} else {
			this.drawButton(this.counters[1], buttonW, buttonH, !this.hasAlert || (this.frameTicks & 2L) != 0L, false);
		}

		if (this.counters[1] == 1 || this.player.state == 8 || this.player.state == 13 || this.player.engaged
				|| this.player.attackPending || GameMath.testBits(this.levelTable[this.currentLevel][6], 2)) {
			this.sprites[7].renderToBuffer(8, 0, 0, 0);
			this.sprites[5].drawFrame(21, 5 + (Sprite.frameSize[2] >> 1), this.getBottomY(), 17);
		} else {
			Dispatcher.setFont(this.cachedArgs[0]);
			this.sprites[7].renderToBuffer(8, 0, 0, 0);
			this.fontBuffer.reset(0);
			this.fontBuffer.append(this.counters[2]);
			Dispatcher.drawText(this.fontBuffer, 5 + (Sprite.frameSize[2] >> 1), this.getBottomY(), 17);
		}

		boolean visible = true;
		if (this.counters[4] != 0) {
			if (this.counters[5] % 14 < 7) {
				visible = false;
			}

			if (this.counters[5]-- == 0) {
				if (this.player.pendingAction == null || this.player.pendingAction.state != 0) {
					this.counters[4] = 0;
				} else {
					this.counters[5] = 28;
				}
			}
		}

		if ((this.player.spellCount > 1 || this.player.state == 8
				|| (this.player.pendingAction != null && this.player.pendingAction.state == 0))
				&& !GameMath.testBits(this.levelTable[this.currentLevel][6], 2) && (visible || (this.counters[4] & 1) == 0)) {
			this.sprites[7].renderToBuffer(7, 0, 0, 0);
			this.sprites[7].drawFrame(7, 10, 319 - Sprite.frameSize[3], 0);
		}

		if (!GameMath.testBits(this.levelTable[this.currentLevel][6], 2)) {
			if (this.player.pendingAction == null || this.player.pendingAction.state != 0) {
				for (int i = 0; i < this.player.spellCount; ++i) {
					if (i != this.player.currentSlot && (visible || isMarkerSteady(this.player.spells[i].data[0]))) {
						this.drawMarker(this.player.spells[i].data[0], buttonW, buttonH);
					}
				}

				if (this.player.state == 8) {
					this.drawMarker(this.player.spells[this.player.currentSlot].data[0], buttonW, buttonH);
				}
			} else {
				if (visible) {
					this.drawMarker(-1, buttonW, buttonH);
				}

			}
		}
	}

	public static final void paintAirStrikeHud(GfxCanvas device) {
		Sprite.pushAltState(false);
		sprites[5].drawFrame(24, 120, 160, 3);
		Sprite.popAltState();
		int angleRnd = GameMath.randomInRange(567790, 567990);
		fontBuffer.reset(0);
		fontBuffer.append("ANG:");
		fontBuffer.append(angleRnd);
		Dispatcher.drawText(fontBuffer, 240, 0, 24);
		fontBuffer.reset(0);
		fontBuffer.append("GBU-28 : ");
		fontBuffer.append(alertTimer - firstItem - 1);
		int fontHeight = Dispatcher.lineHeight();
		int textWidth = Dispatcher.measureText(fontBuffer);
		int boxX = 0;
		int y = 296 - fontHeight;

		if (!bridgeBuilt) {
			fillColorRect(device, 7829367, boxX + 2, y, textWidth + 4, fontHeight + 4);
			Dispatcher.drawText(fontBuffer, boxX + 4 + (textWidth / 2), y + (2), 17);

			if (fileData != null) {
				fontBuffer.reset(0);
				currentText = Dispatcher.getString(61, currentText);
				fontBuffer.append(currentText).append(" : ");
				int remaining = fileData.length - alertCount;
				fontBuffer.append(remaining);
				fontHeight = Dispatcher.lineHeight();
				textWidth = Dispatcher.measureText(fontBuffer);
				boxX = 234 - textWidth;
				y = 296 - fontHeight;
				fillColorRect(device, 7829367, boxX, y, textWidth + 4, fontHeight + 4);
				Dispatcher.drawText(fontBuffer, boxX + 2 + (textWidth / 2), y + 2, 17);
			}

		}

		y = (320 - ((fontHeight * 4) + 3 + 3)) >> 1;
		fontBuffer.reset(0);
		fontBuffer.append(Camera.offsetX + focusX);
		Dispatcher.drawText(fontBuffer, 0, y, 20);
		fontBuffer.reset(0);
		y += (fontHeight + 2);
		fontBuffer.append(Camera.offsetY + focusY);
		Dispatcher.drawText(fontBuffer, 0, y, 20);
		y += (fontHeight + 2);
		Dispatcher.drawText(messageTexts[0], 0, y, 20);
		y += (fontHeight + 2);
		Dispatcher.drawText(messageTexts[1], 0, y, 20);
		y = (320 - (((fontHeight * 9) + 10) + 54)) >> 1;
		fontBuffer.reset(0);
		fontBuffer.append("N");
		Dispatcher.drawText(fontBuffer, 240, y, 24);
		y += (fontHeight + 2);
		fontBuffer.reset(0);
		fontBuffer.append("T");
		Dispatcher.drawText(fontBuffer, 240, y, 24);
		y += (fontHeight + (2 * 9) );
		fontBuffer.reset(0);
		fontBuffer.append("S");
		Dispatcher.drawText(fontBuffer, 240, y, 24);
		y += (fontHeight + 2);
		fontBuffer.reset(0);
		fontBuffer.append("F");
		Dispatcher.drawText(fontBuffer, 240, y, 24);
		y += (fontHeight + (2 * 9) );
		fontBuffer.reset(0);
		fontBuffer.append("O");
		Dispatcher.drawText(fontBuffer, 240, y, 24);
		y += (fontHeight + (2));
		fontBuffer.reset(0);
		fontBuffer.append("Z");
		Dispatcher.drawText(fontBuffer, 240, y, 24);
		y += (fontHeight + (2 * 9));
		fontBuffer.reset(0);
		fontBuffer.append("T");
		Dispatcher.drawText(fontBuffer, 240, y, 24);
		y += (fontHeight + (2));
		fontBuffer.reset(0);
		fontBuffer.append("G");
		Dispatcher.drawText(fontBuffer, 240, y, 24);
		y += (fontHeight + 2);
		fontBuffer.reset(0);
		fontBuffer.append("T");
		Dispatcher.drawText(fontBuffer, 240, y, 24);
		drawTargetingFrame(device);
	}

	// Corner brackets of the map-2 targeting view, inside the text columns.
	public static final void drawTargetingFrame(GfxCanvas device) {
		device.setColor(16777215);
		device.drawLine(30, 30, 50, 30);
		device.drawLine(30, 30, 30, 50);
		device.drawLine(210, 30, 190, 30);
		device.drawLine(210, 30, 210, 50);
		device.drawLine(30, 260, 50, 260);
		device.drawLine(30, 260, 30, 240);
		device.drawLine(210, 260, 190, 260);
		device.drawLine(210, 260, 210, 240);
	}

	private void drawMarker(int weaponType, int buttonW, int buttonH) {
		int frameId = 16;
		int sheetId = 7;
		sprites[sheetId].renderToBuffer(frameId, 0, 0, 0);
		int x = 84 - Sprite.frameSize[2] + (3 << 1);
		int y = 320 - (9 + buttonH >> 2) - (2 << 1) - 1;

		switch (weaponType) {
		case 0:
			frameId = 13;
			sprites[sheetId].renderToBuffer(frameId, 0, 0, 0);
			x = 84 - Sprite.frameSize[2] + (0 << 1);
			y = 320 - (9 + buttonH >> 2) - (1 << 1);
			break;

		case 1:
			frameId = 4;
			sprites[sheetId].renderToBuffer(frameId, 0, 0, 0);
			x = 84 - Sprite.frameSize[2] - (1 << 1);
			y = 320 - (9 + buttonH) + (1 << 1) + 1;
			break;

		case 2:
			frameId = 6;
			sprites[sheetId].renderToBuffer(frameId, 0, 0, 0);
			x = 84 - Sprite.frameSize[2] + (0 << 1);
			y = 320 - (9 + buttonH >> 1) + (1 << 1) + 1;
			break;

		case 3:
			frameId = 5;
			sprites[sheetId].renderToBuffer(frameId, 0, 0, 0);
			x = 84 - Sprite.frameSize[2] - (1 << 1);
			y = 320 - (9 + buttonH >> 2) - (9 + buttonH >> 1) + (0 << 1);
			break;
		}

		sprites[sheetId].drawFrame(frameId, x, y, 0);
	}

	public static final boolean isMarkerSteady(int weaponType) {
		switch (weaponType) {

		case 0:
			if ((counters[4] & 16) == 0) {
				return true;
			}
			return false;

		case 1:
			if ((counters[4] & 8) == 0) {
				return true;
			}
			return false;

		case 2:
			if ((counters[4] & 4) == 0) {
				return true;
			}
			return false;

		case 3:
			if ((counters[4] & 2) == 0) {
				return true;
			}
			return false;

		default:
			return true;
		}
	}

	public final void drawButton(int attackType, int buttonW, int buttonH, boolean visible, boolean force) {
		int barSize = 0;
		int buttonFrame = 0;
		int barId = -1;

		switch (attackType) {

			case 0:
				buttonFrame = 3;
				barSize = 20;
				barId = 2;
				break;

			case 1:
				buttonFrame = 10;
				barSize = 10;
				barId = 2;
				break;

			case 2:
				buttonFrame = 12;
				barSize = 6;
				barId = 14;
				break;

			case 3:
				buttonFrame = 11;
				barSize = 2;
				barId = 15;
				break;

			case -1:
				buttonFrame = 17;
				break;

			case -2:
				buttonFrame = 17;
				break;

			case -3:
				buttonFrame = 28;
				break;
		}

		if (!force) {
			int bottomY = this.getBottomY();
			this.sprites[7].renderToBuffer(8, 0, 0, 0);
			int segmentHeight = Sprite.frameSize[3];
			int segmentWidth = Sprite.frameSize[2];

			for (int i = 1; i <= barSize; ++i) {
				this.sprites[7].drawFrame(8, 5, bottomY - i * segmentHeight, 0);
			}

			this.sprites[7].renderToBuffer(9, 0, 0, 0);
			this.sprites[7].drawFrame(9, 5, bottomY - barSize * segmentHeight - Sprite.frameSize[3], 0);

			if (barId > 0) {
				boolean drawBar = true;

				if ((counters[4] & 64) != 0) {

					if (counters[5] % 14 < 7) {
						drawBar = false;
					}

					if (counters[5]-- == 0) {
						counters[4] = 0;
					}
				}

				if (drawBar) {
					bottomY = this.getBottomY();
					this.sprites[7].renderToBuffer(barId, 0, 0, 0);
					int barX = 5 + (segmentWidth - Sprite.frameSize[2] >> 1);

					if (barId != 15) {
						for (int i = 1; i <= this.counters[3]; ++i) {
							this.sprites[7].drawFrame(barId, barX, bottomY - i * Sprite.frameSize[3], 0);
						}
					} else {
						this.sprites[7].drawFrame(barId, barX, bottomY - Sprite.frameSize[3], 0);
					}
				}
			}
		}

		this.sprites[7].renderToBuffer(buttonFrame, 0, 0, 0);

		if (visible) {
			int x = force ? (240) - 5 - (Sprite.frameSize[2] - Sprite.frameSize[0]) : 5 - (Sprite.frameSize[2] - buttonW >> 1);
			int y = force ? 297 - (buttonH << 1) : 311 - (Sprite.frameSize[3] - buttonH >> 1) - buttonH;
			this.sprites[7].drawFrame(buttonFrame, x, y, 0);
		}
	}

	public final int getBottomY() {
		this.sprites[7].renderToBuffer(0, 0, 0, 0);
		int bottomY = 311 - Sprite.frameSize[3];
		return bottomY;
	}

	public static final void initLabels() {

		for (int i = 0; i < 2; ++i) {
			messageTexts[i] = new TextBuffer(5, 0);
			messageTexts[i].setCharAt(0, (char) GameMath.randomInRange(65, 90));
			messageTexts[i].setCharAt(1, (char) GameMath.randomInRange(65, 90));
			messageTexts[i].append(GameMath.randomInRange(100, 1000));
		}

	}

	public final void updateHudValues() {

		if (this.player.charges[this.player.currentSlot] == 0 && !this.hasAlert) {
			this.hasAlert = true;
			this.lastSaveTime = this.frameTicks;
		}

		if (this.hasAlert && this.player.charges[this.player.currentSlot] != 0) {
			this.hasAlert = false;
		} else {

			if (this.hasAlert && this.frameTicks - this.lastSaveTime > 10L) {
				this.hasAlert = false;
				this.selectSlotWithAmmo();
			}

			this.counters[1] = (short) this.player.currentType();
			this.counters[2] = this.player.charges[this.player.currentSlot];
			this.counters[3] = this.player.cooldowns[this.player.currentSlot];
			this.counters[0] = (short) this.player.health;

			if (this.activeTrigger != -1) {
				this.rallyPoint = GameCanvas2.getDirection(this.actors[this.activeTrigger].ox - this.player.posX, this.actors[this.activeTrigger].oy - this.player.posY);
			}

		}
	}

	public static final void drawMessageScreen(GfxCanvas device, int textId) {
		Dispatcher.setFont(cachedArgs[0]);
		currentText = Dispatcher.getString(textId, currentText);

		if (textId == 63) {
			glyphBuffer = Dispatcher.wrapText(currentText, glyphBuffer, 240, (short) 124);
			Dispatcher.drawGlyphs(currentText, glyphBuffer, 1, glyphBuffer[0], 120, 160, 3);
		} else {
			Dispatcher.drawText(currentText, 120, 160, 3);
		}

		currentText = Dispatcher.getString(64, currentText);
		Dispatcher.drawText(currentText, 2, 320, 36);
		currentText = Dispatcher.getString(65, currentText);
		Dispatcher.drawText(currentText, 238, 320, 40);
	}

	public final void drawProgressBar(GfxCanvas device, int percent) {
		device.setColor(16777215);
		device.fillRect(0, 280, percent * 240 / 100, 10);
	}

	public final void paintScreen(GfxCanvas device) {
		try {
			this.drawFade(device, 0);
			Dispatcher.setRenderContext(device);
			Sprite.setRenderer(device);

			switch (cursorX) {
				case 0:
					currentText = Dispatcher.getString(10, currentText);
					Sprite.pushAltState(false);
					if (sprites[13] != null) {
						sprites[13].drawFrame(2, 0, 0, 0);
					}
					Sprite.popAltState();
					this.drawProgressBar(device, loadPercent);
					return;

				case 1:
					cameraActive = false;
					this.paint(device);
					cameraActive = false;
					return;

				case 2:
					boss.render(device);
					if (menuFinished) {
						menuFinished = false;
						changeState(6);
						return;
					}
					break;

				case 3:
					if (audio.isOpen()) {
						audio.paint(device);
						return;
					}
					break;

				case 4:
					if (!continueAvailable) {
						Dispatcher.setFont(cachedArgs[0]);

						if (levelTable != null && levelTable[currentLevel] != null) {
							currentText = Dispatcher.getString(levelTable[currentLevel][4], currentText);

							if (currentText != null) {
								if (levelTable[currentLevel][4] != 224 && levelTable[currentLevel][4] != 221) {
									Dispatcher.drawText(currentText, 120, 40, 17);
								} else {
									glyphBuffer = Dispatcher.wrapText(currentText, glyphBuffer, 210, (short) 124);
									Dispatcher.drawGlyphs(currentText, glyphBuffer, 1, glyphBuffer[0], 120, 40 - Dispatcher.lineHeight(), 17);
								}
							}

							currentText = Dispatcher.getString(levelTable[currentLevel][5], currentText);

							if (currentText != null) {
								glyphBuffer = Dispatcher.wrapText(currentText, glyphBuffer, 210, (short) 124);
								int lineCount = glyphBuffer[0] - bonus * 11 > 11 ? 11 : glyphBuffer[0] - bonus * 11;
								Dispatcher.drawGlyphs(currentText, glyphBuffer, bonus * 11 + 1, lineCount, 30, 80, 20);

								// a page holds eleven lines
								int pageCount = 1;
								int remaining = glyphBuffer[0];
								while ((remaining -= 11) > 0) {
									++pageCount;
								}

								if (pageCount > 1) {
									fontBuffer.reset(0);
									fontBuffer.append(bonus + 1).append(" / ");
									fontBuffer.append(pageCount);
									Dispatcher.drawText(fontBuffer, 120, 319, 33);

									if (level == 11) {
										Sprite.pushAltState(false);
										if (bonus > 0) {
											sprites[7].drawFrame(43, 98, 311, 0);
										}
										if (bonus < pageCount - 1) {
											sprites[7].drawFrame(44, 142, 311, 0);
										}
									}
								}

								Sprite.popAltState();
							}
						}
					}

					if (level >= 11 && !continueAvailable) {
						Dispatcher.setFont(cachedArgs[0]);
						currentText = Dispatcher.getString(67, currentText);
						Dispatcher.drawText(currentText, 240 - Dispatcher.measureText(currentText) >> 1, 273, 6);
						return;
					}

					this.drawProgressBar(device, (level + 1) * 100 / 12);
					return;

				case 5:
					drawMessageScreen(device, 63);
					return;

				case 6:
					device.drawImage(logoImage, 120, 160, 3);
					return;

				case 7:
					drawMessageScreen(device, 139);
					return;

				case 8:
					drawMessageScreen(device, boss.questionId);
					return;

				case 9: {
					Dispatcher.setFont(cachedArgs[0]);
					Dispatcher.getLocalizedString(savedLevel, 1, currentText);
					Dispatcher.drawText(currentText, 120, 18, 17);
					Dispatcher.setFont(cachedArgs[0]);
					int lineHeight = Dispatcher.lineHeight();
					int y = 160 - (lineHeight * itemCount >> 1);

					for (int i = 0; i < itemCount; ++i) {
						Dispatcher.getLocalizedString(i, 0, currentText);

						if (i == savedLevel) {
							Dispatcher.setFont(cachedArgs[1]);
							Dispatcher.drawText(currentText, 120, y, 17);
							Dispatcher.setFont(cachedArgs[0]);
						} else {
							Dispatcher.drawText(currentText, 120, y, 1);
						}

						y += lineHeight;
					}

					Dispatcher.getLocalizedString(savedLevel, 2, currentText);
					Dispatcher.drawText(currentText, 0, 320, 36);
					return;
				}

				case 10:
					drawMessageScreen(device, 338);
					return;

				default:
					return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void paintIcons(GfxCanvas device) {
		if (mode != 0 || mapType != 1) {
			Sprite.pushAltState(false);
		}

		softKeys: {
			leftKey: {
				switch (mode) {
					case 2:
					case 9:
					case 11:
						break leftKey;

					case 3:
						if (sendPhase != 1 && sendPhase != 4 && sendPhase != 2 || iconId2 < 329 || iconId2 > 337) {
							break;
						}

						if (sendPhase == 2) {
							currentText = Dispatcher.getString(335, currentText);
						} else {
							currentText = Dispatcher.getString(333, currentText);
						}

						Dispatcher.drawText(currentText, 5, 307, 0);
						currentText = Dispatcher.getString(334, currentText);
						Dispatcher.drawText(currentText, 235, 307, 24);
						break softKeys;

					case 4:
					case 10:
						break;

					default: {
						if (mode == 1 && cursorX2 != -1 && cursorY != -1 || mapType == 2 && focus != -1) {
							sprites[7].renderToBuffer(18, 0, 0, 0);
							sprites[7].drawFrame(18, 10, 319 - Sprite.frameSize[3] + 2, 0);
						}

						if (!gameStarted) {
							break softKeys;
						}

						sprites[7].renderToBuffer(1, 0, 0, 0);
						sprites[7].drawFrame(1, 230 - Sprite.frameSize[2], 319 - Sprite.frameSize[3], 0);
						break softKeys;
					}
				}

				if (mode == 10) {
					sprites[7].drawFrame(39, 226, 307, 0);
				} else {
					sprites[7].renderToBuffer(1, 0, 0, 0);
					sprites[7].drawFrame(1, 230 - Sprite.frameSize[2], 319 - Sprite.frameSize[3], 0);
				}
			}

			if (mode != 10 && mode != 2 && mode != 9 && mode != 11 && stage == 7) {
				sprites[7].renderToBuffer(1, 0, 0, 0);
				sprites[7].drawFrame(1, 230 - Sprite.frameSize[2], 319 - Sprite.frameSize[3], 0);
			} else {
				sprites[7].renderToBuffer(18, 0, 0, 0);
				sprites[7].drawFrame(18, 10, 319 - Sprite.frameSize[3] + 2, 0);
			}
		}

		if (mode != 0 || mapType != 1) {
			Sprite.popAltState();
		}
	}

	public final void drawMessageBox(GfxCanvas device, int startX, int endX,
			int centerY, int boxHeight) {
		int openPercent = 100;
		if (shakeIndex < shakeIntensities.length) {
			openPercent = shakeIntensities[shakeIndex];
			++shakeIndex;
		}

		int top = centerY - ((openPercent >> 1) * boxHeight) / 100;
		int bottom = centerY + ((openPercent >> 1) * boxHeight) / 100;
		device.setColor(0);
		if ((sendPhase == 1 || sendPhase == 4 || sendPhase == 2) && this.iconId2 >= 329
				&& this.iconId2 <= 337) {
			device.drawRect(startX - 1, top - 1, endX - startX + 1, (openPercent * boxHeight) / 100 + 1);
			drawHatch(device, startX, top, endX, (openPercent * boxHeight) / 100);
		} else {
			device.drawRect(startX - 1, top - 1, endX - startX + 1, (openPercent * (boxHeight + 15)) / 100 + 1);
			drawHatch(device, startX, top, endX, (openPercent * (boxHeight + 15)) / 100);
			sprites[7].drawFrame(19, endX - 17, bottom - 17 + 15, 0);
		}

		if (openPercent == 100) {
			if (this.messageArg != -1) {
				currentText = Dispatcher.getString(this.messageArg, currentText);
				Dispatcher.setFont(this.cachedArgs[1]);
				Dispatcher.drawText(currentText, startX + 5, top + (1 << 2), 0);
			}

			if (this.iconId2 != -1) {
				Dispatcher.setFont(this.cachedArgs[0]);
				currentText = Dispatcher.getString(this.iconId2, currentText);
				this.glyphBuffer = Dispatcher.wrapText(currentText, this.glyphBuffer, this.bannerY - 10,
						(short) 124);
				Dispatcher.drawGlyphs(currentText, this.glyphBuffer, 1, this.glyphBuffer[0], startX + 5, bottom - (1 << 2), 36);
			}

		}
	}

	public final void renderOverlay(GfxCanvas gfx)
	{
		Sprite.pushAltState(false);
		switch(stage)
		{
			case 1:
			case 3:
			case 5:
				sprites[10].drawFrame(23, 36, 100 + bannerWidth, 0);
				if (board.frameIndex > 6)
				{
					if (stage == 1)
						sprites[10].drawFrame(21, 36, 100 + bannerWidth, 0);
					else if (stage == 3)
						sprites[10].drawFrame(28, 36, 100 + bannerWidth, 0);
					else sprites[10].drawFrame(30, 36, 100 + bannerWidth, 0);
				}
				board.drawAbsolute(gfx, 36, 100 + bannerWidth);
				drawMessageBox(gfx, 70, 230, 100 + bannerWidth, bannerX);
				break;
			case 2:
			case 4:
				sprites[10].drawFrame(24, 204, 100 + bannerWidth, 0);
				if (board.frameIndex > 6)
				{
					if (stage == 2)
						sprites[10].drawFrame(20, 204, 100 + bannerWidth, 0);
					else sprites[10].drawFrame(29, 204, 100 + bannerWidth, 0);
				}
				board.drawAbsolute(gfx, 204, 100 + bannerWidth);
				drawMessageBox(gfx, 10, 170, 100 + bannerWidth, bannerX);
				break;
			case 6:
			case 7:
				sprites[10].drawFrame(23, 36, 160, 0);
				drawMessageBox(gfx, 70, 230, 160, bannerX);
				preview.drawAbsolute(gfx, 36, 160);
				break;
			case 8:
				sprites[10].drawFrame(23, 36, 100 + bannerWidth, 0);
				board.drawAbsolute(gfx, 36, 100 + bannerWidth);
				if (board.isFinished())
					preview.drawAbsolute(gfx, 36, 100 + bannerWidth);
				drawMessageBox(gfx, 70, 230, 100 + bannerWidth, bannerX);
				break;
			case 9:
			case 10:
				drawMessageBox(gfx, 10, 230, 160, bannerX);
				break;
		}
		Sprite.popAltState();
	}

	public final void onPause()
	{
		if (sendPhase > 0 && sendPhase < 5)
			return;
		if (displayHandler != null)
			displayHandler.stopCurrent();
		if (cursorX == 1 && mode != 10 && mode != 9 && mode != 11 && mode != 2 && (!boss.transitioning || dirty || levelIndex != 8))
		{
			if (mode != 6 && mode != 7)
				lastKeyState = mode;

			changeState(2);
			boss.setMode(2);
		}
	}

	public final void resumeFromPause()
	{
		displayHandler.stopCurrent();
		if (cursorX == 2 && displayHandler.enabled)
			MenuScreen.musicDelay = 20;
	}

	public final void onQuit()
	{
		if (cursorX != 9)
			saveOptions();
		resetState();
	}

	/**
	 * Key event handler — dispatches a key press according to the current state.
	 */
	public final void handleKey(int keyCode, long now)
	{
		if (boss.transitioning)
			return;
		if (cursorX == 2 || cursorX == 3)
			audio.onKey(keyCode);
		switch (cursorX)
		{
			case 1:
			{
				if (mode == 11)
				{
					if (keyCode == 32 || keyCode == 4096 || keyCode == 16 || keyCode == 524288)
					{
						if ((comboCount + 1) * 4 < comboLimit)
						{
							comboCount++;
						}
						else
						{
							comboCount = 0;
							advanceLevel();
						}
						return;
					}
					break;
				}
				else if (mode == 9)
				{
					if (keyCode == 32 || keyCode == 4096 || keyCode == 16 || keyCode == 524288)
					{
						if (comboLimit > 0)
						{
							setState(11);
							return;
						}
						else
						{
							advanceLevel();
						}
						return;
					}
					break;
				}
				else if ((keyCode == 64 || keyCode == 524288) && mode != 2
					&& mode != 9
					&& mode != 11
					&& mode != 10)
				{
					if ((sendPhase == 1 || sendPhase == 4 || sendPhase == 2) && iconId2 >= 329 && iconId2 <= 337)
					{
						sendPhase = 0;
						changeState(2);
						boss.setMode(1);
						return;
					}
					lastKeyState = mode;
					Camera.setLocked(false);
					closeShutter(8);
				}
				if (focus != -1 && (keyCode == 32 || keyCode == 4096 || keyCode == 16))
					hud.spawn(focus, -1);
				if (mode == 2 && (keyCode == 32 || keyCode == 4096 || keyCode == 16))
				{
					changeState(2);
					boss.setMode(1);
					return;
				}
				break;
			}
			case 2:
				boss.handleKey(keyCode, now);
				return;
			case 3:
				return;
			case 4:
				if (!continueAvailable)
				{
					if (keyCode == 4096 || keyCode == 16)
					{
						if (currentLevel == 12)
						{
							changeState(2);
							boss.setMode(1);
							return;
						}
						if (glyphBuffer[0] > (bonus + 1) * 11)
						{
							bonus++;
							return;
						}
						if (level == 11)
						{
							Camera.state = 0;
							Camera.setLocked(false);
							startLevel();
							for (int i = 0; i < achievementCount; i++)
								currentFlags[i] = achievementUnlocked[i];
							return;
						}
					}
					if (level == 11)
					{
						if (keyCode == 1 || keyCode == 512
							|| keyCode == 4 || keyCode == 2048)
						{
							if (bonus > 0)
							{
								bonus--;
								return;
							}
						}
						else if ((keyCode == 2 || keyCode == 32768 || keyCode == 8 || keyCode == 8192) && glyphBuffer[0] > (bonus + 1) * 11)
						{
							bonus++;
							return;
						}
					}
				}
				break;
			default:
		}
	}

	private void clearSoundFlags()
	{
		for (int i = 0; i < 6; i++)
			if (alertFlags[i])
				alertFlags[i] = false;
	}

	public static final void playSoundOnce(int soundId)
	{
		if (displayHandler != null && displayHandler.enabled)
		{
			displayHandler.setLoopCount2(1);
			displayHandler.play(soundId);
		}
	}

	public static final void playSoundEffect(final int soundId)
	{
		if (mapType == 3 && cursorX == 1)
			return;
		if (displayHandler != null && displayHandler.enabled && !hasPendingMenu)
			if (soundId > 6)
				// played on a separate thread for values above 6
				new Thread()
				{
					private final int value;
					{
						value = soundId;
					}

					public final void run()
					{
						displayHandler.setLoopCount2(1);
						displayHandler.play(value);
						alertFlags[value - 6] = true;
					}
				}.start();
			else
			{
				displayHandler.setLoopCount2(1);
				displayHandler.play(soundId);
				alertFlags[soundId - 6] = true;
			}
	}

	public static final void playSoundLooped(int soundId)
	{
		if (mapType == 3 && cursorX == 1)
			return;
		if (displayHandler != null && displayHandler.enabled)
		{
			displayHandler.stopCurrent();
			displayHandler.setLoopCount2(-1);
			displayHandler.play(soundId);
			alertFlags[soundId - 6] = true;
		}
	}

	public static final void resetState()
	{
		if (hud != null)
			hud.removeAll();
		int index = 0;
		clearTileData();
		if (PathFinder.nodes != null)
			PathFinder.nodes.clear();
	}

	public static final void releaseSprites()
	{
		sprites[0] = null;
		sprites[1] = null;
		sprites[2] = null;
		sprites[16] = null;
		sprites[19] = null;
		sprites[3] = null;
		sprites[4] = null;
		sprites[6] = null;
		sprites[8] = null;
		sprites[5] = null;
		sprites[9] = null;
		sprites[11] = null;
		sprites[12] = null;
		sprites[14] = null;
		sprites[17] = null;
		sprites[18] = null;
		System.gc();
	}
}

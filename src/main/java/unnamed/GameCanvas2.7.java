package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

final public class GameCanvas2 {
	public static byte mode;

	public static byte lastKeyState;

	public static byte mapType;

	public static PlayerUnit player;

	public static Unit[] sprites2;

	public static byte[] actorOrder;

	public static int cameraX;

	public static PathWalker[] npcs;

	public static ObjectScript[] buildings;

	public static Soldier[] npcs2;

	public static Actor[] generators;

	public static Actor[] projectiles;

	public static Actor[] particles;

	public static ObjectScript[] hazards;

	public static ObjectScript[] barrierLines;

	public static Vector entities;

	public static int spriteCount;

	public static int actorCount;

	public static int itemCount2;

	public static int npcCount2;

	public static int generatorCount;

	public static int frameTick;

	public static int projectileCount;

	public static int npcCount;

	public static int fontId;

	public static int lastStep;

	public static int hudState;

	public static int mapEntryCount;

	public static int[] mapLayout;

	public static short[] itemTypes;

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

	public static int[] playerScore = new int[4];

	public static int[] playerLives = new int[4];

	public static boolean paused2;

	public static int elapsedTicks;

	public static int[] cameraPosition = new int[2];

	public static int savedLevel = 0;

	public static int cursorX;

	public static Dialog audio;

	public static SoundPlayer2 displayHandler;

	public static Object[] cachedArgs;

	public static TextBuffer currentText = new TextBuffer("");

	public static short[] glyphBuffer = new short[128];

	public static int itemCount;

	public static int levelIndex2;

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

	public static byte stage;

	public static Sprite[] sprites;

	public static long totalPlaytime;

	private static Bitmap logoImage;

	public static boolean[] achievementShown = null;

	public static int achievementCount;

	private static Bitmap[] musicSlots;

	public static int retryCount;

	public static boolean debugOverlay;

	private static int shakeIndex;

	public static boolean hasPendingMenu;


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

	public static final void drawTile(GfxCanvas g, int color, int x,
			int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static final void drawTransition(GfxCanvas g, int x, int y, int w, int h) {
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
			if (isVisible(i)) {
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

	public static final void collectHits() {
		GameMath.setRectOffset(pathIndex, Camera.x, Camera.y, 240, 320);
		GameMath.inflateRect(playerScore, pathIndex, 100);

		effectCount = 0;

		if (mapType == 1) {
			if (GameMath.containsPoint(playerScore, player.posX >> 8,
					player.posY >> 8)) {
				addHit(1,
						encodeHit(1, 0, player.posY >> 8));
			}

			for (int i = 0; i < frameTick; i++) {
				ObjectScript obj;
				int x = (obj = projectiles[i]).posX >> 8;
				int y = obj.posY >> 8;

				if (GameMath.containsPoint(playerScore, x, y)) {
					addHit(64 | i << 16, encodeHit(0, 0, y));
				}
			}
		}

		if (mapType == 1 || mapType == 3) {
			for (int i = 0; i < npcCount2; i++) {
				ObjectScript obj = npcs[i];

				if (GameMath.containsPoint(playerScore, obj.posX >> 8,
						obj.posY >> 8)) {
					addHit(16 | i << 16, encodeHit(1, 0, obj.posY >> 8));
				}
			}
		}

		for (int i = 0; i < projectileCount; i++) {
			Actor actor;
			int x = (actor = particles[i]).posX >> 8;
			int y = actor.posY >> 8;

			sprites[actor.anim.animId].renderToBuffer(actor.anim.frame, x, y, 0);

			if (GameMath.rectsIntersect(playerScore, Sprite.scratchBuffer)) {
				addHit(128 | i << 16, encodeHit(1, 0, y));
			}
		}

		for (int i = 0; i < actorCount; i++) {
			ObjectScript obj;
			int x = (obj = sprites2[actorOrder[i]]).posX >> 8;
			int y = obj.posY >> 8;

			if (GameMath.containsPoint(playerScore, x, y)) {
				addHit(2 | actorOrder[i] << 16, encodeHit(1, 0, y));
			}
		}

		for (int i = 0; i < npcCount; i++) {
			ObjectScript obj;
			int x = (obj = npcs2[i]).posX >> 8;
			int y = obj.posY >> 8;

			if (GameMath.containsPoint(playerScore, x, y)) {
				addHit(32 | i << 16, encodeHit(2, 0, y));
			}
		}

		for (int i = 0; i < entities.size(); i++) {
			ObjectScript obj;
			if ((obj = (ObjectScript) entities.elementAt(i)).type == 103
					|| obj.type == 104 || obj.type == 25) {
				int x = ((Actor) obj).posX >> 8;
				int y = ((Actor) obj).posY >> 8;

				if (GameMath.containsPoint(playerScore, x, y)) {
					addHit(8 | i << 16, encodeHit(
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
					addHit(4 | i << 16, encodeHit(1, 0, y));
				}
			}
		}
	}

	// Packs a layer kind and a y position into one sort key; kind 0 keeps the value as is.
	public static final int encodeHit(int kind, int value, int pos) {
		if (kind == 0) {
			return value;
		}
		return kind << 16 | pos & 0xffff;
	}

	public static final void addHit(int key, int value) {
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

	public static final void startFrame(boolean paused) {
		drawCount = 0;
		GameCanvas2.paused2 = paused;
		traverseTree(0, 0, 0, 268435455, 268435455);
	}

	public static final void traverseTree(int node, int x1, int y1,
			int x2, int y2) {
		if (tileData[node] == 0) {
			if (drawObject(tileMap[node] >> 1, playerScore)) {
				addLeaf(tileMap[node] >> 1);
			}
			return;
		}

		int left = tileData[node] & 0xffff;
		int right = tileData[node] >> 16 & 0xffff;

		GameMath.setRect(playerLives, x1, y1, x2, y2);

		if (clipNode(node, true, playerLives)) {
			if (GameMath.rectContainsRect(GameMath.scratchRect,
					playerScore)) {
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
			if (GameMath.rectContainsRect(GameMath.scratchRect,
					playerScore)) {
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
		int kind = tileMap[node] & 1;
		int split = tileMap[node] >> 1;

		if (kind == 0) {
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

	public static final boolean isFixed(int index) {
		int flags;
		if (((flags = drawFlags[index] >> 16 & 0xff) & 8) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isVisible(int index) {
		int flags;
		if (((flags = drawFlags[index] >> 16 & 0xff) & 128) != 0) {
			return true;
		}
		return false;
	}

	public static final void clearFlags() {
		for (int i = 0; i < mapEntryCount; i++) {
			if (isFixed(i)) {
				drawFlags[i] &= ~0x80000;
			}
		}
	}

	public static final boolean drawObject(int index, int[] rect) {
		int spriteIndex = drawFlags[index] >> 0 & 0xff;
		int x = drawKeys[index] & 0xffff;
		int y = drawKeys[index] >> 16 & 0xffff;
		int frame = drawFlags[index] >> 8 & 0xff;
		if (isVisible(index)) {
			for (int j = 0; j < 12; j++) {
				if (cellIndices[j] == index) {
					frame = cellSprites[j].getFrameValue();
					break;
				}
			}
		}

		int flags = drawFlags[index] >> 16 & 0xff;

		sprites[spriteIndex].renderToBuffer(frame, x, y, flags);

		if (GameMath.rectsIntersect(rect, Sprite.scratchBuffer)) {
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
		if (drawObject(node, pathIndex)) {
			if (isFixed(node)) {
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
			projectileX[drawCount] = encodeHit(type, 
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

	public final void update(long cc) {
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
				updateState2();
				break;

			case 2:
				boss.tick();
				break;

			case 3:
				if (audio.isActive()) {
					audio.update();
				} else {
					changeState(2);
				}
				if (MenuScreen.timer > 0) {
					MenuScreen.timer--;
					if (MenuScreen.timer == 0
							&& displayHandler.enabled) {
						displayHandler.stopCurrent();
						releaseKey(6);
						MenuScreen.timer = -1;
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
					totalPlaytime = cc;
				}

				if (GameCanvas.isKeyPressed(4144)) {
					displayHandler.setEnabled(true);
					changeState(0);
					totalPlaytime = cc;
				}
				break;

			case 6:
				if (cc - totalPlaytime > 2500L) {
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
					saveKeys();
					boss.openScreen(boss.screenId);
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

	
	public static final void setState(byte state, boolean saveFirst,
			boolean continueFlag) {
		if (saveFirst) {
			saveState();
		}
		TileMap.clipEnabled = false;
		TileMap.forceRedraw = false;
		TileMap.tilesLoaded = false;
		mapType = state;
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

		continueAvailable = continueFlag;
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
			npcs[i].range >>= 1;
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

	public static final void initMenu(int menuType, int extra) {
		shakeIndex = 0;
		if (menuType == 10 || menuType == 9) {
			bannerY = 220;
		} else {
			bannerY = 155;
		}
		bannerX = 8;
		stage = (byte) menuType;
		Dispatcher.setFont(cachedArgs[0]);
		if (messageArg != -1) {
			bannerX += 4;
			bannerX += Dispatcher.getLineHeight();
		}
		if (iconId2 != -1) {
			currentText = Dispatcher
					.getString(iconId2, currentText);
			glyphBuffer = Dispatcher.wrapText(currentText,
					glyphBuffer, bannerY - 10, (short) 124);
			bannerX += glyphBuffer[0] * Dispatcher.getLineHeight();
		}
	}

	public static final void updateMenuWidth() {
		bannerX = 8;
		Dispatcher.setFont(cachedArgs[0]);
		if (messageArg != -1) {
			bannerX += 4;
			bannerX += Dispatcher.getLineHeight();
		}
		if (iconId2 != -1) {
			currentText = Dispatcher
					.getString(iconId2, currentText);
			glyphBuffer = Dispatcher.wrapText(currentText,
					glyphBuffer, bannerY - 10, (short) 124);
			bannerX += glyphBuffer[0] * Dispatcher.getLineHeight();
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
					loadModelTexture(sprite, 2, 0);
					sprites[13] = sprite;
					DataReader.releaseCache();
				}
				if (cachedArgs[2] == null
						|| cachedArgs[3] == null) {
					byte[] data = DataReader.readBytes(3);
					musicSlots = DataReader.loadImages(4, new int[] {
							-1, 5 });
					cachedArgs[2] = Dispatcher.createFont(
							musicSlots[0], data);
					cachedArgs[3] = Dispatcher.createFont(
							musicSlots[1], data);
					musicSlots = null;
					DataReader.releaseCache();
				}
				DataReader.releaseCache();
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
			DataReader.releaseCache();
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
			boss.resetTransition();
			debugOverlay = true;
			break;

		case 3:
			Dispatcher.loadTexts(2);
			audio.open("mnu");
			MenuScreen.timer = 20;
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
	
}

/*
 * Holds the game's state in static fields and drives it: stepwise resource and level loading, the
 * per-frame update and paint for each screen and gameplay mode, map-entry culling and depth
 * sorting, persistence, and a script opcode interpreter. update(now) dispatches on currentScreen,
 * advancing advanceLoading or runLoadStep one step per call before startLevel hands control to
 * updateGame, which branches on mode and mapType. paintScreen draws the matching screen; gameplay
 * goes through paint and renderStage, which merge y-sorted map entries taken from a 2-d tree with
 * the collected units. Save and load routines share recordBuffer and saveOffset, so each resets
 * the offset first.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so instance methods such as update, paintScreen, handleKey and runOpcode
 * read and write the same state as the static helpers; advanceLoading passes this instance to
 * scriptVm.setClient.
 */
public final class GameCanvas2 {

	/**
	 * Gameplay sub-mode set through setMode and read by updateGame, paint and paintIcons: 0 is
	 * play, 1 a scripted sequence with the player made invulnerable, 3 a message box, 4 a dialog
	 * pan, 6 and 7 the shutter slide, 9 the objective list, 10 the screen that sets continueLevel
	 * to the next level, 11 the achievement list and 12 a return to the menu.
	 */
	public static byte mode;
	/**
	 * Mode to resume with: changeScreen(1) copies it into mode, and onPause and the pause keys in
	 * handleKey store the current mode here before leaving for the menu.
	 */
	public static byte savedMode;
	/**
	 * Kind of map being played, set by loadMapType: 1 has the player unit and its camera logic, 2
	 * works at half scale (scaleDown, halved script coordinates) and runs updateAirStrike, 3 runs
	 * updateScope around an escorted unit.
	 */
	public static byte mapType;
	public static PlayerUnit player;
	/**
	 * Enemy units of the level in 89 slots allocated by runLoadStep step 1; entries 0 to
	 * enemyCount - 1 are filled by addEnemy without a bounds check, and units in state 1 or 17 are
	 * excluded from the nearby list, blasts and scope hits.
	 */
	public static Tile[] enemies;
	/**
	 * Indices into enemies of units near the camera, rebuilt by updateNearbyEnemies with at most
	 * 25 entries; a byte is wide enough for the 89 possible indices.
	 */
	public static byte[] nearbyEnemies;
	/**
	 * Frames since the last nearby-enemy rebuild; updateNearbyEnemies resets it to 0 and
	 * updateGame calls the rebuild once it reaches 30, so the list is refreshed every 30 frames.
	 */
	public static int frameCounter;
	public static int cameraX;
	public static int cameraY;
	public static PathWalker[] allies;
	public static ObjectScript[] mapItems;
	public static ObjectScript[] triggerZones;
	public static Soldier[] mountedGuns;
	public static Actor[] barracks;
	public static Actor[] hidingPlaces;
	public static Actor[] chargeSpots;
	public static ObjectScript[] enemyTemplates;
	public static ObjectScript[] weaponTypes;
	public static ObjectScript crateClasses[];
	public static Vector entities;
	public static int enemyCount;
	public static int nearbyEnemyCount;
	public static int mapItemCount;
	public static int allyCount;
	public static int triggerZoneCount;
	public static int barracksCount;
	public static int hidingPlaceCount;
	public static int chargeSpotCount;
	public static int mountedGunCount;
	public static int weaponTypeCount;
	public static int crateClassCount;
	/**
	 * Facing the camera lead is aimed for; together with lastPlayerState (the player state seen on
	 * the previous frame) and cameraLeadStep (the growing pixel step toward the look-ahead point)
	 * it drives updateCamera, which restarts the step when the facing changes.
	 */
	public static int cameraLeadFacing;
	public static int lastPlayerState;
	public static int cameraLeadStep;
	/**
	 * Number of map draw entries parsed from type 1 and 8 records; drawKeys, drawFlags,
	 * lookupTable and loadOrder are valid up to this count, within their 1153 slots.
	 */
	public static int mapEntryCount;
	/**
	 * Flattened groups of four ints read in advanceLoading: sprite index, frame, the frame drawn
	 * once the entry carries flag 64, and a mode where 1 makes explode spawn a type 105
	 * ObjectScript instead of switching frames; findDestructible returns the group number.
	 */
	public static int[] destructibleTable;
	/**
	 * Parse-order index of each draw entry, set to the identity by initSortIndex and permuted with
	 * drawKeys by swapEntries; saveState writes these values, and they match restoreSession
	 * because restoreSession runs in load step 10, before initSortIndex reorders the arrays.
	 */
	public static short loadOrder[];
	public static int treeNodeCount;
	/**
	 * 2-d tree built by buildTree: for a leaf, treeSplits holds (entry index << 1) + depth and
	 * treeChildren is 0; for an inner node, treeSplits holds (split value << 1) + axis and
	 * treeChildren packs left | right << 16. Node 0 is the root and cannot be anyone's child,
	 * which is why 0 can mark a leaf.
	 */
	public static short[] treeSplits;
	public static int[] treeChildren;
	/**
	 * Position of each draw entry packed as y << 16 | x in pixels; buildTree splits on the low
	 * half at depth 0 and the high half at depth 1, and scaleDown halves both halves in place.
	 */
	public static int[] drawKeys = new int[1153];
	/**
	 * Packed per-entry bytes: bits 0-7 sprite index, 8-15 frame, 16-23 flag byte, 24-31 layer. In
	 * the flag byte, 8 hides the entry (isHidden), 16 stops drawCell from drawing it, 32 excludes
	 * it from explode's destructible test, 64 draws the destructibleTable replacement frame and
	 * 128 marks it animated. Layer 0 entries are collected only in the ground pass.
	 */
	public static int[] drawFlags = new int[1153];
	/**
	 * Animation players for animated entries, cellIndices[i] naming the draw entry of
	 * cellSprites[i]; initSortIndex fills them after the tree is built so the indices refer to the
	 * final order.
	 */
	public static AnimationPlayer[] cellSprites = new AnimationPlayer[12];
	public static int[] cellIndices = new int[12];
	/**
	 * Value read for each draw entry in parseMapData and kept aligned with the other per-entry
	 * arrays by swapEntries.
	 */
	public static short[] lookupTable = new short[1153];
	/**
	 * Output of collectMapObjects: up to 100 entry indices in drawnCells with their sortKey values
	 * in cellSortKeys, sorted together by GameMath.sortIndexed before drawing.
	 */
	public static int[] cellSortKeys = new int[100];
	public static int drawnCells[] = new int[100];
	public static int drawCount;
	public static int drawnEntityCount;
	/**
	 * Output of collectEntities: up to 50 packed kind | index << 16 values and their sort keys,
	 * decoded by drawEntry.
	 */
	public static int[] entitySortKeys = new int[50];
	public static int[] drawnEntities = new int[50];
	/**
	 * viewRect is the area set by setViewport or collectEntities, cullRect the same area grown by
	 * 100 pixels for coarse tests, and nodeRect scratch space for traverseTree.
	 */
	public static int[] viewRect = new int[4];
	public static int cullRect[] = new int[4];
	public static int nodeRect[] = new int[4];
	public static boolean collectGroundLayer;
	public static boolean levelComplete;
	public static boolean timerEnabled;
	public static int elapsedTicks;
	/**
	 * Countdown shown while timerEnabled; -1 hides it, tickTimer lowers it once per second while
	 * above 0, and opcode 32 sets it.
	 */
	public static int timerSeconds = -1;
	public static long lastTickTime;
	public static boolean scopeDrawn;
	/**
	 * Scroll state of the two rows in the scope message panel: overflow is text width minus the
	 * row width, offset the current horizontal shift and scrollDir the per-frame step of +1 or -1;
	 * pushMessage resets offsets and directions.
	 */
	public static int upperOverflow = -1;
	public static int upperOffset = 0;
	public static int upperScrollDir = -1;
	public static int lowerOverflow = -1;
	public static int lowerOffset = 0;
	public static int lowerScrollDir = -1;
	public static PathWalker escortedUnit;
	public static Tile nearestThreat;
	/**
	 * Queue of message text ids for drawMessagePanel; pushMessage shifts entries toward index 0
	 * and writes the newest at the last index, -1 marking an empty slot.
	 */
	public static int[] panelTextIds = new int[2];
	/**
	 * Per-frame camera y offsets in 8.8 fixed point applied by updateScope after a shot, indexed
	 * by recoilStep, which equals the length when no recoil runs. They sum to 0 (-5120 + 6912 -
	 * 4096 + 2304), so the camera ends where it started; -2560 is a 10-pixel kick.
	 */
	public static final int recoilOffsets[];
	public static int recoilStep;
	public static int slowMotionTicks;
	public static boolean scopeRaised;
	public static int scopeSlideStep;
	public static boolean scopeLowering;
	/**
	 * Screen positions (x, y) the scope sprite passes through while sliding; scopeSlideStep
	 * indexes them, counting up while lowering and down while raising.
	 */
	public static final int scopeSlidePositions[][];
	public static int fireCooldown = 0;
	public static int panSpeed = 0;
	public static int unlockedLevel = 0;
	public static int languageIndex = -1;
	public static int currentScreen;
	public static int bankSet;
	public static boolean gameStarted;
	public static int shutterTarget;
	public static boolean shutterTargetIsScreen = false;
	public static final int ammoCapacity[] = {6};
	public static Dialog moreGamesDialog;
	public static SoundPlayer2 soundPlayer;
	public static ScriptVm scriptVm;
	public static Object[] fonts;
	public static TextBuffer currentText = new TextBuffer("");
	public static TextBuffer scratchText = new TextBuffer(64, 0);
	public static short[] wrappedLines = new short[128];
	public static ObjectScript followedUnit;
	public static int languageCount;
	public static int bootSpriteIndex;
	/**
	 * Script ids per level: row 0 lists scripts registered for every level and row currentLevel +
	 * 1 those of the current level; element [k][0] is passed to scriptVm.addScript.
	 */
	public static int levelScripts[][][];
	/**
	 * One row per level: [0] collision map resource, [1] tile map resource, [2] map data resource,
	 * [3] map type, [4] title text, [5] briefing text, [6] bit flags. Flag 2 disables slot
	 * cycling, ammo drops and the ammo HUD (opcode 55 toggles it), 4 means the scope map has no
	 * escorted unit, 8 enables the per-level item achievement and 16 hides the air strike HUD and
	 * target markers.
	 */
	public static int[][] levelTable;
	public static int currentLevel;
	public static long frameTicks;
	public static boolean savedInvulnerable = false;
	public static boolean playerInvulnerable = false;
	public static boolean objectivesAfterMessage = false;
	public static boolean rightSoftPressed = false;
	public static boolean letterboxForced;
	/**
	 * Level to continue from, or -1; written by saveOptions, set to the next level in mode 10 and
	 * cleared by saveState. checkpointY holds the target handed to closeShutter when a message box
	 * closes with rightSoftPressed set.
	 */
	public static int continueLevel = -1;
	public static int checkpointY = -1;
	public static int letterboxHeight;
	public static int saveNoticeTimer = 0;
	/**
	 * HUD values copied by updateHudValues: [0] health, [1] weapon type, [2] clip ammo, [3]
	 * reserve ammo; [4] holds blink bits and [5] a frame counter used to blink HUD parts and the
	 * dialog portrait.
	 */
	public static short[] hudValues = new short[6];
	public static boolean weaponEmpty;
	public static long weaponEmptyTime;
	public static AnimationPlayer portrait;
	public static AnimationPlayer radioPortrait;
	public static TextBuffer randomLabels[];
	public static MenuScreen menu;
	public static int loadPercent;
	public static int loadStep;
	public static int levelLoadStep;
	public static int briefingPage;
	public static boolean briefingSkipped;
	public static int messageTextId;
	public static int messageTitleId;
	public static short messageBoxHeight;
	public static short messageBoxWidth;
	public static short messageBoxOffsetY;
	public static byte messageLayout;
	public static boolean messagesSkipped;
	public static short dialogX;
	public static short dialogY;
	public static short dialogId;
	public static byte dialogPhase;
	public static int cameraReturnX;
	public static int cameraReturnY;
	public static short delayedMessageTitle;
	public static short delayedMessageText;
	public static short delayedMessageTimer;
	public static boolean markersEnabled;
	public static Sprite[] sprites;
	/**
	 * Per sprite id: [0] data resource, [1] image resource, [2] colour map passed to loadBanks,
	 * [3] grey weights. spritesByMapType lists the sprite ids created for each map type, row 0 at
	 * boot, and sprite0ColourMaps are the colour maps of sprite 0.
	 */
	public static int spriteResources[][];
	public static int spritesByMapType[][];
	public static int sprite0ColourMaps[];
	public static boolean targetingHidden;
	/**
	 * Air strike camera route with four ints per waypoint: x and y in 8.8 fixed point at half
	 * scale, a speed in pixels per frame and a script id spawned on arrival or -1; cameraWaypoint
	 * is the waypoint being approached.
	 */
	public static int[] cameraPath;
	/**
	 * Air strike targets: targetCoords in half-scale map pixels, markerCoords the 8.8 screen
	 * position of the marker flying toward each target.
	 */
	public static int[] targetCoords;
	public static int crosshairX;
	public static int crosshairY;
	public static int[] markerCoords;
	/**
	 * Per target: 0 not yet seen, 1 marker flying in, 2 marker settled, 3 hit by a bomb;
	 * allTargetsMarked compares their count with targetsHit.
	 */
	public static byte[] targetStates;
	public static int cameraWaypoint;
	public static int confirmScriptId;
	public static int bombCount;
	/**
	 * Bomb triples (x and y in 8.8 map coordinates, fuse frames); bombsDropped is incremented
	 * before a drop is written, so slot 0 stays unused and drops fill slots 1 to bombCount - 1.
	 */
	public static int[] bombs;
	public static int bombsDropped;
	public static int targetsHit;
	public static int bombRadius;
	public static int bombStrength;
	public static long logoTimerStart;
	public static boolean slideFinished;
	public static boolean screenBlackedOut;
	public static Trigger triggers[];
	public static int triggerCount;
	public static int activeTrigger;
	public static int activeTriggerDirection;
	public static boolean announceObjectives;
	public static int headshotStreak;
	public static int meleeKills;
	public static int grenadeKillsThisFrame;
	public static int bombKillsThisFrame;
	public static int scopeHeadshots;
	public static int machineGunKills;
	public static int mountedGunKills;
	public static boolean achievementPending;
	/**
	 * achievementUnlocked is the lifetime state, unlockedThisMission what was earned in the
	 * current mission and unlockedAtLevelStart a copy taken when a level begins, so achievements
	 * unlocked since then can be listed; achievementText maps each achievement to a text id.
	 */
	public static boolean[] achievementUnlocked = null;
	public static boolean[] unlockedAtLevelStart = null;
	public static boolean[] unlockedThisMission = null;
	public static int achievementText[] = null;
	public static int achievementIndex;
	public static long achievementPopupStart;
	public static int achievementCount;
	public static int achievementPage;
	public static int achievementsToList;
	/**
	 * Shared serialization buffer of 1024 bytes: save and load routines reset saveOffset and go
	 * through the write and read helpers, so one save routine must reach its writeEntry before
	 * another starts filling the buffer.
	 */
	public static byte recordBuffer[];
	/**
	 * In-memory copy of the player's health, slot and weapons that saveState builds on levels 3, 5
	 * and 7 and that advanceLevel keeps when entering levels 4, 6 and 8, so restoreSession can
	 * carry the loadout across those pairs; it is not written to storage.
	 */
	public static byte mirrorBuffer[];
	public static int saveOffset;
	public static int mirrorOffset;
	/**
	 * Offset of the two-byte count reserved by beginBlock, and the number of entries written
	 * since, which endBlock stores there.
	 */
	public static int   blockStart;
	public static int blockCount;
	public static int clearedCellCount;
	public static int mapEnemyCount;
	/**
	 * Collision cells cleared by clearDestructible, 64 slots, kept so saveState can write them and
	 * restoreSession can clear them again.
	 */
	public static short clearedCellX[];
	public static short clearedCellY[];
	/**
	 * Area bounds set by opcode 60 and saved with the level; -1 means unset, and map type 2 resets
	 * them after restoring.
	 */
	public static int areaMinX = -1;
	public static int areaMaxX = -1;
	public static int areaMinY = -1;
	public static int areaMaxY = -1;
	/**
	 * Rows of (key mask, required direction, new direction) used by peekCamera; rows apply in
	 * order, so a later row can turn the direction set by an earlier key into a diagonal.
	 * Direction 8 means none.
	 */
	public static final int keyDirectionTable[][];
	/**
	 * Eight compass unit vectors scaled by 256, index 0 pointing up (negative y) and going
	 * clockwise, with 179 on the diagonals; index 8 is the zero vector for no direction.
	 */
	public static final int dirUnitX[];
	public static final int dirUnitY[];
	/**
	 * Look-ahead offsets in 8.8 fixed point added to the player position per facing by
	 * updateCamera: facing 2 gives 0x5000, 80 pixels right, and facing 0 gives -32000, 125 pixels
	 * up.
	 */
	public static final int cameraLookAhead[][];
    private static int[] missileFrames;
    private static int[] impactFrames;
    public static int[] soundIds;
    public static int[] dirDX;
    public static int[] dirDY;
    private static Bitmap[] fontImages;
    private static Bitmap[] menuFontImages;
    private static long lastHealthDropTime;
    private static long lastAmmoDropTime;
    public static int softKeyScriptArg;
    public static int softKeyScriptId;
    private static BitmapFont fontRenderer;
    public static ResourceLoader loader;
    /**
     * sendPhase and sendRetries drive the send flow of message box mode 3 and are stored in
     * storage entry 3 by saveSendState; phase 5 ends the flow, and phases 1, 2 and 4 change the
     * box's soft keys and key handling.
     */
    private static int sendPhase;
    private static int sendRetries;
    public static boolean releaseLevelOnMenu;
    public static int spritesLoaded;
    /**
     * Per facing, offsets from the player marker to the far ends of the two lines drawPlayerMarker
     * draws.
     */
    public static final int aimOffsetX1[];
    public static final int aimOffsetX2[];
    public static final int aimOffsetY1[];
    public static final int aimOffsetY2[];
    public static boolean menuShown;
    /**
     * Open percentages the message box passes through, one per drawMessageBox call, before it is
     * drawn at 100 percent; boxOpenStep indexes them and layoutMessageBox resets it.
     */
    private static final int boxOpenHeights[];
    private static int boxOpenStep;
    /**
     * Flags indexed by sound id minus 6, set when a sound plays and cleared by clearSoundFlags in
     * load step 0.
     */
    public static boolean soundsPlayed[];
    public static boolean gunSoundLooping;
    private static Bitmap logoImage;

	static {
		// Builds the constant tables used by the scope, the peek and lead camera and the HUD.
		recoilOffsets = (new int[] {
			-2560, -2560, 2304, 2304, 2304, -2048, -2048, 1280, 1024
		});
		scopeSlidePositions = (new int[][] {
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
		scratchText = new TextBuffer(64, 0);
		wrappedLines = new short[128];
		letterboxForced = false;
		continueLevel = -1;
		checkpointY = -1;
		letterboxHeight = 0;
		saveNoticeTimer = 0;
		hudValues = new short[6];
		randomLabels = new TextBuffer[2];
		markersEnabled = true;
		announceObjectives = true;
		headshotStreak = 0;
		meleeKills = 0;
		mountedGunKills = 0;
		achievementPage = 0;
		achievementsToList = 0;
		recordBuffer = new byte[1024];
		mirrorBuffer = null;
		clearedCellX = new short[64];
		clearedCellY = new short[64];
		areaMinX = -1;
		areaMaxX = -1;
		areaMinY = -1;
		areaMaxY = -1;
		keyDirectionTable = (new int[][] {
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
		dirUnitX = (new int[] {
			0, 0xb3, 256, 0xb3, 0, -179, -256, -179, 0
		});
		dirUnitY = (new int[] {
			-256, -179, 0, 0xb3, 256, 0xb3, 0, -179, 0
		});
		cameraLookAhead = (new int[][] {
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
		lastHealthDropTime = 0L;
		lastAmmoDropTime = 0L;
		softKeyScriptArg = -1;
		softKeyScriptId = -1;
		sendPhase = 0;
		sendRetries = 0;
		releaseLevelOnMenu = true;
		spritesLoaded = 0;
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
		menuShown = false;
		boxOpenHeights = (new int[] {
			5, 25, 50, 70, 90
		});
		boxOpenStep = 0;
		soundsPlayed = new boolean[6];
		gunSoundLooping = false;
	}
	/**
	 * Only creates the ResourceLoader; the rest of the static state is set up by initialize and
	 * the load steps.
	 */
	public GameCanvas2(GameCanvas canvas) {
		loader = new ResourceLoader(SDKMIDlet.b);
	}
	/**
	 * Requests send 1 from the loader and polls every 100 ms until ResourceLoader.succeeded is set
	 * or ResourceLoader.finished reports the end, returning succeeded. The calling thread blocks
	 * for the whole wait; updateGame calls this from its message box key handling.
	 */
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

    /**
     * Order matters here: the /hdr header is parsed before fonts and texts are read, fonts 0 and 1
     * exist before any screen draws, and loadOptions runs before the menu progress flag and the
     * language choice, which read continueLevel and languageIndex.
     */
    public final void initialize() {
		// Crosshair starts at the screen centre, (120, 160) in 8.8 fixed point.
		crosshairX = 0x7800;
		crosshairY = 0xa000;
		delayedMessageTimer = -1;
		fonts = new Object[4];
		for (int j = 0; j < 4; j++) {
			fonts[j] = null;
		}

		moreGamesDialog = new Dialog(240, 320);
		soundPlayer = SoundPlayer2.getInstance();
		soundPlayer.loader = this;
		soundPlayer.configMode = 1;
		menu = new MenuScreen(1);
		sprites = new Sprite[20];
		portrait = new AnimationPlayer();
		portrait.animId = 15;
		// The header is read into a fixed 1024-byte buffer with a single read call.
		byte headerData[] = new byte['\u0400'];
		try {
			InputStream is = getClass().getResourceAsStream("/hdr");
			is.read(headerData);
			is.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		languageCount = Dispatcher.parseHeader(headerData);
		Dispatcher.setMode(1);
		// Both gameplay fonts share the glyph data of resource 280 and differ only in their image:
		// resource 281 loaded with colour maps -1 and 282, one image each.
		byte fontImage[] = DataReader.readBytes(280);
		fontImages = DataReader.readImages(281, new int[] {
			-1, 282
		});
		fonts[0] = Dispatcher.createFont(fontImages[0], fontImage);
		fonts[1] = Dispatcher.createFont(fontImages[1], fontImage);
		DataReader.releaseBuffers();
		mirrorBuffer = null;
		loadOptions();
		// A level save in storage entry 1 or a stored continue level lets the menu offer progress.
		MenuScreen.hasProgress = !Dispatcher.isEmpty(1) || continueLevel != -1;
		loadSendState();
		// With no stored language the language screen (9) comes first; otherwise the stored
		// language is applied and screen 5 follows.
		if (languageIndex < 0) {
			changeScreen(9);
		} else {
			Dispatcher.setLanguage(languageIndex);
			changeScreen(5);
		}
		System.out.println("------------s_cfont:");
		// A bitmap font is loaded once from /font.dat with '|' as its line break and registered
		// with Dispatcher, but the Dispatcher font is switched back to fonts[0] below.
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
		Dispatcher.setFont(fonts[0]);
		savedMode = 0;
		letterboxForced = false;
	}

    public static final void clearTileData() {
        treeSplits = null;
        treeChildren = null;
    }
    /**
     * Drops references to every level object so the collector can reclaim them; the loop bounds
     * match the array sizes runLoadStep step 1 allocates (89 enemies, 14 templates, 24 zones, 23
     * allies and so on), and step 1 calls this before making new arrays.
     */
    public static final void releaseLevelData() {
        if(player != null) {
            player = null;
        }
        if(enemies != null) {
            for(int i = 0; i < 89; i++) {
                if(enemies[i] != null) {
                    enemies[i] = null;
                }
            }
            enemies = null;
        }
        if(enemyTemplates != null) {
            for(int i = 0; i < 14; i++)
                if(enemyTemplates[i] != null) {
                    enemyTemplates[i] = null;
                }
            enemyTemplates = null;
        }
        if(weaponTypes != null) {
            for(int i = 0; i < 5; i++)
                if(weaponTypes[i] != null) {
                    weaponTypes[i] = null;
                }
            weaponTypes = null;
        }
        if(crateClasses != null) {
            for(int i = 0; i < 5; i++)
                if(crateClasses[i] != null) {
                    crateClasses[i] = null;
                }
            crateClasses = null;
        }
        if(triggerZones != null) {
            for(int i = 0; i < 24; i++)
                if(triggerZones[i] != null) {
                    triggerZones[i] = null;
                }
            triggerZones = null;
        }
        if(barracks != null) {
            for(int i = 0; i < 5; i++)
                if(barracks[i] != null) {
                    barracks[i] = null;
                }
            barracks = null;
        }
        if(mountedGuns != null) {
            for(int i = 0; i < 16; i++)
                if(mountedGuns[i] != null) {
                    mountedGuns[i] = null;
                }
            mountedGuns = null;
        }
        if(mapItems != null) {
            for(int i = 0; i < 16; i++)
                if(mapItems[i] != null) {
                    mapItems[i] = null;
                }
            mapItems = null;
        }
        if(entities != null) {
            for(int i = -1; ++i < entities.size();)
                entities.removeElementAt(i);
            entities = null;
        }
        if(allies != null) {
            for(int i = 0; i < 23; i++)
                if(allies[i] != null) {
                    allies[i] = null;
                }
            allies = null;
        }
        if(hidingPlaces != null) {
            for(int i = 0; i < 8; i++)
                if(hidingPlaces[i] != null) {
                    hidingPlaces[i] = null;
                }
            hidingPlaces = null;
        }
        if(chargeSpots != null) {
            for(int i = 0; i < 8; i++)
                if(chargeSpots[i] != null) {
                    chargeSpots[i] = null;
                }
            chargeSpots = null;
        }
        if(nearbyEnemies != null) {
            nearbyEnemies = null;
        }
        if(triggers != null) {
            for(int i = 0; i < 8; i++)
                if(triggers[i] != null) {
                    triggers[i] = null;
                }
            triggers = null;
        }
        // Releases the tile map buffers, layers and collision data, then requests a collection.
        TileMap.releaseBuffers();
        TileMap.drawnView = null;
        TileMap.tileLayers = null;
        TileMap.tileMapData = null;
        TileMap.collisionData = null;
        TileMap.mapImage = null;
        TileMap.drawnView = null;
        TileMap.mapGraphics = null;
        System.gc();
    }

	// Runs the loading step selected by levelLoadStep, then advances to the next one.
	private void runLoadStep() {
		try {
			// Steps 0 to 10 run one per update call while currentScreen is 4; update stops calling
			// at levelLoadStep 11, and paintScreen shows (levelLoadStep + 1) * 100 / 12 percent
			// meanwhile. An IOException abandons the rest of a step, but the counter still
			// advances.
			switch (levelLoadStep) {
				case 0:
					// Step 0 frees the menu sprite and fonts, resets the script VM and then
					// registers global and level scripts.
					sprites[13] = null;
					fonts[3] = null;
					fonts[2] = null;
					clearSoundFlags();
					System.gc();
					addLoadProgress(50000);
					scriptVm.clearScripts();
					scriptVm.resetGlobals();
					resetState();
					for (int i = 0; i < ( levelScripts[0] ).length; i++) {
						scriptVm.addScript(levelScripts[0][i][0]);
					}

					// Row 0 of levelScripts is global, so the level's own scripts sit one row
					// further on; a level without a row registers only the global ones.
					int levelEntry = currentLevel + 1;
					if (levelScripts[levelEntry] != null) {
						for (int k = 0; k < ( levelScripts[levelEntry] ).length; k++) {
							scriptVm.addScript(levelScripts[levelEntry][k][0]);
						}

					}
					DataReader.releaseBuffers();
					addLoadProgress(150000);
					break;

				case 1:
					// Step 1 releases the previous level and allocates fresh arrays with the
					// capacities the add helpers and releaseLevelData rely on.
					drawFlags = new int[1153];
					for (int i = 0; i < drawFlags.length; i++) {
						drawFlags[i] = 0;
					}

					drawKeys = new int[1153];
					for (int i = 0; i < drawFlags.length; i++) {
						drawKeys[i] = 0;
					}

					for (int i = 0; i < cellSprites.length; i++) {
						cellSprites[i] = null;
					}

					releaseLevelData();
					mapEntryCount = 0;
					enemies = new Tile[89];
					nearbyEnemies = new byte[25];
					enemyCount = 0;
					clearedCellCount = 0;
					enemyTemplates = new ObjectScript[14];
					weaponTypes = new ObjectScript[5];
					crateClasses = new ObjectScript[5];
					weaponTypeCount = 0;
					crateClassCount = 0;
					triggerZones = new ObjectScript[24];
					triggerZoneCount = 0;
					barracks = new Actor[5];
					barracksCount = 0;
					hidingPlaces = new Actor[8];
					for (int i = 0; i < 8; i++) {
						hidingPlaces[i] = null;
					}

					hidingPlaceCount = 0;
					chargeSpots = new Actor[8];
					for (int i = 0; i < 8; i++) {
						chargeSpots[i] = null;
					}

					chargeSpotCount = 0;
					mountedGuns = new Soldier[16];
					mountedGunCount = 0;
					mapItems = new ObjectScript[16];
					allies = new PathWalker[23];
					allyCount = 0;
					mapItemCount = 0;
					triggers = new Trigger[8];
					triggerCount = 0;
					activeTrigger = -1;
					letterboxForced = false;
					entities = new Vector();
					addLoadProgress(50000);
					break;

				case 2:
					releaseSprites();
					addLoadProgress(50000);
					break;

				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					// Steps 3 to 7 load the map type's sprites in five batches, resuming at
					// spritesLoaded. A batch loads length / 5 + 1 sprites, and five batches cover
					// the list: for 12 sprites each loads up to 3, so step 6 finishes and step 7
					// loads nothing.
					int spritesLeft = spritesByMapType[mapType].length / 5;
					for (int i = spritesLoaded; i < spritesByMapType[mapType].length; i++) {
						if (spritesLeft >= 0) {
							spritesLoaded++;
							createSprite(spritesByMapType[mapType][i]);
							addLoadProgress(50000);
							DataReader.releaseBuffers();
							spritesLeft--;
						}
					}

					break;

				case 8:
					// Step 8 parses the shared map records (resource 239), then the level's map
					// records, collision map and tile map named in levelTable, releasing reader
					// buffers after each.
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
					// With the collision map loaded, each enemy's crouch state is derived from low
					// cover near it in its facing direction.
					for (int i = 0; i < enemyCount; i++) {
						enemies[i].setCrouching(isNearCover(enemies[i].posX >> 8, enemies[i].posY >> 8, enemies[i].facing, enemies[i].crouching));
					}

					System.out.println((new StringBuffer()).append("currentLevel : ").append(currentLevel).toString());
					System.out.println((new StringBuffer()).append("numStaticDecorators : ").append(mapEntryCount).toString());
					System.out.println((new StringBuffer()).append("numEnemies : ").append(enemyCount).toString());
					System.out.println((new StringBuffer()).append("numBarracks : ").append(barracksCount).toString());
					System.out.println((new StringBuffer()).append("numMachineguns : ").append(mountedGunCount).toString());
					System.out.println((new StringBuffer()).append("numHidingPlaces : ").append(hidingPlaceCount).toString());
					System.out.println((new StringBuffer()).append("numTriggers : ").append(triggerZoneCount).toString());
					System.out.println((new StringBuffer()).append("numEntities : ").append(mapItemCount).toString());
					System.out.println((new StringBuffer()).append("numObjectives : ").append(triggerCount).toString());
					System.out.println((new StringBuffer()).append("numAllies : ").append(allyCount).toString());
					System.out.println((new StringBuffer()).append("numCrateClasses : ").append(crateClassCount).toString());
					System.out.println((new StringBuffer()).append("levelType : ").append(bankSet).toString());
					// bankSet, read from the map header record, chooses the colour bank sprites 1,
					// 6 and 16 draw with; bankSet 1 also switches the tile map to its alternate
					// tiles.
					if (bankSet == 1) {
						TileMap.alternateTiles = true;
						sprites[6].bankIndex = 1;
						sprites[1].bankIndex = 1;
						sprites[16].bankIndex = 0;
					} else if (bankSet == 2) {
						sprites[6].bankIndex = 2;
						sprites[1].bankIndex = 2;
						sprites[16].bankIndex = 1;
					} else {
						sprites[6].bankIndex = 0;
						sprites[1].bankIndex = 0;
						sprites[16].bankIndex = 0;
					}
					break;

				case 9:
					// Step 9 sizes the path finder to the collision map and prepares the tile
					// buffer, so it has to follow step 8.
					PathFinder.setMapSize(TileMap.mapWidth, TileMap.mapHeight, TileMap.collisionData);
					TileMap.initBuffer();
					break;

				case 10:
					// Step 10 records how many enemies came from the map before restoring a saved
					// session; saveState iterates only mapEnemyCount, so enemies added later
					// through addEnemy are not saved by index.
					mapEnemyCount = enemyCount;
					restoreSession();
					if (mapType == 2) {
						areaMaxY = -1;
						areaMinX = -1;
						areaMaxX = -1;
						areaMinY = -1;
					}
					break;
			}
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		levelLoadStep++;
		System.gc();
	}

    /**
     * Prepares the loaded level for play and enters screen 1. Map type 2 first halves every
     * coordinate (scaleDown); initSortIndex then builds the draw tree from the current drawKeys,
     * so it must come after scaleDown. Map type 3 centres on the escorted unit, allies[0], unless
     * flag 4 says there is none; other map types centre on the player.
     */
    public static final void startLevel() {
        gameStarted = true;
        followedUnit = null;
        achievementPending = false;
        achievementIndex = -1;
        achievementPopupStart = -1L;
        lastAmmoDropTime = 0L;
        playerInvulnerable = false;
        saveNoticeTimer = 0;
        // Per-level flags and timers are cleared and enemies return to their idle behaviour.
        for(int i = 0; i < enemyCount; i++) {
            enemies[i].returnToIdle();
        }

        radioPortrait = new AnimationPlayer();
        radioPortrait.animId = 15;
        radioPortrait.setSequence(3);
        switch(mapType) {
            case 2:
                for(int i = 0; i < panelTextIds.length; i++) {
                    panelTextIds[i] = -1;
                }

                scaleDown();
                initLabels();
                Camera.centerOn(cameraPath[0], cameraPath[1]);
                break;

            case 3:
                for(int i = 0; i < panelTextIds.length; i++) {
                    panelTextIds[i] = -1;
                }

                scopeRaised = false;
                scopeLowering = false;
                scopeSlideStep = -1;
                nearestThreat = null;
                // Flag 4 levels have no escort and centre on a fixed map point; otherwise
                // allies[0] becomes the escorted unit.
                if(GameMath.testBits(levelTable[currentLevel][6], 4)) {
                    escortedUnit = null;
                    for(int i = 0; i < allyCount; i++) {
                        allies[i].updateAnimation();
                    }

                    Camera.centerOn(56960, 380032);
                } else {
                    escortedUnit = allies[0];
                    escortedUnit.updateAnimation();
                    Camera.centerOn(escortedUnit.posX, escortedUnit.posY);
                }
                // recoilStep equal to the table length means no recoil is running.
                slowMotionTicks = 0;
                recoilStep = recoilOffsets.length;
                break;

            default:
                player.updateAnimation();
                for(int i = 0; i < allyCount; i++) {
                    allies[i].updateAnimation();
                }

                Camera.centerOn(player.posX, player.posY);
                break;
        }

        frameTicks = 0L;
        weaponEmpty = false;
        bombsDropped = 0;
        targetsHit = 0;
        activeTriggerDirection = 16;
        // The draw tree, loadOrder and animated entry players are built here, after all entries
        // exist and after any scaling.
        initSortIndex();
        changeScreen(1);
        // The sprite alt state is pushed only around the first view update and popped right after
        // it.
        switch(mapType) {
            case 1:
                Sprite.pushAltState(false);
                break;

            case 2:
            case 3:
                Sprite.pushAltState(true);
                break;
        }
        TileMap.groundChanged = true;
        TileMap.updateView();
        Sprite.popAltState();
        updateNearbyEnemies();
        confirmScriptId = -1;
        softKeyScriptArg = -1;
        softKeyScriptId = -1;
        GameCanvas.resetKeys(0);
        setMode(0);
        // Level 2 on map type 1 opens in mode 1 with the player invulnerable; setMode(0) has
        // already run before this choice.
        if(currentLevel == 2 && mapType == 1) {
            setMode(1);
            return;
        } else {
            setMode(0);
            return;
        }
    }

  // Runs one step of the loading sequence per call; loadStep 7 means done.
  public final void advanceLoading() {
    // loadStep 0 falls into the default branch and becomes 1, so the first call only advances;
    // steps 1 to 5 each do their work once, and step 6 repeats until every boot sprite is built.
    switch (loadStep) {
      case 1:
        {
          addLoadProgress(50000);
          // The dialog data is read into a fixed 1024-byte buffer with one read call; the dialog
          // then draws with fonts 0 and 1 in the slot order set below.
          byte[] buf = new byte[1024];

          try {
            InputStream stream;
            (stream = this.getClass().getResourceAsStream("/moregames"))
                .read(buf);
            stream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }

          moreGamesDialog.loadData(buf);
          Object[] dialogFonts;
          (dialogFonts = new Object[5])[0] = fonts[0];
          dialogFonts[2] = fonts[1];
          dialogFonts[3] = fonts[0];
          dialogFonts[4] = fonts[1];
          dialogFonts[1] = fonts[0];
          moreGamesDialog.setFonts(dialogFonts);
          fontImages = null;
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
          DataReader reader;
          // Resource 12 holds three int arrays, each preceded by its length as a short; the order
          // of reads decides which array lands where.
          MenuScreen.mainMenuItems =
              ArrayReader.readIntArray((reader = new DataReader(12)),
                                       reader.readShort(),
                                       null,
                                       0);
          MenuScreen.pauseMenuItems =
              ArrayReader.readIntArray(reader, reader.readShort(), null, 0);
          MenuScreen.optionItems =
              ArrayReader.readIntArray(reader, reader.readShort(), null, 0);
          reader.close();
          DataReader.releaseBuffers();
          addLoadProgress(50000);
          DataReader animReader;
          // Resource 13 holds the animation frame arrays in a fixed order; reads whose result is
          // not stored still consume an array, keeping the following fields aligned with the
          // stream.
          PlayerUnit.dashFrames =
              ArrayReader.readIntArray((animReader = new DataReader(13)),
                                       animReader.readShort(),
                                       null,
                                       0);
          PlayerUnit.openingFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.hitFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.idleFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.walkFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.readyFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.crouchReadyFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.crouchIdleFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.crouchWalkFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.defaultFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.standFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.reloadFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.crouchReloadFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.aimFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.guardFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.fireFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.crouchFireFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.areaAimFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.areaFireFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.crouchAreaFireFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.areaReloadFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.crouchAreaReloadFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          addLoadProgress(50000);
          PlayerUnit.machineGunAimFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.machineGunFireFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.crouchMachineGunFireFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.machineGunReloadFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.crouchMachineGunReloadFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.thrownAimFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.thrownFireFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.crouchThrownFireFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.fallFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.blastFallFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.gunnerFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.effectFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.gatherFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.hurtFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.stunFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.enterCoverFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          PlayerUnit.objectiveArrowFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          Tile.burstDeathFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          Tile.shakeFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          Tile.raiseAlarmFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          Tile.alertStartFrames =
              ArrayReader.readIntArray(animReader, animReader.readShort(), null, 0);
          animReader.close();
          DataReader.releaseBuffers();
        } catch (IOException e) {
          e.printStackTrace();
        }

        ++loadStep;
        addLoadProgress(5000);
        break;
      case 4:
        try {
          DataReader reader;
          // Resource 14 holds, in order, the destructible table, the 3-d level script table, the
          // level table and the missile, impact, gunner offset, sound id and direction step
          // arrays.
          destructibleTable =
              ArrayReader.readIntArray((reader = new DataReader(14)),
                                       reader.readShort(),
                                       null,
                                       0);
          levelScripts = ArrayReader.readIntArray3D(reader, null);
          levelTable = ArrayReader.readIntArray2D(reader, null);
          missileFrames =
              ArrayReader.readIntArray(reader, reader.readShort(), null, 0);
          impactFrames =
              ArrayReader.readIntArray(reader, reader.readShort(), null, 0);
          Soldier.gunnerDx =
              ArrayReader.readIntArray(reader, reader.readShort(), null, 0);
          Soldier.gunnerDy =
              ArrayReader.readIntArray(reader, reader.readShort(), null, 0);
          soundIds =
              ArrayReader.readIntArray(reader, reader.readShort(), null, 0);
          dirDX =
              ArrayReader.readIntArray(reader, reader.readShort(), null, 0);
          dirDY =
              ArrayReader.readIntArray(reader, reader.readShort(), null, 0);
          reader.close();
          DataReader.releaseBuffers();
          addLoadProgress(50000);
          // Twenty fixed achievements are followed by one per level, so the count grows with
          // levelTable, and the stored achievement record's layout depends on it.
          achievementCount = 20 + levelTable.length;
          achievementUnlocked = new boolean[achievementCount];
          unlockedAtLevelStart = new boolean[achievementCount];
          unlockedThisMission = new boolean[achievementCount];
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

          // The stored record can only be read here, after the arrays it fills exist.
          loadAchievements();
        } catch (Exception e) {
          e.printStackTrace();
        }

        ++loadStep;
        addLoadProgress(50000);
        break;
      case 5:
        // The script VM is created after the tables it runs against and is given this instance as
        // its client.
        scriptVm = new ScriptVm();
        scriptVm.setClient(this);
        System.gc();
        addLoadProgress(50000);
        ++loadStep;
        break;
      case 6:
        // First pass reads the model tables, later passes build one model each.
        switch (bootSpriteIndex) {
          // bootSpriteIndex starts at -1 (set by changeScreen(0)): the first pass reads the sprite
          // tables from resource 15, and each later pass builds one sprite of spritesByMapType[0].
          case -1:
            try {
              DataReader reader;
              spriteResources =
                  ArrayReader.readIntArray2D(reader = new DataReader(15),
                                             null);
              sprite0ColourMaps =
                  ArrayReader.readIntArray(reader, reader.readShort(), null,
                                           0);
              spritesByMapType =
                  ArrayReader.readIntArray2D(reader, null);
              reader.close();
              DataReader.releaseBuffers();
            } catch (IOException e) {
              e.printStackTrace();
            }

            addLoadProgress(50000);
            break;
          default:
            try {
              createSprite(spritesByMapType[0][bootSpriteIndex]);
              DataReader.releaseBuffers();
              addLoadProgress(100000);
            } catch (Exception e) {
              e.printStackTrace();
            }
        }

        // After the last boot sprite the sequence reaches step 7, where update leaves the loading
        // screen for the menu.
        if (++bootSpriteIndex >= spritesByMapType[0].length) {
          ++loadStep;
          break;
        }
        break;
      default:
        ++loadStep;
    }

    // At step 7 the bar is forced to 100 percent whatever the added amounts came to.
    if (loadStep >= 7) {
      loadPercent = 100;
      DataReader.releaseBuffers();
    }
  }

  // Adds amount / 1000000 of the whole load to the percentage, capped at 100.
  public static final void addLoadProgress(int amount) {
    // Integer maths: 50000 adds 5 percent and 100000 adds 10, while 5000 adds 0 because 100 * 5000
    // / 1000000 truncates.
    loadPercent += 100 * amount / 1000000;
    if (loadPercent > 100) {
      loadPercent = 100;
    }
  }

  // Reads a map resource as a sequence of typed records.
  private static void parseMapData(int resId) {
    // Each record starts with an unsigned type byte followed by fields read by the matching case
    // or by the created object's decode or load method; parsing ends when the stream is exhausted.
    // An exception stops parsing and is only printed, leaving what was read so far in place.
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
        // Progress moves by 5 percent on record 0 and on every 400th record after it.
        if (recordIndex++ % 400 == 0) {
          addLoadProgress(50000);
        }

        switch (type) {
          case 1:
          case 8:
            // Types 1 and 8 add a draw entry: a lookup value, x and y packed as y << 16 | x, then
            // sprite index and frame bytes. Type 1 then reads the flag byte and the layer; type 8
            // instead sets bit 23 (flag 128, animated) and bit 24 (layer 1).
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
            // The player receives its PursuitController before decoding.
            player = new PlayerUnit();
            player.controller = new PursuitController(player);
            player.decode(reader);
            break;
          case 3:
            ObjectScript template;
            (template = new ObjectScript(3)).decode(reader);
            // Templates are stored by their tag rather than appended, so a tag must be below 14
            // and a repeated tag replaces the earlier template.
            addEnemyTemplate(template);
            break;
          case 4:
            Tile tile;
            (tile = new Tile()).decode(reader);
            addEnemy(tile);
            break;
          case 5:
            reader.read();
            // Header record: a skipped byte, the start position in pixels (given to the player
            // when one exists, otherwise to the camera), bank set, bomb radius, strength and
            // count, start facing, the timer switch and a short kept in elapsedTicks.
            if (player != null) {
              player.posX = reader.readShort() << 8;
              player.posY = reader.readShort() << 8;
              Camera.setPosition(player.posX, player.posY);
            } else {
              Camera.setPosition(reader.readShort() << 8,
                                 reader.readShort() << 8);
            }

            bankSet = reader.read();
            bombRadius = reader.readShort();
            bombStrength = reader.readShort();
            bombCount = reader.read();
            // Three ints per bomb: x, y and fuse.
            bombs = new int[3 * bombCount];
            byte facing = (byte)reader.read();
            if (player != null) {
              player.facing = facing;
            }

            timerSeconds = -1;
            timerEnabled = reader.read() == 1;
            elapsedTicks = reader.readShort();
            break;
          case 6:
            ObjectScript zone;
            (zone = new ObjectScript(6)).decode(reader);
            triggerZones[triggerZoneCount++] = zone;
            break;
          case 9:
            ObjectScript weaponType;
            (weaponType = new ObjectScript(9)).decode(reader);
            addWeaponType(weaponType);
            break;
          case 10:
            ObjectScript crateClass;
            (crateClass = new ObjectScript(10)).decode(reader);
            addCrateClass(crateClass);
            break;
          case 11:
          case 15:
            Actor item;
            (item = new Actor(type)).decode(reader);
            addMapItem(item);
            break;
          case 13:
            Actor generator;
            (generator = new Actor(13)).decode(reader);
            addBarracks(generator);
            break;
          case 14:
            Soldier gun;
            (gun = new Soldier(14)).decode(reader);
            addMountedGun(gun);
            break;
          case 16:
            allies[allyCount] = new PathWalker();
            allies[allyCount].controller = new PursuitController(allies[allyCount]);
            allies[allyCount++].decode(reader);
            break;
          case 18:
            Trigger trigger;
            (trigger = new Trigger()).load(reader);
            addTrigger(trigger);
            break;
          case 20:
            int waypointCount;
            // Camera route for map type 2: coordinates are shifted into 8.8 and halved (<< 8 >>
            // 1), so 100 becomes 12800, which is 50 pixels. The first waypoint's script is spawned
            // at once, and cameraWaypoint starts at 1, the first waypoint the camera moves toward.
            cameraPath = new int[(waypointCount = reader.read() & 255) << 2];

            for (int i = 0; i < cameraPath.length >> 2; ++i) {
              cameraPath[i << 2] = reader.readShort() << 8 >> 1;
              cameraPath[(i << 2) + 1] = reader.readShort() << 8 >> 1;
              cameraPath[(i << 2) + 2] = reader.readShort();
              cameraPath[(i << 2) + 3] = reader.readShort();
              if (i == 0) {
                scriptVm.spawn(cameraPath[3], -1);
              }
            }

            cameraWaypoint = 1;
            break;
          case 22:
            int pointCount;
            if ((pointCount = reader.read() & 255) > 0) {
              // Targets are halved to the map type 2 scale; their markers start at a random x on
              // the bottom screen edge, 81920 being 320 in 8.8.
              targetCoords = new int[pointCount << 1];
              markerCoords = new int[pointCount << 1];
              targetStates = new byte[pointCount];

              for (int i = 0; i < targetCoords.length >> 1; ++i) {
                targetCoords[2 * i] = reader.readShort() >> 1;
                targetCoords[2 * i + 1] = reader.readShort() >> 1;
                markerCoords[2 * i] = GameMath.nextRandomBelow(240) << 8;
                markerCoords[2 * i + 1] = 81920;
              }
            }
            break;
          case 24:
            ObjectScript enterLeaveZone;
            (enterLeaveZone = new ObjectScript(24)).decode(reader);
            triggerZones[triggerZoneCount++] = enterLeaveZone;
            break;
          case 26:
            Actor hidingPlace;
            (hidingPlace = new Actor(type)).decode(reader);
            addHidingPlace(hidingPlace);
            break;
          case 27:
            Actor chargeSpot;
            (chargeSpot = new Actor(type)).decode(reader);
            addChargeSpot(chargeSpot);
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
  public static final void loadBanks(Sprite sprite, int imageId,
                                     int colourMap) throws IOException {
    int[] colourMaps;
    // The colour map list decides how many banks load: -1 first, then the extra maps. Sprites 1, 6
    // and 16 get one bank on map type 3 and three, three and two banks elsewhere; sprite 0 uses
    // the table read at boot, and other sprites add their resource colour map only when it is
    // nonzero.
    if (sprite.spriteId == 0) {
      colourMaps = sprite0ColourMaps;
    } else if (sprite.spriteId == 1) {
      if (mapType == 3) {
        (colourMaps = new int[1])[0] = -1;
      } else {
        (colourMaps = new int[3])[0] = -1;
        colourMaps[1] = 22;
        colourMaps[2] = 23;
      }
    } else if (sprite.spriteId == 6) {
      if (mapType == 3) {
        (colourMaps = new int[1])[0] = -1;
      } else {
        (colourMaps = new int[3])[0] = -1;
        colourMaps[1] = 35;
        colourMaps[2] = 36;
      }
    } else if (sprite.spriteId == 16) {
      if (mapType == 3) {
        (colourMaps = new int[1])[0] = -1;
      } else {
        (colourMaps = new int[2])[0] = -1;
        colourMaps[1] = 26;
      }
    } else {
      if (colourMap == 0) {
        (colourMaps = new int[1])[0] = -1;
      } else {
        (colourMaps = new int[2])[0] = -1;
        colourMaps[1] = colourMap;
      }
    }

    sprite.banks =
        DataReader.readImages(imageId, colourMaps);
  }

  public final byte[] readResource(int res) {
    return DataReader.readBytes(res);
  }

  public static final void loadSpriteData(int id) throws IOException {
    // Any failure while reading is caught and ends the method quietly, which can leave the sprite
    // without banks.
    try {
      Sprite sprite = sprites[id];
      DataReader reader = new DataReader(spriteResources[id][0]);
      sprite.loadData(reader);
      reader.close();
      loadBanks(sprite, spriteResources[id][1], spriteResources[id][2]);
    } catch (Exception e) {
      return;
    }
  }

  public static final Sprite createSprite(int id) throws IOException {
    // Builds sprite id from its resources, then adapts its banks to the map type: map type 2
    // converts them (sprite 5 with different options) and map type 3 copies them, except for
    // sprite 11, which drawScopeOverlay draws.
    sprites[id] = new Sprite(id);
    sprites[id].greyWeights = spriteResources[id][3];
    loadSpriteData(id);
    if (mapType == 2) {
      if (id == 5) {
        sprites[id].convertBanks(true, true);
      } else {
        sprites[id].convertBanks(false, true);
      }
    } else if (mapType == 3 && id != 11) {
      sprites[id].copyBanks(false, false);
    }

    // All but one bank of sprites 1, 6 and 16 are released per level: level 11 keeps bank 1 of
    // sprites 1 and 6 and bank 0 of 16, levels 7 and 8 keep bank 2 and bank 1, and other levels on
    // map type 1 keep bank 0. These coincide with the bankIndex values runLoadStep step 8 assigns
    // for bankSet 1, 2 and 0.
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

  /**
   * The add helpers append to arrays sized in runLoadStep step 1 without bounds checks, so map
   * data has to stay within 8 objectives, 89 enemies, 5 weapon types, 5 crate classes, 16 map
   * items, 5 barracks, 16 mounted guns, 8 hiding places and 8 charge spots.
   */
  public static final void addTrigger(Trigger trigger) {
    triggers[triggerCount++] = trigger;
  }

  public static final void addEnemy(Tile tile) {
    enemies[enemyCount++] = tile;
  }

  private static void addEnemyTemplate(ObjectScript script) {
    enemyTemplates[script.tag] = script;
  }

  private static void addWeaponType(ObjectScript script) {
    weaponTypes[weaponTypeCount++] = script;
  }

  private static void addCrateClass(ObjectScript script) {
    crateClasses[crateClassCount++] = script;
  }

  public static final void addMapItem(ObjectScript script) {
    mapItems[mapItemCount++] = script;
  }

  public static final void addBarracks(Actor actor) {
    barracks[barracksCount++] = actor;
  }

  public static final void addMountedGun(Soldier gun) {
    mountedGuns[mountedGunCount++] = gun;
  }

  public static final void addHidingPlace(Actor actor) {
    hidingPlaces[hidingPlaceCount++] = actor;
  }

  public static final void addChargeSpot(Actor actor) {
    chargeSpots[chargeSpotCount++] = actor;
  }

  public final void drawScopeOverlay(GfxCanvas graphics) {
    // The scope is sliding while it is not raised and scopeSlideStep is still inside the position
    // table in the current direction; raised, it draws the full frame, the direction dots and the
    // cooldown bar, and while sliding it draws the frame at the current slide position.
    boolean scrolling =
        !scopeRaised &&
        (scopeLowering && scopeSlideStep < scopeSlidePositions.length ||
         !scopeLowering && scopeSlideStep >= 0);

    if (scopeRaised && !scrolling) {
      scopeDrawn = true;
      Sprite.pushAltState(false);
      graphics.setClip(0, 0, 240, 320);
      sprites[11].drawFrame(0, 120, 160, 0);
      Sprite.popAltState();
      // Off-screen targets are marked by a dot at the frame's edge.
      if (nearestThreat != null) {
        // Offsets from the camera to the threat are clamped to 70000 (about 273 pixels in 8.8) on
        // each axis before the distance is taken.
        int dx = nearestThreat.posX - Camera.getX();
        int dy = nearestThreat.posY - Camera.getY();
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
        // Past 8320 (32.5 pixels) a dot goes on a circle of radius (a quarter of the scope frame
        // width + 20) pixels in the threat's direction. With a 160-pixel frame the radius is 60
        // pixels, so a threat clamped to dx 70000, dy 0 puts the dot about 60 pixels right of the
        // camera position.
        if ((distance = GameMath.approxDistance(dx, dy)) > 8320) {
          Sprite.pushAltState(true);
          sprites[11].measureFrame(0, 0, 0, 0);
          Sprite.popAltState();
          int radius =
              (Sprite.frameBounds[2] - Sprite.frameBounds[0]) / 4 + 20 << 8;
          int markerX = Camera.getX() + dx * radius / distance >> 8;
          int markerY = Camera.getY() + dy * radius / distance >> 8;
          // Red marks the nearest threat; the escort below is marked in green.
          graphics.setColor(16711680);
          graphics.fillArc(markerX - Camera.cameraX - 4,
                           markerY - Camera.cameraY - 4, 8, 8, 0, 360);
        }
      }

      if (escortedUnit != null) {
        int dx = escortedUnit.posX - Camera.getX();
        int dy = escortedUnit.posY - Camera.getY();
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
          sprites[11].measureFrame(0, 0, 0, 0);
          Sprite.popAltState();
          int radius =
              (Sprite.frameBounds[2] - Sprite.frameBounds[0]) / 4 + 20 << 8;
          int markerX = Camera.getX() + dx * radius / distance >> 8;
          int markerY = Camera.getY() + dy * radius / distance >> 8;
          graphics.setColor(65280);
          graphics.fillArc(markerX - Camera.cameraX - 4,
                           markerY - Camera.cameraY - 4, 8, 8, 0, 360);
        }
      }

      // The cooldown bar shrinks with fireCooldown: 25 frames give 50 pixels, 10 frames give 20.
      if (fireCooldown > 0) {
        int barHeight = 50 * (fireCooldown * 100 / 25) / 100;
        graphics.setColor(65280);
        graphics.drawLine(120, 240, 120, 240 - barHeight);
      }

      Sprite.popAltState();
    } else if (scrolling) {
      Sprite.pushAltState(false);
      sprites[11].drawFrame(0, scopeSlidePositions[scopeSlideStep][0],
                            scopeSlidePositions[scopeSlideStep][1], 0);
      Sprite.popAltState();
    }
  }

  public final void drawScopeHud(GfxCanvas graphics) {
    if (gameStarted) {
      Sprite.pushAltState(false);
      // The countdown uses fonts[0], and the previous font is restored afterwards.
      if (timerEnabled && timerSeconds >= 0) {
        Object previousContext = Dispatcher.getFont();
        Dispatcher.setFont(fonts[0]);
        appendTime(timerSeconds, scratchText);
        Dispatcher.drawText(scratchText, 120, 0, 1);
        Dispatcher.setFont(previousContext);
      }

      // Without flag 4 the escort's health bar is scaled to the frame width, so a 60-pixel bar at
      // 30 of 100 health fills 18 pixels; it is hidden once the escort is in state 6.
      if (!GameMath.testBits(levelTable[currentLevel][6], 4)) {
        sprites[10].measureFrame(30, 0, 0, 0);
        sprites[10].drawFrame(30, 240 - Sprite.frameBounds[2],
                              -Sprite.frameBounds[1], 0);
        int barWidth = Sprite.frameBounds[2] - Sprite.frameBounds[0];
        int barY = Sprite.frameBounds[3] - Sprite.frameBounds[1];
        int healthWidth =
            barWidth * escortedUnit.health / escortedUnit.maxHealth;
        if (escortedUnit.state != 6) {
          graphics.setColor(1175057);
          graphics.fillRect(240 - barWidth, barY, healthWidth, 10);
        }
      }

      sprites[10].measureFrame(29, 0, 0, 0);
      sprites[10].drawFrame(29, 0 - Sprite.frameBounds[0], 251, 0);
      drawMessagePanel(graphics);
      Sprite.popAltState();
    }
  }

    public static final void drawMessagePanel(GfxCanvas g)
    {
        // On the scope map a hatched panel two lines plus 6 pixels tall sits above y 302 with
        // label 183, the newest message on the upper row and older ones below; other maps show
        // only the newest message, wrapped to 240 pixels, above y 302.
        Dispatcher.setFont(fonts[0]);
        int panelHeight = 2 * Dispatcher.lineHeight() + 6;
        int lineY = 302 - panelHeight;

        if(mapType == 3)
        {
            g.setColor(0);

            drawHatch(g, 0, lineY, 240, panelHeight);

            currentText = Dispatcher.getString(183, currentText);
            Dispatcher.drawText(currentText, 0, lineY + 2, 0x24);

            if(panelTextIds[panelTextIds.length - 1] != -1)
            {
                currentText = Dispatcher.getString(panelTextIds[panelTextIds.length - 1], currentText);

                // Text wider than 245 pixels bounces, its offset moving a pixel per frame and
                // turning once it passes -overflow or +overflow: a 285-pixel text has overflow 40,
                // so it drifts left to offset -41, turns, and drifts right to 41.
                upperOverflow = Dispatcher.measureText(currentText) - 245;

                /* text wider than the panel scrolls back and forth */
                if(upperOverflow > 0)
                {
                    Dispatcher.drawText(currentText, 120 + upperOffset, lineY, 1);

                    if(upperOffset < -upperOverflow)
                    {
                        upperScrollDir = 1;
                    }

                    if(upperOffset > upperOverflow)
                    {
                        upperScrollDir = -1;
                    }

                    upperOffset += upperScrollDir;
                    lineY += Dispatcher.lineHeight();
                }
                else
                {
                    Dispatcher.drawText(currentText, 120, lineY, 1);
                    lineY += Dispatcher.lineHeight();
                }
            }

            // Older entries use the lower row's scroll state and a 240-pixel width.
            for(int i = panelTextIds.length - 2; i >= 0;
                    i--)
            {
                if(panelTextIds[i] != -1)
                {
                    currentText = Dispatcher.getString(panelTextIds[i], currentText);
                    lowerOverflow = Dispatcher.measureText(currentText) - 240;

                    if(lowerOverflow > 0)
                    {
                        Dispatcher.drawText(currentText, 120 + lowerOffset, lineY, 1);

                        if(lowerOffset < -lowerOverflow)
                        {
                            lowerScrollDir = 1;
                        }

                        if(lowerOffset > lowerOverflow)
                        {
                            lowerScrollDir = -1;
                        }

                        lowerOffset += lowerScrollDir;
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
        else if(panelTextIds[panelTextIds.length - 1] != -1)
        {
            currentText = Dispatcher.getString(panelTextIds[panelTextIds.length - 1], currentText);
            wrappedLines =
                    Dispatcher.wrapText(currentText, wrappedLines, 240, (short)124);
            int textY = 302 - wrappedLines[0] * Dispatcher.lineHeight();
            g.setColor(0);
            drawHatch(g, 0, textY, 240, wrappedLines[0] * Dispatcher.lineHeight());
            Dispatcher.drawWrappedText(currentText, wrappedLines, 1, wrappedLines[0], 120, textY, 17);
        }
    }

    public final void pushMessage(int textId)
    {
        // Pushing -1 first empties the queue and is then shifted in like any other id, so the
        // newest slot holds -1 and nothing is shown. Scroll offsets restart for every new message.
        if(textId == -1)
        {
            for(int i = 0; i < panelTextIds.length; i++)
            {
                panelTextIds[i] = -1;
            }
        }

        for(int i = 0; i < panelTextIds.length - 1; i++)
        {
            panelTextIds[i] = panelTextIds[i + 1];
        }

        panelTextIds[panelTextIds.length - 1] = textId;
        upperOffset = 0;
        upperScrollDir = -1;
        lowerOffset = 0;
        lowerScrollDir = -1;
    }

    private void updateScope()
    {
        if(mapType != 3)
        {
            return;
        }

        // Per-frame scope logic for map type 3: advances the slide, pans the view with held keys,
        // runs recoil and the shot, picks the nearest threat and updates mounted guns. A frame in
        // which the slide moves does nothing else.
        boolean animating = false;
        // Pan speed grows by one pixel per frame while keys are held, up to 10, and drops to 0
        // when none of the four direction keys is down.
        panSpeed++;
        panSpeed = panSpeed > 10 ? 10 : panSpeed;

        // Lowering counts scopeSlideStep up to the table length, where the scope rests down;
        // raising counts down and sets scopeRaised once the step drops below 0.
        if(!scopeRaised)
        {
            if(scopeLowering)
            {
                if(scopeSlideStep < scopeSlidePositions.length)
                {
                    scopeSlideStep++;
                    animating = true;
                }
            }
            else if(scopeSlideStep >= 0)
            {
                scopeSlideStep--;

                if(scopeSlideStep < 0)
                {
                    scopeRaised = true;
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

        // During recoil the keys are ignored and the camera follows recoilOffsets one step per
        // frame.
        if(recoilStep >= recoilOffsets.length)
        {
            if(GameCanvas.isKeyPressed(2052) || GameCanvas.isKeyPressed(8200))
            {
                offsetX = GameCanvas.isKeyPressed(2052) ? -panSpeed : panSpeed;
            }

            if(GameCanvas.isKeyPressed(513) || GameCanvas.isKeyPressed(32770))
            {
                offsetY = GameCanvas.isKeyPressed(513) ? -panSpeed : panSpeed;
            }

            if(!GameCanvas.isKeyPressed(513) && !GameCanvas.isKeyPressed(32770)
                    && !GameCanvas.isKeyPressed(2052)
                    && !GameCanvas.isKeyPressed(8200))
            {
                panSpeed = 0;
            }

            if(offsetX != 0 || offsetY != 0)
            {
                Camera.setPosition(Camera.getX() + (offsetX << 8),
                                   Camera.getY() + (offsetY << 8));
            }
            else if(GameCanvas.isKeyPressed(128)
                    && !GameMath.testBits(levelTable[currentLevel][6], 4))
            {
                Camera.centerOn(escortedUnit.posX, escortedUnit.posY);
            }

            // Key 65536 starts a slide: from raised it lowers from step 0 upward, otherwise it
            // raises from the last position downward.
            if(GameCanvas.wasKeyPressed(65536))
            {
                scopeLowering = scopeRaised;
                scopeSlideStep = scopeLowering ? 0 : scopeSlidePositions.length - 1;

                if(scopeRaised)
                {
                    scopeRaised = false;
                }
            }
        }
        else
        {
            Camera.setPosition(Camera.getX(),
                               Camera.getY() + recoilOffsets[recoilStep]);
            recoilStep++;
        }

        Camera.apply();
        fireCooldown--;

        // A shot needs the scope raised and fireCooldown at or below 0; it sets a 25-frame
        // cooldown, starts recoil and tests the screen centre as a map pixel.
        if(fireCooldown <= 0 && GameCanvas.wasKeyPressed(4112) && scopeRaised)
        {
            fireCooldown = 25;
            playSoundOnce(11);
            recoilStep = 0;
            int x = 120 + Camera.cameraX;
            int y = 160 + Camera.cameraY;

            // A collision cell of type 15 at the aim point gets an impact effect there.
            if(TileMap.getCollisionCell(x, y) == 15)
            {
                createEffect(x << 8, y << 8, 8, 0);
            }

            for(int i = 0; i < nearbyEnemyCount; i++)
            {
                Tile enemy = enemies[nearbyEnemies[i]];

                if(enemy.state != 1 && enemy.state != 17
                        && enemy.isOnScreen())
                {
                    int sprX = enemy.posX >> 8;
                    int sprY = enemy.posY >> 8;
                    int[] hitboxes = sprites[5].measureFrame(14, sprX, sprY, 0);
                    int rectH = (hitboxes[3] - hitboxes[1] - 9) / 3;
                    int rectW = hitboxes[2] - hitboxes[0] - 12 >> 1;
                    int headX = hitboxes[0] + 6 + (rectW >> 1);
                    int headY = hitboxes[1] + 3 + (enemy.crouching ? rectH + 3 : 0);

                    if(enemy.state == 10)
                    {
                        headY = hitboxes[1] + 10;
                    }

                    int bodyX = hitboxes[0] + 6;
                    int bodyY = hitboxes[1] + 3 + rectH + (enemy.crouching ? rectH + 3 : 0);

                    if(enemy.state == 10)
                    {
                        bodyY = hitboxes[1] + 10 + rectH;
                    }

                    if(GameMath.pointInRect(x, y, headX, headY, rectW, rectH))
                    {
                        scopeHeadshots++;
                        achievementPending = true;
                        pushMessage(98);
                        enemy.takeDamage(100, x << 8,
                                   y + (enemy.crouching ? 35 : 50) << 8);
                        break;
                    }

                    if(GameMath.pointInRect(x, y, bodyX, bodyY, rectW << 1,
                                            enemy.crouching ? rectH : rectH << 1))
                    {
                        enemy.takeDamage(100, x << 8,
                                   y + (enemy.crouching ? 35 : 50) << 8);
                        break;
                    }
                }
            }

            scareEnemiesNear(x, y, 100);

            for(int i = 0; i < mapItemCount; i++)
            {
                ObjectScript item;

                if((item = mapItems[i]).type == 15 && item.shorts[1] != 1)
                {
                    int[] hitboxes = sprites[2].measureFrame(item.shorts[0], item.posX >> 8,
                                                               item.posY >> 8, 0);

                    if(GameMath.pointInRect(x, y, hitboxes[0], hitboxes[1],
                                            hitboxes[2] - hitboxes[0], hitboxes[3] - hitboxes[1]))
                    {
                        item.shorts[1] = 1;
                        explode(item.posX, item.posY, 9, GameMath.nextRandomBelow(1), 53, 100, (byte)0);

                        break;
                    }
                }
            }
        }

        int nearestDist = 0xffffff;
        Tile threat = null;

        for(int i = 0; i < enemyCount; i++)
        {
            if(enemies[i].state != 1)
            {
                if(enemies[i].state != 17)
                {
                    if((enemies[i].flags & 4) != 0 && escortedUnit != null)
                    {
                        int dist;

                        if((dist =
                                    GameMath.approxDistance(enemies[i].posX - escortedUnit.posX >> 8,
                                                            enemies[i].posY - escortedUnit.posY >> 8)) < 200
                                && enemies[i].getTemplate().data[3] >= dist && dist < nearestDist)
                        {
                            nearestDist = dist;
                            threat = enemies[i];
                        }
                    }
                }
            }
        }

        if(threat == null && !GameMath.testBits(levelTable[currentLevel][6], 4))
        {
            nearestDist = 0xffffff;

            for(int i = 0; i < enemyCount; i++)
            {
                if(enemies[i].state != 1)
                {
                    if(enemies[i].state != 17)
                    {
                        int dist;

                        if((dist =
                                    GameMath.approxDistance(enemies[i].posX - escortedUnit.posX >> 8,
                                                            enemies[i].posY - escortedUnit.posY >> 8)) < 200
                                && dist < nearestDist)
                        {
                            nearestDist = dist;
                            threat = enemies[i];
                        }
                    }
                }
            }
        }

        if(nearestDist < 320)
        {
            boolean flag = (threat.flags & 4) != 0;

            if(nearestThreat != threat && flag)
            {
                int dx = threat.posX - (Camera.getX());
                int dy = threat.posY - (Camera.getY());

                if(Math.abs(dx) > Math.abs(dy))
                {
                    pushMessage(dx > 0 ? 180 : 182);
                }
                else
                {
                    pushMessage(dy > 0 ? 181 : 179);
                }
            }

            nearestThreat = threat;
        }
        else
        {
            nearestThreat = null;
        }

        for(int i = 0; i < mountedGunCount; i++)
        {
            mountedGuns[i].update();
        }
    }

    public static final void scareEnemiesNear(final int x, final int y, final int radius)
    {
        for(int i = 0; i < enemyCount; i++)
        {
            if(enemies[i].state != 1)
            {
                if(enemies[i].isOnScreen()
                        && GameMath.approxDistance(enemies[i].posX - (x << 8),
                                                   enemies[i].posY - (y << 8))
                        < radius << 8)
                {
                    enemies[i].tryFlee(x, y);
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

    public static final void setActiveTrigger(int index)
    {
        activeTrigger = index;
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

    public static final boolean allTargetsMarked()
    {
        if((targetStates.length - targetsHit) <= 0)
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
                        for(int j = 0; j < enemyCount; j++)
                        {
                            for(int index = 0; index < triggers[i].targetCount; index++)
                            {
                                if(triggers[i].targets[index] == enemies[j].tag)
                                {
                                    if(enemies[j].state != 1)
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
                        for(int j = 0; j < allyCount; j++)
                        {
                            for(int index = 0; index < triggers[i].targetCount; index++)
                            {
                                if(triggers[i].targets[index] == allies[j].tag)
                                {
                                    if(allies[j].state != 6)
                                    {
                                        return;
                                    }
                                }
                            }
                        }

                        triggers[i].setState(3);

                        break;
                    }

                    case 3:
                    {
                        for(int j = 0; j < chargeSpotCount; j++)
                        {
                            for(int index = 0; index < triggers[i].targetCount; index++)
                            {
                                if(triggers[i].targets[index] == chargeSpots[j].tag)
                                {
                                    if(chargeSpots[j].state != 2)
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
            if(headshotStreak >= 1 && !achievementUnlocked[0])
            {
                achievementUnlocked[0] = true;
                unlockedThisMission[0] = true;
                achievementIndex = 0;
                saveAchievements();
                return;
            }

            if(headshotStreak >= 3 && !achievementUnlocked[1])
            {
                achievementUnlocked[1] = true;
                unlockedThisMission[1] = true;
                achievementIndex = 1;
                saveAchievements();
                return;
            }

            if(headshotStreak >= 5 && !achievementUnlocked[2])
            {
                achievementUnlocked[2] = true;
                unlockedThisMission[2] = true;
                achievementIndex = 2;
                saveAchievements();
                return;
            }

            if(headshotStreak >= 10 && !achievementUnlocked[3])
            {
                achievementUnlocked[3] = true;
                unlockedThisMission[3] = true;
                achievementIndex = 3;
                saveAchievements();
                return;
            }

            if(meleeKills >= 1 && !achievementUnlocked[4])
            {
                achievementUnlocked[4] = true;
                unlockedThisMission[4] = true;
                achievementIndex = 4;
                saveAchievements();
                return;
            }

            if(meleeKills >= 3 && !achievementUnlocked[5])
            {
                achievementUnlocked[5] = true;
                unlockedThisMission[5] = true;
                achievementIndex = 5;
                saveAchievements();
                return;
            }

            if(meleeKills >= 5 && !achievementUnlocked[6])
            {
                achievementUnlocked[6] = true;
                unlockedThisMission[6] = true;
                achievementIndex = 6;
                saveAchievements();
                return;
            }

            if(meleeKills >= 10 && !achievementUnlocked[7])
            {
                achievementUnlocked[7] = true;
                unlockedThisMission[7] = true;
                achievementIndex = 7;
                saveAchievements();
                return;
            }

            if(grenadeKillsThisFrame >= 5 && !achievementUnlocked[10])
            {
                achievementUnlocked[10] = true;
                achievementUnlocked[9] = true;
                achievementUnlocked[8] = true;
                unlockedThisMission[10] = true;
                unlockedThisMission[9] = true;
                unlockedThisMission[8] = true;
                achievementIndex = 10;
                saveAchievements();
                return;
            }

            if(grenadeKillsThisFrame >= 3 && !achievementUnlocked[9])
            {
                achievementUnlocked[9] = true;
                achievementUnlocked[8] = true;
                unlockedThisMission[9] = true;
                unlockedThisMission[8] = true;
                achievementIndex = 9;
                saveAchievements();
                return;
            }

            if(grenadeKillsThisFrame >= 2 && !achievementUnlocked[8])
            {
                achievementUnlocked[8] = true;
                unlockedThisMission[8] = true;
                achievementIndex = 8;
                saveAchievements();
                return;
            }

            if(bombKillsThisFrame >= 5 && !achievementUnlocked[16])
            {
                achievementUnlocked[16] = true;
                achievementUnlocked[15] = true;
                unlockedThisMission[16] = true;
                unlockedThisMission[15] = true;
                achievementIndex = 16;
                saveAchievements();
                return;
            }

            if(bombKillsThisFrame >= 3 && !achievementUnlocked[15])
            {
                achievementUnlocked[15] = true;
                unlockedThisMission[15] = true;
                achievementIndex = 15;
                saveAchievements();
                return;
            }

            if(scopeHeadshots >= 10 && !achievementUnlocked[13])
            {
                achievementUnlocked[13] = true;
                achievementUnlocked[12] = true;
                achievementUnlocked[11] = true;
                unlockedThisMission[13] = true;
                unlockedThisMission[12] = true;
                unlockedThisMission[11] = true;
                achievementIndex = 13;
                saveAchievements();
                return;
            }

            if(scopeHeadshots >= 5 && !achievementUnlocked[12])
            {
                achievementUnlocked[12] = true;
                achievementUnlocked[11] = true;
                unlockedThisMission[12] = true;
                unlockedThisMission[11] = true;
                achievementIndex = 12;
                saveAchievements();
                return;
            }

            if(scopeHeadshots >= 3 && !achievementUnlocked[11])
            {
                achievementUnlocked[11] = true;
                unlockedThisMission[11] = true;
                achievementIndex = 11;
                saveAchievements();
                return;
            }

            if(machineGunKills >= 15 && !achievementUnlocked[14])
            {
                achievementUnlocked[14] = true;
                unlockedThisMission[14] = true;
                achievementIndex = 14;
                saveAchievements();
                return;
            }

            if(mountedGunKills >= 3 && !achievementUnlocked[17])
            {
                achievementUnlocked[17] = true;
                unlockedThisMission[17] = true;
                achievementIndex = 17;
                saveAchievements();
                return;
            }

            if(mountedGunKills >= 5 && !achievementUnlocked[18])
            {
                achievementUnlocked[17] = true;
                achievementUnlocked[18] = true;
                unlockedThisMission[17] = true;
                unlockedThisMission[18] = true;
                achievementIndex = 18;
                saveAchievements();
                return;
            }

            /* level cleared of every type-11 object that is not in state 3 */
            if(GameMath.testBits(levelTable[currentLevel][6], 8)
                    && !achievementUnlocked[20 + currentLevel])
            {
                boolean found = false;

                for(int i = 0; i < mapItemCount; i++)
                {
                    if(mapItems[i].type == 11 && mapItems[i].state != 3)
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
                    unlockedThisMission[20 + currentLevel] = true;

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
        recordBuffer[saveOffset++] = (byte)(v ? 1 : 0);
    }

    public static final void writeByte(int value)
    {
        recordBuffer[saveOffset++] = (byte)(value & 0xFF);
    }

    public static final void writeMirrorByte(int value)
    {
        mirrorBuffer[mirrorOffset] = (byte)(value & 0xff);
    }

    public static final void writeShort(int v)
    {
        recordBuffer[saveOffset++] = (byte)((v >> 8) & 0xFF);
        recordBuffer[saveOffset++] = (byte)(v & 0xFF);
    }

    public static final void writeMirrorShort(int value)
    {
        mirrorBuffer[mirrorOffset] = (byte)((value >> 8) & 0xff);
        mirrorBuffer[mirrorOffset + 1] = (byte)(value & 0xff);
    }

    public static final void writeInt(int val)
    {
        recordBuffer[saveOffset++] = (byte)((val >> 24) & 0xFF);
        recordBuffer[saveOffset++] = (byte)((val >> 16) & 0xFF);
        recordBuffer[saveOffset++] = (byte)((val >> 8) & 0xFF);
        recordBuffer[saveOffset++] = (byte)(val & 0xFF);
    }

    public static final boolean readBool()
    {
        return(recordBuffer[saveOffset++] == 1);
    }

    public static final int readByte()
    {
        return(recordBuffer[saveOffset++] & 255);
    }

    public static final int readMirrorByte()
    {
        return mirrorBuffer[mirrorOffset] & 0xff;
    }

    public static final int readMirrorShort()
    {
        return((mirrorBuffer[mirrorOffset]) & 0xFF) << 8
        | ((mirrorBuffer[mirrorOffset + 1]) & 0xFF);
    }

    public static final int readShort()
    {
        int val = ((recordBuffer[saveOffset]) & 0xFF) << 8
                   | ((recordBuffer[saveOffset + 1]) & 0xFF);
        saveOffset += 2;
        return val;
    }

    public static final int readInt()
    {
        int val = ((recordBuffer[saveOffset]
                               ) & 0xFF) << 24
                   | ((recordBuffer[saveOffset + 1]) & 0xFF) << 16
                   | ((recordBuffer[saveOffset + 2]) & 0xFF) << 8
                   | ((recordBuffer[saveOffset + 3]) & 0xFF);
        saveOffset += 4;
        return val;
    }

    public static final void deleteLevelSave()
    {
        Dispatcher.deleteEntry(1);
    }

    public static final void saveState()
    {
        continueLevel = -1;
        saveNoticeTimer = 40;
        saveOffset = 0;
        beginBlock();

        for(int i = 0; i < mapEnemyCount; i++)
        {
            if(enemies[i].state == 1)
            {
                writeShort(i);
                blockCount++;
            }
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < mapEnemyCount; i++)
        {
            if(enemies[i].state == 17)
            {
                writeShort(i);
                blockCount++;
            }
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < mapEntryCount; i++)
        {
            if((((drawFlags[i] >> 16) & 255) & 0x70) != 0)
            {
                writeShort(loadOrder[i]);
                blockCount++;
            }
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < entities.size(); i++)
        {
            ObjectScript bonus;

            if((bonus = (ObjectScript)entities.elementAt(i)).type == 25)
            {
                writeShort(bonus.posX >> 8);
                writeShort(bonus.posY >> 8);
                writeByte(bonus.state);
                blockCount++;
            }
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < clearedCellCount; i++)
        {
            writeShort(clearedCellX[i]);
            writeShort(clearedCellY[i]);
            blockCount++;
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < triggerZoneCount; i++)
        {
            if(triggerZones[i].state == 1)
            {
                writeShort(i);
                blockCount++;
            }
        }

        endBlock();
        beginBlock();

        for(int i = 0; i < mapItemCount; i++)
        {
            if(mapItems[i].type == 11)
            {
                writeShort(mapItems[i].state);
                blockCount++;
            }
            else if(mapItems[i].type == 15)
            {
                writeShort(mapItems[i].shorts[1]);
                blockCount++;
            }
        }

        endBlock();
        mirrorBuffer = null;
        mirrorOffset = 0;

        if((currentLevel == 7 || currentLevel == 3
                    || currentLevel == 5))
        {
            mirrorBuffer = new byte[1024];
        }

        writeShort(player.posX >> 8);
        writeShort(player.posY >> 8);
        writeByte(player.facing);

        if(mirrorBuffer != null)
        {
            mirrorOffset = 0;
            writeMirrorByte(player.health);
            mirrorOffset += 1;
            writeMirrorByte(player.currentSlot);
            mirrorOffset += 1;
            writeMirrorByte(player.weaponCount);
            mirrorOffset += 1;
        }

        writeByte(player.health);
        writeByte(player.currentSlot);
        writeByte(player.weaponCount);

        for(int i = 0; i < player.weaponCount; i++)
        {
            writeByte(player.weapons[i].data[0]);
            writeShort(player.ammo[i]);
            writeShort(player.clipAmmo[i]);

            if(mirrorBuffer != null)
            {
                writeMirrorByte(player.weapons[i].data[0]);
                mirrorOffset += 1;
                writeMirrorShort(player.ammo[i]);
                mirrorOffset += 2;
                writeMirrorShort(player.clipAmmo[i]);
                mirrorOffset += 2;
            }
        }

        for(int i = 0; i < allyCount; i++)
        {
            PathWalker ally = allies[i];

            if(mapType != 1
                    && mapType != 3)
            {
                writeShort(ally.posX >> 7);
                writeShort(ally.posY >> 7);
            }
            else
            {
                writeShort(ally.posX >> 8);
                writeShort(ally.posY >> 8);
            }

            writeByte(ally.pointIndex);
            writeByte(ally.flags);
            writeByte(ally.state);
            writeByte(ally.facing);
        }

        writeInt(activeTrigger);

        for(int i = 0; i < triggerCount; i++)
        {
            writeByte(triggers[i].state);
            writeShort(triggers[i].posX >> 8);
            writeShort(triggers[i].posY >> 8);
        }

        for(int i = 0; i < scriptVm.globals.length; i++)
        {
            writeInt(scriptVm.globals[i]);
        }

        for(int i = 0; i < chargeSpotCount; i++)
        {
            writeByte(chargeSpots[i].state);
            writeByte(chargeSpots[i].data[2]);
        }

        writeShort(Camera.cameraX);
        writeShort(Camera.cameraY);
        writeInt(timerSeconds);
        writeInt(areaMinY);
        writeInt(areaMaxY);
        writeInt(areaMinX);
        writeInt(areaMaxX);
        Dispatcher.writeEntry(1, recordBuffer);
        saveOptions();
    }

   public static final void restoreSession() {
      if (mirrorBuffer != null) {
         mirrorOffset = 0;
         player.health = readMirrorByte();
         mirrorOffset++;
         player.currentSlot = readMirrorByte();
         mirrorOffset++;
         player.weaponCount = readMirrorByte();
         mirrorOffset++;

         for(int i = 0; i < player.weaponCount; ++i) {
            player.weapons[i] = findWeaponType(readMirrorByte());
            ++mirrorOffset;
            player.ammo[i] = (short)readMirrorShort();
            mirrorOffset += 2;
            player.clipAmmo[i] = (byte)readMirrorShort();
            mirrorOffset += 2;
         }

         player.selectSlot(player.currentSlot);
      }

      byte[] data;
      if (Dispatcher.isEmpty(1)) {
         areaMaxY = -1;
         areaMinY = -1;
         areaMinX = -1;
         areaMaxX = -1;
      } else if ((data = Dispatcher.readEntry(1)) != null) {
         System.arraycopy(data, 0, recordBuffer, 0, data.length);
         saveOffset = 0;
         int cnt = readShort();

         int i;
         for(i = 0; i < cnt; ++i) {
            int idx = readShort();
            enemies[idx].state = 1;
            enemies[idx].phase = 2;
         }

         cnt = readShort();

         for(i = 0; i < cnt; ++i) {
            int idx = readShort();
            enemies[idx].setState(17);
         }

         cnt = readShort();

         for(i = 0; i < cnt; ++i) {
            int idx = readShort();
            if (findDestructible(drawFlags[idx] >> 0 & 255, drawFlags[idx] >> 8 & 255) != -1) {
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
            clearDestructible(readShort(), readShort());
         }

         cnt = readShort();

         for(i = 0; i < cnt; ++i) {
            int idx = readShort();
            triggerZones[idx].state = 1;
         }

         if ((cnt = readShort()) > 0) {
            int restoredCount = 0;

            for(int j = 0; j < mapItems.length; ++j) {
               if (mapItems[j].type == 11) {
                  ((Actor)mapItems[j]).setState(readShort());
                  if (++restoredCount == cnt) {
                     break;
                  }
               } else if (mapItems[j].type == 15) {
                  mapItems[j].shorts[1] = (short)readShort();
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
         player.weaponCount = readByte();

         for(i = 0; i < player.weaponCount; ++i) {
            player.weapons[i] = findWeaponType(readByte());
            player.ammo[i] = (short)readShort();
            player.clipAmmo[i] = (byte)readShort();
         }

         player.selectSlot(player.currentSlot);

         for(i = 0; i < allyCount; ++i) {
            allies[i].posX = readShort() << 8;
            allies[i].posY = readShort() << 8;
            allies[i].pointIndex = readByte();
            allies[i].flags = (byte)readByte();
            if ((cnt = readByte()) == 5) {
               allies[i].startPath(allies[i].pathPoints[2 * allies[i].pointIndex], allies[i].pathPoints[2 * allies[i].pointIndex + 1]);
            } else if (cnt == 11) {
               allies[i].state = 11;
            } else if (cnt == 13) {
               allies[i].state = 13;
            } else if (cnt == 6) {
               allies[i].state = 6;
            } else {
               allies[i].state = 0;
            }

            allies[i].facing = readByte();
         }

         activeTrigger = readInt();

         for(i = 0; i < triggerCount; ++i) {
            triggers[i].state = readByte();
            triggers[i].posX = readShort() << 8;
            triggers[i].posY = readShort() << 8;
         }

         for(i = 0; i < scriptVm.globals.length; ++i) {
            scriptVm.globals[i] = readInt();
         }

         for(i = 0; i < chargeSpotCount; ++i) {
            chargeSpots[i].state = readByte();
            if (chargeSpots[i].state == 2) {
               chargeSpots[i].anim.sequence = chargeSpots[i].data[0];
            }

            chargeSpots[i].data[2] = (byte)readByte();
            if (chargeSpots[i].state == 1) {
               chargeSpots[i].ints[0] = (int)(System.currentTimeMillis() & -1L);
            }
         }

         Camera.setPosition(readShort() + 120 << 8, readShort() + 160 << 8);
         timerSeconds = readInt();
         areaMinY = readInt();
         areaMaxY = readInt();
         areaMinX = readInt();
         areaMaxX = readInt();
      } else {
         areaMaxY = -1;
         areaMinY = -1;
         areaMinX = -1;
         areaMaxX = -1;
      }

   }

   public static final void saveOptions() {
      saveOffset = 0;
      writeByte(currentLevel);
      writeByte(unlockedLevel);
      writeBool(markersEnabled);
      writeInt(continueLevel);
      if (currentScreen != 9) {
         writeInt(Dispatcher.currentLanguage());
      } else {
         writeInt(-1);
      }

      Dispatcher.writeEntry(0, recordBuffer);
   }

   public static final void loadOptions() {
      byte[] data;
      if (!Dispatcher.isEmpty(0)) {
         if ((data = Dispatcher.readEntry(0)) != null) {
            System.arraycopy(data, 0, recordBuffer, 0, data.length);
            saveOffset = 0;
            currentLevel = readByte();
            unlockedLevel = readByte();
            markersEnabled = readBool();
            continueLevel = readInt();
            languageIndex = readInt();
         }

      }
   }

   public static final void saveSendState() {
      saveOffset = 0;
      writeInt(sendPhase);
      writeInt(sendRetries);
      Dispatcher.writeEntry(3, recordBuffer);
   }

   public static final void loadSendState() {
      byte[] data;
      if (!Dispatcher.isEmpty(3)) {
         if ((data = Dispatcher.readEntry(3)) != null) {
            System.arraycopy(data, 0, recordBuffer, 0, data.length);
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
         writeBool(unlockedThisMission[i]);
      }

      writeInt(scopeHeadshots);
      writeInt(mountedGunKills);
      Dispatcher.writeEntry(2, recordBuffer);
   }

   public static final void loadAchievements() {
      byte[] data;
      if (!Dispatcher.isEmpty(2)) {
         System.arraycopy(data = Dispatcher.readEntry(2), 0, recordBuffer, 0, data.length);
         saveOffset = 0;

         int i;
         for(i = 0; i < achievementCount; ++i) {
            achievementUnlocked[i] = readBool();
         }

         for(i = 0; i < achievementCount; ++i) {
            unlockedThisMission[i] = readBool();
         }

         scopeHeadshots = readInt();
         mountedGunKills = readInt();
      }
   }

   public static final void updateNearbyEnemies() {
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
      nearbyEnemyCount = 0;

      for(int i = 0; i < enemyCount; ++i) {
         ObjectScript enemy = enemies[i];
         if (enemy.posX >> 8 > boundsLeft && enemy.posX >> 8 < boundsRight && enemy.posY >> 8 > boundsTop && enemy.posY >> 8 < boundsBottom && enemy.state != 1 && enemy.state != 17) {
            if (nearbyEnemyCount >= 25) {
               break;
            }

            nearbyEnemies[nearbyEnemyCount++] = (byte)i;
         }
      }

   }

   private void tickTimer() {
      if (timerEnabled && timerSeconds > 0) {
         long now;
         if ((now = System.currentTimeMillis()) - lastTickTime < 1000L) {
            return;
         }

         --timerSeconds;
         lastTickTime = now;
      }

   }

   private void updateGame() {
      if (saveNoticeTimer > 0) {
         --saveNoticeTimer;
      }

      ++frameTicks;
      ++frameCounter;
      if (frameCounter >= 30) {
         updateNearbyEnemies();
      }

      switch (mode) {
         case 0:
            achievementPending = false;
            grenadeKillsThisFrame = 0;
            bombKillsThisFrame = 0;
            if (slowMotionTicks > 0) {
               --slowMotionTicks;
               if ((frameTicks & 1L) != 0L) {
                  updateScope();
                  GameCanvas2.stepCamera();
                  return;
               }
            }

            scriptVm.runScheduled();
            if (currentScreen != 1) {
            } else {
               updateEntities();
               updateAirStrike();
               if (mapType == 1 || mapType == 3) {
                  updateAllies();
               }

               if (delayedMessageTimer > 0) {
                  --delayedMessageTimer;
               } else if (delayedMessageTimer == 0) {
                  delayedMessageTimer = -1;
                  showMessageBox(delayedMessageTitle, delayedMessageText, 8);
               }

               updateScope();
               GameCanvas2.stepCamera();
               tickTimer();
               checkAchievements();
            }
            break;
         case 1:
            scriptVm.runScheduled();
            if (softKeyScriptArg != -1 && softKeyScriptId != -1 && GameCanvas.wasKeyPressed(32)) {
               scriptVm.spawnWithArgs(softKeyScriptId, -1, new int[] {softKeyScriptArg});
            } else {
               updateEntities();
               updateAllies();
               GameCanvas2.stepCamera();
               tickTimer();
            }
            break;
         case 2:
            if (GameCanvas.wasKeyPressed(4144)) {
               changeScreen(2);
               menu.setMode(1);
            }
            break;
         case 3:
            if (portrait != null && messageLayout != 9 && messageLayout != 10) {
               portrait.advance();
            }

            if (messageLayout == 8) {
               if (portrait.isFinished()) {
                  radioPortrait.advance();
               }
            }

            if (GameCanvas.wasKeyPressed(4112)) {
               if ((sendPhase == 1 || sendPhase == 4 || sendPhase == 2) && messageTextId >= 329 && messageTextId <= 337) {
                  return;
               }

               if (sendPhase == 3 && messageTextId == 331) {
                  sendPhase = 5;
                  saveSendState();
                  messageTextId = 272;
                  openMessageBox(-1, 272, 10, 0);
                  return;
               }

               if (messageTextId == 271) {
                  loadSendState();
                  if (sendPhase != 5) {
                     if (sendPhase == 3) {
                        sendPhase = 5;
                        saveSendState();
                     } else if (ResourceLoader.reader.getSendMode() == 1) {
                        sendPhase = 1;
                     } else if (ResourceLoader.reader.getSendMode() == 0) {
                        if (sendRetries == 0) {
                           sendPhase = 1;
                        } else {
                           sendPhase = 2;
                        }
                     }
                  }
               }

               if (objectivesAfterMessage) {
                  objectivesAfterMessage = false;
                  setMode(9);
               } else if (rightSoftPressed) {
                  rightSoftPressed = false;
                  closeShutter(checkpointY);
               } else {
                  setMode(0);
               }
            }

            if (GameCanvas.wasKeyPressed(32)) {
               if (sendPhase != 1 && sendPhase != 4 || messageTextId != 329 && messageTextId != 330 && messageTextId != 332) {
                  if (sendPhase == 2 && (messageTextId == 336 || messageTextId == 337)) {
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

                  if (sendPhase == 3 && messageTextId == 331) {
                     sendPhase = 5;
                     saveSendState();
                     messageTextId = 272;
                     openMessageBox(-1, 272, 10, 0);
                     return;
                  }

                  if (messageTextId == 271) {
                     loadSendState();
                     if (sendPhase != 5) {
                        if (sendPhase == 3) {
                           sendPhase = 5;
                           saveSendState();
                        } else if (ResourceLoader.reader.getSendMode() == 1) {
                           sendPhase = 1;
                        } else if (ResourceLoader.reader.getSendMode() == 0) {
                           if (sendRetries == 0) {
                              sendPhase = 1;
                           } else {
                              sendPhase = 2;
                           }
                        }
                     }
                  }

                  messagesSkipped = true;
                  if (objectivesAfterMessage) {
                     objectivesAfterMessage = false;
                     setMode(9);
                  } else if (rightSoftPressed) {
                     rightSoftPressed = false;
                     closeShutter(checkpointY);
                  } else {
                     setMode(0);
                  }
               } else {
                  if (sendAndWait()) {
                     System.out.println(" **** SEND SUCCESSED ****");
                     if (ResourceLoader.reader.getSendMode() == 1) {
                        sendPhase = 3;
                        openMessageBox(-1, 331, 10, 0);
                     } else if (ResourceLoader.reader.getSendMode() == 0) {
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
            radioPortrait.advance();
            if (messageLayout == 7) {
               portrait.advance();
               if (GameCanvas.wasKeyPressed(4144)) {
                  setMode(0);
               }
               break;
            }

            if (Camera.state == 0) {
               if (dialogPhase == 0) {
                  portrait.advance();
               } else {
                  setMode(0);
               }
            }

            if (GameCanvas.wasKeyPressed(4144)) {
               Camera.moveTo(cameraReturnX, cameraReturnY, 4);
               dialogPhase = 1;
            }
            break;
         case 5:
         case 8:
         case 11:
         default:
            break;
         case 6:
         case 7:
            if (!slideFinished) {
               menu.updateSlide();
               if (menu.slideInPlace) {
                  slideFinished = true;
                  if (mode == 7) {
                     screenBlackedOut = true;
                  }

                  if (shutterTargetIsScreen) {
                     releaseLevelOnMenu = true;
                     shutterTargetIsScreen = false;
                     changeScreen(shutterTarget);
                  } else if (mode != shutterTarget && shutterTarget != -1) {
                     if (shutterTarget == -4) {
                        loadMapType((byte)1, true, true);
                     } else if (shutterTarget == -2) {
                        loadMapType((byte)2, false, true);
                     } else if (shutterTarget == -3) {
                        loadMapType((byte)3, true, true);
                     } else {
                        switch (mapType) {
                           case 1:
                              Sprite.setAltBank(false);
                              break;
                           case 2:
                           case 3:
                              Sprite.setAltBank(true);
                        }

                        setMode(shutterTarget);
                     }
                  }
               }
            } else {
               scriptVm.runScheduled();
            }
            break;
         case 9:
            if (GameCanvas.wasKeyPressed(513)) {
               if (menu.selectedIndex > 0) {
                  --menu.selectedIndex;
               }

               if (menu.selectedIndex < menu.firstVisible) {
                  --menu.firstVisible;
               }
            } else if (GameCanvas.wasKeyPressed(32770)) {
               if (menu.selectedIndex < menu.objectiveCount - 1) {
                  ++menu.selectedIndex;
               }

               if (menu.selectedIndex > menu.firstVisible + menu.visibleObjectives) {
                  ++menu.firstVisible;
               }
            }
            break;
         case 10:
            portrait.advance();
            if (GameCanvas.wasKeyPressed(4144)) {
               continueLevel = currentLevel + 1;
               setMode(9);
            } else {
               if (GameCanvas.wasKeyPressed(64)) {
                  continueLevel = currentLevel + 1;
                  unlockedLevel = Math.max(currentLevel + 1, unlockedLevel);
                  menu.setMode(1);
                  changeScreen(2);
               }
            }
            break;
         case 12:
            changeScreen(2);
            menu.setMode(1);
      }

   }

   private void updateAirStrike() {
      if (mapType != 2) {
      } else {
         if (GameCanvas.isKeyPressed(32770)) {
            crosshairY += 2000;
         }

         if (GameCanvas.isKeyPressed(513)) {
            crosshairY -= 2000;
         }

         if (GameCanvas.isKeyPressed(8200)) {
            crosshairX += 2000;
         }

         if (GameCanvas.isKeyPressed(2052)) {
            crosshairX -= 2000;
         }

         if (crosshairX >> 8 < 0) {
            crosshairX = 0;
         }

         if (crosshairY >> 8 < 0) {
            crosshairY = 0;
         }

         if (crosshairX >> 8 > 240) {
            crosshairX = 61440;
         }

         if (crosshairY >> 8 > 320) {
            crosshairY = 81920;
         }

         int idx;
         for(idx = 0; idx <= bombsDropped; ++idx) {
            if (3 * idx + 2 < bombs.length) {
               if (--bombs[3 * idx + 2] == 0) {
                  explode(bombs[3 * idx], bombs[3 * idx + 1], 9, 1, bombRadius, bombStrength, (byte)3);
                  scareEnemiesNear(bombs[3 * idx] >> 8, bombs[3 * idx + 1] >> 8, 100);
               }

               if (bombs[3 * idx + 2] < 0) {
                  bombs[3 * idx + 2] = -1;
               }
            }
         }

         int step;
         if (GameCanvas.wasKeyPressed(4112) && bombsDropped < bombCount - 1) {
            bombs[3 * ++bombsDropped] = Camera.offsetX + crosshairX;
            bombs[3 * bombsDropped + 1] = Camera.offsetY + crosshairY;
            bombs[3 * bombsDropped + 2] = 8;
            if (markerCoords != null) {
               for(int i = 0; i < markerCoords.length >> 1; ++i) {
                  if (targetStates[i] != 3 && targetStates[i] != 4 && GameMath.approxDistance((crosshairX >> 8) - (targetCoords[2 * i] - Camera.cameraX), (crosshairY >> 8) - (targetCoords[2 * i + 1] - Camera.cameraY)) <= 20) {
                     targetStates[i] = 3;
                     ++targetsHit;
                     checkTriggerConditions(5);
                  }
               }
            }
         }

         if (cameraWaypoint < cameraPath.length >> 2) {
            int dx = -(cameraPath[cameraWaypoint - 1 << 2] - cameraPath[4 * cameraWaypoint]);
            int dy = -(cameraPath[(cameraWaypoint - 1 << 2) + 1] - cameraPath[4 * cameraWaypoint + 1]);
            int dist = GameMath.approxDistance((cameraPath[4 * (cameraWaypoint - 1)] >> 8) - (cameraPath[4 * cameraWaypoint] >> 8), (cameraPath[4 * (cameraWaypoint - 1) + 1] >> 8) - (cameraPath[4 * cameraWaypoint + 1] >> 8));
            int speed = cameraPath[4 * (cameraWaypoint - 1) + 2];
            step = speed * dx / dist;
            int stepY = speed * dy / dist;
            int targetX = Camera.offsetX + step + 30720;
            int targetY = Camera.offsetY + stepY + 40960;
            Camera.setPosition(targetX, targetY);
            Camera.applyBounds();
            int distToTarget = GameMath.approxDistance(cameraPath[4 * cameraWaypoint] - targetX >> 8, cameraPath[4 * cameraWaypoint + 1] - targetY >> 8);
            if (distToTarget <=speed << 4) {
               if (cameraPath[(cameraWaypoint << 2) + 3] != -1) {
                  scriptVm.spawn(cameraPath[(cameraWaypoint << 2) + 3], -1);
               }

               ++cameraWaypoint;
               int triggerIndex;
               if (cameraWaypoint >= cameraPath.length / 4 && (triggerIndex = findTriggerIndex(5)) != -1) {
                  if (allTargetsMarked()) {
                     triggers[triggerIndex].setState(2);
                  } else {
                     triggers[triggerIndex].setState(3);
                  }
               }
            }
         }

         if (targetStates != null) {
            for(idx = 0; idx < targetStates.length; ++idx) {
               int dx;
               int dy;
               int dist;
               if (targetStates[idx] == 0) {
                  if (targetCoords[2 * idx] - Camera.cameraX > 0 && targetCoords[2 * idx] - Camera.cameraX < 240 && targetCoords[2 * idx + 1] - Camera.cameraY > 0 && targetCoords[2 * idx + 1] - Camera.cameraY < 320) {
                     targetStates[idx] = 1;
                     markerCoords[2 * idx] = GameMath.nextRandomBelow(240) << 8;
                     markerCoords[2 * idx + 1] = 81920;
                  }
               } else if (targetStates[idx] == 1) {
                  dx = -(markerCoords[2 * idx] >> 8) + (targetCoords[2 * idx] - Camera.cameraX);
                  dy = -(markerCoords[2 * idx + 1] >> 8) + (targetCoords[2 * idx + 1] - Camera.cameraY);
                  dist = GameMath.approxDistance(dx, dy);
                  step = dist / 2;
                  if (step < 5) {
                     step = 5;
                  }

                  dx = step * dx / dist;
                  dy = step * dy / dist;
                  markerCoords[2 * idx] += dx << 8;
                  markerCoords[2 * idx + 1] += dy << 8;
                  if (GameMath.approxDistance((markerCoords[2 * idx] >> 8) - (targetCoords[2 * idx] - Camera.cameraX), (markerCoords[2 * idx + 1] >> 8) - (targetCoords[2 * idx + 1] - Camera.cameraY)) < 5) {
                     targetStates[idx] = 2;
                     markerCoords[2 * idx] += targetCoords[2 * idx] - Camera.cameraX;
                     markerCoords[2 * idx + 1] += targetCoords[2 * idx + 1] - Camera.cameraY;
                  }
               }
            }

         }
      }
   }

   private void updateAllies() {
      for(int i = 0; i < allyCount; ++i) {
         allies[i].update();
      }

   }

   public final void updateEntities() {
      int i;
      for(i = 0; i < enemyCount; ++i) {
         enemies[i].update();
      }

      for(i = 0; i < barracksCount; ++i) {
         barracks[i].update();
      }

      if (mapType == 1) {
         for(i = 0; i < mountedGunCount; ++i) {
            mountedGuns[i].update();
         }

         for(i = 0; i < triggerZoneCount; ++i) {
            triggerZones[i].update();
         }
      }

      for(i = 0; i < chargeSpotCount; ++i) {
         chargeSpots[i].update();
      }

      for(i = 0; i < mapItemCount; ++i) {
         mapItems[i].update();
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

    public final void selectSlotWithAmmo() {
        if(!GameMath.testBits(levelTable[currentLevel][6], 2)) {
            int attempts = 0;

            do {
                player.nextSlot();
            } while(player.ammo[player.currentSlot] <= 0 && ++attempts <= player.weaponCount);
        }
    }

    public static final void setMode(int newMode) {
        soundPlayer.stopCurrent();

        if(gunSoundLooping)
            playSoundLooped(8);

        switch(mode) {
            case 1:  playerInvulnerable = savedInvulnerable;                          break;
        }

        switch(newMode) {
            case 0: {
                if(mapType == 1)
                    gameStarted = true;

                if(sprites[13] != null || fonts[3] != null) {
                    // free space
                    sprites[13] = null;
                    fonts[3] = null;
                    fonts[2] = null;

                    System.gc();
                }
            } break;

            case 1: {
                savedInvulnerable = playerInvulnerable;
                playerInvulnerable = true;

                if(letterboxForced || mode == 3)
                    ;
                else
                    letterboxHeight = 0;
            } break;

            case 3: {
                messagesSkipped = false;
                measureMessageBox();
            } break;

            case 4: {
                dialogPhase = 0;
                measureMessageBox();
            } break;

            case 6: {
                menu.transitioning = true;
                menu.opening = true;
                menu.nextMode = currentScreen;
                menu.slideInPlace = false;
                menu.slideOffset = 0;
                slideFinished = false;
            } break;

            case 7: {
                menu.transitioning = true;
                menu.opening = false;
                menu.nextMode = currentScreen;
                menu.slideInPlace = false;
                menu.slideOffset = 90;
                slideFinished = false;
            } break;

            case 8: {
                screenBlackedOut = false;
                changeScreen(2);
                menu.setMode(2);
                menu.selectedIndex = 0;
            } break;

            case 9: {
                menu.firstVisible = 0;
                menu.selectedIndex = 0;
                achievementsToList = 0;
                menu.objectiveCount = 0;

                for(int i = 0; i < triggerCount; i++) {
                    if(triggers[i].state != 0)
                        ++menu.objectiveCount;
                }

                menu.visibleObjectives = menu.objectiveCount;

                for(int i = 0; i < achievementCount; i++) {
                    if(unlockedThisMission[i] || (!unlockedAtLevelStart[i] && achievementUnlocked[i]))
                        ++achievementsToList;
                }
            } break;

            case 10: {
                if(delayedMessageTimer != -1) {
                    delayedMessageTimer = 0;
                    objectivesAfterMessage = true;
                    return;
                } else if(newMode == 3) {
                    objectivesAfterMessage = true;
                    return;
                }

                releaseLevelOnMenu = true;
            } break;

            case 11:
            case 12: {
                releaseLevelOnMenu = true;
            } break;
        }

        mode = (byte)newMode;
        GameCanvas.resetKeys(0);
    }

    public static final void copyUnlockFlags() {
        for(int i = 0; i < achievementCount; i++)
            unlockedAtLevelStart[i] = achievementUnlocked[i];
    }

    public static final void advanceLevel() {
        if(currentLevel < levelTable.length - 1) {
            ++currentLevel;

            if(currentLevel != 8 && currentLevel != 4 && currentLevel != 6)
                mirrorBuffer = null;

            deleteLevelSave();

            if(currentLevel != 8 && currentLevel != 4 && currentLevel != 6) {
                for(int i = 0; i < achievementCount; i++)
                    unlockedThisMission[i] = false;

                saveAchievements();
            }

            unlockedLevel = Math.max(currentLevel, unlockedLevel);

            saveOptions();
            menu.stackDepth = 0;
            copyUnlockFlags();
            loadMapType((byte)levelTable[currentLevel][3], false, false);
            GameCanvas.resetKeys(1);
        } else
            changeScreen(2);
    }

    public static final void openShutter(int nextMode) {
        shutterTarget = nextMode;
        screenBlackedOut = false;
        slideFinished = false;
        setMode(6);
    }

    public static final void closeShutter(int nextMode) {
        shutterTarget = nextMode;
        screenBlackedOut = false;
        slideFinished = false;
        setMode(7);
    }

    public static final void peekCamera(int x, int y, int rangeX, int rangeY) {
        int dir = 8;

        // each row maps a pressed key and a current direction to a new direction
        for(int i = 0; i < keyDirectionTable.length; i++) {
            if(GameCanvas.isKeyPressed(keyDirectionTable[i][0])) {
                if(dir == keyDirectionTable[i][1])
                    dir = keyDirectionTable[i][2];
            }
        }

        if(dir != 8) {
            int lookX = Camera.cameraX + 120 + (dirUnitX[dir] * 20 >> 8),
                lookY = Camera.cameraY + 160 + (dirUnitY[dir] * 20 >> 8);

            if(x - lookX > rangeX || x - lookX < -rangeX)
                lookX = Camera.cameraX + 120;

            if(y - lookY > rangeY || y - lookY < -rangeY)
                lookY = Camera.cameraY + 160;

            Camera.setTarget(lookX << 8, lookY << 8);
        }
    }

    public final void updateCamera() {
        if(mapType != 1) return;

        if(mode == 0) {

            if(player.controller == null) {
                // no controller: only apply the camera
                Camera.apply();
                return;
            }

            if(player.state == 8) {
                // center between the player and the mounted gun's aim point
                Camera.setTarget(player.posX + player.nearbyGun.aimX >> 1,
                         player.posY + player.nearbyGun.aimY >> 1);
            } else if(player.state == 13) {
                peekCamera(player.posX >> 8, player.posY >> 8, 120, 160);
            } else if(player.controller.targetMode != 1) {
                if(!player.controller.isLockedOn() && player.controller.state != 1) {
                    if(cameraLeadFacing != player.facing) {
                        cameraLeadFacing = player.facing;
                        cameraLeadStep = 0;
                    } else {
                        // camera centre (120, 160) in 8.8 fixed point
                        int absX = player.posX + cameraLookAhead[player.facing][0],
                            absY = player.posY + cameraLookAhead[player.facing][1],
                            curX = Camera.offsetX + 30720,
                            curY = Camera.offsetY + 40960,
                            dist;

                        if((dist = GameMath.approxDistance(absX - curX >> 8, absY - curY >> 8)) == 0)
                            dist = 1;

                        if(cameraLeadStep == 0 && lastPlayerState == 1 && player.state == 1)
                            cameraLeadStep = player.maxSpeed * 6;

                        int stepX = (cameraLeadStep * (absX - curX)) / dist,
                            stepY = (cameraLeadStep * (absY - curY)) / dist;

                        if(cameraLeadStep < dist)
                            Camera.setTarget(curX + stepX, curY + stepY);
                        else
                            Camera.setTarget(absX, absY);

                        ++cameraLeadStep;
                    }
                } else {
                    // center between target and player
                    ObjectScript actor = player.controller.target;
                    int absX = actor.posX - player.posX;
                    int absY = actor.posY - player.posY;

                    Camera.setTarget(player.posX + (absX >> 1),
                             player.posY + (absY >> 1));
                }

                lastPlayerState = player.state;
            } else {
                // move to the controller's position
                Camera.setTarget(player.controller.posX,
                         player.controller.posY);
            }
        } else if(mode == 1 && followedUnit != null) {
            Camera.setTarget(Tile.isEnemy(followedUnit) ? ((Tile)followedUnit).posX :
                          PathWalker.isPathWalker(followedUnit)  ? ((PathWalker)followedUnit).posX  : ((PlayerUnit)followedUnit).posX,
                     Tile.isEnemy(followedUnit) ? ((Tile)followedUnit).posY :
                          PathWalker.isPathWalker(followedUnit)  ? ((PathWalker)followedUnit).posY  : ((PlayerUnit)followedUnit).posY);
        }

        Camera.apply();
    }

    public static final void explode(int x, int y, int effectSpriteId, int sequence, int radius, int strength, byte killSource) {
        createEffect(x, y, effectSpriteId, sequence);

        if(mapType == 1) {
            if((GameMath.approxDistance(player.posX - x, player.posY - y) >> 8) < radius)
                player.takeBlastDamage(strength >> (player.crouching ? 2 : 1));
        }

        if(mapType == 1 || mapType == 3) {
            for(int i = 0; i < allyCount; i++) {
                if((GameMath.approxDistance(allies[i].posX - x, allies[i].posY - y) >> 8) < radius)
                    allies[i].takeBlastDamage(strength >> 1);
            }
        }

        int killed = 0;

        for(int i = 0; i < enemyCount; i++) {
            Tile unit;

            if((unit = enemies[i]).state != 1 && unit.state != 17) {
                if(GameMath.approxDistance(unit.posX - x, unit.posY - y) >> 8 < radius) {
                    if(effectSpriteId == 9)
                        PlayerUnit.blastHit = true;

                    unit.takeDamage(strength, x, y);

                    if(unit.health <= 0)
                        ++killed;
                }
            }
        }

        if(killSource == 1) {
            grenadeKillsThisFrame += killed;
            achievementPending = killed > 1;
        } else if(killSource == 3) {
            bombKillsThisFrame += killed;
            achievementPending = killed > 1;
        }

        if(mapType == 1) {
            for(int i = 0; i < mapItemCount; i++) {
                ObjectScript item;

                if((item = mapItems[i]).type == 15 && item.shorts[1] != 1) {
                    if(GameMath.approxDistance(item.posX - x, item.posY - y) >> 8 < radius) {
                        item.shorts[1] = 1;
                        explode(item.posX, item.posY, 9, GameMath.nextRandomBelow(1), 106, strength, (byte)0);
                    }
                }
            }
        }

        if(sequence == 1) {
            int[] coords = new int[90];
            int coordCount = 0;

            for(int i = 0; i < 2; i++) {
                setViewport((x >> 8) - (radius << 1), (y >> 8) - (radius << 1), radius << 2, radius << 2);
                collectMapObjects(i == 0);

                for(int j = 0; j < drawCount; j++) {
                    int slot = drawnCells[j],
                        spriteIndex = (drawFlags[slot] >> 0)  & 0xff,
                        frame = (drawFlags[slot] >> 8)  & 0xff,
                        flags = (drawFlags[slot] >> 16) & 0xff,
                        drawX = drawKeys[slot] & 0xffff,
                        drawY = drawKeys[slot] >> 16 & 0xffff;

                    if(TileMap.getCollisionCell(drawX, drawY) == 3) {
                        int bounds[];
                        if(GameMath.rectCircleIntersect((bounds = sprites[spriteIndex].measureFrame(frame, drawX, drawY, flags))[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], x >> 8, y >> 8, radius)) {
                            setFlagBits(slot, 16);

                            coords[2 * coordCount] = drawX;
                            coords[2 * coordCount + 1] = drawY;

                            ++coordCount;
                            TileMap.groundChanged = true;
                        }
                    } else {
                        int destructibleIndex = findDestructible(spriteIndex, frame);

                        int bounds[];
                        if(((flags & 0x20) == 0 && destructibleIndex != -1)) {
                            if(GameMath.rectCircleIntersect((bounds = sprites[spriteIndex].measureFrame(frame, drawX, drawY, flags))[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], x >> 8, y >> 8, radius)) {
                                if(destructibleTable[4 * destructibleIndex + 3] == 1) {
                                    setFlagBits(slot, 32);
                                    ObjectScript scr = new ObjectScript(105);
                                    scr.shorts[0] = (short)drawX;
                                    scr.shorts[1] = (short)drawY;
                                    scr.shorts[2] = (short)effectSpriteId;
                                    scr.shorts[3] = (short)sequence;
                                    scr.shorts[5] = (short)radius;
                                    scr.shorts[4] = (short)strength;
                                    scr.shorts[6] = (short)slot;
                                    scr.shorts[7] = (short)frame;

                                    entities.addElement(scr);
                                } else {
                                    setFlagBits(slot, 64);
                                    TileMap.groundChanged = true;
                                }

                                if(frame == 0 && spriteIndex == 14) {
                                    int halfRadius;
                                    if((halfRadius = radius >> 1) <= 0) { halfRadius = 1; }

                                    byte blastShape[] = new byte[5];
                                    blastShape[0] = 2;
                                    blastShape[1] = (byte)(-halfRadius);
                                    blastShape[2] = (byte)(-halfRadius);
                                    blastShape[3] = (byte)(halfRadius << 1);
                                    blastShape[4] = (byte)(halfRadius << 1);

                                    for(int zoneIndex = 0; zoneIndex < triggerZoneCount; zoneIndex++) {
                                        if(triggerZones[zoneIndex].type == 24 && GameMath.shapesCollide(triggerZones[zoneIndex].shorts[0], triggerZones[zoneIndex].shorts[1], triggerZones[zoneIndex].data, x >> 8, y >> 8, blastShape))
                                            triggerZones[zoneIndex].state = 2;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            for(int i = 0; i < coordCount; i++) {
                if(TileMap.getCollisionCell(coords[2 * i], coords[2 * i + 1]) == 3)
                    clearDestructible(coords[2 * i], coords[2 * i + 1]);
            }
        }
    }

    public static final void maybeSpawnBonus(int x, int y) {
        if(mapType != 1) return;
        if(GameMath.approxDistance(player.posX - x, player.posY - y) > (600 << 8)) return;

        int chance = GameMath.nextRandomBelow(100),
            kind = -1;

        long time = GameCanvas.getInstance().getElapsedTime();
        if(player.health <= 50 && chance >= 50 && time - lastHealthDropTime > 24000L) {
            kind = 6;
            lastHealthDropTime = time;
        } else if(player.health <= 20 && chance >= 10 && time - lastHealthDropTime > 24000L) {
            kind = 6;
            lastHealthDropTime = time;
        } else if(!GameMath.testBits(levelTable[currentLevel][6], 2)) {
            for(int i = 0; i < player.weaponCount; i++) {
                if(player.ammo[i] != 0 && (player.ammo[i] > (player.weapons[i].data[4] >> 1) || chance < 50))
                    continue;

                if(player.weapons[i].data[0] == 1)
                    continue;

                // weapon rolls
                if(time - lastAmmoDropTime > 24000L) {
                    switch(player.weapons[i].data[0]) {
                        case 0: {
                            kind = 0;
                            lastAmmoDropTime = time;
                        } break;
                    }

                    break;
                }
            }
        }

        // nothing to place
        if(kind == -1) return;

        int cell = findNearestCell(x >> 8, y >> 8, 50, 15);
        if(cell == -1) return;
        ObjectScript bonus = new Actor(25);
        bonus.posX = TileMap.collisionCellHeight * (cell & 0xff) << 8;
        bonus.posY = TileMap.collisionCellWidth * (cell >> 16) << 8;
        bonus.state = kind;

        entities.addElement(bonus);
    }

    public static final Actor createEffect(int x, int y, int spriteId, int sequence) {
        Actor actor = new Actor(104);
        actor.posX = x;
        actor.posY = y;
        actor.anim.animId = spriteId;
        actor.anim.flags |= 2048;
        actor.anim.setSequence(sequence);

        entities.addElement(actor);

        return actor;
    }

    public static final void alertEnemiesNear(int x, int y, int targetX, int targetY, int maxDist) {
        if(maxDist == 0) return;

        int orderedCount = 0;

        for(int i = 0; i < nearbyEnemyCount; i++) {
            Tile unit = enemies[nearbyEnemies[i]];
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

    public static final void triggerNearby(int x, int y, int radius) {
        for(int i = 0; i < barracksCount; i++) {
            if(barracks[i].state == 0) {
                int absX = barracks[i].posX >> 8,
                    absY = barracks[i].posY >> 8;

                if(GameMath.approxDistance(x - absX, y - absY) < radius) {
                    int canStart = 1;
                    int bounds[];
                    for(int j = 0; j < 2; j++) {
                        collectMapObjects(j == 0);

                        if(canStart == 0) break;

                        for(int k = 0; k < drawCount; k++) {
                            int slot = drawnCells[k],
                                spriteIndex = (drawFlags[slot] >> 0)  & 0xff,
                                frame = (drawFlags[slot] >> 8)  & 0xff,
                                flags = (drawFlags[slot] >> 16) & 0xff,
                                drawX = drawKeys[slot] & 0xffff,
                                drawY = (drawKeys[slot] >> 16) & 0xffff;

                            bounds = sprites[spriteIndex].measureFrame(frame, drawX, drawY, flags);

                            if((flags & 64) != 0 && (absX >= bounds[0] && absX <= bounds[2]) && (absY >= bounds[1] && absY <= bounds[3])) {
                                canStart = 0;
                                break;
                            }
                        }
                    }

                    if(canStart != 0)
                        barracks[i].activate(x, y);
                }
            }
        }

        alertEnemiesNear(x, y, player.posX >> 8, player.posY >> 8, radius);
    }

    public static final Actor createMissile(int x, int y, int targetX, int targetY, int height, int direction, int velKind) {
        Actor actor;

        (actor = new Actor(103)).anim.sequence = missileFrames[direction];
        actor.data[0] = 3;
        actor.data[1] = 0;
        actor.data[3] = 1;
        actor.ints[0] = x;
        actor.ints[1] = y;
        actor.ints[7] = actor.ints[4] = height;
        actor.ints[2] = targetX - x;
        actor.ints[3] = targetY - (y - height);

        actor.data[2] = (byte)(GameMath.approxDistance(actor.ints[2], actor.ints[3]) / (velKind == 1 ? 1500 : 3000));

        if(actor.data[2] == 0) actor.data[2] = 1;

        actor.ints[8] = actor.ints[5] = ((velKind == 1 ? 240 : 300) * 3000) >> 8;
        actor.ints[6] = (actor.ints[5] << 1) / actor.data[2];
        actor.data[4] = (byte)velKind;

        entities.addElement(actor);

        return actor;
    }

    public static final ObjectScript findWeaponType(int type) {
        for(int i = 0; i < weaponTypeCount; i++) {
            if(weaponTypes[i].data[0] == type)
                return weaponTypes[i];
        }

        return null;
    }

    // +--------------------------------------------------------------+
    // | View                                                         |
    // +--------------------------------------------------------------+
    public final void drawMissionTitle(GfxCanvas g) {
        Dispatcher.setFont(fonts[1]);
        currentText = Dispatcher.getString(217, currentText);
        wrappedLines = Dispatcher.wrapText(currentText, wrappedLines, 240, (short)124);
        Dispatcher.drawWrappedText(currentText, wrappedLines, 1, wrappedLines[0], 120, 18, 17);
    }

    public final void drawAchievements(GfxCanvas g, int y) {
        int displayIdx = -(achievementPage * 4);

        Dispatcher.setFont(fonts[0]);

        for(int i = 0; i < achievementCount; i++) {
            if(!unlockedThisMission[i] && (unlockedAtLevelStart[i] || !achievementUnlocked[i]))
                continue;

            if(++displayIdx > 4)
                return;

            if(displayIdx <= 0) continue;

            currentText = Dispatcher.getString(achievementText[i], currentText);
            scratchText.reset(0);
            scratchText.append(currentText);

            if(i >= 20) {
                if(!GameMath.testBits(levelTable[i - 20][6], 8) || i == 23 || i == 25) {
                    --displayIdx; // skip
                    continue;
                } else if(i == 24 && !achievementUnlocked[23] || i == 26 && !achievementUnlocked[25])
                    continue;

                scratchText.append("\"");
                currentText = Dispatcher.getString(levelTable[i - 20][4], currentText);
                scratchText.append(currentText);
                scratchText.append("\"");
            }

            sprites[10].drawFrame(5, 118, y, 0);
            wrappedLines = Dispatcher.wrapText(scratchText, wrappedLines, 200, (short)124);
            Dispatcher.drawWrappedText(scratchText, wrappedLines, 1, wrappedLines[0], 38, y + 21 - 4, 6);
            y += 43;
        }
    }

    public final void paint(GfxCanvas g_) {
        if (this.mode == 9) {
            Sprite.pushAltState(false);
            this.drawMissionTitle(g_);
            GameCanvas2.menu.drawObjectiveList(g_, 84, false);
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
        Dispatcher.setFont(GameCanvas2.fonts[0]);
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
                if (this.scopeDrawn) break;
                Sprite.pushAltState(false);
                GameCanvas2.drawLetterbox(g_);
                this.paintIcons(g_);
                this.drawScopeOverlay(g_);
                this.drawScopeHud(g_);
                Sprite.popAltState();
                break;
            }
            default: {
                if (GameCanvas2.player.currentWeaponType() == 2) {
                    if (GameCanvas2.player.state != 8 && !GameCanvas2.player.inMelee && !GameCanvas2.player.attackPending) {
                        GameCanvas2.drawPlayerMarker(g_);
                    }
                }
                for (int i = 0; i < this.nearbyEnemyCount; ++i) {
                    GameCanvas2.enemies[GameCanvas2.nearbyEnemies[i]].drawGrenadeMarker(g_);
                }
                GameCanvas2.drawAnimatedCellRings(g_);
                if (GameCanvas2.player.controller != null) {
                    if (GameCanvas2.player.controller.targetMode == 1) {
                        GameCanvas2.player.controller.drawPursuit(g_);
                        GameCanvas2.renderStage(g_);
                    } else {
                        GameCanvas2.renderStage(g_);
                        GameCanvas2.player.controller.drawPursuit(g_);
                    }
                }
                if ((this.mode == 0 || this.mode == 4 && this.messageLayout == 7 || this.mode == 1) && this.mode != 1) {
                    this.paintHudLayer(g_);
                }
                GameCanvas2.drawLetterbox(g_);
                if ((this.mode == 0 || this.mode == 4 && this.messageLayout == 7 || this.mode == 1) && this.timerEnabled && GameCanvas2.timerSeconds >= 0) {
                    Object previousFont = Dispatcher.getFont();
                    Dispatcher.setFont(GameCanvas2.fonts[0]);
                    GameCanvas2.appendTime(GameCanvas2.timerSeconds, GameCanvas2.scratchText);
                    Dispatcher.drawText(GameCanvas2.scratchText, 120, 0, 1);
                    Dispatcher.setFont(previousFont);
                }
                this.paintIcons(g_);
                break;
            }
        }
        if (this.mode == 2) {
            drawHatch(g_, 0, 0, 240, 320);
            GameCanvas2.currentText = Dispatcher.getString(9, GameCanvas2.currentText);
            Dispatcher.setFont(GameCanvas2.fonts[1]);
            Dispatcher.drawText(GameCanvas2.currentText, 120, 160, 3);
            this.paintIcons(g_);
            return;
        }
        if (this.mode == 10) {
            drawHatch(g_, 0, 0, 240, 320);
            GameCanvas2.currentText = Dispatcher.getString(217, GameCanvas2.currentText);
            Dispatcher.setFont(GameCanvas2.fonts[1]);
            Sprite.pushAltState(false);
            g_.setColor(0);
            drawHatch(g_, 0, 150, 240, 40);
            GameCanvas2.sprites[10].drawFrame(0, 20, 179, 0);
            Sprite.popAltState();
            this.paintIcons(g_);
            Dispatcher.drawText(GameCanvas2.currentText, 120, 160, 3);
            return;
        }
        if (this.mode == 3 && (this.mapType != 3 || this.scopeDrawn || !this.scopeRaised)) {
            this.renderOverlay(g_);
        }
        if (this.mode == 4 && (this.mapType != 3 || this.scopeDrawn || !this.scopeRaised) && Camera.state == 0) {
            Sprite.pushAltState(false);
            if (!GameCanvas2.portrait.isFinished() || GameCanvas2.hudValues[5]++ % 14 < 7) {
                if (this.messageLayout == 7) {
                    GameCanvas2.portrait.drawAbsolute(g_, GameCanvas2.dialogX, GameCanvas2.dialogY);
                } else {
                    GameCanvas2.portrait.drawCurrent(g_, GameCanvas2.dialogX, GameCanvas2.dialogY);
                }
            }
            Sprite.popAltState();
            if (GameCanvas2.portrait.isFinished()) {
                this.renderOverlay(g_);
            }
        }
        if (GameCanvas2.achievementIndex != -1) {
            if (this.currentLevel == 6 && GameCanvas2.achievementIndex >= 20) {
                GameCanvas2.achievementIndex = -1;
                return;
            }
            if (GameCanvas2.achievementPopupStart == -1L) {
                GameCanvas2.achievementPopupStart = GameCanvas.getInstance().getElapsedTime();
            }
            if (GameCanvas.getInstance().getElapsedTime() < GameCanvas2.achievementPopupStart + 6000L) {
                g_.setColor(0);
                drawHatch(g_, 0, 20, 240, 57);
                Sprite.pushAltState(false);
                GameCanvas2.sprites[10].drawFrame(0, 20, 49, 0);
                Sprite.popAltState();
                GameCanvas2.currentText = Dispatcher.getString(GameCanvas2.achievementText[GameCanvas2.achievementIndex], GameCanvas2.currentText);
                GameCanvas2.scratchText.reset(0);
                GameCanvas2.scratchText.append(GameCanvas2.currentText);
                if (GameCanvas2.achievementIndex >= 20) {
                    GameCanvas2.scratchText.append("\"");
                    GameCanvas2.currentText = Dispatcher.getString(GameCanvas2.levelTable[this.currentLevel][4], GameCanvas2.currentText);
                    GameCanvas2.scratchText.append(GameCanvas2.currentText);
                    GameCanvas2.scratchText.append("\"");
                }
                Dispatcher.setFont(GameCanvas2.fonts[0]);
                GameCanvas2.wrappedLines = Dispatcher.wrapText(GameCanvas2.scratchText, GameCanvas2.wrappedLines, 200, (short)124);
                Dispatcher.drawWrappedText(GameCanvas2.scratchText, GameCanvas2.wrappedLines, 1, GameCanvas2.wrappedLines[0], 138, 55, 3);
                GameCanvas2.currentText = Dispatcher.getString(48, GameCanvas2.currentText);
                Dispatcher.setFont(GameCanvas2.fonts[0]);
                Dispatcher.drawText(GameCanvas2.currentText, 120, 20, 17);
            } else {
                GameCanvas2.achievementIndex = -1;
                GameCanvas2.achievementPopupStart = -1L;
            }
        }
        if (this.saveNoticeTimer / 5 % 3 > 0) {
            Sprite.pushAltState(false);
            GameCanvas2.sprites[7].drawFrame(45, 11, 14, 0);
            Sprite.popAltState();
        }
        if (this.saveNoticeTimer > 0) {
            Dispatcher.setFont(GameCanvas2.fonts[0]);
            GameCanvas2.currentText = Dispatcher.getString(320, GameCanvas2.currentText);
            Dispatcher.drawText(GameCanvas2.currentText, 23, 9, 6);
        }
        Sprite.pushAltState(false);
        if (this.mode == 6 || this.mode == 7) {
            GameCanvas2.menu.drawShutter(g_);
        }
        if (GameCanvas2.screenBlackedOut) {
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
        if (GameCanvas2.mode == 1 || GameCanvas2.letterboxForced) {
            if (GameCanvas2.letterboxHeight < 20) {
                GameCanvas2.letterboxHeight += 3;
            }
            drawHatch(g_, 0, 0, 240, GameCanvas2.letterboxHeight);
            drawHatch(g_, 0, 320 - GameCanvas2.letterboxHeight, 240, GameCanvas2.letterboxHeight);
        }
    }

    public static final void drawSortedTiles() {
        GameCanvas2.collectMapObjects(true);
        GameMath.sortIndexed(GameCanvas2.cellSortKeys, GameCanvas2.drawnCells, 0, GameCanvas2.drawCount - 1);
        for (int i = 0; i < GameCanvas2.drawCount; ++i) {
            GameCanvas2.drawCell(GameCanvas2.drawnCells[i]);
        }
    }

    public static final void renderStage(GfxCanvas g_) {
        Sprite.setRenderer(g_);
        GameCanvas2.setViewport(Camera.cameraX, Camera.cameraY, 240, 320);
        GameCanvas2.collectMapObjects(false);
        GameMath.sortIndexed(GameCanvas2.cellSortKeys, GameCanvas2.drawnCells, 0, GameCanvas2.drawCount - 1);
        GameCanvas2.collectEntities();
        GameMath.sortIndexed(GameCanvas2.entitySortKeys, GameCanvas2.drawnEntities, 0, GameCanvas2.drawnEntityCount - 1);
        // Merge the two depth-sorted lists so tiles and entities are drawn back to front
        int cell = 0;
        int entry = 0;
        while (cell < GameCanvas2.drawCount && entry < GameCanvas2.drawnEntityCount) {
            if (GameCanvas2.cellSortKeys[cell] < GameCanvas2.entitySortKeys[entry]) {
                GameCanvas2.drawCell(GameCanvas2.drawnCells[cell++]);
                continue;
            }
            GameCanvas2.drawEntry(entry++, g_);
        }
        while (cell < GameCanvas2.drawCount) {
            GameCanvas2.drawCell(GameCanvas2.drawnCells[cell++]);
        }
        while (entry < GameCanvas2.drawnEntityCount) {
            GameCanvas2.drawEntry(entry++, g_);
        }
    }

    public static final void drawEntry(int i, GfxCanvas g_) {
        // Low 16 bits hold the entity kind, high 16 bits its index
        int kind = GameCanvas2.drawnEntities[i] & 65535;
        int index = GameCanvas2.drawnEntities[i] >> 16 & 65535;
        switch(kind) {
            case 2 : {
                GameCanvas2.enemies[index].draw(g_);
                break;
            }
            case 16 : {
                GameCanvas2.allies[index].draw(g_);
                break;
            }
            case 128 : {
                GameCanvas2.chargeSpots[index].draw(g_);
                break;
            }
            case 8 : {
                ((ObjectScript)GameCanvas2.entities.elementAt(index)).draw(g_);
                break;
            }
            case 4 : {
                GameCanvas2.mapItems[index].draw(g_);
                break;
            }
            case 32 : {
                GameCanvas2.mountedGuns[index].draw(g_);
                break;
            }
            case 64 : {
                GameCanvas2.hidingPlaces[index].draw(g_);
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
            int spriteIndex = GameCanvas2.drawFlags[i] >> 0 & 255;
            int frame = GameCanvas2.drawFlags[i] >> 8 & 255;
            int flags = GameCanvas2.drawFlags[i] >> 16 & 255;
            if ((flags & 64) != 0) {
                int destructibleIndex = GameCanvas2.findDestructible(spriteIndex, frame);
                if (destructibleIndex != -1) {
                    int screenX = x - Camera.cameraX;
                    int screenY = y - Camera.cameraY;
                    GameCanvas2.sprites[spriteIndex].drawFrame(GameCanvas2.destructibleTable[4 * destructibleIndex + 2], screenX, screenY, flags);
                }
            } else if ((flags & 16) == 0) {
                int screenX = x - Camera.cameraX;
                int screenY = y - Camera.cameraY;
                GameCanvas2.sprites[spriteIndex].drawFrame(frame, screenX, screenY, flags);
            }
        }
    }

    public static final void drawAnimatedCellRings(GfxCanvas g_) {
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
        if (GameCanvas2.targetingHidden) {
            return;
        }
        Sprite.pushAltState(false);
        GameCanvas2.sprites[5].drawFrame(25, GameCanvas2.crosshairX >> 8, GameCanvas2.crosshairY >> 8, 0);
        if (!GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 16) && GameCanvas2.targetStates != null && GameCanvas2.markerCoords != null) {
            for (int i = 0; i < GameCanvas2.markerCoords.length >> 1; i++) {
                if (GameCanvas2.targetStates[i] == 1) {
                    GameCanvas2.sprites[5].drawFrame(0, GameCanvas2.markerCoords[2 * i] >> 8, GameCanvas2.markerCoords[2 * i + 1] >> 8, 0);
                } else if (GameCanvas2.targetStates[i] == 2) {
                    if (GameMath.approxDistance((GameCanvas2.crosshairX >> 8) - (GameCanvas2.targetCoords[2 * i] - Camera.cameraX), (GameCanvas2.crosshairY >> 8) - (GameCanvas2.targetCoords[2 * i + 1] - Camera.cameraY)) > 20) {
                        GameCanvas2.sprites[5].drawFrame(22, GameCanvas2.targetCoords[2 * i] - Camera.cameraX, GameCanvas2.targetCoords[2 * i + 1] - Camera.cameraY, 0);
                    } else {
                        GameCanvas2.sprites[5].drawFrame(23, GameCanvas2.targetCoords[2 * i] - Camera.cameraX, GameCanvas2.targetCoords[2 * i + 1] - Camera.cameraY, 0);
                    }
                } else if (GameCanvas2.targetStates[i] == 3) {
                    GameCanvas2.sprites[5].drawFrame(1, GameCanvas2.targetCoords[2 * i] - Camera.cameraX, GameCanvas2.targetCoords[2 * i + 1] - Camera.cameraY, 0);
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
        GameCanvas2.clearedCellX[GameCanvas2.clearedCellCount] = (short)x;
        GameCanvas2.clearedCellY[GameCanvas2.clearedCellCount] = (short)y;
        GameCanvas2.clearedCellCount++;
        return GameCanvas2.floodClearDestructible(x, y);
    }

    public static final boolean floodClearDestructible(int x, int y) {
        boolean cleared = false;
        // Flood fill: tiles of type 3 become type 15
        if (TileMap.getCollisionCell(x, y) == 3) {
            TileMap.setCollisionCell(x, y, 15);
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
            if (TileMap.cellAt((coverY + stepY * step) * TileMap.mapWidth + (coverX + stepX * step)) == 15) {
                return coverY + stepY * step << 16 | coverX + stepX * step;
            }
        }
        return -1;
    }

    public static final boolean hasCellOnLine(int fromX, int fromY, int toX, int toY, int tileType) {
        if (GameCanvas2.findCellOnLine(fromX / TileMap.collisionCellWidth, fromY / TileMap.collisionCellHeight, toX / TileMap.collisionCellWidth, toY / TileMap.collisionCellHeight, tileType) == -1) {
            return false;
        }
        return true;
    }

    public static final boolean isBelowLine(int fromX, int fromY, int direction, int toX, int toY) {
        return (GameCanvas2.dirUnitY[direction] * (toY - fromY) >= -(GameCanvas2.dirUnitX[direction] << 1) * (toX - fromX));
    }

    public static final boolean isClear(int fromX, int fromY, int toX, int toY) {
        if (GameCanvas2.findCellOnLine(fromX / TileMap.collisionCellWidth, fromY / TileMap.collisionCellHeight, toX / TileMap.collisionCellWidth, toY / TileMap.collisionCellHeight, 0) == -1) {
            return true;
        }
        return false;
    }

    public static final boolean isBlocked(int fromX, int fromY, int toX, int toY) {
        if (GameCanvas2.findCellOnLine(fromX / TileMap.collisionCellWidth, fromY / TileMap.collisionCellHeight, toX / TileMap.collisionCellWidth, toY / TileMap.collisionCellHeight, 0) == -1) {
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
                GameCanvas2.createEffect(hitX * TileMap.collisionCellWidth << 8, (hitY - 2) * TileMap.collisionCellHeight << 8, 8, GameCanvas2.impactFrames[GameCanvas2.directionBetween(endX, endY, startX, startY)]);
            }
            return true;
        }
        if (GameCanvas2.isCoverLine(startX, hitY, hitX, hitY)) {
            if (showImpact) {
                GameCanvas2.createEffect(hitX * TileMap.collisionCellWidth << 8, (hitY - 2) * TileMap.collisionCellHeight << 8, 8, GameCanvas2.impactFrames[GameCanvas2.directionBetween(endX, endY, startX, startY)]);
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
            int index = y / TileMap.collisionCellHeight * TileMap.mapWidth + cellX;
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
        int index = (y / TileMap.collisionCellHeight - 2) * TileMap.mapWidth + cellX;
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

	public static final int direction16Of(int dx, int dy) {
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
		treeSplits = new short[mapEntryCount * 2 + 1];
		treeChildren = new int[mapEntryCount * 2 + 1];
		loadOrder = new short[mapEntryCount];
		for (int i = 0; i < mapEntryCount; i++)
			loadOrder[i] = (short) i;

		GameMath.setSeed(System.currentTimeMillis());

		treeNodeCount = 0;
		buildTree(0, mapEntryCount - 1, 0);

		int count = 0;
		for (int i = 0; i < mapEntryCount; i++) {
			if (isAnimated(i)) {
				AnimationPlayer anim;
				(anim = new AnimationPlayer()).animId = drawFlags[i] >> 0 & 0xff;
				anim.setSequence(drawFlags[i] >> 8 & 0xff);
				cellIndices[count] = i;
				cellSprites[count] = anim;
				count++;
			}
		}
	}

	// Builds a 2-d tree over the map entries, splitting on x and y in turn.
	public static final int buildTree(int lo, int hi, int depth) {
		int node = treeNodeCount;
		treeNodeCount++;
		if (hi <= lo) {
			treeSplits[node] = (short) ((lo << 1) + depth);
			treeChildren[node] = 0;
		} else {
			int mid = partition(lo, hi, depth << 4, lo + (hi - lo) / 2);

			int value = drawKeys[mid] >> (depth << 4) & 0xffff;

			treeChildren[node] = buildTree(lo, mid, ~depth & 1)
					+ (buildTree(mid + 1, hi, ~depth & 1) << 16);

			treeSplits[node] = (short) ((value << 1) + depth);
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

		short tmpItem = loadOrder[first];
		loadOrder[first] = loadOrder[second];
		loadOrder[second] = tmpItem;

		short tmpLookup = lookupTable[first];
		lookupTable[first] = lookupTable[second];
		lookupTable[second] = tmpLookup;
	}

	public static final void collectEntities() {
		GameMath.setRectOffset(viewRect, Camera.cameraX, Camera.cameraY, 240, 320);
		GameMath.inflateRect(cullRect, viewRect, 100);

		drawnEntityCount = 0;

		if (mapType == 1) {
			if (GameMath.containsPoint(cullRect, player.posX >> 8,
					player.posY >> 8)) {
				addEntity(1,
						sortKey(1, 0, player.posY >> 8));
			}

			for (int i = 0; i < hidingPlaceCount; i++) {
				ObjectScript hidingPlace;
				int x = (hidingPlace = hidingPlaces[i]).posX >> 8;
				int y = hidingPlace.posY >> 8;

				if (GameMath.containsPoint(cullRect, x, y)) {
					addEntity(64 | i << 16, sortKey(0, 0, y));
				}
			}
		}

		if (mapType == 1 || mapType == 3) {
			for (int i = 0; i < allyCount; i++) {
				ObjectScript ally = allies[i];

				if (GameMath.containsPoint(cullRect, ally.posX >> 8,
						ally.posY >> 8)) {
					addEntity(16 | i << 16, sortKey(1, 0, ally.posY >> 8));
				}
			}
		}

		for (int i = 0; i < chargeSpotCount; i++) {
			Actor actor;
			int x = (actor = chargeSpots[i]).posX >> 8;
			int y = actor.posY >> 8;

			sprites[actor.anim.animId].measureFrame(actor.anim.sequence, x, y, 0);

			if (GameMath.rectsIntersect(cullRect, Sprite.frameBounds)) {
				addEntity(128 | i << 16, sortKey(1, 0, y));
			}
		}

		for (int i = 0; i < nearbyEnemyCount; i++) {
			ObjectScript enemy;
			int x = (enemy = enemies[nearbyEnemies[i]]).posX >> 8;
			int y = enemy.posY >> 8;

			if (GameMath.containsPoint(cullRect, x, y)) {
				addEntity(2 | nearbyEnemies[i] << 16, sortKey(1, 0, y));
			}
		}

		for (int i = 0; i < mountedGunCount; i++) {
			ObjectScript gun;
			int x = (gun = mountedGuns[i]).posX >> 8;
			int y = gun.posY >> 8;

			if (GameMath.containsPoint(cullRect, x, y)) {
				addEntity(32 | i << 16, sortKey(2, 0, y));
			}
		}

		for (int i = 0; i < entities.size(); i++) {
			ObjectScript entity;
			if ((entity = (ObjectScript) entities.elementAt(i)).type == 103
					|| entity.type == 104 || entity.type == 25) {
				int x = entity.posX >> 8;
				int y = entity.posY >> 8;

				if (GameMath.containsPoint(cullRect, x, y)) {
					addEntity(8 | i << 16, sortKey(
									entity.type == 25 ? 1 : 2, 0, y));
				}
			}
		}

		for (int i = 0; i < mapItemCount; i++) {
			ObjectScript item;
			if (Actor.isActor(
					item = mapItems[i])) {
				int x = item.posX >> 8;
				int y = item.posY >> 8;

				if (GameMath.containsPoint(cullRect, x, y)) {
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
		if (drawnEntityCount >= 50) {
			return;
		}
		drawnEntities[drawnEntityCount] = key;
		entitySortKeys[drawnEntityCount] = value;
		drawnEntityCount++;
	}

	public static final void setViewport(int x, int y, int w, int h) {
		GameMath.setRectOffset(viewRect, x, y, w, h);
		GameMath.inflateRect(cullRect, viewRect, 100);
	}

	public static final void collectMapObjects(boolean groundLayer) {
		drawCount = 0;
		GameCanvas2.collectGroundLayer = groundLayer;
		traverseTree(0, 0, 0, 268435455, 268435455);
	}

	public static final void traverseTree(int node, int x1, int y1,
			int x2, int y2) {
		if (treeChildren[node] == 0) {
			if (isObjectInRect(treeSplits[node] >> 1, cullRect)) {
				addLeaf(treeSplits[node] >> 1);
			}
			return;
		}

		int left = treeChildren[node] & 0xffff;
		int right = treeChildren[node] >> 16 & 0xffff;

		GameMath.setRect(nodeRect, x1, y1, x2, y2);

		if (clipNode(node, true, nodeRect)) {
			if (GameMath.rectContainsRect(cullRect,
					GameMath.scratchRect)) {
				collectNode(left);
			} else if (GameMath.rectsIntersect(
					GameMath.scratchRect, cullRect)) {
				traverseTree(left, GameMath.scratchRect[0],
						GameMath.scratchRect[1],
						GameMath.scratchRect[2],
						GameMath.scratchRect[3]);
			}
		}

		GameMath.setRect(nodeRect, x1, y1, x2, y2);

		if (clipNode(node, false, nodeRect)) {
			if (GameMath.rectContainsRect(cullRect,
					GameMath.scratchRect)) {
				collectNode(right);
				return;
			}
			if (GameMath.rectsIntersect(GameMath.scratchRect,
					cullRect)) {
				traverseTree(right, GameMath.scratchRect[0],
						GameMath.scratchRect[1],
						GameMath.scratchRect[2],
						GameMath.scratchRect[3]);
			}
		}
	}

	public static final boolean clipNode(int node, boolean isLeft,
			int[] rect) {
		int axis = treeSplits[node] & 1;
		int split = treeSplits[node] >> 1;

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
		if ((drawFlags[index] >> 16 & 0xff & 8) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isAnimated(int index) {
		if ((drawFlags[index] >> 16 & 0xff & 128) != 0) {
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
					frame = cellSprites[j].getFrameId();
					break;
				}
			}
		}

		int flags = drawFlags[index] >> 16 & 0xff;

		sprites[spriteIndex].measureFrame(frame, x, y, flags);

		if (GameMath.rectsIntersect(rect, Sprite.frameBounds)) {
			return true;
		}
		return false;
	}

	public static final void collectNode(int node) {
		if (treeChildren[node] == 0) {
			addLeaf(treeSplits[node] >> 1);
			return;
		}
		collectNode(treeChildren[node] & 0xffff);
		collectNode(treeChildren[node] >> 16 & 0xffff);
	}

	public static final void addLeaf(int index) {
		if (drawCount >= 100) {
			return;
		}
		if (isObjectInRect(index, viewRect)) {
			if (isHidden(index)) {
				return;
			}
			int layer = drawFlags[index] >> 24 & 0xff;
			if (collectGroundLayer && layer != 0) {
				return;
			}
			if (!collectGroundLayer && layer == 0) {
				return;
			}
			int y = drawKeys[index] >> 16 & 0xffff;
			drawnCells[drawCount] = index;
			cellSortKeys[drawCount] = sortKey(layer, 
					loadOrder[index], y);
			drawCount++;
		}
	}

	public static final void setFlagBits(int index, int bits) {
		drawFlags[index] |= (drawFlags[index] >> 16 & 0xff | bits) << 16;
	}

	public static final int findDestructible(int spriteIndex, int frame) {
		for (int index = 0; index < destructibleTable.length >> 2; index++) {
			if (spriteIndex == destructibleTable[4 * index]
					&& frame == destructibleTable[4 * index + 1]) {
				return index;
			}
		}
		return -1;
	}

	public final void update(long now) {
		try {
			switch (currentScreen) {
			case 0:
				if (loadStep >= 7) {
					changeScreen(2);
					menu.setMode(1);
				} else {
					advanceLoading();
				}
				break;

			case 1:
				updateGame();
				break;

			case 2:
				menu.tick();
				break;

			case 3:
				if (moreGamesDialog.isOpen()) {
					moreGamesDialog.update();
				} else {
					changeScreen(2);
				}
				if (MenuScreen.musicDelay > 0) {
					MenuScreen.musicDelay--;
					if (MenuScreen.musicDelay == 0
							&& soundPlayer.enabled) {
						soundPlayer.stopCurrent();
						playSoundLooped(6);
						MenuScreen.musicDelay = -1;
					}
				}
				break;

			case 4:
				if (levelLoadStep < 11) {
					runLoadStep();
				} else {
					if (briefingSkipped) {
						Camera.state = 0;

						startLevel();
					}
				}
				break;

			case 5:
				if (!AppConfig.exitEnabled) {
					if (AppConfig.skipPrompt) {
						changeScreen(0);
					}
					if (SplashCanvas.finished) {
						soundPlayer.setEnabled(true);
					} else {
						soundPlayer.setEnabled(false);
					}
				}

				if (GameCanvas.isKeyPressed(524352)) {
					soundPlayer.setEnabled(false);
					changeScreen(0);
					logoTimerStart = now;
				}

				if (GameCanvas.isKeyPressed(4144)) {
					soundPlayer.setEnabled(true);
					changeScreen(0);
					logoTimerStart = now;
				}
				break;

			case 6:
				if (now - logoTimerStart > 2500L) {
					changeScreen(0);
				}

				Thread.sleep(10L);
				break;

			case 7:
				if (GameCanvas.isKeyPressed(524352)) {
					changeScreen(2);
				}

				if (GameCanvas.isKeyPressed(4144)) {
					if (AppConfig.exitEnabled) {
						SDKMIDlet.d();
					}
				}
				break;

			case 8:
				if (GameCanvas.isKeyPressed(524352)) {
					changeScreen(2);
				}
				if (GameCanvas.isKeyPressed(4144)) {
					gunSoundLooping = false;
					for (int i = 0; i < achievementCount; i++) {
						unlockedThisMission[i] = false;
					}
					saveAchievements();
					menu.openLevel(menu.pendingLevel);
				}
				break;

			case 9:
				if (GameCanvas.wasKeyPressed(513)) {
					if (--languageIndex < 0) {
						languageIndex = languageCount - 1;
					}
				} else if (GameCanvas.wasKeyPressed(32770)) {
					languageIndex = (languageIndex + 1) % languageCount;
				}
				if (GameCanvas.isKeyPressed(4144)) {
					Dispatcher.setLanguage(languageIndex);
					changeScreen(5);
				}
				break;

			case 10:
				if (GameCanvas.isKeyPressed(524352)) {
					changeScreen(2);
				}

				if (GameCanvas.isKeyPressed(4144)) {
					try {
						((MIDlet) SDKMIDlet.b)
								.platformRequest(ResourceLoader.link.getMoreUrl());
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

	public static final void loadMapType(byte newMapType, boolean saveFirst,
			boolean skipBriefing) {
		if (saveFirst) {
			saveState();
		}
		TileMap.clipEnabled = false;
		TileMap.forceRedraw = false;
		TileMap.bufferDrawn = false;
		mapType = newMapType;
		switch (mapType) {
		case 2:
			TileMap.bufferDrawn = false;
			Sprite.setAltBank(true);
			break;
		case 3:
			TileMap.bufferDrawn = false;
			Sprite.setAltBank(true);
			break;
		default:
			Sprite.setAltBank(false);
			break;
		}

		briefingSkipped = skipBriefing;
		changeScreen(4);
	}

	public static final void scaleDown() {
		for (int i = 0; i < enemyCount; i++) {
			enemies[i].posX >>= 1;
			enemies[i].posY >>= 1;
			if (enemies[i].waypointCoords != null) {
				int length = enemies[i].waypointCoords.length;
				for (int j = 0; j < length >> 1; j++) {
					enemies[i].waypointCoords[j << 1] >>= 1;
					enemies[i].waypointCoords[(j << 1) + 1] >>= 1;
				}
			}
			if (enemies[i].state == 7) {
				enemies[i].pathLength = 0;
			}
		}
		for (int i = 0; i < enemyTemplates.length; i++) {
			if (enemyTemplates[i] != null) {
				enemyTemplates[i].data[9] >>= 1;
			}
		}
		for (int i = 0; i < allyCount; i++) {
			allies[i].posX >>= 1;
			allies[i].posY >>= 1;
			allies[i].maxSpeed >>= 1;
			if (allies[i].pathPoints != null) {
				int length = allies[i].pathPoints.length;
				for (int j = 0; j < length >> 1; j++) {
					allies[i].pathPoints[j << 1] >>= 1;
					allies[i].pathPoints[(j << 1) + 1] >>= 1;
				}
			}
		}
		for (int i = 0; i < mapEntryCount; i++) {
			drawKeys[i] = drawKeys[i] >> 17 << 16
					| (drawKeys[i] & 0xffff) >> 1;
		}
		for (int i = 0; i < mapItemCount; i++) {
			if (Actor.isActor(
					mapItems[i])) {
				mapItems[i].posX >>= 1;
				mapItems[i].posY >>= 1;
			}
		}
		for (int i = 0; i < mountedGunCount; i++) {
			mountedGuns[i].posX >>= 1;
			mountedGuns[i].posY >>= 1;
		}
		for (int i = 0; i < barracksCount; i++) {
			barracks[i].posX >>= 1;
			barracks[i].posY >>= 1;
		}
	}

	public static final void layoutMessageBox(int layout, int extra) {
		boxOpenStep = 0;
		if (layout == 10 || layout == 9) {
			messageBoxWidth = 220;
		} else {
			messageBoxWidth = 155;
		}
		messageBoxHeight = 8;
		messageLayout = (byte) layout;
		Dispatcher.setFont(fonts[0]);
		if (messageTitleId != -1) {
			messageBoxHeight += 4;
			messageBoxHeight += Dispatcher.lineHeight();
		}
		if (messageTextId != -1) {
			currentText = Dispatcher
					.getString(messageTextId, currentText);
			wrappedLines = Dispatcher.wrapText(currentText,
					wrappedLines, messageBoxWidth - 10, (short) 124);
			messageBoxHeight += wrappedLines[0] * Dispatcher.lineHeight();
		}
	}

	public static final void measureMessageBox() {
		messageBoxHeight = 8;
		Dispatcher.setFont(fonts[0]);
		if (messageTitleId != -1) {
			messageBoxHeight += 4;
			messageBoxHeight += Dispatcher.lineHeight();
		}
		if (messageTextId != -1) {
			currentText = Dispatcher
					.getString(messageTextId, currentText);
			wrappedLines = Dispatcher.wrapText(currentText,
					wrappedLines, messageBoxWidth - 10, (short) 124);
			messageBoxHeight += wrappedLines[0] * Dispatcher.lineHeight();
		}
	}

	public static final void loadMenuResources() {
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
				if (fonts[2] == null
						|| fonts[3] == null) {
					byte[] data = DataReader.readBytes(3);
					menuFontImages = DataReader.readImages(4, new int[] {
							-1, 5 });
					fonts[2] = Dispatcher.createFont(
							menuFontImages[0], data);
					fonts[3] = Dispatcher.createFont(
							menuFontImages[1], data);
					menuFontImages = null;
					DataReader.releaseBuffers();
				}
				DataReader.releaseBuffers();
			} catch (IOException err) {
				err.printStackTrace();
			}
		}
	}

	public static final void changeScreen(int screen) {
		if (currentScreen == screen) {
			return;
		}

		GameCanvas.resetKeys(0);

		try {
			Thread.sleep(10L);
		} catch (Exception err) {
		}
		if (soundPlayer != null) {
			soundPlayer.stopCurrent();
		}
		Sprite.altStatePushed = false;

		switch (currentScreen) {
		case 0:
			loadStep = loadPercent = 0;
			logoImage = null;
			DataReader.releaseBuffers();
			break;

		case 4:
			briefingPage = 0;
			break;
		}

		switch (screen) {
		case 0:
			loadMenuResources();
			loadStep = 0;
			bootSpriteIndex = -1;
			break;

		case 1:
			sprites[13] = null;
			fonts[3] = null;
			fonts[2] = null;
			System.gc();
			mode = savedMode;
			break;

		case 2:
			menu.startOpening();
			menuShown = true;
			break;

		case 3:
			Dispatcher.loadTexts(2);
			moreGamesDialog.open("mnu");
			MenuScreen.musicDelay = 20;
			break;

		case 4:
			levelLoadStep = 0;
			spritesLoaded = 0;
			break;

		case 6:
			logoImage = DataReader
					.loadImage(0);
			break;
		}

		currentScreen = screen;
	}

    // Executes one script opcode: reads its operands from the VM and pushes its results back.
    public final void runOpcode(final int opcode, final ScriptVm vm) {
        switch (opcode) {
        case 0: {
            final int fromX = vm.readShort();
            final int toX = vm.readShort();
            final int fromY = vm.readShort();
            final int toY = vm.readShort();
            vm.pushCurrent(GameMath.approxDistance(fromX - toX, fromY - toY));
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
            final int enemyIndex = vm.readShort();
            int unitX = -1;
            int unitY = -1;
            if (enemyIndex >= 0 && enemyIndex < enemyCount && enemies[enemyIndex].state != 1) {
                unitX = enemies[enemyIndex].posX >> 8;
                unitY = enemies[enemyIndex].posY >> 8;
            }
            vm.pushCurrent(0);
            vm.pushCurrent(unitX);
            vm.pushCurrent(unitY);
            vm.pushCurrent(0);
            break;
        }
        case 3: {
            final int attackerIndex = vm.readShort();
            enemies[attackerIndex].setState(2);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 6: {
            final int crouched = vm.readShort();
            final int unitIndex = vm.readShort();
            enemies[unitIndex].setCrouching(crouched == 1);
            for (int i = 0; i < 3; ++i) {
                vm.pushCurrent(0);
            }
            break;
        }
        case 7: {
            final int bound = vm.readShort();
            vm.pushCurrent(GameMath.nextRandomBelow(bound));
            vm.pushCurrent(0);
            break;
        }
        case 8: {
            final int distThreshold = vm.readShort();
            final int npcAction = vm.readNext();
            for (int k = 0; k < allyCount; ++k) {
                final int distance = GameMath.approxDistance(player.posX - allies[k].posX, player.posY - allies[k].posY) >> 8;
                if (distance < distThreshold) {
                    applyFlag(allies[k], (byte) (npcAction & 0xFF));
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 9: {
            final int explosiveTag = vm.readShort();
            for (int i = 0; i < mapItemCount; ++i) {
                final ObjectScript item = mapItems[i];
                if (mapItems[i].type == 15 && mapItems[i].tag == explosiveTag && mapItems[i].shorts[1] != 1) {
                    explode(item.posX, item.posY, 9, GameMath.nextRandomBelow(1), 106, 100, (byte) 0);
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
            if (!messagesSkipped) {
                showMessageBox(titleTextId, bodyTextId, layout);
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 11: {
            announceObjectives = true;
            final int objectiveId = vm.readShort();
            activateTrigger(objectiveId, 1);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 12: {
            final int objectiveId = vm.readShort();
            activateTrigger(objectiveId, 2);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 13: {
            final int kind = vm.readNext() & 0xFF;
            final int kindAction = vm.readNext() & 0xFF;
            applyFlagToGroup((byte) kind, (byte) kindAction);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 14: {
            final int enemyTag = vm.readShort();
            final int destX = vm.readShort();
            final int destY = vm.readShort();
            sendUnitTo(enemyTag, destX, destY);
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
                loadMapType((byte) 1, true, true);
            } else if (newMapType == 2) {
                loadMapType((byte) 2, false, true);
            } else {
                loadMapType((byte) 3, true, true);
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 17: {
            final int newX = vm.readShort();
            final int newY = vm.readShort();
            player.setState(0);
            player.posX = newX << 8;
            player.posY = newY << 8;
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
            final int followedKind = vm.readNext();
            final int tag = vm.readShort();
            if (followedKind > 2) {
                followedUnit = null;
                vm.pushCurrent(0);
                vm.pushCurrent(0);
                vm.pushCurrent(0);
                return;
            }
            if (followedKind == 2) {
                followedUnit = player;
                vm.pushCurrent(0);
                vm.pushCurrent(0);
                vm.pushCurrent(0);
                return;
            }
            final int count = (followedKind == 0) ? enemyCount : allyCount;
            final ObjectScript[] units = (followedKind == 0) ? enemies : allies;
            for (int ui = 0; ui < count; ++ui) {
                if (units[ui].tag == tag) {
                    followedUnit = units[ui];
                    vm.pushCurrent(0);
                    vm.pushCurrent(0);
                    vm.pushCurrent(0);
                    return;
                }
            }
            break;
        }
        case 19: {
            final int enemyTag = vm.readShort();
            final int flagsToSet = vm.readNext();
            setUnitFlags(enemyTag, (byte) flagsToSet);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 20: {
            final int goalX = vm.readShort();
            final int goalY = vm.readShort();
            player.startPath(goalX, goalY);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 21: {
            int blastX = vm.readShort();
            int blastY = vm.readShort();
            // map type 2 uses halved coordinates
            if (mapType == 2) {
                blastX >>= 1;
                blastY >>= 1;
            }
            final int radius = vm.readShort();
            final int strength = vm.readShort();
            explode(blastX << 8, blastY << 8, 9, 1, radius, strength, (byte) 0);
            for (int i = 0; i < 5; ++i) {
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
            followedUnit = null;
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
            setMode(newMode);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 25: {
            vm.pushCurrent(mode);
            break;
        }
        case 26: {
            final int enemyTag = vm.readShort();
            boolean found = false;
            for (int i = 0; i < enemyCount; ++i) {
                if (enemies[i].tag == enemyTag) {
                    vm.pushCurrent(enemies[i].state);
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
            final int enemyTag = vm.readShort();
            final int unitState = vm.readShort();
            for (int j = 0; j < enemyCount; ++j) {
                if (enemies[j].tag == enemyTag) {
                    enemies[j].setState(unitState);
                    break;
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 28: {
            openShutter(-1);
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
                messagesSkipped = false;
            } else {
                gameStarted = true;
                messagesSkipped = false;
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 31: {
            final int dialogTextId = vm.readShort();
            final int dialogPosX = vm.readShort();
            final int dialogPosY = vm.readShort();
            final int portraitFrame = vm.readNext();
            if (markersEnabled) {
                showDialog(dialogTextId, dialogPosX, dialogPosY, 7, portraitFrame);
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 32: {
            timerSeconds = vm.readShort();
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 33: {
            final int zoneTag = vm.readShort();
            for (int i = 0; i < triggerZoneCount; ++i) {
                if (triggerZones[i].type == 6 && triggerZones[i].tag == zoneTag) {
                    triggerZones[i].state = 1;
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 34: {
            int panX = vm.readShort();
            int panY = vm.readShort();
            followedUnit = null;
            if (mapType == 2) {
                panX >>= 1;
                panY >>= 1;
            }
            Camera.moveTo(panX << 8, panY << 8, 4);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 35: {
            final int walkerTag = vm.readShort();
            final PathWalker queriedWalker = this.findWalkerByTag(walkerTag);
            vm.pushCurrent(queriedWalker.state);
            vm.pushCurrent(0);
            break;
        }
        case 36: {
            final int walkerTag = vm.readShort();
            final int walkerState = vm.readShort();
            final PathWalker orderedWalker = this.findWalkerByTag(walkerTag);
            if (orderedWalker != null) {
                orderedWalker.setState(walkerState);
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 37: {
            final int walkerTag = vm.readShort();
            final PathWalker movedWalker = this.findWalkerByTag(walkerTag);
            final int newX = vm.readShort();
            movedWalker.posX = (newX << 8);
            final int newY = vm.readShort();
            movedWalker.posY = (newY << 8);
            movedWalker.waiting = false;
            movedWalker.setState(0);
            movedWalker.pathStep = 0;
            movedWalker.pathLength = 0;
            for (int i = 0; i < 4; ++i) {
                vm.pushCurrent(0);
            }
            break;
        }
        case 38: {
            final int walkerTag = vm.readShort();
            final PathWalker walker = this.findWalkerByTag(walkerTag);
            walker.deathScript = vm.readShort();
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 39: {
            final int speakerKind = vm.readNext();
            final int speakerTag = vm.readShort();
            final int textId = vm.readShort();
            if (speakerKind == 1) {
                player.queueSpeech(textId);
            } else if (speakerKind == 2) {
                final PlayerUnit walker = this.findWalkerByTag(speakerTag);
                if (walker != null) {
                    walker.queueSpeech(textId);
                }
            } else if (speakerKind == 3) {
                for (int i = 0; i < enemyCount; ++i) {
                    if (enemies[i].tag == speakerTag) {
                        enemies[i].speechTextId = textId;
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
            setMode(2);
            vm.pushCurrent(0);
            break;
        }
        case 41: {
            saveState();
            vm.pushCurrent(0);
            break;
        }
        case 42: {
            final int rectX = vm.readShort();
            final int rectY = vm.readShort();
            final int rectW = vm.readShort();
            final int rectH = vm.readShort();
            vm.pushCurrent(GameMath.rectsOverlap(rectX, rectY, rectW, rectH, vm.readShort(), vm.readShort(), vm.readShort(), vm.readShort()) ? 1 : 0);
            for (int i = 0; i < 6; ++i) {
                vm.pushCurrent(0);
            }
            break;
        }
        case 43: {
            final int walkerTag = vm.readShort();
            final PathWalker pointWalker = this.findWalkerByTag(walkerTag);
            vm.pushCurrent(pointWalker.pointIndex);
            vm.pushCurrent(0);
            break;
        }
        case 44: {
            final int walkerTag = vm.readShort();
            final int newPointIndex = vm.readShort();
            final PathWalker pathWalker = this.findWalkerByTag(walkerTag);
            pathWalker.pointIndex = newPointIndex;
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 45: {
            slowMotionTicks = vm.readShort();
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 46: {
            final int flag = vm.readNext();
            final boolean requested = flag == 1;
            final boolean scrolling = (scopeLowering && scopeSlideStep < scopeSlidePositions.length) || (!scopeLowering && scopeSlideStep >= 0);
            if (requested != scopeRaised && !scrolling) {
                scopeLowering = scopeRaised;
                scopeSlideStep = (scopeLowering ? 0 : (scopeSlidePositions.length - 1));
                if (scopeRaised) {
                    scopeRaised = false;
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 47: {
            final int walkerTag = vm.readShort();
            final int pointIndex = vm.readShort();
            final int bit = vm.readShort();
            final PathWalker markedWalker = this.findWalkerByTag(walkerTag);
            markedWalker.pointFlags[pointIndex] |= 1 << bit;
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 48: {
            final int walkerTag = vm.readShort();
            final int pointIndex = vm.readShort();
            final int bit = vm.readShort();
            final PathWalker unmarkedWalker = this.findWalkerByTag(walkerTag);
            unmarkedWalker.pointFlags[pointIndex] &= ~(1 << bit);
            for (int i = 0; i < 4; ++i) {
                vm.pushCurrent(0);
            }
            break;
        }
        case 49: {
            final int enemyTag = vm.readShort();
            final Tile unit = this.findUnitByTag(enemyTag);
            final int dir = vm.readNext();
            unit.setFacing(dir);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 50: {
            final int barracksTag = vm.readShort();
            for (int i = 0; i < barracksCount; ++i) {
                if (barracks[i].tag == barracksTag && barracks[i].state == 0) {
                    barracks[i].activate(player.posX >> 8, player.posY >> 8);
                    break;
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 51: {
            final int textId = vm.readShort();
            this.pushMessage(textId);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 52: {
            final int enemyTag = vm.readShort();
            final int flagsToClear = vm.readNext();
            clearUnitFlags(enemyTag, (byte) flagsToClear);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 53: {
            final int bufferFlag = vm.readNext();
            if (TileMap.bufferDrawn != (bufferFlag == 1)) {
                TileMap.bufferDrawn = false;
                TileMap.groundChanged = true;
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
            final int unarmed = vm.readNext();
            if (unarmed == 0) {
                GameCanvas2.levelTable[GameCanvas2.currentLevel][6] = GameMath.clearBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2);
            } else {
                GameCanvas2.levelTable[GameCanvas2.currentLevel][6] = GameMath.setBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2);
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 56: {
            final int enemyTag = vm.readShort();
            final int waypointIndex = vm.readNext();
            final int scriptEnabled = vm.readNext();
            final Tile waypointUnit = this.findUnitByTag(enemyTag);
            if (waypointIndex < waypointUnit.waypointFlags.length) {
                if (scriptEnabled == 1) {
                    waypointUnit.waypointFlags[waypointIndex] |= 0x1;
                }
                else {
                    waypointUnit.waypointFlags[waypointIndex] &= 0xFFFFFFFE;
                }
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 57: {
            final int scriptArg = vm.readShort();
            final int scriptId = vm.readShort();
            softKeyScriptArg = scriptArg;
            softKeyScriptId = scriptId;
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 58: {
            int panX = vm.readShort();
            int panY = vm.readShort();
            final int spd = vm.readShort();
            followedUnit = null;
            if (mapType == 2) {
                panX >>= 1;
                panY >>= 1;
            }
            Camera.moveTo(panX << 8, panY << 8, spd);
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
            areaMinX = vm.readShort();
            areaMinY = vm.readShort();
            areaMaxX = vm.readShort();
            areaMaxY = vm.readShort();
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 61: {
            final int spotTag = vm.readShort();
            for (int i = 0; i < chargeSpotCount; ++i) {
                if (chargeSpots[i].tag == spotTag) {
                    chargeSpots[i].setState(1);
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
            briefingSkipped = true;
            vm.pushCurrent(0);
            break;
        }
        case 64: {
            final int objectiveId = vm.readShort();
            final int tx = vm.readShort();
            final int ty = vm.readShort();
            moveObjective(objectiveId, tx, ty);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 65: {
            final int letterboxOn = vm.readNext();
            if (letterboxOn == 0) {
                GameCanvas2.letterboxForced = false;
            }
            else {
                GameCanvas2.letterboxForced = true;
                GameCanvas2.letterboxHeight = 0;
            }
            vm.pushCurrent(0);
            vm.pushCurrent(0);
            break;
        }
        case 66: {
            final int enemyTag = vm.readShort();
            final int destX = vm.readShort();
            final int destY = vm.readShort();
            for (int i = 0; i < enemyCount; ++i) {
                if (enemies[i].tag == enemyTag && enemies[i].state != 1 && enemies[i].state != 17) {
                    enemies[i].orderGoto(destX, destY);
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
            vm.pushCurrent(scopeRaised ? 1 : 0);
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
            final int spotTag = vm.readShort();
            for (int i = 0; i < chargeSpotCount; ++i) {
                if (chargeSpots[i].tag == spotTag) {
                    chargeSpots[i].setState(2);
                }
            }
            break;
        }
        case 70: {
            announceObjectives = false;
            final int objectiveId = vm.readShort();
            activateTrigger(objectiveId, 1);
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
        for (int i = 0; i < triggerCount; ++i) {
            if (triggers[i].id == objectiveId) {
                triggers[i].posX = tx << 8;
                triggers[i].posY = ty << 8;
            }
        }
    }

    public final PathWalker findWalkerByTag(final int tag) {
        for (int i = 0; i < allyCount; ++i) {
            if (allies[i].tag == tag) {
                return allies[i];
            }
        }
        return null;
    }

    public final void showDialog(final int textId, final int x, final int y, final int layout, final int portraitFrame) {
        portrait.animId = 15;
        portrait.setSequence(portraitFrame);
        portrait.flags |= 0x800;
        if (layout == 6) {
            final int panX = x << 8;
            final int panY = (y + 80 + 10) << 8;
            dialogX = (short) x;
            dialogY = (short) y;
            dialogId = (short) textId;
            cameraReturnX = Camera.offsetX + 30720;
            cameraReturnY = Camera.offsetY + 40960;
            Camera.moveTo(panX, panY, 4);
        }
        else {
            dialogX = (short) x;
            dialogY = (short) y;
            dialogId = (short) textId;
        }
        showMessage(dialogId, layout, portraitFrame);
        setMode(4);
    }

    public final void sendUnitTo(final int tag, final int tx, final int ty) {
        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i].tag == tag && enemies[i].state != 1 && enemies[i].state != 17) {
                enemies[i].moveX = tx << 8;
                enemies[i].moveY = ty << 8;
                enemies[i].setState(11);
                return;
            }
        }
    }

    public final void setUnitFlags(final int tag, final byte bits) {
        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i].tag == tag) {
                enemies[i].flags |= bits;
            }
        }
    }

    public final void clearUnitFlags(final int tag, final byte bits) {
        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i].tag == tag) {
                enemies[i].flags &= ~bits;
            }
        }
    }

    public final Tile findUnitByTag(final int tag) {
        for (int i = 0; i < enemyCount; ++i) {
            if (enemies[i].tag == tag) {
                return enemies[i];
            }
        }
        return null;
    }

    public static final void applyFlagToGroup(final byte groupId, final byte action) {
        for (int i = 0; i < allyCount; ++i) {
            if (allies[i] != null && allies[i].group == groupId) {
                applyFlag(allies[i], action);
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
                pathWalker.pointFlags[pathWalker.pointIndex] &= ~1;
            }
            break;
        }
        default: {
            break;
        }
        }
    }

    public static final void showMessageBox(final int messageTitleId, final int textId, final int layout) {
        openMessageBox(messageTitleId, textId, layout, 0);
    }

    public static final void openMessageBox(final int messageTitleId, final int textId, final int layout, final int extra) {
        if (GameCanvas2.achievementPopupStart != -1L) {
            GameCanvas2.messageBoxOffsetY = 30;
        }
        else {
            GameCanvas2.messageBoxOffsetY = 0;
        }
        GameCanvas2.messageTitleId = messageTitleId;
        if (GameCanvas2.sendPhase == 1) {
            if (ResourceLoader.reader.getSendMode() == 1) {
                GameCanvas2.messageTextId = 329;
            }
            else if (ResourceLoader.reader.getSendMode() == 0) {
                GameCanvas2.messageTextId = 330;
            }
        }
        else if (GameCanvas2.sendPhase == 2 && GameCanvas2.messageTextId == 271) {
            GameCanvas2.messageTextId = 336 + (GameCanvas2.sendRetries - 1);
        }
        else {
            GameCanvas2.messageTextId = textId;
        }
        if (GameCanvas2.radioPortrait != null) {
            GameCanvas2.radioPortrait.setFrameIndex(0);
        }
        layoutMessageBox(layout, extra);
        setMode(3);
    }

    public static final void showMessage(final int textId, final int layout, final int extra) {
        setMessage(-1, textId, layout, extra);
    }

    public static final void setMessage(final int messageTitleId, final int textId, final int layout, final int extra) {
        GameCanvas2.messageTitleId = messageTitleId;
        GameCanvas2.messageTextId = textId;
        layoutMessageBox(layout, extra);
    }

	public static boolean menuFinished;

	public final int getSetting(int key) {
		int value = 0;

		switch (key) {
			case 0: {
				value = this.enemyCount;
				break;
			}

			case 1: {
				value = this.levelComplete ? 1 : 0;
				break;
			}

			case 2: {
				value = this.slideFinished ? 1 : 0;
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
				value = this.targetingHidden ? 1 : 0;
				break;
			}

			case 6: {
				value = this.confirmScriptId;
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
				this.targetingHidden = value != 0;
				break;

			case 6:
				this.confirmScriptId = value;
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
		
		this.sprites[7].measureFrame(0, 0, 0, 0);
		this.sprites[7].drawFrame(0, 5, 311 - Sprite.frameBounds[3], 0);
		int buttonW = Sprite.frameBounds[2];
		int buttonH = Sprite.frameBounds[3];
		
		if (this.player.state == 8) {
			this.drawButton(-1, buttonW, buttonH, true, false);
		} else if (this.player.inMelee || this.player.attackPending || this.player.state == 13
				|| GameMath.testBits(this.levelTable[this.currentLevel][6], 2)) {
			this.drawButton(-3, buttonW, buttonH, true, false);
		} else {
			this.drawButton(this.hudValues[1], buttonW, buttonH, !this.weaponEmpty || (this.frameTicks & 2L) != 0L, false);
		}

		if (this.hudValues[1] == 1 || this.player.state == 8 || this.player.state == 13 || this.player.inMelee
				|| this.player.attackPending || GameMath.testBits(this.levelTable[this.currentLevel][6], 2)) {
			this.sprites[7].measureFrame(8, 0, 0, 0);
			this.sprites[5].drawFrame(21, 5 + (Sprite.frameBounds[2] >> 1), this.getBottomY(), 17);
		} else {
			Dispatcher.setFont(this.fonts[0]);
			this.sprites[7].measureFrame(8, 0, 0, 0);
			this.scratchText.reset(0);
			this.scratchText.append(this.hudValues[2]);
			Dispatcher.drawText(this.scratchText, 5 + (Sprite.frameBounds[2] >> 1), this.getBottomY(), 17);
		}

		boolean visible = true;
		if (this.hudValues[4] != 0) {
			if (this.hudValues[5] % 14 < 7) {
				visible = false;
			}

			if (this.hudValues[5]-- == 0) {
				if (this.player.nearbyGun == null || this.player.nearbyGun.state != 0) {
					this.hudValues[4] = 0;
				} else {
					this.hudValues[5] = 28;
				}
			}
		}

		if ((this.player.weaponCount > 1 || this.player.state == 8
				|| (this.player.nearbyGun != null && this.player.nearbyGun.state == 0))
				&& !GameMath.testBits(this.levelTable[this.currentLevel][6], 2) && (visible || (this.hudValues[4] & 1) == 0)) {
			this.sprites[7].measureFrame(7, 0, 0, 0);
			this.sprites[7].drawFrame(7, 10, 319 - Sprite.frameBounds[3], 0);
		}

		if (!GameMath.testBits(this.levelTable[this.currentLevel][6], 2)) {
			if (this.player.nearbyGun == null || this.player.nearbyGun.state != 0) {
				for (int i = 0; i < this.player.weaponCount; ++i) {
					if (i != this.player.currentSlot && (visible || isMarkerSteady(this.player.weapons[i].data[0]))) {
						this.drawMarker(this.player.weapons[i].data[0], buttonW, buttonH);
					}
				}

				if (this.player.state == 8) {
					this.drawMarker(this.player.weapons[this.player.currentSlot].data[0], buttonW, buttonH);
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
		scratchText.reset(0);
		scratchText.append("ANG:");
		scratchText.append(angleRnd);
		Dispatcher.drawText(scratchText, 240, 0, 24);
		scratchText.reset(0);
		scratchText.append("GBU-28 : ");
		scratchText.append(bombCount - bombsDropped - 1);
		int fontHeight = Dispatcher.lineHeight();
		int textWidth = Dispatcher.measureText(scratchText);
		int boxX = 0;
		int y = 296 - fontHeight;

		if (!targetingHidden) {
			fillColorRect(device, 7829367, boxX + 2, y, textWidth + 4, fontHeight + 4);
			Dispatcher.drawText(scratchText, boxX + 4 + (textWidth / 2), y + (2), 17);

			if (targetStates != null) {
				scratchText.reset(0);
				currentText = Dispatcher.getString(61, currentText);
				scratchText.append(currentText).append(" : ");
				scratchText.append(targetStates.length - targetsHit);
				fontHeight = Dispatcher.lineHeight();
				textWidth = Dispatcher.measureText(scratchText);
				boxX = 234 - textWidth;
				y = 296 - fontHeight;
				fillColorRect(device, 7829367, boxX, y, textWidth + 4, fontHeight + 4);
				Dispatcher.drawText(scratchText, boxX + 2 + (textWidth / 2), y + 2, 17);
			}

		}

		y = (320 - ((fontHeight * 4) + 3 + 3)) >> 1;
		scratchText.reset(0);
		scratchText.append(Camera.offsetX + crosshairX);
		Dispatcher.drawText(scratchText, 0, y, 20);
		scratchText.reset(0);
		y += (fontHeight + 2);
		scratchText.append(Camera.offsetY + crosshairY);
		Dispatcher.drawText(scratchText, 0, y, 20);
		y += (fontHeight + 2);
		Dispatcher.drawText(randomLabels[0], 0, y, 20);
		y += (fontHeight + 2);
		Dispatcher.drawText(randomLabels[1], 0, y, 20);
		y = (320 - (((fontHeight * 9) + 10) + 54)) >> 1;
		scratchText.reset(0);
		scratchText.append("N");
		Dispatcher.drawText(scratchText, 240, y, 24);
		y += (fontHeight + 2);
		scratchText.reset(0);
		scratchText.append("T");
		Dispatcher.drawText(scratchText, 240, y, 24);
		y += (fontHeight + (2 * 9) );
		scratchText.reset(0);
		scratchText.append("S");
		Dispatcher.drawText(scratchText, 240, y, 24);
		y += (fontHeight + 2);
		scratchText.reset(0);
		scratchText.append("F");
		Dispatcher.drawText(scratchText, 240, y, 24);
		y += (fontHeight + (2 * 9) );
		scratchText.reset(0);
		scratchText.append("O");
		Dispatcher.drawText(scratchText, 240, y, 24);
		y += (fontHeight + (2));
		scratchText.reset(0);
		scratchText.append("Z");
		Dispatcher.drawText(scratchText, 240, y, 24);
		y += (fontHeight + (2 * 9));
		scratchText.reset(0);
		scratchText.append("T");
		Dispatcher.drawText(scratchText, 240, y, 24);
		y += (fontHeight + (2));
		scratchText.reset(0);
		scratchText.append("G");
		Dispatcher.drawText(scratchText, 240, y, 24);
		y += (fontHeight + 2);
		scratchText.reset(0);
		scratchText.append("T");
		Dispatcher.drawText(scratchText, 240, y, 24);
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
		sprites[sheetId].measureFrame(frameId, 0, 0, 0);
		int x = 84 - Sprite.frameBounds[2] + (3 << 1);
		int y = 320 - (9 + buttonH >> 2) - (2 << 1) - 1;

		switch (weaponType) {
		case 0:
			frameId = 13;
			sprites[sheetId].measureFrame(frameId, 0, 0, 0);
			x = 84 - Sprite.frameBounds[2] + (0 << 1);
			y = 320 - (9 + buttonH >> 2) - (1 << 1);
			break;

		case 1:
			frameId = 4;
			sprites[sheetId].measureFrame(frameId, 0, 0, 0);
			x = 84 - Sprite.frameBounds[2] - (1 << 1);
			y = 320 - (9 + buttonH) + (1 << 1) + 1;
			break;

		case 2:
			frameId = 6;
			sprites[sheetId].measureFrame(frameId, 0, 0, 0);
			x = 84 - Sprite.frameBounds[2] + (0 << 1);
			y = 320 - (9 + buttonH >> 1) + (1 << 1) + 1;
			break;

		case 3:
			frameId = 5;
			sprites[sheetId].measureFrame(frameId, 0, 0, 0);
			x = 84 - Sprite.frameBounds[2] - (1 << 1);
			y = 320 - (9 + buttonH >> 2) - (9 + buttonH >> 1) + (0 << 1);
			break;
		}

		sprites[sheetId].drawFrame(frameId, x, y, 0);
	}

	public static final boolean isMarkerSteady(int weaponType) {
		switch (weaponType) {

		case 0:
			if ((hudValues[4] & 16) == 0) {
				return true;
			}
			return false;

		case 1:
			if ((hudValues[4] & 8) == 0) {
				return true;
			}
			return false;

		case 2:
			if ((hudValues[4] & 4) == 0) {
				return true;
			}
			return false;

		case 3:
			if ((hudValues[4] & 2) == 0) {
				return true;
			}
			return false;

		default:
			return true;
		}
	}

	public final void drawButton(int weaponType, int buttonW, int buttonH, boolean visible, boolean force) {
		int barSize = 0;
		int buttonFrame = 0;
		int barFrame = -1;

		switch (weaponType) {

			case 0:
				buttonFrame = 3;
				barSize = 20;
				barFrame = 2;
				break;

			case 1:
				buttonFrame = 10;
				barSize = 10;
				barFrame = 2;
				break;

			case 2:
				buttonFrame = 12;
				barSize = 6;
				barFrame = 14;
				break;

			case 3:
				buttonFrame = 11;
				barSize = 2;
				barFrame = 15;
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
			this.sprites[7].measureFrame(8, 0, 0, 0);
			int segmentHeight = Sprite.frameBounds[3];
			int segmentWidth = Sprite.frameBounds[2];

			for (int i = 1; i <= barSize; ++i) {
				this.sprites[7].drawFrame(8, 5, bottomY - i * segmentHeight, 0);
			}

			this.sprites[7].measureFrame(9, 0, 0, 0);
			this.sprites[7].drawFrame(9, 5, bottomY - barSize * segmentHeight - Sprite.frameBounds[3], 0);

			if (barFrame > 0) {
				boolean drawBar = true;

				if ((hudValues[4] & 64) != 0) {

					if (hudValues[5] % 14 < 7) {
						drawBar = false;
					}

					if (hudValues[5]-- == 0) {
						hudValues[4] = 0;
					}
				}

				if (drawBar) {
					bottomY = this.getBottomY();
					this.sprites[7].measureFrame(barFrame, 0, 0, 0);
					int barX = 5 + (segmentWidth - Sprite.frameBounds[2] >> 1);

					if (barFrame != 15) {
						for (int i = 1; i <= this.hudValues[3]; ++i) {
							this.sprites[7].drawFrame(barFrame, barX, bottomY - i * Sprite.frameBounds[3], 0);
						}
					} else {
						this.sprites[7].drawFrame(barFrame, barX, bottomY - Sprite.frameBounds[3], 0);
					}
				}
			}
		}

		this.sprites[7].measureFrame(buttonFrame, 0, 0, 0);

		if (visible) {
			int x = force ? (240) - 5 - (Sprite.frameBounds[2] - Sprite.frameBounds[0]) : 5 - (Sprite.frameBounds[2] - buttonW >> 1);
			int y = force ? 297 - (buttonH << 1) : 311 - (Sprite.frameBounds[3] - buttonH >> 1) - buttonH;
			this.sprites[7].drawFrame(buttonFrame, x, y, 0);
		}
	}

	public final int getBottomY() {
		this.sprites[7].measureFrame(0, 0, 0, 0);
		return 311 - Sprite.frameBounds[3];
	}

	public static final void initLabels() {

		for (int i = 0; i < 2; ++i) {
			randomLabels[i] = new TextBuffer(5, 0);
			randomLabels[i].setCharAt(0, (char) GameMath.randomInRange(65, 90));
			randomLabels[i].setCharAt(1, (char) GameMath.randomInRange(65, 90));
			randomLabels[i].append(GameMath.randomInRange(100, 1000));
		}

	}

	public final void updateHudValues() {

		if (this.player.clipAmmo[this.player.currentSlot] == 0 && !this.weaponEmpty) {
			this.weaponEmpty = true;
			this.weaponEmptyTime = this.frameTicks;
		}

		if (this.weaponEmpty && this.player.clipAmmo[this.player.currentSlot] != 0) {
			this.weaponEmpty = false;
		} else {

			if (this.weaponEmpty && this.frameTicks - this.weaponEmptyTime > 10L) {
				this.weaponEmpty = false;
				this.selectSlotWithAmmo();
			}

			this.hudValues[1] = (short) this.player.currentWeaponType();
			this.hudValues[2] = this.player.clipAmmo[this.player.currentSlot];
			this.hudValues[3] = this.player.ammo[this.player.currentSlot];
			this.hudValues[0] = (short) this.player.health;

			if (this.activeTrigger != -1) {
				this.activeTriggerDirection = GameCanvas2.direction16Of(this.triggers[this.activeTrigger].posX - this.player.posX, this.triggers[this.activeTrigger].posY - this.player.posY);
			}

		}
	}

	public static final void drawMessageScreen(GfxCanvas device, int textId) {
		Dispatcher.setFont(fonts[0]);
		currentText = Dispatcher.getString(textId, currentText);

		if (textId == 63) {
			wrappedLines = Dispatcher.wrapText(currentText, wrappedLines, 240, (short) 124);
			Dispatcher.drawWrappedText(currentText, wrappedLines, 1, wrappedLines[0], 120, 160, 3);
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

			switch (currentScreen) {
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
					scopeDrawn = false;
					this.paint(device);
					scopeDrawn = false;
					return;

				case 2:
					menu.render(device);
					if (menuFinished) {
						menuFinished = false;
						changeScreen(6);
						return;
					}
					break;

				case 3:
					if (moreGamesDialog.isOpen()) {
						moreGamesDialog.paint(device);
						return;
					}
					break;

				case 4:
					if (!briefingSkipped) {
						Dispatcher.setFont(fonts[0]);

						if (levelTable != null && levelTable[currentLevel] != null) {
							currentText = Dispatcher.getString(levelTable[currentLevel][4], currentText);

							if (currentText != null) {
								if (levelTable[currentLevel][4] != 224 && levelTable[currentLevel][4] != 221) {
									Dispatcher.drawText(currentText, 120, 40, 17);
								} else {
									wrappedLines = Dispatcher.wrapText(currentText, wrappedLines, 210, (short) 124);
									Dispatcher.drawWrappedText(currentText, wrappedLines, 1, wrappedLines[0], 120, 40 - Dispatcher.lineHeight(), 17);
								}
							}

							currentText = Dispatcher.getString(levelTable[currentLevel][5], currentText);

							if (currentText != null) {
								wrappedLines = Dispatcher.wrapText(currentText, wrappedLines, 210, (short) 124);
								int lineCount = wrappedLines[0] - briefingPage * 11 > 11 ? 11 : wrappedLines[0] - briefingPage * 11;
								Dispatcher.drawWrappedText(currentText, wrappedLines, briefingPage * 11 + 1, lineCount, 30, 80, 20);

								// a page holds eleven lines
								int pageCount = 1;
								int remaining = wrappedLines[0];
								while ((remaining -= 11) > 0) {
									++pageCount;
								}

								if (pageCount > 1) {
									scratchText.reset(0);
									scratchText.append(briefingPage + 1).append(" / ");
									scratchText.append(pageCount);
									Dispatcher.drawText(scratchText, 120, 319, 33);

									if (levelLoadStep == 11) {
										Sprite.pushAltState(false);
										if (briefingPage > 0) {
											sprites[7].drawFrame(43, 98, 311, 0);
										}
										if (briefingPage < pageCount - 1) {
											sprites[7].drawFrame(44, 142, 311, 0);
										}
									}
								}

								Sprite.popAltState();
							}
						}
					}

					if (levelLoadStep >= 11 && !briefingSkipped) {
						Dispatcher.setFont(fonts[0]);
						currentText = Dispatcher.getString(67, currentText);
						Dispatcher.drawText(currentText, 240 - Dispatcher.measureText(currentText) >> 1, 273, 6);
						return;
					}

					this.drawProgressBar(device, (levelLoadStep + 1) * 100 / 12);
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
					drawMessageScreen(device, menu.questionId);
					return;

				case 9: {
					Dispatcher.setFont(fonts[0]);
					Dispatcher.getLocalizedString(languageIndex, 1, currentText);
					Dispatcher.drawText(currentText, 120, 18, 17);
					Dispatcher.setFont(fonts[0]);
					int lineHeight = Dispatcher.lineHeight();
					int y = 160 - (lineHeight * languageCount >> 1);

					for (int i = 0; i < languageCount; ++i) {
						Dispatcher.getLocalizedString(i, 0, currentText);

						if (i == languageIndex) {
							Dispatcher.setFont(fonts[1]);
							Dispatcher.drawText(currentText, 120, y, 17);
							Dispatcher.setFont(fonts[0]);
						} else {
							Dispatcher.drawText(currentText, 120, y, 1);
						}

						y += lineHeight;
					}

					Dispatcher.getLocalizedString(languageIndex, 2, currentText);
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
						if (sendPhase != 1 && sendPhase != 4 && sendPhase != 2 || messageTextId < 329 || messageTextId > 337) {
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
						if (mode == 1 && softKeyScriptArg != -1 && softKeyScriptId != -1 || mapType == 2 && confirmScriptId != -1) {
							sprites[7].measureFrame(18, 0, 0, 0);
							sprites[7].drawFrame(18, 10, 319 - Sprite.frameBounds[3] + 2, 0);
						}

						if (!gameStarted) {
							break softKeys;
						}

						sprites[7].measureFrame(1, 0, 0, 0);
						sprites[7].drawFrame(1, 230 - Sprite.frameBounds[2], 319 - Sprite.frameBounds[3], 0);
						break softKeys;
					}
				}

				if (mode == 10) {
					sprites[7].drawFrame(39, 226, 307, 0);
				} else {
					sprites[7].measureFrame(1, 0, 0, 0);
					sprites[7].drawFrame(1, 230 - Sprite.frameBounds[2], 319 - Sprite.frameBounds[3], 0);
				}
			}

			if (mode != 10 && mode != 2 && mode != 9 && mode != 11 && messageLayout == 7) {
				sprites[7].measureFrame(1, 0, 0, 0);
				sprites[7].drawFrame(1, 230 - Sprite.frameBounds[2], 319 - Sprite.frameBounds[3], 0);
			} else {
				sprites[7].measureFrame(18, 0, 0, 0);
				sprites[7].drawFrame(18, 10, 319 - Sprite.frameBounds[3] + 2, 0);
			}
		}

		if (mode != 0 || mapType != 1) {
			Sprite.popAltState();
		}
	}

	public final void drawMessageBox(GfxCanvas device, int startX, int endX,
			int centerY, int boxHeight) {
		int openPercent = 100;
		if (boxOpenStep < boxOpenHeights.length) {
			openPercent = boxOpenHeights[boxOpenStep];
			++boxOpenStep;
		}

		int top = centerY - ((openPercent >> 1) * boxHeight) / 100;
		int bottom = centerY + ((openPercent >> 1) * boxHeight) / 100;
		device.setColor(0);
		if ((sendPhase == 1 || sendPhase == 4 || sendPhase == 2) && this.messageTextId >= 329
				&& this.messageTextId <= 337) {
			device.drawRect(startX - 1, top - 1, endX - startX + 1, (openPercent * boxHeight) / 100 + 1);
			drawHatch(device, startX, top, endX, (openPercent * boxHeight) / 100);
		} else {
			device.drawRect(startX - 1, top - 1, endX - startX + 1, (openPercent * (boxHeight + 15)) / 100 + 1);
			drawHatch(device, startX, top, endX, (openPercent * (boxHeight + 15)) / 100);
			sprites[7].drawFrame(19, endX - 17, bottom - 17 + 15, 0);
		}

		if (openPercent == 100) {
			if (this.messageTitleId != -1) {
				currentText = Dispatcher.getString(this.messageTitleId, currentText);
				Dispatcher.setFont(this.fonts[1]);
				Dispatcher.drawText(currentText, startX + 5, top + (1 << 2), 0);
			}

			if (this.messageTextId != -1) {
				Dispatcher.setFont(this.fonts[0]);
				currentText = Dispatcher.getString(this.messageTextId, currentText);
				this.wrappedLines = Dispatcher.wrapText(currentText, this.wrappedLines, this.messageBoxWidth - 10,
						(short) 124);
				Dispatcher.drawWrappedText(currentText, this.wrappedLines, 1, this.wrappedLines[0], startX + 5, bottom - (1 << 2), 36);
			}

		}
	}

	public final void renderOverlay(GfxCanvas gfx)
	{
		Sprite.pushAltState(false);
		switch(messageLayout)
		{
			case 1:
			case 3:
			case 5:
				sprites[10].drawFrame(23, 36, 100 + messageBoxOffsetY, 0);
				if (portrait.frameIndex > 6)
				{
					if (messageLayout == 1)
						sprites[10].drawFrame(21, 36, 100 + messageBoxOffsetY, 0);
					else if (messageLayout == 3)
						sprites[10].drawFrame(28, 36, 100 + messageBoxOffsetY, 0);
					else sprites[10].drawFrame(30, 36, 100 + messageBoxOffsetY, 0);
				}
				portrait.drawAbsolute(gfx, 36, 100 + messageBoxOffsetY);
				drawMessageBox(gfx, 70, 230, 100 + messageBoxOffsetY, messageBoxHeight);
				break;
			case 2:
			case 4:
				sprites[10].drawFrame(24, 204, 100 + messageBoxOffsetY, 0);
				if (portrait.frameIndex > 6)
				{
					if (messageLayout == 2)
						sprites[10].drawFrame(20, 204, 100 + messageBoxOffsetY, 0);
					else sprites[10].drawFrame(29, 204, 100 + messageBoxOffsetY, 0);
				}
				portrait.drawAbsolute(gfx, 204, 100 + messageBoxOffsetY);
				drawMessageBox(gfx, 10, 170, 100 + messageBoxOffsetY, messageBoxHeight);
				break;
			case 6:
			case 7:
				sprites[10].drawFrame(23, 36, 160, 0);
				drawMessageBox(gfx, 70, 230, 160, messageBoxHeight);
				radioPortrait.drawAbsolute(gfx, 36, 160);
				break;
			case 8:
				sprites[10].drawFrame(23, 36, 100 + messageBoxOffsetY, 0);
				portrait.drawAbsolute(gfx, 36, 100 + messageBoxOffsetY);
				if (portrait.isFinished())
					radioPortrait.drawAbsolute(gfx, 36, 100 + messageBoxOffsetY);
				drawMessageBox(gfx, 70, 230, 100 + messageBoxOffsetY, messageBoxHeight);
				break;
			case 9:
			case 10:
				drawMessageBox(gfx, 10, 230, 160, messageBoxHeight);
				break;
		}
		Sprite.popAltState();
	}

	public final void onPause()
	{
		if (sendPhase > 0 && sendPhase < 5)
			return;
		if (soundPlayer != null)
			soundPlayer.stopCurrent();
		if (currentScreen == 1 && mode != 10 && mode != 9 && mode != 11 && mode != 2 && (!menu.transitioning || shutterTargetIsScreen || shutterTarget != 8))
		{
			if (mode != 6 && mode != 7)
				savedMode = mode;

			changeScreen(2);
			menu.setMode(2);
		}
	}

	public final void resumeFromPause()
	{
		soundPlayer.stopCurrent();
		if (currentScreen == 2 && soundPlayer.enabled)
			MenuScreen.musicDelay = 20;
	}

	public final void onQuit()
	{
		if (currentScreen != 9)
			saveOptions();
		resetState();
	}

	/**
	 * Key event handler — dispatches a key press according to the current state.
	 */
	public final void handleKey(int keyCode, long now)
	{
		if (menu.transitioning)
			return;
		if (currentScreen == 2 || currentScreen == 3)
			moreGamesDialog.onKey(keyCode);
		switch (currentScreen)
		{
			case 1:
			{
				if (mode == 11)
				{
					if (keyCode == 32 || keyCode == 4096 || keyCode == 16 || keyCode == 524288)
					{
						if ((achievementPage + 1) * 4 < achievementsToList)
						{
							achievementPage++;
						}
						else
						{
							achievementPage = 0;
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
						if (achievementsToList > 0)
						{
							setMode(11);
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
					if ((sendPhase == 1 || sendPhase == 4 || sendPhase == 2) && messageTextId >= 329 && messageTextId <= 337)
					{
						sendPhase = 0;
						changeScreen(2);
						menu.setMode(1);
						return;
					}
					savedMode = mode;
					Camera.setLocked(false);
					closeShutter(8);
				}
				if (confirmScriptId != -1 && (keyCode == 32 || keyCode == 4096 || keyCode == 16))
					scriptVm.spawn(confirmScriptId, -1);
				if (mode == 2 && (keyCode == 32 || keyCode == 4096 || keyCode == 16))
				{
					changeScreen(2);
					menu.setMode(1);
					return;
				}
				break;
			}
			case 2:
				menu.handleKey(keyCode, now);
				return;
			case 3:
				return;
			case 4:
				if (!briefingSkipped)
				{
					if (keyCode == 4096 || keyCode == 16)
					{
						if (currentLevel == 12)
						{
							changeScreen(2);
							menu.setMode(1);
							return;
						}
						if (wrappedLines[0] > (briefingPage + 1) * 11)
						{
							briefingPage++;
							return;
						}
						if (levelLoadStep == 11)
						{
							Camera.state = 0;
							Camera.setLocked(false);
							startLevel();
							for (int i = 0; i < achievementCount; i++)
								unlockedAtLevelStart[i] = achievementUnlocked[i];
							return;
						}
					}
					if (levelLoadStep == 11)
					{
						if (keyCode == 1 || keyCode == 512
							|| keyCode == 4 || keyCode == 2048)
						{
							if (briefingPage > 0)
							{
								briefingPage--;
								return;
							}
						}
						else if ((keyCode == 2 || keyCode == 32768 || keyCode == 8 || keyCode == 8192) && wrappedLines[0] > (briefingPage + 1) * 11)
						{
							briefingPage++;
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
			if (soundsPlayed[i])
				soundsPlayed[i] = false;
	}

	public static final void playSoundOnce(int soundId)
	{
		if (soundPlayer != null && soundPlayer.enabled)
		{
			soundPlayer.setCurrentLoop(1);
			soundPlayer.play(soundId);
		}
	}

	public static final void playSoundEffect(final int soundId)
	{
		if (mapType == 3 && currentScreen == 1)
			return;
		if (soundPlayer != null && soundPlayer.enabled && !gunSoundLooping)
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
						soundPlayer.setCurrentLoop(1);
						soundPlayer.play(value);
						soundsPlayed[value - 6] = true;
					}
				}.start();
			else
			{
				soundPlayer.setCurrentLoop(1);
				soundPlayer.play(soundId);
				soundsPlayed[soundId - 6] = true;
			}
	}

	public static final void playSoundLooped(int soundId)
	{
		if (mapType == 3 && currentScreen == 1)
			return;
		if (soundPlayer != null && soundPlayer.enabled)
		{
			soundPlayer.stopCurrent();
			soundPlayer.setCurrentLoop(-1);
			soundPlayer.play(soundId);
			soundsPlayed[soundId - 6] = true;
		}
	}

	public static final void resetState()
	{
		if (scriptVm != null)
			scriptVm.removeAll();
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

package unnamed;
import java.util.Vector;

public final class GameCanvas2
{
	public static byte mode;

	/** Mode saved before switching to a pause or menu mode. */
	public static byte lastKeyState;

	public static byte mapType;

	public static PlayerUnit player;

	public static Actor[] projectiles;

	public static byte[] buffer;

	public static Npc[] npcs;

	public static Vector entities;

	public static int spriteCount;

	public static int npcCount;

	public static int entityCount;

	public static int timer;

	public static int stagger;

	public static AnimationPlayer[] cellSprites = new AnimationPlayer[12];

	public static int[] cellIndices = new int[12];

	public static short[] lookupTable = new short[1153];

	public static int[] projectileX = new int[100];

	public static int[] positions = new int[100];

	public static int cursorX;

	public static int levelIndex;

	public static boolean dirty = false;

	public static Dialog audio;

	public static SoundPlayer displayHandler;

	public static ScriptVm hud;

	public static short[] glyphBuffer = new short[128];

	public static int currentLevel;

	public static AnimationPlayer statusPlayer;

	public static AnimationPlayer overlayPlayer;

	public static MenuScreen boss;

	public static int level;

	public static int bonus;

	public static boolean continueAvailable;

	public static int iconId2;

	public static short bannerX;

	public static short bannerWidth;

	/** Render stage index — selects which widget block is drawn. */
	public static byte stage;

	public static Sprite[] sprites;

	public static int focus;

	public static boolean[] achievementUnlocked = null;

	public static boolean[] currentFlags = null;

	public static int achievementCount;

	public static int comboCount = 0;

	public static int comboLimit = 0;

	private static int menuState;

	public static boolean[] alertFlags;

	public static boolean hasPendingMenu;

	public final void renderStage(GfxCanvas gfx)
	{
		Sprite.pushAltState(false);
		switch(stage)
		{
			case 1:
			case 3:
			case 5:
				sprites[10].drawFrame(23, 36, 100 + bannerWidth, 0);
				if (statusPlayer.frameIndex > 6)
				{
					if (stage == 1)
						sprites[10].drawFrame(21, 36, 100 + bannerWidth, 0);
					else if (stage == 3)
						sprites[10].drawFrame(28, 36, 100 + bannerWidth, 0);
					else sprites[10].drawFrame(30, 36, 100 + bannerWidth, 0);
				}
				statusPlayer.drawAbsolute(gfx, 36, 100 + bannerWidth);
				drawItem(gfx, 70, 230, 100 + bannerWidth, bannerX);
				break;
			case 2:
			case 4:
				sprites[10].drawFrame(24, 204, 100 + bannerWidth, 0);
				if (statusPlayer.frameIndex > 6)
				{
					if (stage == 2)
						sprites[10].drawFrame(20, 204, 100 + bannerWidth, 0);
					else sprites[10].drawFrame(29, 204, 100 + bannerWidth, 0);
				}
				statusPlayer.drawAbsolute(gfx, 204, 100 + bannerWidth);
				drawItem(gfx, 10, 170, 100 + bannerWidth, bannerX);
				break;
			case 6:
			case 7:
				sprites[10].drawFrame(23, 36, 160, 0);
				drawItem(gfx, 70, 230, 160, bannerX);
				overlayPlayer.drawAbsolute(gfx, 36, 160);
				break;
			case 8:
				sprites[10].drawFrame(23, 36, 100 + bannerWidth, 0);
				statusPlayer.drawAbsolute(gfx, 36, 100 + bannerWidth);
				if (statusPlayer.isFinished())
					overlayPlayer.drawAbsolute(gfx, 36, 100 + bannerWidth);
				drawItem(gfx, 70, 230, 100 + bannerWidth, bannerX);
				break;
			case 9:
			case 10:
				drawItem(gfx, 10, 230, 160, bannerX);
				break;
		}
		Sprite.popAltState();
	}

	public final void onPause()
	{
		if (menuState > 0 && menuState < 5)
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
			MenuScreen.timer = 20;
	}

	public final void restartGame()
	{
		if (cursorX != 9)
			saveOptions();
		resetState();
	}

	/**
	 * Key event handler — dispatches a key press according to the current state.
	 */
	public final void handleKey(int keyCode, long timeout)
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
					if ((menuState == 1 || menuState == 4 || menuState == 2) && iconId2 >= 329 && iconId2 <= 337)
					{
						menuState = 0;
						changeState(2);
						boss.setMode(1);
						return;
					}
					lastKeyState = mode;
					Camera.setLocked(false);
					startBonusLevel(8);
				}
				if (focus != -1 && keyCode == 32 || keyCode == 4096 || keyCode == 16)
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
				boss.handleKey(keyCode, timeout);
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
							Camera.focusIndex = 0;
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

	private void clearPressedKeys()
	{
		for (int kei = 0; kei < 6; kei++)
			if (alertFlags[kei])
				alertFlags[kei] = false;
	}

	public static final void pressKey(int kei)
	{
		if (displayHandler != null && displayHandler.enabled)
		{
			displayHandler.setLoopCount2(1);
			displayHandler.play(kei);
		}
	}

	public static final void queueKeyPress(final int kei)
	{
		if (mapType == 3 && cursorX == 1)
			return;
		if (displayHandler != null && displayHandler.enabled && !hasPendingMenu)
			if (kei > 6)
				// played on a separate thread for values above 6
				new Thread()
				{
					private final int value;
					{
						value = kei;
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
				displayHandler.play(kei);
				alertFlags[kei - 6] = true;
			}
	}

	public static final void releaseKey(int kei)
	{
		if (mapType == 3 && cursorX == 1)
			return;
		if (displayHandler != null && displayHandler.enabled)
		{
			displayHandler.stopCurrent();
			displayHandler.setLoopCount2(-1);
			displayHandler.play(kei);
			alertFlags[kei - 6] = true;
		}
	}

	public static final void resetState()
	{
		if (hud != null)
			hud.removeAll();
		int index = 0;
		clearTileMaps();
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

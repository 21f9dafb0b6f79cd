/*
 * Runs the front-end menus as a state machine over modes 0 to 8: language list, main menu, pause
 * menu, options, objectives, achievements, level list, paged text and a yes/no question. handleKey
 * acts on key presses for the current mode, and mode changes go through pushMode and popMode,
 * which keep a stack of earlier modes and each mode's cursor row. Those calls only arm a shutter
 * animation; tick advances it and calls setMode while the shutter is fully closed, so the new
 * screen appears behind it. render draws the current mode and then the shutter on top. Text
 * buffers, fonts, sprites and level and trigger tables are statics on GameCanvas2, shared with the
 * rest of the game.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class MenuScreen
{
	/**
	 * Cursor for the current mode: a row in the menus, a language index in mode 0, a levelTable
	 * row in mode 6 and a page number in mode 7.
	 */
	public int selectedIndex;
	public int currentMode;
	public TextBuffer titleText;
	public TextBuffer bodyText;
	public int questionId;
	public boolean transitioning;
	public boolean opening;
	public int nextMode;
	/**
	 * Gap of each shutter half from the screen centre: 0 means fully closed, 90 means open.
	 */
	public int slideOffset;
	public boolean slideInPlace;
	/**
	 * One cursor row per mode (9 modes), stored as bytes, so setMode can restore the row when a
	 * mode is shown again.
	 */
	public byte[] savedSelection;
	/**
	 * Index 0 is never written, because pushMode increments stackDepth before storing, so the 8
	 * slots hold at most 7 earlier modes.
	 */
	public byte[] modeStack;
	public int stackDepth;
	/**
	 * Index of the first shown row in scrolling lists; pushMode resets it to 0.
	 */
	public int firstVisible;
	public int selectedObjective;
	public int objectiveCount;
	public int visibleObjectives;
	public int listedAchievements;
	public int visibleAchievements;
	public int yesMode;
	public int noMode;
	public int pendingLevel;
	/**
	 * Extra vertical shift of the main-menu marker, which tick moves 7 pixels per tick back toward
	 * 0.
	 */
	public int markerOffset;
	public int itemHeight;
	public static int[] mainMenuItems;
	public static int[] pauseMenuItems;
	public static int[] optionItems;
	public static boolean hasProgress;
	public static boolean hideMoreGames;
	public static int visibleTotal;
	public static int musicDelay;

	/**
	 * Title and body are string ids, and -1 leaves that part empty. The body is wrapped to 220
	 * pixels into GameCanvas2.wrappedLines, whose element 0 is read as the line count by the
	 * paging code, and mode 7 is then pushed.
	 */
	public final boolean showText(int titleId, int textId)
	{
		titleText = titleId == -1 ? null : Dispatcher.getString(titleId, titleText);
		if (textId != -1)
		{
			GameCanvas2.currentText = Dispatcher.getString(textId, GameCanvas2.currentText);
			if (textId == 205)
			{
				// Text 205 is a format string filled with the MIDlet-Version application property.
				String version = SDKMIDlet.a("MIDlet-Version");
				bodyText = GameCanvas2.currentText.format(version);
			} else
			{
				bodyText = Dispatcher.getString(textId, bodyText);
			}
			Dispatcher.setFont(GameCanvas2.fonts[0]);
			GameCanvas2.wrappedLines = Dispatcher.wrapText(bodyText, GameCanvas2.wrappedLines, 220, (short) 124);
		} else
		{
			bodyText = null;
		}
		return pushMode(7);
	}

	/**
	 * On overflow the depth is clamped back to 7 and false is returned with no mode change. A push
	 * to the mode already showing still grows the stack, because startTransition ignores it.
	 */
	public final boolean pushMode(int newMode)
	{
		if (++stackDepth > 7)
		{
			stackDepth = 7;
			return false;
		}
		savedSelection[currentMode] = (byte) selectedIndex;
		modeStack[stackDepth] = (byte) currentMode;
		startTransition(newMode);
		firstVisible = 0;
		return true;
	}

	/**
	 * Levels 4, 6 and 8 are asked about as 3, 5 and 7; for example level 6 is stored as
	 * pendingLevel 5. questionId holds the text of the question.
	 */
	public final void askStartLevel(int textId, int level)
	{
		questionId = textId;
		if (level == 4 || level == 6 || level == 8)
		{
			level--;
		}
		pendingLevel = level;
		GameCanvas2.changeScreen(8);
	}

	/**
	 * With an empty stack the current mode's saved row is cleared and the main menu (mode 1) is
	 * shown, and false is returned. Modes 4 and 5 use that result to leave the menu through
	 * changeScreen(1).
	 */
	public final boolean popMode()
	{
		if (stackDepth <= 0)
		{
			stackDepth = 0;
			savedSelection[currentMode] = 0;
			startTransition(1);
			return false;
		}

		savedSelection[currentMode] = (byte) selectedIndex;
		// The mode is read from the stack before the depth drops, since stackDepth points at the
		// top entry.
		startTransition(modeStack[stackDepth]);
		stackDepth--;
		return true;
	}

	public MenuScreen(int mode)
	{
		titleText = null;
		bodyText = null;
		questionId = -1;
		firstVisible = 0;
		selectedObjective = 0;
		objectiveCount = 0;
		visibleObjectives = 0;
		listedAchievements = 0;
		visibleAchievements = 0;
		yesMode = -1;
		noMode = -1;
		pendingLevel = 0;
		markerOffset = 0;
		itemHeight = 0;
		currentMode = mode;
		// Depth 0 with 8 slots gives room for 7 nested pushes; see pushMode.
		modeStack = new byte[8];
		stackDepth = 0;
		savedSelection = new byte[9];
		opening = false;
		transitioning = false;
		slideOffset = 0;
		slideInPlace = false;
	}

	/**
	 * Resets shared level state, clears the mode stack so the next menu visit starts fresh, and
	 * loads the map type named by column 3 of the level's levelTable row.
	 */
	public final void openLevel(int level)
	{
		GameCanvas2.targetingHidden = false;
		GameCanvas2.deleteLevelSave();
		GameCanvas2.shutterTarget = -1;
		GameCanvas2.mirrorBuffer = null;
		stackDepth = 0;
		GameCanvas2.currentLevel = level;
		GameCanvas2.continueLevel = level;
		GameCanvas2.copyUnlockFlags();
		GameCanvas2.loadMapType((byte) GameCanvas2.levelTable[GameCanvas2.currentLevel][3], false, false);
		GameCanvas.resetKeys(1);
	}

	/**
	 * Entries in mainMenuItems are string ids, and the same values are used as labels in
	 * drawMainMenu.
	 */
	public final void selectMainItem()
	{
		switch (mainMenuItems[selectedIndex])
		{
		case 6:
			// Without progress a new game starts at once on level 0 after clearing this mission's
			// achievement flags. With progress, question 138 is asked first.
			if (!hasProgress)
			{
				for (int j = 0; j < GameCanvas2.achievementCount; j++)
				{
					GameCanvas2.unlockedThisMission[j] = false;
				}

				GameCanvas2.saveAchievements();
				openLevel(0);
			}
			else
			{
				askStartLevel(138, 0);
			}
			break;

		case 14:
			pushMode(3);
			break;

		case 12:
			// Continue clears the stack and opens the saved level, or reloads the current level's
			// map type if none is saved.
			stackDepth = 0;
			if (GameCanvas2.continueLevel != -1)
			{
				openLevel(GameCanvas2.continueLevel);
			} else
			{
				GameCanvas2.loadMapType((byte) GameCanvas2.levelTable[GameCanvas2.currentLevel][3], false, false);
			}
			GameCanvas.resetKeys(1);
			break;

		case 120:
			pushMode(6);
			break;

		case 204:
			showText(204, 206);
			break;

		case 203:
			showText(203, 205);
			break;

		case 18:
			pushMode(4);
			break;

		case 47:
			pushMode(5);
			break;

		case 7:
			GameCanvas2.changeScreen(10);
			break;

		}
	}

	// Moves the cursor up or down, wrapping around and skipping hidden entries
	public final void moveCursor(boolean up, int numSelections)
	{
		if (up)
		{
			markerOffset += itemHeight;
			do
			{
				if (--selectedIndex < 0)
				{
					selectedIndex = numSelections - 1;
					markerOffset = 0;
				}

				// Continue (12) is skipped without progress and entry 7 when hideMoreGames is set.
				// The loop needs at least one entry that is not skipped.
				if (!hasProgress && mainMenuItems[selectedIndex] == 12)
					continue;
				if (!hideMoreGames)
					return;
				if (mainMenuItems[selectedIndex] != 7)
					return;
			}
			while (true);
		}
		markerOffset -= itemHeight;
		do
		{
			if (++selectedIndex > numSelections - 1)
			{
				selectedIndex = 0;
				markerOffset = 0;
			}
		}
		while (!hasProgress && mainMenuItems[selectedIndex] == 12 || hideMoreGames && mainMenuItems[selectedIndex] == 7);
	}

	/**
	 * Mode -1 for either answer means that answer pops back to the previous mode.
	 */
	public final void askQuestion(int modeOnYes, int modeOnNo, int textId)
	{
		yesMode = modeOnYes;
		noMode = modeOnNo;
		questionId = textId;
		pushMode(8);
	}

	public final void selectPauseItem()
	{
		switch (pauseMenuItems[selectedIndex])
		{
		case 14:
			pushMode(3);
			break;

		case 12:
			GameCanvas.resetKeys(1);
			// savedMode is read into a local before changeScreen(1) and is passed to openShutter
			// afterwards.
			byte resumeMode = GameCanvas2.savedMode;
			GameCanvas2.changeScreen(1);
			GameCanvas2.openShutter(resumeMode);
			break;

		case 18:
			pushMode(4);
			break;

		case 204:
			showText(204, 206);
			break;

		case 47:
			pushMode(5);
			break;

		case 317:
			askStartLevel(316, GameCanvas2.currentLevel);
			break;

		case 5:
			askQuestion(1, -1, 314);
			break;
		}
	}

	private void selectOption()
	{
		// Items are string ids; 1 opens the language list, 71 toggles markers and 16 toggles
		// sound.
		switch (optionItems[selectedIndex])
		{
		case 1:
			pushMode(0);
			break;

		case 71:
			GameCanvas2.markersEnabled = !GameCanvas2.markersEnabled;
			return;

		case 16:
			GameCanvas2.soundPlayer.setEnabled(!GameCanvas2.soundPlayer.enabled);
			if (GameCanvas2.soundPlayer.enabled)
			{
				GameCanvas2.playSoundEffect(7);
				// When sound is turned on, the effect plays now and tick restarts the looped music
				// after 20 ticks.
				musicDelay = 20;
			}
			break;
		}
	}

	// Key codes are bit masks: 32/4096/16 select, 64/524288 go back, 1/512 up, 2/32768 down
	public final void handleKey(int key, long now)
	{
		// Keys are ignored for the whole transition, so a press cannot start a second transition
		// midway.
		if (transitioning)
		{
			return;
		}

		switch (currentMode)
		{
		case 0:
			if (key == 32 || key == 4096 || key == 16)
			{
				// Confirm and back both pop; only confirm applies the chosen language. setMode
				// saves options when leaving mode 0.
				Dispatcher.setLanguage(selectedIndex);
				popMode();
			}
			else if (key != 64 && key != 0x80000)
			{
				if (key == 1 || key == 512)
				{
					selectedIndex--;
					if (selectedIndex < 0)
					{
						selectedIndex = GameCanvas2.languageCount - 1;
					}
				} else
				if (key == 2 || key == 32768)
				{
					// For example, with 3 languages a press at index 2 gives 3 % 3 = 0.
					selectedIndex = ++selectedIndex % GameCanvas2.languageCount;
				}
			} else
			{
				popMode();
			}

			break;

		case 1:
			if (key == 32 || key == 4096 || key == 16)
			{
				selectMainItem();
			}
			else if (key == 64 || key == 0x80000)
			{
				GameCanvas2.changeScreen(7);
			}
			else if (key == 1 || key == 512)
			{
				moveCursor(true, mainMenuItems.length);
			}
			else if (key == 2 || key == 32768)
			{
				moveCursor(false, mainMenuItems.length);
			}
			break;

		case 2:
			if (key == 32 || key == 4096 || key == 16)
			{
				selectPauseItem();
			} else
			if (key == 64 || key == 0x80000)
			{
				GameCanvas.resetKeys(1);
				byte resumeMode = GameCanvas2.savedMode;
				GameCanvas2.changeScreen(1);
				GameCanvas2.openShutter(resumeMode);
			}
			else 
			if (key == 1 || key == 512)
			{
				selectedIndex--;
				if (selectedIndex < 0)
				{
					selectedIndex = pauseMenuItems.length - 1;
				}
			}
			else 
			if (key == 2 || key == 32768)
			{
				selectedIndex = ++selectedIndex % pauseMenuItems.length;
			}
			break;

		case 3:
			if (key == 32 || key == 4096 || key == 16)
			{
				selectOption();
			} else
			if (key == 64 || key == 0x80000)
			{
				popMode();
			} else 
			if (key == 1 || key == 512)
			{
				selectedIndex--;
				if (selectedIndex < 0)
				{
					// The last entry of optionItems is never reachable. With 4 entries the cursor
					// cycles 0, 1, 2, and drawSettingsList draws the same length - 1 rows.
					selectedIndex = optionItems.length - 2;
				}
			} else 
			if (key == 2 || key == 32768)
			{
				selectedIndex = ++selectedIndex % (optionItems.length - 1);
			}
			break;

		case 4:
			if (key == 32 || key == 4096 || key == 16)
			{
				// selectedObjective is the trigger index that drawObjectiveList matched to the
				// highlighted row during the last render.
				GameCanvas2.activeTrigger = selectedObjective;
			} else if (key == 64 || key == 0x80000)
			{
				if (!popMode())
				{
					GameCanvas2.changeScreen(1);
				}
			} else if (key == 1 || key == 512)
			{
				if (selectedIndex > 0)
				{
					selectedIndex--;
				}
				// The window follows the cursor one row at a time as it leaves the top or bottom
				// of the shown rows.
				if (selectedIndex < firstVisible)
				{
					firstVisible--;
				}
			} else if (key == 2 || key == 32768)
			{
				if (selectedIndex < objectiveCount - 1)
				{
					selectedIndex++;
				}
				if (selectedIndex > firstVisible + visibleObjectives)
				{
					firstVisible++;
				}
			}
			break;

		case 5:
			if (key == 32 || key == 4096 || key == 16)
			{ }
			else if (key == 64 || key == 0x80000)
			{
				if (!popMode())
				{
					GameCanvas2.changeScreen(1);
				} } else if (key == 1 || key == 512)
			{
				do
				{
					// Scrolls up one entry at a time until it reaches an entry isListed accepts or
					// the top.
					if (firstVisible <= 0)
					{
						break;
					}
					firstVisible--;
					if (isListed(firstVisible))
					{
						break;
					}
				} while (true);
			} else if (key == 2 || key == 32768)
			{
				do
				{
					// listedAchievements - visibleAchievements is the last start index that still
					// fills the window.
					if (firstVisible >= listedAchievements - visibleAchievements)
					{
						break;
					}
					firstVisible++;
					if (isListed(firstVisible + visibleAchievements))
					{
						break;
					}
				} while (true);
			}
			break;

		case 6:
			if (key == 32 || key == 4096 || key == 16)
			{
				// Same confirm-before-start rule as the main menu's new game, using question text
				// 315 and the chosen level.
				if (hasProgress)
				{
					askStartLevel(315, selectedIndex);
				} else
				{
					for (int j = 0; j < GameCanvas2.achievementCount; j++)
					{
						GameCanvas2.unlockedThisMission[j] = false;
					}

					GameCanvas2.saveAchievements();
					openLevel(selectedIndex);
				}
			} else
			if (key == 64 || key == 0x80000)
			{
				popMode();
			} else if (key == 1 || key == 512)
			{
				// Cycles over rows 0 to unlockedLevel and skips rows whose column 7 is 0. For
				// example, with unlockedLevel 2, moving down from 2 gives 3 % 3 = 0. At least one
				// row in that range must have a nonzero column 7, or the loop never ends.
				do
				{
					selectedIndex--;
					if (selectedIndex < 0)
					{
						selectedIndex = GameCanvas2.unlockedLevel;
					}
				} while (GameCanvas2.levelTable[selectedIndex][7] == 0);
			} else if (key == 2 || key == 32768)
			{
				do
				{
					selectedIndex = ++selectedIndex % (GameCanvas2.unlockedLevel + 1);
				} while (GameCanvas2.levelTable[selectedIndex][7] == 0);
			}
			break;

		case 7:
			if (key == 32 || key == 4096 || key == 16)
			{ }
			else if (key == 64 || key == 0x80000)
			{
				popMode();
			} else if (key == 1 || key == 512 || key == 4 || key == 2048)
			{
				if (selectedIndex > 0)
				{
					selectedIndex--;
				}
				break;
			} else if ((key == 2 || key == 32768 || key == 8 || key == 8192) && GameCanvas2.wrappedLines[0] > 14 * (selectedIndex + 1))
			{
				++selectedIndex;
			}
			break;

		case 8:
			if (key == 32 || key == 4096 || key == 16)
			{
				if (yesMode != -1)
				{
					pushMode(yesMode);
				} else
				{
					popMode();
				}
			} else if (key == 64 || key == 0x80000)
			{
				if (noMode != -1)
				{
					pushMode(noMode);
				} else
				{
					popMode();
				}
			}
			break;
		}
	}

	// Eases the shutter closed, then open again
	public final void updateSlide()
	{
		if (opening)
		{
			// Halves the distance to 90 each tick: 0, 45, 67, 78, 84, 87, then snaps to 90 and the
			// transition ends.
			slideOffset = (slideOffset * 1 + 90) / 2;
			if (90 - slideOffset < 4)
			{
				slideOffset = 90;
				slideInPlace = true;
				transitioning = false;
			}
		} else
		{
			// Closing halves toward 0: 90, 45, 22, 11, 5, 2, then snaps to 0 and switches to
			// opening.
			slideOffset = (slideOffset * 1 + 0) / 2;
			if (slideOffset < 4)
			{
				slideOffset = 0;
				slideInPlace = true;
				opening = true;
			}
		}
	}

	public final void tick()
	{
		// A delay of -1 means nothing is pending. It is set to -1 after firing so the music
		// restarts only once. If sound is off when the delay expires, it stays at 0 and nothing
		// happens.
		if (musicDelay > 0)
		{
			musicDelay--;
			if (musicDelay == 0 && GameCanvas2.soundPlayer.enabled)
			{
				GameCanvas2.soundPlayer.stopCurrent();
				GameCanvas2.playSoundLooped(6);
				musicDelay = -1;
			}
		}

		if (transitioning)
		{
			updateSlide();
			// Switch screens while the shutter is fully closed
			if (slideInPlace && slideOffset == 0)
			{
				setMode(nextMode);
			}

		}

		switch (currentMode)
		{
		default:
			break;

		case 3:
		case 2:
			break;

		case 1:
			// Sound effect 6 is requested on every main-menu tick.
			GameCanvas2.playSoundEffect(6);
			if (markerOffset > 0)
			{
				markerOffset -= 7;
				if (markerOffset < 0)
				{
					markerOffset = 0;
				}
			}
			else if (markerOffset < 0)
			{
				markerOffset += 7;
				if (markerOffset > 0)
				{
					markerOffset = 0;
				}
			}
			break;

		case 5:
			// Resets the shown count to the full list each tick; drawAchievements then lowers it
			// to what fits, so it depends on render following tick.
			visibleAchievements = listedAchievements;
			break;

		case 4:
			// Counts triggers with a nonzero state. The count is used as the scroll limit, and
			// drawObjectiveList lowers visibleObjectives when the list overflows.
			objectiveCount = 0;
			for (int i = 0; i < GameCanvas2.triggerCount; i++)
			{
				if (GameCanvas2.triggers[i].state != 0)
				{
					objectiveCount++;
				}
			}
			visibleObjectives = objectiveCount;
			break;
		}
	}

	public final void render(GfxCanvas g)
	{
		// The alt state pushed here is popped at the end of render, so every mode draws inside the
		// same bracket.
		Sprite.pushAltState(false);
		switch (currentMode)
		{
		case 0:
			drawLanguageList(g);
			break;

		case 1:
			drawMainMenu(g);
			break;

		case 2:
			drawPauseMenu(g);
			break;

		case 3:
			drawSettingsList(g);
			break;

		case 4:
			drawObjectives(g);
			break;

		case 5:
			drawAchievements(g);
			break;

		case 6:
			drawLevelList(g);
			break;

		case 7:
			drawTextPages(g);
			break;

		case 8:
			GameCanvas2.drawMessageScreen(g, questionId);
			break;

		}
		if (transitioning)
		{
			drawShutter(g);
		}
		Sprite.popAltState();
	}

	/**
	 * Two black bars grow from the top and bottom edges toward the centre line at y 160. At offset
	 * 0 each is 160 tall and they meet; at 90 each is 70 tall. An edge sprite is drawn at each
	 * inner edge.
	 */
	public final void drawShutter(GfxCanvas g)
	{
		GameCanvas2.fillColorRect(g, 0, 0, 0, 240, 160 - slideOffset);
		GameCanvas2.fillColorRect(g, 0, 0, 160 + slideOffset, 240, 160 - slideOffset);
		GameCanvas2.sprites[10].drawFrame(2, 120, 160 - slideOffset, 0);
		GameCanvas2.sprites[10].drawFrame(2, 120, 160 + slideOffset, 0);
	}

	/**
	 * Row restore comes from savedSelection except in mode 7, which always opens on page 0.
	 */
	public final void setMode(int mode)
	{
		if (currentMode == 0)
		{
			GameCanvas2.saveOptions();
		}
		currentMode = mode;
		selectedIndex = mode != 7 ? savedSelection[currentMode] : 0;
		if (currentMode == 1)
		{
			GameCanvas2.gunSoundLooping = false;
			// Progress counts as present when Dispatcher.isEmpty(1) is false or a continue level
			// is saved. This decides whether Continue is shown and whether new games ask first.
			hasProgress = !Dispatcher.isEmpty(1) || GameCanvas2.continueLevel != -1;
			if (GameCanvas2.releaseLevelOnMenu)
			{
				TileMap.mapImage = null;
				TileMap.mapGraphics = null;
				System.gc();
				GameCanvas2.releaseSprites();
			}
			visibleTotal = mainMenuItems.length;
			if (hideMoreGames)
			{
				visibleTotal--;
			}
			GameCanvas2.loadMenuResources();
			Dispatcher.setFont(GameCanvas2.fonts[3]);
			// itemHeight must be set here and in drawMainMenu because moveCursor uses it for the
			// marker slide.
			itemHeight = Dispatcher.lineHeight() - 4;
		}
		if (currentMode == 5)
		{
			listedAchievements = 0;
			for (int i = 0; i < GameCanvas2.achievementCount; i++)
			{
				// Achievements 23 and 25 are never counted, matching drawAchievements, which also
				// skips them.
				if (isListed(i) && i != 23 && i != 25)
				{
					listedAchievements++;
				}
			}

		}
	}

	public final void startTransition(int newMode)
	{
		if (newMode != currentMode)
		{
			transitioning = true;
			opening = false;
			nextMode = newMode;
			slideInPlace = false;
			slideOffset = 90;
		}
	}

	/**
	 * Starts with the shutter closed and only opens it. updateSlide sets the offset to 45 before
	 * tick checks for 0, so no mode change fires.
	 */
	public final void startOpening()
	{
		transitioning = true;
		opening = true;
		slideOffset = 0;
		slideInPlace = false;
	}

	/**
	 * Draws the given frame of sprite 13 when that sprite is loaded; g and s are not used.
	 */
	public final void drawBackdrop(GfxCanvas g, int frame, int s)
	{
		if (GameCanvas2.sprites[13] != null)
		{
			GameCanvas2.sprites[13].drawFrame(frame, 0, 0, 0);
		}
	}

	public final void drawHints(boolean left, boolean right)
	{
		if (left)
		{
			// Mask 4144 is 4096 | 32 | 16, the select codes, so the left hint shows its pressed
			// frame while a select key is held; the right hint uses the back code 64.
			if (GameCanvas.isKeyPressed(4144))
			{
				GameCanvas2.sprites[7].drawFrame(38, 13, 305, 0);
			} else
			{
				GameCanvas2.sprites[7].drawFrame(37, 13, 305, 0);
			}
		}
		if (right)
		{
			if (GameCanvas.isKeyPressed(64))
			{
				GameCanvas2.sprites[7].drawFrame(40, 226, 305, 0);
			} else
			{
				GameCanvas2.sprites[7].drawFrame(39, 226, 305, 0);
			}
		}
	}

	private void drawPauseMenu(GfxCanvas g)
	{
		int y = 90;
		Dispatcher.setFont(GameCanvas2.fonts[0]);
		GameCanvas2.currentText = Dispatcher.getString(8, GameCanvas2.currentText);
		Dispatcher.drawText(GameCanvas2.currentText, 120, 18, 17);
		Dispatcher.setFont(GameCanvas2.fonts[0]);
		// Rows are spaced by the font's line height plus 5; the selected row uses font 1 and gets
		// marker frame 19.
		int rowHeight = Dispatcher.lineHeight() + 5;
		for (int i = 0; i < pauseMenuItems.length; i++)
		{
			if (i == selectedIndex)
			{
				Dispatcher.setFont(GameCanvas2.fonts[1]);
			} else
			{
				Dispatcher.setFont(GameCanvas2.fonts[0]);
			}
			GameCanvas2.currentText = Dispatcher.getString(pauseMenuItems[i], GameCanvas2.currentText);
			Dispatcher.drawText(GameCanvas2.currentText, 67, y, 20);
			if (i == selectedIndex)
			{
				GameCanvas2.sprites[10].drawFrame(19, 67, y, 0);
			}
			y += rowHeight;
		}

		drawHints(true, true);
	}

	private void drawMainMenu(GfxCanvas g)
	{
		if (GameCanvas2.sprites[13] != null)
		{
			GameCanvas2.sprites[13].drawFrame(2, 0, 0, 0);
			GameCanvas2.sprites[13].drawFrame(1, 0, 0, 0);
		}
		Dispatcher.setFont(GameCanvas2.fonts[3]);
		itemHeight = Dispatcher.lineHeight() - 4;
		// Row of the selection among the visible entries
		int row = selectedIndex;
		for (int i = 0; i < selectedIndex; i++)
		{
			if (!hasProgress && mainMenuItems[i] == 12 || hideMoreGames && mainMenuItems[i] == 7)
			{
				row--;
			}
		} 

		int y = 110;
		// For example, with itemHeight 20, row 2 and no slide: 110 + 2 * 25 + 0 + 13 = 173.
		int markerY = 110 + row * (itemHeight + 5) + markerOffset + 13;
		GameCanvas2.sprites[10].drawFrame(31, 217, markerY, 0);
		for (int i = 0; i < mainMenuItems.length; i++)
		{
			// Hidden entries are skipped without advancing y, so the remaining rows stay evenly
			// spaced.
			if (!hasProgress && mainMenuItems[i] == 12 || hideMoreGames && mainMenuItems[i] == 7)
			{
				continue;
			}
			if (i == selectedIndex)
			{
				Dispatcher.setFont(GameCanvas2.fonts[2]);
			} else
			{
				Dispatcher.setFont(GameCanvas2.fonts[3]);
			}
			GameCanvas2.currentText = Dispatcher.getString(mainMenuItems[i], GameCanvas2.currentText);
			int distance = Math.abs((y + 13) - markerY);
			if (AppConfig.noHighlight)
			{
				Dispatcher.setColor(0xffffff);
			} else
			if (mainMenuItems[i] == 7)
			{
				Dispatcher.setColor(0xff0000);
			} else
			{
				Dispatcher.setColor(0xffffff);
			}
			// Entries near the marker are pushed left
			Dispatcher.drawText(GameCanvas2.currentText, 225 - (distance < itemHeight ? 17 - distance : 0) - 30, y + 5, 9);
			y += 5 + itemHeight;
		}

		if (!transitioning)
		{
			drawHints(true, true);
		}
	}

	private void drawSettingsList(GfxCanvas g)
	{
		drawBackdrop(g, 0, 33);
		Dispatcher.setFont(GameCanvas2.fonts[0]);
		GameCanvas2.currentText = Dispatcher.getString(14, GameCanvas2.currentText);
		Dispatcher.drawText(GameCanvas2.currentText, 120, 18, 17);
		Dispatcher.setFont(GameCanvas2.fonts[0]);
		int y = 120;
		int textHeight = Dispatcher.lineHeight();
		for (int i = 0; i < optionItems.length - 1; i++)
		{
			if (i == selectedIndex)
			{
				Dispatcher.setFont(GameCanvas2.fonts[1]);
			} else
			{
				Dispatcher.setFont(GameCanvas2.fonts[0]);
			}
			if (optionItems[i] == 1)
			{
				GameCanvas2.currentText = Dispatcher.getLocalizedString(Dispatcher.currentLanguage(), optionItems[i], GameCanvas2.currentText);
			} else
			{
				GameCanvas2.currentText = Dispatcher.getString(optionItems[i], GameCanvas2.currentText);
			}
			Dispatcher.drawText(GameCanvas2.currentText, 67, y, 20);
			switch (optionItems[i])
			{
			case 16: 
				if (GameCanvas2.soundPlayer.enabled)
				{
					GameCanvas2.currentText = Dispatcher.getString(68, GameCanvas2.currentText);
				} else
				{
					GameCanvas2.currentText = Dispatcher.getString(69, GameCanvas2.currentText);
				}
				Dispatcher.drawText(GameCanvas2.currentText, 150, y, 20);
				break;

			case 71: 
				if (GameCanvas2.markersEnabled)
				{
					GameCanvas2.currentText = Dispatcher.getString(68, GameCanvas2.currentText);
				} else
				{
					GameCanvas2.currentText = Dispatcher.getString(69, GameCanvas2.currentText);
				}
				Dispatcher.drawText(GameCanvas2.currentText, 150, y, 20);
				break;
			}

			if (i == selectedIndex)
			{
				GameCanvas2.sprites[10].drawFrame(19, 67, y, 0);
			}
			y += textHeight + 5;
		}

		if (!transitioning)
		{
			drawHints(true, true);
		}
	}

	private void drawLevelList(GfxCanvas g)
	{
		drawBackdrop(g, 0, 35);
		Dispatcher.setFont(GameCanvas2.fonts[0]);
		GameCanvas2.currentText = Dispatcher.getString(120, GameCanvas2.currentText);
		Dispatcher.drawText(GameCanvas2.currentText, 120, 20, 17);
		int row = 0;
		int y = 70;
		for (int i = 0; i < GameCanvas2.levelTable.length; i++)
		{
			// Rows whose column 7 is 0 take no space. Shown rows are 26 pixels apart from y 70,
			// and levels above unlockedLevel use the locked frame 43.
			if (GameCanvas2.levelTable[i][7] == 0)
			{
				continue;
			}
			if (i == selectedIndex)
			{
				GameCanvas2.fillColorRect(g, 0xeeeeee, 0, y + (row * 26 + 3), 240, 19);
			}
			int frame = 42;
			if (i > GameCanvas2.unlockedLevel)
			{
				frame = 43;
			}
			GameCanvas2.sprites[10].drawFrame(frame, 0, y + row * 26, 0);
			if (i == selectedIndex)
			{
				Dispatcher.setColor(0xffff00);
			} else
			{
				Dispatcher.setColor(0xffffff);
			}
			GameCanvas2.currentText = Dispatcher.getString(GameCanvas2.levelTable[i][4], GameCanvas2.currentText);
			Dispatcher.drawText(GameCanvas2.currentText, 45, y + 5 + row * 26, 20);
			row++;
		}

		if (!transitioning)
		{
			drawHints(true, true);
		}
	}

	/**
	 * Lists triggers with a nonzero state. The first firstVisible of them are skipped, and each of
	 * the others is drawn as a wrapped block lineHeight * lines + 3 tall. The up arrow shows when
	 * firstVisible > 0.
	 */
	public final void drawObjectiveList(GfxCanvas g, int startY, boolean showSelection)
	{
		boolean endVisible = true;
		int count = 0;
		int y = startY;
		Dispatcher.setFont(GameCanvas2.fonts[0]);
		if (GameCanvas2.triggerCount > 0)
		{
			if (firstVisible > 0)
			{
				GameCanvas2.sprites[10].drawFrame(15, 230, 250, 0);
			}
			for (int i = 0; i < GameCanvas2.triggerCount; i++)
			{
				if (GameCanvas2.triggers[i].state == 0)
				{
					continue;
				}
				// The block that crossed the bottom was still drawn; the next shown trigger only
				// adds the down arrow, if not all fit, and ends the list.
				if (!endVisible)
				{
					if (visibleObjectives < objectiveCount)
					{
						GameCanvas2.sprites[10].drawFrame(17, 230, 260, 0);
					}
					return;
				}
				if (count < firstVisible)
				{
					count++;
					continue;
				}
				if (GameCanvas2.triggers[i].state == 2)
				{
					Dispatcher.setFont(GameCanvas2.fonts[0]);
				} else
				{
					Dispatcher.setFont(GameCanvas2.fonts[1]);
				}
				GameCanvas2.currentText = Dispatcher.getString(GameCanvas2.triggers[i].textId, GameCanvas2.currentText);
				GameCanvas2.wrappedLines = Dispatcher.wrapText(GameCanvas2.currentText, GameCanvas2.wrappedLines, 195, (short) 124);
				// For example, with lineHeight 12 a two-line block at y 220 ends at 244 > 240, so
				// visibleObjectives becomes the rows shown so far.
				if (y + Dispatcher.lineHeight() * GameCanvas2.wrappedLines[0] > 240)
				{
					endVisible = false;
					visibleObjectives = count - firstVisible;
				}
				// count includes rows scrolled off the top, so it matches selectedIndex, which
				// counts from the first shown trigger.
				if (count == selectedIndex && showSelection)
				{
					selectedObjective = i;
					GameCanvas2.fillColorRect(g, 0x555555, 0, y, 240, Dispatcher.lineHeight() * GameCanvas2.wrappedLines[0]);
				}
				Dispatcher.drawWrappedText(GameCanvas2.currentText, GameCanvas2.wrappedLines, 1, GameCanvas2.wrappedLines[0], 45, y, 20);
				if (GameCanvas2.triggers[i].state == 2)
				{
					// The state icon is centred on the block. For 2 lines at height 12 it sits at
					// y + (24 + 3 >> 1) = y + 13.
					GameCanvas2.sprites[10].drawFrame(3, 22, y + (Dispatcher.lineHeight() * GameCanvas2.wrappedLines[0] + 3 >> 1), 0);
				} else
				{
					GameCanvas2.sprites[10].drawFrame(4, 22, y + (Dispatcher.lineHeight() * GameCanvas2.wrappedLines[0] + 3 >> 1), 0);
				}
				if (GameCanvas2.activeTrigger == i && showSelection)
				{
					GameCanvas2.sprites[7].drawFrame(44, 6, (y + (Dispatcher.lineHeight() * GameCanvas2.wrappedLines[0] + 3 >> 1)) - 1, 0);
				}
				y += Dispatcher.lineHeight() * GameCanvas2.wrappedLines[0] + 3;
				count++;
			}
		}
	}

	private void drawObjectives(GfxCanvas g)
	{
		drawBackdrop(g, 0, 33);
		Dispatcher.setFont(GameCanvas2.fonts[0]);
		GameCanvas2.currentText = Dispatcher.getString(18, GameCanvas2.currentText);
		Dispatcher.drawText(GameCanvas2.currentText, 120, 18, 17);
		drawObjectiveList(g, 80, true);
		if (!transitioning)
		{
			if (objectiveCount > 1)
			{
				drawHints(true, true);
			} else
			{
				drawHints(false, true);
			}
		}
	}

	/**
	 * Indexes 0 to 19 are always listed. From 20 on, achievement i depends on row i - 20 of
	 * levelTable; for example, 22 tests column 6 of row 2 with GameMath.testBits(..., 8).
	 */
	public static final boolean isListed(int i)
	{
		if (i >= 20 && !GameMath.testBits(GameCanvas2.levelTable[i - 20][6], 8))
		{
			return false;
		} else
		{
			return true;
		}
	}

	private void drawAchievements(GfxCanvas g)
	{
		int y = 83;
		boolean endVisible = true;
		int count = 0;
		drawBackdrop(g, 0, 33);
		Dispatcher.setFont(GameCanvas2.fonts[0]);
		GameCanvas2.currentText = Dispatcher.getString(47, GameCanvas2.currentText);
		Dispatcher.drawText(GameCanvas2.currentText, 120, 18, 17);
		if (firstVisible > 0)
		{
			GameCanvas2.sprites[10].drawFrame(32, 120, 71, 0);
		}
		for (int i = 0; i < GameCanvas2.achievementCount; i++)
		{
			// After the window is full, the loop only looks for another listed achievement and
			// draws the down arrow below the last entry.
			if (!endVisible)
			{
				if (isListed(i))
				{
					GameCanvas2.sprites[10].drawFrame(33, 120, y + 11, 0);
					break;
				}
				continue;
			}
			if (count >= firstVisible)
			{
				GameCanvas2.currentText = Dispatcher.getString(GameCanvas2.achievementText[i], GameCanvas2.currentText);
				GameCanvas2.scratchText.reset(0);
				GameCanvas2.scratchText.append(GameCanvas2.currentText);
				if (i >= 20)
				{
					// Unlisted entries and 23 and 25 are skipped before count++, so they take no
					// slot. Other entries from 20 on get the level name from column 4 appended in
					// quotes.
					if (!isListed(i) || i == 23 || i == 25)
					{
						continue;
					}
					GameCanvas2.scratchText.append("\"");
					GameCanvas2.currentText = Dispatcher.getString(GameCanvas2.levelTable[i - 20][4], GameCanvas2.currentText);
					GameCanvas2.scratchText.append(GameCanvas2.currentText);
					GameCanvas2.scratchText.append("\"");
				}
				GameCanvas2.wrappedLines = Dispatcher.wrapText(GameCanvas2.scratchText, GameCanvas2.wrappedLines, 200, (short) 124);
				int frame = 6;
				if (GameCanvas2.achievementUnlocked[i])
				{
					frame = 5;
				}
				GameCanvas2.sprites[10].drawFrame(frame, 118, y, 0);
				// Entries are 45 pixels apart from y 83: 83, 128, 173, 218. The fourth ends past
				// 250, so four fit and it is still drawn.
				if (y + 22 + 23 > 250)
				{
					endVisible = false;
				}
				Dispatcher.drawWrappedText(GameCanvas2.scratchText, GameCanvas2.wrappedLines, 1, GameCanvas2.wrappedLines[0], 38, (y + 22) - 2, 6);
				y += 22 + 23;
			}
			count++;
		}

		// This overwrites the value tick set, so handleKey's scroll limit uses what actually fit.
		visibleAchievements = count - firstVisible;
		if (!transitioning)
		{
			drawHints(false, true);
		}
	}

	private void drawTextPages(GfxCanvas g)
	{
		int pageLines = 14;
		drawBackdrop(g, 0, 33);
		if (titleText != null)
		{
			Dispatcher.setFont(GameCanvas2.fonts[0]);
			Dispatcher.drawText(titleText, 120, 18, 17);
		}
		if (bodyText != null)
		{
			int lineCount = GameCanvas2.wrappedLines[0] - selectedIndex * pageLines <= pageLines ? GameCanvas2.wrappedLines[0] - selectedIndex * pageLines : pageLines;
			Dispatcher.drawWrappedText(bodyText, GameCanvas2.wrappedLines, selectedIndex * pageLines + 1, lineCount, 10, 60, 20);
		}
		if (!transitioning)
		{
			// The page count is the line count divided by 14, rounded up: 30 lines give 2 + 1 = 3,
			// shown as "3 / 3" on the last page.
			int pageCount = GameCanvas2.wrappedLines[0] % pageLines <= 0 ? GameCanvas2.wrappedLines[0] / pageLines : GameCanvas2.wrappedLines[0] / pageLines + 1;
			GameCanvas2.scratchText.reset(0);
			GameCanvas2.scratchText.append(selectedIndex + 1).append(" / ");
			GameCanvas2.scratchText.append(pageCount);
			Dispatcher.drawText(GameCanvas2.scratchText, 123, 319, 33);
			if (selectedIndex > 0)
			{
				GameCanvas2.sprites[7].drawFrame(43, 98, 311, 0);
			}
			if (GameCanvas2.wrappedLines[0] > pageLines * (selectedIndex + 1))
			{
				GameCanvas2.sprites[7].drawFrame(44, 142, 311, 0);
			}
			drawHints(false, true);
		}
	}

	private void drawLanguageList(GfxCanvas g)
	{
		drawBackdrop(g, 0, 33);
		Dispatcher.setFont(GameCanvas2.fonts[0]);
		GameCanvas2.currentText = Dispatcher.getLocalizedString(Dispatcher.currentLanguage(), 1, GameCanvas2.currentText);
		Dispatcher.drawText(GameCanvas2.currentText, 120, 18, 17);
		int textHeight = Dispatcher.lineHeight();
		// Centres the list on y 160. For example, with line height 16 and 5 languages it starts at
		// 160 - 40 = 120.
		int y = 160 - (textHeight * GameCanvas2.languageCount >> 1);
		for (int i = 0; i < GameCanvas2.languageCount; i++)
		{
			// Each language's own name is string 0 in that language, drawn from currentText.
			Dispatcher.getLocalizedString(i, 0, GameCanvas2.currentText);
			if (i == selectedIndex)
			{
				Dispatcher.setFont(GameCanvas2.fonts[1]);
				Dispatcher.drawText(GameCanvas2.currentText, 120, y, 17);
				Dispatcher.setFont(GameCanvas2.fonts[0]);
			} else
			{
				Dispatcher.drawText(GameCanvas2.currentText, 120, y, 1);
			}
			y += textHeight;
		}

		drawHints(true, true);
	}

	static
	{
		hasProgress = false;
		hideMoreGames = false;
		visibleTotal = 0;
		// -1 means no music restart is pending; see tick.
		musicDelay = -1;
	}
}

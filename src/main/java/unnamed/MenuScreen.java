package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class MenuScreen
{
	public int me;
	public int him;
	public TextBuffer mmsg;
	public TextBuffer entries;
	public int justMovedUp;
	public boolean one;
	public boolean useSetField;
	public int me4;
	public int slideOffset;
	public boolean slideInPlace;
	public byte[] rememberMe;
	public byte[] mode2;
	public int conD;
	public int hit;
	public int him2;
	public int surroundedByEnemies;
	public int hin;
	public int hold;
	public int mw;
	public int selectMode;
	public int waitingForInput;
	public int pendingLevel;
	public int me2;
	public int doorSpacer;
	public static int[] menuModes;
	public static int[] submenuIds;
	public static int[] settingIds;
	public static boolean hideLocked;
	public static boolean showLocked;
	public static int visibleTotal;
	public static int timer;

	public final boolean selectE(int id1, int msg2)
	{
		mmsg = id1 == -1 ? null : Dispatcher.getString(id1, mmsg);
		if (msg2 != -1)
		{
			GameCanvas2.currentText = Dispatcher.getString(msg2, GameCanvas2.currentText);
			if (msg2 == 205)
			{
				String s = SDKMIDlet.a("MIDlet-Version");
				entries = GameCanvas2.currentText.format(s);
			} else
			{
				entries = Dispatcher.getString(msg2, entries);
			}
			Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
			GameCanvas2.glyphBuffer = Dispatcher.wrapText(entries, GameCanvas2.glyphBuffer, 220, (short) 124);
		} else
		{
			entries = null;
		}
		return pushState(7);
	}

	public final boolean pushState(int newMode)
	{
		if (++conD > 7)
		{
			conD = 7;
			return false;
		}
		rememberMe[him] = (byte) me;
		mode2[conD] = (byte) him;
		startTransition(newMode);
		hit = 0;
		return true;
	}

	public final void setPendingAction(int id, int level)
	{
		justMovedUp = id;
		if (level == 4 || level == 6 || level == 8)
		{
			level--;
		}
		pendingLevel = level;
		GameCanvas2.changeState(8);
	}

	public final boolean popState()
	{
		if (conD <= 0)
		{
			conD = 0;
			rememberMe[him] = 0;
			startTransition(1);
			return false;
		}

		rememberMe[him] = (byte) me;
		startTransition(mode2[conD]);
		conD--;
		return true;
	}

	public MenuScreen(int menuId)
	{
		mmsg = null;
		entries = null;
		justMovedUp = -1;
		hit = 0;
		him2 = 0;
		surroundedByEnemies = 0;
		hin = 0;
		hold = 0;
		mw = 0;
		selectMode = -1;
		waitingForInput = -1;
		pendingLevel = 0;
		me2 = 0;
		doorSpacer = 0;
		him = menuId;
		mode2 = new byte[8];
		conD = 0;
		rememberMe = new byte[9];
		useSetField = false;
		one = false;
		slideOffset = 0;
		slideInPlace = false;
	}

	public final void openScreen(int level)
	{
		GameCanvas2.bridgeBuilt = false;
		GameCanvas2.stopAudio();
		GameCanvas2.levelIndex = -1;
		GameCanvas2.saveBuffer = null;
		conD = 0;
		GameCanvas2.currentLevel = level;
		GameCanvas2.checkpointX = level;
		GameCanvas2.copyUnlockFlags();
		GameCanvas2.setState((byte) GameCanvas2.levelTable[GameCanvas2.currentLevel][3], false, false);
		GameCanvas.resetKeys(1);
	}

	public final void handleSelect()
	{
		switch (menuModes[me])
		{
		case 6:
			if (!hideLocked)
			{
				for (int j = 0; j < GameCanvas2.achievementCount; j++)
				{
					GameCanvas2.achievementShown[j] = false;
				}

				GameCanvas2.saveKeys();
				openScreen(0);
			}
			else
			{
				setPendingAction(138, 0);
			}
			break;

		case 14:
			pushState(3);
			break;

		case 12:
			conD = 0;
			if (GameCanvas2.checkpointX != -1)
			{
				openScreen(GameCanvas2.checkpointX);
			} else
			{
				GameCanvas2.setState((byte) GameCanvas2.levelTable[GameCanvas2.currentLevel][3], false, false);
			}
			GameCanvas.resetKeys(1);
			break;

		case 120:
			pushState(6);
			break;

		case 204:
			selectE(204, 206);
			break;

		case 203:
			selectE(203, 205);
			break;

		case 18:
			pushState(4);
			break;

		case 47:
			pushState(5);
			break;

		case 7:
			GameCanvas2.changeState(10);
			break;

		}
	}

	// Moves the cursor up or down, wrapping around and skipping hidden entries
	public final void moveCursor(boolean up, int numSelections)
	{
		if (up)
		{
			me2 += doorSpacer;
			do
			{
				if (--me < 0)
				{
					me = numSelections - 1;
					me2 = 0;
				}

				if (!hideLocked && menuModes[me] == 12)
					continue;
				if (!showLocked)
					return;
				if (menuModes[me] != 7)
					return;
			}
			while (true);
		}
		me2 -= doorSpacer;
		do
		{
			if (++me > numSelections - 1)
			{
				me = 0;
				me2 = 0;
			}
		}
		while (!hideLocked && menuModes[me] == 12 || showLocked && menuModes[me] == 7);
	}

	public final void setTarget(int target, int id, int level)
	{
		selectMode = target;
		waitingForInput = id;
		justMovedUp = level;
		pushState(8);
	}

	public final void handleAction()
	{
		switch (submenuIds[me])
		{
		case 14:
			pushState(3);
			break;

		case 12:
			GameCanvas.resetKeys(1);
			byte s = GameCanvas2.lastKeyState;
			GameCanvas2.changeState(1);
			GameCanvas2.startLevel(s);
			break;

		case 18:
			pushState(4);
			break;

		case 204:
			selectE(204, 206);
			break;

		case 47:
			pushState(5);
			break;

		case 317:
			setPendingAction(316, GameCanvas2.currentLevel);
			break;

		case 5:
			setTarget(1, -1, 314);
			break;
		}
	}

	private void activateAux()
	{
		switch (settingIds[me])
		{
		case 1:
			pushState(0);
			break;

		case 71:
			GameCanvas2.autoSave = !GameCanvas2.autoSave;
			return;

		case 16:
			GameCanvas2.displayHandler.setEnabled(!GameCanvas2.displayHandler.enabled);
			if (GameCanvas2.displayHandler.enabled)
			{
				GameCanvas2.queueKeyPress(7);
				timer = 20;
			}
			break;
		}
	}

	// Key codes are bit masks: 32/4096/16 select, 64/524288 go back, 1/512 up, 2/32768 down
	public final void handleKey(int key, long now)
	{
		if (one)
		{
			return;
		}

		switch (him)
		{
		case 0:
			if (key == 32 || key == 4096 || key == 16)
			{
				Dispatcher.setLanguage(me);
				popState();
			}
			else if (key != 64 && key != 0x80000)
			{
				if (key == 1 || key == 512)
				{
					me--;
					if (me < 0)
					{
						me = GameCanvas2.itemCount - 1;
					}
				} else
				if (key == 2 || key == 32768)
				{
					me = ++me % GameCanvas2.itemCount;
				}
			} else
			{
				popState();
			}

			break;

		case 1:
			if (key == 32 || key == 4096 || key == 16)
			{
				handleSelect();
			}
			else if (key == 64 || key == 0x80000)
			{
				GameCanvas2.changeState(7);
			}
			else if (key == 1 || key == 512)
			{
				moveCursor(true, menuModes.length);
			}
			else if (key == 2 || key == 32768)
			{
				moveCursor(false, menuModes.length);
			}
			break;

		case 2:
			if (key == 32 || key == 4096 || key == 16)
			{
				handleAction();
			} else
			if (key == 64 || key == 0x80000)
			{
				GameCanvas.resetKeys(1);
				byte curState = GameCanvas2.lastKeyState;
				GameCanvas2.changeState(1);
				GameCanvas2.startLevel(curState);
			}
			else 
			if (key == 1 || key == 512)
			{
				me--;
				if (me < 0)
				{
					me = submenuIds.length - 1;
				}
			}
			else 
			if (key == 2 || key == 32768)
			{
				me = ++me % submenuIds.length;
			}
			break;

		case 3:
			if (key == 32 || key == 4096 || key == 16)
			{
				activateAux();
			} else
			if (key == 64 || key == 0x80000)
			{
				popState();
			} else 
			if (key == 1 || key == 512)
			{
				me--;
				if (me < 0)
				{
					me = settingIds.length - 2;
				}
			} else 
			if (key == 2 || key == 32768)
			{
				me = ++me % (settingIds.length - 1);
			}
			break;

		case 4:
			if (key == 32 || key == 4096 || key == 16)
			{
				GameCanvas2.activeTrigger = him2;
			} else if (key == 64 || key == 0x80000)
			{
				if (!popState())
				{
					GameCanvas2.changeState(1);
				}
			} else if (key == 1 || key == 512)
			{
				if (me > 0)
				{
					me--;
				}
				if (me < hit)
				{
					hit--;
				}
			} else if (key == 2 || key == 32768)
			{
				if (me < surroundedByEnemies - 1)
				{
					me++;
				}
				if (me > hit + hin)
				{
					hit++;
				}
			}
			break;

		case 5:
			if (key == 32 || key == 4096 || key == 16)
			{ }
			else if (key == 64 || key == 0x80000)
			{
				if (!popState())
				{
					GameCanvas2.changeState(1);
				} } else if (key == 1 || key == 512)
			{
				do
				{
					if (hit <= 0)
					{
						break;
					}
					hit--;
					if (isUnlocked(hit))
					{
						break;
					}
				} while (true);
			} else if (key == 2 || key == 32768)
			{
				do
				{
					if (hit >= hold - mw)
					{
						break;
					}
					hit++;
					if (isUnlocked(hit + mw))
					{
						break;
					}
				} while (true);
			}
			break;

		case 6:
			if (key == 32 || key == 4096 || key == 16)
			{
				if (hideLocked)
				{
					setPendingAction(315, me);
				} else
				{
					for (int j = 0; j < GameCanvas2.achievementCount; j++)
					{
						GameCanvas2.achievementShown[j] = false;
					}

					GameCanvas2.saveKeys();
					openScreen(me);
				}
			} else
			if (key == 64 || key == 0x80000)
			{
				popState();
			} else if (key == 1 || key == 512)
			{
				do
				{
					me--;
					if (me < 0)
					{
						me = GameCanvas2.burstCount;
					}
				} while (GameCanvas2.levelTable[me][7] == 0);
			} else if (key == 2 || key == 32768)
			{
				do
				{
					me = ++me % (GameCanvas2.burstCount + 1);
				} while (GameCanvas2.levelTable[me][7] == 0);
			}
			break;

		case 7:
			if (key == 32 || key == 4096 || key == 16)
			{ }
			else if (key == 64 || key == 0x80000)
			{
				popState();
			} else if (key == 1 || key == 512 || key == 4 || key == 2048)
			{
				if (me > 0)
				{
					me--;
				}
				break;
			} else if ((key == 2 || key == 32768 || key == 8 || key == 8192) && GameCanvas2.glyphBuffer[0] > 14 * (me + 1))
			{
				++me;
			}
			break;

		case 8:
			if (key == 32 || key == 4096 || key == 16)
			{
				if (selectMode != -1)
				{
					pushState(selectMode);
				} else
				{
					popState();
				}
			} else if (key == 64 || key == 0x80000)
			{
				if (waitingForInput != -1)
				{
					pushState(waitingForInput);
				} else
				{
					popState();
				}
			}
			break;
		}
	}

	// Eases the shutter closed, then open again
	public final void updateSlide()
	{
		if (useSetField)
		{
			slideOffset = (slideOffset * 1 + 90) / 2;
			if (90 - slideOffset < 4)
			{
				slideOffset = 90;
				slideInPlace = true;
				one = false;
			}
		} else
		{
			slideOffset = (slideOffset * 1 + 0) / 2;
			if (slideOffset < 4)
			{
				slideOffset = 0;
				slideInPlace = true;
				useSetField = true;
			}
		}
	}

	public final void tick()
	{
		if (timer > 0)
		{
			timer--;
			if (timer == 0 && GameCanvas2.displayHandler.enabled)
			{
				GameCanvas2.displayHandler.stopCurrent();
				GameCanvas2.releaseKey(6);
				timer = -1;
			}
		}

		if (one)
		{
			updateSlide();
			// Switch screens while the shutter is fully closed
			if (slideInPlace && slideOffset == 0)
			{
				setMode(me4);
			}

		}

		switch (him)
		{
		default:
			break;

		case 3:
		case 2:
			break;

		case 1:
			GameCanvas2.queueKeyPress(6);
			if (me2 > 0)
			{
				me2 -= 7;
				if (me2 < 0)
				{
					me2 = 0;
				}
			}
			else if (me2 < 0)
			{
				me2 += 7;
				if (me2 > 0)
				{
					me2 = 0;
				}
			}
			break;

		case 5:
			mw = hold;
			break;

		case 4:
			surroundedByEnemies = 0;
			for (int i = 0; i < GameCanvas2.bossCount; i++)
			{
				if (GameCanvas2.actors[i].state != 0)
				{
					surroundedByEnemies++;
				}
			}
			hin = surroundedByEnemies;
			break;
		}
	}

	public final void render(GfxCanvas pb)
	{
		Sprite.pushAltState(false);
		switch (him)
		{
		case 0:
			drawTabs(pb);
			break;

		case 1:
			drawItemList(pb);
			break;

		case 2:
			drawOptionList(pb);
			break;

		case 3:
			drawSettingsList(pb);
			break;

		case 4:
			drawHelp(pb);
			break;

		case 5:
			drawStatus(pb);
			break;

		case 6:
			drawLevelList(pb);
			break;

		case 7:
			drawPaging(pb);
			break;

		case 8:
			GameCanvas2.drawMessageScreen(pb, justMovedUp);
			break;

		}
		if (one)
		{
			drawBackground(pb);
		}
		Sprite.popAltState();
	}

	public final void drawBackground(GfxCanvas pb)
	{
		GameCanvas2.drawTile(pb, 0, 0, 0, 240, 160 - slideOffset);
		GameCanvas2.drawTile(pb, 0, 0, 160 + slideOffset, 240, 160 - slideOffset);
		GameCanvas2.sprites[10].drawFrame(2, 120, 160 - slideOffset, 0);
		GameCanvas2.sprites[10].drawFrame(2, 120, 160 + slideOffset, 0);
	}

	public final void setMode(int mode)
	{
		if (him == 0)
		{
			GameCanvas2.saveOptions();
		}
		him = mode;
		me = mode != 7 ? rememberMe[him] : 0;
		if (him == 1)
		{
			GameCanvas2.hasPendingMenu = false;
			hideLocked = !Dispatcher.isEmpty(1) || GameCanvas2.checkpointX != -1;
			if (GameCanvas2.gridVisible)
			{
				TileMap.mapImage = null;
				TileMap.mapGraphics = null;
				System.gc();
				GameCanvas2.releaseSprites();
			}
			visibleTotal = menuModes.length;
			if (showLocked)
			{
				visibleTotal--;
			}
			GameCanvas2.loadResources();
			Dispatcher.setFont(GameCanvas2.cachedArgs[3]);
			doorSpacer = Dispatcher.lineHeight() - 4;
		}
		if (him == 5)
		{
			hold = 0;
			for (int i = 0; i < GameCanvas2.achievementCount; i++)
			{
				if (isUnlocked(i) && i != 23 && i != 25)
				{
					hold++;
				}
			}

		}
	}

	public final void startTransition(int m)
	{
		if (m != him)
		{
			one = true;
			useSetField = false;
			me4 = m;
			slideInPlace = false;
			slideOffset = 90;
		}
	}

	public final void resetTransition()
	{
		one = true;
		useSetField = true;
		slideOffset = 0;
		slideInPlace = false;
	}

	public final void drawOverlay(GfxCanvas pb, int m, int s)
	{
		if (GameCanvas2.sprites[13] != null)
		{
			GameCanvas2.sprites[13].drawFrame(m, 0, 0, 0);
		}
	}

	public final void drawHints(boolean left, boolean right)
	{
		if (left)
		{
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

	private void drawOptionList(GfxCanvas pb)
	{
		int y = 90;
		Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
		GameCanvas2.currentText = Dispatcher.getString(8, GameCanvas2.currentText);
		Dispatcher.drawText(GameCanvas2.currentText, 120, 18, 17);
		Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
		int s = Dispatcher.lineHeight() + 5;
		for (int i = 0; i < submenuIds.length; i++)
		{
			if (i == me)
			{
				Dispatcher.setFont(GameCanvas2.cachedArgs[1]);
			} else
			{
				Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
			}
			GameCanvas2.currentText = Dispatcher.getString(submenuIds[i], GameCanvas2.currentText);
			Dispatcher.drawText(GameCanvas2.currentText, 67, y, 20);
			if (i == me)
			{
				GameCanvas2.sprites[10].drawFrame(19, 67, y, 0);
			}
			y += s;
		}

		drawHints(true, true);
	}

	private void drawItemList(GfxCanvas pb)
	{
		if (GameCanvas2.sprites[13] != null)
		{
			GameCanvas2.sprites[13].drawFrame(2, 0, 0, 0);
			GameCanvas2.sprites[13].drawFrame(1, 0, 0, 0);
		}
		Dispatcher.setFont(GameCanvas2.cachedArgs[3]);
		doorSpacer = Dispatcher.lineHeight() - 4;
		// Row of the selection among the visible entries
		int cnt = me;
		for (int i = 0; i < me; i++)
		{
			if (!hideLocked && menuModes[i] == 12 || showLocked && menuModes[i] == 7)
			{
				cnt--;
			}
		} 

		int y = 110;
		int hr = 110 + cnt * (doorSpacer + 5) + me2 + 13;
		GameCanvas2.sprites[10].drawFrame(31, 217, hr, 0);
		for (int i = 0; i < menuModes.length; i++)
		{
			if (!hideLocked && menuModes[i] == 12 || showLocked && menuModes[i] == 7)
			{
				continue;
			}
			if (i == me)
			{
				Dispatcher.setFont(GameCanvas2.cachedArgs[2]);
			} else
			{
				Dispatcher.setFont(GameCanvas2.cachedArgs[3]);
			}
			GameCanvas2.currentText = Dispatcher.getString(menuModes[i], GameCanvas2.currentText);
			int j = Math.abs((y + 13) - hr);
			if (AppConfig.noHighlight)
			{
				Dispatcher.setColor(0xffffff);
			} else
			if (menuModes[i] == 7)
			{
				Dispatcher.setColor(0xff0000);
			} else
			{
				Dispatcher.setColor(0xffffff);
			}
			// Entries near the marker are pushed left
			Dispatcher.drawText(GameCanvas2.currentText, 225 - (j < doorSpacer ? 17 - j : 0) - 30, y + 5, 9);
			y += 5 + doorSpacer;
		}

		if (!one)
		{
			drawHints(true, true);
		}
	}

	private void drawSettingsList(GfxCanvas pb)
	{
		drawOverlay(pb, 0, 33);
		Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
		GameCanvas2.currentText = Dispatcher.getString(14, GameCanvas2.currentText);
		Dispatcher.drawText(GameCanvas2.currentText, 120, 18, 17);
		Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
		int y = 120;
		int s = Dispatcher.lineHeight();
		for (int i = 0; i < settingIds.length - 1; i++)
		{
			if (i == me)
			{
				Dispatcher.setFont(GameCanvas2.cachedArgs[1]);
			} else
			{
				Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
			}
			if (settingIds[i] == 1)
			{
				GameCanvas2.currentText = Dispatcher.getLocalizedString(Dispatcher.currentLanguage(), settingIds[i], GameCanvas2.currentText);
			} else
			{
				GameCanvas2.currentText = Dispatcher.getString(settingIds[i], GameCanvas2.currentText);
			}
			Dispatcher.drawText(GameCanvas2.currentText, 67, y, 20);
			switch (settingIds[i])
			{
			case 16: 
				if (GameCanvas2.displayHandler.enabled)
				{
					GameCanvas2.currentText = Dispatcher.getString(68, GameCanvas2.currentText);
				} else
				{
					GameCanvas2.currentText = Dispatcher.getString(69, GameCanvas2.currentText);
				}
				Dispatcher.drawText(GameCanvas2.currentText, 150, y, 20);
				break;

			case 71: 
				if (GameCanvas2.autoSave)
				{
					GameCanvas2.currentText = Dispatcher.getString(68, GameCanvas2.currentText);
				} else
				{
					GameCanvas2.currentText = Dispatcher.getString(69, GameCanvas2.currentText);
				}
				Dispatcher.drawText(GameCanvas2.currentText, 150, y, 20);
				break;
			}

			if (i == me)
			{
				GameCanvas2.sprites[10].drawFrame(19, 67, y, 0);
			}
			y += s + 5;
		}

		if (!one)
		{
			drawHints(true, true);
		}
	}

	private void drawLevelList(GfxCanvas pb)
	{
		drawOverlay(pb, 0, 35);
		Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
		GameCanvas2.currentText = Dispatcher.getString(120, GameCanvas2.currentText);
		Dispatcher.drawText(GameCanvas2.currentText, 120, 20, 17);
		int k = 0;
		int y = 70;
		for (int i = 0; i < GameCanvas2.levelTable.length; i++)
		{
			if (GameCanvas2.levelTable[i][7] == 0)
			{
				continue;
			}
			if (i == me)
			{
				GameCanvas2.drawTile(pb, 0xeeeeee, 0, y + (k * 26 + 3), 240, 19);
			}
			int l = 42;
			if (i > GameCanvas2.burstCount)
			{
				l = 43;
			}
			GameCanvas2.sprites[10].drawFrame(l, 0, y + k * 26, 0);
			if (i == me)
			{
				Dispatcher.setColor(0xffff00);
			} else
			{
				Dispatcher.setColor(0xffffff);
			}
			GameCanvas2.currentText = Dispatcher.getString(GameCanvas2.levelTable[i][4], GameCanvas2.currentText);
			Dispatcher.drawText(GameCanvas2.currentText, 45, y + 5 + k * 26, 20);
			k++;
		}

		if (!one)
		{
			drawHints(true, true);
		}
	}

	public final void drawEntries(GfxCanvas pb, int startY, boolean drawHint)
	{
		boolean endVisible = true;
		int count = 0;
		int y = startY;
		Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
		if (GameCanvas2.bossCount > 0)
		{
			if (hit > 0)
			{
				GameCanvas2.sprites[10].drawFrame(15, 230, 250, 0);
			}
			for (int i = 0; i < GameCanvas2.bossCount; i++)
			{
				if (GameCanvas2.actors[i].state == 0)
				{
					continue;
				}
				if (!endVisible)
				{
					if (hin < surroundedByEnemies)
					{
						GameCanvas2.sprites[10].drawFrame(17, 230, 260, 0);
					}
					return;
				}
				if (count < hit)
				{
					count++;
					continue;
				}
				if (GameCanvas2.actors[i].state == 2)
				{
					Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
				} else
				{
					Dispatcher.setFont(GameCanvas2.cachedArgs[1]);
				}
				GameCanvas2.currentText = Dispatcher.getString(GameCanvas2.actors[i].charge1, GameCanvas2.currentText);
				GameCanvas2.glyphBuffer = Dispatcher.wrapText(GameCanvas2.currentText, GameCanvas2.glyphBuffer, 195, (short) 124);
				if (y + Dispatcher.lineHeight() * GameCanvas2.glyphBuffer[0] > 240)
				{
					endVisible = false;
					hin = count - hit;
				}
				if (count == me && drawHint)
				{
					him2 = i;
					GameCanvas2.drawTile(pb, 0x555555, 0, y, 240, Dispatcher.lineHeight() * GameCanvas2.glyphBuffer[0]);
				}
				Dispatcher.drawGlyphs(GameCanvas2.currentText, GameCanvas2.glyphBuffer, 1, GameCanvas2.glyphBuffer[0], 45, y, 20);
				if (GameCanvas2.actors[i].state == 2)
				{
					GameCanvas2.sprites[10].drawFrame(3, 22, y + (Dispatcher.lineHeight() * GameCanvas2.glyphBuffer[0] + 3 >> 1), 0);
				} else
				{
					GameCanvas2.sprites[10].drawFrame(4, 22, y + (Dispatcher.lineHeight() * GameCanvas2.glyphBuffer[0] + 3 >> 1), 0);
				}
				if (GameCanvas2.activeTrigger == i && drawHint)
				{
					GameCanvas2.sprites[7].drawFrame(44, 6, (y + (Dispatcher.lineHeight() * GameCanvas2.glyphBuffer[0] + 3 >> 1)) - 1, 0);
				}
				y += Dispatcher.lineHeight() * GameCanvas2.glyphBuffer[0] + 3;
				count++;
			}
		}
	}

	private void drawHelp(GfxCanvas pb)
	{
		drawOverlay(pb, 0, 33);
		Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
		GameCanvas2.currentText = Dispatcher.getString(18, GameCanvas2.currentText);
		Dispatcher.drawText(GameCanvas2.currentText, 120, 18, 17);
		drawEntries(pb, 80, true);
		if (!one)
		{
			if (surroundedByEnemies > 1)
			{
				drawHints(true, true);
			} else
			{
				drawHints(false, true);
			}
		}
	}

	public static final boolean isUnlocked(int i)
	{
		if (i >= 20 && !GameMath.testBits(GameCanvas2.levelTable[i - 20][6], 8))
		{
			return false;
		} else
		{
			return true;
		}
	}

	private void drawStatus(GfxCanvas pb)
	{
		int y = 83;
		boolean exit = true;
		int count = 0;
		drawOverlay(pb, 0, 33);
		Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
		GameCanvas2.currentText = Dispatcher.getString(47, GameCanvas2.currentText);
		Dispatcher.drawText(GameCanvas2.currentText, 120, 18, 17);
		if (hit > 0)
		{
			GameCanvas2.sprites[10].drawFrame(32, 120, 71, 0);
		}
		for (int i = 0; i < GameCanvas2.achievementCount; i++)
		{
			if (!exit)
			{
				if (isUnlocked(i))
				{
					GameCanvas2.sprites[10].drawFrame(33, 120, y + 11, 0);
					break;
				}
				continue;
			}
			if (count >= hit)
			{
				GameCanvas2.currentText = Dispatcher.getString(GameCanvas2.achievementText[i], GameCanvas2.currentText);
				GameCanvas2.fontBuffer.reset(0);
				GameCanvas2.fontBuffer.append(GameCanvas2.currentText);
				if (i >= 20)
				{
					if (!isUnlocked(i) || i == 23 || i == 25)
					{
						continue;
					}
					GameCanvas2.fontBuffer.append("\"");
					GameCanvas2.currentText = Dispatcher.getString(GameCanvas2.levelTable[i - 20][4], GameCanvas2.currentText);
					GameCanvas2.fontBuffer.append(GameCanvas2.currentText);
					GameCanvas2.fontBuffer.append("\"");
				}
				GameCanvas2.glyphBuffer = Dispatcher.wrapText(GameCanvas2.fontBuffer, GameCanvas2.glyphBuffer, 200, (short) 124);
				int fr = 6;
				if (GameCanvas2.achievementUnlocked[i])
				{
					fr = 5;
				}
				GameCanvas2.sprites[10].drawFrame(fr, 118, y, 0);
				if (y + 22 + 23 > 250)
				{
					exit = false;
				}
				Dispatcher.drawGlyphs(GameCanvas2.fontBuffer, GameCanvas2.glyphBuffer, 1, GameCanvas2.glyphBuffer[0], 38, (y + 22) - 2, 6);
				y += 22 + 23;
			}
			count++;
		}

		mw = count - hit;
		if (!one)
		{
			drawHints(false, true);
		}
	}

	private void drawPaging(GfxCanvas pb)
	{
		int mh = 14;
		drawOverlay(pb, 0, 33);
		if (mmsg != null)
		{
			Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
			Dispatcher.drawText(mmsg, 120, 18, 17);
		}
		if (entries != null)
		{
			int h = 10;
			int pw = GameCanvas2.glyphBuffer[0] - me * mh <= mh ? GameCanvas2.glyphBuffer[0] - me * mh : mh;
			Dispatcher.drawGlyphs(entries, GameCanvas2.glyphBuffer, me * mh + 1, pw, h, 60, 20);
		}
		if (!one)
		{
			int n = GameCanvas2.glyphBuffer[0] % mh <= 0 ? GameCanvas2.glyphBuffer[0] / mh : GameCanvas2.glyphBuffer[0] / mh + 1;
			GameCanvas2.fontBuffer.reset(0);
			GameCanvas2.fontBuffer.append(me + 1).append(" / ");
			GameCanvas2.fontBuffer.append(n);
			Dispatcher.drawText(GameCanvas2.fontBuffer, 123, 319, 33);
			if (me > 0)
			{
				GameCanvas2.sprites[7].drawFrame(43, 98, 311, 0);
			}
			if (GameCanvas2.glyphBuffer[0] > mh * (me + 1))
			{
				GameCanvas2.sprites[7].drawFrame(44, 142, 311, 0);
			}
			drawHints(false, true);
		}
	}

	private void drawTabs(GfxCanvas pb)
	{
		drawOverlay(pb, 0, 33);
		Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
		GameCanvas2.currentText = Dispatcher.getLocalizedString(Dispatcher.currentLanguage(), 1, GameCanvas2.currentText);
		Dispatcher.drawText(GameCanvas2.currentText, 120, 18, 17);
		int s = Dispatcher.lineHeight();
		int y = 160 - (s * GameCanvas2.itemCount >> 1);
		for (int i = 0; i < GameCanvas2.itemCount; i++)
		{
			Dispatcher.getLocalizedString(i, 0, GameCanvas2.currentText);
			if (i == me)
			{
				Dispatcher.setFont(GameCanvas2.cachedArgs[1]);
				Dispatcher.drawText(GameCanvas2.currentText, 120, y, 17);
				Dispatcher.setFont(GameCanvas2.cachedArgs[0]);
			} else
			{
				Dispatcher.drawText(GameCanvas2.currentText, 120, y, 1);
			}
			y += s;
		}

		drawHints(true, true);
	}

	static
	{
		hideLocked = false;
		showLocked = false;
		visibleTotal = 0;
		timer = -1;
	}
}

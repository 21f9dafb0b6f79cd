package unnamed;

public final class GameCanvas2 {
	public static byte mapType;
	public static byte stage;
	public static byte mode;
	public static PlayerUnit player;
	public static PathWalker[] npcs;
	public static int frameTick;
	public static Soldier[] npcs2;
	public static Actor[] particles;
	public static Unit[] sprites2;
	public static int spriteCount;
	public static int cameraX;
	public static int savedLevel;
	public static int bonus;
	public static short[] tileMap;
	public static int[] tileData;
	public static int[] drawKeys = new int[1153];
	public static int[] drawFlags = new int[1153];
	public static boolean levelComplete;
	public static boolean partialRepaint;
	public static int menuSelection = 0;
	public static int screenState;
	public static boolean gameStarted;
	public static Dialog messageBox;
	public static Object[] cachedArgs;
	public static TextBuffer currentText = new TextBuffer("");
	public static TextBuffer fontBuffer = new TextBuffer(64, 0);
	public static short[] glyphBuffer = new short[128];
	public static int menuItemCount;
	public static int[][] levelTable;
	public static int currentLevel;
	public static long frameTicks;
	public static short[] counters = new short[6];
	public static boolean hasAlert;
	public static long lastSaveTime;
	public static TextBuffer[] messageTexts = new TextBuffer[2];
	public static MenuScreen menu;
	public static int loadPercent;
	public static int loadStep;
	public static int briefingPage;
	public static boolean briefingHidden;
	public static int iconId2;
	public static int messageArg;
	public static short bannerY;
	public static byte lastKeyState;
	public static Sprite[] sprites;
	public static boolean bridgeBuilt;
	public static int focusX;
	public static int focusY;
	public static byte[] fileData;
	public static int focus;
	public static int alertTimer;
	public static int firstItem;
	public static int alertCount;
	private static Bitmap logoImage;
	public static boolean ammoRefillEnabled;
	public static Trigger[] triggers;
	public static int activeTriggerIndex;
	public static int rallyPoint;
	public static int cursorX;
	public static int cursorY;
	private static int alignmentX;
	public static boolean menuFinished;
	private static int[] shakeIntensities;
	private static int shakeIndex;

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

	public final int getHudHeight() {
		return 50;
	}

	public final void paint2(GfxCanvas device) {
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
			Dispatcher.setGraphics(this.cachedArgs[0]);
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
					if (i != this.player.currentSlot && (visible || canUseOption(this.player.spells[i].data[0]))) {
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

	public static final void paintResults(GfxCanvas device) {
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
		int fontHeight = Dispatcher.getLineHeight();
		int fontWdith = Dispatcher.measureText(fontBuffer);
		int x1 = 0;
		int y = 296 - fontHeight;

		if (!bridgeBuilt) {
			drawTile(device, 7829367, x1 + 2, y, fontWdith + 4, fontHeight + 4);
			Dispatcher.drawText(fontBuffer, x1 + 4 + (fontWdith / 2), y + (2), 17);

			if (fileData != null) {
				fontBuffer.reset(0);
				currentText = Dispatcher.loadText(61, currentText);
				fontBuffer.append(currentText).append(" : ");
				int count = fileData.length - alertCount;
				fontBuffer.append(count);
				fontHeight = Dispatcher.getLineHeight();
				fontWdith = Dispatcher.measureText(fontBuffer);
				x1 = 234 - fontWdith;
				y = 296 - fontHeight;
				drawTile(device, 7829367, x1, y, fontWdith + 4, fontHeight + 4);
				Dispatcher.drawText(fontBuffer, x1 + 2 + (fontWdith / 2), y + 2, 17);
			}

		}

		y = (320 - ((fontHeight * 4) + 3 + 3)) >> 1;
		fontBuffer.reset(0);
		fontBuffer.append(Camera.baseIndex + focusX);
		Dispatcher.drawText(fontBuffer, 0, y, 20);
		fontBuffer.reset(0);
		y += (fontHeight + 2);
		fontBuffer.append(Camera.baseIndex + focusY);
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

	private void drawMarker(int slot, int buttonW, int buttonH) {
		int frameId = 16;
		int sheetId = 7;
		sprites[sheetId].renderToBuffer(frameId, 0, 0, 0);
		int x = 84 - Sprite.frameSize[2] + (3 << 1);
		int y = 320 - (9 + buttonH >> 2) - (2 << 1) - 1;

		switch (slot) {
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

	public static final boolean canUseOption(int option) {
		switch (option) {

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
			int width = Sprite.frameSize[3];
			int height = Sprite.frameSize[2];

			for (int i = 1; i <= barSize; ++i) {
				this.sprites[7].drawFrame(8, 5, bottomY - i * width, 0);
			}

			this.sprites[7].renderToBuffer(9, 0, 0, 0);
			this.sprites[7].drawFrame(9, 5, bottomY - barSize * width - Sprite.frameSize[3], 0);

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
					int tmp = 5 + (height - Sprite.frameSize[2] >> 1);

					if (barId != 15) {
						for (int i = 1; i <= this.counters[3]; ++i) {
							this.sprites[7].drawFrame(barId, tmp, bottomY - i * Sprite.frameSize[3], 0);
						}
					} else {
						this.sprites[7].drawFrame(barId, tmp, bottomY - Sprite.frameSize[3], 0);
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

	public final void updateState() {

		if (this.player.ammo[this.player.currentSlot] == 0 && !this.hasAlert) {
			this.hasAlert = true;
			this.lastSaveTime = this.frameTicks;
		}

		if (this.hasAlert && this.player.ammo[this.player.currentSlot] != 0) {
			this.hasAlert = false;
		} else {

			if (this.hasAlert && this.frameTicks - this.lastSaveTime > 10L) {
				this.hasAlert = false;
				this.tickHud();
			}

			this.counters[1] = (short) this.player.currentType();
			this.counters[2] = this.player.ammo[this.player.currentSlot];
			this.counters[3] = this.player.magazines[this.player.currentSlot];
			this.counters[0] = (short) this.player.health;

			if (this.activeTriggerIndex != -1) {
				this.rallyPoint = GameCanvas2.getDirection(this.triggers[this.activeTriggerIndex].originX - this.player.posX, this.triggers[this.activeTriggerIndex].originY - this.player.posY);
			}

		}
	}

	public static final void drawMessageScreen(GfxCanvas device, int textId) {
		Dispatcher.setGraphics(cachedArgs[0]);
		currentText = Dispatcher.loadText(textId, currentText);

		if (textId == 63) {
			glyphBuffer = Dispatcher.layoutGlyphs(currentText, glyphBuffer, 240, (short) 124);
			Dispatcher.drawGlyphs(currentText, glyphBuffer, 1, glyphBuffer[0], 120, 160, 3);
		} else {
			Dispatcher.drawText(currentText, 120, 160, 3);
		}

		currentText = Dispatcher.loadText(64, currentText);
		Dispatcher.drawText(currentText, 2, 320, 36);
		currentText = Dispatcher.loadText(65, currentText);
		Dispatcher.drawText(currentText, 238, 320, 40);
	}

	public final void drawProgressBar(GfxCanvas device, int percent) {
		device.setColor(16777215);
		device.fillRect(0, 280, percent * 240 / 100, 10);
	}

	public final void paintScreen(GfxCanvas device) {
		try {
			this.fillBackground(device, 0);
			Dispatcher.setCanvas(device);
			Sprite.setCanvas(device);

			switch (screenState) {
				case 0:
					currentText = Dispatcher.loadText(10, currentText);
					Sprite.pushAltState(false);
					if (sprites[13] != null) {
						sprites[13].drawFrame(2, 0, 0, 0);
					}
					Sprite.popAltState();
					this.drawProgressBar(device, loadPercent);
					return;

				case 1:
					partialRepaint = false;
					this.paintGame(device);
					partialRepaint = false;
					return;

				case 2:
					menu.paint(device);
					if (menuFinished) {
						menuFinished = false;
						switchScreen(6);
						return;
					}
					break;

				case 3:
					if (messageBox.isOpen()) {
						messageBox.paint(device);
						return;
					}
					break;

				case 4:
					if (!briefingHidden) {
						Dispatcher.setGraphics(cachedArgs[0]);

						if (levelTable != null && levelTable[currentLevel] != null) {
							currentText = Dispatcher.loadText(levelTable[currentLevel][4], currentText);

							if (currentText != null) {
								if (levelTable[currentLevel][4] != 224 && levelTable[currentLevel][4] != 221) {
									Dispatcher.drawText(currentText, 120, 40, 17);
								} else {
									glyphBuffer = Dispatcher.layoutGlyphs(currentText, glyphBuffer, 210, (short) 124);
									Dispatcher.drawGlyphs(currentText, glyphBuffer, 1, glyphBuffer[0], 120, 40 - Dispatcher.getLineHeight(), 17);
								}
							}

							currentText = Dispatcher.loadText(levelTable[currentLevel][5], currentText);

							if (currentText != null) {
								glyphBuffer = Dispatcher.layoutGlyphs(currentText, glyphBuffer, 210, (short) 124);
								int lineCount = glyphBuffer[0] - briefingPage * 11 > 11 ? 11 : glyphBuffer[0] - briefingPage * 11;
								Dispatcher.drawGlyphs(currentText, glyphBuffer, briefingPage * 11 + 1, lineCount, 30, 80, 20);

								// a page holds eleven lines
								int pageCount = 1;
								int remaining = glyphBuffer[0];
								while ((remaining -= 11) > 0) {
									++pageCount;
								}

								if (pageCount > 1) {
									fontBuffer.reset(0);
									fontBuffer.append(briefingPage + 1).append(" / ");
									fontBuffer.append(pageCount);
									Dispatcher.drawText(fontBuffer, 120, 319, 33);

									if (loadStep == 11) {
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

					if (loadStep >= 11 && !briefingHidden) {
						Dispatcher.setGraphics(cachedArgs[0]);
						currentText = Dispatcher.loadText(67, currentText);
						Dispatcher.drawText(currentText, 240 - Dispatcher.measureText(currentText) >> 1, 273, 6);
						return;
					}

					this.drawProgressBar(device, (loadStep + 1) * 100 / 12);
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
					drawMessageScreen(device, menu.titleTextId);
					return;

				case 9: {
					Dispatcher.setGraphics(cachedArgs[0]);
					Dispatcher.loadMenuText(menuSelection, 1, currentText);
					Dispatcher.drawText(currentText, 120, 18, 17);
					Dispatcher.setGraphics(cachedArgs[0]);
					int lineHeight = Dispatcher.getLineHeight();
					int y = 160 - (lineHeight * menuItemCount >> 1);

					for (int i = 0; i < menuItemCount; ++i) {
						Dispatcher.loadMenuText(i, 0, currentText);

						if (i == menuSelection) {
							Dispatcher.setGraphics(cachedArgs[1]);
							Dispatcher.drawText(currentText, 120, y, 17);
							Dispatcher.setGraphics(cachedArgs[0]);
						} else {
							Dispatcher.drawText(currentText, 120, y, 1);
						}

						y += lineHeight;
					}

					Dispatcher.loadMenuText(menuSelection, 2, currentText);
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

	private void paintSoftKeys(GfxCanvas device) {
		if (mapType != 0 || mode != 1) {
			Sprite.pushAltState(false);
		}

		softKeys: {
			leftKey: {
				switch (mapType) {
					case 2:
					case 9:
					case 11:
						break leftKey;

					case 3:
						if (alignmentX != 1 && alignmentX != 4 && alignmentX != 2 || iconId2 < 329 || iconId2 > 337) {
							break;
						}

						if (alignmentX == 2) {
							currentText = Dispatcher.loadText(335, currentText);
						} else {
							currentText = Dispatcher.loadText(333, currentText);
						}

						Dispatcher.drawText(currentText, 5, 307, 0);
						currentText = Dispatcher.loadText(334, currentText);
						Dispatcher.drawText(currentText, 235, 307, 24);
						break softKeys;

					case 4:
					case 10:
						break;

					default: {
						if (mapType == 1 && cursorX != -1 && cursorY != -1 || mode == 2 && focus != -1) {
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

				if (mapType == 10) {
					sprites[7].drawFrame(39, 226, 307, 0);
				} else {
					sprites[7].renderToBuffer(1, 0, 0, 0);
					sprites[7].drawFrame(1, 230 - Sprite.frameSize[2], 319 - Sprite.frameSize[3], 0);
				}
			}

			if (mapType != 10 && mapType != 2 && mapType != 9 && mapType != 11 && lastKeyState == 7) {
				sprites[7].renderToBuffer(1, 0, 0, 0);
				sprites[7].drawFrame(1, 230 - Sprite.frameSize[2], 319 - Sprite.frameSize[3], 0);
			} else {
				sprites[7].renderToBuffer(18, 0, 0, 0);
				sprites[7].drawFrame(18, 10, 319 - Sprite.frameSize[3] + 2, 0);
			}
		}

		if (mapType != 0 || mode != 1) {
			Sprite.popAltState();
		}
	}

	public final void drawItem(GfxCanvas device, int startX, int endX,
			int centerY, int progress) {
		int height = 100;
		if (shakeIndex < shakeIntensities.length) {
			height = shakeIntensities[shakeIndex];
			++shakeIndex;
		}

		int top = centerY - ((height >> 1) * progress) / 100;
		int bottom = centerY + ((height >> 1) * progress) / 100;
		device.setColor(0);
		if ((alignmentX == 1 || alignmentX == 4 || alignmentX == 2) && this.iconId2 >= 329
				&& this.iconId2 <= 337) {
			device.drawRect(startX - 1, top - 1, endX - startX + 1, (height * progress) / 100 + 1);
			drawTransition(device, startX, top, endX, (height * progress) / 100);
		} else {
			device.drawRect(startX - 1, top - 1, endX - startX + 1, (height * (progress + 15)) / 100 + 1);
			drawTransition(device, startX, top, endX, (height * (progress + 15)) / 100);
			sprites[7].drawFrame(19, endX - 17, bottom - 17 + 15, 0);
		}

		if (height == 100) {
			if (this.messageArg != -1) {
				currentText = Dispatcher.loadText(this.messageArg, currentText);
				Dispatcher.setGraphics(this.cachedArgs[1]);
				Dispatcher.drawText(currentText, startX + 5, top + (1 << 2), 0);
			}

			if (this.iconId2 != -1) {
				Dispatcher.setGraphics(this.cachedArgs[0]);
				currentText = Dispatcher.loadText(this.iconId2, currentText);
				this.glyphBuffer = Dispatcher.layoutGlyphs(currentText, this.glyphBuffer, this.bannerY - 10,
						(short) 124);
				Dispatcher.drawGlyphs(currentText, this.glyphBuffer, 1, this.glyphBuffer[0], startX + 5, bottom - (1 << 2), 36);
			}

		}
	}

}

package unnamed;
import java.util.Vector;

public final class GameCanvas2 {
   public static byte mode;
   public static byte mapType;
   public static PlayerUnit player;
   public static Unit[] sprites2;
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
   public static ObjectScript[] barrierLines;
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
   public static int fontId;
   public static int[] drawFlags = new int[1153];
   public static int effectCount;
   public static int[] explosionX = new int[50];
   public static int[] explosionY = new int[50];
   public static int[] pathIndex = new int[4];
   public static boolean hasTarget;
   public static int focusTarget = -1;
   public static long lastTickTime;
   public static int[] cameraPosition = new int[2];
   public static int idleTicks;
   public static int burstCount = 0;
   public static int savedLevel = 0;
   public static int cursorX;
   public static int levelIndex;
   public static boolean dirty = false;
   public static ScriptVm hud;
   public static int currentLevel;
   public static long frameTicks;
   public static boolean leftSoftPressed = false;
   public static boolean rightSoftPressed = false;
   public static int checkpointX = -1;
   public static int checkpointY = -1;
   public static int alertTimer2 = 0;
   public static AnimationPlayer board;
   public static AnimationPlayer preview;
   public static MenuScreen boss;
   public static int iconId2;
   public static byte stage;
   public static boolean bannerVisible;
   public static byte fireState;
   public static int dialogPixelX;
   public static int dialogPixelY;
   public static short iconX;
   public static short iconY;
   public static short iconId;
   public static boolean autoSave = true;
   public static int[] animFrames;
   public static int[] pathX;
   public static int focusX;
   public static int focusY;
   public static int[] pathY;
   public static byte[] fileData;
   public static int hasAnim;
   public static int alertTimer;
   public static int[] alertColors;
   public static int firstItem;
   public static int alertCount;
   public static int lastFrameTime;
   public static int lastInputTime;
   public static boolean ammoRefillEnabled;
   public static boolean finalSceneDone;
   public static Trigger[] actors;
   public static int bossCount;
   public static int activeTrigger;
   public static int killCountA;
   public static int killCountB;
   public static int captures2;
   public static int score = 0;
   public static boolean achievementPending;
   public static boolean[] achievementUnlocked = null;
   public static boolean[] achievementShown = null;
   public static int achievementCount;
   public static byte[] inputBuffer = new byte[1024];
   public static byte[] saveBuffer = null;
   public static int saveOffset;
   public static int mirrorOffset;
   public static int checksumA = -1;
   public static int checksumB = -1;
   public static int checksumC = -1;
   public static int checksumD = -1;
   public static int cursorX2;
   public static int cursorY;
   private static int sendPhase;
   private static int sendRetries;
   public static boolean gridVisible;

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
      if (SaveStore.isEmpty(1)) {
         checksumD = -1;
         checksumC = -1;
         checksumA = -1;
         checksumB = -1;
      } else if ((data = SaveStore.load(1)) != null) {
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
            markVisited(loadX, loadY);
         }

         cnt = readShort();

         for(i = 0; i < cnt; ++i) {
            int idx = readShort();
            effectSprites[idx].state = 1;
         }

         if ((cnt = readShort()) > 0) {
            int cnt2 = 0;

            for(int b = 0; b < buildings.length; ++b) {
               if (buildings[b].type == 11) {
                  ((Actor)buildings[b]).setParam(readShort());
                  if (++cnt2 == cnt) {
                     break;
                  }
               } else if (buildings[b].type == 15) {
                  buildings[b].shorts[1] = (short)readShort();
                  if (++cnt2 == cnt) {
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
               npcs[i].setPoint(npcs[i].pathPoints[2 * npcs[i].pointIndex], npcs[i].pathPoints[2 * npcs[i].pointIndex + 1]);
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
            actors[i].phase = readByte();
            actors[i].originX = readShort() << 8;
            actors[i].originY = readShort() << 8;
         }

         for(i = 0; i < hud.globals.length; ++i) {
            hud.globals[i] = readInt();
         }

         for(i = 0; i < projectileCount; ++i) {
            particles[i].state = readByte();
            if (particles[i].state == 2) {
               particles[i].backend.value = particles[i].data[0];
            }

            particles[i].data[2] = (byte)readByte();
            if (particles[i].state == 1) {
               particles[i].ints[0] = (int)(System.currentTimeMillis() & -1L);
            }
         }

         Camera.x = readShort();
         Camera.y = readShort();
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
         writeInt(SaveStore.currentId());
      } else {
         writeInt(-1);
      }

      SaveStore.save(0, inputBuffer);
   }

   public static final void loadOptions() {
      byte[] data;
      if (!SaveStore.isEmpty(0)) {
         if ((data = SaveStore.load(0)) != null) {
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

   public static final void saveFlags() {
      saveOffset = 0;
      writeInt(sendPhase);
      writeInt(sendRetries);
      SaveStore.save(3, inputBuffer);
   }

   public static final void loadFlags() {
      byte[] data;
      if (!SaveStore.isEmpty(3)) {
         if ((data = SaveStore.load(3)) != null) {
            System.arraycopy(data, 0, inputBuffer, 0, data.length);
            saveOffset = 0;
            sendPhase = readInt();
            sendRetries = readInt();
         }

      }
   }

   public static final void saveKeys() {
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
      SaveStore.save(2, inputBuffer);
   }

   public static final void loadKeys() {
      byte[] data;
      if (!SaveStore.isEmpty(2)) {
         System.arraycopy(data = SaveStore.load(2), 0, inputBuffer, 0, data.length);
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

      int boundsLeft = Camera.x - (width >> 1);
      int boundsTop = Camera.y - (height >> 1);
      int boundsRight = Camera.x + width + (width >> 1);
      int boundsBottom = Camera.y + height + (height >> 1);
      cameraX = Camera.x;
      cameraY = Camera.y;
      actorCount = 0;

      for(int i = 0; i < spriteCount; ++i) {
         ObjectScript ss = sprites2[i];
         if (ss.posX >> 8 > boundsLeft && ss.posX >> 8 < boundsRight && ss.posY >> 8 > boundsTop && ss.posY >> 8 < boundsBottom && ss.state != 1 && ss.state != 17) {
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

   private void updateState2() {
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
                  updateInput();
                  Game.tick();
                  return;
               }
            }

            hud.runScheduled();
            if (cursorX != 1) {
            } else {
               updateEntities();
               updateCamera2();
               if (mapType == 1 || mapType == 3) {
                  tickNpcs();
               }

               if (iconId > 0) {
                  --iconId;
               } else if (iconId == 0) {
                  iconId = -1;
                  startLevel(iconX, iconY, 8);
               }

               updateInput();
               Game.tick();
               tickTimer();
               checkAchievements();
            }
            break;
         case 1:
            hud.runScheduled();
            if (cursorX2 != -1 && cursorY != -1 && GameCanvas.wasKeyPressed(32)) {
               hud.pushValue(cursorX2);
               hud.spawn(cursorY, -1);
            } else {
               updateEntities();
               tickNpcs();
               Game.tick();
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
                  saveFlags();
                  iconId2 = 272;
                  startMission(-1, 272, 10, 0);
                  return;
               }

               if (iconId2 == 271) {
                  loadFlags();
                  if (sendPhase != 5) {
                     if (sendPhase == 3) {
                        sendPhase = 5;
                        saveFlags();
                     } else if (Settings.current.readMode() == 1) {
                        sendPhase = 1;
                     } else if (Settings.current.readMode() == 0) {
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
                  startBonusLevel(checkpointY);
               } else {
                  setState(0);
               }
            }

            if (GameCanvas.wasKeyPressed(32)) {
               if (sendPhase != 1 && sendPhase != 4 || iconId2 != 329 && iconId2 != 330 && iconId2 != 332) {
                  if (sendPhase == 2 && (iconId2 == 336 || iconId2 == 337)) {
                     if (waitUntilReady()) {
                        System.out.println(" **** SEND SUCCESSED ****");
                        if (sendRetries == 1) {
                           sendRetries = 2;
                           startMission(-1, 337, 10, 0);
                        } else if (sendRetries == 2) {
                           sendRetries = 3;
                           sendPhase = 3;
                           startMission(-1, 331, 10, 0);
                        }
                     } else {
                        System.out.println(" **** SEND FAILED ****");
                        sendPhase = 4;
                        startMission(-1, 332, 10, 0);
                     }

                     saveFlags();
                     return;
                  }

                  if (sendPhase == 3 && iconId2 == 331) {
                     sendPhase = 5;
                     saveFlags();
                     iconId2 = 272;
                     startMission(-1, 272, 10, 0);
                     return;
                  }

                  if (iconId2 == 271) {
                     loadFlags();
                     if (sendPhase != 5) {
                        if (sendPhase == 3) {
                           sendPhase = 5;
                           saveFlags();
                        } else if (Settings.current.readMode() == 1) {
                           sendPhase = 1;
                        } else if (Settings.current.readMode() == 0) {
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
                     startBonusLevel(checkpointY);
                  } else {
                     setState(0);
                  }
               } else {
                  if (waitUntilReady()) {
                     System.out.println(" **** SEND SUCCESSED ****");
                     if (Settings.current.readMode() == 1) {
                        sendPhase = 3;
                        startMission(-1, 331, 10, 0);
                     } else if (Settings.current.readMode() == 0) {
                        ++sendRetries;
                        if (sendRetries == 3) {
                           sendPhase = 3;
                           startMission(-1, 331, 10, 0);
                        } else {
                           sendPhase = 2;
                           startMission(-1, 336 + (sendRetries - 1), 10, 0);
                        }
                     }
                  } else {
                     System.out.println(" **** SEND FAILED ****");
                     sendPhase = 4;
                     startMission(-1, 332, 10, 0);
                  }

                  saveFlags();
               }
            }
            break;
         case 4:
            updateCamera();
            Game.tick();
            preview.advance();
            if (stage == 7) {
               board.advance();
               if (GameCanvas.wasKeyPressed(4144)) {
                  setState(0);
               }
               break;
            }

            if (Camera.lockState == 0) {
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
               if (boss.slideDone) {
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
                        enterMode((byte)1, true, true);
                     } else if (levelIndex == -2) {
                        enterMode((byte)2, false, true);
                     } else if (levelIndex == -3) {
                        enterMode((byte)3, true, true);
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
               if (boss.cursor > 0) {
                  --boss.cursor;
               }

               if (boss.cursor < boss.scrollOffset) {
                  --boss.scrollOffset;
               }
            } else if (GameCanvas.wasKeyPressed(32770)) {
               if (boss.cursor < boss.itemCount - 1) {
                  ++boss.cursor;
               }

               if (boss.cursor > boss.scrollOffset + boss.visibleCount) {
                  ++boss.scrollOffset;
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

   private void updateCamera2() {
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
                  if (fileData[i] != 3 && fileData[i] != 4 && (cnt = GameMath.approxDistance((focusX >> 8) - (pathX[2 * i] - Camera.x), (focusY >> 8) - (pathX[2 * i + 1] - Camera.y))) <= 20) {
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
            int v = animFrames[4 * (hasAnim - 1) + 2];
            cnt = v * dx / dist;
            int stepY = v * dy / dist;
            int targetX = Camera.offsetX + cnt + 30720;
            int targetY = Camera.offsetY + stepY + 40960;
            Camera.setPosition(targetX, targetY);
            Camera.applyBounds();
            int distToTarget = GameMath.approxDistance(animFrames[4 * hasAnim] - targetX >> 8, animFrames[4 * hasAnim + 1] - targetY >> 8);
            if (distToTarget <=v << 4) {
               if (animFrames[(hasAnim << 2) + 3] != -1) {
                  hud.spawn(animFrames[(hasAnim << 2) + 3], -1);
               }

               ++hasAnim;
               int trig;
               if (hasAnim >= animFrames.length / 4 && (trig = findTriggerIndex(5)) != -1) {
                  if (isInputExhausted()) {
                     actors[trig].setPhase(2);
                  } else {
                     actors[trig].setPhase(3);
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
                  if (pathX[2 * idx] - Camera.x > 0 && pathX[2 * idx] - Camera.x < 240 && pathX[2 * idx + 1] - Camera.y > 0 && pathX[2 * idx + 1] - Camera.y < 320) {
                     fileData[idx] = 1;
                     pathY[2 * idx] = GameMath.nextRandomBelow(240) << 8;
                     pathY[2 * idx + 1] = 81920;
                  }
               } else if (fileData[idx] == 1) {
                  dx = -(pathY[2 * idx] >> 8) + (pathX[2 * idx] - Camera.x);
                  dy = -(pathY[2 * idx + 1] >> 8) + (pathX[2 * idx + 1] - Camera.y);
                  dist = GameMath.approxDistance(dx, dy);
                  cnt = dist / 2;
                  if (cnt < 5) {
                     cnt = 5;
                  }

                  dx = cnt * dx / dist;
                  dy = cnt * dy / dist;
                  pathY[2 * idx] += dx << 8;
                  pathY[2 * idx + 1] += dy << 8;
                  if (GameMath.approxDistance((pathY[2 * idx] >> 8) - (pathX[2 * idx] - Camera.x), (pathY[2 * idx + 1] >> 8) - (pathX[2 * idx + 1] - Camera.y)) < 5) {
                     fileData[idx] = 2;
                     pathY[2 * idx] += pathX[2 * idx] - Camera.x;
                     pathY[2 * idx + 1] += pathX[2 * idx + 1] - Camera.y;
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
               ObjectScript ss;
               (ss = (ObjectScript)entities.elementAt(k)).update();
               // the entity removed itself during its update, so revisit this index
               if (k < entities.size() && entities.elementAt(k) != ss) {
                  --k;
                  --size;
               }
            }

            if (mapType == 1) {
               player.update();
               updateState();
            }

            updateCamera();
            return;
         }

         ObjectScript ss;
         if ((ss = (ObjectScript)entities.elementAt(i)).finished) {
            entities.removeElement(ss);
         }
      }
   }
}

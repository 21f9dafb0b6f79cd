package unnamed;

public class PlayerUnit extends ObjectScript {

  public int maxSpeed;
  public int facing;
  public int health;
  public int maxHealth;
  public int regenAmount;
  public int regenInterval;
  public int tickCount;
  public int lastAttackTick;
  public int hitFlashTimer;
  public int hitAngle;
  public int statusFlags;
  public int idleTimer;
  public AnimationPlayer moveTrack = new AnimationPlayer();
  public AnimationPlayer actionTrack = new AnimationPlayer();
  public int idleFrame;
  public int runFrame;
  public int crouchFrame;
  public int attackFrame;
  public PursuitController controller;
  public Tile target;
  public boolean crouching;
  public boolean attacking;
  public boolean dead;
  public boolean dying;
  public boolean engaged;
  public boolean attackPending;
  public boolean attackDone;
  // Ability slots (up to 5)
  public ObjectScript[] spells;
  public short[] cooldowns;
  public byte[] charges;
  public int spellCount;
  public int currentSlot;
  // Pathfinding
  public int pathLength;
  public int pathStep;
  public short[] pathX;
  public short[] pathY;
  // Attack state machine
  public byte attackState;
  public int targetX;
  public int targetY;
  public static boolean debugFlag = false;
  public Soldier pendingAction;
  public Actor nearbyObject;
  public int lastResult;
  public int actionCooldown;
  public short[] inputQueue;
  public int queueHead;
  public int queueTail;
  public int pauseTimer;
  public boolean redrawPending;
  public int lineX1;
  public int lineY1;
  public int lineX2;
  public int lineY2;
  public int offsetX;
  public int offsetY;
  public int turnDelay;
  public static int[] dashFrames;
  public static int[] attackFrames;
  public static int[] hitFrames;
  public static int[] idleFrames;
  public static int[] walkFrames;
  public static int[] runFrames;
  public static int[] crouchRunFrames;
  public static int[] crouchIdleFrames;
  public static int[] crouchWalkFrames;
  public static int[] defaultFrames;
  public static int[] standFrames;
  public static int[] reloadFrames;
  public static int[] crouchReloadFrames;
  public static int[] shootFrames;
  public static int[] guardFrames;
  public static int[] slotFrames;
  public static int[] crouchSlotFrames;
  public static int[] slotRunFrames;
  public static int[] crouchSlotRunFrames;
  public static int[] crouchSlotAltFrames;
  public static int[] reloadSlotFrames;
  public static int[] crouchReloadSlotFrames;
  public static int[] slotWalkFrames;
  public static int[] slotAimFrames;
  public static int[] slotAimAltFrames;
  public static int[] aimReloadFrames;
  public static int[] crouchAimReloadFrames;
  public static int[] slotAltWalkFrames;
  public static int[] slotAimWalkFrames;
  public static int[] crouchAimWalkFrames;
  public static int[] lootFrames;
  public static int[] lootCrouchFrames;
  public static int[] deathFrames;
  public static int[] effectFrames;
  public static int[] gatherFrames;
  public static int[] hurtFrames;
  public static int[] stunFrames;
  public static int[] throwFrames;
  public static int[] rallyFrames;
  public long lastTimeMillis = 0L;
  private static final int[] hitBonusHigh = new int[]{84, 85, 86};
  private static final int[] hitBonusMid = new int[]{87, 88, 89};
  private static final int[] hitBonusLow = new int[]{90, 91, 92};
  private static final int[] missBonus = new int[]{96, 97, 98};
  private static final int[] rageBonus = new int[]{93, 94, 95};

  public PlayerUnit() {
    super(2);
    state = 0;
    facing = 0;
    tickCount = 0;
    crouching = false;
    attacking = false;
    dead = false;
    redrawPending = false;
    dying = false;
    engaged = false;
    attackPending = false;
    attackDone = false;
    pathLength = 0;
    attackState = 0;
    hitFlashTimer = 0;
    idleTimer = 0;
    lastResult = 0;
    actionCooldown = 0;
    inputQueue = new short[16];
    queueHead = 0;
    queueTail = 0;
    pauseTimer = 0;
    pathX = new short[96];
    pathY = new short[96];
    spells = new ObjectScript[5];

    int i = 0;
    do {
      spells[i] = null;
    } while (++i < 5);
    cooldowns = new short[5];
    charges = new byte[5];
    pendingAction = null;
    nearbyObject = null;
    target = null;
    currentSlot = 0;
  }

  public void decode(DataReader reader) {
    try {
      tag = reader.read() & 0xFF;
      readHeader(reader);
      maxHealth = health = reader.readUnsignedShort() & 0xFFFF;
      regenAmount = reader.read() & 0xFF;
      regenInterval = reader.read() & 0xFF;
      maxSpeed = reader.read() & 0xFF;
      moveTrack.animId = reader.read();
      actionTrack.animId = moveTrack.animId;
      idleFrame = (byte) reader.read();
      runFrame = (byte) reader.read();
      attackFrame = (byte) reader.read();
      crouchFrame = (byte) reader.read();
      byte spellId;
      for (int i = 0; i < 3; i++) {
        if ((spellId = (byte) (reader.read() & 255)) != -1) {
          spells[spellCount] = GameCanvas2.findEntityByType(spellId);
          cooldowns[spellCount] = (short) reader.readUnsignedShort();
          charges[spellCount] = (byte) Math.min(cooldowns[spellCount], spells[spellCount].data[4]);
          spellCount++;
        } else {
          reader.readUnsignedShort();
        }
      }
      selectSlot(currentSlot);

      int attempts = 0;
      do {
        nextSlot();
        attempts++;
      } while (cooldowns[currentSlot] <= 0 && attempts <= spellCount);
      controller.slowSpeedA = reader.readUnsignedShort() & 0xFFFF;
      controller.fastSpeedA = controller.speed = reader.readUnsignedShort() & 0xFFFF;
      controller.slowSpeedB = reader.readUnsignedShort() & 0xFFFF;
      controller.fastSpeedB = controller.speed = reader.readUnsignedShort() & 0xFFFF;
      attacking = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void setAnimSpeed(int speed) {
    int mappedSpeed = speed;
    if (speed == 10 || speed == 11) {
      mappedSpeed = 7;
    }
    moveTrack.tint = mappedSpeed;
    actionTrack.tint = mappedSpeed;
    if (speed == 2 || speed == 3 || speed == 4 || speed == 8) {
      moveTrack.alpha = 0;
      actionTrack.alpha = 0;
    }
  }

  public final void tickCooldown() {
    if (pauseTimer > 0) {
      pauseTimer--;
    }
    if (actionCooldown > 0) {
      actionCooldown--;
    } else if ((lastResult = pollInput()) != -1) {
      actionCooldown = 30;
    }
  }

  public final void enqueueInput(int key) {
    inputQueue[queueTail] = (short) key;
    queueTail = (queueTail + 1) % 16;
  }

  public final int pollInput() {
    int result = -1;
    if (inputQueue[queueHead] != 0) {
      result = inputQueue[queueHead];
      inputQueue[queueHead] = 0;
      queueHead = (queueHead + 1) % 16;
    }
    return result;
  }

  public void updateAnimation() {
    moveTrack.setFrame(idleFrames[facing % 8]);
    actionTrack.setFrame(defaultFrames[facing % 8]);
    GameCanvas2.sprites[controller.bodyAnim.animId].renderToBuffer(15, 100, 100, 0);
  }

  public final int findTargetType() {
    int type = 8;
    for (int i = 0; i < GameCanvas2.keyDirectionTable.length; i++) {
      if (isKeyHeld(GameCanvas2.keyDirectionTable[i][0])) {
        if (type == GameCanvas2.keyDirectionTable[i][1]) {
          type = GameCanvas2.keyDirectionTable[i][2];
        }
      }
    }

    return type;
  }

  public final void checkAttackInput() {
    if (System.currentTimeMillis() - lastTimeMillis > 200L && isKeyPressed(4112)) {
      lastTimeMillis = System.currentTimeMillis();
      if (state == 13) {
        if (target != null) {
          engaged = true;
          controller.updateIcon();
          setState(2);
        } else {
          setState(15);
        }
        return;
      }
      if (attackPending) {
        if (target != null) {
          GameCanvas2.captures++;
          GameCanvas2.achievementPending = true;
          target.setState(1);
          target = null;
          setState(0);
        }
        setState(2);
        engaged = false;
        attackDone = true;
        return;
      }
      if (state != 2 && state != 3 && state != 8 && engaged) {
        setState(2);
        return;
      }
      if (controller.state == 0) {
        if (nearbyObject != null) {
          setState(14);
          return;
        }
        for (int i = 0; i < GameCanvas2.chargeSpotCount; i++) {
          if (GameCanvas2.chargeSpots[i].isActive()) {
            setState(16);
            return;
          }
        }
      }
      if (state != 2 && state != 3 && state != 8) {
        if (charges[currentSlot] > 0) {
          setState(2);
        } else if (cooldowns[currentSlot] > 0) {
          setState(3);
        }
      }
    }

  }

  public final void resumeOrIdle() {
    if (charges[currentSlot] > 0) {
      attackNearest();
    } else {
      if (cooldowns[currentSlot] > 0) {
        setState(3);
      } else {
        setState(0);
      }
    }
  }

  public static final boolean isKeyPressed(int key) {
    if (GameCanvas2.mode == 1) {
      return false;
    }
    return GameCanvas.wasKeyPressed(key);
  }

  public static final boolean isKeyHeld(int key) {
    if (GameCanvas2.mode == 1) {
      return false;
    }
    return GameCanvas.isKeyPressed(key);
  }

  public void update() {
    super.update();
    if (turnDelay >= 0) {
      turnDelay--;
    }
    if (hitFlashTimer > 0) {
      hitFlashTimer--;
    }
    if (statusFlags > 0) {
      statusFlags--;
    }
    if (attackPending && idleTimer++ > 25 || attackDone) {
      attackPending = false;
      attackDone = false;
      idleTimer = 0;
    }
    tickCooldown();
    tickCount++;
    if (tickCount % regenInterval == 0) {
      health += regenAmount;
      if (health > maxHealth) {
        health = maxHealth;
      }
    }
    if (state != 13 && state != 14 && state != 15) {
      nearbyObject = null;
      for (int i = 0; i < GameCanvas2.hidingPlaceCount; i++) {
        GameCanvas2.sprites[GameCanvas2.hidingPlaces[i].data[0]].renderToBuffer(GameCanvas2.hidingPlaces[i].data[1], 0, 0, 0);

        int centerX;
        if (GameMath.approxDistance((centerX = GameCanvas2.hidingPlaces[i].posX + (Sprite.frameSize[0] + (Sprite.frameSize[2] - Sprite.frameSize[0] >> 1) << 8)) - posX, GameCanvas2.hidingPlaces[i].posY - posY) < GameCanvas2.hidingPlaces[i].data[4] << 8) {
          nearbyObject = GameCanvas2.hidingPlaces[i];
          break;
        }
      }

    }
    if (nearbyObject != null) {
      nearbyObject.update();
    }
    moveTrack.advance();
    if (state != 6 && state != 13 && state != 4) {
      if (isKeyPressed(32)) {
        if (pendingAction != null) {
          if (state != 8) {
            if (pendingAction.toggleCover(true)) {
              setState(8);
              return;
            }
          } else {
            setState(0);
          }
          return;
        } else {
          if (!GameCanvas2.player.engaged && !GameCanvas2.player.attackPending) {
            GameCanvas2.weaponEmpty = false;
            nextSlot();
          }
        }
      }
      if (isKeyPressed(128) && state != 8 && !GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2) && currentType() != 3) {
        setState(3);
      }
      actionTrack.advance();
      if (attacking) {
        for (int i = 0; i < 4 && !actionTrack.isFinished(); i++) {
          actionTrack.advance();
        }
      }
    }
    switch (state) {
      case 0: {
        if (controller.targetMode == 1) {
          controller.avoidObstacles();
          int direction;
          if ((direction = getDirection()) != facing) {
            setFacing(direction);
          }
        } else {
          int type;
          if ((type = findTargetType()) != 8) {
            int previousFacing = facing;
            setFacing(type);
            if (previousFacing != type) {
              controller.tick();
            }
            setState(1);
            break;
          }
        }
        checkAttackInput();
        updateFrame();
        controller.tick();
        break;
      }
      case 1: {
        int type;
        if ((type = findTargetType()) == 8) {
          setState(0);
        } else {
          int previousFacing = facing;
          if (turnDelay <= 0) {
            setFacing(type);
          }
          if (previousFacing != type) {
            controller.tick();
          }
          moveStep();
        }
        boolean wasCrouching = crouching;
        setCrouching(GameCanvas2.isNearCover(posX >> 8, posY >> 8, facing, crouching));
        if (crouching && !wasCrouching) {
          setState(10);
        }
        updateFrame();
        controller.tick();
        checkAttackInput();
        break;
      }
      case 2: {
        checkAttackInput();
        int i;
        if (engaged && !attackPending && moveTrack.frameIndex >= moveTrack.getFrameCount() - 1) {
          for (i = 0; i < GameCanvas2.nearbyEnemyCount; i++) {
            Tile candidate;
            if ((candidate = GameCanvas2.enemies[GameCanvas2.nearbyEnemies[i]]).isOnScreen() && candidate.state != 1 && candidate.state != 17 && candidate != controller.target && GameMath.approxDistance(posX - candidate.posX, posY - candidate.posY) < 17920) {
              controller.target = candidate;
              setState(2);
              attackPending = true;
              controller.updateIcon();
              break;
            }
          }

        }
        if (target != null) {
          if (moveTrack.isFinished()) {
            GameCanvas2.captures++;
            GameCanvas2.achievementPending = true;
            target.setState(1);
            target = null;
            engaged = false;
            setState(0);
          }
          break;
        }
        if (tickCount - lastAttackTick == 3 && isKeyHeld(4112)) {
          if (currentType() == 0) {
            attacking = true;
            controller.setDamped(true);
            Camera.setFollowing(true);
          }

          resumeOrIdle();
        }
        if (actionTrack.isFinished() && !isKeyHeld(4112)) {
          setState(0);
        }

        controller.tick();
        break;
      }
      case 3: {
        if (actionTrack.isFinished()) {
          reloadCharge();
          setState(0);
        }

        controller.tick();
        break;
      }
      case 4:
        if (moveTrack.isFinished() && attackState == 0) {
          moveTrack.setFrame(hitFrames[facing]);
          attackState = 1;
        }

        if (moveTrack.isFinished() && attackState == 2) {
          moveTrack.flags &= -4097;
          setState(0);
        }
        break;
      case 5:
        walkPath();
        break;
      case 6:
        if (moveTrack.isFinished()) {
          GameCanvas2.setState(2);
        }
        break;
      case 7:
        if (moveTrack.isFinished()) {
          setCrouching(false);
          if (dying) {
            setState(6);
          } else {
            posX = targetX;
            posY = targetY;
            setState(0);
          }
        } else if (moveTrack.frameIndex > 3) {
          int remaining;
          if ((remaining = moveTrack.getFrameCount() - moveTrack.frameIndex - 1) > 0) {
            posX += (targetX - posX) / remaining;
            posY += (targetY - posY) / remaining;
          } else {
            posX = targetX;
            posY = targetY;
          }
        }
        break;
      case 8:
        checkAttackInput();
        pendingAction.chooseHeading();
        posX = pendingAction.getMuzzleX();
        posY = pendingAction.getMuzzleY();
        setFacing(pendingAction.currentTowardsPlayer);
        break;
      case 10: {
        int reach = crouching ? maxSpeed >> 1 : maxSpeed;
        int nextX = posX + reach * GameCanvas2.dirUnitX[facing];
        int nextY = posY + reach * GameCanvas2.dirUnitY[facing];
        if (!GameCanvas2.isOpenCell(nextX >> 8, nextY >> 8)) {
          setState(0);
          return;
        }
        for (int actorIndex = 0; actorIndex < GameCanvas2.nearbyEnemyCount; actorIndex++) {
          Tile candidate;
          if ((candidate = GameCanvas2.enemies[GameCanvas2.nearbyEnemies[actorIndex]]).state != 1 && GameMath.shapesCollide(nextX >> 8, nextY >> 8, data, candidate.posX >> 8, candidate.posY >> 8, candidate.getTemplate().data)) {
            setState(0);
            return;
          }
        }

        posX = nextX;
        posY = nextY;
        break;
      }
      case 13:
        if (target == null) {
          for (int actorIndex = 0; actorIndex < GameCanvas2.nearbyEnemyCount; actorIndex++) {
            Tile candidate;
            if ((candidate = GameCanvas2.enemies[GameCanvas2.nearbyEnemies[actorIndex]]).state != 1 && candidate.state != 17 && GameMath.approxDistance(candidate.posX - nearbyObject.posX, candidate.posY - nearbyObject.posY) <= nearbyObject.data[5] << 8) {
              target = candidate;
              controller.target = target;
              controller.setState(2);
              engaged = true;
              controller.updateIcon();
              break;
            }
          }
        } else if (GameMath.approxDistance(target.posX - nearbyObject.posX, target.posY - nearbyObject.posY) > nearbyObject.data[5] << 8) {
          target = null;
          engaged = false;
        }
        checkAttackInput();
        break;
      case 14:
        if (moveTrack.isFinished()) {
          setState(13);
        }
        break;
      case 15:
        if (moveTrack.isFinished()) {
          setState(0);
        }
        break;
      case 16:
        if (moveTrack.isFinished()) {
          for (int i = 0; i < GameCanvas2.chargeSpotCount; i++) {
            if (GameCanvas2.chargeSpots[i].isActive()) {
              GameCanvas2.chargeSpots[i].setState(1);
              break;
            }
          }
          setState(0);
          break;
        }
        moveTrack.advance();
        break;
    }
    if (state != 2) {
      engaged = false;
      if (!attackPending && !engaged && controller.isChasing() && controller.targetMode != 1 && controller.target != null && controller.target.state != 1 && controller.target.state != 17 && GameMath.approxDistance(posX - controller.target.posX, posY - controller.target.posY) < 10240) {
        engaged = true;
        controller.updateIcon();
      }
    }

    if (pendingAction != null && pendingAction.state == 0 && !pendingAction.isNearTarget()) {
      pendingAction = null;
    }

  }

  public final void reloadCharge() {
    byte charge = (byte) Math.min(cooldowns[currentSlot], currentCharges());
    charges[currentSlot] = charge;
  }

  public final boolean canMove() {
    switch (state) {
      case 2:
        if (!engaged && !attackPending) {
          return true;
        }
        return false;
      case 4:
      case 6:
      case 7:
      case 9:
      case 10:
      case 14:
      case 15:
      case 16:
        return false;
      case 3:
      case 8:
        return true;
      default:
        if (crouching) {
          return false;
        }
        return true;
    }
  }

  public void draw(GfxCanvas graphics) {
    if (state != 13) {

      int screenX = posX >> 8;
      int screenY = posY >> 8;
      if (GameCanvas2.mapType == 1 && state != 6 && state != 9 && type == 2) {
        int rallyFrame;
        if (GameCanvas2.activeTrigger != -1 && GameCanvas2.activeTriggerDirection < 16) {
          rallyFrame = rallyFrames[GameCanvas2.activeTriggerDirection];
        } else {
          rallyFrame = 34;
        }

        GameCanvas2.sprites[8].drawFrame(rallyFrame, (posX >> 8) - Camera.cameraX, (posY >> 8) - Camera.cameraY, 0);
      }

      moveTrack.drawCurrent(graphics, screenX, screenY);
      if (canMove()) {
        actionTrack.drawCurrent(graphics, screenX, screenY);
      }
      if (!(state == 6 || state == 9)) {

        if (GameCanvas2.mapType == 1) {

          if (redrawPending) {
            graphics.setColor(16777215);
            graphics.drawLine((lineX1 >> 8) - Camera.cameraX, (lineY1 >> 8) - Camera.cameraY, (lineX2 >> 8) - Camera.cameraX, (lineY2 >> 8) - Camera.cameraY);
            redrawPending = false;
          }
          if (GameCanvas2.mode != 1 && (this == GameCanvas2.player || health <= maxHealth >> 1)) {
            if ((statusFlags & 2) == 0) {
              GameCanvas2.fillColorRect(graphics, 0, (posX >> 8) - Camera.cameraX - 20, (posY >> 8) - Camera.cameraY - 55, 40, 5);
            }

            int barWidth = 36 * health / maxHealth;
            GameCanvas2.fillColorRect(graphics, 65280, (posX >> 8) - Camera.cameraX - 18, (posY >> 8) - Camera.cameraY - 54, barWidth, 3);
          }
          if (hitFlashTimer > 0 && GameCanvas2.player == this) {
            GameCanvas2.sprites[10].drawFrame(effectFrames[hitAngle], (posX >> 8) - Camera.cameraX, (posY >> 8) - Camera.cameraY, 0);
          }
          if (actionCooldown > 0) {
            Dispatcher.setFont(GameCanvas2.fonts[0]);
            Dispatcher.getString(lastResult, GameCanvas2.currentText);
            GameCanvas2.wrappedLines = Dispatcher.wrapText(GameCanvas2.currentText, GameCanvas2.wrappedLines, 120, (short) 124);
            Dispatcher.drawGlyphs(GameCanvas2.currentText, GameCanvas2.wrappedLines, 1, GameCanvas2.wrappedLines[0], (posX >> 8) - Camera.cameraX, (posY >> 8) - Camera.cameraY - 55, 33);
          }
        }
      }

    }
  }

  public static final int getFrameWidth(int slot) {
    if (slot < 8) {
      Sprite sprite;
      short partId = (sprite = GameCanvas2.sprites[0]).partIds[sprite.sequenceStarts[slotFrames[slot]]];
      return sprite.partX[sprite.frameStarts[partId + 1] - 1];
    } else {
      return 0;
    }
  }

  public static final int getFrameHeight(int slot) {
    if (slot < 8) {
      Sprite sprite;
      short partId = (sprite = GameCanvas2.sprites[0]).partIds[sprite.sequenceStarts[slotFrames[slot]]];
      return sprite.partY[sprite.frameStarts[partId + 1] - 1];
    } else {
      return 40;
    }
  }

  public final void updateFrame() {
    int frame;
    if ((frame = pickFrame(getDirection())) != actionTrack.frame) {
      actionTrack.setFrame(frame);
      if (actionTrack.getFrameCount() != 0) {
        actionTrack.setSequenceIndex(moveTrack.frameIndex % actionTrack.getFrameCount());
      }

      offsetX = getFrameWidth(getDirection());
      offsetY = getFrameHeight(getDirection());
    }
  }

  public final int pickFrame(int dir) {
    switch (state) {
      case 0:
        if (!crouching) {
          if (controller.isChasing() && !GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2)) {
            switch (currentType()) {
              case 1:
                return slotWalkFrames[dir];
              case 2:
                return slotRunFrames[dir];
              case 3:
                return slotAltWalkFrames[dir];
              default:
                return shootFrames[dir];
            }
          }
          return defaultFrames[dir];

        } else {
          return defaultFrames[dir];

        }
      case 2:
        if (!crouching) {
          switch (currentType()) {
            case 1:
              return slotAimFrames[dir];
            case 2:
              return crouchSlotRunFrames[dir];
            case 3:
              return slotAimWalkFrames[dir];
            default:
              return slotFrames[dir];
          }
        } else {
          switch (currentType()) {
            case 1:
              return slotAimAltFrames[dir];
            case 2:
              return crouchSlotAltFrames[dir];
            case 3:
              return crouchAimWalkFrames[dir];
            default:
              return crouchSlotFrames[dir];
          }
        }
      case 3:
        if (!crouching) {
          switch (currentType()) {
            case 1:
              return aimReloadFrames[dir];
            case 2:
              return reloadSlotFrames[dir];
            default:
              return reloadFrames[dir];
          }
        } else {
          switch (currentType()) {
            case 1:
              return crouchAimReloadFrames[dir];
            case 2:
              return crouchReloadSlotFrames[dir];
            default:
              return crouchReloadFrames[dir];
          }
        }
      case 1:
      case 5:
        if (!crouching) {
          if (controller.isChasing() && !GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2)) {
            switch (currentType()) {
              case 1:
                return slotWalkFrames[dir];
              case 2:
                return slotRunFrames[dir];
              case 3:
                return slotAltWalkFrames[dir];
              default:
                return shootFrames[dir];
            }
          }
          return standFrames[dir];

        } else {
          return defaultFrames[dir];

        }
      case 8:
        return deathFrames[dir];
      case 12:
        if (!crouching) {
          switch (currentType()) {
            case 1:
              return slotAimFrames[dir];
            case 2:
              return crouchSlotRunFrames[dir];
            case 3:
              return slotAimWalkFrames[dir];
            default:
              return slotFrames[dir];
          }
        } else {
          switch (currentType()) {
            case 1:
              return slotAimAltFrames[dir];
            case 2:
              return crouchSlotAltFrames[dir];
            case 3:
              return crouchAimWalkFrames[dir];
            default:
              return crouchSlotFrames[dir];
          }
        }
      default:
        return defaultFrames[dir];
    }
  }

  public final int getDirection() {
    if (state == 8 || currentType() == 2 || state == 5) {
      return facing;
    }

    return controller.getDistance();
  }

  public void setState(int newState) {
    if (newState == state) {
      return;
    }
    switch (state) {
      case 2:
        controller.setPaused(false);
        if (attacking) {
          attacking = false;
          controller.setDamped(false);
          Camera.setFollowing(false);
        }
        break;
      case 8:
        if (pendingAction != null) {
          pendingAction.toggleCover(false);
        }
        break;
      case 13:
        nearbyObject.setState(0);
        break;
    }

    state = newState;
    switch (state) {
      case 1:
        resetAnimation();
        break;
      case 2:
        if (!engaged && !attackPending) {
          attackNearest();
          controller.setPaused(true);
        } else {
          target = controller.target;
        }

        resetAnimation();
        break;
      case 4:
        attackState = 0;
        resetAnimation();
        break;
      case 5:
        crouching = false;
        resetAnimation();
        break;
      case 6:
        resetAnimation();
        controller.setState(6);
        break;
      case 13:
        if (type == 2) {
          nearbyObject.setState(1);

          resetAnimation();
        }
        break;
      default:
        resetAnimation();
        break;
    }

  }

  public final void setFacing(int newFacing) {
    if (facing == newFacing) {
      return;
    }
    turnDelay = 6;
    facing = newFacing;
    resetAnimation();
  }

  public final void resetAnimation() {
    moveTrack.flags &= -2049;
    moveTrack.flags &= -4097;
    switch (state) {
      case 0:
        if (!crouching) {
          if (controller.isChasing()) {
            moveTrack.setFrame(runFrames[facing]);
          } else {
            moveTrack.setFrame(idleFrames[facing]);
          }
        } else {
          moveTrack.setFrame(crouchIdleFrames[facing]);
        }
        break;
      case 1:
        if (!crouching) {
          moveTrack.setFrame(walkFrames[facing]);
        } else {
          moveTrack.setFrame(crouchWalkFrames[facing]);
        }
        break;
      case 2:
        if (attackPending) {
          moveTrack.setFrame(stunFrames[facing]);
        } else if (engaged) {
          moveTrack.setFrame(hurtFrames[facing]);
        } else if (!crouching) {
          moveTrack.setFrame(runFrames[facing]);
        } else {
          moveTrack.setFrame(crouchRunFrames[facing]);
        }
        break;
      case 3:
        if (!crouching) {
          moveTrack.setFrame(runFrames[facing]);
        } else {
          moveTrack.setFrame(crouchRunFrames[facing]);
        }
        break;
      case 4:
        switch (attackState) {
          case 0:
            moveTrack.setFrame(attackFrames[facing]);
            break;
          case 1:
            moveTrack.setFrame(hitFrames[facing]);
            break;
          case 2:
            moveTrack.flags |= 4096;
            moveTrack.setFrame(attackFrames[facing]);
            break;
        }

        updateFrame();
        return;
      case 5:
        if (!crouching) {
          moveTrack.setFrame(walkFrames[facing]);
        } else {
          moveTrack.setFrame(crouchWalkFrames[facing]);
        }
        break;
      case 6:
        if (dead) {
          moveTrack.setFrame(lootCrouchFrames[facing]);
        } else {
          moveTrack.setFrame(lootFrames[facing]);
        }
        moveTrack.flags |= 2048;
        break;
      case 7:
        moveTrack.setFrame(dashFrames[facing]);
        break;
      case 8:
        moveTrack.setFrame(runFrames[facing]);
        break;
      case 10:
        moveTrack.setFrame(throwFrames[facing]);
        break;
      case 12:
        if (!engaged) {
          if (!crouching) {
            moveTrack.setFrame(runFrames[facing]);
          } else {
            moveTrack.setFrame(crouchRunFrames[facing]);
          }
        } else {
          moveTrack.setFrame(hitFrames[facing]);
        }
        break;
      case 14:
        moveTrack.setFrame(268);
        break;
      case 15:
        moveTrack.setFrame(269);
        break;
      case 16:
        moveTrack.setFrame(hitFrames[facing]);
        moveTrack.flags |= 2048;
        break;
    }

    updateFrame();
  }

  public final void setCrouching(boolean crouch) {
    if (crouching != crouch) {
      crouching = crouch;
      setState(0);
    }
  }

  public final void moveStep() {
    int step = crouching ? maxSpeed >> 1 : maxSpeed;
    int nextX = posX + step * GameCanvas2.dirUnitX[facing];
    int nextY = posY + step * GameCanvas2.dirUnitY[facing];
    for (int actorIndex = 0; actorIndex < GameCanvas2.nearbyEnemyCount; actorIndex++) {
      Tile candidate;
      if ((candidate = GameCanvas2.enemies[GameCanvas2.nearbyEnemies[actorIndex]]).state != 1 && candidate.state != 17 && GameMath.shapesCollide(nextX >> 8, nextY >> 8, data, candidate.posX >> 8, candidate.posY >> 8, candidate.getTemplate().data) && !GameMath.shapesCollide(posX >> 8, posY >> 8, data, candidate.posX >> 8, candidate.posY >> 8, candidate.getTemplate().data)) {
        setState(0);
        return;
      }
    }

    if (GameCanvas2.isLowCover(nextX >> 8, nextY >> 8) && findLanding(nextX, nextY)) {
      setState(7);
    } else if (!GameCanvas2.isOpenCell(nextX >> 8, nextY >> 8)) {
      int dir;
      if ((dir = findSteerDirection(nextX, nextY, nextX, nextY)) != 8) {
        nextX = posX + step * GameCanvas2.dirUnitX[dir];
        nextY = posY + step * GameCanvas2.dirUnitY[dir];
      } else {
        nextX = posX;
        nextY = posY;
      }
    } else {
      int dir;
      if (!GameCanvas2.isOpenCell(nextX + step * GameCanvas2.dirUnitX[facing] >> 8, nextY + step * GameCanvas2.dirUnitY[facing] >> 8) && (dir = findSteerDirection(nextX + step * GameCanvas2.dirUnitX[facing], nextY + step * GameCanvas2.dirUnitY[facing], nextX, nextY)) != 8) {
        nextX = posX + step * GameCanvas2.dirUnitX[dir];
        nextY = posY + step * GameCanvas2.dirUnitY[dir];
      }
    }
    posX = nextX;
    posY = nextY;
    int maxX = TileMap.mapPixelWidth;
    int minX = 0;
    int minY = 0;
    int maxY = TileMap.mapPixelHeight;
    if (GameCanvas2.areaMaxX != -1) {
      maxX = GameCanvas2.areaMaxX;
      minX = GameCanvas2.areaMinX;
      minY = GameCanvas2.areaMinY;
      maxY = GameCanvas2.areaMaxY;
    }

    // Keep the unit inside the bounds with a 10 pixel margin
    if (posY >> 8 < 10 + minY) {
      posY = 10 + minY << 8;
    }
    if (posY >> 8 > maxY - 10) {
      posY = maxY - 10 << 8;
    }
    if (posX >> 8 < minX + 10) {
      posX = minX + 10 << 8;
    }
    if (posX >> 8 > maxX - 10) {
      posX = maxX - 10 << 8;
    }
  }

  private int findSteerDirection(int altX, int altY, int goalX, int goalY) {
    int step = crouching ? maxSpeed >> 1 : maxSpeed;
    int unusedA = 0;
    int unusedB = 0;
    int dirLeft = (facing + 6) % 8;
    int dirRight = (facing + 2) % 8;
    int dirLeft2 = (facing + 7) % 8;
    int dirRight2 = (facing + 1) % 8;
    for (int probe = 1; probe < 4; probe++) {
      if (GameCanvas2.isOpenCell((goalX >> 8) + probe * TileMap.collisionCellHeight * GameCanvas2.dirDX[dirLeft], (goalY >> 8) + probe * TileMap.collisionCellWidth * GameCanvas2.dirDY[dirLeft])) {
        if (GameCanvas2.isOpenCell(posX + step * GameCanvas2.dirUnitX[dirLeft2] >> 8, posY + step * GameCanvas2.dirUnitY[dirLeft2] >> 8)) {
          return dirLeft2;
        }
        if (GameCanvas2.isOpenCell(posX + step * GameCanvas2.dirUnitX[dirLeft] >> 8, posY + step * GameCanvas2.dirUnitY[dirLeft] >> 8)) {
          return dirLeft;
        }
      } else if (GameCanvas2.isOpenCell((goalX >> 8) + probe * TileMap.collisionCellHeight * GameCanvas2.dirDX[dirRight], (goalY >> 8) + probe * TileMap.collisionCellWidth * GameCanvas2.dirDY[dirRight])) {
        if (GameCanvas2.isOpenCell(posX + step * GameCanvas2.dirUnitX[dirRight2] >> 8, posY + step * GameCanvas2.dirUnitY[dirRight2] >> 8)) {
          return dirRight2;
        }
        if (GameCanvas2.isOpenCell(posX + step * GameCanvas2.dirUnitX[dirRight] >> 8, posY + step * GameCanvas2.dirUnitY[dirRight] >> 8)) {
          return dirRight;
        }
      }
    }

    return 8;
  }

  public final int computeDirection() {
    int unusedA = 0;
    int unusedB = 0;
    int stepX;
    int stepY;
    if (pathStep < pathLength - 1) {
      stepX = pathX[pathStep + 1] - pathX[pathStep];
      stepY = pathY[pathStep + 1] - pathY[pathStep];
    } else if (pathStep > 0) {
      stepX = pathX[pathStep] - pathX[pathStep - 1];
      stepY = pathY[pathStep] - pathY[pathStep - 1];
    } else {
      return getDirection();
    }

    return GameCanvas2.directionOf(stepX << 8, stepY << 8);
  }

  public final void walkPath() {
    if (pathStep >= pathLength - 1) {
      pathStep = 0;
      pathLength = 0;
      PathWalker walker;
      if (type == 16 && ((walker = (PathWalker) this).pointX[walker.pointIndex] & 512) != 0 && walker.pointY[walker.pointIndex] > 0) {
        GameCanvas2.scriptVm.spawn(walker.pointY[walker.pointIndex], -1);
        walker.pointY[walker.pointIndex] = -1;
      }

      setCrouching(GameCanvas2.isNearCover(posX >> 8, posY >> 8, facing, crouching));
      setState(0);
      resetAnimation();
    } else {
      if (pathStep < pathLength - 3 && TileMap.cellAt(pathY[pathStep + 1] * TileMap.mapWidth + pathX[pathStep + 1]) == 1 && TileMap.cellAt(pathY[pathStep + 2] * TileMap.mapWidth + pathX[pathStep + 2]) == 15) {
        targetX = pathX[pathStep + 2] * TileMap.collisionCellHeight << 8;
        targetY = pathY[pathStep + 2] * TileMap.collisionCellWidth << 8;
        setFacing(GameCanvas2.directionOf(pathX[pathStep + 2] - pathX[pathStep] << 8, pathY[pathStep + 2] - pathY[pathStep] << 8));
        pathStep += 2;
        setState(7);
      } else {
        int step = crouching ? maxSpeed >> 1 : maxSpeed;
        int dx = pathX[pathStep + 1] - pathX[pathStep];
        int dy = pathY[pathStep + 1] - pathY[pathStep];
        setFacing(computeDirection());
        // Diagonal steps use 179/256 (about 1/sqrt(2)) of the straight step
        if (dx * dy != 0) {
          posX += dx * step * 179;
          posY += dy * step * 179;
        } else {
          posX += dx * step << 8;
          posY += dy * step << 8;
        }

        if (dx > 0 && posX >> 8 > pathX[pathStep + 1] * TileMap.collisionCellHeight) {
          pathStep++;
        } else if (dx < 0 && posX >> 8 < pathX[pathStep + 1] * TileMap.collisionCellHeight) {
          pathStep++;
        } else if (dy > 0 && posY >> 8 > pathY[pathStep + 1] * TileMap.collisionCellWidth) {
          pathStep++;
        } else if (dy < 0 && posY >> 8 < pathY[pathStep + 1] * TileMap.collisionCellWidth) {
          pathStep++;
        }

      }
      if (pathStep >= pathLength - 1) {
        pathStep = 0;
        pathLength = 0;
        PathWalker walker;
        if (type == 16 && ((walker = (PathWalker) this).pointX[walker.pointIndex] & 512) != 0 && walker.pointY[walker.pointIndex] > 0) {
          GameCanvas2.scriptVm.spawn(walker.pointY[walker.pointIndex], -1);
          walker.pointY[walker.pointIndex] = -1;
        }
        setCrouching(GameCanvas2.isNearCover(posX >> 8, posY >> 8, facing, crouching));
        setState(0);
        resetAnimation();
      }
    }
  }

  public final void startPath(int goalX, int goalY) {
    int[] costs = new int[]{15, 1};
    pathLength = PathFinder.findPath((posX >> 8) / TileMap.collisionCellWidth, (posY >> 8) / TileMap.collisionCellHeight, goalX / TileMap.collisionCellWidth, goalY / TileMap.collisionCellHeight, pathX, pathY, costs);
    pathStep = 0;
    setState(5);
  }

  public final void nextSlot() {
    selectSlot((currentSlot + 1) % spellCount);
  }

  public final void selectSlot(int slot) {
    currentSlot = slot;
    if (controller != null) {
      controller.refreshMode();
    }

    if (GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2)) {
      setAnimSpeed(crouchFrame);
    } else if (currentType() == 1) {
      setAnimSpeed(runFrame);
    } else if (currentType() == 2) {
      setAnimSpeed(attackFrame);
    } else {
      setAnimSpeed(idleFrame);
    }


    if (GameCanvas2.mode != 1) {
      setState(0);
    }
  }

  public final int currentType() {
    return spells[currentSlot].data[0];
  }

  public final int currentCharges() {
    return spells[currentSlot].data[4];
  }

  public final int currentRange() {
    return spells[currentSlot].shorts[0];
  }

  public final void attackNearest() {
    int goalX = controller.posX;
    int goalY = controller.posY;
    consumeResources();
    lastAttackTick = tickCount;
    for (int i = 0; i < GameCanvas2.nearbyEnemyCount; i++) {
      int dist;
      if ((dist = GameMath.approxDistance(posX - GameCanvas2.enemies[GameCanvas2.nearbyEnemies[i]].posX >> 8, posY - GameCanvas2.enemies[GameCanvas2.nearbyEnemies[i]].posY >> 8)) < 210) {
        GameCanvas2.enemies[GameCanvas2.nearbyEnemies[i]].facing = (facing + 4) % 8;
      }
    }
    if (currentType() == 0 || currentType() == 1) {
      controller.randomizeJitter();
      if (GameMath.pointInRect(posX >> 8, posY >> 8, Camera.cameraX - 120, Camera.cameraY - 160, 480, 640)) {
        switch (currentType()) {
          case 0:
            if (attacking) {
              GameCanvas2.playSoundEffect(11);
            } else {
              GameCanvas2.playSoundEffect(11);
            }
            break;
          case 1:
            GameCanvas2.playSoundEffect(7);
            break;
        }
      }
      if (controller.state == 2) {
        int hits = 1;
        boolean inReach;
        if (inReach = Tile.isHittable(posX >> 8, posY >> 8, controller.target.posX >> 8, controller.target.posY >> 8, controller.target, this)) {
          GameCanvas2.isCoveredFrom(controller.target.posX >> 8, controller.target.posY >> 8, posX >> 8, posY >> 8, true);
          int targetHealth = controller.target.health;
          byte damage = 0;
          if (type == 2) {
            hits = controller.getWeight();
            if (controller.isBelow()) {
              GameCanvas2.headshotStreak++;
              GameCanvas2.achievementPending = true;
            } else {
              GameCanvas2.headshotStreak = 0;
            }
          } else if (GameMath.nextRandomBelow(100) < ((PathWalker) this).lane) {
            damage = ((PathWalker) this).kind;
          }
          if (attacking && hits >= 1) {
            controller.target.takeDamage(type == 2 ? spells[currentSlot].data[2] : damage, posX, posY);
          } else {
            controller.target.takeDamage(type == 2 ? spells[currentSlot].data[1] * hits : damage, posX, posY);
          }
          if (this == GameCanvas2.player && currentType() == 1 && controller.target.health <= 0) {
            GameCanvas2.retreats++;
            GameCanvas2.achievementPending = true;
          }
          if (this != GameCanvas2.player) {
            if (controller.target.health <= 0) {
              enqueueInput(missBonus[GameMath.nextRandomBelow(missBonus.length)]);
            } else if (controller.target.health != targetHealth && pauseTimer == 0) {
              enqueueInput(rageBonus[GameMath.nextRandomBelow(rageBonus.length)]);
              pauseTimer = 120;
            }
          }
          if (controller.target.health != targetHealth) {
            GameCanvas2.createEffect(controller.posX, controller.posY, 8, hits > 1 ? 17 : 16);
          }
        }
        int hitCell = GameCanvas2.traceRoute(posX >> 8, posY >> 8, controller.target.posX >> 8, controller.target.posY >> 8, 0);
        if (hitCell != -1) {
          goalX = TileMap.collisionCellHeight * (hitCell & 0xFF) << 8;
          goalY = TileMap.collisionCellWidth * (hitCell >> 16) << 8;
        }
      } else {
        goalX = posX + (offsetX << 8) + GameCanvas2.dirUnitX[facing] * 120;
        goalY = posY + (offsetY << 8) + GameCanvas2.dirUnitY[facing] * 160;
      }
      computeOffsets(posX + (offsetX << 8), posY + (offsetY << 8), goalX, goalY);
    }

    if (currentType() == 3) {
      updateCarried();
    }

    if (currentType() == 2) {
      attackArea();
    }
  }

  private void attackArea() {
    GameCanvas2.playSoundEffect(10);
    for (int i = 0; i < GameCanvas2.nearbyEnemyCount; i++) {
      Tile candidate;
      if ((candidate = GameCanvas2.enemies[GameCanvas2.nearbyEnemies[i]]).state != 1 && candidate.state != 17 && candidate.isOnScreen() && canHit(candidate) && Tile.isHittable(posX >> 8, posY >> 8, candidate.posX >> 8, candidate.posY >> 8, candidate, this)) {
        int previousHealth = candidate.health;
        candidate.takeDamage(spells[currentSlot].data[1], posX, posY);
        if (candidate.health != previousHealth) {
          GameCanvas2.createEffect(controller.posX, controller.posY, 8, 17);
        }
      }
    }

  }

  public final boolean canHit(Tile unit) {
    if (inRange(posX, posY, facing, unit.posX - 2560, unit.posY - 3840) && inRange(posX, posY, facing, unit.posX + 2560, unit.posY - 3840)) {
      return true;
    }
    return false;
  }

  public final boolean inRange(int originX, int originY, int facingIndex, int targetX, int targetY) {
    if (GameMath.approxDistance(targetX - originX, targetY - originY) >> 8 > currentRange()) {
      return false;
    }
    int angle = GameCanvas2.getDirection(targetX - originX, targetY - originY);
    int facingOffset = facingIndex << 1;
    if (angle - facingOffset != -2 && angle - facingOffset != -1 && angle - facingOffset != 0 && angle - facingOffset != 1 && angle - facingOffset != 2 && angle - facingOffset != 15 && angle - facingOffset != 14 && angle - facingOffset != -15 && angle - facingOffset != -14) {
      return false;
    }
    return true;
  }

  private void consumeResources() {
    // Subtracts zero, so nothing is actually spent
    charges[currentSlot] -= 0;
    if (currentType() != 1) {
      cooldowns[currentSlot] -= 0;
    }

  }

  public final void updateCarried() {
    GameCanvas2.createMissile(posX, posY, controller.posX, controller.posY, -(offsetY << 7), facing, 0);
  }

  public final void takeDamage(int amount, int targetX, int targetY) {
    if (GameCanvas2.playerInvulnerable && type == 2) {
      return;
    }
    int previousHealth = health;
    health -= amount;
    if (this == GameCanvas2.player) {
      GameCanvas2.checkTriggerConditions(6);
    }
    hitFlashTimer = 5;
    hitAngle = GameCanvas2.directionOf(targetX - posX, targetY - posY);
    if (health <= 0 && type == 16 && (((PathWalker) this).flags & 2) != 0) {
      health = 1;
    }
    if (health <= 0) {
      if (state == 7) {
        dying = true;
      } else {
        setState(6);
      }
    } else if (this != GameCanvas2.player) {
      onHurt(previousHealth);
    }

    if (state == 14) {
      setState(0);
    }

  }

  public final void takeDamageNoHit(int amount) {
    if (GameCanvas2.playerInvulnerable && type == 2) {
      return;
    }
    int previousHealth = health;
    health -= amount;
    if (health <= 0 && type == 16 && (((PathWalker) this).flags & 2) != 0) {
      health = 1;
    }
    if (health <= 0) {
      dead = true;
      setState(6);
    } else if (this != GameCanvas2.player) {
      onHurt(previousHealth);
    }

    if (state == 14) {
      setState(0);
    }
  }

  public final void onHurt(int previousHealth) {
    if (health < maxHealth * 3 / 10) {
      if (previousHealth >= maxHealth * 3 / 10) {
        enqueueInput(hitBonusLow[GameMath.nextRandomBelow(hitBonusLow.length)]);
      }

    } else if (health < maxHealth * 6 / 10) {
      if (previousHealth >= maxHealth * 6 / 10) {
        enqueueInput(hitBonusMid[GameMath.nextRandomBelow(hitBonusMid.length)]);
      }

    } else if (previousHealth == maxHealth) {
      enqueueInput(hitBonusHigh[GameMath.nextRandomBelow(hitBonusHigh.length)]);
    }
  }

  public final void startReload() {
    attackState = 0;
    setState(4);
  }

  public final void setAttackFrame() {
    attackState = 2;
    moveTrack.setFrame(attackFrames[facing]);
  }

  public final boolean findLanding(int x, int y) {
    int cellX = x / TileMap.collisionCellHeight >> 8;
    int cellY;
    int cell = (cellY = y / TileMap.collisionCellWidth >> 8) * TileMap.mapWidth + cellX;
    int step = GameCanvas2.dirDX[facing] + GameCanvas2.dirDY[facing] * TileMap.mapWidth;

    for (int probe = 0; probe < 6; probe++) {
      if ((cell += step) < 0 || cell >= TileMap.cellCount || TileMap.cellAt(cell) == 0) {
        return false;
      }
      if (TileMap.cellAt(cell) == 15) {
        int landing;
        if ((landing = cell + step) < 0 || landing >= TileMap.cellCount || TileMap.cellAt(landing) != 15) {
          landing -= step;
        }

        targetY = landing / TileMap.mapWidth * TileMap.collisionCellHeight << 8;
        targetX = landing % TileMap.mapWidth * TileMap.collisionCellWidth << 8;
        return true;
      }
    }

    return false;
  }

  public final void setPendingAction(Soldier target) {
    if (pendingAction == null) {
      pendingAction = target;
      GameCanvas2.hudValues[4] = (short) (GameCanvas2.hudValues[4] | 1);
      GameCanvas2.hudValues[5] += 28;
    }
  }

  // Computes the endpoints of the line drawn by draw() between origin and goal
  public final void computeOffsets(int originX, int originY, int goalX, int goalY) {
    int dist = GameMath.approxDistance(goalX - originX, originY - goalY);
    int len;
    int spread = (len = 160 * dist >> 8) * GameMath.randomInRange(50, 200) >> 8;
    int perpA = (GameMath.nextRandomBelow(len - spread) << 8) / dist;
    int perpB = (spread << 8) / dist;
    lineX1 = originX - ((80 + perpA) * (originX - goalX) >> 8);
    lineX2 = originX - ((80 + perpA + perpB) * (originX - goalX) >> 8);
    lineY1 = originY - ((80 + perpA) * (originY - goalY) >> 8);
    lineY2 = originY - ((80 + perpA + perpB) * (originY - goalY) >> 8);
    redrawPending = true;
  }
}

/*
 * Runs one combat unit, either the player or a scripted walker, as an integer state machine.
 * decode() loads its stats, animation variants and up to three weapon slots. update() runs once
 * per tick: it counts down timers, regenerates health, finds hiding places, reads keys, and then
 * runs the branch for the current state. setState() runs exit work for the old state and entry
 * work for the new one, and resetAnimation() and updateFrame() then pick the body and upper-body
 * sequences. Positions carry 8 fractional bits, so `>> 8` gives pixels. draw() renders both
 * tracks, the health bar, the shot tracer and the speech bubble.
 */
package unnamed;

public class PlayerUnit extends ObjectScript {

  /**
   * Movement step size; moveStep and walkPath halve it while crouching and scale it by the
   * direction unit tables.
   */
  public int maxSpeed;
  /**
   * Direction index 0..7 used to index the per-direction frame tables; readKeyDirection uses 8 to
   * mean no direction.
   */
  public int facing;
  public int health;
  public int maxHealth;
  public int regenAmount;
  public int regenInterval;
  /**
   * Ticks since creation; it drives regeneration timing and the three-tick refire rhythm in state
   * 2.
   */
  public int tickCount;
  /**
   * Tick of the last shot; state 2 refires only when tickCount is exactly three past this value.
   */
  public int lastAttackTick;
  /**
   * Set to 5 by takeDamage and counted down each tick; draw shows the hit effect for the player
   * while it is positive.
   */
  public int hitFlashTimer;
  public int hitDirection;
  /**
   * Decremented each tick while positive; draw skips the health-bar background when bit 2 is set.
   */
  public int statusFlags;
  /**
   * Counts ticks of an open follow-up melee window; update closes the window once this passes 25.
   */
  public int attackPendingTicks;
  /**
   * Body layer, always drawn; actionTrack is the upper-body layer, drawn only when
   * showsActionTrack() allows it.
   */
  public AnimationPlayer moveTrack = new AnimationPlayer();
  public AnimationPlayer actionTrack = new AnimationPlayer();
  /**
   * Sprite variants read by decode; selectSlot chooses one of them from the level flags and the
   * weapon type.
   */
  public int defaultVariant;
  public int machineGunVariant;
  public int unarmedVariant;
  public int areaVariant;
  /**
   * Aiming and target object. decode writes its speeds, so it must be assigned before decode runs;
   * selectSlot tolerates null.
   */
  public PursuitController controller;
  public Tile meleeTarget;
  public boolean crouching;
  public boolean autoFiring;
  public boolean killedByBlast;
  public boolean dying;
  public boolean inMelee;
  public boolean attackPending;
  public boolean attackDone;
  // Weapon slots (up to 5)
  public ObjectScript[] weapons;
  /**
   * Reserve ammo per slot; clipAmmo holds the rounds in the loaded clip and is refilled from this
   * reserve by reloadClip.
   */
  public short[] ammo;
  public byte[] clipAmmo;
  /**
   * Number of filled slots. nextSlot takes the slot index modulo this count, so it needs at least
   * one weapon.
   */
  public int weaponCount;
  public int currentSlot;
  // Pathfinding
  public int pathLength;
  public int pathStep;
  public short[] pathX;
  public short[] pathY;
  // Phase of state 4 (opening), then a jump's landing point
  public byte openingPhase;
  /**
   * Target of a jump (state 7) in position units, set by findLanding or walkPath before the jump
   * starts.
   */
  public int landingX;
  public int landingY;
  public static boolean blastHit = false;
  /**
   * Mounted-gun object offered by setNearbyGun; update drops it once the gun is idle and the unit
   * is not at it.
   */
  public Soldier nearbyGun;
  public Actor nearbyHidingPlace;
  public int speechTextId;
  public int speechTimer;
  /**
   * Ring buffer of 16 speech text ids, with zero marking a free slot; queueSpeech writes at
   * queueTail and pollSpeech reads at queueHead.
   */
  public short[] speechQueue;
  public int queueHead;
  public int queueTail;
  /**
   * Ticks left before another hit remark may be queued; fireWeapon sets it to 120.
   */
  public int speechDelay;
  /**
   * Set by computeTracer and cleared by draw after drawing it once, so each shot's tracer shows
   * for a single frame.
   */
  public boolean tracerVisible;
  public int lineX1;
  public int lineY1;
  public int lineX2;
  public int lineY2;
  /**
   * Pixel offset of the muzzle, taken from the fire sprite for the current direction, refreshed
   * whenever updateFrame switches sequence.
   */
  public int muzzleOffsetX;
  public int muzzleOffsetY;
  /**
   * Set to 6 by each facing change; in state 1 a new key direction is applied only once this has
   * counted down to zero.
   */
  public int turnDelay;
  /**
   * Sequence id tables, most indexed by facing; hitDirection indexes effectFrames and
   * objectiveArrowFrames takes a direction below 16.
   */
  public static int[] dashFrames;
  public static int[] openingFrames;
  public static int[] hitFrames;
  public static int[] idleFrames;
  public static int[] walkFrames;
  public static int[] readyFrames;
  public static int[] crouchReadyFrames;
  public static int[] crouchIdleFrames;
  public static int[] crouchWalkFrames;
  public static int[] defaultFrames;
  public static int[] standFrames;
  public static int[] reloadFrames;
  public static int[] crouchReloadFrames;
  public static int[] aimFrames;
  public static int[] guardFrames;
  public static int[] fireFrames;
  public static int[] crouchFireFrames;
  public static int[] areaAimFrames;
  public static int[] areaFireFrames;
  public static int[] crouchAreaFireFrames;
  public static int[] areaReloadFrames;
  public static int[] crouchAreaReloadFrames;
  public static int[] machineGunAimFrames;
  public static int[] machineGunFireFrames;
  public static int[] crouchMachineGunFireFrames;
  public static int[] machineGunReloadFrames;
  public static int[] crouchMachineGunReloadFrames;
  public static int[] thrownAimFrames;
  public static int[] thrownFireFrames;
  public static int[] crouchThrownFireFrames;
  public static int[] fallFrames;
  public static int[] blastFallFrames;
  public static int[] gunnerFrames;
  public static int[] effectFrames;
  public static int[] gatherFrames;
  public static int[] hurtFrames;
  public static int[] stunFrames;
  public static int[] enterCoverFrames;
  public static int[] objectiveArrowFrames;
  public long lastAttackKeyTime = 0L;
  /**
   * Speech text ids; onHurt picks at random from the three hurt tables by health band, and
   * fireWeapon from the kill and hit tables.
   */
  private static final int[] hurtSpeechHigh = new int[]{84, 85, 86};
  private static final int[] hurtSpeechMid = new int[]{87, 88, 89};
  private static final int[] hurtSpeechLow = new int[]{90, 91, 92};
  private static final int[] killSpeech = new int[]{96, 97, 98};
  private static final int[] hitSpeech = new int[]{93, 94, 95};

  /**
   * Starts idle and unarmed with an empty speech ring and empty path buffers; controller stays
   * null until assigned.
   */
  public PlayerUnit() {
    super(2);
    state = 0;
    facing = 0;
    tickCount = 0;
    crouching = false;
    autoFiring = false;
    killedByBlast = false;
    tracerVisible = false;
    dying = false;
    inMelee = false;
    attackPending = false;
    attackDone = false;
    pathLength = 0;
    openingPhase = 0;
    hitFlashTimer = 0;
    attackPendingTicks = 0;
    speechTextId = 0;
    speechTimer = 0;
    speechQueue = new short[16];
    queueHead = 0;
    queueTail = 0;
    speechDelay = 0;
    pathX = new short[96];
    pathY = new short[96];
    weapons = new ObjectScript[5];

    int i = 0;
    do {
      weapons[i] = null;
    } while (++i < 5);
    ammo = new short[5];
    clipAmmo = new byte[5];
    nearbyGun = null;
    nearbyHidingPlace = null;
    meleeTarget = null;
    currentSlot = 0;
  }

  /**
   * Reads the record in stream order; any exception is printed and leaves the fields read so far
   * in place.
   */
  public void decode(DataReader reader) {
    try {
      tag = reader.read() & 0xFF;
      readHeader(reader);
      // Health starts full, as both values come from the same unsigned 16-bit field.
      maxHealth = health = reader.readUnsignedShort() & 0xFFFF;
      regenAmount = reader.read() & 0xFF;
      regenInterval = reader.read() & 0xFF;
      maxSpeed = reader.read() & 0xFF;
      moveTrack.animId = reader.read();
      actionTrack.animId = moveTrack.animId;
      // The variant bytes are sign-extended by the byte cast.
      defaultVariant = (byte) reader.read();
      machineGunVariant = (byte) reader.read();
      areaVariant = (byte) reader.read();
      unarmedVariant = (byte) reader.read();
      byte weaponId;
      for (int i = 0; i < 3; i++) {
        // A weapon id byte of 255 becomes -1 after the byte cast and marks an empty record.
        if ((weaponId = (byte) (reader.read() & 255)) != -1) {
          weapons[weaponCount] = GameCanvas2.findWeaponType(weaponId);
          ammo[weaponCount] = (short) reader.readUnsignedShort();
          // The clip starts at the lesser of the reserve and the weapon's clip size; for example,
          // a reserve of 4 with clip size 10 gives 4.
          clipAmmo[weaponCount] = (byte) Math.min(ammo[weaponCount], weapons[weaponCount].data[4]);
          weaponCount++;
        } else {
          // The ammo field of an empty record is still read, so the next record stays aligned in
          // the stream.
          reader.readUnsignedShort();
        }
      }
      selectSlot(currentSlot);

      // nextSlot always runs at least once. With two loaded slots that both have ammo, the unit
      // starts on slot 1. With one weapon, (0+1)%1 returns to slot 0. If no slot has ammo, the
      // loop stops after weaponCount+1 tries.
      int attempts = 0;
      do {
        nextSlot();
        attempts++;
      } while (ammo[currentSlot] <= 0 && attempts <= weaponCount);
      controller.machineGunSlowSpeed = reader.readUnsignedShort() & 0xFFFF;
      // controller.speed is assigned again two lines down, so it ends up equal to fastSpeed.
      controller.machineGunFastSpeed = controller.speed = reader.readUnsignedShort() & 0xFFFF;
      controller.slowSpeed = reader.readUnsignedShort() & 0xFFFF;
      controller.fastSpeed = controller.speed = reader.readUnsignedShort() & 0xFFFF;
      autoFiring = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Variants 10 and 11 both play as 7; variants 2, 3, 4 and 8 also reset both tracks to bank 0,
   * while other variants keep the bank.
   */
  public final void setVariant(int variant) {
    int mappedVariant = variant;
    if (variant == 10 || variant == 11) {
      mappedVariant = 7;
    }
    moveTrack.variant = mappedVariant;
    actionTrack.variant = mappedVariant;
    if (variant == 2 || variant == 3 || variant == 4 || variant == 8) {
      moveTrack.bank = 0;
      actionTrack.bank = 0;
    }
  }

  /**
   * Each line is shown for 30 ticks. The queue is polled only once the timer is at zero, and an
   * empty poll sets speechTextId to -1.
   */
  public final void tickSpeech() {
    if (speechDelay > 0) {
      speechDelay--;
    }
    if (speechTimer > 0) {
      speechTimer--;
    } else if ((speechTextId = pollSpeech()) != -1) {
      speechTimer = 30;
    }
  }

  /**
   * There is no fullness check: a 17th pending entry wraps onto the head slot and overwrites it.
   * An id of 0 would read back as empty.
   */
  public final void queueSpeech(int textId) {
    speechQueue[queueTail] = (short) textId;
    queueTail = (queueTail + 1) % 16;
  }

  /**
   * A zero at the head means the queue is empty; clearing the slot after reading frees it for
   * queueSpeech.
   */
  public final int pollSpeech() {
    int result = -1;
    if (speechQueue[queueHead] != 0) {
      result = speechQueue[queueHead];
      speechQueue[queueHead] = 0;
      queueHead = (queueHead + 1) % 16;
    }
    return result;
  }

  /**
   * Sets both tracks to the idle and default sequences for the current facing, then measures a
   * frame of the controller's crosshair sprite.
   */
  public void updateAnimation() {
    moveTrack.setSequence(idleFrames[facing % 8]);
    actionTrack.setSequence(defaultFrames[facing % 8]);
    GameCanvas2.sprites[controller.crosshairAnim.animId].measureFrame(15, 100, 100, 0);
  }

  /**
   * Rows are (key, from-direction, to-direction), applied in table order. A row from 8 gives a
   * first direction, and a later row keyed on that direction can replace it when its key is also
   * held. The result stays 8 when no held key matches.
   */
  public final int readKeyDirection() {
    int dir = 8;
    for (int i = 0; i < GameCanvas2.keyDirectionTable.length; i++) {
      if (isKeyHeld(GameCanvas2.keyDirectionTable[i][0])) {
        if (dir == GameCanvas2.keyDirectionTable[i][1]) {
          dir = GameCanvas2.keyDirectionTable[i][2];
        }
      }
    }

    return dir;
  }

  public final void checkAttackInput() {
    // The attack key is debounced to one action per 200 ms of wall-clock time. The branches below
    // are checked in priority order and each one returns.
    if (System.currentTimeMillis() - lastAttackKeyTime > 200L && isKeyPressed(4112)) {
      lastAttackKeyTime = System.currentTimeMillis();
      // While hidden, the key strikes a marked target from cover, or else leaves the hiding place.
      if (state == 13) {
        if (meleeTarget != null) {
          inMelee = true;
          controller.updateIcon();
          setState(2);
        } else {
          setState(15);
        }
        return;
      }
      // This finishes the follow-up melee: the target is counted and set to state 1. setState
      // ignores a switch to the current state, so going through 0 makes the later setState(2)
      // restart state 2. attackDone makes the next update close the window.
      if (attackPending) {
        if (meleeTarget != null) {
          GameCanvas2.meleeKills++;
          GameCanvas2.achievementPending = true;
          meleeTarget.setState(1);
          meleeTarget = null;
          setState(0);
        }
        setState(2);
        inMelee = false;
        attackDone = true;
        return;
      }
      // A melee-ready unit attacks in melee unless it is already firing, reloading or manning a
      // gun.
      if (state != 2 && state != 3 && state != 8 && inMelee) {
        setState(2);
        return;
      }
      // When the controller is in state 0, a hiding place nearby takes priority over an active
      // charge spot, and both take priority over firing.
      if (controller.state == 0) {
        if (nearbyHidingPlace != null) {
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
      // Ranged attack: fire if the clip has rounds, reload if only the reserve has any, and do
      // nothing when both are empty.
      if (state != 2 && state != 3 && state != 8) {
        if (clipAmmo[currentSlot] > 0) {
          setState(2);
        } else if (ammo[currentSlot] > 0) {
          setState(3);
        }
      }
    }

  }

  /**
   * Called on refire: fires while the clip has rounds, otherwise reloads, and falls back to idle
   * once the reserve is also empty.
   */
  public final void fireOrReload() {
    if (clipAmmo[currentSlot] > 0) {
      fireWeapon();
    } else {
      if (ammo[currentSlot] > 0) {
        setState(3);
      } else {
        setState(0);
      }
    }
  }

  /**
   * Every key query reports false in mode 1, which blocks all input; this one is the "was pressed"
   * query, and isKeyHeld wraps the "is pressed" query.
   */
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
    // turnDelay keeps counting down to -1 and then stops.
    if (turnDelay >= 0) {
      turnDelay--;
    }
    if (hitFlashTimer > 0) {
      hitFlashTimer--;
    }
    if (statusFlags > 0) {
      statusFlags--;
    }
    // The counter advances only while attackPending is set, and the window closes after 27 ticks
    // or as soon as attackDone is set.
    if (attackPending && attackPendingTicks++ > 25 || attackDone) {
      attackPending = false;
      attackDone = false;
      attackPendingTicks = 0;
    }
    tickSpeech();
    tickCount++;
    // Heals regenAmount every regenInterval ticks, capped at maxHealth; for example, interval 30
    // and amount 2 add 2 every 30 ticks. An interval of zero would throw on the modulo.
    if (tickCount % regenInterval == 0) {
      health += regenAmount;
      if (health > maxHealth) {
        health = maxHealth;
      }
    }
    // The search is skipped while the unit is hidden, entering or leaving hiding, so the current
    // place is kept.
    if (state != 13 && state != 14 && state != 15) {
      nearbyHidingPlace = null;
      for (int i = 0; i < GameCanvas2.hidingPlaceCount; i++) {
        // measureFrame fills Sprite.frameBounds. The horizontal centre of the bounds, shifted into
        // position units, offsets the place's x. For example, bounds 10..30 give 20 px, which is
        // 5120. The first place within data[4] pixels wins.
        GameCanvas2.sprites[GameCanvas2.hidingPlaces[i].data[0]].measureFrame(GameCanvas2.hidingPlaces[i].data[1], 0, 0, 0);

        if (GameMath.approxDistance(GameCanvas2.hidingPlaces[i].posX + (Sprite.frameBounds[0] + (Sprite.frameBounds[2] - Sprite.frameBounds[0] >> 1) << 8) - posX, GameCanvas2.hidingPlaces[i].posY - posY) < GameCanvas2.hidingPlaces[i].data[4] << 8) {
          nearbyHidingPlace = GameCanvas2.hidingPlaces[i];
          break;
        }
      }

    }
    if (nearbyHidingPlace != null) {
      nearbyHidingPlace.update();
    }
    moveTrack.advance();
    // Key handling is skipped while dying, hidden or in the opening sequence.
    if (state != 6 && state != 13 && state != 4) {
      // At a gun, key 32 mounts it or steps off it and ends the tick either way. Elsewhere it
      // cycles the weapon unless the player unit is in melee.
      if (isKeyPressed(32)) {
        if (nearbyGun != null) {
          if (state != 8) {
            if (nearbyGun.setPlayerControlled(true)) {
              setState(8);
              return;
            }
          } else {
            setState(0);
          }
          return;
        } else {
          if (!GameCanvas2.player.inMelee && !GameCanvas2.player.attackPending) {
            GameCanvas2.weaponEmpty = false;
            nextSlot();
          }
        }
      }
      // Key 128 starts a reload, except while gunning, on levels whose flag bit 2 is set, or with
      // weapon type 3.
      if (isKeyPressed(128) && state != 8 && !GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2) && currentWeaponType() != 3) {
        setState(3);
      }
      actionTrack.advance();
      // During automatic fire the upper layer advances up to five frames per tick, stopping early
      // once it finishes.
      if (autoFiring) {
        for (int i = 0; i < 4 && !actionTrack.isFinished(); i++) {
          actionTrack.advance();
        }
      }
    }
    switch (state) {
      case 0: {
        // In key-aim mode the unit turns to follow the aim. Otherwise any key direction turns the
        // unit and starts walking, and the break skips this tick's attack check.
        if (controller.targetMode == 1) {
          controller.moveAimByKeys();
          int direction;
          if ((direction = getDirection()) != facing) {
            setFacing(direction);
          }
        } else {
          int keyDir;
          if ((keyDir = readKeyDirection()) != 8) {
            int previousFacing = facing;
            setFacing(keyDir);
            if (previousFacing != keyDir) {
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
        int keyDir;
        if ((keyDir = readKeyDirection()) == 8) {
          setState(0);
        } else {
          int previousFacing = facing;
          // turnDelay holds the old heading for six ticks after a turn, and moveStep keeps moving
          // along the held facing meanwhile.
          if (turnDelay <= 0) {
            setFacing(keyDir);
          }
          if (previousFacing != keyDir) {
            controller.tick();
          }
          moveStep();
        }
        boolean wasCrouching = crouching;
        // Cover is re-tested every step. setCrouching returns to state 0 on a change, so a fresh
        // crouch is then moved on to the slide into cover (state 10).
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
        // When a melee blow's body animation reaches its last frame, the first other living
        // on-screen enemy within 17920 (70 px) becomes the next target and opens a follow-up
        // window.
        if (inMelee && !attackPending && moveTrack.frameIndex >= moveTrack.getFrameCount() - 1) {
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
        // While a melee target is held, firing is skipped; the kill lands when the body animation
        // finishes.
        if (meleeTarget != null) {
          if (moveTrack.isFinished()) {
            GameCanvas2.meleeKills++;
            GameCanvas2.achievementPending = true;
            meleeTarget.setState(1);
            meleeTarget = null;
            inMelee = false;
            setState(0);
          }
          break;
        }
        // Holding the key refires every three ticks: a shot at tick 100 refires at 103 and again
        // at 106. Weapon type 0 also switches on automatic fire, damped aiming and camera
        // following.
        if (tickCount - lastAttackTick == 3 && isKeyHeld(4112)) {
          if (currentWeaponType() == 0) {
            autoFiring = true;
            controller.setDamped(true);
            Camera.setFollowing(true);
          }

          fireOrReload();
        }
        if (actionTrack.isFinished() && !isKeyHeld(4112)) {
          setState(0);
        }

        controller.tick();
        break;
      }
      case 3: {
        // The clip is filled only once the reload animation has finished; leaving earlier leaves
        // the clip as it was.
        if (actionTrack.isFinished()) {
          reloadClip();
          setState(0);
        }

        controller.tick();
        break;
      }
      case 4:
        // Phase 0 plays the opening and then the hit sequence (phase 1). Phase 1 waits for
        // finishOpening. In phase 2, flag bit 4096 (set by resetAnimation) is cleared when the
        // animation ends.
        if (moveTrack.isFinished() && openingPhase == 0) {
          moveTrack.setSequence(hitFrames[facing]);
          openingPhase = 1;
        }

        if (moveTrack.isFinished() && openingPhase == 2) {
          moveTrack.flags &= -4097;
          setState(0);
        }
        break;
      case 5:
        walkPath();
        break;
      case 6:
        // When the death animation ends, the game switches to mode 2.
        if (moveTrack.isFinished()) {
          GameCanvas2.setMode(2);
        }
        break;
      case 7:
        // A death during the jump was deferred through the dying flag and is applied here;
        // otherwise the unit snaps to the landing point.
        if (moveTrack.isFinished()) {
          setCrouching(false);
          if (dying) {
            setState(6);
          } else {
            posX = landingX;
            posY = landingY;
            setState(0);
          }
        } else if (moveTrack.frameIndex > 3) {
          int remaining;
          // From frame 4 on, the remaining gap is split evenly over the frames left. A 1024 gap
          // with 4 frames left moves 256 per tick, and the final frame snaps to the landing point.
          if ((remaining = moveTrack.getFrameCount() - moveTrack.frameIndex - 1) > 0) {
            posX += (landingX - posX) / remaining;
            posY += (landingY - posY) / remaining;
          } else {
            posX = landingX;
            posY = landingY;
          }
        }
        break;
      case 8:
        checkAttackInput();
        // The gunner is pinned to the gun's seat and turned to its heading each tick.
        nearbyGun.chooseHeading();
        posX = nearbyGun.getGunnerX();
        posY = nearbyGun.getGunnerY();
        setFacing(nearbyGun.heading);
        break;
      case 10: {
        // Slides forward until the next cell is blocked or would overlap a living enemy. The
        // return also skips the end-of-tick melee and gun checks.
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
        // While hidden, the first living enemy within data[5] pixels of the hiding place becomes
        // the melee target, and the controller goes to state 2. The target is dropped again once
        // it moves out of that radius.
        if (meleeTarget == null) {
          for (int actorIndex = 0; actorIndex < GameCanvas2.nearbyEnemyCount; actorIndex++) {
            Tile candidate;
            if ((candidate = GameCanvas2.enemies[GameCanvas2.nearbyEnemies[actorIndex]]).state != 1 && candidate.state != 17 && GameMath.approxDistance(candidate.posX - nearbyHidingPlace.posX, candidate.posY - nearbyHidingPlace.posY) <= nearbyHidingPlace.data[5] << 8) {
              meleeTarget = candidate;
              controller.target = meleeTarget;
              controller.setState(2);
              inMelee = true;
              controller.updateIcon();
              break;
            }
          }
        } else if (GameMath.approxDistance(meleeTarget.posX - nearbyHidingPlace.posX, meleeTarget.posY - nearbyHidingPlace.posY) > nearbyHidingPlace.data[5] << 8) {
          meleeTarget = null;
          inMelee = false;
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
        // When the animation ends, only the first active charge spot is triggered. The extra
        // advance plays this animation at double speed.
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
    // Outside state 2, melee readiness is re-derived each tick: the unit must be locked on, not in
    // key-aim mode, and within 10240 (40 px) of a living target.
    if (state != 2) {
      inMelee = false;
      if (!attackPending && !inMelee && controller.isLockedOn() && controller.targetMode != 1 && controller.target != null && controller.target.state != 1 && controller.target.state != 17 && GameMath.approxDistance(posX - controller.target.posX, posY - controller.target.posY) < 10240) {
        inMelee = true;
        controller.updateIcon();
      }
    }

    // The offer of a gun is withdrawn once the gun is idle and no one is at it.
    if (nearbyGun != null && nearbyGun.state == 0 && !nearbyGun.isPlayerAtGun()) {
      nearbyGun = null;
    }

  }

  /**
   * Refills the clip to the lesser of the reserve and the clip size (reserve 7 with clip size 10
   * gives 7); the reserve itself is not reduced here.
   */
  public final void reloadClip() {
    clipAmmo[currentSlot] = (byte) Math.min(ammo[currentSlot], clipSize());
  }

  /**
   * The upper layer is hidden during melee, opening, death, jumps, state 9, cover slides, hiding
   * and charging. It is forced on for reloading and gunning, and otherwise hidden only while
   * crouching.
   */
  public final boolean showsActionTrack() {
    switch (state) {
      case 2:
        if (!inMelee && !attackPending) {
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
    // Nothing is drawn while hidden.
    if (state != 13) {

      int pixelX = posX >> 8;
      int pixelY = posY >> 8;
      if (GameCanvas2.mapType == 1 && state != 6 && state != 9 && type == 2) {
        int arrowFrame;
        // The objective arrow points along the active trigger's direction when one exists, and
        // otherwise uses frame 34.
        if (GameCanvas2.activeTrigger != -1 && GameCanvas2.activeTriggerDirection < 16) {
          arrowFrame = objectiveArrowFrames[GameCanvas2.activeTriggerDirection];
        } else {
          arrowFrame = 34;
        }

        GameCanvas2.sprites[8].drawFrame(arrowFrame, (posX >> 8) - Camera.cameraX, (posY >> 8) - Camera.cameraY, 0);
      }

      moveTrack.drawCurrent(graphics, pixelX, pixelY);
      if (showsActionTrack()) {
        actionTrack.drawCurrent(graphics, pixelX, pixelY);
      }
      // The overlays below are skipped in states 6 and 9.
      if (!(state == 6 || state == 9)) {

        if (GameCanvas2.mapType == 1) {

          if (tracerVisible) {
            graphics.setColor(16777215);
            graphics.drawLine((lineX1 >> 8) - Camera.cameraX, (lineY1 >> 8) - Camera.cameraY, (lineX2 >> 8) - Camera.cameraX, (lineY2 >> 8) - Camera.cameraY);
            tracerVisible = false;
          }
          // The bar is shown for the player, or for any unit at or below half health. Its width is
          // 36*health/maxHealth, so 50 of 100 draws 18 px inside a 40x5 background.
          if (GameCanvas2.mode != 1 && (this == GameCanvas2.player || health <= maxHealth >> 1)) {
            if ((statusFlags & 2) == 0) {
              GameCanvas2.fillColorRect(graphics, 0, (posX >> 8) - Camera.cameraX - 20, (posY >> 8) - Camera.cameraY - 55, 40, 5);
            }

            int barWidth = 36 * health / maxHealth;
            GameCanvas2.fillColorRect(graphics, 65280, (posX >> 8) - Camera.cameraX - 18, (posY >> 8) - Camera.cameraY - 54, barWidth, 3);
          }
          if (hitFlashTimer > 0 && GameCanvas2.player == this) {
            GameCanvas2.sprites[10].drawFrame(effectFrames[hitDirection], (posX >> 8) - Camera.cameraX, (posY >> 8) - Camera.cameraY, 0);
          }
          // The speech line is fetched by id and wrapped to 120 px above the unit every frame
          // while speechTimer runs.
          if (speechTimer > 0) {
            Dispatcher.setFont(GameCanvas2.fonts[0]);
            Dispatcher.getString(speechTextId, GameCanvas2.currentText);
            GameCanvas2.wrappedLines = Dispatcher.wrapText(GameCanvas2.currentText, GameCanvas2.wrappedLines, 120, (short) 124);
            Dispatcher.drawWrappedText(GameCanvas2.currentText, GameCanvas2.wrappedLines, 1, GameCanvas2.wrappedLines[0], (posX >> 8) - Camera.cameraX, (posY >> 8) - Camera.cameraY - 55, 33);
          }
        }
      }

    }
  }

  /**
   * Takes the first frame of the fire sequence for this direction and returns the x offset of that
   * frame's last part. Directions 8 and above return 0 here, and 40 for y.
   */
  public static final int getMuzzleOffsetX(int dir) {
    if (dir < 8) {
      Sprite sprite;
      short frameId = (sprite = GameCanvas2.sprites[0]).sequenceFrames[sprite.sequenceStarts[fireFrames[dir]]];
      return sprite.partX[sprite.frameStarts[frameId + 1] - 1];
    } else {
      return 0;
    }
  }

  public static final int getMuzzleOffsetY(int dir) {
    if (dir < 8) {
      Sprite sprite;
      short frameId = (sprite = GameCanvas2.sprites[0]).sequenceFrames[sprite.sequenceStarts[fireFrames[dir]]];
      return sprite.partY[sprite.frameStarts[frameId + 1] - 1];
    } else {
      return 40;
    }
  }

  public final void updateFrame() {
    int frame;
    // Only a change of sequence resets the upper layer. Its frame index follows the body's frame
    // modulo its own length, so both layers stay in step. The zero check avoids a modulo by zero.
    if ((frame = pickFrame(getDirection())) != actionTrack.sequence) {
      actionTrack.setSequence(frame);
      if (actionTrack.getFrameCount() != 0) {
        actionTrack.setFrameIndex(moveTrack.frameIndex % actionTrack.getFrameCount());
      }

      muzzleOffsetX = getMuzzleOffsetX(getDirection());
      muzzleOffsetY = getMuzzleOffsetY(getDirection());
    }
  }

  /**
   * Picks the upper-body sequence from state, crouch, lock-on and weapon type. Level flag bit 2
   * suppresses every aim pose. Reloading has no type-3 table, so type 3 falls back to
   * reloadFrames.
   */
  public final int pickFrame(int dir) {
    switch (state) {
      case 0:
        if (!crouching) {
          if (controller.isLockedOn() && !GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2)) {
            switch (currentWeaponType()) {
              case 1:
                return machineGunAimFrames[dir];
              case 2:
                return areaAimFrames[dir];
              case 3:
                return thrownAimFrames[dir];
              default:
                return aimFrames[dir];
            }
          }
          return defaultFrames[dir];

        } else {
          return defaultFrames[dir];

        }
      case 2:
        if (!crouching) {
          switch (currentWeaponType()) {
            case 1:
              return machineGunFireFrames[dir];
            case 2:
              return areaFireFrames[dir];
            case 3:
              return thrownFireFrames[dir];
            default:
              return fireFrames[dir];
          }
        } else {
          switch (currentWeaponType()) {
            case 1:
              return crouchMachineGunFireFrames[dir];
            case 2:
              return crouchAreaFireFrames[dir];
            case 3:
              return crouchThrownFireFrames[dir];
            default:
              return crouchFireFrames[dir];
          }
        }
      case 3:
        if (!crouching) {
          switch (currentWeaponType()) {
            case 1:
              return machineGunReloadFrames[dir];
            case 2:
              return areaReloadFrames[dir];
            default:
              return reloadFrames[dir];
          }
        } else {
          switch (currentWeaponType()) {
            case 1:
              return crouchMachineGunReloadFrames[dir];
            case 2:
              return crouchAreaReloadFrames[dir];
            default:
              return crouchReloadFrames[dir];
          }
        }
      case 1:
      case 5:
        if (!crouching) {
          if (controller.isLockedOn() && !GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2)) {
            switch (currentWeaponType()) {
              case 1:
                return machineGunAimFrames[dir];
              case 2:
                return areaAimFrames[dir];
              case 3:
                return thrownAimFrames[dir];
              default:
                return aimFrames[dir];
            }
          }
          return standFrames[dir];

        } else {
          return defaultFrames[dir];

        }
      case 8:
        return gunnerFrames[dir];
      case 12:
        if (!crouching) {
          switch (currentWeaponType()) {
            case 1:
              return machineGunFireFrames[dir];
            case 2:
              return areaFireFrames[dir];
            case 3:
              return thrownFireFrames[dir];
            default:
              return fireFrames[dir];
          }
        } else {
          switch (currentWeaponType()) {
            case 1:
              return crouchMachineGunFireFrames[dir];
            case 2:
              return crouchAreaFireFrames[dir];
            case 3:
              return crouchThrownFireFrames[dir];
            default:
              return crouchFireFrames[dir];
          }
        }
      default:
        return defaultFrames[dir];
    }
  }

  /**
   * Gunners, area weapons (type 2) and path walking use the body facing; everything else follows
   * the controller's aim direction.
   */
  public final int getDirection() {
    if (state == 8 || currentWeaponType() == 2 || state == 5) {
      return facing;
    }

    return controller.getAimDirection();
  }

  public void setState(int newState) {
    // Re-entering the current state is ignored, so callers that need an animation restart pass
    // through another state first.
    if (newState == state) {
      return;
    }
    switch (state) {
      // Leaving the attack state resumes the controller and ends automatic fire.
      case 2:
        controller.setPaused(false);
        if (autoFiring) {
          autoFiring = false;
          controller.setDamped(false);
          Camera.setFollowing(false);
        }
        break;
      case 8:
        if (nearbyGun != null) {
          nearbyGun.setPlayerControlled(false);
        }
        break;
      case 13:
        nearbyHidingPlace.setState(0);
        break;
    }

    state = newState;
    switch (state) {
      case 1:
        resetAnimation();
        break;
      case 2:
        // Entering a ranged attack fires at once and pauses the controller; entering melee copies
        // the controller's target into meleeTarget.
        if (!inMelee && !attackPending) {
          fireWeapon();
          controller.setPaused(true);
        } else {
          meleeTarget = controller.target;
        }

        resetAnimation();
        break;
      case 4:
        openingPhase = 0;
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
        // Only type 2 occupies the hiding place and restarts its animation; other types enter
        // state 13 without either.
        if (type == 2) {
          nearbyHidingPlace.setState(1);

          resetAnimation();
        }
        break;
      default:
        resetAnimation();
        break;
    }

  }

  /**
   * Each actual turn restarts the body animation and blocks the next key turn for six ticks.
   */
  public final void setFacing(int newFacing) {
    if (facing == newFacing) {
      return;
    }
    turnDelay = 6;
    facing = newFacing;
    resetAnimation();
  }

  public final void resetAnimation() {
    // Clears flag bits 2048 and 4096 first, so only the states below that set them keep them.
    moveTrack.flags &= -2049;
    moveTrack.flags &= -4097;
    switch (state) {
      case 0:
        if (!crouching) {
          if (controller.isLockedOn()) {
            moveTrack.setSequence(readyFrames[facing]);
          } else {
            moveTrack.setSequence(idleFrames[facing]);
          }
        } else {
          moveTrack.setSequence(crouchIdleFrames[facing]);
        }
        break;
      case 1:
        if (!crouching) {
          moveTrack.setSequence(walkFrames[facing]);
        } else {
          moveTrack.setSequence(crouchWalkFrames[facing]);
        }
        break;
      case 2:
        if (attackPending) {
          moveTrack.setSequence(stunFrames[facing]);
        } else if (inMelee) {
          moveTrack.setSequence(hurtFrames[facing]);
        } else if (!crouching) {
          moveTrack.setSequence(readyFrames[facing]);
        } else {
          moveTrack.setSequence(crouchReadyFrames[facing]);
        }
        break;
      case 3:
        if (!crouching) {
          moveTrack.setSequence(readyFrames[facing]);
        } else {
          moveTrack.setSequence(crouchReadyFrames[facing]);
        }
        break;
      case 4:
        switch (openingPhase) {
          case 0:
            moveTrack.setSequence(openingFrames[facing]);
            break;
          case 1:
            moveTrack.setSequence(hitFrames[facing]);
            break;
          case 2:
            moveTrack.flags |= 4096;
            moveTrack.setSequence(openingFrames[facing]);
            break;
        }

        updateFrame();
        return;
      case 5:
        if (!crouching) {
          moveTrack.setSequence(walkFrames[facing]);
        } else {
          moveTrack.setSequence(crouchWalkFrames[facing]);
        }
        break;
      case 6:
        if (killedByBlast) {
          moveTrack.setSequence(blastFallFrames[facing]);
        } else {
          moveTrack.setSequence(fallFrames[facing]);
        }
        moveTrack.flags |= 2048;
        break;
      case 7:
        moveTrack.setSequence(dashFrames[facing]);
        break;
      case 8:
        moveTrack.setSequence(readyFrames[facing]);
        break;
      case 10:
        moveTrack.setSequence(enterCoverFrames[facing]);
        break;
      case 12:
        if (!inMelee) {
          if (!crouching) {
            moveTrack.setSequence(readyFrames[facing]);
          } else {
            moveTrack.setSequence(crouchReadyFrames[facing]);
          }
        } else {
          moveTrack.setSequence(hitFrames[facing]);
        }
        break;
      case 14:
        moveTrack.setSequence(268);
        break;
      case 15:
        moveTrack.setSequence(269);
        break;
      case 16:
        moveTrack.setSequence(hitFrames[facing]);
        moveTrack.flags |= 2048;
        break;
    }

    // Runs after every sequence choice so the upper layer matches the new body sequence.
    updateFrame();
  }

  /**
   * A change of posture returns to idle, which rebuilds both animations.
   */
  public final void setCrouching(boolean crouch) {
    if (crouching != crouch) {
      crouching = crouch;
      setState(0);
    }
  }

  public final void moveStep() {
    // Enemy contact blocks a step only when the new spot overlaps and the current spot does not,
    // so a unit already overlapping can walk free.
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

    // Low cover with a landing cell beyond it starts a jump (state 7). A blocked cell tries a side
    // step and stays put if none is found. An open cell still steers early when the cell one more
    // step ahead is blocked.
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
    // The clamp uses the active area's bounds when areaMaxX is set and the whole map otherwise; a
    // unit at y 5 px with minY 0 is pushed to 2560.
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
    // Checks for open cells 1 to 3 cells sideways of the goal, left first. On that side it prefers
    // the 45-degree step and then the 90-degree one. Facing 0 tries 7 then 6 on the left and 1
    // then 2 on the right, and the result is 8 when nothing fits.
    int step = crouching ? maxSpeed >> 1 : maxSpeed;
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
    int stepX;
    int stepY;
    // Uses the segment ahead, or the last segment at the path's end; a path of a single cell falls
    // back to getDirection.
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
    // At the path end a walker (type 16) runs its point script once; setting it to -1 keeps it
    // from running again. The unit then settles into cover or stands, idle.
    if (pathStep >= pathLength - 1) {
      pathStep = 0;
      pathLength = 0;
      PathWalker walker;
      if (type == 16 && ((walker = (PathWalker) this).pointFlags[walker.pointIndex] & 512) != 0 && walker.pointScripts[walker.pointIndex] > 0) {
        GameCanvas2.scriptVm.spawn(walker.pointScripts[walker.pointIndex], -1);
        walker.pointScripts[walker.pointIndex] = -1;
      }

      setCrouching(GameCanvas2.isNearCover(posX >> 8, posY >> 8, facing, crouching));
      setState(0);
      resetAnimation();
    } else {
      // A next cell of value 1 followed by a cell of value 15 is jumped: the unit faces the cell
      // two steps ahead, skips both steps and enters state 7.
      if (pathStep < pathLength - 3 && TileMap.cellAt(pathY[pathStep + 1] * TileMap.mapWidth + pathX[pathStep + 1]) == 1 && TileMap.cellAt(pathY[pathStep + 2] * TileMap.mapWidth + pathX[pathStep + 2]) == 15) {
        landingX = pathX[pathStep + 2] * TileMap.collisionCellHeight << 8;
        landingY = pathY[pathStep + 2] * TileMap.collisionCellWidth << 8;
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
          // A straight step of 2 moves 512 units (2 px); a diagonal step moves 358 on each axis.
          posX += dx * step << 8;
          posY += dy * step << 8;
        }

        // The step index advances once the unit passes the next cell's pixel coordinate along the
        // axis it is moving on.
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
      // This repeats the end-of-path handling so the unit stops on the same tick it reaches the
      // last cell.
      if (pathStep >= pathLength - 1) {
        pathStep = 0;
        pathLength = 0;
        PathWalker walker;
        if (type == 16 && ((walker = (PathWalker) this).pointFlags[walker.pointIndex] & 512) != 0 && walker.pointScripts[walker.pointIndex] > 0) {
          GameCanvas2.scriptVm.spawn(walker.pointScripts[walker.pointIndex], -1);
          walker.pointScripts[walker.pointIndex] = -1;
        }
        setCrouching(GameCanvas2.isNearCover(posX >> 8, posY >> 8, facing, crouching));
        setState(0);
        resetAnimation();
      }
    }
  }

  public final void startPath(int goalX, int goalY) {
    // The goal is in pixels and, like the unit position, is converted to cell indices before the
    // search; the found cells fill pathX/pathY.
    int[] costs = new int[]{15, 1};
    pathLength = PathFinder.findPath((posX >> 8) / TileMap.collisionCellWidth, (posY >> 8) / TileMap.collisionCellHeight, goalX / TileMap.collisionCellWidth, goalY / TileMap.collisionCellHeight, pathX, pathY, costs);
    pathStep = 0;
    setState(5);
  }

  public final void nextSlot() {
    selectSlot((currentSlot + 1) % weaponCount);
  }

  public final void selectSlot(int slot) {
    currentSlot = slot;
    if (controller != null) {
      controller.refreshMode();
    }

    // Level flag bit 2 forces the unarmed variant whatever the weapon; otherwise types 1 and 2
    // have their own variants and all others use the default.
    if (GameMath.testBits(GameCanvas2.levelTable[GameCanvas2.currentLevel][6], 2)) {
      setVariant(unarmedVariant);
    } else if (currentWeaponType() == 1) {
      setVariant(machineGunVariant);
    } else if (currentWeaponType() == 2) {
      setVariant(areaVariant);
    } else {
      setVariant(defaultVariant);
    }


    // In mode 1 the state is left unchanged.
    if (GameCanvas2.mode != 1) {
      setState(0);
    }
  }

  public final int currentWeaponType() {
    return weapons[currentSlot].data[0];
  }

  public final int clipSize() {
    return weapons[currentSlot].data[4];
  }

  public final int currentRange() {
    return weapons[currentSlot].shorts[0];
  }

  public final void fireWeapon() {
    // Without a target, the tracer goes to the aim point unless the branches below replace it.
    int goalX = controller.posX;
    int goalY = controller.posY;
    spendAmmo();
    lastAttackTick = tickCount;
    // Each enemy within 210 px is turned to the opposite of this unit's facing.
    for (int i = 0; i < GameCanvas2.nearbyEnemyCount; i++) {
      if (GameMath.approxDistance(posX - GameCanvas2.enemies[GameCanvas2.nearbyEnemies[i]].posX >> 8, posY - GameCanvas2.enemies[GameCanvas2.nearbyEnemies[i]].posY >> 8) < 210) {
        GameCanvas2.enemies[GameCanvas2.nearbyEnemies[i]].facing = (facing + 4) % 8;
      }
    }
    if (currentWeaponType() == 0 || currentWeaponType() == 1) {
      controller.randomizeJitter();
      // The sound plays only inside a 480x640 rectangle around the camera origin.
      if (GameMath.pointInRect(posX >> 8, posY >> 8, Camera.cameraX - 120, Camera.cameraY - 160, 480, 640)) {
        switch (currentWeaponType()) {
          case 0:
            if (autoFiring) {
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
        int multiplier = 1;
        if (Tile.isHittable(posX >> 8, posY >> 8, controller.target.posX >> 8, controller.target.posY >> 8, controller.target, this)) {
          GameCanvas2.isCoveredFrom(controller.target.posX >> 8, controller.target.posY >> 8, posX >> 8, posY >> 8, true);
          int targetHealth = controller.target.health;
          byte damage = 0;
          // The player applies the controller's damage multiplier and tracks a headshot streak.
          // Other units deal shotDamage only when a percentage roll falls below their accuracy,
          // and 0 otherwise.
          if (type == 2) {
            multiplier = controller.getDamageMultiplier();
            if (controller.isAimOnHead()) {
              GameCanvas2.headshotStreak++;
              GameCanvas2.achievementPending = true;
            } else {
              GameCanvas2.headshotStreak = 0;
            }
          } else if (GameMath.nextRandomBelow(100) < ((PathWalker) this).accuracy) {
            damage = ((PathWalker) this).shotDamage;
          }
          // Automatic fire uses data[2] without the multiplier, and single shots use data[1] times
          // the multiplier; for example, 10 with a multiplier of 2 deals 20.
          if (autoFiring && multiplier >= 1) {
            controller.target.takeDamage(type == 2 ? weapons[currentSlot].data[2] : damage, posX, posY);
          } else {
            controller.target.takeDamage(type == 2 ? weapons[currentSlot].data[1] * multiplier : damage, posX, posY);
          }
          if (this == GameCanvas2.player && currentWeaponType() == 1 && controller.target.health <= 0) {
            GameCanvas2.machineGunKills++;
            GameCanvas2.achievementPending = true;
          }
          if (this != GameCanvas2.player) {
            if (controller.target.health <= 0) {
              queueSpeech(killSpeech[GameMath.nextRandomBelow(killSpeech.length)]);
            } else if (controller.target.health != targetHealth && speechDelay == 0) {
              queueSpeech(hitSpeech[GameMath.nextRandomBelow(hitSpeech.length)]);
              speechDelay = 120;
            }
          }
          if (controller.target.health != targetHealth) {
            GameCanvas2.createEffect(controller.posX, controller.posY, 8, multiplier > 1 ? 17 : 16);
          }
        }
        // When the route is blocked, the tracer stops at that cell; x is unpacked from the low
        // byte and y from bits 16 and up.
        int hitCell = GameCanvas2.traceRoute(posX >> 8, posY >> 8, controller.target.posX >> 8, controller.target.posY >> 8, 0);
        if (hitCell != -1) {
          goalX = TileMap.collisionCellHeight * (hitCell & 0xFF) << 8;
          goalY = TileMap.collisionCellWidth * (hitCell >> 16) << 8;
        }
      } else {
        // Without a target, the tracer runs from the muzzle along the facing.
        goalX = posX + (muzzleOffsetX << 8) + GameCanvas2.dirUnitX[facing] * 120;
        goalY = posY + (muzzleOffsetY << 8) + GameCanvas2.dirUnitY[facing] * 160;
      }
      computeTracer(posX + (muzzleOffsetX << 8), posY + (muzzleOffsetY << 8), goalX, goalY);
    }

    if (currentWeaponType() == 3) {
      throwMissile();
    }

    if (currentWeaponType() == 2) {
      attackArea();
    }
  }

  /**
   * Hits every living on-screen enemy inside the cone with data[1] damage; an effect appears only
   * where health actually changed.
   */
  private void attackArea() {
    GameCanvas2.playSoundEffect(10);
    for (int i = 0; i < GameCanvas2.nearbyEnemyCount; i++) {
      Tile candidate;
      if ((candidate = GameCanvas2.enemies[GameCanvas2.nearbyEnemies[i]]).state != 1 && candidate.state != 17 && candidate.isOnScreen() && canHit(candidate) && Tile.isHittable(posX >> 8, posY >> 8, candidate.posX >> 8, candidate.posY >> 8, candidate, this)) {
        int previousHealth = candidate.health;
        candidate.takeDamage(weapons[currentSlot].data[1], posX, posY);
        if (candidate.health != previousHealth) {
          GameCanvas2.createEffect(controller.posX, controller.posY, 8, 17);
        }
      }
    }

  }

  /**
   * Both points 10 px either side of the target and 15 px above it (2560 and 3840 in position
   * units) must be inside the weapon's cone.
   */
  public final boolean canHit(Tile unit) {
    if (inRange(posX, posY, facing, unit.posX - 2560, unit.posY - 3840) && inRange(posX, posY, facing, unit.posX + 2560, unit.posY - 3840)) {
      return true;
    }
    return false;
  }

  public final boolean inRange(int originX, int originY, int facingIndex, int x, int y) {
    // The distance in pixels must not exceed the weapon range.
    if (GameMath.approxDistance(x - originX, y - originY) >> 8 > currentRange()) {
      return false;
    }
    int angle = GameCanvas2.direction16Of(x - originX, y - originY);
    // Facing times 2 converts to 16 directions. Offsets -2..2, plus the wrap values ±14 and ±15,
    // accept up to two sixteenths either side. With facing 0, angle 15 passes and angle 3 fails.
    int facingOffset = facingIndex << 1;
    if (angle - facingOffset != -2 && angle - facingOffset != -1 && angle - facingOffset != 0 && angle - facingOffset != 1 && angle - facingOffset != 2 && angle - facingOffset != 15 && angle - facingOffset != 14 && angle - facingOffset != -15 && angle - facingOffset != -14) {
      return false;
    }
    return true;
  }

  private void spendAmmo() {
    // Subtracts zero, so nothing is actually spent
    clipAmmo[currentSlot] -= 0;
    if (currentWeaponType() != 1) {
      ammo[currentSlot] -= 0;
    }

  }

  public final void throwMissile() {
    // Launches toward the aim point, passing the muzzle's y offset halved in position units and
    // negated.
    GameCanvas2.createMissile(posX, posY, controller.posX, controller.posY, -(muzzleOffsetY << 7), facing, 0);
  }

  public final void takeDamage(int amount, int sourceX, int sourceY) {
    // Player-type units ignore damage while the invulnerability flag is on.
    if (GameCanvas2.playerInvulnerable && type == 2) {
      return;
    }
    int previousHealth = health;
    health -= amount;
    if (this == GameCanvas2.player) {
      GameCanvas2.checkTriggerConditions(6);
    }
    hitFlashTimer = 5;
    hitDirection = GameCanvas2.directionOf(sourceX - posX, sourceY - posY);
    // A walker with flag bit 2 is kept alive at 1 health.
    if (health <= 0 && type == 16 && (((PathWalker) this).flags & 2) != 0) {
      health = 1;
    }
    if (health <= 0) {
      // A death in mid-jump is deferred; state 7 applies it when the jump lands.
      if (state == 7) {
        dying = true;
      } else {
        setState(6);
      }
    } else if (this != GameCanvas2.player) {
      onHurt(previousHealth);
    }

    // Taking a hit while entering a hiding place cancels the move and returns to idle.
    if (state == 14) {
      setState(0);
    }

  }

  /**
   * Unlike takeDamage, this sets no hit flash and no trigger check, and it kills even in mid-jump;
   * killedByBlast selects blastFallFrames.
   */
  public final void takeBlastDamage(int amount) {
    if (GameCanvas2.playerInvulnerable && type == 2) {
      return;
    }
    int previousHealth = health;
    health -= amount;
    if (health <= 0 && type == 16 && (((PathWalker) this).flags & 2) != 0) {
      health = 1;
    }
    if (health <= 0) {
      killedByBlast = true;
      setState(6);
    } else if (this != GameCanvas2.player) {
      onHurt(previousHealth);
    }

    if (state == 14) {
      setState(0);
    }
  }

  /**
   * Speaks only when this hit crosses a band. With max 100, 65 to 55 crosses 60 and gives a mid
   * line, 55 to 50 says nothing, and 100 to 90 gives a high line.
   */
  public final void onHurt(int previousHealth) {
    if (health < maxHealth * 3 / 10) {
      if (previousHealth >= maxHealth * 3 / 10) {
        queueSpeech(hurtSpeechLow[GameMath.nextRandomBelow(hurtSpeechLow.length)]);
      }

    } else if (health < maxHealth * 6 / 10) {
      if (previousHealth >= maxHealth * 6 / 10) {
        queueSpeech(hurtSpeechMid[GameMath.nextRandomBelow(hurtSpeechMid.length)]);
      }

    } else if (previousHealth == maxHealth) {
      queueSpeech(hurtSpeechHigh[GameMath.nextRandomBelow(hurtSpeechHigh.length)]);
    }
  }

  /**
   * Phase 0 lets state 4 chain the opening animation into the hit animation; finishOpening later
   * moves it to phase 2.
   */
  public final void startOpening() {
    openingPhase = 0;
    setState(4);
  }

  /**
   * Sets phase 2 and restarts the opening animation, and state 4 returns to idle once it finishes.
   */
  public final void finishOpening() {
    openingPhase = 2;
    moveTrack.setSequence(openingFrames[facing]);
  }

  public final boolean findLanding(int x, int y) {
    int cellX = x / TileMap.collisionCellHeight >> 8;
    int cell = (y / TileMap.collisionCellWidth >> 8) * TileMap.mapWidth + cellX;
    // One probe step moves one cell in the facing direction in the flat cell array.
    int step = GameCanvas2.dirDX[facing] + GameCanvas2.dirDY[facing] * TileMap.mapWidth;

    for (int probe = 0; probe < 6; probe++) {
      // Up to six cells are scanned. A cell of 0 or outside the map ends the search, and the first
      // cell of 15 is the landing.
      if ((cell += step) < 0 || cell >= TileMap.cellCount || TileMap.cellAt(cell) == 0) {
        return false;
      }
      if (TileMap.cellAt(cell) == 15) {
        int landing;
        // The cell beyond is preferred when it is also 15; otherwise the first 15 cell is used.
        if ((landing = cell + step) < 0 || landing >= TileMap.cellCount || TileMap.cellAt(landing) != 15) {
          landing -= step;
        }

        landingY = landing / TileMap.mapWidth * TileMap.collisionCellHeight << 8;
        landingX = landing % TileMap.mapWidth * TileMap.collisionCellWidth << 8;
        return true;
      }
    }

    return false;
  }

  /**
   * Only the first gun offered is kept, so the HUD bit and the +28 are applied once until update
   * clears nearbyGun.
   */
  public final void setNearbyGun(Soldier gun) {
    if (nearbyGun == null) {
      nearbyGun = gun;
      GameCanvas2.hudValues[4] = (short) (GameCanvas2.hudValues[4] | 1);
      GameCanvas2.hudValues[5] += 28;
    }
  }

  // Computes the endpoints of the line drawn by draw() between origin and goal
  public final void computeTracer(int originX, int originY, int goalX, int goalY) {
    // len is 160/256 of the distance. The tracer is a random 50..200/256 of len and starts at a
    // random point inside the slack. For example, at distance 25600 with factor 128 the tracer is
    // 8000 long; starting 4000 in gives fraction 40, so it spans (80+40)/256 to 200/256 of the
    // way.
    int dist = GameMath.approxDistance(goalX - originX, originY - goalY);
    int len;
    int tracerLength = (len = 160 * dist >> 8) * GameMath.randomInRange(50, 200) >> 8;
    int startFraction = (GameMath.nextRandomBelow(len - tracerLength) << 8) / dist;
    int lengthFraction = (tracerLength << 8) / dist;
    lineX1 = originX - ((80 + startFraction) * (originX - goalX) >> 8);
    lineX2 = originX - ((80 + startFraction + lengthFraction) * (originX - goalX) >> 8);
    lineY1 = originY - ((80 + startFraction) * (originY - goalY) >> 8);
    lineY2 = originY - ((80 + startFraction + lengthFraction) * (originY - goalY) >> 8);
    tracerVisible = true;
  }
}

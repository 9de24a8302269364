import java.util.Date;

public final class GameEngine {
  public static byte[][] actionFrames;
  // Tuning tables, indexed by difficulty or by the picked grade
  public static final byte[] durations = new byte[]{6, 8, 10};
  public static final int[] levelTimes = new int[]{800, 700, 600};
  public static final int[] chaseRanges = new int[]{0x6400, 0x9600, 0xC800};
  public static final int[] timeLimits = new int[]{900, 800, 800};
  public static final int[] attackChances = new int[]{50, 55, 60};
  public static final int[] attackDelays = new int[]{800, 1000, 1000};
  public static final int[] attackJitters = new int[]{500, 800, 1000};

  public static final byte[] pairIdsA = new byte[]{6, 11};

  public static byte[] tileData;
  public static byte[] blockedKeys;
  public static final byte[] armorIds = new byte[]{4, 14, 15, 3, 12, 13};
  public static final byte[] bigIds = new byte[]{4, 14, 15};
  public static final byte[] amuletIds = new byte[]{3, 12, 13};
  public static byte[] bgData;
  public static short[] costs;
  public static byte[] itemPool;
  public static byte[][] frameTable;
  public static byte[][] requirements;
  public static byte[] grades;
  public static byte[][] layerC;
  public static byte[][] layerD;
  public static final int[] comboSequence;
  public static final int MAX_ROWS;
  public static final int lastStage;
  public int alarmTick = -1;
  public boolean inputLocked;
  public boolean autoPlay;
  public boolean dirty2;
  public int cameraY;
  public int currentTime;
  public Date startDate;
  public boolean focusSet;
  public MapUnit baseLayer;
  public MapUnit currentAnim;
  public MapUnit currentLayer;
  public Node[] activeEvents = new Node[23];
  public short[][] cellFlags = new short[23][0];
  public int currentLevel2 = -1;
  public int mapHeight;
  public int mapCols;
  public int currentGroup;
  public static final String[] labels;
  public static byte[] resourceFlags;
  public boolean[] foundMonsters = new boolean[40];
  public int actionState = -1;
  public int actionDeadline = -1;
  public MapUnit actor;
  public MapUnit hunter;
  public MapUnit overlayScene;
  public int pickedItem;
  public int musicVolume;
  public int chargeEnd;
  public int hpMax;
  public int chaseCount;
  public int lastChaseTime;
  public int manaCurrent;
  public int goldCount;
  public int keyCount;
  public int ammoCount;
  public int armorValue;
  public int speedValue;
  public long lastUpdate;
  public int actionStartTime;
  public int difficulty = -1;

  public int[] hitsA;
  public int[] hitsB;

  /**
   * Enters the engine into the supplied action state and applies its side effects.
   * 
   * @param state state id
   */
  public final void setState(int state) {
    if (state == 2 && !GameUtil.isKeyHeld(16)) {
      return;
    }
    GameUtil.clearKey(16);
    switch (state) {
      case 0: {
        GameUtil.resetKeys();
        this.chaseCount = 0;
        this.lastUpdate = -1L;
        this.ammoCount = -1;
        this.goldCount = GameUtil.normalizeAngle(MapUnit.directionAngle(this.baseLayer.intStates[12]) + GameUtil.randomSigned(31));
        this.pickedItem = -1;
        this.musicVolume = -1;
        this.hunter = this.newSprite(13, this.baseLayer.worldX, this.baseLayer.worldY);
        this.hunter.height = 6400;
        this.hunter.velocityX = GameUtil.mul((long) GameUtil.sin(this.goldCount), (long) 768);
        this.hunter.velocityY = GameUtil.mul((long) -GameUtil.cos(this.goldCount), (long) 768);
        this.hunter.velocityZ = 768;
        this.hunter.gravity = -128;
        this.hunter.setSprite(resourceFlags[15]);
        this.hunter.setSpriteFrame(2);
        this.hunter.addFlagA(128);
        this.hunter.stateGroup = 2;
        this.addSprite(this.hunter);
        this.setFocus(this.hunter);
        this.manaCurrent = 0;
        break;
      }
      case 1: {
        this.actor = this.currentAnim;
        int col = this.actor.intStates[1];
        int row;
        if ((row = this.actor.intStates[2]) >= 0 && row < this.mapHeight && col >= 0 && col < this.mapCols) {
          int tile = this.tileAt(col, row);
          for (int step = 0; step < comboSequence.length - 1; step++) {
            if (tile == comboSequence[step]) {
              this.queueAt(col, row, comboSequence[step + 1], false);
            }
          }
          int x = row * 24 + 12 << 8;
          int y = col * 24 + 12 << 8;
          for (int n = 0; n < 3; n++) {
            this.addSprite(MapUnit.createEffectUnit(10, resourceFlags[6], x, y, GameUtil.randomSigned(256), GameUtil.randomSigned(256), 768, 8));
          }
          if (GameUtil.random(100) < 40) {
            this.addItem(54, 1, true, 0);
          }
        }
        break;
      }
      case 2:
        if (this.currentAnim != null) {
          this.actor = this.currentAnim;
          GameUtil.keyFlags |= 0x10;
          this.inputLocked = true;
        }
        break;
      case 3: {
        this.actor = this.currentAnim;
        if (this.baseLayer.worldX <= this.actor.worldX) {
          this.actor.intStates[1] = 256;
        } else {
          this.actor.intStates[1] = -256;
        }
        this.actor.subUnits[0].speedScale = 6;
        int debrisCount = GameUtil.random(3);
        int shardCount = 1 + GameUtil.random(1);
        for (int n = 0; n < debrisCount; n++) {
          int dist = 2560 + GameUtil.random(5120);
          int angle = GameUtil.random(360);
          int x = this.actor.worldX + GameUtil.mul((long) dist, (long) GameUtil.sin(angle));
          int y = this.actor.worldY + GameUtil.mul((long) dist, (long) -GameUtil.cos(angle));
          MapUnit pup;
          (pup = MapUnit.createPlainUnit(22, resourceFlags[22], x, y)).height = 7168;
          pup.velocityZ = -(128 + GameUtil.random(256));
          pup.addFlagA(128);
          this.addSprite(pup);
        }
        if (this.hasItem(2)) {
          int baseAngle = GameUtil.angleTo(this.baseLayer.worldX, this.baseLayer.worldY, this.actor.worldX, this.actor.worldY);
          for (int n = 0; n < shardCount; n++) {
            int speed = 256 + GameUtil.random(768);
            int angle = GameUtil.normalizeAngle(baseAngle + 210 + GameUtil.randomSigned(15));
            int vx = GameUtil.mul((long) speed, (long) GameUtil.sin(angle));
            int vy = GameUtil.mul((long) speed, (long) -GameUtil.cos(angle));
            MapUnit ammo;
            (ammo = MapUnit.createEffectUnit(10, resourceFlags[47], this.actor.worldX, this.actor.worldY, vx, vy, 512, 64)).height = 2560;
            this.addSprite(ammo);
          }
        }
        if (this.actor.intStates[4] != -1 && GameUtil.random(101) < 15) {
          int speed = 256 + GameUtil.random(256);
          int angle = GameUtil.random(360);
          int vx = GameUtil.mul((long) speed, (long) GameUtil.sin(angle));
          int vy = GameUtil.mul((long) speed, (long) -GameUtil.cos(angle));
          MapUnit pup;
          (pup = MapUnit.createEnemyUnit(this.actor.intStates[4], this.actor.worldX, this.actor.worldY)).setVelocity(vx, vy, 0, 8);
          pup.height = 7168;
          pup.stateGroup = 2;
          this.addSprite(pup);
        }
        GameScreen.vibrate2(100);
        this.inputLocked = true;
        break;
      }
      case 4: {
        this.actor = this.currentAnim;
        this.queueAt(this.actor.intStates[1], this.actor.intStates[2], 9, true);
        Node marker;
        (marker = new Node()).kind = 26;
        Node[] timed = Node.createTimed(this.startDate.getTime() + 600000L);
        Node target = Node.createTriple(0, this.actor.intStates[2], this.actor.intStates[1]);
        this.activeEvents[this.currentLevel2].addChild(this.buildSequence(new Node[]{marker, timed[0], timed[1], target}, false));
        timed[1].linkId = marker.id;
        break;
      }
      case 6:
        if (this.currentAnim.typeId == 11) {
          byte[] rewards = frameTable[this.currentAnim.intStates[29]];
          int offset = grades[this.currentAnim.intStates[28]] << 1;
          this.addItem(rewards[offset], rewards[offset + 1], true, 0);
          this.currentAnim.deadlineTime = this.currentTime + 800;
          break;
        }
        if (this.currentAnim.typeId == 21 && GameUtil.contains(this.currentAnim.intStates[0], blockedKeys)) {
          this.clearTileFlag(this.currentAnim.getTileX(), this.currentAnim.getTileY(), 256);
        }
        this.actor = this.currentAnim;
        this.actor.triggered = true;
        this.addEvent(new Frame(4, this.baseLayer, this.actor));
        this.actor.reset();
        break;
      default:
        break;
    }

    if (GameScreen.tileOffsets[state] >= 0) {
      this.inputLocked = true;
      this.actionDeadline = this.currentTime + GameScreen.tileOffsets[state];
    } else if (state == 5) {
      this.inputLocked = true;
      this.actionDeadline = this.currentTime + 200 * costs[this.hitsA[0]];
    } else {
      this.actionDeadline = -1;
    }

    this.baseLayer.stopMovement();
    this.baseLayer.updateFacing();
    byte frame = -1;
    switch (this.baseLayer.intStates[12]) {
      case 2:
        frame = actionFrames[state][1];
        break;
      case 4:
        frame = actionFrames[state][2];
        break;
      case 8:
        frame = actionFrames[state][3];
        break;
      case 16:
        frame = actionFrames[state][4];
        break;
      default:
        break;
    }

    if (state == 3 && (this.baseLayer.intStates[12] == 8 || this.baseLayer.intStates[12] == 16)) {
      this.baseLayer.children[0].spriteId = resourceFlags[11];
    } else {
      this.baseLayer.children[0].spriteId = resourceFlags[10];
    }

    if (actionFrames[state][0] == 0) {
      this.baseLayer.setSpriteFrame(frame);
    } else {
      this.baseLayer.children[0].setSpriteFrame(frame);
    }

    this.actionStartTime = this.currentTime;
    this.actionState = state;
    this.changeMode(0, 1);
  }

  /**
   * Advances the currently active engine mode.
   */
  public final void update2() {
    switch (this.actionState) {
      case 0:
        if (!GameUtil.isKeyPressed(1) && !GameUtil.isKeyPressed(2) && !GameUtil.isKeyPressed(4) && !GameUtil.isKeyPressed(8) || this.ammoCount != -1) {
          if (this.manaCurrent == 1 || this.manaCurrent == 2 || this.manaCurrent == 3) {
            if (GameUtil.isKeyPressed(16) && this.manaCurrent != 1 && this.manaCurrent != 2) {
              int pull = GameScreen.levelIds[this.difficulty];
              int angle = GameUtil.angleTo(this.overlayScene.worldX, this.overlayScene.worldY, this.baseLayer.worldX, this.baseLayer.worldY);
              this.overlayScene.intStates[0] = this.overlayScene.worldX + GameUtil.mul((long) GameUtil.sin(angle), (long) pull);
              this.overlayScene.intStates[1] = this.overlayScene.worldY + GameUtil.mul((long) -GameUtil.cos(angle), (long) pull);
              if (this.chargeEnd != -1) {
                this.lastChaseTime = this.currentTime;
                this.chaseCount++;
                if (this.chaseCount > durations[this.difficulty]) {
                  this.ammoCount = 1;
                  this.manaCurrent = 4;
                  this.lastUpdate = this.currentTime + 250;
                  return;
                }
              }
            }

            if (GameUtil.distanceSq((long) this.baseLayer.worldX, (long) this.baseLayer.worldY, (long) this.hunter.worldX, (long) this.hunter.worldY) < 57600) {
              if (this.manaCurrent == 3) {
                this.armorValue = this.overlayScene.worldX;
                this.speedValue = this.overlayScene.worldY;
                this.ammoCount = 0;
                this.lastUpdate = this.currentTime + 1000;
                this.overlayScene.setSprite(resourceFlags[14]);
                this.overlayScene.visibleFlag = true;
                this.inputLocked = true;
              }

              this.clearHunter();
              this.manaCurrent = 4;
              return;
            }
          }

          if (this.manaCurrent == 1) {
            if (this.keyCount == -1) {
              this.keyCount = this.currentTime + 1500;
            } else if (this.currentTime > this.keyCount) {
              byte picked = this.pickWeighted(1, this.hasFlag(1) ? layerC[this.currentLevel2] : layerD[this.currentLevel2])[0];
              this.pickedItem = picked;
              this.musicVolume = grades[picked];
              if (this.musicVolume != -1) {
                int angle = GameUtil.normalizeAngle(MapUnit.directionAngle(this.baseLayer.intStates[12]) + GameUtil.randomSigned(90));
                this.overlayScene = MapUnit.createProjectileUnit(
                        this.hunter.worldX + GameUtil.mul(5120L, GameUtil.sin(angle)),
                        this.hunter.worldY + GameUtil.mul(5120L, -GameUtil.cos(angle)));
                this.addSprite(this.overlayScene);
                this.manaCurrent = 2;
                return;
              }
              this.keyCount = this.currentTime + 1500;
            }
          }

          if (this.manaCurrent == 2
                  && GameUtil.distanceSq((long) this.hunter.worldX, (long) this.hunter.worldY, (long) this.overlayScene.worldX, (long) this.overlayScene.worldY) < 2304) {
            this.hunter.setSpriteFrame(1);
            this.addSprite(MapUnit.createMarkerUnit(this.hunter.worldX, this.hunter.worldY));
            this.chargeEnd = this.currentTime + attackDelays[this.musicVolume] + GameUtil.random(attackJitters[this.musicVolume]);
            int angle = GameUtil.angleTo(this.baseLayer.worldX, this.baseLayer.worldY, this.hunter.worldX, this.hunter.worldY);
            this.overlayScene.intStates[0] = this.hunter.intStates[0] + GameUtil.mul(2048L, GameUtil.sin(angle));
            this.overlayScene.intStates[1] = this.hunter.intStates[1] + GameUtil.mul(2048L, -GameUtil.cos(angle));
            this.removeItem(54, 1);
            GameScreen.vibrate2(400);
            this.manaCurrent = 3;
          }

          if (this.manaCurrent == 3) {
            if (this.chargeEnd != -1) {
              if (this.currentTime >= this.chargeEnd) {
                this.chargeEnd = -1;
                this.hpMax = this.currentTime;
                this.hunter.setSpriteFrame(0);
              }
            } else if (this.currentTime >= this.hpMax + timeLimits[this.musicVolume]) {
              this.hpMax = this.currentTime;
              if (GameUtil.random(101) < attackChances[this.musicVolume]) {
                this.chargeEnd = this.currentTime + attackDelays[this.musicVolume] + GameUtil.random(attackJitters[this.musicVolume]);
                this.hunter.setSpriteFrame(1);
                GameScreen.vibrate2(400);
                this.addSprite(MapUnit.createMarkerUnit(this.hunter.worldX, this.hunter.worldY));
              }
            }

            int angle = GameUtil.angleTo(this.overlayScene.intStates[0], this.overlayScene.intStates[1], this.baseLayer.worldX, this.baseLayer.worldY);
            this.hunter.intStates[0] = this.overlayScene.intStates[0] + GameUtil.mul(2048L, GameUtil.sin(angle));
            this.hunter.intStates[1] = this.overlayScene.intStates[1] + GameUtil.mul(2048L, -GameUtil.cos(angle));
            if (this.chaseCount > 0 && this.currentTime >= this.lastChaseTime + levelTimes[this.difficulty]) {
              this.lastChaseTime = this.currentTime;
              this.chaseCount--;
            }

            if (GameUtil.distanceSq((long) this.baseLayer.worldX, (long) this.baseLayer.worldY, (long) this.overlayScene.worldX, (long) this.overlayScene.worldY)
                    > GameUtil.mul((long) chaseRanges[this.difficulty], (long) chaseRanges[this.difficulty])) {
              this.clearHunter();
              this.clearQuarry();
              this.manaCurrent = 4;
              this.ammoCount = 2;
              this.lastUpdate = this.currentTime + 500;
              return;
            }
          }

          if (this.manaCurrent == 4) {
            if (this.currentTime > this.lastUpdate) {
              if (this.ammoCount == 0) {
                this.addItem(GameUtil.indexOf(itemPool, this.pickedItem), 1, true, 2);
                if (!this.foundMonsters[this.pickedItem]) {
                  this.foundMonsters[this.pickedItem] = true;
                }

                this.recordHit(this.pickedItem);
                this.inputLocked = false;
              } else if (this.ammoCount == 1) {
                Node message = Node.createFromData(209, null, null, 11);
                this.addSequence(new Node[]{message});
              } else if (this.ammoCount == 2) {
                Node message = Node.createFromData(210, null, null, 11);
                this.addSequence(new Node[]{message});
              }

              this.reset();
              break;
            }
            if (this.ammoCount == 0 && this.cameraY % 4 == 0) {
              this.addSprite(MapUnit.createMarkerUnit(this.armorValue + GameUtil.randomSigned(2048), this.speedValue + GameUtil.randomSigned(2048)));
            }
          }
          break;
        }
        this.reset();
        return;
      case 2:
        if (!GameUtil.isKeyHeld(16)) {
          GameUtil.clearKey(16);
          if (this.actor != null) {
            int charge = Math.min(this.currentTime - this.actionStartTime + 400, 750);
            int speed = (charge << 1) + 100;
            int angle = GameUtil.angleTo(this.baseLayer.worldX, this.baseLayer.worldY, this.actor.worldX, this.actor.worldY);
            int vx = GameUtil.mul((long) speed, (long) GameUtil.sin(angle));
            int vy = GameUtil.mul((long) speed, (long) -GameUtil.cos(angle));
            MapUnit h;
            (h = MapUnit.createLinkedUnit(this.baseLayer.worldX + vx, this.baseLayer.worldY + vy, 5120, vx, vy, Math.max(0, (speed >> 1) - 100))).applyVelocityDecay();
            this.addSprite(h);
            this.removeItem(55, 1);
            this.reset();
          }
          break;
        }
        if (this.currentTime - this.actionStartTime >= 750) {
          GameUtil.clearKey(16);
        }
        break;
      case 3:
        if (this.actor.intStates[0] != this.actor.intStates[1]) {
          this.actor.intStates[0] = this.actor.intStates[1];
          this.actor.subUnits[0].intStates[0] = this.actor.intStates[0];
          this.actor.subUnits[1].intStates[0] = this.actor.intStates[0];
          break;
        }

        if (this.actor.intStates[1] != 0) {
          if (this.actor.intStates[1] < 0) {
            this.actor.intStates[1] = -(this.actor.intStates[1] + 64);
            break;
          }

          if (this.actor.intStates[1] > 0) {
            this.actor.intStates[1] = -(this.actor.intStates[1] - 64);
          }
          break;
        }

        if (this.hasItem(2)) {
          this.actor.intStates[2]--;
        }

        if (this.actor.intStates[2] <= 0) {
          MapUnit left;
          (left = this.actor.subUnits[0]).spawnTime = this.currentTime;
          left.deadlineTime = this.currentTime + 800;
          MapUnit right;
          (right = this.actor.subUnits[1]).spawnTime = this.currentTime;
          right.deadlineTime = this.currentTime + 800;
          this.actor.boolStates[0] = true;
          this.cellFlags[this.currentLevel2] = GameUtil.append(this.cellFlags[this.currentLevel2], new short[]{(short) this.actor.intStates[3]});
          int angle = GameUtil.random(360);
          for (int n = 0; n < 3; n++) {
            int spread = GameUtil.normalizeAngle(angle + GameUtil.randomSigned(30));
            MapUnit h;
            (h = MapUnit.createEnemyUnit(6, this.actor.worldX, this.actor.worldY)).height = 1024;
            h.setVelocity(GameUtil.mul(768L, GameUtil.sin(spread)), GameUtil.mul(768L, -GameUtil.cos(spread)), 256, 32);
            this.addSprite(h);
            angle = GameUtil.normalizeAngle(angle + 120);
          }

          if (this.actor.intStates[4] != -1) {
            int dropCount = 1 + GameUtil.random(3);
            for (int n = 0; n < dropCount; n++) {
              int dropAngle = GameUtil.random(360);
              MapUnit h1;
              (h1 = MapUnit.createEnemyUnit(this.actor.intStates[4], this.actor.worldX, this.actor.worldY)).height = 1024;
              h1.setVelocity(GameUtil.mul(768L, GameUtil.sin(dropAngle)), GameUtil.mul(768L, -GameUtil.cos(dropAngle)), 256, 16);
              this.addSprite(h1);
            }
          }

          Node marker;
          (marker = new Node()).kind = 26;
          Node[] timed = Node.createTimed(this.startDate.getTime() + 600000L);
          Node target = Node.createTriple(1, this.actor.worldX, this.actor.worldY);
          this.activeEvents[this.currentLevel2].addChild(this.buildSequence(new Node[]{marker, timed[0], timed[1], target}, false));
          timed[1].linkId = marker.id;
        }

        this.reset();
        if (!this.autoPlay) {
          this.inputLocked = false;
        }
        break;
      default:
        break;
    }

    if (this.actionDeadline != -1 && this.currentTime >= this.actionDeadline) {
      this.reset();
      this.inputLocked = false;
    }
  }

  /**
   * Tears down any active engine mode.
   */
  public final void reset() {
    switch (this.actionState) {
      case 0:
        this.setFocus(this.baseLayer);
        this.alarmTick = this.currentTime + 1000;
        this.clearHunter();
        this.clearQuarry();
        break;
      case 2:
        this.inputLocked = false;
        break;
      case 3:
        this.actor.subUnits[0].speedScale = 1;
        if (!this.autoPlay) {
          this.inputLocked = false;
        }
        break;
      case 5:
        for (int n = 0; n < this.hitsA.length; ++n) {
          this.addItem(this.hitsA[n], this.hitsB[n], true, 1);
        }

        this.hitsA = null;
        this.hitsB = null;
        break;
      default:
        break;
    }

    this.baseLayer.intStates[15] = -1;
    this.baseLayer.intStates[14] = -1;
    this.baseLayer.updateFacing();
    this.actionState = -1;
    this.setCurrentAnim((MapUnit) null);
    this.actor = null;
    this.changeMode(0, 0);
  }

  public final void clearQuarry() {
    if (this.overlayScene != null) {
      this.overlayScene.reset();
      this.overlayScene = null;
    }
  }

  public final void clearHunter() {
    if (this.hunter != null) {
      this.hunter.reset();
      this.hunter = null;
    }
  }

  public final void setFocus(MapUnit focus) {
    this.setFocus(focus, false);
  }

  /**
   * Sets the specified unit to be the current focus of the game camera.
   * 
   * @param focus unit to focus on
   * @param force true to lock the focus on this unit, false to set it only while no lock is held
   */
  public final void setFocus(MapUnit focus, boolean force) {
    if (force) {
      this.dirty2 = true;
    } else if (this.dirty2) {
      return;
    }

    this.currentLayer = focus;
    if (force) {
      this.focusSet = true;
    }
  }

  /**
   * Returns true if the current group is 2, false otherwise.
   * 
   * @return true if the current group is 2
   */
  public final boolean isStateTwo() {
    if (this.currentGroup == 2) {
      return true;
    }
    return false;
  }

  public final void spawnSprites(int type, int amount) {
    for (int n = 0; n < amount; ++n) {
      int isolated;
      int col;
      int row;
      // Retry until the cell is passable and has at least one passable neighbour
      do {
        isolated = 0;
        col = 5 + GameUtil.random(this.mapCols - 10);
        row = 5 + GameUtil.random(this.mapHeight - 10);
        if (!this.isPassable(col - 1, row, 1) && !this.isPassable(col + 1, row, 1) && !this.isPassable(col, row - 1, 1) && !this.isPassable(col, row + 1, 1)) {
          isolated = 1;
        }
      } while (isolated != 0 || !this.isPassable(col, row, 1));

      MapUnit unit;
      (unit = MapUnit.createTowerUnit(row * 24 + 12 << 8, col * 24 + 12 << 8, type)).snapToTileCenter();
      this.addSprite(unit);
    }
  }

  /**
   * Picks the given number of IDs from a byte array of (id, weight) pairs, with weights in percent.
   * An entry is -1 where no pair was hit.
   * 
   * @param amount number of IDs to pick
   * @param from (id, weight) pairs
   * @return the IDs chosen
   */
  public final byte[] pickWeighted(int amount, byte[] from) {
    byte[] picked = new byte[amount];

    for (int n = 0; n < amount; ++n) {
      int roll = GameUtil.random(100);
      int total = 0;
      int found = 0;

      for (int pos = 0; pos < from.length; pos += 2) {
        byte id = from[pos];
        total += from[pos + 1];
        if (roll < total) {
          found = 1;
          picked[n] = id;
          break;
        }
      }

      if (found == 0) {
        picked[n] = -1;
      }
    }

    return picked;
  }
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class GameEngine {
  public static int chapterIndex;

  public static final byte[] frameIndexMap = new byte[] {0, 1, 2, 3, 4, -1, 5};
  public static byte[][] actionFrames;
  public static final int[] palette = new int[] {
                                0xffffff, 0xffbaba, 0xff8787, 0xff4949, 0xff0000
                              };
  public static final byte[] durations = new byte[] {
                                    6, 8, 10
                                  };
  public static final int[] levelTimes = new int[] {
                                    800, 700, 600
                                  };
  public static final int[] chaseRanges = new int[] {
                                     25600, 38400, 51200
                                   };
  public static final int[] timeLimits = new int[] {
                                    900, 800, 800
                                  };
  public static final int[] attackChances = new int[] {
                                       50, 55, 60
                                     };
  public static final int[] attackDelays = new int[] {
                                      800, 1000, 1000
                                    };
  public static final int[] attackJitters = new int[] {
                                       500, 800, 1000
                                     };
  public static final int[] defaultRgb = new int[] {0x80, 0x80, 0x80};
  public static final byte[] difficultyIds = new byte[] {1, 2, 3};
  public static final byte[] cellKinds = new byte[] {0x46, 0x47};
  public static final byte[] pairIdsA = new byte[] {6, 11};
  public static final byte[] blockedTypes = new byte[] {0xb, 0x39};
  public static byte[] excludedIds;
  public static final byte[] emptyIds = new byte[] {
                                   0x48, 0x49, 0x4a, 0x4b, 0x4c, 0x4d
                                 };
  public static byte[] tileData;
  public static final byte[] fixedCodes = new byte[] {30, 27, 26, 31, 29, 28};
  public static byte[] blockedKeys;
  public static final byte[] animFrames = new byte[] {32, 33, 34, 35, 36, 37};
  public static final byte[] animIds = new byte[] {
                                  2, 3, 12, 13, 0, 4, 14, 15
                                };
  public static final byte[] armorIds = new byte[] {
                                   4, 14, 15, 3, 12, 13
                                 };
  public static final byte[] bigIds = new byte[] {4, 14, 15};
  public static final byte[] amuletIds = new byte[] {
                                    3, 12, 13
                                  };
  public static byte[] bgData;
  public static byte[] allowedKeys;
  public static final byte[] flushAdded = new byte[] {55};
  public static byte[] buffer;
  public static final byte[] chestCodes = new byte[] {
                                     54, 5, 55, 10
                                   };
  public static byte[] levelTiles;
  public static short[] costs;
  public static final byte[][] cellIds = new byte[][] {
                                    {
                                      4, 2
                                    },
                                    {
                                      14, 2
                                    },
                                    {
                                      15, 2
                                    },
                                    {
                                      2, 3
                                    },
                                    {
                                      3, 0
                                    },
                                    {
                                      12, 0
                                    },
                                    {
                                      13, 0
                                    },
                                    {
                                      0, 1
                                    }
                                  };
  public static byte[] itemPool;
  public static byte[][] frameTable;
  public static final byte[] directionCodes = new byte[] {
                                         1, 2, 3, 4, 5, 7, 7, 6, 6, 8, 7, 0
                                       };
  public static final byte[] offsetCodes = new byte[] {
                                      16, 16, 17, 16, 18, 16, 19, 17, 20, 17, 21, 17, 22, 17
                                    };
  public static byte[][] requirements;
  public static byte[] passableFlags;
  public static final byte[] flagBytes = new byte[] {
                                    11, 12, 13, 14, 15, 16, 17, 18
                                  };
  public static final byte[] doorTypes = new byte[] {
                                    0x49, 0x4a, 0x4b
                                  };
  public static byte[] bottomData;
  public static byte[] levelBank;
  public static byte[] bandData;
  public static byte[] columnData;
  public static byte[] configData;
  public static byte[] blockData;

  public static byte[] grades;

  public static byte[] frameData;

  public static byte[] gridData;

  public static final byte[] animSeq = new byte[] {
                                  5, 4, 6, 6, 4, 6, 6, 0, 0, 5, 5, 5, 4, 4, 4, 0
                                };
  public static byte[][] animFramesA;
  public static byte[][] animFramesB;
  public static byte[][] layerC;
  public static byte[][] layerD;
  public static short[] cellIdsShort;
  public static short[] levelCaps;
  public static short[] offsetsD;
  public static final short[][] keyTable = new short[][] {
                                      {
                                        264, 277
                                      },
                                      {
                                        278, 345
                                      },
                                      {
                                        346, 403
                                      },
                                      {
                                        404, 486
                                      },
                                      {
                                        487, 552
                                      },
                                      {
                                        553, 583
                                      },
                                      {
                                        584, 618
                                      },
                                      {
                                        619, 647
                                      }
                                    };
  public static final byte[][] cornerOffsets = new byte[][] {
                                          {
                                            -4, -13, -3, -29
                                          },
                                          {
                                            -7, -19, -8, -35
                                          },
                                          {
                                            -9, -25, -10, -46
                                          }
                                        };
  public static final byte[][] edgeOffsets = new byte[][] {
                                        {
                                          0, 0, 10, 27, 17, 32
                                        },
                                        {
                                          -4, -8, 17, 43, 26, 52
                                        },
                                        {
                                          -5, -10, 22, 57, 34, 69
                                        }
                                      };
  public static final int[] comboSequence = new int[] {
                                       2, 7, 8
                                     };
  public static final int MAX_ROWS = comboSequence[0];
  public static final int lastStage = comboSequence[comboSequence.length - 1];
  public static final int[] extraIds = new int[] {
                                  5, 6
                                };
  public static GameEngine instance;
  public static int mode;
  public int prevMode;
  public int modeParam;
  public int alarmTick = -1;
  public boolean inputLocked;
  public boolean dirty;
  public boolean autoPlay;
  public boolean dirty2;
  public int overlay;
  public int letterbox;
  public int playerX;
  public int pendingCode;
  public int cameraX;
  public int cameraY;
  public int currentTime;
  public Calendar calendar;
  public Date startDate;
  public int compressedBytes;
  public boolean clockStale;
  public int camX;
  public int camY;
  public int stageWidth;
  public int halfWidth;
  public int leftPanelX;
  public int rightPanelX;
  public int focusX;
  public int focusY;
  public int shakeTimer;
  public int flashTimer;
  public int comboCount;
  public int bonusTimer;
  public int keyState;
  public int centerX;
  public int fadeSpeed = 5*1024;
  public boolean focusSet;
  public boolean canJump;
  public boolean hasQuit;
  public int exitX;
  public int exitY;
  public int scrollAngle;
  public int scrollAngleTarget;
  public Vector effects = new Vector<>();
  public MapUnit baseLayer;
  public MapUnit currentAnim;
  public MapUnit effectChain;
  public MapUnit dialogScene;
  public MapUnit actorHead;
  public Vector eventQueue = new Vector<>();
  public Vector popups = new Vector<>();
  public MapUnit currentLayer;
  public Vector commandQueue;
  public Node currentCell;
  public Node[] actionQueue = new Node[11];
  public Node[] activeEvents = new Node[23];
  public MapUnit[] actors = new MapUnit[12];
  public short[][] cellSpawns = new short[23][0];
  public short[][] cellFlags = new short[23][0];
  public short[] cellKeys = new short[4];
  public short[] keyDoors = new short[0];
  public short[] activeIndices;
  public byte[] bufferBytes;
  public byte[][] byteGrid;
  public int currentLevel=-1;
  public int currentLevel2=-1;
  public int mapHeight;
  public int mapCols;
  public int hitCount;
  public int killCount;
  public int deathCount;
  public int pointCount;
  public int currentGroup;
  public static final short[] choiceIds = new short[] {
                                     0, 2, 3
                                   };
  public byte[][] tileGrid;
  public short[][] collisionGrid;
  public static final int cellWidth = GameUtil.scale(24);
  public static final int cellHeight = GameUtil.scale(24);
  public static final int boardSize = cellWidth * 20;
  public static SpriteSheet fontSmall;
  public static SpriteSheet energyBar;
  public static SpriteSheet hudSheet;
  public static SpriteSheet menuSheet;
  public static SpriteSheet dialogSheet;
  public static SpriteSheet cursorSheet;
  public static SpriteSheet itemSheet;
  public static SpriteSheet[] digitSheets;
  public static SpriteSheet[] iconSheets;
  public static SpriteSheet frameSheet;
  public static SpriteSheet arrowSheet;
  public static SpriteSheet[] tileSheets;
  public static SpriteSheet[] waterSheets;
  public static SpriteSheet[] plantSheets;
  public static SpriteSheet[] treeSheets;
  public static SpriteSheet[] actorSheets;
  public static SpriteSheet[] effectSheets;
  public static SpriteSheet shadowSheet;
  public static SpriteSheet splashSheet;
  public static SpriteSheet rippleSheet;
  public boolean pathReady;
  public int[][] pathGrid;

  public static int[] chapterLookup = new int[11];

  public static final String[] labels = new String[] {
                                   "bird", "boar", "bonfire_smoke", "crate", "crosshair", "debris",
                                   "driftwood", "dude", "dude_dying", "dude_upper", "dude_upper_chopping",
                                   "emily", "emily_lyingdown", "fish", "fishingthing", "fish_shadow",
                                   "fruits", "hit", "ian", "icons", "isabelle", "leafs", "mike", "plants",
                                   "raft_rudder", "raft_sail", "ruby", "shell", null, null, null, null, "smoke",
                                   "snake_dead", "snake_h", "snake_v", "splash", "stephie", "tree_crown", "tree_crownb",
                                   "tree_log", "tree_shadow", "tribal_kid", "tribal_man", "tribal_woman",
                                   "water_ripple", "woodchips"
                                 };

  public static byte[] resourceFlags = new byte[labels.length + 1];
  public int idleTimeout;
  public int displayScore;
  public int gold;
  public int bgmTrack;
  public String[] hintCount;
  public int hudRight;
  public int dialogScroll;
  public int linesPerPage;
  public int colWidth;
  public int dialogScrollMax;
  public int dialogScrollStep;
  public static final int[] menuRoot = new int[] {
                                  0, 1, 2, 3, 4, 5
                                };
  public static final int[] menuSub = new int[] {
                                 6, 7
                               };
  public static final int[] menuMap = new int[] {
                                 0, 1, 2, 3, 4, 5, 7, 6
                               };
  public int[] menuItems;
  public int animFrame;
  public int menuIndex;
  public int animTimer;
  public int animStart;
  public int animEnd;
  public int bannerY2;
  public int bannerHeight;
  public int lineSpacing;
  public int maxLives;
  public int lineHeight;
  public String title;
  public int contentHeight;
  public int contentTop;
  public String[] lines;
  public boolean[] flagsA;
  public int[] cursorIndex;
  public boolean[] dimmed;
  public boolean[] flags;
  public boolean hasCursor;
  public boolean closable;
  public long inputCooldown = -1L;
  public short[] menuButtons = new short[36];
  public boolean confirmPending;
  public int lastAction = -1;
  public int[] actionTargets;
  public int[] actionCounts;
  public short[] costs2 = new short[0];
  public long nextSpawnTime;
  public MapUnit backdrop;
  public int currentWave;
  public int dialogY;
  public int dialogIndex;
  public short[] obstacleXs;
  public short[] obstacleYs;
  public short[] equipCodes;
  public short[] heights;
  public String bannerText;
  public int bannerY3;
  public String[] lines2;
  public SpriteSheet activeFont;
  public long deadline;
  public long lastTime;
  public Vector entries = new Vector<>();
  public boolean[] foundMonsters = new boolean[40];
  public boolean[] bonusFlags = new boolean[6];
  public boolean[] foundAmulets = new boolean[10];
  public short[] counters = new short[40];
  public short[] actionTable = new short[0];
  public int animState = -1;
  public int panelHeight;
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
  public int armorSlot = -1;
  public int[] hitsA;
  public int[] hitsB;
  public int[] hitsC;
  public String[] creditLines;
  public int creditScroll;
  public int creditHeight;
  public boolean hasPending;
  public static byte[] compressedBytesStatic;
  public long nextBonusTime;
  public static boolean debugMode = false;
  public static int difficulty2 = 0;
  public static int selectedUnit;
  public static long pauseStart = -1L;
  public static int mouseDownX;
  public static int mouseDownY;
  public static MapUnit savedSprite;
  public static boolean initDone = false;
  public boolean isDemo;
  public String[] hintLines;
  public long hintDeadline;
  public int bestScore;
  public int bestTime;
  public int kills;
  public int deaths;

  public static int bannerY = 30;
  public int creditTimer;
  public int creditLimit;
  public String[] creditLines2;
  private boolean dirtyFlagA;
  private boolean dirtyFlagB;
  public boolean inSkipMode;

  public static char[] accentChars = new char[] {
                                '\u010D', '\u010C', // c hacek
                                '\u017E', '\u017D', // z hacek
                                '\u016F', '\u016E', // u kruzek
                                '\u0159', '\u0158', // r mekke
                                '\u00E9', '\u00C9', // e akut
                                '\u00E0', '\u00C0', // a gravis
                                '\u00F3', '\u00D3', // o akut
                                '\u00E7', '\u00C7', // c cedilla
                                '\u00E3', '\u00C3', // a tilda
                                '\u00E1', '\u00C1', // a akut
                                '\u00FA', '\u00DA', // u akut
                                '\u00ED', '\u00CD', // i akut / i carka
                                '\u00F1', '\u00D1', // n tilda
                                '\u00E2', '\u00C2', // a cirkum
                                '\u00EA', '\u00CA', // e cirkum
                                '\u00EE', '\u00CD', // i cirkum
                                '\u00F4', '\u00D4', // o cirkum
                                '\u00FB', '\u00DB', // u cirkum
                                '\u00F6', '\u00D6', // o dialyza
                                '\u00E8', '\u00C8', // e gravis
                                '\u00F2', '\u00D2', // o gravis
                                '\u00FC', '\u00DC', // u dialyza
                                '\u00E4', '\u00C4', // a dialyza
                                '\u00F5', '\u00D5', // o tilda
                                '\u00F9', '\u00D9'  // u gravis
                              };

  // launchMode: 0 = new game, 1 = restore a saved game, 2 = start at chapterIndex
  public GameEngine(int launchMode) {
    new Vector<>();
    nextBonusTime = -1L;
    creditTimer = -1;
    creditLimit = -1;
    try {
      instance = this;
      loadArrays();
      commandQueue = new Vector<>();
      if (!initDone) {
        initOnce();
      }
      halfWidth = fontSmall.width >> 1;
      leftPanelX = 176 - stageWidth;
      rightPanelX = 206 - halfWidth;
      MapUnit.engine = this;
      startDate = new Date();
      calendar = Calendar.getInstance();
      if (!initDone) {
        Resources.keepLoaded = false;
        Resources.entryCount = labels.length + 1;
        Resources.allocate(labels.length + 1 + 3);
        for (int index = 0; index < labels.length; index++) {
          if (labels[index] != null) {
            int resourceId = index + 1;
            resourceFlags[resourceId] = (byte) (index + 1);
            Resources.register(index + 1, new StringBuffer().append(labels[index]).append(".dat").toString());
            if (resourceId == 12) {
              chapterLookup[3] = resourceFlags[resourceId];
            } else if (resourceId == 19) {
              chapterLookup[1] = resourceFlags[resourceId];
            } else if (resourceId == 21) {
              chapterLookup[2] = resourceFlags[resourceId];
            } else if (resourceId == 38) {
              chapterLookup[4] = resourceFlags[resourceId];
            } else if (resourceId == 23) {
              chapterLookup[0] = resourceFlags[resourceId];
            } else if (resourceId == 44) {
              chapterLookup[5] = resourceFlags[resourceId];
              chapterLookup[6] = resourceFlags[resourceId];
              chapterLookup[10] = resourceFlags[resourceId];
            } else if (resourceId == 45) {
              chapterLookup[7] = resourceFlags[resourceId];
              chapterLookup[8] = resourceFlags[resourceId];
            } else if (resourceId == 43) {
              chapterLookup[9] = resourceFlags[resourceId];
            }
          }
        }
        bandData = new byte[] {6, resourceFlags[41], 11, resourceFlags[7], 57, resourceFlags[28], 58, resourceFlags[27],
                               69, resourceFlags[13], 70, resourceFlags[25], 71, resourceFlags[26]};
      }
      initDone = true;
      initWorld();
      initInventory();
      for (int index = 0; index < 12; index++) {
        // the last slot holds the player's unit
        if (index == 11) {
          actors[index] = MapUnit.createPlayerUnit();
          baseLayer = actors[index];
        } else {
          actors[index] = MapUnit.createUnitOfType(index);
        }
      }
      for (int index = 0; index < activeEvents.length; index++) {
        activeEvents[index] = new Node();
      }
      if (launchMode != 0 && launchMode != 2) {
        if (launchMode == 1) {
          clearActionQueue();
          restoreSave();
        }
      } else {
        idleTimeout = 60000;
        gold = 0;
        displayScore = idleTimeout;
        if (launchMode == 2) {
          if (!isDemo) {
            restoreChapters(chapterIndex - 1);
          }
          startChapter(chapterIndex, true);
          if (chapterIndex >= 2) {
            giveItem(4, 1, false, 0);
          }
          if (chapterIndex >= 3) {
            giveItem(2, 1, false, 0);
          }
          if (chapterIndex == 6) {
            giveItem(58, 3, false, 0);
          }
        } else {
          startChapter(0, true);
        }
      }
      refreshInventory();
      refreshMap();
      refreshHud();
      return;
    } catch (Exception ignored) {
      return;
    }
  }

  public final void loadArrays() {
    Resources.openPak("/res_0.pak");
    try {
      DataInputStream stream;
      costs = readShorts(stream = new DataInputStream(new ByteArrayInputStream(Resources.readFile("arrays.bin"))));
      animFramesA = readByteTable(stream);
      animFramesB = readByteTable(stream);
      layerC = readByteTable(stream);
      layerD = readByteTable(stream);
      requirements = readByteTable(stream);
      columnData = readBytes(stream);
      configData = readBytes(stream);
      blockData = readBytes(stream);
      // this table is read and not kept
      readBytes(stream);
      grades = readBytes(stream);
      frameData = readBytes(stream);
      gridData = readBytes(stream);
      MapUnit.speeds = readBytes(stream);
      MapUnit.ranges = readBytes(stream);
      MapUnit.sizes = readBytes(stream);
      MapUnit.offsetsX = readBytes(stream);
      MapUnit.offsetsY = readBytes(stream);
      MapUnit.frames = readBytes(stream);
      GameObject.widths = readBytes(stream);
      GameObject.heights = readBytes(stream);
      GameObject.frames = readBytes(stream);
      GameObject.flags = readBytes(stream);
      GameObject.offsetsX = readBytes(stream);
      GameObject.offsetsY = readBytes(stream);
      cellIdsShort = readShorts(stream);
      levelCaps = readShorts(stream);
      offsetsD = readShorts(stream);
      actionFrames = readByteTable(stream);
      itemPool = readBytes(stream);
      frameTable = readByteTable(stream);
      // this table is read and not kept
      readBytes(stream);
      excludedIds = readBytes(stream);
      tileData = readBytes(stream);
      blockedKeys = readBytes(stream);
      bgData = readBytes(stream);
      allowedKeys = readBytes(stream);
      buffer = readBytes(stream);
      levelTiles = readBytes(stream);
      passableFlags = readBytes(stream);
      bottomData = readBytes(stream);
      levelBank = readBytes(stream);
      return;
    } catch (Exception ignored) {
      return;
    }
  }

  // reads a byte count followed by that many bytes
  public static final byte[] readBytes(DataInputStream stream) throws Exception {
    byte readByte;
    byte[] bytes = new byte[readByte = stream.readByte()];
    for (int index = 0; index < readByte; index++) {
      bytes[index] = stream.readByte();
    }
    return bytes;
  }

  // reads a row count, then each row as a byte count followed by its bytes
  public static final byte[][] readByteTable(DataInputStream stream) throws Exception {
    byte readByte;
    byte[][] table = new byte[readByte = stream.readByte()][];
    for (int row = 0; row < readByte; row++) {
      byte rowLength = stream.readByte();
      table[row] = new byte[rowLength];
      for (int col = 0; col < rowLength; col++) {
        table[row][col] = stream.readByte();
      }
    }
    return table;
  }

  // reads a short count followed by that many shorts
  public static final short[] readShorts(DataInputStream stream) throws Exception {
    short readShort;
    short[] shorts = new short[readShort = stream.readShort()];
    for (int index = 0; index < readShort; index++) {
      shorts[index] = stream.readShort();
    }
    return shorts;
  }

  // replays the objects of all chapters up to lastChapter, as if they had been played
  public final void restoreChapters(int lastChapter) {
    Resources.openPak("/res_0.pak");
    for (int chapter = 0; chapter <= lastChapter; chapter++) {
      loadChapter(chapter);
      for (int index = 0; index < activeIndices.length; index++) {
        Node node = getNode(activeIndices[index]);
        for (int cell = 0; cell < node.getCellCount(); cell++) {
          GameObject obj;
          if ((obj = node.cells[cell].content) != null) {
            if (obj.type == 14) {
              MapUnit unit;
              (unit = actors[obj.params[7]]).addObject(obj);
            } else if (obj.type == 11 && obj.params[0] == 0 || obj.type == 35 || obj.type == 27 || obj.type == 34
                       || obj.type == 27 || obj.type == 16) {
              collectObject(obj);
            }
          }
        }
      }
    }
    for (int index = 0; index < emptyIds.length; index++) {
      if (hasItem(emptyIds[index])) {
        removeItem(emptyIds[index], getItemCount(emptyIds[index]));
      }
    }
    effects.removeAllElements();
    commandQueue.removeAllElements();
    eventQueue.removeAllElements();
    popups.removeAllElements();
    Resources.release(true);
  }

  public final boolean hasEffectWithTarget(int targetId) {
    for (MapUnit effectChain = this.effectChain; effectChain != null; effectChain = effectChain.nextUnit) {
      if (effectChain.kind == 2 && effectChain.intStates[14] == targetId) {
        return true;
      }
    }
    return false;
  }

  public final void startChapter(int chapter, boolean enterFirstNode) {
    currentLevel = chapter;
    isDemo = currentLevel == 8;
    clearActionQueue();
    Resources.release(GameUtil.lowMemory);
    loadChapter(currentLevel);
    if (enterFirstNode) {
      enterNode(getNode(Math.max(0, currentLevel * 1000)));
    }
  }

  public final void clearActionQueue() {
    for (int index = 0; index < 11; index++) {
      actionQueue[index] = null;
    }
  }

  public final void loadChapter(int chapter) {
    String name = new StringBuffer().append("chapter").append(chapter).append(".dat").toString();
    Resources.openPak("/res_0.pak");
    loadChapterData(name);
    Resources.release(true);
  }
}

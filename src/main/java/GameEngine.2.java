import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class GameEngine
{

  public static final int tileWidth;
  public static final int[] levelTimes = {800, 700, 600};
  public static final int[] timeLimits = {900, 800, 800};
  public static final byte[] blockedTypes = {11, 57};
  public static byte tileData[];
  public static final byte[] animFrames = {32, 33, 34, 35, 36, 37};
  public static final byte[] flushAdded = {55};
  public static short costs[];
  public static byte itemPool[];
  public static byte[][] frameTable;
  public static final byte[] offsetCodes = {16, 16, 17, 16, 18, 16, 19, 17, 20, 17, 21, 17, 22, 17};
  public static byte[] passableFlags;
  public static byte bottomData[];
  public static byte levelBank[];
  public static byte bandData[];
  public static byte columnData[];
  public static byte configData[];
  public static final byte[] animSeq;
  public static byte[][] animFramesA;
  public static byte[][] animFramesB;
  public static short[] cellIds;
  public static final short[][] keyTable;
  public static final int lastStage;
  public static final short[] choiceIds;

  public static final int tileHeight;
  public static byte resourceFlags[];
  public static byte[] compressedBytes;
  public static int difficulty2;

  public Node actionQueue[] = new Node[11];
  public Node activeEvents[] = new Node[23];
  public MapUnit baseLayer;
  public MapUnit effectChain;
  public int cameraY;
  public MapUnit actors[] = new MapUnit[12];
  public short cellSpawns[][] = new short[23][0];
  public short cellFlags[][] = new short[23][0];
  public short cellKeys[] = new short[4];
  public short keyDoors[] = new short[0];
  public int currentLevel = -1;
  public int currentLevel2 = -1;
  public static GameEngine instance;
  public int mapHeight;
  public int mapCols;
  public int hitCount, killCount, deathCount, pointCount;
  public int currentGroup;
  public byte tileGrid[][];
  public short collisionGrid[][];
  public int gridSizes[][];
  public int idleTimeout;
  public short costs2[] = new short[0];
  public short obstacleXs[], obstacleYs[], equipCodes[], heights[];
  public boolean foundMonsters[] = new boolean[40];
  public boolean bonusFlags[] = new boolean[6];
  public boolean foundAmulets[] = new boolean[10];
  public short counters[] = new short[40];
  public short actionTable[] = new short[0];
  public int hitsC[];
  public boolean hasPending;
  public boolean dirty;
  public int currentTime;
  public Date startDate;
  public boolean isDemo;
  public MapUnit currentLayer;
  public long hintDeadline;
  private boolean dirtyFlagA, dirtyFlagB;
  public String hintLines[];

  public final void saveState() {
    int i;

    GameUtil.screen.paused = true;
    GameUtil.clearScreen();
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      dataOutputStream.writeByte(currentLevel);
      dataOutputStream.writeShort(idleTimeout / 1_000);
      dataOutputStream.writeByte(obstacleXs.length);
      for (i = 0; i < obstacleXs.length; i++) {
        dataOutputStream.writeByte(obstacleXs[i]);
        dataOutputStream.writeShort(obstacleYs[i]);
      }
      dataOutputStream.writeByte(equipCodes.length);
      for (i = 0; i < equipCodes.length; i++) {
        dataOutputStream.writeByte(equipCodes[i]);
      }
      dataOutputStream.writeByte(heights.length);
      for (i = 0; i < heights.length; i++) {
        dataOutputStream.writeByte(heights[i]);
      }
      dataOutputStream.writeShort(actionTable.length);
      for (i = 0; i < actionTable.length; i++) {
        dataOutputStream.writeShort(actionTable[i]);
      }
      for (i = 0; i < foundMonsters.length; i++) {
        dataOutputStream.writeBoolean(foundMonsters[i]);
      }
      for (i = 0; i < bonusFlags.length; i++) {
        dataOutputStream.writeBoolean(bonusFlags[i]);
      }
      for (i = 0; i < foundAmulets.length; i++) {
        dataOutputStream.writeBoolean(foundAmulets[i]);
      }
      for (i = 0; i < counters.length; i++) {
        dataOutputStream.writeShort(counters[i]);
      }
      for (i = 0; i < cellKeys.length; i++) {
        dataOutputStream.writeByte(cellKeys[i]);
      }
      dataOutputStream.writeByte(costs2.length);
      for (i = 0; i < costs2.length; i++) {
        dataOutputStream.writeByte(costs2[i]);
      }
      dataOutputStream.writeByte(keyDoors.length);
      for (i = 0; i < keyDoors.length; i++) {
        dataOutputStream.writeShort(keyDoors[i]);
      }
      for (i = 0; i < 11; i++) {
        dataOutputStream.writeByte(actors[i].intStates[15]);
        dataOutputStream.writeInt(actors[i].worldX);
        dataOutputStream.writeInt(actors[i].worldY);
        if (i == 3) {
          dataOutputStream.writeBoolean(actors[i].stateCode == resourceFlags[13]);
        }
      }
      dataOutputStream.writeInt(Node.nextId);
      // Units of type 21 are queued temporarily so they are saved with the current level
      int j = 0;
      MapUnit mapUnit;
      for (mapUnit = effectChain; mapUnit != null; mapUnit = mapUnit.nextUnit) {
        if (mapUnit.typeId == 21 && isPassable(mapUnit.intStates[0])) {
          queueUnitCommand(mapUnit, currentLevel2);
          j++;
        }
      }
      for (i = 0; i < 23; i++) {
        dataOutputStream.writeInt(activeEvents[i].typeId);
        int k = activeEvents[i].getChildCount();
        dataOutputStream.writeShort(k);
        for (int m = 0; m < k; m++) {
          writeObject(activeEvents[i].children[m], dataOutputStream);
        }
      }
      for (i = 0; i < j; i++) {
        activeEvents[currentLevel2].removeChildAt(activeEvents[currentLevel2].getChildCount() - 1);
      }
      for (i = 0; i < 11; i++) {
        if (actionQueue[i] != null) {
          dataOutputStream.writeBoolean(true);
          writeObject(actionQueue[i], dataOutputStream);
        }
        else {
          dataOutputStream.writeBoolean(false);
        } 
      } 
      for (i = 0; i < 23; i++) {
        dataOutputStream.writeShort(cellSpawns[i].length);
        int k;
        for (k = 0; k < cellSpawns[i].length; k++) {
          dataOutputStream.writeShort(cellSpawns[i][k]);
        }
        dataOutputStream.writeShort(cellFlags[i].length);
        for (k = 0; k < cellFlags[i].length; k++) {
          dataOutputStream.writeShort(cellFlags[i][k]);
        }
      } 
      compressedBytes = byteArrayOutputStream.toByteArray();
      dataOutputStream.close();
      byteArrayOutputStream.close();
      GameMidlet.saveSlot(1);
      compressedBytes = null;
    }
    catch (Exception exception) {}
    if (!GameUtil.sceneLoaded) {
      GameUtil.sceneLoaded = true;
      GameMidlet.saveSlot(0);
      GameMidlet.buildMenus();
    } 
  }

  public final void loadState() {
    try {
      DataInputStream dataInputStream;
      GameMidlet.loadSave(1);
      dataInputStream = new DataInputStream(new ByteArrayInputStream(compressedBytes));
      startLevel(dataInputStream.readByte(), false);
      idleTimeout = dataInputStream.readShort() * 1_000;
      byte count = dataInputStream.readByte();
      obstacleXs = new short[count];
      obstacleYs = new short[count];
      int i;
      for (i = 0; i < count; i++) {
        obstacleXs[i] = (short)dataInputStream.readByte();
        obstacleYs[i] = dataInputStream.readShort();
      }
      count = dataInputStream.readByte();
      equipCodes = new short[count];
      for (i = 0; i < count; i++) {
        equipCodes[i] = (short)dataInputStream.readByte();
      }
      count = dataInputStream.readByte();
      heights = new short[count];
      for (i = 0; i < count; i++) {
        heights[i] = (short)dataInputStream.readByte();
      }
      actionTable = new short[dataInputStream.readShort()];
      for (i = 0; i < actionTable.length; i++) {
        actionTable[i] = dataInputStream.readShort();
      }
      for (i = 0; i < foundMonsters.length; i++) {
        foundMonsters[i] = dataInputStream.readBoolean();
      }
      for (i = 0; i < bonusFlags.length; i++) {
        bonusFlags[i] = dataInputStream.readBoolean();
      }
      for (i = 0; i < foundAmulets.length; i++) {
        foundAmulets[i] = dataInputStream.readBoolean();
      }
      for (i = 0; i < counters.length; i++) {
        counters[i] = dataInputStream.readShort();
      }
      for (i = 0; i < cellKeys.length; i++) {
        cellKeys[i] = (short)dataInputStream.readByte();
      }
      costs2 = new short[dataInputStream.readByte()];
      for (i = 0; i < costs2.length; i++) {
        costs2[i] = (short)dataInputStream.readByte();
      }
      keyDoors = new short[dataInputStream.readByte()];
      for (i = 0; i < keyDoors.length; i++) {
        keyDoors[i] = dataInputStream.readShort();
      }
      for (i = 0; i < 11; i++) {
        actors[i].intStates[15] = dataInputStream.readByte();
        actors[i].setWorldX(dataInputStream.readInt());
        actors[i].setWorldY(dataInputStream.readInt());
        if (i == 3) {
          updateMenuState(i, dataInputStream.readBoolean() ? 1 : 0);
        }
      }
      // Maps node ids to nodes so that references can be resolved after reading
      Hashtable hashtable = new Hashtable();
      Node.nextId = dataInputStream.readInt();
      for (i = 0; i < 23; i++) {
        activeEvents[i] = new Node(dataInputStream.readInt());
        short childCount = dataInputStream.readShort();
        activeEvents[i].children = new Node[childCount];
        for (int j = 0; j < childCount; j++) {
          activeEvents[i].children[j] = readObject(dataInputStream);
          hashtable.put(new Integer(activeEvents[i].children[j].typeId), activeEvents[i].children[j]);
        }
        hashtable.put(new Integer(activeEvents[i].typeId), activeEvents[i]);
      }
      for (i = 0; i < 11; i++) {
        boolean present;
        if (present = dataInputStream.readBoolean()) {
          actionQueue[i] = readObject(dataInputStream);
          hashtable.put(new Integer(actionQueue[i].typeId), actionQueue[i]);
        }
      }
      for (i = 1; i < 23; i++) {
        linkObject(hashtable, activeEvents[i]);
      }
      for (i = 0; i < 11; i++) {
        linkObject(hashtable, actionQueue[i]);
      }
      for (i = 0; i < 23; i++) {
        cellSpawns[i] = new short[dataInputStream.readShort()];
        int j;
        for (j = 0; j < cellSpawns[i].length; j++) {
          cellSpawns[i][j] = dataInputStream.readShort();
        }
        cellFlags[i] = new short[dataInputStream.readShort()];
        for (j = 0; j < cellFlags[i].length; j++) {
          cellFlags[i][j] = dataInputStream.readShort();
        }
      }
      loadLevel(15, 2);
      baseLayer.setWorldX(64512);
      baseLayer.setWorldY(70656);
      scrollView(true);
      dataInputStream.close();
    }
    catch (Exception exception) {}
  }

  public final void writeObject(Node node, DataOutputStream dataOutputStream) {
    try {
      if (node.typeId >= 10_000) {
        dataOutputStream.writeBoolean(true);
        byte[] bytes = node.serialize();
        dataOutputStream.writeShort(bytes.length);
        dataOutputStream.write(bytes);
      } else {
        dataOutputStream.writeBoolean(false);
        dataOutputStream.writeShort(node.typeId);
        dataOutputStream.writeByte(node.cursor);
        dataOutputStream.writeByte(node.children.length);
        for (int j = 0; j < node.children.length; j++) {
          dataOutputStream.writeBoolean(node.children[j].loop);
        }
      }
    }
    catch (Exception exception) {}
  }
  
  public final Node readObject(DataInputStream stream) {
    Node node = null;
    try {
      boolean hasBytes;
      if (hasBytes = stream.readBoolean()) {
        byte[] bytes = new byte[stream.readShort()];
        stream.readFully(bytes);
        node = new Node(bytes);
      } else {
        short typeId = stream.readShort();
        byte cursor = stream.readByte();
        node = loadNode(typeId);
        node.cursor = cursor; 
        for (int i = 0; i < node.getChildCount(); i++) {
          if (node.children[i] != null && node.children[i].frame != null) {
            linkCommand(node, node.children[i], node.children[i].frame);
          }
        } 
        byte loopCount = stream.readByte();
        for (byte j = 0; j < loopCount; j++) {
          node.children[j].loop = stream.readBoolean();
        }
      }
    } catch (Exception exception) {}
    return node;
  }

  public final void linkObject(Hashtable hashtable, Node node) {
    if (node == null) {
      return;
    }
    if (node.anchorX != -1) {
      node.peer = (Node)hashtable.get(new Integer(node.anchorX));
      node.anchorX = -1;
    } 
    if (node.anchorY != -1) {
      node.parent = (Node)hashtable.get(new Integer(node.anchorY));
      node.anchorY = -1;
    } 
    if (node.frame != null) {
      linkEntry(hashtable, node.frame);
    }
    if (node.children != null) {
      for (int i = 0; i < node.children.length; i++) {
        linkObject(hashtable, node.children[i]);
      }
    }
  }
  
  public final void linkEntry(Hashtable hashtable, Frame cmdInfo) {
    if (cmdInfo.offsetX != -1) {
      cmdInfo.topNode = (Node)hashtable.get(new Integer(cmdInfo.offsetX));
      cmdInfo.offsetX = -1;
    } 
    if (cmdInfo.offsetY != -1) {
      cmdInfo.bottomNode = (Node)hashtable.get(new Integer(cmdInfo.offsetY));
      cmdInfo.offsetY = -1;
    } 
  }

  // Index of the neighbouring cell in a 4x4 grid for the given direction flag, or -1 at the edge
  public final int neighbourIndex(int i, int direction) {
    int j;
    if (direction == 2) {
      if ((j = i - 4) >= 0) {
        return j;
      }
    } else if (direction == 4) {
      if ((j = i + 4) < 16) {
        return j;
      }
    } else if (direction == 8) {
      if ((j = i - 1) >= 0) {
        return j;
      }
    } else if (direction == 16 && (j = i + 1) < 16) {
      return j;
    } 
    return -1;
  }

  public final void buildRenderData() {
    int k = 0;
    Vector vector = new Vector();
    for (int m = 0; m < mapHeight; m++) {
      for (int n = 0; n < mapCols; n++) {
        int layer = 16_777_216;
        int tileIndex;
        if ((tileIndex = GameMidlet.getTileIndex(layer, n * tileWidth, m * tileHeight)) <= 0) {
          layer = 0;
          tileIndex = GameMidlet.getTileIndex(layer, n * tileWidth, m * tileHeight);
        } 
        byte frameA;
        if ((frameA = GameMidlet.getFrameByte(GameMidlet.countObjectsBefore(0), choiceIds[1], tileIndex)) != -1) {
          byte frameB = GameMidlet.getFrameByte(GameMidlet.countObjectsBefore(0), choiceIds[2], tileIndex);
          vector.addElement(new int[] { m, n, frameB, frameA, layer });
        } 
      } 
    } 
    // Eight ints per entry
    hitsC = new int[vector.size() * 8];
    for (int entryIndex = 0; entryIndex < vector.size(); entryIndex++) {
      int[] entry = (int[])vector.elementAt(entryIndex);
      hitsC[k] = entry[0];
      hitsC[k + 1] = entry[1];
      hitsC[k + 2] = entry[2];
      hitsC[k + 3] = entry[3];
      hitsC[k + 4] = entry[2];
      int tile;
      if ((tile = tileAt(entry[0], entry[1])) == 61 || tile == 62) {
        hitsC[k + 5] = 25;
        hitsC[k + 6] = hitsC[k + 5];
      } else if (tile == 57 || tile == 58) {
        hitsC[k + 5] = 3;
        hitsC[k + 6] = hitsC[k + 5];
      } 
      hitsC[k + 7] = entry[4];
      k += 8;
    } 
  }

  public final void loadLevel(int level, int reason) {
    if (reason == 1) {
      saveState();
      GameUtil.screen.paused = false;
      GameUtil.refreshScreen();
    }
    GameUtil.clearScreen();
    hasPending = true;
    if (!isDemo && currentLevel2 != -1) {
      MapUnit mapUnit;
      for (mapUnit = effectChain; mapUnit != null; mapUnit = mapUnit.nextUnit) {
        if (mapUnit.typeId == 21 && isPassable(mapUnit.intStates[0])) {
          queueUnitCommand(mapUnit, currentLevel2);
        }
      } 
    } 
    clearSprites();
    int savedLevel = currentLevel2;
    currentLevel2 = level;
    if (reason == 1) {
      if (level < 16) {
        hintLines = GameUtil.wrapText(getFormattedText(level), 166, GameScreen.enabled ? null : GameScreen.smallFont);
        hintDeadline = currentTime + 2_000;
      }
      else {
        hintLines = null;
      } 
    }
    currentGroup = bottomData[level];
    if (isStateTwo()) {
      difficulty2 = cameraY + 1;
    }
    int k = level;
    if (level >= 16) {
      k = GameUtil.pickWeighted(offsetCodes, level);
    }
    String str = "L" + k;
    GameMidlet.openResourceIndex("/res_1.pak");
    GameMidlet.loadScene(str);
    GameMidlet.closeResourceStream(true);
    mapCols = GameMidlet.getTileWidth(GameMidlet.getObjectValue(0));
    mapHeight = GameMidlet.getTileHeight(GameMidlet.getObjectValue(0));
    hitCount = mapCols * 24;
    killCount = mapHeight * 24;
    deathCount = mapCols * tileWidth;
    pointCount = mapHeight * tileHeight;
    buildTileGrid();
    dirtyFlagB = isTimeOfDayMatch(2);
    if (!isDemo) {
      for (int b = 0; b < cellSpawns[level].length; b += 3) {
        queueAt(cellSpawns[level][b], cellSpawns[level][b + 1], cellSpawns[level][b + 2], false);
      }
    } 
    loadLevelChunks();
    addSprite(baseLayer);
    dirty = false;
    currentLayer = baseLayer;
    int j;
    for (j = 0; j < 11; j++) {
      if (actors[j].intStates[15] == level) {
        addSprite(actors[j]);
      }
      actors[j].findNextTarget();
    }
    if (!isDemo && currentLevel2 < 16) {
      byte[] spawnTypes = selectLevelSpawns(animSeq[currentLevel2], isTimeOfDayMatch(1) ? animFramesA[currentLevel2] : animFramesB[currentLevel2]);
      for (int b = 0; b < spawnTypes.length; b++) {
        if (spawnTypes[b] >= 0) {
          spawnSprites(spawnTypes[b], 1);
        }
      } 
    } 
    if (!isDemo) {
      spawnObstacles();
    }
    flushQueue();
    drainActions();
    for (MapUnit mapUnit = effectChain; mapUnit != null; mapUnit = mapUnit.nextUnit) {
      mapUnit.setWorldX(mapUnit.worldX);
      mapUnit.setWorldY(mapUnit.worldY);
    } 
    if (!isDemo) {
      buildRenderData();
    }
    scrollView(true);
    addEvent(new Frame(26));
    syncClock();
    Frame cmdInfo;
    (cmdInfo = new Frame(20)).intValues[0] = 0;
    cmdInfo.longValues[0] = startDate.getTime();
    addEvent(cmdInfo);
    finishLevelLoad();
    hasPending = false;
    if (savedLevel == -1 || levelBank[savedLevel] != levelBank[level]) {
      playSound();
    }
    GameUtil.refreshScreen();
  }

  public final void spawnObstacles() {
    for (int row = 0; row < mapHeight; row++) {
      for (int col = 0; col < mapCols; col++) {
        int tile;
        if (GameUtil.containsByte(tile = tileAt(row, col), passableFlags) && tile != 19 && tile != 20 && tile != 21)
        {
          int roll;
          if ((roll = GameUtil.randomInt(100)) < 1) {
            addSprite(MapUnit.createEnemyUnit(57, col * 24 + GameUtil.randomInt(24) << 8, row * 24 + GameUtil.randomInt(24) << 8));
          } else if (roll < 5) {
            addSprite(MapUnit.createEnemyUnit(11, col * 24 + GameUtil.randomInt(24) << 8, row * 24 + GameUtil.randomInt(24) << 8));
          } 
        } 
      } 
    } 
  }
  
  public final void buildTileGrid() {
    dirtyFlagA = isInActiveHours();
    tileGrid = new byte[mapHeight][mapCols];
    collisionGrid = new short[mapHeight][mapCols];
    for (int i = 0; i < mapHeight; i++) {
      for (int j = 0; j < mapCols; j++) {
        int m = GameMidlet.getTileIndex(0, j * tileWidth, i * tileHeight);
        short collisionId = GameMidlet.getFrameShort(GameMidlet.countObjectsBefore(0), choiceIds[0], m);
        int lIndex = GameMidlet.getTileIndex(16777216, j * tileWidth, i * tileHeight);
        short l = -1;
        if (lIndex >= 0) {
          l = GameMidlet.getFrameShort(GameMidlet.countObjectsBefore(0), choiceIds[0], lIndex);
        }
        int[] is = resolveTile(i, j, m, collisionId, lIndex, l, dirtyFlagA);
        tileGrid[i][j] = (byte)is[0];
        collisionGrid[i][j] = (short)is[1];
      } 
    } 
  }
}

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

public final class GameEngine {
    public static final int[] TIME_LIMIT_SEC = {900, 800, 800};
    public static final byte[] FIRE_TILES = {70, 71};
    public static final byte[] TILE_FIRE_PAIR_FIRST = {6, 11};
    public static final byte[] TILE_PLACEMENT_SKIPS = {72, 73, 74, 75, 76, 77};
    public static byte[] specialItems;
    public static final byte[] TILE_BLOCKING_BEASTS = {30, 27, 26, 31, 29, 28};
    public static byte[] collectibleItems;
    public static final byte[] ICON_TILES = {32, 33, 34, 35, 36, 37};
    public static final byte[] COIN_TILES = {2, 3, 12, 13, 0, 4, 14, 15};
    public static final byte[] STRONG_COIN_TILES = {4, 14, 15, 3, 12, 13};
    public static final byte[] BIG_COIN_TILES = {4, 14, 15};
    public static final byte[] AMULET_TILES = {3, 12, 13};
    public static byte[] namedItems;
    public static byte[] questItems;
    public static final byte[] FRUIT_ITEMS = {55};
    public static byte[] shopItems;
    public static final byte[] DYNAMIC_PRIZE_CODES = {54, 5, 55, 10};
    public static byte[] prizeItems;
    public static final byte[][] ITEM_ICON_SLOTS = {{4, 2}, {14, 2}, {15, 2}, {2, 3}, {3, 0}, {12, 0}, {13, 0}, {0, 1}};
    public static byte[] tileData;
    public static byte[][] pattern_matrix;
    public static final byte[] DATA_TABLE;
    public static byte[][] mapTables;
    public static short[] eventData;
    public static short[] moralePenalties;
    public static short[] extraValues;
    public static final int TICK_BASE;
    public static int mode;
    public int prevMode;
    public boolean gameWon;
    public boolean gameOver;
    public boolean focusEventsEnabled;
    public int currentTick;
    public int currentTime;
    public Calendar calendar;
    public int viewWidth;
    public int viewHeight;
    public int cameraX;
    public int cameraY;
    public int scrollX;
    public int scrollY;
    public int scrollSpeedX;
    public int scrollSpeedY;
    public int focusOffsetX;
    public int focusOffsetY;
    public int maxScrollSpeed = 5120;
    public boolean focusEventPending;
    public boolean lockCameraX;
    public boolean lockCameraY;
    public Vector effects = new Vector();
    public MapUnit baseLayer;
    public MapUnit effectChain;
    public MapUnit dialogScene;
    public Vector eventQueue = new Vector();
    public Vector popups = new Vector();
    public MapUnit currentLayer;
    public Node currentCell;
    public Node[] actionQueue = new Node[11];
    public MapUnit[] actors = new MapUnit[12];
    public int currentLevel = -1;
    public int mapWidth;
    public int mapHeight;
    public static final short[] codeTable_tile_to_object_type;
    public static final int TILE_WIDTH;
    public static final int TILE_HEIGHT;
    public static SpriteSheet[] fontsA;
    public static byte[] resourceFlags;
    public int menuPage;
    public int menuCursor;
    public String[] menuLines;
    public boolean inputLocked;
    public long progressUntil;
    public MapUnit progressIcon;
    public int progressCount;
    public int progressGoal;
    public short[] inventoryIds;
    public short[] inventoryCounts;
    public short[] equipCodes;
    public short[] lockedItems;
    public String bannerText;
    public int bannerY;
    public String[] messageLines;
    public SpriteSheet activeFont;
    public long deadline;
    public long lastTime;
    public Vector entries = new Vector();
    public boolean[] beastFlags = new boolean[6];
    public boolean[] collectedFlags = new boolean[10];
    public short[] materialCounts = new short[40];
    public int bannerStartY;
    public int armorSlot = -1;
    public int difficulty = -1;
    public int[] hitsC;

    public final void updateHits() {
        int empty1 = cameraY / TILE_HEIGHT;
        int empty2 = cameraX / TILE_WIDTH;
        int empty3 = (cameraY + viewHeight) / TILE_HEIGHT;
        int empty4 = (cameraX + viewWidth) / TILE_WIDTH;

        // Each entry takes 8 ints: row, column, interval, code, next change, effect interval, next effect, value
        for (int ptr = 0; ptr < hitsC.length; ptr += 8) {
            int pocket = hitsC[ptr + 0];
            int slot   = hitsC[ptr + 1];
            int code   = hitsC[ptr + 3];

            if (pocket >= empty1 && pocket <= empty3
                    && slot >= empty2 && slot <= empty4 &&
                        currentTick > hitsC[ptr + 6]) {
                hitsC[ptr + 6] = currentTick + hitsC[ptr + 5];

                if (code == 61 || code == 62) {
                    byte animId = resourceFlags[3];
                    int x = slot * 24 + 12 + GameUtil.random(6);
                    int y = pocket * 24 + 12 - 15;

                    MapUnit jumper = MapUnit.createPlainUnit(17, animId, x << 8, y << 8);
                    jumper.setSpriteFrame(0);
                    jumper.velocityZ = 128;

                    addSprite(jumper);
                } else if (code == 57 || code == 58) {
                    int x = slot * 24 + 12 + GameUtil.random(10);
                    int y = pocket * 24 + 12 + GameUtil.random(5);
                    addSprite(MapUnit.createMarkerUnit(x << 8, y << 8));
                }
            }

            if (currentTick >= hitsC[ptr + 4]) {
                int subvalue = hitsC[ptr + 7];
                refreshTile(currentLevel, pocket, slot, subvalue, code, false, false);

                byte viperId = GameMidlet.getFrameByte(
                        GameMidlet.countObjectsBefore(0), codeTable_tile_to_object_type[1], hitsC[ptr + 3]);

                hitsC[ptr + 4] = currentTick + hitsC[ptr + 2];
                hitsC[ptr + 3] = viperId;
            }
        }
    }

    public final void scrollView(boolean instant_scroll) {
        int dcx = 0;
        int dcy = 0;
        if (currentLayer != null) {
            int cx = cameraX + (viewWidth >> 1) + focusOffsetX;
            int cy = cameraY + (viewHeight >> 1) + focusOffsetY;

            dcx = (currentLayer.screenX - cx) << 8;
            dcy = (currentLayer.screenY - cy) << 8;

            if (instant_scroll) {
                scrollSpeedX = dcx;
                scrollSpeedY = dcy;
            } else {
                scrollSpeedX = GameUtil.damp(dcx >> 2, maxScrollSpeed);
                scrollSpeedY = GameUtil.damp(dcy >> 2, maxScrollSpeed);
            }

            // Close to the target jump straight onto it, else move at least one pixel per step
            if (Math.abs(dcx) <= 1 << 8)
                scrollSpeedX = dcx;
            else {
                if (scrollSpeedX > 0 && scrollSpeedX >= 0 && scrollSpeedX < 1 << 8)
                    scrollSpeedX = 1 << 8;
                else if (scrollSpeedX < 0 && scrollSpeedX <= 0 && scrollSpeedX > -(1 << 8))
                    scrollSpeedX = -(1 << 8);
            }

            if (Math.abs(dcy) <= 1 << 8)
                scrollSpeedY = dcy;
            else {
                if (scrollSpeedY > 0 && scrollSpeedY >= 0 && scrollSpeedY < 1 << 8)
                    scrollSpeedY = 1 << 8;
                else if (scrollSpeedY < 0 && scrollSpeedY <= 0 && scrollSpeedY > -(1 << 8))
                    scrollSpeedY = -(1 << 8);
            }
        }

        if (scrollSpeedX != 0) {
            scrollX += scrollSpeedX;
            if (scrollX < 0) {
                scrollX = 0;
                scrollSpeedX = 0;
            } else if (scrollX + (viewWidth << 8) > mapWidth << 8) {
                scrollX = (mapWidth << 8) - (viewWidth << 8);
                scrollSpeedX = 0;
            }
        }

        if (scrollSpeedY != 0) {
            scrollY += scrollSpeedY;
            if (scrollY < 0) {
                scrollY = 0;
                scrollSpeedY = 0;
            } else if (scrollY + (viewHeight << 8) > mapHeight << 8) {
                scrollY = (mapHeight << 8) - (viewHeight << 8);
                scrollSpeedY = 0;
            }
        }

        if (!lockCameraX)
            cameraX = scrollX >> 8;
        if (!lockCameraY)
            cameraY = scrollY >> 8;

        // Report once when the camera reached its target or stopped at the map edge
        if (focusEventsEnabled && focusEventPending
                && ((dcx == 0 && dcy == 0)
                        || ((dcx != 0 || dcy != 0)
                                && (cameraX == 0 || cameraX == mapWidth - viewWidth
                                        || cameraY == 0 || cameraY == mapHeight - viewHeight)))) {
            focusEventPending = false;
            addEvent(new Frame(13, currentLayer));
        }
    }

    public static final MapUnit createSprite(int slot) {
        return newSprite(slot, 0, 0);
    }

    public static final MapUnit newSprite(int slot, int x, int y) {
        return new MapUnit(slot, x, y);
    }

    public final void addSprite(MapUnit sprite) {
        if (sprite.nextUnit != null || sprite.prevUnit != null)
            return;
        eventQueue.addElement(sprite);
    }

    public final void flushAdded() {
        Enumeration e = eventQueue.elements();
        while (e.hasMoreElements()) {
            MapUnit drawable = (MapUnit) e.nextElement();
            if (effectChain == null) {
                effectChain = drawable;
                dialogScene = drawable;
            } else {
                dialogScene.nextUnit = drawable;
                drawable.prevUnit    = dialogScene;
                dialogScene          = drawable;
            }
        }
        eventQueue.removeAllElements();
    }

    public final void queueRemove(MapUnit unit) {
        popups.addElement(unit);
    }

    public final void flushRemovals() {
        Enumeration e = popups.elements();
        while (e.hasMoreElements()) {
            MapUnit unit = (MapUnit) e.nextElement();
            if (unit.targetCount == 2) {
                unit.active = false;
                continue;
            }

            if (unit.prevUnit != null) unit.prevUnit.nextUnit = unit.nextUnit;
            if (unit.nextUnit != null) unit.nextUnit.prevUnit = unit.prevUnit;
            if (unit == effectChain)   effectChain = unit.nextUnit;
            if (unit == dialogScene)   dialogScene = unit.prevUnit;
            unit.prevUnit = null;
            unit.nextUnit = null;
            unit.parentUnit = null;
        }
        popups.removeAllElements();
    }

    public final String spriteName(int code) {
        if (GameUtil.contains(code, namedItems))
            return nameFor(GameUtil.byteAt(tileData, code));
        return GameMidlet.getText(109 + code);
    }

    public final String sortLabel(int sort) {
        return GameMidlet.getText(223 + sort);
    }

    public final String itemLabel(int type) {
        return GameMidlet.getText(97 + type);
    }

    public final String nameFor(int obj) {
        return GameMidlet.getText(169 + obj);
    }

    public final String hintLabel(int rank) {
        return GameMidlet.getText(240 + rank);
    }

    public final String statLabel(int stat) {
        return GameMidlet.getText(249 + stat);
    }

    public final int[] findExactRow(int key0, int key1, int key2) {
        for (int i = 0; i < pattern_matrix.length; i++) {
            byte[] row = pattern_matrix[i];
            if (row[0] == key0 && row[1] == key1 && row[2] == key2)
                return new int[] { row[3], row[4], row[5], row[6] };
        }
        return null;
    }

    public final int[] findNearRow(int key0, int key1, int key2) {
        for (int i = 0; i < pattern_matrix.length; i++) {
            byte[] row = pattern_matrix[i];
            if (row[0] == key0 && row[1] == key1
                    && (row[2] == key2 || row[2] == key2 - 1 || row[2] == key2 + 1))
                return new int[] { row[3], row[4], row[5], row[6] };
        }
        return null;
    }

    public final void describeItem(int cp, int n, int from) {
        String prefix;
        String msg;

        if (from != 1 && !MapUnit.isBlockingType(cp)) {
            // Short banner only
            activeFont = null;
            messageLines = null;
            if (n > 1)
                prefix = n + " x ";
            else
                prefix = "";

            bannerText  = "+ " + prefix + spriteName(cp);
            bannerY     = bannerStartY;
            lastTime    = currentTime + 800;
            deadline    = currentTime + 800;
            return;
        }

        activeFont = null;
        if (GameUtil.contains(cp, questItems)) {
            activeFont = fontsA[7];
        } else if (GameUtil.contains(cp, namedItems)) {
            activeFont = fontsA[9];
        } else if (!GameUtil.contains(cp, ICON_TILES)) {
            for (int i = 0; i < ITEM_ICON_SLOTS.length; i++) {
                if (cp == ITEM_ICON_SLOTS[i][0]) {
                    activeFont = fontsA[ITEM_ICON_SLOTS[i][1]];
                    break;
                }
            }
        } else {
            activeFont = fontsA[8];
        }

        if (from == 2) {
            msg = GameMidlet.getFormattedTextByArgs(212, new String[] { spriteName(cp) });
        } else if (from == 1) {
            if (GameUtil.contains(cp, questItems))
                msg = GameMidlet.getFormattedTextByArgs(213, new String[] { spriteName(cp) });
            else if (n > 1)
                msg = GameMidlet.getFormattedTextByArgs(214, new String[] { n + " x " + spriteName(cp) });
            else
                msg = GameMidlet.getFormattedTextByArgs(214, new String[] { spriteName(cp) });
        } else {
            msg = GameMidlet.getFormattedTextByArgs(211, new String[] { spriteName(cp) });
        }

        messageLines = GameUtil.wrapText(msg, 171, GameScreen.boldFont);
        bannerText   = null;
        deadline     = currentTime + 800;
    }

    public final void addItem(int code, int increment, boolean isNew, int collectableIndex) {
        addItemFull(code, increment, isNew, collectableIndex, true);
    }

    public final void addItemFull(int code, int increment, boolean isNew, int collectableIndex, boolean doMenuMerge) {
        if (increment == 0)
            return;

        if (GameUtil.contains(code, TILE_BLOCKING_BEASTS)) {
            beastFlags[code - 26] = true;
        } else if (GameUtil.contains(code, collectibleItems)) {
            collectedFlags[code - 16] = true;
        }
        if (!GameUtil.contains(code, TILE_PLACEMENT_SKIPS) && isNew) {
            boolean create = true;
            for (int i = 0; i < entries.size(); i++) {
                short[] arr = (short[]) entries.elementAt(i);
                if (arr[0] == code) {
                    arr[1]   += increment;
                    create    = false;
                    break;
                }
            }
            if (create)
                entries.addElement(new short[] { (short) code, (short) increment, (short) collectableIndex });
        }

        if (!GameUtil.contains(code, COIN_TILES)) {
            // Stackable item, capped at 9999
            boolean ok = false;
            for (int i = 0; i < inventoryIds.length; i++) {
                if (inventoryIds[i] == code) {
                    inventoryCounts[i] = (short) Math.min(9999, inventoryCounts[i] + increment);
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                inventoryIds = GameUtil.concat(inventoryIds, new short[] { (short) code });
                inventoryCounts = GameUtil.concat(inventoryCounts, new short[] { (short) increment });
            }

            if (doMenuMerge && mode == 1)
                buildMenuLines();
        } else {
            // A new item of a tier group replaces the one already owned
            if (GameUtil.contains(code, STRONG_COIN_TILES)) {
                if (GameUtil.contains(code, BIG_COIN_TILES)) {
                    for (int i = 0; i < equipCodes.length; i++) {
                        if (GameUtil.contains(equipCodes[i], BIG_COIN_TILES)) {
                            takeItem(equipCodes[i], 1, false);
                            break;
                        }
                    }
                } else if (GameUtil.contains(code, AMULET_TILES)) {
                    for (int i = 0; i < equipCodes.length; i++) {
                        if (GameUtil.contains(equipCodes[i], AMULET_TILES)) {
                            takeItem(equipCodes[i], 1, false);
                            break;
                        }
                    }
                }
            }

            equipCodes = GameUtil.concat(equipCodes, new short[] { (short) code });
            refreshSlots();
        }

        // Show progress towards an actor's collection goal
        int last  = itemCount(code);
        int delta = last - increment;
        for (int i = 0; i < 11; i++) {
            int who = actors[i].children[0].spriteSlot;
            Frame ev = actors[i].findNextTarget();
            int frame = actors[i].children[0].spriteSlot;
            if (who == 2 && ev != null
                    && ev.intValues[0] == 2) {
                int cc = actors[i].lookupRouteValue(code);
                if (cc == -1) continue;
                if (delta < cc) {
                    progressGoal = cc;
                    progressIcon.setSpriteFrame(frame);
                    progressUntil = currentTime + 2000;
                    if (GameUtil.contains(code, TILE_PLACEMENT_SKIPS))
                        progressCount = -1;
                    else {
                        progressCount = itemCount(code);
                        if (progressCount > progressGoal) {
                            progressCount = -1;
                            progressGoal  = -1;
                            progressUntil = -1L;
                        }
                    }
                    break;
                }
            }
        }
    }

    public final void refreshSlots() {
        if (hasItem(4))        difficulty = 0;
        else if (hasItem(14))  difficulty = 1;
        else if (hasItem(15))  difficulty = 2;
        else                   difficulty = -1;

        if (hasItem(3))        armorSlot   = 0;
        else if (hasItem(12))  armorSlot   = 1;
        else if (hasItem(13))  armorSlot   = 2;
        else                   armorSlot   = -1;
    }

    public final void recordHit(int index) {
        materialCounts[index]++;

        for (int i = 0; i < 11; i++) {
            int who = actors[i].children[0].spriteSlot;
            Frame ev = actors[i].findNextTarget();
            int frame = actors[i].children[0].spriteSlot;
            if (who == 2 && ev != null
                    && ev.intValues[0] == 3) {
                int cc = actors[i].lookupRouteValue(index);
                if (cc == -1) continue;
                progressGoal = cc;
                progressIcon.setSpriteFrame(frame);
                progressUntil = currentTime + 2000;
                progressCount = materialCounts[index];
                break;
            }
        }
    }

    public final int removeItem(int code, int amount) {
        return takeItem(code, amount, true);
    }

    public final int takeItem(int code, int amount, boolean doMenuMerge) {
        if (amount == 0)
            return 0;

        short result = 0;

        if (!GameUtil.contains(code, COIN_TILES)) {
            for (int i = 0; i < inventoryIds.length; i++) {
                if (inventoryIds[i] != code || inventoryCounts[i] < amount)
                    continue;

                inventoryCounts[i] -= amount;
                result         = inventoryCounts[i];
                if (result == 0) {
                    inventoryIds = GameUtil.removeRange(inventoryIds, i, i);
                    inventoryCounts = GameUtil.removeRange(inventoryCounts, i, i);
                }
                break;
            }

            for (int i = 0; i < 11; i++)
                actors[i].findNextTarget();
        } else {
            for (int i = 0; i < equipCodes.length; i++) {
                if (equipCodes[i] == code)
                    equipCodes = GameUtil.removeRange(equipCodes, i, i);
            }
            refreshSlots();
        }

        if (doMenuMerge && mode == 1)
            afterChange();
        return result;
    }

    public final void afterChange() {
        buildMenuLines();

        // Keep the cursor inside the rebuilt list
        stepCursorForward(true);
        if (menuCursor >= menuLines.length)
            stepCursorBack(false);
        if (mode == 1 && (menuPage == 0 || menuPage == 7 || menuPage == 6)) {
            if (menuPage == 0 || menuPage == 7) {
                if (inventoryIds.length == 0)
                    inputLocked = false;
            }
        }
    }

    public final boolean hasItem(int code) {
        return hasItemCount(code, 1);
    }

    public final boolean hasItemCount(int code, int amount) {
        if (amount == 0)
            return true;

        if (GameUtil.contains(code, COIN_TILES)) {
            if (GameUtil.contains(code, lockedItems))
                return false;
            return GameUtil.contains(code, equipCodes);
        }

        for (int i = 0; i < inventoryIds.length; i++) {
            if (inventoryIds[i] == code && inventoryCounts[i] >= amount) {
                return true;
            }
        }

        return false;
    }

    public final void setItemCount(int code, int amount) {
        int remaining = itemCount(code);
        if (remaining == amount)
            return;

        if (remaining < amount)
            addItemFull(code, amount - remaining, false, 0, false);
        else
            removeItem(code, remaining - amount);
    }

    public final boolean hasArmor() {
        return difficulty >= 0;
    }

    public final boolean hasWeapon() {
        return armorSlot >= 0;
    }

    public final boolean isLocked(int code) {
        return GameUtil.contains(code, lockedItems);
    }

    public final int itemCount(int code) {
        if (GameUtil.contains(code, COIN_TILES)) {
            for (int i = 0; i < equipCodes.length; i++) {
                if (equipCodes[i] == code)
                    return 1;
            }
        } else {
            for (int i = 0; i < inventoryIds.length; i++) {
                if (inventoryIds[i] == code)
                    return inventoryCounts[i];
            }
        }
        return 0;
    }

    public final void drainActions() {
        while (hasPendingEvents()) {
            processEvent(pollEvent());
        }
    }

}

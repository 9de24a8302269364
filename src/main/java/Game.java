import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Game {
    public static final int[] timeLimits = {900, 800, 800};
    public static final int[] defaultRgb = {128, 128, 128};
    public static byte[] excludedIds;
    public static final byte[] emptyIds = {72, 73, 74, 75, 76, 77};
    public static byte[] tileData;
    public static final byte[] fixedCodes = {30, 27, 26, 31, 29, 28};
    public static byte[] blockedKeys;
    public static byte[] allowedKeys;
    // Pairs of item id and bundle size.
    public static final byte[] chestCodes = {54, 5, 55, 10};
    public static byte[] levelTiles;
    public static short[] costs;
    public static byte[] bottomData;
    public static byte[] levelSounds;
    public static byte[] bandData;
    public static byte[] columnData;
    public static short[] cellIds;
    public static final int halfWidth;
    public static Game instance;
    public int offsetY;
    public Vector effects = new Vector<>();
    public Actor actorHead;
    public short[][] collectedIds = new short[23][0];
    public int currentLevel = -1;
    public static final int boardSize;
    public static Sprite bannerTile;
    public static Sprite buttonTile;
    public static Sprite[] buttonIcons;
    public static Sprite[] cellTiles;
    public static Sprite[] markerIcons;
    public static Sprite goldIcon;
    public static Sprite scrollThumb;
    public static byte[] resourceFlags;
    public int points;
    public int gold;
    public static final int[] menuMap;
    public int[] tabs;
    public int mode;
    public int selectedTab;
    public int scrollOffset;
    public int selectedIndex;
    public int visibleRows;
    public int headerY;
    public int tabBarHeight;
    public int lineSpacing;
    public int textX;
    public int lineHeight;
    public String title;
    public int listTop;
    public int listHeight;
    public String[] lines;
    public boolean[] markedLines;
    public int[] itemIndices;
    public boolean[] disabledLines;
    public boolean[] selectableLines;
    public boolean hasCursor;
    public boolean subMenu;
    // Triples of x, y and marker type on the map.
    public short[] mapMarkers = new short[36];
    public boolean showGold;
    public int shopId = -1;
    public int[] shopItems;
    public int[] shopStock;
    // Triples of shop id, item id and bought count.
    public short[] purchases = new short[0];
    public Actor iconActor;
    public short[] itemIds;
    public short[] questData = new short[0];
    public int[] rewardIds;
    public int[] rewardCounts;
    public boolean objectsLoaded;
    public static char[] accentChars;

    public final String getItemGrade(int item) {
        if (item != 21 && item != 24 && item != 25) {
            if (Util.lookup(levelTiles, item) < 10) {
                return Engine.getText(76);
            }
            if (Util.lookup(levelTiles, item) < 20) {
                return Engine.getText(75);
            }
            return Engine.getText(74);
        }
        return Engine.getText(76);
    }

    public final void clearMenuState() {
        selectableLines = null;
        selectableLines = null;
        disabledLines = null;
        itemIndices = null;
    }

    public final void confirmSelection() {
        if (!hasCursor) {
            return;
        }
        if (disabledLines != null && disabledLines[selectedIndex]) {
            return;
        }
        if (selectableLines != null && selectableLines[selectedIndex]) {
            if (mode == 0 && !subMenu) {
                short item = itemIds[itemIndices[selectedIndex]];
                int bonus = costs[item] * 1000 * 2;
                points = Math.min(100000, points + bonus);
                removeItem(item, 1);
                return;
            }
            if (mode == 4 && subMenu) {
                int pos = 0;
                int entry = 0;
                Vector ids = new Vector<>();
                Vector counts = new Vector<>();
                // Each entry: items given at once, then items listed as rewards.
                while (pos < questData.length) {
                    int giveLength = questData[pos++] << 1;
                    int giveEnd = pos + giveLength;
                    for (; pos < giveEnd; pos += 2) {
                        short id = questData[pos];
                        short count = questData[pos + 1];
                        if (entry == itemIndices[selectedIndex]) {
                            giveItem(id, count, false);
                        }
                    }
                    int rewardLength = questData[pos++] << 1;
                    int rewardEnd = pos + rewardLength;
                    for (; pos < rewardEnd; pos += 2) {
                        short id = questData[pos];
                        short count = questData[pos + 1];
                        if (entry == itemIndices[selectedIndex]) {
                            ids.addElement(new Integer(id));
                            counts.addElement(new Integer(count));
                        }
                    }
                    if (entry == itemIndices[selectedIndex]) {
                        break;
                    }
                    entry++;
                }
                rewardIds = new int[ids.size()];
                for (int index = 0; index < rewardIds.length; index++) {
                    rewardIds[index] = (Integer) ids.elementAt(index);
                }
                rewardCounts = new int[counts.size()];
                for (int index = 0; index < rewardCounts.length; index++) {
                    rewardCounts[index] = (Integer) counts.elementAt(index);
                }
                setMode(5);
                return;
            }
            if (mode == 6) {
                int slot = itemIndices[selectedIndex];
                if (shopStock[slot] == -1 || shopStock[slot] > 0) {
                    if (shopStock[slot] > 0) {
                        shopStock[slot]--;
                        int found = 0;
                        for (int index = 0; index < purchases.length; index += 3) {
                            if (purchases[index] == shopId && purchases[index + 1] == shopItems[slot]) {
                                purchases[index + 2]++;
                                found = 1;
                            }
                        }
                        if (found == 0) {
                            purchases = Util.concat(purchases, new short[]{(short) shopId, (short) shopItems[slot], 1});
                        }
                    }
                    int item = shopItems[slot];
                    int bundle;
                    int amount = (bundle = Util.lookup(chestCodes, item)) == -1 ? 1 : bundle;
                    gold -= amount * costs[item];
                    addItem(item, amount, true, 0);
                    refreshShop();
                }
                return;
            }
            if (mode == 7) {
                short item = itemIds[itemIndices[selectedIndex]];
                gold += costs[item];
                removeItem(item, 1);
            }
            return;
        }
    }

    public final void drawMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, offsetY, 176, 206 - offsetY);
        if (!subMenu) {
            int startX = (176 - tabs.length * buttonTile.width >> 1) + 0;
            int headerY;
            int lowerY = (headerY = this.headerY) + 4;
            int x = startX;
            for (int tab = 0; tab < tabs.length; tab++) {
                int y = tab == selectedTab ? headerY : lowerY;
                buttonTile.draw(graphics, x, y);
                buttonIcons[menuMap[tabs[tab]]].draw(graphics, x + (buttonTile.width >> 1) - (buttonIcons[menuMap[tabs[tab]]].width >> 1), y);
                x += buttonTile.width;
            }
        }
        int headerY = this.headerY;
        if (!subMenu) {
            headerY += tabBarHeight;
        }
        drawBackground(graphics, headerY);
        if (showGold) {
            goldIcon.draw(graphics, 1, headerY - 1 - goldIcon.height);
            graphics.setColor(16777215);
            Util.drawString(graphics, Main.smallFont, new StringBuffer().append("").append(gold).toString(), 2, 2 + goldIcon.width, headerY - 1, 68);
        }
        graphics.setColor(7693890);
        int titleY = this.headerY + 4;
        if (!subMenu) {
            titleY += buttonTile.height;
        }
        if (title != null) {
            Util.drawString(graphics, Main.titleFont, title, 2, 88, titleY, 17);
        }
        int y = this.listTop + 0;
        int showConfirm = 0;
        if (lines != null) {
            int line = this.scrollOffset;
            int row = 0;
            for (; line < lines.length && row < visibleRows; line++, row++) {
                int unmarked;
                if ((unmarked = markedLines != null && line > 0 && !markedLines[line] ? 1 : 0) != 0) {
                    y -= 2;
                }
                int lineY = y;
                if (Main.showIcons && mode == 3 && markedLines[line]) {
                    if (disabledLines[line]) {
                        Actor.drawFrame(graphics, resourceFlags[20], Engine.iconFrame(2), 9, lineY - (Engine.imageHeight(resourceFlags[20]) - Engine.fontHeight >> 1));
                    } else {
                        Actor.drawFrame(graphics, resourceFlags[20], Engine.iconFrame(3), 9, lineY - (Engine.imageHeight(resourceFlags[20]) - Engine.fontHeight >> 1));
                    }
                }
                if (hasCursor && line == selectedIndex) {
                    graphics.setColor(14400147);
                    graphics.fillRect(this.textX - 2, lineY - 2, 176 - (this.textX - 2 << 1), lineHeight + 4);
                }
                if (disabledLines != null && disabledLines[line]) {
                    graphics.setColor(7693890);
                } else {
                    graphics.setColor(0);
                }
                int textX = this.textX;
                if (Main.showIcons && mode == 3 && markedLines[selectedIndex]) {
                    textX += iconActor.width + this.textX;
                }
                Util.drawString(graphics, Main.smallFont, lines[line], 2, textX, y, 20);
                y += lineHeight + lineSpacing;
                if (unmarked != 0) {
                    y += 2;
                }
            }
            if (hasCursor && selectableLines != null && selectableLines[selectedIndex]) {
                showConfirm = 1;
            }
            if (lines.length > visibleRows) {
                int listTop;
                int listBottom = (listTop = this.listTop) + listHeight;
                Util.arrowSprites[3].draw(graphics, 176 - Util.arrowSprites[3].width >> 1, listTop - Util.arrowSprites[0].height - 3);
                Util.arrowSprites[2].draw(graphics, 176 - Util.arrowSprites[3].width >> 1, listBottom);
                int trackHeight = listBottom - listTop;
                short thumbWidth = scrollThumb.width;
                short thumbHeight = scrollThumb.height;
                int trackX = 176 - (thumbWidth >> 1) - 3;
                graphics.setColor(0);
                graphics.drawLine(trackX, listTop, trackX, listBottom - 2);
                int travel = trackHeight - thumbHeight;
                int hiddenRows;
                int percent;
                if ((hiddenRows = lines.length - visibleRows) != 0) {
                    percent = Math.min(100, 100 * this.scrollOffset / hiddenRows);
                } else {
                    percent = 0;
                }
                int thumbOffset = travel * percent / 100;
                scrollThumb.draw(graphics, trackX - (thumbWidth >> 1), listTop + thumbOffset);
            }
        }
        if (mode == 2) {
            int textHeight = Util.fontHeight(Main.smallFont, 2);
            int nameY = this.headerY + tabBarHeight + textHeight + 8;
            if (currentLevel < 16) {
                graphics.setColor(7693890);
                String name = getLevelName(currentLevel);
                Util.drawString(graphics, Main.smallFont, new StringBuffer().append("\"").append(name).append("\"").toString(), 2, 88, nameY, 17);
            }
            int mapSize = cellTiles[0].width << 2;
            int mapX = 176 - mapSize >> 1;
            int cellSize = mapSize / 4;
            int mapY = this.listTop + (206 - this.listTop - mapSize >> 1);
            mapY -= 8;
            int cell = 0;
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 4; column++) {
                    cellTiles[cell].draw(graphics, mapX + column * cellSize, mapY + row * cellSize);
                    cell++;
                }
            }
            for (int index = 0; index < mapMarkers.length; index += 3) {
                short markerX = mapMarkers[index];
                short markerY = mapMarkers[index + 1];
                int dx = 100 * markerX / boardSize * cellSize / 100;
                int dy = 100 * markerY / boardSize * cellSize / 100;
                int icon = 4;
                switch (mapMarkers[index + 2]) {
                    case -3:
                        icon = -1;
                        break;
                    case -2:
                        icon = 0;
                        break;
                    case 0:
                    case 1:
                        icon = 1;
                        break;
                    case 2:
                        icon = 2;
                        break;
                    case 3:
                        icon = 3;
                        break;
                    default:
                        break;
                }
                if (icon >= 0) {
                    markerIcons[icon].draw(graphics, mapX + dx - (markerIcons[icon].width >> 1), mapY + dy - (markerIcons[icon].height >> 1));
                }
            }
        }
        if (showConfirm != 0) {
            Util.softkeyBar.draw(graphics, 3);
        } else {
            Util.softkeyBar.draw(graphics, 1);
        }
        drawOverlay(graphics, false);
    }

    private final void drawBackground(Graphics graphics, int startY) {
        for (int y = startY; y < 206; y += bannerTile.height) {
            bannerTile.draw(graphics, 0, y);
        }
    }

    private final boolean isSpecialItem(int item) {
        if (Util.contains(item, blockedKeys)) {
            if (item >= 21 && item <= 25) {
                return false;
            }
            return true;
        }
        if (!Util.contains(item, fixedCodes) && !Util.contains(item, allowedKeys)) {
            return false;
        }
        return true;
    }

    // Draws the text in upper case, replacing accented characters by their mapped glyphs.
    public static final void drawUpperText(Graphics graphics, String text, int x, int y, int anchor) {
        StringBuffer buffer;
        int length = (buffer = new StringBuffer(text)).length();
        for (int index = 0; index < length; index++) {
            char charAt = buffer.charAt(index);
            int mapped;
            if ((mapped = Util.translate(accentChars, charAt)) != -1) {
                buffer.setCharAt(index, (char) mapped);
            } else {
                char toUpperCase;
                if ((toUpperCase = Character.toUpperCase(charAt)) != '\u00bf') {
                    buffer.setCharAt(index, toUpperCase);
                }
            }
        }
        Engine.drawText(graphics, buffer.toString(), x, y, anchor);
    }

    public static final void drawActorLayer(Graphics graphics, int layer, int x, int y, boolean flag) {
        if (layer == 16777216) {
            Actor actor = Actor.game.actorHead;
            int cameraX = Engine.cameraX();
            int cameraY = Engine.cameraY();
            for (; actor != null; actor = actor.next) {
                actor.draw(graphics, x - cameraX, instance.offsetY + (y - cameraY));
            }
        }
    }

    public final boolean isCollected(int id) {
        for (int index = 0; index < collectedIds[currentLevel].length; index++) {
            if (collectedIds[currentLevel][index] == id) {
                return true;
            }
        }
        return false;
    }

    public final void loadLevelObjects() {
        if (!objectsLoaded) {
            int layerId = 33554432;
            int layer;
            int count = Engine.getObjectCount(layer = Engine.loadLayer(33554432));
            for (int index = 0; index < count; index++) {
                byte type = Engine.getObjectByte(layer, index, 0);
                int value = Engine.getObjectValue(layer, index);
                resourceFlags[type] = (byte) value;
            }
            int objectIndex = 0;
            int total = Engine.getObjectCount(layer);
            for (int index = 0; index < total; index++) {
                int x = Engine.getObjectX(layer, index);
                int y = Engine.getObjectY(layer, index);
                byte type;
                if ((type = Engine.getObjectByte(layer, index, 0)) != 30 && type != 32) {
                    if (type == 31) {
                        Actor actor;
                        (actor = Actor.create(3, resourceFlags[31], x << 8, y << 8)).boundsWidth = actor.width;
                        actor.boundsHeight = actor.boundsWidth;
                        actor.reset();
                        actor.setPosX(actor.posX - (actor.anchorX << 8));
                        actor.setPosY(actor.posY - (actor.anchorY << 8));
                        actor.setFlag(1);
                        actor.setFlag(4);
                        actor.params[0] = objectIndex;
                        actor.states[0] = isCollected(objectIndex);
                        addActor(actor);
                    } else if (type == 29) {
                        Actor actor;
                        (actor = Actor.create(4, resourceFlags[29], x << 8, y << 8)).boundsWidth = Util.scale(60);
                        actor.boundsHeight = Util.scale(25);
                        actor.reset();
                        actor.setPosX(actor.posX - (actor.anchorX << 8));
                        actor.setPosY(actor.posY - (actor.anchorY << 8));
                        actor.setFlag(1);
                        actor.setFlag(4);
                        addActor(actor);
                    }
                } else {
                    byte link = Engine.getObjectByte(layer, index, 1);
                    Actor group;
                    (group = Actor.createGroup(type, link == -1 ? -1 : (int) fixedCodes[link], x << 8, y << 8)).setPosX(group.posX - (group.anchorX << 8));
                    group.setPosY(group.posY - (group.anchorY << 8));
                    Actor first;
                    (first = group.parts[0]).setPosX(group.parts[0].posX - (group.anchorX << 8));
                    first.setPosY(group.parts[0].posY - (group.anchorY << 8));
                    Object unused = null;
                    Actor second;
                    (second = group.parts[1]).setPosX(group.parts[1].posX - (group.anchorX << 8));
                    second.setPosY(group.parts[1].posY - (group.anchorY << 8));
                    addActor(second);
                    addActor(group);
                    addActor(first);
                    if (link == -1) {
                        first.params[2] = -1;
                        first.params[3] = -1;
                    } else {
                        int[] range = Actor.getLinkParams(fixedCodes[link]);
                        first.params[2] = range[0];
                        first.params[3] = range[1];
                    }
                    group.params[3] = objectIndex;
                    group.states[0] = isCollected(objectIndex);
                    if (group.states[0]) {
                        first.visible = false;
                        second.visible = false;
                    }
                }
                objectIndex++;
            }
            Engine.unloadLayer(33554432);
        }
        Engine.setLayerMode(0, 1, true);
        Engine.setLayerMode(16777216, 1, true);
    }

    // Draws eight black columns that grow or shrink with the step to cover the screen.
    public static final void drawTransition(Graphics graphics, int step, int direction) {
        int startX = 0;
        int startY = 0;
        int offset = 0;
        graphics.setColor(0);
        for (int column = 0; column < 8; column++) {
            int progress;
            if ((progress = step - column * 1) < 0) {
                progress = 0;
            }
            int width;
            if (progress >= 9) {
                width = 23;
            } else {
                width = 23 * progress / 9;
                int left = 0;
            }
            int left;
            if (direction == 1) {
                left = column * 23 + width;
                width = 23 - width;
            } else {
                left = column * 23;
            }
            graphics.fillRect(left, 0, width, 206);
        }
    }

    public final void playLevelSound() {
        Main.playSound(3, levelSounds[currentLevel]);
    }
}

import javax.microedition.lcdui.Graphics;

public final class GameEngine {
    static final int SCREEN_W = 176;
    static final int SCREEN_H = 206;
    static final int MAX_SLOTS = 12;
    static final int ENTITY_LIMIT = 23;
    public static final byte[] frameIndexMap = new byte[] { 0, 1, 2, 3, 4, -1, 5 };
    public static final int[] timeLimits = new int[] { 900, 800, 800 };
    public static final byte[] specialTypes = new byte[] { 70, 71 };
    public static final byte[] blockedTypes = new byte[] { 11, 57 };
    public static byte[] tileTypes;
    public static byte[][] tileTypeSets;
    public static byte[] passableFlags;
    public static byte[] flagBytes;
    public static byte[] doorTypes;
    public static byte[][] objectTypeSets;
    public static GameEngine instance;

    public int mapHeight;
    public int mapCols;
    public Node[] activeEvents = new Node[ENTITY_LIMIT];
    public MapUnit backdrop;
    public MapUnit currentAnim;
    public MapUnit[] actors = new MapUnit[MAX_SLOTS];
    public MapUnit effectChain;
    public static int mode;
    public int modeParam;
    public static int bannerY;
    public int currentWave;
    public int dialogY;
    public long nextSpawnTime;
    private boolean dirtyFlagA;
    private boolean dirtyFlagB;
    public byte[][] tileGrid;
    public short[][] collisionGrid;
    public short[][] cellSpawns = new short[ENTITY_LIMIT][0];
    public int currentTime;
    public int camX;
    public int camY;
    public int borderSize;
    public int focusX;
    public int focusY;
    public int halfWidth;
    public int cameraX;
    public int overlay;
    public int letterbox;
    public boolean fontsReady;
    public int displayScore;
    public int gold;
    public MapUnit baseLayer;
    public int bgmTrack;
    public String[] dialogLines;
    public int hintCount;
    public int dialogScroll;
    public int linesPerPage;
    public int colWidth;
    public int dialogScrollMax;
    public int bannerY2;
    public int lineSpacing;
    public int bannerHeight;
    public int lineHeight;
    public int contentHeight;
    public int contentTop;
    public boolean closable;
    public String title;
    public String[] lines;
    public boolean[] dimmed;
    public int animStart;
    public int animTimer;
    public int animEnd;
    public boolean confirmPending;
    public int animState = -1;
    public int actionState = -1;
    public int actionStartTime;
    public int animFrame;
    public int[] menuItems;
    public int menuIndex;
    public boolean hasCursor;
    public int dialogIndex;
    public int[] actionTargets;
    public int lastAction = -1;
    public int[] actionCounts;
    public short[] costs2 = new short[0];
    public int creditTimer;
    public String[] creditLines;
    public String[] creditLines2;
    public int creditScroll;
    public int creditHeight;
    public MapUnit actorHead;
    public MapUnit effectHead;
    public int currentLevel2 = -1;
    public short[] menuButtons = new short[MAX_SLOTS * 3];
    public static int selectedUnit;
    public static short[] choiceIds;
    public static Sprite fontSmall;
    public static Sprite energyBar;
    public static Sprite[] fontsA;
    public static Sprite[] buttonIcons;
    public static Sprite[] fontsD;
    public static Sprite[] editTileSprites;
    public static Sprite[] cornerIcons;
    public String bannerText;
    public int bannerY3;
    public String[] lines2;
    public Sprite activeFont;
    public long deadline;
    public int bannerClipX;
    public String[] hintLines;
    public int savedClipX;
    public int savedClipY;
    public int savedClipW;
    public int savedClipH;

    public final boolean isPassable(int type) {
        if(GameUtil.contains(type, blockedTypes)) {
            return false;
        }

        return true;
    }

    public final void addCommandList(int tileType, int x, int y, int slot) {
        if(!isPassable(tileType)) {
            return;
        }

        int delTileType = 1;

        int key = slot;

        Node addNode = new Node();
        Node keyNode;
        (keyNode = new Node()).kind = 26;
        Node valueNode = new Node();
        Frame frame = new Frame(23);
        frame.intValues[0] = delTileType;
        frame.intValues[1] = x;
        frame.intValues[2] = y;
        frame.intValues[3] = key;
        frame.intValues[5] = tileType;
        valueNode.frame = frame;
        addNode.addChild(keyNode);
        addNode.addChild(valueNode);
        activeEvents[slot].addChild(addNode);
    }

    public final void addSpriteCommand(MapUnit sprite, int slot) {
        addCommandList(sprite.intStates[0], sprite.worldX, sprite.worldY, slot);
    }

    // Links each unit to the next visible one, then orders that chain by
    // worldY + stateGroup * 25600 with a bitwise radix sort, one bit per pass.
    public final void sortPending() {
        MapUnit list1 = effectChain;
        MapUnit list2 = null;

        MapUnit item = list1;

        while(item != null) {
            MapUnit nextItem;

            if((nextItem = item.nextUnit) != null) {
                while(!(nextItem.isOnScreen() && nextItem.active && nextItem.drawEnabled)) {
                    if((nextItem = nextItem.nextUnit) == null) {
                        break;
                    }
                }
            }

            item.parentUnit = nextItem;

            item = nextItem;
        }

        int shiftValue = 0;

        int bitIndex = 0;

        while(bitIndex < 30) {
            int bitMask = 1 << bitIndex;

            item = list1;
            if(list1 == null) {
                item = list2;
            }

            MapUnit bitTrue = null;
            MapUnit bitTrueHead = null;
            MapUnit bitFalse = null;
            MapUnit bitFalseHead = null;

            while(item != null) {
                int key;
                MapUnit nextItem = item.parentUnit;

                item.parentUnit = null;

                if(((key = item.worldY + item.stateGroup * 25600) & bitMask) != 0) {
                    if(bitTrueHead == null) {
                        bitTrueHead = item;
                    } else {
                        bitTrue.parentUnit = item;
                    }

                    bitTrue = item;
                } else {
                    if(bitFalseHead == null) {
                        bitFalseHead = item;
                    } else {
                        bitFalse.parentUnit = item;
                    }

                    bitFalse = item;
                }

                if(bitFalse != null) {
                    bitFalse.parentUnit = bitTrueHead;
                }

                item = nextItem;
            }

            list1 = bitFalseHead;
            list2 = bitTrueHead;

            bitIndex++;
        }

        actorHead = list1;

        if(actorHead == null) {
            actorHead = list2;
        }
    }

    public final void paintScreen(Graphics offscreenG) {
        switch(mode) {
            case 0:
                if(letterbox > 0) {
                    offscreenG.setClip(0, letterbox, SCREEN_W, SCREEN_H - (letterbox << 1));
                } else {
                    offscreenG.setClip(0, 0, SCREEN_W, SCREEN_H);
                }

                if(fontsReady) {
                    GameUtil.drawFullScreen(offscreenG, 0);
                } else if(overlay != 2) {
                    paintMap(offscreenG);
                }

                if(creditLines2 != null) {
                    int dy = creditTimer;

                    for(int i = 0; i < creditLines2.length && dy <= SCREEN_H; i++) {
                        if(dy > 0) {
                            dy += GameUtil.drawText(offscreenG, GameScreen.smallFont, creditLines2[i], 3, 88, dy, 17);
                        } else {
                            dy += GameUtil.fontHeight(GameScreen.smallFont, 3);
                        }
                    }
                }

                if(letterbox > 0) {
                    offscreenG.setClip(0, 0, SCREEN_W, SCREEN_H);
                }

                paintOverlay(offscreenG);

                if(creditLines != null) {
                    offscreenG.setColor(0);

                    offscreenG.fillRect(0, SCREEN_H - creditScroll >> 1, SCREEN_W, creditScroll);

                    if(creditScroll == creditHeight) {
                        int dy = (SCREEN_H - creditScroll >> 1) + 3;

                        offscreenG.setColor(0xffffff);

                        for(int i = 0; i < creditLines.length; i++) {
                            GameUtil.drawString(offscreenG, GameScreen.boldFont, creditLines[i], 88, dy, 17);
                            dy += GameScreen.boldFontHeight;
                        }
                    }
                }

                if(dialogLines != null) {
                    int textColour = 0x343137;

                    int dx;

                    if(GameUtil.mirrored) {
                        dx = SCREEN_W - 2 - fontsD[0].width;
                    } else {
                        dx = 2;
                    }

                    int textX;

                    if(GameUtil.mirrored) {
                        textX = 3;
                    } else {
                        textX = fontsD[0].width + 5;
                    }

                    drawBackground(offscreenG, colWidth);

                    if(bgmTrack != -1) {
                        fontsD[bgmTrack].draw(offscreenG, dx, colWidth + hintCount - fontsD[bgmTrack].height);
                    }

                    if(colWidth == dialogScrollMax) {
                        offscreenG.setColor(textColour);

                        int ty = colWidth + 3 - 1;

                        int linesShown = 0;

                        for(int i = dialogScroll; i < dialogLines.length && linesShown < linesPerPage; i++, linesShown++) {
                            if(dialogLines[i] == null) {
                                continue;
                            }

                            ty += GameUtil.drawText(offscreenG, GameScreen.smallFont, dialogLines[i], 2, textX, ty, 20) + 3;
                        }
                    }

                    if(colWidth == dialogScrollMax) {
                        GameUtil.softKeys.drawLabels(offscreenG, 2);
                    }

                    break;
                }

                if(letterbox == 0 && overlay == 0 && GameUtil.gameState == 10) {
                    GameUtil.softKeys.drawLabels(offscreenG, 4);
                }

                break;
            case 1:
                paintScreen2(offscreenG);
                break;
            default:
                break;
        }
    }

    public final void pushClip(Graphics offscreenG, int x, int y, int width, int height) {
        savedClipX = offscreenG.getClipX();
        savedClipY = offscreenG.getClipY();
        savedClipW = offscreenG.getClipWidth();
        savedClipH = offscreenG.getClipHeight();
        offscreenG.setClip(x, y, width, height);
    }

    public final void popClip(Graphics offscreenG) {
        offscreenG.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    public final void paintOverlay(Graphics offscreenG) {
        if(overlay == 4) {
            offscreenG.setColor(0);
            offscreenG.fillRect(0, 0, SCREEN_W, SCREEN_H);
        } else if(overlay == 1 || overlay == 2) {
            drawGrid(offscreenG, cameraX, overlay);
        }

        if(letterbox > 0) {
            offscreenG.setColor(0);
            offscreenG.fillRect(0, 0, SCREEN_W, letterbox);
            offscreenG.fillRect(0, SCREEN_H - letterbox, SCREEN_W, letterbox);
        }
    }

    public final void paintMap(Graphics offscreenG) {
        int dx = camX - focusX + borderSize;
        int dy = camY - focusY + halfWidth;

        if(isStateTwo()) {
            offscreenG.setColor(0);
            offscreenG.fillRect(0, halfWidth, SCREEN_W, SCREEN_H);

            short width = editTileSprites[selectedUnit].width;
            short height = editTileSprites[selectedUnit].width;

            int sy;
            int clipY = sy = baseLayer.screenY + dy - (height >> 1);
            int clipHeight = height;

            // Keep the clip below the top of the view
            if(sy < halfWidth) {
                clipY = halfWidth;
                clipHeight = height - (halfWidth - sy);
            }

            pushClip(offscreenG, baseLayer.screenX + dx - (width >> 1), clipY, width, clipHeight);
        }

        GameMidlet.setOrigin(-(dx - borderSize), -(dy - halfWidth));
        GameMidlet.setViewport(borderSize, halfWidth, SCREEN_W, SCREEN_H);
        GameMidlet.drawObjects(offscreenG, 0);

        if(isStateTwo()) {
            editTileSprites[selectedUnit].draw(offscreenG,
                    baseLayer.screenX + dx - (editTileSprites[selectedUnit].width >> 1),
                    baseLayer.screenY + dy - (editTileSprites[selectedUnit].height >> 1));

            popClip(offscreenG);
        }

        paintHud(offscreenG, true);
    }

    public final void paintHud(Graphics offscreenG, boolean drawMovableUI) {
        fontSmall.draw(offscreenG, 0, 0);
        pushClip(offscreenG, 52, 5, displayScore / 1000 * energyBar.width / 100, energyBar.height);
        energyBar.draw(offscreenG, 52, 5);
        popClip(offscreenG);

        if(letterbox == 0 && dialogLines == null) {
            if(animState >= 0) {
                fontsA[animState].draw(offscreenG, 163 - (fontsA[animState].width >> 1), 13 - (fontsA[animState].height >> 1));

                int count = -1;

                switch(animState) {
                    case 0:
                        count = itemCount(54);
                        break;

                    case 2:
                        count = itemCount(55);
                        break;

                    case 4:
                        count = itemCount(56);
                        break;
                }

                if(count != -1) {
                    GameUtil.drawText(offscreenG, GameScreen.smallFont, "" + count, 3, 162, 20, 17);
                }
            }
        }

        if(dirtyFlagB) {
            cornerIcons[0].draw(offscreenG, 0, 0);
        }

        if(dirtyFlagA) {
            cornerIcons[1].draw(offscreenG, 16, 0);
        }

        if(drawMovableUI && GameUtil.gameState == 10) {
            // Progress bar of the running action, full after 750 ticks
            if(mode == 0 && modeParam == 1 && actionState == 2) {
                int elapsed = currentTime - actionStartTime;

                int barY = SCREEN_H - buttonIcons[0].height - 5 - 5;

                offscreenG.setColor(0xffffff);

                offscreenG.fillRect(150, barY - 1, 22, 7);

                int barLength = Math.min(20, 100 * elapsed / 750 * 20 / 100);

                offscreenG.setColor(0xff);
                offscreenG.fillRect(151, barY, barLength, 5);
            }

            if(currentAnim != null && currentAnim.typeId == 11) {
                offscreenG.setColor(0xffffff);
                GameUtil.drawText(offscreenG, GameScreen.smallFont,
                        nameFor(currentAnim.intStates[28]), 3, 88, 154, 17);
            }

            if(currentTime < nextSpawnTime) {
                int y = bannerY + GameUtil.scale(3);

                backdrop.drawSprite(offscreenG, GameUtil.scale(5), y);

                if(currentWave != -1 && dialogY != -1) {
                    offscreenG.setColor(0xffffff);

                    GameUtil.drawText(offscreenG, GameScreen.smallFont, "" + currentWave + "/" + dialogY, 3, GameUtil.scale(17),
                            y + (backdrop.spriteHeight >> 1), 6);
                }
            }

            if(hintLines != null) {
                offscreenG.setColor(0xffffff);

                int y = SCREEN_H - hintLines.length * (1 + (GameScreen.enabled ? GameMidlet.fontHeight : GameScreen.smallFontHeight)) >> 1;

                for(int i = 0; i < hintLines.length; i++) {
                    y += 1 + GameUtil.drawText(offscreenG, GameScreen.smallFont, hintLines[i], 3, 88, y, 17);
                }
            }

            if(deadline > currentTime) {
                if(lines2 != null) {
                    int boxHeight = 2 + (lines2.length * GameScreen.boldFontHeight) + 2;

                    if(activeFont != null) {
                        boxHeight += 2 + fontsA[0].height;
                    }

                    int boxY = SCREEN_H - boxHeight >> 1;

                    int y = boxY;

                    offscreenG.setColor(0);
                    offscreenG.fillRect(0, y, SCREEN_W, boxHeight);

                    y += 2;

                    if(activeFont != null) {
                        activeFont.draw(offscreenG, 88 - (activeFont.width >> 1), y);
                        y += activeFont.height + 2;
                    }

                    for(int i = 0; i < lines2.length; i++) {
                        offscreenG.setColor(0xffffff);
                        GameUtil.drawString(offscreenG, GameScreen.boldFont, lines2[i], 88, y, 17);
                        y += GameScreen.boldFontHeight;
                    }
                } else {
                    int clipTop = SCREEN_H - fontsA[0].height - 1;

                    fontsA[frameIndexMap[6]].draw(offscreenG, 4 + GameUtil.icons[0].width, clipTop);

                    pushClip(offscreenG, bannerClipX, 0, SCREEN_W - bannerClipX - buttonIcons[0].width - 2, SCREEN_H);

                    int y = clipTop + (fontsA[0].height - GameUtil.fontHeight(GameScreen.smallFont, 3) >> 1);

                    offscreenG.setColor(0xffffff);

                    GameUtil.drawText(offscreenG, GameScreen.boldFont, bannerText, 3, bannerY3, y, 20);
                    popClip(offscreenG);
                }
            }

            if(letterbox == 0 && overlay == 0) {
                int x = GameUtil.mirrored ? 2 : SCREEN_W - buttonIcons[0].width - 2;

                buttonIcons[0].draw(offscreenG, x, SCREEN_H - buttonIcons[0].height - 2);
            }
        }
    }

    public final void setMenu(int menuType, boolean closable) {
        animFrame = menuType;

        for(int i = 0; i < menuItems.length; i++) {
            if(menuItems[i] == menuType) {
                menuIndex = i;
            }
        }

        this.closable = closable;
        hasCursor = true;
        title = null;
        lines = null;
        dimmed = null;
        animStart = 0;
        animTimer = 0;
        lineHeight = GameScreen.enabled ? GameMidlet.fontHeight : GameScreen.smallFontHeight;
        confirmPending = false;
        contentHeight = bannerY2 + GameUtil.fontHeight(GameScreen.boldFont, 2) + GameUtil.icons[0].height + 12;

        if(!closable) {
            contentHeight += bannerHeight;
        }

        contentTop = SCREEN_H - contentHeight - GameUtil.icons[0].height - 6;
        animEnd = (contentTop + lineSpacing) / (lineHeight + lineSpacing);

        switch(menuType) {
            case 0:
                title = GameMidlet.getText(44);
                buildMenuLines();
                break;

            case 1:
                title = GameMidlet.getText(47);
                hasCursor = false;
                buildMenuLines();
                break;

            case 2: {
                title = GameMidlet.getText(46);

                hasCursor = false;

                int i2 = 0;

                // Three shorts per slot: x, y and icon (-1 none, -2 current level, -3 unavailable)
                for(int i = 0; i < MAX_SLOTS; i++) {
                    int frameId = i < 11 ? actors[i].intStates[15] : currentLevel2;

                    int col = frameId % 4;

                    int row = frameId / 4;

                    menuButtons[i2] = (short) (col * cellSpacing + actors[i].screenX);

                    menuButtons[i2 + 1] = (short) (row * cellSpacing + actors[i].screenY);

                    if(i < 11) {
                        if(frameId != -1 && frameId < 16) {
                            menuButtons[i2 + 2] = (short) (actors[i].boolStates[1] ? actors[i].children[0].spriteSlot : -1);
                        } else {
                            menuButtons[i2 + 2] = -3;
                        }
                    } else if(currentLevel2 >= 16) {
                        menuButtons[i2 + 2] = -3;
                    } else {
                        menuButtons[i2 + 2] = -2;
                    }

                    i2 += 3;
                }

                break;
            }

            case 3:
                title = GameMidlet.getText(48);
                hasCursor = false;
                buildMenuLines();
                break;

            case 4:
                if(this.closable) {
                    if(dialogIndex == 0) {
                        title = GameMidlet.getText(49);
                    } else {
                        title = GameMidlet.getText(45);
                    }
                } else {
                    title = GameMidlet.getText(50);
                    hasCursor = false;
                    dialogIndex = -1;
                }

                buildMenuLines();
                break;

            case 5:
                title = GameMidlet.getText(51);
                hasCursor = false;
                buildMenuLines();
                break;

            case 6:
                confirmPending = true;
                title = GameMidlet.getText(52);
                buildMenuLines();
                break;

            case 7:
                confirmPending = true;
                title = GameMidlet.getText(53);
                buildMenuLines();
                break;

            default:
                break;
        }

        setMode(1);
    }

    public final void openMenuMode(int dialogIndex) {
        menuItems = menuRoot;
        this.dialogIndex = dialogIndex;
        setMenu(4, true);
    }

    public final void openRootMenu() {
        menuItems = menuRoot;

        setMenu(0, false);
    }

    public final void applyResourceChanges(int id, int[] entityCounts, int[] actions) {
        lastAction = id;
        actionTargets = entityCounts;
        actionCounts = actions;

        for(int i = 0; i < costs2.length; i += 3) {
            GameUtil.log("" + costs2[i] + "/" + costs2[i + 1] + ": " + costs2[i + 2]);

            for(int j = 0; j < actionTargets.length; j++) {
                if(lastAction == costs2[i] && costs2[i + 1] == actionTargets[j]) {
                    actionCounts[j] -= costs2[i + 2];
                }
            }
        }

        gold = itemCount(57);

        menuItems = menuSub;

        setMenu(6, false);
    }

    public final void refreshTile(int mapId, int x1, int y1, int level, int id, boolean adds, boolean refresh) {
        if(adds) {
            addEdge(x1, y1, id, mapId);
        }

        if(x1 >= 0 && y1 >= 0 && x1 < mapCols && y1 < mapHeight) {
            if(mapId == currentLevel2) {
                GameMidlet.setTilePixel(
                        GameMidlet.getObjectValue(level), y1, x1, 0, id);

                if(refresh) {
                    short frame1 = -1;
                    short frame2 = -1;

                    int id3, srcIndex;

                    if(level == 0) {
                        id3 = id;
                        srcIndex = GameMidlet.getTileIndex(
                                16777216, y1 * tileWidth, x1 * tileHeight);
                    } else {
                        srcIndex = id;
                        id3 = GameMidlet.getTileIndex(
                                0, y1 * tileWidth, x1 * tileHeight);
                    }

                    if(id3 >= 0) {
                        frame1 = GameMidlet.getFrameShort(
                                GameMidlet.countObjectsBefore(0), choiceIds[0], id3);
                    }

                    if(srcIndex >= 0) {
                        frame2 = GameMidlet.getFrameShort(
                                GameMidlet.countObjectsBefore(0), choiceIds[0], srcIndex);
                    }

                    int[] data = resolveTile(x1, y1, id3, frame1, srcIndex, frame2, isInActiveHours());

                    tileGrid[x1][y1] = (byte) data[0];

                    collisionGrid[x1][y1] = (short) data[1];
                }
            }

            return;
        }
    }

    public final void addTileFlag(int x1, int y1, int mask) {
        collisionGrid[x1][y1] |= mask;
    }

    public final void clearTileFlag(int x1, int y1, int mask) {
        collisionGrid[x1][y1] &= ~mask;
    }

    public final int[] resolveTile(int x1, int y1, int id1, int id2, int id3, int id4, boolean keepUpper) {
        int id = id1;
        int frame = id2;

        if(id3 > 0 && !GameUtil.contains(id3, flagBytes)) {
            if(id3 == 23 || GameUtil.contains(id3, passableFlags)) {
                if(keepUpper) {
                    id = id3;
                    frame = id4;
                    refreshTile(currentLevel2, x1, y1, 0, id3, false, false);
                }

                refreshTile(currentLevel2, x1, y1, 16777216, -1, false, false);
            } else if(id3 == 61 || GameUtil.contains(id3, doorTypes) || id3 == 6) {
                id = id3;
                frame = id4;
            }
        }

        return new int[] { id, frame };
    }

    public final void addEdge(int x1, int y1, int id, int mapId) {
        int count = 0;

        int index = 0;

        while(index < cellSpawns[mapId].length) {
            if(cellSpawns[mapId][index] == x1 && cellSpawns[mapId][index + 1] == y1) {
                if(!GameUtil.contains(id, flagBytes)) {
                    count = 1;
                    cellSpawns[mapId][index + 2] = (short) id;
                }
            }

            index += 3;
        }

        if(count == 0) {
            cellSpawns[mapId] = GameUtil.concat(cellSpawns[mapId], new short[] { (short) x1, (short) y1, (short) id });
        }
    }

    public static int tileWidth;
    public static int tileHeight;
    public static int cellSpacing;

    public static int[] menuRoot;

    public static int[] menuSub;
}

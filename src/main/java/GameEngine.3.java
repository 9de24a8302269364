import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Main game engine controller.
 * Manages game modes, events, sprites, and gameplay state.
 */
public final class GameEngine {
    public static byte[][] mapLayers;
    public static final int[] timeLimits = {800, 700, 600};
    public static final int[] timeBonuses = {900, 800, 800};
    public static final int[] scaleFactors = {128, 128, 128};
    public static final byte[] stageIds = {1, 2, 3};
    public static byte[] shopItemIds;
    public static final byte[] foodItemIds = {30, 27, 26, 31, 29, 28};
    public static byte[] toolItemIds;
    public static final byte[] rareItemIds = {32, 33, 34, 35, 36, 37};
    public static final byte[] equipItemIds = {2, 3, 12, 13, 0, 4, 14, 15};
    public static final byte[] equipOrderIds = {4, 14, 15, 3, 12, 13};
    public static final byte[] weaponItemIds = {4, 14, 15};
    public static byte[] bonusItemIds;
    public static final byte[] keyItemIds = {55};
    public static byte[] questItemIds;
    public static final byte[][] itemSlotPairs = {{4, 2}, {14, 2}, {15, 2}, {2, 3}, {3, 0}, {12, 0}, {13, 0}, {0, 1}};
    public static byte[] giftItemIds;
    public static byte[][] itemTables;
    public static final byte[] typeCategories = {1, 2, 3, 4, 5, 7, 7, 6, 6, 8, 7, 0};
    public static byte[] dropItemIds;
    public static final byte[] startItemIds;
    public static byte[] eventIds;
    public static byte[] soundIds;
    public static byte[] musicIds;
    public static short[] tileCodes;

    // shared instance
    public static GameEngine instance;

    public static int mode;
    public int prevMode;
    public int loadingType;
    public int alarmTick = -1;
    public boolean initialized;
    public boolean autoPlay;
    public int overlay;
    public int letterbox;
    public int letterboxTarget;
    public int pendingCode;
    public int overlayTick;
    public int cameraY;
    public int currentTime;
    public Calendar calendar;
    public Date startDate;
    public int elapsed;
    public boolean clockStale;
    public int centerX;
    public int exitX;
    public int exitY;
    public int scrollAngle;
    public int scrollAngleTarget;

    // pending events
    public Vector effects = new Vector();

    // sprite references
    public MapUnit baseLayer;
    public MapUnit currentAnim;

    // unit chain
    public MapUnit effectChain;
    public MapUnit dialogScene;

    // sequence chain
    public Vector commandQueue;
    public Node currentCell;
    public Node[] nodeSlots = new Node[11];
    public int currentLevel2 = -1;
    public int mapHeight;
    public int mapCols;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public static final int scrollWrap;

    // images
    public static SpriteSheet fontSmall;
    public static SpriteSheet energyBar;
    public static SpriteSheet fontTitle;
    public static SpriteSheet fontHud;
    public static SpriteSheet fontMenu;
    public static SpriteSheet fontCredits;
    public static SpriteSheet fontDebug;
    public static SpriteSheet[] fontsA;
    public static SpriteSheet[] fontsB;
    public static SpriteSheet bannerTile;
    public static SpriteSheet buttonTile;
    public static SpriteSheet[] buttonIcons;
    public static SpriteSheet[] fontsD;
    public static SpriteSheet[] fontsE;
    public static SpriteSheet[] cornerIcons;
    public static SpriteSheet[] cellTiles;
    public static SpriteSheet[] fontsH;
    public static SpriteSheet bigFont;
    public static SpriteSheet imgShell;
    public static SpriteSheet imgShield;
    public static final String[] menuLabels;
    public static byte[] resourceFlags;

    public int score;
    public int shownScore;
    public int gold;
    public String[] dialogLines;
    public int menuHeight;
    public int hudRight;
    public int dialogTop;
    public int linesPerPage;
    public int bannerX1;
    public int colWidth;
    public int[] menuItems;
    public int menuType;
    public int animFrame;
    public int scrollTop;
    public int menuOffset;
    public int visibleRows;
    public int bannerY2;
    public int bannerHeight;
    public int lineSpacing;
    public int maxLives;
    public String[] lines;
    public boolean[] flagsA;
    public boolean hasCursor;
    public boolean closable;
    public long nextInput = -1L;
    public boolean confirmPending;
    public int pendingItem = -1;
    public long nextSpawnTime;
    public MapUnit backdrop;

    // array storage
    public short[] obstacleXs;
    public short[] obstacleYs;
    public short[] equipCodes;
    public short[] extraCodes;

    public String bannerText;
    public int bannerY3;
    public long deadline;
    public long lastTime;

    // queued items
    public Vector entries = new Vector();
    public int panelHeight;
    public String[] creditLines;
    public int creditScroll;
    public int creditHeight;
    public long nextBonusTime;
    public static int selectedUnit;
    public static int lastTile;
    public boolean isDemo;
    public String[] hintLines;
    public long selectedTile;
    public int creditTimer;
    public int creditLimit;
    public String[] creditLines2;

    /**
     * Check if current time matches the specified period.
     * 0: always, 1: day (6-18), 2: night (18-6).
     */
    public final boolean isTimeOfDayMatch(int mask) {
        if (mask == 0) {
            return true; // no restriction
        }
        if (mask == 1) {
            // day hours
            if (calendar.get(Calendar.HOUR_OF_DAY) >= 6 && calendar.get(Calendar.HOUR_OF_DAY) < 18) {
                return true;
            }
        } else if (mask == 2 && (calendar.get(Calendar.HOUR_OF_DAY) >= 18 || calendar.get(Calendar.HOUR_OF_DAY) < 6)) {
            // night hours
            return true;
        }
        return false;
    }

    /**
     * Check if current time is within an active spawn window.
     * Active windows: 0-3h, 6-9h, 12-15h, 18-21h.
     */
    public final boolean isInActiveHours() {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return (hour >= 0 && hour < 3)
            || (hour >= 6 && hour < 9)
            || (hour >= 12 && hour < 15)
            || (hour >= 18 && hour < 21);
    }

    /**
     * Clear all map units from the effect chain.
     * Sets all links to null for garbage collection.
     */
    private final void clearEffectChain() {
        MapUnit current = effectChain;
        while (current != null) {
            MapUnit next = current.nextUnit;
            current.prevUnit = null;
            current.nextUnit = null;
            current = next;
        }
        effectChain = null;
        dialogScene = null;
    }

    /**
     * Open the resource file and load the PNG images by name.
     */
    private final void loadImages() {
        GameMidlet.openResourceIndex("/res_0.pak");

        fontsB = new SpriteSheet("as.png").split(2);
        fontsE = new SpriteSheet("cl.png").split(2);
        fontsA = new SpriteSheet("ha.png").split(10);
        energyBar = new SpriteSheet("hb.png");
        fontSmall = new SpriteSheet("hu.png");
        bannerTile = new SpriteSheet("lb.png");
        buttonTile = new SpriteSheet("lt.png");
        buttonIcons = new SpriteSheet("lti.png").split(8);
        cellTiles = new SpriteSheet("map.png").split(16);
        fontsH = new SpriteSheet("mi.png").split(5);
        fontsD = new SpriteSheet("po.png").split(9);
        bigFont = new SpriteSheet("sa.png");
        imgShield = new SpriteSheet("sh.png");
        fontTitle = new SpriteSheet("sha.png");
        imgShell = new SpriteSheet("she.png");
        fontHud = new SpriteSheet("ts2.png");
        fontCredits = new SpriteSheet("ts2b.png");
        fontMenu = new SpriteSheet("ts3.png");
        fontDebug = new SpriteSheet("ts3b.png");
        cornerIcons = new SpriteSheet("tt.png").split(2);
    }

    /**
     * Initialize empty arrays and size constants.
     */
    public final void initSizes() {
        obstacleXs = new short[0];
        obstacleYs = new short[0];
        equipCodes = new short[0];
        extraCodes = new short[0];
        backdrop = MapUnit.createSpriteUnit(resourceFlags[20]);

        // character dimensions
        bannerY2 = fontSmall.height;
        bannerHeight = buttonTile.height;

        // layout constants
        lineSpacing = 6;
        maxLives = 9;
    }

    /**
     * Initialize UI layout positions.
     */
    public final void initLayout() {
        centerX = fontSmall.height >> 1;
        hudRight = 170 - fontsD[0].width + 0;

        // calculate menu height from measured line count
        menuHeight = 6 + 4 * GameUtil.measureLines(GameScreen.smallFont, 2) + 9;
        linesPerPage = 4;

        int margin = 4;
        panelHeight = margin + GameUtil.menuIcons[0].width + fontsA[0].width + 2;
    }

    /**
     * Add an event to the pending events list.
     */
    public final void addEvent(Frame event) {
        effects.addElement(event);
    }

    /**
     * Check if there are events waiting to be processed.
     */
    public final boolean hasPendingEvents() {
        if (effects == null) {
            return false;
        }
        if (effects.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Remove and return the next pending event.
     */
    public final Frame pollEvent() {
        Frame event = (Frame) effects.elementAt(0);
        effects.removeElement(event);
        return event;
    }

    /**
     * Switch to the given mode with parameter 0.
     */
    public final void setMode(int newMode) {
        changeMode(newMode, 0);
    }

    /**
     * Set game mode and parameter.
     * When leaving mode 0, its parameter is remembered for restoration.
     */
    public final void changeMode(int newMode, int param) {
        if (mode == 0) {
            prevMode = this.loadingType;
        }
        mode = newMode;
        this.loadingType = param;
    }

    /**
     * Check if current mode and parameter match expected values.
     */
    public final boolean isMode(int expectedMode, int expectedParam) {
        if (mode == expectedMode && loadingType == expectedParam) {
            return true;
        }
        return false;
    }

    /**
     * Main update cycle - called once per frame.
     * Processes input, updates sprites, syncs clock, manages events.
     */
    public final void update() {
        // process queued events
        if (hasPendingEvents()) {
            drainActions();
        }
        if (currentCell == null && commandQueue.size() > 0) {
            advanceQueue();
            drainActions();
        }

        // clock sync - resync once a minute
        if (clockStale || System.currentTimeMillis() - startDate.getTime() >= 60000L) {
            if (clockStale) {
                clockStale = false;
            }
            syncClock();
            Frame event = new Frame(20);
            event.intValues[0] = 0;
            event.longValues[0] = startDate.getTime();
            addEvent(event);
        }

        // timer checks
        if (alarmTick != -1 && currentTime >= alarmTick) {
            alarmTick = -1;
        }
        if (nextBonusTime != -1L && currentTime >= nextBonusTime) {
            nextBonusTime = -1L;
            addEvent(new Frame(29));
        }

        scrollView(false);

        // state-specific updates
        if (mode != 0) {
            if (mode == 1) {
                handleInput();
            }
        } else {
            if (baseLayer.intStates[11] != 0) {
                baseLayer.takeDamage(2);
            }

            // score milestones
            if (score == 4999 || score == 5000 || score == 9999 || score == 10000) {
                baseLayer.stopMovement();
                baseLayer.takeDamage(2);
                Node node = Node.createFromData(218, null, null, 11);
                addSequence(new Node[]{node});
            }

            // dialog scrolling and paging
            if (dialogLines != null) {
                if (bannerX1 > colWidth) {
                    int dx = Math.max(1, bannerX1 - colWidth >> 1);
                    bannerX1 -= dx;
                }
                if (bannerX1 < colWidth) {
                    bannerX1 = colWidth;
                }

                if (bannerX1 == colWidth && (GameUtil.isKeyHeld(16) || GameUtil.isKeyHeld(64))) {
                    if (dialogTop + linesPerPage >= dialogLines.length) {
                        addEvent(new Frame(10, baseLayer, currentAnim));
                    } else {
                        dialogTop += linesPerPage;
                    }
                }
                GameUtil.consumeKeys();
            }

            if (loadingType == 1) {
                updateAlternate();
            }

            for (MapUnit current = effectChain; current != null; current = current.nextUnit) {
                boolean canUpdate = true;
                // type 11 units pause while a dialog, letterbox or overlay is active
                if (current.typeId == 11 && (dialogLines != null || letterbox > 0 || overlay != 0)) {
                    canUpdate = false;
                }
                if (canUpdate && current.active) {
                    current.updateMovement();
                }
            }
            updateUnits();
            updateObstacles();
            updateSprites();

            // toggle alternate frame at random intervals
            if (isStateTwo() && cameraY >= selectedUnit) {
                selectedUnit = cameraY + 1 + GameUtil.nextRandom(2);
                lastTile = (lastTile + 1) % 2;
            }

            // queued item messages and banner
            if (deadline < currentTime) {
                if (currentCell == null && dialogLines == null && entries.size() > 0) {
                    short[] item = (short[]) entries.elementAt(0);
                    entries.removeElementAt(0);
                    describeItem(item[0], item[1], item[2]);
                }
            } else {
                if (bannerText != null && currentTime > lastTime) {
                    if (bannerY3 > -176) {
                        bannerY3 -= 10;
                    }
                }
            }

            if (currentTime < nextSpawnTime) {
                backdrop.updateMovement();
            }
            updateTimers();

            cameraY++;
            currentTime += 80;

            // credit timer countdown
            if (creditLines2 != null) {
                if (creditTimer > creditLimit) {
                    if (cameraY % 2 == 0) {
                        creditTimer--;
                    }
                } else {
                    creditLines2 = null;
                    addEvent(new Frame(42));
                }
            }

            // scroll and sway object 0
            if (isDemo) {
                exitX = (exitX - 1) % scrollWrap;
                GameMidlet.setObjectX(0, (short) exitX);

                if (scrollAngle == scrollAngleTarget) {
                    if (scrollAngleTarget <= 0) {
                        scrollAngleTarget = 512;
                    } else {
                        scrollAngleTarget = -512;
                    }
                } else if (scrollAngle < scrollAngleTarget) {
                    scrollAngle += 64;
                } else if (scrollAngle > scrollAngleTarget) {
                    scrollAngle -= 64;
                }
                exitY = scrollAngle >> 8;
                GameMidlet.setObjectY(0, (short) exitY);
            }

            if (selectedTile != -1L && currentTime > selectedTile) {
                hintLines = null;
            }

            // no hints while a dialog is shown
            if (dialogLines != null) {
                hintLines = null;
            } else if (hintLines == null && currentLevel2 < 16) {
                // show directional hint when player at screen edge
                boolean atEdge = false;

                if (baseLayer.screenX + baseLayer.drawOffsetX < 36 && baseLayer.intStates[12] == 8) {
                    atEdge = true;
                } else if (baseLayer.screenX - baseLayer.drawOffsetX > mapPixelWidth - 36 && baseLayer.intStates[12] == 16) {
                    atEdge = true;
                } else if (baseLayer.screenY < 36 - baseLayer.drawOffsetY && baseLayer.intStates[12] == 2) {
                    atEdge = true;
                } else if (baseLayer.screenY > mapPixelHeight - 36 + (baseLayer.spriteHeight + baseLayer.drawOffsetY) && baseLayer.intStates[12] == 4) {
                    atEdge = true;
                }

                // only when the way out is clear
                if (atEdge) {
                    atEdge = canMoveDirection(baseLayer.intStates[12]);
                }

                int tileIndex;
                if (atEdge && (tileIndex = neighbourIndex(currentLevel2, baseLayer.intStates[12])) >= 0) {
                    StringBuffer hint = new StringBuffer();
                    hint.append("\n");
                    hint.append(sortLabel(tileIndex));
                    hintLines = GameUtil.wrapText(hint.toString(), 166, GameScreen.enabled ? null : GameScreen.smallFont);
                    hintLines[0] = GameMidlet.getText(221);
                    selectedTile = currentTime + 100;
                }
            }

            // menu keys
            if (dialogLines == null && letterbox == 0 && overlay == 0) {
                if (GameUtil.isKeyTapped(64)) {
                    GameUtil.consumeKeys();
                    GameMidlet.selectMenuItem(8, true);
                    GameUtil.nextScene = 6;
                } else if (dialogLines == null && GameUtil.isKeyTapped(128)) {
                    GameUtil.consumeKeys();
                    if (!isMode(0, 2)) {
                        openRootMenu();
                    }
                }
            }
        }

        // score counter animation (smooth count)
        if (shownScore != score) {
            int delta = 0;
            if (shownScore < score) {
                shownScore += Math.max(1, score - shownScore >> 1);
            } else if (shownScore > score) {
                shownScore -= Math.max(1, shownScore - score >> 1);
            }
        }

        // overlay transitions
        if (overlay == 1 || overlay == 2) {
            overlayTick += 2;
            if (overlayTick > 16) {
                if (overlay == 1) {
                    overlay = 0;
                } else {
                    overlay = 4;
                }
                addEvent(new Frame(18));
            }
        } else if (overlay == 3) {
            // slide letterbox toward its target
            if (letterbox < letterboxTarget) {
                int speed = pendingCode == -1 ? 100 : pendingCode;
                letterbox += Math.min(speed, Math.max(1, letterboxTarget - letterbox >> 1));
            } else if (letterbox > letterboxTarget) {
                int speed = pendingCode == -1 ? 100 : pendingCode;
                letterbox -= Math.min(speed, Math.max(1, letterbox - letterboxTarget >> 1));
            }
            if (letterbox == letterboxTarget) {
                overlay = 0;
                addEvent(new Frame(18));
            }
        }

        // animate credits scroll
        if (creditLines != null) {
            if (creditScroll < creditHeight) {
                creditScroll = Math.min(creditHeight, creditScroll + 2);
            } else if (creditScroll > creditHeight) {
                creditScroll = Math.max(creditHeight, creditScroll - 2);
            }
            if (creditScroll == 0 && creditHeight == 0) {
                creditLines = null;
            }
        }
    }

    /**
     * Check if player can freely move in a direction without hitting obstacles.
     * dir: 2=left, 4=right, 8=up, 16=down
     */
    public final boolean canMoveDirection(int dir) {
        int cx = baseLayer.getTileX();
        int cy = baseLayer.getTileY();
        while (cx >= 0 && cx <= mapCols - 1 && cy >= 0 && cy <= mapHeight - 1) {
            if (!isPassable(cx, cy, 1)) {
                return false;
            }
            if (dir == 2) {
                cx--;
            } else if (dir == 4) {
                cx++;
            } else if (dir == 8) {
                cy--;
            } else if (dir == 16) {
                cy++;
            }
        }
        return true;
    }

    /**
     * Handle keyboard input during text menu mode.
     */
    public final void handleInput() {
        if (GameUtil.isKeyHeld(128)) {
            GameUtil.consumeKeys();
            if (confirmPending) {
                confirmPending = false;
                pendingItem = -1;
                setItemCount(57, gold);
                addEvent(new Frame(37));
            }
            changeMode(0, prevMode);
        } else if (GameUtil.isKeyHeld(4)) {
            if (!closable) {
                animFrame--;
                if (animFrame < 0) {
                    animFrame = menuItems.length - 1;
                }
                setMenu(menuItems[animFrame], false);
                menuOffset = 0;
                scrollTop = 0;
            }
        } else if (GameUtil.isKeyHeld(8)) {
            if (!closable) {
                animFrame++;
                if (animFrame > menuItems.length - 1) {
                    animFrame = 0;
                }
                setMenu(menuItems[animFrame], false);
                menuOffset = 0;
                scrollTop = 0;
            }
        } else if (GameUtil.isKeyTapped(1) && nextInput == -1L) {
            nextInput = System.currentTimeMillis() + 100L;
            if (menuType != 2) {
                if (hasCursor) {
                    stepCursorBack(false);
                    if (menuOffset < 0) {
                        menuOffset = lines.length - 1;
                        stepCursorBack(true);
                        scrollTop = Math.max(0, menuOffset - visibleRows + 1);
                        int visibleCount;
                        while ((visibleCount = scrollTop + visibleRows) < flagsA.length
                                && !flagsA[visibleCount]) {
                            scrollTop++;
                        }
                    } else {
                        scrollTop = Math.min(scrollTop, menuOffset);
                    }
                } else if (lines.length > visibleRows) {
                    scrollTop--;
                    if (scrollTop < 0) {
                        scrollTop = lines.length - visibleRows;
                    }
                }
            }
        } else if (GameUtil.isKeyTapped(2) && nextInput == -1L) {
            nextInput = System.currentTimeMillis() + 100L;
            if (menuType != 2) {
                if (hasCursor) {
                    stepCursorForward(false);
                    if (menuOffset > lines.length - 1) {
                        menuOffset = 0;
                        scrollTop = 0;
                    } else {
                        scrollTop = Math.max(scrollTop, menuOffset - visibleRows + 1);
                        int visibleCount;
                        // skip rows that are not selectable
                        while ((visibleCount = scrollTop + visibleRows) < flagsA.length
                                && !flagsA[visibleCount]) {
                            scrollTop++;
                        }
                    }
                } else if (lines.length > visibleRows) {
                    scrollTop++;
                    if (scrollTop > lines.length - visibleRows) {
                        scrollTop = 0;
                    }
                }
            }
        } else if (GameUtil.isKeyHeld(16) || GameUtil.isKeyHeld(64)) {
            updateCursor();
            GameUtil.consumeKeys();
        }

        if (nextInput != -1L && System.currentTimeMillis() > nextInput) {
            nextInput = -1L;
        }
    }

    /**
     * Step cursor back to previous selectable line in text menu.
     */
    public final void stepCursorBack(boolean back) {
        if (flagsA == null || flagsA.length == 0) {
            return;
        }
        for (int i = menuOffset; i > -2; i--) {
            if (!back) {
                menuOffset--;
            }
            // stop before the first line or on a selectable one
            if (menuOffset < 0 || menuOffset >= 0 && menuOffset < flagsA.length && flagsA[menuOffset]) {
                break;
            }
            if (back) {
                menuOffset--;
            }
        }
        // scroll up if selected line above visible area
        if (menuOffset < scrollTop) {
            scrollTop = menuOffset;
        }
    }

    /**
     * Step cursor forward to next selectable line in text menu.
     */
    public final void stepCursorForward(boolean forward) {
        if (flagsA == null || flagsA.length == 0) {
            return;
        }
        for (int i = menuOffset; i < lines.length; i++) {
            if (!forward) {
                menuOffset++;
            }
            if (menuOffset >= lines.length) {
                return;
            }
            if (flagsA[menuOffset]) {
                return;
            }
            if (forward) {
                menuOffset++;
            }
        }
    }

    /**
     * Sync game time with real clock.
     */
    public final void syncClock() {
        startDate.setTime(System.currentTimeMillis() + elapsed);
        calendar.setTime(startDate);
        calendar.get(Calendar.HOUR);
    }

    /**
     * Count type-3 units whose first flag is set.
     */
    public final int countActiveItems() {
        int count = 0;
        MapUnit current = effectChain;
        while (current != null) {
            if (current.typeId == 3 && current.boolStates[0]) {
                count++;
            }
            current = current.nextUnit;
        }
        return count;
    }

    /**
     * Reset state and start the opening sequence.
     */
    public final void startGame() {
        reset();
        changeMode(0, 2);
        autoPlay = true;
        baseLayer.setSprite(resourceFlags[9]);
        baseLayer.stopMovement();
        GameUtil.consumeKeys();

        Node node1 = Node.createFromData(219, null, null, 11);
        Node node2 = Node.createIndexed(0);
        Node node3 = Node.createPair(15, 2);
        Node node4 = Node.createComplex(11, 64512, 70656, false, 4, true, false);
        Node node5 = Node.createToggle(11, true);
        Node node6 = Node.createIndexed(1);
        Node node7 = Node.createFromData(220, null, null, 11);
        Node node8 = new Node();
        Frame frame = new Frame(38);
        frame.intValues[0] = 0;
        frame.intValues[1] = 0;
        node8.frame = frame;
        Node node9 = Node.createPaired(11, 0);
        Node node10 = Node.createSimple(2);
        addSequence(new Node[]{node1, node2, node3, node4, node5, node6, node7, node8, node9, node10});
    }
}

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class GameEngine {

	public static final int[] timeLimits = { 900, 800, 800 };

	public static byte[] tileData;

	public static byte[] blockedKeys;

	public static final byte[] chestCodes = { 54, 5, 55, 10 };

	public static byte[] levelTiles;

	public static final byte[] directionCodes = { 1, 2, 3, 4, 5, 7, 7, 6, 6, 8, 7, 0 };

	public static final short[][] keyTable;

	public static final int MOVE_STEP;

	public boolean inputLocked;

	public boolean pendingCode;

	public boolean autoPlay;

	public boolean firstActionIsQueue;

	public int endLevel;

	public int currentTime;

	public Calendar calendar;

	public Date startDate;

	public int fadeSpeed = 5120;

	public boolean canJump;

	public boolean hasQuit;

	public MapUnit baseLayer;

	public MapUnit currentAnim;

	public Vector eventQueue = new Vector();

	public MapUnit currentLayer;

	public Node currentCell;

	public Node[] actionQueue = new Node[11];

	public Node[] activeEvents = new Node[23];

	public MapUnit[] actors = new MapUnit[12];

	public short[][] cellFlags = new short[23][0];

	public short[] cellKeys = new short[4];

	public short[] keyDoors = new short[0];

	public byte[] bufferBytes;

	public int currentLevel = -1;

	public int mapHeight;

	public int mapCols;

	public static SpriteSheet fontSmall;

	public static SpriteSheet[] fontsA;

	public boolean fontsReady;

	public int[][] gridSizes;

	public static byte[] resourceFlags;

	public int idleTimeout;

	public int hintDirection;

	public String[] dialogLines;

	public int hintCount;

	public int wrapWidth;

	public int dialogScroll;

	public int colWidth;

	public int dialogScrollMax;

	public short[] heights;

	public short[] counters = new short[40];

	public short[] actionTable = new short[0];

	public String[] creditLines;

	public int creditScroll;

	public int creditHeight;

	public boolean loadLeaf;

	public long nextBonusTime;

	public static long pauseStart;

	public static int mouseDownX;

	public static int mouseDownY;

	public static MapUnit savedSprite;

	public boolean isDemo;

	public int creditLimit;

	public int creditTimer;

	public String[] creditLines2;

	/**
	 * Passes the frame to every listener node that matches it, then applies the frame's action
	 * selected by its index.
	 */
	public final void processEvent(Frame frame) {
		if (currentCell != null) {
			dispatchMatching(currentCell, frame);
		}
		if (loadLeaf) {
			for (int i = 0; i < activeEvents[currentLevel].childCount(); i++) {
				dispatchMatching(activeEvents[currentLevel].children[i], frame);
			}
		}
		for (int slot = 0; slot < 11; slot++) {
			if (actionQueue[slot] != null) {
				dispatchMatching(actionQueue[slot], frame);
			}
		}
		switch (frame.index) {
		case 1:
			if (frame.rightLink != null && frame.rightLink.typeId != 9) {
				frame.rightLink.addListenerEvent(frame);
				return;
			}
			break;
		case 2:
			if (!isDemo) {
				if (frame.intValues[0] == 0) {
					moveTo(frame.intValues[2], frame.intValues[1], MOVE_STEP, true);
					addSprite(MapUnit.spawn(lookupIds(1, levelTiles)[0], frame.intValues[1] * 24 + 12 << 8,
						frame.intValues[2] * 24 + 12 << 8));
					return;
				}
				MapUnit chest;
				if ((chest = findUnit(frame.intValues[1], frame.intValues[2], 16)) != null && chest.typeId == 12
						&& chest.switches[0]) {
					chest.switches[0] = false;
					chest.params[2] = 10;
					MapUnit first = chest.linked[0];
					first.visible = true;
					first.collidable = true;
					first.targetIndex = -1;
					first.blocked = false;
					MapUnit second = chest.linked[1];
					second.visible = true;
					second.collidable = true;
					second.targetIndex = -1;
					second.blocked = false;
					for (int idx = 0; idx < cellFlags[currentLevel].length; idx++) {
						if (cellFlags[currentLevel][idx] == chest.params[3]) {
							cellFlags[currentLevel] = GameUtil.removeRange(cellFlags[currentLevel], idx, idx);
							return;
						}
					}
					return;
				}
				return;
			}
			break;
		case 4:
			queueAt(frame.rightLink.params[0], 1, true, 0);
			return;
		case 5:
			if (dialogLines == null) {
				if (frame.intValues[1] == -1) {
					hintDirection = -1;
				} else {
					hintDirection = directionCodes[frame.intValues[1]];
				}
				dialogLines = GameUtil.wrapText(GameMidlet.getText(frame.intValues[0]), wrapWidth,
					GameScreen.enabled ? null : GameScreen.smallFont);
				colWidth = 206;
				dialogScrollMax = 206 - hintCount;
				dialogScroll = 0;
				inputLocked = true;
				if (currentAnim != null && currentAnim.typeId == 2) {
					setFocus(currentAnim);
				}
				return;
			}
			break;
		case 6:
			addEvent(new Frame(9, frame.topNode.children[0]));
			return;
		case 7:
			if (GameUtil.session.stage != 0 && frame.topNode.nodeId == 1015) {
				Node step = Node.createStep(1);
				Node message = Node.createFromData(40, null, null, 1);
				Node marker = Node.createMarker(0);
				Node finish = new Node();
				finish.frame = new Frame(43);
				addSequence(new Node[] { step, message, marker, finish });
				return;
			}
			firstActionIsQueue = false;
			addEvent(new Frame(13));
			if (frame.topNode.flags != -1) {
				actors[frame.topNode.flags].halt();
			}
			if (frame.topNode.active) {
				if (frame.topNode.flipped) {
					executeNode(loadNode(frame.topNode.nodeId));
				} else {
					frame.topNode.reset();
				}
			} else if (frame.topNode == currentCell) {
				currentCell = null;
			} else if (frame.topNode.parent != null) {
				frame.topNode.parent.removeChild(frame.topNode);
			} else if (frame.topNode.flags != -1) {
				actionQueue[frame.topNode.flags] = null;
			}
			if (frame.bottomNode != null && frame.bottomNode.flags != -1) {
				actors[frame.bottomNode.flags].resume();
			}
			if (frame.topNode.attrs != null) {
				for (int index = 0; index < frame.topNode.attrs.length; index++) {
					boolean needRequeue = false;
					int firstAction = -1;
					for (int idx = 0; idx < keyDoors.length; idx += 3) {
						if (keyDoors[idx] == frame.topNode.attrs[index]) {
							firstAction = idx;
							break;
						}
					}
					if (firstAction == -1) {
						byte requiredKeys;
						if ((requiredKeys = bufferBytes[itemIndex(frame.topNode.attrs[index])]) > 1) {
							keyDoors = GameUtil.concat(keyDoors,
								new short[] { (short) frame.topNode.attrs[index], 0, (short) requiredKeys });
							firstAction = keyDoors.length - 3;
						} else {
							needRequeue = true;
						}
					}
					if (!needRequeue) {
						keyDoors[firstAction + 1]++;
						if (keyDoors[firstAction + 1] >= keyDoors[firstAction + 2]) {
							keyDoors = GameUtil.removeRange(keyDoors, firstAction, firstAction + 2);
							needRequeue = true;
						}
					}
					Node node;
					if (needRequeue && (node = loadNode(frame.topNode.attrs[index])) != null) {
						executeNode(node);
					}
				}
				return;
			}
			break;
		case 8:
			frame.topNode.loop = true;
			return;
		case 9:
			{
				Node node = frame.topNode;
				if (frame.topNode.frame != null) {
					attachFrame(frame.topNode.parent, frame.topNode, frame.topNode.frame);
					addEvent(frame.topNode.frame);
					if (frame.topNode.kind == 0) {
						addConditional(frame.topNode.parent);
					}
				}
				Node parentNode = node.parent;
				if (node.frame == null && parentNode.cursor < parentNode.childCount() - 1
						&& parentNode.children[parentNode.cursor + 1].frame != null
						&& parentNode.children[parentNode.cursor + 1].frame.index == 11) {
					int mode;
					if ((mode = parentNode.children[parentNode.cursor + 1].frame.intValues[0]) == 2 || mode == 3) {
						addConditional(parentNode);
					}
					return;
				}
				break;
			}
		case 10:
			if (frame.leftLink != null) {
				frame.leftLink.addListenerEvent(frame);
			}
			if (frame.rightLink != null) {
				frame.rightLink.addListenerEvent(frame);
			}
			if (!autoPlay) {
				inputLocked = false;
			}
			dialogLines = null;
			for (int spriteIdx = 0; spriteIdx < 12; spriteIdx++) {
				if (actors[spriteIdx] == frame.rightLink) {
					actors[spriteIdx].resume();
					break;
				}
			}
			setFocus(baseLayer);
			return;
		case 11:
			switch (frame.intValues[0]) {
			case 0:
				for (int branch = 0; branch < frame.intRows[0].length; branch++) {
					queueAt(frame.intRows[0][branch], frame.intRows[1][branch], true, 0);
				}
				break;
			case 1:
				if (GameUtil.unlimited) {
					break;
				}
				for (int branch = 0; branch < frame.intRows[0].length; branch++) {
					removeItem(frame.intRows[0][branch], frame.intRows[1][branch]);
				}
				break;
			case 2:
			case 3:
				{
					boolean firstVisit = false;
					int firstAction = -1;
					int seenBlock = -1;
					if (frame.bottomNode.currentChild().loop) {
						if (isConditionMet(frame) && !frame.boolValues[0]) {
							Node queued = new Node();
							queued.frame = new Frame(10);
							addSequence(new Node[] { queued });
						} else {
							seenBlock = frame.intValues[4];
							firstAction = frame.intValues[2];
						}
					} else {
						if (frame.intValues[0] == 3) {
							for (int branch = 0; branch < frame.intRows[0].length; branch++) {
								counters[frame.intRows[0][branch]] = 0;
							}
						}
						firstVisit = true;
						frame.bottomNode.currentChild().loop = true;
						seenBlock = frame.intValues[3];
						firstAction = frame.intValues[1];
					}
					if (firstAction >= 0) {
						Node sequence = Node.createFromData(firstAction, null, null, seenBlock);
						addSequence(new Node[] { sequence });
					}
					if (!firstVisit && isConditionMet(frame)) {
						Frame repeat = new Frame(19);
						repeat.topNode = frame.bottomNode;
						addEvent(repeat);
						break;
					}
					frame.bottomNode.cursor = frame.bottomNode.currentChild().repeatCount;
					actors[frame.bottomNode.flags].resume();
					break;
				}
			case 4:
				{
					short[] hi = new short[frame.intRows[0].length];
					for (int firstAction = 0; firstAction < hi.length; firstAction++) {
						hi[firstAction] = (short) frame.intRows[0][firstAction];
					}
					heights = GameUtil.concat(heights, hi);
					refreshSlots();
					break;
				}
			case 5:
				for (int branch = 0; branch < frame.intRows[0].length; branch++) {
					for (int idx = 0; idx < heights.length; idx++) {
						if (heights[idx] == frame.intRows[0][branch]) {
							heights = GameUtil.removeRange(heights, idx, idx);
							break;
						}
					}
				}
				refreshSlots();
				break;
			default:
				break;
			}
			return;
		case 12:
			switch (frame.intValues[0]) {
			case 0:
				firstActionIsQueue = false;
				addEvent(new Frame(13, currentLayer));
				break;
			case 1:
			case 2:
				{
					int layerX = frame.intValues[1];
					int layerY = frame.intValues[2];
					if (frame.boolValues[0]) {
						layerX += currentLayer.posX;
						layerY += currentLayer.posY;
					}
					setFocus(MapUnit.atCell(layerX, layerY), true);
					break;
				}
			case 3:
				if (frame.intValues[4] == 11) {
					if (!canJump && !hasQuit) {
						setFocus(baseLayer, true);
						break;
					}
					addEvent(new Frame(13));
					break;
				}
				setFocus(actors[frame.intValues[4]], true);
				break;
			default:
				break;
			}
			if (frame.intValues[0] != 0) {
				if (frame.intValues[5] <= 0) {
					fadeSpeed = 5120;
				} else {
					fadeSpeed = frame.intValues[5];
				}
				if (frame.boolValues[1]) {
					addMessage(true);
					return;
				}
			}
			break;
		case 13:
			if (pauseStart != -1L) {
				if (currentTime < pauseStart) {
					currentLayer.setX(GameUtil.toPixels(mouseDownX) + GameUtil.random(2) << 8);
					currentLayer.setY(GameUtil.toPixels(mouseDownY) + GameUtil.random(2) << 8);
					setFocus(currentLayer, true);
					return;
				}
				pauseStart = -1L;
				setFocus(savedSprite, true);
				savedSprite = null;
				addEvent(new Frame(40));
				fadeSpeed = 5120;
				return;
			}
			fadeSpeed = 5120;
			return;
		case 14:
			{
				MapUnit actor = actors[frame.intValues[7]];
				actor.addListenerEvent(frame);
				actor.refresh();
				return;
			}
		case 15:
			if (frame.leftLink != null) {
				frame.leftLink.addListenerEvent(frame);
			}
			if (frame.rightLink != null) {
				frame.rightLink.addListenerEvent(frame);
				return;
			}
			break;
		case 16:
			for (int branch = 0; branch < frame.intRows[0].length; branch++) {
				int level;
				if ((level = frame.intRows[3][branch]) == -1) {
					level = currentLevel;
				}
				setTile(level, frame.intRows[1][branch], frame.intRows[2][branch], frame.intRows[0][branch], true);
			}
			buildRenderData();
			return;
		case 17:
			if (frame.intValues[0] == 0) {
				waitForInput(frame.boolValues[0]);
				return;
			}
			if (frame.intValues[0] == 1) {
				waitForInput2(frame.boolValues[0]);
				return;
			}
			if (frame.intValues[0] == 2) {
				endLevel = frame.intValues[2];
				changeMode(frame.intValues[1], frame.boolValues[0]);
				return;
			}
			break;
		case 18:
			return;
		case 21:
			{
				boolean match = true;
				if (frame.intValues[0] == 0) {
					if (startDate.getTime() < frame.longValues[0]) {
						match = false;
					}
				} else {
					int day = frame.intValues[1];
					int hour = frame.intValues[2];
					int minute = frame.intValues[3];
					int second = frame.intValues[4];
					if (day != -1 && day != calendar.get(7)) {
						match = false;
					}
					if (match && hour != -1 && hour != calendar.get(11)) {
						match = false;
					}
					if (match && minute != -1 && minute != calendar.get(12)) {
						match = false;
					}
					if (match && second != -1 && second != calendar.get(13)) {
						match = false;
					}
				}
				if (match) {
					addEvent(new Frame(19, frame.bottomNode));
					return;
				}
				frame.bottomNode.cursor = frame.bottomNode.currentChild().repeatCount;
				return;
			}
		case 22:
			switch (frame.intValues[0]) {
			case 1:
				inputLocked = true;
				autoPlay = true;
				break;
			case 2:
				inputLocked = false;
				autoPlay = false;
				break;
			default:
				break;
			}
			return;
		case 23:
			{
				if (isDemo && GameUtil.contains(frame.intValues[5], blockedKeys)) {
					break;
				}
				int x = frame.intValues[1];
				int y = frame.intValues[2];
				if (frame.boolValues[0]) {
					x += baseLayer.posX;
					y += baseLayer.posY;
				}
				int level;
				if ((level = frame.intValues[3]) == -2) {
					level = currentLevel;
				}
				if (level == currentLevel) {
					addSprite(MapUnit.spawn(frame.intValues[5], x, y));
				} else {
					addCommandList(frame.intValues[5], x, y, level);
				}
				return;
			}
		case 25:
			scrollTo(frame.intValues[0], frame.intValues[1]);
			return;
		case 27:
			cellKeys[frame.intValues[0]] = (short) frame.intValues[1];
			switch (frame.intValues[0]) {
			case 0:
				for (int col = 0; col < mapCols; col++) {
					for (int row = 0; row < mapHeight; row++) {
						refreshTile(currentLevel, col, row, 16777216, -1, false, true);
						refreshTile(currentLevel, col, row, 0, 23, false, true);
					}
				}
				buildRenderData();
				break;
			case 3:
				GameUtil.session.save();
				break;
			default:
				break;
			}
			return;
		case 28:
			nextBonusTime = currentTime + frame.intValues[0] / 1;
			return;
		case 30:
			if (frame.intValues[0] == 0) {
				creditLines = GameUtil.wrapText(GameMidlet.getText(frame.intValues[1]), 166, GameScreen.boldFont);
				creditScroll = 0;
				creditHeight = creditLines.length * GameScreen.lineHeight + 6;
				return;
			}
			creditHeight = 0;
			return;
		case 31:
			if (frame.intValues[0] == 0) {
				fontsReady = true;
				return;
			}
			fontsReady = false;
			return;
		case 32:
			startSequence(frame.intValues[0], true);
			return;
		case 33:
			executeNode(loadNode(frame.intValues[0]));
			return;
		case 34:
			setActorState(frame.intValues[1], frame.intValues[0]);
			return;
		case 35:
			{
				int[] start = frame.intRows[0];
				int[] branch = frame.intRows[1];
				short[] packed = new short[1 + start.length + 1 + branch.length];
				int index = 0;
				packed[index++] = (short) (start.length >> 1);
				for (int idx = 0; idx < start.length; idx++) {
					packed[index++] = (short) start[idx];
				}
				packed[index++] = (short) (branch.length >> 1);
				for (int idx = 0; idx < branch.length; idx++) {
					packed[index++] = (short) branch[idx];
				}
				actionTable = GameUtil.concat(actionTable, packed);
				return;
			}
		case 36:
			applyResourceChanges(frame.bottomNode.flags, frame.intRows[0], frame.intRows[1]);
			return;
		case 38:
			changeMode(frame.intValues[0], frame.intValues[1]);
			return;
		case 39:
			savedSprite = currentLayer;
			mouseDownX = currentLayer.tileX;
			mouseDownY = currentLayer.tileY;
			setFocus(MapUnit.atCell(currentLayer.posX, currentLayer.posY), true);
			pauseStart = currentTime + frame.intValues[0];
			GameScreen.vibrate2(frame.intValues[0]);
			return;
		case 41:
			{
				creditLines2 = GameUtil.wrapText(GameMidlet.getText(16), 166,
					GameScreen.enabled ? null : GameScreen.smallFont);
				creditLimit = 206;
				int lineHeight = GameScreen.enabled ? GameMidlet.textLineHeight : GameScreen.lineHeight;
				creditTimer = creditLimit - 206 - creditLines2.length * lineHeight;
				return;
			}
		case 43:
			GameUtil.session.save();
			GameUtil.session.restart();
			break;
		case 44:
			return;
		case 45:
			gridSizes = (int[][]) null;
			fontsReady = false;
			return;
		default:
			break;
		}
	}

	/**
	 * Sets the sprite of actor 3 or of the base layer (id 11) by the given state; state 0 on the
	 * base layer also resets the idle timeout.
	 */
	public final void setActorState(int actorId, int state) {
		if (actorId == 3) {
			MapUnit baseActor = actors[3];
			if (state == 0) {
				baseActor.setSprite(resourceFlags[12]);
			} else {
				baseActor.setSprite(resourceFlags[13]);
			}
			baseActor.updateDrawOffsets();
			return;
		}
		if (actorId == 11) {
			if (state == 0) {
				baseLayer.setSprite(resourceFlags[8]);
				idleTimeout = 60000;
			}
			baseLayer.updateFacing();
		}
	}

	/**
	 * Checks item (mode 2) or counter (mode 3) requirements: row 0 of {@code intRows} holds the ids,
	 * row 1 the needed amounts.
	 */
	public final boolean isConditionMet(Frame frame) {
		if (GameUtil.unlimited) {
			return true;
		}
		if (frame.intValues[0] == 2) {
			for (int branch = 0; branch < frame.intRows[0].length; branch++) {
				if (!hasItemCount(frame.intRows[0][branch], frame.intRows[1][branch])) {
					return false;
				}
			}
		} else if (frame.intValues[0] == 3) {
			for (int branch = 0; branch < frame.intRows[0].length; branch++) {
				if (counters[frame.intRows[0][branch]] < frame.intRows[1][branch]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Queues the node when its current child matches the frame.
	 */
	public final void dispatchMatching(Node node, Frame frame) {
		Node next;
		if ((next = node.currentChild()) != null && matchesEvent(next, frame)) {
			addConditional(node);
		}
	}

	public final boolean matchesEvent(Node node, Frame frame) {
		if (frame.index == node.kind) {
			if (node.leftAnchor != null && frame.leftLink != node.leftAnchor) {
				return false;
			}
			if (node.rightAnchor != null && frame.rightLink != node.rightAnchor) {
				return false;
			}
			if (node.peer != null && frame.topNode != node.peer) {
				return false;
			}
			return true;
		}
		return false;
	}
}

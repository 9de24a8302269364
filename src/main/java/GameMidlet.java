/*
 * Acts as the game's static hub. It loads a text table, scene data, animations and a bitmap font
 * from a packed resource archive or from loose resources, and keeps objects, tile maps, frame sets
 * and animation slots in parallel static arrays that the drawing methods read back. Data enters
 * through readResource (backed by openResourceIndex and findResourceStream), flows into loadScene
 * and loadAnimation, and is then addressed by ids whose top byte (id >> 24) selects a nine-short
 * entry of objectData. Animation playback is one packed int that advanceFrame updates and
 * drawLayer reads. Settings and a saved game go to a record store, and thirteen menus share
 * parallel arrays driven by showMenu, handleMenuInput and activateMenuItem, which match items by
 * their loaded text, so loadText must run before buildMenus.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in the static instance field, which every static resource loader
 * here uses for getResourceAsStream, so those loaders need the MIDlet constructed first.
 */
public class GameMidlet extends MIDlet {

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// / Startup / Exit /
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static GameMidlet instance;

	public GameMidlet() {
		// instance is assigned before GameUtil is built, so it is already set if that constructor
		// reaches the static loaders.
		instance = this;

		game = new GameUtil(this);
	}

	private GameUtil game;

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// / Text Management /
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// Load the text table from a resource, skipping texts of other levels
	public static final void loadText(String path) {
		// Reads an int count and then that many UTF strings; texts whose id falls in the range of
		// a level other than the current one are left null. Every string is still read, because
		// UTF entries have variable length and skipping one would misalign the rest. On an
		// exception the trace is printed and texts may be unchanged or partly filled.
		try {
			InputStream is = null;
			DataInputStream dis = null;

			is = instance.getClass().getResourceAsStream(path);
			dis = new DataInputStream(is);

			int num = dis.readInt();
			boolean[] txtFlag = new boolean[num];

			// With no engine yet, lvl is -1, so every id inside any range in levelTextRanges is
			// dropped and only ids outside all ranges survive.
			int lvl = (GameEngine.instance == null ? -1
					: GameEngine.instance.currentLevel);

			for (int i = 0; i < num; i++) {
				for (int j = 0; j < GameEngine.levelTextRanges.length; j++) {
					// Range 0 is never used to drop texts while level 6 is current, so level 6
					// keeps both its own range and range 0.
					if (j != 0 || lvl != 6) {
						short lowID = GameEngine.levelTextRanges[j][0];
						short highID = GameEngine.levelTextRanges[j][1];

						// Example: with lvl 2, an id inside range 2 is kept while an id inside
						// range 1 is flagged and dropped; the break stops at the first matching
						// range.
						if (lvl != j && (i >= lowID && i <= highID)) {
							txtFlag[i] = true;
							break;
						}
					}
				}
			}

			texts = new String[num];
			for (int i = 0; i < num; i++) {

				String inTxt = dis.readUTF();

				if (!txtFlag[i]) {
					texts[i] = inTxt;
				}
			}
			dis.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Indexed by text id; entries dropped by loadText are null.
	 */
	public static String[] texts;

	/**
	 * Ids past the end give a placeholder string instead of throwing; a negative id throws, and a
	 * dropped id returns null.
	 */
	public static final String getText(int id) {
		return id < texts.length ? texts[id] : "No text: " + id;
	}

	/**
	 * Replaces one "%U" per element, left to right, taking the element count from ids if given,
	 * else from texts; with both null the count is -1 and the text comes back unchanged. The texts
	 * parameter shadows the static text table. Example: text "Score %U of %U" with args {"3","5"}
	 * gives "Score 3 of 5". Surplus elements do nothing once no "%U" remains, and an argument that
	 * itself contains "%U" is replaced by the next element because each search starts at the
	 * front.
	 */
	public static final String getFormattedText(int id, int[] ids, String[] texts) {
		String string = new String(getText(id));
		int numElements = (ids != null ? ids.length
				: (texts != null ? texts.length : -1));

		for (int i = 0; i < numElements; i++) {
			// A null entry in texts falls back to the text id at the same position in ids.
			if (texts == null || texts[i] == null) {
				string = replaceFirst(string, "%U", getText(ids[i]));
			} else {
				string = replaceFirst(string, "%U", texts[i]);
			}
		}

		return string;
	}

	public static final String getFormattedTextByIds(int id, int[] ids) {
		return getFormattedText(id, ids, null);
	}

	public static final String getFormattedTextByArgs(int id, String[] args) {
		return getFormattedText(id, null, args);
	}

	/**
	 * Matches literal text with indexOf, not a pattern, and replaces only the first occurrence;
	 * with no match the source string itself is returned.
	 */
	public static final String replaceFirst(String source, String match,
			String replace) {
		String string = null;

		int index = 0;
		if ((index = source.indexOf(match)) != -1) {
			string = source.substring(0, index) + replace
					+ source.substring(index + match.length());
		} else {
			string = source;
		}

		return string;
	}

	// Perform garbage collection
	public static final void collectGarbage() {
		// System.gc is only a request to the VM.
		System.gc();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// / Sprite Management /
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static String[] loadedAnimLabels = null;
	/**
	 * Parallel record of the previous scene's animation labels and the slots they occupy; a null
	 * label with slot -1 marks an entry freed by reuseOrLoadAnimations.
	 */
	public static int[] loadedAnimSlots = null;

    public static final void loadSceneAnimations(int[] ids, int[] mapping, String[] labels) {
    	reuseOrLoadAnimations(ids, mapping, labels);
    }

	/**
	 * ids is output only and is indexed through mapping, while labels is indexed by position. A
	 * previously loaded label that appears again keeps its old slot; one that no longer appears is
	 * freed; every remaining position gets the first free slot from findFreeSlot and is loaded
	 * there. Example: previous labels {"a","b"} in slots {5,6}, new labels {"b","c"} with mapping
	 * {0,1}: slot 5 is freed, ids[0] becomes 6, and ids[1] gets whatever free slot findFreeSlot
	 * finds.
	 */
	private static final void reuseOrLoadAnimations(int[] ids, int[] mapping, String[] labels) {
		int length = ids.length;

		for (int i=0; i<length; i++) {
			ids[i] = -1;
		}

		// On the first call nothing is recorded yet, so every label is loaded fresh.
		if (loadedAnimLabels != null) {
			for (int i=0; i<loadedAnimLabels.length; i++) {
				boolean found = false;

				for (int j=0; j<labels.length; j++) {
					if (loadedAnimLabels[i].equals(labels[j])) {
						ids[mapping[j]] = loadedAnimSlots[i];
						found = true;
					}
				}

				if (!found) {
					// freeAnimation resets the slot's width to -1, which is what makes
					// findFreeSlot treat it as free again.
					freeAnimation(loadedAnimSlots[i]);
					loadedAnimLabels[i] = null;
					loadedAnimSlots[i] = -1;
				}
			}
		}

		for (int i=0; i<length; i++) {
			if (ids[mapping[i]] < 0) {
				int index = findFreeSlot();
				loadAnimation(index, labels[i]);
				ids[mapping[i]] = index;
			}
		}

		// The caller's arrays are kept by reference, so later writes to them change what the next
		// call compares against.
		loadedAnimSlots = ids;
		loadedAnimLabels = labels;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// / Object Management /
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static short[] objectData;
	/**
	 * objectScripts holds a raw byte block read from the scene that nothing here interprets.
	 */
	private static byte[] objectScripts;
	/**
	 * Used only for map version 1, where one block holds every frame record and frameOffsets gives
	 * each block's start; getFrameByte and getFrameShort pick this path whenever frameBlocks is
	 * null.
	 */
	private static byte[] frameData;
	private static int[] frameOffsets;

	/**
	 * Holds per-object frame resources for map versions other than 1, with room for three blocks.
	 */
	private static byte[][] frameBlocks;

	public static byte[] ruleData;

	/**
	 * World position that drawTiles subtracts a map's position from to find which tiles lie at the
	 * view's corner.
	 */
	private static int originX;
	private static int originY;

	/**
	 * Screen viewport; width, height, right and bottom are derived together in setViewport.
	 */
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int viewRight;
	public static int viewBottom;

	/**
	 * firstRun only gates the ensureSlots call in loadScene; objectBase is added to the scene's
	 * object count to size the slot arrays, and sceneSlotBase is the first slot findFreeSlot
	 * searches.
	 */
	public static boolean firstRun = true;
	public static int objectBase = 0;
	public static int sceneSlotBase = 0;

	/**
	 * Maps a scene-local object number to a global animation slot; addTile and addFrame convert
	 * their stored slot numbers through it.
	 */
	private static int[] sceneAnimSlots;

	// Load level data from a resource
	public static final void loadScene(String path) {
		// The scene format is positional: each field is read in a fixed order and any read failure
		// is swallowed, leaving the tables partly built. A header byte other than 4 returns before
		// anything changes. Animations are loaded before the tile and frame payloads because
		// addTile and addFrame translate slot numbers through sceneAnimSlots and addFrame queries
		// getStateCount.
		try {
			byte[] data = readResource(path);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			int headerVer = dis.readByte();
			if (headerVer != 4) {
				return;
			}

			byte numCols = dis.readByte();
			short mapVer = dis.readShort();

			// The rule block is prefixed by a signed short length.
			ruleData = new byte[dis.readShort()];
			dis.readFully(ruleData);

			short tileSize = dis.readShort();
			short imgOffset = dis.readShort();

			byte numObjects = dis.readByte();

			// ensure object array has capacity
			if (GameMidlet.firstRun == true) {
				// Grows or allocates the animation arrays so the scene's objects plus objectBase
				// all fit.
				GameMidlet.ensureSlots(numObjects + GameMidlet.objectBase);
			}

			String[] objLabels = new String[numObjects];
			int[] objIds = new int[numObjects];

			sceneAnimSlots = new int[numObjects];

			for (int i = 0; i < numObjects; i++) {
				objIds[i] = dis.readByte();
				objLabels[i] = dis.readUTF();

				// Indexed by the object's id byte, so ids are expected to lie below numObjects.
				sceneAnimSlots[objIds[i]] = i + GameMidlet.sceneSlotBase;
			}

			GameMidlet.loadSceneAnimations(sceneAnimSlots, objIds, objLabels);

			int numFrames = dis.readShort();

			// Map version 1 reads an int size, an int offset per frame record and then the shared
			// block; other versions instead load a resource named "p" plus each object's label.
			if (mapVer == 1) {
				frameBlocks = null;
				frameData = new byte[dis.readInt()];

				frameOffsets = new int[numFrames];

				for (int i = 0; i < numFrames; i++) {
					frameOffsets[i] = dis.readInt();
				}

				dis.readFully(frameData);
			} else {
				frameBlocks = new byte[3][];

				int j = 0;
				for (int i = 0; i < objLabels.length; i++) {
					byte[] resData = null;

					// The label is looked up by the object's id, and j counts only resources that
					// were found, so a block's index in frameBlocks is its order among found
					// resources, not the object index.
					if ((resData = readResource("p" + objLabels[objIds[i]])) != null) {
						frameBlocks[j] = new byte[resData.length];
						System.arraycopy(resData, 0, frameBlocks[j], 0,
								resData.length);
						j++;
					}
				}
			}

			byte numEntries = dis.readByte();
			int offset = 0;

			// Allocate the tile and frame tables
			byte numMaps = dis.readByte();
			for (int i = 0; i < numMaps; i++) {
				byte numTiles = dis.readByte();

				switch (i) {
				case 1:
					initTiles(numTiles);
					break;
				case 3:
					initFrames(numTiles);
					break;
				}
			}

			short len = dis.readShort();
			objectScripts = new byte[len];
			dis.readFully(objectScripts);

			// Each entry: type, x, y, draw offset x, draw offset y, 2 values, flags, table index
			objectData = new short[numEntries * 9];
			// objectData holds nine shorts per entry, so entry n starts at n * 9 and is addressed
			// elsewhere by the id n << 24; for example entry 2 uses objectData[18..26] and id
			// 0x02000000. Each record is a skipped byte, shorts 1 to 7, a kind byte, then a short
			// length and a payload.
			while (numEntries-- > 0) {

				byte unused = dis.readByte();
				for (int i = 1; i < 8; i++) {
					objectData[i + offset] = dis.readShort();
				}

				byte item = dis.readByte();
				len = dis.readShort();
				byte[] data2 = new byte[len];
				byte ref = -1;

				dis.readFully(data2);

				// Kind 1 payloads become tile maps and kind 3 payloads frame sets; any other kind
				// keeps ref -1 in slot 8.
				switch (item) {
				case 1:
					ref = (byte) addTile(data2);
					break;

				case 3:
					ref = (byte) addFrame(data2);
					// Flag bit 2 marks entries backed by a frame set; bit 1 is the visibility bit
					// that drawObjects tests.
					objectData[offset + 7] |= 2;
					break;
				}

				objectData[offset + 0] = item;
				objectData[offset + 8] = ref;

				offset += 9;
			}

		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Releases the tile map or frame set behind an object; other kinds are left alone, and the
	 * entry itself stays in objectData.
	 */
	public static final void releaseSprite(int id) {
		int type = getObjectKind(id);
		int data = getObjectParam(id);

		switch (type) {
		case 1:
			clearTile(data);
			return;
		case 3:
			clearFrame(data);
			break;
		}
	}

	/**
	 * Searches only slots sceneSlotBase to sceneSlotBase + count - 1, e.g. base 10 with 4 scene
	 * objects checks slots 10 to 13; returns -1 when all are used, and slots past the arrays count
	 * as used.
	 */
	public static final int findFreeSlot() {
		for (int i=GameMidlet.sceneSlotBase; i<(GameMidlet.sceneSlotBase + GameMidlet.getSceneAnimCount()); i++) {
			if (isSlotUsed(i) == false) {
				return i;
			}
		}

		return -1;
	}

	public static final int getSceneAnimCount() {
		// Needs loadScene to have run, since sceneAnimSlots is null until then.
		return sceneAnimSlots.length;
	}

	public static final int getSceneAnimSlot(int safeId) {
		return sceneAnimSlots[safeId];
	}

	public static final void setObjectFlag(int id, int flag, boolean toggle) {
		// id >> 24 is the entry index and 7 its flags word; id 0x03000000 gives index 7 + 27 = 34.
		int index = 7 + (id >> 24) * 9;

		if (toggle) {
			objectData[index] |= flag;
		} else {
			objectData[index] &= ~flag;
		}
	}

	/**
	 * Right and bottom are kept alongside the derived size; e.g. (0, 20, 176, 226) gives width 176
	 * and height 206.
	 */
	public static final void setViewport(int x1, int y1, int x2, int y2) {
		viewX = x1;
		viewY = y1;

		viewRight = x2;
		viewBottom = y2;

		viewWidth = x2 - x1;
		viewHeight = y2 - y1;
	}

	/**
	 * World scroll position read by drawTiles.
	 */
	public static final void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	public static final int getOriginX() {
		return originX;
	}

	public static final int getOriginY() {
		return originY;
	}

	/**
	 * Returns short 8 of the entry: the tile map or frame set index that loadScene stored, or -1.
	 */
	public static final int getObjectValue(int id) {
		return objectData[(id >> 24) * 9 + 8];
	}

	/**
	 * Reads the same slot 8 index as getObjectValue; releaseSprite passes it to clearTile or
	 * clearFrame.
	 */
	public static final int getObjectParam(int id) {
		return objectData[(id >> 24) * 9 + 8];
	}

	/**
	 * Only kind-1 entries are looked up, with the entry's draw offsets added to the point first;
	 * other kinds give 0.
	 */
	public static final int getTileIndex(int id, int x, int y) {
		int i = (id >> 24) * 9;

		if (1 == objectData[i + 0]) {
			return getTileCell(objectData[i + 8], x
					+ objectData[i + 3], y
					+ objectData[i + 4]);
		}

		return 0;
	}

	public static final int getObjectKind(int id) {
		return objectData[(id >> 24) * 9 + 0];
	}

	/**
	 * Counts kind-1 entries that come before the given one; e.g. kinds [1,3,1,1] with the id of
	 * entry 3 give 2. An id past the table returns 0.
	 */
	public static final int countObjectsBefore(int id) {
		int activeId = 0;
		int offset = (id >> 24) * 9;

		for (int i = 0; i < objectData.length; i += 9) {
			if (i == offset) {
				return activeId;
			}

			if (1 == objectData[i + 0]) {
				activeId++;
			}
		}

		return 0;
	}

	/**
	 * Each frame block starts with a stride byte, so record pos begins at 1 + pos * step and
	 * offset selects a byte inside it. Example: stride 5, pos 2, offset 1 reads block byte 1 + 1 +
	 * 10 = 12. With frameBlocks set, anim indexes that array; otherwise frameOffsets locates the
	 * block inside frameData.
	 */
	public static final byte getFrameByte(int anim, int offset, int pos) {
		if (frameBlocks != null) {
			byte step = frameBlocks[anim][0];

			return readByteAt(frameBlocks[anim], offset + 1 + (pos * step));
		}

		int index = frameOffsets[anim];
		byte step = frameData[index];

		// Access byte from animation data
		return readByteAt(frameData, index + offset + 1 + (pos * step));
	}

	/**
	 * Same addressing as getFrameByte, but reads a big-endian short starting at that byte.
	 */
	public static final short getFrameShort(int anim, int offset, int pos) {
		if (frameBlocks != null) {
			byte step = frameBlocks[anim][0];

			return readShortAt(frameBlocks[anim], offset + 1 + (pos * step));
		}

		int index = frameOffsets[anim];
		byte step = frameData[index];

		return readShortAt(frameData, index + offset + 1 + (pos * step));
	}

	public static final void setObjectX(int id, short x) {
		// Masking keeps the index in 0 to 255 whatever the lower bits of the id hold.
		int index = (id >> 24 & 0xff);

		objectData[index * 9 + 1] = x;
	}

	public static final void setObjectY(int id, short y) {
		int index = (id >> 24 & 0xff);

		objectData[index * 9 + 2] = y;
	}

	/**
	 * Walks every entry in table order. On layers 0, 2 and 3, visible kind-1 entries draw their
	 * tile maps at position plus draw offset; on layers 0, 3 and 4 every entry, visible or not,
	 * goes to GameEngine.drawActorLayer with its id rebuilt as count << 24 so it matches the
	 * addressing used by the other accessors.
	 */
	public static final void drawObjects(Graphics g, int layer) {
		int count = 0;
		for (int i = 0; i < objectData.length; i += 9) {
			boolean visible = ((objectData[i + 7] & 1) != 0);
			short paramData = objectData[i + 8];
			short x = objectData[i + 1];
			short y = objectData[i + 2];
			int tX = x + objectData[i + 3];
			int tY = y + objectData[i + 4];

			if ((layer == 0 || layer == 2 || layer == 3)
					&& visible) {
				switch (objectData[i + 0]) {
				case 1:
					drawTiles(g, paramData, tX, tY, viewX, viewY, layer);
					break;
				}
			}

			if (layer == 0 || layer == 3
					|| layer == 4) {
				GameEngine.drawActorLayer(g, count << 24, tX, tY, visible);
			}

			count++;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// / Game Data Management /
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static int savedValue = 0;

	// Load the game state from save file
	public static final void loadSave(int kind) {
		// Record k + 1 holds slot kind k, since record store ids start at 1. Kind 0 restores
		// savedValue and three flags in the order saveSlot writes them; kind 1 restores the saved
		// game bytes. A missing record or any failure leaves the values as they were, and the
		// store is created if absent.
		int saveType = kind;
		String storeName = "stranded";

		try {
			RecordStore rs = null;

			rs = RecordStore.openRecordStore(storeName, true);

			if (rs.getNumRecords() > saveType) {
				byte[] data = rs.getRecord(saveType + 1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);

				if (saveType == 0) {
					savedValue = dis.readInt();
					GameUtil.musicOn = dis.readBoolean();
					GameUtil.sfxOn = dis.readBoolean();

					GameUtil.hasSave = dis.readBoolean();
				} else if (saveType == 1) {
					short len = dis.readShort();

					// A zero length leaves savedGameBytes untouched.
					if (len > 0) {
						GameEngine.savedGameBytes = new byte[len];
						dis.readFully(GameEngine.savedGameBytes);
					}
				}

				dis.close();
				bais.close();
			}

			rs.closeRecordStore();
		} catch (Exception e) {
			// fail silently
		}

		return;
	}

	/**
	 * Writes the same layout loadSave reads: kind 0 an int and three booleans, kind 1 a short
	 * length and the bytes; any other kind stores an empty record. Returns false on any exception,
	 * including a null savedGameBytes for kind 1.
	 */
	public static final boolean saveSlot(int kind) {
		int saveType = kind;
		String storeName = "stranded";

		try {
			RecordStore rs = null;

			rs = RecordStore.openRecordStore(storeName, true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			if (saveType == 0) {
				dos.writeInt(savedValue);
				dos.writeBoolean(GameUtil.musicOn);
				dos.writeBoolean(GameUtil.sfxOn);

				dos.writeBoolean(GameUtil.hasSave);
			} else if (saveType == 1) {
				dos.writeShort(GameEngine.savedGameBytes.length);
				dos.write(GameEngine.savedGameBytes);
			}

			byte[] data = baos.toByteArray();
			dos.close();
			baos.close();

			// the slots before this one get their records first, so that slot k is record k + 1
			while (rs.getNumRecords() < kind) {
				// Padding records are empty. Example: saving kind 1 into an empty store adds an
				// empty record as id 1, then the data as id 2.
				rs.addRecord(null, 0, 0);
			}
			// Appending relies on record ids being handed out in order from 1, so the new record
			// gets id kind + 1.
			if (rs.getNumRecords() <= kind) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(kind + 1, data, 0, data.length);
			}

			rs.closeRecordStore();
			return true;
		}

		catch (Exception e) {
			return false;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// / Resource File Management /
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static boolean useRawResources = false;

	/**
	 * Forward-only stream over the archive named by resourcePath; resourcePos tracks its byte
	 * position so findResourceStream can skip forward instead of reopening.
	 */
	private static DataInputStream resourceStream;

	/**
	 * An empty path means no archive index is loaded.
	 */
	public static String resourcePath = "";

	/**
	 * Parallel index of archive entries; offsets are stored absolute, with the header size already
	 * added.
	 */
	private static String[] resourceNames;
	private static int[] resourceOffsets;
	private static int[] resourceSizes;
	private static int resourcePos;
	/**
	 * Index of the entry most recently located, whose size readResource uses.
	 */
	private static int resourceIndex;

	/**
	 * Does nothing if this archive is already open. The header is a short header size, a short
	 * entry count, then for each entry a UTF name, an int offset from the end of the header and an
	 * int size; e.g. header size 100 and offset 20 put the entry at byte 120. resourcePos is set
	 * to the header size, so that value must equal the byte length of the index just read. After a
	 * failure resourcePath may already name the new archive, so a repeat call with that path
	 * returns at once.
	 */
	public static final void openResourceIndex(String pathStr) {
		if (resourcePath.equals(pathStr)) {
			return;
		}

		try {
			closeResourceStream(true);

			resourcePath = pathStr;

			resourceStream = new DataInputStream(instance.getClass()
					.getResourceAsStream(resourcePath));

			short headerSize = resourceStream.readShort();

			resourceNames = new String[resourceStream.readShort()];
			resourceOffsets = new int[resourceNames.length];
			resourceSizes = new int[resourceNames.length];

			for (short i = 0; i < resourceNames.length; i++) {
				resourceNames[i] = resourceStream.readUTF();
				resourceOffsets[i] = resourceStream.readInt() + headerSize;
				resourceSizes[i] = resourceStream.readInt();
			}

			resourcePos = headerSize;

		} catch (Exception e) {
			return;
		}
	}

	// Read a resource file into memory
	public static final byte[] readResource(String id) {
		// In raw mode the resource "/" + id is read byte by byte to the end, and a missing
		// resource returns null. In archive mode the entry is located, exactly its size is read
		// and resourcePos moves to its end. An unknown id or any read failure returns null and
		// also switches raw mode off.
		try {
			if (useRawResources) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				InputStream is = instance.getClass().getResourceAsStream("/"
						+ id);
				if (is == null) {
					return null;
				}

				int c = 0;
				while ((c = is.read()) != -1) {
					baos.write(c);
				}

				is.close();

				return baos.toByteArray();

			} else {
				DataInputStream readStream = findResourceStream(id);
				byte[] data = new byte[resourceSizes[resourceIndex]];

				readStream.readFully(data);

				resourcePos = resourceOffsets[resourceIndex]
						+ resourceSizes[resourceIndex];

				return data;
			}

		} catch (Exception e) {
			useRawResources = false;
			return null;
		}
	}

	/**
	 * Finds the entry by linear name search. When no stream is open, or the stream has already
	 * passed the entry, the archive is reopened and skipped from the start; otherwise only the gap
	 * is skipped. Example: at position 500, an entry at 300 reopens and skips 300, while one at
	 * 800 skips 300 from the current point. resourcePos is not updated here, so a caller must read
	 * the whole entry and set it, as readResource does.
	 */
	public static final DataInputStream findResourceStream(String id) {
		try {
			for (short i = 0; i < resourceNames.length; i++) {
				if (id.equals(resourceNames[i])) {

					if (resourceStream == null
							|| (resourcePos > resourceOffsets[i])) {

						closeResourceStream(false);

						resourceStream = new DataInputStream(instance
								.getClass()
								.getResourceAsStream(resourcePath));
						resourceStream.skipBytes(resourceOffsets[i]);
					} else {

						if (resourcePos <= resourceOffsets[i]) {
							resourceStream.skipBytes(resourceOffsets[i] - resourcePos);
						}
					}

					resourceIndex = i;

					return resourceStream;
				}
			}

			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * clearIndex also forgets the path and index so the next openResourceIndex reloads them;
	 * without it the index stays and findResourceStream can reopen the same archive. With no
	 * stream open nothing happens, the index included.
	 */
	public static final void closeResourceStream(boolean clearIndex) {
		if (resourceStream != null) {
			if (clearIndex) {
				resourcePath = "";

				resourceNames = null;
				resourceOffsets = null;
				resourceSizes = null;
			}

			try {
				resourceStream.close();
				resourceStream = null;
			} catch (Exception e) {}

			collectGarbage();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// / Miscellaneous Methods /
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// Read a byte from a byte array at position.
	public static final byte readByteAt(byte[] array, int pos) {
		return array[pos];
	}

	// Read a short from a byte array at position.
	public static final short readShortAt(byte[] array, int pos) {
		// Big-endian: bytes 0x01, 0x02 give 258 and 0xFF, 0xFE give -2.
		return (short) ((array[pos] & 0xFF) << 8 | array[pos + 1] & 0xFF);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// / Application Lifecycle /
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public final void startApp() {
	}

	// Handle the MIDlet being paused
	public final void pauseApp() {
		// Only raises the shared pause flag once the game helper exists.
		if (game != null) {
			GameUtil.paused = true;
		}
	}

	// Clean up resources when the MIDlet is destroyed
	public final void destroyApp(boolean unconditional) {
		// The settings record (kind 0) is written before the run flag is cleared.
		saveSlot(0);
		GameUtil.running = false;
	}

	/**
	 * Menus are numbered 0 to 12 and every menu array below is indexed by that number. Type 1
	 * menus record their opener as the back target in pushMenu, type 2 menus are text pages
	 * scrolled line by line, and other types wrap their selection. menuReturn is the menu the back
	 * key opens (-1 for none), menuAction a menu the select key opens instead of activating the
	 * item, and menuDone only affects the button hints in drawMenu.
	 */
	public static int menuCapacity = 13;

	public static String[][] menuItems = new String[menuCapacity][];
	public static int[] menuSelected = new int[menuCapacity];
	public static String[] menuTitles = new String[menuCapacity];
	public static int[] menuTypes = new int[menuCapacity];
	public static boolean[] menuDone = new boolean[menuCapacity];
	public static int[] menuReturn = new int[menuCapacity];
	public static int[] menuAction = new int[menuCapacity];

	/**
	 * No menu is current until the first showMenu.
	 */
	public static int menuCurrent = -1;

	/**
	 * menuVisible is the number of rows shown, menuHeight their pixel height, [menuFirst,
	 * menuLast) the window of items drawn, and menuBlink a cursor offset that counts down after
	 * each move.
	 */
	public static int menuVisible;
	public static int menuHeight;
	public static int menuFirst;
	public static int menuLast;
	public static int menuBlink;

	/**
	 * Needs the text table loaded. Every back and action target is reset, then each menu's items
	 * are set. The main menu's contents depend on hasSave with edition 0, showUpsell and
	 * hideExtras; for example a save with no upsell and extras shown gives six items. Menus 1 to 4
	 * and 9 share one two-item array whose first item confirms and second declines.
	 */
	public static final void buildMenus() {
		for (int j = 0; j < menuCapacity; j++) {
			menuReturn[j] = -1;
			menuAction[j] = -1;
		}

		String[] returnItems = new String[] { getText(20), getText(21), };
		setMenu(1, getText(22), returnItems, 1);
		setMenu(2, getText(23), returnItems, 1);
		setMenu(3, getText(23), returnItems, 1);
		setMenu(4, getText(19), returnItems, 1);

		String[] mainMenuItems;

		if (GameUtil.hasSave && GameUtil.screen.edition == 0) {
			if (GameUtil.showUpsell) {
				if (GameUtil.hideExtras) {
					mainMenuItems = new String[] { getText(4), getText(2),
							getText(7), getText(6), getText(42), getText(8) };
				} else {
					mainMenuItems = new String[] { getText(4), getText(2),
							getText(5), getText(7), getText(6), getText(42),
							getText(8) };
				}
			} else {
				if (GameUtil.hideExtras) {
					mainMenuItems = new String[] { getText(4), getText(2),
							getText(7), getText(6), getText(8) };
				} else {
					mainMenuItems = new String[] { getText(4), getText(2),
							getText(5), getText(7), getText(6), getText(8) };
				}
			}
		} else {
			if (GameUtil.showUpsell) {
				if (GameUtil.hideExtras) {
					mainMenuItems = new String[] { getText(2), getText(7),
							getText(6), getText(42), getText(8) };
				} else {
					mainMenuItems = new String[] { getText(2), getText(5),
							getText(7), getText(6), getText(42), getText(8) };
				}
			} else {
				if (GameUtil.hideExtras) {
					mainMenuItems = new String[] { getText(2), getText(7),
							getText(6), getText(8) };
				} else {
					mainMenuItems = new String[] { getText(2), getText(5),
							getText(7), getText(6), getText(8) };
				}
			}
		}

		setMenu(0, null, mainMenuItems, 0);

		String[] inGameMenuItems;

		if (GameUtil.hideExtras) {
			inGameMenuItems = new String[] { getText(3), getText(7),
					getText(1), getText(8) };
		} else {
			inGameMenuItems = new String[] { getText(3), getText(5), getText(7),
					getText(1), getText(8) };
		}

		setMenu(8, null, inGameMenuItems, 0);

		setMenu(9, getText(18), returnItems, 1);
		// The selected index in menu 11 becomes GameEngine.chapterIndex in activateMenuItem.
		setMenu(11, "Cheat menu", new String[] { "Prologue", "Chapter 1",
				"Chapter 2", "Chapter 3", "Chapter 4", "Chapter 5",
				"Chapter 6", "Epilogue" }, 1);

		updateSoundMenu();

		String[] upSellItems;
		if (GameUtil.showUpsell) {
			// The upsell page is wrapped to 166 pixels, its back key returns to the main menu and
			// menuDone shows the select hint.
			upSellItems = GameUtil.wrapText(getText(43), 166,
					(GameScreen.useBitmapFont ? null : GameScreen.smallFont));
			setMenu(5, getText(42), upSellItems, 2);
			menuReturn[5] = 0;

			menuAction[5] = -1;
			menuDone[5] = true;
		}

		// Editions other than 0 get the demo page 7; its select key opens menu 6 when the edition
		// is 2 and a demo URL property exists, otherwise the main menu, and it has no back target.
		if (GameUtil.screen.edition != 0) {
			GameUtil.screen.demoUrl = GameUtil.getProperty("ms-demoUrl");

			if ((GameUtil.screen.edition == 2)
					&& (GameUtil.screen.demoUrl != null)) {
				setMenu(6, getText(41), returnItems, 1);
			}

			String demoText;
			if (GameUtil.screen.demoUrl != null) {
				demoText = GameMidlet.getFormattedTextByArgs(39,
						new String[] { GameUtil.screen.demoUrl });
			} else {
				demoText = getText(39);
			}

			upSellItems = GameUtil.wrapText(demoText, 166,
					(GameScreen.useBitmapFont ? null : GameScreen.smallFont));
			setMenu(7, getText(38), upSellItems, 2);
			menuReturn[7] = -1;

			menuAction[7] = ((GameUtil.screen.edition == 2) && (GameUtil.screen.demoUrl != null) ? 6
					: 0);
			menuDone[7] = true;
		}
	}

	/**
	 * Does not touch the back target, action or selection of the menu.
	 */
	public static final void setMenu(int num, String title, String[] items,
			int type) {
		menuTitles[num] = title;
		menuItems[num] = items;
		menuTypes[num] = type;
	}

	/**
	 * Builds a fresh array so the toggle labels reflect the current music and effect flags.
	 */
	public static final void updateSoundMenu() {
		String[] items = null;
		items = new String[] { getText(GameUtil.musicOn ? 10 : 11),
				getText(GameUtil.sfxOn ? 12 : 13) };
		setMenu(10, getText(5), items, 1);
	}

	/**
	 * Passing false restores the selection the menu had when it was last shown.
	 */
	public static final void showMenu(int id, boolean resetSelection) {
		pushMenu(id, (resetSelection ? 0 : menuSelected[id]));
	}

	/**
	 * For type 1 menus the menu being left becomes the back target, so reopening from elsewhere
	 * changes it. Rows are capped at six and menuHeight is rows times lineHeight + 4, minus 4;
	 * e.g. four rows at lineHeight 12 give 60 pixels.
	 */
	public static final void pushMenu(int id, int selected) {
		if (menuTypes[id] == 1) {
			menuReturn[id] = menuCurrent;
		}

		menuCurrent = id;

		menuSelected[menuCurrent] = selected;
		menuVisible = Math.min(menuItems[menuCurrent].length, 6);
		menuHeight = (menuVisible * (GameUtil.lineHeight + 4)) - 4;

		menuBlink = 0;

		clampMenuScroll();

		GameUtil.refreshMenu();

		GameUtil.screenState = 6;
	}

	/**
	 * Writes into the menu's item array, which may be shared with other menus.
	 */
	public static final void setMenuEntry(int id, int num, String value) {
		menuItems[id][num] = value;
	}

	/**
	 * Wraps the message into text page 12. The back target and action are written after showMenu
	 * because pushMenu does not set a back target for type 2 pages.
	 */
	public static final void openMenu(String title, String msg, int num, int id) {
		String[] wrappedText = GameUtil.wrapText(msg, 166,
				(GameScreen.useBitmapFont ? null : GameScreen.smallFont));

		menuVisible = Math.min(wrappedText.length, 7);
		menuHeight = (menuVisible * (GameScreen.smallFontHeight + 4)) - 4;

		setMenu(12, title, wrappedText, 2);
		showMenu(12, true);
		menuReturn[menuCurrent] = num;
		menuAction[menuCurrent] = id;

		clampMenuScroll();

		GameUtil.screenState = 6;
	}

	/**
	 * Dispatches on menuCurrent and compares the selected item's text with loaded texts, so items
	 * with the same text act alike and item order does not matter. The upsell item opens page 5
	 * from any menu.
	 */
	public static final void activateMenuItem() {
		String itemText = menuItems[menuCurrent][menuSelected[menuCurrent]];

		if (itemText.equals(getText(42))) {
			showMenu(5, true);
			return;
		}

		String gameUrl;

		// On the upsell page with an upsell URL property, the URL is handed to the platform and
		// the application exits.
		if ((menuCurrent == 5)
				&& ((gameUrl = GameUtil.getProperty("ms-upSellUrl")) != null)) {
			// Handle triggering URL
			try {
				GameScreen.dispatchPlatform(0, gameUrl);
			} catch (Exception e) {
				GameUtil.screen.exitApp();
			}

			GameUtil.screen.exitApp();
			return;
		}

		// Menu 6: the first choice opens the demo URL and exits, the second returns to the main
		// menu.
		if (menuCurrent == 6) {
			// Open the demo URL
			if (itemText.equals(getText(20))) {
				try {
					GameScreen.dispatchPlatform(0,
							GameUtil.screen.demoUrl);
				} catch (Exception e) {
					GameUtil.screen.exitApp();
				}

				GameUtil.screen.exitApp();
				return;
			}

			// Return to the main menu
			else if (itemText.equals(getText(21))) {
				showMenu(0, true);
			}

			return;
		}

		// Menu 11: the selected row becomes the chapter index before switching to screen 2.
		if (menuCurrent == 11) {
			GameEngine.chapterIndex = menuSelected[menuCurrent];
			GameUtil.screen.changeScreen(2);
			return;
		}

		if (menuCurrent == 0) {
			if (itemText.equals(getText(2))) {
				// With edition 0 and a save, starting again asks for confirmation in menu 2.
				// Because showMenu has already made menu 2 current, the next line preselects its
				// second, declining item.
				if ((GameUtil.screen.edition == 0)
						&& GameUtil.hasSave) {
					showMenu(2, false);
					menuSelected[menuCurrent] = 1;
					return;
				} else {
					// With a purchase the chapter list opens; otherwise screen 0 starts directly.
					if (GameUtil.hasPurchase) {
						showMenu(11, true);
					} else {
						GameUtil.screen.changeScreen(0);
					}

					return;
				}
			}

			else if (itemText.equals(getText(4))) {
				GameUtil.screen.changeScreen(1);
				return;
			}

			// Open the sound menu
			else if (itemText.equals(getText(5))) {
				showMenu(10, true);
				return;
			}

			// Show the version information
			else if (itemText.equals(getText(6))) {
				// The version shown falls back to "?" when the application property is absent.
				String version = "?";
				String tempText = null;
				if ((tempText = GameUtil.midlet
						.getAppProperty("MIDlet-Version")) != null) {
					version = tempText.trim();
				}

				openMenu(
						getText(6),
						GameMidlet.getFormattedTextByArgs(15,	new String[] { version }),
						menuCurrent, -1);
				return;
			}

			// Show the controls
			else if (itemText.equals(getText(7))) {
				// Text 95 expects eleven key labels in this order, with the direction labels
				// appearing twice.
				String ctrlString = GameMidlet.getFormattedTextByArgs(95,
						new String[] { GameScreen.getUpKeyLabel(),
								GameScreen.getDownKeyLabel(), GameScreen.getLeftKeyLabel(),
								GameScreen.getRightKeyLabel(), GameScreen.getSelectKeyLabel(),
								GameScreen.getBackKeyLabel(), GameScreen.getActionKeyLabel(),
								GameScreen.getLeftKeyLabel(), GameScreen.getRightKeyLabel(),
								GameScreen.getUpKeyLabel(), GameScreen.getDownKeyLabel() });
				openMenu(getText(7), ctrlString, menuCurrent, -1);
				return;
			}

			// Ask for exit confirmation
			else if (itemText.equals(getText(8))) {
				// Exit confirmation opens with its second, declining item preselected.
				showMenu(4, false);
				menuSelected[menuCurrent] = 1;
				return;
			}
		}

		else if (menuCurrent == 10) {
			// "Music on" was selected
			if (itemText.equals(getText(10))) {
				// Each toggle swaps its own label in place and, for music, sends screen command 1
				// or 2; enabling effects vibrates for 250 ms.
				GameUtil.musicOn = false;
				setMenuEntry(10, menuSelected[menuCurrent], getText(11));

				GameUtil.screen.handleCommand(1);
			}

			// "Music off" was selected
			else if (itemText.equals(getText(11))) {
				GameUtil.musicOn = true;
				setMenuEntry(10, menuSelected[menuCurrent], getText(10));

				GameUtil.screen.handleCommand(2);
			}

			// "Sound FX on" was selected
			else if (itemText.equals(getText(12))) {
				GameUtil.sfxOn = false;
				setMenuEntry(10, menuSelected[menuCurrent], getText(13));
			}

			// "Sound FX off" was selected
			else if (itemText.equals(getText(13))) {
				GameUtil.sfxOn = true;
				setMenuEntry(10, menuSelected[menuCurrent], getText(12));

				GameScreen.vibrate(250);
			}
		}

		else if (menuCurrent == 4) {
			// Exit confirmed
			if (itemText.equals(getText(20))) {
				GameUtil.screen.exitApp();
				return;
			}

			// Exit cancelled
			else if (itemText.equals(getText(21))) {
				// Declining the exit returns to the in-game menu while a game is active, otherwise
				// to the main menu.
				if (GameUtil.screen.activeGame == null) {
					showMenu(0, false);
				} else {
					showMenu(8, false);
				}

				return;
			}
		}

		else if (menuCurrent == 9) {
			if (itemText.equals(getText(20))) {
				// Menu 9 sets music from the answer, then rebuilds the sound menu labels and
				// refreshes sounds.
				GameUtil.musicOn = true;
			} else if (itemText.equals(getText(21))) {
				GameUtil.musicOn = false;
			}

			updateSoundMenu();
			GameUtil.screen.refreshSounds();
		}

		else if (menuCurrent == 8) {
			if (itemText.equals(getText(1))) {
				showMenu(1, false);
				menuSelected[menuCurrent] = 1;
			}

			// Ask for exit confirmation
			else if (itemText.equals(getText(8))) {
				showMenu(4, false);
				menuSelected[menuCurrent] = 1;
			}

			// Open the sound menu
			else if (itemText.equals(getText(5))) {
				showMenu(10, true);
			}

			else if (itemText.equals(getText(3))) {
				// Restarting asks for confirmation in menu 3 when a save exists; otherwise the
				// game restarts at once and a hint is scheduled 2000 ms later.
				if (GameUtil.hasSave == true) {
					showMenu(3, false);
					menuSelected[menuCurrent] = 1;
				} else {
					GameUtil.screen.activeGame.restart();

					GameUtil.screen.hintShown = false;
					GameUtil.screen.hintPending = true;
					GameUtil.screen.hintDeadline = System.currentTimeMillis() + 2000;
					showMenu(8, true);
				}
			}

			// Show the controls
			else if (itemText.equals(getText(7))) {
				String ctrlString = GameMidlet.getFormattedTextByArgs(95,
						new String[] { GameScreen.getUpKeyLabel(),
								GameScreen.getDownKeyLabel(), GameScreen.getLeftKeyLabel(),
								GameScreen.getRightKeyLabel(), GameScreen.getSelectKeyLabel(),
								GameScreen.getBackKeyLabel(), GameScreen.getActionKeyLabel(),
								GameScreen.getLeftKeyLabel(), GameScreen.getRightKeyLabel(),
								GameScreen.getUpKeyLabel(), GameScreen.getDownKeyLabel() });

				openMenu(getText(7), ctrlString, menuCurrent, -1);
			}
		}

		else if (menuCurrent == 1) {
			if (itemText.equals(getText(20))) {
				GameUtil.screen.quitToMenu();
			} else {
				showMenu(8, false);
			}
		}

		else if (menuCurrent == 2) {
			// Confirming a new game follows the same purchase check as the main menu; declining
			// returns to the main menu with its second item selected, since that menu is current
			// by then.
			if (itemText.equals(getText(20))) {
				if (GameUtil.hasPurchase) {
					showMenu(11, true);
				} else {
					GameUtil.screen.changeScreen(0);
				}

				return;
			}

			else {
				// Return to main menu
				showMenu(0, false);

				menuSelected[menuCurrent] = 1;
			}
		}

		else if (menuCurrent == 3) {
			// Either answer returns to the in-game menu; only confirming restarts the game and
			// schedules the hint.
			if (itemText.equals(getText(20))) {
				GameUtil.screen.activeGame.restart();

				GameUtil.screen.hintShown = false;
				GameUtil.screen.hintPending = true;
				GameUtil.screen.hintDeadline = System.currentTimeMillis() + 2000;
			}

			showMenu(8, false);
		}
	}

	/**
	 * Called once per frame. Key 1 moves the selection back and key 2 forward: lists wrap around,
	 * while text pages stop at their ends and their selection is the top line, which can reach
	 * length - 6 (at least 0); e.g. ten lines allow tops 0 to 3. Keys 16 and 64 select, and key
	 * 128 goes back.
	 */
	public static final void handleMenuInput() {
		boolean selectionMoved = false;

		if (menuBlink > 0) {
			menuBlink--;
		}

		if (GameUtil.isKeyTapped(1)) {
			if (--menuSelected[menuCurrent] < 0) {
				if (menuTypes[menuCurrent] == 2) {
					menuSelected[menuCurrent] = 0;
				} else {
					menuSelected[menuCurrent] = (menuItems[menuCurrent].length - 1);
					selectionMoved = true;
				}
			} else {
				selectionMoved = true;
			}

			// Each move pushes the cursor icons 4 pixels outward; the offset shrinks by one per
			// call.
			menuBlink = 4;
		} else if (GameUtil.isKeyTapped(2)) {
			int items = menuItems[menuCurrent].length;
			if (menuTypes[menuCurrent] == 2) {
				items -= 6;
				// a page of six lines or fewer does not scroll
				items = Math.max(items, 1);
			}

			if (++menuSelected[menuCurrent] >= items) {
				if (menuTypes[menuCurrent] == 2) {
					menuSelected[menuCurrent] = items - 1;
				} else {
					menuSelected[menuCurrent] = 0;
					selectionMoved = true;
				}
			} else {
				selectionMoved = true;
			}

			menuBlink = 4;
		} else if (GameUtil.isKeyTapped(16)
				|| GameUtil.isKeyTapped(64)) {

			// A set action replaces item activation for the whole menu.
			if (menuAction[menuCurrent] != -1) {
				showMenu(menuAction[menuCurrent], true);
			} else {
				activateMenuItem();
			}

			// Return to the previous menu
		} else if (GameUtil.isKeyTapped(128)) {
			// Return to game
			if (menuCurrent == 8) {
				// Backing out of the in-game menu with a game running resets its selection and
				// switches screenState to 10.
				if (GameUtil.screen.activeGame != null) {
					menuSelected[menuCurrent] = 0;

					// Reset menu screen
					GameUtil.screenState = 10;
					GameUtil.refreshMenu();
				}
			}

			// The back target is opened with its old selection kept.
			if (menuReturn[menuCurrent] != -1) {
				showMenu(menuReturn[menuCurrent], false);

				menuBlink = 0;
			}
		}

		if (selectionMoved) {
			clampMenuScroll();
		}
	}

	/**
	 * Text pages show up to seven lines from the selected top line. Lists center the selection and
	 * then clamp to the end; e.g. ten items, six visible and selection 8 first give 5 to 11, which
	 * clamps to items 4 to 9.
	 */
	public static final void clampMenuScroll() {
		if (menuTypes[menuCurrent] == 2) {
			menuFirst = menuSelected[menuCurrent];
			menuLast = Math.min((menuFirst + 7),
					menuItems[menuCurrent].length);
		} else {
			menuFirst = Math.max(0,
					menuSelected[menuCurrent] - (menuVisible >> 1));
			menuLast = menuFirst + menuVisible;

			if (menuLast >= menuItems[menuCurrent].length) {
				menuLast = menuItems[menuCurrent].length;
				menuFirst = Math.max(0, menuLast - menuVisible);
			}
		}
	}

	/**
	 * Items form a block of menuHeight pixels centered in 206 pixels below a 44-pixel offset, all
	 * centered on x = 88; the title sits halfway between the top and the block. Example:
	 * menuHeight 60 puts the first item at 73 + 44 = 117 and the title at 58.
	 */
	public static final void drawMenu(Graphics g) {
		if (menuCurrent != 9) {
			GameUtil.menuBackground.draw(g, 0, 0);
		} else {
			GameUtil.drawBackground(g, 0);
		}

		if (menuTitles[menuCurrent] != null) {
			int y = (((206 - menuHeight) >> 1) + 44) >> 1;

			g.setColor(0xFFFFFF);
			GameUtil.drawText(g, GameScreen.smallFont,
					 menuTitles[menuCurrent], 3, 88, y,
					Graphics.HCENTER | Graphics.TOP);
		}

		int y = ((206 - menuHeight) >> 1) + 44;

		for (int i = menuFirst; i < menuLast; i++) {
			// Text pages never highlight a row; lists draw the selected row in white.
			if (menuTypes[menuCurrent] != 2 && i == menuSelected[menuCurrent]) {
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(GameUtil.textColor);
			}

			GameUtil.drawText(g, GameScreen.smallFont,
					menuItems[menuCurrent][i], 3, 88, y,
					Graphics.HCENTER | Graphics.TOP);

			if (menuTypes[menuCurrent] != 2 && i == menuSelected[menuCurrent]) {
				int th = (GameScreen.useBitmapFont ? fontHeight
						: GameScreen.smallFontHeight);
				// The cursor icons sit 5 pixels plus half the text width plus menuBlink from the
				// center, one on each side, vertically centered on the text height.
				int width = 5
						+ (GameUtil
								.stringWidth((GameScreen.useBitmapFont ? null
												: GameScreen.smallFont),
										menuItems[menuCurrent][i]) >> 1) + menuBlink;
				GameUtil.cursorIcons[0].draw(g,
						(88 - width - GameUtil.cursorIcons[0].width),
						y + ((th - GameUtil.cursorIcons[0].height) >> 1));
				GameUtil.cursorIcons[1].draw(g, 88 + width, y
						+ ((th - GameUtil.cursorIcons[0].height) >> 1));
			}

			y += GameUtil.lineHeight + 4;
		}

		// Menu is scrollable
		if (6 < menuItems[menuCurrent].length) {
			int items = menuItems[menuCurrent].length;
			if (menuTypes[menuCurrent] == 2) {
				items -= 6;
			}

			// Draw the up arrow
			if (menuTypes[menuCurrent] != 2 || menuSelected[menuCurrent] > 0) {
				GameUtil.arrowIcons[3].draw(g, ((176 - GameUtil.arrowIcons[0].width) >> 1),
						((206 - menuHeight) >> 1) + 44
						- GameUtil.arrowIcons[0].height - 3);
			}

			// Draw the down arrow
			if (menuTypes[menuCurrent] != 2
					|| menuSelected[menuCurrent] < (items - 1)) {
				GameUtil.arrowIcons[2].draw(g, ((176 - GameUtil.arrowIcons[0].width) >> 1), y);
			}
		}

		if (GameUtil.logo != null) {
			int logoOffset = (176 - GameUtil.logo.width) >> 1;
			GameUtil.logo.draw(g, logoOffset, logoOffset);
		}

		if (GameUtil.screen.edition != 0
				&& menuCurrent == 0) {
			GameUtil.drawLogo(g);
		}

		// Bit 1 shows a back action (the in-game menu during a game or a set back target), bit 2 a
		// select action.
		int buttonMode = 0;
		if ((menuCurrent == 8 && GameUtil.screen.activeGame != null)
				|| menuReturn[menuCurrent] != -1) {
			buttonMode = 1;
		}

		if (menuAction[menuCurrent] != -1 || menuDone[menuCurrent]
				|| menuTypes[menuCurrent] != 2) {
			buttonMode |= 2;
		}

		GameUtil.screen.drawOverlay(g, buttonMode);
	}

	/**
	 * Parallel tile-map tables indexed by the id addTile returns. Each map stores cols * rows
	 * cells of stride bytes, and the first byte of a cell is the frame drawn, negative meaning
	 * empty.
	 */
	private static int[] tileMapCols, tileMapRows;
	private static int[] tileAnimSlots, tileBpp;
	private static byte[][] tileCells;
	private static byte[][] tileMasks;
	private static byte tileCount;
	private static byte[] tileTypes;

	/**
	 * Resets the count, so ids restart at 0 and earlier maps are dropped.
	 */
	public static final void initTiles(int capacity) {
		tileCells = new byte[capacity][];

		tileMapCols = new int[capacity];
		tileMapRows = new int[capacity];
		tileAnimSlots = new int[capacity];
		tileBpp = new int[capacity];

		tileTypes = new byte[capacity];
		tileMasks = new byte[capacity][];

		tileCount = 0;
	}

	public static final void clearTile(int id) {
		tileCells[id] = null;
		tileMasks[id] = null;
	}

	/**
	 * Payload bytes: 1 columns, 2 rows, 3 scene-local animation number, 4 stride, 5 type, then the
	 * cells; byte 0 is skipped. The animation number is turned into a global slot, so the current
	 * scene's sceneAnimSlots must be in place.
	 */
	public static final byte addTile(byte[] data) {
		int offset = 0;

		tileMapCols[tileCount] = data[offset + 1];
		tileMapRows[tileCount] = data[offset + 2];
		tileAnimSlots[tileCount] = data[offset + 3];
		tileBpp[tileCount] = data[offset + 4];
		tileTypes[tileCount] = data[offset + 5];

		tileCells[tileCount] = new byte[data.length - 6];
		System.arraycopy(data, offset + 6, tileCells[tileCount], 0,
				data.length - 6);

		tileAnimSlots[tileCount] = getSceneAnimSlot(tileAnimSlots[tileCount]);

		return tileCount++;
	}

	public static final int getTileStride(int id) {
		return tileBpp[id];
	}

	public static final int getTileMapCols(int id) {
		return tileMapCols[id];
	}

	public static final int getTileMapRows(int id) {
		return tileMapRows[id];
	}

	/**
	 * Pixel coordinates are divided by the animation's frame size. Example: 16x16 tiles, 20
	 * columns, stride 2: (40, 35) gives cell (2, 2) and byte (2 + 40) * 2 = 84.
	 */
	public static final int getTileCell(int id, int x, int y) {
		int tileW = GameMidlet.getAnimWidth(tileAnimSlots[id]);
		int tileH = GameMidlet.getAnimHeight(tileAnimSlots[id]);

		int tX = x / tileW;
		int tY = y / tileH;

		return tileCells[id][(tX + (tY * tileMapCols[id])) * tileBpp[id]];
	}

	/**
	 * sX and sY are cell coordinates and rX the byte within the cell; the local names hold the
	 * stride and the column count.
	 */
	public static final void setTileCell(int id, int sX, int sY, int rX, int val) {
		int width = getTileStride(id);
		int height = getTileMapCols(id);

		tileCells[id][(sX + (sY * height)) * width + rX] = (byte) val;
	}

	/**
	 * x and y are the map's world position and x2, y2 the screen point the view starts at. Example
	 * with 16-pixel tiles: relX 37 starts at column 2 drawn 5 pixels left of the view; relX -20
	 * gives tileX -1 and offset 4, corrected to column 0 drawn 20 pixels into the view.
	 */
	public static final void drawTiles(Graphics g, int id, int x, int y, int x2, int y2, int layer) {
		int tileWidth = GameMidlet.getAnimWidth(tileAnimSlots[id]);
		int tileHeight = GameMidlet.getAnimHeight(tileAnimSlots[id]);

		int relX = getOriginX() - x;
		int relY = GameMidlet.getOriginY() - y;
		int tileX = relX / tileWidth;
		int tileY = relY / tileHeight;
		int offsetX = -(relX % tileWidth);
		int offsetY = -(relY % tileHeight);

		if (tileX < 0) {
			offsetX -= tileX * tileWidth;
			tileX = 0;
		}

		if (tileY < 0) {
			offsetY -= tileY * tileHeight;
			tileY = 0;
		}

		x = (offsetX) + x2;
		y = (offsetY) + y2;

		int offset = 0;

		int width = tileBpp[id];
		int animSlot = tileAnimSlots[id];
		// Enough columns and rows to cover the view, plus one more when the last would end short
		// of the right or bottom edge, then cut to the map size.
		int cols = (viewWidth - x) / tileWidth + 1;
		int rows = (viewHeight - y) / tileHeight + 1;

		if (x + cols * tileWidth < viewRight) {
			cols++;
		}

		if (y + rows * tileHeight < viewBottom) {
			rows++;
		}

		if (tileX + cols > tileMapCols[id]) {
			cols = (tileMapCols[id] - tileX);
		}

		if (tileY + rows > tileMapRows[id]) {
			rows = (tileMapRows[id] - tileY);
		}

		for (int i = 0; i < rows; i++) {
			// Rows restart at tileX while tileY advances, so each row begins at its own first
			// visible cell.
			offset = (tileY * tileMapCols[id] + tileX) * width;

			for (int j = 0; j < cols; j++) {
				byte val = tileCells[id][offset];

				if (val >= 0) {
					GameMidlet.drawCell(g, animSlot, val, x, y);
				}

				x += tileWidth;

				offset += width;
			}

			x -= (tileWidth * cols);
			y += tileHeight;

			tileY++;
		}
	}

	/**
	 * Frame-set tables indexed by the id addFrame returns. frameShorts holds four shorts per part
	 * (x, y, global animation slot, state index or -1), frameBytes a byte block per set, and
	 * frameIndexes a packed animation state for each part that has one.
	 */
	private static short[][] frameShorts;
	private static byte[][] frameBytes;
	private static int[][] frameIndexes;
	private static byte frameCount;

	public static final void initFrames(int capacity) {
		frameShorts = new short[capacity][];
		frameIndexes = new int[capacity][];
		frameBytes = new byte[capacity][];
		frameCount = 0;
	}

	public static final void clearFrame(int id) {
		frameShorts[id] = null;
		frameIndexes[id] = null;
		frameBytes[id] = null;
	}

	/**
	 * Payload: byte 1 is the part count, then four big-endian shorts per part, a short byte count
	 * and the byte block. Parts whose animation reports a nonzero state count get a state
	 * initialised with encodeFrame(0), and their index goes into short 3. Example: three parts
	 * with counts 1, 0, 2 give two states and short 3 values 0, -1, 1.
	 */
	public static final byte addFrame(byte[] data) {
		int id = frameCount++;
		int offset = 0;

		int size = data[offset + 1] * 4;

		frameShorts[id] = new short[size];

		offset += 2;

		for (int i = 0; i < frameShorts[id].length; i++) {
			int pixLo = data[offset] & 0xFF;
			int pixHi = data[offset + 1] & 0xFF;

			frameShorts[id][i] = (short) (pixLo << 8 | pixHi);
			offset += 2;
		}

		int byteCount = readShortAt(data, offset);
		frameBytes[id] = new byte[byteCount];

		offset += 2;

		System.arraycopy(data, offset, frameBytes[id], 0, (byteCount));

		for (int i = 0; i < frameShorts[id].length; i += 4) {
			frameShorts[id][i + 2] = (short) GameMidlet.getSceneAnimSlot(frameShorts[id][i + 2]);
		}

		int depth = 0;

		for (int i = 0; i < frameShorts[id].length; i += 4) {
			if (GameMidlet.getStateCount(frameShorts[id][i + 2]) != 0) {
				depth++;
			}
		}

		frameIndexes[id] = new int[depth];
		depth = 0;
		for (int i = 0; i < frameShorts[id].length; i += 4) {
			if (GameMidlet
					.getStateCount(frameShorts[id][i + 2]) == 0) {
				frameShorts[id][i + 3] = -1;
			} else {
				frameIndexes[id][depth] = encodeFrame(0);
				frameShorts[id][i + 3] = (short) depth;
				depth++;
			}
		}

		return (byte) id;
	}

	/**
	 * Number of parts, four shorts each.
	 */
	public static final int getFrameCount(int id) {
		return frameShorts[id].length / 4;
	}

	/**
	 * Fills left, top, right and bottom from the part's position and its animation's frame size;
	 * it returns true in every case.
	 */
	public static final boolean getFrameBounds(int id, int frameId, int[] bounds) {
		int boundsIndex = frameId * 4;

		bounds[0] = frameShorts[id][boundsIndex + 0];
		bounds[1] = frameShorts[id][boundsIndex + 1];

		int animSlot = frameShorts[id][boundsIndex + 2];

		bounds[2] = bounds[0] + GameMidlet.getAnimWidth(animSlot);
		bounds[3] = bounds[1] + GameMidlet.getAnimHeight(animSlot);

		return true;
	}

	public static final int getFrameAnimSlot(int frame, int id) {

		return frameShorts[frame][id * 4 + 2];
	}

	public static final int getFrameX(int frame, int id) {
		int[] bounds = { 0, 0, 0, 0 };

		getFrameBounds(frame, id, bounds);

		return bounds[0];
	}

	public static final int getFrameY(int frame, int id) {
		int[] bounds = { 0, 0, 0, 0 };

		getFrameBounds(frame, id, bounds);

		return bounds[1];
	}

	/**
	 * frameBytes begins with a table of big-endian shorts, one per part, each an offset counted
	 * from the end of that table. Example: with three parts the table is 6 bytes, so entry 1
	 * holding 4 reads byte 10 + offset.
	 */
	public static final byte getFrameData(int id, int pos, int offset) {

		short v = readShortAt(frameBytes[id], pos * 2);
		int x = v + (getFrameCount(id) * 2);
		return readByteAt(frameBytes[id], x + offset);

	}

	/**
	 * fontChars lists the glyphs; charWidths and the x, y pairs in charRegions are parallel to it.
	 */
	public static SpriteSheet fontImage;
	public static char[] fontChars;
	public static byte[] charWidths;
	public static short[] charRegions;

	public static int charGap;
	public static int fontSpacing;
	public static int fontHeight;

	public static int fontColor;

	/**
	 * The metrics block holds gap, spacing, height, glyph count, a UTF string of the glyphs, one
	 * width byte per glyph and two shorts per glyph. On failure the fields stay null or partly
	 * set.
	 */
	public static final void loadFont(byte[] metrics, byte[] image) {
		fontImage = null;
		fontChars = null;

		charWidths = null;
		charRegions = null;

		ByteArrayInputStream bais = new ByteArrayInputStream(metrics);
		DataInputStream dis = new DataInputStream(bais);

		try {
			charGap = dis.readByte();
			fontSpacing = dis.readByte();
			fontHeight = dis.readByte();
			// 0xFFFFFFFF is -1 as an int, so by default drawString neither sets a color nor fills
			// the glyph cells.
			fontColor = 0xFFFFFFFF;

			int numChars = dis.readByte();


			fontChars = dis.readUTF().toCharArray();

			charWidths = new byte[numChars];
			charRegions = new short[numChars * 2];

			for (int i = 0; i < numChars; i++) {
				charWidths[i] = dis.readByte();
			}

			for (int i = 0; i < (numChars * 2); i++) {
				charRegions[i] = dis.readShort();
			}

			fontImage = new SpriteSheet(image, "font" + image.length);

		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Anchors shift the start point; e.g. HCENTER with a 40-pixel string moves x left by 20. Each
	 * glyph is clipped to its cell, optionally filled 1 pixel inside the cell, drawn from its
	 * region, and then the caller's clip is restored. Characters missing from the font advance by
	 * half the spacing.
	 */
	public static final void drawString(Graphics g, String text, int x, int y, int anchor) {
		int len = text.length();
		char[] chars = text.toCharArray();

		if ((anchor & Graphics.HCENTER) > 0) {
			x -= (stringWidth(text) >> 1);
		} else if ((anchor & Graphics.RIGHT) > 0) {
			x -= (stringWidth(text) + 2);
		}

		if ((anchor & Graphics.BASELINE) > 0) {
			y -= fontHeight;
		} else if ((anchor & Graphics.BOTTOM) > 0) {
			y -= fontHeight + 2;
		} else if ((anchor & Graphics.VCENTER) > 0) {
			y -= (fontHeight >> 1);
		}

		int cX = g.getClipX();
		int cY = g.getClipY();
		int cW = g.getClipWidth();
		int cH = g.getClipHeight();

		if (fontColor != -1) {
			g.setColor(fontColor);
		}

		int index;

		for (int i = 0; i < len; i++) {
			if ((index = indexOfChar(chars[i])) == -1) {
				x += (fontSpacing >> 1);
				continue;
			}

			int width = charWidths[index];

			g.clipRect(x, y, width, fontHeight);

			if (fontColor != -1) {
				g.fillRect(x + 1, y + 1, width - 2, fontHeight - 2);
			}

			g.drawRegion(fontImage.image, charRegions[(index * 2)],
					charRegions[(index * 2) + 1], width, fontHeight, 0, x, y,
					Graphics.LEFT | Graphics.TOP);

			x += width + charGap;

			g.setClip(cX, cY, cW, cH);
		}
	}

	/**
	 * Linear search; -1 for characters not in the font.
	 */
	public static final int indexOfChar(char c) {
		for (int i = 0; i < fontChars.length; i++) {
			if (c == fontChars[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Sums glyph widths, counting half the spacing for characters not in the font; null gives 0.
	 */
	public static final int stringWidth(String string) {
		if (string == null) {
			return 0;
		}

		int index;
		char[] chars = string.toCharArray();
		int len = 0;
		int width = 0;

		for (int i = 0; i < chars.length; i++) {
			if ((index = indexOfChar(chars[i])) != -1) {
				width += charWidths[index];
				len++;
			} else {
				width += (fontSpacing >> 1);
			}
		}

		return width;
	}

	// Animations
	public static SpriteSheet[][] animations = null;
	/**
	 * Parallel animation slot arrays. animFrames[slot][block] is a frame count byte, a play-mode
	 * byte, then three bytes per frame: duration in ticks, image index and transform. A width of
	 * -1 marks a free slot.
	 */
	private static byte[][][] animFrames;
	private static byte[][] animBlocks;
	private static short[][] animTimes;

	private static byte[][] animData;
	private static short[] animSizes;

	// Animation dimensions
	public static short[] animWidths, animHeights;

	// Ensure slots are available
	public static final void ensureSlots(int numSlots) {
		// A smaller count than the current size truncates, since growSlots copies only what fits.
		if (animations == null) {
			// If no slots are available, allocate new slots
			allocSlots(numSlots);
		} else {
			// Expand allocated slots
			growSlots(numSlots);
		}
	}

	// Allocate animation slots
	public static final void allocSlots(int numSlots) {
		// Every width starts at -1 so isSlotUsed reports each new slot free.
		animations = new SpriteSheet[numSlots][];
		animFrames = new byte[numSlots][][];
		animBlocks = new byte[numSlots][];
		animTimes = new short[numSlots][];
		animWidths = new short[numSlots];
		animHeights = new short[numSlots];
		animData = new byte[numSlots][];

		animSizes = new short[numSlots];

		for (int i = 0; i < numSlots; i++) {
			animWidths[i] = -1;
		}
	}

	// Resize the animation slots, keeping existing entries
	public static final void growSlots(int numSlots) {
		// Copies the first min(old, new) entries; e.g. growing 8 to 12 keeps slots 0 to 7 and
		// marks 8 to 11 free.
		int numElements = animations.length;

		if (numElements > numSlots) {
			numElements = numSlots;
		}

		SpriteSheet[][] oldAnimations = animations;
		animations = new SpriteSheet[numSlots][];
		System.arraycopy(oldAnimations, 0, animations, 0, numElements);

		byte[][][] oldFrames = animFrames;
		animFrames = new byte[numSlots][][];
		System.arraycopy(oldFrames, 0, animFrames, 0, numElements);

		byte[][] oldBlocks = animBlocks;
		animBlocks = new byte[numSlots][];
		System.arraycopy(oldBlocks, 0, animBlocks, 0, numElements);

		short[][] oldTimes = animTimes;
		animTimes = new short[numSlots][];
		System.arraycopy(oldTimes, 0, animTimes, 0, numElements);

		short[] oldWidths = animWidths;
		animWidths = new short[numSlots];
		System.arraycopy(oldWidths, 0, animWidths, 0, numElements);

		short[] oldHeights = animHeights;
		animHeights = new short[numSlots];
		System.arraycopy(oldHeights, 0, animHeights, 0, numElements);

		byte[][] oldData = animData;
		animData = new byte[numSlots][];
		System.arraycopy(oldData, 0, animData, 0, numElements);

		short[] oldSizes = animSizes;
		animSizes = new short[numSlots];
		System.arraycopy(oldSizes, 0, animSizes, 0, numElements);

		for (int i = numElements; i < numSlots; i++) {
			animWidths[i] = -1;
		}
	}

	// Load an animation resource into the given slot
	public static final void loadAnimation(int pos, String path) {
		// A slot past the arrays grows them to pos + 1. Layout: version byte (must be 1), a
		// skipped byte, a bit field, image count, width, height, per-image data size and that
		// data, then the images. The width is stored early, so a failure after that point leaves
		// the slot counted as used.
		try {
			if (pos >= animWidths.length) {
				growSlots(pos + 1);
			}

			byte[] fileData = readResource(path);
			ByteArrayInputStream bais = new ByteArrayInputStream(fileData);
			DataInputStream dis = new DataInputStream(bais);

			if (dis.readByte() != 1) {
				return;
			}

			byte unused = dis.readByte();
			byte bitField = dis.readByte();
			byte numImages = dis.readByte();
			animWidths[pos] = dis.readShort();
			animHeights[pos] = dis.readShort();
			animSizes[pos] = dis.readShort();

			animData[pos] = new byte[animSizes[pos] * numImages];
			dis.readFully(animData[pos]);

			byte[] tempData = null;
			int dataLen = 0;

			// Allocate frame array
			animations[pos] = new SpriteSheet[numImages];

			// Bits 0 to 2 pick how images arrive: 2 one sheet split into a grid, 1 separate
			// int-length-prefixed images, 3 loose resources named path plus index plus ".png";
			// other values leave every image null, which the draw methods skip.
			int format = bitField & 7;

			if (numImages != 0) {
				// Load a single image sheet and split it into frames
				if (format == 2) {
					dataLen = dis.readInt();
					tempData = new byte[dataLen];

					// Read image
					dis.readFully(tempData);

					animations[pos] = new SpriteSheet(tempData).splitGrid(animWidths[pos], animHeights[pos]);

					// Load individual image frames
				} else if (format == 1) {
					// Process the animation images
					for (int i = 0; i < numImages; i++) {
						dataLen = dis.readInt();

						tempData = new byte[dataLen];

						// Read image data
						dis.readFully(tempData);

						animations[pos][i] = new SpriteSheet(tempData);
					}
				} else if (format == 3) {
					for (int i = 0; i < numImages; i++) {
						animations[pos][i] = new SpriteSheet(path + i + ".png");
					}
				}
			}

			// Process program for this animation
			if ((bitField & 8) == 8) {
				byte numBlocks = dis.readByte();
				animFrames[pos] = new byte[numBlocks][];

				for (int i = 0; i < numBlocks; i++) {
					byte numFrames = dis.readByte();
					dataLen = 2 + (numFrames * 3);
					animFrames[pos][i] = new byte[dataLen];

					animFrames[pos][i][0] = numFrames;
					dis.readFully(animFrames[pos][i], 1, (dataLen - 1));
				}

				// Optional per-block data
				if ((bitField & 0x10) == 16) {
					short totalSz = dis.readShort();

					animBlocks[pos] = new byte[totalSz];
					animTimes[pos] = new short[numBlocks];

					for (short j = 0; j < numBlocks; j++) {
						animTimes[pos][j] = dis.readShort();
					}

					dis.readFully(animBlocks[pos]);
				}
			}

		} catch (Exception e) {
			return;
		}
	}

	// Delete animation data from the specified slot
	public static final void freeAnimation(int pos) {
		// Slots outside the arrays are ignored.
		if (pos < 0) {
			return;
		}

		if (pos > animations.length - 1) {
			return;
		}

		animations[pos] = null;
		animFrames[pos] = null;
		animBlocks[pos] = null;
		animTimes[pos] = null;

		animData[pos] = null;
		animSizes[pos] = -1;

		animWidths[pos] = -1;
		animHeights[pos] = -1;
	}

	// Returns true if the specified slot is in use or out of range
	public static final boolean isSlotUsed(int pos) {
		if (pos >= animWidths.length) {
			return true;
		}

		if (animWidths[pos] != -1) {
			return true;
		}

		return false;
	}

	// Returns the frame width of an animation
	public static final int getAnimWidth(int anim) {
		return animWidths[anim];
	}

	// Returns the frame height of an animation
	public static final int getAnimHeight(int anim) {
		return animHeights[anim];
	}

	public static final int getAnimCount(int anim) {
		// Number of images in the slot.
		return animations[anim].length;
	}

	// Pack an animation state from a block index and a direction
	public static final int packFrameState(int defaultState, int reversed) {
		// Bit 24 holds the direction, bits 16 to 23 the block, bits 8 to 15 the byte offset of the
		// current frame (2 is the first frame) and bits 0 to 7 the ticks spent in it; e.g.
		// packFrameState(3, 1) is 0x01030200.
		return ((reversed << 24) | (defaultState << 16) | (2 << 8) | (0 << 0));
	}

	// Encode a frame index for use with the sprite functions.
	public static final int encodeFrame(int v) {
		// encodeFrame(0) gives 0x00000200: block 0, first frame, forward, no ticks.
		return packFrameState(v, 0);
	}

	// Direction bit
	private static int STATE_CCW = 0x01000000;
	/**
	 * These masks split a packed state into the frame offset, block and tick fields; bit 25 marks
	 * a wrap.
	 */
	private static int STATE_OFFSET = 0x0000FF00;
	private static int STATE_POS = 0x00FF0000;
	private static int STATE_COUNT = 0x000000FF;

	// Set when the animation has wrapped
	private static int STATE_WRAPPED = 0x02000000;

	// Move an animation state to the given frame column of its block.
	public static final int packPosition(int anim, int state, int column) {
		// Keeps direction and block, sets the frame offset for the column and clears the ticks;
		// e.g. column 2 gives offset 8 (0x0800). anim is not read.
		return (state & ~(STATE_OFFSET | STATE_COUNT))
				| ((column * 3) + 2) << 8;
	}

	// Get the number of animation states (blocks) for a given animation.
	public static final int getStateCount(int anim) {
		// An animation without blocks counts as one state.
		if (animFrames[anim] == null) {
			return 1;
		}

		return animFrames[anim].length;
	}

	// Advance the active frame by a number of ticks.
	public static final int advanceFrame(int anim, int pos, int adj) {
		// A frame with duration 0 holds forever. Ticks beyond 255 are clamped to the frame's
		// duration, which does not exceed it, so the frame stays. Otherwise each whole duration
		// passed moves three bytes forward or back. Example: duration 3, ticks 2 plus 5 gives 7,
		// so 4 ticks carry into the next frame.
		int progress = (pos & STATE_COUNT) >> 0;
		int offset = (pos & STATE_OFFSET) >> 8;
		int pAddress = (pos & STATE_POS) >> 16;
		int reverse = (pos & STATE_CCW) >> 24;

		if (animFrames[anim][pAddress][offset] == 0) {
			return pos;
		}

		byte nFrames = animFrames[anim][pAddress][0];

		if ((progress + adj) > 0xFF) {
			progress = animFrames[anim][pAddress][offset];
		} else {
			progress += adj;
		}

		boolean wrap = false;

		while (progress > animFrames[anim][pAddress][offset]) {
			progress -= animFrames[anim][pAddress][offset];

			int lastOffset = offset;

			if (reverse == 0) {
				offset += 3;

				if (((offset - 2) / 3) >= nFrames) {
					wrap = true;
				}
			} else {
				offset -= 3;

				if (offset < 2) {
					wrap = true;
				}
			}

			// Play mode 1 loops, mode 2 holds the last frame, mode 3 bounces and flips direction.
			// Example, four frames: a backward loop from offset 2 lands on offset 11; a bounce
			// from offset 11 reflects 12 in a cycle of 18 to 6, giving offset 8.
			if (wrap) {
				int tempOffset;

				switch (animFrames[anim][pAddress][1]) {
				case 1:
					tempOffset = ((offset - 2) % (3 * nFrames));

					if (tempOffset < 0) {
						tempOffset += (3 * nFrames);
					}

					offset = tempOffset + 2;

					break;

				case 2:
					offset = lastOffset;

					break;

				case 3:
					tempOffset = (3 * 2) * (nFrames - 1);

					offset = ((offset - 2) % tempOffset);

					if (offset < 0) {
						offset = -offset;
					}

					if (offset > tempOffset / 2) {
						offset = tempOffset - offset;
					}

					offset += 2;

					reverse = 1 - reverse;

					break;
				}
			}
		}

		// The wrapped bit is rebuilt on every call, so it reports only wraps from this advance.
		return ((wrap ? STATE_WRAPPED : 0))
				| (reverse << 24) | (pAddress << 16) | (offset << 8)
				| (progress << 0);
	}

	// Determine if a game object's animation has wrapped
	public static final boolean hasWrapped(int pos) {
		if ((pos & STATE_WRAPPED) == STATE_WRAPPED) {
			return true;
		} else {
			return false;
		}
	}

	// Return the frame index in the current animation stack
	public static final int getColumn(int pos) {
		// Turns the frame offset back into a frame index: 2 gives 0, 8 gives 2.
		return (((pos & STATE_OFFSET) >> 8) - 2) / 3;
	}

	// Get the active frame for a given stack
	public static final int getFrameAnim(int anim, int pos) {
		// Returns the current frame's image index.
		int pAddress = (pos & STATE_POS) >> 16;
		int offset = (pos & STATE_OFFSET) >> 8;

		return animFrames[anim][pAddress][offset + 1];
	}

	// Render a frame
	public static final void drawLayer(Graphics g, int img, int pos, int x,
			int y) {
		// Draws the current frame's image with its transform; a null image is skipped.
		int pAddress = (pos & STATE_POS) >> 16;
		int offset = (pos & STATE_OFFSET) >> 8;

		// Access the frame
		byte frame = animFrames[img][pAddress][offset + 1];
		byte transform = animFrames[img][pAddress][offset + 2];

		if (animations[img][frame] != null) {
			animations[img][frame].drawFrame(g, x, y, transform);
		}
	}

	/**
	 * Tile cells use block 0 and treat the cell value as a frame number: value k reads the image
	 * at byte 3k + 3 and the transform at 3k + 4.
	 */
	public static final void drawCell(Graphics g, int img, int index, int x,
			int y) {
		int pAddress = (index * 3);
		int offset = 2;

		// Access the frame
		byte frame = animFrames[img][0][pAddress + offset + 1];
		byte transform = animFrames[img][0][pAddress + offset + 2];

		if (animations[img][frame] != null) {
			animations[img][frame].drawFrame(g, x, y, transform);
		}
	}

	/**
	 * frame is a block index here; byte 1 of the block is the play mode advanceFrame switches on.
	 */
	public static final int getPlayMode(int img, int frame) {
		return animFrames[img][frame][1];
	}
}

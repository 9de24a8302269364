/*
 * MapUnit is the one class behind every object on the map: the player, actors, creatures, ground
 * items, trees, effects, the fishing float, the fish and thrown stones, each told apart by typeId.
 * Static factories build units through GameEngine, then fill in the sprite, trait bits, contact
 * mask and per-type intStates slots. updateMovement is the per-tick step: it handles queued
 * events, saves the position, applies velocity with tile and unit collision, clamps to the map and
 * may start a room change, updates facing and animation, expires units, adds water effects, runs
 * per-type behaviour, follows the current path, then counts the tick. drawUnit renders the unit
 * and its attached children from the same fields. The static game reference and the per-type count
 * tables must be set before any unit is built, and the meaning of each intStates slot depends on
 * typeId.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapUnit {

	/**
	 * Each constructor call adds one; nothing in this class ever subtracts.
	 */
	public static int instanceCount;
	/**
	 * A value of 1 freezes the unit in the plane: updateMovement zeroes velocityX/velocityY and
	 * skips both the position step and path following.
	 */
	public int tileX;
	public int typeId;
	/**
	 * World positions are pixels shifted left by 8. For example, snapToTileCenter puts tile column
	 * 3 at (3*24+12)<<8 = 21504. Change them only through setWorldX/setWorldY, which keep
	 * screenX/screenY and the bounds box in step.
	 */
	public int worldX, worldY;
	/**
	 * Height above ground in the same shifted units, with up as positive. velocityZ is added to it
	 * and gravity to velocityZ each tick. Drawing lifts the sprite by the height in pixels.
	 */
	public int height;
	/**
	 * Position captured at the start of each updateMovement. onContact, stepBlockedOnAxis and room
	 * exits roll back to it, and resolveCollision re-captures it after a slide.
	 */
	private int savedWorldX, savedWorldY;
	public int velocityX, velocityY, velocityZ;
	/**
	 * Per-tick change to velocityX/velocityY. setVelocity gives it the opposite sign to the
	 * velocity so the unit slows down.
	 */
	public int accelX, accelY;
	public int gravity;
	/**
	 * The scans in collideWithNearby and in player targeting walk nextUnit starting from
	 * game.unitChain.
	 */
	public MapUnit prevUnit, nextUnit, nextDrawn;
	/**
	 * Shared by every unit and read in the constructor through game.currentTime, so it must be
	 * assigned before the first unit is created.
	 */
	public static GameEngine game;
	/**
	 * First-in, first-out queue of Frame events. It is created lazily and emptied by
	 * drainListeners at the start of every updateMovement.
	 */
	public Vector listeners;
	/**
	 * traitFlags bits as used below: 1 takes part in unit collision, 2 can be targeted for pickup,
	 * 4 blocks other units, 8 draws without camera offsets, 128 draws a ground shadow ellipse, 256
	 * stops on deceleration and bounces, 512 sinks and ripples in water. contactMask holds one bit
	 * per typeId that this unit reacts to.
	 */
	public int traitFlags, contactMask;
	public boolean animated = true;
	/**
	 * When set, the unit queues its own removal once an animation in play mode 2 has wrapped.
	 */
	public boolean removeAtAnimEnd = true;
	/**
	 * Draw-order layer: ripples use 1, most units 2, tree crowns 4 and tree shadows 5.
	 */
	public int sortLayer;
	/**
	 * Index of the current pair in path. The movement target built from that pair is kept in
	 * intStates[0]/[1].
	 */
	public int pathStep;
	/**
	 * Pairs of (row, column), ordered from the first step to the goal; the start tile is not
	 * included. A null value means the unit is not following a path.
	 */
	public short[] path;
	/**
	 * Per-unit update counter. Splash, trail and blink effects run on tick % n checks.
	 */
	public int tick;
	public int spawnTime;
	/**
	 * Game time at which the unit removes itself; -1 means never. The last 800 ms before the
	 * deadline set fadingOut.
	 */
	public int deadlineTime = -1;
	public boolean drawEnabled = true;
	/**
	 * When set, drawEnabled flips every second tick, so the unit blinks.
	 */
	public boolean fadingOut;
	public boolean active = true;
	public boolean locked;
	public int removalMode;
	/**
	 * Number of pixels by which the sprite is pushed down and clipped while standing in water. It
	 * is 0 on dry tiles.
	 */
	public int sinkDepth;
	/**
	 * A reused buffer returned by computeTileAhead. Callers must read it before the next call.
	 */
	private int[] tileCoords = new int[2];
	/**
	 * Tables indexed by typeId that give each type's array sizes. allocateArrays reads them, so
	 * they must be filled before any typed constructor runs.
	 */
	public static byte[] intStateCounts, longStateCounts, stringStateCounts, boolStateCounts, childCounts, subUnitCounts;
	/**
	 * Slot meanings depend on the type. For the player, [11] is the walk bitmask (2 up, 4 down, 8
	 * left, 16 right), [12] the facing, [9]/[10] their values from the previous tick, [13] the
	 * last facing drawn with a walk frame, and [14]/[15] the cached tile ahead. For creatures,
	 * [25] is the behaviour state and [26] the hit points. For units moving along a path, [0]/[1]
	 * are the current target.
	 */
	public int[] intStates;
	public boolean[] boolStates;
	public MapUnit[] children, subUnits;
	public static final int firstSlotFrame = GameMidlet.encodeFrame(0);
	/**
	 * screenX/screenY are the pixel anchor. drawOffset places the sprite relative to it, and
	 * boundsLeft/boundsTop are the top-left corner of the collision box, derived whenever the
	 * position is set.
	 */
	public int screenX, screenY, spriteWidth, spriteHeight;
	public int drawOffsetX, drawOffsetY, boundsLeft, boundsTop;
	public int boundsOffsetX, boundsOffsetY, boundsWidth, boundsHeight;
	/**
	 * Row and column span of the collision box, filled by updateTileCache.
	 */
	public int lastRow, firstRow, firstCol, lastCol;
	/**
	 * True when the tile under that corner of the box has walkable flag 1. Until updateTileCache
	 * first runs, all four default to walkable.
	 */
	public boolean cornerTopLeft = true, cornerBottomLeft = true, cornerTopRight = true, cornerBottomRight = true;
	/**
	 * Passed to GameMidlet.advanceFrame as the animation step. setSprite raises it to 2 for the
	 * player's main sprite.
	 */
	public int speedScale = 1;
	/**
	 * -1 means no sprite. updateDrawOffsets, advanceAnimation and drawSprite then fall back to
	 * defaults or do nothing.
	 */
	public int spriteId = -1, spriteSlot = -1, spriteFrame = -1;
	/**
	 * Records the creation time in spawnTime, which canAttackTarget later uses for its one-second
	 * grace period.
	 */
	public MapUnit() {
		++instanceCount;
		spawnTime = game.currentTime;
	}

	public MapUnit(int typeId) {
		this();
		this.typeId = typeId;
		// Arrays are sized from typeId, so typeId must be set before this call.
		allocateArrays();
	}

	/**
	 * bounds fields are still zero here, so boundsLeft/boundsTop are computed from a zero-sized
	 * box. Factories that set bounds afterwards have them recomputed only at the next position
	 * change.
	 */
	public MapUnit(int typeId, int x, int y) {
		this(typeId);
		setWorldX(x);
		setWorldY(y);
	}

	/**
	 * Allocates only arrays whose table count is positive. A type with a zero count keeps a null
	 * array, and any slot access on it would throw.
	 */
	public final void allocateArrays() {
		if(intStateCounts[typeId] > 0) {
			intStates = new int[intStateCounts[typeId]];
		}

		if(boolStateCounts[typeId] > 0) {
			boolStates = new boolean[boolStateCounts[typeId]];
		}

		if(childCounts[typeId] > 0) {
			children = new MapUnit[childCounts[typeId]];
		}

		if(subUnitCounts[typeId] > 0) {
			subUnits = new MapUnit[subUnitCounts[typeId]];
		}

	}

	/**
	 * The collision box is 80% of the sprite width and square; a 20-pixel sprite gives 16x16.
	 * Contact bits 12, 3, 4 and 2 make the player react to units of those types in
	 * collideWithNearby.
	 */
	public static final MapUnit createPlayerUnit() {
		MapUnit u = GameEngine.createSprite(1);
		u.setSprite(GameEngine.spriteIds[8]);
		u.children[0] = createSpriteUnit(GameEngine.spriteIds[10]);
		u.boundsWidth = 80 * u.spriteWidth / 100;
		u.boundsHeight = u.boundsWidth;
		u.addTrait(32);
		u.addTrait(1);
		u.addTrait(512);
		u.addContactType(12);
		u.addContactType(3);
		u.addContactType(4);
		u.addContactType(2);
		// intStates[5] is the reach inRange uses toward live creatures, and intStates[16] is the
		// viewing arc in degrees tested in canEngage.
		u.intStates[5] = 100;
		u.intStates[16] = 130;
		u.sortLayer = 2;
		u.setFacing(4);
		// The player must survive play-mode-2 animations, so it never removes itself when one
		// ends.
		u.removeAtAnimEnd = false;
		return u;
	}

	/**
	 * intStates[14] keeps the actor type, which also indexes game.actionQueue. intStates[15] = -1
	 * means the actor has not yet been placed in any room; handleEvent later stores its room
	 * there.
	 */
	public static final MapUnit createActorUnit(int type) {
		MapUnit u = GameEngine.createSprite(2);
		u.intStates[14] = type;
		u.setSprite(GameEngine.actorSprites[type]);
		u.intStates[15] = -1;
		// Trait 4 makes the actor solid: a colliding unit is pushed back by onContact.
		u.addTrait(4);
		u.addTrait(32);
		u.addTrait(1);
		u.addTrait(512);
		u.boundsWidth = 80 * u.spriteWidth / 100;
		// The box is four pixels shorter than it is wide; for example, a 20-pixel sprite gives 16
		// by 12.
		u.boundsHeight = u.boundsWidth - 4;
		u.sortLayer = 2;
		// children[0] is the task icon that showIcon and findNextTask drive.
		u.children[0] = createSpriteUnit(GameEngine.spriteIds[20]);
		return u;
	}

	/**
	 * A short-lived debris unit. It starts on a random sprite column, slides with deceleration
	 * until its velocity would change sign, bounces on landing, and expires 1.5 to 2.5 seconds
	 * after creation.
	 */
	public static final MapUnit createEffectUnit(int typeId, int spriteIndex, int x, int y, int velX, int velY, int velZ, int deceleration) {
		MapUnit unit = GameEngine.newSprite(typeId, x, y);
		unit.setSprite(spriteIndex);
		unit.setVariant(GameUtil.random(unit.getVariantCount()));
		unit.animated = false;
		unit.addTrait(256);
		unit.addTrait(128);
		unit.addTrait(1);
		unit.addTrait(512);
		unit.boundsWidth = unit.spriteWidth;
		unit.boundsHeight = unit.spriteHeight;
		// Unary minus binds before the shift, so a 7-pixel sprite gives (-7)>>1 = -4. That centres
		// the box horizontally and puts its bottom at the anchor.
		unit.boundsOffsetX = -unit.spriteWidth >> 1;
		unit.boundsOffsetY = -unit.spriteHeight;
		unit.setVelocity(velX, velY, velZ, deceleration);
		unit.deadlineTime = game.currentTime + 1500 + GameUtil.random(1000);
		unit.sortLayer = 2;
		return unit;
	}

	/**
	 * intStates[29] holds the family: 1 for boarKinds, 0 for birdKinds, 2 for snakeKinds. A kind
	 * in none of these lists keeps family 0 and no sprite, and it still reads the bird stats.
	 */
	public static final MapUnit createCreatureUnit(int x, int y, int creatureKind) {
		MapUnit creature = GameEngine.newSprite(11, x, y);
		creature.intStates[28] = creatureKind;
		if(GameUtil.contains(creatureKind, GameEngine.boarKinds)) {
			creature.intStates[29] = 1;
			creature.setSprite(GameEngine.spriteIds[2]);
			creature.drawOffsetY = -20;
		} else if(GameUtil.contains(creatureKind, GameEngine.birdKinds)) {
			creature.intStates[29] = 0;
			creature.setSprite(GameEngine.spriteIds[1]);
			creature.drawOffsetY = -creature.spriteHeight >> 1;
		} else if(GameUtil.contains(creatureKind, GameEngine.snakeKinds)) {
			creature.intStates[29] = 2;
			creature.setSprite(GameEngine.spriteIds[35]);
		}

		creature.sortLayer = 2;
		creature.addTrait(512);
		creature.addTrait(32);
		creature.addTrait(1);
		creature.addContactType(1);
		// With 24-pixel tiles and a 30-pixel sprite, this gives min(16, 24) = 16.
		creature.boundsWidth = Math.min(GameEngine.tileWidth - 8, 80 * creature.spriteWidth / 100);
		creature.boundsHeight = creature.boundsWidth;
		byte grade = GameEngine.grades[creatureKind];
		short[] stats;
		if(creature.intStates[29] == 0) {
			stats = GameEngine.birdStats;
		} else if(creature.intStates[29] == 1) {
			stats = GameEngine.boarStats;
		} else {
			stats = GameEngine.snakeStats;
		}

		// each grade occupies 11 consecutive stat entries
		int j = grade * 11;
		creature.intStates[30] = stats[j + 0];
		creature.intStates[16] = stats[j + 1];
		creature.intStates[17] = stats[j + 2];
		creature.intStates[18] = stats[j + 3];
		creature.intStates[19] = stats[j + 4];
		creature.intStates[5] = stats[j + 5];
		creature.intStates[14] = stats[j + 6];
		creature.intStates[15] = stats[j + 7];
		creature.intStates[26] = stats[j + 8];
		creature.intStates[27] = stats[j + 9];
		creature.intStates[31] = stats[j + 10];
		// State 0 is the idle start of the creature state machine in updateMovement.
		creature.intStates[25] = 0;
		// children[0] is the health icon that showIcon sets from the remaining hit points.
		creature.children[0] = createSpriteUnit(GameEngine.spriteIds[5]);
		creature.setFacing(4);
		return creature;
	}

	/**
	 * If the point lies closer than half a viewport to a map edge, the X and Y axes are each moved
	 * inward to that half-viewport distance from the edge, so a view centred on the unit stays
	 * inside the map.
	 */
	public static final MapUnit createFocusUnit(int worldX, int worldY) {
		MapUnit e = GameEngine.newSprite(0, worldX, worldY);
		if(e.screenX < game.viewportWidth >> 1) {
			e.setWorldX(GameUtil.toPixel(game.viewportWidth >> 1) << 8);
		} else if(e.screenX > game.mapPixelWidth - (game.viewportWidth >> 1)) {
			e.setWorldX(GameUtil.toPixel(game.roomWidth - (game.viewportWidth >> 1)) << 8);
		}

		if(e.screenY < game.viewportHeight >> 1) {
			e.setWorldY(GameUtil.toPixel(game.viewportHeight >> 1) << 8);
		} else if(e.screenY > game.mapPixelHeight - (game.viewportHeight >> 1)) {
			e.setWorldY(GameUtil.toPixel(game.roomHeight - (game.viewportHeight >> 1)) << 8);
		}

		return e;
	}

	/**
	 * Sprite-only effect with no traits. It removes itself when its animation ends, because
	 * removeAtAnimEnd defaults to true.
	 */
	public static final MapUnit createSplashUnit(int x, int y) {
		MapUnit marker = GameEngine.newSprite(15, x, y);
		marker.setSprite(GameEngine.spriteIds[37]);
		return marker;
	}

	/**
	 * Centred on the point and lowered by one pixel. Layer 1 keeps it beneath layer-2 units.
	 */
	public static final MapUnit createRippleUnit(int x, int y) {
		MapUnit range = GameEngine.newSprite(14, x, y);
		range.setSprite(GameEngine.spriteIds[46]);
		range.drawOffsetX = -(range.spriteWidth >> 1);
		range.drawOffsetY = -(range.spriteHeight >> 1);
		range.drawOffsetY += 1;
		range.sortLayer = 1;
		return range;
	}

	/**
	 * Starts slightly below ground with its ease target at its spawn point. Its type-16 branch in
	 * updateMovement then eases it toward intStates[0]/[1].
	 */
	public static final MapUnit createFishUnit(int x, int y) {
		MapUnit proj = GameEngine.newSprite(16, x, y);
		proj.setSprite(GameEngine.spriteIds[16]);
		proj.height = -256;
		proj.animated = false;
		proj.intStates[0] = x;
		proj.intStates[1] = y;
		return proj;
	}

	/**
	 * Used for one-shot effects such as hit marks; they use the default removeAtAnimEnd.
	 */
	public static final MapUnit createPlainUnit(int typeId, int spriteIndex, int x, int y) {
		MapUnit unit = GameEngine.newSprite(typeId, x, y);
		unit.setSprite(spriteIndex);
		unit.sortLayer = 2;
		return unit;
	}

	/**
	 * Sprite priority: an itemSprites lookup hit is used directly as the sprite index; otherwise
	 * plant codes and tree-fruit codes get their shared sheets; anything else gets spriteIds[4].
	 */
	public static final MapUnit createItemUnit(int itemCode, int x, int y) {
		MapUnit groundItem = GameEngine.newSprite(21, x, y);
		int spriteIndex = GameEngine.spriteIds[4];
		int index;
		if((index = GameUtil.lookup(GameEngine.itemSprites, itemCode)) != -1) {
			spriteIndex = index;
		} else if(GameUtil.contains(itemCode, GameEngine.plantCodes)) {
			spriteIndex = GameEngine.spriteIds[24];
		} else if(GameUtil.contains(itemCode, GameEngine.treeFruitCodes)) {
			spriteIndex = GameEngine.spriteIds[17];
		}

		groundItem.intStates[0] = itemCode;
		groundItem.setSprite(spriteIndex);
		groundItem.animated = false;
		// Plants pick a column of the plant sheet, for example code 18 gives column 2 and codes
		// from 21 upward column 3. They also set tile flag 256, which stops the player's targeting
		// from offering digging (flag 8) on that tile.
		if(GameUtil.contains(itemCode, GameEngine.plantCodes)) {
			if(itemCode >= 21) {
				groundItem.setVariant(3);
			} else {
				groundItem.setVariant(itemCode - 16);
			}

			game.addTileFlag(groundItem.getTileRow(), groundItem.getTileColumn(), 256);
		} else if(GameUtil.contains(itemCode, GameEngine.treeFruitCodes)) {
			// Fruit columns count from code 26, so code 28 gives column 2. buildFruitSprite uses
			// the same mapping.
			groundItem.setVariant(itemCode - 26);
		}

		groundItem.boundsWidth = groundItem.spriteWidth;
		groundItem.boundsHeight = groundItem.spriteHeight;
		groundItem.addTrait(1);
		groundItem.addTrait(2);
		groundItem.addTrait(256);
		groundItem.addTrait(512);
		groundItem.sortLayer = 2;
		return groundItem;
	}

	/**
	 * Returns {sheet, packed frame} for a fruit icon without creating a unit, using the same
	 * column rule as createItemUnit.
	 */
	public static final int[] buildFruitSprite(int itemId) {
		int[] frame = new int[2];
		frame[0] = GameEngine.spriteIds[17];
		frame[1] = GameMidlet.packPosition(frame[0], firstSlotFrame, itemId - 26);
		return frame;
	}

	/**
	 * Called by setSprite, so any type-3 unit must have its bounds set before setSprite, because
	 * its offsets are derived from boundsWidth/boundsHeight. Items default to horizontally centred
	 * with the sprite bottom 8 pixels below the anchor; other types default to centred.
	 */
	public final void updateDrawOffsets() {
		if(spriteId >= 0) {
			if(typeId == 21) {
				if(GameUtil.contains(intStates[0], GameEngine.plantCodes)) {
					drawOffsetX = -(spriteWidth >> 1) + 1;
					drawOffsetY = -(spriteHeight >> 1);
				} else if(intStates[0] == 26) {
					drawOffsetX = -3;
					drawOffsetY = -7;
				} else if(intStates[0] == 6) {
					drawOffsetX = -11;
					drawOffsetY = -10;
				} else if(intStates[0] == 11) {
					drawOffsetX = -10;
					drawOffsetY = -5;
				} else if(intStates[0] == 71) {
					drawOffsetX = -5;
					drawOffsetY = -69;
				} else if(intStates[0] == 70) {
					drawOffsetX = -18;
					drawOffsetY = -18;
				} else {
					drawOffsetX = -(spriteWidth >> 1);
					drawOffsetY = -spriteHeight + 8;
				}
			} else if(typeId == 12) {
				drawOffsetX = -8;
				drawOffsetY = -12;
			} else if(typeId == 15) {
				drawOffsetX = -10;
				drawOffsetY = -10;
			} else if(typeId == 3) {
				// Centres the sprite on the box horizontally and lines up the sprite bottom with
				// the bottom of the box.
				drawOffsetX = -(boundsWidth >> 1);
				drawOffsetY = (boundsHeight >> 1) - spriteHeight;
			} else if(typeId == 4) {
				drawOffsetX = -35;
				drawOffsetY = -48;
			} else if(typeId == 2) {
				if(intStates[14] == 3 && spriteId == GameEngine.spriteIds[13]) {
					drawOffsetX = -19;
					drawOffsetY = -10;
				} else if(intStates[14] == 4) {
					drawOffsetX = -5;
					drawOffsetY = -22;
				} else if(intStates[14] == 9) {
					drawOffsetX = -5;
					drawOffsetY = -26;
				} else {
					drawOffsetX = -8;
					drawOffsetY = -35;
				}
			} else if(typeId == 1) {
				// The player uses a narrower anchor while game.isMode(0, 2) holds.
				if(game.isMode(0, 2)) {
					drawOffsetX = -(spriteWidth >> 1);
					drawOffsetY = -28;
				} else {
					drawOffsetX = -8;
					drawOffsetY = -35;
				}
			} else if(typeId == 13) {
				drawOffsetX = -3;
				drawOffsetY = -6;
			} else {
				drawOffsetX = -(spriteWidth >> 1);
				drawOffsetY = -(spriteHeight >> 1);
			}
		} else {
			drawOffsetX = -(spriteWidth >> 1);
			drawOffsetY = -(spriteHeight >> 1);
		}

	}

	/**
	 * Builds the trunk unit and two extras placed at once with newSprite: a crown 50 pixels up
	 * (12800 = 50<<8) on layer 4, and a shadow on layer 5. They are kept in subUnits[0] and
	 * subUnits[1]. intStates[5] selects which trunk/crown sheet pair drawUnit uses.
	 */
	public static final MapUnit createTreeUnit(int spriteIndex, int range, int x, int y) {
		MapUnit unit = GameEngine.newSprite(12, x, y);
		unit.setSprite(GameEngine.spriteIds[spriteIndex]);
		unit.addTrait(1);
		unit.addTrait(4);
		// The box is half a tile in each direction, and trait 4 makes the trunk solid to the
		// player.
		unit.addTrait(16);
		unit.boundsWidth = GameEngine.tileWidth >> 1;
		unit.boundsHeight = GameEngine.tileHeight >> 1;
		unit.sortLayer = 2;
		unit.intStates[2] = 10;
		unit.intStates[4] = range;
		MapUnit crown = GameEngine.newSprite(20, x, y - 12800);
		if(spriteIndex == 30) {
			unit.intStates[5] = 0;
			crown.setSprite(GameEngine.spriteIds[39]);
		} else {
			unit.intStates[5] = 1;
			crown.setSprite(GameEngine.spriteIds[40]);
		}

		crown.sortLayer = 4;
		crown.removalMode = 2;
		MapUnit shadow = GameEngine.newSprite(19, x, y);
		shadow.setSprite(GameEngine.spriteIds[42]);
		shadow.sortLayer = 5;
		shadow.removalMode = 2;
		shadow.animated = false;
		unit.subUnits[1] = shadow;
		unit.subUnits[0] = crown;
		return unit;
	}

	public static final MapUnit createStoneUnit(int x, int y, int height, int velX, int velY, int velZ) {
		MapUnit unit = GameEngine.newSprite(18, x, y);
		unit.height = height;
		unit.velocityX = velX;
		unit.velocityY = velY;
		unit.velocityZ = velZ;
		unit.gravity = -128;
		unit.addTrait(1);
		unit.addTrait(128);
		unit.addContactType(11);
		unit.intStates[0] = x;
		unit.intStates[1] = y;
		unit.intStates[2] = height;
		unit.animated = false;
		unit.sortLayer = 2;
		return unit;
	}

	/**
	 * Children follow only in screen coordinates. Their worldX is left untouched, and they are
	 * drawn relative to the parent's anchor.
	 */
	public final void setWorldX(int x) {
		worldX = x;
		screenX = GameUtil.toFixed(x) >> 8;
		// boundsLeft uses the current boundsWidth/boundsOffsetX, so a bounds change takes effect
		// at the next position set.
		boundsLeft = screenX - (boundsWidth >> 1) + boundsOffsetX;
		if(children != null) {
			for(int i = 0; i < children.length; ++i) {
				if(children[i] != null) {
					children[i].screenX = screenX;
				}
			}
		}

	}

	public final void setWorldY(int y) {
		worldY = y;
		screenY = GameUtil.toFixed(y) >> 8;
		boundsTop = screenY - (boundsHeight >> 1) + boundsOffsetY;
		if(children != null) {
			for(int i = 0; i < children.length; ++i) {
				if(children[i] != null) {
					children[i].screenY = screenY;
				}
			}
		}

	}

	/**
	 * Used for rollbacks after blocked steps and room exits; it also moves the children, since it
	 * goes through the setters.
	 */
	public final void restoreSavedPosition() {
		setWorldX(savedWorldX);
		setWorldY(savedWorldY);
	}

	/**
	 * Rows come from y and columns from x. The tile helpers on game take (row, column) in that
	 * order.
	 */
	public final int getTileRow() {
		return screenY / GameEngine.tileHeight;
	}

	public final int getTileColumn() {
		return screenX / GameEngine.tileWidth;
	}

	/**
	 * Uses a fixed 24-pixel tile. For a unit at column 3, row 1: x = (72+12)<<8 = 21504 and y =
	 * (24+12)<<8 = 9216.
	 */
	public final void snapToTileCenter() {
		setWorldX(getTileColumn() * 24 + (24 >> 1) << 8);
		setWorldY(getTileRow() * 24 + (24 >> 1) << 8);
	}

	/**
	 * Bits are indexed by typeId; contact type 12 sets bit 4096. Type ids must stay below 32.
	 */
	public final void addContactType(int filterBit) {
		contactMask |= 1 << filterBit;
	}

	/**
	 * Only this unit's mask is consulted. A mask on the other unit does not make the contact
	 * two-way.
	 */
	public final boolean isContactType(MapUnit other) {
		return (contactMask & 1 << other.typeId) != 0;
	}

	public final void addTrait(int flag) {
		traitFlags |= flag;
	}

	public final void removeTrait(int flag) {
		traitFlags &= ~flag;
	}

	public final boolean hasTrait(int flag) {
		return (traitFlags & flag) != 0;
	}

	/**
	 * Resets the frame to slot 0 and recomputes the draw offsets, so callers pick a frame or
	 * variant after this call, not before.
	 */
	public final void setSprite(int spriteIndex) {
		spriteId = spriteIndex;
		spriteWidth = GameMidlet.getAnimWidth(spriteId);
		spriteHeight = GameMidlet.getAnimHeight(spriteId);
		updateDrawOffsets();
		setSpriteFrame(0);
		if(typeId == 1 && spriteId == GameEngine.spriteIds[8]) {
			speedScale = 2;
		}

	}

	/**
	 * direction is the axis just moved: 1 for x, 2 for y, 0 for both. Against a solid unit only
	 * that axis is rolled back. Both axes are rolled back when resolveCollision has set
	 * cornerSliding during this tick.
	 */
	public final void onContact(MapUnit other, int direction) {
		if(other.hasTrait(4)) {
			if(GameEngine.cornerSliding || direction == 0 || direction == 1) {
				setWorldX(savedWorldX);
			}

			if(GameEngine.cornerSliding || direction == 0 || direction == 2) {
				setWorldY(savedWorldY);
			}
		}

		switch(typeId) {
		case 11:
			// A creature touching the player while no dialog is open deals intStates[31]*1000
			// damage, but only in chase state 2. Unless it is already fleeing or defeated, it then
			// runs away from the player.
			if(game.dialogLines == null && other.typeId == 1) {
				if(intStates[31] > 0 && intStates[25] == 2) {
					other.takeDamage(intStates[31] * 1000);
					GameScreen.vibrate(250);
					game.addSprite(createPlainUnit(0, GameEngine.spriteIds[18], other.worldX, other.worldY));
				}

				if(intStates[25] != 3 && intStates[25] != 4) {
					fleeFrom(other);
					return;
				}
			}
			break;
		case 18:
			// boolStates[0] ensures a stone damages at most once even if more contacts follow in
			// the same tick. Removal is only queued, so the stone still finishes its update.
			if(other.typeId == 11 && !boolStates[0] && other.intStates[25] != 4) {
				boolStates[0] = true;
				other.takeDamage(GameEngine.weaponDamage[game.weaponTier]);
				removeFromGame();
				MapUnit effect = createPlainUnit(0, GameEngine.spriteIds[18], worldX, worldY);
				game.addSprite(effect);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * A defeated creature (state 4) is always attackable. Other units need trait 2, must not be
	 * one of the cellKinds codes or locked, must be within 1280 of the ground, and must be at
	 * least 1000 ms old.
	 */
	public final boolean canAttackTarget() {
		if(typeId == 11 && intStates[25] == 4) {
			return true;
		}

		if(!hasTrait(2)) {
			return false;
		}

		if(GameUtil.contains(intStates[0], GameEngine.cellKinds)) {
			return false;
		}

		if(locked) {
			return false;
		}

		if(height > 1280) {
			return false;
		}

		if(game.currentTime - spawnTime < 1000) {
			return false;
		}

		return true;
	}

	/**
	 * True when spawnKey appears in any of three GameEngine tables.
	 */
	public static final boolean isBlockingType(int spawnKey) {
		return GameUtil.contains(spawnKey, GameEngine.animIds) || GameUtil.contains(spawnKey, GameEngine.bgData) || GameUtil.contains(spawnKey, GameEngine.animFrames);
	}

	public final void addListenerEvent(Frame frame) {
		if(listeners == null) {
			listeners = new Vector();
		}

		listeners.addElement(frame);
	}

	public final boolean hasPendingEvents() {
		return listeners == null ? false:listeners.size() > 0;
	}

	/**
	 * Requires a non-empty queue, because elementAt(0) throws otherwise. Removing by element takes
	 * out that first entry.
	 */
	public final Frame pollEvent() {
		Frame e = (Frame)listeners.elementAt(0);
		listeners.removeElement(e);
		return e;
	}

	/**
	 * Scans the actor's action queue after its cursor for the first node that sets an icon step.
	 * Frame 5 gives step 3 (or no icon when looped), frame 11 with mode 2 or 3 gives 3, or 4/5
	 * when looped depending on the condition, and frame 36 gives 6. The icon is then shown or
	 * hidden, and the matching frame is returned; it is null for frame 36 or when nothing matched.
	 */
	public final Frame findNextTask() {
		Frame found = null;
		int step = -1;
		Node queue;
		if((queue = game.actionQueue[intStates[14]]) != null && queue.cursor < queue.getChildCount() - 1) {
			for(int i = queue.cursor + 1; i < queue.getChildCount(); ++i) {
				Node node;
				Frame frame;
				if((frame = (node = queue.children[i]).frame) != null) {
					if(frame.index == 5) {
						if(!node.loop) {
							step = 3;
						}

						found = frame;
						break;
					}

					if(frame.index == 11) {
						if(frame.intValues[0] == 2 || frame.intValues[0] == 3) {
							found = frame;
							if(node.loop) {
								if(game.isConditionMet(frame)) {
									step = 5;
									break;
								}

								step = 4;
								break;
							}

							step = 3;
							break;
						}
					} else if(frame.index == 36) {
						step = 6;
						break;
					}
				}
			}
		}

		if(step == -1) {
			hideIcon();
		} else {
			showIcon(step);
		}

		return found;
	}

	/**
	 * Starting at the cursor itself, finds the first frame-11 node in mode 2 or 3 whose key row
	 * contains key and returns the paired amount. It returns -1 when there is none. The actor must
	 * have a queue, since no null check is made.
	 */
	public final int lookupRequiredAmount(int key) {
		Node n;
		for(int k = (n = game.actionQueue[intStates[14]]).cursor; k < n.getChildCount(); ++k) {
			Node node;
			Frame frame;
			if((frame = (node = n.children[k]).frame) != null && frame.index == 11 && (frame.intValues[0] == 2 || frame.intValues[0] == 3)) {
				for(int j = 0; j < frame.intRows[0].length; ++j) {
					if(frame.intRows[0][j] == key) {
						return frame.intRows[1][j];
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Maps step types onto icon frames: 0 to 2 map directly, 3 to 1, 4 to 2, 5 to 3 and 6 to 0.
	 * Creatures call it with min(hp-1, 2), so 1 hp shows frame 0 and 3 or more shows frame 2. An
	 * unlisted step keeps the previous frame but still marks the icon visible.
	 */
	public final void showIcon(int stepType) {
		boolStates[1] = true;
		switch(stepType) {
		case 0:
		case 1:
		case 2:
			children[0].setSpriteFrame(stepType);
			break;
		case 3:
			children[0].setSpriteFrame(1);
			break;
		case 4:
			children[0].setSpriteFrame(2);
			break;
		case 5:
			children[0].setSpriteFrame(3);
			break;
		case 6:
			children[0].setSpriteFrame(0);
			break;
		default:
			break;
		}

		// The actor branch of updateMovement refreshes the icon frame once tick reaches this
		// value, then again every 100 ticks.
		intStates[8] = tick + 1;
	}

	public final void hideIcon() {
		boolStates[1] = false;
	}

	// Stops the actor and hides its task icon
	public final void halt() {
		stopMovement();
		hideIcon();
	}

	// Shows the actor's task icon again
	public final void resume() {
		findNextTask();
	}

	/**
	 * Zero velocity on an axis leaves that axis's acceleration unchanged. With velocityX = -300
	 * and deceleration 128, accelX becomes 128, and the trait-256 check later stops the unit when
	 * the velocity turns positive (-300, -172, -44, then 84).
	 */
	public final void setVelocity(int velocityX, int velocityY, int velocityZ, int deceleration) {
		this.velocityX = velocityX;
		this.velocityY = velocityY;
		this.velocityZ = velocityZ;
		gravity = -128;
		if(velocityX > 0) {
			accelX = -deceleration;
		} else if(velocityX < 0) {
			accelX = deceleration;
		}

		if(velocityY > 0) {
			accelY = -deceleration;
		} else if(velocityY < 0) {
			accelY = deceleration;
		}

	}

	/**
	 * Looks for a passage tile (64 or 10 in group 0, only 10 in group 1) directly above, below,
	 * left or right, in that order. Only the first match counts, and only if the player faces it:
	 * up needs facing 2, down 4, left 8, right 16. The destination row gives {room, row, column,
	 * facing}.
	 */
	public final void tryEnterPassage() {
		int tx = getTileRow();
		int ty = getTileColumn();
		int[][] neighbours = new int[][] { { game.tileAt(tx - 1, ty), tx - 1, ty }, { game.tileAt(tx + 1, ty), tx + 1, ty }, { game.tileAt(tx, ty - 1), tx, ty - 1 }, { game.tileAt(tx, ty + 1), tx, ty + 1 }};
		boolean found = false;
		int direction = -1;

		for(int j = 0; j < 4; ++j) {
			if(game.currentGroup == 0 && (neighbours[j][0] == 64 || neighbours[j][0] == 10) || game.currentGroup == 1 && neighbours[j][0] == 10) {
				found = true;
				direction = j;
				break;
			}
		}

		int facing = intStates[12];
		if(direction == 0 && facing != 2 || direction == 1 && facing != 4 || direction == 2 && facing != 8 || direction == 3 && facing != 16) {
			found = false;
		}

		if(found) {
			stopMovement();
			game.inputLocked = true;
			int[] row;
			if((row = game.findExactRow(game.currentRoom, neighbours[direction][1], neighbours[direction][2])) != null) {
				Node n0 = Node.createTransition(0);
				Node n1 = Node.createLoadRoom(row[0], 1);
				// Shifts bind loosest, so the destination column becomes (col*24+12)<<8; x comes
				// from row[2] and y from row[1].
				Node n2 = Node.createActorMove(11, row[2] * 24 + (24 >> 1) << 8, row[1] * 24 + (24 >> 1) << 8, false, row[3], true, false);
				Node n3 = Node.createFocus(11, true);
				Node n4 = Node.createTransition(1);
				Node n5 = Node.createInputLock(2);
				game.addSequence(new Node[] {n0, n1, n2, n3, n4, n5});
			}
		}

	}

	/**
	 * The order matters. Events run first, then the position is saved, so any rollback this tick
	 * returns to the position after the events. Collision reads velocity before the acceleration
	 * step, and the player's key velocity is set after movement, so keys read in this call move
	 * the player on the next call.
	 */
	public final void updateMovement() {
		drainListeners();
		savedWorldX = worldX;
		savedWorldY = worldY;
		if(hasTrait(32)) {
			// The previous walk mask and facing are kept so that facing changes can be detected
			// after velocities are applied.
			intStates[9] = intStates[11];
			intStates[10] = intStates[12];
			intStates[3] = getTileRow();
			intStates[4] = getTileColumn();
		}

		if(typeId == 1) {
			GameEngine.cornerSliding = false;
		}

		if(velocityZ != 0) {
			height += velocityZ;
		}

		velocityZ += gravity;
		if(tileX == 1) {
			velocityX = 0;
			velocityY = 0;
		} else {
			// Creatures that are not defeated always take the x step, so x-axis contacts are
			// checked even while standing still.
			if(typeId == 11 && intStates[25] != 4 || velocityX != 0) {
				setWorldX(worldX + velocityX);
				if(typeId != 1 && typeId != 21) {
					if(typeId == 11 || typeId == 18) {
						collideWithNearby(1);
					}
				} else {
					// Only the player and type-21 items test tile walkability. A blocked player
					// step also tries to use a passage in the facing direction.
					if(stepBlockedOnAxis(1) && typeId == 1) {
						tryEnterPassage();
					}

					collideWithNearby(1);
				}
			}

			if(velocityY != 0) {
				setWorldY(worldY + velocityY);
				if(typeId != 1 && typeId != 21) {
					if(typeId == 11 || typeId == 18) {
						collideWithNearby(2);
					}
				} else {
					if(stepBlockedOnAxis(2) && typeId == 1) {
						tryEnterPassage();
					}

					collideWithNearby(2);
				}
			}

			// Once the box leaves the map, the player changes room. Rooms numbered 16 and up only
			// allow it from an exit tile (extraIds) in group 2, and also accept the tile one row
			// above the player. Other rooms load the neighbour on the crossed side.
			if(velocityX != 0 || velocityY != 0) {
				int blockedFaces = clampToMap();
				if(typeId == 1 && blockedFaces != 0) {
					int currentTile = game.tileAt(getTileRow(), getTileColumn());
					boolean exitLevel = game.currentRoom >= 16;
					boolean onExitTile = exitLevel && game.currentGroup == 2 && (currentTile == GameEngine.extraIds[0] || currentTile == GameEngine.extraIds[1]);
					if(!onExitTile) {
						int leftTile = game.tileAt(getTileRow() - 1, getTileColumn());
						onExitTile = exitLevel && game.currentGroup == 2 && (leftTile == GameEngine.extraIds[0] || leftTile == GameEngine.extraIds[1]);
					}

					if(!exitLevel || onExitTile) {
						restoreSavedPosition();
						stopMovement();
						game.inputLocked = true;
						Node n0 = Node.createTransition(0);
						Node n1;
						Node n2;
						if(onExitTile) {
							int[] nearRow;
							// findNearRow is retried one row up to match the second exit-tile
							// check, and its result is used without a null check.
							if((nearRow = game.findNearRow(game.currentRoom, getTileRow(), getTileColumn())) == null) {
								nearRow = game.findNearRow(game.currentRoom, getTileRow() - 1, getTileColumn());
							}

							n1 = Node.createLoadRoom(nearRow[0], 1);
							n2 = Node.createActorMove(11, nearRow[2] * 24 + (24 >> 1) << 8, nearRow[1] * 24 + (24 >> 1) << 8, false, nearRow[3], true, false);
						} else {
							// The exit side becomes the facing, so the actor move keeps the player
							// walking in the same direction.
							intStates[12] = blockedFaces;
							updateFacing();
							n1 = Node.createLoadRoom(game.neighbourIndex(game.currentRoom, blockedFaces), 1);
							n2 = Node.createActorMove(11, worldX, worldY, false, blockedFaces, true, true);
						}

						Node n3 = Node.createFocus(11, true);
						Node n4 = Node.createTransition(1);
						Node n5 = Node.createInputLock(2);
						game.addSequence(new Node[] {n0, n1, n2, n3, n4, n5});
					}
				}
			}

			velocityX += accelX;
			velocityY += accelY;
		}

		if(hasTrait(32)) {
			intStates[11] = 0;
			// Y is tested before X, so diagonal movement ends up facing horizontally. For example,
			// vx -2048 with vy 2048 gives mask 4|8 = 12 and facing 8.
			if(velocityY < 0) {
				intStates[11] |= 2;
				intStates[12] = 2;
			} else if(velocityY > 0) {
				intStates[11] |= 4;
				intStates[12] = 4;
			}

			if(velocityX < 0) {
				intStates[11] |= 8;
				intStates[12] = 8;
			} else if(velocityX > 0) {
				intStates[11] |= 16;
				intStates[12] = 16;
			}

			if(intStates[11] != intStates[9]) {
				updateFacing();
			}
		}

		if(animated) {
			advanceAnimation();
			if(removeAtAnimEnd && GameMidlet.getPlayMode(spriteId, spriteSlot) == 2 && GameMidlet.hasWrapped(spriteFrame)) {
				removeFromGame();
			}
		}

		// Blinking is tied to the unit's own tick, so units that spawn at different times blink
		// out of phase.
		if(fadingOut && tick % 2 == 0) {
			drawEnabled = !drawEnabled;
		}

		if(deadlineTime > 0) {
			if(game.currentTime >= deadlineTime) {
				removeFromGame();
			} else if(game.currentTime >= deadlineTime - 800) {
				fadingOut = true;
			}
		}

		if(hasTrait(256)) {
			// Stops an axis once deceleration has pushed the velocity to the opposite sign, or
			// when moving with zero acceleration.
			if(accelX >= 0 && velocityX > 0 || accelX <= 0 && velocityX < 0) {
				velocityX = 0;
				accelX = 0;
			}

			if(accelY >= 0 && velocityY > 0 || accelY <= 0 && velocityY < 0) {
				velocityY = 0;
				accelY = 0;
			}

			// Landing clamps height to 0. A fall slower than 256 per tick comes to rest; a faster
			// one bounces back at a third of the speed, so -900 becomes 300.
			if(height < 0) {
				height = 0;
				if(Math.abs(velocityZ) < 256) {
					gravity = 0;
					velocityZ = 0;
				} else {
					velocityZ = -(velocityZ / 3);
				}
			}
		}

		// On water-flagged tiles the sink depth follows computeWaterDepth (0 to 10). Bird and
		// snake creatures sink a third as much and items half, so depth 10 gives 3 and 5. Items
		// listed in emptyIds never sink.
		if(hasTrait(512) && isOnScreen()) {
			if(game.hasTileFlag(getTileRow(), getTileColumn(), 64)) {
				int depth = computeWaterDepth();
				if(typeId == 21 && GameUtil.contains(intStates[0], GameEngine.emptyIds)) {
					sinkDepth = 0;
				} else {
					sinkDepth = depth;
					if(typeId == 11 && (intStates[29] == 0 || intStates[29] == 2)) {
						sinkDepth /= 3;
					} else if(typeId == 21) {
						sinkDepth >>= 1;
					}
				}

				// At depth 2 or more, a still unit makes a ripple every 18 ticks near its feet. A
				// moving one makes a ripple every 4 ticks and also a splash every 8.
				if(isOnScreen() && depth >= 2) {
					if(velocityX == 0 && velocityY == 0) {
						if(tick % 18 == 0) {
							int splashY = worldY + GameUtil.randomSigned(boundsHeight >> 2 << 8);
							if(typeId == 21) {
								splashY += sinkDepth << 8;
							}

							game.addSprite(createRippleUnit(worldX + GameUtil.randomSigned(boundsWidth >> 2 << 8), splashY));
						}
					} else if(tick % 4 == 0) {
						game.addSprite(createRippleUnit(worldX + GameUtil.randomSigned(boundsWidth >> 1 << 8), worldY + GameUtil.randomSigned(boundsHeight >> 1 << 8)));
						if(tick % 8 == 0) {
							game.addSprite(createSplashUnit(worldX + GameUtil.randomSigned(boundsWidth >> 1 << 8), worldY + GameUtil.randomSigned(boundsHeight >> 1 << 8)));
						}
					}
				}
			} else if(sinkDepth != 0) {
				sinkDepth = 0;
			}
		}

		switch(typeId) {
		case 1:
		{
			// Turning drops the current target and any hint text, because the target depends on
			// where the player faces.
			if(intStates[12] != intStates[10]) {
				game.setTargetUnit(null);
				if(game.hintLines != null) {
					game.hintLines = null;
				}
			}

			// The player's velocity is rebuilt from the keys every tick: 2048 per tick, or 4096 in
			// fast mode, and zero when input is locked.
			velocityX = 0;
			velocityY = 0;
			if(game.alarmTick != -1 && intStates[11] != 0) {
				game.alarmTick = -1;
			}

			if(!game.inputLocked) {
				int speed = 2048;
				if(GameUtil.fastMode) {
					speed = 4096;
				}

				if(GameUtil.isKeyHeld(4)) {
					velocityX = -speed;
				} else if(GameUtil.isKeyHeld(8)) {
					velocityX = speed;
				}

				if(GameUtil.isKeyHeld(1)) {
					velocityY = -speed;
				} else if(GameUtil.isKeyHeld(2)) {
					velocityY = speed;
				}
			}

			// The fire key acts on the current target by type. Defeated or pickable units switch
			// to state 6. Live creatures need item 55. Standing trees (type 12) switch to state 3.
			// Tile spots (type 9) pick digging, fishing, use of item 56 or a menu from their tile
			// flag. Type 3 handles a one-time collection, type 21 code 70 runs a script, and any
			// other target gets a Frame 1 event.
			if(GameUtil.isKeyTapped(16) && !game.inputLocked) {
				if(game.alarmTick != -1) {
					GameUtil.clearKey(16);
				} else if((GameEngine.mode != 0 || game.modeParam != 1) && game.targetUnit != null) {
					if(game.targetUnit.canAttackTarget()) {
						game.setState(6);
					} else if(game.targetUnit.typeId == 11) {
						if(game.targetUnit.intStates[25] == 4) {
							game.setState(6);
						} else if(game.hasItem(55)) {
							game.setState(2);
						}
					} else if(game.targetUnit.typeId == 12) {
						if(!game.targetUnit.boolStates[0]) {
							game.setState(3);
						}
					} else if(game.targetUnit.typeId == 9) {
						int x = game.targetUnit.intStates[1];
						int y = game.targetUnit.intStates[2];
						if(game.hasTileFlag(x, y, 8)) {
							if(game.hasItem(0)) {
								game.setState(1);
							}
						} else if(game.hasTileFlag(x, y, 4)) {
							if(game.fishingFloat == null) {
								if(game.hasItem(54)) {
									game.setState(0);
								} else {
									Node node = Node.createFromData(215, null, null, 11);
									game.addSequence(new Node[] {node});
								}
							}
						} else if(game.hasTileFlag(x, y, 16)) {
							if(game.hasItem(56)) {
								game.removeItem(56, 1);
								game.setState(4);
							} else {
								Node node = Node.createFromData(216, null, null, 11);
								game.addSequence(new Node[] {node});
							}
						} else if(game.hasTileFlag(x, y, 128)) {
							switch(game.targetUnit.intStates[0]) {
							case 61:
							case 62:
								game.openMenuMode(0);
								break;
							case 72:
								game.openMenuMode(1);
								break;
							default:
								break;
							}
						}
					} else if(game.targetUnit.typeId == 12) {
						game.setState(3);
					} else if(game.targetUnit.typeId == 3) {
						if(game.isCollected(game.targetUnit.intStates[0])) {
							Node node = Node.createFromData(261, null, null, 11);
							game.addSequence(new Node[] {node});
						} else if(game.cellKeys[1] == 1 && game.hasItem(58)) {
							game.targetUnit.boolStates[0] = true;
							game.collectedByRoom[game.currentRoom] = GameUtil.concat(game.collectedByRoom[game.currentRoom], new short[] {(short)game.targetUnit.intStates[0]});
							game.removeItem(58, 1);
							Node node = Node.createFromData(262, null, null, 11);
							game.addSequence(new Node[] {node});
							switch(game.countActiveItems()) {
							case 1:
								game.executeNode(game.loadNode(6005));
								break;
							case 3:
								game.executeNode(game.loadNode(6006));
								break;
							default:
								break;
							}
						} else {
							Node node = Node.createFromData(260, null, null, 11);
							game.addSequence(new Node[] {node});
						}
					} else if(game.targetUnit.typeId == 21) {
						if(game.targetUnit.intStates[0] == 70) {
							game.executeNode(game.loadNode(7100));
						}
					} else {
						if(game.targetUnit.typeId == 2) {
							game.talkPending = true;
						}

						game.addEvent(new Frame(1, this, game.targetUnit));
					}
				}
			}

			// With modeParam 2 no target is kept, so the scan below is skipped.
			if(game.modeParam == 2) {
				if(game.targetUnit != null) {
					game.setTargetUnit(null);
				}
				break;
			}

			// Picks the nearest on-screen candidate with no deadline that is interesting and
			// passes canEngage. Any attackable candidate replaces a non-attackable one regardless
			// of distance, and no non-attackable candidate can replace an attackable one.
			// canEngage is random and stamps time for creatures, so results may vary from tick to
			// tick.
			MapUnit nearest = null;
			int nearestDist = -1;

			for(MapUnit candidate = game.unitChain; candidate != null; candidate = candidate.nextUnit) {
				if(candidate.isOnScreen() && candidate.deadlineTime == -1) {
					boolean attackable = candidate.canAttackTarget();
					boolean interesting = false;
					if(attackable) {
						interesting = true;
					} else {
						switch(candidate.typeId) {
						case 2:
							if(game.actionQueue[candidate.intStates[14]] != null) {
								interesting = true;
							}
							break;
						case 3:
							interesting = true;
							break;
						case 11:
							if(game.overlay == 0 && game.dialogLines == null && game.fishUnit == null) {
								if(game.hasWeapon()) {
									interesting = true;
								}
								break;
							}

							if(game.targetUnit != null) {
								game.setTargetUnit(null);
							}
							break;
						case 12:
							if(!candidate.boolStates[0] && game.hasItem(2)) {
								interesting = true;
							}
							break;
						case 21:
							if(game.cellKeys[2] == 1 && candidate.intStates[0] == 70) {
								interesting = true;
							}
							break;
						default:
							break;
						}
					}

					if(interesting && canEngage(candidate)) {
						int dist = GameUtil.distanceSq(worldX, worldY, candidate.worldX, candidate.worldY);
						boolean skip = !attackable && nearest != null && nearest.canAttackTarget();
						boolean preferred = attackable && (nearest == null || !nearest.canAttackTarget());
						if(!skip && (nearest == null || preferred || dist < nearestDist)) {
							nearest = candidate;
							nearestDist = dist;
						}
					}
				}
			}

			// A unit target clears the cached tile-ahead slots, so tile targeting is recomputed
			// once no unit qualifies.
			if(nearest != null) {
				intStates[15] = -1;
				intStates[14] = -1;
				game.setTargetUnit(nearest);
				break;
			}

			int[] ahead = computeTileAhead();
			// The same tile ahead as last tick keeps whatever target was already chosen, so a
			// type-9 spot is not rebuilt every tick.
			if(intStates[14] == ahead[1] && intStates[15] == ahead[0]) {
				break;
			}

			if(game.hasTileFlag(ahead[0], ahead[1], 8) && !game.hasTileFlag(ahead[0], ahead[1], 256) && game.hasItem(0)
					|| game.hasTileFlag(ahead[0], ahead[1], 4) && game.hasRod() || game.hasTileFlag(ahead[0], ahead[1], 16)
					|| game.hasTileFlag(ahead[0], ahead[1], 128)) {
				// A type-9 spot stands for the tile itself: slot 0 holds the tile value and slots
				// 1/2 its row and column, which the fire-key branch reads back.
				MapUnit spot = GameEngine.createSprite(9);
				spot.intStates[0] = game.tileAt(ahead[0], ahead[1]);
				spot.intStates[1] = ahead[0];
				spot.intStates[2] = ahead[1];
				game.setTargetUnit(spot);
			} else {
				game.setTargetUnit(null);
			}

			intStates[15] = ahead[0];
			intStates[14] = ahead[1];
			break;
		}
		case 2:
			// The actor icon child animates only while visible. Its frame is reset on the schedule
			// showIcon set in intStates[8].
			if(boolStates[1]) {
				children[0].updateMovement();
				if(tick >= intStates[8]) {
					children[0].setSpriteFrame(children[0].spriteSlot);
					intStates[8] = tick + 100;
				}
			}
			break;
		case 11:
			// A targeted, non-defeated creature shows its health icon. The icon is hidden again
			// once the creature is no longer the target or has been defeated.
			if(boolStates[1] && intStates[25] != 4 && children[0].spriteSlot != -1) {
				children[0].updateMovement();
			} else if(this == game.targetUnit) {
				showIcon(Math.min(intStates[26] - 1, 2));
			}

			if(boolStates[1] && (this != game.targetUnit || intStates[25] == 4)) {
				boolStates[1] = false;
			}

			// Creature states: 0 idle or moving, 1 waiting, 2 chasing the player, 3 fleeing, 4
			// defeated. Any finished path returns states 2 and 3 to 0.
			switch(intStates[25]) {
			case 0:
				if(path == null) {
					// Starting a wait stores the start time in [22] and a random duration between
					// the [18] and [19] stat values in [20].
					intStates[22] = game.currentTime;
					intStates[20] = intStates[18] + GameUtil.random(intStates[19] - intStates[18]);
					intStates[25] = 1;
					break;
				}

				reactToPlayer();
				break;
			case 1:
				// After the wait, picks a random nearby walkable tile, rejecting offsets whose
				// absolute values sum to 2, and gives up after 100 tries. On success it walks
				// there and goes back to state 0.
				if(path == null && game.currentTime - intStates[22] >= intStates[20]) {
					int attempts = 0;
					int dx;
					int dy;
					int tx;
					int ty;
					do {
						dx = GameUtil.randomSigned(2);
						dy = GameUtil.randomSigned(2);
						tx = getTileRow() + dx;
						ty = getTileColumn() + dy;
						if(++attempts > 100) {
							tx = -1;
							ty = -1;
							break;
						}
					} while(Math.abs(dx) + Math.abs(dy) == 2 || !game.hasTileFlag(tx, ty, 1));

					if(tx >= 0 && ty >= 0) {
						moveToTile(tx, ty, 0);
						intStates[25] = 0;
					}
					break;
				}

				reactToPlayer();
				break;
			case 2:
				if(path == null) {
					intStates[25] = 0;
					break;
				}

				// Chasing boar-family creatures drop a trail unit every 6 ticks, a fixed distance
				// behind their facing with some random scatter.
				if(intStates[29] == 1 && tick % 6 == 0) {
					int angle = GameUtil.normalizeAngle(directionAngle(intStates[12]) + 180);
					int trailX = worldX + GameUtil.mul(5120L, GameUtil.cos(angle)) + GameUtil.randomSigned(1280);
					int trailY = worldY + GameUtil.mul(5120L, -GameUtil.sin(angle)) + GameUtil.randomSigned(1280);
					MapUnit trail = createPlainUnit(17, GameEngine.spriteIds[33], trailX, trailY);
					game.addSprite(trail);
				}
				break;
			case 3:
				if(path == null) {
					intStates[25] = 0;
				}
				break;
			default:
				break;
			}

			// Snake-family creatures animate only while their walk mask is non-zero.
			if(intStates[29] == 2) {
				animated = intStates[11] != 0;
			}
			break;
		case 13:
			// Type 13 counts as airborne while height is under 512. Landing in water of depth
			// above 1 fixes it at height 512, removes its shadow, makes the landing point its
			// anchor and starts fishing phase 1. Landing anywhere else cancels fishing with a
			// message.
			if(height < 512) {
				if(computeWaterDepth() > 1) {
					height = 512;
					stopMovement();
					removeTrait(128);
					setSpriteFrame(0);
					game.addSprite(createSplashUnit(worldX, worldY));
					intStates[0] = worldX;
					intStates[1] = worldY;
					game.nextBiteTime = -1;
					game.fishingPhase = 1;
					break;
				}

				game.reset();
				Node node = Node.createFromData(217, null, null, 11);
				game.addSequence(new Node[] {node});
				break;
			}

			if(height == 512) {
				easeTowardTarget();
				boolean splash = false;
				// While a pull is in progress, a ripple appears every 8 ticks. Otherwise a float
				// still within 4096 (squared distance) of its anchor ripples every 20 ticks, and
				// one farther away every 5.
				if(game.fishPullEnd > game.currentTime) {
					if(tick % 8 == 0) {
						splash = true;
					}
				} else if(tick % 5 == 0) {
					if(GameUtil.distanceSq(worldX, worldY, intStates[0], intStates[1]) < 4096) {
						if(tick % 20 == 0) {
							splash = true;
						}
					} else {
						splash = true;
					}
				}

				if(splash) {
					game.addSprite(createRippleUnit(worldX, worldY));
				}

				// Drifting off tile 23 cancels fishing.
				if(game.tileAt(getTileRow(), getTileColumn()) != 23) {
					game.reset();
					Node node = Node.createFromData(217, null, null, 11);
					game.addSequence(new Node[] {node});
				}
			}
			break;
		case 16:
			if(game.fishUnit != null) {
				// The fish cancels fishing if it leaves tile 23 or shallow water. Otherwise it
				// eases toward its wandering target.
				if(game.tileAt(getTileRow(), getTileColumn()) == 23 && computeWaterDepth() > 1) {
					easeTowardTarget();
					if(game.fishingFloat != null) {
						int level;
						if(game.fishingPhase == 3 && game.currentTime < game.fishPullEnd) {
							level = 1;
						} else {
							int dist;
							// The sprite column shows closeness to the float by squared distance:
							// under 16384 gives 3, under 25600 gives 2, under 57600 gives 1, else
							// 0. During a phase-3 pull, level 1 is forced.
							if((dist = GameUtil.distanceSq(worldX, worldY, game.fishingFloat.worldX, game.fishingFloat.worldY)) < 16384) {
								level = 3;
							} else if(dist < 25600) {
								level = 2;
							} else if(dist < 57600) {
								level = 1;
							} else {
								level = 0;
							}
						}

						if(GameMidlet.getColumn(spriteFrame) != level) {
							spriteFrame = GameMidlet.packPosition(spriteId, spriteFrame, level);
						}

						if(game.fishingPhase == 3) {
							if(game.currentTime < game.fishPullEnd) {
								// During a pull the target moves away from the player, at an angle
								// jittered around the player-to-fish direction, by the grade's
								// pull step.
								int angle = GameUtil.normalizeAngle(GameUtil.angleBetween(game.playerUnit.worldX, game.playerUnit.worldY, worldX, worldY) + GameUtil.randomSigned(90));
								intStates[0] += GameUtil.mul(GameEngine.fishPullSteps[game.fishGrade], GameUtil.cos(angle));
								intStates[1] += GameUtil.mul(GameEngine.fishPullSteps[game.fishGrade], -GameUtil.sin(angle));
							}
							break;
						}

						// Outside a pull, a random roll sometimes moves the target 128 toward the
						// float.
						if(GameUtil.random(101) < 50) {
							int angle = GameUtil.angleBetween(worldX, worldY, game.fishingFloat.worldX, game.fishingFloat.worldY);
							intStates[0] += GameUtil.mul(128L, GameUtil.cos(angle));
							intStates[1] += GameUtil.mul(128L, -GameUtil.sin(angle));
						}
					}
					break;
				}

				game.reset();
				Node node = Node.createFromData(217, null, null, 11);
				game.addSequence(new Node[] {node});
			}
			break;
		case 18:
			// A stone that lands on tile 23 makes a ripple and a splash and is removed. On any
			// other tile it rests on the ground, and stopMovement gives it a deadline.
			if(height < 0) {
				int tile;
				if((tile = game.tileAt(getTileRow(), getTileColumn())) == 23) {
					game.addSprite(createRippleUnit(worldX, worldY));
					game.addSprite(createSplashUnit(worldX, worldY));
				}

				if(tile == 23) {
					removeFromGame();
					break;
				}

				height = 0;
				updateTrailPoints();
				stopMovement();
				break;
			}

			// In flight the trail points are refreshed every tick so the drawn streak follows the
			// direction of travel.
			if(height > 0 && (velocityX != 0 || velocityY != 0)) {
				updateTrailPoints();
			}
			break;
		case 21:
			// On level 8, item 70 emits a drifting ripple every 10 ticks, offset 18 pixels left
			// (4608 = 18<<8).
			if(game.currentLevel == 8 && intStates[0] == 70 && tick % 10 == 0) {
				MapUnit smoke = createRippleUnit(worldX - 4608 + GameUtil.randomSigned(1280), worldY + GameUtil.randomSigned(1280));
				smoke.velocityX = -128;
				game.addSprite(smoke);
			}
			break;
		case 22:
			// On landing the unit stops, freezes its animation and expires 2.3 s later, so its 800
			// ms fade starts 1.5 s after it lands.
			if(height < 0) {
				height = 0;
				stopMovement();
				animated = false;
				deadlineTime = game.currentTime + 1500 + 800;
				if(game.hasTileFlag(getTileRow(), getTileColumn(), 64)) {
					game.addSprite(createRippleUnit(worldX, worldY));
				}
			}
			break;
		default:
			break;
		}

		// A zero x target (intStates[0] == 0) means no target is loaded yet. The else branch then
		// loads the next pair, so a target exactly at x = 0 cannot be used.
		if(tileX != 1 && path != null) {
			if(intStates[0] != 0) {
				int destX = intStates[0];
				int destY = intStates[1];
				// Arrival needs an exact match, which the speed clamp below guarantees. At the
				// last pair the path is cleared, the stored move id is applied as the facing, and
				// a Frame 15 is posted if handleEvent asked for notice.
				if(worldX == destX && worldY == destY) {
					velocityX = 0;
					velocityY = 0;
					if(path != null && pathStep < (path.length >> 1) - 1) {
						++pathStep;
						intStates[0] = path[(pathStep << 1) + 1] * 24 + (24 >> 1) << 8;
						intStates[1] = path[pathStep << 1] * 24 + (24 >> 1) << 8;
						destX = intStates[0];
						destY = intStates[1];
					} else {
						path = null;
						intStates[0] = 0;
						intStates[1] = 0;
						if(intStates[2] != 0) {
							setFacing(intStates[2]);
						}

						if(boolStates[2]) {
							boolStates[2] = false;
							game.addEvent(new Frame(15, this));
						}
					}
				}

				// Creatures move at their stat speed, doubled while chasing or fleeing. Everything
				// else moves at 1536, which is 6 pixels per tick.
				int speed = 1536;
				if(typeId == 11) {
					speed = intStates[30];
					if(intStates[25] == 2) {
						speed <<= 1;
					} else if(intStates[25] == 3) {
						speed <<= 1;
					}
				}

				// Velocity is capped at the remaining distance so the unit lands exactly on the
				// target. At x 20000 with target 21000 and speed 1536, velocityX becomes 1000.
				if(worldX < destX) {
					velocityX = Math.min(destX - worldX, speed);
				} else if(worldX > destX) {
					velocityX = -Math.min(worldX - destX, speed);
				} else {
					velocityX = 0;
				}

				if(worldY < destY) {
					velocityY = Math.min(destY - worldY, speed);
				} else if(worldY > destY) {
					velocityY = -Math.min(worldY - destY, speed);
				} else {
					velocityY = 0;
				}
			} else {
				++pathStep;
				if(path != null && pathStep < path.length >> 1) {
					intStates[0] = path[(pathStep << 1) + 1] * 24 + (24 >> 1) << 8;
					intStates[1] = path[pathStep << 1] * 24 + (24 >> 1) << 8;
				}
			}
		}

		++tick;
	}

	/**
	 * Clears gravity as well, so the unit stays at its current height. Stones get an expiry 1.8 s
	 * later, so their fade begins after one second.
	 */
	public final void stopMovement() {
		velocityX = 0;
		accelX = 0;
		velocityY = 0;
		accelY = 0;
		velocityZ = 0;
		gravity = 0;
		if(hasTrait(32)) {
			intStates[11] = 0;
			updateFacing();
		}

		if(typeId == 18) {
			deadlineTime = game.currentTime + 1000 + 800;
		}

	}

	// Water depth under the unit, scaled to 0..10 of a tile.
	public final int computeWaterDepth() {
		int depthPixels = 0;
		int tile = game.tileAt(getTileRow(), getTileColumn());
		if(tile == 23) {
			depthPixels = GameEngine.tileWidth;
		} else if(tile != 34 && tile != 46) {
			if(tile != 35 && tile != 47) {
				if(tile != 28 && tile != 40) {
					if(tile == 25 || tile == 37) {
						// Edge tiles give the depth from the distance to one tile edge, while
						// corner tiles combine two such distances with max or min. Unlisted tiles
						// give 0.
						depthPixels = GameEngine.tileHeight - screenY % GameEngine.tileHeight;
					} else {
						int k;
						int i;
						if(tile == 27 || tile == 39 || tile == 33 || tile == 45) {
							k = GameEngine.tileWidth - screenX % GameEngine.tileWidth;
							i = screenY % GameEngine.tileHeight;
						} else if(tile == 24 || tile == 36 || tile == 30 || tile == 42) {
							k = GameEngine.tileWidth - screenX % GameEngine.tileWidth;
							i = GameEngine.tileHeight - screenY % GameEngine.tileHeight;
						} else if(tile == 26 || tile == 38 || tile == 31 || tile == 43) {
							k = screenX % GameEngine.tileWidth;
							i = GameEngine.tileHeight - screenY % GameEngine.tileHeight;
						} else if(tile != 29 && tile != 41 && tile != 32 && tile != 44) {
							return 0;
						} else {
							k = screenX % GameEngine.tileWidth;
							i = screenY % GameEngine.tileHeight;
						}

						if(tile != 27 && tile != 39) {
							if(tile != 33 && tile != 45) {
								if(tile != 24 && tile != 36) {
									if(tile != 30 && tile != 42) {
										if(tile != 26 && tile != 38) {
											if(tile != 31 && tile != 43) {
												if(tile == 29 || tile == 41) {
													depthPixels = Math.max(k, i);
												} else if(tile == 32 || tile == 44) {
													depthPixels = Math.min(k, i);
												}
											} else {
												depthPixels = Math.min(k, i);
											}
										} else {
											depthPixels = Math.max(k, i);
										}
									} else {
										depthPixels = Math.min(k, i);
									}
								} else {
									depthPixels = Math.max(k, i);
								}
							} else {
								depthPixels = Math.min(k, i);
							}
						} else {
							depthPixels = Math.max(k, i);
						}
					}
				} else {
					depthPixels = screenY % GameEngine.tileHeight;
				}
			} else {
				depthPixels = screenX % GameEngine.tileWidth;
			}
		} else {
			depthPixels = GameEngine.tileWidth - screenX % GameEngine.tileWidth;
		}

		// The depth is scaled to tenths of a tile width. Tile 23 gives 24 → 100% → 10; a tile-25
		// unit 6 pixels into its row gives 18 → 75% → 7.
		int percent = 100 * depthPixels / GameEngine.tileWidth;
		return percent * 10 / 100;
	}

	/**
	 * Stores three points behind the stone along its unit velocity direction, at 15, 2 and 12
	 * steps back, into slots 0-2, 3-5 and 6-8. These overwrite the launch values created with the
	 * stone. A motionless stone keeps its old points.
	 */
	public final void updateTrailPoints() {
		if(velocityX != 0 || velocityY != 0 || velocityZ != 0) {
			int n = (int)GameUtil.sqrt(GameUtil.mul(velocityX, velocityX)
			+ GameUtil.mul(velocityY, velocityY)
			+ GameUtil.mul(velocityZ, velocityZ));
			int xFactor = 0;
			int yFactor = 0;
			int zFactor = 0;
			xFactor = -15 * GameUtil.normalize(velocityX, n);
			yFactor = -15 * GameUtil.normalize(velocityY, n);
			zFactor = -15 * GameUtil.normalize(velocityZ, n);
			intStates[0] = worldX + xFactor;
			intStates[1] = worldY + yFactor;
			intStates[2] = height + zFactor;
			xFactor = -2 * GameUtil.normalize(velocityX, n);
			yFactor = -2 * GameUtil.normalize(velocityY, n);
			zFactor = -2 * GameUtil.normalize(velocityZ, n);
			intStates[3] = worldX + xFactor;
			intStates[4] = worldY + yFactor;
			intStates[5] = height + zFactor;
			xFactor = -12 * GameUtil.normalize(velocityX, n);
			yFactor = -12 * GameUtil.normalize(velocityY, n);
			zFactor = -12 * GameUtil.normalize(velocityZ, n);
			intStates[6] = worldX + xFactor;
			intStates[7] = worldY + yFactor;
			intStates[8] = height + zFactor;
		}

	}

	/**
	 * Each tick covers one eighth of the remaining distance, and the position snaps once it is
	 * within one pixel (256). For example, y 10000 with target 12000 moves to 10250.
	 */
	public final void easeTowardTarget() {
		if(Math.abs(worldX - intStates[0]) >> 8 == 0) {
			setWorldX(intStates[0]);
		} else {
			setWorldX(worldX + (intStates[0] - Math.abs(worldX) >> 3));
		}

		if(Math.abs(worldY - intStates[1]) >> 8 == 0) {
			setWorldY(intStates[1]);
		} else {
			setWorldY(worldY + (intStates[1] - worldY >> 3));
		}

	}

	/**
	 * A creature reacts only after its cooldown ([15] ms) has passed since it last checked, and
	 * only when canEngage succeeds. Route mode 0 runs away and mode 1 chases, but it does not
	 * chase while input is locked.
	 */
	public final void reactToPlayer() {
		if(game.modeParam != 2) {
			int routeMode = intStates[27];
			if(game.currentTime - intStates[23] >= intStates[15] && canEngage(game.playerUnit)) {
				if(routeMode == 0) {
					fleeFrom(game.playerUnit);
				} else if(routeMode == 1 && !game.inputLocked) {
					startFollowing(game.playerUnit);
				}
			}

		}
	}

	/**
	 * Only enters chase state when a path was found. An unreachable player leaves the state
	 * unchanged.
	 */
	public final void startFollowing(MapUnit target) {
		moveToTile(target.getTileRow(), target.getTileColumn(), 0);
		if(path != null) {
			intStates[25] = 2;
		}

	}

	/**
	 * Tries up to 51 random walkable tiles within intStates[16]*3 tiles. A tile whose direction
	 * points straight away from the player is taken at once, and other directions are taken with a
	 * random chance. A tile toward the player is never taken. It moves only if the loop broke
	 * early with i under 50, and enters flee state only when a path exists.
	 */
	public final void fleeFrom(MapUnit target) {
		int x = 0;
		int y = 0;
		int direction = directionToTarget(target);

		int i;
		for(i = 0; i <= 50; ++i) {
			x = getTileRow() + GameUtil.randomSigned(intStates[16] * 3);
			y = getTileColumn() + GameUtil.randomSigned(intStates[16] * 3);
			int toward = directionTowardTile(x, y);
			if(game.hasTileFlag(x, y, 1) && toward != direction && (toward == angleToDirection(GameUtil.normalizeAngle(directionAngle(direction) + 180))
					|| (GameUtil.normalizeAngle(directionAngle(toward) + 180) == direction ? GameUtil.random(101) < 15:GameUtil.random(101) < 30))) {
				break;
			}
		}

		if(i < 50) {
			moveToTile(x, y, 0);
			if(path != null) {
				intStates[25] = 3;
			}
		}

	}

	public final int currentAngle() {
		return directionAngle(intStates[12]);
	}

	/**
	 * Maps the bit directions 2, 4, 8 and 16 (up, down, left, right) to indices 0-3 for the rod
	 * offset tables; anything else gives -1.
	 */
	public final int directionIndex(int direction) {
		return direction == 2 ? 0:(direction == 4 ? 1:(direction == 8 ? 2:(direction == 16 ? 3:-1)));
	}

	/**
	 * Screen-up is 90 degrees and right is 0. Unknown directions also give 0.
	 */
	public static final int directionAngle(int direction) {
		switch(direction) {
		case 2:
			return 90;
		case 4:
			return 270;
		case 8:
			return 180;
		case 16:
			return 0;
		default:
			return 0;
		}
	}

	/**
	 * Each direction covers a 90-degree sector centred on its angle. For example, 100 degrees
	 * gives 2 (up) and 320 gives 16 (right).
	 */
	public static final int angleToDirection(int degrees) {
		if(degrees >= 45 && degrees < 135) {
			return 2;
		}

		if(degrees >= 135 && degrees < 225) {
			return 8;
		}

		if(degrees >= 225 && degrees < 315) {
			return 4;
		}

		return 16;
	}

	public final int directionToTarget(MapUnit target) {
		int angle = GameUtil.angleBetween(worldX, worldY, target.worldX, target.worldY);
		return angleToDirection(angle);
	}

	/**
	 * Compares rows before columns, so a tile diagonally below and to the right gives 4 (down).
	 * The same tile gives 0.
	 */
	public final int directionTowardTile(int tileX, int tileY) {
		int x = getTileRow();
		int y = getTileColumn();
		return x < tileX ? 4:(x > tileX ? 2:(y < tileY ? 16:(y > tileY ? 8:0)));
	}

	/**
	 * Creatures stamp the check time in [23] whether or not they succeed, which restarts their
	 * reaction cooldown. Other units always pass the random roll. Beyond squared distance 25600,
	 * the player also needs the target inside a viewing arc of intStates[16] degrees centred on
	 * its facing. The arc is measured from its left edge so it works across the 0-degree wrap.
	 */
	public final boolean canEngage(MapUnit target) {
		if(typeId == 11) {
			intStates[23] = game.currentTime;
		}

		int chance = typeId == 11 ? intStates[14]:100;
		if(inRange(target) && GameUtil.random(100) < chance) {
			boolean visible = true;
			if(typeId == 1) {
				if(GameUtil.distanceSq(worldX, worldY, target.worldX, target.worldY) <= 25600) {
					visible = true;
				} else {
					int facingAngle = currentAngle();
					int arcAngle = intStates[16];
					int left = GameUtil.normalizeAngle(facingAngle - (arcAngle >> 1));
					int right = GameUtil.normalizeAngle(facingAngle + (arcAngle >> 1));
					int angleToTarget = GameUtil.normalizeAngle(GameUtil.angleBetween(screenX, screenY, target.screenX, target.screenY) - left);
					int arcDegrees = GameUtil.normalizeAngle(right - left);
					if(angleToTarget >= 0 && angleToTarget <= arcDegrees) {
						visible = true;
					} else {
						visible = false;
					}
				}
			}

			return visible;
		} else {
			return false;
		}
	}

	/**
	 * Squared distance is compared with radius squared shifted by 8. Radius 30 gives 900<<8 =
	 * 230400. The creature's own radius or the player's reach applies whenever a live creature is
	 * involved.
	 */
	public final boolean inRange(MapUnit target) {
		int rangeRadius;
		if(typeId != 11 && (target.typeId != 11 || target.intStates[25] == 4)) {
			rangeRadius = 30;
		} else {
			rangeRadius = intStates[5];
		}

		return GameUtil.distanceSq(worldX, worldY, target.worldX, target.worldY) <= rangeRadius * rangeRadius << 8;
	}

	/**
	 * Returns {row, column} of the tile the unit is about to step into: the neighbour in the
	 * facing direction once the unit is past half of its current tile, else its own tile. Facing
	 * right at x 60 with 24-pixel tiles gives column 3, and facing left at the same x gives column
	 * 1.
	 */
	public final int[] computeTileAhead() {
		int x = screenX / GameEngine.tileWidth;
		int y = screenY / GameEngine.tileHeight;
		int rawOffsetX = screenX % GameEngine.tileWidth;
		int rawOffsetY = screenY % GameEngine.tileHeight;
		if(intStates[12] == 16) {
			if(rawOffsetX >= GameEngine.tileWidth >> 1) {
				++x;
			}
		} else if(intStates[12] == 8) {
			if(rawOffsetX <= GameEngine.tileWidth >> 1) {
				--x;
			}
		} else if(intStates[12] == 4) {
			if(rawOffsetY >= GameEngine.tileHeight >> 1) {
				++y;
			}
		} else if(intStates[12] == 2 && rawOffsetY <= GameEngine.tileHeight >> 1) {
			--y;
		}

		tileCoords[0] = y;
		tileCoords[1] = x;
		return tileCoords;
	}

	/**
	 * The first target is loaded at once. The move id is kept in intStates[2] and applied as the
	 * facing on arrival.
	 */
	public final void moveToTile(int tileX, int tileY, int moveId) {
		computePath(tileX, tileY);
		if(path != null) {
			pathStep = 0;
			intStates[0] = path[(pathStep << 1) + 1] * 24 + (24 >> 1) << 8;
			intStates[1] = path[pathStep << 1] * 24 + (24 >> 1) << 8;
			intStates[2] = moveId;
		}

	}

	public final void updateFacing() {
		if(spriteId >= 0) {
			// Snake-family creatures switch between a vertical and a horizontal sheet while moving
			// and keep their last frame when still.
			if(typeId == 11 && intStates[29] == 2) {
				if(intStates[11] != 0) {
					if(intStates[11] == 2 || intStates[11] == 4) {
						if(spriteId != GameEngine.spriteIds[36]) {
							setSprite(GameEngine.spriteIds[36]);
						}

						if(intStates[12] == 2) {
							setSpriteFrame(0);
						} else {
							setSpriteFrame(1);
						}
					} else {
						if(spriteId != GameEngine.spriteIds[35]) {
							setSprite(GameEngine.spriteIds[35]);
						}

						if(intStates[12] == 8) {
							setSpriteFrame(1);
						} else {
							setSpriteFrame(0);
						}
					}
				}
			} else if(intStates[11] == 0) {
				if(typeId == 1) {
					children[0].spriteId = GameEngine.spriteIds[10];
				}

				if(typeId != 1 || !game.isMode(0, 2)) {
					switch(intStates[12]) {
					case 2:
						setSpriteFrame(0);
						if(typeId == 1) {
							children[0].setSpriteFrame(0);
						}
						break;
					case 4:
						setSpriteFrame(1);
						if(typeId == 1) {
							children[0].setSpriteFrame(1);
						}
						break;
					case 8:
						setSpriteFrame(2);
						if(typeId == 1) {
							children[0].setSpriteFrame(2);
						}
						break;
					case 16:
						setSpriteFrame(3);
						if(typeId == 1) {
							children[0].setSpriteFrame(3);
						}
						break;
					default:
						break;
					}
				}

				intStates[13] = 0;
			} else if(intStates[13] == 0 || walkDirectionChanged()) {
				switch(intStates[12]) {
				case 2:
					setSpriteFrame(4);
					break;
				case 4:
					setSpriteFrame(5);
					break;
				case 8:
					setSpriteFrame(6);
					break;
				case 16:
					setSpriteFrame(7);
					break;
				default:
					break;
				}

				intStates[13] = intStates[12];
			}
		}

	}

	/**
	 * The player rolls back only the moved axis and then tries to slide around a partly blocked
	 * corner. Other callers roll back both axes and bounce at two thirds of the speed, so 900
	 * becomes -600.
	 */
	public final boolean stepBlockedOnAxis(int axis) {
		boolean blocked = false;
		updateTileCache();
		int blockedCorners = countBlockedCorners();
		if(typeId == 1) {
			// The span is how far the box reaches into its leading column or row: the first one
			// when moving negative, the last one otherwise.
			int spanRight = velocityX < 0 ? (
				firstCol + 1) * GameEngine.tileWidth - boundsLeft:boundsLeft + boundsWidth - lastCol * GameEngine.tileWidth;
			int spanBottom = velocityY < 0 ? (
				firstRow + 1) * GameEngine.tileHeight - boundsTop:boundsTop + boundsHeight - lastRow * GameEngine.tileHeight;
			if(axis == 1) {
				if(blockedCorners > 0) {
					blocked = true;
					setWorldX(savedWorldX);
				}
			} else if(axis == 2 && blockedCorners > 0) {
				blocked = true;
				setWorldY(savedWorldY);
			}

			if(blockedCorners > 0) {
				resolveCollision(lastCol * GameEngine.tileWidth, lastRow * GameEngine.tileHeight, spanRight, spanBottom);
			}
		} else if(axis == 1) {
			if(blockedCorners > 0) {
				blocked = true;
				restoreSavedPosition();
				velocityX = -(2 * velocityX / 3);
			}
		} else if(axis == 2 && blockedCorners > 0) {
			blocked = true;
			restoreSavedPosition();
			velocityY = -(2 * velocityY / 3);
		}

		return blocked;
	}

	/**
	 * The row bound is clamped with game.mapCols and the column bound with game.mapHeight, the
	 * same pairing findPath uses.
	 */
	public final void updateTileCache() {
		lastRow = Math.min((boundsTop + boundsHeight - 1) / GameEngine.tileHeight, game.mapCols - 1);
		firstRow = boundsTop / GameEngine.tileHeight;
		firstCol = boundsLeft / GameEngine.tileWidth;
		lastCol = Math.min((boundsLeft + boundsWidth - 1) / GameEngine.tileWidth, game.mapHeight - 1);
		cornerTopLeft = game.hasTileFlag(firstRow, firstCol, 1);
		cornerBottomLeft = game.hasTileFlag(lastRow, firstCol, 1);
		cornerTopRight = game.hasTileFlag(firstRow, lastCol, 1);
		cornerBottomRight = game.hasTileFlag(lastRow, lastCol, 1);
	}

	// Slides the unit around a corner it is only partly blocked by.
	public final void resolveCollision(int edgeX, int edgeY, int spanX, int spanY) {
		// Setting cornerSliding makes onContact roll back both axes for the rest of this tick. The
		// saved position is refreshed so that later rollbacks keep the slide.
		GameEngine.cornerSliding = true;
		savedWorldX = worldX;
		savedWorldY = worldY;
		if(spanX != -1 && spanY != -1) {
			int step = 1536;
			if(GameUtil.fastMode) {
				step = 3072;
			}

			int shift;
			// A slide happens only when moving along one axis and the box straddles two lanes. If
			// just one leading corner is blocked, the unit is nudged toward the free side by the
			// overlap, capped at one step. For example, moving right with boundsTop 40, height 19
			// and edgeY 48 gives overlap 11<<8 = 2816, capped to 1536, upward.
			if(velocityY == 0 && spanY < boundsHeight) {
				if(velocityX > 0) {
					if(cornerTopRight && !cornerBottomRight) {
						shift = Math.min(step, boundsTop + boundsHeight - edgeY << 8);
						setWorldY(worldY - shift);
					} else if(cornerBottomRight && !cornerTopRight) {
						shift = Math.min(step, edgeY - boundsTop << 8);
						setWorldY(worldY + shift);
					}
				} else if(cornerTopLeft && !cornerBottomLeft) {
					shift = Math.min(step, boundsTop + boundsHeight - edgeY << 8);
					setWorldY(worldY - shift);
				} else if(cornerBottomLeft && !cornerTopLeft) {
					shift = Math.min(step, edgeY - boundsTop << 8);
					setWorldY(worldY + shift);
				}
			}

			if(velocityX == 0 && spanX < boundsWidth) {
				if(velocityY > 0) {
					if(cornerBottomLeft && !cornerBottomRight) {
						shift = Math.min(step, boundsLeft + boundsWidth - edgeX << 8);
						setWorldX(worldX - shift);
					} else if(cornerBottomRight && !cornerBottomLeft) {
						shift = Math.min(step, edgeX - boundsLeft << 8);
						setWorldX(worldX + shift);
					}
				} else if(cornerTopLeft && !cornerTopRight) {
					shift = Math.min(step, boundsLeft + boundsWidth - edgeX << 8);
					setWorldX(worldX - shift);
				} else if(cornerTopRight && !cornerTopLeft) {
					shift = Math.min(step, edgeX - boundsLeft << 8);
					setWorldX(worldX + shift);
				}
			}

		}
	}

	/**
	 * Counts corner tiles without walkable flag 1, from 0 to 4.
	 */
	public final int countBlockedCorners() {
		int blocked = 0;
		if(!cornerTopLeft) {
			++blocked;
		}

		if(!cornerTopRight) {
			++blocked;
		}

		if(!cornerBottomRight) {
			++blocked;
		}

		if(!cornerBottomLeft) {
			++blocked;
		}

		return blocked;
	}

	/**
	 * Pulls the box back inside the map and returns the side crossed: 8 left, 16 right, 2 top, 4
	 * bottom. A vertical crossing overwrites a horizontal one. For example, boundsLeft -3 returns
	 * 8 and sets x to ((w>>1) - offsetX + 2)<<8.
	 */
	public final int clampToMap() {
		int exceeds = 0;
		if(boundsLeft < 0) {
			exceeds = 8;
			setWorldX((boundsWidth >> 1) - boundsOffsetX + 2 << 8);
		} else if(boundsLeft + boundsWidth - 2 > game.mapPixelWidth) {
			exceeds = 16;
			setWorldX(game.roomWidth - (boundsWidth >> 1) - boundsOffsetX << 8);
		}

		if(typeId == 11) {
			if(boundsTop < 0) {
				exceeds = 2;
				setWorldY((boundsHeight >> 1) - boundsOffsetY + 2 << 8);
			} else if(boundsTop + boundsHeight > game.mapPixelHeight) {
				exceeds = 4;
				setWorldY(game.roomHeight - (boundsHeight >> 1) - boundsOffsetY - 2 << 8);
			}
		} else if(screenY + drawOffsetY < 0) {
			exceeds = 2;
			setWorldY(-GameUtil.toPixel(drawOffsetY) << 8);
		} else if(boundsTop + boundsHeight - 2 > game.mapPixelHeight) {
			exceeds = 4;
			setWorldY(game.roomHeight - (boundsHeight >> 1) - boundsOffsetY - 2 << 8);
		}

		return exceeds;
	}

	/**
	 * Handles only the first matching unit in chain order and returns it; null means no contact or
	 * no trait 1.
	 */
	public final MapUnit collideWithNearby(int direction) {
		if(!hasTrait(1)) {
			return null;
		}

		for(MapUnit other = game.unitChain; other != null; other = other.nextUnit) {
			if(other != this && other.hasTrait(1) && isContactType(other) && sameRow(other)) {
				onContact(other, direction);
				return other;
			}
		}

		return null;
	}

	/**
	 * Two grounded units collide on overlap alone. If either one is off the ground, both must be
	 * at or below ground, so a stone at height 3000 passes over a creature until it drops.
	 */
	private final boolean sameRow(MapUnit other) {
		if(height == 0 && other.height == 0) {
			return overlaps(other);
		} else {
			return overlaps(other) && height <= 0 && other.height <= 0;
		}
	}

	/**
	 * Edges are inclusive, so boxes that only touch count as overlapping.
	 */
	private final boolean overlaps(MapUnit other) {
		return other.boundsTop + other.boundsHeight >= boundsTop && other.boundsTop <= boundsTop + boundsHeight
		&& other.boundsLeft + other.boundsWidth >= boundsLeft && other.boundsLeft <= boundsLeft + boundsWidth;
	}

	/**
	 * The player loses energy unless a talk is pending, and a restart is triggered at zero or
	 * below outside mode (0, 2). A creature reaching zero hit points stops, is shown defeated
	 * (state 4), is recorded, and stops being the target.
	 */
	public final void takeDamage(int damage) {
		if(typeId == 1) {
			if(!game.talkPending) {
				game.energy -= damage;
				if(game.energy <= 0 && !game.isMode(0, 2)) {
					game.startGame();
				}
			}
		} else if(typeId == 11) {
			intStates[26] -= damage;
			if(intStates[26] <= 0) {
				stopMovement();
				path = null;
				if(intStates[29] != 1 && intStates[29] != 0) {
					if(intStates[29] == 2) {
						setSprite(GameEngine.spriteIds[34]);
					}
				} else {
					setSpriteFrame(8);
				}

				animated = false;
				intStates[25] = 4;
				game.recordHit(intStates[28]);
				game.foundMonsters[intStates[28]] = true;
				if(this == game.targetUnit) {
					game.setTargetUnit(null);
				}
			}

			showIcon(Math.min(intStates[26] - 1, 2));
		}

	}

	/**
	 * Returns false while the current walk mask still includes the direction last drawn. For
	 * example, walking up (2) with mask 2|16 keeps the up walk frame, and mask 16 alone returns
	 * true.
	 */
	public final boolean walkDirectionChanged() {
		switch(intStates[13]) {
		case 2:
			if((intStates[11] & 2) != 0) {
				return false;
			} else if((intStates[11] & 2) != 0 && (intStates[11] & 8) != 0) {
				return false;
			} else if((intStates[11] & 2) != 0 && (intStates[11] & 16) != 0) {
				return false;
			}
			break;
		case 4:
			if((intStates[11] & 4) != 0) {
				return false;
			} else if((intStates[11] & 4) != 0 && (intStates[11] & 8) != 0) {
				return false;
			} else if((intStates[11] & 4) != 0 && (intStates[11] & 16) != 0) {
				return false;
			}
			break;
		case 8:
			if((intStates[11] & 8) != 0) {
				return false;
			} else if((intStates[11] & 8) != 0 && (intStates[11] & 2) != 0) {
				return false;
			} else if((intStates[11] & 8) != 0 && (intStates[11] & 4) != 0) {
				return false;
			}
			break;
		case 16:
			if((intStates[11] & 16) != 0) {
				return false;
			} else if((intStates[11] & 16) != 0 && (intStates[11] & 2) != 0) {
				return false;
			} else if((intStates[11] & 16) != 0 && (intStates[11] & 4) != 0) {
				return false;
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Events posted to this unit during a tick are handled at the start of its next update.
	 */
	public final void drainListeners() {
		while(hasPendingEvents()) {
			Frame e = pollEvent();
			handleEvent(e);
		}

	}

	public final void handleEvent(Frame event) {
		switch(event.index) {
		case 1:
			// A talk event clears the pending-talk guard and refreshes the actor's icon. It
			// affects only the actor it names.
			if(this == event.rightLink && typeId == 2) {
				game.talkPending = false;
				findNextTask();
			}
			break;
		case 14:
		{
			// A non-zero entry side places the unit just inside the opposite edge: 8 puts it at
			// the right edge, 16 at the left, 4 at the top and 2 at the bottom. Coordinates given
			// as -1 mean the room centre. The unit then faces the entry direction.
			if(event.intValues[6] != 0) {
				int targetX = event.intValues[1] == -1 ? game.roomWidth >> 1 << 8:event.intValues[1];
				int targetY = event.intValues[2] == -1 ? game.roomHeight >> 1 << 8:event.intValues[2];
				if(event.intValues[6] == 8) {
					targetX = game.roomWidth - (boundsWidth >> 1) - 2 << 8;
				} else if(event.intValues[6] == 16) {
					targetX = (boundsWidth >> 1) + 2 << 8;
				} else if(event.intValues[6] == 4) {
					targetY = -GameUtil.toPixel(drawOffsetY) + 2 << 8;
				} else if(event.intValues[6] == 2) {
					targetY = game.roomHeight - (boundsHeight >> 1) - 2 << 8;
				}

				setWorldX(targetX);
				setWorldY(targetY);
				setFacing(event.intValues[6]);
				game.addEvent(new Frame(15));
				return;
			}

			int targetX = event.intValues[1];
			int targetY = event.intValues[2];
			// Coordinates are relative to the current position when boolValues[0] is set.
			if(event.boolValues[0]) {
				targetX += worldX;
				targetY += worldY;
			}

			// Inside a room, unless boolValues[1] is set, the unit walks there by path, and
			// boolStates[2] makes arrival post Frame 15. For example, x 30000 gives column
			// (30000>>8)/24 = 4.
			if(game.currentRoom != -1 && !event.boolValues[1]) {
				boolStates[2] = true;
				moveToTile((targetY >> 8) / 24, (targetX >> 8) / 24, event.intValues[5]);
				break;
			}

			if(typeId == 2) {
				int level;
				// -2 means the current room. An actor entering the current room is added if
				// absent, and one present but sent elsewhere is removed. Its room is then
				// remembered in [15].
				if((level = event.intValues[3]) == -2) {
					level = game.currentRoom;
				}

				if(level == game.currentRoom && !game.isActorInRoom(intStates[14])) {
					game.addSprite(this);
				} else if(game.isActorInRoom(intStates[14]) && level != intStates[15]) {
					removeFromGame();
				}

				intStates[15] = level;
			}

			setWorldX(targetX);
			setWorldY(targetY);
			setFacing(event.intValues[5]);
			game.addEvent(new Frame(15));
			return;
		}
		default:
			break;
		}

	}

	/**
	 * Only units with trait 32 store the facing; others just refresh their frame.
	 */
	public final void setFacing(int direction) {
		if(hasTrait(32)) {
			intStates[12] = direction;
		}

		updateFacing();
	}

	/**
	 * The path runs from the current tile to (tileX, tileY). A null result means the target is
	 * unreachable, the search ran out of time, or start and goal are the same.
	 */
	public final void computePath(int tileX, int tileY) {
		this.path = findPath((short)getTileRow(), (short)getTileColumn(), tileX, tileY);
	}

	// Best-first tile search. Each node takes 8 shorts:
	// x, y, closed flag, own index, parent index, cost, heuristic, total.
	public final short[] findPath(short sx, short sy, int ex, int ey) {
		// Start equal to goal returns the start pair itself rather than an empty path.
		if(sx == ex && sy == ey) {
			return new short[] {sx, sy};
		}

		long startTs = System.currentTimeMillis();

		try {
			short[] nodes = new short[0];
			short originX = sx;
			short originY = sy;
			short[] current = new short[] {sx, sy, 0, 0, 0, 0, 0, 0};
			nodes = GameUtil.concat(nodes, current);

			// Creatures give up after 80 ms. Other units search until the goal is reached or no
			// open node is left; then current is null, the next access throws, and the catch
			// returns null.
			while(typeId != 11 || System.currentTimeMillis() - startTs <= 80L) {
				current[2] = 1;
				// current may be a separate slice, so the closed flag is also written into the
				// node array at index*8+2.
				nodes[(current[3] << 3) + 2] = 1;

				for(int i = -1; i <= 1; ++i) {
					for(int j = -1; j <= 1; ++j) {
						// Only the four orthogonal neighbours are kept; (0,0) is the closed
						// current node itself.
						if(Math.abs(j) + Math.abs(i) != 2) {
							int nx = current[0] + i;
							int ny = current[1] + j;
							// The goal is accepted on adjacency before its walkability is checked,
							// so a path may end on a blocked tile. From (2,2) to (2,4), (2,3) is
							// expanded and the result is {2,3, 2,4}, with the start left out.
							if(nx == ex && ny == ey) {
								Vector steps = new Vector();
								steps.addElement(new int[] {nx, ny});

								while(current[0] != originX || current[1] != originY) {
									steps.addElement(new int[] {current[0], current[1]});
									current = GameUtil.sliceShorts(nodes, current[4] * 8, current[4] * 8 + 8);
								}

								short[] result = new short[steps.size() << 1];
								int k = steps.size() - 1;
								int out = 0;

								while(k >= 0) {
									int[] step = (int[])steps.elementAt(k);
									result[out] = (short)step[0];
									result[out + 1] = (short)step[1];
									--k;
									out += 2;
								}

								return result;
							}

							if(nx >= 0 && nx < game.mapCols && ny >= 0 && ny < game.mapHeight && !containsPathNode(nodes, nx, ny, 1) && game.hasTileFlag(nx, ny, 1)) {
								int cost = current[5] + 1;
								int heuristic = Math.abs(nx - ex) + Math.abs(ny - ey);
								int total = cost + heuristic;
								if(!containsPathNode(nodes, nx, ny, 0)) {
									nodes = GameUtil.concat(nodes, new short[] {(short)nx, (short)ny, 0, (short)(nodes.length >> 3), current[3], (short)cost, (short)heuristic, (short)total});
								}
							}
						}
					}
				}

				current = null;

				// Choice is by heuristic alone (slot 6), not by total, so the search is greedy and
				// the path is not necessarily shortest.
				for(int i = 0; i < nodes.length; i += 8) {
					short[] candidate = GameUtil.sliceShorts(nodes, i, i + 8);
					if((current == null || candidate[6] < current[6]) && !containsPathNode(nodes, candidate[0], candidate[1], 1)) {
						current = candidate;
					}
				}
			}

			return null;
		} catch(Exception exception) {
			return null;
		}
	}

	/**
	 * Linear scan over 8-short records, matching position and closed flag.
	 */
	public static final boolean containsPathNode(short[] nodes, int px, int py, int state) {
		for(int i = 0; i < nodes.length; i += 8) {
			short[] node;
			if((node = GameUtil.sliceShorts(nodes, i, i + 8))[0] == px && node[1] == py && node[2] == state) {
				return true;
			}
		}

		return false;
	}

	public final boolean isOnScreen() {
		// A standing tree (boolStates[0] false) still counts as visible when only its raised crown
		// is in view.
		if(typeId == 12 && !boolStates[0]) {
			boolean visible = overlapsView(screenX + drawOffsetX, screenY + drawOffsetY, spriteWidth, spriteHeight);
			if(!visible && !subUnits[0].isOnScreen()) {
				return false;
			}
		} else if(!overlapsView(screenX + drawOffsetX, screenY + drawOffsetY, spriteWidth, spriteHeight)) {
			return false;
		}

		return true;
	}

	/**
	 * Inclusive overlap with the view rectangle. viewTop extends the lower edge.
	 */
	public static final boolean overlapsView(int x, int y, int spanWidth, int spanHeight) {
		int minX = game.focusX;
		int maxX = game.focusX + game.viewportWidth;
		int minY = game.focusY;
		int maxY = game.focusY + game.viewportHeight + game.viewTop;
		return x <= maxX && x + spanWidth >= minX && y <= maxY && y + spanHeight >= minY;
	}

	public final int getDrawX() {
		return screenX + drawOffsetX;
	}

	/**
	 * Includes the height lift, matching where the sprite is actually drawn.
	 */
	public final int getDrawY() {
		return screenY + drawOffsetY - (height >> 8);
	}

	/**
	 * offsetX/offsetY are added to screen positions. Trait 8 ignores them, which keeps the unit
	 * fixed on the screen.
	 */
	public final void drawUnit(Graphics g, int offsetX, int offsetY) {
		if(drawEnabled && active) {
			if(hasTrait(8)) {
				offsetX = 0;
				offsetY = 0;
			}

			int drawX = offsetX + drawOffsetX;
			int drawY = offsetY - (GameUtil.toFixed(height) >> 8) + drawOffsetY;
			if(hasTrait(128)) {
				// The shadow shrinks by one pixel per pixel of height, to no less than 3, and is
				// kept odd so it centres. Width 12 at height 1536 gives 6, then 5.
				int size = Math.max(3, spriteWidth - (height >> 8));
				if(size % 2 == 0) {
					--size;
				}

				g.setColor(0);
				g.fillArc(screenX - (size >> 1) + offsetX, screenY - (size >> 2) + offsetY, size, size >> 1, 0, 360);
			}

			switch(typeId) {
			case 1:
			case 2:
				GameEngine.actorShadow.draw(g, screenX - (GameEngine.actorShadow.width >> 1) + offsetX, screenY - (GameEngine.actorShadow.height >> 1) + offsetY);
				break;
			case 18:
			{
				// Drawing a stone also steps its physics once before the streak is drawn from its
				// trail points.
				for(int i = 0; i < 1; ++i) {
					updateMovement();
				}

				int tipX = GameUtil.toFixed(intStates[0]) >> 8;
				int tipY = GameUtil.toFixed(intStates[1]) >> 8;
				int tipBase = offsetY - (GameUtil.toFixed(intStates[2]) >> 8);
				g.setColor(8614203);
				g.drawLine(screenX + drawX, screenY + drawY, tipX + drawX, tipY + tipBase);

				int midBase = offsetY - (GameUtil.toFixed(intStates[5]) >> 8);
				int midX = GameUtil.toFixed(intStates[3]) >> 8;
				int midY = GameUtil.toFixed(intStates[4]) >> 8;
				g.setColor(11842740);
				g.drawLine(screenX + drawX, screenY + drawY, midX + drawX, midY + midBase);

				int tailBase = offsetY - (GameUtil.toFixed(intStates[8]) >> 8);
				int tailX = GameUtil.toFixed(intStates[6]) >> 8;
				int tailY = GameUtil.toFixed(intStates[7]) >> 8;
				g.setColor(16711680);
				g.drawLine(tipX + drawX, tipY + tipBase, tailX + drawX, tailY + tailBase);
				break;
			}
			case 19:
				drawX += GameUtil.toFixed(intStates[0]) >> 8;
				break;
			case 20:
				drawX += GameUtil.toFixed(intStates[0]) >> 8;
				if(intStates[2] >= 0) {
					int baseX = screenX + drawX + GameEngine.edgeOffsets[1][0];
					int baseY = screenY + drawY + GameEngine.edgeOffsets[1][1];
					drawFrame(g, intStates[2], intStates[3], baseX + GameEngine.edgeOffsets[1][2], baseY + GameEngine.edgeOffsets[1][3]);
					drawFrame(g, intStates[2], intStates[3], baseX + GameEngine.edgeOffsets[1][4], baseY + GameEngine.edgeOffsets[1][5]);
				}
				break;
			default:
				break;
			}

			// The sprite is pushed down by the sink depth and clipped at the water line. The pop
			// below uses the same condition, so the push and pop stay paired.
			if(hasTrait(512) && sinkDepth > 0) {
				drawY += sinkDepth;
				game.pushClip(g, 0, 0, GameEngine.SCREEN_W, screenY + spriteHeight + drawY - sinkDepth + (height >> 8));
			}

			if(spriteId >= 0) {
				drawSprite(g, drawX, drawY);
			}

			switch(typeId) {
			case 1:
				// The held-item child is drawn only while standing and outside frame slots 9 to
				// 12. Its x shift depends on the action and facing.
				if(intStates[11] == 0 && spriteSlot != 10 && spriteSlot != 11 && spriteSlot != 9 && spriteSlot != 12) {
					if(game.playerUnit.spriteId != GameEngine.spriteIds[9] && (game.modeParam != 2 && game.actionIndex == -1
							|| game.modeParam != 2 && game.actionIndex >= 0 && GameEngine.actionFrames[game.actionIndex][0] == 1)) {
						int armX = 0;
						if(game.actionIndex == 2) {
							if(intStates[12] == 8) {
								armX = 0 + GameScreen.pakCodesA[0];
							} else if(intStates[12] == 16) {
								armX = 0 + GameScreen.pakCodesA[1];
							}
						} else if(game.actionIndex == 3) {
							if(intStates[12] == 8) {
								armX = 0 + GameScreen.pakCodesB[0];
							} else if(intStates[12] == 16) {
								armX = 0 + GameScreen.pakCodesB[1];
							}

							if(game.currentTime - game.actionStartTime < 200) {
								if(intStates[12] == 8) {
									GameEngine.fontsB[0].draw(g, screenX + GameScreen.actionCodes[0] + drawX, screenY + 21 + drawY);
								} else if(intStates[12] == 16) {
									GameEngine.fontsB[1].draw(g, screenX + GameScreen.actionCodes[1] + drawX, screenY + 21 + drawY);
								}
							}
						}

						children[0].drawUnit(g, armX + drawX, 0 - children[0].spriteHeight + 23 + drawY);
					}

					// rodOffsets holds four entries per direction index: base x, base y, tip dx
					// and a value that also lengthens the line.
					if(GameEngine.mode == 0 && game.modeParam == 1 && game.actionIndex == 0) {
						int dirIdx = directionIndex(intStates[12]);
						int length = 10 + GameScreen.rodOffsets[(dirIdx << 2) + 1];
						g.setColor(7499840);
						g.drawLine(screenX + GameScreen.rodOffsets[dirIdx << 2] + drawX, screenY + GameScreen.rodOffsets[(dirIdx << 2) + 1] + drawY, screenX + GameScreen.rodOffsets[dirIdx << 2] + GameScreen.rodOffsets[(dirIdx << 2) + 2] + drawX, screenY + GameScreen.rodOffsets[(dirIdx << 2) + 1] - length + drawY);
					}
				}
				break;
			case 2:
				if(boolStates[1] && (this != game.targetUnit || !game.inputLocked || game.isMode(0, 1) && game.actionIndex == 6)) {
					if(intStates[14] == 3 && spriteId == GameEngine.spriteIds[13]) {
						children[0].drawUnit(g, -(children[0].spriteWidth >> 1) + offsetX, -children[0].spriteHeight + drawY);
					} else {
						children[0].drawUnit(g, spriteWidth + drawX, drawY);
					}
				}
				break;
			case 3:
				if(boolStates[0]) {
					GameEngine.bigFont.draw(g, screenX - (GameEngine.bigFont.width >> 1) + offsetX, screenY + GameUtil.toFixed(24) + drawY);
				}
				break;
			case 11:
				if(intStates[25] != 4 && children[0].spriteSlot != -1 && boolStates[1]) {
					children[0].drawUnit(g, -(children[0].spriteWidth >> 1) + offsetX, -(children[0].spriteHeight >> 1) + offsetY);
				}
				break;
			case 12:
				if(subUnits[0].active && subUnits[0].drawEnabled) {
					SpriteSheet baseSheet;
					SpriteSheet topSheet;
					if(intStates[5] == 0) {
						baseSheet = GameEngine.treeTrunk;
						topSheet = GameEngine.treeCrown;
					} else {
						baseSheet = GameEngine.treeTrunkB;
						topSheet = GameEngine.treeCrownB;
					}

					baseSheet.draw(g, screenX + GameEngine.cornerOffsets[1][0] + offsetX, screenY + GameEngine.cornerOffsets[1][1] + offsetY);
					topSheet.draw(g, screenX + GameEngine.cornerOffsets[1][2] + (GameUtil.toFixed(intStates[0]) >> 8) + offsetX, screenY + GameEngine.cornerOffsets[1][3] + offsetY);
				}
				break;
			case 13:
			{
				// The line is colour-graded by tension: palette index min(len-1, pct*len/100).
				// With 4 colours, 60% gives 2, and 100% or more gives 3.
				if(game.fishingPhase == 4 && game.fishingResult == 1) {
					break;
				}

				int dirIdx = directionIndex(game.playerUnit.intStates[12]);
				int length = 10 + GameScreen.rodOffsets[(dirIdx << 2) + 1];
				int startX = game.playerUnit.getDrawX() + GameScreen.rodOffsets[dirIdx << 2] + GameScreen.rodOffsets[(dirIdx << 2) + 2];
				int startY = game.playerUnit.getDrawY() + GameScreen.rodOffsets[(dirIdx << 2) + 1] - length + game.playerUnit.sinkDepth;
				int percent = 100 * game.lineTension / GameEngine.tensionLimits[game.rodTier];
				int colorIndex = Math.min(GameEngine.palette.length - 1, percent * GameEngine.palette.length / 100);
				g.setColor(GameEngine.palette[colorIndex]);
				g.drawLine(startX + offsetX, startY + offsetY, screenX + offsetX, screenY + GameScreen.hookOffsets[GameMidlet.getFrameAnim(spriteId, spriteFrame)] + drawY);
				break;
			}
			default:
				break;
			}

			if(hasTrait(512) && sinkDepth > 0) {
				game.popClip(g);
			}

		}
	}

	/**
	 * Removal is only queued, so the rest of the current update and draw still run on this unit.
	 */
	public final void removeFromGame() {
		game.queueRemove(this);
	}

	/**
	 * A bare type-0 unit without arrays, used as a child icon. Calls that touch intStates or
	 * boolStates would fail on it.
	 */
	public static final MapUnit createSpriteUnit(int spriteIndex) {
		MapUnit sprite = new MapUnit();
		sprite.spriteId = spriteIndex;
		sprite.spriteWidth = GameMidlet.getAnimWidth(spriteIndex);
		sprite.spriteHeight = GameMidlet.getAnimHeight(spriteIndex);
		return sprite;
	}

	/**
	 * spriteSlot keeps the plain slot number, which is compared and reused elsewhere; spriteFrame
	 * holds the packed form.
	 */
	public final void setSpriteFrame(int slot) {
		spriteSlot = slot;
		spriteFrame = GameMidlet.encodeFrame(slot);
	}

	public final int getVariantCount() {
		return GameMidlet.getAnimCount(spriteId);
	}

	public final void setVariant(int column) {
		spriteFrame = GameMidlet.packPosition(spriteId, spriteFrame, column);
	}

	public final void advanceAnimation() {
		if(spriteId >= 0) {
			spriteFrame = GameMidlet.advanceFrame(spriteId, spriteFrame, speedScale);
		}

	}

	public final void drawSprite(Graphics g, int offsetX, int offsetY) {
		if(spriteId >= 0) {
			GameMidlet.drawLayer(g, spriteId, spriteFrame, screenX + offsetX, screenY + offsetY);
		}

	}

	public static final void drawFrame(Graphics g, int animId, int frame, int x, int y) {
		GameMidlet.drawLayer(g, animId, frame, x, y);
	}

}

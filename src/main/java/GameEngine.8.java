import java.util.Vector;

public final class GameEngine {
	public static byte[][] byteRows;

	public static final int[] channelValues = { 128, 128, 128 };

	public static final byte[] levelIds = { 1, 2, 3 };

	public static final byte[] doorCodes = { 70, 71 };

	public static byte[] unsellableCodes;

	// Objetos especiales que no se listan
	public static final byte[] specialCodes = { 72, 73, 74, 75, 76, 77 };

	public static byte[] roomCodes;

	public static final byte[] equipmentCodes = { 2, 3, 12, 13, 0, 4, 14, 15 };

	public static final byte[] upgradeCodes = { 4, 14, 15, 3, 12, 13 };

	public static final byte[] armorCodes = { 4, 14, 15 };

	public static final byte[] weaponCodes = { 3, 12, 13 };

	public static byte[] primaryFilterCodes;

	public static final byte[] secondaryFilterCodes = { 55 };

	public static byte[] upgradeTiers;

	public static final byte[] bundleCodes = { 54, 5, 55, 10 };

	public static short[] costs;

	public static final byte[][] codePairs = { { 4, 2 }, { 14, 2 }, { 15, 2 }, { 2, 3 }, { 3, 0 },
			{ 12, 0 }, { 13, 0 }, { 0, 1 } };

	public static byte[][] extraTables;

	public static final byte[] fixedCodes;

	public static byte[] extraCodes;

	public static byte[] grades;

	public static byte[] enemyKinds;

	public static byte[] enemyTraits;

	public static short[] valueTable;

	public static final short[][] shortTables;

	public static GameEngine instance;

	public int status;

	public boolean active;

	public Widget widget;

	public Node[] actionQueue = new Node[11];

	public Widget[] widgets = new Widget[12];

	public static Sprite sprite;

	public static Sprite imgShield;

	public int gold;

	public int animFrame;

	public String title;

	public String[] lines;

	public boolean[] flagsA;

	public int[] cursorIndex;

	public boolean[] dimmed;

	public boolean[] flags;

	public boolean hasCursor;

	public boolean closable;

	public int[] actionTargets;

	public int[] actionCounts;

	public int dialogIndex;

	public short[] obstacleXs;

	public short[] obstacleYs;

	public short[] equipCodes;

	public boolean[] foundMonsters = new boolean[40];

	public boolean[] bonusFlags = new boolean[6];

	public boolean[] foundAmulets = new boolean[10];

	public short[] counters = new short[40];

	public short[] actionTable = new short[0];

	public int difficulty = -1;

	public int armorSlot = -1;

	// =============================================================================
	// Recoge el frame del siguiente nodo de cada cola de acciones (tipo 11, valor 2 o 3)
	// =============================================================================
	public final Frame[] collectCandidates() {
		Frame[] candidateNodes = new Frame[11];
		for (int i = 0; i < 11; i++) {
			Node parentNode;
			if ((parentNode = actionQueue[i]) != null && parentNode.cursor < parentNode.childCount() - 1) {
				Node n;
				if ((n = parentNode.children[parentNode.cursor + 1]) != null && n.frame != null
						&& n.frame.index == 11) {
					if (n.frame.intValues[0] == 2 || n.frame.intValues[0] == 3) {
						candidateNodes[i] = n.frame;
					}
				}
			}
		}

		return candidateNodes;
	}

	// =============================================================================
	// Trunca el texto y le añade "..." si supera el ancho indicado
	// =============================================================================
	public final String fitText(String item, int width) {
		if (GameUtil.stringWidth(GameScreen.enabled ? null : GameScreen.smallFont, item) > width) {
			int wDotDotDot = GameUtil.stringWidth(GameScreen.enabled ? null
					: GameScreen.smallFont, "...");
			do {
				item = item.substring(0, item.length() - 3);
			} while (GameUtil.stringWidth(GameScreen.enabled ? null
							: GameScreen.smallFont, item) > width - wDotDotDot);

			item = new StringBuffer().append(item).append("...").toString();
		}
		return item;
	}

	// =============================================================================
	// Apunta los strings que se van a representar en el menú (array lines)
	// =============================================================================
	public final void buildMenuLines() {
		int wText = 167 - (imgShield.width + GameUtil.scale(8));
		int wItems = wText - GameUtil.stringWidth(GameScreen.enabled ? null
				: GameScreen.smallFont, " ") + 0;

		clearSelection();
		Vector linesAux = new Vector();
		Vector flagsAux = null;
		Vector cursorIndexAux = null;
		Vector dimmedAux = null;
		Vector selectableAux = null;
		switch (animFrame) {
			case 0 :
				selectableAux = new Vector();
				cursorIndexAux = new Vector();
				if (obstacleXs.length == 0) {
					hasCursor = false;
					linesAux.addElement(GameMidlet.getText(54));
				} else {
					flagsAux = new Vector();
					hasCursor = true;
					for (int i = 0; i < obstacleXs.length; i++)
						// Los objetos especiales no se listan
						if (!GameUtil.contains(obstacleXs[i], specialCodes)) {
							linesAux.addElement(fitText(new StringBuffer().append(obstacleYs[i]).append(" x ")
											.append(itemName(obstacleXs[i])).toString(), wItems));
							flagsAux.addElement(new Boolean(isItemFlagged(obstacleXs[i])));
							selectableAux.addElement(new Boolean(true));
							cursorIndexAux.addElement(new Integer(i));
						}
				}

				break;
			case 1 : {
					selectableAux = new Vector();
					for (int i = 0; i < equipCodes.length; i++)
						if (!isHidden(equipCodes[i])) {
							linesAux.addElement(fitText(itemName(equipCodes[i]), wText));
							selectableAux.addElement(new Boolean(true));
							String itemStatsText = GameUtil.contains(equipCodes[i], armorCodes)
												? GameMidlet.getFormattedTextByIds(77 + GameUtil
																					.indexOf(equipCodes[i], equipmentCodes) + 1, new int[] { 87 })
												: GameUtil.contains(equipCodes[i], weaponCodes)
													? GameMidlet.getFormattedTextByIds(77 + GameUtil.indexOf(equipCodes[i], equipmentCodes) + 1, new int[] { 86 })
													: GameMidlet.getFormattedText(77 + GameUtil.indexOf(equipCodes[i], equipmentCodes) + 1, null, null);

							String[] aux = GameUtil.wrapText(itemStatsText, wItems, GameScreen.enabled ? null
																								: GameScreen.smallFont);
							for (int j = 0; j < aux.length; j++) {
								linesAux.addElement(new StringBuffer().append(" ").append(aux[j]).toString());
								selectableAux.addElement(new Boolean(false));
							}
						}

					if (linesAux.size() == 0)
						linesAux.addElement(GameMidlet.getText(55));

					break;
				}
			case 3 : {
					int cont = 0;
					selectableAux = new Vector();
					Frame[] objects = collectCandidates();
					for (int i = 0; i < objects.length; i++)
						if (objects[i] != null) {
							cont++;
						}

					if (cont == 0) {
						linesAux.addElement(GameMidlet.getText(56));
						selectableAux.addElement(new Boolean(false));
					} else {
						dimmedAux = new Vector();
						int shown = 0;
						Frame object;
						for (int i = 0; shown < cont; i++)
							// Puede haber huecos en el array que se deben ignorar
							if (objects[i] != null) {
								object = objects[i];
								boolean canOpen = canOpen(object);
								linesAux.addElement(roomName(i));
								dimmedAux.addElement(new Boolean(!canOpen));
								selectableAux.addElement(new Boolean(true));
								if (object.bottomNode != null
										&& object.bottomNode.typeId == 1001 + 6
										|| object.offsetY != -1
										&& object.offsetY == 1001 + 6) {
									linesAux.addElement(fitText(new StringBuffer().append(" ")
																					.append(GameMidlet.getText(263))
																					.toString(), wItems));
									dimmedAux.addElement(new Boolean(!canOpen));
									selectableAux.addElement(new Boolean(false));
								} else
									for (int j = 0; j < object.intRows[0].length; j++) {
										int code = object.intRows[0][j];
										int amount = object.intRows[1][j];
										if (object.intValues[0] == 2) {
											if (GameUtil.contains(code, specialCodes)) {
												linesAux.addElement(fitText(new StringBuffer().append(" ")
																								.append(GameMidlet
																												.getFormattedTextByArgs(57,
																																				new String[] { roomName(GameUtil
																																										.lookup(roomCodes,
																																												code)) }))
																								.toString(), wItems));
											} else {
												linesAux.addElement(fitText(new StringBuffer().append(" ")
																								.append(Math.min(itemCount(code),
																																amount))
																								.append("/").append(amount)
																								.append(" ").append(itemName(code))
																								.toString(), wItems));
											}
										} else {
											linesAux.addElement(fitText(new StringBuffer().append(" ")
																							.append(Math.min(counters[code],
																													amount))
																							.append("/").append(amount)
																							.append(" ").append(monsterName(code))
																							.toString(), wItems));
										}

										dimmedAux.addElement(new Boolean(!canOpen));
										selectableAux.addElement(new Boolean(false));
									}

								shown++;
							}

					}

					break;
				}
			case 4 : {
					dimmedAux = new Vector();
					selectableAux = new Vector();
					if (hasCursor) {
						flagsAux = new Vector();
						cursorIndexAux = new Vector();
					}

					int currentPos = 0;
					int nAction = 0;
					// Cada acción: nº de requisitos, pares (código, cantidad), nº de resultados, pares (código, cantidad)
					for (; currentPos < actionTable.length; nAction++) {
						boolean good = false;
						Vector objectStatesNeededMessages = new Vector();
						StringBuffer actionsToBeDoneWhenMessage = new StringBuffer();
						int actionsDone = 0;

						int statesLimit;
						short nObjectsHandled = actionTable[currentPos++];
						for (statesLimit = currentPos + (nObjectsHandled << 1); currentPos < statesLimit; currentPos += 2) {
							short code = actionTable[currentPos];
							short amount = actionTable[currentPos + 1];
							if (hasItems(code, amount)) {
								actionsDone++;
							}

							objectStatesNeededMessages.addElement(new StringBuffer().append(" ").append(amount)
																					.append(" x ").append(itemName(code))
																					.toString());
						}

						boolean selectable = actionsDone == nObjectsHandled;
						int nResults = actionTable[currentPos++] << 1;
						for (statesLimit = currentPos + nResults; currentPos < statesLimit; currentPos += 2) {
							short code = actionTable[currentPos];
							short amount = actionTable[currentPos + 1];
							if (dialogIndex == -1 || dialogIndex == 0
									&& GameUtil.contains(code, primaryFilterCodes) || dialogIndex == 1
									&& GameUtil.contains(code, secondaryFilterCodes)) {
								good = true;
							}

							actionsToBeDoneWhenMessage.append(itemName(code));
							if (amount > 1) {
								actionsToBeDoneWhenMessage.append(new StringBuffer().append(" x ")
																					.append(amount).toString());
							}
						}

						if (!hasCursor || selectable && good) {
							linesAux.addElement(fitText(actionsToBeDoneWhenMessage.toString(), wText));
							dimmedAux.addElement(new Boolean(!selectable));
							selectableAux.addElement(new Boolean(true));
							if (hasCursor) {
								cursorIndexAux.addElement(new Integer(nAction));
								flagsAux.addElement(new Boolean(selectable));
							}

							for (int k = 0; k < objectStatesNeededMessages.size(); k++) {
								linesAux.addElement(fitText((String) objectStatesNeededMessages.elementAt(k), wItems));
								dimmedAux.addElement(new Boolean(!selectable));
								selectableAux.addElement(new Boolean(false));
								if (hasCursor) {
									cursorIndexAux.addElement(new Integer(nAction));
									flagsAux.addElement(new Boolean(selectable));
								}
							}
						}
					}

					if (linesAux.size() == 0) {
						String fromText;
						if (closable) {
							if (dialogIndex == 0) {
								fromText = GameMidlet.getText(60);
							} else {
								fromText = GameMidlet.getText(61);
							}
						} else if (dialogIndex == 0) {
							fromText = GameMidlet.getText(58);
						} else {
							fromText = GameMidlet.getText(59);
						}

						String[] actionAux = GameUtil.wrapText(fromText, 166, GameScreen.enabled ? null
																					: GameScreen.smallFont);
						for (int k = 0; k < actionAux.length; k++) {
							linesAux.addElement(actionAux[k]);
							selectableAux.addElement(new Boolean(true));
						}

						hasCursor = false;
						dimmedAux = null;
					}
					break;
				}
			case 5 : {
					selectableAux = new Vector();
					int count = 0;
					int nItems = foundMonsters.length + bonusFlags.length
							+ foundAmulets.length;
					// Número de la entrada en la lista completa
					int number = 0;

					for (int i = 0; i < foundMonsters.length; i++, number++)
						if (foundMonsters[i]) {
							String copyMessage = new StringBuffer().append(number + 1)
																	.append(". ").append(monsterName(i)).toString();
							String[] aux = GameUtil.wrapText(copyMessage, wItems, GameScreen.enabled ? null
																								: GameScreen.smallFont);
							for (int k = 0; k < aux.length; k++) {
								linesAux.addElement(new StringBuffer().append(" ").append(aux[k]).toString());
								selectableAux.addElement(new Boolean(false));
							}

							copyMessage = new StringBuffer().append(kindText(enemyKinds[number])).append(", ")
															.append(traitText(enemyTraits[number])).append(", ")
															.append(gradeText(number)).toString();
							aux = GameUtil.wrapText(copyMessage, wItems, GameScreen.enabled ? null
																					: GameScreen.smallFont);
							for (int k = 0; k < aux.length; k++) {
								linesAux.addElement(new StringBuffer().append(" ").append(aux[k]).toString());
								selectableAux.addElement(new Boolean(false));
							}

							count++;
						} else {
							if (number >= 10 && number <= 19) {
								linesAux.addElement(new StringBuffer().append(number + 1).append(". ")
																		.append(GameMidlet.getText(62))
																		.toString());
							} else if (number >= 0 && number <= 9) {
								linesAux.addElement(new StringBuffer().append(number + 1).append(". ")
																		.append(GameMidlet.getText(63))
																		.toString());
							} else if (number >= 30 && number <= 39) {
								linesAux.addElement(new StringBuffer().append(number + 1).append(". ")
																		.append(GameMidlet.getText(67))
																		.toString());
							} else {
								linesAux.addElement(new StringBuffer().append(number + 1).append(". ")
																		.append(GameMidlet.getText(64))
																		.toString());
							}

							selectableAux.addElement(new Boolean(true));
						}

					for (int i = 0; i < bonusFlags.length; i++, number++)
						if (bonusFlags[i]) {
							linesAux.addElement(new StringBuffer().append(number + 1).append(". ")
																	.append(itemName(26 + i)).toString());
							selectableAux.addElement(new Boolean(true));
							String costStat = new StringBuffer()
												.append(GameMidlet.getFormattedTextByArgs(68,
																							new String[] { new StringBuffer().append("")
																																.append(costs[26 + i])
																																.toString() }))
												.append(", ").append(GameMidlet.getText(74)).toString();

							String[] aux = GameUtil.wrapText(costStat, wItems, GameScreen.enabled ? null
																							: GameScreen.smallFont);
							for (int k = 0; k < aux.length; k++) {
								linesAux.addElement(new StringBuffer().append(" ").append(aux[k]).toString());
								selectableAux.addElement(new Boolean(false));
							}

							count++;
						} else {
							linesAux.addElement(new StringBuffer().append(number + 1).append(". ")
																	.append(GameMidlet.getText(65)).toString());
							selectableAux.addElement(new Boolean(true));
						}

					for (int i = 0; i < foundAmulets.length; i++, number++)
						if (foundAmulets[i]) {
							int code = 16 + i;
							linesAux.addElement(new StringBuffer().append(number + 1)
																	.append(". ").append(itemName(code)).toString());
							selectableAux.addElement(new Boolean(true));
							String costStat;
							if (code >= 21 && code <= 25) {
								costStat = new StringBuffer().append(GameMidlet.getText(73))
																.append(", ").append(effectText(code)).toString();
							} else {
								costStat = new StringBuffer().append(GameMidlet
																				.getFormattedTextByArgs(68,
																										new String[] { new StringBuffer()
																														.append("")
																														.append(costs[code])
																														.toString() }))
															.append(", ").append(effectText(code)).toString();
							}

							String[] aux = GameUtil.wrapText(costStat, wItems, GameScreen.enabled ? null
																							: GameScreen.smallFont);
							for (int k = 0; k < aux.length; k++) {
								linesAux.addElement(new StringBuffer().append(" ").append(aux[k]).toString());
								selectableAux.addElement(new Boolean(false));
							}

							count++;
						} else {
							linesAux.addElement(new StringBuffer().append(number + 1)
																	.append(". ").append(GameMidlet.getText(66))
																	.toString());
							selectableAux.addElement(new Boolean(true));
						}

					// Progreso
					int percentage = 100 * count / nItems;
					title = new StringBuffer().append(GameMidlet.getText(51))
											.append(" (").append(percentage).append("%)").toString();
					break;
				}
			case 6 : // Menú Tienda
				flagsAux = new Vector();
				cursorIndexAux = new Vector();
				dimmedAux = new Vector();
				selectableAux = new Vector();
				for (int i = 0; i < actionTargets.length; i++) {
					// Solo se muestran los que quedan disponibles
					if (actionCounts[i] != -1 && actionCounts[i] <= 0) {
						continue;
					}

					boolean handled = true;
					int j;
					if (GameUtil.contains(actionTargets[i], upgradeCodes)) {
						// No se muestran mejoras de nivel igual o inferior al actual
						j = actionTargets[i];
						int current = GameUtil.lookup(upgradeTiers, j);
						refreshEquipment();
						if (GameUtil.contains(j, armorCodes)) {
							if (current <= armorSlot) {
								handled = false;
							}
						} else if (GameUtil.contains(j, weaponCodes)) {
							if (current <= difficulty) {
								handled = false;
							}
						}
					} else if (GameUtil.contains(actionTargets[i], equipmentCodes)) {
						if (isOwned(actionTargets[i])) {
							handled = false;
						}
					}

					if (handled) {
						String actionTargetString;
						j = GameUtil.lookup(bundleCodes, actionTargets[i]);
						if (j == -1) {
							j = 1;
							// Pinta el nombre del objeto
							actionTargetString = fitText(itemName(actionTargets[i]), wItems);
						} else {
							// Pinta la cantidad de objetos y su nombre
							actionTargetString = fitText(new StringBuffer().append(j).append(" x ")
																			.append(itemName(actionTargets[i])).toString(), wItems);
						}

						linesAux.addElement(actionTargetString);
						boolean disabled = itemCount(actionTargets[i]) >= 9999;
						boolean canDoThis = !disabled && gold >= j * costs[actionTargets[i]];

						flagsAux.addElement(new Boolean(canDoThis));
						cursorIndexAux.addElement(new Integer(i));
						dimmedAux.addElement(new Boolean(!canDoThis));
						selectableAux.addElement(new Boolean(true));
						if (disabled) {
							linesAux.addElement(new StringBuffer().append(" ")
																	.append(GameMidlet.getText(72))
																	.toString());
						} else {
							int aux = j == -1 ? costs[actionTargets[i]] : j
											* costs[actionTargets[i]];
							linesAux.addElement(GameMidlet.getFormattedTextByArgs(69,
																					new String[] { new StringBuffer().append("")
																														.append(aux)
																														.toString() }));
						}

						flagsAux.addElement(new Boolean(canDoThis));
						cursorIndexAux.addElement(new Integer(i));
						dimmedAux.addElement(new Boolean(!canDoThis));
						selectableAux.addElement(new Boolean(false));
					}
				}

				if (linesAux.size() == 0) {
					hasCursor = false;
					linesAux.addElement(GameMidlet.getText(70));
				} else {
					hasCursor = true;
				}
				break;
			case 7 : // Menú Tienda
				flagsAux = new Vector();
				cursorIndexAux = new Vector();
				selectableAux = new Vector();
				for (int i = 0; i < obstacleXs.length; i++)
					if (!(GameUtil.contains(obstacleXs[i], unsellableCodes) || GameUtil.contains(obstacleXs[i], specialCodes))) {
						linesAux.addElement(fitText(new StringBuffer().append(obstacleYs[i])
																		.append(" x ")
																		.append(itemName(obstacleXs[i])).toString(), wItems));
						flagsAux.addElement(new Boolean(true));
						cursorIndexAux.addElement(new Integer(i));
						selectableAux.addElement(new Boolean(true));
						linesAux.addElement(new StringBuffer().append(" ")
																.append(GameMidlet.getFormattedTextByArgs(69,
																											new String[] { new StringBuffer()
																																	.append("")
																																	.append(costs[obstacleXs[i]])
																																	.toString() }))
																.toString());
						flagsAux.addElement(new Boolean(true));
						cursorIndexAux.addElement(new Integer(i));
						selectableAux.addElement(new Boolean(false));
					}

				if (linesAux.size() == 0) {
					hasCursor = false;
					linesAux.addElement(GameMidlet.getText(71));
				} else {
					hasCursor = true;
				}
				break;
		}

		lines = new String[linesAux.size()];
		linesAux.copyInto(lines);

		if (flagsAux != null) {
			flags = new boolean[flagsAux.size()];
			for (int i = 0; i < flags.length; i++) {
				flags[i] = ((Boolean) flagsAux.elementAt(i)).booleanValue();
			}
		}

		if (cursorIndexAux != null) {
			cursorIndex = new int[cursorIndexAux.size()];
			for (int i = 0; i < cursorIndex.length; i++) {
				cursorIndex[i] = ((Integer) cursorIndexAux.elementAt(i)).intValue();
			}
		}

		if (dimmedAux != null) {
			dimmed = new boolean[dimmedAux.size()];
			for (int i = 0; i < dimmed.length; i++) {
				dimmed[i] = ((Boolean) dimmedAux.elementAt(i)).booleanValue();
			}
		}

		if (selectableAux != null) {
			flagsA = new boolean[selectableAux.size()];
			for (int i = 0; i < flagsA.length; i++) {
				flagsA[i] = ((Boolean) selectableAux.elementAt(i)).booleanValue();
			}
		}
	}

	public final String gradeText(int index) {
		if (grades[index] == 0)
			return GameMidlet.getText(74);
		else if (grades[index] == 1)
			return GameMidlet.getText(75);
		else
			return GameMidlet.getText(76);
	}
}

/*
 * Runs time-sliced A* path searches over the MapView cell grid for requests queued in a ring of
 * 6-short slots. Callers add or change requests with enqueueRequest and updateRequest, poll
 * getNodeState and copy finished paths with readPath. Repeated calls to stepPathSearch either
 * start the next pending slot or continue the running search for about 70 ms. Visited cells are
 * marked with bit 128 in MapView.cells and cleared when a search ends. pathData is allocated in
 * reset, not in the static initializer, so reset must run before any search can finish. Zone
 * rectangles let requests whose ends lie in different zones be refused up front.
 */
package unnamed;

import java.io.IOException;

public final class PathFinder implements UiLayout {
	/**
	 * Ring of 120 slots of 6 shorts: state (0 queued, 1 searching, 2 done, -1 released), start x,
	 * start y, goal x, goal y, and path length in bytes (-1 until written); coordinates are 8
	 * units per cell.
	 */
	static short[] nodeData;
	static int readPos;
	static int writePos;
	/**
	 * One 256-byte row per slot, indexed by slot / 6, holding x,y byte pairs from the goal back to
	 * the start.
	 */
	static byte[][] pathData;
	private static boolean searching;
	private static boolean stopRequested;
	/**
	 * Pool of up to 8000 nodes of 4 shorts each: cell index, total cost (cost so far plus
	 * estimate), estimate and parent node offset (-1 for the root); nodes are referred to by their
	 * offset, index * 4.
	 */
	private static short[] searchNodes;
	private static int nodeCount;
	/**
	 * Offsets of open nodes, kept unordered because selection scans the whole list.
	 */
	private static short[] openList;
	private static int openCount;
	private static int startX;
	private static int startY;
	private static int startIndex;
	private static int goalX;
	private static int goalY;
	private static int goalIndex;
	/**
	 * Up to 10 records of 6 shorts: id, left, top, right, bottom and zone number.
	 */
	private static short[] zones;
	private static int zoneCount;

	static {
		nodeData = new short[720];
		readPos = 0;
		writePos = 0;
		searching = false;
		stopRequested = false;
		searchNodes = new short[32000];
		nodeCount = 0;
		openList = new short[1600];
		openCount = 0;
		startX = 0;
		startY = 0;
		startIndex = 0;
		goalX = 0;
		goalY = 0;
		goalIndex = 0;
		zones = new short[60];
	}

	/**
	 * Nulling the rows and collecting before reallocating lets the old buffers be reclaimed before
	 * the new ones take memory; zones are dropped by zeroing zoneCount.
	 */
	public static void reset() {
		readPos = 0;
		writePos = 0;
		searching = false;
		stopRequested = false;
		openCount = 0;
		nodeCount = 0;
		nodeData = null;
		if (pathData != null) {
			for (int row = 0; row < 120; ++row) {
				pathData[row] = null;
			}
			pathData = null;
		}

		System.gc();
		nodeData = new short[720];
		pathData = new byte[120][256];
		zoneCount = 0;
	}

	public static void stepPathSearch() {
		if (!searching) {
			if (readPos != writePos) {
				// Advances first, so the slot at the old readPos is never taken again, and skips
				// released slots up to writePos.
				do {
					readPos = (6 + readPos) % 720;
					if (nodeData[readPos] != -1) {
						break;
					}
				} while (readPos != writePos);

				if (nodeData[readPos] != -1) {
					int slot = readPos;
					nodeData[slot] = 1;
					startX = nodeData[slot + 1] / 8;
					startIndex = startX + (startY = nodeData[slot + 2] / 8) * MapView.cellCols;
					goalX = nodeData[slot + 3] / 8;
					goalY = nodeData[slot + 4] / 8;
					// Each end is replaced by the free cell MapView.findFreeCell reports; if
					// either lookup fails no search starts.
					if (MapView.findFreeCell(startX, startY, 7)) {
						startIndex = (startY = MapView.resultY) * MapView.cellCols + (startX = MapView.resultX);
						if (MapView.findFreeCell(goalX, goalY, 7)) {
							goalIndex = (goalY = MapView.resultY) * MapView.cellCols + (goalX = MapView.resultX);
							// Start and goal in the same cell finish at once with no path written.
							if (startIndex == goalIndex) {
								nodeData[slot] = 2;
								return;
							}

							searching = true;
							stopRequested = false;
							pushOpen(addSearchNode(startIndex, 0, 0, -1));
						}
					}
				}
			}

		} else {
			try {
				long lastTime = -1L;
				// time budget in milliseconds for one step
				long budget = 70L;

				while (searching) {
					if (stopRequested) {
						searching = false;
						stopRequested = false;
						break;
					}

					long now = System.currentTimeMillis();
					if (lastTime != -1L) {
						budget -= now - lastTime;
					}

					if (budget < 0L) {
						break;
					}

					lastTime = now;
					int bestPos = -1;
					short bestCost = 0;
					short bestEstimate = 0;

					// Picks the open node with the lowest total cost, ties going to the smaller
					// estimate.
					for (int pos = 0; pos < openCount; ++pos) {
						short node = openList[pos];
						short estimate = searchNodes[node + 2];
						short cost = searchNodes[node + 1];
						if (bestPos == -1 || cost < bestCost || cost == bestCost && estimate < bestEstimate) {
							bestCost = cost;
							bestEstimate = estimate;
							bestPos = pos;
						}
					}

					// An empty open list means the goal is unreachable, so the slot is released.
					if (bestPos == -1) {
						stopRequested = true;
						releaseNode(readPos);
					} else {
						short current = openList[bestPos];
						// Moving the last entry into the gap removes the node without shifting.
						if (openCount > 1) {
							openList[bestPos] = openList[openCount - 1];
						}

						--openCount;
						if ((searchNodes[current] & '\uffff') >= MapView.cellCount) {
							stopRequested = true;
							releaseNode(readPos);
						} else {
							// Bit 128 marks the cell closed so it is never expanded again.
							MapView.cells[searchNodes[current] & '\uffff'] |= 128;
							int cell = searchNodes[current] & '\uffff';
							if (cell == goalIndex) {
								nodeData[readPos] = 2;
								stopRequested = true;
								byte[] path = pathData[readPos / 6];
								int length = 0;
								int dirX = 0;
								int dirY = 0;

								// walk back from the goal, merging points that continue in the same direction
								for (int node = current; node != -1; node = searchNodes[node + 3]) {
									int index = searchNodes[node] & '\uffff';
									int x = index % MapView.cellCols;
									int y = index / MapView.cellCols;
									path[length] = (byte) x;
									path[length + 1] = (byte) y;
									if (length == 2) {
										dirX = x - (path[length - 2] & 255);
										dirY = y - (path[length - 1] & 255);
									} else if (length > 2) {
										int stepX = x - (path[length - 2] & 255);
										int stepY = y - (path[length - 1] & 255);
										if (stepX == dirX && stepY == dirY) {
											path[length - 2] = (byte) x;
											path[length - 1] = (byte) y;
											length -= 2;
										} else {
											path[length] = (byte) x;
											path[length + 1] = (byte) y;
											dirX = stepX;
											dirY = stepY;
										}
									}

									length += 2;
									// Stops at 256 bytes, the row size, so very long paths lose
									// their start end.
									if (length >= 256) {
										break;
									}
								}

								nodeData[readPos + 5] = (short) length;
							} else {
								short estimate = searchNodes[current + 2];
								// Total cost minus estimate gives the cost so far.
								int costSoFar = searchNodes[current + 1] - estimate;
								int cellX = cell % MapView.cellCols;
								int cellY = cell / MapView.cellCols;
								// Starts at the cell up and left; each dx step moves one cell
								// right and the row adjustment at the end of each dy pass lands on
								// the next row's left neighbour.
								int neighbour = cell - MapView.cellCols - 1;

								for (int dy = -1; dy < 2; ++dy) {
									for (int dx = -1; dx < 2; ++dx, ++neighbour) {
										if (dx != 0 || dy != 0) {
											int nextX = cellX + dx;
											int nextY = cellY + dy;
											// Neighbours must lie inside the grid, be unclosed and
											// have a terrain value (low 7 bits) no greater than 4.
											if (nextX >= 0 && nextY >= 0 && nextX < MapView.cellCols && nextY < MapView.cellRows && neighbour >= 0 && neighbour < MapView.cellCount && (MapView.cells[neighbour] & 128) == 0 && (MapView.cells[neighbour] & 127) <= 4) {
												int stepCost;
												// Diagonal steps cost 7, straight steps 5.
												if (dx != 0 && dy != 0) {
													stepCost = costSoFar + 7;
												} else {
													stepCost = costSoFar + 5;
												}

												// Seven times the larger axis distance: neighbour
												// (3,4) with goal (10,6) gives 7 * 7 = 49.
												int remaining = 7 * Math.max(Math.abs(nextX - goalX), Math.abs(nextY - goalY));
												int openPos = -1;

												for (int pos = openCount - 1; pos >= 0; --pos) {
													if ((searchNodes[openList[pos]] & '\uffff') == neighbour) {
														openPos = pos;
														break;
													}
												}

												// A node already open is re-parented only if this
												// route gives a lower total cost.
												if (openPos != -1) {
													short openNode = openList[openPos];
													if (searchNodes[openNode + 1] > stepCost + remaining) {
														searchNodes[openNode + 1] = (short) (stepCost + remaining);
														searchNodes[openNode + 2] = (short) remaining;
														searchNodes[openNode + 3] = current;
													}
												} else {
													int added;
													if ((added = addSearchNode(neighbour, stepCost + remaining, remaining, current)) != -1) {
														pushOpen(added);
													}
												}
											}
										}
									}

									neighbour += MapView.cellCols - 3;
								}
							}
						}
					}
				}

				if (!searching) {
					openCount = 0;
					// Turns the node count into a short count so every allocated node's cell can
					// be unmarked.
					nodeCount <<= 2;

					for (int pos = 0; pos < nodeCount; pos += 4) {
						if ((searchNodes[pos] & '\uffff') < MapView.cellCount) {
							MapView.cells[searchNodes[pos] & '\uffff'] &= 127;
						}
					}

					nodeCount = 0;
				}
			} catch (Exception e) {
				// Any failure during the step abandons the current request.
				stopRequested = true;
				releaseNode(readPos);
			}

		}

	}

	/**
	 * Returns the new slot offset, or -1 when both points lie in known but different zones or the
	 * ring is full; a point outside every zone always passes the zone check.
	 */
	public static int enqueueRequest(int x1, int y1, int x2, int y2) {
		int startZone = findZone(x1, y1);
		int goalZone = findZone(x2, y2);
		if (startZone != -1 && goalZone != -1 && startZone != goalZone) {
			return -1;
		} else {
			int slot;
			// The ring counts as full when the next slot would be readPos, so one slot always
			// stays unused.
			if ((slot = (6 + writePos) % 720) == readPos) {
				return -1;
			} else {
				writePos = (short) slot;
				nodeData[slot] = 0;
				nodeData[slot + 1] = (short) x1;
				nodeData[slot + 2] = (short) y1;
				nodeData[slot + 3] = (short) x2;
				nodeData[slot + 4] = (short) y2;
				nodeData[slot + 5] = -1;
				return slot;
			}
		}
	}

	/**
	 * A slot still queued is updated in place; otherwise it is released and a new request is
	 * queued, returning the new slot or -1.
	 */
	public static int updateRequest(int slot, int requestStartX, int requestStartY, int requestGoalX, int requestGoalY) {
		if (slot < 0 || slot >= 720) {
			return -1;
		} else if (nodeData[slot] == 0) {
			nodeData[slot + 1] = (short) requestStartX;
			nodeData[slot + 2] = (short) requestStartY;
			nodeData[slot + 3] = (short) requestGoalX;
			nodeData[slot + 4] = (short) requestGoalY;
			return slot;
		} else {
			releaseNode(slot);
			return enqueueRequest(requestStartX, requestStartY, requestGoalX, requestGoalY);
		}
	}

	/**
	 * Releasing a slot in state 1 also makes the running search stop at its next iteration.
	 */
	private static void releaseNode(final int slot) {
		if (nodeData[slot] == 1) {
			stopRequested = true;
		}

		nodeData[slot] = -1;
	}

	public static int getNodeState(final int slot) {
		return nodeData[slot];
	}

	/**
	 * Copies the last target.length path bytes, dropping goal-side points, and returns the offset
	 * of the final pair (the start cell) in target: a 10-byte path into a 6-byte target copies
	 * bytes 4 to 9 and returns 4; with no path it copies nothing and returns -2.
	 */
	public static int readPath(final int slot, final byte[] target) {
		byte[] path = pathData[slot / 6];
		int capacity = target.length;
		int from = 0;
		int count = 0;
		short length;
		if ((length = nodeData[slot + 5]) > capacity) {
			from = length - capacity;
		}

		for (int pos = from; pos < length; ++count) {
			target[count] = (path[pos]);
			++pos;
		}

		return count - 2;
	}

	/**
	 * Returns the new node's offset, or -1 with the search stopped once all 8000 nodes are used.
	 */
	private static int addSearchNode(final int cell, final int cost, final int estimate, final int parent) {
		if (nodeCount >= 8000) {
			stopRequested = true;
			return -1;
		} else {
			int offset = nodeCount << 2;
			searchNodes[offset] = (short) cell;
			searchNodes[offset + 1] = (short) cost;
			searchNodes[offset + 2] = (short) estimate;
			searchNodes[offset + 3] = (short) parent;
			++nodeCount;
			return offset;
		}
	}

	/**
	 * A full open list releases the current request, ending its search.
	 */
	private static int pushOpen(int node) {
		if (openCount >= 1600) {
			releaseNode(readPos);
			return -1;
		} else {
			openList[openCount++] = (short) node;
			return openCount - 1;
		}
	}

	/**
	 * Stores right and bottom as x + width and y + height; findZone treats both edges as inside.
	 */
	static void readZone(final DataReader reader) throws IOException {
		short id = reader.readShort();
		short x = reader.readShort();
		short y = reader.readShort();
		short width = reader.readShort();
		short height = reader.readShort();
		int zone = reader.read() & 255;
		int offset = zoneCount * 6;
		zones[offset] = id;
		zones[offset + 1] = x;
		zones[offset + 2] = y;
		zones[offset + 3] = (short) (x + width);
		zones[offset + 4] = (short) (y + height);
		zones[offset + 5] = (short) zone;
		++zoneCount;
	}

	/**
	 * Only the first record with a matching id is replaced; an unknown id changes nothing.
	 */
	static void updateZone(final int id, final int x, final int y, final int width, final int height, final int zone) {
		int end = zoneCount * 6;

		for (int offset = 0; offset < end; offset += 6) {
			if (zones[offset] == id) {
				zones[offset + 1] = (short) x;
				zones[offset + 2] = (short) y;
				zones[offset + 3] = (short) (x + width);
				zones[offset + 4] = (short) (y + height);
				zones[offset + 5] = (short) zone;
				return;
			}
		}

	}

	/**
	 * The first record containing the point wins; -1 means no zone.
	 */
	private static int findZone(int x, int y) {
		int zone = -1;
		int end = zoneCount * 6;

		for (int offset = 0; offset < end; offset += 6) {
			if (x >= zones[offset + 1] && x <= zones[offset + 3] && y >= zones[offset + 2] && y <= zones[offset + 4]) {
				zone = zones[offset + 5];
				break;
			}
		}

		return zone;
	}
}

package com.ibm.sleuth.logic.info.system;

// the buses of one chip; a connection point of -1 is not connected
public class TopoInfo {
	public static final int MC = 0, GX = 1, CHIP = 2, NODE = 3;
	public int generation;
	// GX 0-3, then MC 0-3
	public TopoConnection[] gxMcBuses;
	// to the chips of the node
	public TopoConnection[] chipBuses;
	// to the other nodes
	public TopoConnection[] nodeBuses;

	public int getConnectionPoint(int type, int index, int procVersion) {
		// MC entries follow the four GX entries, so MC 1 is entry 5.
		int i = (type == MC) ? index + 4 : index;
		// A missing array, an index past it or an empty slot all read as -1, the same as not
		// connected.
		if (gxMcBuses == null || i >= gxMcBuses.length || gxMcBuses[i] == null) {
			return -1;
		}
		return gxMcBuses[i].connectionPoint;
	}

	public static class TopoConnection {
		public int type;
		public int index;
		/**
		 * Stays -1 when the JSON has no connectionPoint.
		 */
		public int connectionPoint = -1;

		public String getName(int generation) {
			switch (type) {
			case MC:
				return "MC" + index;
			case GX:
				return "GX" + index;
			case CHIP:
				// Generation 7 uses one letter, so index 2 gives "Y" and an index above 3 throws.
				// Other generations give "X2".
				return (generation == 7) ? "WXYZ".substring(index, index + 1) : "X" + index;
			default:
				// NODE and any other type fall here.
				return (generation == 7) ? "ABC".substring(index, index + 1) : "A" + index;
			}
		}
	}
}

/*
 * Counts virtual processors per partition on one core and sums them over all partitions.
 */
package com.ibm.sleuth.gui.system;

import java.util.HashMap;
import java.util.Set;

// partition id -> virtual processors dispatched on one core
public class VProcMapping {
	public HashMap<Integer, Integer> vprocs = new HashMap<>();

	public Set<Integer> getLPARIDs() {
		return vprocs.keySet();
	}

	public int getLPARVPCount(int id) {
		// Unboxing throws NullPointerException for an id that is not in the map.
		return vprocs.get(id);
	}

	public int getTotalVCPU() {
		int total = 0;
		for (int count : vprocs.values()) {
			total += count;
		}
		return total;
	}
}

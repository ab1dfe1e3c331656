package com.ibm.sleuth.logic.info.system;

// what a system is made of
public class SysInfo {
	public String modelName, serialNumber, systemIP;
	public int totalNodes, chipsPerNode, coresPerChip, sysCores, chips;
	public SleuthInfo sleuthInfo;
	// partition id owning each core; below -2 there is no core
	public int[] coreOwners;
	// memory domains per node and chip
	public HVDomain[][] ai;
	public CoreAffinityInfo lparVProcInfo;
	public NodeTopoInfo[] nodeTopos;

	public static class SleuthInfo {
		public int clockFreq, procVersion, sampleRate;
		public String platform;
	}

	// a partition is shared unless it owns a core
	public static boolean LPAR_IS_SHARED(int id, SysInfo sys) {
		// An id that owns no core counts as shared, even one that is not in the system.
		for (int owner : sys.coreOwners) {
			if (owner == id) {
				return false;
			}
		}
		return true;
	}

	public HVDomain getHVDomain(int node, int chip) {
		// Node comes first, then chip. There is no bounds check.
		return ai[node][chip];
	}

	public boolean hasInterconnectData() {
		// Returns true as soon as any chip has a node bus, and false for a system with no nodes.
		for (NodeTopoInfo node : nodeTopos) {
			for (TopoInfo topo : node.topos) {
				if (topo.nodeBuses != null && topo.nodeBuses.length > 0) {
					return true;
				}
			}
		}
		return false;
	}

	// whether that node bus of that chip of node A reaches node B
	public boolean getNodeToNodeChipConnection(int nodeA, int nodeB, int chip, int bus) {
		TopoInfo.TopoConnection[] buses = nodeTopos[nodeA].topos[chip].nodeBuses;
		// Gives false rather than throwing when the chip has no node buses or bus is past them.
		// nodeA and chip must be in range.
		return buses != null && bus < buses.length && buses[bus].connectionPoint == nodeB;
	}
}

package com.ibm.sleuth.logic.info.system;

/**
 * SysInfo reads this as nodeTopos[node].topos[chip].
 */
public class NodeTopoInfo {
	public int startingChipID;
	// one a chip of the node
	public TopoInfo[] topos;
}

package com.ibm.sleuth.logic.info.system;

import com.ibm.sleuth.gui.system.VProcMapping;

// the virtual processors of the partitions on each core
public class CoreAffinityInfo {
	public VProcMapping[] cores;

	public VProcMapping getTotalVCPUMapping(int core) {
		// There is no bounds check; core must be below cores.length.
		return cores[core];
	}
}

/*
 * One decoded partition sample whose public fields are filled by name from a JSON line, with
 * nested objects for the partition's status and its processor entitlement.
 */
package com.ibm.sleuth.logic.info.lpar;

import com.ibm.sleuth.logic.info.SysletData;

// one sample of a partition's syslet
public class PartitionData extends SysletData {
	public String platform;
	public LparStatus ls;
	public ProcEntitlement pvms;
	public double cpi, mips, cpuUtil, totalxfer, totalEthUsed;
	/**
	 * Their length follows the JSON; a field absent from the line stays null.
	 */
	public double[] disks, ethUsed;
	public double lsuStallDcacheMissCPI, fxuCPI, gctCPI;
	public double lsuStallDcacheMissCPIPct, fxuCPIPct, gctCPIPct;
	public double l2CPI, l3CPI, l4CPI, locMemCPI, l21CPI, l31CPI, rl2l3CPI, rl4CPI, remMemCPI, dl2l3CPI, dl4CPI, disMemCPI;
	public double l2CPIPct, l3CPIPct, l4CPIPct, locMemCPIPct, l21CPIPct, l31CPIPct, rl2l3CPIPct, rl4CPIPct, remMemCPIPct,
			dl2l3CPIPct, dl4CPIPct, disMemCPIPct;

	public static class LparStatus {
		public String partName, partType, partMode;
	}

	// processors, in processor units
	public static class ProcEntitlement {
		public double ent, cap, ucap;
	}
}

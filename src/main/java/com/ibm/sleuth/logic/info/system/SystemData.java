package com.ibm.sleuth.logic.info.system;

import com.ibm.sleuth.logic.info.SysletData;

// one sample of a system's syslet
public class SystemData extends SysletData {
	public SysInfo sys;
	public double cecCPI, cecUtil, actualFreq;
	// per core
	public double[] utils;
	public EntitlementInfo ei;
	public LPARList ll;
	public BusUtilInfo bui;

	public static class EntitlementInfo {
		public LparEnt[] lparEnts;
	}

	// processors in hundredths
	public static class LparEnt {
		/**
		 * ent 140 means 1.4 processors.
		 */
		public int lpar_id, ent, cap, ucap;
		public double util;
	}

	public static class BusUtilInfo {
		// one a chip
		public BUZ[] chips;

		public BUZ getBuzForChip(int chip) {
			// A chip past the array gives null; a negative chip still throws.
			return (chip < chips.length) ? chips[chip] : null;
		}
	}
}

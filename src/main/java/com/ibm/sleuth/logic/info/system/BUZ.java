/*
 * Bus figures of one chip grouped by kind; the getters index the arrays directly, so a bad index
 * throws.
 */
package com.ibm.sleuth.logic.info.system;

// the utilization of a chip's buses
public class BUZ {
	public Bus[] mc, gxIn, gxOut, wxyz, abc;

	public Bus getMC(int i) {
		return mc[i];
	}

	public Bus getGX(int i, boolean in) {
		return in ? gxIn[i] : gxOut[i];
	}

	public Bus getWXYZ(int i) {
		return wxyz[i];
	}

	public Bus getABC(int i) {
		return abc[i];
	}

	public static class Bus {
		// percent
		public double util;
		// MB/s
		public double mb;
	}
}

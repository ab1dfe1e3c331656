/*
 * Decodes a partition syslet's lines into PartitionData records, with the base class's navigation.
 */
package com.ibm.sleuth.logic;

import com.ibm.sleuth.logic.info.lpar.PartitionData;

import java.io.InputStream;

public class PartitionDataBuffer extends DecoderDataBuffer<PartitionData> {

	public PartitionDataBuffer(String host, InputStream in) {
		super(host, in, PartitionData.class);
	}
}

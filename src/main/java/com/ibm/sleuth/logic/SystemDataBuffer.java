package com.ibm.sleuth.logic;

import com.ibm.sleuth.logic.info.system.SystemData;

import java.io.InputStream;

public class SystemDataBuffer extends DecoderDataBuffer<SystemData> {

	public SystemDataBuffer(String host, InputStream in) {
		super(host, in, SystemData.class);
	}

	@Override
	protected void received(SystemData data) {
		// the data of a system is known by the host it came from
		data.sys.systemIP = host;
	}
}

package com.ibm.sleuth.logic;

import com.ibm.sleuth.logic.info.SysletData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.json.bind.Jsonb;
import javax.json.bind.JsonbBuilder;

/*
 * decodes the records of a syslet stream, one a line, in its own thread,
 * and lets the GUI walk them forward or backward
 */
public class DecoderDataBuffer<T extends SysletData> implements Runnable {
	/**
	 * One shared Jsonb serves every buffer and both decoder threads.
	 */
	private static final Jsonb JSONB = JsonbBuilder.create();
	protected final String host;
	private final BufferedReader in;
	private final Class<T> type;
	private final List<T> records = new ArrayList<>();
	// index of the record returned last
	private int current = -1;
	private boolean forward = true;
	private boolean ended = false;
	/**
	 * Set on the GUI thread and read on the decoder thread, so it must be volatile.
	 */
	private volatile boolean updating = false;

	public DecoderDataBuffer(String host, InputStream in, Class<T> type) {
		this.host = host;
		this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		this.type = type;
	}

	public void startUpdating() {
		updating = true;
		new Thread(this, "decoder " + host).start();
	}

	public void stopUpdating() {
		updating = false;
	}

	public void run() {
		try {
			String line;
			// readLine blocks, so stopUpdating takes effect only after the next line arrives or
			// the stream ends.
			while (updating && (line = in.readLine()) != null) {
				// A line that does not parse ends the loop through the catch, and no later line is
				// read.
				T data = JSONB.fromJson(line, type);
				// Runs before the record is added, so readers see it only after the subclass has
				// changed it.
				received(data);
				synchronized (this) {
					records.add(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set on every exit, including after an exception, so getStopCode can report the end.
		synchronized (this) {
			ended = true;
		}
	}

	protected void received(T data) {
	}

	public synchronized T getNextData() {
		// Returns null without moving when there is no record in this direction, for example when
		// a live stream has nothing new yet.
		int next = forward ? current + 1 : current - 1;
		if (next < 0 || next >= records.size()) {
			return null;
		}
		current = next;
		return records.get(current);
	}

	// records left in the current direction
	public synchronized int getDataCount() {
		// With 5 records and current 2, this gives 2 forward and 2 backward. With current -1
		// forward, it gives all 5.
		return forward ? records.size() - 1 - current : current;
	}

	public synchronized void setDirection(boolean forward) {
		this.forward = forward;
	}

	// the next record is the first at or after the time
	public synchronized void setToTimestamp(long time) {
		int i = 0;
		// The scan stops at the first record at or after time, so records must be in rising
		// timestamp order.
		while (i < records.size() && records.get(i).timestamp < time) {
			i++;
		}
		// With timestamps 10, 20, 30 and time 15, i is 1. Forward sets current 0, backward sets
		// current 2, and either way the next record is 20. With time 40, forward returns null and
		// backward returns 30.
		current = forward ? i - 1 : Math.min(i + 1, records.size());
	}

	// 0 while more may come, 1 at the end of an ended stream, 2 at the first record
	public synchronized int getStopCode() {
		if (forward) {
			// Forward reports the end only once the stream has ended. Until then it returns 0 and
			// more records may arrive.
			return ended && current >= records.size() - 1 ? 1 : 0;
		}
		// This also holds before the first read, when current is -1.
		return current <= 0 ? 2 : 0;
	}
}

/*
 * Passes each line a downloader writes to an optional recording file and, through an in-memory
 * pipe, to the stream the GUI side reads. getGuiInputStream hands out the pipe's reading end, and
 * updateGuiStreamFile swaps it for a recording file. close stops logging and closes the pipe, so
 * the reader sees end of stream.
 */
package com.ibm.sleuth.logic;

import com.ibm.sleuth.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * carries the lines a downloader receives from a syslet to the GUI side,
 * and writes them to a recording file while logging
 */
public class StreamManager {
	private final String host;
	private final String extension;
	private final PipedOutputStream pipe = new PipedOutputStream();
	private InputStream guiStream;
	private OutputStream log = null;

	public StreamManager(String host, boolean logging, String extension) {
		this.host = host;
		this.extension = extension;
		try {
			// The pipe holds 65536 bytes; a write that finds it full waits for the reader to drain
			// it.
			guiStream = new PipedInputStream(pipe, 1 << 16);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (logging) {
			startLogging();
		}
	}

	public InputStream getGuiInputStream() {
		return guiStream;
	}

	// the GUI side reads a recording instead of the syslet
	public void updateGuiStreamFile(File file) {
		try {
			guiStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			// A missing recording becomes an empty stream, so its reader sees end of data at once.
			guiStream = new ByteArrayInputStream(new byte[0]);
		}
	}

	public void write(String line) throws IOException {
		byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
		// Locked with startLogging and stopLogging so a line never goes to a file being closed or
		// swapped; the pipe write happens outside the lock.
		synchronized (this) {
			if (log != null) {
				log.write(bytes);
			}
		}
		pipe.write(bytes);
	}

	public void close() {
		stopLogging();
		try {
			pipe.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void startLogging() {
		// Any open file is closed first, so a second call starts a new file.
		stopLogging();
		File dir = new File(Config.getProductLogsDirectory(), host);
		dir.mkdirs();
		// The name is the local time to the second, so two starts within one second reuse and
		// overwrite one file.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "." + extension;
		try {
			log = new FileOutputStream(new File(dir, name));
		} catch (IOException e) {
			// On failure log stays null, so lines still reach the pipe but are not recorded.
			e.printStackTrace();
		}
	}

	public synchronized void stopLogging() {
		if (log != null) {
			try {
				log.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			log = null;
		}
	}
}

package com.lanlarex.common.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Appends to the log file of the options; subclasses get preWrite before each write, to roll the
 * file when it grows too large.
 */
abstract class LogOutputStream extends OutputStream {

	protected final LogOptions _logOptions;
	protected final File _file;
	protected final File _bakFile;

	protected LogOutputStream(LogOptions logOptions) {
		_logOptions = logOptions;
		_file = new File(logOptions.getFilePath());
		_bakFile = new File(logOptions.getFilePath() + ".bak");
	}

	protected abstract int preWrite(byte[] bytes, int off, int len) throws IOException;

	@Override
	public void write(int b) throws IOException {
		// Only the low 8 bits of b are written, as OutputStream requires.
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] bytes, int off, int len) throws IOException {
		// Locks on this stream's File, so one write's roll and append finish before another write
		// through the same stream starts.
		synchronized (_file) {
			preWrite(bytes, off, len);
			// Opened per write in append mode, so after a roll the next write creates a new file.
			try (FileOutputStream out = new FileOutputStream(_file, true)) {
				out.write(bytes, off, len);
			}
		}
	}
}

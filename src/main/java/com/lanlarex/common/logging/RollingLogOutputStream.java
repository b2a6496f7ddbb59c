/*
 * Keeps a log file under its size limit. Before each write, preWrite adds the pending bytes to the
 * file length. If that exceeds the limit, the file is renamed to the backup, its contents from
 * byte 4096 are copied back, and the backup is deleted. The constructor first recovers a backup
 * left by an interrupted roll.
 */
package com.lanlarex.common.logging;

import com.integpg.system.JANOS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class RollingLogOutputStream extends LogOutputStream {
	
	public RollingLogOutputStream(LogOptions logOptions) throws FileNotFoundException {
		super(logOptions);
		if (_bakFile.exists()) {
			// If the log exists, the backup is a stale copy; otherwise the backup holds the only
			// data and becomes the log.
			if (_file.exists()) {
				JANOS.syslog("removing orphaned " + _bakFile.getPath() + " file left during rolling log logic");
				_bakFile.delete();
			} else {
				JANOS.syslog("saved orphaned " + _bakFile.getPath() + " file left during rolling log logic");
				_bakFile.renameTo(_file);
			}
		}
	}

	@Override
	protected int preWrite(byte[] bytes, int off, int len) throws IOException {
		// For example, limit 65536, length 65000 and len 600 give 65600, so the file rolls.
		if (_logOptions.getMaxFileSize() < _file.length() + len) {
			rollFile();
		}
		return 0;
	}
	
	private void rollFile() throws IOException {
		long start = System.currentTimeMillis();
		_file.renameTo(_bakFile);
		copyfile(_bakFile, 4096, _file, 0);
		_bakFile.delete();
		long elapsed = System.currentTimeMillis()-start;
		System.out.println(String.format("took %d to roll %s", elapsed, _file.getPath()));
	}

	private void copyfile(File srcFile, int srcPos, File dstFile, int dstPos) throws IOException {
		RandomAccessFile in = null;
		RandomAccessFile out = null;
		synchronized(_file) {
			try {
				boolean firstWrite = true;
				in = new RandomAccessFile(srcFile, "r");
				in.seek(srcPos);
				out = new RandomAccessFile(dstFile, "rw");
				out.seek(dstPos);
				byte[] buf = new byte[0x8000];
				int len;
				while ((len = in.read(buf, 0, buf.length)) > 0) {
					int pos = 0;
					if (firstWrite) {
						firstWrite = false;
						// skip the partial line left at the cut point
						for (int b = 0; b < len; b++) {
							// If the first chunk has no newline, pos stays 0 and the whole chunk
							// is kept.
							if ('\n' == buf[b]) {
								pos = b+1;
								break;
							}
						}
					}
					out.write(buf, pos, len-pos);
				}
			} catch (Exception ex) {
				System.err.println("Error copying file " + srcFile.getPath() + " to " + dstFile.getPath() + ": " + ex.toString());
				throw ex;
			} finally {
				if (null != in) {
					in.close();
				}
				if (null != out) {
					out.close();
				}
			}
		}
	}
}

/*
 * Holds a log path, forced to begin with a slash, and a size limit in bytes, which defaults to
 * 65536.
 */
package com.lanlarex.common.logging;

public class LogOptions {
	private final String _filePath;
	private int _maxFileSize = 0x10000;
	
	public LogOptions(String filePath) {
		if (!filePath.startsWith("/")) {
			filePath = "/" + filePath;
		}
		_filePath = filePath;
	}

	public String getFilePath() {
		return _filePath.toLowerCase();
	}

	public int getMaxFileSize() {
		return _maxFileSize;
	}

	public LogOptions setMaxFileSizeInKb(int maxFileSize) {
		// For example, 64 gives 65536 bytes; it returns this for chaining.
		_maxFileSize = maxFileSize * 1024;
		return this;
	}
}

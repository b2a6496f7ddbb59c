package com.lanlarex.common.logging;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

/**
 * A log file that, when the next write would pass its size limit, moves to a .bak file, replacing
 * an older one, and starts again. One logger per file name.
 */
public class BakFileLog extends Logger {

    /**
     * One BakFileLog per file name, so two writers to one file share a single stream.
     */
    private static final HashMap<String, BakFileLog> LOGGERS = new HashMap<>();

    private BakFileLog(LogOptions logOptions) {
        // Autoflush is on, so each println leaves the buffer and reaches the file at once.
        setPrintStream(new PrintStream(new BufferedOutputStream(new BakFileOutputStream(logOptions)), true));
    }

    /**
     * Synchronized so two threads asking for a new name at once still get the same logger.
     */
    public static synchronized Logger getLogger(String fileName) {
        BakFileLog logger = LOGGERS.get(fileName);
        if (null == logger) {
            logger = new BakFileLog(new LogOptions(fileName));
            LOGGERS.put(fileName, logger);
        }
        return logger;
    }

    @Override
    protected void flush() {
        _printStream.flush();
    }

    private static class BakFileOutputStream extends LogOutputStream {

        BakFileOutputStream(LogOptions logOptions) {
            super(logOptions);
        }

        @Override
        protected int preWrite(byte[] bytes, int off, int len) throws IOException {
            // Rolls when this write would pass the limit. Example: limit 1000, file 990, write 20
            // gives 1010 > 1000, so the file becomes .bak and the 20 bytes start a new file.
            if (_logOptions.getMaxFileSize() < _file.length() + len) {
                // The old .bak is deleted first, since renameTo may not replace an existing file.
                _bakFile.delete();
                _file.renameTo(_bakFile);
            }
            // LogOutputStream.write ignores this value.
            return 0;
        }
    }
}

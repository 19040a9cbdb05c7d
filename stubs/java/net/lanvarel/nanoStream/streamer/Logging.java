// Stands in for the closed nanoStream SDK (class Logging): level-filtered logging to logcat and
// the log settings handed to the streamer and the player.
package net.lanvarel.nanoStream.streamer;

import android.util.Log;

public class Logging {

    public enum LogLevel {
        ERROR(0, Log.ERROR),
        WARN(1, Log.WARN),
        INFO(2, Log.INFO),
        DEBUG(3, Log.DEBUG);

        private final int value;
        private final int priority;

        LogLevel(int value, int priority) {
            this.value = value;
            this.priority = priority;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Level and file-log switch (0 off, above 0 on); the log file lies in getLogPath().
     */
    public static class LogSettings {
        private final LogLevel logLevel;
        private final int logEnabled;
        private final String logPath;
        private final String logFileName;

        public LogSettings(LogLevel logLevel, int logEnabled) {
            this.logLevel = logLevel;
            this.logEnabled = logEnabled;
            this.logPath = System.getProperty("java.io.tmpdir", "");
            this.logFileName = "/nanoStream.log";
        }

        public LogLevel getLogLevel() {
            return logLevel;
        }

        public int getLogEnabled() {
            return logEnabled;
        }

        public String getLogPath() {
            return logPath;
        }

        public String getLogFileName() {
            return logFileName;
        }

        public int getLogLevelValue() {
            return logLevel.getValue();
        }
    }

    private static volatile LogLevel applicationLogLevel = LogLevel.INFO;
    private static volatile int logEnabled = 1;

    public static void setApplicationLogLevel(LogLevel level) {
        if (level != null) {
            applicationLogLevel = level;
        }
    }

    public static void enableLog(int enabled) {
        logEnabled = enabled;
    }

    public static void log(LogLevel level, String tag, String message) {
        log(level, tag, message, null);
    }

    /**
     * Writes to logcat when logging is on and the level is at or above the application level
     * (ERROR is the highest).
     */
    public static void log(LogLevel level, String tag, String message, Throwable throwable) {
        if (logEnabled <= 0 || level.value > applicationLogLevel.value) {
            return;
        }
        String text = throwable == null ? message : message + "\n" + Log.getStackTraceString(throwable);
        Log.println(level.priority, tag, text);
    }
}

/*
 * Holds one queued log call and replays it later against the owning AsyncLogger's log4j logger and
 * optional file writer, choosing methods through a level index table.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.logging.LogLevel;

// One log call queued by an AsyncLogger until its drain task writes it out.
class PendingLogRecord {
    private final AsyncLogger owner;
    private final String message;
    private final LogLevel level;
    private final Throwable throwable;

    PendingLogRecord(final AsyncLogger owner, final String message, final LogLevel level, final Throwable throwable) {
        this.owner = owner;
        this.message = message;
        this.level = level;
        this.throwable = throwable;
    }

    // Writes the record to the log4j logger and, when one is set, to the log file writer.
    void dispatch() {
        // Read once into a local so every check and call below uses the same writer.
        final AgentLogger3 target = owner.target;
        // Maps the level's ordinal through LEVEL_INDEX; 1 to 4 mean trace, debug, info and warn,
        // and anything else is handled as error or fatal.
        switch (LogLevelOrdinals.LEVEL_INDEX[level.ordinal()]) {
            // Trace goes only to log4j, never to the file writer.
            case 1:
                owner.logger.trace(message, throwable);
                break;
            case 2:
                owner.logger.debug(message, throwable);
                if (target != null) {
                    target.debug(message);
                }
                break;
            case 3:
                owner.logger.info(message, throwable);
                if (target != null) {
                    target.log(message);
                }
                break;
            case 4:
                owner.logger.warn(message, throwable);
                if (target != null) {
                    target.warn(message);
                }
                break;
            default:
                // FATAL and every other unmatched level share this branch; only FATAL gets log4j's
                // fatal call.
                if (level == LogLevel.FATAL) {
                    owner.logger.fatal(message, throwable);
                } else {
                    owner.logger.error(message, throwable);
                }
                if (target != null) {
                    target.log(message);
                }
                break;
        }
        // The throwable reaches the file writer separately, once, whatever the level.
        if (target != null && throwable != null) {
            target.logError(throwable);
        }
    }
}

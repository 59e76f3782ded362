/*
 * Answers whether four kinds of discovery and proxy messages should be logged. Each flag is cached
 * in static fields so program settings are not read on every log call. A flag starts at its
 * setting's default with timestamp -1 and is reread once more than CACHE_AGE_MS has passed since
 * the last read. A failed read falls back to the default.
 */
package com.fennerix.discovery;

import com.fennerix.setting.ProgramSettings;
import com.fennerix.setting.Setting;

public class LoggingSettings {

    /** How long to cache a boolean flag for */
    private static final long CACHE_AGE_MS = 60000;

    /**
     * A timestamp of -1 forces a read on the first call, because any current time exceeds -1 +
     * 60000.
     */
    private static long logJobMessagesTime = -1;
    private static boolean logJobMessages = ProgramSettings.LOGGING_DISCOVERY_JOB_MESSAGES.getDefaultValue();

    private static long logProxyMessagesTime = -1;
    private static boolean logProxyMessages = ProgramSettings.LOGGING_DISCOVERY_PROXY_MESSAGES.getDefaultValue();

    private static long logProxyMessagesIncomingTime = -1;
    private static boolean logProxyMessagesIncoming = ProgramSettings.LOGGING_PROXY_MESSAGES_INCOMING.getDefaultValue();

    private static long logProxyMessagesOutgoingTime = -1;
    private static boolean logProxyMessagesOutgoing = ProgramSettings.LOGGING_PROXY_MESSAGES_OUTGOING.getDefaultValue();

    public static boolean shouldLogJobMessages() {
        // Example: a read at t=1,000,000 ms keeps the cached value for every call up to
        // t=1,060,000; the first call after that reads again.
        if (System.currentTimeMillis() > logJobMessagesTime + CACHE_AGE_MS) {
            logJobMessages = getSetting(ProgramSettings.LOGGING_DISCOVERY_JOB_MESSAGES);
            logJobMessagesTime = System.currentTimeMillis();
        }
        return logJobMessages;
    }

    public static boolean shouldLogProxyMessages() {
        if (System.currentTimeMillis() > logProxyMessagesTime + CACHE_AGE_MS) {
            logProxyMessages = getSetting(ProgramSettings.LOGGING_DISCOVERY_PROXY_MESSAGES);
            logProxyMessagesTime = System.currentTimeMillis();
        }
        return logProxyMessages;
    }

    public static boolean shouldLogProxyMessagesIncoming() {
        if (System.currentTimeMillis() > logProxyMessagesIncomingTime + CACHE_AGE_MS) {
            logProxyMessagesIncoming = getSetting(ProgramSettings.LOGGING_PROXY_MESSAGES_INCOMING);
            logProxyMessagesIncomingTime = System.currentTimeMillis();
        }
        return logProxyMessagesIncoming;
    }

    public static boolean shouldLogProxyMessagesOutgoing() {
        if (System.currentTimeMillis() > logProxyMessagesOutgoingTime + CACHE_AGE_MS) {
            logProxyMessagesOutgoing = getSetting(ProgramSettings.LOGGING_PROXY_MESSAGES_OUTGOING);
            logProxyMessagesOutgoingTime = System.currentTimeMillis();
        }
        return logProxyMessagesOutgoing;
    }

    /**
     * Any exception from the settings lookup yields the setting's default. Callers still update
     * the timestamp, so that default is cached for a full minute, just like a value that was read.
     */
    private static boolean getSetting(Setting<Boolean> setting) {
        try {
            return ProgramSettings.instance().get(setting);
        } catch (Exception ignored) {
            return setting.getDefaultValue();
        }
    }

}

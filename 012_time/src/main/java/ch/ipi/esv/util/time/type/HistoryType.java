package ch.ipi.esv.util.time.type;

/**
 * Enumeration of the time frames future, current and past.
 */
public enum HistoryType {

    /**
     * Represents a time frame in the future.
     */
    FUTURE,

    /**
     * Represents the current time frame.
     */
    CURRENT,

    /**
     * Represents a time frame in the past.
     */
    PAST

}

package com.lordelia.jefactotymp3;

/**
 * The playlist manager's status, persisted by name and carried by name in the STATUS extra of its
 * broadcasts, where the screen reads it back with valueOf.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

package com.fenrorio.niemphatadida;

/**
 * The statuses of the playlist service, kept in its preferences so that others can read them.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * Loading and expanding each end in a result, an error or a cancel; saving has no cancelled
     * value.
     */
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

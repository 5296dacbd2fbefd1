package com.shopify.checkoutsheetkit;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Represents logging levels for Checkout Kit.
 *
 * <p>Used to control the verbosity of Checkout Kit's internal logging:</p>
 *
 * <ul>
 *   <li>{@link #DEBUG} - All log messages including debug information</li>
 *   <li>{@link #WARN} - Warning and error messages (excludes debug)</li>
 *   <li>{@link #ERROR} - Error messages only (excludes debug and warnings)</li>
 * </ul>
 */
public enum LogLevel {
    /**
     * Debug level logging.
     *
     * <p>Includes informational and verbose debugging messages.</p>
     */
    DEBUG,

    /**
     * Warn level logging.
     *
     * <p>Includes warning and error messages.</p>
     */
    WARN,

    /**
     * Error level logging.
     *
     * <p>Includes only error messages.</p>
     */
    ERROR;

    /**
     * Built once from values() in declaration order (DEBUG, WARN, ERROR), so callers share one
     * list instead of each call cloning a new array.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Returns the same cached instance every time; its ordinals run 0 to 2.
     */
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}

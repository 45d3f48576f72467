/*
 * Shared integer codes: 0 and negative values for non-HTTP results, plus HTTP status numbers.
 */
package com.calmevel.hyrz.network.koalahttp;

public interface KoalaHttpStatus {
    int OK = 0;
    int IO_ERROR = -101;
    int JSON_PARSER_ERROR = -102;
    // --- http status ---
    int SC_OK = 200;
    int PAGE_NOT_FOUND = 404;
    int USER_LOGOUT = 401;
    int REQUEST_LIMIT = 429;
}

/*
 * Parsed error body: a code string, optionally nested under an error field.
 */
package com.calmevel.hyrz.network.handler;

public class Error {
    public String code;
    public Error error;

    public Error() {
    }

    public Error(String code) {
        this.code = code;
    }
}

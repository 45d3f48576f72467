/*
 * Wraps a single token string.
 */
package com.calmevel.hyrz.network.response.model;

public class Token {

    public String token;
}

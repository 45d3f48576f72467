/*
 * Jump target described by a type string, a URL and an id.
 */
package com.calmevel.hyrz.network.response.model;

public class Jumpable {

    public String type;
    public String url;
    public String id;
}

/*
 * Invitation code with creation and use timestamps and the invited user.
 */
package com.calmevel.hyrz.network.response.model;

public class Invitation {

    public String id;
    public String code;
    public String created_ts;
    public String used_ts;
    public User invitee;
}

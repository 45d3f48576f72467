/*
 * Push payload that MyPushReceiver parses from the intent's JSON extra; only alert is used there,
 * as notification text.
 */
package com.calmevel.hyrz.controller;

import java.io.Serializable;

public class NotificationReceiverContent implements Serializable{

    public String	alert ;
    public String	badge ;
    public String	category ;
    public String	sound ;
    public String	title ;
    public Extras extras;

    public class Extras implements Serializable{
        public String	channel ;
        public String	topic_id ;
        public String	type ;

    }



}

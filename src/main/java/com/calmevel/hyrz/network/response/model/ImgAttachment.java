/*
 * Attachment subtype that also carries a nested attachment field.
 */
package com.calmevel.hyrz.network.response.model;

public class ImgAttachment extends Attachment {

    public Attachment attachment;

}

/*
 * Serializable paging hint with remaining and more values, both strings.
 */
package com.calmevel.hyrz.network.response.model;

import java.io.Serializable;

public class Meta implements Serializable {

    public String remaining;
    public String more;
}

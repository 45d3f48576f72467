/*
 * Adds no payload fields, leaving only the metadata inherited from BaseResponse.
 */
package com.calmevel.hyrz.network.response;

public class GeneralResponse extends BaseResponse  {
}

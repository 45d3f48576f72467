/*
 * Holds one serialisable draft block: a type tag, its content string and an aspect value.
 */
package com.calmevel.hyrz.persistence;

import java.io.Serializable;

public class TopicDraftContent implements Serializable {
    public String type;//文本/图片
    public String content;//字符串/path
    public float aspect;//图片只有
}

/*
 * Parses eagerly in its constructor by calling the subclass's parseData, which therefore runs
 * before the subclass's own fields are initialised. A CommonException is logged and leaves data
 * null.
 */
package com.cf.common.android;

import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Data read from an XML document: the subclass's parseData turns the parser into a map, kept here.
 * When parseData fails, getData() returns null.
 */
public abstract class XmlData {
    private Map<String, Object> data;

    public XmlData(XmlPullParser parser) {
        try {
            data = parseData(parser);
        } catch (CommonException e) {
            e.printStackTrace();
            data = null;
        }
    }

    protected abstract Map<String, Object> parseData(XmlPullParser parser) throws CommonException;

    public Map<String, Object> getData() {
        return data;
    }
}

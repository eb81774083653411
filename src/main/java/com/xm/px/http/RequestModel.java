/*
 * Holds the target uri and an ordered list of key/value entries for one request. The two addParam
 * overloads append entries whose value is either a String or a File. The multipart flag is fixed
 * at construction and tells the sender which encoding to use.
 */
package com.xm.px.http;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Url and parameters of one POST. Parameters are kept in order as a multi-map: repeated keys
 * all go out, null values are kept here and skipped when sending.
 */
public class RequestModel {
    private final boolean multipart;
    private String uri;
    private final List<Map.Entry<String, Object>> params = new ArrayList<Map.Entry<String, Object>>();

    public RequestModel() {
        this(false);
    }

    /** true sends multipart/form-data (files as file parts), false a url-encoded form. */
    public RequestModel(boolean multipart) {
        this.multipart = multipart;
    }

    public boolean isMultipart() {
        return multipart;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void addParam(String key, String value) {
        params.add(new AbstractMap.SimpleEntry<String, Object>(key, value));
    }

    public void addParam(String key, File file) {
        params.add(new AbstractMap.SimpleEntry<String, Object>(key, file));
    }

    /**
     * Returns the internal list itself, so adding or removing entries through it changes this
     * model.
     */
    public List<Map.Entry<String, Object>> getParams() {
        return params;
    }
}

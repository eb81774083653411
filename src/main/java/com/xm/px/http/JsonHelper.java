/*
 * Wraps one shared Jackson ObjectMapper for reading and writing JSON. It turns Jackson's
 * IOException into IllegalArgumentException, so callers handle no checked exceptions.
 */
package com.xm.px.http;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Untyped parses give HashMap for objects, ArrayList for arrays, Long for integers and Boolean,
 * as the callers' casts expect.
 */
public class JsonHelper {
    /**
     * When binding to typed classes, unknown JSON fields are ignored; when writing, null fields
     * are left out.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.USE_LONG_FOR_INTS, true)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /** Throws on null or malformed input. */
    public static <T> T getObject(String json, Class<T> type) {
        try {
            // Request.parseEnvelope relies on this throwing and turns the exception into null.
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String createJson(Object o) {
        try {
            return MAPPER.writeValueAsString(o);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

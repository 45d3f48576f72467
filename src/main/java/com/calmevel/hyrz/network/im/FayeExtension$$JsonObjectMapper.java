/*
 * Reads and writes FayeExtension as JSON through LoganSquare's Jackson-based mapper API. Its own
 * two keys, access_token and version, are handled here. Every other key goes to the Extension
 * mapper, both when parsing and when writing, so the parent's fields share one flat JSON object.
 */
package com.calmevel.hyrz.network.im;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import org.mariotaku.okfaye.Extension;

public final class FayeExtension$$JsonObjectMapper extends JsonMapper<FayeExtension> {
    private static final JsonMapper<Extension> parentObjectMapper = LoganSquare.mapperFor(Extension.class);

    @Override
    public FayeExtension parse(JsonParser jsonParser) throws IOException {
        FayeExtension instance = new FayeExtension();
        // A fresh parser has no current token yet. Anything but an object, such as an array or a
        // null, yields null after its value is skipped.
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            // Consumes any nested object or array left by a field that was not read, so the loop
            // resumes at the next key.
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(FayeExtension instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("access_token".equals(fieldName)) {
            instance.accessToken = jsonParser.getValueAsString(null);
        } else if ("version".equals(fieldName)) {
            instance.version = jsonParser.getValueAsString(null);
        } else {
            parentObjectMapper.parseField(instance, fieldName, jsonParser);
        }
    }

    @Override
    public void serialize(FayeExtension object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.accessToken != null) {
            jsonGenerator.writeStringField("access_token", object.accessToken);
        }
        if (object.version != null) {
            jsonGenerator.writeStringField("version", object.version);
        }
        // Passing false keeps the parent's fields inside the object opened here. A null token or
        // version is left out of the output, not written as null.
        parentObjectMapper.serialize(object, jsonGenerator, false);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}

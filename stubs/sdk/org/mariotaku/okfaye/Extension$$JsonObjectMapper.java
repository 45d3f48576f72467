/*
 * Stand-in for org.mariotaku.okfaye.Extension$$JsonObjectMapper (okfaye's LoganSquare mapper):
 * Extension has no fields, so parsing gives null and serialising writes nothing. Subclass mappers
 * call it for the fields they do not know.
 */
package org.mariotaku.okfaye;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public final class Extension$$JsonObjectMapper extends JsonMapper<Extension> {

    @Override
    public Extension parse(JsonParser jsonParser) throws IOException {
        // Extension is abstract: there is nothing to build.
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        jsonParser.skipChildren();
        return null;
    }

    @Override
    public void parseField(Extension instance, String fieldName, JsonParser jsonParser) throws IOException {
    }

    @Override
    public void serialize(Extension object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeEndObject();
        }
    }
}

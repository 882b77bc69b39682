/*
 * Turns a JSON object describing a process into a ProcessInfoImpl, reading fixed member names and
 * handing the optional progress object and the type string to two static helpers. A missing
 * "managed" member defaults to true, an unrecognized type becomes ProcessType.Unknown, and an
 * absent or non-object progress gives null progress. The other members are read without null
 * checks, so a missing one ends in a NullPointerException from the null primitive.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.common.base.Progress;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessInfoImpl;
import com.selrobex.drasator.process.ProcessType;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

/**
 * Deserializer of ProcessInfo
 */
public final class ProcessInfoDeserializer implements JsonDeserializer<ProcessInfo> {

    /**
     * Returns null unless the element is a JSON object; inside it, max, current and stage must all
     * be present, since each is read without a null check.
     */
    static Progress progressView(final JsonElement progress) {

        if (progress != null && progress.isJsonObject()) {

            final JsonObject progressJson = progress.getAsJsonObject();

            return new Progress.Default(
                    progressJson.getAsJsonPrimitive("max").getAsLong(),
                    progressJson.getAsJsonPrimitive("current").getAsLong(),
                    progressJson.getAsJsonPrimitive("stage").getAsString());
        }

        return null;
    }

    static ProcessType processType(final JsonPrimitive typePrimitive) {
        try {
            return ProcessType.valueOf(typePrimitive.getAsString());
        } catch (IllegalArgumentException e) {
            // Unlike status, an unrecognized type string is tolerated: for example "Foo" maps to
            // Unknown instead of throwing.
            return ProcessType.Unknown;
        }
    }

    @Override
    public ProcessInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        final JsonObject topJSON = json.getAsJsonObject();

        boolean managed = true;
        JsonPrimitive managedPrimitive = topJSON.getAsJsonPrimitive("managed");
        if (managedPrimitive != null) {
            managed = managedPrimitive.getAsBoolean();
        }

        return new ProcessInfoImpl(
                processType(topJSON.getAsJsonPrimitive("type")),
                topJSON.getAsJsonPrimitive("kernelId").getAsString(),
                topJSON.getAsJsonPrimitive("id").getAsString(),
                topJSON.getAsJsonPrimitive("db").getAsString(),
                topJSON.getAsJsonPrimitive("user").getAsString(),
                topJSON.getAsJsonPrimitive("startTime").getAsLong(),
                ProcessInfo.Status.valueOf(topJSON.getAsJsonPrimitive("status").getAsString()),
                managed,
                progressView(topJSON.get("progress")));

    }
}

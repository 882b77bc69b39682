/*
 * Converts TxInfo to and from a JSON object with the keys id, db, user, startTime and status. JSON
 * registers it on its shared Gson, so that Gson uses it for TxInfo values.
 */
package com.selrobex.drasator.protocols.http;

import com.selrobex.drasator.ImmutableTxInfo;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.TxStatus;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.UUID;

final class TxInfoAdapter implements JsonDeserializer<TxInfo>, JsonSerializer<TxInfo> {


    @Override
    public TxInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject aObj = json.getAsJsonObject();

        // id, db, user and startTime are required: getAsJsonPrimitive returns null for an absent
        // key and the next call then throws NullPointerException. An id that is not a UUID string
        // makes UUID.fromString throw IllegalArgumentException.
        UUID aID = UUID.fromString(aObj.getAsJsonPrimitive("id").getAsString());
        String aDb = aObj.getAsJsonPrimitive("db").getAsString();
        String aUser =aObj.getAsJsonPrimitive("user").getAsString();
        long aStartTime = aObj.getAsJsonPrimitive("startTime").getAsLong();

        JsonPrimitive aStatusRaw = aObj.getAsJsonPrimitive("status");
        // The text is upper-cased before lookup, so "abc" is matched as the constant ABC; a name
        // with no matching constant makes valueOf throw IllegalArgumentException.
        TxStatus aStatus = aStatusRaw == null
                           ? null
                           : TxStatus.valueOf(aStatusRaw.getAsString().toUpperCase());

        return new ImmutableTxInfo(aID, aDb, aUser, aStartTime, aStatus);
    }

    @Override
    public JsonElement serialize(TxInfo theTxInfo, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject aObj = new JsonObject();
        aObj.addProperty("id", theTxInfo.getID().toString());
        aObj.addProperty("db", theTxInfo.getDB());
        aObj.addProperty("user", theTxInfo.getUser());
        aObj.addProperty("startTime", theTxInfo.getStartTime());
        // status is optional; deserialize yields null when it is absent
        if (theTxInfo.getStatus() != null) {
            aObj.addProperty("status", theTxInfo.getStatus().toString());
        }

        return aObj;
    }
}

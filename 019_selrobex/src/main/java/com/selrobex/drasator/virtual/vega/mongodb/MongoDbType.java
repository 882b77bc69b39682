package com.selrobex.drasator.virtual.vega.mongodb;

import java.util.Locale;

/**
 * The BSON types of MongoDB fields, by the alias names that MongoDB's <code>$type</code> uses
 * (<code>"double"</code>, <code>"string"</code>, <code>"objectId"</code>, ...).
 */
public enum MongoDbType {
    DOUBLE("double"),
    STRING("string"),
    OBJECT("object"),
    ARRAY("array"),
    BINARY("binData"),
    OBJECT_ID("objectId"),
    BOOL("bool"),
    DATE("date"),
    NULL("null"),
    REGEX("regex"),
    JAVASCRIPT("javascript"),
    INT("int"),
    TIMESTAMP("timestamp"),
    LONG("long"),
    DECIMAL("decimal"),
    MIN_KEY("minKey"),
    MAX_KEY("maxKey");

    private final String mName;

    MongoDbType(String theName) {
        mName = theName;
    }

    /**
     * The alias name of the type in MongoDB.
     */
    public String getName() {
        return mName;
    }

    /**
     * The type of the given alias name, in any case (<code>objectId</code>, <code>OBJECTID</code>) or as the
     * constant's name (<code>OBJECT_ID</code>).
     *
     * @throws IllegalArgumentException for a name that is no MongoDB type
     */
    public static MongoDbType forName(String theName) {
        final String aName = theName.trim();
        for (MongoDbType aType : values()) {
            if (aType.mName.equalsIgnoreCase(aName) || aType.name().equalsIgnoreCase(aName)) {
                return aType;
            }
        }
        // "integer" and "boolean" are common spellings of int and bool
        switch (aName.toLowerCase(Locale.ROOT)) {
            case "integer":
                return INT;
            case "boolean":
                return BOOL;
            default:
                throw new IllegalArgumentException("Unknown MongoDB type: " + theName);
        }
    }

    @Override
    public String toString() {
        return mName;
    }
}

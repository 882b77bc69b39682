/*
 * Names the configuration key that holds the MongoDB connection URI.
 */
package com.selrobex.drasator.virtual.vega.mongo;

public class MongoOptions {
    public static final String MONGO_URI = "mongodb.uri";
}

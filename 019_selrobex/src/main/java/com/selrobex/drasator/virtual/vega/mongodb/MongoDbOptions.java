/*
 * Holds the option key for the MongoDB connection URI.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

public class MongoDbOptions {
    public static final String MONGO_URI = "mongodb.uri";
}

package com.selrobex.mvcc.api.oracle;

import java.io.IOException;

/**
 * Provides an interface for generating strictly increasing timestamps for an MVCC enabled storage system
 */
public interface TimestampGenerator {

    /**
     * Generate a timestamp.  Each timestamp is larger than all previously generated ones.
     *
     * @return A timestamp that represents a new number following all other timestamps
     */
    long nextTimestamp() throws IOException;

    /**
     * The last generated timestamp.  Useful for feeding it back into the timestamp generator on a new startup.
     *
     * @return The timestamp last handed out.  Or 0 if one hasn't been allocated.
     */
    long lastGeneratedTimestamp();

    /**
     * A signal to update the largest allocated timestamp.  The timestamp generator shouldn't produce timestamps earlier than this time.
     *
     * @param latestTimestamp The most recent timestamp generated.
     */
    void updateGeneratedTimestamp(long latestTimestamp) throws IOException;
}

/*
 * Holds two cardinality figures, object-object and object-subject, and persists them as two
 * doubles.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;

import java.io.IOException;

public class ObjectStatistics implements Persistable {
    private double mOOCard = 0.0;
    private double mOSCard = 0.0;

    public ObjectStatistics(double theOOCard,
                            double theOSCard) {
        this.mOOCard = theOOCard;
        this.mOSCard = theOSCard;
    }

    public double getObjectObjectCardinality() {
        return mOOCard;
    }

    public double getObjectSubjectCardinality() {
        return mOSCard;
    }

    @Override
    public void write(ByteWriter writer) throws IOException {
        // The order matters, because read expects the object-object value first and then the
        // object-subject value.
        writer.writeDouble(mOOCard);
        writer.writeDouble(mOSCard);
    }

    @Override
    public void read(ByteReader reader) throws IOException {
        this.mOOCard = reader.readDouble();
        this.mOSCard = reader.readDouble();
    }

    /**
     * Both cardinalities are zero, the same values the in-memory statistics start with.
     */
    public static ObjectStatistics empty() {
        return new ObjectStatistics(0.0, 0.0);
    }

}

/*
 * Contract for comparing two values read straight from their byte encodings. Implementations read
 * from both readers, so each reader's position advances. VALUE_SERIALIZER is a single serializer
 * instance shared by every implementation that decodes whole values.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.index.memory.BytewiseValueSerializer;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Datatype;

import java.io.IOException;

interface BytewiseFixedTypeComparator {

    static final BytewiseValueSerializer VALUE_SERIALIZER = new BytewiseValueSerializer();

    ValueOrError.Int compare(final ByteReader theLeft,
                             final ByteReader theRight,
                             final Datatype theLeftType,
                             final Datatype theRightType) throws IOException;
}

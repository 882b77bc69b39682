/*
 * Contract for comparing one serialized value from each reader, with each call advancing both
 * readers past their values. The serializer constant is implicitly static and is shared by the
 * implementations that decode whole literals.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;
import com.selrobex.drasator.index.memory.BytewiseValueSerializer;
import com.selrobex.drasator.index.memory.ValueSerializer;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.io.IOException;

interface BytewiseFixedTypeComparator {

    ValueSerializer VALUE_SERIALIZER = new BytewiseValueSerializer();

    ValueOrError.Int compare(ByteReader theLeft, ByteReader theRight) throws IOException;
}

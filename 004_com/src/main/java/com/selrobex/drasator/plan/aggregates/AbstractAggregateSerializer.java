/*
 * Defines the byte layout shared by aggregate serializers: every aggregate starts with a failure
 * byte (1 for failed, 0 otherwise) and, only when not failed, a distinct byte. write emits that
 * header, baseSize reports its length, and read consumes it. On failure read returns a
 * FailedAggregate; otherwise it hands the distinct flag to a caller-supplied function that builds
 * the aggregate. Optional RDF values use a one-byte null marker followed by the serialized value,
 * and valueSize, writeValue and readValue agree on that layout.
 */
package com.selrobex.drasator.plan.aggregates;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.memory.ValueSerializer;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.openrdf.model.Value;

/**
 * Abstract base class for implementations of AggregateSerializer.
 *
 * Provides methods to serialize/deserialize Value and boolean distinct to keep boilerplate out of the subclasses.
 */
abstract class AbstractAggregateSerializer implements AggregateSerializer {

    /**
     * Only the byte 1 reads as true; any other byte value yields false.
     */
    protected Boolean readDistinct(final ByteReader theReader) throws IOException {
        return theReader.readByte() == 1 ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Matches writeValue: one marker byte, plus the serialized value when present, so a null value
     * costs exactly 1 byte.
     */
    int valueSize(final Value theValue, ValueSerializer theValueSerializer) {
        return theValue == null
                ? 1
                : 1 + theValueSerializer.sizeOf(theValue);
    }

    /**
     * Marker 0 means a value follows and is read with the given serializer; any other marker means
     * null and nothing more is consumed.
     */
    Value readValue(final ByteReader theReader, ValueSerializer theValueSerializer) throws IOException {
        return theReader.readByte() == 0
                ? theValueSerializer.read(theReader)
                : null;
    }

    void writeValue(final Value theValue, final ByteWriter theWriter, ValueSerializer theValueSerializer) throws IOException {
        if (theValue == null) {
            theWriter.writeByte((byte) 1);
        } else {
            theWriter.writeByte((byte) 0);
            theValueSerializer.write(theValue, theWriter);
        }
    }

    /**
     * Header length written by write: the failure byte alone for a failed aggregate (1), otherwise
     * the failure byte plus the distinct byte (2).
     */
    int baseSize(AbstractAggregate theAgg) {
        if(theAgg.mFailed){
            return 1;
        }else {
            return 2;
        }
    }

    @Override
    public void write(Aggregate theObj, final ByteWriter theWriter) throws IOException {
        AbstractAggregate aAgg = (AbstractAggregate) theObj;
        theWriter.writeByte((byte) (aAgg.mFailed ? 1 : 0));
        // The distinct byte is skipped for failed aggregates, so read must check the failure byte
        // before it reads a distinct byte.
        if(!aAgg.mFailed){
            theWriter.writeByte((byte) (aAgg.mDistinct ? 1 : 0));
        }
    }

    /**
     * Reads the header. On success the function receives the distinct flag and is left to read any
     * bytes that follow it for the concrete aggregate.
     */
    protected Aggregate read(ByteReader theReader, Function<Boolean, Aggregate> theReadFunction) throws IOException {
        boolean aFailed = theReader.readByte() == 1;
        if(!aFailed) {
            return theReadFunction.apply(readDistinct(theReader));
        }else {
            return new FailedAggregate();
        }
    }

    /**
     * Factory shape for building an aggregate from its distinct flag and a set of long filter
     * values.
     */
    interface Supplier {
        AbstractAggregate get(final boolean theDistinct, final LongSet theFilterValues);
    }

    /**
     * Placeholder for an aggregate whose evaluation failed; it never binds a result.
     */
    static final class FailedAggregate implements Aggregate {
        @Override
        public void setDistinctValuesFilter(DistinctLongsFilter theFilter) {
            // noop
        }

        @Override
        public DistinctLongsFilter getDistinctLongsFilter() {
            return null;
        }

        @Override
        public Value evaluate(final ValueSolution theValueSolution) throws ExpressionEvaluationException {
            return null;
        }

        @Override
        public Value get() throws ExpressionEvaluationException {
            // Unlike evaluate, which returns null, asking for the final result throws, because
            // nothing can be bound.
            throw ExpressionEvaluationException.notBound("Aggregate evaluation failed, cannot bind result.");
        }

		@Override
		public boolean isDistinct() {
	        //Distinct does not matter here.
			return false;
		}

		@Override
		public void sortType(SortType theAggregateSort) {
			//no-op
		}

        @Override
        public Aggregate copy() {
            return new FailedAggregate();
        }

        @Override
        public AggregateSerializer getSerializer() {
            // The dummy serializer writes no bytes and builds a fresh FailedAggregate on every
            // read.
            return AggregateSerializer.dummy(FailedAggregate::new);
        }

		@Override
        public String getName() {
            return "FAILED";
        }

        @Override
        public List<String> getNames() {
            return Collections.singletonList(getName());
        }

        @Override
        public void initialize() {
            // no-op
        }

        @Override
        public void accept(final ExpressionVisitor theVisitor) {
            //nothing to visit
        }

        @Override
        public void replaceArg(final Expression theOldChild, final Expression theNewChild) {
            //nothing to replace
        }

        @Override
        public void setArgs(final List<Expression> theArgs) {
            //nothing to set
        }

        @Override
        public List<Expression> getArgs() {
            return Collections.emptyList();
        }
    }
}

/*
 * Streams tuple query results in BARC's dictionary-compressed form. startQueryResult records the
 * variable order and writes a select header packet. handleSolution turns each binding set into a
 * compressed binding set whose values are converted against the shared map, then hands it to the
 * inherited write. prePacketWrite emits a dictionary packet built from map and then empties it,
 * and endQueryResult calls finish. handleSolution reads mVars, so startQueryResult must be called
 * first.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.barc.Converters;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.io.StreamedPacketWriter;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.ProtobufWriter;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryResultHandlerException;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.rio.RioSetting;
import org.openrdf.rio.WriterConfig;

/**
 <p>A query result writer using the BARC compression scheme</p>
 *
 *
 */
public final class ProtobufCompressedTupleQueryResultWriter extends StreamedPacketWriter implements TupleQueryResultWriter {

    /**
     * The variables contained within the result
     */
    private List<String> mVars;

    /**
     * The map of values seen since the last dictionary was written to their associated ids
     */
    private final BiMap<String, Integer> map = HashBiMap.create();

    /**
     * Id placed on the header and dictionary packets; the same id goes to the packet factory used
     * for tuple packets.
     */
    private final Core.UID mId;

    /**
     * Create a new ProtobufCompressedTupleQueryResultWriter to write batches of tuple results in the BARC compressed format
     * to the stream
     *
     * @param theWriter the stream to write results to
     */
    public ProtobufCompressedTupleQueryResultWriter(final ProtobufWriter theWriter) {
        // The id comes first here, the reverse of ProtobufTupleQueryResultWriter, where the id
        // follows the writer.
        this(Cores.uid(), theWriter);
    }

    public ProtobufCompressedTupleQueryResultWriter(final Core.UID theId, final ProtobufWriter theWriter) {
        // Tuple packets come from this factory with the CompressedTuples type, while header and
        // dictionary packets are built directly in this class with the same id.
        super(theWriter, BARC.CompressedTuples.getDefaultInstance(), 1, new DefaultBigPacketFactory(theId, RDFTypes.CompressedTuples.value(), RDFTypes.CompressedTuples.value(), null));
        mId = theId;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public TupleQueryResultFormat getTupleQueryResultFormat() {
        return ProtobufCompressedTupleQueryResultFormat.INSTANCE;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public final void startQueryResult(final List<String> theStrings) throws TupleQueryResultHandlerException {
        mVars = theStrings;
        try {
            // The parser reads this header before any tuple or dictionary packet, so it has to be
            // the first packet written.
            writeImmediately(PacketUtils.streamPacket(mId, RDFTypes.SelectResult.value(), RDFTypes.SelectResult.value(),
                    null, BARC.SelectResult.newBuilder().addAllVariables(theStrings).build()));

        }
        catch (IOException e) {
            throw new TupleQueryResultHandlerException(e);
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public final void endQueryResult() throws TupleQueryResultHandlerException {
        try {
            // An I/O failure while finishing is rethrown as a handler exception, the same as in
            // the other callbacks.
            finish();
        }
        catch (IOException e) {
            throw new TupleQueryResultHandlerException(e);
        }
    }

    /**
     * Reused across solutions, so handleSolution clears its bindings first each time.
     */
    private BARC.CompressedBindingSet.Builder mBuilder = BARC.CompressedBindingSet.newBuilder();

    /**
     * @{inheritDoc}
     */
    @Override
    public final void handleSolution(final BindingSet theBindingSet) throws TupleQueryResultHandlerException {
        try {
            // Without this clear, each row would also carry every value from the earlier rows.
            mBuilder.clearBindings();

            // Iterates mVars rather than the binding set's own names, so values come out in header
            // order and extra bindings are dropped; with vars [s, o] and a binding set holding
            // only o, the row becomes [CVALUE_NULL, converted o].
            for (String aVar : mVars) {
                Value aValue = theBindingSet.getValue(aVar);
                // Unbound variables get the CVALUE_NULL placeholder so positions stay aligned with
                // the header; bound values are converted against map, the map the next dictionary
                // packet is built from.
                mBuilder.addBindings(aValue != null ? Converters.ToSNARL.toValue(aValue, map) : Converters.ToSNARL.CVALUE_NULL);
            }

            // Hands the finished row to the inherited write instead of building a packet for it
            // here.
            write(mBuilder.build());
        }
        catch (IOException e) {
            throw new TupleQueryResultHandlerException(e);
        }
    }

    /**
     * Runs the superclass step first, then writes a dictionary built from the values gathered in
     * map, and empties map so the next dictionary starts over; the compressed parser drops its old
     * dictionary on each dictionary packet, so the ids in a tuple packet must all appear in the
     * dictionary sent before it.
     */
    @Override
    protected void prePacketWrite() throws IOException {
        super.prePacketWrite();

        // map.inverse() gives id to string, the same direction as the parser's dictionary map.
        Protocol.BigPacket aDictCmd = PacketUtils.streamPacket(mId, RDFTypes.Dictionary.value(), RDFTypes.Dictionary.value(), null,
                                                               Converters.ToSNARL.buildDictionary(map.inverse()));
        writeImmediately(aDictCmd);
        // Clearing only after the write keeps the dictionary just sent complete, and leaves the
        // next one holding only values converted after it.
        map.clear();
    }

    /**
     * Sort the binding set values into the order given by the group of variables.
     *
     * @param theVars       the ordered set of variables
     * @param theBindingSet the binding set
     * @return the values in the correctly ordered list
     */
    private Iterable<? extends BARC.CompressedValue> toOrderedValues(final List<String> theVars, final BindingSet theBindingSet) {
        // Converts each variable's value in theVars order against map; unlike handleSolution, it
        // passes an unbound value straight to toValue with no CVALUE_NULL substitution.
        List<BARC.CompressedValue> aValueList = Lists.newArrayListWithCapacity(theVars.size());
        for (String aVar : theVars) {
            Value aValue = theBindingSet.getValue(aVar);
            aValueList.add(Converters.ToSNARL.toValue(aValue, map));
        }
        return aValueList;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public QueryResultFormat getQueryResultFormat() {
        return getTupleQueryResultFormat();
    }

    /**
     * The header, namespace, document, stylesheet and link callbacks have no counterpart in this
     * format and do nothing.
     */
    @Override
    public void endHeader() throws QueryResultHandlerException {
        // n/a
    }

    @Override
    public void handleNamespace(final String thePrefix, final String theUri) throws QueryResultHandlerException {
        // n/a
    }

    @Override
    public void startDocument() throws QueryResultHandlerException {
        // n/a
    }

    @Override
    public void handleStylesheet(final String theStylesheet) throws QueryResultHandlerException {
        // n/a
    }

    @Override
    public void startHeader() throws QueryResultHandlerException {
        // n/a
    }

    @Override
    public void setWriterConfig(final WriterConfig theWriterConfig) {
        // n/a
    }

    @Override
    public WriterConfig getWriterConfig() {
        // Returns a new default config on each call; setWriterConfig ignores its argument, so
        // settings never take effect.
        return new WriterConfig();
    }

    @Override
    public Collection<RioSetting<?>> getSupportedSettings() {
        // No Rio settings are supported.
        return Collections.emptySet();
    }

    @Override
    public void handleBoolean(final boolean theResult) throws QueryResultHandlerException {
        // Boolean answers are not written by this class; ProtobufBooleanQueryResultWriter writes
        // them.
        throw new UnsupportedOperationException(); // TODO implement me
    }

    @Override
    public void handleLinks(final List<String> theStrings) throws QueryResultHandlerException {
        // n/a
    }
}

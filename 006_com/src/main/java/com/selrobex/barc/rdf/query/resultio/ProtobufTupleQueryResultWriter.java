/*
 * Streams tuple query results in plain BARC form, with each value converted on its own rather than
 * through a dictionary. startQueryResult keeps the variable order and writes a select header
 * packet of type 55. handleSolution converts every solution into a binding set in that order and
 * passes it to the inherited write, whose packets come from a factory using type 53 and this
 * writer's id, and endQueryResult calls finish. These types match what
 * ProtobufTupleQueryResultParser checks.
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
 * <p>A query result writer using the BARC Tuple scheme</p>
 *
 */
public final class ProtobufTupleQueryResultWriter extends StreamedPacketWriter implements TupleQueryResultWriter {

    /**
     * The results variables
     */
    private List<String> mVars;

    /**
     * Shared by the header packet and the tuple packet factory, so all packets of one result carry
     * the same id.
     */
    private final Core.UID mId;

    /**
     * Create a new ProtobufTupleQueryResultWriter to write batches of tuple results in the BARC format
     * to the stream
     *
     * @param theWriter the stream to write results to
     */
    public ProtobufTupleQueryResultWriter(final ProtobufWriter theWriter) {
        // The id defaults to Cores.uid(); this constructor takes the writer first, the reverse of
        // the compressed writer.
        this(theWriter, Cores.uid());
    }

    public ProtobufTupleQueryResultWriter(final ProtobufWriter theWriter, final Core.UID theId) {
        // The factory gives its packets type 53 for both type arguments, the tuple type the plain
        // parser accepts.
        super(theWriter, BARC.Tuples.getDefaultInstance(), 1, new DefaultBigPacketFactory(theId, 53, 53, null));
        mId = theId;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public TupleQueryResultFormat getTupleQueryResultFormat() {
        return ProtobufTupleQueryResultFormat.INSTANCE;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public final void startQueryResult(final List<String> theStrings) throws TupleQueryResultHandlerException {
        mVars = theStrings;
        // Built before the try because only the write below can throw IOException.
        Protocol.BigPacket aStartResponse = PacketUtils.streamPacket(mId, 55, 55, null, BARC.SelectResult.newBuilder().addAllVariables(theStrings).build());
        try {
            // Must go out before every tuple packet, since the parser rejects a stream whose first
            // packet is not type 55.
            writeImmediately(aStartResponse);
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
            // An I/O failure while finishing is wrapped as in the other callbacks.
            finish();
        }
        catch (IOException e) {
            throw new TupleQueryResultHandlerException(e);
        }
    }

    /**
     * One builder per writer, reused for every row; handleSolution clears it first each time.
     */
    private final BARC.LiteBindingSet.Builder mBuilder = BARC.LiteBindingSet.newBuilder();

    /**
     * @{inheritDoc}
     */
    @Override
    public final void handleSolution(final BindingSet theBindingSet) throws TupleQueryResultHandlerException {
        try {
            // Without this clear, rows would grow cumulatively with every earlier row's values.
            mBuilder.clearBindings();
            // Follows header order from mVars; with vars [x, y] and a solution that binds only y,
            // the row is [VALUE_NULL, converted y], so the parser can pair values with names by
            // position.
            for (String aVar : mVars) {
                Value aValue = theBindingSet.getValue(aVar);
                // Unlike the compressed writer, values are converted with no map, so no dictionary
                // packet is needed.
                mBuilder.addBindings(aValue != null ? Converters.ToSNARL.toValue(aValue) : Converters.ToSNARL.VALUE_NULL);
            }
            // Passed to the inherited write rather than sent here as a packet of its own.
            write(mBuilder.build());
        }
        catch (IOException e) {
            throw new TupleQueryResultHandlerException(e);
        }
    }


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
        // Returns a new default config on each call; setWriterConfig ignores its argument.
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

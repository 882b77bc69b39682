package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.openrdf.query.AbstractBooleanQueryResultWriter;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.ProtobufWriter;

import java.io.IOException;

import org.openrdf.query.QueryResultHandlerException;
import org.openrdf.query.resultio.BooleanQueryResultWriter;

/**
 * <p>A boolean query result writer using the BARC protocol</p>
 *
 * @see ProtobufBooleanQueryResultFormat
 */
public final class ProtobufBooleanQueryResultWriter extends AbstractBooleanQueryResultWriter implements BooleanQueryResultWriter {
    /**
     * The packet stream writer
     */
    private final ProtobufWriter mWriter;

    /**
     * Packet id, taken from Cores.uid() unless the two-argument constructor or setId replaces it.
     */
    private Core.UID mId = Cores.uid();

    /**
     * Writes a boolean query answer as a single BARC packet through a ProtobufWriter.
     * writeBooleanValue wraps the flag in an ask result message, tags the packet with mId and type
     * 54 (the type the boolean parser checks for), and writes it; an IOException is rethrown as
     * QueryResultHandlerException.
     */
    public ProtobufBooleanQueryResultWriter(final ProtobufWriter theWriter) {
        super(ProtobufBooleanQueryResultFormat.INSTANCE);
        mWriter = theWriter;
    }

    /**
     * Chains to the one-argument constructor so the format and writer are set, then replaces the
     * default id.
     */
    public ProtobufBooleanQueryResultWriter(final ProtobufWriter theWriter, final Core.UID theId) {
        this(theWriter);
        mId = theId;
    }

    public Core.UID getId() {
        return mId;
    }

    /**
     * Affects only packets written after this call.
     */
    public void setId(final Core.UID theId) {
        mId = theId;
    }

    @Override
    public void writeBooleanValue(final boolean theResult) throws QueryResultHandlerException {
        try {
            Protocol.BigPacket aResponse = PacketUtils.packet(mId, 54, 54, null,
                    BARC.AskResult.newBuilder().setResult(theResult).build());

            mWriter.write(aResponse);
        }
        catch (IOException e) {
            throw new QueryResultHandlerException(e);
        }
    }
}

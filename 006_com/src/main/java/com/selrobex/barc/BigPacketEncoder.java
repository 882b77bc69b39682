package com.selrobex.barc;

import com.selrobex.barc.data.DataStream;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Message;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes each outgoing {@link Message} as the packets of the first {@link PacketDatatypeCodec} that encodes it.
 * The packets of a stream are produced one at a time, each once the previous one is written, so a big result is
 * never held in memory whole and a slow reader slows the producer. Other objects pass through.
 */
public final class BigPacketEncoder extends ChannelOutboundHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(BigPacketEncoder.class);

    private final Set<PacketDatatypeCodec> mCodecs;

    @Inject
    public BigPacketEncoder(final Set<PacketDatatypeCodec> theCodecs) {
        mCodecs = ImmutableSet.copyOf(theCodecs);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(final ChannelHandlerContext theContext, final Object theMessage, final ChannelPromise thePromise) throws Exception {
        if (!(theMessage instanceof Message)) {
            theContext.write(theMessage, thePromise);
            return;
        }

        final Message aMessage = (Message) theMessage;

        for (PacketDatatypeCodec aCodec : mCodecs) {
            if (aCodec.canEncode(aMessage)) {
                writeNext(theContext, aCodec.encode(aMessage), thePromise);
                return;
            }
        }

        thePromise.setFailure(new EncodingException("No codec encodes messages of type " + aMessage.getDatatype()));
    }

    private void writeNext(final ChannelHandlerContext theContext, final DataStream theStream, final ChannelPromise thePromise) {
        try {
            if (!theStream.hasNext()) {
                theStream.close();
                thePromise.trySuccess();
                return;
            }

            theContext.writeAndFlush(theStream.next()).addListener(theFuture -> {
                if (theFuture.isSuccess()) {
                    writeNext(theContext, theStream, thePromise);
                }
                else {
                    close(theStream);
                    thePromise.tryFailure(theFuture.cause());
                }
            });
        }
        catch (Exception e) {
            close(theStream);
            thePromise.tryFailure(e);
        }
    }

    private static void close(final DataStream theStream) {
        try {
            theStream.close();
        }
        catch (IOException e) {
            LOGGER.warn("Could not close the stream of a message", e);
        }
    }
}

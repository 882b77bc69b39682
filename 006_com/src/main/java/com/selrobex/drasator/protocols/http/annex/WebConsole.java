/*
 * Serves the web console HTML page as a kernel server function bound to a single message type.
 * Before answering, it checks that the database named in the request context is one the kernel
 * lists, then locates the console file under the server's configured location. It writes a
 * File-typed message to the channel for the HTTP layer to encode. WebConsoleRoutes maps the GET
 * request onto this message type.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.io.File;

/**
 * <p>
 * Retrieves the Web Console HTML file.
 * </p>
 */
public final class WebConsole extends KernelServerFunction {

    interface Consts {
        /**
         * Message type value that both the route and canHandle key on, so the range and the
         * handler agree on one number.
         */
        int WEB_CONSOLE = 150;
    }

    enum Type implements MessageType {
        WebConsole(Consts.WEB_CONSOLE);

        private final int mValue;

        private Type(int theValue) {
            mValue = theValue;
        }

        @Override
        public int value() {
            return mValue;
        }
    }

    @Inject
    protected WebConsole(Provider<Kernel> theKernel) {
        super(theKernel);
    }

    @Override
    public Range<Integer> getMessageRange() {
        // A singleton range covers only this one value, so no other message type is routed here.
        return Range.singleton(Type.WebConsole.value());
    }

    @Override
    public boolean canHandle(MessageType theType) {
        // Identity comparison against the enum constant, so only this Type.WebConsole instance
        // matches. Another MessageType carrying the same numeric value does not.
        return theType == Type.WebConsole;
    }

    @Override
    public void handleMessage(final Message<SPECMessageContext, ?> thePacket,
                              final Channel theChannel) throws Exception {

        String aDb = thePacket.getContext().getDatabase();
        // Rejects requests for databases the kernel does not list, before any file access. A null
        // or mistyped database name therefore raises UnknownDatabaseException.
        if (!mKernel.get().list().contains(aDb)) {
            throw UnknownDatabaseException.create(aDb);
        }

        // The path is resolved against DrasatorConfiguration.LOCATION, so the console must be
        // installed under webconsole/stardogweb beneath it.
        File aIndexFile = new File(new File(DrasatorConfiguration.LOCATION), "webconsole/stardogweb/webconsole.html");

        if (!aIndexFile.exists()) {
            throw new DrasatorException("Cannot find web console");
        }

        // The reply reuses the request's message type and context and carries the File itself as a
        // File-typed body, leaving the actual byte transfer to the route's file encoder.
        theChannel.write(Message.create(thePacket.getMessageType(), 
                                        PrimitiveTypes.File,
                                        thePacket.getContext(),
                                        aIndexFile));
    }
}

/*
 * Accepts query-panel requests (message type 2300) and hands them on as ordinary SPEC query
 * requests. handleMessage rewraps each request with the QueryRequest type, keeping its context and
 * payload. It then marks the channel's attachment-type attribute with QueryPanel and calls the
 * SPEC server function on the same channel.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.RPCConsts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECMessageTypes;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.protocols.server.SPECServerFunction;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

/**
 * Server function that handles queries coming from the query panel. It forwards the messages as standard
 * query requests to the SPEC server function.
 */
public final class QueryPanelEndpoint extends KernelServerFunction {

    private final SPECServerFunction mSnarlFunction;

    @Inject
    protected QueryPanelEndpoint(Provider<Kernel> theKernel, Provider<SPECServerFunction> theSnarlFunction) {
        super(theKernel);
        // The provider is resolved once here, so every message reuses one SPEC server function
        // instance.
        mSnarlFunction = theSnarlFunction.get();
    }

    interface Consts {
        int QUERY_PANEL = 2300;
    }

    enum Type implements MessageType, Datatype {
        QueryPanel(Consts.QUERY_PANEL),
        ;

        private final int mValue;

        Type(int theValue) {
            mValue = theValue;
        }

        @Override
        public int value() {
            return mValue;
        }
    }

    @Override
    public Range<Integer> getMessageRange() {
        // The range holds exactly one value, 2300, matching the single constant of Type.
        return Range.singleton(Type.QueryPanel.value());
    }

    @Override
    public boolean canHandle(MessageType theType) {
        return theType == Type.QueryPanel;
    }

    @Override
    public void handleMessage(Message<SPECMessageContext, ?> theRequest, Channel theChannel) throws Exception {
        Message<SPECMessageContext, ?> aForwardedMessage = Message.create(SPECMessageTypes.QueryRequest,
                SPECMessageTypes.QueryRequest, theRequest.getContext(), theRequest.getObject());

        // The attribute is set before delegating, so it is already on the channel while the SPEC
        // function handles and answers the forwarded request.
        theChannel.attr(RPCConsts.ATTACHMENT_TYPE).set(Type.QueryPanel);
        mSnarlFunction.handleMessage(aForwardedMessage, theChannel);
    }
}

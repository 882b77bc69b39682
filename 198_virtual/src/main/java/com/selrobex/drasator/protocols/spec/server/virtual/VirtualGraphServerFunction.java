/*
 * Serves virtual graph management requests from RPC messages. It first checks that the
 * authenticated user is an enabled superuser, then switches on the numeric message type to add,
 * remove, describe or list graphs in the injected registry. Each handled case writes one reply
 * that reuses the request's id and context. Named lookups go through getGraph, so an unknown name
 * raises an exception instead of yielding null.
 */
package com.selrobex.drasator.protocols.spec.server.virtual;

import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.selrobex.drasator.protocols.virtual.VirtualGraphPacketType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;

import java.util.List;
import java.util.Properties;

public class VirtualGraphServerFunction extends KernelServerFunction implements ServerFunction<SPECMessageContext> {

	private final VirtualGraphRegistry mRegistry;

	@Inject
	VirtualGraphServerFunction(final Provider<Kernel> theKernel, final VirtualGraphRegistry theRegistry) {
		super(theKernel);

		mRegistry = theRegistry;
	}

	@Override
	public Range<Integer> getMessageRange() {
		return VirtualGraphPacketType.VALUE_RANGE;
	}

	/**
	 * Both this check and getMessageRange defer to VirtualGraphPacketType, so the packet
	 * definitions there decide what this function claims.
	 */
	@Override
	public boolean canHandle(final MessageType theType) {
		return VirtualGraphPacketType.contains(theType);
	}

	@Override
	public void handleMessage(final Message<SPECMessageContext, ?> thePacket, final Channel theChannel) throws Exception {
		// The user comes from the current Shiro subject, not from the packet, so a client cannot
		// name another user.
		final String aUser = ShiroUtils.getAuthenticatedUsername();

		// Only enabled superusers are allowed to manage a virtual graph
		if (getUserManager().isSuperUser(aUser) && getUserManager().isUserEnabled(aUser)) {
			// Dispatch uses the raw numeric value of the message type rather than the
			// VirtualGraphPacketType constants used for replies.
			switch (thePacket.getMessageType().value()) {
				// add, and add with overwrite
				case 10000:
				case 10001:
					// The payload is positional: name, then properties text, then optional
					// mappings. A two-element list leaves aMappings null.
					List<String> aArgs = (List<String>) thePacket.getObject();
					String aName = aArgs.get(0);
					String aProps = aArgs.get(1);
					String aMappings = aArgs.size() > 2 ? aArgs.get(2) : null;

					// Only 10001 sets overwrite. Both add variants reply with the Add type and no
					// payload.
					boolean aOverwrite = thePacket.getMessageType().value() == 10001;
					mRegistry.add(aName, aProps, aMappings, aOverwrite);

					theChannel.writeAndFlush(Message.create(thePacket.getId(), VirtualGraphPacketType.Add,
										PrimitiveTypes.None, thePacket.getContext()));

					break;
				// remove
				case 10002:
					String aName1 = (String) thePacket.getObject();
					// The reply carries the registry's boolean, so the client can tell whether the
					// name existed.
					boolean aRemoved = mRegistry.remove(aName1);

					theChannel.writeAndFlush(Message.create(thePacket.getId(), VirtualGraphPacketType.Remove,
										PrimitiveTypes.Boolean, thePacket.getContext(), aRemoved));

					break;
				// mappings
				case 10003:
					String aName2 = (String) thePacket.getObject();
					// An unknown name throws here, so no Mappings reply is written for it.
					VirtualGraph aVirtualGraph = getGraph(aName2);

					theChannel.writeAndFlush(Message.create(thePacket.getId(), VirtualGraphPacketType.Mappings,
										RDFTypes.GraphStream, thePacket.getContext(),
										new MemoryStatementSource(aVirtualGraph.getMappings())));
					break;
				// options
				case 10004:
					String aName3 = (String) thePacket.getObject();
					VirtualGraph aVirtualGraph1 = getGraph(aName3);

					// Options are flattened into alternating key and value entries, so {a=1, b=2}
					// becomes [a, 1, b, 2]. The pair order follows the iteration of
					// stringPropertyNames.
					List<String> aOptions = Lists.newArrayList();
					Properties aProps1 = aVirtualGraph1.getOptions();
					for (String aProperty : aProps1.stringPropertyNames()) {
						aOptions.add(aProperty);
						aOptions.add(aProps1.getProperty(aProperty));
					}

					theChannel.writeAndFlush(Message.create(thePacket.getId(), VirtualGraphPacketType.Options,
										PrimitiveTypes.ListStrings, thePacket.getContext(), aOptions));
					break;
				// list
				case 10005:
					List<String> aResult = Lists.newArrayList(mRegistry.getGraphNames());

					theChannel.writeAndFlush(Message.create(thePacket.getId(), VirtualGraphPacketType.List,
										PrimitiveTypes.ListStrings, thePacket.getContext(), aResult));
					break;
				// Unrecognised types in the range get no reply at all.
				default:
					break;
			}
		}
		else {
			// A disabled superuser is refused the same way as an ordinary user, and nothing is
			// written to the channel.
			throw new DrasatorAuthorizationException("Only super users are allowed to manage virtual graphs");
		}
	}

	private VirtualGraph getGraph(String theName) {
		VirtualGraph aVirtualGraph = mRegistry.getGraph(theName);
		if (aVirtualGraph == null) {
			throw new IllegalArgumentException("Virtual graph does not exist: " + theName);
		}

		return aVirtualGraph;
	}
}

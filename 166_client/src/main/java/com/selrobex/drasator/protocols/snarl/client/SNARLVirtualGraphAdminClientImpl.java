/*
 * Runs the server's virtual graph admin operations through the delegate RPC client. Each call
 * builds a message tagged with a VirtualGraphPacketType, sends it through execute, and turns any
 * failure into a DrasatorException. Graphs are handed out as small proxies that hold only a name
 * and a context, and they call back into this client's private lookups whenever their mappings,
 * options or availability are read. Adds and updates share one path that sends the name, the
 * options text and optional Turtle mappings as a list of strings. File transfer is forwarded
 * straight to the SNARL admin delegate.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.client.rpc.DefaultRPCClient;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.client.admin.DelegatingAdminClient;
import com.selrobex.drasator.protocols.snarl.client.admin.SNARLAdminClient;
import com.selrobex.drasator.protocols.virtual.VirtualGraphPacketType;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.openrdf.model.Model;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

public class SNARLVirtualGraphAdminClientImpl extends DelegatingAdminClient<SPECMessageContext> implements SNARLVirtualGraphAdminClient {

	/**
	 * The guy to delegate to in event of delegation... 
	 */
	private final SNARLAdminClient mDelegate;
	
	/**
	 * The same delegate goes to the superclass, whose delegate() feeds execute, and to mDelegate,
	 * which transfer uses directly.
	 */
	public SNARLVirtualGraphAdminClientImpl(final SNARLAdminClient theDelegate) {
		super(theDelegate);
		mDelegate = theDelegate;
	}
	
	@Override
	public Collection<VirtualGraph> getGraphs(final SPECMessageContext theContext) throws DrasatorException {
		try {
			// Sends a List packet with no payload, and the reply holds the graph names. Each name
			// becomes a proxy sharing theContext, so a reply of two names yields two proxies, with
			// no further server calls until their getters run.
			Message<SPECMessageContext, Collection<String>> aResponse = execute(Message.create(VirtualGraphPacketType.List, PrimitiveTypes.None, theContext));
			return aResponse.getObject().stream().map(theName -> new VirtualGraphProxy(theName, theContext)).collect(Collectors.toList());
		}
		catch (Exception e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}
	
	@Override
	public VirtualGraph getGraph(final SPECMessageContext theContext, final String theName) throws DrasatorException {
		// Makes no server call, so an unknown name is not detected here; it only shows up when a
		// proxy method contacts the server.
		return new VirtualGraphProxy(theName, theContext);
	}
	
	private Model getGraphMappings(final SPECMessageContext theContext, final String theName) throws DrasatorException {
		try {
			// The server returns the mappings as a statement source, which is collected into an
			// in-memory Model before returning.
			Message<SPECMessageContext, StatementSource> aResponse = execute(Message.create(VirtualGraphPacketType.Mappings, PrimitiveTypes.String, theContext, theName));
			return StatementSources.toModel(aResponse.getObject());
		}
		catch (Exception e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}
	
	private boolean isGraphAvailable(final SPECMessageContext theContext, final String theName) throws DrasatorException {
		try {
			Message<SPECMessageContext, Boolean> aResponse = execute(Message.create(VirtualGraphPacketType.Available, PrimitiveTypes.String, theContext, theName));
			return aResponse.getObject();
		}
		catch (Exception e) {	
			throw SPECClientUtil.toDrasatorException(e);
		}
	}
	
	private Properties getGraphOptions(final SPECMessageContext theContext, final String theName) throws DrasatorException {
		try {
			// The reply is a flat list of alternating keys and values, so [a, 1, b, 2] becomes a=1
			// and b=2. An odd-length list makes the second next() throw, and that failure reaches
			// the caller as a DrasatorException.
			Message<SPECMessageContext, List<String>> aResponse = execute(Message.create(VirtualGraphPacketType.Options, PrimitiveTypes.String, theContext, theName));
			Properties aProps = new Properties();
			Iterator<String> aOptions = aResponse.getObject().iterator();
			while(aOptions.hasNext()) {
				String aProp = aOptions.next();
				String aVal = aOptions.next();
				aProps.setProperty(aProp, aVal);
			}
			
			return aProps;
		}
		catch (Exception e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}
	
	@Override
	public boolean removeGraph(final SPECMessageContext theContext, final String theName) throws DrasatorException {
		try {
			// The reply carries the server's own flag for whether the graph was removed, and it is
			// returned unchanged.
			Message<SPECMessageContext, String> aPacket = Message.create(VirtualGraphPacketType.Remove, PrimitiveTypes.String, theContext, theName);
			Message<SPECMessageContext, Boolean> aResult = execute(aPacket);
			return aResult.getObject();
		}
		catch (Exception e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}
	
	@Override
	public void addGraph(final SPECMessageContext theContext, final String theName, final Properties theProps, final Iterable<Statement> theMappings) throws DrasatorException {		
		addOrUpdate(theContext, VirtualGraphPacketType.Add, theName, theProps, theMappings);
	}
	
	@Override
	public void updateGraph(final SPECMessageContext theContext, final String theName, final Properties theProps, final Iterable<Statement> theMappings) throws DrasatorException {
		addOrUpdate(theContext, VirtualGraphPacketType.Update, theName, theProps, theMappings);
	}
	
	/**
	 * Shared by add and update; only the packet type differs, so both send the same argument
	 * layout.
	 */
	private void addOrUpdate(final SPECMessageContext theContext, final VirtualGraphPacketType thePacketType, final String theName, final Properties theProps, final Iterable<Statement> theMappings) throws DrasatorException {
		try {
			StringWriter aProps = new StringWriter();
			// Options travel as text in Properties file format, written with an empty comment
			// header.
			theProps.store(aProps, "");
			// Arguments are positional: the name first, the options text second, and the mappings
			// third when there are any.
			List<String> aArgs = Lists.newArrayList(theName, aProps.toString());
			
			// With no mappings the list has just two entries. The mappings are iterated here and
			// again by Rio.write, so theMappings must allow repeated iteration.
			if (!Iterables.isEmpty(theMappings)) {
				StringWriter aMappings = new StringWriter();
				Rio.write(theMappings, aMappings, RDFFormat.TURTLE);
				aArgs.add(aMappings.toString());
			}
			
			// Sent as a list of strings; the options text always fills the second slot, even when
			// no properties are set.
			Message<SPECMessageContext, ?> aPacket = Message.create(thePacketType, PrimitiveTypes.ListStrings, theContext, aArgs);
			Message<SPECMessageContext, ?> aResult = execute(aPacket);
			aResult.getObject();
		}
		catch (Exception e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}
	
	/**
	 * Requires the delegate to be a DefaultRPCClient; any other client fails the cast, and callers
	 * turn that into a DrasatorException. T is unchecked, so each caller must pick the type its
	 * packet type returns.
	 */
	@SuppressWarnings("unchecked")
	private <T> Message<SPECMessageContext, T> execute(final Message<SPECMessageContext, ?> thePacket) throws Exception {
		DefaultRPCClient<SPECMessageContext> aClient = (DefaultRPCClient<SPECMessageContext>) delegate();
		return (Message<SPECMessageContext, T>) aClient.execute(thePacket);
	}

	
	/**
	 * Simple proxy that doesn't contact back to the server, but just wraps up all the stuff needed 
	 * to contact back to the server on each forwarded method call 
	 */
	private class VirtualGraphProxy implements VirtualGraph {

		/**
		 * Name and context are fixed at construction and passed unchanged to every server call the
		 * proxy makes.
		 */
		private final String mName;
		
		private final SPECMessageContext mContext;
		
		public VirtualGraphProxy(final String theName, final SPECMessageContext theContext) {
			this.mName = theName;
			this.mContext = theContext;
		}

		@Override
		public String getName() { return mName; }
		
		@Override
		public Model getMappings() {
			try {
				// Each call goes back to the server through the outer client, so nothing is cached
				// and results reflect the server at call time. Any failure, checked or not, is
				// rethrown wrapped in a RuntimeException.
				return getGraphMappings(mContext, mName);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Properties getOptions() {
			try {
				// Builds a new Properties object on every call, so changes to the returned object
				// never reach the server.
				return getGraphOptions(mContext, mName);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean isAvailable() {
			try {
				// Asks the server each time, so the answer can differ between calls on the same
				// proxy.
				return isGraphAvailable(mContext, mName);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public Path transfer(final SPECMessageContext theContext, final Path theFileToTransfer) throws ClientException {
		// Not sent as a virtual graph packet and not converted: the delegate's ClientException
		// propagates as it is.
		return mDelegate.transfer(theContext, theFileToTransfer);
	}
}

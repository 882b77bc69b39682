/*
 * Sends integrity constraint requests to a remote server and turns the replies into local results.
 * Each public method builds a Message with an ICVPacketType, a payload datatype and a read or
 * write context derived from the caller's SPECMessageContext, then sends it with the inherited
 * execute. Add, remove, clear and convert use a write context, while get, validate and violations
 * use a read context. Validate, violations and convert share executeICV, which packs the
 * constraints and active graph URIs into an ICVRequest and returns the reply object unchanged. All
 * failures reach callers as DrasatorException, apart from the argument checks in executeICV.
 */
package com.selrobex.drasator.protocols.snarl.icv.client;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.protocols.RpcContexts;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.icv.ICVPacketType;
import com.selrobex.drasator.protocols.icv.ICVRequest;
import com.selrobex.drasator.protocols.snarl.client.DelegatingSNARLClient;
import com.selrobex.drasator.protocols.snarl.client.SNARLClient;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;

/**
 * ICV SNARL client
 */
public final class ICVClientImpl extends DelegatingSNARLClient implements ICVSNARLClient {


	/**
	 * Wraps theClient; every execute call in this class is inherited from DelegatingSNARLClient.
	 */
	public ICVClientImpl(final SNARLClient theClient) {
		super(theClient);
	}

	@Override
	public void addConstraints(final SPECMessageContext theContext, final StatementSource theConstraints) throws DrasatorException {
		try {
			// The constraints travel as a graph stream, and the server reads this payload back as
			// a StatementSource.
			execute(Message.create(ICVPacketType.Add,
								   RDFTypes.GraphStream,
								   RpcContexts.toWriteContext(theContext),
								   theConstraints));
		}
		catch (Exception e) {
			// Drasator errors pass through unchanged, and any other failure, including transport
			// errors, is wrapped, so callers only ever see DrasatorException. Every method in this
			// class follows the same pattern.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public void removeConstraints(final SPECMessageContext theContext, final StatementSource theConstraints) throws DrasatorException {
		try {
			execute(Message.create(ICVPacketType.Remove,
								   RDFTypes.GraphStream,
								   RpcContexts.toWriteContext(theContext),
								   theConstraints));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public void clearConstraints(final SPECMessageContext theContext) throws DrasatorException {
		try {
			// Clear carries no payload, so only the packet type and the write context are sent.
			execute(Message.create(ICVPacketType.Clear,
								   PrimitiveTypes.None,
								   RpcContexts.toWriteContext(theContext)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public Iterable<Constraint> getConstraints(final SPECMessageContext theContext) throws DrasatorException {
		try {
			// The reply carries the stored constraints as a graph stream; it is collected into an
			// in-memory graph before being parsed back into Constraint objects.
			Message<SPECMessageContext, StatementSource> aResponse = execute(Message.create(ICVPacketType.Get,
																							PrimitiveTypes.None,
																							RpcContexts.toReadContext(theContext)));

			return ICV.constraintsFromGraph(StatementSources.toGraph(aResponse.getObject()));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public Iteration<ConstraintViolation<BindingSet>, DrasatorException> getViolationBindings(final SPECMessageContext theContext,
																							 final Collection<URI> theActiveGraphs,
																							 final Constraint[] theConstraints) throws DrasatorException {
		// The server answers Violations with a ViolationsResult message whose object is an
		// iteration of violations, and that iteration is returned here.
		return executeICV(ICVPacketType.Violations, RpcContexts.toReadContext(theContext), theConstraints, theActiveGraphs);
	}

	@Override
	public boolean isValid(final SPECMessageContext theContext,
						   final Collection<URI> theActiveGraphs,
						   final Constraint[] theConstraints) throws DrasatorException {
		// The server answers Validate with a boolean, which is unboxed from the generic result
		// type T.
		return executeICV(ICVPacketType.Validate, RpcContexts.toReadContext(theContext), theConstraints, theActiveGraphs);
	}

	/**
	 * Contact the server and execute the ICV packet
	 *
	 * @param thePacketType        the packet type
	 * @param theContext the SPEC Context
	 * @param theConstraints       the constraints in order
	 * @param theActiveGraphs      the graphs the constraints should be examined over
	 * @param <T> the return type
	 * @param <Type> the message type extends packet type and datatype
	 * @return the result of the operation on the server as defined by <tt>thePacketType</tt>
	 *
	 */
	private <T, Type extends Datatype & MessageType> T executeICV(final Type thePacketType,
																  final SPECMessageContext theContext,
																   final Constraint[] theConstraints,
																   final Collection<URI> theActiveGraphs) throws DrasatorException {

		// These checks sit outside the try block, so a null argument escapes as
		// IllegalArgumentException instead of DrasatorException, and no request is sent.
		Preconditions.checkArgument(theActiveGraphs != null, "Cannot get the violations of null contexts");
		Preconditions.checkArgument(theConstraints != null, "Cannot get the violations of null constraints");

		try {
			// Because Type is bounded by both interfaces, one enum value serves as the message
			// type and as the payload datatype.
			final Message<SPECMessageContext, ICVRequest> aPacket = Message.create((MessageType)thePacketType,
																					thePacketType,
																					theContext,
																					newICVRequest(theConstraints, theActiveGraphs));

			// T is not checked here, so the caller's expected type has to match what the server
			// sends back for thePacketType.
			Message<SPECMessageContext, T> aResult = execute(aPacket);
			return aResult.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Return a new {@link ICVRequest} for the parameters
	 */
	private ICVRequest newICVRequest(final Constraint[] theConstraints, final Collection<URI> theActiveGraphs) throws Exception {

		// The constraints are turned into statements and then copied into a Graph, because
		// ICVRequest holds a graph. The graph URIs are sent as strings, which the server converts
		// back into URIs.
		StatementSource aStatements = ICV.constraintsToSource(Arrays.asList(theConstraints));

		return new ICVRequest(Lists.newArrayList(Iterables.transform(theActiveGraphs, Functions.toStringFunction())),
							  Graphs.newGraph(Iterations.toIterator(aStatements.iteration())));
	}

	/* (non-Javadoc)
	 * @see com.selrobex.drasator.protocols.snarl.icv.client.ICVSNARLClient#convertConstraint(com.selrobex.drasator.protocols.SPECMessageContext, java.util.Collection, com.selrobex.drasator.icv.Constraint)
	 */
	@Override
	public String convertConstraint(final SPECMessageContext theContext, final Collection<URI> theActiveGraphs, final Constraint theConstraint)
			throws DrasatorException {
		// Convert works on a single constraint, so it is wrapped in a one-element array; the
		// server reads only the first element.
		return executeICV(ICVPacketType.Convert, RpcContexts.toWriteContext(theContext), new Constraint[] {theConstraint}, theActiveGraphs);
	}
}

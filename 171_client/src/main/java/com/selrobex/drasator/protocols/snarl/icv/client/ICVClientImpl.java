/*
 * Sends integrity-constraint operations to a server as messages through the wrapped client's
 * execute method. Add, remove, clear and convert use the write context, while get, violations and
 * validate use the read context. Add and remove stream the constraint statements as a graph
 * stream; clear and get send no payload. Violations, validation and conversion share executeICV,
 * which packs the constraints and active graphs into an ICVRequest and returns the response object
 * as whatever type the caller expects.
 */
package com.selrobex.drasator.protocols.snarl.icv.client;

import com.selrobex.common.base.CloseableIterator;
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

import org.openrdf.model.IRI;
import org.openrdf.query.BindingSet;

/**
 * Client side of the ICV operations, sent through the wrapped SNARL client. Every call rethrows
 * DrasatorException unchanged and wraps any other exception in one.
 */
public final class ICVClientImpl extends DelegatingSNARLClient implements ICVSNARLClient {

	public ICVClientImpl(final SNARLClient theClient) {
        super(theClient);
    }

    @Override
	public void addConstraints(final SPECMessageContext theContext,
                               final StatementSource theConstraints) throws DrasatorException {
		try {
			execute(Message.create(ICVPacketType.Add, RDFTypes.GraphStream, toWriteContext(theContext), theConstraints));
		}
		catch (Exception e) {
			// Rethrows a DrasatorException as is, so it is not wrapped a second time.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public void removeConstraints(final SPECMessageContext theContext,
                                  final StatementSource theConstraints) throws DrasatorException {
		try {
			execute(Message.create(ICVPacketType.Remove, RDFTypes.GraphStream, toWriteContext(theContext), theConstraints));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public void clearConstraints(final SPECMessageContext theContext) throws DrasatorException {
		try {
			execute(Message.create(ICVPacketType.Clear, PrimitiveTypes.None, toWriteContext(theContext)));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public Collection<Constraint> getConstraints(final SPECMessageContext theContext) throws DrasatorException {
		try {
			// The response payload is a StatementSource of constraint statements, which is loaded
			// into a model and parsed back into Constraint objects.
			Message<SPECMessageContext, StatementSource> aResponse = execute(Message.create(ICVPacketType.Get, PrimitiveTypes.None, toReadContext(theContext)));
			return ICV.constraintsFromGraph(StatementSources.toModel(aResponse.getObject()));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public CloseableIterator<ConstraintViolation<BindingSet>> getViolationBindings(final SPECMessageContext theContext, final Collection<IRI> theActiveGraphs, final Constraint[] theConstraints) throws DrasatorException {
		// Uses the read context, and T is inferred as the iterator type from this method's return
		// type.
		return executeICV(ICVPacketType.Violations, toReadContext(theContext), theConstraints, theActiveGraphs);
	}

	@Override
	public boolean isValid(final SPECMessageContext theContext, final Collection<IRI> theActiveGraphs,
                           final Constraint[] theConstraints) throws DrasatorException {
		// T is erased, so the cast of the response to Boolean and its unboxing happen here,
		// outside executeICV's try block. A payload of the wrong type therefore surfaces as a
		// ClassCastException rather than a DrasatorException.
		return executeICV(ICVPacketType.Validate, toReadContext(theContext), theConstraints, theActiveGraphs);
	}

	@SuppressWarnings("unchecked")
	private <T, Type extends Datatype & MessageType> T executeICV(final Type thePacketType, final SPECMessageContext theContext,
                                                                  final Constraint[] theConstraints, final Collection<IRI> theActiveGraphs) throws DrasatorException {

		// These checks run before the try, so an IllegalArgumentException reaches the caller
		// without being wrapped in DrasatorException.
		Preconditions.checkArgument(theActiveGraphs != null, "Cannot get the violations of null contexts");
		Preconditions.checkArgument(theConstraints != null, "Cannot get the violations of null constraints");

		try {
			// Any failure while building the request, such as turning the constraints into
			// statements, falls into the catch below and is wrapped.
			Message<SPECMessageContext, ICVRequest> aPacket = Message.create(thePacketType, thePacketType, theContext, newICVRequest(theConstraints, theActiveGraphs));

			Message<SPECMessageContext, T> aResult = execute(aPacket);

			return aResult.getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	private ICVRequest newICVRequest(final Constraint[] theConstraints,
			final Collection<IRI> theActiveGraphs) throws Exception {
		// Converts the constraints to RDF statements and then into a model, so the request carries
		// a materialized graph rather than an open stream.
		StatementSource aStatements = ICV.constraintsToSource(Arrays.asList(theConstraints));

		// Graph IRIs are sent as their string forms. Copying into a new list forces the lazy
		// transform to run now, and an empty collection yields an empty list.
		return new ICVRequest(Lists.newArrayList(Iterables.transform(theActiveGraphs, Functions.toStringFunction())), StatementSources.toModel(aStatements));
	}

	@Override
	public String convertConstraint(final SPECMessageContext theContext, final Collection<IRI> theActiveGraphs, final Constraint theConstraint) throws DrasatorException {
		// Wraps the single constraint in a one-element array so it can reuse executeICV. A null
		// constraint still passes the non-null array check. Unlike the other two executeICV
		// callers, this one uses the write context.
		return executeICV(ICVPacketType.Convert, toWriteContext(theContext), new Constraint[] {theConstraint}, theActiveGraphs);
	}
}

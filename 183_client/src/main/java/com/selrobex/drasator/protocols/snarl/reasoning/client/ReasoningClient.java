/*
 * Declares the reasoning calls a SNARL client can make: explaining an axiom as proofs, checking
 * consistency over chosen graphs, and exporting the schema as statements, each scoped by a message
 * context.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.client;

import com.selrobex.common.base.Options;
import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.client.SNARLClient;
import com.selrobex.drasator.reasoning.Proof;

import java.util.Collection;


public interface ReasoningClient extends SNARLClient {

	/**
	 * Passing the inconsistency axiom asks for proofs of inconsistency rather than of an
	 * inference.
	 */
	Iterable<Proof> explain(SPECMessageContext theContext, Axiom theExpr, Options theOpts) throws DrasatorException;

	boolean isConsistent(SPECMessageContext theContext, Collection<IRI> theActiveGraphs) throws DrasatorException;

	Iterable<Statement> exportSchema(SPECMessageContext theContext) throws DrasatorException;
}

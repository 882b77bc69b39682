/*
 * Declares the client-side reasoning calls layered on a SNARL client: fetching proofs that explain
 * an expression, and checking whether the data in a set of named graphs is consistent, each within
 * a message context.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.openrdf.util.Expression;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.snarl.client.SNARLClient;
import com.selrobex.drasator.reasoning.Proof;

import java.util.Collection;

import org.openrdf.model.URI;

public interface ReasoningClient extends SNARLClient {
    public Iterable<Proof> explain(SPECMessageContext theContext, Expression theExpr, Options theOptions) throws DrasatorException;
    public boolean isConsistent(SPECMessageContext theContext, Collection<URI> theActiveGraphs) throws DrasatorException;
}

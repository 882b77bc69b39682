/*
 * Declares the server calls for listing, fetching, adding, updating and removing virtual graphs,
 * each taking the caller's connection context as its first argument and reporting failures as
 * ClientException. The context type is a type parameter, which the abstract connection binds to
 * SPECMessageContext.
 */
package com.selrobex.drasator.protocols.virtual;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.protocols.client.admin.AdminClient;
import com.selrobex.drasator.virtual.api.VirtualGraph;

import java.util.Collection;
import java.util.Properties;

import org.openrdf.model.Statement;

/**
 * <p>Client for managing Virtual Graphs on the server</p>
 */
public interface VirtualGraphAdminClient<ConnectionContext> extends AdminClient<ConnectionContext> {

	Collection<String> getGraphs(ConnectionContext theContext) throws ClientException;

	VirtualGraph getGraph(ConnectionContext theContext, String theName) throws ClientException;

	boolean removeGraph(ConnectionContext theContext, String theName) throws ClientException;

	void addGraph(ConnectionContext theContext, String theName, Properties theProps, Iterable<Statement> theMappings) throws ClientException;

	void updateGraph(ConnectionContext theContext, String theName, Properties theProps, Iterable<Statement> theMappings) throws ClientException;
}

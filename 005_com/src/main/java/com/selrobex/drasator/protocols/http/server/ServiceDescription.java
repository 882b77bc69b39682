package com.selrobex.drasator.protocols.http.server;

import com.drasator.stark.Resource;
import com.drasator.stark.Statement;

import java.util.function.Consumer;

/**
 * A contribution to the SPARQL service description of a database: a module binds one into the set of external
 * service descriptions, and it adds its statements about the service node.
 */
public abstract class ServiceDescription {

    /**
     * Gives the statements this contribution adds about {@code theService} to {@code theHandler}.
     */
    public abstract void generateDescription(Resource theService, Consumer<Statement> theHandler);
}

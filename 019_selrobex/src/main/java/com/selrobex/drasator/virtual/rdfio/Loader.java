package com.selrobex.drasator.virtual.rdfio;

import com.drasator.stark.IRI;

import java.util.Set;

public interface Loader {

    /**
     * Must differ between loaders; the registry keys its loaders by this type.
     */
    public IRI loadsEntitiesOfType();

    /**
     * Creates an instance of {@link ToRdf} from the RDF values.
     */
    public ToRdf fromRdf(IRI entityName, StatementsIndex statements, Set<ToRdf> dependencies);
}

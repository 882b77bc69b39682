package com.selrobex.drasator.virtual;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;

import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Extension of the virtual graph API to include methods like getStatementSource and translate.
 *
 */
public interface ExtendedVirtualGraph extends VirtualGraph, AutoCloseable, ToRdf {

  /**
   * Get the statement source for plan execution.
   *
   * @param theKernel the kernel
   * @param theConnection the native index connection
   * @return the implementation for the statement source.
   */

  public StatementSource getStatementSource(Kernel theKernel, ConnectableIndexConnection theConnection);

  /**
   * Translates the given plan into a plan node for the virtual graph.
   *
   * @param iri the ID of the Virtual Graph that this plan should be evaluated against
   * @param plan the logical plan
   * @param theIdToName method to resolve column IDs to column names
   * @param theNameToId method to resolve a column name to a column ID.
   * @param double2decimal whether doubles are translated to decimals
   *
   * @return a replacement {@link PlanNode}
   */
  public PlanNode translate(IRI iri, PlanNode plan, java.util.function.IntFunction<String> theIdToName, java.util.function.Function<String, Integer> theNameToId, boolean double2decimal);

  /**
   * Returns a set of {@link TriplesMap triples maps}.
   */
  default Set<TriplesMap> getTriplesMaps() {
    // Whatever set the metadata holds is returned as is.
    return getMetadata().getTriplesMaps();
  }

  /**
   * Returns the metadata for this particular virtual graph.
   */
  VirtualGraphMetadata getMetadata();

  /**
   * Returns this virtual graph's mappings as a string in SMS2 syntax.
   */
  String getMappingsSms2(Namespaces theNamespaces);

  /**
   * Provide an estimate of the number of triples supported by this virtual graph.
   */
  default double estimatedTripleCount() {
    // Every implementation that does not override this reports the same fixed estimate, whatever
    // its actual size.
    return 10000.0d;
  }

  /**
   * Returns {@code true} if this virtual graph is accessible from the specified database name.
   */
  default boolean isAccessibleFrom(String theDatabaseName) {
    // A null database or "*" makes the graph visible from every database; otherwise only an exact
    // equals match with the given name passes.
    return getDatabase() == null ||
      getDatabase().equals("*") ||
      getDatabase().equals(theDatabaseName);
  }

  /**
   * Returns a string identifying the virtual graph type.
   */
  String getVirtualGraphType();

  /**
   * Returns virtual graph's data source IRI
   */
  IRI getDataSourceIri();
}

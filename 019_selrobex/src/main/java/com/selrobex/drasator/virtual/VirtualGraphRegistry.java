package com.selrobex.drasator.virtual;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.spi.annotations.Nullable;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.google.common.annotations.Beta;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public interface VirtualGraphRegistry {

   /**
    * Get the names of the virtual graph defined in this registry.  Note that these names are
    * not qualified names.
    */
   Collection<String> getGraphNames();

   Collection<VirtualGraphInfo> getVirtualGraphInfos();

   /**
    * Callers in this package treat a null result as an unknown graph.
    */
   ExtendedVirtualGraph getGraph(IRI name);

   VirtualGraphInfo getVirtualGraphInfo(IRI name);

   /**
    * Takes the plain, unqualified name, whereas the lookups above take an IRI.
    */
   boolean removeGraph(String aName);

   void online(String aName);

   default void addGraph(String theName,
                         String theDatabase,
                         String theOptions,
                         String theMappings,
                         final boolean theOverwrite) throws DrasatorException {
      // Delegates with null metadata. The cast matters: a bare null could fit either the metadata
      // overload or the overload whose second parameter is a data source name, so the cast selects
      // the metadata one.
      addGraph(theName, (Set<Statement>) null, theDatabase, theOptions, theMappings, theOverwrite);
   }

   void addGraph(String theName,
                 @Nullable Set<Statement> theMetadata,
                 String theDatabase,
                 String theOptions,
                 String theMappings,
                 final boolean theOverwrite) throws DrasatorException;

   default void addGraph(String theName,
                         @Nonnull String theDataSourceName,
                         String theDatabase,
                         String theOptions,
                         String theMappings,
                         final boolean theOverwrite) throws DrasatorException {
      // Fills in null metadata for the seven-argument form; the data source name must be non-null.
      addGraph(theName, theDataSourceName, null, theDatabase, theOptions, theMappings, theOverwrite);
   }

   void addGraph(String theName,
                 @Nonnull String theDataSourceName,
                 @Nullable Set<Statement> theMetadata,
                 String theDatabase,
                 String theOptions,
                 String theMappings,
                 final boolean theOverwrite);

   Properties getVirtualGraphOptions(IRI name);

   String getOriginalMappingsString(String aName);

   String getMappingsSms2(IRI name, Namespaces namespaces);

   Set<Statement> getMappings(IRI name);

   StatementSource getStatementSource(IRI name, ConnectableIndexConnection connection, Kernel kernel);

   /**
    * VirtualGraphImportDb polls this after adding a temporary graph, doubling its sleep between
    * checks until it returns true or ten seconds pass.
    */
   boolean contains(IRI name);

   int size();

   void close();

   void syncCache();

   Set<PrimitiveTermMap> getAllMappedPredicates();
   
   Set<PrimitiveTermMap> getAllMappedClasses();

   /**
    * The default does nothing, so implementations needing the kernel at startup must override it.
    */
   default void init(Kernel aKernel)  throws Exception {}

   default void addDataSource(final String theName,
                              final Properties theProperties,
                              final boolean theOverwrite,
                              final boolean theForce) {
      // Delegates with null metadata and a share flag of true, so a data source added through this
      // form is shared.
      addDataSource(theName, null, theProperties, theOverwrite, theForce, true);
   }

   void addDataSource(final String theName,
                      final @Nullable Set<Statement> theMetadata,
                      final Properties theProperties,
                      final boolean theOverwrite,
                      final boolean theForce,
                      boolean shareFlag);

   void shareDataSource(final String theName);

   /*
    * Remove the data source.  If theCheckReference == true this operation will fail if the data
    * source has one or more dependent virtual graphs.
    */
   boolean removeDataSource(final String theName, final boolean theCheckReference);

   void onlineDataSource(final String theName);

   default Set<String> getDependentGraphNames(String aDataSourceName) {

      String dataSourceQName = "data-source://" + aDataSourceName;

      // The result is a set, so a graph name is returned once even if it appears in several infos.
      return getVirtualGraphInfos().stream()
                                   .filter(vg -> vg.getDataSourceName().equals(dataSourceQName))
                                   .map(VirtualGraphInfo::getName)
                                   .collect(Collectors.toSet());
   }

   /**
    * The data source of the given name; throws IllegalArgumentException if there is none.
    */
   DataSource getDataSource(IRI name);

   /**
    * Data source counterparts of the graph lookups above, also keyed by IRI.
    */
   Collection<DataSourceInfo> getDataSourceInfos();

   DataSourceInfo getDataSourceInfo(IRI name);

   Properties getDataSourceOptions(IRI aName);

   void refreshMetadata(final IRI theIri,
                        @Nullable final String theTimeoutSpec);

   void applyMetadataDiff(final IRI theIri, Set<Statement> addSet, Set<Statement> removeSet, int aVersion, Map<String, Boolean> aMetadataElementsAvailable);

   /**
    * The timeout spec may be null, as for refreshMetadata.
    */
   void refreshCounts(final IRI theIri,
                      @Nullable final String theTimeoutSpec);

   /**
    * Return the datasource metadata.  This can be used for inspecting or updating the metadata.
    * The returned instance will not reflect any updates to metadata -- you must use {@see #replaceDataSourceMetadata}
    * to do that.
    */
   @Beta
   Set<Statement> getDataSourceMetadata(final IRI iri);

   /**
    * Replace the existing metadata with the given metadata.
    */
   @Beta
   void replaceDataSourceMetadata(final IRI iri, final Collection<Statement> metadata);

}

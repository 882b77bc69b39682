/*
 * Guice configuration for the virtual graph subsystem. It binds the registry and permission
 * grant/revoke interfaces to their implementations and adds entries to several multibinder sets:
 * query services, loaders, virtual graph factories, data source factories, connectable factories,
 * service descriptions and periodic measurers. Every backend's virtual graph factory and data
 * source factory class also goes into the shared Loader set, so code that injects Set<Loader>
 * reaches all of them.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.protocols.http.server.ServiceDescription;
import com.selrobex.drasator.virtual.rdfio.Loader;
import com.selrobex.drasator.virtual.rdfio.PersistentRegistry;
import com.selrobex.drasator.virtual.security.DataSourcePermissionGrantRevoke;
import com.selrobex.drasator.virtual.security.DataSourcePermissionGrantRevokeImpl;
import com.selrobex.drasator.virtual.security.VirtualPermissionGrantRevoke;
import com.selrobex.drasator.virtual.security.VirtualPermissionGrantRevokeImpl;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.cassandra.CassandraDataSource;
import com.selrobex.drasator.virtual.vega.cassandra.CassandraVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.elasticsearch.ElasticsearchDataSource;
import com.selrobex.drasator.virtual.vega.elasticsearch.ElasticsearchVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.mongo.MongoDbDataSource;
import com.selrobex.drasator.virtual.vega.mongo.MongoVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.rdbms.CdataLicense;
import com.selrobex.drasator.virtual.vega.rdbms.JdbcDataSource;
import com.selrobex.drasator.virtual.vega.rdbms.RdbmsVirtualGraphFactory;
import com.selrobex.drasator.virtual.vega.sparql.SparqlDataSource;
import com.selrobex.drasator.virtual.vega.sparql.SparqlVirtualGraphFactory;
import com.google.common.collect.Lists;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.drasator.metrics.PeriodicInstanceMeasurer;

/**
 * <p>Module for binding all of the components needed to support the virtual graph</p>
 */
public final class VirtualGraphModule extends AbstractDrasatorModule {
    static {
        // Runs once when the class is loaded, which is before any instance exists and so before
        // configure can run.
        Calcite.initializeCharset();
    }

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), Service.class).addBinding().to(VirtualGraphService.class).in(Singleton.class);
        bind(DataSourcePermissionGrantRevoke.class).to(DataSourcePermissionGrantRevokeImpl.class).in(Singleton.class);
        bind(VirtualPermissionGrantRevoke.class).to(VirtualPermissionGrantRevokeImpl.class).in(Singleton.class);
        // Unqualified injections of VirtualGraphRegistry get the secured implementation; the named
        // binding below gives the default one instead.
        bind(VirtualGraphRegistry.class).to(SecuredVirtualGraphRegistry.class).in(Singleton.class);

        // the 'unsecured' registry, without the security checks of the default binding
        bind(VirtualGraphRegistry.class).annotatedWith(Names.named("SecuredVirtualGraphRegistry.unsecured")).to(DefaultVirtualGraphRegistry.class).in(Singleton.class);
        // Untargetted bindings register these concrete classes with the injector explicitly
        // instead of leaving them to just-in-time creation.
        bind(PersistentRegistry.class);
        bind(CdataLicense.class);

        // The Loader set is filled in three places: the JDBC data source factory here, then each
        // class from the two lists below.
        final Multibinder<Loader> aLoaderSet = Multibinder.newSetBinder(binder(), Loader.class);
        aLoaderSet.addBinding().to(JdbcDataSource.JdbcDataSourceFactory.class);

        final Multibinder<VirtualGraphFactory> aVgFactorySet = Multibinder.newSetBinder(binder(), VirtualGraphFactory.class);

        // Each backend class is added to both the Loader set and the VirtualGraphFactory set. Its
        // factory is then found by code asking for loaders as well as by code asking for virtual
        // graph factories.
        Lists.newArrayList(RdbmsVirtualGraphFactory.class, CassandraVirtualGraphFactory.class, MongoVirtualGraphFactory.class, ElasticsearchVirtualGraphFactory.class, SparqlVirtualGraphFactory.class).forEach(clazz -> {
            aLoaderSet.addBinding().to(clazz);
            aVgFactorySet.addBinding().to(clazz);
        });

        final Multibinder<DataSourceFactory> aSourceFactorySet = Multibinder.newSetBinder(binder(), DataSourceFactory.class);
        // The same double registration for data source factories: each class joins the Loader set
        // and the DataSourceFactory set.
        Lists.newArrayList(JdbcDataSource.JdbcDataSourceFactory.class, CassandraDataSource.CassandraDataSourceFactory.class, ElasticsearchDataSource.ElasticsearchDataSourceFactory.class, MongoDbDataSource.MongoDbDataSourceFactory.class, SparqlDataSource.SparqlDataSourceFactory.class).forEach(clazz -> {
            aLoaderSet.addBinding().to(clazz);
            aSourceFactorySet.addBinding().to(clazz);
        });

        // the factory for creating virtual graph connectables
        Multibinder.newSetBinder(binder(), ConnectableFactory.class)
                   .addBinding().to(VirtualGraphConnectableFactory.class)
                   .in(Singleton.class);

        // used to list virtual graph pointers to Platforms
        final Multibinder<ServiceDescription> aPlatformPointers = Multibinder.newSetBinder(binder(), ServiceDescription.class);
        // Contributes the virtual graph platform pointers to the ServiceDescription set.
        aPlatformPointers.addBinding().to(VgPlatformsServiceDescription.class);

        // used to emit virtual graph triple counts
        Multibinder.newSetBinder(binder(), PeriodicInstanceMeasurer.class)
                   .addBinding()
                   .to(DefaultVirtualGraphRegistry.TripleCountMeasurer.class);
    }
}

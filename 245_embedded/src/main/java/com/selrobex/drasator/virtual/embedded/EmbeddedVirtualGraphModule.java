package com.selrobex.drasator.virtual.embedded;

import com.selrobex.common.base.Streams;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.openrdf.model.ModelIO;
import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.view.View;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.api.KernelAdminConnection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.common.base.Preconditions;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.openrdf.model.IRI;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;

public final class EmbeddedVirtualGraphModule extends AbstractModule implements DrasatorModule {

	@Override
	protected void configure() {
		// A set binding lets this view sit alongside views contributed by other modules.
		Multibinder.newSetBinder(binder(), AdminConnectionView.class).addBinding()
		           .to(EmbeddedVGAdminConnectionView.class);
	}

	@Override
	public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
		// Always enabled; whether the view applies is decided at runtime by the registry's
		// presence.
		return true;
	}

	@Singleton
	public static final class EmbeddedVGAdminConnectionView implements AdminConnectionView<AdminConnection, VirtualGraphAdminConnection> {

		/**
		 * Empty when no registry is bound, in which case canView returns false and as throws.
		 */
		private final Optional<VirtualGraphRegistry> mRegistry;

		/**
		 * Resolved through the provider on each successful as call, not at construction.
		 */
		private final Provider<Kernel> mKernel;

		@Inject
		public EmbeddedVGAdminConnectionView(Provider<Kernel> theKernel, OptionalConstructorParam<VirtualGraphRegistry> theRegistry) {
			mRegistry = theRegistry.asOptional();
			mKernel = theKernel;
		}

		@Override
		public VirtualGraphAdminConnection as(final AdminConnection theV) throws View.ViewException {
			// Checked before the filter so a missing registry gets its own message.
			if (!mRegistry.isPresent()) {
				throw new View.ViewException("VG registry is not available");
			}
			// The cast cannot fail because canView only passes KernelAdminConnection instances.
			return Optional.of(theV)
			               .filter(c -> canView(c, VirtualGraphAdminConnection.class))
			               .map(KernelAdminConnection.class::cast)
			               .map(c -> new EmbeddedVGAdminConnection(c, mKernel.get(), mRegistry.get()))
			               .orElseThrow(() -> new View.ViewException("Not a suitable view"));
		}

		@Override
		public boolean canView(final AdminConnection theAdminConnection, final Class<VirtualGraphAdminConnection> theView) {
			// isAssignableFrom accepts VirtualGraphAdminConnection itself or any supertype of it.
			return mRegistry.isPresent() && theAdminConnection instanceof KernelAdminConnection && theView.isAssignableFrom(VirtualGraphAdminConnection.class);
		}
	}

	public static final class EmbeddedVGAdminConnection extends DelegatingAdminConnection implements VirtualGraphAdminConnection {

		private final VirtualGraphRegistry mRegistry;
		private final Kernel mKernel;

		protected EmbeddedVGAdminConnection(final KernelAdminConnection theConnection, final Kernel theKernel, final VirtualGraphRegistry theRegistry) {
			super(theConnection);

			mKernel = theKernel;
			mRegistry = theRegistry;
		}

		@Override
		protected KernelAdminConnection delegate() {
			// The cast holds because the constructor only accepts a KernelAdminConnection.
			return (KernelAdminConnection) super.delegate();
		}

		private void assertSuperUser() {
			String aUser = ShiroUtils.getAuthenticatedUsername();

			// Both conditions are required, so a disabled super user is rejected too.
			if (!mKernel.getUserManager().isSuperUser(aUser) || !mKernel.getUserManager().isUserEnabled(aUser)) {
				throw new DrasatorAuthorizationException("Only super users are allowed to manage virtual graphs");
			}
		}

		@Override
		public Collection<VirtualGraph> getGraphs() throws DrasatorException {
			// The authorization check runs inside the delegated call, so it fails the call before
			// the registry is touched.
			return delegate().call(() -> {
				assertSuperUser();

				// Names without a registered graph yield null and are dropped; collecting into a
				// set removes duplicates by VirtualGraph equality.
				return Streams.stream(mRegistry.getGraphNames())
				              .map(EmbeddedVGAdminConnection::graph)
				              .map(mRegistry::getGraph)
				              .filter(Objects::nonNull)
				              .collect(Collectors.toSet());
			});

		}

		@Override
		public VirtualGraph getGraph(final String theName) throws DrasatorException {
			Preconditions.checkNotNull(theName);

			return delegate().call(() -> {
				assertSuperUser();

				return mRegistry.getGraph(graph(theName));
			});

		}

		private static IRI graph(String theName) {
			return DrasatorValueFactory.instance().createIRI("virtual://", theName);
		}

		@Override
		public boolean removeGraph(final String theName) throws DrasatorException {
			Preconditions.checkNotNull(theName);

			return delegate().call(() -> {
				assertSuperUser();

				// Unlike the lookups, removal takes the plain name rather than the IRI.
				return mRegistry.remove(theName);
			});

		}

		@Override
		public void addGraph(final String theName, final Properties theProps, final Iterable<Statement> theMappings) throws DrasatorException {
			// Passing false means the registry is asked to add without overwriting an existing
			// graph.
			addGraph(theName, theProps, theMappings, false);
		}

		@Override
        public void updateGraph(final String theName, final Properties theProps, final Iterable<Statement> theMappings) throws DrasatorException {
			// Passing true lets the registry replace the existing definition.
			addGraph(theName, theProps, theMappings, true);
        }

		public void addGraph(final String theName, final Properties theProps, final Iterable<Statement> theMappings, final boolean theOverwrite) throws DrasatorException {
			Preconditions.checkNotNull(theName);
			Preconditions.checkNotNull(theProps);
			Preconditions.checkNotNull(theMappings);

			// Properties are serialized before entering run, so only the registry work happens
			// inside the delegated call.
			final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			try {
				theProps.store(aOut, "");
			}
			catch (IOException e) {
				// Writing to an in-memory stream is not expected to raise IOException, so reaching
				// this is treated as impossible.
				throw new AssertionError(e);
			}

			delegate().run(() -> {
				assertSuperUser();

				// The registry receives strings only: the properties text and the mappings copied
				// into a model and written as Turtle.
				mRegistry.add(theName, aOut.toString(), ModelIO.toString(Models2.newModel(theMappings), RDFFormat.TURTLE), theOverwrite);
			});
		}

	}
}

/*
 * Exposes document storage as a view of kernel database connections: the Guice module registers a
 * view factory, and that factory wraps a kernel connection in an embedded client. Each client
 * operation follows one pattern: read the database name, open a fresh database connection and its
 * document-store view in try-with-resources, require a Shiro permission on that database, attach
 * the connection to the view, then delegate. Both resources are closed when each call returns.
 */
package com.selrobex.drasator.stardocs;

import com.selrobex.common.view.View;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.KernelDatabaseConnection;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.StardocsConnection;
import com.selrobex.drasator.docs.StardocsException;
import com.selrobex.drasator.docs.db.ConnectableStardocsConnection;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.io.ByteStreams;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.openrdf.model.IRI;

/**
 * Module for managing documents stored in Drasator.
 */
public final class EmbeddedStardocsModule extends AbstractModule implements DrasatorModule {

	@Override
	protected void configure() {
		// Added to a set binding, so this view sits beside any other ConnectionView bindings
		// rather than replacing them.
		Multibinder.newSetBinder(binder(), ConnectionView.class).addBinding().to(EmbeddedStardocsView.class);
	}


	@Override
	public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
		// The configuration is ignored, so the module is enabled in every configuration.
		return true;
	}


	/**
	 * View factory that creates the embedded connections.
	 */
	@Singleton
	public static final class EmbeddedStardocsView implements ConnectionView<Connection, StardocsConnection> {

		@Override
		public StardocsConnection as(final Connection theV) throws View.ViewException {
			// Rejecting here lets the cast below succeed, since canView has already confirmed the
			// connection is a KernelDatabaseConnection.
			if (!canView(theV, StardocsConnection.class)) {
				throw new View.ViewException("Inappropriate view for connection");
			}

			// A new wrapper is built on every call; the view itself holds no state, which suits
			// its singleton scope.
			return new EmbeddedStardocsConnection((KernelDatabaseConnection) theV);
		}


		@Override
		public boolean canView(final Connection theConnection, final Class<StardocsConnection> theView) {
			// The check passes when theView is StardocsConnection itself or one of its supertypes,
			// because isAssignableFrom is tested in that direction; a subtype of
			// StardocsConnection is refused.
			return theConnection instanceof KernelDatabaseConnection && theView.isAssignableFrom(StardocsConnection.class);
		}
	}


	/**
	 * Embedded client connection. Delegates to the kernel to open a new stardocs connection.
	 */
	public static final class EmbeddedStardocsConnection extends DelegatingConnection implements StardocsConnection {

		public EmbeddedStardocsConnection(final KernelDatabaseConnection theConnection) {
			super(theConnection);
		}

		@Override
		protected KernelDatabaseConnection getConnection() {
			// Narrows the delegate's type so the operations below can reach getName() and
			// connection(...) without casting at each call site.
			return (KernelDatabaseConnection) super.getConnection();
		}

		@Override
		public IRI putDocument(final String theDocName,
		                             final InputStream theDocContents,
		                             final Iterable<String> theRDFExtractorNames,
		                             final Iterable<String> theTextExtractorNames) {

			final String aDb = getConnection().getName();
			// Resources close in reverse order, so the document connection closes before the
			// database connection it was given.
			try (final DatabaseConnection aConn = getConnection().connection(false, true);
				 final ConnectableStardocsConnection aDocsConn = aConn.as(ConnectableStardocsConnection.class).get()) {

				// The WRITE permission is checked after the connection is opened but before any
				// content is read or stored.
				ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, aDb);
				// The document view must be bound to this connection before any operation is
				// delegated to it.
				aDocsConn.setConnection(aConn);

				// copy the contents to a temporary file, which the docs connection reads from
				Path aFile = null;
				try {
					// The document name is the temporary file's prefix, and the empty suffix adds
					// no extension.
					aFile = Files.createTempFile(theDocName, "");

					try (final FileOutputStream aOut = new FileOutputStream(aFile.toFile())) {
						ByteStreams.copy(theDocContents, aOut);
					}

					// The finally block below still runs after this return, so the temporary file
					// is removed once the store has read it.
					return aDocsConn.putDocument(theDocName, aFile, theRDFExtractorNames, theTextExtractorNames);
				}
				catch (IOException e) {
					throw new StardocsException(e);
				}
				finally {

					// remove the temporary file
					if (aFile != null) {
						try {
							Files.delete(aFile);
						}
						catch (IOException e) {
							// If immediate deletion fails, removal is deferred to JVM exit and the
							// original error is not masked.
							aFile.toFile().deleteOnExit();
						}
					}
				}
			}
			catch (Exception e) {
				// Any failure, including a permission failure or a wrapped IOException from the
				// inner block, leaves here as a StardocsException.
				throw new StardocsException(e);
			}
		}

		@Override
		public IRI putDocument(final String theDocName, final InputStream theDocContents) {
			// Passes null for both extractor name lists; how the document connection treats null
			// is up to that connection.
			return putDocument(theDocName, theDocContents, null, null);
		}

		@Override
		public IRI putDocument(Path file) {
			try (final InputStream aIn = Files.newInputStream(file)) {
				// The file name is the document name; the stream closes only after the
				// contents have been copied and stored.
				return putDocument(file.getFileName().toString(), aIn);
			}
			catch (IOException e) {
				throw new StardocsException(e);
			}
		}

		@Override
		public InputStream getDocument(final String theDocName) {
			final String aDb = getConnection().getName();
			try (final DatabaseConnection aConn = getConnection().connection(false, true);
				 final ConnectableStardocsConnection aDocsConn = aConn.as(ConnectableStardocsConnection.class).get()) {
				// Unlike putDocument, failures here and in the other operations are wrapped in
				// DrasatorException.
				ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, aDb);
				aDocsConn.setConnection(aConn);
				return aDocsConn.getDocument(theDocName);
			}
			catch (Exception e) {
				throw new DrasatorException(e);
			}
		}

		@Override
		public void deleteDocument(final String theDocName) {
			final String aDb = getConnection().getName();
			// This call and clear() pass false as the second argument of connection(...), while
			// the read operations and putDocument pass true.
			try (final DatabaseConnection aConn = getConnection().connection(false, false);
				 final ConnectableStardocsConnection aDocsConn = aConn.as(ConnectableStardocsConnection.class).get()) {
				ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, aDb);
				aDocsConn.setConnection(aConn);
				aDocsConn.removeDocument(theDocName);
			}
			catch (Exception e) {
				throw new DrasatorException(e);
			}
		}

		@Override
		public long documentCount() {
			final String aDb = getConnection().getName();
			try (final DatabaseConnection aConn = getConnection().connection(false, true);
				 final ConnectableStardocsConnection aDocsConn = aConn.as(ConnectableStardocsConnection.class).get()) {
				ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, aDb);
				aDocsConn.setConnection(aConn);
				// Returns the count reported by the document connection, after a READ check on the
				// same database.
				return aDocsConn.documentCount();
			}
			catch (Exception e) {
				throw new DrasatorException(e);
			}
		}

		@Override
		public void clear() {
			final String aDb = getConnection().getName();
			try (final DatabaseConnection aConn = getConnection().connection(false, false);
				 final ConnectableStardocsConnection aDocsConn = aConn.as(ConnectableStardocsConnection.class).get()) {
				ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, aDb);
				aDocsConn.setConnection(aConn);
				// Removes every document through the document connection, and requires the same
				// WRITE permission as deleteDocument.
				aDocsConn.clear();
			}
			catch (Exception e) {
				throw new DrasatorException(e);
			}
		}
	}
}

/*
 * Registers a Guice view that turns embedded kernel database connections into document-store
 * connections. The view checks the connection type and requested interface, then wraps the kernel
 * connection in a delegating connection. Each document operation opens its own inner database
 * connection from the kernel connection and gets a connectable docs connection from it. It then
 * checks a read or write permission on the database name and binds the docs connection to the
 * inner connection. Write operations run between begin and commit, with rollback on failure. Both
 * inner resources are closed when the call ends, so nothing but the wrapped kernel connection is
 * kept between calls.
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
import com.selrobex.drasator.docs.BitesConnection;
import com.selrobex.drasator.docs.StardocsConnection;
import com.selrobex.drasator.docs.StardocsException;
import com.selrobex.drasator.docs.db.ConnectableBitesConnection;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.drasator.stark.IRI;

public final class EmbeddedStardocsModule extends AbstractModule implements DrasatorModule {
    @Override
    protected void configure() {
        // The view is added to a set binding of ConnectionView, so it sits alongside any other
        // registered views instead of replacing them.
        Multibinder.newSetBinder(binder(), ConnectionView.class).addBinding().to(EmbeddedStardocsView.class);
    }

    @Override
    public boolean isEnabled(DrasatorConfiguration theConfiguration) {
        // The module is enabled whatever the configuration holds.
        return true;
    }

    @Singleton
    public static final class EmbeddedStardocsView implements ConnectionView<Connection, StardocsConnection> {
        @Override
        public StardocsConnection as(Connection theV) throws View.ViewException {
            // A passing check guarantees the connection is a KernelDatabaseConnection, so the cast
            // below cannot fail.
            if (!canView(theV, StardocsConnection.class)) {
                throw new View.ViewException("Inappropriate view for connection");
            }
            return new EmbeddedStardocsConnection((KernelDatabaseConnection) theV);
        }

        @Override
        public boolean canView(Connection theConnection, Class<StardocsConnection> theView) {
            // Only embedded kernel connections qualify. The requested view must be
            // BitesConnection (the docs CLI's view) or one of its supertypes, StardocsConnection among them.
            return theConnection instanceof KernelDatabaseConnection &&
                    theView.isAssignableFrom(BitesConnection.class);
        }
    }

    /**
     * Holds one kernel connection, but every operation opens a fresh inner connection and docs
     * connection for that call alone.
     */
    public static final class EmbeddedStardocsConnection extends DelegatingConnection implements BitesConnection {

        public EmbeddedStardocsConnection(KernelDatabaseConnection theConnection) {
            super(theConnection);
        }

        @Override
        protected KernelDatabaseConnection getConnection() {
            // Narrows the delegate's type; the constructor only ever passes a
            // KernelDatabaseConnection to the superclass.
            return (KernelDatabaseConnection) super.getConnection();
        }

        @Override
        public IRI putDocument(String theDocName, InputStream theDocContents, Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames, boolean theKeepAssertions) {
            final String aDb = getConnection().getName();
            // Both resources are closed in reverse order when the block exits, whether it returns
            // or throws.
            try (DatabaseConnection aConn = getConnection().connection(false, true);
                ConnectableBitesConnection aDocsConn = aConn.as(ConnectableBitesConnection.class).get()) {
                // The permission check runs before any data is touched; if it fails, the outer
                // catch wraps the failure in a StardocsException.
                ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, aDb);
                // Binding must happen before begin and the upload so that the docs connection's
                // writes go through this inner connection's transaction.
                aDocsConn.setConnection(aConn);
                aConn.begin();
                Path aFile = null;
                try {
                    // The stream is spooled to a temporary file because the docs connection takes
                    // a Path. createTempFile already creates an empty file, so the copy needs
                    // REPLACE_EXISTING or it would throw FileAlreadyExistsException.
                    aFile = Files.createTempFile(null, null);
                    Files.copy(theDocContents, aFile, StandardCopyOption.REPLACE_EXISTING);
                    final IRI aDoc = aDocsConn.putDocument(theDocName, aFile, theRDFExtractorNames, theTextExtractorNames, theKeepAssertions);
                    aConn.commit();
                    return aDoc;
                } catch (Exception e) {
                    // Rolls back, then rethrows. The outer catch wraps this again, so the caller
                    // sees a StardocsException whose cause is another StardocsException.
                    aConn.rollback();
                    throw new StardocsException(e);
                } finally {
                    // The temporary file is removed on both success and failure; if the delete
                    // fails, removal is deferred until the JVM exits.
                    if (aFile != null) {
                        try {
                            Files.delete(aFile);
                        } catch (IOException theE) {
                            aFile.toFile().deleteOnExit();
                        }
                    }
                }
            } catch (Exception TheE) {
                throw new StardocsException(TheE);
            }
        }

        @Override
        public IRI putDocument(String theDocName, InputStream theDocContents) {
            // Passes null for both extractor name lists.
            return putDocument(theDocName, theDocContents, null, null);
        }

        @Override
        public IRI putDocument(Path file) {
            // The file's path string becomes the document name. The input stream is closed after
            // the upload, and a failure to open the file is wrapped in a StardocsException.
            try (InputStream aIn = Files.newInputStream(file)) {
                return putDocument(file.toString(), aIn);
            } catch (IOException TheE) {
                throw new StardocsException(TheE);
            }
        }

        @Override
        public InputStream getDocument(String theDocName) {
            final String aDb = getConnection().getName();
            try (DatabaseConnection aConn = getConnection().connection(false, true);
                 ConnectableBitesConnection aDocsConn = aConn.as(ConnectableBitesConnection.class).get()) {
                // Reading only needs READ permission, and no transaction is begun for it.
                ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, aDb);
                aDocsConn.setConnection(aConn);
                return aDocsConn.getDocument(theDocName);

            } catch (Exception TheE) {
                throw new DrasatorException(TheE);
            }
        }

        @Override
        public void deleteDocument(String theDocName) {
            final String aDb = getConnection().getName();
            // Unlike put and get, this opens the inner connection with false as the second
            // argument too.
            try (DatabaseConnection aConn = getConnection().connection(false, false);
                 ConnectableBitesConnection aDocsConn = aConn.as(ConnectableBitesConnection.class).get()) {
                ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, aDb);
                aDocsConn.setConnection(aConn);
                // Removal runs in its own transaction, so a failure leaves the store unchanged
                // after rollback.
                aConn.begin();

                try {
                    aDocsConn.removeDocument(theDocName);
                    aConn.commit();

                } catch (Exception e) {
                    aConn.rollback();
                    // The wrapped exception is caught and wrapped once more by the outer catch
                    // below.
                    throw new DrasatorException(e);
                }
            } catch (Exception TheE) {
                throw new DrasatorException(TheE);
            }
        }

        @Override
        public long documentCount() {
            final String aDb = getConnection().getName();
            try (DatabaseConnection aConn = getConnection().connection(false, true);
                 ConnectableBitesConnection aDocsConn = aConn.as(ConnectableBitesConnection.class).get()) {
                // Counting is a read under READ permission, with no begin or commit.
                ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE, aDb);
                aDocsConn.setConnection(aConn);
                return aDocsConn.documentCount();

            } catch (Exception TheE) {
                throw new DrasatorException(TheE);
            }
        }

        @Override
        public void reindex(Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames, boolean theKeepAssertions) {
            final String aDb = getConnection().getName();
            // The inner connection is opened with the same arguments as delete and clear.
            try (DatabaseConnection aConn = getConnection().connection(false, false);
                 ConnectableBitesConnection aDocsConn = aConn.as(ConnectableBitesConnection.class).get()) {
                ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, aDb);
                aDocsConn.setConnection(aConn);
                aConn.begin();
                try {
                    // Reindexing with the given extractors happens inside one transaction, so a
                    // failure partway through rolls back all of it.
                    aDocsConn.reindex(theRDFExtractorNames, theTextExtractorNames, theKeepAssertions);
                    aConn.commit();
                } catch (Exception e) {
                    aConn.rollback();
                    throw new DrasatorException(e);
                }
            } catch (Exception TheE) {
                throw new DrasatorException(TheE);
            }
        }

        @Override
        public void clear() {
            final String aDb = getConnection().getName();
            try (DatabaseConnection aConn = getConnection().connection(false, false);
                 ConnectableBitesConnection aDocsConn = aConn.as(ConnectableBitesConnection.class).get()) {
                // Clearing requires WRITE permission on the database, like every other mutating
                // operation here.
                ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE, aDb);
                aDocsConn.setConnection(aConn);
                aConn.begin();
                try {
                    // Everything is cleared within a single transaction, which is committed only
                    // if clear returns normally.
                    aDocsConn.clear();
                    aConn.commit();
                } catch (Exception e) {
                    aConn.rollback();
                    throw new DrasatorException(e);
                }
            } catch (Exception TheE) {
                throw new DrasatorException(TheE);
            }
        }
    }
}

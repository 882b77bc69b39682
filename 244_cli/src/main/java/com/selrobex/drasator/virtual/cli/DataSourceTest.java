package com.selrobex.drasator.virtual.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.protocols.http.client.BaseHttpClient;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

/**
 * <p>
 * Test a data source
 * </p>
 */
@Command(name="test",
         description="Test a data source.",
         examples = { "* Test a data source named myDataSource", "    $ drasator-admin data-source test myDataSource"})
public final class DataSourceTest extends SecureDrasatorAdminCommand<Void> {

    @Arguments(description = "Name of the data source to test",
               title = "name",
               required = true)
    public String mName;

    @Inject
    public DataSourceTest(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        final VirtualGraphAdminConnection aConn = theConn.as(VirtualGraphAdminConnection.class);

        // Only a plain DrasatorException, bare or wrapped as the cause of an HttpClientException,
        // counts as a failed test.
        try {
            aConn.testDataSource(mName);

            System.out.format("Data source %s test was successful%n",mName);
        }
        catch (DrasatorException e) {
            // the error may be wrapped as the cause of an http client exception
            final Throwable unwrapped = e instanceof BaseHttpClient.HttpClientException && e.getCause() != null ? e.getCause() : e;
            // Class equality, not instanceof: subclasses of DrasatorException are rethrown, and an
            // HttpClientException without a cause is compared as itself and rethrown.
            if (!unwrapped.getClass().equals(DrasatorException.class)) {
                throw e;
            }
            else {
                // The message comes from the outer exception e, not the unwrapped cause.
                System.out.format("Data source %s test failed: %s%n",mName, e.getMessage());
            }
        }
    }
}

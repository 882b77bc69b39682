/*
 * Validates a license file against a fixed product name and version, then prints its licensee,
 * version, type, issue date, expiration, support and quantity to standard output. With the
 * inherited verbose flag it also prints the product, the licensee's name, email and company, the
 * expiration date, and a key/value table of the license's metadata. Each failure is rethrown as a
 * CliException, with its own message for invalid, expired and unreadable licenses.
 */
package com.selrobex.drasator.cli.impl;

import com.clarkparsia.license.ExpiredLicenseException;
import com.clarkparsia.license.InvalidLicenseException;
import com.clarkparsia.license.License;
import com.clarkparsia.license.LicenseType;
import com.clarkparsia.license.LicenseValidator;
import com.clarkparsia.license.Licenses;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.DrasatorCommand;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * A command which checks and prints to stdout information about a given Drasator
 * license.
 */
@Command(name = "info",
         description = "Prints information about a Drasator license",
         examples = {
                 "* Print information about a license",
                 "    $ drasator-admin license info /path/to/my/drasator-license-key.bin"
         })
public final class PrintLicenseInfo extends AbstractDrasatorCommand<Void> implements DrasatorCommand<Void> {

    @Arguments(required = true, description = "The license file to check", title = "license file")
    private File mFile;

    /**
     * {@inheritDoc}
     *
     * @see java.util.concurrent.Callable#call()
     */
    @Override
    public Void call() throws Exception {
        // These checks reject a missing or nonexistent file with a plain message before the
        // validator is called.
        if (mFile == null) {
            throw new CliException("You must specify a file to check.");
        }

        if (!mFile.exists()) {
            throw new CliException("The file you specified does not exist.");
        }

        try {
            // The validator checks the file against the product name and version given here. A
            // mismatch or an expired license surfaces as one of the exceptions caught below.
            LicenseValidator aValidator = LicenseValidator.forProduct("drasator").withVersion("12.0.0");
            License aInfo = aValidator.validate(mFile);

            System.out.println(String.format("Licensee:\t%s", aInfo.getLicensee()));
            // Subscription licenses skip the Version line.
            if (!aInfo.getType().equals(LicenseType.Subscription)) {
                // no version info in subscription licence
                System.out.println(String.format("Version:\tDrasator %s", aInfo.getVersion()));
            }
            System.out.println(String.format("Type:\t\t%s", aInfo.getType()));
            System.out.println(String.format("Issued:\t\t%s", aInfo.getIssueDate()));
            System.out.println(String.format("Expiration:\t%s", Licenses.getDurationInfo(aInfo)));
            System.out.println(String.format("Support:\t%s", Licenses.getDaysLeftWithMaintenance(aInfo)));
            System.out.println(String.format("Quantity:\t%s", aInfo.getQuantity()));

            if (mVerbose) {
                System.out.println("Product:\t" + aInfo.getProduct());
                System.out.println("Name:\t\t" + aInfo.getLicensee().getName());
                System.out.println("Email:\t\t" + aInfo.getLicensee().getEmail());
                System.out.println("Company:\t" + aInfo.getLicensee().getCompany());
                // A license without an expiration date prints "Never".
                System.out.println("Expires:\t" + (aInfo.getExpirationDate() != null ? aInfo.getExpirationDate() : "Never"));
                System.out.println("Metadata:\t");

                TextTabularOutput aTable = new TextTabularOutput(System.out, new String[]{"Key", "Value"});
                // Caps each table column at 200 characters for long metadata values.
                aTable.setMaxColWidth(200);
                for (Map.Entry<String, String> aEntry : aInfo.getData().entrySet()) {
                    aTable.addRow(new Object[]{aEntry.getKey(), aEntry.getValue()});
                }
                aTable.output();
            }
            return null;
        }
        catch (InvalidLicenseException e) {
            throw new CliException("The license is invalid: " + e.getMessage(), e);
        }
        catch (ExpiredLicenseException e) {
            throw new CliException("The license has expired.", e);
        }
        catch (IOException e) {
            throw new CliException("The license could not be read: " + e.getMessage(), e);
        }
        catch (Throwable e) {
            // The final catch converts any other Throwable, Errors included, so callers only ever
            // see a CliException. It must stay last, after the more specific catches.
            throw new CliException(e);
        }
    }
}

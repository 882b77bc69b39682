/*
 * Defines the license request command, which no longer requests anything: its four options are
 * still declared, so invocations that use them parse, but call throws a CliException whatever they
 * hold.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CliException;

import io.airlift.command.Command;
import io.airlift.command.Option;

@Command(name = "request",
         description = "(Deprecated) Request a Drasator license.",
         discussion  = "This command has been deprecated. " +
                 "Please visit https://drasator.com to acquire a new license. ")
public final class LicenseRequest extends AbstractDrasatorCommand<Void> {

    @Option(name        = "--output",
            description = "A path to the location where the license will be written.",
            title       = "output")
    public String mOutput = null;

    @Option(name        = "--quiet",
            description = "Minimize the output.",
            title       = "quiet")
    public Boolean mQuiet = false;

    @Option(name        = "--force",
            description = "Overwrite the license file if it exists.",
            title       = "force")
    public Boolean mForce = false;

    @Option(name        = "--drasator-home",
            description = "The drasator home for this license.",
            title       = "DRASATOR_HOME")
    public String mDrasatorHome = null;

    @Override
    public Void call() throws Exception {
        // Throwing instead of returning sends the outcome through the CLI's exception handling,
        // and the message repeats the command's discussion text.
        throw new CliException("This command has been deprecated. Please visit https://drasator.com to acquire a new license.");
    }
}

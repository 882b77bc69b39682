/*
 * Admin command that creates a user, optionally as a superuser, with a password taken from -N or
 * from two interactive prompts. performSecure checks the name length, obtains and validates the
 * password, and calls the user manager's addUser. It turns the password and duplicate-user
 * exceptions into CliExceptions built from message keys.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Arrays;

/**
 * Add a new user.
 *
 */
@Command (name = "add",
        description = "Adds a new user.",
        discussion = "Create a new user with the specified user name and add them to the system.",
        examples = {"* Add a new user and prompt for new password",
                "    $ drasator-admin user add newUser"})
public final class UserAdd extends SecureDrasatorAdminCommand<Void> {

    /**
     * Boolean flag indicating whether the user is a super user.
     */
    @Option (name = {"-s", "--superuser"},
            description = "Superuser flag. If this flag is set, the new user will be a super user.",
            arity = 0)
    public boolean mSuperUser = false;

    /**
     * User name to add to the system.
     */
    @Arguments (description = "User name.",
            required = true,
            title = "username")
    @Pattern (regex = "^[A-Za-z0-9_]{1}[A-Za-z0-9_/\\-\\@\\.\\+]*$")
    public String mAddUsername;

    /**
     * Password for new user.
     */
    @Option (name = {"-N", "--new-password"},
            description = "Password for new user. If not provided, the user will be prompted to enter it.",
            title = "password")
    @Pattern (regex = "(.)*")
    public String mPassword = null;

    /**
     * Constructor for setting the password reader.
     *
     * @param theReader the reader used to prompt for a password
     */
    @Inject
    public UserAdd(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        try {
            // Names longer than 4095 characters are rejected before any prompt or server call; a
            // 4096-character name fails here.
            if (mAddUsername.length() > 4095) {
                throw new CliException(get("user.add.length.limit.exceeded", mAddUsername));
            }

            char[] aNewPassword = null;
            // An empty -N value is treated the same as no -N at all, so passing an empty string
            // still leads to the prompts.
            final boolean aNoPassword = mPassword == null || mPassword.isEmpty();
            if (aNoPassword) {
                // get the password and confirmation
                aNewPassword = CliUtil.readPassword(mReader, get("passwd.new.password", mAddUsername));
                // The second prompt is for confirmation; Arrays.equals compares the two entries
                // character by character, and any difference aborts before anything is sent.
                char[] aNewPasswordRepeat = CliUtil.readPassword(mReader, get("passwd.new.password.confirm", mAddUsername));
                if (!Arrays.equals(aNewPassword, aNewPasswordRepeat)) {
                    throw new CliException(get("passwd.confirmation.no.match"));
                }
            }
            else {
                // Use the password provided.
                aNewPassword = mPassword.toCharArray();
            }

            // Only the prompt path can reach here with an empty password, because the -N path
            // requires a non-empty value.
            if (aNewPassword.length == 0) {
                throw new CliException(get("passwd.empty.password"));
            }

            theConn.getUserManager().addUser(mAddUsername, mSuperUser, aNewPassword);
            System.out.println(get("user.add.success", mAddUsername));
        } catch (IllegalPasswordException e) {
            // The exception's own detail is not passed on; the user sees only the generic
            // invalid-password message.
            throw new CliException(get("passwd.invalid"));
        } catch (ResourceExistsException e) {
            // Reported when a user with this name already exists.
            throw new CliException(get("user.add.already.exists", mAddUsername));
        }
    }

}

/*
 * Creates a new user through the admin connection's user manager, optionally as a superuser. The
 * name is checked against a character pattern and a 64-character limit. The password comes from
 * the -N option or, when that is absent or empty, from two interactive prompts that must match.
 * Password and duplicate-user failures from the server are turned into localized CLI errors.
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

@Command (name = "add",
          description = "Adds a new user.",
          discussion = "Create a new user with the specified user name and add them to the system.",
          examples = {
                       "* Add a new user and prompt for new password",
                       "    $ drasator-admin user add newUser"
          })
public final class UserAdd extends SecureDrasatorAdminCommand<Void> {

    // A flag with arity 0 takes no value; its presence alone sets it true.
    @Option (name = {"-s", "--superuser"},
              description = "Superuser flag. If this flag is set, the new user will be a super user.",
              arity = 0
    )
    public boolean mSuperUser = false;

    @Arguments (required = true, description = "User name.",
                title = "username")
    @Pattern (regex = "[A-Za-z_]{1}[A-Za-z0-9_/\\-\\@\\.]*")
    public String mAddUsername;

    @Option (name = {"-N", "--new-password"},
              description = "Password for new user. If not provided, the user will be prompted to enter it.",
              title = "password"
    )
    @Pattern (regex = "(.)*")
    public String mPassword = null;

    @Inject
    public UserAdd(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        try {
            // The pattern has no upper bound, so length is enforced here: a 65-character name is
            // rejected before any prompt or server call.
            if (mAddUsername.length() > 64) {
                throw new CliException(get("user.add.length.limit.exceeded", mAddUsername));
            }
            char[] aNewPassword = null;
            // A null or empty option are treated the same, so "-N ''" still leads to the
            // interactive prompts.
            boolean aNoPassword = mPassword == null || mPassword.isEmpty();
            if (aNoPassword) {
                aNewPassword = CliUtil.readPassword(mReader, get("passwd.new.password", mAddUsername));

                char[] aNewPasswordRepeat = CliUtil.readPassword(mReader, get("passwd.new.password.confirm", mAddUsername));
                // Arrays.equals compares contents, so two separately typed but identical passwords
                // are accepted.
                if (!Arrays.equals(aNewPassword, aNewPasswordRepeat)) {
                    throw new CliException(get("passwd.confirmation.no.match"));
                }
            } else {
                aNewPassword = mPassword.toCharArray();
            }

            // Only the prompted path can reach this with zero characters, since a supplied option
            // is known to be non-empty.
            if (aNewPassword.length == 0) {
                throw new CliException(get("passwd.empty.password"));
            }

            theConn.getUserManager().addUser(mAddUsername, mSuperUser, aNewPassword);
            System.out.println(get("user.add.success", mAddUsername));
        } catch (IllegalPasswordException e) {
            // The server's specific password complaint is replaced by one generic invalid-password
            // message.
            throw new CliException(get("passwd.invalid"));
        } catch (ResourceExistsException e) {
            throw new CliException(get("user.add.already.exists", mAddUsername));
        }
    }
}

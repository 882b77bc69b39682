/*
 * Disables a user's login by setting the user's enabled flag to false through the user manager. An
 * unknown user and an operation the server refuses each become a CliException naming the user.
 * Other security exceptions propagate as declared.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

@Command(name = "disable",
         description = "Disables a user.",
         discussion = "Disables a user so that the username can no longer be used to login. The last enabled superuser cannot be disabled.",
         examples = { "* Disable the user 'bob':",
                      "    $ drasator-admin user disable bob" })
public final class UserDisable extends SecureDrasatorAdminCommand<Void> {

    // The pattern requires a letter or underscore first, then letters, digits, underscores or
    // hyphens.
    @Arguments(required = true,
            title = "username",
            description = "User to be disabled.")
    @Pattern(regex = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
    public String mUsername;

    @Inject
    public UserDisable(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure() throws CliException, DrasatorAuthorizationException, DrasatorSecurityException {
        try{
            getAdminConnection().getUserManager().setUserEnabled(mUsername, false);
            // The success message is printed only if the call above returns normally.
            System.out.println(get("user.disable.success", mUsername));
        }
        catch(ResourceNotFoundException e){
            // An unknown name is reported with the general no-such-user message.
            throw new CliException(get("no.such.user", mUsername));
        }
        catch(OperationNotSupportedException e){
            // When the server refuses the change, the user sees a not-permitted message and the
            // exception's own text is dropped.
            throw new CliException(get("user.disable.not.permitted", mUsername));
        }

    }


}

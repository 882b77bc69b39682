/*
 * Implements the admin "role revoke" command, the counterpart of grant: parent helpers parse the
 * single action and the type:name object into a permission, which is then deleted from the role
 * through the permission manager. An unrecognized action or resource type stops the command before
 * the permission manager is used.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

/**
 * <p>Revoke permissions from a role.</p>
 *
 */
@Command(name = "revoke",
		description = "Revokes a permission associated to a role.")
public final class RoleRevoke extends SecureDrasatorAdminCommand<Void> {

    @Arguments(required = true,
            description = "Role whose permission is to be revoked.",
            title = "role name")
    public String mRolename;

    /**
     * A single String rather than a list, so unlike grant there is no handling for multiple
     * actions.
     */
    @Option(required = true,
    		name = {"-a", "--action"},
               description = "Action to be revoked: [read,write,create,delete,grant,revoke,execute,all].",
               title = "action")
    public String mAction;

    @Option(required = true,
    		name={"-o", "--object"},
    		description="Target resource (user:username, database:databasename).",
    		title="obj")
    public String mObject;


    @Inject
    public RoleRevoke(final PasswordReader thePasswordReader) {
        super(thePasswordReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
    	// Both parsing checks come before the permission manager is touched, so a bad action or
    	// object never leads to a server call.
    	ActionType aActionType = getActionType(mAction);
    	if (aActionType == null) {
    		throw new CliException(get("revoke.invalid.action", mAction));
    	}
    	
        SecurityResourceType aResourceType = getResourceType(mObject);
        if (aResourceType == null) {
        	throw new CliException(get("revoke.invalid.resource.type", mObject));
        }
        
        // The name is taken from the object string only after its resource type has been accepted.
        String aResourceName = getResourceName(mObject);        

		try {
            // A ResourceNotFoundException's message is shown unchanged, and a
            // ResourceExistsException is reported with the revoke.permission.not.exist message
            // naming the role.
            theConn.getPermissionManager().deleteRolePerm(Permissions.create(mRolename, aActionType, 
            		aResourceType, aResourceName, new String[0]));
            System.out.println(get("revoke.success"));
		}
    	catch (ResourceNotFoundException e) {
    		throw new CliException(e.getMessage());
    	}
    	catch (ResourceExistsException e) {
    		throw new CliException(get("revoke.permission.not.exist", mRolename));
    	}
    }

}

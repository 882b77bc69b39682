/*
 * Implements the admin "role grant" command: it turns the action option and the type:name object
 * string into one permission and adds it to the role through the permission manager. Only the
 * first action is used, and extra ones produce a printed notice. The parent helpers getActionType,
 * getResourceType and getResourceName do the parsing, and a null result from the first two is
 * reported as a CLI error.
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
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

/**
 * <p>Grant permissions to a user/role.</p>
 *
 */
@Command(name = "grant",
		description = "Grants a permission to a role.",
		discussion = "Grants the specified permission to the role.  Only one action (-a/--action) can be specified per role grant.",
		examples = {
			"* Grant the 'aRoleName' role the 'create' permission over db:*, ie, the permission to create databases",
            "    $ drasator-admin role grant -n aRoleName -a create -o db:*"
		})
public final class RoleGrant extends SecureDrasatorAdminCommand<Void> {

	// Appears only in the option help text; the values actually accepted are decided by
	// getActionType.
	public static final String PERMISSION_ACTIONS = "[read,write,create,delete,grant,revoke,execute,all]";
	
	@Arguments(required = true,
			description = "Role to which the permission is to be added.",
			title = "role name")
	public String mRole;

	// Declared as a list even though only one action is applied. With arity 1 each -a takes one
	// value, so repeating -a collects several.
	@Option(	required = true,
			name = { "-a", "--action" },
			arity = 1,
			description = "Action to be permitted: " + PERMISSION_ACTIONS + ".",
			title = "action")
	public List<String> mAction;

	@Option(	required = true,
			name={"-o", "--object"},
			description="Target resource (user:username, db:databasename).",
			title="obj")
	public String mObject;

    @Inject
    public RoleGrant(final PasswordReader thePasswordReader) {
        super(thePasswordReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
    	
    	if (mAction.isEmpty()) {
    		throw new CliException("grant.missing.action");
    	}
    	
    	// Only this value is granted; e.g. "-a read -a write" grants read and prints the
    	// grant.multiple.values notice naming read.
    	String aFirst = Iterables.getFirst(mAction, null);
    	
    	if (mAction.size() > 1) {
    		System.out.println(get("grant.multiple.values", aFirst));
    	}
    	
    	ActionType aActionType = getActionType(aFirst);
    	if (aActionType == null) {
    		// The error message is built from the whole action list, not just the first element.
    		throw new CliException(get("grant.invalid.action", mAction));
    	}
    	
        SecurityResourceType aResourceType = getResourceType(mObject);
        if (aResourceType == null) {
        	throw new CliException(get("grant.invalid.resource.type", mObject));
        }
        
        // Objects follow the type:name form shown in the option help, e.g. db:myDb; the parent
        // helpers do the split.
        String aResourceName = getResourceName(mObject);        

		try {
            // A ResourceNotFoundException's own message is passed through, while a
            // ResourceExistsException becomes the already-exists message naming the role.
            theConn.getPermissionManager().addRolePerm(Permissions.create(mRole, aActionType, 
            		aResourceType, aResourceName, new String[0]));
            System.out.println(get("grant.success"));
		}
    	catch (ResourceNotFoundException e) {
    		throw new CliException(e.getMessage());
    	}
    	catch (ResourceExistsException e) {
    		throw new CliException(get("grant.permission.already.exists", "Role", mRole));
    	}
	}
}

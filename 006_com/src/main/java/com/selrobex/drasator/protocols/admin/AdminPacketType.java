/*
 * Gives every admin request kind a fixed integer code and converts between the two. Constants hold
 * their code, value() reads it, and valueOf(int) maps a code back, throwing
 * IllegalArgumentException for unknown ones. Codes run from BASE_ID + 1 (201) to BASE_ID + 45
 * (245) but are not contiguous. contains checks a plain MessageType against the set of these
 * constants, and VALUE_RANGE gives the lowest and highest codes.
 */
package com.selrobex.drasator.protocols.admin;

import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * The list of administration types.
 *
 */
public enum AdminPacketType implements MessageType {

	/**
	 * Connect is declared first yet has code 243, near the top. Ordinal order and code order
	 * differ throughout, so anything needing the numeric code must use value().
	 */
	Connect(Consts.CONNECT),
    // Database Management
	Create(Consts.DB_CREATE), 
	Delete(Consts.DB_DELETE),
    Copy(Consts.DB_COPY), 
    Migrate(Consts.DB_MIGRATE),
	List(Consts.DB_LIST),  
	Optimize(Consts.DB_OPTIMIZE),

	// User Management
    UserAdd(Consts.USER_ADD),
	UserRemove(Consts.USER_REMOVE),
	UserList(Consts.USER_LIST),
	UserChangePasswd(Consts.USER_CHANGE_PW),
	UserListRoles(Consts.USER_LIST_ROLES),
	UserSetRoles(Consts.USER_SET_ROLES),
	UserIsSuper(Consts.USER_IS_SUPER),
    UserIsEnabled(Consts.USER_IS_ENABLED),
    UserSetEnabled(Consts.USER_SET_ENABLED),

	// Role Management
	RoleAdd(Consts.ROLE_ADD),
	RoleRemove(Consts.ROLE_REMOVE),
	RoleList(Consts.ROLE_LIST),
	RoleListUser(Consts.ROLE_LIST_USER),

	// Permissions Management
    PermAddRole(Consts.PERM_ADD_ROLE),
    PermDeleteRole(Consts.PERM_DEL_ROLE),
    PermAddUser(Consts.PERM_ADD_USER),
    PermDeleteUser(Consts.PERM_DEL_USER),
    PermListUsers(Consts.PERM_LIST_USER),
    PermListUserEff(Consts.PERM_LIST_USER_EFF),
    PermListRole(Consts.PERM_LIST_ROLE),

    // Database state and options
	Online(Consts.DB_ONLINE),
	Offline(Consts.DB_OFFLINE),
    GetOption(Consts.DB_GET_OPTION),
    SetOption(Consts.DB_SET_OPTION),

	// Administration
	Shutdown(Consts.SHUTDOWN),

    // Query management
    QueryList(Consts.QUERY_LIST),
    QueryGet(Consts.QUERY_GET),
    QueryKill(Consts.QUERY_KILL),

    // Backup-restore management
    Backup(Consts.BACKUP),
    /**
     * A packet type distinct from AdminDatatype.Restore: the two enums share the constant name but
     * not the code (242 here, 254 there).
     */
    Restore(Consts.RESTORE),

    // User role management
    UserAddRole(Consts.USER_ADD_ROLE),
    UserRemoveRole(Consts.USER_REMOVE_ROLE),

    FTP(Consts.FTP),

    // Status Information
    CurrentStatus(Consts.CURRENT_STATUS)
	;

    /**
     * Offsets 27, 28, 35 and 37 are not assigned, so codes 227, 228, 235 and 237 have no constant,
     * and BASE_ID itself (200) is unused too. A new constant needs a fresh code here and a
     * matching case in valueOf. If its code lies beyond 245, VALUE_RANGE must also be widened.
     */
    public interface Consts {
        int BASE_ID                  = 200;
        int DB_CREATE    = BASE_ID + 1;
        int DB_DELETE    = BASE_ID + 2;
        int DB_COPY      = BASE_ID + 3;
        int DB_MIGRATE   = BASE_ID + 4;
        int DB_LIST      = BASE_ID + 5;
        int DB_OPTIMIZE  = BASE_ID + 6;
        int USER_ADD     = BASE_ID + 7;       // Users Management
        int USER_REMOVE  = BASE_ID + 8;
        int USER_LIST    = BASE_ID + 9;
        int USER_CHANGE_PW = BASE_ID + 10;
        int USER_LIST_ROLES = BASE_ID + 11;
        int USER_SET_ROLES  = BASE_ID + 12;
        int USER_IS_SUPER   = BASE_ID + 13;
        int USER_IS_ENABLED = BASE_ID + 14;
        int USER_SET_ENABLED = BASE_ID + 15;
        int ROLE_ADD        = BASE_ID + 16;    // Roles Management
        int ROLE_REMOVE     = BASE_ID + 17;
        int ROLE_LIST       = BASE_ID + 18;
        int ROLE_LIST_USER  = BASE_ID + 19;
        int PERM_ADD_ROLE   = BASE_ID + 20;    // Permissions Management
        int PERM_DEL_ROLE   = BASE_ID + 21;
        int PERM_ADD_USER   = BASE_ID + 22;
        int PERM_DEL_USER   = BASE_ID + 23;
        int PERM_LIST_USER  = BASE_ID + 24;
        int PERM_LIST_USER_EFF = BASE_ID + 25;
        int PERM_LIST_ROLE  = BASE_ID + 26;
        int DB_ONLINE       = BASE_ID + 29;
        int DB_OFFLINE      = BASE_ID + 30;
        int DB_GET_OPTION   = BASE_ID + 31;
        int DB_SET_OPTION   = BASE_ID + 32;
        int SHUTDOWN        = BASE_ID + 33;
        int QUERY_LIST      = BASE_ID + 34;
        int QUERY_GET       = BASE_ID + 36;
        int QUERY_KILL      = BASE_ID + 38;
        int USER_ADD_ROLE   = BASE_ID + 39;
        int USER_REMOVE_ROLE   = BASE_ID + 40;
        int BACKUP = BASE_ID + 41;
        int RESTORE = BASE_ID + 42;
        int CONNECT = BASE_ID + 43;
        int FTP = BASE_ID + 44;
        int CURRENT_STATUS = BASE_ID + 45;
    }

	private final int mValue;

    AdminPacketType(final int theValue) {
        mValue = theValue;
    }

    /**
     * Returns the code fixed at construction, never the ordinal; valueOf(value()) gives back the
     * same constant for each constant declared above.
     */
    @Override
    public int value() {
        return mValue;
    }

    /**
     * Holds all constants once; a MessageType of any other class is not a member, so contains
     * returns false for it.
     */
    private static final EnumSet<AdminPacketType> TYPES = EnumSet.allOf(AdminPacketType.class);

    public static boolean contains(final MessageType theType) {
        return TYPES.contains(theType);
    }

    /**
     * Return the packet type associated with the specified integer.
     *
     * @param theInt the integer value representing the packet type.
     * @return the packet type associated with the integer.
     */
    public static AdminPacketType valueOf(final int theInt) {
        // Each declared constant has one case here. Example: 236 is BASE_ID + 36, so it returns
        // QueryGet; 235, 237 and 200 match no case and throw.
        switch (theInt) {
            case Consts.DB_CREATE: return Create;
            case Consts.DB_DELETE: return Delete;
            case Consts.DB_COPY: return Copy;
            case Consts.DB_MIGRATE: return Migrate;
            case Consts.DB_LIST: return List;
            case Consts.DB_OPTIMIZE: return Optimize;
            case Consts.USER_ADD: return UserAdd;
            case Consts.USER_REMOVE: return UserRemove;
            case Consts.USER_LIST: return UserList;
            case Consts.USER_CHANGE_PW: return UserChangePasswd;
            case Consts.USER_LIST_ROLES: return UserListRoles;
            case Consts.USER_SET_ROLES: return UserSetRoles;
            case Consts.USER_IS_SUPER: return UserIsSuper;
            case Consts.USER_IS_ENABLED: return UserIsEnabled;
            case Consts.USER_SET_ENABLED: return UserSetEnabled;
            case Consts.ROLE_ADD: return RoleAdd;
            case Consts.ROLE_REMOVE: return RoleRemove;
            case Consts.ROLE_LIST: return RoleList;
            case Consts.ROLE_LIST_USER: return RoleListUser;
            case Consts.PERM_ADD_ROLE: return PermAddRole;
            case Consts.PERM_DEL_ROLE: return PermDeleteRole;
            case Consts.PERM_ADD_USER: return PermAddUser;
            case Consts.PERM_DEL_USER: return PermDeleteUser;
            case Consts.PERM_LIST_USER: return PermListUsers;
            case Consts.PERM_LIST_USER_EFF: return PermListUserEff;
            case Consts.PERM_LIST_ROLE: return PermListRole;
            case Consts.DB_ONLINE: return Online;
            case Consts.DB_OFFLINE: return Offline;
            case Consts.DB_GET_OPTION: return GetOption;
            case Consts.DB_SET_OPTION: return SetOption;
            case Consts.SHUTDOWN: return Shutdown;
            case Consts.QUERY_LIST: return QueryList;
            case Consts.QUERY_GET: return QueryGet;
            case Consts.QUERY_KILL: return QueryKill;
            case Consts.USER_ADD_ROLE: return UserAddRole;
            case Consts.USER_REMOVE_ROLE: return UserRemoveRole;
            case Consts.BACKUP: return Backup;
            case Consts.RESTORE: return Restore;
            case Consts.CONNECT: return Connect;
            case Consts.FTP: return FTP;
            case Consts.CURRENT_STATUS: return CurrentStatus;
            default:
                throw new IllegalArgumentException("Unknown admin type: " + theInt);
        }
	}

    /**
     * Closed range 201 to 245. A code inside it can still make valueOf throw, since the unassigned
     * codes listed in Consts lie within it.
     */
    public static Range<Integer> VALUE_RANGE = Range.closed(Consts.DB_CREATE, Consts.CURRENT_STATUS);
}

/*
 * Lists the kinds of kernel event, each tied to a fixed integer code, and groups many of them into
 * security, admin and connection sets. Codes are set explicitly and do not depend on declaration
 * order. valueOf(int) finds a type by scanning the constants for a matching code, and the three
 * is...Event helpers report membership in the sets.
 */
package com.selrobex.drasator;

import java.util.EnumSet;

/**
 * Events can be of the following types:
 *
 */
public enum KernelEventType {
    //@formatter:off
    CreateDatabase(0),

    DropDatabase(1),

    Online(2),

    Offline(3),

    Shutdown(4),

    Copy(5),

    Migrate(6),

    Optimize(7),

    GetOption(8),

    SetOption(9),

    ConnectionOpen(10),

    ConnectionClose(11),

    Authentication(12),

    TxBegin(13),

    TxCommit(14),

    TxRollback(15),

    DataAdd(16),

    DataRemove(17),

    DataRemoveContext(18),
    
    DataRemoveAll(19),

    Query(20),

    AddUser(21),

    DeleteUser(22),

    /**
     * @deprecated the ability to protect generic resources is no longer supported
     */
    @Deprecated
    AddGenericSecurityResource(23),

    /**
     * @deprecated the ability to protect generic resources is no longer supported
     */
    @Deprecated
    DeleteGenericSecurityResource(24),

    ChangePassword(25),

    ChangeUserEnabled(26),

    ListUsers(27),

    GetSuperStatus(28),

    GetEnabledStatus(29),

    SetEnabledStatus(30),

    SetSuperStatus(31),

    GetUserRoles(32),

    SetUserRoles(33),

    AddUserRole(34),

    DeleteUserRole(35),

    AddRole(36),

    DeleteRole(37),

    ListRoles(38),

    GetUsersWithRole(39),

    UserPermissionGrant(40),

    UserPermissionRevoke(41),

    RolePermissionGrant(42),

    RolePermissionRevoke(43),

    GetUserPermissions(44),

    GetRolePermissions(45),

    GetEffectiveUserPermissions(46),

    QueryEnd(47),

	Startup(48),

	Backup(49),

	Restore(50),

    /**
     * @deprecated repair is unsupported
     */
    @Deprecated
	Repair(51),

	WildcardPermissionRevoke(52),

	StoredQueryAdded(53),

	StoredQueryUpdated(54),

	StoredQueryRemoved(55),

    ServerPropertyUpdated(56),

    Verify(57)

    //@formatter:on
    ;

    /**
     * Package-private, unlike the admin and connection sets below, which are public.
     */
    static final EnumSet<KernelEventType> SECURITY_EVENTS = EnumSet.of(
        AddUser,
        DeleteUser,
        ChangePassword,
        ChangeUserEnabled,
        ListUsers,
        GetSuperStatus, SetSuperStatus,
        GetEnabledStatus, SetEnabledStatus,
        GetUserRoles, SetUserRoles, AddUserRole, DeleteUserRole,
        AddRole, DeleteRole,
        ListRoles,
        GetUsersWithRole,
        UserPermissionGrant,
        UserPermissionRevoke,
        RolePermissionGrant,
        RolePermissionRevoke,
        GetUserPermissions,
        GetRolePermissions,
        GetEffectiveUserPermissions);

    public static EnumSet<KernelEventType> ADMIN_EVENTS = EnumSet.of(
        CreateDatabase,
        DropDatabase,
        Online,
        Offline,
        Shutdown,
        Copy,
        Migrate,
        Optimize,
        GetOption,
        SetOption,
        Startup,
        Backup,
        Restore,
        Repair);

    public static EnumSet<KernelEventType> CONNECTION_EVENTS = EnumSet.of(
        ConnectionOpen,
        ConnectionClose,
        TxBegin, TxCommit, TxRollback,
        DataAdd, DataRemove,
        DataRemoveAll,
        DataRemoveContext,
        Query);

    /**
     * Types that are in no set, such as Authentication, QueryEnd or the stored query events, make
     * all three helpers return false.
     */
    public static boolean isSecurityEvent(KernelEventType theType) {
        return SECURITY_EVENTS.contains(theType);
    }

    public static boolean isAdminEvent(KernelEventType theType) {
        return ADMIN_EVENTS.contains(theType);
    }

    public static boolean isConnectionEvent(KernelEventType theType) {
        return CONNECTION_EVENTS.contains(theType);
    }

	private final int mValue;

	/**
	 * The code passed here is what value() returns and what valueOf(int) matches against.
	 */
	KernelEventType(final int theValue) {
		mValue = theValue;
	}

	public int value() {
		return this.mValue;
	}

	/**
	 * Looks a type up by its code rather than its name. The scan is linear over all 58 constants,
	 * and an unmatched code throws IllegalArgumentException.
	 */
	public static KernelEventType valueOf(final int theValue) {
		for (final KernelEventType aType : values()) {
			if (aType.value() == theValue) {
				return aType;
			}
		}
		throw new IllegalArgumentException("Unknown kernel event type");
	}
}

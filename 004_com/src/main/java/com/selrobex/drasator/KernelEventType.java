/*
 * Enumerates kernel event kinds, each with a fixed integer code that valueOf(int) maps back to its
 * constant. Three sets group the events into security, admin and connection events, and one static
 * predicate tests membership in each set. Some constants, such as Authentication, QueryEnd,
 * WildcardPermissionRevoke and the two deprecated security-resource events, belong to none of the
 * sets, so all three predicates return false for them.
 */
package com.selrobex.drasator;

import java.util.EnumSet;

/**
 * The different kernel events which are generated
 */
public enum KernelEventType {
	/**
	 * Codes run from 0 to 52 in declaration order, but lookup matches the code and not the
	 * ordinal, so each new constant needs its own unused code.
	 */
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
	@Deprecated
	AddGenericSecurityResource(23),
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
	Repair(51),
	WildcardPermissionRevoke(52);

	/**
	 * Unlike the other two sets, this one is package-private and final, so outside the package it
	 * is reachable only through isSecurityEvent.
	 */
	static final EnumSet<KernelEventType> SECURITY_EVENTS = EnumSet.of(
			AddUser,
			DeleteUser,
			ChangePassword,
			ChangeUserEnabled,
			ListUsers,
			GetSuperStatus,
			GetEnabledStatus,
			SetEnabledStatus,
			SetSuperStatus,
			GetUserRoles,
			SetUserRoles,
			AddUserRole,
			DeleteUserRole,
			AddRole,
			DeleteRole,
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
			TxBegin,
			TxCommit,
			TxRollback,
			DataAdd,
			DataRemove,
			DataRemoveAll,
			DataRemoveContext,
			Query);

	/**
	 * EnumSet.contains returns false for null, so a null type is in none of the three groups.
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

	/**
	 * The integer code passed to each constant; valueOf(int) searches on this value, not on the
	 * ordinal.
	 */
	private final int mValue;

	KernelEventType(int theValue) {
		mValue = theValue;
	}

	public int value() {
		return mValue;
	}

	/**
	 * Checks every constant in turn; an unassigned code such as 53 throws IllegalArgumentException
	 * instead of returning null.
	 */
	public static KernelEventType valueOf(int theValue) {
		for (KernelEventType aType : KernelEventType.values()) {
			if (aType.value() == theValue) {
				return aType;
			}
		}
		throw new IllegalArgumentException("Unknown kernel event type");
	}
}

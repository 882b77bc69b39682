package com.selrobex.drasator.protocols.admin;

import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * Types of administrative packets
 */
@SuppressWarnings("UnusedDeclaration")
public enum AdminPacketType implements MessageType {
	/**
	 * Wire ids come from Consts rather than declaration order, so reordering constants leaves ids
	 * unchanged but shifts ordinals. A new constant also needs a case in valueOf and, past 246, a
	 * wider VALUE_RANGE.
	 */
	Connect(Consts.CONNECT),
	Create(Consts.DB_CREATE), Delete(Consts.DB_DELETE), Copy(Consts.DB_COPY), Repair(Consts.DB_REPAIR),
	List(Consts.DB_LIST), Optimize(Consts.DB_OPTIMIZE),

	UserAdd(Consts.USER_ADD), UserRemove(Consts.USER_REMOVE), UserList(Consts.USER_LIST), UserChangePasswd(Consts.USER_CHANGE_PW),
	UserListRoles(Consts.USER_LIST_ROLES), UserSetRoles(Consts.USER_SET_ROLES), UserIsSuper(Consts.USER_IS_SUPER),
	UserIsEnabled(Consts.USER_IS_ENABLED), UserSetEnabled(Consts.USER_SET_ENABLED), RoleAdd(Consts.ROLE_ADD),
	RoleRemove(Consts.ROLE_REMOVE), RoleList(Consts.ROLE_LIST), RoleListUser(Consts.ROLE_LIST_USER),

	PermAddRole(Consts.PERM_ADD_ROLE), PermDeleteRole(Consts.PERM_DEL_ROLE),
	PermAddUser(Consts.PERM_ADD_USER), PermDeleteUser(Consts.PERM_DEL_USER),
	PermListUsers(Consts.PERM_LIST_USER), PermListUserEff(Consts.PERM_LIST_USER_EFF), PermListRole(Consts.PERM_LIST_ROLE),

	Online(Consts.DB_ONLINE), Offline(Consts.DB_OFFLINE), GetOption(Consts.DB_GET_OPTION), SetOption(Consts.DB_SET_OPTION),

	QueryList(Consts.QUERY_LIST),
	QueryGet(Consts.QUERY_GET),
	QueryKill(Consts.QUERY_KILL),

	Backup(Consts.BACKUP), Restore(Consts.RESTORE),

	UserAddRole(Consts.USER_ADD_ROLE), UserRemoveRole(Consts.USER_REMOVE_ROLE),

    FTP(Consts.FTP), CurrentStatus(Consts.CURRENT_STATUS);

	/**
	 * The packet identifier of this type.
	 */
	private final int mValue;

	/**
	 * Holds every constant of this enum only, so contains is false for another MessageType such as
	 * Shutdown, even one sharing a value.
	 */
	private static final EnumSet<AdminPacketType> TYPES = EnumSet.allOf(AdminPacketType.class);

	/**
	 * Range of legal values for the admin consts.
	 */
	public static Range<Integer> VALUE_RANGE = Range.closed(201, 246);

	/**
	 * Create a new AdminType with the given value.
	 *
	 * @param theValue The value of the new object.
	 */
	AdminPacketType(final int theValue) {
		mValue = theValue;
	}

	/**
	 * Return the value of this.
	 *
	 * @return The value of this as an int.
	 */
	public int value() {
		return mValue;
	}

	/**
	 * Tests enum membership, not the numeric value. Null gives false, because EnumSet.contains
	 * returns false for null.
	 */
	public static boolean contains(final MessageType theType) {
		return TYPES.contains(theType);
	}

	/**
	 * Reverse of value(), overloading the generated valueOf(String). Every value outside
	 * VALUE_RANGE, and every in-range value without a case, ends in IllegalArgumentException, not
	 * null.
	 */
	public static AdminPacketType valueOf(int theInt) {
		switch(theInt) {
			case Consts.CONNECT:
				return Connect;
			case Consts.DB_CREATE:
				return Create;
			case Consts.DB_DELETE:
				return Delete;
			case Consts.DB_COPY:
				return Copy;
			case Consts.DB_REPAIR:
				return Repair;
			case Consts.DB_LIST:
				return List;
			case Consts.DB_OPTIMIZE:
				return Optimize;
			case Consts.USER_ADD:
				return UserAdd;
			case Consts.USER_REMOVE:
				return UserRemove;
			case Consts.USER_LIST:
				return UserList;
			case Consts.USER_CHANGE_PW:
				return UserChangePasswd;
			case Consts.USER_LIST_ROLES:
				return UserListRoles;
			case Consts.USER_SET_ROLES:
				return UserSetRoles;
			case Consts.USER_IS_SUPER:
				 return UserIsSuper;
			case Consts.USER_IS_ENABLED:
				 return UserIsEnabled;
			case Consts.USER_SET_ENABLED:
				 return UserSetEnabled;
			case Consts.ROLE_ADD:
				 return RoleAdd;
			case Consts.ROLE_REMOVE:
				return RoleRemove;
			case Consts.ROLE_LIST:
				 return RoleList;
			case Consts.ROLE_LIST_USER:
				 return RoleListUser;
			case Consts.PERM_ADD_ROLE:
				return PermAddRole;
			case Consts.PERM_DEL_ROLE:
				 return PermDeleteRole;
			case Consts.PERM_ADD_USER:
				return PermAddUser;
			case Consts.PERM_DEL_USER:
				return PermDeleteUser;
			case Consts.PERM_LIST_USER:
				return PermListUsers;
			case Consts.PERM_LIST_USER_EFF:
				return PermListUserEff;
			case Consts.PERM_LIST_ROLE:
				 return PermListRole;
			case Consts.DB_ONLINE:
				 return Online;
			case Consts.DB_OFFLINE:
				 return Offline;
			case Consts.DB_GET_OPTION:
				 return GetOption;
			case Consts.DB_SET_OPTION:
				 return SetOption;
			case Consts.QUERY_LIST:
				return QueryList;
			case Consts.QUERY_GET:
				return QueryGet;
			case Consts.QUERY_KILL:
				return QueryKill;
			case Consts.USER_ADD_ROLE:
				return UserAddRole;
			case Consts.USER_REMOVE_ROLE:
				 return UserRemoveRole;
			case Consts.BACKUP:
				return Backup;
			case Consts.RESTORE:
				return Restore;
            case Consts.FTP:
                return FTP;
            case Consts.CURRENT_STATUS:
                return CurrentStatus;
			default:
				// Same exception type that Enum.valueOf(String) throws for an unknown name, so
				// callers can catch one type for both lookups.
				throw new IllegalArgumentException("Unknown admin type: " + theInt);
		}
	}

	/**
	 * Interface which defines the packet identifiers of the admin packet types.
	 */
	public interface Consts {

		/**
		 * The base id for all consts.
		 */
		int BASE_ID = 200;

		/**
		 * Packet identifier for a create database request.
		 */
		int DB_CREATE = BASE_ID + 1;

		/**
		 * Packet identifier for a delete database request.
		 */
		int DB_DELETE = BASE_ID + 2;

		/**
		 * Packet identifier for a copy database request.
		 */
		int DB_COPY = BASE_ID + 3;

		/**
		 * Packet identifier for a migrate request.
		 */
		int DB_MIGRATE = BASE_ID + 4;

		/**
		 * Packet identifier for a list databases request.
		 */
		int DB_LIST = BASE_ID + 5;

		/**
		 * Packet identifier for an optimize request.
		 * 
		 */
		int DB_OPTIMIZE = BASE_ID + 6;

		/**
		 * Packet identifier for an add user request.
		 */
		int USER_ADD = BASE_ID + 7;

		/**
		 * Packet identifier for a remove user request.
		 */
		int USER_REMOVE = BASE_ID + 8;

		/**
		 * Packet identifier for a list users request.
		 */
		int USER_LIST = BASE_ID + 9;

		/**
		 * Packet identifier for a change user password request.
		 */
		int USER_CHANGE_PW = BASE_ID + 10;

		/**
		 * Packet identifier for a list roles for a user request.
		 */
		int USER_LIST_ROLES = BASE_ID + 11;

		/**
		 * Packet identifier for a set roles for a user request.
		 */
		int USER_SET_ROLES = BASE_ID + 12;
		
		
		/**
		 * These give 213, 214 and 215, between USER_SET_ROLES and ROLE_ADD.
		 */
		int USER_IS_SUPER = BASE_ID + 13;
		int USER_IS_ENABLED = BASE_ID + 14;
		int USER_SET_ENABLED = BASE_ID + 15;

		/**
		 * Packet identifier for a add role request.
		 */
		int ROLE_ADD = BASE_ID + 16;

		/**
		 * Packet identifier for a delete role request.
		 */
		int ROLE_REMOVE = BASE_ID + 17;

		/**
		 * Packet identifier for a list roles request.
		 */
		int ROLE_LIST = BASE_ID + 18;

		/**
		 * Packet identifier for a list users for role request.
		 */
		int ROLE_LIST_USER = BASE_ID + 19;

		/**
		 * Packet identifier for a add permissions for a role request.
		 */
		int PERM_ADD_ROLE = BASE_ID + 20;

		/**
		 * Packet identifier for a delete permissions for a role request.
		 */
		int PERM_DEL_ROLE = BASE_ID + 21;

		/**
		 * Packet identifier for a add permissions for a user request.
		 */
		int PERM_ADD_USER = BASE_ID + 22;

		/**
		 * Packet identifier for a delete permissions for a user request.
		 */
		int PERM_DEL_USER = BASE_ID + 23;

		/**
		 * Packet identifier for a list permissions for a user request.
		 */
		int PERM_LIST_USER = BASE_ID + 24;

		/**
		 * Packet identifier for a list effective permissions for a user request.
		 */
		int PERM_LIST_USER_EFF = BASE_ID + 25;

		/**
		 * Packet identifier for a list permissions for a role request.
		 */
		int PERM_LIST_ROLE = BASE_ID + 26;
		
		/**
		 * Packet identifier for a bring database online request
		 */
		int DB_ONLINE = BASE_ID + 29;
		
		/**
		 * Packet identifier for a take database offline request
		 */
		int DB_OFFLINE = BASE_ID + 30;
		
		/**
		 * Packet identifier for a get database option request
		 */
		int DB_GET_OPTION = BASE_ID + 31;
		
		/**
		 * Packet identifier for a set database option request
		 */
		int DB_SET_OPTION = BASE_ID + 32;
		
		/**
		 * These step by two, giving 234, 236 and 238. The odd values between them map to no type.
		 */
		int QUERY_LIST = BASE_ID + 34;
		int QUERY_GET = BASE_ID + 36;
		int QUERY_KILL = BASE_ID + 38;
		
		/**
		 * 239 and 240, placed after the query ids instead of next to the other user ids.
		 */
		int USER_ADD_ROLE = BASE_ID + 39;
		int USER_REMOVE_ROLE = BASE_ID + 40;
		
		/**
		 * Packet identifier for a backup database request
		 */
		int BACKUP = BASE_ID + 41;
		
		/**
		 * Packet identifier for a restore database request
		 */
		int RESTORE = BASE_ID + 42;

		/**
		 * Packet identifier for connectivity tests
		 */
		int CONNECT = BASE_ID + 43;

        /**
         * Packet identifier for FTP requests
         */
        int FTP = BASE_ID + 44;

        /**
         * Packet identifier for current status
         */
        int CURRENT_STATUS = BASE_ID + 45;

		/**
		 * Packet identifier for database consistency repair
		 */
		int DB_REPAIR = BASE_ID + 46;
	}
}

/*
 * Maps each admin-protocol packet type to an integer id and back. Enum constants carry ids from
 * the nested Consts table; value() gives the id, and valueOf(int) decodes an id through a switch
 * that throws IllegalArgumentException for any id it does not list. contains checks a MessageType
 * against an EnumSet of all constants built once at class load. VALUE_RANGE gives the span of ids,
 * but not every number in that span has a constant.
 */
package com.selrobex.drasator.protocols.admin;

import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * <p>Packet type information for the admin protocol.</p>
 */
public enum AdminPacketType implements MessageType {
	Connect             (Consts.CONNECT),
	Create              (Consts.DB_CREATE),
	Delete              (Consts.DB_DELETE),
	Copy                (Consts.DB_COPY),
	Repair              (Consts.DB_REPAIR),
	List                (Consts.DB_LIST),
	Optimize            (Consts.DB_OPTIMIZE),
	UserAdd             (Consts.USER_ADD),
	UserRemove          (Consts.USER_REMOVE),
	UserList            (Consts.USER_LIST),
	UserChangePasswd    (Consts.USER_CHANGE_PW),
	UserListRoles       (Consts.USER_LIST_ROLES),
	UserSetRoles        (Consts.USER_SET_ROLES),
	UserIsSuper         (Consts.USER_IS_SUPER),
	UserIsEnabled       (Consts.USER_IS_ENABLED),
	UserSetEnabled      (Consts.USER_SET_ENABLED),
	RoleAdd             (Consts.ROLE_ADD),
	RoleRemove          (Consts.ROLE_REMOVE),
	RoleList            (Consts.ROLE_LIST),
	RoleListUser        (Consts.ROLE_LIST_USER),
	PermAddRole         (Consts.PERM_ADD_ROLE),
	PermDeleteRole      (Consts.PERM_DEL_ROLE),
	PermAddUser         (Consts.PERM_ADD_USER),
	PermDeleteUser      (Consts.PERM_DEL_USER),
	PermListUsers       (Consts.PERM_LIST_USER),
	PermListUserEff     (Consts.PERM_LIST_USER_EFF),
	PermListRole        (Consts.PERM_LIST_ROLE),
  /**
   * Declaration order does not follow the ids (Connect is declared first yet has 243), so
   * ordinal() cannot stand in for value().
   */
  Online              (Consts.DB_ONLINE),
  Offline             (Consts.DB_OFFLINE),
  GetOption           (Consts.DB_GET_OPTION),
  SetOption           (Consts.DB_SET_OPTION),
  QueryList           (Consts.QUERY_LIST),
	QueryGet            (Consts.QUERY_GET),
  QueryKill           (Consts.QUERY_KILL),
	UserAddRole         (Consts.USER_ADD_ROLE),
	UserRemoveRole      (Consts.USER_REMOVE_ROLE),
	Backup              (Consts.BACKUP),
	Restore             (Consts.RESTORE),
	FTP                 (Consts.FTP),
	CurrentStatus       (Consts.CURRENT_STATUS),
	Shutdown            (Consts.SHUTDOWN),
  StoredQueryList     (Consts.STORED_QUERY_LIST),
  StoredQueryGet      (Consts.STORED_QUERY_GET),
  StoredQueryAdd      (Consts.STORED_QUERY_ADD),
  StoredQueryRemove   (Consts.STORED_QUERY_REMOVE),
  StoredQueryClear    (Consts.STORED_QUERY_CLEAR);

	/**
	 * Holds every constant, so contains answers with a set lookup; a MessageType from another
	 * enum, or null, tests false.
	 */
	private static final EnumSet<AdminPacketType> TYPES = EnumSet.allOf(AdminPacketType.class);

	/**
	 * Inclusive from 201 to 252, the lowest and highest ids in Consts apart from BASE_ID. Numbers
	 * inside it such as 204, 227, 228, 233, 235 and 237 have no case in valueOf, so a range check
	 * alone does not mean decoding will succeed.
	 */
	public static Range<Integer> VALUE_RANGE = Range.closed(Consts.DB_CREATE, Consts.STORED_QUERY_CLEAR);

	private final int mValue;

	AdminPacketType(final int theValue) {
		mValue = theValue;
	}

	public int value() {
		return mValue;
	}

	public static boolean contains(final MessageType theType) {
		return TYPES.contains(theType);
	}

	/**
	 * Decodes by exact match, independent of declaration order: 243 returns Connect and 246
	 * returns Repair. Any id without a case, including one inside VALUE_RANGE, throws
	 * IllegalArgumentException naming the id, so callers decoding received ids must be ready for
	 * that exception.
	 */
	public static AdminPacketType valueOf(final int theInt) {
		switch (theInt) {
			case Consts.DB_CREATE:
				return Create;
			case Consts.DB_DELETE:
				return Delete;
			case Consts.DB_COPY:
				return Copy;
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
			case Consts.CONNECT:
				return Connect;
			case Consts.FTP:
				return FTP;
			case Consts.CURRENT_STATUS:
				return CurrentStatus;
			case Consts.DB_REPAIR:
				return Repair;
			case Consts.SHUTDOWN:
				return Shutdown;
      case Consts.STORED_QUERY_LIST:
        return StoredQueryList;
      case Consts.STORED_QUERY_GET:
        return StoredQueryGet;
      case Consts.STORED_QUERY_ADD:
        return StoredQueryAdd;
      case Consts.STORED_QUERY_REMOVE:
        return StoredQueryRemove;
      case Consts.STORED_QUERY_CLEAR:
        return StoredQueryClear;
			default:
				throw new IllegalArgumentException("Unknown admin type: " + theInt);
		}
	}

	/**
	 * Constant values for admin packet types
	 */
	public interface Consts {
		// Admin packet ids are numbered upward from this base value
		int BASE_ID             = 200;

		/**
		 * Ids must stay unique because duplicate case labels in valueOf would not compile; a new
		 * packet type needs its constant here, an enum constant and a matching case, or valueOf
		 * will reject it.
		 */
		int DB_CREATE           = 201;
		int DB_DELETE           = 202;
		int DB_COPY             = 203;
		int DB_MIGRATE          = 204;
		int DB_LIST             = 205;
		int DB_OPTIMIZE         = 206;
		int USER_ADD            = 207;
		int USER_REMOVE         = 208;
		int USER_LIST           = 209;
		int USER_CHANGE_PW      = 210;
		int USER_LIST_ROLES     = 211;
		int USER_SET_ROLES      = 212;
		int USER_IS_SUPER       = 213;
		int USER_IS_ENABLED     = 214;
		int USER_SET_ENABLED    = 215;
		int ROLE_ADD            = 216;
		int ROLE_REMOVE         = 217;
		int ROLE_LIST           = 218;
		int ROLE_LIST_USER      = 219;
		int PERM_ADD_ROLE       = 220;
		int PERM_DEL_ROLE       = 221;
		int PERM_ADD_USER       = 222;
		int PERM_DEL_USER       = 223;
		int PERM_LIST_USER      = 224;
		int PERM_LIST_USER_EFF  = 225;
		int PERM_LIST_ROLE      = 226;
		/**
		 * The numbering skips 227 and 228 here and later 233, 235 and 237, so a new id has to be
		 * checked against every value already listed rather than taken as the next number.
		 */
		int DB_ONLINE           = 229;
		int DB_OFFLINE          = 230;
		int DB_GET_OPTION       = 231;
		int DB_SET_OPTION       = 232;
		int QUERY_LIST          = 234;
		int QUERY_GET           = 236;
		int QUERY_KILL          = 238;
		int USER_ADD_ROLE       = 239;
		int USER_REMOVE_ROLE    = 240;
		/**
		 * From here the ids share numbers with AdminDatatype codes (241 to 252), so whether a
		 * number decodes as a packet type or a data type depends on which valueOf reads it.
		 */
		int BACKUP              = 241;
		int RESTORE             = 242;
		int CONNECT             = 243;
		int FTP                 = 244;
		int CURRENT_STATUS      = 245;
		int DB_REPAIR           = 246;
		int SHUTDOWN            = 247;
    /**
     * STORED_QUERY_CLEAR sets the top of VALUE_RANGE; an id added above it falls outside that
     * range unless the range's upper bound is raised as well.
     */
    int STORED_QUERY_LIST   = 248;
    int STORED_QUERY_GET    = 249;
    int STORED_QUERY_ADD    = 250;
    int STORED_QUERY_REMOVE = 251;
    int STORED_QUERY_CLEAR  = 252;
	}
}

/*
 * Maps each admin-protocol data type to a fixed integer code and back. Each constant stores its
 * code from the nested Consts table; value() gives that code, and valueOf(int) turns a code back
 * into a constant through a switch that throws on any code it does not list. contains tests
 * membership against an EnumSet built once from all constants.
 */
package com.selrobex.drasator.protocols.admin;

import com.selrobex.common.protocols.rpc.Datatype;
import com.google.common.collect.Range;

import java.util.EnumSet;

/**
 * <p>Data type information for the admin protocol.</p>
 */
public enum AdminDatatype implements Datatype {
	Name                (Consts.NAME),
	NamePair            (Consts.NAME_PAIR),
	CreateInfo          (Consts.CREATE_INFO),
	NameAndLong         (Consts.NAME_AND_LONG),
	NameAndStrings      (Consts.NAME_AND_STRINGS),
	QueryInfoList       (Consts.QUERY_INFO_LIST),
	QueryInfo           (Consts.QUERY_INFO),
	CreateUser          (Consts.CREATE_USER),
	NameAndFlag         (Consts.NAME_AND_FLAG),
	Permission          (Consts.PERMISSION),
	AuthToken           (Consts.AUTH_TOKEN),
	Metadata            (Consts.METADATA),
	Restore             (Consts.RESTORE),
	PermissionList      (Consts.PERMISSION_LIST),
	ListOfStrings       (Consts.LIST_OF_STRINGS),
	StoredQueryList     (Consts.STORED_QUERY_LIST),
	StoredQuery         (Consts.STORED_QUERY);

	/**
	 * Built once at class load from every constant, so contains is a set lookup; a Datatype from
	 * another enum, or null, tests false.
	 */
	private static final EnumSet<AdminDatatype> TYPES = EnumSet.allOf(AdminDatatype.class);

	/**
	 * Closed on both ends, 242 to 258 inclusive, which spans every code in Consts except BASE,
	 * since STORED_QUERY_LIST holds the largest value.
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.NAME, Consts.STORED_QUERY_LIST);

	private final int mValue;

	AdminDatatype(final int theValue) {
		this.mValue = theValue;
	}

	public int value() {
		return this.mValue;
	}

	public static boolean contains(final Datatype theType) {
		return TYPES.contains(theType);
	}

	/**
	 * Returns the interface type rather than AdminDatatype and matches by exact value, not
	 * declaration order: 247 returns QueryInfo even though QueryInfoList is declared before it. An
	 * unlisted code such as 241 or 259 throws IllegalArgumentException.
	 */
	public static Datatype valueOf(final int theValue) {
		switch (theValue) {
			case AdminDatatype.Consts.NAME:
				return Name;

			case AdminDatatype.Consts.NAME_PAIR:
				return NamePair;

			case AdminDatatype.Consts.CREATE_INFO:
				return CreateInfo;

			case AdminDatatype.Consts.NAME_AND_LONG:
				return NameAndLong;

			case AdminDatatype.Consts.NAME_AND_STRINGS:
				return NameAndStrings;

			case AdminDatatype.Consts.QUERY_INFO:
				return QueryInfo;

			case AdminDatatype.Consts.QUERY_INFO_LIST:
				return QueryInfoList;

			case AdminDatatype.Consts.CREATE_USER:
				return CreateUser;

			case AdminDatatype.Consts.NAME_AND_FLAG:
				return NameAndFlag;

			case AdminDatatype.Consts.PERMISSION:
				return Permission;

			case AdminDatatype.Consts.AUTH_TOKEN:
				return AuthToken;

			case AdminDatatype.Consts.METADATA:
				return Metadata;

			case AdminDatatype.Consts.RESTORE:
				return Restore;

			case AdminDatatype.Consts.LIST_OF_STRINGS:
				return ListOfStrings;

			case AdminDatatype.Consts.PERMISSION_LIST:
				return PermissionList;

			case AdminDatatype.Consts.STORED_QUERY:
				return StoredQuery;

			case AdminDatatype.Consts.STORED_QUERY_LIST:
				return StoredQueryList;

			default:
				throw new IllegalArgumentException("Unknown admin datatype: " + theValue);
		}
	}

	/**
	 * Constant values for admin data types
	 */
	public interface Consts {
		int BASE                = 241;

		/**
		 * Codes run contiguously from one above BASE up to 258 and must stay unique, since
		 * duplicate case labels in valueOf would not compile; they overlap AdminPacketType's ids,
		 * so a number alone does not tell which enum it belongs to.
		 */
		int NAME                = 242;
		int NAME_PAIR           = 243;
		int CREATE_INFO         = 244;
		int NAME_AND_LONG       = 245;
		int NAME_AND_STRINGS    = 246;
		int QUERY_INFO          = 247;
		int QUERY_INFO_LIST     = 248;
		int CREATE_USER         = 249;
		int NAME_AND_FLAG       = 250;
		int PERMISSION          = 251;
		int AUTH_TOKEN          = 252;
		int METADATA            = 253;
		int RESTORE             = 254;
		int LIST_OF_STRINGS     = 255;
		int PERMISSION_LIST     = 256;
		int STORED_QUERY        = 257;
		int STORED_QUERY_LIST   = 258;
	}
}

/*
 * Defines the pack protocol's packet kinds, each carrying a fixed integer wire code from 1000 to
 * 1012 and serving as both a message type and a datatype. valueOf(int) turns a wire code back into
 * its constant through the Consts values, VALUE_RANGE gives callers a quick bounds check, and the
 * contains methods test whether a given type belongs to this enum.
 */
package com.selrobex.drasator.protocols.snarl.pack;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

public enum PackPacketType implements MessageType, Datatype {

	Begin(1000),
	Prepare(1001),
	Info(1002),
	SyncFull(1003),
	Backup(1004),
	QueryList(1005),
	QueryGet(1006),
	QueryKill(1007),
	Sync(1008),
	LogStream(1009),
	SyncDbOptions(1010),
	HardOffline(1011),
	UpdateAdminTx(1012);

	/**
	 * Wire code of the constant; it must equal the matching Consts entry for valueOf to
	 * round-trip.
	 */
	private final int mValue;

	private static final EnumSet<PackPacketType> TYPES = EnumSet.allOf(PackPacketType.class);

	/**
	 * Closed range, so both 1000 and 1012 are inside; LAST must be moved to any newly added code
	 * or it falls outside.
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.BASE_ID, Consts.LAST);

	private PackPacketType(final int theValue) {
		mValue = theValue;
	}

	@Override
	public int value() {
		return mValue;
	}

	/**
	 * Example: 1008 returns Sync; any code without a case, such as 1013, throws an
	 * IllegalArgumentException with no message.
	 */
	public static PackPacketType valueOf(final int theType) {
		switch (theType) {
			case Consts.BEGIN:
				return Begin;
			case Consts.PREPARE:
				return Prepare;
			case Consts.INFO:
				return Info;
			case Consts.SYNC_FULL:
				return SyncFull;
			case Consts.BACKUP:
				return Backup;
			case Consts.QUERY_LIST:
				return QueryList;
			case Consts.QUERY_GET:
				return QueryGet;
			case Consts.QUERY_KILL:
				return QueryKill;
			case Consts.SYNC:
				return Sync;
			case Consts.LOG_STREAM:
				return LogStream;
            case Consts.SYNC_OPTIONS:
                return SyncDbOptions;
            case Consts.HARD_OFFLINE:
                return HardOffline;
            case Consts.UPDATE_ADMIN_TX:
                return UpdateAdminTx;
            default:
                throw new IllegalArgumentException();
        }
	}

	/**
	 * True only for constants of this enum; any other MessageType implementation gives false.
	 */
	public static boolean contains(MessageType theMessageType) {
		return TYPES.contains(theMessageType);
	}

	public static boolean contains(Datatype theDatatype) {
		return TYPES.contains(theDatatype);
	}

	/**
	 * Codes are consecutive offsets from BASE_ID, and the constructor literals above repeat these
	 * same numbers.
	 */
	public interface Consts {
		int BASE_ID = 1000;
		int BEGIN = BASE_ID;
		int PREPARE = BASE_ID + 1;
		int INFO = BASE_ID + 2;
		int SYNC_FULL = BASE_ID + 3;
		int BACKUP = BASE_ID + 4;
		int QUERY_LIST = BASE_ID + 5;
		int QUERY_GET = BASE_ID + 6;
		int QUERY_KILL = BASE_ID + 7;
		int SYNC = BASE_ID + 8;
		int LOG_STREAM = BASE_ID + 9;
        int SYNC_OPTIONS = BASE_ID + 10;
        int HARD_OFFLINE = BASE_ID + 11;
        int UPDATE_ADMIN_TX = BASE_ID + 12;
        int LAST = UPDATE_ADMIN_TX;
    }

}

/*
 * Lists the fourteen Pack message kinds and their wire numbers, 1000 through 1013, which the
 * nested constants assign by counting up one at a time. The numeric lookup and VALUE_RANGE are
 * built from those same constants. Adding a kind therefore needs a constant, an enum entry and a
 * lookup case, and LAST must also move if the new kind comes after ShutdownAll.
 */
package com.selrobex.drasator.protocols.snarl.pack;

import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

import java.util.EnumSet;

public enum PackPacketType implements MessageType, Datatype {

	Begin(Consts.BEGIN),
	Prepare(Consts.PREPARE),
	Info(Consts.INFO),
	SyncFull(Consts.SYNC_FULL),
	Backup(Consts.BACKUP),
	@Deprecated
	QueryList(Consts.QUERY_LIST),
	@Deprecated
	QueryGet(Consts.QUERY_GET),
	@Deprecated
	QueryKill(Consts.QUERY_KILL),
	Sync(Consts.SYNC),
	LogStream(Consts.LOG_STREAM),
	SyncDbOptions(Consts.SYNC_OPTIONS),
	HardOffline(Consts.HARD_OFFLINE),
	UpdateAdminTx(Consts.UPDATE_ADMIN_TX),
	ShutdownAll(Consts.SHUTDOWN_ALL);

	private final int mValue;

	/**
	 * Built once and holds every constant; both contains checks below test against it.
	 */
	private static final EnumSet<PackPacketType> TYPES = EnumSet.allOf(PackPacketType.class);

	/**
	 * Closed at both ends, so 1000 and 1013 are inside while 999 and 1014 are not.
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.BEGIN, Consts.LAST);

	PackPacketType(final int theValue) {
		mValue = theValue;
	}

	@Override
	public int value() {
		return mValue;
	}

	/**
	 * Adds a numeric lookup alongside the enum's name-based one; for example, 1002 gives Info, and
	 * any unmatched number throws IllegalArgumentException with no message.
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
			case Consts.SHUTDOWN_ALL:
				return ShutdownAll;
			default:
				throw new IllegalArgumentException();
		}
	}

	public static boolean contains(final MessageType theMessageType) {
		return TYPES.contains(theMessageType);
	}

	public static boolean contains(final Datatype theDatatype) {
		return TYPES.contains(theDatatype);
	}

	public interface Consts {
		/**
		 * Each constant below adds one to the previous one, so BEGIN is 1000, INFO is 1002 and
		 * SHUTDOWN_ALL is 1013.
		 */
		int BASE_ID = 1_000;

		int BEGIN = BASE_ID;
		int PREPARE = BEGIN + 1;
		int INFO = PREPARE + 1;
		int SYNC_FULL = INFO + 1;
		int BACKUP = SYNC_FULL + 1;
		int QUERY_LIST = BACKUP + 1;
		int QUERY_GET = QUERY_LIST + 1;
		int QUERY_KILL = QUERY_GET + 1;
		int SYNC = QUERY_KILL + 1;
		int LOG_STREAM = SYNC + 1;
		int SYNC_OPTIONS = LOG_STREAM + 1;
		int HARD_OFFLINE = SYNC_OPTIONS + 1;
		int UPDATE_ADMIN_TX = HARD_OFFLINE + 1;
		int SHUTDOWN_ALL = UPDATE_ADMIN_TX + 1;

		/**
		 * Upper end of VALUE_RANGE; it must be moved if a kind is appended after ShutdownAll.
		 */
		int LAST = SHUTDOWN_ALL;
	}
}

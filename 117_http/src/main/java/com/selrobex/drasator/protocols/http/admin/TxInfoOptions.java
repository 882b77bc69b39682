/*
 * Converts transaction infos to a JSON listing and back: each TxInfo is flattened into an Entry of
 * strings and a start time, and getTransactions rebuilds ImmutableTxInfo objects from those
 * entries.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.ImmutableTxInfo;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.TxStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The open transactions of a database:
 * {@code {"transactions": [{"id": ..., "db": ..., "user": ..., "startTime": ..., "status": ...}]}}.
 */
public final class TxInfoOptions extends JsonOptionsObject {

	private List<Entry> transactions;

	public TxInfoOptions(final Collection<TxInfo> theTransactions) {
		transactions = new ArrayList<>();
		for (TxInfo aInfo : theTransactions) {
			final Entry aEntry = new Entry();
			// The UUID travels as its string form, which UUID.fromString reads back in
			// getTransactions.
			aEntry.id = aInfo.getID().toString();
			aEntry.db = aInfo.getDB();
			aEntry.user = aInfo.getUser();
			aEntry.startTime = aInfo.getStartTime();
			// A missing status stays null on both sides; otherwise the enum name is turned back by
			// TxStatus.valueOf.
			aEntry.status = aInfo.getStatus() == null ? null : aInfo.getStatus().name();
			transactions.add(aEntry);
		}
	}

	/**
	 * The transactions of the listing; a missing listing gives none.
	 */
	public Collection<TxInfo> getTransactions() {
		final List<TxInfo> aInfos = new ArrayList<>();
		// A listing read without a transactions property leaves the field null and gives an empty
		// result.
		if (transactions != null) {
			for (Entry aEntry : transactions) {
				aInfos.add(new ImmutableTxInfo(UUID.fromString(aEntry.id),
				                               aEntry.db,
				                               aEntry.user,
				                               aEntry.startTime,
				                               aEntry.status == null ? null : TxStatus.valueOf(aEntry.status)));
			}
		}
		return aInfos;
	}

	/**
	 * Its fields are filled directly by the constructor above and by Gson when a listing is read.
	 */
	private static final class Entry {
		private String id;
		private String db;
		private String user;
		private long startTime;
		private String status;
	}
}

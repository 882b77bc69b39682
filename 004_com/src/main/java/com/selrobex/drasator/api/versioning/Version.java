/*
 * A version as a point in a linked history: it can step to its previous or next version, jump by
 * an offset, list its tags and give its changes as an update sequence.
 */
package com.selrobex.drasator.api.versioning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.update.UpdateSequence;

import java.util.List;

public interface Version extends Ref {

	Version getPrevious() throws DrasatorException;

	Version getNext() throws DrasatorException;

	Version getRelativeVersion(int theOffset) throws DrasatorException;

	List<String> getTags() throws DrasatorException;

	UpdateSequence getDiff() throws DrasatorException;
}

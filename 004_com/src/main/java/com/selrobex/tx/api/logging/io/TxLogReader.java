package com.selrobex.tx.api.logging.io;

import com.selrobex.tx.api.logging.LogHandler;

import java.io.IOException;

public interface TxLogReader<I, H extends LogHandler> {
	
	public void read(I theInput, H theHandler) throws IOException;

}

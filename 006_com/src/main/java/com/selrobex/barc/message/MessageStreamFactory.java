package com.selrobex.barc.message;

import java.util.UUID;

/**
 * Makes the stream of a message's packets (assisted injection).
 */
public interface MessageStreamFactory {

	MessageStream create(UUID theId);
}

/*
 * Handles admin HTTP requests under admin/encryption/keys that manage server data encryption and
 * named data keys. A PUT with a JSON body switches encryption on or off or changes its password, a
 * GET returns the data key names as JSON, and a PUT with a name creates one key. Each handler
 * reads the X-ACCESS-PASSPHRASE header, using an empty string when it is absent, and passes it to
 * the kernel taken from the provider on each call. In both PUT handlers, NoSuchElementException
 * becomes a 404 and IllegalArgumentException becomes a 400.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Kernel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges.Requests;
import com.drasator.common.undertow.HttpServerExchanges.Responses;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpService;

import io.undertow.server.HttpServerExchange;

import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.requiredDecodedParameter;
import static com.drasator.common.undertow.HttpServerExchanges.Requests.header;

@Path("admin/encryption/keys")
public class EncryptionFileKeyService extends KernelHttpService implements HttpService {
	private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionFileKeyService.class);

	@Inject
    EncryptionFileKeyService(final Provider<Kernel> theKernelProvider) {
        super(theKernelProvider);
    }

    /**
     * Passes a JSON value to the consumer as a boolean, and does nothing when the element is null,
     * so a field missing from the body leaves its setting alone. The string form is compared
     * without case, so "TRUE" and a JSON true both give true, while "yes" throws
     * InvalidParameterException. That exception is a subclass of IllegalArgumentException, so the
     * caller's catch turns it into a 400.
     */
    private static void boolIfExists(final JsonElement theEl, Consumer<Boolean> b) {
    	if( theEl == null ) {
    		return;
		}
		if( theEl.getAsString().equalsIgnoreCase("true") ) {
			b.accept(true);
		} else if( theEl.getAsString().equalsIgnoreCase("false") ) {
			b.accept(false);
		} else {
			throw new InvalidParameterException(String.format("Value must be true or false not %s", theEl.getAsString()));
		}
	}

	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public void newServerKey(HttpServerExchange theExchange) {
		final String aOldPassphrase = header(theExchange, "X-ACCESS-PASSPHRASE").orElse("");
		final String aNewPassphrase = header(theExchange, "X-NEW-PASSPHRASE").orElse("");
		// The passphrase later given to disableEncryption: the new one when it is supplied,
		// otherwise the access one. An empty X-NEW-PASSPHRASE header counts as not supplied.
		final String aUsePassword;

		if( ! aNewPassphrase.equals("") ) {
			aUsePassword = aNewPassphrase;
		} else {
			aUsePassword = aOldPassphrase;
		}

		final String aInput = Requests.toString(theExchange);

		final JsonElement aElement = JSON.parse(aInput);

		// An array, primitive or JSON null body gets a 400 here, before any kernel call is made.
		if (!(aElement instanceof JsonObject)) {
			theExchange.setStatusCode(400);
			Responses.writeJSON(theExchange, "{ \"message\" : \"A JSON object is expected\"}");
			return;
		}

		final JsonObject aServerKeyBody = (JsonObject) aElement;

		try {
			// encrypt_data_keys is handled before encrypt_data, so in one body the key change runs
			// first. A true value with no new passphrase sets the access passphrase as the
			// password, and a true value with one changes the old password to the new one. A false
			// value removes the password, and it answers 400 if a new passphrase is also sent.
			JsonElement encryptKeysEl = aServerKeyBody.get("encrypt_data_keys");

			boolIfExists(encryptKeysEl, b -> {
				if (b) {
					if (aNewPassphrase.equals("")) {
						LOGGER.debug("Encryption of data keys was requested with a new passphrase");
						mKernel.get().setEncryptionPassword(aOldPassphrase);
					} else {
						LOGGER.debug("Changing the encryption password");
						mKernel.get().changeEncryptionPassword(aOldPassphrase, aNewPassphrase);
					}
				} else {
					if (!aNewPassphrase.equals("")) {
						throw new InvalidParameterException("Do not supply a new password when disabling encryption");
					}
					LOGGER.info("Turning off data encryption.");
					mKernel.get().removeEncryptionPassword(aOldPassphrase);
				}
			});

			boolIfExists(aServerKeyBody.get("encrypt_data"), b -> {
				if (b) {
					LOGGER.info("Turning on data encryption.");
				} else {
					LOGGER.info("Turning off data encryption.");
					mKernel.get().disableEncryption(aUsePassword);
				}
			});

			// Reached only when both fields were handled without throwing, so a body with neither
			// field still gets a 200.
			Responses.sendOk(theExchange);
		} catch (NoSuchElementException notFound) {
			Responses.sendNotFound(theExchange, notFound.getMessage());
		} catch (IllegalArgumentException badParameter) {
			Responses.sendBadRequest(theExchange, badParameter.getMessage());
		}
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public void listKeys(HttpServerExchange theExchange) {
		final String aPassphrase = header(theExchange, "X-ACCESS-PASSPHRASE").orElse("");

		LOGGER.debug("Listing the data keys");

		// The response has the form {"filekey_list": [...]}. An empty key collection gives an
		// empty array, not an error.
		Collection<String> aStringCollection = mKernel.get().fileKeyList(aPassphrase);
		JsonArray aFiles = new JsonArray();
		for(String aFile : aStringCollection) {
			aFiles.add(aFile);
		}
		JsonObject aObj = new JsonObject();
		aObj.add("filekey_list", aFiles);
		Responses.writeJSON(theExchange, aObj);
	}

	@PUT
	@Path("{name}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void newDataKey(HttpServerExchange theExchange) {
		// The key name comes from the {name} path segment, decoded before use.
		final String aKeyName = requiredDecodedParameter(theExchange, "name");
		final String aPassphrase = header(theExchange, "X-ACCESS-PASSPHRASE").orElse("");

		try {
			LOGGER.debug("Adding a new data encryption key {}: ", aKeyName);
			mKernel.get().createNewEncryptionKey(aPassphrase, aKeyName);

			Responses.sendOk(theExchange);

		} catch (NoSuchElementException notFound) {
			Responses.sendNotFound(theExchange, notFound.getMessage());
		} catch (IllegalArgumentException badParameter) {
			Responses.sendBadRequest(theExchange, badParameter.getMessage());
		}

	}

	@Nonnull
    @Override
    public String name() {
        return "EncryptionFileKeyService";
    }
}

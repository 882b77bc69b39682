package com.selrobex.drasator.protocols.http.server.io;

import com.google.common.io.ByteSource;
import com.google.common.net.MediaType;

import io.netty.handler.codec.http.HttpConstants;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;

/**
 * Provides a stream which exposes information about the way in which the stream
 * was read from the HTTP request, as well as access to the content. 
 */
public abstract class HttpStream 
	extends ByteSource
	implements Closeable
{
	/**
	 * Binary is a plain request body; Multipart is a form body read through openMultipartStream.
	 */
	public static enum Type {
		Binary,
		Multipart;
	}
	
	public abstract boolean isInMemory();
	
	public abstract File file();
	
	public abstract MediaType contentType();
	
	/**
	 * Uses the content type's charset parameter when present. Otherwise, or when there is no
	 * content type, it falls back to Netty's default HTTP charset, e.g. "text/plain" with no
	 * charset gets the default.
	 */
	public Charset charset() {
		MediaType aContentType = contentType();
		if(aContentType != null) {
			return aContentType.charset().or(HttpConstants.DEFAULT_CHARSET);
		}
		else {
			return HttpConstants.DEFAULT_CHARSET;
		}
	}
	
	public abstract boolean isMultipart();
	
	public abstract Iterator<InterfaceHttpData> openMultipartStream();
}

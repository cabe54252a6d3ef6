/*
 * Serves a file as raw bytes that are read once, in the constructor, and never reloaded, because
 * both change checks always answer false. update() stores the bytes, the resource's time, an MD5
 * hex digest of the bytes used as ETag, and that time as an HTTP date. processResponse adds a
 * Content-Type guessed from the file name, and getByteContent returns the stored bytes whatever
 * the settings.
 */
package inti.ws.spring.resource;

import inti.ws.spring.resource.config.ConfigParserSettings;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

public class ByteWebResource extends WebResource {
	/**
	 * Hides the parent's bytes field, so the parent's lazy encoding cache is never filled for this
	 * class.
	 */
	protected byte[] bytes;
	protected String contentType;

	public ByteWebResource(ServletContext ctx, String location, String route) throws Exception {
		super(ctx, location, route, null, false);
		// The type comes from the location's file extension through the JDK default map; an
		// unknown extension gets that map's default type.
		contentType = MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(location);
		update();
	}

	@Override
	public boolean hasChanged() throws IOException {
		return false;
	}

	@Override
	public boolean updateIfNeeded() throws IOException, Exception {
		return false;
	}

	@Override
	public void update() throws Exception {
		StringBuilder builder = new StringBuilder(32);
		MessageDigest digest = DIGESTS.get();
		InputStream inputStream = resource.getInputStream();
		try {
			lastModified = resource.lastModified();
			bytes = IOUtils.toByteArray(inputStream);
		} finally {
			inputStream.close();
		}
		// Reset first because the digest is a per-thread instance that other resources on this
		// thread also use.
		digest.reset();
		builder.append(Hex.encodeHexString(digest.digest(bytes)));

		messageDigest = builder.toString();
		builder.delete(0, builder.length());

		DATE_FORMATTER.formatDate(lastModified, builder);
		lastModifiedString = builder.toString();
	}

	@Override
	public void processResponse(HttpServletRequest request, HttpServletResponse response, ConfigParserSettings settings) {
		// Runs after the controller has set the configured Content-Type, so this setHeader
		// replaces it with the type based on the file name.
		super.processResponse(request, response, settings);
		if (contentType != null) {
			response.setHeader("Content-Type", contentType);
		}
	}

	@Override
	public byte[] getByteContent(ConfigParserSettings settings) {
		return bytes;
	}

}

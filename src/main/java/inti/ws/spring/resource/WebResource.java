/*
 * Represents one text resource served by the controller. The constructor resolves a location to a
 * Spring resource, and update() reads it as UTF-8, optionally minifies it, and records the text,
 * its time, an MD5 hex ETag and an HTTP date. updateIfNeeded reloads only when the source time has
 * passed the recorded one. getByteContent encodes the text lazily and caches the bytes until the
 * next update. Subclasses override these steps to serve bytes, templates or concatenated sets.
 */
package inti.ws.spring.resource;

import inti.util.DateFormatter;
import inti.ws.spring.resource.config.ConfigParserSettings;
import inti.ws.spring.resource.minify.Minifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.web.context.support.ServletContextResource;

public class WebResource {
	protected static final DateFormatter DATE_FORMATTER = new DateFormatter();

	private static final Logger LOGGER = LoggerFactory.getLogger(WebResource.class);

	/**
	 * A MessageDigest keeps state between calls, so each thread gets its own instance, which is
	 * reset before every use.
	 */
	protected static final ThreadLocal<MessageDigest> DIGESTS = new ThreadLocal<MessageDigest>() {
		@Override
		protected MessageDigest initialValue() {
			try {
				return MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException exception) {
			}
			return null;
		}
	};

	protected boolean minify;
	/**
	 * Zero makes the first change check true for any source with a positive time, so the first
	 * updateIfNeeded loads the content.
	 */
	protected long lastModified = 0;

	protected Minifier minifier;
	protected String compressedFile;
	protected String messageDigest;
	protected String lastModifiedString;

	protected Resource resource;

	protected byte[] bytes;

	protected String route;

	public WebResource(ServletContext ctx, String location, String route, Minifier minifier, boolean minify) throws URISyntaxException, MalformedURLException {
		this.route = route;

		this.minifier = minifier;

		this.minify = minify;

		LOGGER.debug("WebResource - try to load {}", location);

		if (location != null) {
			// For example, "classpath:js/a.js" loads js/a.js from the classpath and "/js/a.js"
			// loads from the web application; anything else, such as "file:/tmp/a.js" or an http
			// URL, is opened as a URL.
			if (location.startsWith("classpath:")) {
				resource = new ClassPathResource(location.substring("classpath:".length()));
			} else if (location.startsWith("/")) {
				resource = new ServletContextResource(ctx, location);
			} else {
				resource = new UrlResource(location);
			}
		}
	}

	public String getName() {
		return resource.getFilename();
	}

	public boolean hasChanged() throws IOException {
		// Compares the source time with the time recorded by the last update and is true only for
		// a newer source.
		return resource.lastModified() > lastModified;
	}

	public boolean updateIfNeeded() throws IOException, Exception {
		if (hasChanged()) {
			update();
			return true;
		} else {
			return false;
		}
	}

	public void update() throws Exception {
		StringBuilder builder = new StringBuilder(32);
		MessageDigest digest = DIGESTS.get();

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		InputStream inputStream = resource.getInputStream();
		long modified;
		try {
			// The time is read before the content, so a write during the copy leaves an older time
			// and is picked up by a later check.
			modified = resource.lastModified();
			IOUtils.copyLarge(inputStream, outputStream);
			compressedFile = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			inputStream.close();
		}
		if (minify) {
			compressedFile = minifier.minify(compressedFile);
		}
		// Recorded once minified, so a file that fails to minify is tried again on each request.
		lastModified = modified;
		digest.reset();
		// The ETag is the MD5 of the final text's UTF-8 bytes, hex encoded to 32 characters.
		builder.append(Hex.encodeHexString(digest.digest(compressedFile.getBytes(StandardCharsets.UTF_8))));

		messageDigest = builder.toString();
		builder.delete(0, builder.length());

		DATE_FORMATTER.formatDate(lastModified, builder);
		lastModifiedString = builder.toString();

		// Drops the encoded bytes so getByteContent re-encodes the new text.
		bytes = null;
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getLastModifiedString() {
		return lastModifiedString;
	}

	public String getMessageDigest() {
		return messageDigest;
	}

	public String getContent() {
		return compressedFile;
	}

	/**
	 * A hook called after the controller sets its headers; the base class adds nothing.
	 */
	public void processResponse(HttpServletRequest request, HttpServletResponse response, ConfigParserSettings settings) {

	}

	public byte[] getByteContent(ConfigParserSettings settings) {
		if (bytes == null) {
			// The charset is named by settings.getContentEncoding(), the same value the controller
			// sends as Content-Encoding. The result is cached, so later calls ignore the settings
			// argument until update clears it.
			bytes = getContent().getBytes(Charset.forName(settings.getContentEncoding()));
		}
		return bytes;
	}

	public String getRoute() {
		return route;
	}

}

/*
 * Serves several resources as one text by concatenating their contents in list order. The set has
 * no source of its own: hasChanged asks the members, and update refreshes the changed ones, joins
 * all contents without separators, and derives its digest and date from the result.
 */
package inti.ws.spring.resource;

import inti.ws.spring.resource.minify.Minifier;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.codec.binary.Hex;

public class WebResourceSet extends WebResource {

	protected List<WebResource> files = new ArrayList<WebResource>();

	public WebResourceSet(ServletContext ctx, Minifier minifier, String route, String... files) throws MalformedURLException, URISyntaxException {
		super(ctx, null, route, null, false);
		if (files != null && files.length > 0) {
			for (String file : files) {
				// Each file is minified exactly when a minifier is supplied, and none gets a route
				// of its own.
				this.files.add(new WebResource(ctx, file, null, minifier, minifier != null));
			}
		}

	}

	public WebResourceSet(String route, List<WebResource> files) throws URISyntaxException, MalformedURLException {
		super(null, null, route, null, false);
		if (files != null) {
			this.files.addAll(files);
		}
	}

	@Override
	public boolean hasChanged() throws IOException {
		// The set counts as changed as soon as one member reports a change.
		for (WebResource file : files) {
			if (file.hasChanged()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void update() throws IOException, Exception {
		StringBuilder builder = new StringBuilder(2048);
		MessageDigest digest = DIGESTS.get();
		// Members are refreshed only when changed, but every content is appended. lastModified
		// starts from its previous value, so it never moves back; for example, members at 100 and
		// 300 give 300.
		for (WebResource file : files) {
			if (file.hasChanged()) {
				file.update();
			}
			builder.append(file.getContent());
			// the set is as recent as its newest file
			lastModified = Math.max(lastModified, file.getLastModified());
		}

		compressedFile = builder.toString();
		builder.delete(0, builder.length());

		digest.reset();
		// The digest covers the joined text, so a change in any member changes the set's ETag.
		builder.append(Hex.encodeHexString(digest.digest(compressedFile.getBytes(StandardCharsets.UTF_8))));
		messageDigest = builder.toString();
		builder.delete(0, builder.length());

		DATE_FORMATTER.formatDate(lastModified, builder);
		lastModifiedString = builder.toString();

		// Drops the encoded bytes so getByteContent encodes the new joined text.
		bytes = null;
	}
}

/*
 * Holds the settings of one parser.json entry, which ConfigParserProvider binds by property name
 * through these setters and ResourceConfigProviderImpl attaches to each ResourceConfig it builds.
 */
package inti.ws.spring.resource.config;

import inti.ws.spring.resource.WebResource;
import inti.ws.spring.resource.minify.Minifier;

public class ConfigParserSettings {

	/**
	 * Bound from a class name in the JSON, which Jackson resolves to a Class, so the class must be
	 * loadable when the descriptor is read.
	 */
	protected Class<? extends Minifier> minifier;

	protected Class<? extends ConfigParser<? extends WebResource>> configurator;

	protected String contentType;

	protected String contentEncoding;

	protected String cacheControl;

	/**
	 * A primitive, so it stays 0 when the entry leaves it out.
	 */
	protected long expires;

	public String getContentEncoding() {
		return contentEncoding;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public Class<? extends Minifier> getMinifier() {
		return minifier;
	}

	public void setMinifier(Class<? extends Minifier> minifier) {
		this.minifier = minifier;
	}

	public Class<? extends ConfigParser<? extends WebResource>> getConfigurator() {
		return configurator;
	}

	public void setConfigurator(Class<? extends ConfigParser<? extends WebResource>> configurator) {
		this.configurator = configurator;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public String getCacheControl() {
		return cacheControl;
	}

	public void setCacheControl(String cacheControl) {
		this.cacheControl = cacheControl;
	}

}

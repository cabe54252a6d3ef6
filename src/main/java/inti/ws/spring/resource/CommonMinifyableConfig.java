/*
 * Turns a JSON object into named sets of files: each key becomes a WebResourceSet routed by that
 * key, and each inner entry maps a file location to a flag saying whether to minify it. The class
 * is a Spring prototype bean, and setConfigParserSettings must run before instanceWebResources,
 * because it fetches from the Spring context the minifier handed to every file. No file is read
 * here; contents are loaded on the first update of each set.
 */
package inti.ws.spring.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import inti.ws.spring.resource.config.ConfigParser;
import inti.ws.spring.resource.config.ConfigParserSettings;
import inti.ws.spring.resource.minify.Minifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.inject.Inject;
import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CommonMinifyableConfig implements ConfigParser<WebResource> {

	@Inject
	protected ApplicationContext context;
	@Inject
	protected ServletContext ctx;

	protected ConfigParserSettings settings;

	protected Minifier minifier;

	@Override
	public Map<String, WebResource> instanceWebResources(ObjectMapper mapper, JsonNode node) throws Exception {
		return parseJs(mapper.convertValue(node, Map.class));
	}

	@Override
	public void configureWebResources(ObjectMapper mapper, JsonNode node, Map<String, WebResource> resources, Map<String, Map<String, WebResource>> resourceStack) throws Exception {
	}

	/**
	 * For example, {"/js/all.js": {"/js/a.js": true, "classpath:b.js": false}} yields one set
	 * routed at /js/all.js that holds a minified a.js and an unminified b.js. A null inner value
	 * skips that set.
	 */
	protected Map<String, WebResource> parseJs(Map<String, Map<String, Boolean>> node) throws Exception {
		Map<String, WebResource> resources = new HashMap<String, WebResource>();
		if (node != null) {
			for (Entry<String, Map<String, Boolean>> entry : node.entrySet()) {
				if (entry.getValue() != null) {
					List<WebResource> files = new ArrayList<WebResource>();
					for (Entry<String, Boolean> file : entry.getValue().entrySet()) {
						// Files get no route, so they are reachable only through their set.
						files.add(new WebResource(ctx, file.getKey(), null, minifier, file.getValue()));
					}
					resources.put(entry.getKey(), new WebResourceSet(entry.getKey(), files));
				}
			}
		}
		return resources;
	}

	@Override
	public ConfigParserSettings getConfigParserSettings() {
		return settings;
	}

	@Override
	public void setConfigParserSettings(ConfigParserSettings settings) {
		this.settings = settings;
		// Looked up again on each settings change, using whatever settings.getMinifier() returns
		// as the bean key.
		minifier = context.getBean(settings.getMinifier());
	}
}

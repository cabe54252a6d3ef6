/*
 * Builds one ByteWebResource for each field of a JSON object, keyed by the field name, with the
 * field's text value as its location. The bean is prototype-scoped and gets its servlet context by
 * injection. All the work happens in instanceWebResources; configureWebResources is empty, so
 * these resources need no second pass.
 */
package inti.ws.spring.resource.files;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import inti.ws.spring.resource.ByteWebResource;
import inti.ws.spring.resource.WebResource;
import inti.ws.spring.resource.config.ConfigParser;
import inti.ws.spring.resource.config.ConfigParserSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletContext;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FilesConfig implements ConfigParser<WebResource> {
	@Inject
	ServletContext ctx;

	protected ConfigParserSettings settings;

	@Override
	public ConfigParserSettings getConfigParserSettings() {
		return settings;
	}

	@Override
	public void setConfigParserSettings(ConfigParserSettings settings) {
		this.settings = settings;
	}

	@Override
	public Map<String, WebResource> instanceWebResources(ObjectMapper mapper, JsonNode node) throws Exception {
		Map<String, WebResource> files = new HashMap<String, WebResource>();
		// A null node gives an empty map rather than an error.
		if(node != null) {
			Iterator<String> iter = node.fieldNames();
			if(iter!=null) {
				while(iter.hasNext()) {
					String name = iter.next();
					// For example, the field "/a.png": "/img/a.png" yields a resource built with
					// location "/img/a.png" and name "/a.png", stored under "/a.png".
					files.put(name, new ByteWebResource(ctx, node.get(name).asText(), name));
				}
			}
		}
		return files;
	}

	@Override
	public void configureWebResources(ObjectMapper mapper, JsonNode node, Map<String, WebResource> resources, Map<String, Map<String, WebResource>> resourceStack) throws Exception {
		
	}
}

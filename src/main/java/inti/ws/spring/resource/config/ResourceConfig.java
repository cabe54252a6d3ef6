package inti.ws.spring.resource.config;

import inti.ws.spring.resource.WebResource;

import java.util.Map;

/**
 * The resources that one parser built from one section of a host config, named after that
 * section and served with its parser's settings.
 */
public class ResourceConfig {

	protected String name;

	protected Map<String, ? extends WebResource> resources;

	protected ConfigParserSettings settings;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, ? extends WebResource> getResources() {
		return resources;
	}

	public void setResources(Map<String, ? extends WebResource> resources) {
		this.resources = resources;
	}

	public ConfigParserSettings getSettings() {
		return settings;
	}

	public void setSettings(ConfigParserSettings settings) {
		this.settings = settings;
	}
}

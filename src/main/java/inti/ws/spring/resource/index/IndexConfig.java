/*
 * Binds an index description from JSON to IndexBean and builds a single FilteredWebResource
 * registered under "/index.html". A second pass, configureWebResources, resolves entries of the
 * form "$domain:name" against resourceStack, which maps each domain to resources built earlier.
 * Resolved entries become dependencies or parameter values of that index. The second pass takes
 * the first entry of the resources map, so it expects the one-entry map that instanceWebResources
 * returned.
 */
package inti.ws.spring.resource.index;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import inti.ws.spring.resource.FilteredWebResource;
import inti.ws.spring.resource.config.ConfigParser;
import inti.ws.spring.resource.config.ConfigParserSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class IndexConfig implements ConfigParser<FilteredWebResource> {
	private static final Logger LOGGER = LoggerFactory.getLogger(IndexConfig.class);
	/**
	 * Must match the whole string; \w+ cannot contain a colon, so group 1 stops at the first colon
	 * and group 2 takes the rest, e.g. "$files:/logo.png" gives domain "files" and resource
	 * "/logo.png".
	 */
	private static final Pattern DEPENDENCY_SCANNER = Pattern.compile("\\$(\\w+):(.+)");

	@Inject
	ServletContext ctx;

	protected ConfigParserSettings settings;

	/**
	 * Jackson binding target: file is the template location, and dependencies and parameters hold
	 * raw strings that configureWebResources resolves later.
	 */
	public static class IndexBean {
		String file;

		List<String> dependencies;

		Map<String, String> parameters;

		public List<String> getDependencies() {
			return dependencies;
		}

		public void setDependencies(List<String> dependencies) {
			this.dependencies = dependencies;
		}

		public String getFile() {
			return file;
		}

		public void setFile(String file) {
			this.file = file;
		}

		public Map<String, String> getParameters() {
			return parameters;
		}

		public void setParameters(Map<String, String> parameters) {
			this.parameters = parameters;
		}
	}

	@Override
	public Map<String, FilteredWebResource> instanceWebResources(ObjectMapper mapper, JsonNode node) throws Exception {
		return parseIndex(mapper.convertValue(node, IndexBean.class));
	}

	@Override
	public void configureWebResources(ObjectMapper mapper, JsonNode node, Map<String, FilteredWebResource> resources, Map<String, Map<String, FilteredWebResource>> resourceStack) throws Exception {
		IndexBean indexBean = mapper.convertValue(node, IndexBean.class);
		// Only the first entry is used; an empty map makes next() throw NoSuchElementException.
		Map.Entry<String, FilteredWebResource> entry = resources.entrySet().iterator().next();
		FilteredWebResource index = entry.getValue();

		if(indexBean.getDependencies() != null) {
			for(String dependency : indexBean.getDependencies()) {
				Matcher matcher = DEPENDENCY_SCANNER.matcher(dependency);
				LOGGER.debug("configureWebResources - dependency={}", dependency);
				if(matcher.matches()) {
					String domain = matcher.group(1);
					String resource = matcher.group(2);
					LOGGER.debug("configureWebResources - domain={}, resource={}, resourceStack={}", domain, resource, resourceStack);
					// A reference to an unknown domain or name is skipped silently, and no
					// dependency is added.
					if(resourceStack.containsKey(domain) && resourceStack.get(domain).containsKey(resource)) {
						index.getDependencies().add(resourceStack.get(domain).get(resource));
					}
				}
			}
		}
		if(indexBean.getParameters() != null) {
			for(Map.Entry<String, String> parameter : indexBean.getParameters().entrySet()) {
				Matcher matcher = DEPENDENCY_SCANNER.matcher(parameter.getValue());
				// A reference that matches the pattern but cannot be resolved still puts its key,
				// with the empty string as its value.
				Object value = "";
				if(matcher.matches()) {
					String domain = matcher.group(1);
					String resource = matcher.group(2);
					if(resourceStack.containsKey(domain) && resourceStack.get(domain).containsKey(resource)) {
						value = resourceStack.get(domain).get(resource);
					}
				} else {
					// A value that is not a reference is stored as the literal text, e.g. "title":
					// "Home" stays "Home".
					value = parameter.getValue();
				}
				index.getParameters().put(parameter.getKey(), value);
			}
		}
		LOGGER.debug("configureWebResources - index.getParameters()={}, index.getDependencies()={}", index.getParameters(), index.getDependencies());
	}


	/**
	 * A null bean gives an empty map; otherwise the single resource always gets the fixed name
	 * "/index.html", whatever the JSON says.
	 */
	protected Map<String, FilteredWebResource> parseIndex(IndexBean indexBean) throws Exception {
		Map<String, FilteredWebResource> resources = new HashMap<String, FilteredWebResource>();
		if(indexBean != null) {
			FilteredWebResource index = new FilteredWebResource(ctx, indexBean.getFile(), "/index.html");
			resources.put("/index.html", index);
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
	}
}

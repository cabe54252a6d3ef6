/*
 * Loads per-host resource configurations from JSON files and serves them by the request's Host
 * header. At startup it gathers config files from the webapp's hosts folder and from files listed
 * in META-INF/hosts/index on the class path, groups them by host, and loads each one through the
 * parsers from ConfigParserProvider. The configs map holds the results by host. lastModifies lets
 * update reread only changed files, and when DEBUG_MODE is true each getResourceConfigs call
 * rechecks the requesting host's files.
 */
package inti.ws.spring.resource.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import inti.ws.spring.resource.WebResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Component;
import org.springframework.web.context.support.ServletContextResource;

/**
 * Scans at startup for config files which can provide {@link ResourceConfig}s used by this webapplication.<br>
 * In debug mode it also reloads changed config files at runtime.
 * 
 */
@Component
public class ResourceConfigProviderImpl implements InitializingBean, ResourceConfigProvider {

	private static final String DEFAULT_CONFIG_NAME = "_default";

	private static final String CONFIG_EXTENSION = ".json";

	private static final String HOSTS_DIR = "/WEB-INF/hosts/";

	private static final String HOSTS_META_INDEX = "META-INF/hosts/index";

	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceConfigProviderImpl.class);

	@Inject
	protected ServletContext ctx;

	@Inject
	protected ConfigParserProvider configParserProvider;

	/**
	 * Set for startup and then left on only in debug mode; getResourceConfigs reloads only while
	 * it is true.
	 */
	protected boolean updateConfig = false;

	/**
	 * Maps each path to the lastModified value seen when it was last read; a path missing here is
	 * read on the next update.
	 */
	protected Map<String, Long> lastModifies = new HashMap<String, Long>();

	/* host => configfilesList */
	protected Map<String, List<String>> hostToConfigfileMapping = new HashMap<String, List<String>>();

	/* host => resourceconfig list */
	protected Map<String, List<ResourceConfig>> configs = new HashMap<String, List<ResourceConfig>>();

	protected ObjectMapper mapper = new ObjectMapper();

	@Override
	@SuppressWarnings("unchecked")
	public void afterPropertiesSet() throws Exception {
		updateConfig = true;

		Set<String> paths = ctx.getResourcePaths(HOSTS_DIR);
		Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(HOSTS_META_INDEX);

		Set<String> metaPaths = getPaths(urls);
		// A webapp without a hosts folder has no paths; its configs come from jars alone.
		if (paths != null) {
			metaPaths.addAll(paths);
		}
		LOGGER.debug("afterPropertiesSet - available paths={}", metaPaths);

		for (String path : metaPaths) {
			if (path.endsWith(CONFIG_EXTENSION)) {
				LOGGER.debug("afterPropertiesSet - scanning config-file={}", path);

				// The host is the file name without its extension:
				// "/WEB-INF/hosts/example.org.json" gives "example.org", and a file named
				// "_default.json" supplies the fallback config.
				String host = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf(CONFIG_EXTENSION));

				List<String> resources = hostToConfigfileMapping.get(host);
				if (resources == null) {
					resources = new ArrayList<String>();
					hostToConfigfileMapping.put(host, resources);
				}
				resources.add(path);

				// Runs once per added file; earlier files of the same host are already in
				// lastModifies and unchanged, so only the new file is read.
				update(host);
			}
		}

		updateConfig = System.getProperty("DEBUG_MODE") != null && System.getProperty("DEBUG_MODE").equals("true");
	}

	protected Set<String> getPaths(Enumeration<URL> urls) {
		Set<String> paths = new HashSet<String>();

		if (urls != null) {
			while (urls.hasMoreElements()) {
				try {
					URL url = urls.nextElement();
					LOGGER.debug("getPaths - checking url: {}", url);

					InputStream input = url.openStream();
					try {
						// Each non-blank line of an index file names a config file relative to the
						// index, so a line "example.org.json" becomes the index URL's directory
						// plus that name.
						List<String> lines = IOUtils.readLines(input);
						for (String line : lines) {
							if (line.trim().length() > 0) {
								String indexLocation = url.toExternalForm();
								// strip the trailing "index" file name to resolve entries relative to its directory
								paths.add(indexLocation.substring(0, indexLocation.length() - 5) + line);
							}
						}
						LOGGER.debug("getPaths - got paths {} from url {}", paths, url);
					} finally {
						try {
							input.close();
						} catch (IOException exception) {
							LOGGER.error("error while reading hosts config", exception);
						}
					}
				} catch (IOException exception) {
					// An index URL that fails to read is logged and skipped, so the other URLs are
					// still read.
					LOGGER.error("error while reading hosts config", exception);
				}
			}
		}

		return paths;
	}

	@Override
	public ResourceConfig getResourceConfig(HttpServletRequest request, String pluginName) {
		List<ResourceConfig> configs = getResourceConfigs(request);
		// Without a _default config, a host with no config of its own has none.
		if (configs == null) {
			return null;
		}
		List<ResourceConfig> candidates = new ArrayList<ResourceConfig>();

		for (ResourceConfig config : configs) {
			if (config.getName().equals(pluginName)) {
				candidates.add(config);
			}
		}

		// Resources of all matching configs are merged into one map, and on a duplicate resource
		// name the config later in the host's list wins. The merged config carries only resources,
		// with no name or settings.
		if (!candidates.isEmpty()) {
			ResourceConfig config = new ResourceConfig();
			Map<String, WebResource> resources = new HashMap<String, WebResource>();
			for (ResourceConfig resourceConfig : candidates) {
				resources.putAll(resourceConfig.getResources());
			}

			config.setResources(resources);

			return config;
		}

		return null;
	}

	@Override
	public synchronized List<ResourceConfig> getResourceConfigs(HttpServletRequest request) {
		String key = getKey(request);

		// A reload failure is only logged, so the previously loaded configs are still returned.
		// Synchronized, as concurrent requests would otherwise reload the same maps at once.
		if (updateConfig && hostToConfigfileMapping.containsKey(key)) {
			try {
				update(key);
			} catch (Exception exception) {
				LOGGER.error("", exception);
			}
		}

		// Null when neither the host nor _default has configs.
		return configs.get(key);
	}

	protected String getKey(HttpServletRequest request) {
		String key = request.getHeader("Host");
		if (key == null) {
			key = DEFAULT_CONFIG_NAME;
		} else {
			int index;
			// The port is cut off, so "example.org:8080" looks up "example.org"; a host with no
			// configs of its own falls back to _default.
			if ((index = key.indexOf(":")) != -1) {
				key = key.substring(0, index);
			}
		}

		if (!configs.containsKey(key)) {
			key = DEFAULT_CONFIG_NAME;
		}
		return key;
	}

	protected void update(String key) throws Exception {
		LOGGER.debug("update - paths for key {}: {}", key, hostToConfigfileMapping.get(key));

		for (String path : hostToConfigfileMapping.get(key)) {
			Resource configFile;

			// Paths from the hosts folder start with a slash and are read through the servlet
			// context; paths from index files are full URLs.
			if (path.startsWith("/")) {
				configFile = new ServletContextResource(ctx, path);
			} else {
				configFile = new UrlResource(path);
			}

			LOGGER.debug("update - updating {} for key {}", path, key);

			// last modify check. if there is a newer resource, update config
			if (lastModifies.containsKey(path) && (configFile.lastModified() <= lastModifies.get(path))) {
				LOGGER.debug("update - no newer version available for {} for key {}", path, key);
				continue;
			}

			// A changed file that was loaded before rebuilds all of the host's configs from all of
			// its files, so that they replace the old ones.
			if (lastModifies.containsKey(path)) {
				LOGGER.debug("update - {} changed, reloading all configs for key {}", path, key);
				configs.remove(key);
				lastModifies.keySet().removeAll(hostToConfigfileMapping.get(key));
				// All of the host's timestamps were just cleared, so the recursive call rereads
				// every file once before this call returns.
				update(key);
				return;
			}

			// The timestamp is stored before reading, so a file that fails to parse is not read
			// again until it changes.
			lastModifies.put(path, configFile.lastModified());

			InputStream inputStream = configFile.getInputStream();
			JsonNode configNode;
			try {
				configNode = mapper.readTree(inputStream);
			} finally {
				inputStream.close();
			}

			if (configNode != null) {
				configure(key, configNode);
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void configure(String host, JsonNode configNode) throws Exception {
		// Holds, per parser key, only the resources instanced from this one file, so
		// configureWebResources does not see resources from the host's other files.
		Map<String, Map<String, ? extends WebResource>> resourceStack = new HashMap<String, Map<String, ? extends WebResource>>();
		Iterator<Map.Entry<String, JsonNode>> fields = configNode.fields();

		Map<String, ConfigParser<? extends WebResource>> parsers = configParserProvider.getConfigParsers(Thread.currentThread().getContextClassLoader());

		LOGGER.debug("update - scanning with parsers={}", parsers);

		// Each file's configs are appended to the host's existing list, so a host with several
		// files gathers all of them.
		List<ResourceConfig> resourceConfigs = configs.get(host);
		if (resourceConfigs == null) {
			resourceConfigs = new ArrayList<ResourceConfig>();
			configs.put(host, resourceConfigs);
		}

		// first instance all web resources
		while (fields.hasNext()) {
			// Every field is instanced before any is configured, so a parser can refer to
			// resources of any other field in the file, whatever the field order. Fields with no
			// matching parser are skipped.
			Map.Entry<String, JsonNode> field = fields.next();

			ConfigParser<? extends WebResource> parser = parsers.get(field.getKey());
			LOGGER.debug("update - got parser for field={}: {}", field.getKey(), parser);

			ResourceConfig config = new ResourceConfig();

			if (parser != null) {
				Map<String, ? extends WebResource> resources = parser.instanceWebResources(mapper, field.getValue());
				resourceStack.put(field.getKey(), resources);

				// Only parsers with settings yield a ResourceConfig, but their resources go onto
				// the stack either way.
				if (parser.getConfigParserSettings() != null) {
					config.setName(field.getKey());
					config.setResources(resources);
					config.setSettings(parser.getConfigParserSettings());

					resourceConfigs.add(config);
				}
			}
		}

		// then configure them
		fields = configNode.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();

			// The raw type is used so the wildcard-typed maps can be passed back to the parser.
			ConfigParser parser = parsers.get(field.getKey());
			if (parser != null) {
				parser.configureWebResources(mapper, field.getValue(), resourceStack.get(field.getKey()), resourceStack);
			}
		}

		LOGGER.debug("update - added config with host={}: {}", host, resourceConfigs);
	}
}

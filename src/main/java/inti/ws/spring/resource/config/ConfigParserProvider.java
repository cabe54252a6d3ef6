/*
 * Builds the map of config parsers by reading each parser.json descriptor that a class loader
 * finds and turning each entry into a Spring bean. Each top-level field name in a descriptor
 * becomes a parser key. Its value is bound to ConfigParserSettings, and the named configurator
 * class is fetched from the injected ApplicationContext and given those settings.
 * ResourceConfigProviderImpl calls this once for every config file it configures.
 */
package inti.ws.spring.resource.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import inti.ws.spring.resource.WebResource;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ConfigParserProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigParserProvider.class);

	protected ObjectMapper mapper = new ObjectMapper();

	@Inject
	ApplicationContext context;

	/**
	 * Scans the given {@link ClassLoader} for available {@link ConfigParser}s and returns instances of them.<br>
	 * These configParsers then can be used to decide how to handle a certain web resource type.<br>
	 * For config-file-format details please consult the {@link ConfigParser} interface.
	 * 
	 * @param classLoader
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Map<String, ConfigParser<? extends WebResource>> getConfigParsers(ClassLoader classLoader) throws Exception {
		// getResources returns one URL per jar or directory that carries this descriptor, so
		// parsers from several jars end up in one map.
		Enumeration<URL> parserLocations = classLoader.getResources("META-INF/inti.ws.spring.resource/parser.json");
		ConfigParserSettings settings = null;

		Map<String, ConfigParser<? extends WebResource>> parsers = new HashMap<String, ConfigParser<? extends WebResource>>();

		while (parserLocations.hasMoreElements()) {
			URL url = parserLocations.nextElement();
			LOGGER.debug("getConfigParsers - scanning url={}", url);

			InputStream inputStream = url.openStream();

			try {
				JsonNode node = mapper.readTree(inputStream);

				for (Iterator<Map.Entry<String, JsonNode>> fields = node.fields(); fields.hasNext();) {
					Map.Entry<String, JsonNode> field = fields.next();
					// Jackson binds the field value to settings; the configurator class must be a
					// bean known to the context, otherwise getBean throws and the whole scan
					// stops.
					settings = mapper.convertValue(field.getValue(), ConfigParserSettings.class);
					ConfigParser<? extends WebResource> parser = context.getBean(settings.getConfigurator());
					parser.setConfigParserSettings(settings);

					// Keys must be unique across all descriptors on the class path, so a duplicate
					// key from a second jar stops the scan with an exception.
					if (parsers.containsKey(field.getKey())) {
						throw new RuntimeException("name collision detected: '" + field.getKey() + "' already engaged.");
					}

					LOGGER.debug("getConfigParsers - found parser for key={}: {}", field.getKey(), parser);

					parsers.put(field.getKey(), parser);
				}
			} finally {
				inputStream.close();
			}
		}

		return parsers;
	}

}

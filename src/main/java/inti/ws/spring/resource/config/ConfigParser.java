package inti.ws.spring.resource.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import inti.ws.spring.resource.WebResource;

import java.util.Map;

/**
 * @param <T>
 *            type of the {@link WebResource} this plugin can configure
 * 
 */
public interface ConfigParser<T extends WebResource> {

	/**
	 * Instances the needed webResource based on the given config file node.<br>
	 * This will be called for all parsers found on the classpath before
	 * {@link ConfigParser#configureWebResources(ObjectMapper, JsonNode, Map, Map)} is called!
	 * 
	 * @param mapper
	 * @param node
	 *            that can be from type {@link ObjectNode}
	 * @return a Map with all parsed {@link WebResource}s (key=unique name)
	 * @throws Exception
	 */
	public Map<String, T> instanceWebResources(ObjectMapper mapper, JsonNode node) throws Exception;

	/**
	 * Configures the given {@link WebResource}s based on the given config file node.<br>
	 * It´s called after {@link ConfigParser#instanceWebResources(ObjectMapper, JsonNode)}<br>
	 * i.e. all instanced webResources are present.
	 * 
	 * @param mapper
	 * @param node
	 *            that can be from type {@link ObjectNode}
	 * @param webResources
	 *            as result of {@link ConfigParser#instanceWebResources(ObjectMapper, JsonNode)}
	 * @param resourceStack
	 *            all configured {@link WebResource}s over all {@link ConfigParser}s. The key is the type of the resource.
	 * @throws Exception
	 */
	public void configureWebResources(ObjectMapper mapper, JsonNode node, Map<String, T> webResources, Map<String, Map<String, T>> resourceStack) throws Exception;

	/**
	 * Info about the settings of this plugin. See {@link ConfigParserSettings} for details.
	 * 
	 * @return
	 */
	public ConfigParserSettings getConfigParserSettings();

	/**
	 * This will be called by the {@link ConfigParserProvider} when the parser is instanced and ready for use.
	 * 
	 * @param settings
	 */
	public void setConfigParserSettings(ConfigParserSettings settings);

}

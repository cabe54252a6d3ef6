package inti.ws.spring.resource.config;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives access to the resource configs that apply to a request, either as a full list or as one
 * plugin's merged view.
 */
public interface ResourceConfigProvider {

	/**
	 * Returns all configuration for the given request.
	 * 
	 * @param request
	 * @return
	 */
	public List<ResourceConfig> getResourceConfigs(HttpServletRequest request);

	/**
	 * Returns configuration data for the given plugin name and the given {@link HttpServletRequest}.<br>
	 * The returned config merges the resources of all configurations with the given plugin name.
	 * 
	 * @param request
	 * @param pluginName
	 * @return
	 */
	public ResourceConfig getResourceConfig(HttpServletRequest request, String pluginName);

}

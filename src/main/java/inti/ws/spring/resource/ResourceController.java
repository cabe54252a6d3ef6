/*
 * Serves configured web resources for GET requests on any path that has a file extension. The
 * handler strips the context path, asks the provider for the configurations that apply to the
 * request, and serves the first resource whose route pattern matches, or throws NotFoundException.
 * Serving refreshes the resource if its source changed and answers 304 to a matching conditional
 * request. Otherwise it writes caching and type headers and the encoded body. Per-thread working
 * contexts give each thread its own string builder for date formatting.
 */
package inti.ws.spring.resource;

import inti.util.DateFormatter;
import inti.ws.spring.exception.client.NotFoundException;
import inti.ws.spring.resource.config.ConfigParserSettings;
import inti.ws.spring.resource.config.ResourceConfig;
import inti.ws.spring.resource.config.ResourceConfigProvider;

import java.util.List;
import java.util.Map.Entry;

import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ResourceController {
	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceController.class);

	private static final String EXPIRES_IMMEDIATELY = "-1";

	@Inject
	ResourceConfigProvider configProvider;
	@Inject
	ServletContext ctx;

	/**
	 * One working context per thread, so its builder can be cleared and reused without another
	 * request writing into it.
	 */
	ThreadLocal<ResourceWorkingContext> contexts = new ThreadLocal<ResourceWorkingContext>() {
		@Override
		protected ResourceWorkingContext initialValue() {
			return new ResourceWorkingContext();
		};
	};

	DateFormatter dateFormatter = new DateFormatter();
	PathMatcher pathMatcher = new AntPathMatcher();

	/**
	 * Expires is now plus settings.getExpires() milliseconds; for example, 3600000 gives a date
	 * one hour ahead. ETag and Last-Modified are sent only with such a future Expires. A zero or
	 * negative setting sends "-1", which marks the response as already expired.
	 */
	protected void applyCachingHeader(HttpServletResponse response, WebResource resource, ConfigParserSettings settings) {
		ResourceWorkingContext workingContext = contexts.get();
		if (settings != null) {
			if (settings.getExpires() > 0) {
				// Cleared first because the builder still holds text from earlier calls on this
				// thread.
				workingContext.clearBuilder();
				dateFormatter.formatDate(System.currentTimeMillis() + settings.getExpires(), workingContext.getBuilder());
				response.addHeader("Expires", workingContext.getBuilder().toString());
				if (resource.getMessageDigest() != null) {
					response.setHeader("ETag", resource.getMessageDigest());
				}
				if (resource.getLastModifiedString() != null) {
					response.setHeader("Last-Modified", resource.getLastModifiedString());
				}
			} else {
				response.addHeader("Expires", EXPIRES_IMMEDIATELY);
			}

			if (settings.getCacheControl() != null) {
				response.setHeader("Cache-Control", settings.getCacheControl());
			}
		}
	}

	protected void resource(String name, WebResource resource, HttpServletRequest request, HttpServletResponse response, ConfigParserSettings settings) throws Exception {

		// Refreshing first makes the time and digest compared below match the current source.
		resource.updateIfNeeded();

		String header;
		// If-Modified-Since takes precedence; If-None-Match is looked at only when that header is
		// absent.
		if ((header = request.getHeader("If-Modified-Since")) != null) {
			// HTTP dates have whole seconds, so the file's time is cut to whole seconds as well.
			if (resource.getLastModified() / 1000 * 1000 <= dateFormatter.parseDate(header)) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
		} else if ((header = request.getHeader("If-None-Match")) != null) {
			// Exact string comparison against the unquoted MD5 hex that is sent as ETag.
			if (header.equals(resource.getMessageDigest())) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
		}

		// Without settings, no headers and no body are written.
		if (settings != null) {

			// Failures here are only logged at debug level, so the body is still sent.
			try {
				applyCachingHeader(response, resource, settings);
			} catch (Exception exception) {
				LOGGER.debug("", exception);
			}

			if (settings.getContentType() != null) {
				response.setHeader("Content-Type", settings.getContentType());
			}

			if (settings.getContentEncoding() != null) {
				response.setHeader("Content-Encoding", settings.getContentEncoding());
			}

			// Called after the configured Content-Type is set, so a resource can replace it.
			try {
				resource.processResponse(request, response, settings);
			} catch (Exception exception) {
				LOGGER.debug("", exception);
			}

			// Bytes come from the resource, encoded with the charset named by the content encoding
			// setting unless the resource overrides that.
			byte[] data = resource.getByteContent(settings);

			if (data != null) {
				response.getOutputStream().write(data);
				response.getOutputStream().close();
			}
		}
	}

	/**
	 * Resource.
	 *
	 * @param request the request
	 * @param response the response
	 * @throws Exception the exception
	 */
	@RequestMapping(value = "/**/*.*", method = RequestMethod.GET)
	public void resource(HttpServletRequest request, HttpServletResponse response) throws Exception {

		String uri = request.getRequestURI();

		List<ResourceConfig> configs = configProvider.getResourceConfigs(request);

		if (!ctx.getContextPath().equals("")) {
			// For example, with context path /app, /app/js/a.js becomes /js/a.js, the form that
			// routes are matched against.
			uri = uri.replaceFirst(ctx.getContextPath(), "");
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("resource - handling request for uri={}", uri);
			LOGGER.debug("resource - searching in={}", configs);
		}

		if (configs != null) {
			for (ResourceConfig config : configs) {
				// Configs are searched in the provider's order and the first match wins. Resources
				// without a route, such as files inside a set, are never matched directly.
				for (Entry<String, ? extends WebResource> resource : config.getResources().entrySet()) {
					WebResource webResource = resource.getValue();
					if (webResource.getRoute() != null && pathMatcher.match(webResource.getRoute(), uri)) {
						LOGGER.debug("resource - resource found for uri={}", uri);
						resource(resource.getKey(), resource.getValue(), request, response, config.getSettings());
						return;
					}
				}
			}
		}

		throw new NotFoundException("resource not found: " + uri);
	}
}

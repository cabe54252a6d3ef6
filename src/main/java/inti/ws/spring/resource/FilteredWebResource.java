/*
 * Renders a file as an EL template. update() reloads the dependencies, reads the file through the
 * parent, evaluates the text as a String-valued expression with each entry of parameters bound as
 * a variable, and stores the result together with its MD5 ETag and a date that accounts for the
 * dependencies. Callers fill getParameters() and getDependencies() before the first update. Both
 * collections are live and are read on every update, and hasChanged reports a change when this
 * file or any dependency has one.
 */
package inti.ws.spring.resource;

import de.odysseus.el.util.SimpleContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.el.ExpressionFactory;
import javax.el.ValueExpression;
import javax.servlet.ServletContext;

import org.apache.commons.codec.binary.Hex;

public class FilteredWebResource extends WebResource {

	/**
	 * Holds the EL variables that the parameters are bound into; one context serves every update.
	 */
	protected SimpleContext context;
	protected ValueExpression content;

	protected Map<String, Object> parameters = new HashMap<String, Object>();
	protected List<WebResource> dependencies = new ArrayList<WebResource>();

	public FilteredWebResource(ServletContext ctx, String location, String route) throws URISyntaxException, MalformedURLException {
		super(ctx, location, route, null, false);
		context = new SimpleContext();
	}

	@Override
	public boolean hasChanged() throws IOException {
		// A changed dependency forces a reload even when this file is unchanged, also when its own
		// route has already reloaded it.
		for (WebResource dependency : dependencies) {
			if (dependency.hasChanged() || dependency.getLastModified() > lastModified) {
				return true;
			}
		}
		return super.hasChanged();
	}

	@Override
	public void update() throws Exception {
		StringBuilder builder = new StringBuilder(32);
		MessageDigest digest = DIGESTS.get();

		for (WebResource dependency : dependencies) {
			// Dependencies are brought up to date first, so their contents and times are current
			// for the parameter values and for the date computed below.
			dependency.updateIfNeeded();
		}
		// Reads this file unminified into compressedFile and records its own time, which the loop
		// further down may raise.
		super.update();

		ExpressionFactory factory = ExpressionFactory.newInstance();

		// The raw file text is compiled as a composite expression, so text outside ${...} is kept
		// literally and each ${name} is replaced by the bound value.
		content = factory.createValueExpression(context, compressedFile, String.class);
		for (Entry<String, Object> parameter : parameters.entrySet()) {
			// Binding is done by setting the value of an expression that names the parameter.
			ValueExpression var = factory.createValueExpression(context, "${" + parameter.getKey() + '}', String.class);

			Object val = parameter.getValue();
			if (val instanceof WebResource) {
				((WebResource) val).updateIfNeeded();
				// A resource parameter contributes the hash code of its current content, not the
				// content itself, so the rendered text follows changes in that resource.
				val = ((WebResource) val).getContent().hashCode();
			}
			var.setValue(context, val);
		}
		// Evaluation replaces the template text with the rendered output, which is what gets
		// hashed and served.
		compressedFile = (String) content.getValue(context);
		digest.reset();
		builder.append(Hex.encodeHexString(digest.digest(compressedFile.getBytes(StandardCharsets.UTF_8))));

		messageDigest = builder.toString();
		builder.delete(0, builder.length());

		// The rendered page is as recent as this file or its newest dependency, so a changed
		// dependency is not answered with 304.
		for (WebResource dependency : dependencies) {
			lastModified = Math.max(lastModified, dependency.getLastModified());
		}
		DATE_FORMATTER.formatDate(lastModified, builder);
		lastModifiedString = builder.toString();
	}

	public List<WebResource> getDependencies() {
		return dependencies;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

}

/*
 * Joins several web resources into one output. Each file's content, with whitespace runs
 * collapsed, goes through a per-file EL template, and the results are joined with commas and
 * exposed as ${files} to the container's own EL text along with the parameters. After evaluation,
 * update recomputes the hex digest and the last-modified string of the result. hasChanged reports
 * a change when any wrapped file or the container has changed, and update refreshes stale files
 * first.
 */
package inti.ws.spring.resource.template;

import de.odysseus.el.util.SimpleContext;

import inti.ws.spring.resource.WebResource;
import inti.ws.spring.resource.minify.Minifier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.el.ExpressionFactory;
import javax.el.ValueExpression;
import javax.servlet.ServletContext;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.springframework.web.context.support.ServletContextResource;

public class TemplateResource extends WebResource {
	
	protected String template;
	
	protected Map<String, Object> parameters;
	
	protected String moduleName;
	
	protected List<WebResource> files = new ArrayList<WebResource>();
	
	/**
	 * Persists across updates and holds ${files} and the parameter variables for evaluating the
	 * container text.
	 */
	SimpleContext context = new SimpleContext();
	
	ValueExpression content;

	/**
	 * The files are copied into this object's own list, so a null list leaves it empty. The
	 * template is read whole as UTF-8 only when a location is given, and the stream is closed even
	 * if reading fails.
	 */
	public TemplateResource(ServletContext ctx, String moduleName, String containerLocation, String templateLocation, List<WebResource> files, Map<String, Object> parameters, Minifier minifier, boolean minify) throws Exception {
		super(ctx, containerLocation, null, minifier, minify);
		this.moduleName = moduleName;
		this.parameters = parameters;
		if(files != null) {
			this.files.addAll(files);
		}
		if(templateLocation != null) {
			ServletContextResource resource = new ServletContextResource(ctx, templateLocation);
			InputStream inputStream = resource.getInputStream();
			try {
				template = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
			} finally {
				inputStream.close();
			}
		}
	}

	@Override
	public boolean hasChanged() throws IOException {
		// The first changed file ends the scan; the container is checked only when none has
		// changed.
		for(WebResource file : files) {
			if(file.hasChanged()) {
				return true;
			}
		}
		return super.hasChanged();
	}

	@Override
	public void update() throws Exception {
		StringBuilder builder = new StringBuilder(2048);
		MessageDigest digest = DIGESTS.get();
		ExpressionFactory factory = ExpressionFactory.newInstance();
		ValueExpression var;
		for(WebResource file : files) {
			if(file.hasChanged()) {
				file.update();
			}
			// Whitespace runs collapse to one space, e.g. "a\n\n  b" becomes "a b", before the
			// content enters the template.
			builder.append(this.applyTemplate(factory, file.getName(), file.getContent().replaceAll("\\s+", " ")));
			builder.append(',');
		}
		// drop the trailing separator
		if(builder.length() > 0) {
			builder.delete(builder.length()-1, builder.length());
		}
		
		// The container is refreshed before its text in compressedFile is parsed as the EL
		// expression.
		super.update();

		content = factory.createValueExpression(context, compressedFile, String.class);
		var = factory.createValueExpression(context, "${files}", String.class);
		var.setValue(context, builder.toString());
		if(parameters != null) {
			for(Map.Entry<String, Object> parameter : parameters.entrySet()) {
				var = factory.createValueExpression(context, "${"+parameter.getKey()+'}', String.class);
				Object val = parameter.getValue();
				// "$filename" becomes the container's file path and "$modulename" becomes
				// moduleName; any other value is set as given.
				if("$filename".equals(val)) {
					val = resource.getFile();
				} else if("$modulename".equals(val)) {
					val = this.moduleName;
				}
				var.setValue(context, val);
			}
		}
		// The evaluated text replaces compressedFile, so the digest and served content reflect the
		// filled-in template.
		compressedFile = (String) content.getValue(context);
		
		// The builder is reused, first for the hex digest and then for the date string.
		builder.delete(0, builder.length());
		digest.reset();
		
		// The digest is taken over the UTF-8 bytes of the final text and hex-encoded.
		builder.append(Hex.encodeHexString(digest.digest(compressedFile.getBytes(StandardCharsets.UTF_8))));
		this.messageDigest = builder.toString();
		builder.delete(0, builder.length());
		DATE_FORMATTER.formatDate(lastModified, builder);
		this.lastModifiedString = builder.toString();
	}

	/**
	 * Uses a fresh context for each file, so one file's variables never reach another. Double
	 * quotes in the content are escaped, e.g. say "hi" becomes say \"hi\", so the content can sit
	 * inside a quoted string in the template. Here "$filename" means the wrapped file's name, not
	 * the container's.
	 */
	protected String applyTemplate(ExpressionFactory factory, String templateName, String templateFile) {
		SimpleContext templateContext = new SimpleContext();
		ValueExpression templateContent = factory.createValueExpression(templateContext, template, String.class);
		ValueExpression var = factory.createValueExpression(templateContext, "${content}", String.class);
		var.setValue(templateContext, templateFile.replaceAll("\"","\\\\\""));
		if(parameters != null) {
			for(Map.Entry<String, Object> parameter : parameters.entrySet()) {
				var = factory.createValueExpression(templateContext, "${"+parameter.getKey()+'}', String.class);
				Object val = parameter.getValue();
				if("$filename".equals(val)) {
					val = templateName;
				} else if("$modulename".equals(val)) {
					val = this.moduleName;
				}
				var.setValue(templateContext, val);
			}
		}
		return (String) templateContent.getValue(templateContext);
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}
	
	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}
	
	public void setTemplate(String template) {
		this.template = template;
	}

	public String getTemplate() {
		return this.template;
	}
}

/*
 * Mail body resource whose update also evaluates a subject EL template and caches the resulting
 * string for getSubject.
 */
package inti.ws.spring.resource.mail;

import inti.ws.spring.resource.FilteredWebResource;

import java.net.MalformedURLException;
import java.net.URISyntaxException;

import javax.el.ExpressionFactory;
import javax.el.ValueExpression;
import javax.servlet.ServletContext;

public class MailResource extends FilteredWebResource {

	protected String subjectTemplate;

	protected String subjectValue;

	protected ValueExpression subject;

	public MailResource(ServletContext ctx, String location) throws URISyntaxException, MalformedURLException {
		// A mail has no resource name, so null is passed.
		super(ctx, location, null);
	}

	@Override
	public void update() throws Exception {
		super.update();
		ExpressionFactory factory = ExpressionFactory.newInstance();
		subject = factory.createValueExpression(context, subjectTemplate, String.class);
		this.subjectValue = (String) subject.getValue(context);
	}

	public String getSubject() {
		return this.subjectValue;
	}

	public void setSubjectTemplate(String subjectTemplate) {
		this.subjectTemplate = subjectTemplate;
	}
}

/*
 * Builds one MailResource for each field of a JSON object. Each field value is bound to MailBean,
 * which holds a content location and a subject template, and becomes a resource keyed by the field
 * name. The bean is prototype-scoped with an injected servlet context; configureWebResources is
 * empty, so mails need no second pass.
 */
package inti.ws.spring.resource.mail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import inti.ws.spring.resource.config.ConfigParser;
import inti.ws.spring.resource.config.ConfigParserSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletContext;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class MailsConfig implements ConfigParser<MailResource> {
	@Inject
	ServletContext ctx;

	protected ConfigParserSettings settings;

	/**
	 * Jackson binding target: content is passed to MailResource as its location, and subject is
	 * the EL template for the mail subject.
	 */
	public static class MailBean {
		String content;

		String subject;

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getSubject() {
			return subject;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}
	}

	@Override
	public Map<String, MailResource> instanceWebResources(ObjectMapper mapper, JsonNode node) throws Exception  {
		// Unlike FilesConfig, there is no null check here, so a null node throws
		// NullPointerException. For example, {"welcome": {"content": "/mail/welcome.html",
		// "subject": "Hello ${name}"}} yields one resource under "welcome".
		Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
		Map<String, MailResource> resources = new HashMap<String, MailResource>();
		while(fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			resources.put(field.getKey(), parseMail(mapper.convertValue(field.getValue(), MailBean.class)));
		}
		return resources;
	}

	@Override
	public void configureWebResources(ObjectMapper mapper, JsonNode node, Map<String, MailResource> resources, Map<String, Map<String, MailResource>> resourceStack) throws Exception {
		
	}

	/**
	 * The subject template is only stored here; MailResource evaluates it during update().
	 */
	protected MailResource parseMail(MailBean mailBean) throws Exception {
		MailResource mailResource = new MailResource(ctx, mailBean.getContent());
		mailResource.setSubjectTemplate(mailBean.getSubject());
		return mailResource;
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

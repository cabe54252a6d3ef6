/*
 * Boots the resource module in a real Spring web context over a mock servlet context and checks
 * what it serves through MockMvc: joined and minified script sets, compiled LESS, plain files,
 * rendered pages, mails and templates. start stores the context it builds so that close can shut
 * it after each test. Tests that edit files first copy the example webapp into a temporary folder,
 * leaving the shared example untouched. The change helper gives edited files a newer time so the
 * module sees them as changed. Host selection, classpath configs, conditional requests, debug
 * reload and config errors are covered too.
 */
package inti.ws.spring.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import inti.util.DateFormatter;
import inti.ws.spring.resource.config.ConfigParserProvider;
import inti.ws.spring.resource.config.ResourceConfigProvider;
import inti.ws.spring.resource.mail.MailResource;
import inti.ws.spring.resource.template.TemplateResource;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Drives the module as example/WEB-INF/web.xml joins it: a web context scanning
 * inti.ws.spring.resource over the example webapp, or over a copy where a test changes files.
 */
public class ResourceModuleTest {

	/**
	 * Relative to the working directory, so the tests must run from the folder that holds the
	 * example webapp.
	 */
	private static final File EXAMPLE = new File("example");

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Set by start and closed after each test; some tests also fetch beans from it directly.
	 */
	AnnotationConfigWebApplicationContext context;

	@After
	public void close() {
		// DEBUG_MODE is a JVM-wide system property that two tests set; clearing it keeps it from
		// leaking into later tests in the same JVM.
		System.clearProperty("DEBUG_MODE");
		if (context != null) {
			context.close();
		}
	}

	MockMvc start(File webapp) {
		context = new AnnotationConfigWebApplicationContext();
		// The file: prefix makes the mock servlet context read paths such as WEB-INF/hosts from
		// this folder on disk rather than from the classpath.
		context.setServletContext(new MockServletContext("file:" + webapp.getAbsolutePath()));
		// A package name here is scanned for annotated configuration and components.
		context.setConfigLocation("inti.ws.spring.resource");
		context.refresh();
		return MockMvcBuilders.webAppContextSetup(context).build();
	}

	File copyExample() throws Exception {
		// newFolder fails if the name is taken, so a test can copy the example only once; the
		// TemporaryFolder rule deletes the copy afterwards.
		File webapp = temp.newFolder("webapp");
		FileUtils.copyDirectory(EXAMPLE, webapp);
		return webapp;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Writes the file with a time at least a second after its old one and no older than now, as an
	 * edit leaves it, so that it counts as changed.
	 */
	static void change(File file, String text) throws Exception {
		long before = file.lastModified();
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		file.setLastModified(Math.max(before + 1000, System.currentTimeMillis()));
	}

	static String body(MockMvc mvc, String path) throws Exception {
		// Fails the test on any status but 200 and returns the body as text, so callers use it
		// both to read a route and to make the module load it.
		return mvc.perform(get(path)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
	}

	@Test
	public void jsSetJoinsItsFilesInOrderMinifyingTheMarkedOne() throws Exception {
		// The expected body is the minified greeting function followed by main.js byte for byte,
		// so the set keeps file order and leaves the unmarked file as written.
		String main = read(new File(EXAMPLE, "js/main.js"));
		start(EXAMPLE).perform(get("/js/app.js")).andExpect(status().isOk())
				.andExpect(content().string("\nfunction greeting(a){return\"Hello, \"+a};" + main))
				.andExpect(header().string("Content-Type", "application/javascript"))
				.andExpect(header().exists("ETag")).andExpect(header().exists("Last-Modified")).andExpect(header().exists("Expires"));
	}

	@Test
	public void lessIsCompiledToCompressedCss() throws Exception {
		start(EXAMPLE).perform(get("/css/style.css")).andExpect(status().isOk())
				.andExpect(content().string("h1{color:#369}\n")).andExpect(header().string("Content-Type", "text/css"));
	}

	@Test
	public void plainFileIsServedAsWrittenWithTheTypeOfItsExtension() throws Exception {
		start(EXAMPLE).perform(get("/files/hello.txt")).andExpect(status().isOk())
				.andExpect(content().bytes(Files.readAllBytes(new File(EXAMPLE, "files/hello.txt").toPath())))
				.andExpect(header().string("Content-Type", "text/plain"));
	}

	@Test
	public void indexRendersItsParametersAndFollowsTheSetItNames() throws Exception {
		File webapp = copyExample();
		MockMvc mvc = start(webapp);
		String index = body(mvc, "/index.html");
		assertTrue(index, index.contains("<title>Example</title>"));
		// The page links the set with a version equal to the hash of the set's body, so the link
		// changes whenever the joined script does.
		assertTrue(index, index.contains("app.js?v=" + body(mvc, "/js/app.js").hashCode() + '"'));

		// a changed dependency makes the page newer than its own file, so it is not answered with 304
		File page = new File(webapp, "index.html");
		StringBuilder since = new StringBuilder();
		// The date is the page's own time before any change, so a module that judged by index.html
		// alone would answer 304.
		new DateFormatter().formatDate(page.lastModified(), since);
		File js = new File(webapp, "js/main.js");
		change(js, "document.title = 'changed';");
		// HTTP dates carry whole seconds, so pushing main.js two seconds past both its own and the
		// page's time keeps it newer than the If-Modified-Since value even after rounding.
		js.setLastModified(Math.max(js.lastModified(), page.lastModified()) + 2000);
		index = mvc.perform(get("/index.html").header("If-Modified-Since", since.toString())).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		// The version now matches the new body, so the page was rendered again rather than served
		// as before.
		assertTrue(index, index.contains("app.js?v=" + body(mvc, "/js/app.js").hashCode() + '"'));
		assertTrue(body(mvc, "/js/app.js").endsWith("'changed';"));

		// the set's own route may reload it first; the page follows it all the same
		change(js, "document.title = 'again';");
		// Here the set is fetched before the page, the opposite order to the check above.
		String app = body(mvc, "/js/app.js");
		index = body(mvc, "/index.html");
		assertTrue(index, index.contains("app.js?v=" + app.hashCode() + '"'));
	}

	@Test
	public void mailIsRenderedByTheApplicationsCode() throws Exception {
		start(EXAMPLE);
		ResourceConfigProvider provider = context.getBean(ResourceConfigProvider.class);
		// A bare mock request names no particular host, so this reads the default config's mails
		// section, where the welcome mail lies.
		MailResource mail = (MailResource) provider.getResourceConfig(new MockHttpServletRequest(), "mails").getResources().get("welcome");
		mail.getParameters().put("name", "Ann");
		// Parameters go in before update, which renders subject and content from them; the getters
		// read that rendered result.
		mail.update();
		assertEquals("Welcome, Ann", mail.getSubject());
		assertEquals("Hello Ann, welcome aboard.\n", mail.getContent());
	}

	@Test
	public void templateResourcePutsEachFileThroughTheTemplate() throws Exception {
		File webapp = temp.newFolder("templates");
		FileUtils.writeStringToFile(new File(webapp, "template.js"), "\"${name}\": \"${content}\"", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(webapp, "container.js"), "${module} = { ${files} };", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(webapp, "a.html"), "<b class=\"x\">\n  A</b>", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(webapp, "b.html"), "<i>B</i>", StandardCharsets.UTF_8);
		MockServletContext ctx = new MockServletContext("file:" + webapp.getAbsolutePath());
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Not literal values: the expected output shows name replaced by each file's name and
		// module by the resource name app.
		parameters.put("name", "$filename");
		parameters.put("module", "$modulename");

		// The files are given as a then b, and the output keeps that order, joined by a comma with
		// no space.
		TemplateResource resource = new TemplateResource(ctx, "app", "/container.js", "/template.js",
				Arrays.asList(new WebResource(ctx, "/a.html", null, null, false), new WebResource(ctx, "/b.html", null, null, false)), parameters, null, false);
		resource.update();
		// Each file's content is made fit for a JavaScript string: quotes get a backslash and the
		// newline with its indent collapses to one space.
		assertEquals("app = { \"a.html\": \"<b class=\\\"x\\\"> A</b>\",\"b.html\": \"<i>B</i>\" };", resource.getContent());
	}

	@Test
	public void hostHeaderPicksTheHostsConfigAndUnknownHostsGetTheDefault() throws Exception {
		File webapp = copyExample();
		// The file name is the host; the Host header below carries a port, which the lookup must
		// drop to find this file.
		FileUtils.writeStringToFile(new File(webapp, "WEB-INF/hosts/other.example.json"), "{\"files\": {\"/other.txt\": \"/files/hello.txt\"}}", StandardCharsets.UTF_8);
		MockMvc mvc = start(webapp);
		mvc.perform(get("/other.txt").header("Host", "other.example:8080")).andExpect(status().isOk());
		// A known host gets only its own config, with no fallback to _default for routes it lacks.
		mvc.perform(get("/js/app.js").header("Host", "other.example:8080")).andExpect(status().isNotFound());
		// An unknown host falls back to _default, which serves the set.
		mvc.perform(get("/js/app.js").header("Host", "unknown.example")).andExpect(status().isOk());
	}

	@Test
	public void hostConfigListedInAClasspathIndexIsServed() throws Exception {
		// The body must equal hello.txt, so the classpath config's route points at the same file
		// the example serves under /files.
		start(EXAMPLE).perform(get("/classpath.txt").header("Host", "classpath.test")).andExpect(status().isOk())
				.andExpect(content().string(read(new File(EXAMPLE, "files/hello.txt"))));
	}

	@Test
	public void webappWithNoHostsFolderAndNoDefaultServesTheJarsConfigs() throws Exception {
		// Set before start, so it is in force from the first bean on; close clears it.
		System.setProperty("DEBUG_MODE", "true");
		File webapp = copyExample();
		// With no hosts folder there is no _default config, leaving only host configs found in
		// jars.
		FileUtils.deleteDirectory(new File(webapp, "WEB-INF/hosts"));
		MockMvc mvc = start(webapp);
		mvc.perform(get("/classpath.txt").header("Host", "classpath.test")).andExpect(status().isOk());
		// No Host header and no default config, so the example's set is not served.
		mvc.perform(get("/js/app.js")).andExpect(status().isNotFound());
		// Without a default config the lookup gives null rather than throwing.
		assertNull(context.getBean(ResourceConfigProvider.class).getResourceConfig(new MockHttpServletRequest(), "mails"));
	}

	@Test
	public void conditionalRequestsAnswer304OnlyForCurrentCopies() throws Exception {
		MockMvc mvc = start(EXAMPLE);
		MockHttpServletResponse response = mvc.perform(get("/js/app.js")).andReturn().getResponse();
		String etag = response.getHeader("ETag");
		// The validators of a full answer, sent back below in the conditional requests.
		String lastModified = response.getHeader("Last-Modified");

		// A matching ETag gives 304 with an empty body.
		mvc.perform(get("/js/app.js").header("If-None-Match", etag)).andExpect(status().isNotModified()).andExpect(content().string(""));
		mvc.perform(get("/js/app.js").header("If-None-Match", "stale")).andExpect(status().isOk()).andExpect(content().string(response.getContentAsString()));
		// The server's own Last-Modified, returned unchanged, counts as current.
		mvc.perform(get("/js/app.js").header("If-Modified-Since", lastModified)).andExpect(status().isNotModified());
		mvc.perform(get("/js/app.js").header("If-Modified-Since", "Thu, 01 Jan 2015 00:00:00 GMT")).andExpect(status().isOk()).andExpect(content().string(response.getContentAsString()));
		// A header that is no date at all must not yield 304; the full body comes back.
		mvc.perform(get("/js/app.js").header("If-Modified-Since", "yesterday")).andExpect(status().isOk()).andExpect(content().string(response.getContentAsString()));
	}

	@Test
	public void unknownPathAnswers404() throws Exception {
		start(EXAMPLE).perform(get("/nothing.js")).andExpect(status().isNotFound());
	}

	@Test
	public void changedResourceFileIsServedAnew() throws Exception {
		File webapp = copyExample();
		MockMvc mvc = start(webapp);
		assertEquals("h1{color:#369}\n", body(mvc, "/css/style.css"));
		change(new File(webapp, "css/style.less"), "h2 { color: red; }");
		// Compressed output turns red into #f00 and drops the spaces.
		assertEquals("h2{color:#f00}\n", body(mvc, "/css/style.css"));

		// a script that does not compile is refused, not served empty nor as before, until mended
		body(mvc, "/js/app.js");
		change(new File(webapp, "js/greeting.js"), "function broken( {");
		// Asked twice, so the refusal also holds on a repeat request and does not pass after the
		// first failed reload.
		for (int request = 0; request < 2; request++) {
			try {
				// The failure escapes perform as an exception rather than an error status, so it
				// is caught instead of checked with andExpect.
				mvc.perform(get("/js/app.js"));
				fail("a script that does not compile was served");
			} catch (Exception expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("does not compile"));
			}
		}
	}

	@Test
	public void debugModeServesAChangedHostConfig() throws Exception {
		// DEBUG_MODE lets the module pick up the edited _default.json on the next request.
		System.setProperty("DEBUG_MODE", "true");
		File webapp = copyExample();
		MockMvc mvc = start(webapp);
		assertTrue(body(mvc, "/index.html").contains("<title>Example</title>"));
		File config = new File(webapp, "WEB-INF/hosts/_default.json");
		// replace needs the exact text of the title entry in _default.json; if that file's
		// formatting changes, the edit does nothing and the assertion fails.
		change(config, read(config).replace("\"title\": \"Example\"", "\"title\": \"Changed\""));
		assertTrue(body(mvc, "/index.html").contains("<title>Changed</title>"));
	}

	@Test
	public void configRules() throws Exception {
		File webapp = copyExample();
		File config = new File(webapp, "WEB-INF/hosts/_default.json");
		// a key with no parser is ignored, and a reference to no known resource renders empty
		change(config, read(config).replace("\"title\": \"Example\"", "\"title\": \"$js:/nothing.js\"").replace("\"js\":", "\"unknown\": {\"a\": 1},\n\t\"js\":"));
		MockMvc mvc = start(webapp);
		// The page still renders and the set still serves, so neither oddity stopped the config
		// from loading.
		assertTrue(body(mvc, "/index.html").contains("<title></title>"));
		body(mvc, "/js/app.js");

		// two parser.json entries under one name fail the scan
		File parsers = new File(temp.newFolder("jar"), "META-INF/inti.ws.spring.resource/parser.json");
		FileUtils.writeStringToFile(parsers, "{\"js\": {\"configurator\": \"inti.ws.spring.resource.files.FilesConfig\"}}", StandardCharsets.UTF_8);
		// Three getParentFile calls climb from parser.json to that folder, the root the loader
		// searches; its parent, the test's own loader, already sees the module's js parser.
		URLClassLoader loader = new URLClassLoader(new URL[] { parsers.getParentFile().getParentFile().getParentFile().toURI().toURL() }, getClass().getClassLoader());
		try {
			// The scan runs directly on the started context's provider with this loader and must
			// throw on the repeated name.
			context.getBean(ConfigParserProvider.class).getConfigParsers(loader);
			fail("a second 'js' parser was taken");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("name collision"));
		} finally {
			// Closed whether or not the scan throws, releasing what the loader opened.
			loader.close();
		}
	}
}

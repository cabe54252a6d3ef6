/*
 * Turns source text into minified text; implementations may throw on input they cannot process.
 */
package inti.ws.spring.resource.minify;

public interface Minifier {
	public String minify(String script) throws Exception;
}

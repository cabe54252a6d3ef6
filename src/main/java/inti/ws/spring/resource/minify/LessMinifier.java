/*
 * Compiles LESS source to compressed CSS in UTF-8, with a new LessCompiler for each call.
 */
package inti.ws.spring.resource.minify;

import java.nio.charset.StandardCharsets;

import org.lesscss.LessCompiler;
import org.lesscss.LessException;
import org.springframework.stereotype.Component;

@Component
public class LessMinifier implements Minifier {
	@Override
	public String minify(String original) throws LessException {
		LessCompiler lessCompiler = new LessCompiler();
		lessCompiler.setCompress(true);
		lessCompiler.setEncoding(StandardCharsets.UTF_8.name());

		// Syntax errors surface as LessException to the caller.
		return lessCompiler.compile(original);
	}
}

/*
 * Compiles JavaScript with the Closure Compiler and returns the generated source. The options are
 * built once in the constructor and reused for every minify call.
 */
package inti.ws.spring.resource.minify;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.JSSourceFile;
import com.google.javascript.jscomp.Result;

import java.util.Arrays;

import org.springframework.stereotype.Component;

@Component
public class JSMinifier implements Minifier {
	CompilerOptions options = new CompilerOptions();

	public JSMinifier() {
		// SIMPLE_OPTIMIZATIONS is applied unless the system property DEBUG_MODE is exactly "true";
		// otherwise the default options stay.
		if (System.getProperty("DEBUG_MODE") == null || !System.getProperty("DEBUG_MODE").equals("true")) {
			CompilationLevel.SIMPLE_OPTIMIZATIONS.setOptionsForCompilationLevel(options);
		}
	}

	@Override
	public String minify(String script) {
		if(script != null) {
			// Each call creates a new Compiler while sharing the options.
			com.google.javascript.jscomp.Compiler compiler = new com.google.javascript.jscomp.Compiler();
			// The externs are empty, so no outside symbols are declared.
			JSSourceFile extern = JSSourceFile.fromCode("externs.js", "");
			JSSourceFile input = JSSourceFile.fromCode("input.js", script);
			Result result = compiler.compile(extern , input , options);
			// A script that does not compile is refused rather than served as empty output.
			if (!result.success) {
				throw new IllegalArgumentException("script does not compile: " + Arrays.toString(result.errors));
			}
			// The output begins with a newline; null input returns null.
			return "\n" + compiler.toSource();
		}
		return null;
	}
}

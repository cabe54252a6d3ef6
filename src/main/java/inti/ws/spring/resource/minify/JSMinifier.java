package inti.ws.spring.resource.minify;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.JSSourceFile;

import org.springframework.stereotype.Component;

@Component
public class JSMinifier implements Minifier {
	CompilerOptions options = new CompilerOptions();

	public JSMinifier() {
		// Optimisations apply unless the DEBUG_MODE system property is exactly "true"; otherwise
		// default options are used.
		if (System.getProperty("DEBUG_MODE") == null || !System.getProperty("DEBUG_MODE").equals("true")) {
			CompilationLevel.SIMPLE_OPTIMIZATIONS.setOptionsForCompilationLevel(options);
		}
	}

	@Override
	public String minify(String script) {
		if(script != null) {
			// A new compiler is made per call, so no state carries between scripts.
			com.google.javascript.jscomp.Compiler compiler = new com.google.javascript.jscomp.Compiler();
			JSSourceFile extern = JSSourceFile.fromCode("externs.js", "");
			JSSourceFile input = JSSourceFile.fromCode("input.js", script);
			compiler.compile(extern , input , options);
			// Output always begins with a newline; null input returns null.
			return "\n" + compiler.toSource();
		}
		return null;
	}
}

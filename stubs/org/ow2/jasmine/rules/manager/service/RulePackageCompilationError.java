// Stand-in for the maker's rules manager: an error found compiling a rule package.
package org.ow2.jasmine.rules.manager.service;

public class RulePackageCompilationError {
	private final String message;

	public RulePackageCompilationError(String message) { this.message = message; }
	public String getMessage() { return message; }
}

// Stand-in for the maker's rules manager: the outcome of saving a rule package.
package org.ow2.jasmine.rules.manager.service;

import java.util.List;

public class RulePackageSaveReport {
	private final List<RulePackageCompilationError> errors;

	public RulePackageSaveReport(List<RulePackageCompilationError> errors) { this.errors = errors; }
	public List<RulePackageCompilationError> getErrors() { return errors; }
}

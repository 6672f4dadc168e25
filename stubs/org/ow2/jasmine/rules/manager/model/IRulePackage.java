// Stand-in for the maker's rules manager: a rule package.
package org.ow2.jasmine.rules.manager.model;

public interface IRulePackage {
	String getSystemName();
	String getPreviousSystemName();
	String getDisplayName();
	String getDescription();
	String getRuleEngineInstanceName();
	String getState();
}

// Stand-in for the maker's rules manager: a rule package built of rules.
package org.ow2.jasmine.rules.manager.model.visual;

import java.util.List;

import org.ow2.jasmine.rules.manager.model.IRulePackage;

public interface IVisualRulePackage extends IRulePackage {
	void setSystemName(String systemName);
	void setPreviousSystemName(String previousSystemName);
	void setDisplayName(String displayName);
	void setDescription(String description);
	void setRuleEngineInstanceName(String ruleEngineInstanceName);
	void setState(String state);
	List<String> getImports();
	void setImports(List<String> imports);
	List<IRule> getRules();
	void setRules(List<IRule> rules);
}

// Stand-in for the maker's rules manager: a rule of a visual package.
package org.ow2.jasmine.rules.manager.model.visual;

import java.util.List;

public interface IRule {
	String getName();
	void setName(String name);
	List<String> getVariables();
	void setVariables(List<String> variables);
	List<ILHSElement> getLHS();
	void setLHS(List<ILHSElement> lhs);
	List<IRHSElement> getRHS();
	void setRHS(List<IRHSElement> rhs);
}

// Stand-in for the maker's rules manager: a rule of a visual package.
package org.ow2.jasmine.rules.manager.model.visual;

import java.util.ArrayList;
import java.util.List;

public class Rule implements IRule {
	private String name;
	private List<String> variables = new ArrayList<String>();
	private List<ILHSElement> lhs = new ArrayList<ILHSElement>();
	private List<IRHSElement> rhs = new ArrayList<IRHSElement>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public List<String> getVariables() { return variables; }
	public void setVariables(List<String> variables) { this.variables = variables; }
	public List<ILHSElement> getLHS() { return lhs; }
	public void setLHS(List<ILHSElement> lhs) { this.lhs = lhs; }
	public List<IRHSElement> getRHS() { return rhs; }
	public void setRHS(List<IRHSElement> rhs) { this.rhs = rhs; }
}

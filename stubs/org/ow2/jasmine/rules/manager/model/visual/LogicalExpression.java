// Stand-in for the maker's rules manager: conditions joined by an operator.
package org.ow2.jasmine.rules.manager.model.visual;

import java.util.ArrayList;
import java.util.List;

public class LogicalExpression implements ILHSElement {
	private String operator;
	private List<ILHSElement> operands = new ArrayList<ILHSElement>();

	public String getOperator() { return operator; }
	public void setOperator(String operator) { this.operator = operator; }
	public List<ILHSElement> getOperands() { return operands; }
	public void setOperands(List<ILHSElement> operands) { this.operands = operands; }
}

/*
 * Public fields that getRuleEngineStatus fills for one rule engine.
 */
package org.ow2.jasmine.monitoring.eos.rules.common;

public class RuleEngineStatus{
	public String ruleEngineName;
	public String engineStatus;
	public String deployedPackages;
	public int nbDeployedPackages;
}

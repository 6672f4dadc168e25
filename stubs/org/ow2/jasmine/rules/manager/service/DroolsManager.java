// Stand-in for the maker's rules manager: the manager of one rule engine, keeping its packages in memory.
package org.ow2.jasmine.rules.manager.service;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ow2.jasmine.rules.manager.model.IRulePackage;
import org.ow2.jasmine.rules.manager.model.visual.IRule;
import org.ow2.jasmine.rules.manager.model.visual.IVisualRulePackage;

public class DroolsManager implements IDroolsManager {
	private State state = State.STOPPED;
	private final Map<String, IRulePackage> packages = new LinkedHashMap<String, IRulePackage>();

	public void start() { state = State.RUNNING; }
	public void stop() { state = State.STOPPED; }
	public State getState() { return state; }
	public List<String> getDeployedPackagesNames() { return new ArrayList<String>(packages.keySet()); }
	public IRulePackage[] getRulePackages() { return packages.values().toArray(new IRulePackage[0]); }
	public IRulePackage getRulePackage(String systemName) { return packages.get(systemName); }
	public void deleteRulePackage(IRulePackage rulePackage) { packages.remove(rulePackage.getSystemName()); }
	public Boolean checkNameAvailability(String systemName) { return !packages.containsKey(systemName); }

	public List<RulePackageCompilationError> checkCompilation(IRulePackage rulePackage) {
		List<RulePackageCompilationError> errors = new ArrayList<RulePackageCompilationError>();
		if (rulePackage instanceof IVisualRulePackage) {
			Set<String> names = new HashSet<String>();
			for (IRule rule : ((IVisualRulePackage) rulePackage).getRules()) {
				if (rule.getName() == null || rule.getName().isEmpty() || !names.add(rule.getName())) {
					errors.add(new RulePackageCompilationError("Rule name missing or repeated: " + rule.getName()));
				}
			}
		}
		return errors;
	}

	public RulePackageSaveReport commitRulePackageChanges(IRulePackage rulePackage) {
		List<RulePackageCompilationError> errors = checkCompilation(rulePackage);
		if (errors.isEmpty()) {
			if (rulePackage.getPreviousSystemName() != null) {
				packages.remove(rulePackage.getPreviousSystemName());
			}
			packages.put(rulePackage.getSystemName(), rulePackage);
		}
		return new RulePackageSaveReport(errors);
	}

	public String exportRulePackageToXML(IRulePackage rulePackage) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XMLEncoder encoder = new XMLEncoder(out)) {
			encoder.writeObject(rulePackage);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public IRulePackage importRulePackageFromXML(String xml) {
		try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))) {
			return (IRulePackage) decoder.readObject();
		}
	}
}

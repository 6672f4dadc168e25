/*
 * Runs the rule engine service end to end against an embedded Felix framework. startHosts boots
 * the framework, hands its context to OSGiManager and registers a DroolsManagerFactory. main then
 * drives one engine through start, save, listing, compile, name checks, XML export and import,
 * delete and stop, and prints each result. visualPackage builds small rule packages, which the
 * test class also reuses. startHosts must run first: the test class shows start failing once the
 * factory registration is withdrawn.
 */
package org.ow2.jasmine.monitoring.eos.rules.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.ow2.jasmine.monitoring.eos.common.osgi.OSGiManager;
import org.ow2.jasmine.rules.manager.model.IRulePackage;
import org.ow2.jasmine.rules.manager.model.visual.ILHSElement;
import org.ow2.jasmine.rules.manager.model.visual.IRule;
import org.ow2.jasmine.rules.manager.model.visual.LogicalExpression;
import org.ow2.jasmine.rules.manager.model.visual.Rule;
import org.ow2.jasmine.rules.manager.model.visual.VisualRulePackage;
import org.ow2.jasmine.rules.manager.service.DroolsManagerFactory;
import org.ow2.jasmine.rules.manager.service.IDroolsManagerFactory;
import org.ow2.jasmine.rules.manager.service.RulePackageCompilationError;

public class RuleEngineServiceExample {

	/**
	 * The registration is returned so that a caller can withdraw the factory, as the test class
	 * does. Its null properties argument registers the factory with no extra service properties.
	 */
	static ServiceRegistration<?> startHosts() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// Storage lives under target/felix-cache and is wiped when this framework is first
		// initialized, so a run does not see bundles cached by an earlier one.
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new FrameworkFactory().newFramework(config);
		framework.start();
		// OSGiManager keeps the context in a static field, so this throwaway instance makes it
		// visible to every other OSGiManager. main and the test later use that to find the
		// framework bundle and stop it.
		new OSGiManager().start(framework.getBundleContext());
		return framework.getBundleContext().registerService(IDroolsManagerFactory.class.getName(), new DroolsManagerFactory(), null);
	}

	/**
	 * The display name is the text after the last dot: org.example.Cpu gives Cpu, and a name with
	 * no dot gives lastIndexOf -1 and so the whole name. Each rule gets the variable $event and
	 * one condition, an and expression wrapping an empty not expression. Rule names are kept
	 * exactly as given, repeats included.
	 */
	static VisualRulePackage visualPackage(String systemName, String... ruleNames) {
		VisualRulePackage rulePackage = new VisualRulePackage();
		rulePackage.setSystemName(systemName);
		rulePackage.setDisplayName(systemName.substring(systemName.lastIndexOf('.') + 1));
		rulePackage.setDescription("Rules of " + systemName);
		rulePackage.setImports(Arrays.asList("java.util.Date"));
		List<IRule> rules = new ArrayList<IRule>();
		for (String ruleName : ruleNames) {
			LogicalExpression inner = new LogicalExpression();
			inner.setOperator("not");
			LogicalExpression outer = new LogicalExpression();
			outer.setOperator("and");
			outer.setOperands(Arrays.<ILHSElement>asList(inner));
			Rule rule = new Rule();
			rule.setName(ruleName);
			rule.setVariables(Arrays.asList("$event"));
			rule.setLHS(Arrays.<ILHSElement>asList(outer));
			rules.add(rule);
		}
		rulePackage.setRules(rules);
		return rulePackage;
	}

	/**
	 * After stop, the test expects deployedPackages to be null, so this line then prints null for
	 * the package list.
	 */
	static void print(RuleEngineStatus status) {
		System.out.println("status: " + status.ruleEngineName + " " + status.engineStatus + ", " + status.nbDeployedPackages + " deployed: " + status.deployedPackages);
	}

	public static void main(String[] args) throws Exception {
		startHosts();
		RuleEngineService service = new RuleEngineService();
		String engine = "example";
		service.start(engine);
		// Each save prints the size of its report's error list; both packages here use distinct
		// rule names.
		for (VisualRulePackage rulePackage : Arrays.asList(visualPackage("org.example.Cpu", "CpuHigh", "CpuLow"), visualPackage("org.example.Memory", "MemoryLow"))) {
			System.out.println("saved " + rulePackage.getSystemName() + ": " + service.saveRulePackage(rulePackage, engine).getErrors().size() + " errors");
		}
		print(service.getRuleEngineStatus(engine));
		for (IRulePackage rulePackage : service.getRulePackages(engine)) {
			System.out.println("package: " + rulePackage.getSystemName());
		}
		// Disk repeats DiskFull, so compiling it is meant to print an error; the test class
		// asserts one error for a repeated name.
		for (RulePackageCompilationError error : service.compileRulePackage(visualPackage("org.example.Disk", "DiskFull", "DiskFull"), engine)) {
			System.out.println("compilation error: " + error.getMessage());
		}
		System.out.println("org.example.Cpu available: " + service.checkNameAvailability("org.example.Cpu", engine));
		System.out.println("org.example.Disk available: " + service.checkNameAvailability("org.example.Disk", engine));
		// The export returns a DOM document whose root text is a file path. With one package that
		// path is an XML file, and the import below reads it back.
		System.out.println("exported both: " + service.exportRulePackagesAsXML(service.getRulePackages(engine), engine).getDocumentElement().getTextContent());
		String xmlPath = service.exportRulePackagesAsXML(Arrays.asList(service.getRulePackage("org.example.Cpu", engine)), engine).getDocumentElement().getTextContent();
		System.out.println("exported one: " + xmlPath);
		VisualRulePackage imported = (VisualRulePackage) service.importRulePackageFromXML(xmlPath, engine);
		System.out.print("imported: " + imported.getSystemName() + ", rules:");
		for (IRule rule : imported.getRules()) {
			System.out.print(" " + rule.getName());
		}
		System.out.println();
		// The package to delete is looked up again by name, so this removes the stored object and
		// leaves one of the two packages.
		service.deleteRulePackage(service.getRulePackage("org.example.Memory", engine), engine);
		System.out.println("packages after deleting org.example.Memory: " + service.getRulePackages(engine).size());
		service.stop(engine);
		print(service.getRuleEngineStatus(engine));
		// The bundle of the framework's context is the framework itself, so stopping it shuts down
		// the framework started in startHosts.
		new OSGiManager().getBundleContext().getBundle().stop();
	}
}

/*
 * Tests the rule engine service, each test against a fresh embedded framework and factory set up
 * by startHosts and stopped afterwards. The tests cover status after start and stop, copying on
 * save, deletion order, repeated rule names, name availability, export to XML or zip, import, and
 * a missing factory. Package fixtures come from visualPackage in the example class. Assertions on
 * file names strip a generated suffix, so they compare only the package part.
 */
package org.ow2.jasmine.monitoring.eos.rules.common;

import static org.junit.Assert.*;
import static org.ow2.jasmine.monitoring.eos.rules.common.RuleEngineServiceExample.visualPackage;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.ow2.jasmine.monitoring.eos.common.osgi.OSGiManager;
import org.ow2.jasmine.rules.manager.model.IRulePackage;
import org.ow2.jasmine.rules.manager.model.textual.ITextualRulePackage;
import org.ow2.jasmine.rules.manager.model.visual.IRule;
import org.ow2.jasmine.rules.manager.model.visual.LogicalExpression;
import org.ow2.jasmine.rules.manager.model.visual.VisualRulePackage;
import org.w3c.dom.Element;

public class RuleEngineServiceTest {

	/**
	 * Kept so that failsWithoutRulesManager can unregister the factory before the service is
	 * started.
	 */
	private ServiceRegistration<?> factory;
	private RuleEngineService service = new RuleEngineService();
	/**
	 * System.nanoTime gives each test instance its own engine name.
	 */
	private String engine = "engine" + System.nanoTime();

	@Before
	public void startHosts() throws Exception {
		factory = RuleEngineServiceExample.startHosts();
	}

	@After
	public void stopHosts() throws Exception {
		// The framework is found again through the static context kept by OSGiManager.
		// waitForStop(0) waits with no timeout, so the next test's framework starts only after
		// this one has fully stopped.
		Framework framework = (Framework) new OSGiManager().getBundleContext().getBundle();
		framework.stop();
		framework.waitForStop(0);
	}

	/**
	 * Both saves must report no errors, so later assertions start from exactly Cpu and then
	 * Memory, in that order.
	 */
	private void saveCpuAndMemory() throws Exception {
		assertTrue(service.saveRulePackage(visualPackage("org.test.Cpu", "High"), engine).getErrors().isEmpty());
		assertTrue(service.saveRulePackage(visualPackage("org.test.Memory", "Low"), engine).getErrors().isEmpty());
	}

	@Test
	public void startAndStopShowInStatus() throws Exception {
		// The packages are saved before start, yet the status after start is expected to list
		// both, in save order, joined by a comma and a space.
		saveCpuAndMemory();
		service.start(engine);
		RuleEngineStatus running = service.getRuleEngineStatus(engine);
		assertEquals(engine, running.ruleEngineName);
		assertEquals("RUNNING", running.engineStatus);
		assertEquals(2, running.nbDeployedPackages);
		assertEquals("org.test.Cpu, org.test.Memory", running.deployedPackages);
		// After stop, the status is expected to report zero packages and a null list rather than
		// an empty string.
		service.stop(engine);
		RuleEngineStatus stopped = service.getRuleEngineStatus(engine);
		assertEquals("STOPPED", stopped.engineStatus);
		assertEquals(0, stopped.nbDeployedPackages);
		assertNull(stopped.deployedPackages);
	}

	@Test
	public void saveCopiesVisualPackagesAndKeepsTextualOnes() throws Exception {
		VisualRulePackage given = visualPackage("org.test.Cpu", "High");
		service.saveRulePackage(given, engine);
		VisualRulePackage saved = (VisualRulePackage) service.getRulePackage("org.test.Cpu", engine);
		// assertNotSame here, and again on the outer expression, checks that a visual package is
		// stored as a copy down to its conditions, while its values stay equal.
		assertNotSame(given, saved);
		assertEquals(given.getDisplayName(), saved.getDisplayName());
		assertEquals(given.getDescription(), saved.getDescription());
		assertEquals(given.getImports(), saved.getImports());
		IRule rule = saved.getRules().get(0);
		assertEquals("High", rule.getName());
		assertEquals(given.getRules().get(0).getVariables(), rule.getVariables());
		LogicalExpression outer = (LogicalExpression) rule.getLHS().get(0);
		assertNotSame(given.getRules().get(0).getLHS().get(0), outer);
		assertEquals("and", outer.getOperator());
		assertEquals("not", ((LogicalExpression) outer.getOperands().get(0)).getOperator());

		// A dynamic proxy implements the textual interface: getSystemName returns org.test.Text
		// and every other call returns null. assertSame then checks that it is stored as given,
		// not copied.
		ITextualRulePackage textual = (ITextualRulePackage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ITextualRulePackage.class},
				(proxy, method, args) -> method.getName().equals("getSystemName") ? "org.test.Text" : null);
		service.saveRulePackage(textual, engine);
		assertSame(textual, service.getRulePackage("org.test.Text", engine));
	}

	@Test
	public void deleteLeavesTheOtherPackagesListed() throws Exception {
		saveCpuAndMemory();
		List<IRulePackage> listed = service.getRulePackages(engine);
		assertEquals(2, listed.size());
		// Deleting the first listed package, Cpu, must leave only Memory, so the listing keeps
		// save order.
		service.deleteRulePackage(listed.get(0), engine);
		listed = service.getRulePackages(engine);
		assertEquals(1, listed.size());
		assertEquals("org.test.Memory", listed.get(0).getSystemName());
	}

	@Test
	public void compileReportsRepeatedRuleNames() throws Exception {
		// High given twice must give exactly one error; High and Low give none.
		assertEquals(1, service.compileRulePackage(visualPackage("org.test.Cpu", "High", "High"), engine).size());
		assertTrue(service.compileRulePackage(visualPackage("org.test.Cpu", "High", "Low"), engine).isEmpty());
	}

	@Test
	public void savedNamesAreTaken() throws Exception {
		// A name is free before anything is saved and taken once its package is saved.
		assertTrue(service.checkNameAvailability("org.test.Cpu", engine));
		saveCpuAndMemory();
		assertFalse(service.checkNameAvailability("org.test.Cpu", engine));
	}

	@Test
	public void exportWritesOneXmlOrZipsSeveral() throws Exception {
		saveCpuAndMemory();
		Element one = service.exportRulePackagesAsXML(service.getRulePackages(engine).subList(0, 1), engine).getDocumentElement();
		// The regex drops an underscore followed by digits, dashes and underscores, so
		// Cpu_1-2_3.xml compares as Cpu.xml. The attribute must also equal the file's own name,
		// and the path must be an existing file.
		assertEquals("Cpu.xml", one.getAttribute("name").replaceAll("_[-0-9_]+", ""));
		assertEquals(one.getAttribute("name"), new File(one.getTextContent()).getName());
		assertTrue(new File(one.getTextContent()).isFile());

		// Two packages are expected to come back as one zip whose entries, stripped the same way,
		// are Cpu.xml and then Memory.xml.
		Element both = service.exportRulePackagesAsXML(service.getRulePackages(engine), engine).getDocumentElement();
		assertTrue(both.getAttribute("name").endsWith(".zip"));
		try (ZipFile zip = new ZipFile(both.getTextContent())) {
			assertEquals(Arrays.asList("Cpu.xml", "Memory.xml"), zip.stream().map(entry -> entry.getName().replaceAll("_[-0-9_]+", "")).collect(Collectors.toList()));
		}
		// An empty list is expected to give a root element with empty text, not an exception.
		assertEquals("", service.exportRulePackagesAsXML(Arrays.<IRulePackage>asList(), engine).getDocumentElement().getTextContent());
	}

	@Test
	public void importReadsBackAnExportedPackage() throws Exception {
		// The package is exported without being saved, so the import reads a file made straight
		// from the fixture. Checking the second rule's name shows that rule order survives the
		// round trip.
		List<IRulePackage> exported = Arrays.<IRulePackage>asList(visualPackage("org.test.Cpu", "High", "Low"));
		String path = service.exportRulePackagesAsXML(exported, engine).getDocumentElement().getTextContent();
		VisualRulePackage imported = (VisualRulePackage) service.importRulePackageFromXML(path, engine);
		assertEquals("org.test.Cpu", imported.getSystemName());
		assertEquals("Low", imported.getRules().get(1).getName());
	}

	@Test
	public void failsWithoutRulesManager() {
		// With the factory withdrawn, start must throw with exactly this message.
		factory.unregister();
		assertEquals("Could not connect to the rule engine manager", assertThrows(Exception.class, () -> service.start(engine)).getMessage());
	}
}

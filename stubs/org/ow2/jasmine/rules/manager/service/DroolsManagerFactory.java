// Stand-in for the maker's rules manager: hands out the manager of each rule engine.
package org.ow2.jasmine.rules.manager.service;

import java.util.HashMap;
import java.util.Map;

public class DroolsManagerFactory implements IDroolsManagerFactory {
	private final Map<String, IDroolsManager> managers = new HashMap<String, IDroolsManager>();

	public synchronized IDroolsManager getManager(String ruleEngineName) { return managers.computeIfAbsent(ruleEngineName, name -> new DroolsManager()); }
}

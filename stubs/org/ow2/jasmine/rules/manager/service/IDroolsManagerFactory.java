// Stand-in for the maker's rules manager: hands out the manager of each rule engine.
package org.ow2.jasmine.rules.manager.service;

public interface IDroolsManagerFactory {
	IDroolsManager getManager(String ruleEngineName);
}

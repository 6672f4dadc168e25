// Stand-in for the maker's rules manager: a rule package written as text.
package org.ow2.jasmine.rules.manager.model.textual;

import org.ow2.jasmine.rules.manager.model.IRulePackage;

public interface ITextualRulePackage extends IRulePackage {
}

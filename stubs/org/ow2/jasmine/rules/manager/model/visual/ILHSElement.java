// Stand-in for the maker's rules manager: a condition of a rule.
package org.ow2.jasmine.rules.manager.model.visual;

public interface ILHSElement {
}

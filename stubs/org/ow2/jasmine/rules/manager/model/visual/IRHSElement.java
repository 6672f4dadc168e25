// Stand-in for the maker's rules manager: an action of a rule.
package org.ow2.jasmine.rules.manager.model.visual;

public interface IRHSElement {
}

// Stand-in for the maker's logging library: a logger.
package org.ow2.util.log;

public interface Log {
}

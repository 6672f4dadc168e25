/*
 * Stores the bundle context in a static field on start and clears it on stop, so any instance's
 * getter returns it.
 */
package org.ow2.jasmine.monitoring.eos.common.osgi;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class OSGiManager implements BundleActivator {

	private static BundleContext bundleContext;

	public void start(BundleContext context) { bundleContext = context; }

	public void stop(BundleContext context) { bundleContext = null; }

	public BundleContext getBundleContext() { return bundleContext; }
}

package com.ibm.iehs.updater;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator of the web updater plug-in. Keeps the instance started by the framework and logs
 * to the platform log.
 */
public class WebUpdaterPlugin extends Plugin {
	/**
	 * Set by start; getDefault returns null until then.
	 */
	private static WebUpdaterPlugin plugin;

	public void start(BundleContext context) throws Exception {
		// The framework's start runs first, so getDefault stays null if it throws.
		super.start(context);
		plugin = this;
	}

	/**
	 * Returns the shared instance, null until the framework starts the plug-in.
	 */
	public static WebUpdaterPlugin getDefault() {
		return plugin;
	}

	/**
	 * Logs an error with its exception to the platform log.
	 */
	public static void logError(String message, Throwable ex) {
		// Callable only after the plug-in has started: before that getDefault is null and this
		// throws NullPointerException.
		getDefault().getLog().log(new Status(IStatus.ERROR, getDefault().getBundle().getSymbolicName(), IStatus.OK, message, ex));
	}

	/**
	 * Logs a warning to the platform log.
	 */
	public static void logWarning(String message) {
		getDefault().getLog().log(new Status(IStatus.WARNING, getDefault().getBundle().getSymbolicName(), IStatus.OK, message, null));
	}
}

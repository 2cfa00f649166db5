/*
 * Stand-in for the Eclipse platform's IPlatformRunnable, which current core.runtime no longer holds
 * and the 2007 Update Manager's StandaloneUpdateApplication still implements (InstallCommand reports
 * through it). HelpHost defines it in the platform's package before the boot; only the members
 * that class uses.
 */
package org.eclipse.core.runtime;

public interface IPlatformRunnable {
	public static final Integer EXIT_OK = Integer.valueOf(0);

	public Object run(Object args) throws Exception;
}

/*
 * Stand-in for the host's class loading: the bundles run from the flat class path here, so
 * FrameworkUtil.getBundle(Class) finds a class's bundle by its code source (jar or folder) among
 * the bundles that HelpHost installed.
 */
package helphost;

import java.io.File;
import java.security.CodeSource;
import java.util.Optional;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class ClassPathBundles implements FrameworkUtilHelper {

	public Optional<Bundle> getBundle(Class<?> type) {
		CodeSource source = type.getProtectionDomain().getCodeSource();
		if (source == null || source.getLocation() == null) {
			return Optional.empty();
		}
		try {
			return Optional.ofNullable(bundleAt(new File(source.getLocation().toURI())));
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	/**
	 * Returns the installed bundle whose reference location is the given jar or folder.
	 */
	static Bundle bundleAt(File file) throws Exception {
		BundleContext context = EclipseStarter.getSystemBundleContext();
		if (context == null) {
			return null;
		}
		File canonical = file.getCanonicalFile();
		Bundle[] bundles = context.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			String location = bundles[i].getLocation();
			int start = location.indexOf("file:");
			if (start == -1) {
				continue;
			}
			File bundleFile = new File(location.substring(start + 5));
			if (!bundleFile.isAbsolute()) {
				bundleFile = new File(HelpHost.installArea, bundleFile.getPath());
			}
			if (bundleFile.getCanonicalFile().equals(canonical)) {
				return bundles[i];
			}
		}
		return null;
	}
}

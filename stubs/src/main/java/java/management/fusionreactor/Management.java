// Stand-in for the host agent: boot-classpath holder of the hooks the plug-in installs.
package java.management.fusionreactor;

public final class Management {
	private static volatile IFRLog logger;
	private static volatile ICatalinaClassLoaderLogManager catalinaClassLoaderLogManager;

	private Management() {
	}

	public static void setLogger(IFRLog logger) {
		Management.logger = logger;
	}

	public static IFRLog getLogger() {
		return logger;
	}

	public static void setCatalinaClassLoaderLogManager(ICatalinaClassLoaderLogManager manager) {
		catalinaClassLoaderLogManager = manager;
	}

	public static ICatalinaClassLoaderLogManager getCatalinaClassLoaderLogManager() {
		return catalinaClassLoaderLogManager;
	}
}

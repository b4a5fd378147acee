// Stand-in for the host agent: embeds Felix, exports the host API packages, registers the stand-in services,
// installs Felix SCR and EventAdmin from the class path and starts the bundle jars named on the command line.
// Usage: Launcher <host.properties> <bundle.jar>...
package hoststub;

import com.valbevan.fusionreactor.capi.log.IStdRedirect;
import com.valbevan.fusionreactor.osgi.fwh.common.ILog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.launch.Framework;

public final class Launcher {
	private static final String HOST_PACKAGES = "com.valbevan.fusionreactor.capi.log,"
			+ "com.valbevan.fusionreactor.config.osgi,com.valbevan.fusionreactor.osgi.configuration,"
			+ "com.valbevan.fusionreactor.config.events,com.valbevan.fusionreactor.plugin.observability.api.log,"
			+ "com.valbevan.fusionreactor.osgi.fwh.common,com.valbevan.fusionreactor.osgi.pluginservice,"
			+ "org.osgi.service.event;version=1.4.0,org.osgi.service.log;version=1.3.0";
	private static final String[] HOST_BUNDLES = { "org.osgi/org.osgi.util.function", "org.osgi/org.osgi.util.promise",
			"org.osgi/org.osgi.service.component", "org.apache.felix/org.apache.felix.scr",
			"org.apache.felix/org.apache.felix.eventadmin" };

	private Launcher() {
	}

	public static void main(String[] args) throws Exception {
		File[] bundles = new File[args.length - 1];
		for (int i = 1; i < args.length; i++) {
			bundles[i - 1] = new File(args[i]);
		}
		start(new File(args[0]), bundles).waitForStop(0);
	}

	/** Starts the host with the settings file and the bundle jars; returns the running framework. */
	public static Framework start(File properties, File... bundles) throws Exception {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
		settings.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("host-felix").toString());
		settings.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Framework framework = new FrameworkFactory().newFramework(settings);
		framework.start();
		BundleContext context = framework.getBundleContext();

		final StdRedirect redirect = new StdRedirect();
		context.addBundleListener(new SynchronousBundleListener() {
			@Override
			public void bundleChanged(BundleEvent event) {
				if (event.getBundle().getBundleId() == 0 && event.getType() == BundleEvent.STOPPING) {
					redirect.restore();
				}
			}
		});
		HostConfiguration configuration = new HostConfiguration(properties, context);
		context.registerService(new String[] { com.valbevan.fusionreactor.config.osgi.IConfiguration.class.getName(),
				com.valbevan.fusionreactor.osgi.configuration.IConfiguration.class.getName() }, configuration, null);
		context.registerService(IStdRedirect.class, redirect, null);
		context.registerService(ILog.class, new HostLog(redirect.originalErr), null);

		List<Bundle> installed = new ArrayList<Bundle>();
		for (String artifact : HOST_BUNDLES) {
			installed.add(context.installBundle(jarOf(artifact)));
		}
		for (File bundle : bundles) {
			installed.add(context.installBundle(bundle.getAbsoluteFile().toURI().toString()));
		}
		for (Bundle bundle : installed) {
			bundle.start();
		}
		return framework;
	}

	// The jar on the class path that holds the artifact's Maven metadata.
	private static String jarOf(String artifact) {
		URL url = Launcher.class.getClassLoader().getResource("META-INF/maven/" + artifact + "/pom.properties");
		String jarUrl = url.toString();
		return jarUrl.substring("jar:".length(), jarUrl.indexOf("!/"));
	}
}

/*
 * Lists the log names found in the configured log folder and turns those names into readable
 * titles, as an OSGi service. Only files ending in ".log" count. Each name has its "-<digits>.log"
 * or ".log" ending stripped, so rotated copies collapse into one prefix. Names starting with
 * "org.apache" and the thread log name are dropped. getNiceName maps a prefix to a title through a
 * fixed chain of prefix checks, then falls back to dynamicLogFormat, defaultFormat and camelCase.
 * Every listing call reads the folder again through the bound configuration, so nothing is cached
 * between calls.
 */
package com.valbevan.fusionreactor.plugin.internal;

import com.valbevan.fusionreactor.capi.log.ILogLookupService;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ILogLookupService.class)
public class LogLookupServiceComponent implements ILogLookupService {
	/**
	 * Prefix that list and listFullFilepathNames leave out; getNiceName returns it unchanged.
	 */
	private static final String FR_THREAD_LOG = "fr_thread_log";
	/**
	 * With a mandatory unary reference the component is only activated once a configuration is
	 * bound, and every lookup reads the log folder through it.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;

	/**
	 * An empty "logpath" value (the default) makes list, contains, sortedList and
	 * listFullFilepathNames all return empty results.
	 */
	public String getDefaultFrLogsFolder() {
		return configuration.getStringValueOrDefault("logpath", "");
	}

	/**
	 * Matches exactly against the stripped prefixes, so "reactor" matches when "reactor-2.log"
	 * exists but "reactor-2" does not.
	 */
	public boolean contains(String logPrefix) {
		return list().contains(logPrefix);
	}

	public Collection<String> list() {
		Set<String> directory = new HashSet<String>();
		Iterator<File> iterator = getSubFilesSet().iterator();

		while (iterator.hasNext()) {
			File logFile = iterator.next();
			String fileName = logFile.getName();

			// Entries not ending in ".log" are skipped, so most subdirectories are ignored too.
			if (!fileName.endsWith(".log")) {
				continue;
			}

			// Strips an optional hyphen-and-digits part together with ".log", e.g. "stdout-3.log"
			// becomes "stdout" and "reactor.log" becomes "reactor".
			fileName = fileName.replaceAll("((-)[0-9]+)?\\.log", "");

			if (isFilterable(fileName)) {
				continue;
			}

			// The set makes rotated files share one entry, e.g. "reactor-1.log" and
			// "reactor-2.log" both give "reactor".
			directory.add(fileName);
		}

		return directory;
	}

	/**
	 * Reads only the top level of the folder, with no recursion, and returns an empty set when the
	 * path is empty or is not a directory.
	 */
	private Set<File> getSubFilesSet() {
		Set<File> fileSet = new HashSet<File>();
		String dir = getDefaultFrLogsFolder();

		if (dir.isEmpty()) {
			return fileSet;
		}

		File logPathDirectory = new File(dir);

		if (!logPathDirectory.isDirectory()) {
			return fileSet;
		}

		File[] subFiles = logPathDirectory.listFiles();

		// File.listFiles returns null on an I/O error, so that case also falls back to the empty
		// set.
		if (subFiles == null) {
			return fileSet;
		}

		Collections.addAll(fileSet, subFiles);


		return fileSet;
	}

	/**
	 * True for Apache library logs and the thread log, which both listing methods leave out.
	 */
	private boolean isFilterable(String prefix) {
		if (prefix.startsWith("org.apache")) {
			return true;
		}

		return prefix.equals(FR_THREAD_LOG);

	}

	/**
	 * Uses natural String order, so upper case sorts before lower case: "HTTP" comes before
	 * "reactor".
	 */
	public Collection<String> sortedList() {
		List<String> directory = new ArrayList<String>(list());

		Collections.sort(directory);

		return directory;
	}

	/**
	 * The first matching startsWith check wins, so order matters. "memorysummary" is caught here
	 * before the "memory-" rule in dynamicLogFormat, and any suffix is ignored, so "stdout-old"
	 * still gives "Standard Out Log".
	 */
	public String getNiceName(String logPrefix) {
		if (logPrefix.startsWith("stdout")) {
			return "Standard Out Log";
		} else if (logPrefix.startsWith("stderr")) {
			return "Standard Error Log";
		} else if (logPrefix.startsWith("hitcountstats")) {
			return "Hit Count Stats Log";
		} else if (logPrefix.startsWith("dbpoolstats")) {
			return "DB Pool Stats Log";
		} else if (logPrefix.startsWith("realtimestats")) {
			return "Real Time Stats Log";
		} else if (logPrefix.startsWith("fr-coldfusion-log")) {
			return "ColdFusion Out Log";
		} else if (logPrefix.startsWith("ir-audit2")) {
			return "Cloud IR Audit Log";
		} else if (logPrefix.startsWith("datapack-transport")) {
			return "Cloud Transport Log";
		} else if (logPrefix.startsWith("HTTP")) {
			return "HTTP Log";
		} else if (logPrefix.startsWith("frrotator-plugin")) {
			return "Rotator Plugin Log";
		} else if (logPrefix.startsWith("heartbeat")) {
			return "Heartbeat Log";
		} else if (logPrefix.startsWith("odl")) {
			return "ODL Log";
		} else if (logPrefix.startsWith(FR_THREAD_LOG)) {
			return FR_THREAD_LOG;
		} else if (logPrefix.startsWith("fr-probi")) {
			return "Probi Log";
		} else if (logPrefix.startsWith("identity")) {
			return "Identity Management Log";
		} else if (logPrefix.startsWith("memorysummary")) {
			return "Memory Summary Log";
		} else if (logPrefix.startsWith("osgi")) {
			return "OSGi Log";
		} else if (logPrefix.startsWith("classes")) {
			return "Class Loading Log";
		} else if (logPrefix.startsWith("request")) {
			return "Request Log";
		} else if (logPrefix.startsWith("reactor")) {
			return "Reactor Log";
		} else if (logPrefix.startsWith("jdbc")) {
			return "JDBC Log";
		} else if (logPrefix.startsWith("cputhread")) {
			return "CPU Thread Log";
		} else if (logPrefix.startsWith("crashprotection")) {
			return "Crash Protection Log";
		} else if (logPrefix.startsWith("resource")) {
			return "Resource Log";
		} else if (logPrefix.startsWith("notification")) {
			return "Notifications Log";
		} else if (logPrefix.startsWith("stacktrace")) {
			return "Stacktrace Log";
		} else if (logPrefix.startsWith("thread-state")) {
			return "Thread State";
		} else if (logPrefix.startsWith("instance-manager")) {
			return "Instance Manager Log";
		} else if (logPrefix.startsWith("transaction")) {
			return "Transaction Log";
		} else if (logPrefix.startsWith("pointcuts")) {
			return "PointCut Log";
		} else if (logPrefix.startsWith("cloud-state")) {
			return "Cloud State Log";
		} else if (logPrefix.startsWith("plugin-fr-observability-log")) {
			return "Observability - Logs Plugin Log";
		} else if (logPrefix.startsWith("plugin-fr-observability-trace")) {
			return "Observability - Traces Plugin Log";
		} else if (logPrefix.startsWith("plugin-fr-observability-metric")) {
			return "Observability - Metrics Plugin Log";
		} else if (logPrefix.startsWith("fr-exception")) {
			return "Exception Stack Traces";
		} else {
			// Prefixes with no fixed title are formatted from their own text.
			return dynamicLogFormat(logPrefix);
		}
	}

	/**
	 * Returns one absolute path for each rotated file, with no merging, in the hash set's order,
	 * so the order is not fixed.
	 */
	public List<String> listFullFilepathNames() {
		List<String> directory = new ArrayList<String>();

		for (File logFile : getSubFilesSet()) {
			String filePath = logFile.getAbsolutePath();
			if (!filePath.endsWith(".log")) {
				continue;
			}

			// Applies the same stripping and filter as list, so both methods leave out the same
			// files.
			if (isFilterable(logFile.getName().replaceAll("((-)[0-9]+)?\\.log", ""))) {
				continue;
			}

			directory.add(filePath);
		}

		return directory;
	}

	//Formats the names of the dynamically named memory and gc logs
	private String dynamicLogFormat(String logPrefix) {
		// For example, "memory-Eden-Space" becomes "Eden Space Log".
		if (logPrefix.startsWith("memory-")) {
			return logPrefix.replace("memory-", "").replace("-", " ") + " Log";
		}
		// For example, "gc-G1-Young" becomes "Garbage Collection G1 Young Log".
		if (logPrefix.startsWith("gc-")) {
			return logPrefix.replace("gc", "Garbage Collection").replace("-", " ") + " Log";
		}
		return defaultFormat(logPrefix);
	}

	/**
	 * For example, "plugin-my_custom-thing" loses "plugin-", gets spaces for the separators,
	 * becomes "My Custom Thing" and gets the suffix: "My Custom Thing Log".
	 */
	private String defaultFormat(String logPrefix) {
		String defaultString = logPrefix;

		if (defaultString.startsWith("plugin-")) {
			defaultString = logPrefix.replace("plugin-", "");
		}

		// Apache names are returned with only "plugin-" removed, with no reformatting or suffix.
		if (defaultString.startsWith("org.apache")) {
			return defaultString;
		}

		defaultString = defaultString.replace("-", " ");
		defaultString = defaultString.replace("_", " ");

		defaultString = camelCase(defaultString);

		if (defaultString.contains("Juli")) {
			defaultString = defaultString.replace("Juli", "JULI");
		}

		if (defaultString.contains("Amf")) {
			defaultString = defaultString.replace("Amf", "AMF");
		}

		if (defaultString.contains("Fa")) {
			defaultString = defaultString.replace("Fa", "FA");
		}

		if (defaultString.contains("Gcs")) {
			defaultString = defaultString.replace("Gcs", "GCS");
		}

		if (defaultString.contains("Jvmti")) {
			defaultString = defaultString.replace("Jvmti", "JVMTI");
		}

		// The suffix is added before the tokens below are removed, and " Log" contains none of
		// them, so the suffix remains.
		if (!defaultString.endsWith(" Log")) {
			defaultString = defaultString + " Log";
		}

		//Remove all instances of Fusionreactor/FR
		if (defaultString.contains("Fusionreactor")) {
			defaultString = defaultString.replace("Fusionreactor", "");
		}

		if (defaultString.contains("FusionReactor")) {
			defaultString = defaultString.replace("FusionReactor", "");
		}

		if (defaultString.contains("Fr")) {
			defaultString = defaultString.replace("Fr", "");
		}

		if (defaultString.contains("FR")) {
			defaultString = defaultString.replace("FR", "");
		}

		// Trimming removes the spaces left at either end once a token is removed.
		return defaultString.trim();
	}

	/**
	 * Splits on whitespace or hyphens, lower-cases each piece in the default locale, upper-cases
	 * its first character, and joins the pieces with single spaces: "my custom" becomes "My
	 * Custom".
	 */
	private String camelCase(String string) {
		String[] split = string.split("(\\s|-)");
		StringBuilder toReturn = new StringBuilder();

		for (String s : split) {
			s = s.toLowerCase(Locale.getDefault());
			if (!s.isEmpty()) {
				s = s.replaceFirst(String.valueOf(s.charAt(0)), String.valueOf(Character.toUpperCase(s.charAt(0))));
			}
			toReturn.append(s).append(" ");
		}

		return toReturn.toString().trim();
	}

	/**
	 * Binds the configuration service.
	 *
	 * @param configuration the configuration service to bind.
	 */
	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Unbinds the configuration service.
	 *
	 * @param configuration the configuration service to unbind.
	 */
	protected void unbindConfiguration(IConfiguration configuration) {
		// Clears the field only for the instance currently held, so a late unbind of a replaced
		// service does not wipe out the new one.
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}

}

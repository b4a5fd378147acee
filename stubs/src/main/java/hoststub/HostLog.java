// Stand-in for the host agent: its framework log (ILog), printing level and message to the original stderr.
package hoststub;

import com.valbevan.fusionreactor.osgi.fwh.common.ILog;

import java.io.PrintStream;
import java.util.logging.Level;

public class HostLog implements ILog {
	private final PrintStream err;

	public HostLog(PrintStream err) {
		this.err = err;
	}

	@Override
	public void log(Level level, String message, Throwable t) {
		err.println(level + " " + message);
		if (t != null) {
			t.printStackTrace(err);
		}
	}
}

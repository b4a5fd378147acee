// Stand-in for the host agent: its std stream redirect. System.out and System.err keep printing as before and,
// while enabled with a callback set, each whole line (without its line end) is handed to the callback.
package hoststub;

import com.valbevan.fusionreactor.capi.log.IStdRedirect;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class StdRedirect implements IStdRedirect {
	final PrintStream originalOut = System.out;
	final PrintStream originalErr = System.err;
	private final ThreadLocal<Boolean> handing = new ThreadLocal<Boolean>();
	private volatile boolean enabled;
	private volatile IStdRedirectCallback callback;

	public StdRedirect() {
		System.setOut(capture(originalOut, Stream.STDOUT));
		System.setErr(capture(originalErr, Stream.STDERR));
	}

	/** Puts the original streams back. */
	public void restore() {
		System.setOut(originalOut);
		System.setErr(originalErr);
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void setCallBack(IStdRedirectCallback callback) {
		this.callback = callback;
	}

	private PrintStream capture(final PrintStream original, final Stream stream) {
		return new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public synchronized void write(int b) {
				original.write(b);
				if (b != '\n') {
					line.write(b);
					return;
				}
				String text = line.toString();
				line.reset();
				hand(stream, text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
			}

			@Override
			public void flush() {
				original.flush();
			}
		}, true);
	}

	private void hand(Stream stream, String text) {
		IStdRedirectCallback target = callback;
		// A line printed while the callback runs (on the same thread) is not handed on again.
		if (!enabled || target == null || handing.get() != null) {
			return;
		}
		handing.set(Boolean.TRUE);
		try {
			target.write(stream, text);
		} finally {
			handing.remove();
		}
	}
}

// Stand-in for the host agent: the std stream redirect that hands printed lines to a callback.
package com.valbevan.fusionreactor.capi.log;

public interface IStdRedirect {
	enum Stream {
		STDOUT("stdout"), STDERR("stderr");

		private final String name;

		Stream(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	interface IStdRedirectCallback {
		void write(Stream stream, String str);
	}

	void setEnabled(boolean enabled);

	void setCallBack(IStdRedirectCallback callback);
}

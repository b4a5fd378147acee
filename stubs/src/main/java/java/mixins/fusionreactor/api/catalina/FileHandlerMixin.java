// Stand-in for the host agent: the accessors it weaves into Tomcat's file handlers.
package java.mixins.fusionreactor.api.catalina;

public final class FileHandlerMixin {
	private FileHandlerMixin() {
	}

	public interface IFileHandler {
		String $fr$getPrefix();

		String $fr$getSuffix();
	}
}

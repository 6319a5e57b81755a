package quadevel.evmaps;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a saved document, such as the GestureMap written by the Mapper, in the system's viewer.
 */
public class TypingPanel {

	/** Shows the document at the given URL; fails when no desktop viewer is available. */
	public static void openDocument(String url) throws IOException {
		// Checked first because the Desktop calls throw UnsupportedOperationException when
		// unsupported; callers get an IOException instead.
		if (!Desktop.isDesktopSupported()
				|| !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			throw new IOException("No viewer available to open " + url);
		try {
			Desktop.getDesktop().browse(new URI(url));
		}
		catch (URISyntaxException e) {
			// Bad URL syntax is reported as an IOException too.
			throw new IOException("Cannot open " + url + ": " + e.getMessage());
		}
	}
}

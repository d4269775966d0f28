/*
 * Runnable that refills a file browser list with the entries at its current path, then shows Up,
 * and Save in save mode, at any non-empty path and hides them at the empty one.
 */
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class DirectoryListLoader implements Runnable {
	private final FileBrowserList browser;

	DirectoryListLoader(FileBrowserList fl) {
		browser = fl;
	}

	public final void run() {
		FileConnection current = null;
		try {
			current = (FileConnection) Connector.open("file:///" + browser.currentPath);
			// true includes hidden entries, and the listing is read before deleteAll, so a failed
			// open or list leaves the old items in place.
			Enumeration e = current.list("*", true);
			browser.deleteAll();
			while (e.hasMoreElements())
				browser.append((String) e.nextElement(), null);
			if (!browser.currentPath.equals("")) {
				browser.addCommand(browser.upCommand);
				if (browser.saveMode) browser.addCommand(browser.saveCommand);
			} else {
				browser.removeCommand(browser.upCommand);
				if (browser.saveMode) browser.removeCommand(browser.saveCommand);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The listing is read by now, so the connection is closed on every path.
			try {
				if (current != null) current.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Runnable that refills a file browser list with the file system roots and sets its commands by
 * its current path: Up and, in save mode, Save are hidden when the path is empty and shown
 * otherwise.
 */
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

final class RootListLoader implements Runnable {
	private final FileBrowserList browser;

	RootListLoader(FileBrowserList fl) {
		browser = fl;
	}

	public final void run() {
		Enumeration roots = FileSystemRegistry.listRoots();
		browser.deleteAll();
		if (browser.currentPath.equals("")) {
			browser.removeCommand(browser.upCommand);
			if (browser.saveMode) browser.removeCommand(browser.saveCommand);
		} else {
			browser.addCommand(browser.upCommand);
			if (browser.saveMode) browser.addCommand(browser.saveCommand);
		}
		while (roots.hasMoreElements())
			browser.append((String) roots.nextElement(), null);
	}
}

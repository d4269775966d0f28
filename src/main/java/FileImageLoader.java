/*
 * Runnable that opens a file read-only, decodes it into an Image and reports through
 * ImageLoadListener. Success goes to ImageReady. Any exception from opening or decoding, or thrown
 * by ImageReady itself, goes to ImageFromFileException. The stream and the connection are closed
 * afterwards in either case.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class FileImageLoader implements Runnable {
	private ImageLoadListener callback;
	private String path;
	
	public FileImageLoader(ImageLoadListener callback, String path) {
		this.callback = callback;
		this.path = path;
	}
	
	public final void run() {
		FileConnection connection = null;
		InputStream input = null;
		try {
			connection = (FileConnection)Connector.open("file:///" + path, Connector.READ);
			// The input is assigned inside the call so the finally block can close it even if
			// createImage throws.
			final Image image = Image.createImage(input = connection.openInputStream());
			callback.ImageReady(image);
		} catch (Exception e) {
			callback.ImageFromFileException(e);
		} finally {
			// The file is closed whether or not it held an image.
			try {
				if (input != null) input.close();
				if (connection != null) connection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

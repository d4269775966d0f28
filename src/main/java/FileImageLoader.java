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
	
	/**
	 * Meant to run on its own thread; success and failure are both reported through the callback.
	 */
	public final void run() {
		try {
			final FileConnection connection = (FileConnection)Connector.open("file:///" + path, Connector.READ);
			final Image image = Image.createImage(connection.openInputStream());
			callback.ImageReady(image);
		} catch (Exception e) {
			callback.ImageFromFileException(e);
		}
	}
}

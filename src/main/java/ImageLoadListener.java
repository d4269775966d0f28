/*
 * Callbacks for loading an image from a file, with the image or the exception.
 */
import javax.microedition.lcdui.Image;

public interface ImageLoadListener
{
    public void ImageFromFileException(Exception ex);
    public void ImageReady(Image image);
}

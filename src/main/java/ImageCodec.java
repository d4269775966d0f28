/*
 * Turns an image into raw bytes and back. encodeImage writes each ARGB pixel as a four-byte
 * big-endian int, row by row. decodeImage rebuilds an image with alpha from such bytes, given the
 * same width and height, which the bytes themselves do not carry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class ImageCodec 
{
	public static byte[] encodeImage(Image img)
	{
		int[] data = new int[img.getWidth() * img.getHeight()];
		byte[] buffer = null;
		try {
			img.getRGB(data, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		} catch (Exception e) {

		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream output =
			new DataOutputStream(bos);
		try {
			for (int i = 0; i < data.length; i++)
			{
				output.writeInt(data[i]);
			}
			
			buffer = bos.toByteArray();
			bos.close();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return buffer;
	}
	
	public static Image decodeImage(byte[] data, int width, int height)
	{
		Image img = null;
		int[] RGBData = new int[width * height];
		ByteArrayInputStream bos = new ByteArrayInputStream(data);
		DataInputStream input =
			new DataInputStream(bos);
		
		try {
			// For a 3x2 image the loop reads 6 ints, so data needs at least 24 bytes; a shorter
			// array throws, the catch below takes it, and null is returned.
			for (int i = 0; i < RGBData.length; i++)
			{
				RGBData[i] = input.readInt();
			}
			bos.close();
			input.close();
			
			return Image.createRGBImage(RGBData, width, height, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}
}

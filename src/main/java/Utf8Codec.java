/*
 * Converts between Java strings and UTF-8 bytes by hand, one char at a time, through static
 * methods that need no instance. An instance built with a session also serves as a Refreshable
 * that calls session.resetConnection whenever session.pingReady is false at refresh time.
 */
import java.io.ByteArrayOutputStream;

public class Utf8Codec implements Refreshable
{
	private ChatClient session;
	
	Utf8Codec(ChatClient session)
	{
		this.session = session;
	}
	
	public final void refresh()
	{
		if (!session.pingReady)
		{
			session.resetConnection();
		}
	}
	
    public Utf8Codec() {}
    
    public static byte[] encodeUtf8(String text) {
        char chars[] = text.toCharArray();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            for(int i = 0; i < chars.length; i++)
            {
                char c2 = chars[i];
                int utf16 = c2 & 0xffff;
                if(utf16 >= 0 && utf16 < 128)
                {
                    bos.write((byte)utf16);
                } else
                if(utf16 > 127 && utf16 < 2048)
                {
                    // For U+00E9 (233): 233 >>> 6 is 3, and 3 | 0xC0 gives 0xC3; 233 & 63 is 0x29,
                    // and 0x29 | 0x80 gives 0xA9.
                    bos.write((byte)(utf16 >>> 6 & 31 | 192));
                    bos.write((byte)(utf16 & 63 | 128));
                } else
                if(utf16 > 2047 && utf16 < 65536)
                {
                    // For U+20AC: 0x2 | 0xE0 gives 0xE2, (0x20AC >>> 6) & 63 is 0x02 and gives
                    // 0x82, and 0x2C | 0x80 gives 0xAC.
                    bos.write((byte)(utf16 >>> 12 & 15 | 224));
                    bos.write((byte)(utf16 >>> 6 & 63 | 128));
                    bos.write((byte)(utf16 & 63 | 128));
                } else
                if(utf16 > 65535 && utf16 < 1048575)
                {
                    bos.write((byte)(utf16 >>> 18 & 7 | 240));
                    bos.write((byte)(utf16 >>> 12 & 63 | 128));
                    bos.write((byte)(utf16 >>> 6 & 63 | 128));
                    bos.write((byte)(utf16 & 63 | 128));
                }
            }
            
            bos.flush();
        } catch (Exception e) {
        }
        return bos.toByteArray();
    }

    public static String decodeUtf8(byte bytes[]) {
        StringBuffer stringbuffer = new StringBuffer();
        // The high bits of the lead byte choose how many continuation bytes follow; each branch
        // advances i past them itself.
        for(int i = 0; i < bytes.length; i++)
            if((bytes[i] & 0x80) == 0)
                stringbuffer.append((char)bytes[i]);
            else
            if((bytes[i] & 0xe0) == 192)
            {
                // Decoding 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                char c1 = (char)(0 | ((char)(bytes[i] & 0x1f)) << 6);
                i++;
                // A lead byte at the very end of the array, with no byte after it, makes this
                // index throw ArrayIndexOutOfBoundsException.
                stringbuffer.append((char)(c1 | (char)(bytes[i] & 0x3f)));
            } else
            if((bytes[i] & 0xf0) == 224)
            {
                char c2 = (char)(0 | ((char)(bytes[i] & 0xf)) << 12);
                i++;
                c2 = (char)(c2 | ((char)(bytes[i] & 0x3f)) << 6);
                i++;
                stringbuffer.append((char)(c2 | (char)(bytes[i] & 0x3f)));
            } else
            if((bytes[i] & 0xf8) == 240)
            {
                char c3 = (char)(0 | ((char)(bytes[i] & 7)) << 18);
                i++;
                c3 = (char)(c3 | ((char)(bytes[i] & 0x3f)) << 12);
                i++;
                c3 = (char)(c3 | ((char)(bytes[i] & 0x3f)) << 6);
                i++;
                stringbuffer.append((char)(c3 | (char)(bytes[i] & 0x3f)));
            } else
            {
                // Any other lead byte, including a stray continuation byte of the form 10xxxxxx,
                // becomes a single '?'.
                stringbuffer.append('?');
            }
        return stringbuffer.toString();
    }
}

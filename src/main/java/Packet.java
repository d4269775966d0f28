import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a network packet that is used for interchanging
 * the data between devices.
 */
public final class Packet
{
    String type;
    byte[] payload;

    // Set when the stream has ended
    boolean end;

    public Packet()
    {
        type = "";
        payload = new byte[0];
    }

    public Packet(String type)
    {
        this.type = type;
        payload = new byte[0];
    }

    public Packet(String type, byte[] payload)
    {
        this.type = type;
        this.payload = payload;
    }

    /**
     * Reads the packet: the digit counts of both lengths, the lengths
     * as decimal text, then the type string and the payload.
     */
    public final void readFrom(InputStream input)
        throws IOException
    {
        int value = input.read();
        if (value == -1)
        {
            end = true;
            return;
        }

        int typeCount = value;
        byte[] typeBuffer = readBytes(input, typeCount);

        // An end of stream here returns -1, and readBytes rejects that as an invalid length.
        int payloadLengthCount = input.read();

        byte[] payloadLengthBuffer = readBytes(input, payloadLengthCount);

        int typeStrCount = Integer.parseInt(new String(typeBuffer));
        byte[] typeStrBuffer = readBytes(input, typeStrCount);

        type = Utf8Codec.decodeUtf8(typeStrBuffer);

        int count = Integer.parseInt(new String(payloadLengthBuffer));
        byte[] buffer = readBytes(input, count);

        payload = buffer;
    }

    private static byte[] readBytes(InputStream input, int count)
        throws IOException
    {
        // Negative lengths are rejected; a non-numeric length fails earlier in parseInt.
        if (count < 0)
        {
            throw new IOException("Invalid length: " + count);
        }

        // Grow the buffer only as data actually arrives
        byte[] chunk = new byte[Math.min(count, 4096)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);

        int remaining = count;
        while (remaining > 0)
        {
            int read = input.read(chunk, 0, Math.min(remaining, chunk.length));
            if (read == -1)
            {
                throw new EOFException();
            }
            buffer.write(chunk, 0, read);
            remaining -= read;
        }

        return buffer.toByteArray();
    }
}

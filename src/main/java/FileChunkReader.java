/*
 * Reads one chunk of a file on its own thread and hands it to a callback. The constructor
 * allocates the whole chunk buffer up front; run opens the file read-only, skips to the offset,
 * fills the buffer, and reports either the bytes or a failure for the file id. Input stream and
 * connection are closed on every path.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileChunkReader
        implements Runnable
{
    private Integer id;
    private int offset;
    private byte[] buffer;
    private FileCallback callback;
    private String path;

    /**
     * The buffer is sized to count here, so run reads exactly count bytes; a count larger than
     * what is left in the file fails the read.
     */
    public FileChunkReader(Integer fileId, int offset, int count, String path, FileCallback callback)
    {
            this.id = fileId;
            this.buffer = new byte[count];
            this.offset = offset;
            this.path = path;
            this.callback = callback;
    }

    public final void run()
    {
            DataInputStream input = null;
            Connection connection = null;
            try
            {
                    connection = Connector.open("file:///" + path, Connector.READ);

                    FileConnection fc = (FileConnection) connection;

                    input = fc.openDataInputStream();
                    // skip and read may return fewer bytes than asked for, so both go on until
                    // they are done; a file that ends before the chunk does fails it.
                    int left = offset;
                    while (left > 0)
                    {
                            int skipped = input.skipBytes(left);
                            if (skipped <= 0) throw new EOFException();
                            left -= skipped;
                    }

                    input.readFully(buffer);

                    // The second argument is the position reached after this chunk: offset 4096
                    // with a 1024-byte buffer reports 5120.
                    callback.onBytesRead(id, offset + buffer.length, buffer);
            }
            catch (Exception ex)
            {
                    ex.printStackTrace();
                    callback.onFailure(id);
            }
            finally
            {
                    // The stream is closed before the connection that opened it.
                    try
                    {
                            if (input != null)
                            {
                                    input.close();
                            }

                            if (connection != null)
                            {
                                    connection.close();
                            }
                    }
                    catch (Exception ex)
                    {
                            ex.printStackTrace();
                    }
            }
    }
}

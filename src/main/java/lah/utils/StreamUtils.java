/*
 * Copies an input stream in 8 KiB chunks, either into a string decoded as UTF-8 or into a file.
 */
package lah.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    public static String readAll(final InputStream stream) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(stream, output);
        // The stream is closed only after a successful copy.
        stream.close();
        return output.toString("UTF-8");
    }

    public static void writeToFile(final InputStream stream, final File file, final boolean closeStream,
                                   final boolean append) throws IOException {
        // With append false an existing file is truncated; with true the bytes are added to its
        // end.
        final OutputStream output = new FileOutputStream(file, append);
        try {
            copy(stream, output);
        } finally {
            output.close();
            if (closeStream)
                stream.close();
        }
    }

    private static void copy(final InputStream stream, final OutputStream output) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at end of stream; a read of zero bytes just loops again.
        while ((count = stream.read(buffer)) != -1)
            output.write(buffer, 0, count);
    }

}

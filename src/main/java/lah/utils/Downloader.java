/*
 * Downloads a URL into a file over HTTP, giving up when connecting or a read waits more than 20
 * seconds.
 */
package lah.utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

    public static File download(final String url, final File file) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20 * 1000);
        connection.setReadTimeout(20 * 1000);
        try {
            // Any final status other than 200 throws an IOException naming the URL and the code,
            // before anything is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            // The file is overwritten rather than appended to, and the response stream is closed
            // after copying. disconnect runs even when the copy throws.
            StreamUtils.writeToFile(connection.getInputStream(), file, true, false);
        } finally {
            connection.disconnect();
        }
        return file;
    }

}

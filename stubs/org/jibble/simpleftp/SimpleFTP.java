// Replacement for the unserved SimpleFTP: hands each call on to commons-net's FTPClient.
package org.jibble.simpleftp;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.IOException;
import java.io.InputStream;

public class SimpleFTP {

    private final FTPClient client = new FTPClient();

    /** Connects and logs in; throws when either is refused. */
    public void connect(String host, int port, String user, String pass) throws IOException {
        client.connect(host, port);
        if (!client.login(user, pass)) {
            client.disconnect();
            throw new IOException("FTP login refused: " + client.getReplyString());
        }
        client.enterLocalPassiveMode();
    }

    /** Binary transfer mode. */
    public boolean bin() throws IOException {
        return client.setFileType(FTP.BINARY_FILE_TYPE);
    }

    public boolean cwd(String dir) throws IOException {
        return client.changeWorkingDirectory(dir);
    }

    /** Stores the stream as filename in the working directory and closes it; throws when the server refuses. */
    public boolean stor(InputStream inputStream, String filename) throws IOException {
        try {
            if (!client.storeFile(filename, inputStream))
                throw new IOException("FTP store refused: " + client.getReplyString());
            return true;
        } finally {
            inputStream.close();
        }
    }

    public void disconnect() throws IOException {
        try {
            client.logout();
        } finally {
            client.disconnect();
        }
    }
}

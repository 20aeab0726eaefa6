package rheise.jftpd;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.TextBox;

/**
 * Accepts FTP control connections and serves each on a Session thread of its own. Login and
 * folder changes reach only the connections accepted after them.
 */
public class Server extends Thread {
	/**
	 * Set by the MIDlet before the server is built; receives the log lines.
	 */
	public static TextBox textBox;

	private ServerSocketConnection serverSocket;
	private String user, pass, path;
	private boolean closed = false;

	/**
	 * Opens the listening socket; dir is the shared folder, such as "/c/music/".
	 */
	public Server(int port, String dir) throws IOException {
		path = dir;
		serverSocket = (ServerSocketConnection)Connector.open("socket://:" + port);
	}

	/**
	 * The address a client types after ftp://, or "" when the socket can't tell it.
	 */
	public String getServerAddress() {
		try {
			return serverSocket.getLocalAddress();
		} catch (IOException e) {
			return "";
		}
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Accepts connections until close is called or accepting fails.
	 */
	public void run() {
		log("Server started");
		try {
			while (!closed) {
				SocketConnection client = (SocketConnection)serverSocket.acceptAndOpen();
				log("Connection from " + client.getAddress());
				new Session(client, user, pass, path).start();
			}
		} catch (IOException e) {
			if (!closed) {
				log("Error: " + e.getMessage());
			}
		}
	}

	public void close() throws IOException {
		closed = true;
		serverSocket.close();
	}

	/**
	 * Appends a line to textBox, dropping the oldest text beyond the box's maximum size.
	 */
	static synchronized void log(String line) {
		if (textBox == null) {
			return;
		}
		String text = textBox.getString() + line + "\n";
		int max = textBox.getMaxSize();
		if (text.length() > max) {
			text = text.substring(text.length() - max);
		}
		textBox.setString(text);
	}
}

package rheise.jftpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

import myutil.StringTokenizer;

/**
 * Serves one FTP control connection (RFC 959). The client's "/" is the shared folder, and every
 * path is resolved below it. Login and folder are the server's at the time of connecting.
 */
class Session extends Thread {
	private static final String MONTHS[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

	private SocketConnection control;
	private InputStream in;
	private OutputStream out;
	private String user, pass, root;

	/**
	 * Client paths start and end with '/'.
	 */
	private String cwd = "/";
	private String loginName, renameFrom;
	private boolean loggedIn = false;

	// data connection: a listener after PASV, else the client's address from PORT
	private ServerSocketConnection passive;
	private String activeHost;
	private int activePort;

	Session(SocketConnection control, String user, String pass, String root) {
		this.control = control;
		this.user = user;
		this.pass = pass;
		this.root = root;
	}

	public void run() {
		try {
			in = control.openInputStream();
			out = control.openOutputStream();
			reply(220, "FTP server ready");
			String line;
			while ((line = readLine()) != null && command(line)) {
			}
		} catch (IOException e) {
			Server.log("Error: " + e.getMessage());
		}
		try {
			if (passive != null) {
				passive.close();
			}
			control.close();
		} catch (IOException e) {}
		Server.log("Connection closed");
	}

	/**
	 * Reads one command line without its CR LF; null at the end of the stream.
	 */
	private String readLine() throws IOException {
		byte buf[] = new byte[1024];
		int len = 0, b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				return null;
			}
			if (b != '\r' && len < buf.length) {
				buf[len++] = (byte)b;
			}
		}
		return new String(buf, 0, len, "UTF-8");
	}

	private void reply(int code, String text) throws IOException {
		out.write((code + " " + text + "\r\n").getBytes("UTF-8"));
		out.flush();
	}

	/**
	 * Answers one command line; false once the client has quit.
	 */
	private boolean command(String line) throws IOException {
		Server.log(line);
		int space = line.indexOf(' ');
		String cmd = (space < 0 ? line : line.substring(0, space)).toUpperCase();
		String arg = space < 0 ? "" : line.substring(space + 1);

		if (cmd.equals("QUIT")) {
			reply(221, "Goodbye");
			return false;
		} else if (cmd.equals("USER")) {
			loginName = arg;
			loggedIn = false;
			reply(331, "Password required");
		} else if (cmd.equals("PASS")) {
			loggedIn = user.equalsIgnoreCase("anonymous") || (user.equals(loginName) && pass.equals(arg));
			if (loggedIn) {
				reply(230, "Logged in");
			} else {
				reply(530, "Login incorrect");
			}
		} else if (cmd.equals("SYST")) {
			reply(215, "UNIX Type: L8");
		} else if (cmd.equals("TYPE") || cmd.equals("MODE") || cmd.equals("STRU") || cmd.equals("NOOP")) {
			reply(200, "OK");
		} else if (" PWD CWD CDUP PASV PORT LIST NLST RETR STOR DELE MKD RMD RNFR RNTO ".indexOf(" " + cmd + " ") < 0) {
			reply(502, "Command not implemented");
		} else if (!loggedIn) {
			reply(530, "Please login with USER and PASS");
		} else {
			try {
				fileCommand(cmd, arg);
			} catch (Exception e) {
				// a file or folder that is missing or can't be written
				reply(550, "Failed: " + e.getMessage());
			}
		}
		return true;
	}

	/**
	 * The commands that need a login. A missing or unusable path throws, which gives 550.
	 */
	private void fileCommand(String cmd, String arg) throws IOException {
		String path = resolve(cmd.equals("CDUP") ? ".." : arg);
		if (cmd.equals("PWD")) {
			reply(257, "\"" + name(cwd) + "\" is the current folder");
		} else if (cmd.equals("CWD") || cmd.equals("CDUP")) {
			if (!isFolder(path)) {
				throw new IOException("not a folder");
			}
			cwd = path;
			reply(250, "OK");
		} else if (cmd.equals("PASV")) {
			if (passive != null) {
				passive.close();
			}
			passive = (ServerSocketConnection)Connector.open("socket://:0");
			String address = control.getLocalAddress();
			address = address.substring(address.lastIndexOf('/') + 1).replace('.', ',');
			int port = passive.getLocalPort();
			reply(227, "Entering Passive Mode (" + address + "," + (port >> 8) + "," + (port & 255) + ")");
		} else if (cmd.equals("PORT")) {
			StringTokenizer tok = new StringTokenizer(arg, ",");
			activeHost = tok.nextToken() + "." + tok.nextToken() + "." + tok.nextToken() + "." + tok.nextToken();
			activePort = Integer.parseInt(tok.nextToken()) * 256 + Integer.parseInt(tok.nextToken());
			if (passive != null) {
				passive.close();
				passive = null;
			}
			reply(200, "PORT command successful");
		} else if (cmd.equals("LIST") || cmd.equals("NLST")) {
			// options such as "-a" are not paths
			list(arg.startsWith("-") ? cwd : path, cmd.equals("LIST"));
		} else if (cmd.equals("RETR") || cmd.equals("STOR")) {
			transfer(path, cmd.equals("STOR"));
		} else if (cmd.equals("RNTO")) {
			// FileConnection.rename keeps the folder, so both names must share it
			String from = renameFrom;
			renameFrom = null;
			if (from == null || !parent(from).equals(parent(path))) {
				reply(553, "Can only rename within a folder");
				return;
			}
			FileConnection fc = open(from, isFolder(from));
			try {
				fc.rename(name(path).substring(parent(path).length()));
			} finally {
				fc.close();
			}
			reply(250, "Renamed");
		} else {
			// MKD, RMD, DELE and RNFR
			boolean folder = !cmd.equals("DELE") && (!cmd.equals("RNFR") || isFolder(path));
			FileConnection fc = open(path, folder);
			try {
				if (cmd.equals("MKD")) {
					fc.mkdir();
					reply(257, "\"" + name(path) + "\" created");
				} else if (!fc.exists() || fc.isDirectory() != folder) {
					throw new IOException("no such file or folder");
				} else if (cmd.equals("RNFR")) {
					renameFrom = path;
					reply(350, "Ready for RNTO");
				} else {
					fc.delete();
					reply(250, "Deleted");
				}
			} finally {
				fc.close();
			}
		}
	}

	/**
	 * Resolves a client path against the current folder, keeping ".." from leaving the shared
	 * folder. The result starts and ends with '/'.
	 */
	private String resolve(String arg) {
		Vector parts = new Vector();
		StringTokenizer tok = new StringTokenizer(arg.startsWith("/") ? arg : cwd + arg, "/");
		while (tok.hasMoreTokens()) {
			String part = tok.nextToken();
			if (part.equals("..")) {
				if (!parts.isEmpty()) {
					parts.removeElementAt(parts.size() - 1);
				}
			} else if (!part.equals(".")) {
				parts.addElement(part);
			}
		}
		String path = "/";
		for (int i = 0; i < parts.size(); ++i) {
			path += parts.elementAt(i) + "/";
		}
		return path;
	}

	/**
	 * A client path as the client sees it, without the trailing '/' (except for "/").
	 */
	private static String name(String path) {
		return path.length() > 1 ? path.substring(0, path.length() - 1) : path;
	}

	private static String parent(String path) {
		return name(path).substring(0, name(path).lastIndexOf('/') + 1);
	}

	/**
	 * Opens a client path on the phone, as a folder (its URL ends with '/') or as a file.
	 */
	private FileConnection open(String path, boolean folder) throws IOException {
		String url = root + path.substring(1);
		return (FileConnection)Connector.open("file://" + (folder ? url : name(url)));
	}

	/**
	 * With the shared folder "/", the client's "/" stands for the phone's roots.
	 */
	private boolean isRoots(String path) {
		return (root + path).equals("//");
	}

	/**
	 * The roots always count as a folder.
	 */
	private boolean isFolder(String path) throws IOException {
		if (isRoots(path)) {
			return true;
		}
		FileConnection fc = open(path, true);
		boolean folder = fc.exists() && fc.isDirectory();
		fc.close();
		return folder;
	}

	/**
	 * Opens the data connection, then sends 150; 425 and null when that fails.
	 */
	private SocketConnection openData() throws IOException {
		SocketConnection data;
		try {
			if (passive != null) {
				data = (SocketConnection)passive.acceptAndOpen();
				passive.close();
				passive = null;
			} else {
				data = (SocketConnection)Connector.open("socket://" + activeHost + ":" + activePort);
			}
		} catch (Exception e) {
			reply(425, "Can't open data connection");
			return null;
		}
		reply(150, "Opening data connection");
		return data;
	}

	private void closeData(SocketConnection data) throws IOException {
		data.close();
		reply(226, "Transfer complete");
	}

	/**
	 * LIST sends one "ls -l" line per entry, NLST the names alone. Folders come from
	 * FileConnection.list() with a trailing '/', which is not part of the name.
	 */
	private void list(String path, boolean details) throws IOException {
		if (!isFolder(path)) {
			throw new IOException("not a folder");
		}
		String url = root + path.substring(1);
		FileConnection fc = isRoots(path) ? null : open(path, true);
		try {
			Enumeration e = fc == null ? FileSystemRegistry.listRoots() : fc.list();
			SocketConnection data = openData();
			if (data == null) {
				return;
			}
			OutputStream dout = data.openOutputStream();
			while (e.hasMoreElements()) {
				String entry = (String)e.nextElement();
				boolean folder = entry.endsWith("/");
				String line = folder ? name(entry) : entry;
				if (details) {
					FileConnection entryFc = (FileConnection)Connector.open("file://" + url + entry);
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date(entryFc.lastModified()));
					line = (folder ? "drwxr-xr-x" : "-rw-r--r--") + " 1 phone phone " + (folder ? 0 : entryFc.fileSize()) + " "
							+ MONTHS[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.YEAR) + " " + line;
					entryFc.close();
				}
				dout.write((line + "\r\n").getBytes("UTF-8"));
			}
			dout.close();
			closeData(data);
		} finally {
			if (fc != null) {
				fc.close();
			}
		}
	}

	/**
	 * RETR sends a file; STOR receives one, creating or replacing it.
	 */
	private void transfer(String path, boolean store) throws IOException {
		FileConnection fc = open(path, false);
		try {
			if (store && !fc.exists()) {
				fc.create();
			}
			if (!fc.exists() || fc.isDirectory()) {
				throw new IOException("no such file");
			}
			if (store) {
				fc.truncate(0);
			}
			SocketConnection data = openData();
			if (data == null) {
				return;
			}
			InputStream from = store ? data.openInputStream() : fc.openInputStream();
			OutputStream to = store ? fc.openOutputStream() : data.openOutputStream();
			byte buf[] = new byte[4096];
			int len;
			while ((len = from.read(buf)) > 0) {
				to.write(buf, 0, len);
			}
			from.close();
			to.close();
			closeData(data);
		} finally {
			fc.close();
		}
	}
}

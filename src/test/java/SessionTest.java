/*
 * Runs the shown Server and its Session threads on a free port, sharing /c/share/ of the emulated
 * phone, and talks to them with an FTP client over loopback. One server serves every test; before
 * each test the share is emptied and the login is reset, and the tests check both the reply codes
 * and the files on disk.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import rheise.jftpd.Server;

/**
 * An FTP client against the real Server over loopback, sharing the phone's folder /c/share/.
 */
public class SessionTest {
	private static Server server;
	private static int port;
	private static File share;

	@BeforeClass
	public static void startServer() throws Exception {
		// the MIDlet starts the phone host, whose sockets and files the server uses
		Phone.start(true, true);
		share = new File(Phone.fs, "c/share");
		// With port 0 the system picks a free port, which is closed again so that Server can open
		// it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new Server(port, "/c/share/");
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// close sets closed before it closes the socket, so the failing accept ends run without
		// logging an error.
		server.close();
		Phone.stop();
	}

	@Before
	public void emptyShare() throws Exception {
		share.mkdirs();
		// skip(1) keeps the share itself, and the reverse order puts each child before its parent,
		// so every folder is empty by the time it is deleted.
		Files.walk(share.toPath()).skip(1).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		// A server's login reaches only later connections, and some tests change it, so it is
		// reset here.
		server.setUser("Anonymous");
		server.setPass("none");
	}

	private static FTPClient connect(String user, String pass) throws Exception {
		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", port);
		assertTrue(ftp.login(user, pass));
		ftp.enterLocalPassiveMode();
		// The server answers TYPE with only 200; binary keeps the client from converting line ends
		// itself.
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		return ftp;
	}

	@Test
	public void loginNeedsSetNameAndPasswordUnlessAnonymous() throws Exception {
		// PWD needs a login, so it gets 530 first; "Bob" fails because the name must match
		// exactly.
		server.setUser("bob");
		server.setPass("pw");
		FTPClient bob = new FTPClient();
		bob.connect("127.0.0.1", port);
		assertEquals(530, bob.sendCommand("PWD"));
		assertFalse(bob.login("bob", "wrong"));
		assertFalse(bob.login("Bob", "pw"));
		assertEquals(530, bob.getReplyCode());
		assertTrue(bob.login("bob", "pw"));

		// Any case of "anonymous" as the server's user admits every name and password.
		server.setUser("ANONYMOUS");
		connect("anyone", "").disconnect();
		// a connection keeps the login it started with
		assertFalse(bob.login("anyone", ""));
	}

	@Test
	public void foldersStayInsideTheShare() throws Exception {
		// The command line splits only at its first space, so "a b" stays one argument.
		new File(share, "a b/c").mkdirs();
		new File(share, "file").createNewFile();
		FTPClient ftp = connect("x", "y");
		assertEquals("/", ftp.printWorkingDirectory());
		assertTrue(ftp.changeWorkingDirectory("a b"));
		assertTrue(ftp.changeWorkingDirectory("c"));
		assertEquals("/a b/c", ftp.printWorkingDirectory());
		assertTrue(ftp.changeToParentDirectory());
		assertEquals("/a b", ftp.printWorkingDirectory());
		// resolve ignores a ".." once no folder is left, so the four of them from /a b/c end at
		// "/".
		assertTrue(ftp.changeWorkingDirectory("/a b/c/../../../.."));
		assertEquals("/", ftp.printWorkingDirectory());
		assertFalse(ftp.changeWorkingDirectory("missing"));
		// CWD fails on a file with 550, while SIZE is not handled at all and gets 502.
		assertFalse(ftp.changeWorkingDirectory("file"));
		assertEquals(550, ftp.getReplyCode());
		assertEquals(502, ftp.sendCommand("SIZE", "file"));
	}

	@Test
	public void listShowsFoldersAndFiles() throws Exception {
		new File(share, "sub").mkdir();
		Files.write(new File(share, "x.txt").toPath(), "12345".getBytes());
		FTPClient ftp = connect("x", "y");
		String[] names = ftp.listNames();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"sub", "x.txt"}, names);
		// "-a" starts with '-', so LIST shows the current folder; the client reads the type and
		// the 5-byte size from the ls -l lines.
		FTPFile[] files = ftp.listFiles("-a");
		Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
		assertEquals(2, files.length);
		assertTrue(files[0].isDirectory() && files[0].getName().equals("sub"));
		assertTrue(files[1].isFile() && files[1].getName().equals("x.txt") && files[1].getSize() == 5);
		assertEquals(0, ftp.listFiles("/sub").length);
		assertNull(ftp.listNames("missing"));
		assertEquals(550, ftp.getReplyCode());
	}

	@Test
	public void downloadSendsFileAsItIs() throws Exception {
		byte[] data = new byte[70000];
		new Random(1).nextBytes(data);
		Files.write(new File(share, "data.bin").toPath(), data);
		FTPClient ftp = connect("x", "y");
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("data.bin", got));
		assertArrayEquals(data, got.toByteArray());
		assertFalse(ftp.retrieveFile("missing.bin", got));
		assertEquals(550, ftp.getReplyCode());
	}

	@Test
	public void uploadCreatesAndReplaces() throws Exception {
		FTPClient ftp = connect("x", "y");
		assertTrue(ftp.storeFile("my file.txt", new ByteArrayInputStream("first version".getBytes())));
		assertEquals("first version", new String(Files.readAllBytes(new File(share, "my file.txt").toPath())));
		// The leading '/' resolves to the same file, and truncate(0) keeps "second" free of the
		// tail of the longer "first version".
		assertTrue(ftp.storeFile("/my file.txt", new ByteArrayInputStream("second".getBytes())));
		assertEquals("second", new String(Files.readAllBytes(new File(share, "my file.txt").toPath())));
		assertFalse(ftp.storeFile("missing/x.txt", new ByteArrayInputStream(new byte[1])));
		assertEquals(550, ftp.getReplyCode());
	}

	@Test
	public void makeRenameAndDeleteFilesAndFolders() throws Exception {
		FTPClient ftp = connect("x", "y");
		assertTrue(ftp.makeDirectory("d"));
		assertTrue(ftp.rename("d", "e"));
		assertTrue(ftp.storeFile("e/f.txt", new ByteArrayInputStream("f".getBytes())));
		assertTrue(ftp.rename("e/f.txt", "e/g.txt"));
		assertTrue(new File(share, "e/g.txt").isFile());
		// The parents /e/ and / differ, so RNTO answers 553.
		assertFalse(ftp.rename("e/g.txt", "g.txt"));
		assertEquals(553, ftp.getReplyCode());
		// e still holds g.txt, so RMD fails; DELE opens e as a file and fails on its isDirectory
		// check.
		assertFalse(ftp.removeDirectory("e"));
		assertFalse(ftp.deleteFile("e"));
		assertTrue(ftp.deleteFile("e/g.txt"));
		assertTrue(ftp.removeDirectory("e"));
		assertFalse(new File(share, "e").exists());
		assertFalse(ftp.deleteFile("missing"));
		assertEquals(550, ftp.getReplyCode());
	}

	@Test
	public void activeModeConnectsToTheClient() throws Exception {
		Files.write(new File(share, "a.txt").toPath(), "active".getBytes());
		FTPClient ftp = connect("x", "y");
		// In active mode the client sends PORT, and the server connects back to it for the data.
		ftp.enterLocalActiveMode();
		assertEquals("a.txt", ftp.listNames()[0]);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("a.txt", got));
		assertEquals("active", got.toString());
	}
}

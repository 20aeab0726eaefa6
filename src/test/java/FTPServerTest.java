/*
 * Drives a phone-emulated FTP server MIDlet through its screens and checks what the user sees,
 * what the record store holds and what a real FTP client can do. Each test starts the app through
 * the Phone helper, presses commands or selects list entries, then asserts on the current screen,
 * its text or list entries, and stored records 1 to 3 (username, password, shared folder). The
 * @After method stops the app after each test. The FileSelectMenu test opens the picker directly
 * and captures its result in the chosen field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import fileselector.FileSelectListener;
import fileselector.FileSelectMenu;

/**
 * What the MIDlet's screens do, each run started as a user starts the app.
 */
public class FTPServerTest {
	/**
	 * Computed once when the class loads, so every test compares against the same local host
	 * address.
	 */
	private static final String ADDRESS = "ftp://" + localAddress();

	private static String localAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			// Wrapped as unchecked because a static field initializer cannot throw a checked
			// exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * JUnit runs this after every test, including failing ones, so one test's app does not carry
	 * into the next.
	 */
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	/**
	 * Fails the test unless the server on loopback port 21 accepts the credentials. Passive mode
	 * makes the client open data connections, which listings need.
	 */
	private static FTPClient login(String user, String pass) throws Exception {
		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", 21);
		assertTrue(ftp.login(user, pass));
		ftp.enterLocalPassiveMode();
		return ftp;
	}

	@Test
	public void firstStartStoresDefaultsAndPicksFolderLaterStartsLoadThem() throws Exception {
		Phone.start(true, true);
		assertEquals("/", Phone.current().getTitle());
		assertEquals("c/ e/ ", Phone.entries());
		// A first start stores defaults before any folder is chosen: record 1 username, 2
		// password, 3 folder.
		assertEquals("Anonymous none /", Phone.record(1) + " " + Phone.record(2) + " " + Phone.record(3));
		Phone.select("c/");
		String main = "Connect to: " + ADDRESS + "\nUsername: Anonymous\nPassword: none\nAccess folder: c/\n";
		assertEquals(main, Phone.text());
		// The main screen shows "c/" while record 3 keeps the full path "/c/".
		assertEquals("/c/", Phone.record(3));

		Phone.press("Quit");
		// A later start skips the folder picker and rebuilds the main text from the stored
		// records.
		Phone.start(false, true);
		assertEquals("MobShareFTP Server", Phone.current().getTitle());
		assertEquals(main, Phone.text());
	}

	@Test
	public void startErrorsEndTheApp() throws Exception {
		// Holding port 21 makes the server's start fail. The port is released before the
		// filesystem check.
		try (ServerSocket taken = new ServerSocket(21)) {
			Phone.start(true, true);
			assertTrue(((Alert)Phone.current()).getString().contains("unknown network error"));
			Phone.press(Alert.DISMISS_COMMAND);
			assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof FTPServer));
		}
		// a phone without the file API has no such property
		System.clearProperty("microedition.io.file.FileConnection.version");
		Phone.start(true, false);
		assertTrue(((Alert)Phone.current()).getString().contains("does not appear to have a filesystem"));
		Phone.press(Alert.DISMISS_COMMAND);
		assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof FTPServer));
	}

	@Test
	public void setLoginStoresAndHandsOnOkAndDropsCancel() throws Exception {
		// The same Form object comes back on each "Set login", so edits made through the earlier
		// reference appear on the reopened form.
		Phone.startSharingC();
		Phone.press("Set login");
		Form form = (Form)Phone.current();
		assertEquals("Anonymous", ((TextField)form.get(0)).getString());
		((TextField)form.get(0)).setString("bob");
		((TextField)form.get(1)).setString("secret");
		Phone.press("Ok");
		assertTrue(Phone.text().contains("Username: bob\nPassword: secret\n"));
		// Ok writes the new login to the records, and the running server accepts it at once.
		assertEquals("bob secret", Phone.record(1) + " " + Phone.record(2));
		login("bob", "secret").disconnect();

		Phone.press("Set login");
		((TextField)form.get(0)).setString("eve");
		// Cancel drops the edit: "eve" is neither shown nor kept on the form.
		Phone.press("Cancel");
		assertTrue(Phone.text().contains("Username: bob\n"));
		Phone.press("Set login");
		assertEquals("bob", ((TextField)form.get(0)).getString());
	}

	@Test
	public void directoryPicksFromParentAndCancelKeepsIt() throws Exception {
		Phone.startSharingC();
		new File(Phone.fs, "c/music").mkdir();
		new File(Phone.fs, "c/music/song.mp3").createNewFile();
		Phone.press("Directory");
		assertEquals("c/ e/ ", Phone.entries());
		Phone.select("c/", "Open");
		assertEquals("../ music/ ", Phone.entries());
		// "../" is listed first inside a folder and leads back to the root listing.
		Phone.select("../");
		assertEquals("c/ e/ ", Phone.entries());
		Phone.select("c/", "Open");
		// Selecting a folder without "Open" picks it as the shared folder.
		Phone.select("music/");
		assertTrue(Phone.text().contains("Access folder: music/\n"));
		assertEquals("/c/music/", Phone.record(3));
		assertEquals("song.mp3", login("anonymous", "x").listNames()[0]);

		Phone.press("Directory");
		// The picker reopens in the parent of the chosen folder, /c/music/ giving title "c/".
		assertEquals("c/", Phone.current().getTitle());
		Phone.press("Cancel");
		assertTrue(Phone.text().contains("Access folder: music/\n"));
	}

	@Test
	public void helpQuotesAddressAndOkGoesBack() throws Exception {
		Phone.startSharingC();
		Phone.press("Help");
		assertTrue(Phone.current().getTitle().equals("Help") && Phone.text().contains("(i.e. " + ADDRESS + ")"));
		Phone.press("Ok");
		assertEquals("MobShareFTP Server", Phone.current().getTitle());
	}

	@Test
	public void quitFreesThePort() throws Exception {
		Phone.startSharingC();
		Phone.press("Quit");
		assertTrue(!(MIDletBridge.getCurrentMIDlet() instanceof FTPServer));
		assertTrue(Phone.portFree());
	}

	/**
	 * An instance field so the listener lambda can assign it. JUnit makes a new instance per test,
	 * so it starts null.
	 */
	private String chosen;

	private static String show(FileSelectMenu menu) throws Exception {
		menu.setFileType("txt");
		menu.display(Display.getDisplay(MIDletBridge.getCurrentMIDlet()));
		// Waits until the menu has listed something. An error message also counts, as the last
		// case shows.
		Phone.waitFor(() -> Phone.entries().length() > 0);
		return Phone.entries();
	}

	@Test
	public void pickerFiltersFilesAddsTypeAndReportsErrors() throws Exception {
		Phone.startSharingC();
		new File(Phone.fs, "c/sub").mkdir();
		new File(Phone.fs, "c/a.TXT").createNewFile();
		new File(Phone.fs, "c/b.jpg").createNewFile();
		FileSelectListener listener = path -> chosen = path;

		// Folders are listed regardless of type, and "a.TXT" passes the "txt" filter despite its
		// case. "c" without slashes still yields "/c/a.TXT".
		assertEquals("../ sub/ a.TXT ", show(new FileSelectMenu("c", FileSelectMenu.OPEN_FILE, listener)));
		Phone.select("a.TXT");
		assertEquals("/c/a.TXT", chosen);

		assertEquals("../ ", show(new FileSelectMenu("/c/sub/", FileSelectMenu.CREATE_FILE, listener)));
		Phone.press("Create");
		((TextField)((Form)Phone.current()).get(0)).setString("notes");
		Phone.press("Ok");
		// The menu appends the file type, so "notes" becomes "notes.txt".
		assertEquals("/c/sub/notes.txt", chosen);

		assertEquals("Error reading filesystem ", show(new FileSelectMenu("/c/none/", FileSelectMenu.OPEN_FILE, listener)));
		Phone.press("Ok");
		// On a missing folder the listener is called with null, replacing the earlier path.
		assertNull(chosen);
	}
}

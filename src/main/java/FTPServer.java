/*
 * Runs an FTP server on the phone that serves one chosen folder, and shows the user how to reach
 * it. startApp checks for a filesystem and loads the user name, password and folder from the
 * record store "FTPRecords" (records 1, 2 and 3). It then builds the server with them, builds the
 * main, login and help screens, and starts the server. Later, commandAction and fileSelectAction
 * write new values back to the same records, pass them to the server and refresh the main screen.
 * Every error alert uses this class as its listener, so dismissing one ends the MIDlet.
 */
import fileselector.FileSelectListener;
import fileselector.FileSelectMenu;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import rheise.jftpd.Server;

public class FTPServer extends MIDlet implements CommandListener, FileSelectListener {
	private static Display display;
	private static TextBox t;
	private static int count = 0;

	// main menu
	private Server server;
	private Form mainScreen;

	// login menu
	private Form loginScreen;
	private TextField userField, passField;
	private StringItem userStrIt, passStrIt, dirStrIt;

	// login variables
	private String user, pass, dir, ipstring;
	
	private Form helpForm;

	public void startApp() {
		display = Display.getDisplay(this);
		t = new TextBox("FTPServer", "", 1024, 0);
		// The server gets this text box through a static field, and it is set before the server is
		// constructed below.
		Server.textBox = t;
		boolean dirError = false;
		// The standard FTP control port, used when the Server is built below.
		int port = 21;

		// check filesystem availability
		String s = System.getProperty("microedition.io.file.FileConnection.version");
		// The property is defined only when the FileConnection optional package exists, so null
		// means there is no file access at all and startup stops here.
		if(s == null) {
			Alert alert = new Alert("Error", "Fatal error: this device does not appear to have a filesystem.", null, AlertType.ERROR);
			alert.setCommandListener(this);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
			return;
		}


		// An IOException covers a missing record, an unreadable store or a stored folder that is
		// not a directory. Startup then goes on, but asks the user to pick a folder instead of
		// showing the main screen.
		try {
			readUserData();
		} catch (SecurityException e) {
			Alert alert = new Alert("Error", "Cannot continue without permission to read filesystem. Please start application again, and select \"never ask\" if available.", null, AlertType.ERROR);
			alert.setCommandListener(this);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
			return;
		} catch (IOException e) {
			dirError = true;
		}

		// create the server
		try {
			// dir must already be loaded at this point, because the server is built with it as its
			// served path.
			server = new Server(port, dir);
		} catch (SecurityException e) {
			Alert alert = new Alert("Error", "Cannot continue without permission to access network. Please start application again, and select \"yes\" to allow networking.", null, AlertType.ERROR);
			alert.setCommandListener(this);
			display.setCurrent(alert);
			alert.setTimeout(Alert.FOREVER);
			return;
		} catch (IOException e) {
			Alert alert = new Alert("Error", "Cannot continue because an unknown network error occured: " + e.getMessage(), null, AlertType.ERROR);
			alert.setCommandListener(this);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
			return;
		}

		server.setUser(user);
		server.setPass(pass);

		// set up main screen
		setupMainScreen();
		// setupMainScreen must run first: it needs server for the address and it sets ipstring,
		// which the help text embeds.
		setupLoginScreen();
		setupHelpForm();

		// if we had an error in directory access, make the user choose a folder
		if (dirError == false) {
			display.setCurrent(mainScreen);
		} else {
			// The picker starts at the filesystem roots. Its choice, or null on cancel, comes back
			// through fileSelectAction, which then switches to the main screen.
			FileSelectMenu select = new FileSelectMenu("/", FileSelectMenu.OPEN_DIR, this);
			select.display(display);
		}

		// The server starts whether or not the picker is shown, so it serves the loaded or default
		// folder until a new one is chosen.
		server.start();
	}

	/**
	 * Fills user, pass and dir, falling back to "Anonymous", "none" and "/". Any record store
	 * problem reaches the caller as an IOException. A SecurityException from Connector.open below
	 * is not caught here and reaches startApp as is.
	 */
	private void readUserData() throws IOException {
		// Start with default values
		user = "Anonymous";
		pass = "none";
		dir = "/";
		// trying to load previous values...
		try {
			// The fixed IDs 1 to 3 rely on a new store numbering records from 1 in the order
			// addRecord was first called with the defaults.
			RecordStore recordStore = RecordStore.openRecordStore("FTPRecords", true);
			try {
				byte tmpbuf[] = recordStore.getRecord(1);
				user = new String(tmpbuf);
				tmpbuf = recordStore.getRecord(2);
				pass = new String(tmpbuf);
				tmpbuf = recordStore.getRecord(3);
				dir = new String(tmpbuf);
				// Normalizes the path to start and end with '/', e.g. "E:/Music" becomes
				// "/E:/Music/", which is the form the file URL below needs.
				if (dir.charAt(0) != '/') {
					dir = "/" + dir;	
				}
				if (dir.charAt(dir.length() - 1) != '/') {
					dir += '/';
				}
			} catch (InvalidRecordIDException e) {
				// No stored records yet, save default values:
				recordStore.addRecord(user.getBytes(), 0, user.length());
				recordStore.addRecord(pass.getBytes(), 0, pass.length());
				recordStore.addRecord(dir.getBytes(), 0, dir.length());
				recordStore.closeRecordStore();
				// This exception, like any other in the enclosing block, is caught at the outer
				// catch and rethrown as "Unable to open recordstore". The caller therefore sees
				// the same failure for a new store and for a broken one.
				throw new IOException("No records found");
			} catch (NullPointerException ne) {
				// No stored records yet, save default values:
				recordStore.addRecord(user.getBytes(), 0, user.length());
				recordStore.addRecord(pass.getBytes(), 0, pass.length());
				recordStore.addRecord(dir.getBytes(), 0, dir.length());
				recordStore.closeRecordStore();
				throw new IOException("No records found");
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
			throw new IOException("Unable to open recordstore");
		}

		// check if dir is a valid directory:
		FileConnection fc;
		try {
			fc = (FileConnection)Connector.open("file://" + dir);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid directory name");
		}

		// isDirectory is also false for a path that no longer exists, so a folder deleted since it
		// was stored leads to the folder picker.
		if (!fc.isDirectory()) {
			fc.close();
			throw new IOException("Stored location not a valid directory");
		}

		fc.close();

	}

	private void setupMainScreen() {
		// Connect to:		ftp://xxx.xxx.xxx.xx
		// Username:		xxxxxx
		// Password:		xxxxxx
		// Access folder:	zzz/

		mainScreen = new Form("MobShareFTP Server");

		// show ip to connect to
		ipstring = server.getServerAddress();
		StringItem ipStrIt = new StringItem("Connect to: ", "ftp://" + ipstring);
		mainScreen.append(ipStrIt);

		userStrIt = new StringItem("Username: ", user);
		mainScreen.append(userStrIt);

		passStrIt = new StringItem("Password: ", pass);
		mainScreen.append(passStrIt);

		// Only the last path element is shown, e.g. "/E:/Music/" shows as "Music/".
		dirStrIt = new StringItem("Access folder: ", FileSelectMenu.top(dir));
		mainScreen.append(dirStrIt);

		// commandAction dispatches on these labels and types, so renaming a label here needs the
		// same change there.
		Command c = new Command("Directory", Command.ITEM, 1);
		mainScreen.addCommand(c);
		c = new Command("Set login", Command.ITEM, 1);
		mainScreen.addCommand(c);
		c = new Command("Quit", Command.EXIT, 1);
		mainScreen.addCommand(c);
		c = new Command("Help", Command.HELP, 1);
		mainScreen.addCommand(c);

		mainScreen.setCommandListener(this);
	}

	private void setupLoginScreen() {
		loginScreen = new Form("Change login");

		userField = new TextField("Username", user, 20, 0);
		loginScreen.append(userField);

		passField = new TextField("Password", pass, 20, 0);
		loginScreen.append(passField);

		Command c = new Command("Ok", Command.OK, 1);
		loginScreen.addCommand(c);

		c = new Command("Cancel", Command.CANCEL, 1);
		loginScreen.addCommand(c);

		loginScreen.setCommandListener(this);
	}

	private void setupHelpForm() {
		helpForm = new Form("Help");
		helpForm.append("If this is the first time you use this application, follow the steps below. Otherwise, jump straight to step 5.");
		helpForm.append("1. Make sure your phone's WiFi is connected.\n");
		helpForm.append("2. Your phone will ask for permission to read the filesystem. If possible, answer \"yes, never ask\".");
		helpForm.append("3. Select \"Directory\" to change the folder you want to send and receive files from. The client (computer) will have access to this folder and all its subfolders.");
		helpForm.append("4. Select \"Set login\" to change the user name and password the client (computer) must use to connect to the phone. If the user name is \"anonymous\", no user name and password is required.");
		// ipstring is read once at startup, so the help text keeps the address from that moment.
		helpForm.append("5. On your computer, open any folder (such as \"my documents\" or \"my computer\"), click the address field and type in exactly what it says in the \"connect to\" field in this app (i.e. ftp://" + ipstring + "). Voila! " + "If you use a Mac, go to finder and select Go/Connect to Server.");
		helpForm.append("Hint: You can set up the settings on your phone to never ask permission for reading from the filesystem. If you don't, the phone might constantly bug you about permissions.");
		helpForm.append("Hint: Instead of the ip-address of the phone, you may use the phone's network name to connect. You will find this name in your phone's settings. For example, if your phone name is \"w995\", you can connect by typing \"ftp://w995\" in any folder on your computer. You can also use this address to map your phone as a network drive, so you never have to type anything again.");
		helpForm.append("Hint: Changes to the access directory and login take place only after you reconnect.");
		helpForm.setCommandListener(this);
		helpForm.addCommand(new Command("Ok", Command.OK, 0));
	}

	public void pauseApp() {}

	/**
	 * Handles commands from the main, login, help and alert screens. The checks are separate ifs
	 * rather than a chain, so the branch taken depends on each command's label, type and source
	 * screen, not on the order of the checks.
	 */
	public void commandAction(Command command, Displayable disp) {
		// Alert.DISMISS_COMMAND arrives when an error alert that uses this listener is dismissed,
		// so every startup error ends the app.
		if(command.getCommandType() == Command.EXIT || command == Alert.DISMISS_COMMAND) {
			destroyApp(false);
			notifyDestroyed();
		}
		if(command.getCommandType() == Command.HELP) {
			display.setCurrent(helpForm);
		}
		if(command.getLabel().equals("Set login")) {
			// Refills the fields from the current values, so an edit that was cancelled earlier is
			// discarded.
			userField.setString(user);
			passField.setString(pass);
			display.setCurrent(loginScreen);
		}
		if(command.getLabel().equals("Directory")) {
			// Opens the picker one level above the current folder, e.g. "/E:/Music/" gives "/E:/",
			// so the current folder appears as an entry.
			FileSelectMenu select = new FileSelectMenu(FileSelectMenu.cdup(dir), FileSelectMenu.OPEN_DIR, this);
			select.display(display);
		}
		if(disp == helpForm) {
			display.setCurrent(mainScreen);
		}
		if(disp == loginScreen) {
			if(command.getCommandType() == Command.CANCEL) {
				display.setCurrent(mainScreen);
			} else if(command.getCommandType() == Command.OK) {
				user = userField.getString();
				pass = passField.getString();

				RecordStore recordStore;
				try {
					recordStore = RecordStore.openRecordStore("FTPRecords", true);
					// Records 1 and 2 hold user and password, matching readUserData. A failure is
					// only printed, so the new login still applies for this session but is lost on
					// restart.
					recordStore.setRecord(1, user.getBytes(), 0, user.getBytes().length);
					recordStore.setRecord(2, pass.getBytes(), 0, pass.getBytes().length);
					recordStore.closeRecordStore();
				} catch (Exception e) {
					// nothing gets stored
					System.out.println(e);
				}

				server.setUser(user);
				server.setPass(pass);
				// The main screen's items are updated in place rather than rebuilt.
				userStrIt.setText(user);
				passStrIt.setText(pass);
				display.setCurrent(mainScreen);
			}
		}
	}

	/**
	 * Receives the picker's result; null means the user cancelled, which leaves the folder and the
	 * server unchanged.
	 */
	public void fileSelectAction(String dir) {
		if (dir == null) {
			display.setCurrent(mainScreen);
			return;
		}
		this.dir = dir;
		RecordStore recordStore;
		try {
			recordStore = RecordStore.openRecordStore("FTPRecords", true);
			// Record 3 is the folder that readUserData reads at the next start. The path is stored
			// as given, and readUserData adds any missing slashes when it loads it.
			recordStore.setRecord(3, this.dir.getBytes(), 0, this.dir.getBytes().length);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			// nothing gets stored
			System.out.println(e);
		}
		dirStrIt.setText(FileSelectMenu.top(this.dir));
		server.setPath(this.dir);
		display.setCurrent(mainScreen);
	}

	/**
	 * Called by the system and also from commandAction before notifyDestroyed. Any exception from
	 * close is ignored, including the one raised when server is null because startup stopped
	 * early.
	 */
	public void destroyApp(boolean unconditional) {
		// Terminate the server
		try {
			server.close();
		} catch (Exception e) {
			// Just make sure we close it
		}
	}
}

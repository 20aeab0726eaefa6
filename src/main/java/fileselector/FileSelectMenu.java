/*
 * Shows a browsable list of folders and files and reports the user's choice to a
 * FileSelectListener, for picking a file, a folder or a new file name. display, and each move to
 * another folder, call buildList, which stores the folder in threadFolder and fills the list on a
 * new thread in run. At the filesystem root the list holds storage roots plus any named device
 * folders; shortcut and physicalAddress map those names back to paths. commandAction turns
 * selections into folder changes, or into one fileSelectAction call with a full path, or null on
 * cancel.
 */
package fileselector;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import myutil.StringTokenizer;

public class FileSelectMenu implements CommandListener, Runnable {
	public final static int OPEN_FILE = 0;
	public final static int OPEN_DIR = 1;
	public final static int CREATE_FILE = 2;

	private int type;
	private List list;
	private String currentDir;
	private Image folderimg, fileimg, upimg, diskimg, errimg;
	private FileSelectListener listener;
	private Display display;

	private Form fNameForm;
	private TextField tf;
	private String fileType = "";

	private Command openc, cancelc, createc;

	private String physicalAddress[] = new String[4];
	private String shortcut[] = new String[4];
	private boolean isRoot = false;
	private String threadFolder;

	public FileSelectMenu(String initDir, int type, FileSelectListener listener) {
		this.listener = listener;
		// An out-of-range type falls back to OPEN_FILE.
		if (type <= CREATE_FILE && type >= OPEN_FILE) {
			this.type = type;
		} else {
			this.type = OPEN_FILE;
		}

		// Null or empty means the root, and the path is made to start and end with '/', e.g.
		// "E:/Photos" becomes "/E:/Photos/".
		if (initDir == null || initDir.equals("")) {
			initDir = "/";
		}
		if (initDir.charAt(0) != '/') {
			initDir = "/" + initDir;
		}
		if (initDir.charAt(initDir.length() - 1) != '/') {
			initDir += '/';
		}
		currentDir = initDir;

		String title = "Select file";

		if (type == OPEN_DIR) {
			title = "Select folder";
		}
		list = new List(title, List.IMPLICIT);

		cancelc = new Command("Cancel", Command.CANCEL, 1);
		openc = new Command("Open", Command.ITEM, 1);
		createc = new Command("Create", Command.ITEM, 1);

		list.addCommand(cancelc);
		// In OPEN_DIR mode, SELECT returns the highlighted folder, so Open is the only way to
		// descend into it.
		if (type == OPEN_DIR) {
			list.addCommand(openc);
		}
		list.setCommandListener(this);
		if (type == CREATE_FILE) {
			list.addCommand(createc);
		}

		// Any image that fails to load is left null.
		try {
			folderimg = Image.createImage("/folder.png");
			fileimg = Image.createImage("/file.png");
			upimg = Image.createImage("/up.png");
			diskimg = Image.createImage("/disk.png");
			errimg = Image.createImage("/error.png");
		} catch (Exception e) {}

		// Slots stay "" unless run finds the matching device folder, so getPhysicalAddress never
		// calls equals on null.
		for (int i=0; i < shortcut.length; ++i) {
			physicalAddress[i] = "";
			shortcut[i] = "";
		}

	}

	public void display(Display display) {
		this.display = display;
		buildList(currentDir);
		display.setCurrent(list);
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/**
	 * Passes the folder to run through threadFolder, so the listing happens on its own thread.
	 */
	private void buildList(String folder) {
		this.threadFolder = folder;
		new Thread(this).start();
	}

	/**
	 * Replaces all commands with a single Ok of type CANCEL, so closing the error reports null to
	 * the listener.
	 */
	private void createErrorList() {
		list.setTitle("Error");
		list.append("Error reading filesystem", errimg);

		list.removeCommand(cancelc);
		list.removeCommand(openc);
		list.removeCommand(createc);
		list.removeCommand(List.SELECT_COMMAND);
		list.addCommand(new Command("Ok", Command.CANCEL, 0));
	}

	/**
	 * Synchronized, so two listings started back to back fill the list one after the other instead
	 * of interleaving.
	 */
	public synchronized void run() {
		Image img = folderimg;
		System.out.println("Trying to access dir " + threadFolder);
		list.deleteAll();
		isRoot = false;

		Enumeration e;
		// Root view: entries are storage roots with the disk icon, and isRoot tells commandAction
		// to map names through getPhysicalAddress.
		if(threadFolder.equals("/") || threadFolder.equals("")) {
			try {
				e = FileSystemRegistry.listRoots();
				img = diskimg;
			} catch (SecurityException ex) {
				createErrorList();
				return;
			}

			isRoot = true;

			// Adds available "fixed" directories.
			String dir, dirname;
			if ((dir = System.getProperty("fileconn.dir.memorycard")) != null &&
					(dirname = System.getProperty("fileconn.dir.memorycard.name")) != null) {
				if (dir.startsWith("file://")) {
					dir = dir.substring(7);
				}
				physicalAddress[0] = dir;
				shortcut[0]  = dirname;
				list.append(dirname, this.folderimg);
			}
			if ((dir = System.getProperty("fileconn.dir.music")) != null &&
					(dirname = System.getProperty("fileconn.dir.music.name")) != null) {
				if (dir.startsWith("file://")) {
					dir = dir.substring(7);
				}
				physicalAddress[1] = dir;
				shortcut[1] = dirname;
				list.append(dirname, this.folderimg);
			}
			if ((dir = System.getProperty("fileconn.dir.photos")) != null &&
					(dirname = System.getProperty("fileconn.dir.photos.name")) != null) {
				if (dir.startsWith("file://")) {
					dir = dir.substring(7);
				}
				physicalAddress[2] = dir;
				shortcut[2] = dirname;
				list.append(dirname, this.folderimg);
			}
			if ((dir = System.getProperty("fileconn.dir.videos")) != null &&
					(dirname = System.getProperty("fileconn.dir.videos.name")) != null) {
				if (dir.startsWith("file://")) {
					dir = dir.substring(7);
				}
				physicalAddress[3] = dir;
				shortcut[3] = dirname;
				list.append(dirname, this.folderimg);
			}

		} else {
			try {
				FileConnection fc = (FileConnection)Connector.open("file://" + threadFolder);
				e = fc.list();
				fc.close();
				// Below the root, "../" is always the first entry, and commandAction treats it as
				// a move up.
				list.append("../", upimg);
			} catch (Exception ex) {
				createErrorList();
				return;
			}
		}

		list.setTitle(top(threadFolder));

		// Names ending in '/' are folders and are always listed. Files are listed only in
		// OPEN_FILE mode, and when fileType is set, only if the last dot-separated part matches
		// it: "song.MP3" matches "mp3". A name with no dot is compared whole.
		while(e.hasMoreElements()) {
			String fileName = (String)e.nextElement();
			if (fileName.charAt(fileName.length() - 1) == '/') {
				list.append(fileName, img);
			} else if (type == OPEN_FILE) {
				if (fileType == null || fileType.equals("")) {
					list.append(fileName, fileimg);
				} else {
					StringTokenizer tok = new StringTokenizer(fileName, ".");
					String ext = "";
					while (tok.hasMoreTokens()) {
						ext = tok.nextToken();
					}
					if (ext.equalsIgnoreCase(fileType)) {
						list.append(fileName, fileimg);
					}

				}
			}
		}
	}

	/**
	 * Maps a root-view name back to a path. A device folder name gives its stored path; any other
	 * name is a storage root such as "E:/", which becomes "/E:/".
	 */
	private String getPhysicalAddress(String name) {
		for(int i=0; i < shortcut.length; ++i) {
			if (shortcut[i].equals(name)) {
				return physicalAddress[i];
			}
		}

		if (name.charAt(0) != '/') {
			name = "/" + name;
		}
		return name;
	}

	/**
	 * Returns the last path element with a trailing slash: "/E:/Music/" gives "Music/", and "/"
	 * gives "/".
	 */
	public static String top(String dir) {
		StringTokenizer tok = new StringTokenizer(dir, "/");
		String ret = "";
		while (tok.hasMoreTokens()) {
			ret = tok.nextToken();
		}

		return ret + '/';
	}

	public void commandAction(Command c, Displayable s) {
		if(s == list) {
			if(c.getCommandType() == Command.CANCEL) {
				listener.fileSelectAction(null);
			} else if (c == List.SELECT_COMMAND) {
				String selected = list.getString(list.getSelectedIndex());
				// A selection is returned when it is not "../" and either folders are wanted or it
				// is a file below the root. Otherwise it is handled like Open, so selecting a
				// folder in file mode descends into it.
				if (!selected.equals("../") && (type == OPEN_DIR || (!isRoot && (selected.charAt(selected.length()-1) != '/')))) {
					if (!isRoot) listener.fileSelectAction(currentDir + selected);
					else listener.fileSelectAction(getPhysicalAddress(selected));
				} else {
					commandAction(new Command("Open", Command.ITEM, 1), s);
				}
			} else if (c.getLabel().equals("Open")) {
				// Open the folder
				String selected = list.getString(list.getSelectedIndex());
				if (isRoot)	{
					currentDir = getPhysicalAddress(selected);
				} else {
					// For "../" this first yields e.g. "/E:/Music/../". The two cdup calls below
					// then drop "../" and "Music", leaving "/E:/".
					currentDir += selected;
				}
				if(selected.equals("../")) {
					currentDir = cdup(cdup(currentDir));
				}
				buildList(currentDir);
			} else if (c.getLabel().equals("Create")) {
				// create new file
				if (isRoot) {
					// New files cannot be created among the storage roots.
					return;
				}
				fNameForm = new Form("Name file");
				tf = new TextField("File name", "", 256, 0);
				fNameForm.append(tf);
				fNameForm.setCommandListener(this);
				fNameForm.addCommand(new Command("Ok", Command.OK, 0));
				fNameForm.addCommand(new Command("Cancel", Command.CANCEL, 0));
				display.setCurrent(fNameForm);
			}
		} else if (s == fNameForm) {
			if (c.getCommandType() == Command.CANCEL) {
				display.setCurrent(list);
			} else { // c.getCommandType() == Command.OK
				String fileName = tf.getString();
				StringTokenizer tok = new StringTokenizer(fileName, ".");
				String ext = "";
				while (tok.hasMoreTokens()) {
					ext = tok.nextToken();
				}
				// Adds the required extension when it is missing: "notes" with fileType "txt"
				// becomes "notes.txt", while "notes.TXT" is kept as is.
				if (fileType != null && !fileType.equals("") && !ext.equalsIgnoreCase(fileType)) {
					fileName += "." + fileType;
				}
				listener.fileSelectAction(currentDir + fileName);
			}
		}
	}	

	/**
	 * Drops the last path element: "/E:/Music/" gives "/E:/", and a single element or "/" gives
	 * "/".
	 */
	public static String cdup(String dir) {
		StringTokenizer dirTok = new StringTokenizer(dir, "/");
		String newDir = "";
		while(dirTok.hasMoreTokens()) {
			String tok = dirTok.nextToken();
			if(dirTok.hasMoreTokens()) {
				newDir += "/" + tok;
			}
		}
		newDir += "/";
		return newDir;
	}
}

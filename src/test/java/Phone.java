import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the FTPServer MIDlet in MicroEmulator as the README's start command does, and works its
 * screens as the phone's keys do: a command pressed on the Displayable that is current.
 */
class Phone {
	/**
	 * The emulated phone's file system root and record stores, in a user.home of the tests' own.
	 */
	static File home = new File("target/phone").getAbsoluteFile(), fs = new File(home, ".microemulator/filesystem");

	static void start(boolean newPhone, boolean fileApi) throws Exception {
		System.setProperty("user.home", home.getPath());
		if (newPhone) {
			deleteAll(home);
		}
		Displayable before = MIDletBridge.getCurrentMIDlet() == null ? null : current();
		Headless.main(fileApi
				? new String[] {"--rms", "file", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "FTPServer"}
				: new String[] {"--rms", "file", "--appclassloader", "system", "FTPServer"});
		waitFor(() -> current() != null && current() != before);
	}

	/**
	 * Starts on a new phone and picks the root c/ as the shared folder.
	 */
	static void startSharingC() throws Exception {
		start(true, true);
		select("c/");
	}

	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; ++i) {
			deleteAll(children[i]);
		}
		f.delete();
	}

	/**
	 * Whether port 21 can be had within two seconds: a listening socket is let go once the thread
	 * that accepts on it has woken.
	 */
	static boolean portFree() throws Exception {
		for (int i = 0; i < 100; ++i) {
			try {
				new ServerSocket(21).close();
				return true;
			} catch (BindException e) {
				Thread.sleep(20);
			}
		}
		return false;
	}

	/**
	 * Ends the MIDlet of a test that is still running, as the phone does when it ends an app.
	 */
	static void stop() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() instanceof FTPServer) {
			((FTPServer)MIDletBridge.getCurrentMIDlet()).destroyApp(true);
		}
		portFree();
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/**
	 * Waits until done holds and no picker is filling its list, which it does on a thread of its
	 * own (every list of the tests has entries).
	 */
	static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !(done.getAsBoolean() && !pickerBusy() && !(current() instanceof List && ((List)current()).size() == 0)); ++i) {
			Thread.sleep(20);
		}
	}

	private static boolean pickerBusy() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().equals("fileselector.FileSelectMenu") && e.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	private static Object call(Displayable d, String name) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(d);
	}

	private static void act(Command c) throws Exception {
		Displayable d = current();
		((CommandListener)call(d, "getCommandListener")).commandAction(c, d);
	}

	/**
	 * Presses a command and waits for the next screen, which the emulator shows on its own thread.
	 */
	static void press(Command c) throws Exception {
		Displayable d = current();
		act(c);
		waitFor(() -> current() != d);
	}

	private static Command command(String label) throws Exception {
		Vector commands = (Vector)call(current(), "getCommands");
		for (int i = 0; i < commands.size(); ++i) {
			if (((Command)commands.elementAt(i)).getLabel().equals(label)) {
				return (Command)commands.elementAt(i);
			}
		}
		throw new AssertionError("no command " + label + " on " + current().getTitle());
	}

	static void press(String label) throws Exception {
		press(command(label));
	}

	/**
	 * Highlights an entry of the current list and presses select (or the named command), then
	 * waits for the next screen or listing.
	 */
	static void select(String entry, String command) throws Exception {
		List list = (List)current();
		String title = list.getTitle();
		for (int i = 0; i < list.size(); ++i) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				act(command == null ? List.SELECT_COMMAND : command(command));
				waitFor(() -> current() != list || !title.equals(list.getTitle()));
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	static void select(String entry) throws Exception {
		select(entry, null);
	}

	static String entries() {
		String s = "";
		for (int i = 0; current() instanceof List && i < ((List)current()).size(); ++i) {
			s += ((List)current()).getString(i) + " ";
		}
		return s;
	}

	static String text() {
		Form f = (Form)current();
		String s = "";
		for (int i = 0; i < f.size(); ++i) {
			StringItem item = (StringItem)f.get(i);
			s += (item.getLabel() == null ? "" : item.getLabel()) + item.getText() + "\n";
		}
		return s;
	}

	static String record(int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("FTPRecords", false);
		String value = new String(rs.getRecord(id));
		rs.closeRecordStore();
		return value;
	}
}

/*
 * Receives FileSelectMenu's chosen path, or null when cancelled.
 */
package fileselector;

public interface FileSelectListener {
	public void fileSelectAction(String path);
}

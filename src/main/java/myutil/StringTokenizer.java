package myutil;

/**
 * Splits a string on any of the delimiter characters, skipping empty tokens, since CLDC has no
 * tokenizer of its own.
 */
public class StringTokenizer {
	private String str;
	private String delims;
	private int pos = 0;

	public StringTokenizer(String str, String delims) {
		this.str = str;
		this.delims = delims;
	}

	/**
	 * Moves pos past any delimiters, so it stands at the next token or at the end.
	 */
	private void skipDelims() {
		while (pos < str.length() && delims.indexOf(str.charAt(pos)) >= 0) {
			++pos;
		}
	}

	public boolean hasMoreTokens() {
		skipDelims();
		return pos < str.length();
	}

	public String nextToken() {
		skipDelims();
		int start = pos;
		while (pos < str.length() && delims.indexOf(str.charAt(pos)) < 0) {
			++pos;
		}
		return str.substring(start, pos);
	}
}

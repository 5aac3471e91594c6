/*
 * Immutable pair of a script body and its version, both set once in the constructor.
 */
package kr.co.solledor.sasapi.script;

/**
 * A script body received from the script server, with its version.
 */
public class CachedScript {
	private final String contents;
	private final String version;

	public CachedScript(String contents, String version) {
		this.contents = contents;
		this.version = version;
	}

	public String getContents() {
		return contents;
	}

	public String getVersion() {
		return version;
	}
}

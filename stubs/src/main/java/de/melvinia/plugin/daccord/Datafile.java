// Stands in for the system plugin's Datafile: the bytes of a file with its name, handed out as a download.
package de.melvinia.plugin.daccord;

public class Datafile {

	private final byte[] bytes;
	private final String name;

	public Datafile(byte[] bytes, String name) {
		this.bytes = bytes;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public byte[] getBytes() {
		return bytes;
	}
}

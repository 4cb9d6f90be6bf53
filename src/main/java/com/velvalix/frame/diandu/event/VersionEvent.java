/*
 * Holds one package-private version string, which stays null until setVersion is called.
 */
package com.velvalix.frame.diandu.event;

public class VersionEvent {
	
	String version;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}

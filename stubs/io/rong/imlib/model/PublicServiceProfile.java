// Stand-in for the RongCloud IM SDK (io.rong.imlib.model.PublicServiceProfile).
package io.rong.imlib.model;

public class PublicServiceProfile {
	private String name;

	public PublicServiceProfile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

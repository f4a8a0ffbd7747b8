// Stand-in for the old AdMob SDK's AdSize, which no registry here serves: only what the app uses.
package com.google.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize("SMART_BANNER");

	private final String name;

	private AdSize(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}

// Stand-in for the old AdMob SDK's AdRequest, which no registry here serves: it only records
// the test settings that the app gives it.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	final Set<String> testDevices = new HashSet<String>();
	boolean testing;

	public void addTestDevice(String device) {
		testDevices.add(device);
	}

	public void setTesting(boolean testing) {
		this.testing = testing;
	}
}

/*
 * Stand-in for the ad SDK's ad request, which no registry reached here serves: it carries
 * nothing and is sent nowhere. Only the members the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}

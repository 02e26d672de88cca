// Stand-in for the Google Mobile Ads request (an ad service); not the real one. It only keeps the
// test device ids the app names.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {

	final List<String> test_devices;

	private AdRequest(List<String> test_devices) {
		this.test_devices = test_devices;
	}

	public static class Builder {
		private final List<String> test_devices = new ArrayList<String>();

		public Builder addTestDevice(String deviceId) {
			test_devices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new ArrayList<String>(test_devices));
		}
	}
}

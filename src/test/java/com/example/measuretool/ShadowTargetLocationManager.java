package com.example.measuretool;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Android refuses the GpsStatus listener only to apps that target an SDK above 30; Robolectric's
 * shadow refuses adding and removing it on every SDK above 30. This one decides by the app's
 * target, as Android does.
 */
@Implements(LocationManager.class)
public class ShadowTargetLocationManager extends ShadowLocationManager {

	/**
	 * Decides by the app's targetSdkVersion rather than the SDK the test runs on, so an app
	 * targeting 30 or below keeps the GpsStatus listener even on a newer Robolectric SDK.
	 */
	private static void refuseAboveTargetR() {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
				> Build.VERSION_CODES.R) {
			throw new UnsupportedOperationException("GpsStatus APIs not supported");
		}
	}

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		refuseAboveTargetR();
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		refuseAboveTargetR();
	}
}

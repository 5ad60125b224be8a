package com.jallevex.mgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import com.jallevex.mgp.member.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class FacilityTest extends MgpCase {

	private ShadowLocationManager location() {
		return shadowOf((LocationManager) m_activity.getSystemService(Context.LOCATION_SERVICE));
	}

	private static Location fix(String provider, double latitude, double longitude) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		return fix;
	}

	@Test
	public void theNetworkProvidersLastLocationReachesTheEngineAtOnce() {
		location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		location().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 31.23456, 121.47891));
		input("facility update 0");
		assertEquals("onUpdate 0 31.23456 121.47891", lines("onUpdate").get(0));
	}

	@Test
	public void savePhotoWritesTheJpegOnExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		cacheFile("photo.jpg", MgpTestImages.jpeg(8, 6));
		input("set shot @photo.jpg\nfacility launch save_photo shot");
		File[] saved = new File(Environment.getExternalStorageDirectory(), "image").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), saved[0].getName().matches("ybx_\\d{14}\\.jpg"));
		assertEquals(m_activity.getString(R.string.save_success) + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
	}
}

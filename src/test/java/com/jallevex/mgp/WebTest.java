package com.jallevex.mgp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebTest extends MgpCase {

	@Test
	public void launchWebeOpensTheEmbeddedPage() {
		input("facility launch webe http://localhost/mgp-page");
		Intent intent = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(MgpWebActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		MgpWebActivity web = Robolectric.buildActivity(MgpWebActivity.class, intent).setup().get();
		ViewGroup content = (ViewGroup) web.findViewById(android.R.id.content);
		WebView view = (WebView) content.getChildAt(0);
		assertEquals("http://localhost/mgp-page", shadowOf(view).getLastLoadedUrl());
	}
}

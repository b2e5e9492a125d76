/*
 * When the server's host cannot be resolved, the first load ends in the German connection-failure
 * alert and leaves MainActivity.shuttles empty rather than null.
 */
package com.dalrevex.sst;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Run without the hosts file (its own surefire execution), so the server's name can't be resolved. */
public class OfflineTest extends AppTest {

	@Test
	public void unresolvedServerEndsInAlert() {
		startApp();
		assertEquals("Verbindung zum Server fehlgeschlagen!\nBitte sp\u00e4ter erneut versuchen",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, MainActivity.shuttles.size());
	}
}

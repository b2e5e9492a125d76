/*
 * Tests the Detail screen opened from MainActivity's lists against the served shuttles. It covers
 * the screen's texts and flyer logo, the save/delete toggle that keeps MainActivity.favoriten and
 * the database in step, a shuttle without districts, and the call action.
 */
package com.dalrevex.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DetailTest extends AppTest {

	/**
	 * Reads the names stored by DBZugriffHelper, so the asserts check the database and not only
	 * the in-memory favourites.
	 */
	private static List<String> savedNames() {
		List<String> ret = new ArrayList<String>();
		for (Shuttle s : DBZugriffHelper.getInstance(RuntimeEnvironment.getApplication()).getShuttles()) {
			ret.add(s.getName());
		}
		return ret;
	}

	@Test
	public void detailOfListedShuttleShowsItsDataAndFlyer() {
		MainActivity main = startApp();
		main.findViewById(R.id.main_tabbar_shuttle).performClick();
		// The logo is checked only after all five flyers are cached, so the result does not depend
		// on a download that is still running.
		waitFor(() -> ShuttleAdapter.flyer.size() == 5);
		// Row 1 of the unfiltered list, which is ordered by name, is Dolomiten Express.
		Detail detail = openShuttle(main, 1);
		assertEquals("Dolomiten Express", text(detail, R.id.detail_title));
		assertEquals("keine Bewertung vorhanden", text(detail, R.id.detail_rating));
		assertEquals("Fährt in folgenden Bezirken: \nBrixen, Gadertal, Klausen", text(detail, R.id.detail_bezirke));
		assertNotNull(((ImageView) detail.findViewById(R.id.detail_logo)).getDrawable());
	}

	@Test
	public void savedFavouriteIsListedAfterFreshStartAndSaveButtonToggles() throws Exception {
		Detail detail = openShuttle(startApp(), 3);
		detail.findViewById(R.id.detail_save).performClick();
		assertEquals(R.drawable.delete, background(detail, R.id.detail_save));

		// restart clears the statics but not the database, so the favourite can only come back
		// from storage.
		restart();
		MainActivity main = startApp();
		main.findViewById(R.id.main_tabbar_favorites).performClick();
		ListView list = main.findViewById(R.id.main_top_list);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		detail = opened(main, Detail.class);
		assertEquals("Pustertal Bus", text(detail, R.id.detail_title));
		assertEquals("keine Bewertung vorhanden", text(detail, R.id.detail_rating));
		assertEquals("Fährt in folgenden Bezirken: \nBruneck, Hochpustertal, Ahrntal", text(detail, R.id.detail_bezirke));
		assertEquals(R.drawable.delete, background(detail, R.id.detail_save));

		detail.findViewById(R.id.detail_save).performClick();
		assertEquals(R.drawable.save, background(detail, R.id.detail_save));
		// One tap removes the favourite both in memory and in the database; the next tap stores it
		// again.
		assertEquals(0, MainActivity.favoriten.size());
		assertEquals(List.of(), savedNames());
		detail.findViewById(R.id.detail_save).performClick();
		assertEquals(1, MainActivity.favoriten.size());
		assertEquals(List.of("Pustertal Bus"), savedNames());
	}

	@Test
	public void favouriteWithNoDistrictsOpens() {
		// Inserted before launch with an empty district list, so Detail must print the heading
		// with nothing after it.
		DBZugriffHelper.getInstance(RuntimeEnvironment.getApplication())
				.hinzufuegenShuttle(new Shuttle(7, "Neu", "0", new ArrayList<String>(), 0, "x"));
		MainActivity main = startApp();
		main.findViewById(R.id.main_tabbar_favorites).performClick();
		shadowOf((ListView) main.findViewById(R.id.main_top_list)).performItemClick(0);
		assertEquals("Fährt in folgenden Bezirken: \n", text(opened(main, Detail.class), R.id.detail_bezirke));
	}

	@Test
	public void menuSaveAndDeleteKeepTheFavouriteOnce() {
		Detail detail = openShuttle(startApp(), 0);
		shadowOf(detail).clickMenuItem(R.id.save);
		// Saving twice must not add a duplicate, either in memory or in the database.
		shadowOf(detail).clickMenuItem(R.id.save);
		assertEquals(1, MainActivity.favoriten.size());
		assertEquals(List.of("Alpen Shuttle"), savedNames());
		shadowOf(detail).clickMenuItem(R.id.delete);
		assertEquals(0, MainActivity.favoriten.size());
		assertEquals(List.of(), savedNames());
	}

	@Test
	public void callButtonAndMenuDialTheShuttle() {
		Detail detail = openShuttle(startApp(), 0);
		detail.findViewById(R.id.detail_call).performClick();
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Both the button and the menu item fire ACTION_CALL with the shuttle's telephone number
		// as a tel URI.
		assertEquals("tel:0471123456", call.getDataString());
		shadowOf(detail).clickMenuItem(R.id.anrufen);
		assertEquals("tel:0471123456", shadowOf(detail).getNextStartedActivity().getDataString());
	}
}

/*
 * Tests MainActivity against the served shuttles. It covers the start page and tab switching, and
 * the district choice that is saved to the settings file and filters the list. It also covers
 * flyer loading and row recycling in ShuttleAdapter, search, reload, rotation, empty server
 * replies, the settings page's intents and the Italian locale. Lists are read through their
 * adapters, so rows that are not laid out still count.
 */
package com.dalrevex.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

	/**
	 * Reads names through the adapter rather than through child views, so rows off screen are
	 * included.
	 */
	private static List<String> names(ListView list) {
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ret.add(((Shuttle) list.getAdapter().getItem(i)).getName());
		}
		return ret;
	}

	/**
	 * Returns the raw settings file; it throws FileNotFoundException when the app never wrote the
	 * file.
	 */
	private static String settings() throws Exception {
		return new String(RuntimeEnvironment.getApplication().openFileInput(MainActivity.FILENAME).readAllBytes());
	}

	@Test
	public void startsOnSettingsWithOneRowPerDistrictCheckedAsSaved() throws Exception {
		// Written before launch as if an earlier run had chose districts 3 and 18. Each index is
		// followed by a slash, as the "2/" written after a tap in a later test shows.
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(MainActivity.FILENAME, 0)) {
			out.write("3/18/".getBytes());
		}
		MainActivity main = startApp();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_settings).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_top_list).getVisibility());
		ListView districts = main.findViewById(R.id.main_bezirk_list);
		// One row per district, 19 in all, each labelled by Shuttle.getBezirk for its index and
		// checked only if that index was saved.
		assertEquals(19, districts.getAdapter().getCount());
		for (int i = 0; i < 19; i++) {
			View row = districts.getAdapter().getView(i, null, districts);
			assertEquals(Shuttle.getBezirk(i), ((TextView) row.findViewById(R.id.bezirk_item_label)).getText());
			int image = drawable(((ImageView) row.findViewById(R.id.bezirk_item_image)).getDrawable());
			assertEquals(i == 3 || i == 18 ? R.drawable.check : R.drawable.uncheck, image);
		}
		main.findViewById(R.id.main_tabbar_shuttle).performClick();
		// With districts 3 and 18 saved, only the shuttles serving at least one of them are
		// listed.
		assertEquals(List.of("Pustertal Bus", "Vinschgau Shuttle"), names(main.findViewById(R.id.main_top_list)));
	}

	@Test
	public void tabsSwitchPages() {
		MainActivity main = startApp();
		ListView list = main.findViewById(R.id.main_top_list);
		main.findViewById(R.id.main_tabbar_shuttle).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_settings).getVisibility());
		// On the shuttle tab the list shows all five served shuttles, because no district is
		// saved.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(R.drawable.shuttlebuttonselected, background(main, R.id.main_tabbar_shuttle));
		assertEquals(R.drawable.favbutton, background(main, R.id.main_tabbar_favorites));

		main.findViewById(R.id.main_tabbar_favorites).performClick();
		// No favourite has been saved in this test, so the same list widget shows zero rows on the
		// favourites tab.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(R.drawable.shuttlebutton, background(main, R.id.main_tabbar_shuttle));
		assertEquals(R.drawable.favbuttonselect, background(main, R.id.main_tabbar_favorites));
		assertEquals(R.drawable.setbutton, background(main, R.id.main_tabbar_settings));

		main.findViewById(R.id.main_tabbar_settings).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_settings).getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());
		assertEquals(R.drawable.setbuttonselected, background(main, R.id.main_tabbar_settings));
	}

	@Test
	public void shuttleTabListsServedShuttlesWithFlyers() {
		MainActivity main = startApp();
		main.findViewById(R.id.main_tabbar_shuttle).performClick();
		ListView list = main.findViewById(R.id.main_top_list);
		assertEquals(List.of("Alpen Shuttle", "Dolomiten Express", "Etsch Taxi", "Pustertal Bus", "Vinschgau Shuttle"), names(list));
		// Only laid-out rows exist as child views, hence the check that there is at least one.
		// Each of them must show a drawable 120 pixels wide.
		waitFor(() -> ShuttleAdapter.flyer.size() == 5);
		assertTrue(list.getChildCount() > 0);
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView flyer = list.getChildAt(i).findViewById(R.id.item_image);
			assertEquals(120, flyer.getDrawable().getIntrinsicWidth());
		}
	}

	@Test
	public void tappedDistrictIsSavedAndFiltersTheList() throws Exception {
		MainActivity main = startApp();
		ListView districts = main.findViewById(R.id.main_bezirk_list);
		// Tapping row 2 checks it, rewrites the settings file as "2/" and starts a filtered load;
		// waitForLoad lets that load end before the tab is read.
		shadowOf(districts).performItemClick(2);
		assertEquals(R.drawable.check, drawable(((ImageView) districts.getChildAt(2).findViewById(R.id.bezirk_item_image)).getDrawable()));
		assertEquals("2/", settings());
		waitForLoad();
		main.findViewById(R.id.main_tabbar_shuttle).performClick();
		assertEquals(List.of("Dolomiten Express"), names(main.findViewById(R.id.main_top_list)));

		// After restart the choice is read back from the file into MainActivity.bezirke, and the
		// filter still applies.
		restart();
		main = startApp();
		assertTrue(MainActivity.bezirke.get(2));
		main.findViewById(R.id.main_tabbar_shuttle).performClick();
		assertEquals(List.of("Dolomiten Express"), names(main.findViewById(R.id.main_top_list)));

		shadowOf(districts = main.findViewById(R.id.main_bezirk_list)).performItemClick(2);
		// Unchecking the only district leaves an empty file, and the load without a filter brings
		// back all five shuttles.
		assertEquals("", settings());
		waitForLoad();
		assertEquals(5, MainActivity.shuttles.size());

		// a quick second tap starts a second load before the first has ended
		shadowOf(districts).performItemClick(2);
		// The two taps leave the district unchecked, so the full list must result whichever of the
		// overlapping loads ends last.
		shadowOf(districts).performItemClick(2);
		waitForLoad();
		assertEquals(5, MainActivity.shuttles.size());
	}

	@Test
	public void shuttleTabKeepsItsListWhenTheScreenTurns() {
		// Built through the controller so that recreate can rebuild the activity as on a
		// configuration change; the shuttle tab must come back with its five rows.
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
		waitForLoad();
		app.get().findViewById(R.id.main_tabbar_shuttle).performClick();
		app.recreate();
		assertEquals(5, ((ListView) app.get().findViewById(R.id.main_top_list)).getAdapter().getCount());
	}

	@Test
	public void recycledRowShowsTheCachedFlyerOfItsNewShuttle() {
		MainActivity main = startApp();
		// A second adapter over the same list shares the static flyer cache with the app's own
		// adapter.
		ShuttleAdapter adapter = new ShuttleAdapter(main, MainActivity.shuttles);
		Bitmap cached = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		// Only shuttle 1's flyer is seeded: shuttle 0's must be downloaded, while shuttle 1's must
		// come straight from the cache.
		ShuttleAdapter.flyer.put(MainActivity.shuttles.get(1).getBildurl(), cached);
		View row = adapter.getView(0, null, main.findViewById(R.id.main_top_list));
		// Passing row as the convertView reuses the view built for shuttle 0. Waiting for two
		// cached flyers lets shuttle 0's download finish, and the assertSame then shows that the
		// late download did not overwrite the recycled row.
		adapter.getView(1, row, main.findViewById(R.id.main_top_list));
		waitFor(() -> ShuttleAdapter.flyer.size() == 2);
		assertSame(cached, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.item_image)).getDrawable()).getBitmap());
	}

	@Test
	public void emptyRepliesGiveNoShuttlesOrNoDistricts() throws Exception {
		MainActivity main = startApp();
		// under /empty/ every page answers nothing; elsewhere bezirke.php alone does
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			byte[] body = (path.startsWith("/empty/") || path.endsWith("bezirke.php") ? ""
					: "[{\"sid\":7,\"name\":\"Neu\",\"telefon\":\"0\",\"bildurl\":\"x\"}]").getBytes();
			// A length of -1 tells the HttpExchange that no body follows, which is how the empty
			// replies are produced.
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/";
		try {
			// The loaders are called directly and fill the static lists before returning. An empty
			// reply must give an empty list, and an empty district reply must give an empty
			// district list.
			main.doGetJson(url + "empty/");
			assertEquals(0, MainActivity.shuttles.size());
			main.doGetSearchJson(url + "empty/");
			assertEquals(0, MainActivity.searchShuttles.size());
			main.doGetJson(url);
			assertEquals(List.of(), MainActivity.shuttles.get(0).getBezirke());
			main.doGetSearchJson(url);
			assertEquals(List.of(), MainActivity.searchShuttles.get(0).getBezirke());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void searchListsMatchesAndDoneShowsThePageAgain() {
		MainActivity main = startApp();
		main.findViewById(R.id.main_tabbar_shuttle).performClick();
		ListView list = main.findViewById(R.id.main_top_list);
		EditText field = main.findViewById(R.id.main_search_input);
		field.setText("shuttle");
		main.findViewById(R.id.main_search_button).performClick();
		waitForLoad();
		// The match ignores case: "shuttle" finds two of the five names.
		assertEquals(List.of("Alpen Shuttle", "Vinschgau Shuttle"), names(list));
		assertEquals("Done", text(main, R.id.main_search_button));

		// The same button ends the search: it clears the field, relabels itself and the list
		// returns to all five shuttles.
		main.findViewById(R.id.main_search_button).performClick();
		assertEquals("", field.getText().toString());
		assertEquals("Search", text(main, R.id.main_search_button));
		assertEquals(5, list.getAdapter().getCount());
	}

	@Test
	public void tapOnSearchResultOpensThatShuttle() {
		MainActivity main = startApp();
		main.findViewById(R.id.main_tabbar_shuttle).performClick();
		((EditText) main.findViewById(R.id.main_search_input)).setText("vinschgau");
		main.findViewById(R.id.main_search_button).performClick();
		waitForLoad();
		shadowOf((ListView) main.findViewById(R.id.main_top_list)).performItemClick(0);
		Detail detail = opened(main, Detail.class);
		assertEquals("Vinschgau Shuttle", text(detail, R.id.detail_title));
	}

	@Test
	public void reloadLoadsTheListAgain() {
		MainActivity main = startApp();
		List<Shuttle> before = MainActivity.shuttles;
		// The reload item shows a progress dialog at once, and when it ends MainActivity.shuttles
		// is a new list object.
		shadowOf(main).clickMenuItem(R.id.reload);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitForLoad();
		assertNotSame(before, MainActivity.shuttles);
		assertEquals(5, MainActivity.shuttles.size());
	}

	@Test
	public void settingsButtonsProposeByMailAndShowMyRatings() {
		MainActivity main = startApp();
		// The propose button wraps a mailto SENDTO intent in a chooser. The ratings button opens
		// the rating page for this device's Build.SERIAL with ACTION_VIEW.
		main.findViewById(R.id.main_settings_voschlagen).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("shuttle@shuttle-data.example", mail.getData().getSchemeSpecificPart());

		main.findViewById(R.id.main_settings_bewertungen).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.shuttle-data.example/shuttle/bewertung.php?user=" + Build.SERIAL, view.getDataString());
	}

	@Test
	@Config(qualifiers = "it")
	public void italianTextsAndDrawablesWhenNotGerman() {
		MainActivity main = startApp();
		// The it qualifier makes MainActivity.de false, so the texts, district names and drawables
		// of every screen switch to Italian.
		assertFalse(MainActivity.de);
		assertEquals("Ricerca di Shuttle nei seguenti distretti", text(main, R.id.main_settings_bezirk_label));
		assertEquals(R.drawable.proporre, background(main, R.id.main_settings_voschlagen));
		assertEquals(R.drawable.valutazioni, background(main, R.id.main_settings_bewertungen));
		assertEquals(R.drawable.impbuttondselected, background(main, R.id.main_tabbar_settings));
		assertEquals("Alta Pusteria", Shuttle.getBezirk(6));

		main.findViewById(R.id.main_tabbar_favorites).performClick();
		assertEquals(R.drawable.favoritibuttonselect, background(main, R.id.main_tabbar_favorites));
		// openShuttle switches to the shuttle tab itself, so the favourites click above only
		// serves the background check.
		Detail detail = openShuttle(main, 0);
		assertEquals("Nessuna valutazione disponibile", text(detail, R.id.detail_rating));
		assertTrue(text(detail, R.id.detail_bezirke).startsWith("Circola nei seguenti distretti: \nBolzano-Montagna"));
		assertEquals(R.drawable.chiamare, background(detail, R.id.detail_call));
		assertEquals(R.drawable.valutare, background(detail, R.id.detail_bewertungen));
		assertEquals(R.drawable.salvare, background(detail, R.id.detail_save));
		// Saving switches the button to the Italian delete drawable.
		detail.findViewById(R.id.detail_save).performClick();
		assertEquals(R.drawable.eliminare, background(detail, R.id.detail_save));

		detail.findViewById(R.id.detail_bewertungen).performClick();
		Rating rating = opened(detail, Rating.class);
		assertEquals("Valutare", text(rating, R.id.rating_title));
		assertEquals(R.drawable.invia, background(rating, R.id.rating_send));
	}
}

/*
 * Tests the Rating screen reached from Detail. It covers star choice and the character count, and
 * sending a rating. It checks the average the list reports after a reload, the refusal of a second
 * rating from the same device, and the my-ratings page that shows what was sent.
 */
package com.dalrevex.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RatingTest extends AppTest {

	/** Opens Rating from the Detail of the shuttle at this row, as a user does. */
	private static Rating openRating(MainActivity main, int row) {
		Detail detail = openShuttle(main, row);
		detail.findViewById(R.id.detail_bewertungen).performClick();
		return opened(detail, Rating.class);
	}

	private static void send(Rating rating) {
		rating.findViewById(R.id.rating_send).performClick();
		// Returns only after the send's progress dialog has closed, so the reply has been handled
		// before the asserts.
		waitForLoad();
	}

	@Test
	public void sentRatingChangesTheAverageAndASecondIsRefused() {
		MainActivity main = startApp();
		Rating rating = openRating(main, 2);
		rating.findViewById(R.id.rating_star4).performClick();
		// Star 4 is lit and star 5 stays dark.
		assertEquals(R.drawable.star, drawable(((ImageButton) rating.findViewById(R.id.rating_star4)).getDrawable()));
		assertEquals(R.drawable.starblack, drawable(((ImageButton) rating.findViewById(R.id.rating_star5)).getDrawable()));
		((EditText) rating.findViewById(R.id.editText)).setText("Sehr gut");
		// The count follows the typed text: "Sehr gut" has 8 characters.
		assertEquals("8", text(rating, R.id.rating_count));
		// a quick second tap sends again before the first reply is in
		rating.findViewById(R.id.rating_send).performClick();
		// However many sends go out, only one rating per shuttle and user is kept, so the average
		// after reload is exactly 4.0.
		send(rating);
		assertTrue(rating.isFinishing());

		shadowOf(main).clickMenuItem(R.id.reload);
		waitForLoad();
		assertEquals("Etsch Taxi", MainActivity.shuttles.get(2).getName());
		assertEquals(4.0, MainActivity.shuttles.get(2).getRating(), 0);

		// The same device rates the same shuttle again; the refusal shows an alert, and the screen
		// stays open.
		Rating again = openRating(main, 2);
		send(again);
		assertEquals("Du hast diesen Shuttle-Dienst bereits bewertet!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(again.isFinishing());
	}

	@Test
	public void myRatingsPageListsTheRating() throws Exception {
		MainActivity main = startApp();
		Rating rating = openRating(main, 4);
		rating.findViewById(R.id.rating_star2).performClick();
		((EditText) rating.findViewById(R.id.editText)).setText("Zu spät");
		send(rating);

		main.findViewById(R.id.main_tabbar_settings).performClick();
		main.findViewById(R.id.main_settings_bewertungen).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		String page;
		// The page is fetched from the server with the intent's URL, which carries this device's
		// user parameter.
		try (InputStream in = new URL(view.getDataString()).openStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		// Two stars appear as two star entities, and the umlaut in the text must survive the
		// form's encoding and the page's UTF-8.
		assertTrue(page, page.contains("<b>Vinschgau Shuttle</b> &#9733;&#9733; (2/5) Zu spät"));
	}
}

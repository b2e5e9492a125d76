/*
 * Lets the user rate one shuttle service, whose id arrives as the int extra "nummer", with one to
 * five stars and a free text whose length is shown live. Tapping send starts a PostTask, which
 * shows a progress dialog and calls doPostRating on a background thread. doPostRating reads the
 * rating and shuttle fields and the input text, sends them as a form POST and returns the response
 * body. Back on the UI thread, the body is parsed as an int: 1062 shows an "already rated" alert
 * and 1 closes the activity.
 */
package com.dalrevex.sst;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class Rating extends Activity {

	/* variables */
	private Button senden = null;
	private TextView countT = null;
	private TextView title = null;
	private TextView beschreibung = null;
	private EditText input = null;
	private ImageButton star1 = null;
	private ImageButton star2 = null;
	private ImageButton star3 = null;
	private ImageButton star4 = null;
	private ImageButton star5 = null;
	/**
	 * Starts at 1, so sending without touching a star sends rating 1. The star1 handler only
	 * darkens stars 2 to 5, and no handler changes star1's own image.
	 */
	private int rating = 1;
	/**
	 * Sent as "sid". It keeps -1, the getIntExtra default, when the extra is missing.
	 */
	private int shuttle = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rating);

		/* Suchen der Elemente */
		senden = (Button) findViewById(R.id.rating_send);
		countT = (TextView) findViewById(R.id.rating_count);
		input = (EditText) findViewById(R.id.editText);
		star1 = (ImageButton) findViewById(R.id.rating_star1);
		star2 = (ImageButton) findViewById(R.id.rating_star2);
		star3 = (ImageButton) findViewById(R.id.rating_star3);
		star4 = (ImageButton) findViewById(R.id.rating_star4);
		star5 = (ImageButton) findViewById(R.id.rating_star5);
		title = (TextView) findViewById(R.id.rating_title);
		beschreibung = (TextView) findViewById(R.id.rating_note);

		/* Get Data */
		shuttle = getIntent().getIntExtra("nummer", -1);

		// A negative id means the extra was absent. finish() only schedules the close, so the rest
		// of onCreate still runs and all listeners are set.
		if (shuttle < 0) {
			finish();
		}

		/* Anpassung auf Sprache */
		if (!MainActivity.de) {
			title.setText("Valutare");
			beschreibung.setText("Descrizione");
			senden.setBackgroundResource(R.drawable.invia);
		}

		/* Zeichenzaehler */
		TextWatcher txwatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Shows the full text length after every change, whether typed or pasted. For example,
			// typing "abc" shows 3 and deleting one character shows 2.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				countT.setText(String.valueOf(s.length()));
			}

			public void afterTextChanged(Editable s) {
			}
		};

		input.addTextChangedListener(txwatcher);

		/* Send Button */
		senden.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap starts a new PostTask, so two quick taps send two posts, each with its
				// own dialog.
				new PostTask().execute("http://www.shuttle-service.example/shuttle/rating.php");
			}
		});

		/** Stars **/
		star1.setOnClickListener(new View.OnClickListener() {
			// Each star handler sets rating to its own number n, lights stars 2 to n and darkens
			// the rest. For example, star3 gives rating 3 with stars 2 and 3 lit and stars 4 and 5
			// black.
			public void onClick(View v) {
				/* update rating */
				rating = 1;
				/* update star drawable */
				star2.setImageResource(R.drawable.starblack);
				star3.setImageResource(R.drawable.starblack);
				star4.setImageResource(R.drawable.starblack);
				star5.setImageResource(R.drawable.starblack);
			}
		});

		star2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/* update rating */
				rating = 2;
				/* update star drawable */
				star2.setImageResource(R.drawable.star);
				star3.setImageResource(R.drawable.starblack);
				star4.setImageResource(R.drawable.starblack);
				star5.setImageResource(R.drawable.starblack);
			}
		});

		star3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/* update rating */
				rating = 3;
				/* update star drawable */
				star2.setImageResource(R.drawable.star);
				star3.setImageResource(R.drawable.star);
				star4.setImageResource(R.drawable.starblack);
				star5.setImageResource(R.drawable.starblack);
			}
		});

		star4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/* update rating */
				rating = 4;
				/* update star drawable */
				star2.setImageResource(R.drawable.star);
				star3.setImageResource(R.drawable.star);
				star4.setImageResource(R.drawable.star);
				star5.setImageResource(R.drawable.starblack);
			}
		});

		star5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/* update rating */
				rating = 5;
				/* update star drawable */
				star2.setImageResource(R.drawable.star);
				star3.setImageResource(R.drawable.star);
				star4.setImageResource(R.drawable.star);
				star5.setImageResource(R.drawable.star);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rating, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed here and does nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Connection **/

	public String doPostRating(String url) {
		// Stays "" if any caught exception occurs or the response is null. onPostExecute then
		// parses it as 0, so nothing is shown.
		String ret = "";
		HttpClient httpclient = new DefaultHttpClient();
		// Connection setup fails after 10000 ms. Only the connect timeout is set, not a read
		// timeout.
		HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);
		HttpPost http = new HttpPost(url);

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			// Four form fields are sent: rating (1 to 5), the typed text, sid (the shuttle id) and
			// user, which is the device's Build.SERIAL.
			nameValuePairs.add(new BasicNameValuePair("rating", "" + rating));
			nameValuePairs.add(new BasicNameValuePair("text", input.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("sid", "" + shuttle));
			nameValuePairs.add(new BasicNameValuePair("user", "" + Build.SERIAL));
			http.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// A blocking network call, so it must run off the UI thread, as it does from
			// doInBackground.
			HttpResponse response = httpclient.execute(http);
			if (response != null) {
				ret = EntityUtils.toString(response.getEntity());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private class PostTask extends AsyncTask<String, Void, String> {

		/**
		 * Each send keeps its own progress dialog, so a second quick tap on send neither closes
		 * the first one's dialog nor finds it gone.
		 */
		private ProgressDialog dialog = null;

		protected void onPreExecute() {
			Log.d("WB", "pre");
			// Runs on the UI thread before doInBackground. The dialog is kept in this task's field
			// and dismissed in onPostExecute.
			dialog = ProgressDialog.show(Rating.this, "Sending...", "Sending Data to SHUTTLESVC");
		}

		protected String doInBackground(String... urls) {
			// Only the first URL passed to execute is used.
			return doPostRating(urls[0]);
		}

		protected void onPostExecute(String ret) {
			Log.d("WB", "Response: " + ret);
			dialog.dismiss();
			dialog = null;

			// empty or non-numeric response (e.g. no connection) is ignored
			int returnValue = 0;
			try {
				// A body of "1" gives 1. An empty or non-numeric body throws, is caught and leaves
				// 0, so the activity stays open with no message.
				returnValue = Integer.parseInt(ret);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// Meldungen
			if (returnValue == 1062) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(Rating.this);
				alertDialog.setTitle("Fehler");
				alertDialog.setMessage("Du hast diesen Shuttle-Dienst bereits bewertet!");
				alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();
			} else if (returnValue == 1) {
				// Verlassen, da eingetragen wurde
				finish();
			}
		}
	}

}

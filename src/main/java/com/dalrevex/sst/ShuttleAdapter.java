package com.dalrevex.sst;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * List adapter for shuttles that loads each flyer image once per URL and keeps it in the shared
 * static cache.
 */
public class ShuttleAdapter extends ArrayAdapter<Shuttle> {
	
	/**
	 * Static, so all adapters share one counter of finished downloads that were still shown; it
	 * goes back to 0 when it reaches the item count.
	 */
	static int count = 0;
	/**
	 * Static, so cached bitmaps outlive a single adapter and are reused when a new adapter is
	 * created.
	 */
	protected static Hashtable<String, Bitmap> flyer = null;

	public ShuttleAdapter(Activity context, ArrayList<Shuttle> shuttles) {
		super(context, R.layout.shuttle_item, shuttles);
		
		// Erstellen des Speichers
		if (this.flyer == null) {
			this.flyer = new Hashtable<String, Bitmap>();
		}
		
	}

	// Eigene View erstellen
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = convertView;

		// Erstellen des Speichers
		if (this.flyer == null) {
			this.flyer = new Hashtable<String, Bitmap>();
		}
		
		ShuttleHolder holder;

		// Erstellen einer neuen View,
		// wenn keine verfuegbar oder der inflater
		if (ret == null) {
			// Erstellen der View
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			ret = inflater.inflate(R.layout.shuttle_item, parent, false);

			// Suchen aller Elemente
			holder = new ShuttleHolder();
			holder.name = (TextView) ret.findViewById(R.id.item_name);
			holder.image = (ImageView) ret.findViewById(R.id.item_image);
			holder.view = (RelativeLayout) ret.findViewById(R.id.item_view);

			// ablegen in der View
			ret.setTag(holder);
		} else {
			// Auslesen bei gesetztem Tag
			holder = (ShuttleHolder) ret.getTag();
		}

		// Suchen des Eventobjektes
		Shuttle shuttle = getItem(position);

		// Setzen des Eventobjektes
		holder.s = shuttle;

		// Name
		holder.name.setText(shuttle.getName());

		// Reset leave space
		holder.image.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));

		// Marks which URL this row expects now, so a download started for an earlier use of the
		// row is not drawn here, whether or not the new image is cached.
		holder.url = shuttle.getBildurl();

		// Pruefen auf Inhalt
		if (!this.flyer.containsKey(shuttle.getBildurl())) {
			// Nothing here tracks running downloads, so binding an uncached URL again starts
			// another download.
			new DownloadImageTask(holder).execute(shuttle.getBildurl());
		} else {
			// Image
			holder.image.setImageBitmap(this.flyer.get(shuttle.getBildurl()));
			holder.image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			// Valid only after the WRAP_CONTENT params above are set, because the cast needs
			// RelativeLayout params. The margins are in pixels.
			RelativeLayout.LayoutParams rel = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
			rel.setMargins(20, 10, 5, 10);
			holder.view.invalidate();
		}

		return ret;
	}

	// Klasse zur Holdung der Views
	private class ShuttleHolder {
		TextView name = null;
		ImageView image = null;
		String url = null;
		RelativeLayout view = null;
		Shuttle s = null;
	}

	// Laden der Flyer in Hintergrund unabhaengig von den Eventobjekten
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ShuttleHolder holder;
		String urldisplay = null;

		public DownloadImageTask(ShuttleHolder holder) {
			this.holder = holder;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Kept for onPostExecute, which compares it with the row's current URL and uses it as
			// the cache key.
			urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return bitmap;
		}

		// Setzen des Flyers
		protected void onPostExecute(Bitmap result) {
			count++;

			// Zugewiesene URL
			if (holder.url.equals(urldisplay)) {
				// A failed download gives null, which clears the image but still gives it wrap
				// size and margins.
				holder.image.setImageBitmap(result);
				holder.image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				RelativeLayout.LayoutParams rel = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
				rel.setMargins(20, 10, 5, 10);
				holder.view.invalidate();
				
				// Ende erreicht
				if (count == getCount()) {
					count = 0;
				}
			}

			// Asynchronen Speicher erstellen
			if (flyer == null) {
				flyer = new Hashtable<String, Bitmap>();
			}

			// Gueltig
			if (result != null) {
				flyer.put(urldisplay, result);
			}
		}
	}

}

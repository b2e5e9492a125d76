/*
 * Shows one shuttle, taken by index from one of MainActivity's static lists, with German or
 * Italian text depending on MainActivity.de. The screen lets the user call the shuttle, open the
 * Rating screen, and save or remove the shuttle. Saving and removing always change three things
 * together: the database row through DBZugriffHelper, the MainActivity.favoriten list and the fav
 * flag with its button image. The flag decides which of the two actions a later tap performs, so
 * these three must stay in step.
 */
package com.dalrevex.sst;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Activity, die die Detailansicht eines Shuttle zeigt
 */
public class Detail extends Activity {

    /**
     * Titel des Shuttle
     */
    private TextView title = null;
    /**
     * Flyer des Shuttle
     */
    private ImageView logo = null;
    /**
     * Bewertung des Shuttle
     */
    private TextView rating = null;
    /**
     * Bezirke, in denen das Shuttle fährt als String
     */
    private TextView bezirk = null;
    /**
     * Shuttle bewerten Button
     */
    private Button bewerten = null;
    /**
     * Shuttle speichern Button
     */
    private Button speichern = null;
    /**
     * Button zum anrufen
     */
    private Button call = null;
    /**
     * Gibt an, ob das aktuelle Shuttle gespeichert ist oder nicht
     */
    private boolean fav = false;
    /**
     * Aktuelles Shuttle
     */
    protected Shuttle shuttle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        title = (TextView)findViewById(R.id.detail_title);
        logo = (ImageView)findViewById(R.id.detail_logo);
        rating = (TextView)findViewById(R.id.detail_rating);
        bezirk = (TextView)findViewById(R.id.detail_bezirke);
        bewerten = (Button)findViewById(R.id.detail_bewertungen);
        speichern = (Button)findViewById(R.id.detail_save);
        call = (Button)findViewById(R.id.detail_call);
        // nummer is a position in the chosen list, not a shuttle number. When the extra is missing
        // it defaults to -1, and the screen closes at once.
        int nummer = getIntent().getIntExtra("nummer", -1);
        if(nummer < 0) {
            finish();
            return;
        }
        // The "search" and "fav" extras only choose which list the index points into.
        fav = getIntent().getBooleanExtra("fav", false);
        Log.d("WB", "FAV"+fav);
        if(getIntent().getBooleanExtra("search", false)) {
            shuttle = MainActivity.searchShuttles.get(nummer);
        } else if(!fav) {
            shuttle = MainActivity.shuttles.get(nummer);
        } else {
            shuttle = MainActivity.favoriten.get(nummer);
        }
        // The saved state comes from whether favoriten holds this shuttle, so a shuttle opened
        // from the search or main list shows as saved if it is stored.
        fav = MainActivity.favoriten.contains(shuttle);
        String bezirke;
        if(MainActivity.de) {
            // A rating of 0 or below is shown as "no rating".
            if (shuttle.getRating() > 0) {
                rating.setText("Bewertung: " + shuttle.getRating());
            } else {
                rating.setText("keine Bewertung vorhanden");
            }
            bezirke = "Fährt in folgenden Bezirken: \n";
        } else {
            if (shuttle.getRating() > 0) {
                rating.setText("Valutazione: " + shuttle.getRating());
            } else {
                rating.setText("Nessuna valutazione disponibile");
            }
            bezirke = "Circola nei seguenti distretti: \n";
            // The Italian button images are set only here. In German the buttons keep the
            // backgrounds the layout gives them.
            call.setBackgroundResource(R.drawable.chiamare);
            bewerten.setBackgroundResource(R.drawable.valutare);
            speichern.setBackgroundResource(R.drawable.salvare);
        }

        // For a saved shuttle the save button shows the delete image instead, so that it works as
        // a remove button.
        if(fav) {
            if(MainActivity.de) {
                Log.d("WB", "de");
                speichern.setBackgroundResource(R.drawable.delete);
            } else {
                Log.d("WB", "it");
                speichern.setBackgroundResource(R.drawable.eliminare);
            }
        } else {
            Log.d("WB", "???");
        }
        title.setText(shuttle.getName());
        // Each stored district code is parsed to an int and turned into its name. For codes
        // ["3","7"] the text ends with the name for 3, then ", ", then the name for 7, with no
        // comma after the last.
        for(int i = 0; i < shuttle.getBezirke().size(); i++) {
            int x = Integer.parseInt(shuttle.getBezirke().get(i));
            if(i == shuttle.getBezirke().size() - 1) {
                bezirke += Shuttle.getBezirk(x);
            } else {
                bezirke += Shuttle.getBezirk(x) + ", ";
            }
        }
        bezirk.setText(bezirke);

        // The logo is set only when ShuttleAdapter has already cached a bitmap under this image
        // URL. Otherwise the layout's default image stays.
        if(ShuttleAdapter.flyer.containsKey(shuttle.getBildurl())) {
            logo.setImageBitmap(ShuttleAdapter.flyer.get(shuttle.getBildurl()));
        }

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number  = shuttle.getTelefon();
                // ACTION_CALL starts the call directly without showing the dialer, and Android
                // requires the CALL_PHONE permission for this.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+number));
                startActivity(callIntent);
            }
        });
        bewerten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Detail.this, Rating.class);
                intent.putExtra("nummer", shuttle.getNummer());
                // Passes the shuttle's own number, not the list index, to the Rating screen.
                startActivityForResult(intent, R.layout.activity_rating);
            }
        });
        speichern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The branch reads the old value of fav, and the flag is flipped only at the end.
                // Each tap therefore alternates between delete and insert.
                if(fav) {
                    DBZugriffHelper.getInstance(Detail.this).loeschenShuttle(shuttle);
                    if(MainActivity.de) {
                        speichern.setBackgroundResource(R.drawable.save);
                    } else {
                        speichern.setBackgroundResource(R.drawable.salvare);
                    }
                    MainActivity.favoriten.remove(shuttle);
                } else {
                    DBZugriffHelper.getInstance(Detail.this).hinzufuegenShuttle(shuttle);
                    if(MainActivity.de) {
                        speichern.setBackgroundResource(R.drawable.delete);
                    } else {
                        speichern.setBackgroundResource(R.drawable.eliminare);
                    }
                    MainActivity.favoriten.add(shuttle);
                }
                fav = !fav;
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Does the same as the call button.
        if (id == R.id.anrufen) {
            String number  = shuttle.getTelefon();
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:"+number));
            startActivity(callIntent);
            return true;
        }
        // Delete acts only when the shuttle is saved, and save acts only when it is not. Repeated
        // menu taps therefore cannot delete twice or insert a duplicate row.
        if(id == R.id.delete && fav) {
            DBZugriffHelper.getInstance(this).loeschenShuttle(shuttle);
            speichern.setBackgroundResource(MainActivity.de ? R.drawable.save : R.drawable.salvare);
            MainActivity.favoriten.remove(shuttle);
            fav = false;
        }
        if(id == R.id.save && !fav) {
            DBZugriffHelper.getInstance(this).hinzufuegenShuttle(shuttle);
            speichern.setBackgroundResource(MainActivity.de ? R.drawable.delete : R.drawable.eliminare);
            MainActivity.favoriten.add(shuttle);
            fav = true;
        }
        // Every item, including a handled save or delete, also goes on to the default handling.
        return super.onOptionsItemSelected(item);
    }
}

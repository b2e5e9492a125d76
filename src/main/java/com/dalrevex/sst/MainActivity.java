/*
 * Shows one of three views chosen by currentPage: a shuttle list, a favourites list and a settings
 * page where bezirke flags are switched on or off. The flags are saved as text in a private file
 * and sent to the server as a filter. LoadShuttleJsonTask runs doGetJson in the background to
 * refill the static shuttles list, and LoadSearchJsonTask runs doGetSearchJson to refill
 * searchShuttles. Each task then wraps its list in a ShuttleAdapter on the UI thread. The lists
 * and flags are static, so a recreated activity reuses them without reloading. loadBezirke must
 * run before any load, because getBezirkString reads the bezirke flags.
 */
package com.dalrevex.sst;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity{
	protected static final String FILENAME = "sst.txt";
	/**
	 * Base address for every request; script names such as data.php are appended directly, so the
	 * value must end with a slash.
	 */
	protected static final String datapath = "http://www.shuttle-data.example/shuttle/";
	
	/**
	 * Values used by loadPage: 1 is the shuttle list, 2 the favourites, 3 the settings page. It is
	 * static, so the chosen page survives recreation, and it starts on settings.
	 */
	private static int currentPage = 3;
	/*Aktuell angezeigte Ansicht*/
	
	protected static ArrayList<Shuttle> shuttles = null;
	/*Liste der geladenen Shuttles*/
	
	protected static ArrayList<Shuttle> searchShuttles = null;
	/*Liste der Gesuchten Shuttles*/
	
	protected static ArrayList<Shuttle> favoriten =null;
	/*Liste der Favoriten*/
	
	protected static ArrayList<Boolean> bezirke=null;
	/*Liste der Bezirke die angezeigt werden sollen*/
	
	public static boolean de=false;
	/**
	 * Set to 1 by either background loader when a network or I/O error occurs. The next
	 * onPostExecute reads it, shows an alert and resets it to 0. It is static and shared by both
	 * task types.
	 */
	private static int error=0;
	
	private Button shuttletab=null;
	private Button favtab=null;
	private Button settab=null;
	/*Tabbar Buttons Ansicht*/
	private ListView list=null;
	/*ListView in der die entweder die Shuttles oder die Favoriten angezeigt werden*/
	private Button searchButton=null;
	private EditText search=null;
	private LinearLayout searchView=null;
	/*Elemente für die Suchfunktion*/
	private LinearLayout setView=null;
	/*Layout der Einstellungsseite*/
	private ListView bezirkList=null;
	private Button vorschlagen=null;
	private Button bewertungen=null;
	private TextView bezirkLabel=null;
	/*Elemente der Einstellungsseite*/
	
	private String bezirkString=null;
	/*String mit allen Bezirken die gefiltert werden sollen*/
	
	private ShuttleAdapter sAdapter=null;
	private ShuttleAdapter searchAdapter=null;
	/**
	 * fAdapter wraps the favoriten list; onActivityResult builds a new one each time another
	 * activity returns.
	 */
	private ShuttleAdapter fAdapter=null;
	/*Adapter für Shuttles, Suche und Favoriten*/
	
	private boolean fav=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        /*Initialisieren*/
        shuttletab = (Button) findViewById(R.id.main_tabbar_shuttle);
        favtab = (Button) findViewById(R.id.main_tabbar_favorites);
        settab = (Button) findViewById(R.id.main_tabbar_settings);
        list = (ListView) findViewById(R.id.main_top_list);
        searchButton = (Button) findViewById(R.id.main_search_button);
        search = (EditText) findViewById(R.id.main_search_input);
        setView = (LinearLayout) findViewById(R.id.main_settings);
        searchView = (LinearLayout) findViewById(R.id.main_search_view);
        bezirkList = (ListView) findViewById(R.id.main_bezirk_list);
        vorschlagen = (Button) findViewById(R.id.main_settings_voschlagen);
        bewertungen = (Button) findViewById(R.id.main_settings_bewertungen);
        bezirkLabel = (TextView) findViewById(R.id.main_settings_bezirk_label);

        // The same list object is kept in the static field and passed to fAdapter.
        favoriten=DBZugriffHelper.getInstance(this).getShuttles();

        fAdapter = new ShuttleAdapter(this,favoriten);
        
        // Only a default locale whose display name is exactly "Deutsch" sets de; every other
        // language gets the alternative button drawables and label text.
        if(Locale.getDefault().getDisplayLanguage().equals("Deutsch")) {
           de=true;
           Log.d("WB","DE");
        }
        else {
        	de=false;
        	vorschlagen.setBackgroundResource(R.drawable.proporre);
        	bewertungen.setBackgroundResource(R.drawable.valutazioni);
        	bezirkLabel.setText("Ricerca di Shuttle nei seguenti distretti");
        	Log.d("WB","IT");
        }
        
        /*Laden der Bezirke und Shuttles*/
        if(bezirke==null) {	
        	// bezirke is static, so the flags are read from the file only when the process first
        	// creates this activity.
        	loadBezirke();
        }
        if(shuttles==null) {	
        		bezirkString="";
          		LoadShuttleJsonTask task=new LoadShuttleJsonTask();
        		// Runs asynchronously; sAdapter stays unset until the task's onPostExecute builds
        		// it.
        		task.execute(datapath);			 
        }
        else {
        	// shuttles survived from an earlier instance, so it is shown again without a network
        	// request.
        	sAdapter=new ShuttleAdapter(this,shuttles);
        }
        loadPage();
        
        list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int number,
					long id) {
				// Only the clicked position is passed. The "fav" and "search" extras record
				// whether the list was showing the favourites or the search adapter when it was
				// clicked.
				Intent in = new Intent(MainActivity.this, Detail.class);
                in.putExtra("nummer", number);
                if(list.getAdapter()==fAdapter){
                	in.putExtra("fav", true);
                }
                if(list.getAdapter()==searchAdapter){
                	in.putExtra("search", true);
                }
                // A layout id serves as the request code; onActivityResult does not check it.
                startActivityForResult(in, R.layout.shuttle_item);
			}
		});
        
        bezirkList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int number,
					long id) {
				// Flips the flag at the clicked position; positions 0 to 18 match the indexes
				// created in loadBezirke. The row image is updated directly, the flags are saved,
				// and the whole list is reloaded with the new filter.
				bezirke.set(number, bezirke.get(number)? false : true);
				ImageView bild=(ImageView) view.findViewById(R.id.bezirk_item_image);
				if(bezirke.get(number)) bild.setImageResource(R.drawable.check);
				else bild.setImageResource(R.drawable.uncheck);
				saveBezirke();
				LoadShuttleJsonTask task=new LoadShuttleJsonTask();
    			task.execute(datapath);	
			}
		}); 
        
        vorschlagen.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				        "mailto","shuttle@shuttle-data.example", null));
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, "Shuttle Vorschlagen");
				startActivity(Intent.createChooser(email, "Shuttle vorschlagen"));
			}
		});
        
        bewertungen.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				  // The device's Build.SERIAL is sent as the user parameter of the rating page.
				  String url = "http://www.shuttle-data.example/shuttle/bewertung.php?user="+Build.SERIAL;
				  Intent i = new Intent(Intent.ACTION_VIEW);
				  i.setData(Uri.parse(url));
				  startActivity(i);
			}
		});
        
        shuttletab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Each tab only sets currentPage and lets loadPage redraw; while a search is
				// active, loadPage leaves the list on pages 1 and 2 unchanged.
				currentPage=1;
				loadPage();
			}
		});
        
        favtab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				currentPage=2;
				loadPage();
			}
		});
        
        settab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				currentPage=3;
				loadPage();
			}
		});
        
        searchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// fav is true while search results are shown. A click then ends the search: the
				// flag is cleared first so that loadPage restores the current tab's adapter. The
				// button text and input are also reset.
				if(fav) {
					fav=fav ? false : true;
					loadPage();
					searchButton.setText("Search");
					search.setText("");
				}
				else{
					// The flag is set before the task starts, so tab clicks during the search do
					// not replace the search results.
					fav= fav ? false : true;
					LoadSearchJsonTask task=new LoadSearchJsonTask();
	    			task.execute(datapath);
	    			searchButton.setText("Done");
				}
			}
		});
        
    }
    
    /**
     * Every case first sets the three tab backgrounds, using the de-specific drawables. Cases 1
     * and 2 do nothing while fav is true, so only currentPage changes. Case 3 ignores fav and
     * hides the list. Any other value changes nothing.
     */
    private void loadPage() {
    	switch (currentPage) {
		case 1:
			if(!fav) {
				if(de){
					shuttletab.setBackgroundResource(R.drawable.shuttlebuttonselected);
					favtab.setBackgroundResource(R.drawable.favbutton);
					settab.setBackgroundResource(R.drawable.setbutton);
				}
				else {
					shuttletab.setBackgroundResource(R.drawable.shuttlebuttonselected);
					favtab.setBackgroundResource(R.drawable.favoritibutton);
					settab.setBackgroundResource(R.drawable.impbutton);
				}
				// INVISIBLE hides the view but keeps its layout space.
				setView.setVisibility(View.INVISIBLE);
				searchView.setVisibility(View.VISIBLE);
				list.setVisibility(View.VISIBLE);
				// If the first load has not finished, sAdapter is still null and the list stays
				// empty until LoadShuttleJsonTask sets it.
				list.setAdapter(sAdapter);
			}
			break;
		case 2:
			if(!fav) {
				if(de){
					shuttletab.setBackgroundResource(R.drawable.shuttlebutton);
					favtab.setBackgroundResource(R.drawable.favbuttonselect);
					settab.setBackgroundResource(R.drawable.setbutton);
				}
				else {
					shuttletab.setBackgroundResource(R.drawable.shuttlebutton);
					favtab.setBackgroundResource(R.drawable.favoritibuttonselect);
					settab.setBackgroundResource(R.drawable.impbutton);
				}
				searchView.setVisibility(View.VISIBLE);
				list.setVisibility(View.VISIBLE);
				setView.setVisibility(View.INVISIBLE);
				list.setAdapter(fAdapter);
			}
			break;
		case 3:
			if(de){
				shuttletab.setBackgroundResource(R.drawable.shuttlebutton);
				favtab.setBackgroundResource(R.drawable.favbutton);
				settab.setBackgroundResource(R.drawable.setbuttonselected);
			}
			else {
				shuttletab.setBackgroundResource(R.drawable.shuttlebutton);
				favtab.setBackgroundResource(R.drawable.favoritibutton);
				settab.setBackgroundResource(R.drawable.impbuttondselected);
			}
			setView.setVisibility(View.VISIBLE);
			searchView.setVisibility(View.INVISIBLE);
			list.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
    }
    
    /**
     * Runs on the task's background thread and gives its result only through the static
     * searchShuttles; the returned list is always new and empty. The query is the current input
     * text, URL-encoded as UTF-8.
     */
    public ArrayList<HashMap<String, String>> doGetSearchJson(String url) {
    	JSONArray json = new JSONArray();
    	JSONObject obj=null;
    	Log.d("WB","Start Search Loading");
    	// The list is replaced before any request, so a failed search leaves an empty list rather
    	// than the previous results.
    	searchShuttles=new ArrayList<Shuttle>();
    	try {
    		HttpClient client = new DefaultHttpClient();  
    		HttpGet request = new HttpGet();
    		bezirkString=getBezirkString(false);
    		String urlData=url+"search.php?search="+URLEncoder.encode(search.getText().toString(), "UTF-8");
    		request.setURI(new URI(urlData));
    		Log.d("WB", urlData);
    		HttpResponse response = client.execute(request);
    	    BufferedReader in = new BufferedReader
    	      (new InputStreamReader(response.getEntity().getContent()));  
    	    String line ="";
    	    Log.d("WB","Bezirk"+bezirkString);
    	    // Each non-empty line is parsed as a complete JSON array and overwrites the previous
    	    // one, so only the last non-empty line counts. An empty body leaves json empty, which
    	    // gives zero results.
    	    while ((line = in.readLine()) != null){
    	        if (line != null){
    	        	Log.d("WB","Shuttles\n"+line);
    	        	if(line.length()>0) {
    	        		json= new JSONArray(line);
    	        	}
    	        }
    	    }
    	    
    	    ArrayList<String> bezirke=null;
    	    for(int i=0;i<json.length();i++){
		    	JSONObject c=json.getJSONObject(i);
		    	Shuttle shuttle = new Shuttle(c);
		    	searchShuttles.add(shuttle);
		    	
		    	/*Bezirke des Shuttles laden*/
		    	JSONArray json2=null;
	    		// Each result needs one more request for its bezirke, so n results mean n + 1
	    		// sequential requests.
	    		client = new DefaultHttpClient();  
	    		request = new HttpGet();
	    		urlData=url+"bezirke.php?shuttle="+shuttle.getNummer();
	    		request.setURI(new URI(urlData));
	    		Log.d("WB", urlData);
	    		response = client.execute(request);
	    	    in = new BufferedReader
	    	      (new InputStreamReader(response.getEntity().getContent())); 
	    	    while ((line = in.readLine()) != null){
	    	        if (line != null){
	    	        	Log.d("WB","Bezirke\n"+line);
	    	        	if(line.length()>0) {
	    	        		json2= new JSONArray(line);
	    	        	}
	    	        }
	    	    }
	    	    // With an empty body the shuttle stays in the list, but setBezirke is never called
	    	    // for it.
	    	    if(json2==null) continue;
	    	    // Only the first object is read; its "bezirke" text is split on "/", so "3/7"
	    	    // becomes the strings "3" and "7".
	    	    obj = json2.getJSONObject(0);
	    	    String[] bez=obj.getString("bezirke").split("/");
	    	    bezirke=new ArrayList<String>();
	    	    for(int j=0;j<bez.length;j++) {
	    	    	bezirke.add(bez[j]);
	    	    }
	    	    
		    	shuttle.setBezirke(bezirke);
		    }
    	} catch (UnknownHostException e){
    		error=1;
    	} catch (JSONException e) {
    		Log.d("WB","Error: \n\n\n"+e.toString()+"\n\n\n\n");
    	} catch (URISyntaxException e) {
    		Log.d("WB","Error: \n\n\n"+e.toString()+"\n\n\n\n");
		} catch (IllegalStateException e) {
			Log.d("WB","Error: \n\n\n"+e.toString()+"\n\n\n\n");
		} catch (IOException e) {
			error=1;
			Log.d("WB","Error: \n\n\n"+e.toString()+"\n\n\n\n");
		}
		return new ArrayList<HashMap<String, String>>();
    }
    
    /**
     * Same flow as doGetSearchJson, but it fills the static shuttles list from data.php filtered
     * by the selected bezirke. The returned mylist is never filled.
     */
    public ArrayList<HashMap<String, String>> doGetJson(String url) {
    	JSONArray json = new JSONArray();
    	JSONObject obj=null;
    	Log.d("WB","Start Loading");
    	ArrayList<HashMap<String, String>> mylist=new ArrayList<HashMap<String, String>>();
    	shuttles=new ArrayList<Shuttle>();
    	try {
    		HttpClient client = new DefaultHttpClient();  
    		HttpGet request = new HttpGet();
    		bezirkString=getBezirkString(false);
    		// The parameter is the comma form from getBezirkString, for example "2,5", or empty
    		// when no flag is set; it is appended without encoding.
    		String urlData=url+"data.php?bezirk="+bezirkString;
    		request.setURI(new URI(urlData));
    		Log.d("WB", urlData);
    		HttpResponse response = client.execute(request);
    	    BufferedReader in = new BufferedReader
    	      (new InputStreamReader(response.getEntity().getContent()));  
    	    String line ="";
    	    Log.d("WB","Bezirk"+bezirkString);
    	    while ((line = in.readLine()) != null){
    	        if (line != null){
    	        	Log.d("WB","Shuttles\n"+line);
    	        	if(line.length()>0) {
    	        		json= new JSONArray(line);
    	        	}
    	        }
    	    }
    	    Log.d("WB","Sollten sein "+json.length());
    	    ArrayList<String> bezirke=null;
    	    for(int i=0;i<json.length();i++){
		    	JSONObject c=json.getJSONObject(i);
		    	Shuttle shuttle = new Shuttle(c);
		    	shuttles.add(shuttle);
		    	
		    	/*Bezirke des Shuttles laden*/
		    	JSONArray json2=null;
	    		client = new DefaultHttpClient();  
	    		request = new HttpGet();
	    		urlData=url+"bezirke.php?shuttle="+shuttle.getNummer();
	    		request.setURI(new URI(urlData));
	    		response = client.execute(request);
	    	    in = new BufferedReader
	    	      (new InputStreamReader(response.getEntity().getContent())); 
	    	    while ((line = in.readLine()) != null){
	    	        if (line != null){
	    	        	if(line.length()>0) {
	    	        		json2= new JSONArray(line);
	    	        	}
	    	        }
	    	    }
	    	    if(json2==null) continue;
	    	    obj = json2.getJSONObject(0);
	    	    String[] bez=obj.getString("bezirke").split("/");
	    	    bezirke=new ArrayList<String>();
	    	    for(int j=0;j<bez.length;j++) {
	    	    	bezirke.add(bez[j]);
	    	    }
	    	    
		    	shuttle.setBezirke(bezirke);
		    }
    	} catch(UnknownHostException e) {
    		error=1;
    	} catch (JSONException e) {
    		Log.d("WB","Error: \n\n\n"+e.toString()+"\n\n\n\n");
    	} catch (URISyntaxException e) {
    		Log.d("WB","Error: \n\n\n"+e.toString()+"\n\n\n\n");
		} catch (IllegalStateException e) {
			Log.d("WB","Error: \n\n\n"+e.toString()+"\n\n\n\n");
		} catch (IOException e) {
			error=1;
			Log.d("WB","Error: \n\n\n"+e.toString()+"\n\n\n\n");
		}
		return mylist;
    }
    
    /**
     * Lists the indexes of true flags in one of two formats. With flags at 2 and 5, forSettings
     * gives "2/5/" for the file and otherwise "2,5" for the request. With no flags set, both
     * return "".
     */
    public String getBezirkString(boolean forSettings) {
    	String bez="";
    	for(int i=0;i<bezirke.size();i++) {
    		if(bezirke.get(i)==true){
    			if(forSettings){
    				bez+=i+"/";
    			}
    			else {
    				if(bez.length()!=0){
    					bez+=","+i;
    				}
        			else
        				bez+=i;
    			}
    		}
    	}
    	return bez;
    }
    
    /**
     * Overwrites the file with the slash format that loadBezirke parses.
     */
    public void saveBezirke() {
    	String bez=getBezirkString(true);
    	writeToSettings(bez);
    	
    }
    
    /**
     * Builds 19 false flags, then sets the ones named in the file. A missing file makes
     * getSettings return null, and an empty file is then written. Splitting "2/5/" yields "2" and
     * "5" because the trailing empty part is dropped. The result is also bound to bezirkList.
     */
    public void loadBezirke() {
    	String set=getSettings();
    	bezirke=new ArrayList<Boolean>();
    	// The fixed count of 19 sets both the rows in bezirkList and the highest index, 18, that
    	// can be sent to the server.
    	for(int i=0;i<19;i++){
    		bezirke.add(false);
    	}
    	if(set==null)
    	{
    		set="";
    		writeToSettings(set);
    	}
    	else {
    		int i=0;
    		String[] bez=set.split("/");
    		// Splitting an empty string yields one empty part; parseInt rejects it, and the empty
    		// catch skips it like any other non-numeric part.
    		for(i=0;i<bez.length;i++) {
    			try{
    				bezirke.set(Integer.parseInt(bez[i]),true);
    			}catch(NumberFormatException e) {}
    		}
    	}
    	BezirkAdapter bezirkAdapter = new BezirkAdapter(this, bezirke);
        bezirkList.setAdapter(bezirkAdapter);
    }
    
    
    
    /**
     * Joins all lines without separators. Returns null when the file is missing or reading fails,
     * and an empty string for an empty file.
     */
    private String getSettings() {
    	 String ret = null;
    	 try {
    	  InputStream inputStream = openFileInput(FILENAME);
    	  if ( inputStream != null ) {
    	   InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
    	   BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
    	   String receiveString = "";
    	   StringBuilder stringBuilder = new StringBuilder();
    	   while ( (receiveString = bufferedReader.readLine()) != null ) {
    	    stringBuilder.append(receiveString);
    	   }
    	   inputStream.close();
    	   ret = stringBuilder.toString();
    	  }
    	 }
    	 catch (FileNotFoundException e) {
    	  
    	 } catch (IOException e) {
    	  
    	 }
    	 
    	 return ret;
    	}
    
    private void writeToSettings(String data) {
    	Log.d("WB","Write: "+data);
    	try {
    	      // MODE_PRIVATE replaces the file's whole content on every call; a failed write is
    	      // only logged.
    	      OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(FILENAME, Context.MODE_PRIVATE));
    	      outputStreamWriter.write(data);
    	      outputStreamWriter.close();
    	    }
    	    catch (IOException e) {
    	     Log.e("WB", "File write failed: " + e.toString());
    	    } 
    }
    
    /**
     * Runs after any started activity returns, whatever its request or result code. It wraps the
     * same favoriten list in a new adapter and shows it only if the favourites page is current.
     */
    @Override
    protected void onActivityResult(int requestCode, 
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fAdapter = new ShuttleAdapter(this,favoriten);
        if(currentPage==2){
        	list.setAdapter(fAdapter);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       boolean ret = true;
       // Reloads the shuttle list with the current bezirke filter, the same way a bezirk click
       // does.
       if(item.getItemId() == R.id.reload) {
    	   LoadShuttleJsonTask task=new LoadShuttleJsonTask();
 			task.execute(datapath);
       } else {
          ret = super.onOptionsItemSelected(item);
       }
       return ret;
    }
    
    /**
     * The progress dialog opens on the UI thread before doGetJson runs in the background.
     * onPostExecute ignores the returned list and builds sAdapter from the static shuttles list.
     */
    private class LoadShuttleJsonTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {
    	private ProgressDialog dialog=null;
        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(MainActivity.this, "Loading...", "Loading Data from Server");
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
            return doGetJson(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> mylist) {
        	sAdapter=new ShuttleAdapter(MainActivity.this, shuttles);  
        	Log.d("WB", "Count: "+shuttles.size());
            dialog.dismiss();
            // Page 1 gets the new shuttle adapter even while search results are shown, page 2 gets
            // the favourites adapter again, and page 3 leaves the hidden list unchanged.
            switch (currentPage) {
			case 1:
				list.setAdapter(sAdapter);
				break;
			case 2:
				list.setAdapter(fAdapter);
				break;

			default:
				break;
			}
            Log.d("WB","fehler"+error);
            // The alert's OK handler is empty and only closes it; error is reset so the next load
            // starts clear.
            if(error==1) {
            	AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
            	alertDialog.setTitle("Fehler");
            	alertDialog.setMessage("Verbindung zum Server fehlgeschlagen!\nBitte sp\u00e4ter erneut versuchen");
                alertDialog.setPositiveButton("OK", 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                alertDialog.show(); 
            	error=0;
            }
        }
    }
    
    /**
     * Shows the search results in the list whatever page is current; on the settings page the list
     * stays invisible. The error handling is the same as in the shuttle task.
     */
    private class LoadSearchJsonTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {
    	private ProgressDialog dialog=null;
        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(MainActivity.this, "Loading...", "Loading Data from Server");
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
            return doGetSearchJson(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> mylist) {
        	searchAdapter=new ShuttleAdapter(MainActivity.this, searchShuttles);  
			list.setAdapter(searchAdapter);
            dialog.dismiss();
            Log.d("WB","fehler"+error);
            if(error==1) {
            	AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
            	alertDialog.setTitle("Fehler");
            	alertDialog.setMessage("Verbindung zum Server fehlgeschlagen!\nBitte sp\u00e4ter erneut versuchen");
                alertDialog.setPositiveButton("OK", 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                alertDialog.show(); 
            	error=0;
            }
        }
    }
}

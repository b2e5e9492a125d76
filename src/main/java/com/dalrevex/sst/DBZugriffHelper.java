/*
 * Stores shuttles in a local SQLite table named shuttles, and is reached through one shared helper
 * from getInstance. Detail calls hinzufuegenShuttle and loeschenShuttle when the user saves or
 * removes a shuttle, and getShuttles reads every stored row back as Shuttle objects. Each of these
 * methods opens a writable database and closes it again in its finally block. Both write methods
 * return 0 on success and -1 for a null shuttle, a SQLite error or, for deletes, a row count other
 * than one. reset drops the table and creates it again.
 */
package com.dalrevex.sst;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

/**
 * A SQLiteOpenHelper that creates the shuttles table and runs the saved-shuttle queries.
 */
public class DBZugriffHelper extends SQLiteOpenHelper {

    /**
     * Dient zur Identifizierung in Log-Nachrichten
     */
    private static final String TAG = DBZugriffHelper.class.getSimpleName();
    /**
     * Dateiname der Datenbank
     */
    private static final String DATENBANK_NAME = "events.db";
    /**
     * Version der Datenbank
     */
    private static final int DATENBANK_VERSION = 1;
    /**
     * Löscht die Shuttle-Tabelle
     */
    private static String DROP_SHUTTLES = "DROP TABLE IF EXISTS shuttles;";
    /**
     * Erzeugt die Shuttle-Tabelle
     */
    private static String CREATE_SHUTTLES ="CREATE TABLE shuttles( "+
          "  nummer INTEGER NOT NULL PRIMARY KEY,"+
            "  name VARCHAR(80) NOT NULL, tel VARCHAR(10) NOT NULL, bez VARCHAR(60) NOT NULL, rating double, url VARCHAR(200) NOT NULL );";
    /**
     * The one shared helper, set on the first call to getInstance.
     */
    private static DBZugriffHelper instance = null;

    /**
     * Konstruktor
     * @param context Übergeordnete Activity
     */
    private DBZugriffHelper(Context context) {
        super(context, DATENBANK_NAME, null, DATENBANK_VERSION);
    }

    /**
     * Builds the helper on the first call and hands back that same object on every later call,
     * whatever context is passed then.
     */
    public static DBZugriffHelper getInstance(Context context) {
        if(instance==null) {
            instance = new DBZugriffHelper(context);
        }
        return instance;
    }

    /**
     * Only logs, so raising DATENBANK_VERSION leaves the existing table and its rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() gestartet");
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, so the table is
     * created once per install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SHUTTLES);
        Log.d(TAG, "DB angelegt");
    }

    /**
     * Löscht die Shuttle-Tabelle und legt sie neu an
     */
    public void reset() {
        // Removes every stored shuttle, because the table is dropped before it is created again.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(DROP_SHUTTLES);
        db.execSQL(CREATE_SHUTTLES);
    }

    /**
     * Gibt alle Shuttles in der Datenbank zurück
     * @return Liste der Shuttles
     */
    public ArrayList<Shuttle> getShuttles() {
        ArrayList<Shuttle> ret = new ArrayList<Shuttle>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = this.getWritableDatabase();
            // SELECT * returns the columns in the order of CREATE_SHUTTLES: nummer, name, tel,
            // bez, rating, url. The indices used below rely on that order.
            c = db.rawQuery("SELECT *" +
                    "   FROM shuttles ORDER BY nummer DESC;", null);
            while (c.moveToNext()) {
                // Districts are stored as one comma-separated string, for example "3,7" becomes
                // the list ["3", "7"], and "" the empty list.
                String[] bezirke = c.getString(3).isEmpty() ? new String[0] : c.getString(3).split(",");
                ArrayList<String> bez = new ArrayList<String>();
                for(int i = 0; i < bezirke.length; i++) {
                    bez.add(bezirke[i]);
                }
                // Maps column 0 to nummer, 1 to name, 2 to tel, 3 to the district list, 4 to
                // rating and 5 to url, matching the Shuttle constructor.
                ret.add(new Shuttle(c.getInt(0), c.getString(1), c.getString(2),
                       bez, c.getDouble(4), c.getString(5)));
            }
        } catch(SQLiteException e) {
            // On a SQLite error the rows read so far are still returned, so callers get a partial
            // or empty list and no exception.
            Log.d(TAG, "Fehler in getShuttles(): " +e.getMessage());
        } finally {
           try {c.close();} catch (Exception e) {}
           try {db.close();} catch (Exception e) {}
        }
        if(ret != null) {
            Log.d(TAG, "getShuttles() erfolgreich");
        }
        // Reihenfolge umkehren, damit die Liste aufsteigend nach Nummer sortiert ist
        ArrayList<Shuttle> help = new ArrayList<Shuttle>();
        // The query sorts descending, so this loop turns it ascending: nummers read as 9, 5, 2
        // come back as 2, 5, 9.
        for(int i = ret.size()-1; i >= 0; i--) {
                help.add(ret.get(i));
        }
        ret = help;
        return ret;
    }

    /**
     * Führt ein neues Shuttle in die Datenbank ein
     * @param s Hinzuzufügendes Shuttle
     * @return Exitcode
     */
    public int hinzufuegenShuttle(Shuttle s) {
        int ret = 0;
        // A null shuttle returns -1 without opening the database.
        if (s == null) {
            ret = -1;
        }
        else {
            SQLiteDatabase db = null;
            try {
                db = this.getWritableDatabase();
                ContentValues werte = new ContentValues(4);
                werte.put("nummer", s.getNummer());
                werte.put("name", s.getName());
                werte.put("tel", s.getTelefon());
                werte.put("rating", s.getRating());
                werte.put("bez", s.getBezirkString());
                werte.put("url", s.getBildurl());
                // nummer is the primary key, so inserting a shuttle whose nummer is already stored
                // throws a constraint exception, which is a SQLiteException. The catch below turns
                // it into -1.
                db.insertOrThrow("shuttles", null, werte);
            } catch (SQLiteException e) {
                Log.d(TAG, "Fehler in hinzufuegenShuttle(): " + e.getMessage());
                ret = -1;
            } finally {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
        if(ret == 0) {
            Log.d(TAG,"hinzufuegenShuttle() erfolgreich");
        }
        return ret;
    }

    /**
     * Löscht ein Shuttle aus der Datenbank
     * @param s Zu löschendes Shuttle
     * @return Exitcode
     */
    public int loeschenShuttle(Shuttle s) {
        int ret = 0;
        if (s == null) {
            ret = -1;
        }
        else {
            SQLiteDatabase db = null;
            try {
                db = this.getWritableDatabase();
                // Since nummer is the primary key, at most one row can match. A shuttle that is
                // not stored deletes 0 rows, and the method returns -1.
                int anzahl = db.delete("shuttles", "nummer = ?",
                        new String[]{String.valueOf(s.getNummer())});
                if (anzahl != 1) {
                    ret = -1;
                }
            } catch (SQLiteException e) {
                Log.d(TAG, "Fehler in loeschenShuttle(): " + e.getMessage());
                ret = -1;
            } finally {
                try {
                    db.close();
                } catch (Exception e) {
                }
            }
        }
        if(ret == 0) {
            Log.d(TAG,"loeschenShuttle() erfolgreich");
        }
        return ret;
    }

}

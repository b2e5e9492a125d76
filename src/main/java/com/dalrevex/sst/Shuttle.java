/*
 * Holds one shuttle service: number, name, phone, district list, average rating and image URL. It
 * is built either from explicit values or from a JSON object with keys sid, name, telefon, bildurl
 * and ratingAVG. Equality and hashing use only name and phone, so two entries with different
 * numbers but the same name and phone count as equal. getBezirk maps a district index 0 to 18 to
 * its German or Italian name, following MainActivity.de.
 */
package com.dalrevex.sst;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Shuttle {

	/** Variablen **/
	private int nummer;
	private String name = null;
	private String telefon = null;
	/**
	 * Always an empty list after the JSON constructor. getBezirkString needs it to be non-null.
	 */
	private ArrayList<String> bezirke = null;
	/**
	 * Average rating, or 0 when the JSON gives none.
	 */
	private double rating;
	private String bildurl = null;

	/** Konstruktor **/
	public Shuttle(int nr, String n, String t, ArrayList<String> b,
			double r, String url) {
		this.nummer = nr;
		this.name = n;
		this.telefon = t;
		this.bezirke = b;
		this.rating = r;
		this.bildurl = url;
	}

	/**
	 * A missing sid, name, telefon or bildurl makes getInt or getString throw JSONException to the
	 * caller. Only the rating is allowed to be absent.
	 */
	public Shuttle(JSONObject o) throws JSONException {
		this.nummer = o.getInt("sid");
		this.name = o.getString("name");
		this.telefon = o.getString("telefon");
		this.bildurl = o.getString("bildurl");
		this.bezirke = new ArrayList<String>();

		// rating may be null
		try {
			// getDouble throws when the key is missing or its value is not a number, such as JSON
			// null. The catch then stores 0.
			this.rating = o.getDouble("ratingAVG");
		} catch (JSONException j) {
			this.rating = 0;
		}
	}

	/** Equals **/
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Shuttle shuttle = (Shuttle) o;

		// name and telefon must be non-null here, or equals throws NullPointerException. nummer,
		// rating, bezirke and bildurl play no part.
		if (!name.equals(shuttle.name))
			return false;
		if (!telefon.equals(shuttle.telefon))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields as equals, so equal shuttles get equal hashes: name's hash
		// times 31 plus telefon's hash.
		int result = name.hashCode();
		result = 31 * result + telefon.hashCode();
		return result;
	}

	public int getNummer() {
		return nummer;
	}

	public void setNummer(int nummer) {
		this.nummer = nummer;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTelefon() {
		return telefon;
	}

	public void setTelefon(String telefon) {
		this.telefon = telefon;
	}

	/**
	 * Returns the stored list itself, so a caller's changes to it change this shuttle.
	 */
	public ArrayList<String> getBezirke() {
		return this.bezirke;
	}

	public String getBezirkString() {
		String ret = "";
		// Joins the entries with commas, for example ["3", "7"] gives "3,7", as
		// DBZugriffHelper.getShuttles splits them. An empty list gives "".
		for (int i = 0; i < this.bezirke.size(); i++) {
			ret += (i > 0 ? "," : "") + this.bezirke.get(i);
		}
		return ret;
	}
	
	/**
	 * Both switches list districts in the same order, so an index names the same district in
	 * either language. An index outside 0 to 18 returns "".
	 */
	public static String getBezirk(int x) {
		String ret = "";

		// The language is read each time this is called, so results follow later changes to
		// MainActivity.de.
		if (MainActivity.de) {
			switch (x) {
			case 0:
				ret = "Bozen-Berg";
				break;
			case 1:
				ret = "Bozen-Land";
				break;
			case 2:
				ret = "Brixen";
				break;
			case 3:
				ret = "Bruneck";
				break;
			case 4:
				ret = "Deutschnonsberg";
				break;
			case 5:
				ret = "Gadertal";
				break;
			case 6:
				ret = "Hochpustertal";
				break;
			case 7:
				ret = "Klausen";
				break;
			case 8:
				ret = "Lana";
				break;
			case 9:
				ret = "Meran";
				break;
			case 10:
				ret = "Mittelvinschgau";
				break;
			case 11:
				ret = "Obervinschgau";
				break;
			case 12:
				ret = "Passeier";
				break;
			case 13:
				ret = "Ahrntal";
				break;
			case 14:
				ret = "Schlern";
				break;
			case 15:
				ret = "Sterzing";
				break;
			case 16:
				ret = "Ulten";
				break;
			case 17:
				ret = "Unterland";
				break;
			case 18:
				ret = "Untervinschgau";
				break;
			}
		} else {
			switch (x) {
			case 0:
				ret = "Bolzano-Montagna";
				break;
			case 1:
				ret = "Bolzano";
				break;
			case 2:
				ret = "Bressanone";
				break;
			case 3:
				ret = "Brunico";
				break;
			case 4:
				ret = "Alta Val di Non";
				break;
			case 5:
				ret = "Val Badia";
				break;
			case 6:
				ret = "Alta Pusteria";
				break;
			case 7:
				ret = "Chiusa";
				break;
			case 8:
				ret = "Lana";
				break;
			case 9:
				ret = "Merano";
				break;
			case 10:
				ret = "Val Venosta Centro";
				break;
			case 11:
				ret = "Alta Val Venosta";
				break;
			case 12:
				ret = "Passiria";
				break;
			case 13:
				ret = "Valle Aurina";
				break;
			case 14:
				ret = "Sciliar";
				break;
			case 15:
				ret = "Vipiteno";
				break;
			case 16:
				ret = "Ultimo";
				break;
			case 17:
				ret = "Bassa Atesina";
				break;
			case 18:
				ret = "Val Venosta di sotto";
				break;
			}
		}

		return ret;
	}

	public void setBezirke(ArrayList<String> bezirke) {
		this.bezirke = bezirke;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public String getBildurl() {
		return this.bildurl;
	}

	public void setBildurl(String bildurl) {
		this.bildurl = bildurl;
	}
}

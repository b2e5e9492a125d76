package com.dalrevex.sst;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Adapter für alle Bezirke
 */
public class BezirkAdapter extends ArrayAdapter<Boolean> {
    static int count = 0;
    /**
     * Zwischenspeicher für Bilder
     */
    private Hashtable<String, Bitmap> flyer = null;

    /**
     * Konstruktor
     * @param context Übergeordnete Activity
     * @param bools Auswahlstatus je Bezirk
     */
    public BezirkAdapter(Activity context, ArrayList<Boolean> bools) {
        super(context, R.layout.bezirk_item, bools);
        flyer = new Hashtable<String, Bitmap>();
    }

    /**
     * Passt die Ansicht an, wird regelmäßig aufgerufen
     * @param position Nummer des Bezirks
     * @param convertView View das angezeigt wird
     * @param parent übergeordnete Viewgruppe
     * @return View, das der Nutzer sieht
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = convertView;
        BezirkHolder holder = null;
        if(flyer == null) {
            flyer = new Hashtable<>();
        }
        // Inflate and create a holder only when no view can be reused; a recycled view already
        // carries its holder as a tag.
        if(ret == null) {
            ret = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.bezirk_item, parent, false);
            holder = new BezirkHolder();
            holder.name = (TextView)ret.findViewById(R.id.bezirk_item_label);
            holder.image = (ImageView)ret.findViewById(R.id.bezirk_item_image);
            ret.setTag(holder);
        } else {
            holder = (BezirkHolder)ret.getTag();
        }
        // The list position is used directly as the district index, so item order must match the
        // order used by Shuttle.getBezirk.
        String bez = Shuttle.getBezirk(position);
        holder.name.setText(bez);
        // The item at this position is the selection state of that district, so the list must hold
        // one non-null Boolean per district index.
        if(getItem(position)) {
            holder.image.setImageResource(R.drawable.check);
        } else {
            holder.image.setImageResource(R.drawable.uncheck);
        }
        return ret;
    }

    /**
     * Holder, der Bezirksname und Auswahlbild beschreibt
     */
    private class BezirkHolder {
        TextView name = null;
        ImageView image = null;
    }
}

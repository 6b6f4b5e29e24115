/*
 * Backs a list or grid of users with an in-memory list of SwingerData, showing each one's photo,
 * nick and distance. Callers change the list through clearData, addItem, addData, replaceData and
 * deleteItem, and each of these ends by calling notifyDataSetChanged so the attached view redraws.
 * setClickable switches whether rows can be tapped, and getView fills recycled row views from the
 * list.
 */
package com.talredex.slyapps.talredex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lvdoc.talredex.R;
import com.squareup.picasso.Picasso;
import com.talredex.slyapps.talredex.Data.SwingerData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Grid of users: photo, nick and distance.
 */
public class SwingersAdapter extends BaseAdapter {

    private final Context context;
    private boolean clickable;
    private final List<SwingerData> data = new ArrayList<>();

    public SwingersAdapter(Context context, boolean clickable) {
        this.context = context;
        this.clickable = clickable;
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    public void addItem(SwingerData item) {
        data.add(item);
        notifyDataSetChanged();
    }

    public void addData(List<SwingerData> items) {
        data.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Clearing directly and then calling addData means the view is told of the change only once,
     * after the new items are in.
     */
    public void replaceData(List<SwingerData> items) {
        data.clear();
        addData(items);
    }

    /**
     * Removes every entry whose id equals objectId, not just the first one. Removing through the
     * iterator avoids a ConcurrentModificationException. A null objectId throws a
     * NullPointerException, even when the list is empty.
     */
    public void deleteItem(String objectId) {
        for (Iterator<SwingerData> it = data.iterator(); it.hasNext(); )
            if (objectId.equals(it.next().getobjid()))
                it.remove();
        notifyDataSetChanged();
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public boolean isEnabled(int position) {
        // The same flag applies to every position, so all rows are tappable or none are.
        return clickable;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public SwingerData getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when items before it are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused, so every field below must be set again each time.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_swinger, parent, false);
        SwingerData item = getItem(position);
        ImageView photo = (ImageView) convertView.findViewById(R.id.item_photo);
        // With no photo, the image is cleared so a recycled row doesn't keep the previous user's
        // picture.
        if (item.getPhoto() != null)
            Picasso.with(context).load(item.getPhoto()).into(photo);
        else
            photo.setImageDrawable(null);
        ((TextView) convertView.findViewById(R.id.item_nick)).setText(item.getNick());
        ((TextView) convertView.findViewById(R.id.item_distance)).setText(item.getdistance() == null ? "" : item.getdistance() / 1000 + " km");
        return convertView;
    }
}

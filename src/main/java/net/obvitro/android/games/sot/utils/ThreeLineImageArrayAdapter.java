/*
 * Feeds a list view with rows of one image and three text lines taken from four parallel lists by
 * position. Row i shows objects1, objects2 and objects3 at i as header, subheader and body, each
 * passed through StringUtils.process, and the drawable named images[i] plus "_large". Count, item
 * lookup and position search use objects1 only, so the other lists must have at least as many
 * entries. The context must be an Activity, because it is cast to one for StringUtils.process.
 */
package net.obvitro.android.games.sot.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.obvitro.android.games.sot.R;
import net.obvitro.utils.StringUtils;

public class ThreeLineImageArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * The lists are kept as given, not copied, so later changes to them show up in later getView
     * and getCount calls.
     */
    private List<T> objects1;
    private List<T> objects2;
    private List<T> objects3;
    private List<String> images;

    public ThreeLineImageArrayAdapter(Context context, List<T> objects1, List<T> objects2, List<T> objects3, List<String> images) {
        super(context, R.layout.list_two_text_lines_image);
        this.objects1 = objects1;
        this.objects2 = objects2;
        this.objects3 = objects3;
        this.images = images;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled row is reused as is; every view in it is overwritten below, so no earlier
        // item's data stays visible.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            row = inflater.inflate(R.layout.list_three_text_lines_image, parent, false);
        }

        // getIdentifier looks up the resource by name, for example images[i] "ship" gives
        // "@drawable/ship_large".
        int iconID = parent.getResources().getIdentifier(("@drawable/" + images.get(position) + "_large"), "drawable", parent.getContext().getPackageName());

        ((ImageView) row.findViewById(R.id.list3Image)).setImageDrawable(parent.getResources().getDrawable(iconID));

        ((TextView) row.findViewById(R.id.list3Header)).setText(StringUtils.process((Activity) getContext(), objects1.get(position).toString()));
        ((TextView) row.findViewById(R.id.list3Subheader)).setText(StringUtils.process((Activity) getContext(), objects2.get(position).toString()));
        ((TextView) row.findViewById(R.id.list3Text)).setText(StringUtils.process((Activity) getContext(), objects3.get(position).toString()));

        return row;
    }

    @Override
    public T getItem(int position) {
        // Returns the header object, so a click maps back to an entry of objects1.
        return objects1.get(position);
    }

    @Override
    public int getCount() {
        return objects1.size();
    }

    @Override
    public int getPosition(T item) {
        return objects1.indexOf(item);
    }
}

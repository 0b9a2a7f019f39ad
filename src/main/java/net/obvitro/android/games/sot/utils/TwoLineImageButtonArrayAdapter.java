/*
 * Works like TwoLineImageArrayAdapter but inflates list_two_text_lines_image_button, a row that
 * also holds a button. Row i shows objects1 and objects2 at i as header and text through
 * StringUtils.process, and the drawable named images[i] plus "_medium". That layout must provide
 * list2Image, list2Header and list2Text. Nothing here touches the button, so any handling of it
 * lies outside this adapter. Count, item lookup and position search use objects1 only, and the
 * context must be an Activity because of the cast.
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

public class TwoLineImageButtonArrayAdapter<T> extends ArrayAdapter<T> {

    private List<T> objects1;
    private List<T> objects2;
    private List<String> images;

    public TwoLineImageButtonArrayAdapter(Context context, List<T> objects1, List<T> objects2, List<String> images) {
        super(context, R.layout.list_two_text_lines_image_button);
        this.objects1 = objects1;
        this.objects2 = objects2;
        this.images = images;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            // A new row is inflated only when none is recycled; reused rows get their image and
            // both texts overwritten.
            row = inflater.inflate(R.layout.list_two_text_lines_image_button, parent, false);
        }

        // For example, an images entry "fleet" is looked up as "@drawable/fleet_medium".
        int iconID = parent.getResources().getIdentifier(("@drawable/" + images.get(position) + "_medium"), "drawable", parent.getContext().getPackageName());

        ((ImageView) row.findViewById(R.id.list2Image)).setImageDrawable(parent.getResources().getDrawable(iconID));

        ((TextView) row.findViewById(R.id.list2Header)).setText(StringUtils.process((Activity) getContext(), objects1.get(position).toString()));
        ((TextView) row.findViewById(R.id.list2Text)).setText(StringUtils.process((Activity) getContext(), objects2.get(position).toString()));

        return row;
    }

    @Override
    public T getItem(int position) {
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

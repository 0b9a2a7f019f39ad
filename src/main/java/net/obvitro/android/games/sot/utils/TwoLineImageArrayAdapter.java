/*
 * Feeds a list view with rows of one image and two text lines taken from three parallel lists by
 * position. Row i shows objects1 at i as the header, objects2 at i as the text, and the drawable
 * named images[i] plus "_medium". Count, item lookup and position search use objects1 only, so
 * objects2 and images must be at least as long. The context must be an Activity, because it is
 * cast to one for StringUtils.process.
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

public class TwoLineImageArrayAdapter<T> extends ArrayAdapter<T> {

    private List<T> objects1;
    private List<T> objects2;
    /**
     * Holds drawable base names rather than resource ids; the size suffix is added in getView.
     */
    private List<String> images;

    public TwoLineImageArrayAdapter(Context context, List<T> objects1, List<T> objects2, List<String> images) {
        super(context, R.layout.list_two_text_lines_image);
        this.objects1 = objects1;
        this.objects2 = objects2;
        this.images = images;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            row = inflater.inflate(R.layout.list_two_text_lines_image, parent, false);
        }

        // For example, an images entry "planet" is looked up as "@drawable/planet_medium".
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
        // Searches objects1 only, so an object that exists only in objects2 gives -1.
        return objects1.indexOf(item);
    }
}

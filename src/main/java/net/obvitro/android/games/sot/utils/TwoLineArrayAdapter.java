/*
 * Feeds a list view with two-line rows taken from two parallel lists by position. Row i shows
 * objects1 at i as the header and objects2 at i as the text, each turned into a string and passed
 * through StringUtils.process. Count, item lookup and position search use objects1 only, so
 * objects2 must be at least as long. The context must be an Activity because of the cast.
 */
package net.obvitro.android.games.sot.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.obvitro.android.games.sot.R;
import net.obvitro.utils.StringUtils;

public class TwoLineArrayAdapter<T> extends ArrayAdapter<T> {

    private List<T> objects1;
    private List<T> objects2;

    public TwoLineArrayAdapter(Context context, List<T> objects1, List<T> objects2) {
        super(context, R.layout.list_two_text_lines);
        this.objects1 = objects1;
        this.objects2 = objects2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled row is reused; both texts are always overwritten, so no earlier item's text
        // stays visible.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            row = inflater.inflate(R.layout.list_two_text_lines, parent, false);
        }

        ((TextView) row.findViewById(R.id.listHeader)).setText(StringUtils.process((Activity) getContext(), objects1.get(position).toString()));
        ((TextView) row.findViewById(R.id.listText)).setText(StringUtils.process((Activity) getContext(), objects2.get(position).toString()));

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
        // Uses equals, so with duplicate headers it returns the first match, and -1 if the item is
        // absent.
        return objects1.indexOf(item);
    }
}

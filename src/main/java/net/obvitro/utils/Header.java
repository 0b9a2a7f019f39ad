/*
 * Declares setters through which an implementer receives its time text, time image, resource view
 * and message button widgets.
 */
package net.obvitro.utils;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.obvitro.android.games.sot.views.ResourceView;

public interface Header
{
    public void setTimeText(TextView text);
    public void setTimeImage(ImageView image);
    public void setResourceView(ResourceView view);
    public void setMessageButton(ImageButton button);
}

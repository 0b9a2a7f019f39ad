/*
 * Lists every campaign in Common.campaigns as a button that opens CampaignActivity with that
 * campaign's number. Common.campaign and Common.mission are cleared both in onCreate and in each
 * onResume, so coming back to this screen always drops the previous selection. The buttons are
 * rebuilt on every resume, and the activity registers with Common while resumed and unregisters on
 * pause and destroy.
 */
package net.obvitro.android.games.sot.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.ResourceView;
import net.obvitro.utils.Common;
import net.obvitro.utils.Header;

public class CampaignsActivity extends Activity implements Header {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaigns);

        // Reset the campaign and mission.
        Common.campaign = null;
        Common.mission = null;

        Common.initHeader(this, R.drawable.screens_campaigns_medium,
                getTitle().toString(),
                (ViewGroup)findViewById(R.id.campaigns_root),
                findViewById(R.id.campaigns_title_placeholder),
                R.layout.title_fragment,
                R.string.messages1,
                R.string.system,
                false, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Common.register(this);

        // Reset the campaign and mission.
        Common.campaign = null;
        // Cleared again here because CampaignActivity sets them, and the user may return to this
        // screen without it being recreated.
        Common.mission = null;

        // Remove all existing buttons from the view.
        ViewGroup parent = findViewById(R.id.campaigns_parent);
        // Clears every child, so the parent must hold nothing but these buttons; without this,
        // each resume would add a duplicate set.
        parent.removeAllViews();

        // Create layout params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Converts 20dp to pixels; for example a density of 3.0 gives 60px. One params object is
        // shared by all buttons.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, getResources().getDisplayMetrics());
        params.setMargins(margin, margin, margin, margin);

        // Add new buttons for the campaigns.
        for (int i = 0; i < Common.campaigns.size(); i++) {
            // Passes the campaign's number, not its list index, because CampaignActivity hands the
            // extra to Common.selectCampaign.
            final int number = Common.campaigns.get(i).getNumber();
            Button button = new Button(this);
            button.setText(Common.campaigns.get(i).getTitle().getValue());
            button.setLayoutParams(params);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CampaignsActivity.this, CampaignActivity.class);
                    intent.putExtra("campaign", number);
                    startActivity(intent);
                }
            });

            // Add the button to the layout.
            parent.addView(button);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Common.unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Common.unregister(this);
    }

    /**
     * Header callbacks ignore the views they are given.
     */
    @Override
    public void setTimeText(TextView v) {
        // Does nothing.
    }

    @Override
    public void setResourceView(ResourceView r) {
        // Does nothing.
    }

    @Override
    public void setMessageButton(ImageButton b) {
        // Does nothing.
    }

    @Override
    public void setTimeImage(ImageView i) {
        // Does nothing.
    }
}

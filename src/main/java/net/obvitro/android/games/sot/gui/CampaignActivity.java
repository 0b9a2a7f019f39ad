/*
 * Shows one campaign's title and description, a continue button, and one button per mission.
 * onCreate selects the campaign given by the "campaign" int extra, if there is one, then selects
 * the mission at the campaign's progress, and wires continue to open MainActivity with the current
 * campaign save. onResume shows continue only when that save exists, and it rebuilds the mission
 * buttons after a placeholder. Each button is enabled only when the recorded progress for the
 * campaign reaches that mission's number. The activity registers with Common while resumed and
 * unregisters on pause and destroy, and the Header setters ignore what they receive.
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
import net.obvitro.utils.LoadSaveUtils;

public class CampaignActivity extends Activity implements Header {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign);

        // Extract and set the campaign details.
        int number = getIntent().getIntExtra("campaign", -1);
        // The default of -1 means no extra was given, and the campaign already held in
        // Common.campaign is kept.
        if (number > -1) Common.selectCampaign(number);
        // Selects the mission that matches the campaign's saved progress, so a mission is always
        // selected whenever a campaign is.
        if (Common.campaign != null) Common.selectMission(Common.campaign.getProgress());

        Common.initHeader(this, R.drawable.screens_campaign_medium,
                getTitle().toString(),
                (ViewGroup)findViewById(R.id.campaign_root),
                findViewById(R.id.campaign_title_placeholder),
                R.layout.title_fragment,
                R.string.messages1,
                R.string.system,
                false, false);

        // Set the on click handlers.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the continue id is handled, and the intent carries the save from
                // LoadSaveUtils.getCurrentCampaignSave() as "result".
                if (v.getId() == R.id.campaign_continue) {
                    Intent intent = new Intent(CampaignActivity.this, MainActivity.class);
                    intent.putExtra("result", LoadSaveUtils.getCurrentCampaignSave());
                    startActivity(intent);
                }
            }
        };
        findViewById(R.id.campaign_continue).setOnClickListener(onClickListener);

        // Populate the campaign text.
        ((TextView)findViewById(R.id.campaign_title)).setText(Common.campaign.getTitle().getValue());
        ((TextView)findViewById(R.id.campaign_description)).setText(
                Common.campaign.getDescription().getValue());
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

        // Set continue visibility.
        if (LoadSaveUtils.getCurrentCampaignSaveExists()) findViewById(
                R.id.campaign_continue).setVisibility(View.VISIBLE);
        else findViewById(
                R.id.campaign_continue).setVisibility(View.GONE);

        // Remove all existing buttons.
        ViewGroup parent = findViewById(R.id.campaign_parent);
        // Only the children after the placeholder are removed, walking backwards so that each
        // removal does not shift the indices still to visit. If the placeholder is missing, pos is
        // -1 and nothing is removed.
        int pos = parent.indexOfChild(
                findViewById(R.id.campaign_content_placeholder));
        if (pos > -1) {
            for (int i = parent.getChildCount() - 1; i > pos; i--)
            {
                parent.removeViewAt(i);
            }
        }

        // Create layout params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Converts 20dp to pixels; for example a density of 2.0 gives a 40px margin on each side.
        // One params object is shared by every button.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, getResources().getDisplayMetrics());
        params.setMargins(margin, margin, margin, margin);

        // Add new buttons for the missions.
        for (int i = 0; i < Common.campaign.getMissions().size(); i++) {
            // The label uses the list position, but the intent uses the mission's own number; for
            // example a third entry numbered 7 shows "3. title" and opens mission 7.
            final int number = Common.campaign.getMissions().get(i).getNumber();
            Button button = new Button(this);
            button.setText(Integer.toString(i + 1) + ". " +
                    Common.campaign.getMissions().get(i).getTitle().getValue());
            button.setLayoutParams(params);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CampaignActivity.this, MissionActivity.class);
                    intent.putExtra("mission", number);
                    startActivity(intent);
                }
            });
            // With no progress entry for this campaign every button is disabled. With progress 2,
            // missions numbered 1 and 2 are enabled and 3 is not.
            if (Common.campaignProgress.get(Common.campaign.getNumber()) == null ||
                    Common.campaignProgress.get(Common.campaign.getNumber()) < number) {
                // Not completed yet.
                button.setEnabled(false);
            } else {
                // Allow the user to access the mission.
                button.setEnabled(true);
            }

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
        // Unregisters again, as onPause did.
        Common.unregister(this);
    }

    /**
     * Header callbacks leave the passed views untouched, since this screen shows no time,
     * resources or messages.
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

/*
 * Shows the current player's score when the game ends and closes the game when OK is pressed.
 * onCreate puts the score text in the short part of an ExpandableTextView and the detailed
 * statistics in the long part, both for the current game time. It then builds a header with both
 * final flags false and wires the OK button to Common.closeImmediately. Back is swallowed, so OK
 * is the only way out. The activity registers with Common on resume and unregisters on pause and
 * destroy, while its Header setters are empty, so no header widget handed to it is kept.
 */
package net.obvitro.android.games.sot.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.ExpandableTextView;
import net.obvitro.android.games.sot.views.ResourceView;
import net.obvitro.utils.Common;
import net.obvitro.utils.Header;
import net.obvitro.utils.StringUtils;

public class VictoryActivity extends Activity implements Header {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.activity_victory);

        ((ExpandableTextView) findViewById(R.id.victory_details)).setContentShort(
                StringUtils.process(this, Common.game.getPlayers().get(Common.playerIndex).getStatistics().getScore(Common.game.getTime())));

        ((ExpandableTextView) findViewById(R.id.victory_details)).setContentLong(
                StringUtils.process(this, Common.game.getPlayers().get(Common.playerIndex).getStatistics().getDetails(Common.game.getTime())));

        Common.initHeader(this, R.drawable.screens_victory_medium, getTitle().toString(), (ViewGroup) this.findViewById(R.id.victory_root),
                this.findViewById(R.id.victory_title_placeholder), R.layout.title_fragment,
                R.string.messages1, R.string.system, false, false);

        findViewById(R.id.victory_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The only exit from this screen, because back presses are ignored.
                Common.closeImmediately(VictoryActivity.this);
            }
        });
    }

    /**
     * Not calling super keeps the back key from finishing the activity.
     */
    @Override
    public void onBackPressed() {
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
        // Paired with the unregister in onPause, so Common sees the activity only while it is in
        // the foreground.
        Common.register(this);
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
        // Unregisters again on destroy as well as in onPause.
        Common.unregister(this);
    }

    /**
     * Empty, so time, message and resource widgets passed in through Header are never stored or
     * updated.
     */
    @Override
    public void setTimeText(TextView timeText) {
    }

    @Override
    public void setMessageButton(ImageButton messageButton) {
    }

    @Override
    public void setResourceView(ResourceView resourceView) {
    }

    @Override
    public void setTimeImage(ImageView timeImage) {
    }
}

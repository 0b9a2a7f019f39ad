/*
 * Shows the defeat screen for the human player, found among the defeated players. onCreate fills
 * an expandable text with a short score and a longer breakdown, both taken from that player's
 * statistics at the current game time. It then sets up the shared header and wires the Ok button
 * to close the screen. The activity registers with Common while resumed, unregisters on pause and
 * destroy, and leaves every Header callback empty.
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
import net.obvitro.games.sot.model.Player;
import net.obvitro.utils.Common;
import net.obvitro.utils.Header;
import net.obvitro.utils.StringUtils;

public class DefeatActivity extends Activity implements Header{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout has to be set before the lookups that follow, which read defeat_details. Both
		// texts are passed through StringUtils.process before they are shown.
		setContentView(R.layout.activity_defeat);

		// The beaten human has been moved from the players to the defeated players.
		Player human = null;
		for (Player player : Common.game.getDefeatedPlayers()) {
			if (!player.isAi()) {
				human = player;
			}
		}
    	((ExpandableTextView)findViewById(R.id.defeat_details)).setContentShort(StringUtils.process(this,human.getStatistics().getScore(Common.game.getTime())));
    	((ExpandableTextView)findViewById(R.id.defeat_details)).setContentLong(StringUtils.process(this,human.getStatistics().getDetails(Common.game.getTime())));
    	
    	//
        // Setup header
        //
        Common.initHeader(this, R.drawable.screens_defeat_medium, getTitle().toString(), (ViewGroup)findViewById(R.id.defeat_root), findViewById(R.id.defeat_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, false, false);


        //
        // Ok button
        //
        findViewById(R.id.victory_ok).setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// This button is the only way out of the screen, because back presses are
        		// swallowed further down.
        		Common.closeImmediately(DefeatActivity.this);
			}

        });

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
    	// Paired with the unregister in onPause, so the registration lasts only while the screen
    	// is resumed.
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
        
        // Unregisters again at teardown, even though onPause will normally have done so already.
        Common.unregister(this);

        
    }


	/**
	 * The Header setters have empty bodies, so the header widgets handed over here are neither
	 * kept nor updated on this screen.
	 */
	@Override
	public void setMessageButton(ImageButton button) {
		// NOP - do nothing
	
	}

	@Override
	public void setTimeText(TextView text) {
		// NOP - do nothing
		
	}


	@Override
	public void setResourceView(ResourceView resources) {
		// NOP - do nothing
		
	}


	@Override
	public void setTimeImage(ImageView image) {
		// NOP - do nothing
		
	}
	
	@Override
	public void onBackPressed() {
		// Back is disabled on this screen
	}
	
}

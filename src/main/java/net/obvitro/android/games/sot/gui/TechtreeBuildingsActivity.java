/*
 * Shows the buildings tech tree in a TechTree view below the shared header. A tap asks the tree
 * for the entry's id and, if there is one, opens SpeedipediaActivity with that id as a string in
 * the "result" extra. onResume raises GUI event 30 for the current player while a game runs, and
 * updateInformation only refreshes the header.
 */
package net.obvitro.android.games.sot.gui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.GameActivity;
import net.obvitro.android.games.sot.views.TechTree;
import net.obvitro.games.sot.model.EventManager;
import net.obvitro.utils.Common;

public class TechtreeBuildingsActivity extends GameActivity {
	@Override
	protected void onResume() {
		super.onResume();
		if (Common.game != null && Common.isRunning())
			Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onEnterTree);
	}
	
	@Override
	protected void initialiseViews() {
		setContentView(R.layout.activity_techtree_buildings);
        Common.initHeader(this, R.drawable.screens_techtree_medium, getTitle().toString(), (ViewGroup)findViewById(R.id.techtree_buildings_root), findViewById(R.id.techtree_buildings_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, true, false);
        final TechTree tree = (TechTree)findViewById(R.id.techtree_buildings_tree);
        tree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Null when the tap did not resolve to an entry; no screen is opened then.
				Integer id = tree.getPediaId();
				if (id != null) {
					Intent intent = new Intent(TechtreeBuildingsActivity.this, SpeedipediaActivity.class);
					intent.putExtra("result", Integer.toString(id));
					startActivity(intent);
				}
			}
		});
        
        updateHeader();
	}

	@Override
	protected void updateInformation() {
		updateHeader();
	}
}

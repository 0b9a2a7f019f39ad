/*
 * Shows the units tech tree in a TechTree view below the shared header. A tap that resolves to an
 * entry opens SpeedipediaActivity with its id as a string in the "result" extra. onResume raises
 * GUI event 30 for the current player while a game runs, and updateInformation only refreshes the
 * header.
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

public class TechtreeUnitsActivity extends GameActivity {
	@Override
	protected void onResume() {
		super.onResume();
		if (Common.game != null && Common.isRunning())
			Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onEnterTree);
	}
	
	@Override
	protected void initialiseViews() {
		setContentView(R.layout.activity_techtree_units);
        Common.initHeader(this, R.drawable.screens_techtree_medium, getTitle().toString(), (ViewGroup)findViewById(R.id.techtree_units_root), findViewById(R.id.techtree_units_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, true, false);
        final TechTree tree = (TechTree)findViewById(R.id.techtree_units_tree);
        tree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a non-null id leads to the encyclopedia screen; other taps do nothing.
				Integer id = tree.getPediaId();
				if (id != null) {
					Intent intent = new Intent(TechtreeUnitsActivity.this, SpeedipediaActivity.class);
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

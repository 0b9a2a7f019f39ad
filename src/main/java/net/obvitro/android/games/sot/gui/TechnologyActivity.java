/*
 * Shows the detail screen for one technology, chosen by the "tech" intent extra. initialiseViews
 * looks up the technology and calls updateInformation, which builds the header, description, cost,
 * requirements and dependents text for the current player and wires up the add button. Pressing
 * that button starts research, raises a GUI event and runs updateInformation again. onResume
 * registers the dispatcher again for the current player each time the screen comes back.
 */
package net.obvitro.android.games.sot.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.GameActivity;
import net.obvitro.games.sot.model.EventManager;
import net.obvitro.games.sot.model.Player;
import net.obvitro.games.sot.model.Technology;
import net.obvitro.utils.Common;
import net.obvitro.utils.StringMaker;
import net.obvitro.utils.StringUtils;

public class TechnologyActivity extends GameActivity {
	/**
	 * Null when the extra is missing or not a number; updateInformation then fills none of the
	 * views.
	 */
	private Technology tech;
	
	@Override
	protected void initialiseViews() {
		setContentView(R.layout.activity_technology);
        Common.initHeader(this, R.drawable.screens_technology_medium, getTitle().toString(), (ViewGroup)findViewById(R.id.tech_details_root), findViewById(R.id.tech_details_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, true, true);
		
		Integer id = Common.parseInt(getIntent().getStringExtra("tech"));
		if (id != null) {
			this.tech = Common.universe.getTechnologyById(id);
		} else {
			this.tech = null;
		}
		
		updateInformation();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Common.registerDispatcher(this, Common.game.getPlayers().get(Common.playerIndex));
	}

	@Override
	protected void updateInformation() {
		updateHeader();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The guard skips the whole redraw when no game is running, the player index is
				// out of range or tech is null.
				if (Common.game != null && Common.isRunning() && Common.game.getPlayers().size() > Common.playerIndex && tech != null) {
					final Player player = Common.game.getPlayers().get(Common.playerIndex);
					boolean available = Common.game.getAvailableTechs(player).contains(tech);
					boolean added = player.getTechnologies().contains(tech);
					String techDetailsHeader = tech.getName().getValue()+"$";
					techDetailsHeader += "\n"+getString(R.string.era1)+" "+Integer.toString(tech.getEra());
					// The note is added once however often the tech is queued; a count of 2 gives
					// the same text as a count of 1.
					int timesInQueue = Common.count(player.getCurrentResearch(), tech);
					if (timesInQueue > 0) {
						techDetailsHeader += " ("+getString(R.string.in_queue)+")";
					}
					StringBuilder costBuilder = new StringBuilder();
					costBuilder.append("$+"+getString(R.string.cost1)+"$\n");
					// The cost lines go into costBuilder, and the returned flag decides, together
					// with availability, the header prefix and whether the add button is enabled.
					boolean enabled = StringMaker.makeCostStringLines(tech.getCost(), player.getStorage(), costBuilder);
					String techDetailsCost = costBuilder.toString();
					// Exactly one of four markup prefixes goes in front of the header, tested in
					// order: an available tech with a false cost flag takes the second prefix even
					// if it is already owned, and the last prefix covers the rest, such as an
					// owned tech.
					if (!added && !available) {
						techDetailsHeader = "$e"+techDetailsHeader;
					} else if (available && !enabled) {
						techDetailsHeader = "$r"+techDetailsHeader;
					} else if (!added && available && enabled) {
						techDetailsHeader = "$g"+techDetailsHeader;
					} else {
						techDetailsHeader = "$a"+techDetailsHeader;
					}
					String techDetailsRequirements = "$+"+getString(R.string.requirements1)+"$\n"+StringMaker.makeRequirementsStringLines(tech.getRequirements(), player, null, getString(R.string.races1), getString(R.string.buildings1), getString(R.string.technologies1)).toString();
					String techDetailsReqfor = StringMaker.makeReqForStringLines(tech);
					if (!techDetailsReqfor.isEmpty()) {
						techDetailsReqfor = "$+"+getString(R.string.reqfor)+"$\n"+techDetailsReqfor;
					}
					
					((ImageView)findViewById(R.id.tech_details_icon)).setImageDrawable(getResources().getDrawable(getResources().getIdentifier("@drawable/"+tech.getIconId()+"_large", "drawable", getPackageName())));
					((TextView)findViewById(R.id.tech_details_name)).setText(StringUtils.process(TechnologyActivity.this, techDetailsHeader));
					((TextView)findViewById(R.id.tech_details_desc)).setText(StringUtils.process(TechnologyActivity.this, tech.getDescription().getValue()));
					((TextView)findViewById(R.id.tech_details_cost)).setText(StringUtils.process(TechnologyActivity.this, techDetailsCost));
					Common.makeLongClickable(TechnologyActivity.this, findViewById(R.id.tech_details_add_tech));
					// Enabled only when the tech is available and the cost flag is true.
					findViewById(R.id.tech_details_add_tech).setEnabled(available && enabled);
					findViewById(R.id.tech_details_add_tech).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Common.notify(TechnologyActivity.this, Common.game.startResearch(tech, player));
							Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onStartTechnology, new String[] {"tech"}, new Object[] {tech.getId()} );
							// Redrawing after queuing refreshes the queue note, the header prefix
							// and the button state.
							updateInformation();
						}
					});
					((TextView)findViewById(R.id.tech_details_requirements)).setText(StringUtils.process(TechnologyActivity.this, techDetailsRequirements));
					((TextView)findViewById(R.id.tech_details_reqfor)).setText(StringUtils.process(TechnologyActivity.this, techDetailsReqfor));
					Common.makeClickable((TextView)findViewById(R.id.tech_details_desc));
					Common.makeClickable((TextView)findViewById(R.id.tech_details_reqfor));
					// The dependents section is hidden when no other entry requires this tech.
					if (techDetailsReqfor.isEmpty()) {
						findViewById(R.id.tech_details_reqfor).setVisibility(View.GONE);
					}
				}
			}
		});
	}
}

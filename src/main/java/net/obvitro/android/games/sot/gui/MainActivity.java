/*
 * Runs the main game screen for the current player. It either loads a save game named in the
 * launching intent or takes the player from the shared game in Common, then shows that player's
 * planets, fleets, government, technologies and research queue. Loading is asynchronous:
 * initialiseViews hands this activity to LoadSaveUtils.loadGame as the callback, and
 * processCallback (message 1) finishes the setup once loading ends. The buttons open list and
 * detail screens. Request codes 3, 9 and 4 tie the list screens to onActivityResult, which applies
 * the chosen technology or government and redraws through updateInformation.
 */
package net.obvitro.android.games.sot.gui;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.ExpandableListView;
import net.obvitro.android.games.sot.views.ExpandableTextView;
import net.obvitro.android.games.sot.views.GameActivity;
import net.obvitro.games.sot.model.EventManager;
import net.obvitro.games.sot.model.Fleet;
import net.obvitro.games.sot.model.Government;
import net.obvitro.games.sot.model.Planet;
import net.obvitro.games.sot.model.Player;
import net.obvitro.games.sot.model.Technology;
import net.obvitro.utils.Common;
import net.obvitro.utils.ListUtils;
import net.obvitro.utils.LoadSaveUtils;
import net.obvitro.utils.StringUtils;
import net.obvitro.utils.maths.Numbers;
import net.obvitro.utils.threading.Callback;

/**
 * Implements Callback so the save-game loader can report back through processCallback when loading
 * has finished.
 */
public class MainActivity extends GameActivity implements Callback {
	/**
	 * Static, so it is shared by every instance of this screen. It is set only from Common.game at
	 * playerIndex, either in initialiseViews or after a load in processCallback, and stays null
	 * until one of those runs. Most handlers below dereference it without checking.
	 */
	private static Player player;

	@SuppressWarnings("unchecked")
	@Override
	protected void initialiseViews() {
		setContentView(R.layout.activity_main);

		// Builds the shared header inside main_root, using the title placeholder and the
		// title_fragment layout, with the given drawable, title and string resources; the boolean
		// flags are passed as they are.
		Common.initHeader(this, R.drawable.screens_main_medium, getTitle().toString(), (ViewGroup) findViewById(R.id.main_root), findViewById(R.id.main_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, true, true, true);

		// A save name arrives in the "result" extra when the load-game list reopens this screen
		// with MainActivity as its target class.
		String savegame = getIntent().getStringExtra("result");
		// The extra is removed once read, so re-initialising the views on a configuration change
		// does not load the save again. Common.stop pauses the game during the load, and
		// processCallback calls Common.start again only if the load succeeds.
		if ((savegame != null) && !savegame.isEmpty()) {
			getIntent().removeExtra("result");
			Common.stop();
			LoadSaveUtils.loadGame(this, savegame, this);
		} else {
			// The index check keeps get() inside the list; when it fails, player keeps its earlier
			// value and nothing is drawn here.
			if ((Common.game != null) && (Common.game.getPlayers().size() > Common.playerIndex)) {
				player = Common.game.getPlayers().get(Common.playerIndex);
				updateInformation();
			}
		}

		Common.clearHistory();

		// A single listener serves every button and branches on the view id. The request codes
		// used with startActivityForResult (3 to start research, 9 to cancel it, 4 to change
		// government) must match the branches in onActivityResult.
		View.OnClickListener listener = new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.main_add_technology) {
					Intent intent = new Intent(MainActivity.this, ListActivity.class);
					intent.putExtra("headline", getResources().getString(R.string.research1));
					// Lists the technologies the player can research now, with the player's
					// storage passed along; tech_empty is the text shown when the list has no
					// entries.
					ListUtils.prepareListTechnologies(intent, Common.game.getAvailableTechs(Common.game.getPlayers().get(Common.playerIndex)), Common.game.getPlayers().get(Common.playerIndex).getStorage(), Common.game.getPlayers().get(Common.playerIndex), getString(R.string.tech_empty));
					startActivityForResult(intent, 3);
				} else if (v.getId() == R.id.main_rem_technology) {
					Intent intent = new Intent(MainActivity.this, ListActivity.class);
					intent.putExtra("headline", getResources().getString(R.string.cancel_research1));
					// Lists the player's current research queue; no storage is passed for this
					// list.
					ListUtils.prepareListTechnologies(intent, Common.game.getPlayers().get(Common.playerIndex).getCurrentResearch(), null, Common.game.getPlayers().get(Common.playerIndex), getString(R.string.tech_empty));
					startActivityForResult(intent, 9);
				} else if (v.getId() == R.id.main_techtreeResearch) {
					Intent intent = new Intent(MainActivity.this, TechtreeResearchActivity.class);
					startActivity(intent);
				} else if (v.getId() == R.id.main_show_fleets) {
					Intent intent = new Intent(MainActivity.this, ListActivity.class);
					intent.putExtra("headline", getResources().getString(R.string.fleets1));
					intent.putExtra("targetClass", FleetActivity.class.getName());
					ListUtils.prepareListFleets(intent, Common.game.getPlayers().get(Common.playerIndex).getFleets());
					startActivity(intent);
				} else if (v.getId() == R.id.main_show_map) {
					Intent intent = new Intent(MainActivity.this, MapActivity.class);
					// Passes the id of the player's first planet as "result"; a player without
					// planets passes none.
					intent.putExtra("result", player.getPlanets().isEmpty() ? null : Integer.toString(player.getPlanets().get(0).getId()));
					startActivity(intent);
				} else if (v.getId() == R.id.main_economy) {
					Intent intent = new Intent(MainActivity.this, EconomyActivity.class);
					startActivity(intent);
				} else if (v.getId() == R.id.main_change_government) {
					Intent intent = new Intent(MainActivity.this, ListActivity.class);
					intent.putExtra("headline", getResources().getString(R.string.government));
					ListUtils.prepareListGovernments(intent, Common.game.getPlayers().get(Common.playerIndex));
					startActivityForResult(intent, 4);
				} else if (v.getId() == R.id.main_show_planets) {
					Intent intent = new Intent(MainActivity.this, ListActivity.class);
					intent.putExtra("headline", getResources().getString(R.string.planets1));
					intent.putExtra("targetClass", PlanetActivity.class.getName());
					ListUtils.prepareListPlanets(intent, Common.game.getPlayers().get(Common.playerIndex).getPlanets(), null);
					startActivity(intent);
				} else if (v.getId() == R.id.main_load_game) {
					Intent intent = new Intent(MainActivity.this, ListActivity.class);
					// The chosen save file comes back to a new MainActivity through its "result"
					// extra. This instance then finishes, so only the reloaded screen remains.
					intent.putExtra("targetClass", MainActivity.class.getName());
					intent.putExtra("headline", getString(R.string.load_game));
					ListUtils.prepareListSaveFiles(intent);
					startActivity(intent);
					MainActivity.this.finish();
				} else if (v.getId() == R.id.main_quit_game) {
					Common.close(MainActivity.this);
				}
			}
		};

		findViewById(R.id.main_add_technology).setOnClickListener(listener);
		findViewById(R.id.main_rem_technology).setOnClickListener(listener);
		findViewById(R.id.main_techtreeResearch).setOnClickListener(listener);
		findViewById(R.id.main_show_fleets).setOnClickListener(listener);
		findViewById(R.id.main_show_map).setOnClickListener(listener);
		findViewById(R.id.main_economy).setOnClickListener(listener);
		findViewById(R.id.main_change_government).setOnClickListener(listener);
		findViewById(R.id.main_show_planets).setOnClickListener(listener);
		findViewById(R.id.main_load_game).setOnClickListener(listener);
		findViewById(R.id.main_quit_game).setOnClickListener(listener);

		// long clicks
		Common.makeLongClickable(this, findViewById(R.id.main_add_technology));
		Common.makeLongClickable(this, findViewById(R.id.main_rem_technology));
		Common.makeLongClickable(this, findViewById(R.id.main_techtreeResearch));
		Common.makeLongClickable(this, findViewById(R.id.main_show_fleets));
		Common.makeLongClickable(this, findViewById(R.id.main_show_map));
		Common.makeLongClickable(this, findViewById(R.id.main_economy));
		Common.makeLongClickable(this, findViewById(R.id.main_change_government));
		Common.makeLongClickable(this, findViewById(R.id.main_show_planets));
		Common.makeLongClickable(this, findViewById(R.id.main_load_game));
		Common.makeLongClickable(this, findViewById(R.id.main_quit_game));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onResume() {
		super.onResume();
		// Registers this activity with the player's event dispatcher every time the screen returns
		// to the front, even while no game is loaded yet.
		Common.registerDispatcher(this, player);

		// While the game is missing or stopped (as it is during a load), event 17 is not fired
		// here; processCallback fires it once loading has finished.
		if ((Common.game == null) || !Common.isRunning()) {
			return;
		}

		Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onEnterMain);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled list screens return a code other than RESULT_OK and change nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 3) {
				// A missing or non-numeric "result" gives null from parseInt and ends the handling
				// quietly.
				Integer techId = Common.parseInt(data.getStringExtra("result"));
				if (techId == null) {
					return;
				}

				// Ids that do not resolve to a technology in the universe are ignored.
				Technology tech = Common.universe.getTechnologyById(techId);
				if (tech != null) {
					// Shows the message that startResearch returns, then fires GUI event 25 with
					// the Technology object under the key "tech", and then redraws.
					Common.notify(this, Common.game.startResearch(tech, player));
					Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onStartTechnology, new String[] { "tech" }, new Object[] { tech });
					updateInformation();
				}
			} else if (requestCode == 9) {
				Integer techId = Common.parseInt(data.getStringExtra("result"));
				if (techId == null) {
					return;
				}

				Technology tech = Common.universe.getTechnologyById(techId);
				if (tech != null) {
					// Cancelling only shows the returned message and redraws; no GUI event is
					// fired here.
					Common.notify(this, Common.game.cancelResearch(tech, player));
					updateInformation();
				}
			} else if (requestCode == 4) {
				Integer govId = Common.parseInt(data.getStringExtra("result"));
				if (govId == null) {
					return;
				}

				Government gov = Common.universe.getGovernmentById(govId);
				if (gov != null) {
					// changeGovernment takes the player first and the government second, which is
					// the reverse of the argument order of the research calls.
					Common.notify(this, Common.game.changeGovernment(player, gov));
					updateInformation();
				}
			}
		}
	}

	@Override
	public void processCallback(Object context, int messageId, Map<String, Object> params) {
		// message 1: game loading finished
		if (messageId == 1) {
			if (Common.isLoadError()) {
				// The toast is posted through runOnUiThread, so the code does not rely on the
				// callback running on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MainActivity.this, R.string.error_load_universe, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				// Repeats what onResume skipped while the game was stopped: it sets the player,
				// registers dispatchers for both the player and the game, fires event 17,
				// refreshes the background, restarts the game and, once the loop runs, the lists,
				// which are not drawn while it is stopped.
				player = Common.game.getPlayers().get(Common.playerIndex);
				super.onResume();
				Common.registerDispatcher(this, player);
				Common.registerDispatcher(this, Common.game);
				Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onEnterMain);
				Common.updateBackground(this, (ViewGroup) findViewById(R.id.main_root));
				Common.start();
				while (!Common.isRunning()) {
					try {
						Thread.sleep(10L);
					} catch (InterruptedException ie) {}
				}
				updateInformation();
			}
		}
	}

	@Override
	protected void updateInformation() {
		updateHeader();

		runOnUiThread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// These are the same guards as in onResume and initialiseViews: nothing is drawn
				// while the game is stopped or the player index is out of range.
				if ((Common.game == null) || !Common.isRunning()) {
					return;
				}

				if (Common.game.getPlayers().size() <= Common.playerIndex) {
					return;
				}

				SpannableStringBuilder builder = new SpannableStringBuilder();

				builder.append(" ");
				// The icon resource name is the race's icon id with "_small" added.
				StringUtils.appendIcon(MainActivity.this, builder, player.getRace().getIconId() + "_small");
				builder.append(" ");
				// The title is looked up by the player's gender in the government's titles map.
				builder.append(player.getGovernment().getTitles().get(player.getGender()).getValue());
				builder.append(" ");
				builder.append(player.getName());
				builder.append(" ");
				builder.append(getString(R.string.of_the));
				builder.append(" ");
				builder.append(player.getRace().getName().getValue());
				((TextView) findViewById(R.id.main_name_title_empire)).setText(builder);

				// planets
				final LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				ExpandableListView planetsView = ((ExpandableListView) findViewById(R.id.main_planets));
				// The short line shows the planet count, passed with the singular and plural
				// labels.
				planetsView.getContentShort().setText(StringUtils.valueString(player.getPlanets().size(), getString(R.string.planet), getString(R.string.planets)));
				LinearLayout contentLayout = planetsView.getContentLong();
				// Clears the previous rows, because each refresh adds a fresh row for every
				// planet.
				contentLayout.removeAllViews();

				for (final Planet planet : player.getPlanets()) {
					// Inflated with attachToRoot set to false, so the row gets the shared
					// MATCH_PARENT/WRAP_CONTENT parameters before addView attaches it.
					View element = inflater.inflate(R.layout.list_two_text_lines_image, contentLayout, false);
					((ImageView) element.findViewById(R.id.list2Image)).setImageDrawable(getResources().getDrawable(R.drawable.icons_planet_medium));
					((TextView) element.findViewById(R.id.list2Header)).setText(StringUtils.process(MainActivity.this, "$a" + planet.getName() + "$"));
					// The row text joins the building, fighter and troop counts with commas:
					// buildings by kind through Common.count, fighters and troops summed.
					String text = StringUtils.valueString(Common.count(planet.getBuildings()), getString(R.string.building), getString(R.string.buildings));
					text += ", " + StringUtils.valueString(Common.sum(planet.getFighters()), getString(R.string.fighter), getString(R.string.fighters));
					text += ", " + StringUtils.valueString(Common.sum(planet.getTroops()), getString(R.string.troop), getString(R.string.troops));
					((TextView) element.findViewById(R.id.list2Text)).setText(StringUtils.process(MainActivity.this, text));

					element.setLayoutParams(params);

					// Each listener captures its own final planet, so a click opens PlanetActivity
					// for that planet's id.
					element.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MainActivity.this, PlanetActivity.class);
							intent.putExtra("result", Integer.toString(planet.getId()));
							startActivity(intent);
						}
					});

					contentLayout.addView(element);
				}
				planetsView.invalidate();

				// fleets
				ExpandableListView fleetsView = ((ExpandableListView) findViewById(R.id.main_fleets));
				fleetsView.getContentShort().setText(StringUtils.valueString(player.getFleets().size(), getString(R.string.fleet), getString(R.string.fleets)));
				contentLayout = fleetsView.getContentLong();
				contentLayout.removeAllViews();

				for (final Fleet fleet : player.getFleets()) {
					View element = inflater.inflate(R.layout.list_two_text_lines_image, contentLayout, false);
					((ImageView) element.findViewById(R.id.list2Image)).setImageDrawable(getResources().getDrawable(R.drawable.icons_fleet_medium));
					((TextView) element.findViewById(R.id.list2Header)).setText(StringUtils.process(MainActivity.this, "$a" + fleet.getName() + "$"));
					String text = StringUtils.valueString(Common.sum(fleet.getShips()), getString(R.string.ship), getString(R.string.ships));
					text += ", " + StringUtils.valueString(Common.sum(fleet.getFighters()), getString(R.string.fighter), getString(R.string.fighters));
					text += ", " + StringUtils.valueString(Common.sum(fleet.getTroops()), getString(R.string.troop), getString(R.string.troops));
					((TextView) element.findViewById(R.id.list2Text)).setText(StringUtils.process(MainActivity.this, text));

					element.setLayoutParams(params);

					// Works the same way as the planet rows, but opens FleetActivity with the
					// fleet's id.
					element.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MainActivity.this, FleetActivity.class);
							intent.putExtra("result", Integer.toString(fleet.getId()));
							startActivity(intent);
						}
					});

					contentLayout.addView(element);
				}
				fleetsView.invalidate();

				// government
				builder = new SpannableStringBuilder();
				builder.append(" ");
				StringUtils.appendIcon(MainActivity.this, builder, player.getGovernment().getIconId() + "_small");
				builder.append(" ");
				builder.append(player.getGovernment().getName().getValue());
				((TextView) findViewById(R.id.main_government)).setText(builder);

				// technologies
				ExpandableListView technologiesView = ((ExpandableListView) findViewById(R.id.main_technologies));
				technologiesView.getContentShort().setText(StringUtils.valueString(player.getTechnologies().size(), getString(R.string.technology), getString(R.string.technologies)));
				contentLayout = technologiesView.getContentLong();
				contentLayout.removeAllViews();

				// Goes through every technology in the universe but adds a row only for those that
				// are researched, available or already queued; all others are skipped.
				for (final Technology tech : Common.universe.getTechnologies()) {
					boolean isResearched = player.getTechnologies().contains(tech);
					boolean isAvailable = Common.game.getAvailableTechs(player).contains(tech);
					boolean isCurrent = Common.count(player.getCurrentResearch(), tech) > 0;

					if (isResearched || isAvailable || isCurrent) {
						// Affordability is checked first, so an unaffordable technology shows "$r"
						// even when it is researched. Otherwise, for example: researched gives
						// "$a", available and not queued gives "$g", and queued gives "$e" even
						// when it is also available.
						boolean isAffordable = Common.universe.checkOnlyMinusCost(tech.getCost(), player.getStorage(), player);
						String textColor = "$a";

						if (!isAffordable) {
							textColor = "$r";
						} else if (!isResearched && isAvailable && !isCurrent) {
							textColor = "$g";
						} else if (!isResearched && (!isAvailable || isCurrent)) {
							textColor = "$e";
						}

						View element = inflater.inflate(R.layout.list_two_text_lines_image_button, contentLayout, false);
						// The drawable is looked up by name at runtime from the technology's icon
						// id with "_medium" added.
						int icon = MainActivity.this.getResources().getIdentifier("@drawable/" + tech.getIconId() + "_medium", "drawable", MainActivity.this.getPackageName());
						((ImageView) element.findViewById(R.id.list2Image)).setImageDrawable(getResources().getDrawable(icon));
						((TextView) element.findViewById(R.id.list2Header)).setText(StringUtils.process(MainActivity.this, textColor + tech.getName().getValue() + "$"));
						// Builds the era number followed by one status in parentheses. Researched
						// takes precedence over queued, and queued over researchable.
						String text = getString(R.string.era1) + " " + Integer.toString(tech.getEra()) + " (";

						if (isResearched) {
							text += getString(R.string.researched);
						} else if (isCurrent) {
							text += getString(R.string.in_queue);
						} else if (isAvailable) {
							text += getString(R.string.researchable);
						}

						text += ")";

						((TextView) element.findViewById(R.id.list2Text)).setText(StringUtils.process(MainActivity.this, text));

						element.setLayoutParams(params);

						element.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(MainActivity.this, TechnologyActivity.class);
								intent.putExtra("tech", Integer.toString(tech.getId()));
								startActivity(intent);
							}
						});

						element.findViewById(R.id.list2Button).setContentDescription(getString(R.string.add_technology));
						((ImageButton) element.findViewById(R.id.list2Button)).setImageDrawable(getResources().getDrawable(R.drawable.icons_technology_small));
						Common.makeLongClickable(MainActivity.this, element.findViewById(R.id.list2Button));

						// The row button starts research directly, without the list screen, and
						// then fires event 25 with the technology's id instead of the object.
						element.findViewById(R.id.list2Button).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Common.notify(MainActivity.this, Common.game.startResearch(tech, player));
								Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onStartTechnology, new String[] { "tech" }, new Object[] { tech.getId() });
								updateInformation();
							}
						});

						// Only an available technology shows the start-research button, as on its
						// own screen; researched and queued ones hide it.
						if (!isAvailable) {
							element.findViewById(R.id.list2Button).setVisibility(View.GONE);
						} else {
							element.findViewById(R.id.list2Button).setVisibility(View.VISIBLE);
						}

						contentLayout.addView(element);
					}
				}
				technologiesView.invalidate();

				// research queue
				String summary = StringUtils.valueString(player.getCurrentResearch().size(), getString(R.string.in_queue), getString(R.string.in_queue));
				((ExpandableTextView) findViewById(R.id.main_technology_queue)).setContentShort(summary);
				builder = new SpannableStringBuilder();
				builder.append(summary + "\n");

				for (int i = 0; i < player.getCurrentResearch().size(); i++) {
					Technology tech = player.getCurrentResearch().get(i);
					// Progress and duration are lists parallel to the research queue and indexed
					// the same way. The cast to double keeps the fraction, so 3 of 4 gives 0.75,
					// where integer division would give 0.
					double progress = player.getCurrentResearchProgress().get(i) / (double) player.getCurrentResearchDuration().get(i);
					
					StringUtils.appendIcon(MainActivity.this, builder, tech.getIconId() + "_small");
					builder.append(" " + tech.getName().getValue() + " (" + Numbers.formatPercent(progress) + ")\n");
				}

				((ExpandableTextView) findViewById(R.id.main_technology_queue)).setContentLong(builder);
				
				// button statuses
				findViewById(R.id.main_show_fleets).setEnabled(!player.getFleets().isEmpty());
				// The fleet list button is disabled when the player has no fleets, and the
				// cancel-research button is disabled when the queue is empty.
				findViewById(R.id.main_rem_technology).setEnabled(!player.getCurrentResearch().isEmpty());
			}
		});
	}
}

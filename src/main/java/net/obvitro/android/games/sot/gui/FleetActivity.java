/*
 * Shows one fleet and lets its owner act on it. Each button either changes the game at once
 * through Common.game, or opens ListActivity for a choice whose id comes back to onActivityResult
 * under a request code. initialiseViews loads the fleet named by the intent's "result" extra into
 * a field of the screen, wires every button to one shared listener and draws the screen. onResume
 * tells the game the screen is open. updateInformation rebuilds the title, location line, fleet
 * and unit lists and both queues on the UI thread, then enables or hides controls by who owns the
 * fleet.
 * Every action that changes the fleet ends by calling updateInformation, so the screen follows the
 * model.
 */
package net.obvitro.android.games.sot.gui;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.ExpandableListView;
import net.obvitro.android.games.sot.views.ExpandableTextView;
import net.obvitro.android.games.sot.views.GameActivity;
import net.obvitro.games.sot.model.Building;
import net.obvitro.games.sot.model.BuildingOrUnit;
import net.obvitro.games.sot.model.EventManager;
import net.obvitro.games.sot.model.Fleet;
import net.obvitro.games.sot.model.Planet;
import net.obvitro.games.sot.model.Player;
import net.obvitro.games.sot.model.Unit;
import net.obvitro.utils.Common;
import net.obvitro.utils.ListUtils;
import net.obvitro.utils.StringUtils;
import net.obvitro.utils.maths.Numbers;

/**
 * Screen for a single fleet; the fleet shown is chosen only by the intent extra and kept in the
 * field below.
 */
public class FleetActivity extends GameActivity {

	/**
	 * Each screen keeps its own fleet, so opening another fleet leaves the screen underneath as it
	 * was.
	 */
	private Fleet fleet;
	
	/**
	 * Builds the layout and header, resolves the fleet from the intent, and only when a fleet is
	 * known wires the buttons and draws the data. With no fleet the layout stays empty and
	 * unwired.
	 */
	@Override
	protected void initialiseViews() {
		// read UI and menu from XML
		setContentView(R.layout.activity_fleet);
		// The header needs the root and placeholder views, so it must run after setContentView.
		Common.initHeader(
				this,
				R.drawable.screens_fleet_medium,
				getTitle().toString(),
				(ViewGroup) findViewById(R.id.fleet_root),
				findViewById(R.id.fleet_title_placeholder),
				R.layout.title_fragment,
				R.string.messages1, 
				R.string.system,
				true,
				true);
		
		// load the resource
		Intent intent = getIntent();
		// The id travels as a string extra; a null result from the parse means no usable id, and
		// the lookup is skipped.
		Integer id = Common.parseInt(intent.getStringExtra(
				"result"));
		// Without a valid id the field stays null and the screen stays empty.
		if (id != null)
			fleet = Common.game.getFleetById(id);
		// if I got one, update the screen
		if (fleet != null) {
			// define button listener
			View.OnClickListener listener = new View.OnClickListener() {
				
				// One listener serves all buttons and dispatches on the view id. Choices that need
				// a list go through startActivityForResult with the request codes handled in
				// onActivityResult: 2 add building, 8 cancel building, 1 add unit, 7 cancel unit,
				// 5 move, 6 attack fleet.
				@Override
				public void onClick(View v) {
					// display respective dialog
					if (v.getId() == R.id.fleet_planet) {
						// Opens the planet the fleet is at or heading to, passing its id in the
						// same "result" extra this class reads.
						Intent intent = new Intent(FleetActivity.this, PlanetActivity.class);
						intent.putExtra("result", Integer.toString(fleet.getPlanet().getId()));
						startActivity(intent);
					} else if (v.getId() == R.id.fleet_transfer_fleet) {
						// The fleet list is started without a result code, so nothing returns
						// here. It carries TransferActivity as targetClass, this fleet as source
						// and type "FF", for a fleet-to-fleet transfer.
						Intent intent = new Intent(FleetActivity.this, ListActivity.class);
						intent.putExtra("headline", getResources().getString(
								R.string.transfer_units));
						intent.putExtra("targetClass", TransferActivity.class.getName());
						intent.putExtra("source", Integer.toString(fleet.getId()));
						intent.putExtra("type", "FF");
						// Lists the fleets allied to the current player, with this fleet passed as
						// an extra argument.
						ListUtils.prepareListFleets(
								intent,
								fleet.getAlliedFleets(
										Common.game.getPlayers().get(Common.playerIndex)),
								fleet);
						startActivity(intent);
					} else if (v.getId() == R.id.fleet_disband) {
						// The message from removing the fleet is shown, then the screen closes,
						// because its field would otherwise point at a fleet no longer in the
						// game.
						Common.notify(FleetActivity.this, Common.game.removeFleet(fleet));
						Common.unregisterHistory(FleetActivity.this);
						finish();
					} else if (v.getId() == R.id.fleet_add_building) {
						// The list offers what the fleet can construct, checked against the
						// owner's storage, and returns under request code 2.
						Intent intent = new Intent(FleetActivity.this, ListActivity.class);
						intent.putExtra("headline", 
								getResources().getString(R.string.buildings1));
						ListUtils.prepareListBuildings(intent, fleet,
								fleet.getConstruction(),
								fleet.getOwner().getStorage(), 
								getString(R.string.level),
								getString(R.string.orbit));
						startActivityForResult(intent, 2);
					} else if (v.getId() == R.id.fleet_rem_building) {
						Intent intent = new Intent(FleetActivity.this, ListActivity.class);
						intent.putExtra("headline", 
								getResources().getString(R.string.cancel_building1));
						// Cancelling lists only the running construction queue; storage is passed
						// as null because no cost check applies.
						ListUtils.prepareListBuildings(intent, 
								fleet,
								fleet.getCurrentConstruction(),
								null, 
								getString(R.string.level),
								getString(R.string.orbit));
						startActivityForResult(intent, 8);
					} else if (v.getId() == R.id.fleet_add_unit) {
						Intent intent = new Intent(FleetActivity.this, ListActivity.class);
						intent.putExtra("headline", 
								getResources().getString(R.string.units1));
						// Offers the fleet's fabrication options against the owner's storage; the
						// three nulls are arguments this path does not use.
						ListUtils.prepareListUnits(intent, 
								fleet.getFabrication(), 
								null, null, null,
								fleet.getOwner().getStorage(),
								fleet.getOwner());
						startActivityForResult(intent, 1);
					} else if (v.getId() == R.id.fleet_rem_unit) {
						Intent intent = new Intent(FleetActivity.this, ListActivity.class);
						intent.putExtra("headline", 
								getResources().getString(R.string.cancel_unit1));
						// Lists only units currently in fabrication, with no storage or owner, for
						// cancelling under request code 7.
						ListUtils.prepareListUnits(intent, 
								fleet.getCurrentFabrication(), 
								null, null, null, null, null);
						startActivityForResult(intent, 7);
					} else if (v.getId() == R.id.fleet_attack_planet) {
						// The attack runs at once with no selection; the screen is refreshed
						// because the fleet or planet may have changed.
						Common.notify(FleetActivity.this, Common.game.attackPlanet(fleet));
						updateInformation();
					} else if (v.getId() == R.id.fleet_move) {
						Intent intent = new Intent(FleetActivity.this, ListActivity.class);
						intent.putExtra("headline", 
								getResources().getString(R.string.move_to1));
						// All planets in the game are offered as targets; the chosen id returns
						// under request code 5.
						ListUtils.prepareListPlanets(intent, Common.game.getPlanets(), fleet);
						startActivityForResult(intent, 5);
					} else if (v.getId() == R.id.fleet_transfer_planet) {
						// Goes straight to TransferActivity without a list: the planet id is the
						// "result", the fleet is the source, and type "FP" marks a fleet-to-planet
						// transfer.
						Intent intent = new Intent(FleetActivity.this, TransferActivity.class);
						intent.putExtra("result", Integer.toString(fleet.getPlanet().getId()));
						intent.putExtra("source", Integer.toString(fleet.getId()));
						intent.putExtra("type", "FP");
						startActivity(intent);
					} else if (v.getId() == R.id.fleet_attack_fleet) {
						Intent intent = new Intent(FleetActivity.this, ListActivity.class);
						intent.putExtra("headline", 
								getResources().getString(R.string.fleets1));
						// Only fleets hostile to the current player are listed; the chosen fleet
						// returns under request code 6.
						ListUtils.prepareListFleets(intent, 
								fleet.getHostileFleets(
										Common.game.getPlayers().get(Common.playerIndex)));
						startActivityForResult(intent, 6);
					} else if (v.getId() == R.id.fleet_colonise) {
						// Colonises the planet the fleet is at, then refreshes so the colonise and
						// transfer buttons follow the new owner.
						Common.notify(FleetActivity.this, 
								Common.game.colonisePlanet(fleet.getPlanet(), fleet));
						updateInformation();
					} else if (v.getId() == R.id.fleet_techtreeBuildings) {
						// Tech tree screens need no extras, since they do not depend on this
						// fleet.
						Intent intent = new Intent(FleetActivity.this, TechtreeBuildingsActivity.class);
						startActivity(intent);						
					} else if (v.getId() == R.id.fleet_techtreeUnits) {
						Intent intent = new Intent(FleetActivity.this, TechtreeUnitsActivity.class);
						startActivity(intent);						
					} else if (v.getId() == R.id.fleet_create_fleet) {
						// add the fleet
						Common.game.addFleet(fleet);
					} 
				}
			};
			// connect buttons with listener
			findViewById(R.id.fleet_planet).setOnClickListener(listener);
			// All buttons share the one listener.
			findViewById(R.id.fleet_transfer_fleet).setOnClickListener(listener);
			findViewById(R.id.fleet_disband).setOnClickListener(listener);
			findViewById(R.id.fleet_add_building).setOnClickListener(listener);
			findViewById(R.id.fleet_add_unit).setOnClickListener(listener);
			findViewById(R.id.fleet_rem_building).setOnClickListener(listener);
			findViewById(R.id.fleet_rem_unit).setOnClickListener(listener);
			findViewById(R.id.fleet_attack_planet).setOnClickListener(listener);
			findViewById(R.id.fleet_move).setOnClickListener(listener);
			findViewById(R.id.fleet_transfer_planet).setOnClickListener(listener);
			findViewById(R.id.fleet_attack_fleet).setOnClickListener(listener);
			findViewById(R.id.fleet_colonise).setOnClickListener(listener);
			findViewById(R.id.fleet_techtreeBuildings).setOnClickListener(listener);
			findViewById(R.id.fleet_techtreeUnits).setOnClickListener(listener);
			findViewById(R.id.fleet_create_fleet).setOnClickListener(listener);
			
			// Every button except the planet line gets long-click handling from Common.
			Common.makeLongClickable(this, findViewById(R.id.fleet_transfer_fleet));
			Common.makeLongClickable(this, findViewById(R.id.fleet_disband));
			Common.makeLongClickable(this, findViewById(R.id.fleet_add_building));
			Common.makeLongClickable(this, findViewById(R.id.fleet_add_unit));
			Common.makeLongClickable(this, findViewById(R.id.fleet_rem_building));
			Common.makeLongClickable(this, findViewById(R.id.fleet_rem_unit));
			Common.makeLongClickable(this, findViewById(R.id.fleet_attack_planet));
			Common.makeLongClickable(this, findViewById(R.id.fleet_move));
			Common.makeLongClickable(this, findViewById(R.id.fleet_transfer_planet));
			Common.makeLongClickable(this, findViewById(R.id.fleet_attack_fleet));
			Common.makeLongClickable(this, findViewById(R.id.fleet_colonise));
			Common.makeLongClickable(this, findViewById(R.id.fleet_techtreeBuildings));
			Common.makeLongClickable(this, findViewById(R.id.fleet_techtreeUnits));
			Common.makeLongClickable(this, findViewById(R.id.fleet_create_fleet));
			
			// The fleet-attack button is hidden for good when the universe rules forbid fleet
			// battles; updateInformation later only enables or disables it and never shows it
			// again.
			if (Common.universe.isNoFleetBattle())
				findViewById(R.id.fleet_attack_fleet).setVisibility(View.GONE);
			
			// update the information
			updateInformation();
		}
	}
	
	/**
	 * Runs each time the screen comes to the front, after initialiseViews on first start and again
	 * on return from any launched list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen with Common's dispatcher for the current fleet, so it must follow
		// super.onResume and precede the events below.
		Common.registerDispatcher(this, fleet);
		// trigger the GUI events that the player looks at the fleet screen
		Common.game.triggerGUIEvent(
				Common.game.getPlayers().get(Common.playerIndex),
				EventManager.onEnterFleet);
		// Event 21 carries no data; event 22 carries the fleet under the key "fleet". Both are
		// sent for the player at Common.playerIndex.
		Common.game.triggerGUIEvent(
				Common.game.getPlayers().get(Common.playerIndex),
				EventManager.onEnterFleetAt,
				new String[] { "fleet" },
				new Object[] { fleet });
	}
	
	/**
	 * Handles the list screens opened by the listener. Anything other than RESULT_OK is ignored.
	 * Each branch parses the chosen id from the "result" extra, looks it up, does nothing if
	 * either the id or the looked-up object is null, shows the game's message and refreshes the
	 * screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			// Code 2: a building was chosen to add to the construction queue.
			if (requestCode == 2) {
				// add building
				Integer id = Common.parseInt(intent.getStringExtra("result"));
				// process element
				if (id != null && fleet != null) {
					// The id is resolved against the universe's building definitions, not against
					// instances on the fleet.
					Building building = Common.universe.getBuildingById(id);
					if (building != null) {
						// add
						Common.notify(this, Common.game.startBuilding(building, fleet));
						
						// trigger the GUI events that a queue item was started
						Common.game.triggerGUIEvent(
								Common.game.getPlayers().get(Common.playerIndex),
								EventManager.onStartBoU,
								new String[] { "type" },
								new Object[] { building.getExtendedType() });
						// After starting, two events follow the same pattern as the row button in
						// the unit list. Event 23 carries only the extended type; event 24 carries
						// this fleet as location along with the type.
						Common.game.triggerGUIEvent(
								Common.game.getPlayers().get(Common.playerIndex),
								EventManager.onStartBoUAt,
								new String[] { "location", "type" },
								new Object[] { fleet, building.getExtendedType() });
						
						// update info
						updateInformation();
					}
				}
				
			} else if (requestCode == 1) {
				// add unit
				Integer id = Common.parseInt(intent.getStringExtra("result"));
				// process element
				if (id != null && fleet != null) {
					// Code 1: a unit definition to start fabricating on this fleet, followed by
					// the same events 23 and 24.
					Unit unit = Common.universe.getUnitById(id);
					if (unit != null) {
						// add
						Common.notify(this, Common.game.startUnit(unit, fleet));
						
						// trigger the GUI events that a queue item was started
						Common.game.triggerGUIEvent(
								Common.game.getPlayers().get(Common.playerIndex),
								EventManager.onStartBoU,
								new String[] { "type" },
								new Object[] { unit.getExtendedType() });
						Common.game.triggerGUIEvent(
								Common.game.getPlayers().get(Common.playerIndex),
								EventManager.onStartBoUAt,
								new String[] { "location", "type" },
								new Object[] { fleet, unit.getExtendedType() });
						
						// update info
						updateInformation();
					}
				}
				
			} else if (requestCode == 8) {
				// rem building
				Integer id = Common.parseInt(intent.getStringExtra("result"));
				// process element
				if (id != null && fleet != null) {
					// Code 8: removes the chosen building from the construction queue; no events
					// are sent for cancelling.
					Building building = Common.universe.getBuildingById(id);
					if (building != null) {
						// cancel
						Common.notify(this, Common.game.cancelBuilding(building, fleet));
						// update info
						updateInformation();
					}
				}
			} else if (requestCode == 7) {
				// rem unit
				Integer id = Common.parseInt(intent.getStringExtra("result"));
				// process element
				if (id != null && fleet != null) {
					// Code 7: removes the chosen unit from fabrication, with no events.
					Unit unit = Common.universe.getUnitById(id);
					if (unit != null) {
						// cancel
						Common.notify(this, Common.game.cancelUnit(unit, fleet));
						// update info
						updateInformation();
					}
				}

			} else if (requestCode == 5) {
				// Code 5: the chosen id is a planet, looked up in the game, and the fleet is
				// ordered to move there.
				Integer id = Common.parseInt(intent.getStringExtra("result"));
				// process element
				if (id != null && fleet != null) {
					Planet target = Common.game.getPlanetById(id);
					if (target != null) {
						// move
						Common.notify(this, Common.game.moveFleet(fleet, target));
						// update info
						updateInformation();
					}
				}
				
			} else if (requestCode == 6) {
				// Code 6: the chosen id is a fleet.
				Integer id = Common.parseInt(intent.getStringExtra("result"));
				// process element
				if (id != null && fleet != null) {
					// The attack is made against that fleet's owner rather than the fleet object
					// itself.
					Fleet other = Common.game.getFleetById(id);
					if (other != null) {
						// attack
						Common.notify(this, Common.game.attackFleet(fleet, other.getOwner()));
						// update info
						updateInformation();
					}
				}
				
			}
		}
	}
	
	/**
	 * Redraws the whole screen from this screen's fleet and the current player. The header is
	 * updated first on the calling thread; the rest is posted to the UI thread, because actions and
	 * game callbacks may call this from elsewhere.
	 */
	@Override
	protected void updateInformation() {
		updateHeader();
		
		// perform a GUI update in UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips drawing when there is no fleet, no game, the game is not running, or
				// playerIndex is beyond the player list, so the get calls that follow stay in
				// range.
				if (fleet != null && Common.game != null && Common.isRunning() && 
						Common.game.getPlayers().size() > Common.playerIndex) {
					Player player = Common.game.getPlayers().get(Common.playerIndex);
					
					// title
					SpannableStringBuilder title = new SpannableStringBuilder();
					// Each appended space is a placeholder that the following setSpan replaces
					// with an icon, by spanning the last character. The icon is found by name as
					// the owner's race icon id plus "_small".
					title.append(" ");
					title.setSpan(new ImageSpan(FleetActivity.this, getResources().getIdentifier(
							"@drawable/" +
							fleet.getOwner().getRace().getIconId() + "_small",
							"drawable",
							getPackageName())),
							title.length() - 1, title.length(), 0);
					title.append(" ");
					title.append(fleet.getName());
					title.append(" (");
					title.append(fleet.getOwner().getName());
					title.append(")");
					((TextView) findViewById(R.id.fleet_name_title)).setText(title);
					// planet
					SpannableStringBuilder text = new SpannableStringBuilder();
					// When travelling, the planet line starts with "in transit to", so the planet
					// named below is the destination.
					if (fleet.isInTransit()) {
						text.append(getString(R.string.in_transit_to));
						text.append(" ");
					}
					text.append(" ");
					// An owned planet shows its owner's race icon; an unowned one shows the
					// generic planet icon.
					if (fleet.getPlanet().getOwner() != null) {
						text.setSpan(new ImageSpan(FleetActivity.this, getResources().getIdentifier(
								"@drawable/" +
								fleet.getPlanet().getOwner().getRace().getIconId() + "_small",
								"drawable",
								getPackageName())),
								text.length() - 1, text.length(), 0);
					} else {
						text.setSpan(new ImageSpan(FleetActivity.this, getResources().getIdentifier(
								"@drawable/icons_planet_small",
								"drawable",
								getPackageName())),
								text.length() - 1, text.length(), 0);
					}
					text.append(" ");
					text.append(fleet.getPlanet().getName());
					if (fleet.getPlanet().getOwner() != null) {
						text.append(" (");
						text.append(fleet.getPlanet().getOwner().getName());
						text.append(")");
					}
					// ETA
					if (fleet.isInTransit()) {
						text.append(". ");
						text.append(getString(R.string.ETA));
						text.append(": ");
						text.append(Long.toString(Common.game.getFleetETA(fleet)));
						text.append(" ");
						text.setSpan(new ImageSpan(FleetActivity.this, getResources().getIdentifier(
								"@drawable/icons_time_small",
								"drawable",
								getPackageName())),
								text.length() - 1, text.length(), 0);
					}
					((TextView) findViewById(R.id.fleet_planet)).setText(text);
					
					// helper
					LayoutInflater inflater = LayoutInflater.from(FleetActivity.this);
					// Rows are inflated without attaching and then given full width and wrapped
					// height.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
					
					// sub fleets
					ExpandableListView listView = ((ExpandableListView) findViewById(R.id.fleet_fleets));
					// The collapsed line gives allied and hostile fleet counts, singular or plural
					// per count.
					listView.getContentShort().setText(
							StringUtils.valueString(
									fleet.countAlliedFleets(player), 
									getString(R.string.allied_fleet), 
									getString(R.string.allied_fleets)) + 
							", " +
							StringUtils.valueString(
									fleet.countHostileFleets(player), 
									getString(R.string.hostile_fleet), 
									getString(R.string.hostile_fleets)));

					// The expanded part is cleared and rebuilt on every refresh, so rows never
					// pile up across updates.
					LinearLayout contentLayout = listView.getContentLong();
					contentLayout.removeAllViews();
					// Allied fleets come first, then hostile ones, in one list.
					List<Fleet> fleets = new ArrayList<Fleet>();
					fleets.addAll(fleet.getAlliedFleets(player));
					fleets.addAll(fleet.getHostileFleets(player));
					for (final Fleet f : fleets) {
						final View view = inflater.inflate(R.layout.list_two_text_lines_image, 
								contentLayout, false);
						String color = null;
						// Fleets owned by the current player are tagged "$g" with the generic
						// fleet icon. All others, allied or hostile, are tagged "$r" with their
						// owner's race icon.
						if (f.getOwner().equals(player)) {
							color = "$g";
							((ImageView) view.findViewById(R.id.list2Image)).setImageDrawable(
									getResources().getDrawable(R.drawable.icons_fleet_medium));
						} else {
							color = "$r";
							int iconResID = getResources().getIdentifier("@drawable/" +
									f.getOwner().getRace().getIconId() + "_medium",
									"drawable",
									getPackageName());
							((ImageView) view.findViewById(R.id.list2Image)).setImageDrawable(
									getResources().getDrawable(iconResID));
						}

						((TextView) view.findViewById(R.id.list2Header)).setText(
								StringUtils.process(FleetActivity.this, 
										color + 
										f.getName() +
										"$"));
						// Each row sums ships, fighters and troops with Common.sum, as the units
						// summary further down does.
						String message = StringUtils.valueString(
								Common.sum(f.getShips()),
								getString(R.string.ship),
								getString(R.string.ships));
						message += ", ";
						message += StringUtils.valueString(
								Common.sum(f.getFighters()),
								getString(R.string.fighter),
								getString(R.string.fighters));
						message += ", ";
						message += StringUtils.valueString(
								Common.sum(f.getTroops()),
								getString(R.string.troop),
								getString(R.string.troops));
						((TextView) view.findViewById(R.id.list2Text)).setText(
								StringUtils.process(FleetActivity.this, message));
						view.setLayoutParams(layoutParams);

						// Tapping a row opens a new FleetActivity for that fleet.
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										FleetActivity.this,
										FleetActivity.class);
								intent.putExtra("result", Integer.toString(f.getId()));
								startActivity(intent);
							}
						});
						contentLayout.addView(view);
					}
					// update inner text
					listView.invalidate();
					
					// units
					listView = ((ExpandableListView) findViewById(R.id.fleet_units));
					// The variable is reused for the units section. Ships, fighters and troops
					// are summed.
					listView.getContentShort().setText(
							StringUtils.valueString(
									Common.sum(fleet.getShips()), 
									getString(R.string.ship), 
									getString(R.string.ships)) + 
							", " +
							StringUtils.valueString(
									Common.sum(fleet.getFighters()), 
									getString(R.string.fighter), 
									getString(R.string.fighters)) + 
							", " +
							StringUtils.valueString(
									Common.sum(fleet.getTroops()), 
									getString(R.string.troop), 
									getString(R.string.troops)));

					contentLayout = listView.getContentLong();
					contentLayout.removeAllViews();
					// Walks every building-or-unit definition in the universe and looks up how
					// many this fleet holds. Troops are checked first, then fighters, then ships,
					// so the first map with an entry supplies the amount.
					for (final BuildingOrUnit bou : Common.universe.getBuildingOrUnits()) {
						long amount = 0;
						if (fleet.getTroops().get(bou) != null) 
							amount = fleet.getTroops().get(bou);
						else if (fleet.getFighters().get(bou) != null)
							amount = fleet.getFighters().get(bou);
						else if (fleet.getShips().get(bou) != null)
							amount = fleet.getShips().get(bou);
						// A row is shown only for units the fleet holds or can fabricate.
						boolean available = amount > 0;
						boolean upgradeable = fleet.getFabrication().contains(bou);
						if (bou.isUnit() && (available || upgradeable)) {
							// The colour tag reflects affordability and state. "$r" means the
							// player's storage cannot cover the cost. "$g" means the unit is not
							// held but can be fabricated. "$a" covers the rest.
							boolean buildable = Common.universe.checkOnlyMinusCost(
									bou.getCost(), player.getStorage(), player);
							String color = "$a";
							if (!buildable)
								color = "$r";
							else if (!available && upgradeable)
								color = "$g";
							else if (!available && !upgradeable)
								color = "$e";
							
							String count = "";
							// The prefix joins held and queued amounts: 3 held with 2 in
							// fabrication gives "3+2x ", 0 held with 1 queued gives "0+1x ". With
							// neither, the prefix stays empty.
							int countProgress = Common.count(fleet.getCurrentFabrication(), bou.asUnit());
							if (amount > 0 || countProgress > 0) {
								count = Long.toString(amount);
								if (countProgress > 0)
									count += "+" + Integer.toString(countProgress); 						
								count += "x ";
							}
							final View view = inflater.inflate(R.layout.list_two_text_lines_image_button,
									contentLayout, false);

							// icon
							int iconResID = getResources().getIdentifier("@drawable/" +
									bou.getIconId() + "_medium",
									"drawable",
									getPackageName());
							((ImageView) view.findViewById(R.id.list2Image)).setImageDrawable(
									getResources().getDrawable(iconResID));

							((TextView) view.findViewById(R.id.list2Header)).setText(
									StringUtils.process(FleetActivity.this, 
											count +
											color + 
											bou.getName().getValue() + 
											"$"));
							String message = "";
							// For a unit not held, amount becomes 1, so the rates below show the
							// output of a single unit instead of zero.
							if (amount == 0)
								amount = 1;
							{
								// Rates scale with the amount: a construction speed of 5 with 3
								// units gives "15" work per time. Construction, fabrication and
								// research speed all use the same work icon.
								List<String> production = new ArrayList<String>();
								if (bou.getConstructionSpeed() > 0)
									production.add(Long.toString(bou.getConstructionSpeed() * amount) + " $Iresources_work_small$/$Iicons_time_small$");
								if (bou.getFabricationSpeed() > 0)
									production.add(Long.toString(bou.getFabricationSpeed() * amount) + " $Iresources_work_small$/$Iicons_time_small$");
								if (bou.getResearchSpeed() > 0)
									production.add(Long.toString(bou.getResearchSpeed() * amount) + " $Iresources_work_small$/$Iicons_time_small$");
								// Every resource the unit produces above zero adds an entry with
								// that resource's icon, keyed by the cost ids the universe
								// defines.
								for (String r : Common.universe.getResources().getAllCostIds())
									if (bou.getProduction().containsKey(r) && 
											bou.getProduction().get(r) > 0)
										production.add(Long.toString(bou.getProduction().get(r) * amount) +
												" $I" + Common.universe.getResources().getIconIds().get(r) + "_small" +
												"$/$Iicons_time_small$");
								// Entries are joined with commas inside one pair of parentheses;
								// with no entries the second line stays empty.
								if (!production.isEmpty()) {
									message += "(";
									message += production.get(0);
									for (int i = 1; i < production.size(); i++) {
										message += ", ";
										message += production.get(i);
									}
									message += ")";
								}
							}
							((TextView) view.findViewById(R.id.list2Text)).setText(
									StringUtils.process(FleetActivity.this, message));
							view.setLayoutParams(layoutParams);
				
							// Tapping the row opens UnitActivity with this fleet as the location
							// and the unit definition id.
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											FleetActivity.this,
											UnitActivity.class);
									intent.putExtra("location", Integer.toString(fleet.getId()));
									intent.putExtra("unit", Integer.toString(bou.getId()));
									startActivity(intent);
								}
							});
							
							// button
							view.findViewById(R.id.list2Button).setContentDescription(
									getString(R.string.add_unit));
							((ImageButton) view.findViewById(R.id.list2Button)).setImageDrawable(
									getResources().getDrawable(R.drawable.resources_work_small));
							Common.makeLongClickable(FleetActivity.this, view.findViewById(R.id.list2Button));
							// The row button starts fabricating this unit directly, skipping the
							// list. It sends the same events 23 and 24 as request code 1, then
							// refreshes.
							view.findViewById(R.id.list2Button).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// add
									Common.notify(FleetActivity.this,
											Common.game.startUnit(
													bou.asUnit(), 
													fleet));
									
									// trigger the GUI events that a queue item was started
									Common.game.triggerGUIEvent(
											Common.game.getPlayers().get(Common.playerIndex),
											EventManager.onStartBoU,
											new String[] { "type" },
											new Object[] { bou.getExtendedType() });
									Common.game.triggerGUIEvent(
											Common.game.getPlayers().get(Common.playerIndex),
											EventManager.onStartBoUAt,
											new String[] { "location", "type" },
											new Object[] { fleet, bou.getExtendedType() });
									
									updateInformation();
								}
							});
							
							contentLayout.addView(view);
						}
					}
					
					// building queue
					ExpandableTextView expandableText = 
						((ExpandableTextView) findViewById(R.id.fleet_building_queue));
					
					// The same string resource serves as singular and plural; the count is the
					// length of the running construction queue.
					String queueCount = StringUtils.valueString(
							fleet.getCurrentConstruction().size(), 
							getString(R.string.in_queue), 
							getString(R.string.in_queue));
					expandableText.setContentShort(queueCount);
					
					SpannableStringBuilder buildingQueue = new SpannableStringBuilder();
					buildingQueue.append(queueCount + "\n");
					for (int i = 0; i < fleet.getCurrentConstruction().size(); i++) {
						Building b = fleet.getCurrentConstruction().get(i);
						// Progress and duration lists are indexed in step with the queue: progress
						// 30 of duration 120 gives 0.25, shown by formatPercent.
						double progress = (double)fleet.getCurrentConstructionProgress().get(i)
								/ fleet.getCurrentConstructionDuration().get(i);
						StringUtils.appendIcon(FleetActivity.this, buildingQueue, b.getIconId() + "_small");
						buildingQueue.append(" " + b.getName().getValue() + " (" +
								Numbers.formatPercent(progress) + ")\n");
					}
					// The long form repeats the count line, then one line per queued item with its
					// icon, name and percentage.
					expandableText.setContentLong(buildingQueue);

					// unit queue
					expandableText = 
						((ExpandableTextView) findViewById(R.id.fleet_unit_queue));
					
					queueCount = StringUtils.valueString(
							fleet.getCurrentFabrication().size(), 
							getString(R.string.in_queue), 
							getString(R.string.in_queue));
					expandableText.setContentShort(queueCount);
					
					SpannableStringBuilder unitQueue = new SpannableStringBuilder();
					unitQueue.append(queueCount + "\n");
					for (int i = 0; i < fleet.getCurrentFabrication().size(); i++) {
						Unit u = fleet.getCurrentFabrication().get(i);
						// The fabrication queue uses the same layout, with its own progress and
						// duration lists at the same index.
						double progress = (double)fleet.getCurrentFabricationProgress().get(i)
								/ fleet.getCurrentFabricationDuration().get(i);
						StringUtils.appendIcon(FleetActivity.this, unitQueue, u.getIconId() + "_small");
						unitQueue.append(" " + u.getName().getValue() + " (" +
								Numbers.formatPercent(progress) + ")\n");
					}
					expandableText.setContentLong(unitQueue);
					
					
					// my fleet / allied fleet at the planet / other fleet
					if (fleet.getOwner().equals(player)) {
						// in transit nothing can be done
						if (fleet.isInTransit()) {
														
							findViewById(R.id.fleet_move).setEnabled(false);
							findViewById(R.id.fleet_disband).setEnabled(false);
							
							findViewById(R.id.fleet_planet).setEnabled(false);
							findViewById(R.id.fleet_attack_planet).setEnabled(false);
							
							findViewById(R.id.fleet_transfer_planet).setEnabled(
									false);
							findViewById(R.id.fleet_colonise).setEnabled(
									false);
							
							findViewById(R.id.fleet_attack_fleet).setEnabled(false);
							findViewById(R.id.fleet_transfer_fleet).setEnabled(
									false);
							findViewById(R.id.fleet_create_fleet).setEnabled(false);

							findViewById(R.id.fleet_add_building).setEnabled(
									false);
							findViewById(R.id.fleet_add_unit).setEnabled(
									false);
							findViewById(R.id.fleet_rem_building).setEnabled(
									false);
							findViewById(R.id.fleet_rem_unit).setEnabled(false);

						} else {
							// Moving needs ships, and disbanding is allowed only when there are
							// none, so the two are never both enabled.
							findViewById(R.id.fleet_move).setEnabled(fleet.hasShips());
							findViewById(R.id.fleet_disband).setEnabled(!fleet.hasShips());
							
							findViewById(R.id.fleet_planet).setEnabled(true);
							// Attacking needs a planet owned by someone else, transferring needs
							// one owned by the fleet's owner, and colonising needs an unowned
							// planet and a coloniser fleet.
							findViewById(R.id.fleet_attack_planet).setEnabled(
									fleet.getPlanet().getOwner() != null &&
									!fleet.getOwner().equals(fleet.getPlanet().getOwner()));
							
							findViewById(R.id.fleet_transfer_planet).setEnabled(
									fleet.getPlanet().getOwner() != null &&
									fleet.getOwner().equals(fleet.getPlanet().getOwner()));
							findViewById(R.id.fleet_colonise).setEnabled(
									fleet.getPlanet().getOwner() == null &&
									fleet.isColoniser());
							
							findViewById(R.id.fleet_attack_fleet).setEnabled(
									fleet.countHostileFleets(player) > 0);
							findViewById(R.id.fleet_transfer_fleet).setEnabled(
									fleet.countAlliedFleets(player) > 0);
							findViewById(R.id.fleet_create_fleet).setEnabled(true);
		
							// Add buttons follow what the fleet can build or fabricate; remove
							// buttons follow whether a queue holds anything.
							findViewById(R.id.fleet_add_building).setEnabled(
									!fleet.getConstruction().isEmpty());
							findViewById(R.id.fleet_add_unit).setEnabled(
									!fleet.getFabrication().isEmpty());
							findViewById(R.id.fleet_rem_building).setEnabled(
									!fleet.getCurrentConstruction().isEmpty());
							findViewById(R.id.fleet_rem_unit).setEnabled(
									!fleet.getCurrentFabrication().isEmpty());
						}
						
					} 
					else if (fleet.getPlanet().countAlliedFleets(player) > 0) {
						findViewById(R.id.fleet_section_44b).setVisibility(View.GONE);
						findViewById(R.id.fleet_move).setVisibility(View.GONE);
						findViewById(R.id.fleet_disband).setVisibility(View.GONE);
						
						findViewById(R.id.fleet_section_46b).setVisibility(View.GONE);
						findViewById(R.id.fleet_attack_planet).setVisibility(View.GONE);
						findViewById(R.id.fleet_transfer_planet).setVisibility(View.GONE);
						findViewById(R.id.fleet_colonise).setVisibility(View.GONE);
						
						findViewById(R.id.fleet_attack_fleet).setVisibility(View.GONE);
						findViewById(R.id.fleet_transfer_fleet).setVisibility(View.GONE);
						findViewById(R.id.fleet_create_fleet).setVisibility(View.GONE);
						
						findViewById(R.id.fleet_section_47).setVisibility(View.GONE);
						findViewById(R.id.fleet_techtreeBuildings).setVisibility(View.GONE);
						
						findViewById(R.id.fleet_section_48).setVisibility(View.GONE);
						findViewById(R.id.fleet_building_queue).setVisibility(View.GONE);
						findViewById(R.id.fleet_add_building).setVisibility(View.GONE);
						findViewById(R.id.fleet_rem_building).setVisibility(View.GONE);
						
						findViewById(R.id.fleet_section_50).setVisibility(View.GONE);
						findViewById(R.id.fleet_section_51).setVisibility(View.GONE);

						findViewById(R.id.fleet_techtreeUnits).setVisibility(View.GONE);
						findViewById(R.id.fleet_section_53).setVisibility(View.GONE);
						findViewById(R.id.fleet_unit_queue).setVisibility(View.GONE);
						findViewById(R.id.fleet_add_unit).setVisibility(View.GONE);
						findViewById(R.id.fleet_rem_unit).setVisibility(View.GONE);
						findViewById(R.id.fleet_section_55).setVisibility(View.GONE);
					} else {
						// Any other foreign fleet is reduced to its title: the planet line, the
						// fleet list and the unit list are hidden too.
						findViewById(R.id.fleet_section_44b).setVisibility(View.GONE);
						findViewById(R.id.fleet_move).setVisibility(View.GONE);
						findViewById(R.id.fleet_disband).setVisibility(View.GONE);

						findViewById(R.id.fleet_section_46b).setVisibility(View.GONE);
						findViewById(R.id.fleet_section_44a).setVisibility(View.GONE);
						findViewById(R.id.fleet_planet).setVisibility(View.GONE);
						findViewById(R.id.fleet_attack_planet).setVisibility(View.GONE);
						findViewById(R.id.fleet_transfer_planet).setVisibility(View.GONE);
						findViewById(R.id.fleet_colonise).setVisibility(View.GONE);
						
						findViewById(R.id.fleet_section_46a).setVisibility(View.GONE);
						findViewById(R.id.fleet_section_44).setVisibility(View.GONE);
						findViewById(R.id.fleet_fleets).setVisibility(View.GONE);
						findViewById(R.id.fleet_attack_fleet).setVisibility(View.GONE);
						findViewById(R.id.fleet_transfer_fleet).setVisibility(View.GONE);
						findViewById(R.id.fleet_create_fleet).setVisibility(View.GONE);
						
						findViewById(R.id.fleet_section_46).setVisibility(View.GONE);
						findViewById(R.id.fleet_section_47).setVisibility(View.GONE);
						findViewById(R.id.fleet_techtreeBuildings).setVisibility(View.GONE);
						
						findViewById(R.id.fleet_section_48).setVisibility(View.GONE);
						findViewById(R.id.fleet_building_queue).setVisibility(View.GONE);
						findViewById(R.id.fleet_add_building).setVisibility(View.GONE);
						findViewById(R.id.fleet_rem_building).setVisibility(View.GONE);
						
						findViewById(R.id.fleet_section_50).setVisibility(View.GONE);
						findViewById(R.id.fleet_section_51).setVisibility(View.GONE);
						findViewById(R.id.fleet_section_52).setVisibility(View.GONE);
						findViewById(R.id.fleet_units).setVisibility(View.GONE);
						
						findViewById(R.id.fleet_techtreeUnits).setVisibility(View.GONE);
						findViewById(R.id.fleet_section_53).setVisibility(View.GONE);
						findViewById(R.id.fleet_unit_queue).setVisibility(View.GONE);
						findViewById(R.id.fleet_add_unit).setVisibility(View.GONE);
						findViewById(R.id.fleet_rem_unit).setVisibility(View.GONE);
						findViewById(R.id.fleet_section_55).setVisibility(View.GONE);
						findViewById(R.id.fleet_section_56).setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
}

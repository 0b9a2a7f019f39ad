/*
 * Shows one planet of the running game and lets the viewing player queue or cancel buildings and
 * units, transfer units, abandon the planet and open related screens. initialiseViews loads the
 * layout, resolves the planet from the "result" extra into the static planet field, wires one
 * shared click listener to every action button and then calls updateInformation. Buttons that need
 * a choice start ListActivity for a result, and onActivityResult turns the returned id into a game
 * call followed by a redraw. updateInformation rebuilds the title, the fleet, building and unit
 * lists and both queues on the UI thread. It then enables or hides controls depending on whether
 * the viewer owns the planet or has allied fleets there.
 */
package net.obvitro.android.games.sot.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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

public class PlanetActivity extends GameActivity {

	/**
	 * Static, so the planet outlives a single instance and is shared by every listener and by the
	 * UI runnable. When an intent carries no parsable "result" extra, the planet from an earlier
	 * visit stays selected.
	 */
	private static Planet planet = null;
			
	@Override
	protected void initialiseViews() {
		// The layout must be set first, because the header setup and every findViewById call below
		// look up views inside it.
		setContentView(R.layout.activity_planet);
		// Initialise activity header
		Common.initHeader(PlanetActivity.this, R.drawable.screens_planet_medium,	getTitle().toString(), (ViewGroup)findViewById(R.id.planet_root), findViewById(R.id.planet_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, true, true);
		// Determine selected planet
		Integer planetId = Common.parseInt(getIntent().getStringExtra("result"));
		// Only a parsable id replaces the stored planet. updateInformation draws nothing while
		// planet is null.
		if (planetId != null) {
			planet = Common.game.getPlanetById(planetId);
		}
		// Click listeners
		OnClickListener clc = new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if (v.getId() == R.id.planet_add_unit) {
					// Lists the planet's fabrication options, passing the owner's storage and the
					// owner to the list preparer. The chosen unit comes back under request code 1.
					Intent intent = new Intent(PlanetActivity.this, ListActivity.class);
					intent.putExtra("headline", getResources().getString(R.string.units1));
					ListUtils.prepareListUnits(intent, planet.getFabrication(), null, null, null, planet.getOwner().getStorage(), planet.getOwner());
					startActivityForResult(intent, 1);
				} else if (v.getId() == R.id.planet_rem_unit) {
					// Lists only what is already in the fabrication queue, with no storage or
					// owner, so the choice is a unit to cancel. It returns as request code 7.
					Intent intent = new Intent(PlanetActivity.this, ListActivity.class);
					intent.putExtra("headline", getResources().getString(R.string.cancel_unit1));
					ListUtils.prepareListUnits(intent, planet.getCurrentFabrication(), null, null, null, null, null);
					startActivityForResult(intent, 7);
				} else if (v.getId() == R.id.planet_techtreeBuildings) {
					Intent intent = new Intent(PlanetActivity.this, TechtreeBuildingsActivity.class);
					startActivity(intent);
				} else if (v.getId() == R.id.planet_techtreeUnits) {
					Intent intent = new Intent(PlanetActivity.this, TechtreeUnitsActivity.class);
					startActivity(intent);
				} else if (v.getId() == R.id.planet_transfer) {
					// Not started for a result. The target class name, this planet's id as
					// "source" and the "PF" type travel as extras together with the viewer's
					// allied fleets at this planet.
					Intent intent = new Intent(PlanetActivity.this, ListActivity.class);
					intent.putExtra("headline", getResources().getString(R.string.transfer_units));
					intent.putExtra("targetClass", TransferActivity.class.getName());
					// Ids are passed as strings, matching how this activity reads its own "result"
					// extra through Common.parseInt.
					intent.putExtra("source", Integer.toString(planet.getId()));
					intent.putExtra("type", "PF");
					ListUtils.prepareListFleets(intent, planet.getAlliedFleets(Common.game.getPlayers().get(Common.playerIndex)));
					startActivity(intent);
				} else if (v.getId() == R.id.planet_add_building) {
					// Same pattern as adding units: the buildable options plus the owner's storage
					// and the level and orbit labels for the rows. The choice returns as request
					// code 2.
					Intent intent = new Intent(PlanetActivity.this, ListActivity.class);
					intent.putExtra("headline", getResources().getString(R.string.buildings1));
					ListUtils.prepareListBuildings(intent, planet, planet.getConstruction(), planet.getOwner().getStorage(), getString(R.string.level), getString(R.string.orbit));
					startActivityForResult(intent, 2);
				} else if (v.getId() == R.id.planet_rem_building) {
					// Lists the current construction queue for cancelling, with no storage. The
					// choice returns as request code 8.
					Intent intent = new Intent(PlanetActivity.this, ListActivity.class);
					intent.putExtra("headline", getResources().getString(R.string.cancel_building1));
					ListUtils.prepareListBuildings(intent, planet, planet.getCurrentConstruction(), null, getString(R.string.level), getString(R.string.orbit));
					startActivityForResult(intent, 8);
				} else if (v.getId() == R.id.planet_abandon) {
					// Both dialog buttons share this listener, but only BUTTON_POSITIVE acts, so
					// "no" just closes the dialog.
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// abandonPlanet's return value is shown to the player as a
								// notification before the activity closes.
								Common.notify(PlanetActivity.this, Common.game.abandonPlanet(planet));
								Common.unregisterHistory(PlanetActivity.this);
								finish(); // No planet to show anymore
								break;
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(PlanetActivity.this);
					builder.setMessage(getString(R.string.really_abandon_planet)).setPositiveButton(getString(R.string.yes), dialogClickListener).setNegativeButton(getString(R.string.no), dialogClickListener).show();
				}else if (v.getId() == R.id.planet_techtreeBuildings) {
					Intent intent = new Intent(PlanetActivity.this, TechtreeBuildingsActivity.class);
					startActivity(intent);
				} else if (v.getId() == R.id.planet_map) {
					// The map receives this planet's id under the same "result" key this activity
					// reads.
					Intent intent = new Intent(PlanetActivity.this, MapActivity.class);
					intent.putExtra("result", Integer.toString(planet.getId()));
					startActivity(intent);
				} 
			}		
		};			
		// Every action button gets the same listener. A button left out here would do nothing when
		// tapped.
		findViewById(R.id.planet_techtreeBuildings).setOnClickListener(clc);
		findViewById(R.id.planet_techtreeUnits).setOnClickListener(clc);
		findViewById(R.id.planet_transfer).setOnClickListener(clc);
		findViewById(R.id.planet_add_building).setOnClickListener(clc);
		findViewById(R.id.planet_add_unit).setOnClickListener(clc);
		findViewById(R.id.planet_rem_building).setOnClickListener(clc);
		findViewById(R.id.planet_rem_unit).setOnClickListener(clc);
		findViewById(R.id.planet_abandon).setOnClickListener(clc);
		findViewById(R.id.planet_map).setOnClickListener(clc);
		// The same nine buttons are also passed to Common.makeLongClickable.
		Common.makeLongClickable(this, findViewById(R.id.planet_techtreeBuildings));
		Common.makeLongClickable(this, findViewById(R.id.planet_techtreeUnits));
		Common.makeLongClickable(this, findViewById(R.id.planet_transfer));
		Common.makeLongClickable(this, findViewById(R.id.planet_add_building));
		Common.makeLongClickable(this, findViewById(R.id.planet_add_unit));
		Common.makeLongClickable(this, findViewById(R.id.planet_rem_building));
		Common.makeLongClickable(this, findViewById(R.id.planet_rem_unit));
		Common.makeLongClickable(this, findViewById(R.id.planet_abandon));
		Common.makeLongClickable(this, findViewById(R.id.planet_map));
		// Initial information
		updateInformation();
	}
	
	@Override
	protected void onResume() {
		// super.onResume must run first, as the Android activity lifecycle requires.
		super.onResume();
		// Runs on every resume, so coming back from a child screen binds the dispatcher to the
		// current planet again.
		Common.registerDispatcher(this, planet);
		// Both GUI events go to the player at Common.playerIndex. Event 20 also carries the planet
		// under the key "planet".
		Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onEnterPlanet);
		Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onEnterPlanetAt, new String[]{"planet"}, new Object[]{planet});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a list closed without a choice, changes
		// nothing, and data is read only in that case.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				// Retrieve selected unit to build
				Integer unitId = Common.parseInt(data.getStringExtra("result"));
				// An id that does not parse, or matches no unit in the universe, is ignored
				// without any message.
				if (unitId != null) {
					Unit unit = Common.universe.getUnitById(unitId);
					if (unit != null) {
						// startUnit's result is shown to the player. Events 23 and 24 then report
						// the unit's extended type, the second also with this planet as location,
						// and the screen is redrawn.
						Common.notify(this, Common.game.startUnit(unit, planet));
						Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onStartBoU, new String[]{"type"}, new Object[]{unit.getExtendedType()});
						Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onStartBoUAt, new String[]{"location", "type"}, new Object[]{planet, unit.getExtendedType()});
						updateInformation();
					}
				}
			} else if (requestCode == 2) {
				// Retrieve selected building to build
				Integer buildingId = Common.parseInt(data.getStringExtra("result"));
				if (buildingId != null) {
					Building building = Common.universe.getBuildingById(buildingId);
					if (building != null) {
						// Same sequence for a building as request code 1 runs for a unit.
						Common.notify(this, Common.game.startBuilding(building, planet));
						Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onStartBoU, new String[]{"type"}, new Object[]{building.getExtendedType()});
						Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onStartBoUAt, new String[]{"location", "type"}, new Object[]{planet, building.getExtendedType()});
						updateInformation();
					}
				}
			} else if (requestCode == 7) {
				// Retrieve selected unit to cancel
				Integer unitId = Common.parseInt(data.getStringExtra("result"));
				if (unitId != null) {
					Unit unit = Common.universe.getUnitById(unitId);
					if (unit != null) {
						// Cancelling raises no GUI events, only the notification and a redraw.
						Common.notify(this, Common.game.cancelUnit(unit, planet));
						updateInformation();
					}
				}
			} else if (requestCode == 8) {
				// Retrieve selected building to cancel
				Integer buildingId = Common.parseInt(data.getStringExtra("result"));
				if (buildingId != null) {
					Building building = Common.universe.getBuildingById(buildingId);
					if (building != null) {
						Common.notify(this, Common.game.cancelBuilding(building, planet));
						updateInformation();
					}
				}
			}
		}
	}

	/**
	 * Called from initialiseViews, onActivityResult and the row buttons. Each section therefore
	 * clears its container before adding rows, so repeated calls never stack duplicates.
	 */
	@Override
	protected void updateInformation() {
		// Header		
		updateHeader();
		// Other information
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Draws nothing unless there is a planet, a running game and a player at
				// Common.playerIndex. The size check keeps the get below in range.
				if ((planet != null) && (Common.game != null) && (Common.isRunning()) && (Common.game.getPlayers().size() > Common.playerIndex)) {
					// The viewer. Ownership, colour markers, affordability and enabled buttons
					// below are all judged against this player, not against the planet's owner.
					Player player = Common.game.getPlayers().get(Common.playerIndex);
					// Title
					SpannableStringBuilder builder = new SpannableStringBuilder();
					// An owned planet shows the owner's race icon and the owner's name in brackets
					// after the planet name. An unowned planet shows a generic planet icon.
					if (planet.getOwner() != null) {
						// Owner
						builder.append(" ");
						// The image span covers only the space just appended. On an empty builder,
						// append(" ") makes the length 1, so the span runs from 0 to 1. The
						// drawable is found by name: race icon id plus "_small".
						builder.setSpan(new ImageSpan(PlanetActivity.this, getResources().getIdentifier("@drawable/" + planet.getOwner().getRace().getIconId() + "_small", "drawable", getPackageName())), builder.length()-1, builder.length(), 0);
						builder.append(" ");
						builder.append(planet.getName());
						builder.append(" (");
						builder.append(planet.getOwner().getName());
						builder.append(")");
					} else {
						builder.append(" ");
						builder.setSpan(new ImageSpan(PlanetActivity.this, getResources().getIdentifier("@drawable/icons_planet_small", "drawable", getPackageName())), builder.length()-1, builder.length(), 0);
						builder.append(" ");
						builder.append(planet.getName());
					}
					((TextView)findViewById(R.id.planet_name_title)).setText(builder);
					// Fleets
					LayoutInflater inflater = LayoutInflater.from(PlanetActivity.this);
					// A single LayoutParams instance is reused for the rows of every list built
					// below.
					LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					ExpandableListView elv = (ExpandableListView)findViewById(R.id.planet_fleets);
					// The short line counts allied and hostile fleets separately, each with its
					// singular and plural label.
					elv.getContentShort().setText(StringUtils.valueString(planet.countAlliedFleets(player), getString(R.string.allied_fleet), getString(R.string.allied_fleets)) + ", " + StringUtils.valueString(planet.countHostileFleets(player), getString(R.string.hostile_fleet), getString(R.string.hostile_fleets)));
					LinearLayout ll = elv.getContentLong();
					ll.removeAllViews();
					// Allied fleets are listed first, then hostile ones.
					List<Fleet> fleets = new ArrayList<Fleet>();
					fleets.addAll(planet.getAlliedFleets(player));
					fleets.addAll(planet.getHostileFleets(player));
					for (final Fleet fleet : fleets) {
						View view = inflater.inflate(R.layout.list_two_text_lines_image, ll, false);
						String colour;
						// Only fleets the viewer owns get the plain fleet icon and the "$g"
						// marker. Every other fleet, allied ones included, gets its owner's race
						// icon and "$r". The name is wrapped in the marker and a closing "$" for
						// StringUtils.process.
						if (fleet.getOwner().equals(player)) {
							colour = "$g";
							((ImageView)view.findViewById(R.id.list2Image)).setImageDrawable(getResources().getDrawable(R.drawable.icons_fleet_medium));
						} else {
							colour = "$r";
							int resId = getResources().getIdentifier("@drawable/" + fleet.getOwner().getRace().getIconId() + "_medium", "drawable", getPackageName());
							((ImageView)view.findViewById(R.id.list2Image)).setImageDrawable(getResources().getDrawable(resId));
						}
						((TextView)view.findViewById(R.id.list2Header)).setText(StringUtils.process(PlanetActivity.this, colour + fleet.getName() + "$"));
						// The second line joins the ship, fighter and troop sums with commas,
						// each labelled through valueString.
						String desc = StringUtils.valueString(Common.sum(fleet.getShips()), getString(R.string.ship), getString(R.string.ships));
						desc += ", " + StringUtils.valueString(Common.sum(fleet.getFighters()), getString(R.string.fighter), getString(R.string.fighters));
						desc += ", " + StringUtils.valueString(Common.sum(fleet.getTroops()), getString(R.string.troop), getString(R.string.troops));
						((TextView)view.findViewById(R.id.list2Text)).setText(StringUtils.process(PlanetActivity.this, desc));

						view.setLayoutParams(params);
						// fleet is final so this listener can capture it. Tapping the row opens
						// FleetActivity with the fleet id in "result".
						view.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(PlanetActivity.this, FleetActivity.class);
								intent.putExtra("result", Integer.toString(fleet.getId()));
								startActivity(intent);
							}
						});
						ll.addView(view);
					}
					elv.invalidate();
					// Buildings
					elv = (ExpandableListView)findViewById(R.id.planet_buildings);
					// The summary counts the planet's buildings, while the rows below come from
					// every BuildingOrUnit in the universe, in universe order.
					elv.getContentShort().setText(StringUtils.valueString(Common.count(planet.getBuildings()), getString(R.string.building), getString(R.string.buildings)));
					ll = elv.getContentLong();
					ll.removeAllViews();
					for (final BuildingOrUnit bou : Common.universe.getBuildingOrUnits()) {
						// A building exists only if its level is non-null and above zero. It is
						// buildable if it appears in the planet's construction options. Only
						// buildings that are either get a row.
						boolean existing = planet.getBuildings().get(bou) != null && planet.getBuildings().get(bou) > 0;
						boolean buildable = planet.getConstruction().contains(bou);
						if (bou.isBuilding() && (existing || buildable)) {
							// Affordability is checked against the viewer's storage.
							boolean affordable = Common.universe.checkOnlyMinusCost(bou.getCost(), player.getStorage(), player);
							// Marker precedence: an unaffordable building always gets "$r".
							// Otherwise a buildable building not yet present gets "$g", and an
							// existing one keeps "$a".
							String colour = "$a";
							if (!affordable) {
								colour = "$r";
							} else if (!existing && buildable) {
								colour = "$g";
							} else if (!existing && !buildable) {
								colour = "$e";
							}							
							
							View view = inflater.inflate(R.layout.list_two_text_lines_image_button, ll, false);
							int resId = getResources().getIdentifier("@drawable/" + bou.getIconId() + "_medium", "drawable", getPackageName());
							((ImageView)view.findViewById(R.id.list2Image)).setImageDrawable(getResources().getDrawable(resId));
							((TextView)view.findViewById(R.id.list2Header)).setText(StringUtils.process(PlanetActivity.this, colour + bou.getName().getValue() + "$"));
							// The label shows the real level, 0 for an unbuilt building, plus the
							// number of copies queued. For example, level 3 with 2 queued gives
							// the level1 text followed by "3+2".
							long level = 0;
							if (existing) {
								level = planet.getBuildings().get(bou);
							}
							String desc = getString(R.string.level1) + " " + Long.toString(level);
							int count = Common.count(planet.getCurrentConstruction(), bou.asBuilding());
							if (count > 0) {
								desc += "+" + Integer.toString(count);
							}
							// Level 0 is raised to 1 only after the label is written, so an
							// unbuilt building shows one level's output. Existing ones are
							// multiplied by their level, so a speed of 5 at level 3 shows 15.
							if (level == 0) {
								level = 1;
							}	
							List<String> prod = new ArrayList<String>();
							// Construction, fabrication and research speeds all use the same
							// work-per-time icon text.
							if (bou.getConstructionSpeed() > 0) {
								prod.add(Long.toString(bou.getConstructionSpeed()*level) + " $Iresources_work_small$/$Iicons_time_small$");
							}
							if (bou.getFabricationSpeed() > 0) {
								prod.add(Long.toString(bou.getFabricationSpeed()*level) + " $Iresources_work_small$/$Iicons_time_small$");
							}
							if (bou.getResearchSpeed() > 0) {
								prod.add(Long.toString(bou.getResearchSpeed()*level) + " $Iresources_work_small$/$Iicons_time_small$");
							}
							// Resource output follows the order of getAllCostIds. Only positive
							// entries are shown, each with that resource's icon from getIconIds.
							for(String rid : Common.universe.getResources().getAllCostIds()) {
								if ((bou.getProduction().containsKey(rid)) && (bou.getProduction().get(rid) > 0)) {
									prod.add(Long.toString(bou.getProduction().get(rid)*level) + " $I" + Common.universe.getResources().getIconIds().get(rid) + "_small$/$Iicons_time_small$");
								}
							}
							// The entries are joined as " (a, b, c)" after the level label. An
							// empty list adds nothing.
							if (!prod.isEmpty()) {
								desc += " (";
								desc += prod.get(0);
								for (int i=1; i<prod.size(); i++) {
									desc += ", ";
									desc += prod.get(i);
								}
								desc += ")";
							}
							((TextView)view.findViewById(R.id.list2Text)).setText(StringUtils.process(PlanetActivity.this, desc));
							
							view.setLayoutParams(params);
							// Tapping the row opens BuildingActivity with the planet and building
							// ids. The small button below starts construction directly instead.
							view.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(PlanetActivity.this, BuildingActivity.class);
									intent.putExtra("planet", Integer.toString(planet.getId()));
									intent.putExtra("building", Integer.toString(bou.getId()));
									startActivity(intent);
								}
							});
							view.findViewById(R.id.list2Button).setContentDescription(getString(R.string.add_building));
							((ImageButton)view.findViewById(R.id.list2Button)).setImageDrawable(getResources().getDrawable(R.drawable.resources_work_small));
							Common.makeLongClickable(PlanetActivity.this, view.findViewById(R.id.list2Button));
							view.findViewById(R.id.list2Button).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Starts construction without going through the list, then
									// raises the same events 23 and 24 as request code 2 and
									// redraws.
									Common.notify(PlanetActivity.this, Common.game.startBuilding(bou.asBuilding(), planet));
									Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onStartBoU, new String[]{"type"}, new Object[]{bou.getExtendedType()});
									Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onStartBoUAt, new String[]{"location", "type"}, new Object[]{planet, bou.getExtendedType()});
									updateInformation();
								}
							});
							ll.addView(view);
						}
					}
					elv.invalidate();
					// Units
					elv = (ExpandableListView)findViewById(R.id.planet_units);
					// The summary sums the fighter and troop counts, while each row below takes
					// its count from a single map.
					elv.getContentShort().setText(StringUtils.valueString(Common.sum(planet.getFighters()), getString(R.string.fighter), getString(R.string.fighters)) + ", " + StringUtils.valueString(Common.sum(planet.getTroops()), getString(R.string.troop), getString(R.string.troops)));
					ll = elv.getContentLong();
					ll.removeAllViews();
					for (final BuildingOrUnit bou : Common.universe.getBuildingOrUnits()) {
						long count = 0;
						// The troop count wins: a unit present in both maps shows only its troop
						// number.
						if (planet.getTroops().get(bou) != null) {
							count = planet.getTroops().get(bou);
						} else if (planet.getFighters().get(bou) != null) {
							count = planet.getFighters().get(bou);
						}
						boolean existing = count > 0;
						// Buildable means the unit is in the planet's fabrication options. Only
						// units that exist or are buildable get a row.
						boolean buildable = planet.getFabrication().contains(bou);
						if (bou.isUnit() && (existing || buildable)) {
							boolean affordable = Common.universe.checkOnlyMinusCost(bou.getCost(), player.getStorage(), player);
							String colour = "$a";
							if (!affordable) {
								colour = "$r";
							} else if (!existing && buildable) {
								colour = "$g";
							} else if (!existing && !buildable) {
								colour = "$e";
							}							
							
							// Prefix for present plus queued units. For example, 4 present with 2
							// queued gives "4+2x ", and 0 present with 1 queued gives "0+1x ".
							// With neither, there is no prefix.
							String ucount = "";
							int qcount = Common.count(planet.getCurrentFabrication(), bou.asUnit());
							if (count > 0 || qcount > 0) {
								ucount = Long.toString(count);
								if (qcount > 0) {
									ucount += "+" + Integer.toString(qcount);
								}
								ucount += "x ";
							}
							
							View view = inflater.inflate(R.layout.list_two_text_lines_image_button, ll, false);
							int resId = getResources().getIdentifier("@drawable/" + bou.getIconId() + "_medium", "drawable", getPackageName());
							((ImageView)view.findViewById(R.id.list2Image)).setImageDrawable(getResources().getDrawable(resId));
							((TextView)view.findViewById(R.id.list2Header)).setText(StringUtils.process(PlanetActivity.this, ucount + colour + bou.getName().getValue() + "$"));
							String desc = "";
							// As with building levels, a count of 0 is shown as one unit's output.
							// Otherwise output scales with the count, so research 2 with 4 units
							// shows 8.
							if (count == 0) {
								count = 1;
							}	
							List<String> prod = new ArrayList<String>();
							if (bou.getConstructionSpeed() > 0) {
								prod.add(Long.toString(bou.getConstructionSpeed()*count) + " $Iresources_work_small$/$Iicons_time_small$");
							}
							if (bou.getFabricationSpeed() > 0) {
								prod.add(Long.toString(bou.getFabricationSpeed()*count) + " $Iresources_work_small$/$Iicons_time_small$");
							}
							if (bou.getResearchSpeed() > 0) {
								prod.add(Long.toString(bou.getResearchSpeed()*count) + " $Iresources_work_small$/$Iicons_time_small$");
							}
							for(String rid : Common.universe.getResources().getAllCostIds()) {
								if ((bou.getProduction().containsKey(rid)) && (bou.getProduction().get(rid) > 0)) {
									prod.add(Long.toString(bou.getProduction().get(rid)*count) + " $I" + Common.universe.getResources().getIconIds().get(rid) + "_small$/$Iicons_time_small$");
								}
							}
							if (!prod.isEmpty()) {
								// No leading space here, because desc starts empty instead of
								// after a label.
								desc += "(";
								desc += prod.get(0);
								for (int i=1; i<prod.size(); i++) {
									desc += ", ";
									desc += prod.get(i);
								}
								desc += ")";
							}
							((TextView)view.findViewById(R.id.list2Text)).setText(StringUtils.process(PlanetActivity.this, desc));

							view.setLayoutParams(params);
							// Opens UnitActivity with the planet id under "location" and the unit
							// id under "unit".
							view.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(PlanetActivity.this, UnitActivity.class);
									intent.putExtra("location", Integer.toString(planet.getId()));
									intent.putExtra("unit", Integer.toString(bou.getId()));
									startActivity(intent);
								}
							});
							view.findViewById(R.id.list2Button).setContentDescription(getString(R.string.add_unit));
							((ImageButton)view.findViewById(R.id.list2Button)).setImageDrawable(getResources().getDrawable(R.drawable.resources_work_small));
							Common.makeLongClickable(PlanetActivity.this, view.findViewById(R.id.list2Button));
							view.findViewById(R.id.list2Button).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Queues the unit directly, then raises the same events 23 and
									// 24 as request code 1 and redraws.
									Common.notify(PlanetActivity.this, Common.game.startUnit(bou.asUnit(), planet));
									Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onStartBoU, new String[]{"type"}, new Object[]{bou.getExtendedType()});
									Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onStartBoUAt, new String[]{"location", "type"}, new Object[]{planet, bou.getExtendedType()});
									updateInformation();
								}
							});
							ll.addView(view);
						}
					}
					// Building queue
					String str = StringUtils.valueString(planet.getCurrentConstruction().size(), getString(R.string.in_queue), getString(R.string.in_queue));
					((ExpandableTextView)findViewById(R.id.planet_building_queue)).setContentShort(str);
					SpannableStringBuilder buildingQueue = new SpannableStringBuilder();
					buildingQueue.append(str + "\n");
					for (int i=0; i<planet.getCurrentConstruction().size(); i++) {
						Building building = planet.getCurrentConstruction().get(i);
						// The construction, progress and duration lists are parallel by index.
						// Casting to double keeps the division from truncating: 30 of 120 gives
						// 0.25, which formatPercent renders.
						double progress = (double)planet.getCurrentConstructionProgress().get(i) / planet.getCurrentConstructionDuration().get(i);
						// Each queue line is a small icon, the name and the percentage, followed
						// by a newline.
						StringUtils.appendIcon(PlanetActivity.this, buildingQueue, building.getIconId() + "_small");
						buildingQueue.append(" " + building.getName().getValue() + " (" + Numbers.formatPercent(progress) + ")\n");
					}
					((ExpandableTextView)findViewById(R.id.planet_building_queue)).setContentLong(buildingQueue);
					// Unit queue
					str = StringUtils.valueString(planet.getCurrentFabrication().size(), getString(R.string.in_queue), getString(R.string.in_queue));
					((ExpandableTextView)findViewById(R.id.planet_unit_queue)).setContentShort(str);
					SpannableStringBuilder unitQueue = new SpannableStringBuilder();
					unitQueue.append(str + "\n");
					for (int i=0; i<planet.getCurrentFabrication().size(); i++) {
						Unit unit = planet.getCurrentFabrication().get(i);
						// Same parallel-list calculation for the fabrication queue.
						double progress = (double)planet.getCurrentFabricationProgress().get(i) / planet.getCurrentFabricationDuration().get(i);
						StringUtils.appendIcon(PlanetActivity.this, unitQueue, unit.getIconId() + "_small");
						unitQueue.append(" " + unit.getName().getValue() + " (" + Numbers.formatPercent(progress) + ")\n");
					}
					((ExpandableTextView)findViewById(R.id.planet_unit_queue)).setContentLong(unitQueue);					
					// Refine view
					if (planet.getOwner() != null && planet.getOwner().equals(player)) {
						// Own planet
						findViewById(R.id.planet_transfer).setEnabled(planet.countAlliedFleets(player) > 0);
						// On the viewer's own planet, the add buttons are disabled when nothing
						// can be built, and abandon is disabled when this is their only planet.
						findViewById(R.id.planet_add_building).setEnabled(!planet.getConstruction().isEmpty());
						findViewById(R.id.planet_add_unit).setEnabled(!planet.getFabrication().isEmpty());
						findViewById(R.id.planet_abandon).setEnabled(player.getPlanets().size() > 1); // Planet to abandon not last?
						findViewById(R.id.planet_rem_building).setEnabled(!planet.getCurrentConstruction().isEmpty()); // Something to cancel in construction?
						findViewById(R.id.planet_rem_unit).setEnabled(!planet.getCurrentFabrication().isEmpty()); // Something to cancel in fabrication?
					} else if (planet.getOwner() == null || !planet.getOwner().equals(player)) {
						// Not own planet
						if (planet.countAlliedFleets(player) > 0) {
							// Only with allied fleets
							findViewById(R.id.planet_transfer).setVisibility(View.GONE);
							// Visitors with allied fleets here keep the fleet, building and unit
							// lists and the map button, but lose the transfer button, techtrees,
							// queues and every action button.
							findViewById(R.id.planet_techtreeBuildings).setVisibility(View.GONE);
							findViewById(R.id.planet_section_48).setVisibility(View.GONE);
							findViewById(R.id.planet_building_queue).setVisibility(View.GONE);
							findViewById(R.id.planet_add_building).setVisibility(View.GONE);
							findViewById(R.id.planet_rem_building).setVisibility(View.GONE);
							findViewById(R.id.planet_section_50).setVisibility(View.GONE);
							findViewById(R.id.planet_techtreeUnits).setVisibility(View.GONE);
							findViewById(R.id.planet_section_53).setVisibility(View.GONE);
							findViewById(R.id.planet_unit_queue).setVisibility(View.GONE);
							findViewById(R.id.planet_add_unit).setVisibility(View.GONE);
							findViewById(R.id.planet_rem_unit).setVisibility(View.GONE);
							findViewById(R.id.planet_section_55).setVisibility(View.GONE);
							findViewById(R.id.planet_section_57).setVisibility(View.GONE);
							findViewById(R.id.planet_abandon).setVisibility(View.GONE);
							findViewById(R.id.planet_section_58).setVisibility(View.GONE);
						} else {
							// No fleet at all
							findViewById(R.id.planet_section_47a).setVisibility(View.GONE);
							// With no allied fleet, the three lists are hidden as well. Nothing in
							// this method sets a view back to visible, so hidden controls stay
							// hidden for this activity even if later redraws find the planet
							// owned.
							findViewById(R.id.planet_fleets).setVisibility(View.GONE);
							findViewById(R.id.planet_transfer).setVisibility(View.GONE);
							findViewById(R.id.planet_section_46).setVisibility(View.GONE);
							findViewById(R.id.planet_section_47).setVisibility(View.GONE);
							findViewById(R.id.planet_buildings).setVisibility(View.GONE);
							findViewById(R.id.planet_techtreeBuildings).setVisibility(View.GONE);
							findViewById(R.id.planet_section_48).setVisibility(View.GONE);
							findViewById(R.id.planet_building_queue).setVisibility(View.GONE);
							findViewById(R.id.planet_add_building).setVisibility(View.GONE);
							findViewById(R.id.planet_rem_building).setVisibility(View.GONE);
							findViewById(R.id.planet_section_50).setVisibility(View.GONE);
							findViewById(R.id.planet_section_51).setVisibility(View.GONE);
							findViewById(R.id.planet_section_52).setVisibility(View.GONE);
							findViewById(R.id.planet_units).setVisibility(View.GONE);
							findViewById(R.id.planet_techtreeUnits).setVisibility(View.GONE);
							findViewById(R.id.planet_section_53).setVisibility(View.GONE);
							findViewById(R.id.planet_unit_queue).setVisibility(View.GONE);
							findViewById(R.id.planet_add_unit).setVisibility(View.GONE);
							findViewById(R.id.planet_rem_unit).setVisibility(View.GONE);
							findViewById(R.id.planet_section_55).setVisibility(View.GONE);
							findViewById(R.id.planet_section_56).setVisibility(View.GONE);
							findViewById(R.id.planet_section_57).setVisibility(View.GONE);
							findViewById(R.id.planet_abandon).setVisibility(View.GONE);
							findViewById(R.id.planet_section_58).setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}

}

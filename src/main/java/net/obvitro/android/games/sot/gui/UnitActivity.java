/*
 * Shows the details of one unit as seen from one fleet or planet, and lets the player queue it for
 * building there. initialiseViews builds the layout and header, turns the "unit" and "location"
 * intent extras into objects through Common.universe and Common.game, then calls
 * updateInformation. updateInformation redraws the header and, on the UI thread, rebuilds every
 * text block from the unit, the location and the current player's storage. It also wires the add
 * button, whose click starts the unit and calls updateInformation again. onResume registers the
 * activity with the dispatcher of the player at Common.playerIndex.
 */
package net.obvitro.android.games.sot.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.GameActivity;
import net.obvitro.games.sot.model.EventManager;
import net.obvitro.games.sot.model.FleetOrPlanet;
import net.obvitro.games.sot.model.Player;
import net.obvitro.games.sot.model.Unit;
import net.obvitro.utils.Common;
import net.obvitro.utils.StringMaker;
import net.obvitro.utils.StringUtils;

/**
 * This activity shows all details of unit.
 */

public class UnitActivity extends GameActivity {

    /**
     * Set only in initialiseViews; it stays null when the extra is missing or not a number, and
     * updateInformation then leaves every detail view untouched.
     */
    private Unit unit;
    /**
     * Resolved through Common.game rather than Common.universe, so the unit and the location come
     * from two different shared lookups.
     */
    private FleetOrPlanet location;

    @Override
    protected void initialiseViews() {
        setContentView(R.layout.activity_unit);
        Common.initHeader(this, R.drawable.screens_unit_medium, getTitle().toString(), (ViewGroup) this.findViewById(R.id.unit_details_root),
                this.findViewById(R.id.unit_details_title_placeholder), R.layout.title_fragment,
                R.string.messages1, R.string.system, true, true);

        // get unit by id or null
        Integer id = Common.parseInt(getIntent().getStringExtra("unit"));
        if (id != null) {
            unit = Common.universe.getUnitById(id);
        } else {
            unit = null;
        }

        // get location by id or null
        id = Common.parseInt(getIntent().getStringExtra("location"));
        if (id != null) {
            location = Common.game.getFleetOrPlanetById(id);
        } else {
            location = null;
        }

        // show details
        updateInformation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player is read from shared state on every resume, so a change of Common.playerIndex
        // takes effect the next time the screen comes back.
        Common.registerDispatcher(this, Common.game.getPlayers().get(Common.playerIndex));
    }

    @Override
    protected void updateInformation() {

        updateHeader();

        // View changes must run on the UI thread; runOnUiThread runs the block at once if already
        // there, or posts it otherwise, so updateInformation may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each guard returns silently, keeping the previous contents: no game or game not
                // running, player index out of range, or unit or location unresolved.
                if (Common.game != null && Common.isRunning()) {
                    if (Common.game.getPlayers().size() > Common.playerIndex) {
                        if (unit != null && location != null) {
                            Player player = Common.game.getPlayers().get(Common.playerIndex);

                            // Troops are checked before fighters, then a fleet's ships, and count
                            // stays 0 if the unit is in none of them; for example, troops {unit: 3}
                            // gives count 3 and a name ending "$ x3".
                            long count = 0;
                            if (location.getTroops().get(unit) != null) {
                                count = location.getTroops().get(unit);
                            } else if (location.getFighters().get(unit) != null) {
                                count = location.getFighters().get(unit);
                            } else if (location.isFleet() && location.asFleet().getShips().get(unit) != null) {
                                count = location.asFleet().getShips().get(unit);
                            }
                            // buildable means this location can fabricate the unit, and available
                            // means at least one is already present here.
                            boolean buildable = location.getFabrication().contains(unit);
                            boolean available = (count > 0);

                            // The "$" markers are left for StringUtils.process to interpret when
                            // the text is set.
                            String name = unit.getName().getValue() + "$";
                            if (count > 0) {
                                name = name + " x" + Long.toString(count);
                                available = true;
                            }
                            // fabs is how often the unit appears in the location's current
                            // fabrication queue; with 2 queued the name gains a second line "(2 "
                            // plus the in_queue text and ")".
                            int fabs = Common.count(location.getCurrentFabrication(), unit);
                            if(fabs > 0){
                                name = name + "\n(" + Integer.toString(fabs) + " " + getString(R.string.in_queue) + ")";
                            }

                            StringBuilder costBuilder = new StringBuilder();
                            costBuilder.append("$+" + getString(R.string.cost1) + "$\n");
                            // makeCostStringLines appends the cost lines to costBuilder, and its
                            // boolean result, together with buildable, decides both the name
                            // prefix and whether the add button is enabled.
                            boolean canBuild = StringMaker.makeCostStringLines(unit.getCost(), player.getStorage(), costBuilder);
                            String cost = costBuilder.toString();

                            // The checks run in order, so the first match wins: not present and
                            // not buildable gives "$e", buildable but canBuild false gives "$r",
                            // not present and buildable and canBuild gives "$g". Anything else
                            // gives "$a", for example a present unit that this location cannot
                            // fabricate.
                            if (!available && !buildable) {
                                name = "$e" + name;
                            } else if (buildable && !canBuild) {
                                name = "$r" + name;
                            } else if (!available && buildable && canBuild) {
                                name = "$g" + name;
                            } else {
                                name = "$a" + name;
                            }

                            String req = "$+" + getString(R.string.requirements1) + "$\n" + StringMaker.makeRequirementsStringLines(
                                    unit.getRequirements(), player, location, getString(R.string.races1), getString(R.string.buildings1), getString(R.string.technologies1));

                            String builtin = "$+" + getString(R.string.builtin) + "$\n" + StringMaker.makeBuiltInStringLines(unit);

                            String defence = "$+" + getString(R.string.defence1) + "$\n" + StringMaker.makeDefenceStringLines(unit);

                            // The offence header is added only when there are lines, so the
                            // isEmpty check further down can still hide the whole offence view.
                            String offence = StringMaker.makeOffenceStringLines(unit);
                            if (!offence.isEmpty()) {
                                offence = "$+" + getString(R.string.offence1) + "$\n" + offence;
                            }

                            // Storage and production get no header here; when the returned text is
                            // empty, their views are hidden below.
                            String storage = StringMaker.makeStorageStringLines(unit, getString(R.string.fighter_capacity), getString(R.string.troops_capacity));

                            // The icon below is looked up by name as the unit's icon id plus
                            // "_large", so a drawable with that name must exist in the package.
                            String prod = StringMaker.makeConstFabProdStringLines(unit, getString(R.string.construction1),
                                        getString(R.string.fabrication1), getString(R.string.production1));

                            ((ImageView) findViewById(R.id.unit_details_icon)).setImageDrawable(getResources().getDrawable(
                                    getResources().getIdentifier("@drawable/" + unit.getIconId() + "_large", "drawable", getPackageName())));

                            ((TextView) findViewById(R.id.unit_details_name)).setText(StringUtils.process(UnitActivity.this, name));
                            ((TextView) findViewById(R.id.unit_details_desc)).setText(StringUtils.process(UnitActivity.this, unit.getDescription().getValue()));
                            ((TextView) findViewById(R.id.unit_details_cost)).setText(StringUtils.process(UnitActivity.this, cost));
                            Common.makeLongClickable(UnitActivity.this, findViewById(R.id.unit_details_add_unit));
                            // The button is enabled only when the location can fabricate the unit
                            // and canBuild is true.
                            findViewById(R.id.unit_details_add_unit).setEnabled(buildable && canBuild);
                            // Each refresh installs a new listener, replacing the previous one; it
                            // reads the current unit and location fields when clicked.
                            findViewById(R.id.unit_details_add_unit).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The result of startUnit is passed to Common.notify, then GUI
                                    // events 23 and 24 are fired for the current player, carrying
                                    // the unit's extended type, plus the location for event 24.
                                    Common.notify(UnitActivity.this, Common.game.startUnit(unit, location));
                                    Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onStartBoU, new String[]{"type"}, new Object[]{unit.getExtendedType()});
                                    Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onStartBoUAt, new String[]{"location", "type"}, new Object[]{location, unit.getExtendedType()});
                                    // Redrawing afterwards updates the queue count, the cost lines
                                    // and the name prefix after the new order.
                                    updateInformation();
                                }
                            });
                            ((TextView) findViewById(R.id.unit_details_requirements)).setText(StringUtils.process(UnitActivity.this, req));
                            ((TextView) findViewById(R.id.unit_details_builtin)).setText(StringUtils.process(UnitActivity.this, builtin));
                            ((TextView) findViewById(R.id.unit_details_defence)).setText(StringUtils.process(UnitActivity.this, defence));
                            ((TextView) findViewById(R.id.unit_details_offence)).setText(StringUtils.process(UnitActivity.this, offence));
                            ((TextView) findViewById(R.id.unit_details_storage)).setText(StringUtils.process(UnitActivity.this, storage));
                            ((TextView) findViewById(R.id.unit_details_production)).setText(StringUtils.process(UnitActivity.this, prod));

                            // Only the description, built-in and production texts get
                            // Common.makeClickable.
                            Common.makeClickable((TextView) findViewById(R.id.unit_details_desc));
                            Common.makeClickable((TextView) findViewById(R.id.unit_details_builtin));
                            Common.makeClickable((TextView) findViewById(R.id.unit_details_production));

                            // Empty sections are hidden with GONE so they leave no blank space in
                            // the layout.
                            if (offence.isEmpty()) {
                                findViewById(R.id.unit_details_offence).setVisibility(View.GONE);
                            }
                            if (storage.isEmpty()) {
                                findViewById(R.id.unit_details_storage).setVisibility(View.GONE);
                            }
                            if (prod.isEmpty()) {
                                findViewById(R.id.unit_details_production).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        });
    }
}

/*
 * Shows a detail screen for one building on one planet. initialiseViews reads the building and
 * planet ids from the intent extras, resolves them through Common.universe and Common.game, and
 * then calls updateInformation. updateInformation refreshes the header and then, on the UI thread,
 * builds marked-up strings for the name, cost, requirements, built-in effects, required-for,
 * defence, offence, storage and production sections, and passes each through StringUtils.process
 * into its text view. The add button is enabled only when the building is in the planet's
 * construction list and the cost check passes; clicking it starts construction, fires two GUI
 * events and redraws the screen.
 */
package net.obvitro.android.games.sot.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.GameActivity;
import net.obvitro.games.sot.model.Building;
import net.obvitro.games.sot.model.EventManager;
import net.obvitro.games.sot.model.Planet;
import net.obvitro.games.sot.model.Player;
import net.obvitro.utils.Common;
import net.obvitro.utils.StringMaker;
import net.obvitro.utils.StringUtils;

public class BuildingActivity extends GameActivity {
    /**
     * Both fields stay null when the matching extra is missing or does not parse, and
     * updateInformation then leaves the views untouched because it needs both.
     */
    private Building building;
    private Planet planet;

    @Override
    protected void initialiseViews() {
        setContentView(R.layout.activity_building);

        Common.initHeader(this, R.drawable.screens_building_medium,
                getTitle().toString(),
                (ViewGroup)findViewById(R.id.building_details_root),
                findViewById(R.id.building_details_title_placeholder),
                R.layout.title_fragment,
                R.string.messages1,
                R.string.system,
                true, true);

        // Get the selected building and planet from the intent.
        Integer v = Common.parseInt(getIntent().getStringExtra("building"));
        // Building ids are looked up in Common.universe, but planet ids in Common.game, so a game
        // must already be loaded when this screen opens with a planet extra.
        if (v != null) building = Common.universe.getBuildingById(v);
        else building = null;
        v = Common.parseInt(getIntent().getStringExtra("planet"));
        if (v != null) planet = Common.game.getPlanetById(v);
        else planet = null;

        // Runs only after both fields are assigned, because updateInformation reads them.
        updateInformation();
    }

    @Override
    protected void onResume() {
        // Registers the player at Common.playerIndex, which is the same player updateInformation
        // uses for storage and requirements.
        super.onResume();

        // Register callbacks.
        Common.registerDispatcher(this,
                Common.game.getPlayers().get(Common.playerIndex));
    }

    @Override
    protected void updateInformation() {
        // updateHeader runs on the calling thread, while everything that touches the detail views
        // is posted through runOnUiThread, so callers on other threads are handled.
        updateHeader();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The whole refresh is skipped unless a game exists and is running, playerIndex is
                // inside the player list, and both building and planet are set.
                if (Common.game != null && Common.isRunning() &&
                        Common.game.getPlayers().size() > Common.playerIndex &&
                        building != null && planet != null) {
                    // Find the current player.
                    Player player = Common.game.getPlayers().get(
                            Common.playerIndex);

                    // Work out if building can be started.
                    boolean buildable = planet.getConstruction().contains(building);

                    // Work out the building name.
                    boolean existing = false;
                    // The map lookup yields null for a building never built here, so only a
                    // positive level adds the level text and sets existing; for example level 3
                    // gives "name <level> 3$". Both branches end with $, which pairs with the
                    // marker added in the highlight step.
                    String name = building.getName().getValue();
                    if (planet.getBuildings().get(building) != null &&
                            planet.getBuildings().get(building) > 0)
                    {
                        name += " " + getString(R.string.level) + " " +
                                Long.toString(planet.getBuildings()
                                        .get(building)) + "$";
                        existing = true;
                    } else name += "$";
                    // Common.count gives how many times the building sits in the current
                    // construction queue; for example 2 appends a new line "(2 <in queue>)" after
                    // the marked name.
                    int i = Common.count(planet.getCurrentConstruction(),
                            building);
                    if (i > 0) name += "\n(" + Integer.toString(i) + " " +
                            getString(R.string.in_queue) + ")";

                    // Work out the building cost.
                    StringBuilder sb = new StringBuilder();
                    // The cost header shows the level from getNextLevel(planet), and
                    // makeCostStringLines then appends the cost lines to the same builder.
                    sb.append("$+");
                    sb.append(getString(R.string.cost1));
                    sb.append(" (");
                    sb.append(getString(R.string.level));
                    sb.append(" ");
                    sb.append(building.getNextLevel(planet));
                    sb.append(")$\n");
                    // The returned flag, kept as affordable, is computed from the cost against the
                    // player's storage, and it drives both the highlight and the add button.
                    boolean affordable = StringMaker.makeCostStringLines(
                            building.getCost(planet), player.getStorage(), sb);
                    String cost = sb.toString();

                    // Highlight.
                    if (!existing && !buildable) name = "$e" + name;
                    else if (buildable && !affordable) name = "$r" + name;
                    else if (!existing && buildable && affordable) name = "$g" + name;
                    else name = "$a" + name;

                    // Format other sections.
                    String req = "$+" + getString(R.string.requirements1) +
                            "$\n" + StringMaker.makeRequirementsStringLines(
                            building.getRequirements(), player, planet,
                            getString(R.string.races1),
                            getString(R.string.buildings1),
                            getString(R.string.technologies1));
                    // Requirements, built-in and defence always get a header, so their views are
                    // never hidden.
                    String builtin = "$+" + getString(R.string.builtin) +
                            "$\n" + StringMaker.makeBuiltInStringLines(building);
                    String future = StringMaker.makeReqForStringLines(building);
                    // The required-for section gets a header only when it has lines, so an empty
                    // result stays empty and its view is hidden below.
                    if (!future.isEmpty()) future = "$+" + getString(
                            R.string.reqfor) + "$\n" + future;
                    String defence = "$+" + getString(R.string.defence1) +
                            "$\n" + StringMaker.makeDefenceStringLines(building);
                    String offence = StringMaker.makeOffenceStringLines(building);
                    // Offence follows the same rule as required-for: a header is added only when
                    // there are lines to show.
                    if (!offence.isEmpty()) offence = "$+" + getString(
                            R.string.offence1) + "$\n" + offence;
                    // Storage and production get no header here, so their emptiness depends only
                    // on what StringMaker returns.
                    String storage = StringMaker.makeStorageStringLines(
                            building, getString(R.string.fighter_capacity),
                            getString(R.string.troops_capacity));
                    String prod = StringMaker.makeConstFabProdStringLines(
                            building, getString(R.string.construction1),
                            getString(R.string.fabrication1),
                            getString(R.string.production1));

                    // Set the building image.
                    ((ImageView)findViewById(R.id.building_details_icon))
                            .setImageDrawable(getResources().getDrawable(
                                            getResources().getIdentifier(
                                                    "@drawable/" +
                                                            building.getIconId() +
                                                            "_large", "drawable",
                                                    getPackageName())));

                    // Set the building information.
                    ((TextView)findViewById(R.id.building_details_name))
                            .setText(StringUtils.process(
                                    BuildingActivity.this, name));
                    ((TextView)findViewById(R.id.building_details_desc))
                            .setText(StringUtils.process(
                                    BuildingActivity.this,
                                    building.getDescription().getValue()));
                    ((TextView)findViewById(R.id.building_details_cost))
                            .setText(StringUtils.process(
                                    BuildingActivity.this, cost));
                    Common.makeLongClickable(BuildingActivity.this,
                            findViewById(R.id.building_details_add_building));
                    // A new click listener replaces the old one on every refresh, and it captures
                    // the current building and planet fields.
                    findViewById(R.id.building_details_add_building)
                            .setEnabled(buildable && affordable);
                    // startBuilding runs before the events fire, so listeners see the queue
                    // already updated. The redraw afterwards refreshes the queue count, the cost
                    // and the button state.
                    findViewById(R.id.building_details_add_building).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Start building.
                                    Common.notify(BuildingActivity.this,
                                            Common.game.startBuilding(building,
                                                    planet));

                                    // Trigger events.
                                    Common.game.triggerGUIEvent(Common.game
                                                    .getPlayers().get(Common.playerIndex),
                                            EventManager.onStartBoU,
                                            new String[]{"type"}, new Object[]{
                                                    building.getExtendedType()});
                                    // The second event carries the planet as well as the type; the
                                    // first carries only the type.
                                    Common.game.triggerGUIEvent(Common.game
                                                    .getPlayers().get(Common.playerIndex),
                                            EventManager.onStartBoUAt, new String[]{
                                                    "location", "type"}, new Object[]{
                                                    planet, building.getExtendedType()});

                                    // Update information.
                                    updateInformation();
                                }
                            });
                    ((TextView)findViewById(R.id.building_details_requirements))
                            .setText(StringUtils.process(
                                    BuildingActivity.this, req));
                    ((TextView)findViewById(R.id.building_details_builtin))
                            .setText(StringUtils.process(
                                    BuildingActivity.this, builtin));
                    ((TextView)findViewById(R.id.building_details_reqfor))
                            .setText(StringUtils.process(
                                    BuildingActivity.this, future));
                    ((TextView)findViewById(R.id.building_details_defence))
                            .setText(StringUtils.process(
                                    BuildingActivity.this, defence));
                    ((TextView)findViewById(R.id.building_details_offence))
                            .setText(StringUtils.process(
                                    BuildingActivity.this, offence));
                    ((TextView)findViewById(R.id.building_details_storage))
                            .setText(StringUtils.process(
                                    BuildingActivity.this, storage));
                    ((TextView)findViewById(R.id.building_details_production))
                            .setText(StringUtils.process(
                                    BuildingActivity.this, prod));

                    // Make text clickable.
                    Common.makeClickable((TextView)findViewById(
                            R.id.building_details_desc));
                    // Only the description, built-in, required-for and production views are made
                    // clickable; cost, requirements, defence, offence and storage are not.
                    Common.makeClickable((TextView)findViewById(
                            R.id.building_details_builtin));
                    Common.makeClickable((TextView)findViewById(
                            R.id.building_details_reqfor));
                    Common.makeClickable((TextView)findViewById(
                            R.id.building_details_production));

                    // Hide if blank.
                    if (future.isEmpty()) findViewById(
                            R.id.building_details_reqfor).setVisibility(View.GONE);
                    if (offence.isEmpty()) findViewById(
                            R.id.building_details_offence).setVisibility(View.GONE);
                    if (storage.isEmpty()) findViewById(
                            R.id.building_details_storage).setVisibility(View.GONE);
                    if (prod.isEmpty()) findViewById(
                            R.id.building_details_production).setVisibility(View.GONE);
                }
            }
        });
    }

}

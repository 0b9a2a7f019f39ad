/*
 * Shows a reusable list screen whose content comes entirely from intent extras: parallel text
 * lists, optional images, return values and an optional target class name. initialiseViews picks
 * an empty or a filled layout, builds the header and the list, then passes the same extras and the
 * update codes to Common.registerList. Tapping an item either finishes with the chosen return
 * value as the result or starts the target activity with it. updateInformation decodes the integer
 * update array into model objects, hands the intent to the matching ListUtils preparer, and
 * rebuilds the list from the intent's extras.
 */
package net.obvitro.android.games.sot.gui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.utils.ThreeLineImageArrayAdapter;
import net.obvitro.android.games.sot.utils.TwoLineArrayAdapter;
import net.obvitro.android.games.sot.utils.TwoLineImageArrayAdapter;
import net.obvitro.android.games.sot.views.GameActivity;
import net.obvitro.games.sot.model.Building;
import net.obvitro.games.sot.model.Fleet;
import net.obvitro.games.sot.model.Planet;
import net.obvitro.games.sot.model.Player;
import net.obvitro.games.sot.model.Technology;
import net.obvitro.games.sot.model.Unit;
import net.obvitro.utils.Common;
import net.obvitro.utils.ListUtils;

public class ListActivity extends GameActivity {

    /**
     * Integer codes from the "update" extra; element 0 selects the ListUtils preparer in
     * updateInformation, and the rest are counts and ids in a layout specific to that code; null
     * or empty means the list is never rebuilt.
     */
    private int[] update;
    /**
     * String arguments that go with codes 5, 7 and 9; each of those codes needs an exact length
     * here.
     */
    private String[] update2;

    /**
     * Set once in initialiseViews and not recomputed; it decides both the layout and whether
     * listContent is treated as a TextView or a ListView.
     */
    private boolean empty = false;

    @Override
    protected void initialiseViews() {
        // Only values1 decides emptiness; values2, values3 and images are not checked.
        empty = getIntent().getCharSequenceArrayListExtra("values1") == null || getIntent().getCharSequenceArrayListExtra("values1").isEmpty();
        if(empty) {
            setContentView(R.layout.activity_empty_list);
        } else {
            setContentView(R.layout.activity_list);
        }
        // Initialise the header
        Common.initHeader(this, R.drawable.screens_list_medium, getIntent().getStringExtra("headline"), (ViewGroup) findViewById(R.id.list_root),
                findViewById(R.id.list_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, true, true);
        updateList();
        updateHeader();
        update = getIntent().getIntArrayExtra("update");
        update2 = getIntent().getStringArrayExtra("update2");
        // Runs after update and update2 are read, so the registration receives the actual arrays
        // rather than null fields.
        Common.registerList(getIntent().getStringExtra("headline"), getIntent().getStringExtra("empty"), getIntent().getStringExtra("targetClass"),
                getIntent().getStringExtra("source"), getIntent().getStringExtra("type"), getIntent().getCharSequenceArrayListExtra("values1"),
                getIntent().getCharSequenceArrayListExtra("values2"), getIntent().getCharSequenceArrayListExtra("values3"),
                getIntent().getStringArrayListExtra("images"), getIntent().getStringArrayListExtra("returnValues"), update, update2);
    }

    /**
     * Method to fill list with content if there is anything to display
     */
    private void updateList() {
        // Check if there is content
        if(empty) {
            // Set onClickListener to close the activity
            if(getIntent().getStringExtra("empty") != null && !getIntent().getStringExtra("empty").isEmpty()) {
                // In the empty layout the listContent id is a TextView, while in the filled layout
                // the same id is a ListView, so the cast must follow the empty flag.
                TextView tv = findViewById(R.id.listContent);
                tv.setText(getIntent().getStringExtra("empty"));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelled with a bare intent, so the caller receives no "result" extra.
                        setResult(RESULT_CANCELED, new Intent());
                        // Both closing paths call unregisterHistory twice; keep the two paths
                        // matching if this changes.
                        Common.unregisterHistory(ListActivity.this);
                        Common.unregisterHistory(ListActivity.this);
                        ListActivity.this.finish();
                    }
                });
            }
        } else {
            // Stays null when the extra is missing or the class cannot be loaded, which switches
            // item clicks to return-a-result mode.
            Class target = null;
            if(getIntent().getStringExtra("targetClass") != null && !getIntent().getStringExtra("targetClass").isEmpty()) {
                try {
                    target = Class.forName(getIntent().getStringExtra("targetClass"));
                } catch (ClassNotFoundException e) {
                    // Simply catch the exception and continue
                    e.printStackTrace();
                }
            }
            final String source = getIntent().getStringExtra("source");
            final String type = getIntent().getStringExtra("type");
            // Create list adapter depending on which options are filled, i.e. if there are images or not
            List<CharSequence> listValues1 = getIntent().getCharSequenceArrayListExtra("values1");
            List<CharSequence> listValues2 = getIntent().getCharSequenceArrayListExtra("values2");
            List<CharSequence> listValues3 = getIntent().getCharSequenceArrayListExtra("values3");
            final List<String> returnValues = getIntent().getStringArrayListExtra("returnValues");
            List<String> images = getIntent().getStringArrayListExtra("images");
            ListView lv = findViewById(R.id.listContent);
            // No images gives a two-line adapter; images without values3 gives a two-line image
            // adapter; images with values3 gives three lines. values3 without images is ignored.
            if(images == null) {
                lv.setAdapter(new TwoLineArrayAdapter(this, listValues1, listValues2));
            } else if(listValues3 == null) {
                lv.setAdapter(new TwoLineImageArrayAdapter(this, listValues1, listValues2, images));
            } else {
                lv.setAdapter(new ThreeLineImageArrayAdapter(this, listValues1, listValues2, listValues3, images));
            }
            if (target == null) {
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Close activity and return to previous screen with the selected result
                        Intent data = new Intent();
                        // The clicked position indexes returnValues directly, so that list must
                        // run parallel to values1 and be at least as long.
                        data.putExtra("result", returnValues.get(position));
                        // source and type are copied to the result only when the caller supplied
                        // them.
                        if(source != null) {
                            data.putExtra("source", source);
                        }
                        if(type != null) {
                            data.putExtra("type", type);
                        }
                        setResult(RESULT_OK, data);
                        Common.unregisterHistory(ListActivity.this);
                        Common.unregisterHistory(ListActivity.this);
                        ListActivity.this.finish();
                    }
                });
            } else {
                final Class c = target;
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Starts the target without finishing or setting a result, so this list
                        // stays on the back stack.
                        Intent intent = new Intent(ListActivity.this, c);
                        intent.putExtra("result", returnValues.get(position));
                        if(source != null) {
                            intent.putExtra("source", source);
                        }
                        if(type != null) {
                            intent.putExtra("type", type);
                        }
                        startActivity(intent);
                    }
                });
            }
        }
    }
    @Override
    protected void updateInformation() {
        updateHeader();
        // The dispatcher may call this from the game loop, so the list is rebuilt on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rebuildList();
            }
        });
    }

    private void rebuildList() {
        // Without update codes only the header is refreshed; codes or lengths that match no branch
        // still rebuild the list from the current extras.
        if(update != null && update.length > 0) {
            // Pass values to the updater
            if (update[0] == Common.UPD_SAVE_FILES && update.length == 1) {
                ListUtils.prepareListSaveFiles(getIntent());
            } else if (update[0] == Common.UPD_RACES && update.length == 1) {
                ListUtils.prepareListRaces(getIntent());
            } else if (update[0] == Common.UPD_TRAITS && update.length == 2) {
                // Codes 0 and 1 need nothing beyond the intent, code 2 carries one race id and
                // code 4 one player id.
                ListUtils.prepareListTraits(getIntent(), Common.universe.getRaceById(update[1]));
            } else if (update[0] == Common.UPD_PLANETS && update.length >= 3) {
                // Code 3 layout is [3, n, n planet ids, fleet id]; for example [3, 2, 10, 11, 7]
                // gives planets 10 and 11 and fleet 7.
                List<Planet> planets = new ArrayList<>(update[1]);
                for(int i = 0; i < update[1]; i++) {
                    planets.add(Common.game.getPlanetById(update[i + 2]));
                }
                ListUtils.prepareListPlanets(getIntent(), planets, Common.game.getFleetById(update[update.length - 1]));
            } else if (update[0] == Common.UPD_GOVERNMENTS && update.length == 2) {
                ListUtils.prepareListGovernments(getIntent(), Common.game.getPlayerById(update[1]));
            } else if(update[0] == Common.UPD_BUILDINGS && update.length >= 4 && update2 != null && update2.length == 2) {
                // Code 5 layout is [5, fleet-or-planet id, n, n building ids, player id];
                // resources stay null when no player is found, and both update2 strings are passed
                // last.
                List<Building> buildings = new ArrayList<>(update[2]);
                for(int i = 0; i < update[2]; i++) {
                    buildings.add(Common.universe.getBuildingById(update[i + 3]));
                }
                Map<String, Long> resources = null;
                Player player = Common.game.getPlayerById(update[update.length - 1]);
                if (player != null) {
                    resources = player.getStorage();
                }
                ListUtils.prepareListBuildings(getIntent(), Common.game.getFleetOrPlanetById(update[1]), buildings, resources, update2[0], update2[1]);
            } else if(update[0] == Common.UPD_UNITS && update.length >= 7) {
                // Code 6 layout is [6, t, t troop ids, f, f fighter ids, tm, tm (unit id, count)
                // pairs, fm, fm pairs, storage flag, player id]; for example [6, 1, 20, 0, 1, 20,
                // 5, 0, 1, 3] gives troop 20, no fighters, troop count 5 for unit 20, storage
                // included and player 3.
                List<Unit> troops = new ArrayList<>(update[1]);
                int i, j;
                for(i = 0; i < update[1]; i++) {
                    troops.add(Common.universe.getUnitById(update[i + 2]));
                }
                // i now counts the ids already consumed, so update[i + 2] is the fighter count
                // slot; each later section adds one to the fixed offset for the count slot passed.
                i = update[1];
                List<Unit> fighters = new ArrayList<>(update[i + 2]);
                for(j = 0; j < update[i + 2]; j++) {
                    fighters.add(Common.universe.getUnitById(update[i + 3 + j]));
                }
                i += update[i + 2];
                Map<Unit, Long> troopMap = new HashMap<>();
                for(j = 0; j < update[i + 3] * 2; j += 2) {
                    Unit u = Common.universe.getUnitById(update[i + 4 + j]);
                    // Counts are widened from int to long; a repeated unit id overwrites its
                    // earlier count in the map.
                    troopMap.put(u, (long) update[i + 5 + j]);
                }
                // Skips the troop pairs, so update[i + 4] lands on the fighter pair count.
                i += update[i + 3] * 2;
                Map<Unit, Long> fighterMap = new HashMap<>();
                for(j = 0; j < update[i + 4] * 2; j += 2) {
                    Unit u = Common.universe.getUnitById(update[i + 5 + j]);
                    fighterMap.put(u, (long) update[i + 6 + j]);
                }
                Map<String, Long> resources = null;
                Player player = Common.game.getPlayerById(update[update.length - 1]);
                // Storage is included only when the second-to-last element is 1, yet the player is
                // passed to the preparer either way.
                if(update[update.length - 2] == 1 && player != null) {
                    resources = player.getStorage();
                }
                ListUtils.prepareListUnits(getIntent(), troops, troopMap, fighters, fighterMap, resources, player);
            } else if(update[0] == Common.UPD_TECHNOLOGIES && update.length >= 4 && update2 != null && update2.length == 1) {
                // Code 7 layout is [7, n, n technology ids, storage flag, player id], plus one
                // update2 string.
                List<Technology> techs = new ArrayList<>(update[1]);
                for(int i = 0; i < update[1]; i++) {
                    techs.add(Common.universe.getTechnologyById(update[i + 2]));
                }
                Map<String, Long> resources = null;
                Player player = Common.game.getPlayerById(update[update.length - 1]);
                if(update[update.length - 2] == 1 && player != null) {
                    resources = player.getStorage();
                }
                ListUtils.prepareListTechnologies(getIntent(), techs, resources, player, update2[0]);
            } else if(update[0] == Common.UPD_FLEETS && update.length >= 3) {
                // Code 8 layout is [8, n, n fleet ids, fleet id]; the last element is looked up
                // separately as the reference fleet. Fleets disbanded or destroyed since are left
                // out.
                List<Fleet> fleets = new ArrayList<>(update[1]);
                for(int i = 0; i < update[1]; i++) {
                    Fleet fleet = Common.game.getFleetById(update[i + 2]);
                    if(fleet != null) fleets.add(fleet);
                }
                ListUtils.prepareListFleets(getIntent(), fleets, Common.game.getFleetById(update[update.length - 1]));
            } else if(update[0] == Common.UPD_MESSAGES && update.length == 2 && update2 != null && update2.length == 1) {
                // Code 9 layout is [9, player id], with one update2 string passed through.
                ListUtils.prepareListMessages(getIntent(), Common.game.getPlayerById(update[1]), update2[0]);
            }
            // Update list
            updateList();
        }
    }
}

/*
 * Builds the economy report for the player at Common.playerIndex and shows it in eight text views.
 * initialiseViews sets the layout and header, then calls updateInformation, which runs one
 * Runnable on the UI thread. That Runnable walks the player's planets and fleets, sums positive
 * production per resource and rounded maintenance costs, and collects the economy modifiers that
 * differ from 1. It ends with money income minus building and unit upkeep. Each section is built
 * in a SpannableStringBuilder with inline icons and trimmed of its trailing separator before it is
 * set on its view.
 */
package net.obvitro.android.games.sot.gui;

import android.text.SpannableStringBuilder;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.GameActivity;
import net.obvitro.games.sot.model.Building;
import net.obvitro.games.sot.model.EventManager;
import net.obvitro.games.sot.model.Fleet;
import net.obvitro.games.sot.model.ModifierType;
import net.obvitro.games.sot.model.Planet;
import net.obvitro.games.sot.model.Player;
import net.obvitro.games.sot.model.Unit;
import net.obvitro.utils.Common;
import net.obvitro.utils.StringUtils;
import net.obvitro.utils.maths.Numbers;

public class EconomyActivity extends GameActivity {

    @Override
    protected void initialiseViews() {

        setContentView(R.layout.activity_economy);
        
        Common.initHeader(this, R.drawable.screens_economy_medium, getTitle().toString(), (ViewGroup)findViewById(R.id.economy_root), findViewById(R.id.economy_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, true, true);

        // The first fill happens here, right after setContentView, because the Runnable looks up
        // views that only exist once the layout is set.
        updateInformation();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Registers with Common for the player whose figures this screen shows, every time the
    	// screen resumes.
    	Common.registerDispatcher(this, Common.game.getPlayers().get(Common.playerIndex));
    	Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onEnterEconomy);
    }

    
    @Override
    protected void updateInformation() {

    	// Only the header refresh runs directly on the calling thread. The body goes through
    	// runOnUiThread, which runs it at once on the UI thread or posts it from any other thread.
    	updateHeader();

        runOnUiThread(new Runnable() {
            public void run() {
            	// Checked inside the Runnable because it may run later than it was posted. If
            	// there is no game, the game is not running, or the player index is past the end
            	// of the list, the views keep their previous text.
            	if (Common.game == null || !Common.isRunning() || Common.game.getPlayers().size() <= Common.playerIndex) return;
            	
                Player player = Common.game.getPlayers().get(Common.playerIndex);
                
                SpannableStringBuilder sIncBuildings = new SpannableStringBuilder();
                SpannableStringBuilder sIncByPlanet = new SpannableStringBuilder();
                SpannableStringBuilder sExpBuildings = new SpannableStringBuilder();
                SpannableStringBuilder sExpUnits = new SpannableStringBuilder();
                SpannableStringBuilder sExpByPlanet = new SpannableStringBuilder();
                SpannableStringBuilder sExpByFleet = new SpannableStringBuilder();
                SpannableStringBuilder sMods = new SpannableStringBuilder();
                SpannableStringBuilder sTotal = new SpannableStringBuilder();
                
                //
                // Income and expenses by planet
                //
                Map<String,Long> inc = new HashMap<String,Long>();
                // expB and expU add up per-planet and per-fleet upkeep only after each part is
                // rounded, so they agree with the numbers printed per location. inc maps a
                // resource id to the production summed over all planets.
                long expB = 0;
                long expU = 0;
                // lineBreak records whether any planet was written, so the trim after the loop
                // only removes a separator that exists.
                boolean lineBreak = false;
                for (Planet planet : player.getPlanets()) {
                	lineBreak = true;
                	sIncByPlanet.append(planet.getName() + ":\n");
                	sExpByPlanet.append(planet.getName() + ":\n");
                	boolean comma = false;
                	for (String res : Common.universe.getResources().getAllIds()) {
                		// Only positive production counts. A resource that is missing or zero on
                		// every planet never enters inc and is left out of the income totals.
                		// Example: money 4 on one planet and 6 on another gives an inc money value
                		// of 10.
                		if (planet.getProduction().get(res)!= null && planet.getProduction().get(res) > 0) {
                			Long value = inc.get(res);
                			if (value == null) value = 0l;
                			
                			value += planet.getProduction().get(res);
                			
                			inc.put(res,value);
                			
                			StringUtils.appendIcon(EconomyActivity.this, sIncByPlanet, Common.universe.getResources().getIconIds().get(res) + "_small");
                			// Each entry ends with a comma and two spaces, three characters in
                			// all, which is exactly what the trim below cuts after the last entry.
                			sIncByPlanet.append(" " + Long.toString(planet.getProduction().get(res)) + ",  ");
                			comma = true;
                		}
                	}
                	// The trim runs only if an entry was written. A planet with no production
                	// keeps just its name line followed by a blank line.
                	if (comma) sIncByPlanet = sIncByPlanet.replace(sIncByPlanet.length()-3, sIncByPlanet.length(),"");
                	sIncByPlanet.append("\n\n");
                	
                	//
            		// Calculate maintenance for buildings
            		//
                	double lexpB = 0;
                	double lexpU = 0;
                	for (Building building : planet.getBuildings().keySet()) {
                		// Building upkeep is each building's maintenance for its count on this
                		// planet, times the player's building maintenance modifier. It stays a
                		// double until it is rounded for display.
                		lexpB += building.getMaintenance(Common.universe.getResources(), planet.getBuildings().get(building)) * player.getModifier(ModifierType.maintenance_buildings);
                	}

                	//
            		// Troops
            		//
                	for (Unit unit : planet.getTroops().keySet()) {
                		// Troops and fighters on the planet share lexpU and both use the unit
                		// maintenance modifier.
                		lexpU += unit.getMaintenance(Common.universe.getResources(), planet.getTroops().get(unit)) * player.getModifier(ModifierType.maintenance_units);
                	}
                	
                	//
            		// Fighters
            		//
                	for (Unit unit : planet.getFighters().keySet()) {
                		lexpU += unit.getMaintenance(Common.universe.getResources(), planet.getFighters().get(unit)) * player.getModifier(ModifierType.maintenance_units);
                	}

                	StringUtils.appendIcon(EconomyActivity.this, sExpByPlanet, Common.universe.getResources().getIconIds().get(Common.universe.getResources().getMoneyId()) + "_small");
                	// The three figures are rounded separately. With 3.4 from buildings and 2.3
                	// from units, the line reads -6 (-3 from buildings, -2 from units).
                	sExpByPlanet.append(" -" + Long.toString(Math.round(lexpB + lexpU)) + " (");
                	
                	StringUtils.appendIcon(EconomyActivity.this, sExpByPlanet, Common.universe.getResources().getIconIds().get(Common.universe.getResources().getMoneyId()) + "_small");
                	sExpByPlanet.append(" -" + Long.toString(Math.round(lexpB)) + " " + getString(R.string.from_buildings) + ", ");
                	
                	StringUtils.appendIcon(EconomyActivity.this, sExpByPlanet, Common.universe.getResources().getIconIds().get(Common.universe.getResources().getMoneyId()) + "_small");
                	sExpByPlanet.append(" -" + Long.toString(Math.round(lexpU)) + " " + getString(R.string.from_units) + ")");
                	
                	sExpByPlanet.append("\n\n");
                	
                	// In that example the totals grow by 3 and 2. The overall sums therefore match
                	// the bracketed parts rather than the combined -6.
                	expB += Math.round(lexpB);
                    expU += Math.round(lexpU);
                	
                }
            	if (lineBreak) {
            		// Removes the blank line after the last planet. Every iteration gave both
            		// builders the same two-character ending.
            		sIncByPlanet = sIncByPlanet.replace(sIncByPlanet.length()-2, sIncByPlanet.length(),"");
            		sExpByPlanet = sExpByPlanet.replace(sExpByPlanet.length()-2, sExpByPlanet.length(),"");
            	}

                //
                // Expenses by fleet
                //
                lineBreak = false;
                // Fleet upkeep covers ships, troops and fighters, all with the unit maintenance
                // modifier. It is added to expU, so units on planets and units in fleets share one
                // total.
                for (Fleet fleet : player.getFleets()) {
                	lineBreak = true;
	                sExpByFleet.append(fleet.getName() + ": ");
	
	                double lexpU = 0;
	                
	        		//
	        		// Ships
	        		//
	        		for (Unit unit : fleet.getShips().keySet()) {
	        			lexpU += unit.getMaintenance(Common.universe.getResources(), fleet.getShips().get(unit)) * player.getModifier(ModifierType.maintenance_units);
	        		}
	    	        
	            	//
	        		// Troops
	        		//
	            	for (Unit unit : fleet.getTroops().keySet()) {
	            		lexpU += unit.getMaintenance(Common.universe.getResources(), fleet.getTroops().get(unit)) * player.getModifier(ModifierType.maintenance_units);
	            	}
	            	
	            	//
	        		// Fighters
	        		//
	            	for (Unit unit : fleet.getFighters().keySet()) {
	            		lexpU += unit.getMaintenance(Common.universe.getResources(), fleet.getFighters().get(unit)) * player.getModifier(ModifierType.maintenance_units);
	            	}
	        		
	        		StringUtils.appendIcon(EconomyActivity.this, sExpByFleet, Common.universe.getResources().getIconIds().get(Common.universe.getResources().getMoneyId()) + "_small");
	    	        sExpByFleet.append(" -" + Long.toString(Math.round(lexpU)));
	    	        sExpByFleet.append("\n");
	    	        expU += Math.round(lexpU);
                }
            	// Each fleet line ends with a single newline, and the last one is removed.
            	if (lineBreak) sExpByFleet = sExpByFleet.replace(sExpByFleet.length()-1, sExpByFleet.length(),"");

                
                //
                // Total income by resource
        		//
                lineBreak = false;
        		// Iterating getAllIds instead of inc keeps the income lines in the universe's
        		// resource order. Ids absent from inc are skipped.
        		for (String res : Common.universe.getResources().getAllIds()) {
        			if (inc.get(res) != null) {
        				lineBreak = true;
        				
        				sIncBuildings.append(Common.universe.getResources().getNames().get(res).getValue());
        	        	sIncBuildings.append(": ");
        				StringUtils.appendString(EconomyActivity.this, sIncBuildings, Long.toString(inc.get(res)), "A");
        				sIncBuildings.append(" ");
            			StringUtils.appendIcon(EconomyActivity.this, sIncBuildings, Common.universe.getResources().getIconIds().get(res) + "_small");
            			sIncBuildings.append("/");           			
            			StringUtils.appendIcon(EconomyActivity.this, sIncBuildings, "icons_time_small");
            			sIncBuildings.append("\n");
        			}
            	}
            	if (lineBreak) sIncBuildings = sIncBuildings.replace(sIncBuildings.length()-1, sIncBuildings.length(), "");

                //
                // Expenses for buildings
        		//
        		StringUtils.appendString(EconomyActivity.this, sExpBuildings, "-"+Long.toString(expB), "r");
        		sExpBuildings.append(" ");
        		StringUtils.appendIcon(EconomyActivity.this, sExpBuildings, Common.universe.getResources().getIconIds().get(Common.universe.getResources().getMoneyId()) + "_small");
    			sExpBuildings.append("/");           			
    			StringUtils.appendIcon(EconomyActivity.this, sExpBuildings, "icons_time_small");
    			sExpBuildings.append(" ");
    			sExpBuildings.append(getString(R.string.from_buildings));

                //
                // Expenses for units
        		//
        		StringUtils.appendString(EconomyActivity.this, sExpUnits, "-"+Long.toString(expU), "r");
        		sExpUnits.append(" ");
        		StringUtils.appendIcon(EconomyActivity.this, sExpUnits, Common.universe.getResources().getIconIds().get(Common.universe.getResources().getMoneyId()) + "_small");
    			sExpUnits.append("/");           			
    			StringUtils.appendIcon(EconomyActivity.this, sExpUnits, "icons_time_small");
    			sExpUnits.append(" ");
    			sExpUnits.append(getString(R.string.from_units));
    			        		
                //
                // Modifiers
        		//
        		Map<ModifierType,Double> mods = new HashMap<ModifierType,Double>();
        		// Each listed modifier is read once into mods. The second loop walks the same
        		// list, so the order of the lines is fixed.
        		for (ModifierType t : new ModifierType[] {
        				ModifierType.tax,
        				ModifierType.production_res1, 
        				ModifierType.production_res2, 
        				ModifierType.production_res3, 
        				ModifierType.production_fuel, 
        				ModifierType.production_money, 
        				ModifierType.production_tech, 
        				ModifierType.maintenance_buildings,
        				ModifierType.maintenance_units
        				}) {
        			mods.put(t,player.getModifier(t));
        		}
        		
            	lineBreak = false;
        		for (ModifierType t : new ModifierType[] {
        				ModifierType.tax,
        				ModifierType.production_res1, 
        				ModifierType.production_res2, 
        				ModifierType.production_res3, 
        				ModifierType.production_fuel, 
        				ModifierType.production_money, 
        				ModifierType.production_tech, 
        				ModifierType.maintenance_buildings,
        				ModifierType.maintenance_units
        				}) {
        			// A value of exactly 1 is treated as no change and hidden. The null check
        			// comes first because mods.get(t) is unboxed for the comparison.
        			if (mods.get(t) != null && mods.get(t) != 1) {
        				lineBreak = true;
        				
            			// Both the icon name and the label resource come from the enum constant:
            			// the icon from its lower-cased toString, the label from name(). Each
            			// listed type therefore needs a matching mods_ drawable and string.
            			StringUtils.appendIcon(EconomyActivity.this, sMods, "mods_" + t.toString().toLowerCase() + "_small");
            			sMods.append(" ");
            			sMods.append(Numbers.formatPercent(mods.get(t)));
            			sMods.append("  ");
            			sMods.append(getString(getResources().getIdentifier("mods_"+t.name(),"string",getPackageName())));
            			sMods.append("\n");
        			}
            	}
            	if (lineBreak) sMods = sMods.replace(sMods.length()-1, sMods.length(), "");

                //
                // Resulting income
        		//
            	Long total = inc.get(Common.universe.getResources().getMoneyId());
            	// With no money production the total starts at 0. Example: inc money 10, expB 3
            	// and expU 3 give 4, drawn with style G. A negative result uses style R.
            	if (total == null) total = 0l;
            	total -= expB;
            	total -= expU;
            	
        		StringUtils.appendString(EconomyActivity.this, sTotal, Long.toString(total), total < 0 ? "R" : "G");
        		sTotal.append(" ");
        		StringUtils.appendIcon(EconomyActivity.this, sTotal, Common.universe.getResources().getIconIds().get(Common.universe.getResources().getMoneyId()) + "_small");
    			sTotal.append("/");           			
    			StringUtils.appendIcon(EconomyActivity.this, sTotal, "icons_time_small");
                
                
                ((TextView)findViewById(R.id.economy_inc_buildings)).setText(sIncBuildings);
                ((TextView)findViewById(R.id.economy_inc_byplanet)).setText(sIncByPlanet);
                ((TextView)findViewById(R.id.economy_exp_buildings)).setText(sExpBuildings);
                ((TextView)findViewById(R.id.economy_exp_units)).setText(sExpUnits);
                ((TextView)findViewById(R.id.economy_exp_byplanet)).setText(sExpByPlanet);
                ((TextView)findViewById(R.id.economy_exp_byfleet)).setText(sExpByFleet);
                ((TextView)findViewById(R.id.economy_modifiers)).setText(sMods);
                ((TextView)findViewById(R.id.economy_total)).setText(sTotal);
            }     
        });
    }

}

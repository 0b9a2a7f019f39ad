/*
 * Lets the player move units from a source fleet or planet to a target, choosing amounts with one
 * seek bar per unit type. onCreate resolves both ends from intent ids and fills shared static maps
 * of maximum, chosen and last-seen amounts, plus the free fighter and troop space on the target.
 * initialiseViews builds one row per unit and adds up the running totals. Each seek bar change
 * adjusts those totals, and updateCounts recolours them and enables OK only when both fit. OK
 * hands the chosen amounts to the game and closes the screen on success.
 */
package net.obvitro.android.games.sot.gui;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.GameActivity;
import net.obvitro.android.games.sot.views.SectionStart;
import net.obvitro.games.sot.model.EventManager;
import net.obvitro.games.sot.model.FleetOrPlanet;
import net.obvitro.games.sot.model.Unit;
import net.obvitro.utils.Common;
import net.obvitro.utils.StringUtils;

public class TransferActivity extends GameActivity {
	/**
	 * Static, so this state is shared by every instance of the screen; onCreate overwrites it on
	 * each launch.
	 */
	private static FleetOrPlanet source;
	private static FleetOrPlanet target;
	/**
	 * Every unit offered for transfer, in row order; onDestroy empties it.
	 */
	private static List<Unit> units = new ArrayList<>();
	/**
	 * Per unit: max is the count at the source, amount the number chosen now, and previous the
	 * last seek bar value seen by the listener.
	 */
	private static Map<Unit, Long> max = new HashMap<>();
	private static Map<Unit, Long> amount = new HashMap<>();
	private static Map<Unit, Long> previous = new HashMap<>();
	/**
	 * spaceFighters and spaceTroops are the free room at the target plus the room that chosen
	 * ships bring; countFighters and countTroops are the chosen fighters and ground units.
	 */
	private static long spaceFighters = 0;
	private static long spaceTroops = 0;
	private static long countFighters = 0;
	private static long countTroops = 0;
	
	@Override
	protected void onResume() {
		super.onResume();
		Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onEnterTransfer);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Integer target = Common.parseInt(getIntent().getStringExtra("result"));
		Integer source = Common.parseInt(getIntent().getStringExtra("source"));
		String type = getIntent().getStringExtra("type");
		// The ids come from the "source" and "result" extras. "type" names the source kind, then
		// the target kind, with P for planet and F for fleet, so "FP" moves from a fleet to a
		// planet. Without a known type, each id is looked up first as a planet, then as a fleet.
		if (source != null && target != null) {
			if (type != null && type.equals("PF")) {
				TransferActivity.source = Common.game.getPlanetById(source);
				TransferActivity.target = Common.game.getFleetById(target);
			} else if (type != null && type.equals("FP")) {
				TransferActivity.source = Common.game.getFleetById(source);
				TransferActivity.target = Common.game.getPlanetById(target);
			} else if (type != null && type.equals("FF")) {
		    	TransferActivity.source = Common.game.getFleetById(source);
				TransferActivity.target = Common.game.getFleetById(target);
			} else {
				TransferActivity.source = Common.game.getPlanetById(source);
				if (TransferActivity.source == null) {
					TransferActivity.source = Common.game.getFleetById(source);
				}
				TransferActivity.target = Common.game.getPlanetById(target);
				if (TransferActivity.target == null) {
					TransferActivity.target = Common.game.getFleetById(target);
				}
			}
		}
		
		// initialize parameters
		units.clear();
		if (units.isEmpty()) {
			max.clear();
			amount.clear();
			previous.clear();
			
			countFighters = 0;
			countTroops = 0;
			// Ships are offered only between two fleets; troops and fighters are offered for any
			// pair.
			if (TransferActivity.source.isFleet() && TransferActivity.target.isFleet()) {
				for (Unit unit : TransferActivity.source.asFleet().getShips().keySet()) {
					units.add(unit);
					max.put(unit, TransferActivity.source.asFleet().getShips().get(unit));
					// Each unit starts fully selected at its source count, and previous starts
					// there too, as the seek bar does.
					amount.put(unit, max.get(unit));
					previous.put(unit, max.get(unit));
				}
			}
			for (Unit unit : TransferActivity.source.getTroops().keySet()) {
				units.add(unit);
				max.put(unit, TransferActivity.source.getTroops().get(unit));
				amount.put(unit, max.get(unit));
				previous.put(unit, max.get(unit));
			}
			for (Unit unit : TransferActivity.source.getFighters().keySet()) {
				units.add(unit);
				max.put(unit, TransferActivity.source.getFighters().get(unit));
				amount.put(unit, max.get(unit));
				previous.put(unit, max.get(unit));
			}
			
			// Free space is capacity minus what the target already holds; a target with room for
			// 10 fighters and 4 present gives 6.
			spaceFighters = TransferActivity.target.getFighterCapacity() - TransferActivity.target.countFighters();
			spaceTroops = TransferActivity.target.getTroopCapacity() - TransferActivity.target.countTroops();
		}
		
		// inflate views
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initialiseViews() {
		setContentView(R.layout.activity_transfer);
        Common.initHeader(this, R.drawable.screens_transfer_medium, getTitle().toString(), (ViewGroup)findViewById(R.id.transfer_root), findViewById(R.id.transfer_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, true, false);
        
        // source
		SpannableStringBuilder sourceDetailsHeader = new SpannableStringBuilder();
        sourceDetailsHeader.append(" ");
        sourceDetailsHeader.setSpan(new ImageSpan(this, getResources().getIdentifier("@drawable/icons_"+(source.isFleet() ? "fleet" : "planet")+"_small", "drawable", getPackageName())), sourceDetailsHeader.length()-1, sourceDetailsHeader.length(), 0);
        sourceDetailsHeader.append(" ");
        sourceDetailsHeader.append(source.getName());
        ((TextView)findViewById(R.id.transfer_source)).setText(sourceDetailsHeader);

        // target
		SpannableStringBuilder targetDetailsHeader = new SpannableStringBuilder();
        targetDetailsHeader.append(" ");
        targetDetailsHeader.setSpan(new ImageSpan(this, getResources().getIdentifier("@drawable/icons_"+(target.isFleet() ? "fleet" : "planet")+"_small", "drawable", getPackageName())), targetDetailsHeader.length()-1, targetDetailsHeader.length(), 0);
        targetDetailsHeader.append(" ");
        targetDetailsHeader.append(target.getName());
        ((TextView)findViewById(R.id.transfer_target)).setText(targetDetailsHeader);

        // units
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup parentGroup = ((ViewGroup)findViewById(R.id.transfer_group_83));
        // The placeholder row is removed, and each unit row goes in at its former position. index
        // grows after every insert, so the rows keep the order of units.
        int index = parentGroup.indexOfChild(findViewById(R.id.transfer_placeholder_0));
        parentGroup.removeViewAt(index);
        for (final Unit unit : units) {
        	if (unit.isShip()) {
				// Chosen ships add their own carrying room to the space totals: 3 ships with
				// fighter space 4 raise spaceFighters by 12.
				spaceFighters += amount.get(unit)*unit.getFighterSpace();
				spaceTroops += amount.get(unit)*unit.getTroopsSpace();
			} else if (unit.isFighter()) {
				countFighters += amount.get(unit);
			} else if (unit.isGroundUnit()) {
				countTroops += amount.get(unit);
			}

        	final ViewGroup v = (ViewGroup)inflater.inflate(R.layout.activity_transfer_fragment_0, parentGroup, false);
        	// Child positions follow the fragment layout: a SectionStart title, then a row holding
        	// the icon, the seek bar at position 2 and the count text at position 3.
        	SectionStart ss = (SectionStart)v.getChildAt(0);
        	LinearLayout ll = (LinearLayout)v.getChildAt(1);
        	final ImageView iv = (ImageView)ll.getChildAt(0);
        	final SeekBar sb = (SeekBar)ll.getChildAt(2);
        	final TextView tv = (TextView)ll.getChildAt(3);

        	iv.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("@drawable/"+unit.getIconId()+"_medium", "drawable", getPackageName())));
        	ss.setTitle(unit.getName().getValue());
        	// The bar runs from 0 to the source count and starts at the chosen amount. The
        	// listener is attached afterwards, so this first setProgress does not call it.
        	sb.setMax((int)max.get(unit).longValue());
        	sb.setProgress((int)amount.get(unit).longValue());
        	tv.setText(Long.toString(max.get(unit)));
        	sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            	@Override
    			public void onStopTrackingTouch(SeekBar seekBar) {
    			}

            	@Override
    			public void onStartTrackingTouch(SeekBar seekBar) {
    			}

            	@Override
    			public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
            		amount.put(unit, (long)progress);
            		// Only the change from the last seen value is applied: moving a ship bar from
            		// 5 to 2 with troop space 3 lowers spaceTroops by 9.
            		int prev = (int)(long)previous.get(unit);
					if (unit.isShip()) {
            			spaceFighters = spaceFighters+(progress-prev)*unit.getFighterSpace();
            			spaceTroops = spaceTroops+(progress-prev)*unit.getTroopsSpace();
            		} else if (unit.isFighter()) {
            			countFighters = countFighters+(progress-prev);
            		} else if (unit.isGroundUnit()) {
            			countTroops = countTroops+(progress-prev);
            		}
					previous.put(unit, (long)progress);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
		            		tv.setText(Integer.toString(progress));
						}
					});
					updateCounts();
    			}
        	});

        	parentGroup.addView(v, index);
        	index++;
        }

        findViewById(R.id.transfer_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The whole amount map goes to the game. A result of 0 closes the screen; any
				// other result leaves it open after the notice, so the player can adjust the
				// amounts.
				int result = Common.game.transferUnits(source, target, amount);
				Common.notify(TransferActivity.this, result);
				if (result == 0) {
					Common.unregisterHistory(TransferActivity.this);
					finish();
				}
			}
		});
        
        Common.makeLongClickable(this, findViewById(R.id.transfer_ok));
        
        updateHeader();
        updateCounts();
	}
	
	private void updateCounts() {
		// Each total gets one of two markup prefixes depending on whether the chosen count fits
		// the space; for example, 7 fighters against 6 free takes the second.
		final String txtFighters = (countFighters <= spaceFighters ? "$G" : "$R")+Long.toString(countFighters)+"/"+Long.toString(spaceFighters)+" "+getString(R.string.fighters)+"$";
		final String txtTroops = (countTroops <= spaceTroops ? "$G" : "$R")+Long.toString(countTroops)+"/"+Long.toString(spaceTroops)+" "+getString(R.string.troops)+"$";
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	((TextView)findViewById(R.id.transfer_countFighters)).setText(StringUtils.process(TransferActivity.this, txtFighters));
    	        ((TextView)findViewById(R.id.transfer_countTroops)).setText(StringUtils.process(TransferActivity.this, txtTroops));
    	        // OK stays disabled while either total exceeds its space, so an overfull transfer
    	        // cannot be submitted from here.
    	        findViewById(R.id.transfer_ok).setEnabled(countFighters <= spaceFighters && countTroops <= spaceTroops);
            }
        });
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the shared list once the screen is gone; onCreate clears the other shared maps
		// on the next launch.
		units.clear();
	}

	@Override
	protected void updateInformation() {
		updateHeader();
	}
}

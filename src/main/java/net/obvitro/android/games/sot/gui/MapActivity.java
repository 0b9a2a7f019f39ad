/*
 * Shows the star map for the current player and lets them zoom, re-center on a remembered planet,
 * and tap a planet to open its detail screen. initialiseViews wires the StarMap and reads an
 * optional planet id from the "result" extra into the static planet field. It also binds the zoom
 * and center buttons to one shared listener. showPlanet waits briefly on a background thread and
 * then scrolls on the UI thread. The listeners and the delayed scroll act on this screen's map, and
 * planet is static, so it is kept across screens.
 */
package net.obvitro.android.games.sot.gui;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.GameActivity;
import net.obvitro.android.games.sot.views.StarMap;
import net.obvitro.games.sot.model.EventManager;
import net.obvitro.games.sot.model.Planet;
import net.obvitro.utils.Common;

/**
 * "Map screen"
 *
 */
public class MapActivity extends GameActivity {

  /**
   * This screen's own map, which its click listeners and the delayed scroll runnable reach; set
   * when initialiseViews runs.
   */
  private StarMap map;

  /**
   * Planet to center on; set only when the launching intent carries a parsable id, and kept across
   * activity instances because it is static.
   */
  private static Planet planet = null;

  /**
   * Trigger the GUI event of this screen.
   */
  @Override
  protected void onResume() {
    super.onResume();
    // Fires this screen's GUI event for the player at Common.playerIndex on every resume, not only
    // on first creation.
    Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onEnterMap);
  }

  /**
   * Initialization
   */
  @Override
  protected void initialiseViews() {

    // Set layout
    this.setContentView(R.layout.activity_map);

    // Initialize header
    Common.initHeader(this, R.drawable.screens_map_medium, this.getTitle().toString(), (ViewGroup) this.findViewById(R.id.map_root), this.findViewById(R.id.map_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, true, false);

    // Save the map
    map = (StarMap) this.findViewById(R.id.map_map);
    map.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The map reports which planet was hit; a tap on empty space yields null and opens
        // nothing.
        Planet planet = map.getPlanet();
        if (planet != null) {
          Intent intent = new Intent(MapActivity.this, PlanetActivity.class);
          intent.putExtra("result", Integer.toString(planet.getId()));
          MapActivity.this.startActivity(intent);
        }
      }
    });

    // Set initial zoom level
    map.setZoom(1);

    // Update GUI
    this.updateHeader();

    // Remember the planet passed by the caller
    Integer selectedPlanetId = Common.parseInt(this.getIntent().getStringExtra("result"));
    // Common.parseInt gives null for a missing or non-numeric extra, and then planet keeps its
    // previous value.
    if (selectedPlanetId != null) {
      planet = Common.game.getPlanetById(selectedPlanetId);
    }

    // Map buttons
    View.OnClickListener mapButtonClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v.getId() == R.id.map_zoom_in) {
          // Zooming in lowers the zoom number and zooming out raises it; after each step isMaxZoom
          // and isMinZoom disable whichever button can go no further.
          map.setZoom(map.getZoom() - 1);
          showPlanet();
          findViewById(R.id.map_zoom_in).setEnabled(!map.isMaxZoom());
          findViewById(R.id.map_zoom_out).setEnabled(!map.isMinZoom());
        }
        else if (v.getId() == R.id.map_zoom_out) {
          map.setZoom(map.getZoom() + 1);
          showPlanet();
          findViewById(R.id.map_zoom_in).setEnabled(!map.isMaxZoom());
          findViewById(R.id.map_zoom_out).setEnabled(!map.isMinZoom());
        }
        else if (v.getId() == R.id.map_center) {
          showPlanet();
        }
      }
    };
    this.findViewById(R.id.map_zoom_in).setOnClickListener(mapButtonClickListener);
    this.findViewById(R.id.map_zoom_out).setOnClickListener(mapButtonClickListener);
    this.findViewById(R.id.map_center).setOnClickListener(mapButtonClickListener);
    Common.makeLongClickable(this, this.findViewById(R.id.map_zoom_in));
    Common.makeLongClickable(this, this.findViewById(R.id.map_zoom_out));
    Common.makeLongClickable(this, this.findViewById(R.id.map_center));

    // Update zoom button status
    findViewById(R.id.map_zoom_in).setEnabled(!map.isMaxZoom());
    findViewById(R.id.map_zoom_out).setEnabled(!map.isMinZoom());
  }

  /**
   * Show the planet on the viewport.
   */
  private void showPlanet() {
    if (planet != null) {
      // Wait 200 milliseconds before scrolling
      new Thread(new Runnable() {

        @Override
        public void run() {
          try {
            // The pause gives the map time to apply its new zoom before scrolling; an interrupt
            // only cuts the wait short.
            Thread.sleep(200L);
          }
          catch (InterruptedException e) {
            // ignore
          }
          // View calls must run on the UI thread, so the scroll is posted back there after the
          // background sleep.
          MapActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              map.scrollTo(planet, MapActivity.this.findViewById(R.id.map_scrollpane_138), MapActivity.this.findViewById(R.id.map_scrollpane_139));
            }
          });
        }
      }).start();
    }
  }

  /**
   * Update the GUI.
   * Method is called when state changed.
   */
  @Override
  protected void updateInformation() {
    this.updateHeader();
  }
}

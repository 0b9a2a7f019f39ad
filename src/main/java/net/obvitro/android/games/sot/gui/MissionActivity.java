/*
 * Entry screen for a selected mission: it shows the mission's title and description. It offers to
 * continue the current save, start the mission fresh, or pick a save from a list. A mission number
 * from the "mission" int extra is applied through Common.selectMission before anything reads
 * Common.mission. It extends Activity directly and implements Header with empty setters, so the
 * shared header can be built without a clock, message button or resources. It registers with
 * Common only while resumed.
 */
package net.obvitro.android.games.sot.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.ResourceView;
import net.obvitro.utils.Common;
import net.obvitro.utils.Header;
import net.obvitro.utils.ListUtils;
import net.obvitro.utils.LoadSaveUtils;

/**
 * "Mission screen"
 *
 */
public class MissionActivity extends Activity implements Header {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_mission);

    // Get mission
    int number = this.getIntent().getIntExtra("mission", -1);
    // -1 is the default when the extra is absent; then the mission already held in Common.mission
    // is used.
    if (number > -1) {
      Common.selectMission(number);
    }

    // Init title
    Common.initHeader(this, R.drawable.screens_mission_medium, this.getTitle().toString(), (ViewGroup) this.findViewById(R.id.mission_root), this.findViewById(R.id.mission_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, false, false);

    // Button click events
    View.OnClickListener missionButtonClickListener = new View.OnClickListener() {
      public void onClick(View v) {
        if (v.getId() == R.id.mission_continue) {
          Intent intent = new Intent(MissionActivity.this, MainActivity.class);
          // Continue and new both open MainActivity with a file name under "result": the current
          // save here, the mission's own game file below.
          intent.putExtra("result", LoadSaveUtils.getCurrentSave());
          MissionActivity.this.startActivity(intent);
        }
        else if (v.getId() == R.id.mission_new) {
          Intent intent = new Intent(MissionActivity.this, MainActivity.class);
          intent.putExtra("result", Common.mission.getGameFilename());
          MissionActivity.this.startActivity(intent);
        }
        else if (v.getId() == R.id.mission_load) {
          Intent intent = new Intent(MissionActivity.this, ListActivity.class);
          intent.putExtra("targetClass", MainActivity.class.getName());
          intent.putExtra("headline", MissionActivity.this.getString(R.string.load_game));
          // The list gets MainActivity's class name as "targetClass" and is filled with save files
          // by ListUtils.
          ListUtils.prepareListSaveFiles(intent);
          MissionActivity.this.startActivity(intent);
        }
      }
    };
    this.findViewById(R.id.mission_continue).setOnClickListener(missionButtonClickListener);
    this.findViewById(R.id.mission_new).setOnClickListener(missionButtonClickListener);
    this.findViewById(R.id.mission_load).setOnClickListener(missionButtonClickListener);

    // Texts
    ((TextView) this.findViewById(R.id.mission_title)).setText(Common.mission.getTitle().getValue());
    ((TextView) this.findViewById(R.id.mission_description)).setText(Common.mission.getDescription().getValue());
  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Paired with unregister in onPause, so the activity is registered only while it is in the
    // foreground.
    Common.register(this);

    // Update GUI
    if (LoadSaveUtils.getCurrentSaveExists()) {
      this.findViewById(R.id.mission_continue).setVisibility(View.VISIBLE);
    }
    else {
      this.findViewById(R.id.mission_continue).setVisibility(View.GONE);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    Common.unregister(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Common.unregister(this);
  }

  /**
   * The Header setters do nothing because this screen has no clock, message button or resource bar
   * to fill.
   */
  @Override
  public void setTimeText(TextView v) {
    // ignore
  }

  @Override
  public void setMessageButton(ImageButton b) {
    // ignore
  }

  @Override
  public void setResourceView(ResourceView r) {
    // ignore
  }

  @Override
  public void setTimeImage(ImageView i) {
    // ignore
  }
}

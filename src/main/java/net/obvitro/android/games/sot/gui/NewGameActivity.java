/*
 * Collects the settings for a new game: player name, gender, race, trait and universe size. It
 * then generates the game, adds the human player and the computer players, starts it, and opens
 * the main screen. Race and trait are picked in ListActivity through startActivityForResult and
 * come back as ids in the "result" extra. All inputs live in static fields that onPause saves from
 * the widgets and onCreate writes back, so entries survive the trip to a list screen or a
 * recreation.
 */
package net.obvitro.android.games.sot.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.ResourceView;
import net.obvitro.games.sot.model.Gender;
import net.obvitro.games.sot.model.Player;
import net.obvitro.games.sot.model.Race;
import net.obvitro.games.sot.model.Trait;
import net.obvitro.utils.Common;
import net.obvitro.utils.Header;
import net.obvitro.utils.ListUtils;

/**
 * "New game screen"
 *
 */
public class NewGameActivity extends Activity implements Header {

  /**
   * Chosen race; a random one is preset in a first onCreate, and the trait list is prepared for it.
   */
  private static Race race = null;

  private static Trait trait = null;

  private static String name = "";

  private static boolean male = false;

  private static boolean female = false;

  private static boolean other = false;

  /**
   * Universe size, which is also the number of players; the seek bar holds size minus 2, so
   * progress 0 means 2 players and the default 4 shows as progress 2.
   */
  private static int size = 4;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_new_game);

    // Initialize header
    Common.initHeader(this, R.drawable.screens_new_game_medium, this.getTitle().toString(), (ViewGroup) this.findViewById(R.id.new_game_root), this.findViewById(R.id.new_game_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, false, false);

    // Initialize race and trait, on a first create only; a recreation keeps the chosen ones
    Random r = new Random();
    if (savedInstanceState == null) {
      // Uniform random index into the race list; an empty list would make nextInt throw.
      race = Common.universe.getRaces().get(r.nextInt(Common.universe.getRaces().size()));
      // Trait is reset on a first create, so the start check forces the player to choose one from
      // the list.
      trait = null;
      while (trait != null && trait.getRequirements().getRaces().contains(race) && !race.getTrait().equals(trait)) {
        trait = Common.universe.getTraits().get(r.nextInt(Common.universe.getTraits().size()));
      }
    }

    // Button click events
    View.OnClickListener newGameButtonClickListener = new View.OnClickListener() {
      public void onClick(View v) {
        if (v.getId() == R.id.new_game_start) {
          // The widgets are read again here rather than taken from the statics, since the user may
          // have edited them after the last pause.
          name = ((TextView) NewGameActivity.this.findViewById(R.id.new_game_player_name)).getText().toString();
          male = ((RadioButton) NewGameActivity.this.findViewById(R.id.new_game_gender_male)).isChecked();
          female = ((RadioButton) NewGameActivity.this.findViewById(R.id.new_game_gender_female)).isChecked();
          other = ((RadioButton) NewGameActivity.this.findViewById(R.id.new_game_gender_other)).isChecked();
          size = ((SeekBar) NewGameActivity.this.findViewById(R.id.new_game_universe_size)).getProgress() + 2;
          // Checks run in order name, gender, race, trait; only the first missing item is reported
          // and nothing is generated.
          if (name.isEmpty()) {
            Toast.makeText(NewGameActivity.this, R.string.no_name, Toast.LENGTH_SHORT).show();
          }
          else if (!male && !female && !other) {
            Toast.makeText(NewGameActivity.this, R.string.no_gender, Toast.LENGTH_SHORT).show();
          }
          else if (race == null) {
            Toast.makeText(NewGameActivity.this, R.string.no_race_selected, Toast.LENGTH_SHORT).show();
          }
          else if (trait == null) {
            Toast.makeText(NewGameActivity.this, R.string.no_trait_selected, Toast.LENGTH_SHORT).show();
          }
          else {

            // Show progress
            Common.showProgress(NewGameActivity.this, NewGameActivity.this.getString(R.string.creating_universe), NewGameActivity.this.getString(R.string.please_wait));

            // Generate Game
            Common.game = Common.universe.generate(size, Common.getSystemNames());

            // Create player
            Player player = new Player(Common.universe, Common.game);
            player.setName(name);
            // Gender falls back male, then female, then other; the checks above guarantee one
            // button is checked.
            player.setGender(male ? Gender.male : (female ? Gender.female : Gender.other));
            player.setRace(race);
            player.setTrait(trait);
            Common.game.addPlayer(player);

            // Create computer players
            for (int i = 1; i < size; i++) {
              // Runs size - 1 times, so size 4 gives three computer players created with indices
              // 1, 2 and 3.
              player = new Player(Common.universe, Common.game);
              player.create(Common.universe, i);
              Common.game.addPlayer(player, true);
            }
            // Other screens fetch the current player as getPlayers().get(Common.playerIndex), so 0
            // selects the first player added here, the human one.
            Common.playerIndex = 0;

            // Start game
            Common.start();

            // Set background information
            Common.background = "background_" + race.getIconId();

            // Hide progress
            Common.hideProgress(NewGameActivity.this);

            // Start main screen
            Intent intent = new Intent(NewGameActivity.this, MainActivity.class);
            startActivity(intent);
            // Finishing takes setup off the back stack, so Back from the main screen does not
            // return here.
            NewGameActivity.this.finish();
          }
        }
        else if (v.getId() == R.id.new_game_race_button) {
          Intent intent = new Intent(NewGameActivity.this, ListActivity.class);
          intent.putExtra("headline", getResources().getString(R.string.race));
          ListUtils.prepareListRaces(intent);
          // Request code 1 means a race choice and 2 a trait choice; onActivityResult branches on
          // these numbers.
          startActivityForResult(intent, 1);
        }
        else if (v.getId() == R.id.new_game_trait_button) {
          Intent intent = new Intent(NewGameActivity.this, ListActivity.class);
          intent.putExtra("headline", getResources().getString(R.string.trait1));
          // The trait list is prepared for the current race, which may still be the random one
          // from onCreate.
          ListUtils.prepareListTraits(intent, race);
          startActivityForResult(intent, 2);
        }
      }
    };
    this.findViewById(R.id.new_game_start).setOnClickListener(newGameButtonClickListener);
    this.findViewById(R.id.new_game_race_button).setOnClickListener(newGameButtonClickListener);
    this.findViewById(R.id.new_game_trait_button).setOnClickListener(newGameButtonClickListener);

    // Show information
    NewGameActivity.this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ((TextView) NewGameActivity.this.findViewById(R.id.new_game_player_name)).setText(name);
        ((RadioButton) NewGameActivity.this.findViewById(R.id.new_game_gender_male)).setChecked(male);
        ((RadioButton) NewGameActivity.this.findViewById(R.id.new_game_gender_female)).setChecked(female);
        ((RadioButton) NewGameActivity.this.findViewById(R.id.new_game_gender_other)).setChecked(other);
        ((SeekBar) NewGameActivity.this.findViewById(R.id.new_game_universe_size)).setProgress(size - 2);
        // Restores the saved statics into the widgets; race and trait labels are set only when a
        // value exists.
        if (trait != null) {
          ((TextView) NewGameActivity.this.findViewById(R.id.new_game_trait_name)).setText(trait.getName().getValue());
          // The drawable is looked up by name at runtime from the icon id plus "_medium";
          // getIdentifier returns 0 when no such resource exists.
          int resId = getResources().getIdentifier("@drawable/" + trait.getIconId() + "_medium", "drawable", getPackageName());
          ((ImageView) NewGameActivity.this.findViewById(R.id.new_game_trait_icon)).setImageDrawable(getResources().getDrawable(resId));
        }
        if (race != null) {
          ((TextView) NewGameActivity.this.findViewById(R.id.new_game_race_name)).setText(race.getName().getValue());
          int resId = getResources().getIdentifier("@drawable/" + race.getIconId() + "_medium", "drawable", getPackageName());
          ((ImageView) NewGameActivity.this.findViewById(R.id.new_game_race_icon)).setImageDrawable(getResources().getDrawable(resId));
        }
      }
    });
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
    Common.register(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    Common.unregister(this);
    // Saves the widgets on every pause, including when a list screen opens, so onCreate can
    // restore them if the activity is recreated.
    name = ((TextView) findViewById(R.id.new_game_player_name)).getText().toString();
    male = ((RadioButton) findViewById(R.id.new_game_gender_male)).isChecked();
    female = ((RadioButton) findViewById(R.id.new_game_gender_female)).isChecked();
    other = ((RadioButton) findViewById(R.id.new_game_gender_other)).isChecked();
    size = ((SeekBar) findViewById(R.id.new_game_universe_size)).getProgress() + 2;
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
   * Called when the user returns from the race
   * or trait list with a result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A result other than RESULT_OK, such as backing out of the list, leaves race and trait
    // unchanged.
    if (resultCode == RESULT_OK) {

      if (requestCode == 1) {
        // Race
        Integer id = Common.parseInt(data.getStringExtra("result"));
        if (id != null) {
          // An id with no matching race sets race to null, which the start check then reports.
          race = Common.universe.getRaceById(id);
          if (race != null) {
            NewGameActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                ((TextView) NewGameActivity.this.findViewById(R.id.new_game_race_name)).setText(race.getName().getValue());
                int resId = getResources().getIdentifier("@drawable/" + race.getIconId() + "_medium", "drawable", getPackageName());
                ((ImageView) NewGameActivity.this.findViewById(R.id.new_game_race_icon)).setImageDrawable(getResources().getDrawable(resId));
                // A new race may rule out the chosen trait; if checkRace rejects it, the trait is
                // cleared and its label reset, forcing a new trait choice.
                if (trait != null && !trait.getRequirements().checkRace(race)) {
                  trait = null;
                  ((TextView) NewGameActivity.this.findViewById(R.id.new_game_trait_name)).setText(getResources().getText(R.string.no_trait_selected));
                  ((ImageView) NewGameActivity.this.findViewById(R.id.new_game_trait_icon)).setImageDrawable(null);
                }
              }
            });
          }
        }
      }
      else if (requestCode == 2) {
        Integer id = Common.parseInt(data.getStringExtra("result"));
        if (id != null) {
          trait = Common.universe.getTraitById(id);
          if (trait != null) {
            NewGameActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                ((TextView) NewGameActivity.this.findViewById(R.id.new_game_trait_name)).setText(trait.getName().getValue());
                int resId = getResources().getIdentifier("@drawable/" + trait.getIconId() + "_medium", "drawable", getPackageName());
                ((ImageView) NewGameActivity.this.findViewById(R.id.new_game_trait_icon)).setImageDrawable(getResources().getDrawable(resId));
              }
            });
          }
        }
      }
    }
  }

  /**
   * The Header setters do nothing because this setup screen shows no clock, message button or
   * resources.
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

/*
 * Serves as the entry screen: on creation it fills Common's activity-class fields, points the save
 * directory at the app's internal files directory, starts the music and hands Common's messageable
 * to EventManager. If Common is not initialised yet, it starts loading the universe with this
 * activity as callback and keeps the skirmish, encyclopedia and campaign buttons disabled.
 * processCallback then loads the campaigns and re-enables those buttons, or shows an error toast
 * on failure. A welcome dialog pointing to the tutorial appears only while Common's stored
 * tutorial-hint flag is set, and showing it clears the flag.
 */
package net.obvitro.android.games.sot.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.ResourceView;
import net.obvitro.games.sot.model.EventManager;
import net.obvitro.utils.Common;
import net.obvitro.utils.Header;
import net.obvitro.utils.LoadSaveUtils;
import net.obvitro.utils.threading.Callback;

public class StartActivity extends Activity implements Callback, Header
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the content of the Activity
        setContentView(R.layout.activity_start);

        // Inits the header.
        Common.initHeader(this, R.drawable.screens_start_medium, getTitle().toString(), (ViewGroup) findViewById(R.id.start_root), findViewById(R.id.start_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, false, false);

        // Registers the activity classes used by Common.
        Common.victoryActivityClass = VictoryActivity.class;
        Common.defeatActivityClass = DefeatActivity.class;
        Common.pediaActivityClass = SpeedipediaActivity.class;
        Common.listActivityClass = ListActivity.class;
        Common.messageActivityClass = MessageActivity.class;
        Common.mainActivityClass = MainActivity.class;
        Common.startActivityClass = StartActivity.class;
        Common.campaignActivityClass = CampaignActivity.class;

        // Set SoT save dir.
        Common.savedir = getFilesDir();

        // Inits the music.
        Common.initMusic(this);

        // Sets the messageable in the EventManager to the one from Common
        EventManager.messageable = Common.messageable;

        // Create an OnClickListener to listen for clicks on the menu items
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // One listener dispatches on the clicked view's id; none of these screens receives
                // extras, so SpeedipediaActivity opens in its overview mode.
                if (v.getId() == R.id.start_credits)
                {
                    // Go to the credits screen.
                    Intent intent = new Intent(StartActivity.this, CreditsActivity.class);
                    startActivity(intent);
                }
                else if (v.getId() == R.id.start_skirmish)
                {
                    // Go to the skirmish screen.
                    Intent intent = new Intent(StartActivity.this, SkirmishActivity.class);
                    startActivity(intent);
                }
                else if (v.getId() == R.id.start_feedback)
                {
                    // Go to the feedback screen.
                    Intent intent = new Intent(StartActivity.this, FeedbackActivity.class);
                    startActivity(intent);
                }
                else if (v.getId() == R.id.start_speedipedia)
                {
                    // Go to the speedipedia screen.
                    Intent intent = new Intent(StartActivity.this, SpeedipediaActivity.class);
                    startActivity(intent);
                }
                else if (v.getId() == R.id.start_campaigns)
                {
                    // Go to the campaigns screen.
                    Intent intent = new Intent(StartActivity.this, CampaignsActivity.class);
                    startActivity(intent);
                }
            }
        };

        // Link the OnClickListener to the menu items.
        findViewById(R.id.start_credits).setOnClickListener(onClickListener);
        findViewById(R.id.start_skirmish).setOnClickListener(onClickListener);
        findViewById(R.id.start_feedback).setOnClickListener(onClickListener);
        findViewById(R.id.start_speedipedia).setOnClickListener(onClickListener);
        findViewById(R.id.start_campaigns).setOnClickListener(onClickListener);

        // Load universe and disable options until that process is complete.
        if (!Common.isInitialised())
        {
            // Only the three options that need the loaded universe are disabled, so credits and
            // feedback stay usable during loading; the result arrives in processCallback.
            findViewById(R.id.start_skirmish).setEnabled(false);
            findViewById(R.id.start_speedipedia).setEnabled(false);
            findViewById(R.id.start_campaigns).setEnabled(false);
            LoadSaveUtils.loadUniverse(this, "SOL-1.uni", this);
        }

        // Show startup hint.
        if (Common.isDefaultShowTutorialHint(this))
        {
            // The flag is cleared before the dialog is shown, so the hint appears once even if the
            // dialog is never dismissed.
            Common.setDefaultShowTutorialHint(this, false);

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog alertDialog = new AlertDialog.Builder(StartActivity.this).create();
                    alertDialog.setTitle(getString(R.string.welcome));
                    alertDialog.setMessage(getString(R.string.tutorial_hint));
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // Touching outside the dialog does not close it.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Common.register(this);
        // Called on every resume, so returning to this screen from any other one calls
        // Common.stop.
        Common.stop();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Common.unregister(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Common.unregister(this);
    }

    /**
     * All view work below goes through runOnUiThread, so this can be called from any thread;
     * message codes other than 0 are ignored.
     */
    @Override
    public void processCallback(Object source, int messageCode, Map<String, Object> parameters)
    {
        // Message code 0: the universe has finished loading.
        if (messageCode == 0)
        {
            // On a load error the three buttons stay disabled and only a short toast is shown.
            if (Common.isLoadError())
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(StartActivity.this, R.string.error_load_universe, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else
            {
                // Load the campaigns.
                LoadSaveUtils.loadCampaigns(this);
                // Campaigns are loaded on the calling thread before the buttons are re-enabled, so
                // the campaigns button becomes usable only after loadCampaigns returns.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Enable the menu options
                        findViewById(R.id.start_skirmish).setEnabled(true);
                        findViewById(R.id.start_speedipedia).setEnabled(true);
                        findViewById(R.id.start_campaigns).setEnabled(true);
                    }
                });
            }
        }
    }

    /**
     * The Header setters do nothing; the start screen keeps none of the views passed in.
     */
    @Override
    public void setTimeText(TextView v)
    {
    }

    @Override
    public void setMessageButton(ImageButton b)
    {
    }

    @Override
    public void setResourceView(ResourceView r)
    {
    }

    @Override
    public void setTimeImage(ImageView i)
    {
    }
}

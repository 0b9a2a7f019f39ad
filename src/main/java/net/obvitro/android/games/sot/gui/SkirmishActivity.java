/*
 * Shows the skirmish menu, which offers continuing the current save, starting a new game or
 * choosing a save to load, each by launching another activity. onCreate builds the header and
 * wires one shared click listener to the three buttons. onResume registers the activity with
 * Common, clears the shared campaign and mission, and shows the continue button only when a
 * current save exists. Clearing Common.campaign and Common.mission in both onCreate and onResume
 * means a game started from here begins with no campaign or mission set, even after the user
 * returns from a campaign screen.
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
 * The four Header setters at the end do nothing, so any views handed to them are not kept by this
 * screen.
 */
public class SkirmishActivity extends Activity implements Header
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the content of the Activity
        setContentView(R.layout.activity_skirmish);

        // Inits the header.
        Common.initHeader(this, R.drawable.screens_skirmish_medium, getTitle().toString(), (ViewGroup) findViewById(R.id.skirmish_root), findViewById(R.id.skirmish_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, false, false);

        // Reset current campaign.
        Common.campaign = null;
        Common.mission = null;

        // Create an OnClickListener to listen for clicks on the menu buttons
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // One listener serves all three buttons and dispatches on the clicked view's id; a
                // click on a view with any other id does nothing.
                if (v.getId() == R.id.skirmish_continue)
                {
                    Intent intent = new Intent(SkirmishActivity.this, MainActivity.class);
                    // MainActivity receives whatever LoadSaveUtils reports as the current save
                    // under the "result" extra.
                    intent.putExtra("result", LoadSaveUtils.getCurrentSave());
                    startActivity(intent);
                }
                else if (v.getId() == R.id.skirmish_new)
                {
                    Intent intent = new Intent(SkirmishActivity.this, NewGameActivity.class);
                    startActivity(intent);
                }
                else if (v.getId() == R.id.skirmish_load)
                {
                    Intent intent = new Intent(SkirmishActivity.this, ListActivity.class);
                    // ListActivity is told, by class name, which activity to open once a save is
                    // chosen, and ListUtils adds the save-file entries to the same intent before
                    // it is started.
                    intent.putExtra("targetClass", MainActivity.class.getName());
                    intent.putExtra("headline", getString(R.string.load_game));
                    ListUtils.prepareListSaveFiles(intent);
                    startActivity(intent);
                }
            }
        };

        // Link the OnClickListener to the menu buttons
        findViewById(R.id.skirmish_continue).setOnClickListener(onClickListener);
        findViewById(R.id.skirmish_new).setOnClickListener(onClickListener);
        findViewById(R.id.skirmish_load).setOnClickListener(onClickListener);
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
        // Paired with Common.unregister in onPause and onDestroy.
        Common.register(this);
        Common.campaign = null;
        Common.mission = null;

        // Checked on every resume rather than once in onCreate, so a save created or removed on
        // another screen shows up when the user comes back; GONE also frees the button's space in
        // the layout.
        if (LoadSaveUtils.getCurrentSaveExists())
        {
            findViewById(R.id.skirmish_continue).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.skirmish_continue).setVisibility(View.GONE);
        }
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

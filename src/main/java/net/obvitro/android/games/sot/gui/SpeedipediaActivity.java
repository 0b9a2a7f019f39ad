/*
 * Shows the in-game encyclopedia in one of four modes, chosen from the intent extras read in
 * initialiseViews: the trees section when "cat" is -1, one category's entry list for any other
 * "cat", a single entry when "result" names an indexed id, and otherwise the overview with one
 * button per category. Moving between modes starts this activity again with different extras, and
 * the trees mode hands off to the three tech-tree activities. updateInformation rebuilds the whole
 * content each time by clearing the container and adding fresh views on the UI thread. Margins
 * everywhere are written in dp and scaled by the display density.
 */
package net.obvitro.android.games.sot.gui;

import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.GameActivity;
import net.obvitro.android.games.sot.views.SectionEnd;
import net.obvitro.android.games.sot.views.SectionStart;
import net.obvitro.games.sot.model.EventManager;
import net.obvitro.games.sot.model.Speedipedia;
import net.obvitro.utils.Common;
import net.obvitro.utils.StringUtils;

public class SpeedipediaActivity extends GameActivity
{
    /**
     * Each screen keeps the values its own initialiseViews parsed, so a screen shown again after
     * Back redraws its own mode; updateInformation treats null as "not given".
     */
    private Integer id;      // ID of the entry (if any) to display -- is set when entering this Activity
    private Integer cat;     // ID of category (if any) to display -- is set when entering this Activity

    @Override
    protected void onResume()
    {
        // The event is sent for the player at Common.playerIndex, and is skipped when no game
        // exists or Common reports the game as not running.
        super.onResume();

        // Notifies the game that the pedia was opened (GUI event 28).
        if (Common.game != null && Common.isRunning())
            Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onEnterPedia);
    }

    /**
     * Inflates the layout, reads both extras into its fields and then draws the content;
     * the extras arrive as strings, so callers pass numbers as text, such as "-1" or
     * Integer.toString(index).
     */
    @Override
    protected void initialiseViews()
    {
        // Set the content of the Activity
        setContentView(R.layout.activity_speedipedia);

        // Inits the header.
        Common.initHeader(this, R.drawable.screens_pedia_medium, getTitle().toString(), (ViewGroup) findViewById(R.id.speedipedia_root), findViewById(R.id.speedipedia_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, true, false);

        // Store the stuff.
        id =  Common.parseInt(getIntent().getStringExtra("result"));
        cat = Common.parseInt(getIntent().getStringExtra("cat"));

        updateInformation();
    }

    @Override
    protected void updateInformation()
    {
        // The header is refreshed on the calling thread, while the body rebuild below is handed to
        // the UI thread.
        updateHeader();
        // runOnUiThread runs the block at once when already on the UI thread and otherwise queues
        // it there; all view changes below rely on this.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // cat == -1 -> tree section, other cat -> category, otherwise the entry with the given id or the overview
                Speedipedia pedia = Common.universe.getSpeedipedia();
                float density = getResources().getDisplayMetrics().density;

                // Gets the parent layout and removes all views from it.
                LinearLayout parent = (LinearLayout) findViewById(R.id.speedipedia_group_128);
                // Clearing first makes every call a full rebuild, so repeated updates never stack
                // duplicate sections.
                parent.removeAllViews();

                // The -1 test must come before the general category branch, because -1 is not a
                // position in the sorted category list.
                if (cat != null && cat == -1)
                {
                    SectionStart ss = new SectionStart(SpeedipediaActivity.this); ss.setTitle(getString(R.string.trees));
                    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Density turns dp into pixels: at density 2.0, 10 dp becomes 20 px and -15 dp
                    // becomes -30 px, and Math.round keeps the result an int.
                    headerParams.setMargins(0, Math.round(density * 10.0f), 0, 0);
                    parent.addView(ss, headerParams);

                    Button button = new Button(SpeedipediaActivity.this);
                    button.setText(getString(R.string.building_tree));
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Intent intent = new Intent(SpeedipediaActivity.this, TechtreeBuildingsActivity.class);
                            startActivity(intent);
                        }
                    });
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The first item gets a -15 dp top margin and the last a -5 dp bottom margin;
                    // every list on this screen repeats this pattern between its SectionStart and
                    // SectionEnd.
                    lparams.setMargins(Math.round(density * 25.0f), Math.round(density * -15.0f), Math.round(density * 25.0f), Math.round(density * 0.0f));
                    parent.addView(button, lparams);

                    button = new Button(SpeedipediaActivity.this);
                    button.setText(getString(R.string.unit_tree));
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Intent intent = new Intent(SpeedipediaActivity.this, TechtreeUnitsActivity.class);
                            startActivity(intent);
                        }
                    });
                    lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(Math.round(density * 25.0f), Math.round(density * 10.0f), Math.round(density * 25.0f), Math.round(density * 0.0f));
                    parent.addView(button, lparams);

                    button = new Button(SpeedipediaActivity.this);
                    button.setText(getString(R.string.technology_tree));
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Intent intent = new Intent(SpeedipediaActivity.this, TechtreeResearchActivity.class);
                            startActivity(intent);
                        }
                    });
                    lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(Math.round(density * 25.0f), Math.round(density * 10.0f), Math.round(density * 25.0f), Math.round(density * -5.0f));
                    parent.addView(button, lparams);

                    SectionEnd se = new SectionEnd(SpeedipediaActivity.this);
                    lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    parent.addView(se, lparams);
                } else if (cat != null)
                {
                    // Piece together the headline.
                    SectionStart ss = new SectionStart(SpeedipediaActivity.this); ss.setTitle(pedia.getCategories().get(pedia.getCategoriesSorted().get(cat)).getValue());
                    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    headerParams.setMargins(0, Math.round(density * 10.0f), 0, 0);
                    parent.addView(ss, headerParams);

                    // Entries appear in the order of the category's list; the list size is looked
                    // up again on each pass and in the margin test below.
                    for (int i = 0; i < pedia.getEntries().get(pedia.getCategoriesSorted().get(cat)).size(); i++)
                    {
                        Speedipedia.Entry entry = pedia.getEntries().get(pedia.getCategoriesSorted().get(cat)).get(i);

                        // Adds each entry as a clickable link to the text.
                        TextView tv = new TextView(SpeedipediaActivity.this);

                        // Builds the markup that StringUtils.process turns into styled text: for
                        // icon id "x", id 7 and title "Y" the string is "$Ix_medium$ $^7|Y$", an
                        // icon token followed by a token carrying the entry id and title; an entry
                        // without an icon id gets the link alone.
                        String s = (entry.getIconId() == null || entry.getIconId().isEmpty() ? "" : "$I" + entry.getIconId() + "_medium$ ") + "$^" + entry.getId() + "|" + entry.getTitle().getValue() + "$";

                        // Races are appended in parentheses only when their text is non-empty, so
                        // an entry with no races shows just the icon and title.
                        if (!entry.getRaces().getValue().isEmpty()) s += " (" + entry.getRaces().getValue() + ")";

                        // Create the TextView.
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        tv.setText(StringUtils.process(SpeedipediaActivity.this, s));
                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // For three entries the top margins are -15, 10, 10 dp and the bottom
                        // margins 0, 0, -5 dp; a single entry gets both -15 and -5.
                        lparams.setMargins(Math.round(density * 25.0f), Math.round(density * (i == 0 ? -15.0f : 10.0f)), Math.round(density * 25.0f), Math.round(density * (i == pedia.getEntries().get(pedia.getCategoriesSorted().get(cat)).size() - 1 ? -5.0f : 0.0f)));

                        // Adds the view.
                        parent.addView(tv, lparams);
                    }

                    SectionEnd se = new SectionEnd(SpeedipediaActivity.this);
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    parent.addView(se, lparams);
                }
                else if (id != null && pedia.getIndex().get(id) != null)
                {
                    Speedipedia.Entry entry = pedia.getIndex().get(id);

                    // Gets and displays the title of the entry.
                    TextView title = new TextView(SpeedipediaActivity.this);
                    title.setTextAppearance(SpeedipediaActivity.this, R.style.Base_TextAppearance_AppCompat_Large);
                    // The line is a $+ title token, after a large icon token when the entry has
                    // an icon id, then the races part if there is one.
                    title.setText(StringUtils.process(SpeedipediaActivity.this,
                              (entry.getIconId() == null || entry.getIconId().isEmpty() ? "" : "$I" + entry.getIconId() + "_large$ ") + "$+" + entry.getTitle().getValue() + "$"
                            + (entry.getRaces().getValue().isEmpty() ? "" : (" (" + entry.getRaces().getValue() + ")"))));
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(Math.round(density * 10.0f), Math.round(density * 10.0f), Math.round(density * 10.0f), 0);
                    parent.addView(title, lparams);

                    // Gets and displays the main text content of the entry.
                    TextView content = new TextView(SpeedipediaActivity.this);
                    content.setMovementMethod(LinkMovementMethod.getInstance());
                    content.setText(StringUtils.process(SpeedipediaActivity.this, entry.getContent()));

                    lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(Math.round(density * 10.0f), Math.round(density * 10.0f), Math.round(density * 10.0f), 0);
                    parent.addView(content, lparams);

                    // Displays all additional sections of the entry
                    for (int s = 0; s < entry.getSectionTitles().size(); s++)
                    {
                        TextView t = new TextView(SpeedipediaActivity.this);
                        t.setTextAppearance(SpeedipediaActivity.this, R.style.Base_TextAppearance_AppCompat_Large);
                        t.setText(StringUtils.process(SpeedipediaActivity.this, entry.getSectionTitles().get(s)));
                        lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lparams.setMargins(Math.round(density * 15.0f), Math.round(density * 10.0f), Math.round(density * 15.0f), 0);
                        parent.addView(t, lparams);

                        // Create the TextView.
                        TextView tv = new TextView(SpeedipediaActivity.this);
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        // The content view is made non-focusable while its movement method still
                        // handles taps on links.
                        tv.setFocusable(false);
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        tv.setText(StringUtils.process(SpeedipediaActivity.this, entry.getSectionContents().get(s)));
                        lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lparams.setMargins(Math.round(density * 15.0f), Math.round(density * 10.0f), Math.round(density * 15.0f), 0);

                        // Adds the view.
                        parent.addView(tv, lparams);
                    }
                } else
                {
                    // Reached when neither cat nor a known id is set, as when the start menu opens
                    // this activity without extras.
                    SectionStart ss = new SectionStart(SpeedipediaActivity.this);
                    ss.setTitle(getString(R.string.speedipedia));
                    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    headerParams.setMargins(0, Math.round(density * 10.0f), 0, 0);
                    parent.addView(ss, headerParams);

                    Button button = new Button(SpeedipediaActivity.this);
                    button.setText(getString(R.string.trees));
                    button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Reopens this activity in trees mode by passing "-1" as the category.
                            Intent intent = new Intent(SpeedipediaActivity.this, SpeedipediaActivity.class);
                            intent.putExtra("cat", "-1");
                            startActivity(intent);
                        }
                    });
                    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lparams.setMargins(Math.round(density * 25.0f), Math.round(density * -15.0f), Math.round(density * 25.0f), Math.round(density * 0.0f));
                    parent.addView(button, lparams);

                    for (int i = 0; i < pedia.getCategoriesSorted().size(); i++)
                    {
                        // The loop index is copied into a final local so that each anonymous
                        // listener keeps its own category position.
                        final int index = i;
                        button = new Button(SpeedipediaActivity.this);
                        button.setText(pedia.getCategories().get(pedia.getCategoriesSorted().get(i)).getValue());
                        button.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                Intent intent = new Intent(SpeedipediaActivity.this, SpeedipediaActivity.class);
                                // The button passes its sorted position, not the category key, so
                                // the category branch resolves it through getCategoriesSorted
                                // again.
                                intent.putExtra("cat", Integer.toString(index));
                                startActivity(intent);
                            }
                        });
                        lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Only the last category button gets the -5 dp bottom margin; the trees
                        // button above takes the -15 dp top margin of the first item.
                        lparams.setMargins(Math.round(density * 25.0f), Math.round(density * 10.0f), Math.round(density * 25.0f), Math.round(density * (i == pedia.getCategoriesSorted().size() - 1 ? -5.0f : 0.0f)));
                        parent.addView(button, lparams);
                    }

                    SectionEnd se = new SectionEnd(SpeedipediaActivity.this);
                    lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    parent.addView(se, lparams);
                }
            }
        });
    }
}

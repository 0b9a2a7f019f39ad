/*
 * Shows the credits: onCreate sets up the header and puts Common.getCredits(), run through
 * StringUtils.process, into the content view, with link movement so links in it can be tapped. The
 * activity registers with Common while resumed, and its Header setters do nothing.
 */
package net.obvitro.android.games.sot.gui;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.ResourceView;
import net.obvitro.utils.Common;
import net.obvitro.utils.Header;
import net.obvitro.utils.StringUtils;

/**
 * The credits activity for the game.
 */
public class CreditsActivity extends Activity implements Header {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);

        Common.initHeader(this, R.drawable.screens_credits_medium,
                getTitle().toString(),
                (ViewGroup)findViewById(R.id.credits_root),
                findViewById(R.id.credits_title_placeholder),
                R.layout.title_fragment,
                R.string.messages1,
                R.string.system,
                false, false);

        // Update the text.
        ((TextView)findViewById(R.id.credits_content)).setMovementMethod(
                LinkMovementMethod.getInstance());
        ((TextView)findViewById(R.id.credits_content)).setText(
                StringUtils.process(this, Common.getCredits()));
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
        // Unregisters whenever the screen leaves the foreground, and again on destroy below.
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
     * Header callbacks ignore the views they are given.
     */
    @Override
    public void setTimeText(TextView v) {
        // Does nothing.
    }

    @Override
    public void setResourceView(ResourceView r) {
        // Does nothing.
    }

    @Override
    public void setMessageButton(ImageButton b) {
        // Does nothing.
    }

    @Override
    public void setTimeImage(ImageView i) {
        // Does nothing.
    }
}

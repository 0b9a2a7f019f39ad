/*
 * Collects a feedback message and a category from the user and hands them to a mail app through
 * the system chooser. The send button's listener requires at least three characters of trimmed
 * text and maps the checked radio button to a subject. It then builds an ACTION_SEND intent with a
 * fixed recipient, subject and body, starts the chooser and closes the screen. Like the defeat
 * screen, it registers with Common while resumed and leaves the Header callbacks empty.
 */
package net.obvitro.android.games.sot.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.ResourceView;
import net.obvitro.utils.Common;
import net.obvitro.utils.Header;

public class FeedbackActivity extends Activity implements Header {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_feedback);

        //
        // Setup header
        //
        Common.initHeader(this, R.drawable.screens_feedback_medium, getTitle().toString(), (ViewGroup)findViewById(R.id.feedback_root), findViewById(R.id.feedback_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, false, false);
        
		// The listener checks the view id, so it only acts for the send button and does nothing
		// for any other view it might be attached to.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (v.getId() == R.id.feedback_send){
					String message = ((EditText)findViewById(R.id.feedback_content)).getText().toString();
					// A message of one or two characters, or only whitespace, is refused with a
					// toast. The screen stays open with the text kept.
					if (message.trim().length() < 3) {
						Toast.makeText(FeedbackActivity.this, "Please write a little more...", Toast.LENGTH_LONG).show();
						
					} else {
						// The subject stays "unspecified" when none of the four radio buttons is
						// checked. Otherwise the first checked one in this order wins.
						String subject = "unspecified";
						if (((RadioButton)findViewById(R.id.feedback_bug)).isChecked()) {
							subject = "Bug";
						} else if (((RadioButton)findViewById(R.id.feedback_feedback)).isChecked()){
							subject = "Feedback";
						} else if (((RadioButton)findViewById(R.id.feedback_suggestion)).isChecked()){
							subject = "Suggestion";						
						} else if (((RadioButton)findViewById(R.id.feedback_comment)).isChecked()){
							subject = "Comment";						
						}

						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent .putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback: " + subject);
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						startActivity(Intent.createChooser(emailIntent, "Send feedback..."));
				        
				        // finish runs as soon as the chooser is started, so the screen is gone
				        // whether or not the user goes on to send the message.
				        finish();
					}
				}
			}
		};

		findViewById(R.id.feedback_send).setOnClickListener(onClickListener);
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
    	// Paired with the register in onResume; onDestroy unregisters once more at teardown.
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

	@Override
	public void setMessageButton(ImageButton button) {
		// NOP - do nothing
	
	}

	@Override
	public void setTimeText(TextView text) {
		// NOP - do nothing
		
	}


	@Override
	public void setResourceView(ResourceView resources) {
		// NOP - do nothing
		
	}


	@Override
	public void setTimeImage(ImageView image) {
		// NOP - do nothing
		
	}
	
}

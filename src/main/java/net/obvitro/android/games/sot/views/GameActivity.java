/*
 * An abstract base Activity for game screens that handles the shared header and keeps the screen
 * in step with Common.game. Subclasses build their views in initialiseViews, called on create and
 * on every configuration change, and hand the header widgets back through the Header setters.
 * While resumed, the activity is registered with Common and its dispatcher, which calls update;
 * that routes either to the header-only refresh or to the subclass's updateInformation.
 */
package net.obvitro.android.games.sot.views;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Set;

import net.obvitro.games.sot.model.Player;
import net.obvitro.utils.Common;
import net.obvitro.utils.Header;
import net.obvitro.utils.dataflow.Updatable;

public abstract class GameActivity extends Activity implements Updatable, Header
{
	// header fields
	protected ImageButton messageButton;
	protected ResourceView resourceView;
	protected TextView timeText;
	protected ImageView timeImage;
	
	/**
	 * Re-initialises the views on configuration changes
	 */
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		initialiseViews();
	}
	
	/**
	 * Standard onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initialiseViews();
	}
	
	/**
	 * Standard onRestart
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	/**
	 * Standard onStart
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	/**
	 * Standard onResume
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Registration lasts from resume to pause, so updates arrive only while this screen is in
		// the foreground; updateInformation then catches up on changes made while it was paused.
		Common.register(this);
		Common.registerDispatcher(this, Common.game);
		updateInformation();
	}
	
	/**
	 * Standard onPause
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		Common.unregister(this);
		Common.unregisterDispatcher(this);
	}
		
	/**
	 * Standard onStop
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
	}
		
	/**
	 * Standard onDestroy
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Back button handling
	 */
	@Override
	public void onBackPressed()
	{
		// Replaces the default back behaviour entirely; super is not called.
		Common.backButton(this);
	}
	
	/**
	 * Common header update
	 */
	protected void updateHeader()
	{
		// runOnUiThread keeps the header views on the UI thread whichever thread calls this
		// method.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(Common.game != null)
				{
					// Nothing is updated when there is no game or when playerIndex is past the end
					// of the player list.
					if(Common.game.getPlayers().size() > Common.playerIndex)
					{
						Player player = Common.game.getPlayers().get(Common.playerIndex);
						if(resourceView != null) resourceView.requestLayout();
						Common.updateMessages(GameActivity.this, player, messageButton);
						timeText.setText(Long.toString(Common.game.getTime()));
						Common.updateTime(GameActivity.this, timeImage);
					}
				}
			}
		});
	}
	
	/**
	 * Updates only the header for a single message type 17, otherwise calls the concrete implementation
	 */
	@Override
	public void update(Set<Integer> messageTypes)
	{		
		// Example: {17} refreshes only the header, while {17, 3} or an empty set runs the full
		// updateInformation.
		if(messageTypes.size() == 1 && messageTypes.contains(17))
		{
			updateHeader();
		}
		else
		{
			updateInformation();
		}
	}
	
	@Override
	public void setTimeText(TextView textView)
	{
		timeText = textView;
	}
	
	@Override
	public void setMessageButton(ImageButton messageButton)
	{
		this.messageButton = messageButton;
	}
	
	@Override
	public void setResourceView(ResourceView resourceView)
	{
		this.resourceView = resourceView;
	}
	
	@Override
	public void setTimeImage(ImageView timeImage)
	{
		this.timeImage = timeImage;
	}
	
	// to be implemented in children
	protected abstract void initialiseViews();
	protected abstract void updateInformation();
}

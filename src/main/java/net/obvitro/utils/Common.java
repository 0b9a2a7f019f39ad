/*
 * Holds the app's shared static state and helpers for a real-time game on Android: the running
 * game, the selected campaign and mission, registered activities, music and a background game
 * loop. start() launches GameThread, which sleeps through twelve sub-ticks per round and posts
 * dispatcher updates on each, then processes the game under the write lock and saves. When the
 * game ends it shows the victory or defeat screen and finishes every activity in the history.
 * Activities call register and unregister so that messageable dialogs and the end screens go to
 * the activity in front, and backButton walks the history, restoring saved list extras from
 * listHistory. initHeader builds the shared header bar, whose buttons drive speed, music, messages
 * and navigation.
 */
package net.obvitro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.obvitro.android.games.sot.backend.R;
import net.obvitro.android.games.sot.views.GameActivity;
import net.obvitro.android.games.sot.views.ResourceView;
import net.obvitro.games.sot.model.Campaign;
import net.obvitro.games.sot.model.Game;
import net.obvitro.games.sot.model.Mission;
import net.obvitro.games.sot.model.Player;
import net.obvitro.games.sot.model.Universe;
import net.obvitro.utils.dataflow.Messageable;
import net.obvitro.utils.dataflow.Updatable;

public class Common {

	/**
	 * Number of sub-ticks in one game round; GameThread counts from 0 to 11, and updateTime turns
	 * that index into the clock image name.
	 */
	public static final int SUBTICKS = 12;
	
	/**
	 * Equals SUBTICKS times SUBTICK_LENGTH, 12 × 1000 ms, which is the length of one round at
	 * speed 1.0.
	 */
	public static final long TICK_LENGTH = 12000L;
	/**
	 * Base sleep per sub-tick in milliseconds. GameThread multiplies it by game.getSpeed(), so
	 * speed 1.5 gives 1500 ms, 1.0 gives 1000 ms and 0.5 gives 500 ms.
	 */
	public static final long SUBTICK_LENGTH = 1000L;

	/**
	 * Main expansion file version that initMusic passes to APKExpansionSupport when it opens the
	 * music archive; the patch version passed with it is 0.
	 */
	private static final int EXPANSION_VERSION = 16;

	/* constants for lists */

	public static final int UPD_SAVE_FILES = 0;
	public static final int UPD_RACES = 1;
	public static final int UPD_TRAITS = 2;
	public static final int UPD_PLANETS = 3;
	public static final int UPD_GOVERNMENTS = 4;
	public static final int UPD_BUILDINGS = 5;
	public static final int UPD_UNITS = 6;
	public static final int UPD_TECHNOLOGIES = 7;
	public static final int UPD_FLEETS = 8;
	public static final int UPD_MESSAGES = 9;
	
	/* constants for action items */
	
    public static final int CODE_NOC = 0;
    public static final int CODE_ADD_UNIT = 1;
    public static final int CODE_ADD_BUILDING = 2;
    public static final int CODE_ADD_TECHNOLOGY = 3;
    public static final int CODE_CHANGE_GOVERNMENT = 4;
    public static final int CODE_MOVE_FLEET = 5;
    public static final int CODE_ATTACK_FLEET = 6;
    public static final int CODE_REM_UNIT = 7;
    public static final int CODE_REM_BUILDING = 8;
    public static final int CODE_REM_TECHNOLOGY = 9;

    public static File savedir = null;    	
    
    /**
     * Index into game.getPlayers() of the player the UI shows; initHeader uses it for the message
     * list and the resource view.
     */
    public static int playerIndex = 0;
    
    protected static List<String> systemNames;

	/**
	 * Activity in front, set by register and cleared by unregister. messageable and the
	 * end-of-game screens use it only when it is non-null.
	 */
	private static Activity currentActivity = null;
    /**
     * Back stack of game screens kept by register and removeFromHistory. It holds at most one
     * instance of each activity class, with the newest at the end. The game loop walks it while
     * the UI thread changes it, so each walk sees a copy.
     */
    private static List<GameActivity> history = new CopyOnWriteArrayList<GameActivity>();
    /**
     * Saved extras of list screens, each an array of twelve values in registerList's parameter
     * order; backButton pops the last one when it returns to the list activity.
     */
    private static ArrayList<Object[]> listHistory = new ArrayList<Object[]>();
    /**
     * Screen classes that the helpers open by Intent. They must be assigned before initHeader,
     * backButton, closeImmediately or the game loop reach them.
     */
    public static Class<?> pediaActivityClass;
    public static Class<?> startActivityClass;
    public static Class<?> listActivityClass;
    public static Class<?> messageActivityClass;
    public static Class<?> mainActivityClass;
    public static Class<?> campaignActivityClass;
    public static Class<?> defeatActivityClass;
    public static Class<?> victoryActivityClass;
    
    /**
     * Passed as the object to register with the dispatcher when initHeader sets up an active
     * header.
     */
    public static Universe universe = new Universe();
    public static Game game = null;
    public static List<Campaign> campaigns = new ArrayList<Campaign>();
    public static Campaign campaign = null;
    public static Mission mission = null;
    
    /**
     * Maps a campaign number to its stored progress; the game loop updates it after a won campaign
     * mission.
     */
    public static Map<Integer, Integer> campaignProgress = new HashMap<Integer, Integer>();

    /**
     * Drawable resource name used for screen backgrounds. It is looked up by name at each use, and
     * stop() resets it to bg_default.
     */
    public static String background = "bg_default";
    
	/**
	 * The two error flags are read and written only through synchronized accessors, so a value set
	 * on one thread is seen on another.
	 */
	protected static boolean loadError = false;
	protected static boolean saveError = false;
    protected static boolean initialised = false;
	protected static String credits = "";
	/**
	 * Asset paths inside the expansion file; they are played in list order, starting from a random
	 * index.
	 */
	protected static List<String> musicTitles = new ArrayList<String>();
	private static int musicIndex = 0;
	private static MediaPlayer mediaPlayer;
	private static boolean musicPlayable = false;
    
	/**
	 * Single shared progress dialog. Each showProgress replaces the reference, so hideProgress
	 * dismisses only the latest one.
	 */
	private static ProgressDialog progress = null;
    
    /**
     * Current game loop. start() replaces it, so isRunning and getTick always report the newest
     * instance.
     */
    private static GameThread gameThread = new GameThread();

    /**
     * GameThread holds the write lock while game.process() runs, so code that takes the read lock
     * cannot run during a round's processing.
     */
    public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /* shows messages as dialogs on the currently registered activity */
    public static Messageable messageable = new Messageable() {
        @Override
        public void showMessage(String title, String text) {
        	// A dialog needs an activity window; with none registered, the message is dropped. The
        	// activity is read once, so a concurrent unregister cannot null it before its use.
        	Activity activity = currentActivity;
        	if (activity != null) {
        		show(activity, title, text);
        	}
        }

        @Override
        public void showTutorialMessage(String title, String text) {
        	Activity activity = currentActivity;
        	if (activity != null) {
        		show(activity, title, text);
        	}
        }

        // Builds the dialog on the UI thread because the caller may be the game loop. Both strings
        // pass through StringUtils.process with the activity as context, and touching outside the
        // dialog does not close it.
        private void show(final Activity activity, final String title, final String text) {
        	activity.runOnUiThread(new Runnable(){
        		public void run() {
        			AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        			alertDialog.setTitle(StringUtils.process(activity, title));
        			alertDialog.setMessage(StringUtils.process(activity, text));
        			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.dismiss();
        				}
        			});
        			alertDialog.setCanceledOnTouchOutside(false);
        			alertDialog.show();
        		}
        	});
        }
    };

    public static boolean isRunning() {
    	return gameThread.isRunning();
    }
    
    public static int getTick() {
    	return gameThread.getTick();
    }
    
	public static synchronized boolean isLoadError() {
    	return loadError;
    }
    
    public static synchronized void setLoadError(boolean loadError) {
    	Common.loadError = loadError;
    }
    
    public static synchronized boolean isSaveError() {
    	return saveError;
    }
    
    public static synchronized void setSaveError(boolean saveError) {
    	Common.saveError = saveError;
    }
    
    public static boolean isInitialised() {
    	return initialised;
    }
    
    public static List<String> getSystemNames() {
    	return systemNames;
    }
    
    public static String getCredits() {
    	return credits;
    }
    
    public static boolean isMusicPlayable() {
    	return musicPlayable;
    }
    
    public static MediaPlayer getMediaPlayer() {
    	return mediaPlayer;
    }

    /**
     * Asks the previous loop to stop and runs a new GameThread on a fresh thread. Each instance
     * has its own stop flag, so the old loop leaves after finishing its current sub-tick while the
     * new one starts at once.
     */
    public static void start() {
    	gameThread.stop();
    	gameThread = new GameThread();
    	new Thread(gameThread).start();
    }
    
    /**
     * Only sets the stop flag; the loop notices it after its current sleep, then saves and leaves
     * the screens as they are.
     */
    public static void stop() {
    	gameThread.stop();
    	background = "bg_default";
    }

    /**
     * Casts the context to Activity to post to its UI thread, so callers must pass an Activity.
     */
    public static void showProgress(final Context context, final String title, final String message) {
        ((Activity)context).runOnUiThread(new Runnable(){
            public void run() {
        		progress = new ProgressDialog(context);
        		progress.setTitle(title);
        		progress.setMessage(message);
        		progress.show();
            } 
        });
    }
    
    /**
     * Does nothing if showProgress has never run; otherwise it dismisses the most recently created
     * dialog.
     */
    public static void hideProgress(final Context context) {
        ((Activity)context).runOnUiThread(new Runnable(){
            public void run() {
        		if (progress != null) {
        			progress.dismiss();
        		}
            } 
        });
    }
    
    /**
     * Reads the playMusic flag from the private "default" preferences, which is true when it was
     * never set.
     */
    public static boolean isDefaultPlayMusic(Context context) {
    	SharedPreferences pref = context.getSharedPreferences("default", Context.MODE_PRIVATE);
    	return pref.getBoolean("playMusic", true);
    }
    
    /**
     * commit() writes synchronously, so the value is stored before this method returns.
     */
    public static void setDefaultPlayMusic(Context context, boolean value) {
    	SharedPreferences pref = context.getSharedPreferences("default", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("playMusic", value);
	    editor.commit();
    }
    
    /**
     * Same preferences file as the music flag; the hint also defaults to shown.
     */
    public static boolean isDefaultShowTutorialHint(Context context) {
    	SharedPreferences pref = context.getSharedPreferences("default", Context.MODE_PRIVATE);
    	return pref.getBoolean("showTutorialHint", true);
    }
    
    public static void setDefaultShowTutorialHint(Context context, boolean value) {
    	SharedPreferences pref = context.getSharedPreferences("default", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("showTutorialHint", value);
	    editor.commit();
    }
    
    /**
     * Leaves the current campaign unchanged when no campaign has the given number.
     */
    public static void selectCampaign(int number) {
    	for (Campaign campaign: campaigns) {
    		if (campaign.getNumber() == number) {
    			Common.campaign = campaign;
    			break;
    		}
    	}
    }
    
    /**
     * Searches only the selected campaign, so selectCampaign must run first. An unknown number
     * keeps the current mission.
     */
    public static void selectMission(int number) {
    	for (Mission mission: campaign.getMissions()) {
    		if (mission.getNumber() == number) {
    			Common.mission = mission;
    			break;
    		}
    	}
    }
    
    /**
     * Returns the number of the mission listed after the current one, or the current number when
     * it is last. Example: with missions 1, 2, 3, a selected 2 gives 3 and a selected 3 gives 3
     * again. Requires campaign and mission to be set.
     */
    public static int getNextMission() {
    	boolean next = false;
    	for (Mission mission: campaign.getMissions()) {
    		if (mission.equals(Common.mission)) {
    			next = true;
    		} else if (next) {
    			return mission.getNumber();
    		}
    	}
    	return Common.mission.getNumber();
    }
    
    /**
     * Returns null instead of throwing for null, empty or non-numeric text: "42" gives 42, "x1"
     * gives null.
     */
    public static Integer parseInt(String value) {
    	Integer rv = null;
    	if (value != null && !value.isEmpty()) {
    		try {
    			rv = Integer.parseInt(value);
    		} catch (NumberFormatException nfe) {}
    	}
    	return rv;
    }

    /**
     * Shows the notification text for code as a short toast on the UI thread; does nothing when no
     * game exists.
     */
    public static void notify(final Activity activity, final int code) {
    	if (game != null) {
	    	activity.runOnUiThread(new Runnable(){ 
	            public void run(){
	            	Toast.makeText(activity, game.getMessageService().getNotification(code).getValue(), Toast.LENGTH_SHORT).show();
	            }
	        });
    	}
    }
    
	/**
	 * Counts entries equal to obj by calling obj.equals, so obj must not be null, while null
	 * entries in the list are fine.
	 */
	public static <T> int count(List<T> list, T obj) {
		int rv = 0;
		for (T o: list) {
			if (obj.equals(o)) {
				rv++;
			}
		}
		return rv;
	}
	
	/**
	 * Counts keys whose value is positive; null, zero and negative values are skipped, so {a=3,
	 * b=0, c=null} gives 1.
	 */
	public static int count(Map<?,Long> map) {
		int rv = 0;
		for (Long v: map.values()) {
			if (v != null && v > 0) {
				rv++;
			}
		}
		return rv;
	}
	
	/**
	 * Adds the non-null values with plain long arithmetic, so negative values subtract and
	 * overflow wraps without error.
	 */
	public static long sum(Map<?,Long> map) {
		long rv = 0;
		for (Long v: map.values()) {
			if (v != null) {
				rv += v;
			}
		}
		return rv;
	}
	
	/**
	 * Header without speed, message or main-menu buttons and without a resource bar.
	 */
	public static void initHeader(final Activity context, final int iconId, final String title, final ViewGroup parentGroup, final View placeholder, final int fragmentId, final int messageId, final int systemId) {
		initHeader(context, iconId, title, parentGroup, placeholder, fragmentId, messageId, systemId, false, false);
	}

	/**
	 * Resolves the background name to a drawable id on the UI thread each time, so a changed
	 * background shows on the next call.
	 */
	public static void updateBackground(final Activity context, final ViewGroup parentGroup) {
        context.runOnUiThread(new Runnable(){ 
            public void run(){
            	parentGroup.setBackgroundResource(context.getResources().getIdentifier(background, "drawable", context.getPackageName()));
            }
        });
	}
	
	/**
	 * Same as the full form with force false, so buttons and resources appear only while a game is
	 * running.
	 */
	public static void initHeader(final Activity context, final int iconId, final String title, final ViewGroup parentGroup, final View placeholder, final int fragmentId, final int messageId, final int systemId, boolean active, boolean resources) {
		initHeader(context, iconId, title, parentGroup, placeholder, fragmentId, messageId, systemId, active, resources, false);
	}
	
	/**
	 * Replaces placeholder in parentGroup with the inflated header fragment at the same index. The
	 * fragment needs three LinearLayout rows: icon, title, messages, options, time text and clock;
	 * then main, pedia and sound; then slow, medium and fast speed. context must implement Header,
	 * and also Updatable when buttons are shown with a game.
	 */
	public static void initHeader(final Activity context, final int iconId, final String title, final ViewGroup parentGroup, final View placeholder, final int fragmentId, final int messageId, final int systemId, boolean active, boolean resources, boolean force) {
		// Buttons and the resource bar each need their flag plus either a running game or force.
		final boolean showResources = resources && ((game != null && isRunning()) || force);
		final boolean showButtons = active && ((game != null && isRunning()) || force);
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The index is taken before removal so that the header goes back exactly where the
		// placeholder was.
		final int index = parentGroup.indexOfChild(placeholder);
		parentGroup.removeViewAt(index);
		final ViewGroup content = (ViewGroup)inflater.inflate(fragmentId, parentGroup, false);
		parentGroup.setBackgroundResource(context.getResources().getIdentifier(background, "drawable", context.getPackageName()));
		final LinearLayout first = (LinearLayout)content.getChildAt(0);
		final LinearLayout second = (LinearLayout)content.getChildAt(1);
		final LinearLayout third = (LinearLayout)content.getChildAt(2);
		final ImageView icon = (ImageView)first.getChildAt(0);
		final TextView label = (TextView)first.getChildAt(1);
		final ImageButton messages = (ImageButton)first.getChildAt(2);
		final ImageButton options = (ImageButton)first.getChildAt(3);
		final TextView time_text = (TextView)first.getChildAt(4);
		final ImageView time_clock = (ImageView)first.getChildAt(5);
		final ImageButton main = (ImageButton)second.getChildAt(0);
		final ImageButton pedia = (ImageButton)second.getChildAt(1);
		final ImageButton sound = (ImageButton)second.getChildAt(2);
		final ImageButton speed_slow = (ImageButton)third.getChildAt(0);
		final ImageButton speed_med = (ImageButton)third.getChildAt(1);
		final ImageButton speed_fast = (ImageButton)third.getChildAt(2);
		// A long press on any header button shows that button's content description as a toast.
		View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Toast.makeText(context, view.getContentDescription(), Toast.LENGTH_SHORT).show();
				return true;
			}
		};
		for (ImageButton button: new ImageButton[]{messages, options, main, pedia, sound, speed_slow, speed_med, speed_fast}) {
			button.setOnLongClickListener(onLongClickListener);
		}
		((Header)context).setMessageButton(messages);
		((Header)context).setTimeText(time_text);
		((Header)context).setTimeImage(time_clock);
		icon.setImageDrawable(context.getResources().getDrawable(iconId));
		label.setText(title);
		options.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.runOnUiThread(new Runnable(){ 
					public void run(){
						// The options button toggles the second row and, on opening, refreshes the
						// sound icon to the current music state.
						if (second.getVisibility() == View.GONE) {
							second.setVisibility(View.VISIBLE);
							options.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/icons_options_off_medium", "drawable", context.getPackageName())));
							if (isMusicPlaying()) {
								sound.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/icons_sound_on_medium", "drawable", context.getPackageName())));
							} else {
								sound.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/icons_sound_off_medium", "drawable", context.getPackageName())));
							}
						} else {
							second.setVisibility(View.GONE);
							options.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/icons_options_on_medium", "drawable", context.getPackageName())));
						}
					}
				});				
			}			
		});
		pedia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, pediaActivityClass);
				context.startActivity(intent);					
			}
		});
		sound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.runOnUiThread(new Runnable(){ 
					public void run(){
						// The icon always switches, even when playMusic or pauseMusic leaves the
						// player untouched because music is not playable.
						if (isMusicPlaying()) {
							pauseMusic(context);
							sound.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/icons_sound_off_medium", "drawable", context.getPackageName())));
						} else {
							playMusic(context);
							sound.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/icons_sound_on_medium", "drawable", context.getPackageName())));
						}
	        		}
				});				
			}			
		});
		// Messages, clock, main and speed controls are wired only for an active header; otherwise
		// those views are hidden.
		if (showButtons) {
			messages.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(context, listActivityClass);
					intent.putExtra("headline", context.getResources().getString(messageId));
					intent.putExtra("targetClass", messageActivityClass.getName());
					// Without a game, the list opens with only the headline and the target class.
					if (game != null) {
						ListUtils.prepareListMessages(intent, game.getPlayers().get(playerIndex), context.getString(systemId));
					}
					context.startActivity(intent);
				}
			});
			time_clock.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					context.runOnUiThread(new Runnable(){ 
						public void run(){
							// Tapping the clock or the time text toggles the speed row.
							if (third.getVisibility() == View.GONE) {
								third.setVisibility(View.VISIBLE);
							} else {
								third.setVisibility(View.GONE);
							}
						}
					});				
				}
			});
			time_text.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					context.runOnUiThread(new Runnable(){ 
						public void run(){
							if (third.getVisibility() == View.GONE) {
								third.setVisibility(View.VISIBLE);
							} else {
								third.setVisibility(View.GONE);
							}
						}
					});				
				}
			});
			main.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(context, mainActivityClass);
					context.startActivity(intent);
				}
			});
			// Disables the button of the current speed. Only the exact values 1.5, 1.0 and 0.5
			// match, so any other speed leaves all three buttons enabled.
			if (game != null) {
				speed_slow.setEnabled(game.getSpeed() != 1.5F);
				speed_med.setEnabled(game.getSpeed() != 1.0F);
				speed_fast.setEnabled(game.getSpeed() != 0.5F);
			}
			// Speed is a sleep multiplier, so slow sets 1.5 and fast sets 0.5. The chosen button
			// is disabled and the other two are enabled.
			speed_slow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (game != null) {
						context.runOnUiThread(new Runnable(){ 
							public void run(){
								game.setSpeed(1.5F);
								speed_slow.setEnabled(false);
								speed_med.setEnabled(true);
								speed_fast.setEnabled(true);
							}
						});					
					}
				}
			});
			speed_med.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (game != null) {
						context.runOnUiThread(new Runnable(){ 
							public void run(){
								game.setSpeed(1.0F);
								speed_slow.setEnabled(true);
								speed_med.setEnabled(false);
								speed_fast.setEnabled(true);
							}
						});					
					}
				}
			});
			speed_fast.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (game != null) {
						context.runOnUiThread(new Runnable(){ 
							public void run(){
								game.setSpeed(0.5F);
								speed_slow.setEnabled(true);
								speed_med.setEnabled(true);
								speed_fast.setEnabled(false);
							}
						});					
					}
				}
			});
			if (game != null) {
				// Registers the activity with the game's dispatcher under universe, which requires
				// context to implement Updatable.
				game.getDispatcher().register((Updatable)context, universe);
			}
		} else {
			main.setVisibility(View.GONE);
			messages.setVisibility(View.GONE);
			time_text.setVisibility(View.GONE);
			time_clock.setVisibility(View.GONE);
		}
		// Both optional rows start collapsed, whichever branch ran.
		second.setVisibility(View.GONE);
		third.setVisibility(View.GONE);
		// The header goes in at the placeholder's old index, and the resource bar goes right after
		// it.
		parentGroup.addView(content, index);
		if (showResources) {
			ResourceView resourceView = new ResourceView(context);
			resourceView.setPlayerIndex(playerIndex);
			parentGroup.addView(resourceView, index + 1);
			((Header)context).setResourceView(resourceView);
		}
	}
	
	/**
	 * Picks the unread badge: 0 uses the _0 icon, 1 to 9 use their own number, and anything above
	 * 9 uses _10. So 4 unread gives icons_message_4_medium and 15 gives icons_message_10_medium.
	 */
	public static void updateMessages(Activity context, Player player, ImageButton messageButton) {
		if (game != null) {
			final int msg = game.getMessageService().countUnreadMessages(player);
			if (msg == 0) {
				messageButton.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/icons_message_0_medium", "drawable", context.getPackageName())));
			} else if (msg > 9) {
				messageButton.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/icons_message_10_medium", "drawable", context.getPackageName())));
			} else {
				messageButton.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/icons_message_" + Integer.toString(msg) + "_medium", "drawable", context.getPackageName())));
			}
		}
	}
	
	public static void clearHistory() {
		history.clear();
	}
	
	public static boolean isHistoryEmpty() {
		return history.isEmpty();
	}
	
	public static void register(Activity activity) {
		// While a game exists, a GameActivity first drops any entry of its own class and is then
		// appended, so reopening a screen moves it to the end. The current activity is updated in
		// every case.
		if (activity instanceof GameActivity && game != null) {
			removeFromHistory((GameActivity)activity);
			history.add((GameActivity)activity);
		}
		Common.currentActivity = activity;
	}
	
	public static void registerList(String headline, 
			String empty, 
			String targetClass, 
			String source, 
			String type,
			ArrayList<CharSequence> values1,
			ArrayList<CharSequence> values2,
			ArrayList<CharSequence> values3,
			ArrayList<String> images,
			ArrayList<String> returnValues,
			int[] update,
			String[] update2) {
		// Stores the extras so backButton can rebuild the list Intent; the lists are kept by
		// reference in the array.
		listHistory.add(new Object[]{headline, empty, targetClass, source, type, values1, values2, values3, images, returnValues, update, update2});
	}

	/**
	 * Clears the current activity only when it is the one passed in, so a screen torn down after
	 * another has registered does not clear the newer one.
	 */
	public static void unregister(Activity activity) {
		if (Common.currentActivity != null && Common.currentActivity.equals(activity)) {
			Common.currentActivity = null;
		}		
	}

	public static void unregisterHistory(GameActivity activity) {
		removeFromHistory(activity);
	}

	/**
	 * Collects matching indices from the end, so they are in descending order and removing them
	 * one by one never shifts an index still to be removed. The int loop variable selects
	 * List.remove(int) rather than remove(Object). Matching is by class, so every instance of that
	 * class goes.
	 */
	private static void removeFromHistory(GameActivity activity) {
		List<Integer> indices = new ArrayList<Integer>();
		for (int i = history.size() - 1; i >= 0; i--) {
			if (history.get(i).getClass().equals(activity.getClass())) {
				indices.add(i);
			}
		}		
		for (int i: indices) {
			history.remove(i);
		}
	}

	/**
	 * With no game running, it clears history and closes the screen. With at most one screen left,
	 * it asks to leave the game. Otherwise it removes this screen's class from history, finishes
	 * the screen and brings the newest remaining screen to the front.
	 */
	public static void backButton(Activity activity) {
		if (!isRunning()) {
			history.clear();
			activity.finish();
		} else if (history.size() <= 1) {
			close(activity);
		} else {
			if (activity instanceof GameActivity) {
				removeFromHistory((GameActivity)activity);
			}
			activity.finish();
			if (!history.isEmpty()) {
				Class<?> lastClass = history.get(history.size()-1).getClass();
				Intent intent = new Intent(activity, lastClass);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// When returning to the list screen, the last saved extras are popped and put back
				// so the list shows the same content; listHistory is consumed only on this path.
				if (listActivityClass.equals(lastClass) && !listHistory.isEmpty()) {
					Object[] extras = listHistory.remove(listHistory.size()-1);
					intent.putExtra("headline", (String)extras[0]);
					intent.putExtra("empty", (String)extras[1]);
					intent.putExtra("targetClass", (String)extras[2]);
					intent.putExtra("source", (String)extras[3]);
					intent.putExtra("type", (String)extras[4]);
					intent.putCharSequenceArrayListExtra("values1", (ArrayList<CharSequence>)extras[5]);
					intent.putCharSequenceArrayListExtra("values2", (ArrayList<CharSequence>)extras[6]);
					intent.putCharSequenceArrayListExtra("values3", (ArrayList<CharSequence>)extras[7]);
					intent.putStringArrayListExtra("images", (ArrayList<String>)extras[8]);
					intent.putStringArrayListExtra("returnValues", (ArrayList<String>)extras[9]);
					intent.putExtra("update", (int[])extras[10]);
					intent.putExtra("update2", (String[])extras[11]);
				}
				activity.startActivity(intent);
			}
		}
	}
	
	public static void showHistory(String label) {
		System.out.print(label);
		System.out.print(" ------ ");
		for (GameActivity act: history) {
			System.out.print(act.getClass().getSimpleName());
			System.out.print(" ");
		}
		System.out.println("------");
	}
	
	/**
	 * Stops the loop, then opens the campaign screen if a campaign mission is selected, or the
	 * start screen otherwise, clearing the activities above it.
	 */
	public static void closeImmediately(Activity activity) {
		stop();
		Intent intent;
		if (campaign != null && mission != null) {
			intent = new Intent(activity, campaignActivityClass);
		} else {
			intent = new Intent(activity, startActivityClass);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
	
	/**
	 * Asks for confirmation; yes clears history and closes immediately, while no only dismisses
	 * the dialog.
	 */
	public static void close(final Activity activity) {
		AlertDialog alertDialog = new AlertDialog.Builder(activity)
		.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				history.clear();
				closeImmediately(activity);
			}
		})
		.setNegativeButton(activity.getString(R.string.no), null)
		.create();

		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setTitle(activity.getString(R.string.confirm_close_title));
		alertDialog.setMessage(activity.getString(R.string.confirm_close_message));
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
	
	/**
	 * Shows the clock image for the current sub-tick, from icons_time_0_small to
	 * icons_time_11_small.
	 */
	public static void updateTime(final Activity context, final ImageView timeImage) {
		context.runOnUiThread(new Runnable(){ 
            public void run(){
    			timeImage.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier("@drawable/icons_time_" + Integer.toString(getTick()) + "_small", "drawable", context.getPackageName())));
			}
        });				
	}
	
	public static void makeClickable(TextView text) {
		text.setLinksClickable(true);
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Gives the view the same long-press toast of its content description that header buttons get.
	 */
	public static void makeLongClickable(final Context context, View view) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Toast.makeText(context, view.getContentDescription(), Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}
	
	/**
	 * Skips registration when there is no game or no object.
	 */
	public static void registerDispatcher(Updatable updatable, Object obj) {
		if (game != null && obj != null) {
			game.getDispatcher().register(updatable, obj);
		}
	}
	
	public static void unregisterDispatcher(Updatable updatable) {
		if (game != null) {
			game.getDispatcher().unregister(updatable);
		}
	}
	
	/**
	 * False when no player has been created yet.
	 */
	public static boolean isMusicPlaying() {
		return mediaPlayer == null ? false : mediaPlayer.isPlaying();
	}
	
	/**
	 * Starts playback only when a player exists, is not playing and was set up successfully. The
	 * choice is then stored, so isDefaultPlayMusic reflects it.
	 */
	public static void playMusic(Activity context) {
		if (mediaPlayer != null && !isMusicPlaying() && isMusicPlayable()) {
			mediaPlayer.start();
			setDefaultPlayMusic(context, true);
		}
	}
	
	/**
	 * Mirror of playMusic: it pauses only an active, playable player and stores false.
	 */
	public static void pauseMusic(Activity context) {
		if (mediaPlayer != null && isMusicPlaying() && isMusicPlayable()) {
			mediaPlayer.pause();
			setDefaultPlayMusic(context, false);
		}
	}
	
	/**
	 * Loads credits and music titles, picks a random first track and prepares it asynchronously
	 * from the expansion zip; each prepared track starts when isDefaultPlayMusic says so. Once a
	 * player exists, later calls keep it. musicPlayable becomes true only after the player
	 * accepts the data source, so playMusic and pauseMusic do nothing after any failure.
	 */
	public static void initMusic(Activity activity) {
		if (mediaPlayer != null) {
			return;
		}
		musicPlayable = false;
		try {
			LoadSaveUtils.loadCredits(activity.getAssets().open("credits.txt"));
			LoadSaveUtils.loadMusicTitles(activity.getAssets().open("music.txt"));
			if (!musicTitles.isEmpty()) {
				musicIndex = new Random().nextInt(musicTitles.size());
				// A null result leaves music unavailable, with musicPlayable still false.
				final ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(activity, EXPANSION_VERSION, 0);
				if (expansionFile != null) {
					AssetFileDescriptor afd = expansionFile.getAssetFileDescriptor(musicTitles.get(musicIndex));
					mediaPlayer = new MediaPlayer();
					try {
						// Tracks are entries inside the zip, so the descriptor's offset and
						// declared length select that entry's bytes.
						mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
						mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								if (isDefaultPlayMusic(activity)) {
									mp.start();
								}
							}
						});
						mediaPlayer.prepareAsync();
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// Advances cyclically: with three titles, index 2 moves to 0. The
								// player is then reset and prepared with the next track.
								musicIndex = (musicIndex + 1) % musicTitles.size();
								try {
									mediaPlayer.reset();
									AssetFileDescriptor afd = expansionFile.getAssetFileDescriptor(musicTitles.get(musicIndex));
									mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
									mediaPlayer.prepareAsync();
									afd.close();
								} catch (IllegalArgumentException | IllegalStateException | IOException e) {
									e.printStackTrace();
								}
							}
						});
						afd.close();
						musicPlayable = true;
					} catch (IllegalArgumentException | IllegalStateException | IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Game loop run on its own thread by start(); each instance keeps its own stop flag, running
     * flag and current sub-tick.
     */
    private static class GameThread implements Runnable {

    	private volatile boolean requestStop = false;
    	private volatile boolean running = false;
    	/**
    	 * Sub-tick index of the current round, from 0 to SUBTICKS - 1.
    	 */
    	private Integer tick = 0;
    	
        public void stop() {
            this.requestStop = true;
        }
        
        public boolean isRunning() {
        	return running;
        }
        
        public int getTick() {
        	synchronized (this) {
        		return tick;
        	}
        }
        
        public void setTick(int tick) {
        	synchronized (this) {
        		this.tick = tick;
        	}
        }
        
        public void run() {
        	// Does nothing when no game exists.
        	if (game != null) {
	        	// Waits in 50 ms steps for an earlier run of this same instance to finish before
	        	// starting.
	        	if (running) {
	        		stop();
	        		while (running) {
	        			try {
		        			Thread.sleep(50L);
	        			} catch (InterruptedException ie) {}
	        		}
	        	}
	        	running = true;
	        	requestStop = false;
	        	boolean ended = false;
	        	// Runs once per loop start, before the first round.
	        	game.initial();
	            while (!requestStop) {
	            	try {
	            		// Each sub-tick sleeps SUBTICK_LENGTH times the speed, records its index,
	            		// then posts and commits a dispatcher update. A stop request ends the
	            		// round early.
	            		for (int i = 0; i < SUBTICKS && !requestStop; i++) {
	            			Thread.sleep(Math.round(SUBTICK_LENGTH * game.getSpeed()));
	    	            	setTick(i);
	    		    		game.getDispatcher().postUpdate(game, Universe.DP_TIME);
	    		    		game.getDispatcher().commit();
	            		}
	            	} catch (InterruptedException ie) {
	            	}
	            	// A round cut short by a stop request is not processed; process() returning
	            	// false ends the game after this round.
	            	if (!requestStop) {
	            		lock.writeLock().lock();
	    	        	if (!game.process()) {
	    	        		requestStop = true;
	    	        		ended = true;
	    	        	}
	    	        	lock.writeLock().unlock();
	            	}
	            	// Saves after every round, including the round in which a stop was requested.
	            	LoadSaveUtils.saveGame(null, null);
	            }
	            // Reads the current activity once, so a concurrent unregister cannot null it
	            // between the check and its use. The end screens and the clean-up below belong to
	            // a game that ended; after a stop the screens may already show the next game.
	            Activity cur = ended ? currentActivity : null;
	            if (game.isHumanVictory() && cur != null) {
            		Intent intent = new Intent(cur, victoryActivityClass);
            		cur.startActivity(intent);
            		// A campaign win selects the next mission and raises stored progress to at
            		// least its number. With missions 1, 2, 3 and progress 2, winning mission 2
            		// selects 3 and stores 3; winning the last mission keeps its number.
            		if (campaign != null && mission != null) {
            			selectMission(getNextMission());
        				campaign.setProgress(Math.max(campaign.getProgress(), mission.getNumber()));
        				campaignProgress.put(campaign.getNumber(), campaign.getProgress());
        				LoadSaveUtils.saveCampaignProgress();
            		}
	            } else if (game.isHumanDefeat() && cur != null) {
            		Intent intent = new Intent(cur, defeatActivityClass);
            		cur.startActivity(intent);    	            	
	            }
	        	// Every screen in the history is finished and the list cleared when the game was
	        	// won or lost.
	        	if (ended) {
	        		for (GameActivity act: history) {
	        			act.finish();
	        		}
	        		history.clear();
	        	}
	            // Cleared last, so isRunning stays true until the end screens and cleanup are
	            // done.
	            running = false;        	
        	}
        }
    }
}

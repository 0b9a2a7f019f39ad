/*
 * Loads and saves the game state kept in static fields of Common: campaigns with their best
 * progress, the universe with its system names, and the current game, which is written to rotating
 * save slots. Each public load or save method starts a background thread that takes Common.lock's
 * write lock, shows a progress dialog, does its work, then hides the dialog and releases the lock
 * in finally, so these operations run one at a time. Callbacks fire after the lock is released,
 * with code 0 for universe, 1 for game and 2 for save. Save file names come from getExt, which
 * encodes the selected campaign and mission.
 */
package net.obvitro.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.obvitro.android.games.sot.backend.R;
import net.obvitro.games.sot.model.Campaign;
import net.obvitro.games.sot.model.Game;
import net.obvitro.games.sot.model.Universe;
import net.obvitro.utils.threading.Callback;

/**
 * Utility methods used for loading and saving Game objects.
 *
 */
public class LoadSaveUtils
{
	/**
	 * Loads all Campaigns stored in the packaged assets.
	 * @param context
	 */
	public static void loadCampaigns(final Context context)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Common.lock.writeLock().lock();
				try
				{
					Common.showProgress(context, context.getString(R.string.loading), context.getString(R.string.please_wait));
					// Stored progress is read first so that asset progress can be merged into it
					// below; loadCampaignProgress clears the map before reading.
					loadCampaignProgress();
					List<String> files = new ArrayList<String>();
					for (String filename : context.getAssets().list(""))
					{
						if (filename.endsWith(".cmp"))
						{
							files.add(filename);
						}
					}
					for (String filename : files)
					{
						Campaign cmp = Campaign.load(context.getAssets().open(filename), Common.universe);
						if (cmp != null)
						{
							Common.campaigns.add(cmp);
							// The merge keeps the higher value in the map and in the campaign, which
							// the screens and the game loop read, e.g. stored progress 3 and asset
							// progress 1 leave 3.
							if (Common.campaignProgress.get(cmp.getNumber()) != null)
							{
								cmp.setProgress(Math.max(Common.campaignProgress.get(cmp.getNumber()), cmp.getProgress()));
							}
							Common.campaignProgress.put(cmp.getNumber(), cmp.getProgress());
						}
					}
					// Sorts ascending by campaign number with an explicit -1/0/1 result, e.g.
					// campaign 2 against 5 gives -1.
					Collections.sort(Common.campaigns, new Comparator<Campaign>()
					{
						@Override
						public int compare(Campaign lhs, Campaign rhs)
						{
							return (lhs.getNumber() < rhs.getNumber() ? -1 : (lhs.getNumber() == rhs.getNumber() ? 0 : 1));
						}
					});
				}
				catch (IOException e)
				{
					// An IOException from the progress file, list or open stops the loop, so
					// campaigns added before it stay in the list unsorted, and sets the load error.
					e.printStackTrace();
					Common.setLoadError(true);
				}
				finally
				{
					// Runs even after a failure, so the dialog is closed and the lock is always
					// released.
					Common.hideProgress(context);
					Common.lock.writeLock().unlock();
				}
			}
		}).start();
	}

	/**
	 * Loads the campaign progress from a file.
	 */
	private static void loadCampaignProgress() throws IOException
	{
		// The file holds an int count followed by that many pairs of campaign number and progress
		// int, the same layout saveCampaignProgress writes; if the file is missing, the map is
		// left empty.
		File file = new File(Common.savedir, "campaigns.prg");
		Common.campaignProgress.clear();
		if (file.exists())
		{
			try (DataInputStream is = new DataInputStream(new FileInputStream(file)))
			{
				int n = is.readInt();
				for (int i = 0; i < n; i++)
				{
					int campaignNumber = is.readInt();
					Common.campaignProgress.put(campaignNumber, is.readInt());
				}
			}
		}
	}

	/**
	 * Loads a Universe from an assets file.
	 * @param context
	 * @param filename
	 * @param callback
	 */
	public static void loadUniverse(final Context context, final String filename, final Callback callback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Common.lock.writeLock().lock();
				try
				{
					Common.showProgress(context, context.getString(R.string.loading), context.getString(R.string.please_wait));
					Common.setLoadError(false);
					// A null result sets the error flag and installs an empty Universe, so later
					// code such as loadGame can still call getFilename on it.
					Common.universe = Universe.load(context.getAssets().open(filename));
					if (Common.universe == null)
					{
						Common.setLoadError(true);
						Common.universe = new Universe();
					}
					// The system names are read even when the universe failed to load.
					loadSystemNames(context.getAssets().open("systems.txt"));
					// Marked initialised only when nothing above set the load error.
					Common.initialised = !Common.loadError;
				}
				catch (IOException e)
				{
					Common.setLoadError(true);
				}
				finally
				{
					Common.hideProgress(context);
					Common.lock.writeLock().unlock();
				}
				// Runs outside the lock and also after errors, so the callback must check the load
				// error itself.
				if (callback != null)
				{
					callback.processCallback(Common.universe, 0, null);
				}
			}
		}).start();
	}

	/**
	 * Loads the system names.
	 * @param is
	 */
	private static void loadSystemNames(InputStream is) throws IOException
	{
		// Replaces the list instead of appending; each line is trimmed and blank lines are
		// dropped.
		Common.systemNames = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (!line.isEmpty())
			{
				Common.systemNames.add(line);
			}
		}
		reader.close();
	}

	/**
	 * Loads background music titles from a file.
	 * @param is
	 */
	static void loadMusicTitles(InputStream is) throws IOException
	{
		Common.musicTitles = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (!line.isEmpty())
			{
				Common.musicTitles.add(line);
			}
		}
		reader.close();
	}

	/**
	 * Loads the game credits from a text file.
	 * @param is
	 */
	static void loadCredits(InputStream is) throws IOException
	{
		// Unlike the name lists, blank lines are kept, and each line is followed by a newline.
		Common.credits = "";
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		while ((line = reader.readLine()) != null)
		{
			Common.credits += line + "\n";
		}
		reader.close();
	}

	/**
	 * Loads a Game from assets or a saved file.
	 * @param context
	 * @param filename
	 */
	public static void loadGame(final Context context, final String filename, final Callback callback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Common.lock.writeLock().lock();
				try
				{
					Common.showProgress(context, context.getString(R.string.loading_game), context.getString(R.string.please_wait));
					Common.setLoadError(false);
					File file = new File(Common.savedir, filename);
					// A saved file in savedir takes precedence over an asset with the same name.
					if (file.exists())
					{
						Common.game = Game.load(new FileInputStream(file), Common.universe);
					}
					else
					{
						Common.game = Game.load(context.getAssets().open(filename), Common.universe);
					}
					if (Common.game == null)
					{
						Common.setLoadError(true);
					}
					else if (!Common.game.getUniverseFilename().equals(Common.universe.getFilename()))
					{
						// The game's own universe is loaded now, under the write lock this thread
						// holds, and the game is read again against it, so that it refers to that
						// universe. If either fails, the current universe stays and the load error
						// is set.
						Universe universe = Universe.load(context.getAssets().open(Common.game.getUniverseFilename()));
						Common.game = (universe == null) ? null : Game.load(file.exists() ? new FileInputStream(file) : context.getAssets().open(filename), universe);
						Common.setLoadError(Common.game == null);
						if (Common.game != null)
						{
							Common.universe = universe;
						}
					}
					// The index check avoids reading past the player list; the background name is
					// built from the race's icon id, e.g. icon id 3 gives "background_3".
					if ((Common.game != null) && (Common.game.getPlayers().size() > Common.playerIndex))
					{
						Common.background = "background_" + Common.game.getPlayers().get(Common.playerIndex).getRace().getIconId();
					}
					else
					{
						Common.background = "bg_default";
					}
					// A campaign or mission number of -1 means the game is not part of one.
					if ((Common.game != null) && (Common.game.getCampaignNumber() > -1))
					{
						Common.selectCampaign(Common.game.getCampaignNumber());
						if (Common.game.getMissionNumber() > -1)
						{
							Common.selectMission(Common.game.getMissionNumber());
						}
					}
				}
				catch (IOException e)
				{
					Common.setLoadError(true);
				}
				finally
				{
					Common.hideProgress(context);
					Common.lock.writeLock().unlock();
				}
				if (callback != null)
				{
					callback.processCallback(Common.universe, 1, null);
				}
			}
		}).start();
	}

	/**
	 * Saves the currently loaded game.
	 * @param context
	 * @param callback
	 */
	public static void saveGame(final Context context, final Callback callback)
	{
		// A null context forces silent mode, because the progress dialog needs a context;
		// overwrite false rotates the save slots.
		saveGame(context, callback, context == null, false);
	}

	/**
	 * Saves the currently loaded game.
	 * @param context
	 * @param callback
	 * @param silent
	 * @param overwrite
	 */
	public static void saveGame(final Context context, final Callback callback, final boolean silent, final boolean overwrite)
	{
		// The extension is read on the calling thread before the worker starts, so a later change
		// of campaign or mission does not change the target file.
		final String ext = getExt();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Common.lock.writeLock().lock();
				try
				{
					if (!silent)
					{
						Common.showProgress(context, context.getString(R.string.saving_game), context.getString(R.string.please_wait));
					}
					// Rotation deletes save-3, then renames 2 to 3, 1 to 2 and 0 to 1, keeping the
					// four newest saves with save-0 as the latest; renameTo results are not
					// checked.
					if (!overwrite)
					{
						new File(Common.savedir, "save-3" + ext).delete();
						for (int i = 2; i >= 0; i--)
						{
							new File(Common.savedir, "save-" + i + ext).renameTo(new File(Common.savedir, "save-" + (i+1) + ext));
						}
					}
					String filename = "save-0" + ext;
					// Game.save returning false is recorded as a save error.
					Common.setSaveError(!Game.save(Common.game, new FileOutputStream(new File(Common.savedir, filename))));
					if (!Common.saveError && (Common.campaign != null))
					{
						// The campaign is written to its own file only after the game save
						// succeeded.
						Campaign.save(Common.campaign, new FileOutputStream(new File(Common.savedir, Common.campaign.getFilename())));
					}
				}
				catch (IOException e)
				{
					Common.setSaveError(true);
				}
				finally
				{
					if (!silent)
					{
						Common.hideProgress(context);
					}
					Common.lock.writeLock().unlock();
				}
				if (callback != null)
				{
					callback.processCallback(Common.universe, 2, null);
				}
			}
		}).start();
	}

	/**
	 * Saves the campaign progress to a file.
	 */
	public static void saveCampaignProgress()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Common.lock.writeLock().lock();
				try
				{
					// Writes a count followed by number and progress pairs in keySet order, which
					// loadCampaignProgress reads back; a write error closes the file and sets the
					// save error.
					File file = new File(Common.savedir, "campaigns.prg");
					try (DataOutputStream os = new DataOutputStream(new FileOutputStream(file)))
					{
						os.writeInt(Common.campaignProgress.size());
						for (int campaignNumber : Common.campaignProgress.keySet())
						{
							os.writeInt(campaignNumber);
							os.writeInt(Common.campaignProgress.get(campaignNumber));
						}
					}
				}
				catch (IOException e)
				{
					Common.setSaveError(true);
				}
				finally
				{
					Common.lock.writeLock().unlock();
				}
			}
		}).start();
	}

	/**
	 * Gets the current save filename for normal game saves.
	 * @return
	 */
	public static String getCurrentSave()
	{
		return "save-0" + getExt();
	}

	/**
	 * Return true if the current save file exists.
	 * @return
	 */
	public static boolean getCurrentSaveExists()
	{
		return new File(Common.savedir, getCurrentSave()).exists();
	}

	/**
	 * Gets the current save filename for campaign mode.
	 * @return
	 */
	public static String getCurrentCampaignSave()
	{
		// The loop checks missions from last to first and stops at the first one whose save
		// exists; if none exists, the name for mission index 0 is returned, and the default
		// remains only when the campaign has no missions. E.g. with missions 1, 2 and 3 in
		// campaign 5 and only mission 2 saved, the result is save-0.c5.m2.sav.
		String filename = "save-0.skrm.sav";
		if (Common.campaign != null)
		{
			for (int i = Common.campaign.getMissions().size()-1; i >= 0; i--)
			{
				filename = "save-0.c" + Common.campaign.getNumber() + ".m" + Common.campaign.getMissions().get(i).getNumber() + ".sav";
				if (new File(Common.savedir, filename).exists())
				{
					break;
				}
			}
		}
		return filename;
	}

	/**
	 * Return true if the current save file exists.
	 * @return
	 */
	public static boolean getCurrentCampaignSaveExists()
	{
		return new File(Common.savedir, getCurrentCampaignSave()).exists();
	}

	/**
	 * Returns the extension for game and campaign save files.
	 * @return
	 */
	public static String getExt()
	{
		// Both a campaign and a mission must be selected for the campaign form, e.g. campaign 2
		// and mission 4 give ".c2.m4.sav"; otherwise ".skrm.sav" is used.
		String ext = ".skrm.sav";
		if ((Common.campaign != null) && (Common.mission != null))
		{
			ext = ".c" + Common.campaign.getNumber() + ".m" + Common.mission.getNumber() + ".sav";
		}
		return ext;
	}

}

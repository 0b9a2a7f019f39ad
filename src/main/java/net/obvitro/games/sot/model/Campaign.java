/*
 * A campaign is a numbered, titled sequence of missions that can be written to and read from files
 * or streams. The static save and load helpers wrap the Permeable methods and report failure by
 * printing the stack trace and returning false or null, not by throwing. Loading runs load and
 * then finish, so missions resolve their references against the supplied universe, and each loaded
 * mission gets a link back to this campaign.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.string.LanguageString;

public class Campaign implements Permeable {
	protected int number=0;
	protected String filename="";
	protected String universeFilename="";
	protected int progress=0;
	protected LanguageString title=new LanguageString();
	protected LanguageString description=new LanguageString();
	protected List<Mission> missions=new ArrayList<Mission>();
	
	public String getFilename() {
		return filename;
	}
	public void setFilename(final String filename) {
		this.filename=filename;
	}
	public String getUniverseFilename() {
		return universeFilename;
	}
	public void setUniverseFilename(final String universeFilename) {
		this.universeFilename=universeFilename;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(final int progress) {
		this.progress=progress;
	}
	public LanguageString getTitle() {
		return title;
	}
	public LanguageString getDescription() {
		return description;
	}
	public List<Mission> getMissions() {
		return missions;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(final int number) {
		this.number=number;
	}	
	
	/**
	 * Builds the campaign of the properties file args[0] and saves it as c<number>.cmp, with one
	 * game c<number>m<m>.game per mission m, in the folder args[1], which holds the universe and
	 * systems.txt. Each mission is a small map with the human first and one AI player; a key
	 * m.<trigger> shows its text once as a tutorial message on that trigger of the human.
	 */
	public static void main(String[] args) throws Exception {
		Properties texts = new Properties();
		texts.load(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
		Universe universe = Universe.load(new File(args[1], texts.getProperty("universe")));
		List<String> systemNames = Files.readAllLines(new File(args[1], "systems.txt").toPath());
		Campaign campaign = new Campaign();
		campaign.number = Integer.parseInt(texts.getProperty("number"));
		campaign.universeFilename = universe.getFilename();
		campaign.progress = 1;
		campaign.title.addText(texts.getProperty("title"));
		campaign.description.addText(texts.getProperty("description"));
		for (int m = 1; texts.containsKey(m + ".title"); m++) {
			Game game = universe.generate(2, systemNames);
			game.setCampaignNumber(campaign.number);
			game.setMissionNumber(m);
			Player human = new Player(universe, game);
			human.create(universe, 0);
			human.setName(texts.getProperty("player"));
			game.addPlayer(human);
			Player ai = new Player(universe, game);
			ai.create(universe, 1);
			game.addPlayer(ai, true);
			for (int trigger = 0; trigger <= EventManager.onRelativeTime; trigger++) {
				if (texts.containsKey(m + "." + trigger)) {
					Event event = new Event(universe.getUniqueId());
					event.actionTypes.add(EventManager.doShowTutorialMessage);
					event.actionParameters.add(Event.asMap(new String[] {"text"}, new Object[] {new LanguageString(LanguageString.DEFAULT_LANG, texts.getProperty(m + "." + trigger))}));
					human.getEventManager().addEvent(trigger, event);
				}
			}
			Mission mission = new Mission();
			mission.number = m;
			mission.title.addText(texts.getProperty(m + ".title"));
			mission.description.addText(texts.getProperty(m + ".description"));
			campaign.missions.add(mission);
			Game.save(game, new File(args[1], "c" + campaign.number + "m" + m + ".game"));
			mission.gameFilename = game.getFilename();
		}
		Campaign.save(campaign, new File(args[1], "c" + campaign.number + ".cmp"));
	}
	
	// here the saving and loading happens with permeable
	public static boolean save(final Campaign camp,final File file) {
		camp.filename=file.getName();
		try (FileOutputStream fos=new FileOutputStream(file)) {
			return save(camp,fos);
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	public static boolean save(final Campaign camp, final OutputStream os) {
		try {
			camp.save(new DataOutputStream(os));
			return true;
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * After reading, filename is overwritten with the actual file's name, so a renamed file still
	 * reports its current name.
	 */
	public static Campaign load(final File file, final Universe universe) {
		Campaign campaign;
		try (FileInputStream fis=new FileInputStream(file)) {
			campaign=load(fis, universe);
			if(campaign!=null)
				campaign.filename=file.getName();
			return campaign;
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	public static Campaign load(final InputStream is, final Universe universe) {
		Campaign campaign;
		try {
			campaign=new Campaign();
			campaign.load(new DataInputStream(is));
			// No game exists at this point, so finish is given null for it and every title,
			// description and mission must cope with that.
			campaign.finish(universe,null);
			return campaign;
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// Permeable Interface
	@Override
	public void save(final DataOutputStream out) throws IOException {
		// load reads these fields back in the same order, and each mission writes its own data
		// after the count.
		out.writeInt(number);
		out.writeUTF(filename);
		out.writeUTF(universeFilename);
		out.writeInt(progress);
		title.save(out);
		description.save(out);
		out.writeInt(missions.size());
		for(Mission mission:missions)
			mission.save(out);
	}
	@Override
	public void load(final DataInputStream in) throws IOException {
		number=in.readInt();
		filename=in.readUTF();
		universeFilename=in.readUTF();
		progress=in.readInt();
		title.load(in);
		description.load(in);
		missions.clear();
		int size=in.readInt();
		for(int i=0;i<size;i++) {
			Mission mission=new Mission();
			mission.load(in);
			// Sets the mission's back-reference, which Mission's own load does not set.
			mission.campaign=this;
			missions.add(mission);
		}
	}
	@Override
	public void finish(final Universe universe, final Game game) {
		title.finish(universe,game);
		description.finish(universe,game);
		for(Mission mission:missions)
			mission.finish(universe,game);
		
	}
}

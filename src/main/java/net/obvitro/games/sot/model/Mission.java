/*
 * Holds one campaign mission's number, game file name and localized title and description, and
 * writes and reads these fields in a fixed binary order.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.string.LanguageString;

/**
 * A game mission is part of a campaign.
 */
public class Mission implements Permeable {
	/**
	 * Transient link to the owning campaign; save does not write it and load does not restore it,
	 * so only setCampaign sets it.
	 */
	protected transient Campaign campaign;
	/**
	 * Mission number
	 */
	protected int number = 0;
	/**
	 * Name of game file
	 */
	protected String gameFilename = "";
	/**
	 * Name of mission
	 */
	protected LanguageString title = new LanguageString();
	/**
	 * Description of mission
	 */
	protected LanguageString description = new LanguageString();
	
	/**
	 * Returns the campaign this mission is part of.
	 * @return campaign
	 */
	public Campaign getCampaign() {
		return campaign;
	}
	/**
	 * Sets the campaign this mission is part of.
	 * @param campaign the campaign (may be null)
	 */
	public void setCampaign(Campaign campaign) {
		this.campaign = campaign;
	}
	/**
	 * Returns filename of game file.
	 * @return filename
	 */
	public String getGameFilename() {
		return gameFilename;
	}
	/**
	 * Sets filename of game file.
	 * @param gameFilename new filename
	 */
	public void setGameFilename(String gameFilename) {
		this.gameFilename = gameFilename;
	}
	/**
	 * Returns name of mission.
	 * @return name
	 */
	public LanguageString getTitle() {
		return title;
	}
	/**
	 * Returns a more detailed description of mission.
	 * @return description
	 */
	public LanguageString getDescription() {
		return description;
	}
	/**
	 * Returns mission number.
	 * @return number
	 */
	public int getNumber() {
		return number;
	}
	/**
	 * Sets mission number.
	 * @param number mission number
	 */
	public void setNumber(int number) {
		this.number = number;
	}
	/* (non-Javadoc)
	 * @see net.obvitro.utils.io.Permeable#save(java.io.DataOutputStream)
	 */
	@Override
	public void save(DataOutputStream out) throws IOException {
		// The order number, file name, title, description must be the same in load, because the
		// stream carries no field tags.
		out.writeInt(number);
		out.writeUTF(gameFilename);
		title.save(out);
		description.save(out);
	}
	/* (non-Javadoc)
	 * @see net.obvitro.utils.io.Permeable#load(java.io.DataInputStream)
	 */
	@Override
	public void load(DataInputStream in) throws IOException {
		number = in.readInt();
		gameFilename = in.readUTF();
		// Reads into the existing title and description objects instead of creating new ones.
		title.load(in);
		description.load(in);
	}
	/* (non-Javadoc)
	 * @see net.obvitro.utils.io.Permeable#finish(net.obvitro.games.sot.model.Universe, net.obvitro.games.sot.model.Game)
	 */
	@Override
	public void finish(Universe universe, Game game) {
		// Passes the universe and game on to both localized strings after loading.
		title.finish(universe, game);
		description.finish(universe, game);
	}
	/**
	 * Mission name for display.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Returns the title through getValue, so the text shown depends on what that
		// LanguageString yields.
		return title.getValue();
	}
	

}

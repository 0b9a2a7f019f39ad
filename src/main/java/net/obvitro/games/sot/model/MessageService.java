/*
 * Keeps each player's inbox of messages in memory, builds localized system notices for fleet
 * arrivals, hostile fleets and battles, and writes the inboxes to and from binary streams. Every
 * send path ends in sendMessage or sendSystemMessage. These append a Message to the recipient's
 * list while holding a lock on the messages map, then post update 16 for that recipient and commit
 * the game's dispatcher. Message is an inner class, so creating one reads the enclosing game's
 * time and the universe's id counter; universe and game must therefore be set, through the
 * two-argument constructor or finish, before anything is sent. Loading takes two steps: load
 * rebuilds the map with placeholder Player keys and senders, and finish attaches the real universe
 * and game and re-keys the map by player id.
 */
package net.obvitro.games.sot.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obvitro.utils.io.IDPlaceholder;
import net.obvitro.utils.io.Permeable;
import net.obvitro.utils.string.LanguageString;

/**
 * Provides basic functionalities around ingame communication between players.
 *
 */
public class MessageService implements Permeable {
	/**
	 * Inbox per recipient. A list is created on the first message to that player, and neither
	 * sending nor deleting ever removes it, so an emptied inbox stays as an empty list. The map
	 * object is also the lock used by the send, count, lookup and delete methods.
	 */
	protected Map<Player,List<Message>> messages = new HashMap<Player,List<Message>>();
	/**
	 * Both references are transient and are not written by save. They come from the two-argument
	 * constructor or from finish, and getNotification, the text lookups and every Message
	 * constructor with arguments dereference them.
	 */
	protected transient Universe universe;
	protected transient Game game;
	
	/**
	 * Constructor for a basic empty service.
	 *
	 */
	public MessageService() {}
	
	/**
	 * Constructor for a message service for a game with some universe
	 * @param universe the universe
	 * @param game the game
	 */
	public MessageService(Universe universe, Game game) {
		this();
		this.universe = universe;
		this.game = game;
	}
	
	/**
	 * Clears all messages.
	 * 
	 *
	 */
	public void clear() {
		// Empties every inbox under the map lock that the send and lookup methods use.
		synchronized (messages) {
			messages.clear();
		}
	}
	/**
	 * Returns a notification.
	 * @param code unique id of code
	 * @return the notification
	 */
	public LanguageString getNotification(int code) {
		// Delegates straight to universe.notifications, so it needs a universe to be attached
		// first.
		return universe.notifications.get(code);
	}
	/**
	 * Returns all registered notifications.
	 * @return the notifications
	 */
	public Map<Integer, LanguageString> getNotifications() {
		// Returns the universe's own map object, not a copy.
		return universe.notifications;
	}
	/**
	 * Returns the (read-only) map of all messages.
	 * @return messages for all players
	 */
	public Map<Player, List<Message>> getMessages() {
		// Wraps the live map in an unmodifiable view. Later sends show through it, and the inner
		// lists stay modifiable, which deleteMessage relies on. The lock covers only the creation
		// of the view, so any later iteration over it runs outside the lock.
		synchronized (messages) {
			return Collections.unmodifiableMap(messages);
		}
		
	}
	/**
	 * Sends a message to a player.
	 * @param from sender
	 * @param to receiver
	 * @param subject subject
	 * @param content message body
	 */
	public void sendMessage(Player from, Player to, String subject, String content) {
		synchronized (messages) {
			// The check for an existing list and the put both happen inside the lock, so two
			// concurrent first messages to one player cannot each create a list and lose one of
			// them.
			List<Message> list = messages.get(to);
			if (list==null) {
				list = new ArrayList<Message>();
				messages.put(to, list);
			}
			// The user constructor stamps the current game time and draws a fresh id from the
			// universe, and the message starts unread.
			list.add(new Message(subject, content, from));
		}
		game.dispatcher.postUpdate(to, Universe.DP_NEW_MESSAGE);
		// Runs after the synchronized block has ended, so the dispatcher is posted and committed
		// without holding the map lock; each message commits on its own.
		game.dispatcher.commit();
	}
	/**
	 * Sends a system message to a player.
	 * @param to receiver
	 * @param subject subject
	 * @param content message body
	 */
	public void sendSystemMessage(Player to, String subject, String content) {
		// Same storage path as sendMessage, but the message has no sender and carries the system
		// flag; every notice builder below ends here.
		synchronized (messages) {
			List<Message> list = messages.get(to);
			if (list==null) {
				list = new ArrayList<Message>();
				messages.put(to, list);
			}
			// The boolean constructor chains to the user constructor with a null sender, so a
			// system message also gets the current game time and a new id.
			list.add(new Message(subject, content, true));
		}
		game.dispatcher.postUpdate(to, Universe.DP_NEW_MESSAGE);
		game.dispatcher.commit();
	}
	/**
	 * Sends a system message concerning a fleet arrival.
	 * @param to receiver
	 * @param fleet the fleet that has arrived
	 * @param location the planet the fleet arrived at
	 */
	public void sendSystemMessageFleetArrival(Player to, Fleet fleet, Planet location) {
		// Text is assembled from fragments in universe.text, each read through getValue, with the
		// names placed between them. For a fleet named Alpha at Terra the body is the
		// MST_YOUR_FLEET fragment, then Alpha, then the MST_HAS_ARRIVED_AT_PLANET fragment, then
		// Terra, then the MST_PERIOD fragment.
		String subject = universe.text.get("MST_FLEET_ARRIVAL").getValue();
		StringBuilder content = new StringBuilder();
		content.append(universe.text.get("MST_YOUR_FLEET").getValue());
		content.append(fleet.getName());
		content.append(universe.text.get("MST_HAS_ARRIVED_AT_PLANET").getValue());
		content.append(location.getName());
		content.append(universe.text.get("MST_PERIOD").getValue());
		sendSystemMessage(to, subject, content.toString());
	}
	/**
	 * Sends a system message about a hostile fleet in orbit around some planet.
	 * @param to receiver
	 * @param fleet the hostile fleet
	 * @param location the planet the fleet is in orbit at
	 */
	public void sendSystemMessageHostileFleetInOrbit(Player to, Fleet fleet, Planet location) {
		// Built in the same fragment-and-name way as the arrival notice. Here the fleet name sits
		// between a "$r" marker and a closing "$", and the hostile fleet's owner is named as well.
		StringBuilder message = new StringBuilder();
		String subject = universe.text.get("MST_HOSTILE_FLEET").getValue();
		
		message.append(universe.text.get("MST_A_HOSTILE_FLEET").getValue());
		message.append("$r");
		message.append(fleet.getName());
		message.append("$");
		message.append(universe.text.get("MST_BELONGING_TO").getValue());
		message.append(fleet.owner.getName());
		message.append(universe.text.get("MST_DETECTED_AT_PLANET").getValue());
		message.append(location.getName());
		message.append(universe.text.get("MST_PERIOD").getValue());
		sendSystemMessage(to, subject, message.toString());
	}
	
	/**
	 * Sends a system message about a battle.
	 * @param to receiver
	 * @param result result of battle
	 * @param fleet the fleet that initiated the battle (attacking)
	 * @param location the planet or fleet attacked (defender)
	 */
	public void sendSystemMessageBattle(Player to, Battle.BattleResult result,
			Fleet fleet, FleetOrPlanet location) {
		// The subject stays empty, and so does the content, when no branch matches, for example
		// when the recipient owns neither the attacking fleet nor the attacked target. A system
		// message with an empty subject and body is still sent in that case.
		String subject = "";
		StringBuilder content = new StringBuilder();
		
		
		// Twelve branches cover the recipient's role (owner of the attacking fleet, or owner of
		// the attacked fleet or planet), the outcome (attacker won, defender won, draw) and the
		// target kind (fleet or planet). For each target kind the attacker branches are tested
		// first, so a player who owns both sides gets the attacker's version. Every body has the
		// same layout: the enemy's name, a line naming both sides with names wrapped in $-letter
		// markers that differ per outcome, then the recipient's losses followed by the enemy's.
		if (to.equals(fleet.owner) && result.isAttackerWon() && location.isFleet()) {
			subject = universe.text.get("MST_ACTIVE_VICTORY_FLEET").getValue();
			content.append(universe.text.get("MST_ENEMY").getValue());
			content.append(location.owner.getName());
			content.append("\n");
			content.append(universe.text.get("MST_YOUR_FLEET").getValue());
			content.append("$G");
			content.append(fleet.getName());
			content.append("$");
			content.append(universe.text.get("MST_AT").getValue());
			// In all six fleet-versus-fleet branches, the place of battle is taken from the
			// attacking fleet's planet.
			content.append(fleet.getPlanet().getName());
			content.append(universe.text.get("MST_DEFEATED_DEFENDING_FLEET").getValue());
			content.append("$r");
			content.append(location.getName());
			content.append("$");
			content.append(universe.text.get("MST_PERIOD").getValue());
			content.append("\n\n");
			content.append(universe.text.get("MST_YOUR_LOSSES").getValue());
			content.append("\n");
			// For the attacker, own losses are the attacker casualties and enemy losses are the
			// defender casualties; the passive branches further down swap the two.
			showCasualties(result.getAttackerCasualties(), content);
			content.append("\n\n");
			content.append(universe.text.get("MST_ENEMY_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getDefenderCasualties(), content);
		} else if (to.equals(fleet.owner) && result.isDefenderWon() && location.isFleet()) {
			subject = universe.text.get("MST_ACTIVE_DEFEAT_FLEET").getValue();
			content.append(universe.text.get("MST_ENEMY").getValue());
			content.append(location.owner.getName());
			content.append("\n");
			content.append(universe.text.get("MST_YOUR_FLEET").getValue());
			content.append("$g");
			content.append(fleet.getName());
			content.append("$");
			content.append(universe.text.get("MST_AT").getValue());
			content.append(fleet.getPlanet().getName());
			content.append(universe.text.get("MST_DESTROYED_BY_DEFENDING_FLEET").getValue());
			content.append("$R");
			content.append(location.getName());
			content.append("$");
			content.append(universe.text.get("MST_PERIOD").getValue());
			content.append("\n\n");
			content.append(universe.text.get("MST_YOUR_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getAttackerCasualties(), content);
			content.append("\n\n");
			content.append(universe.text.get("MST_ENEMY_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getDefenderCasualties(), content);
		} else if (to.equals(fleet.owner) && result.isDraw() && location.isFleet()) {
			subject = universe.text.get("MST_ACTIVE_DRAW_FLEET").getValue();
			content.append(universe.text.get("MST_ENEMY").getValue());
			content.append(location.owner.getName());
			content.append("\n");
			content.append(universe.text.get("MST_YOUR_FLEET").getValue());
			content.append("$g");
			content.append(fleet.getName());
			content.append("$");
			content.append(universe.text.get("MST_AT").getValue());
			content.append(fleet.getPlanet().getName());
			content.append(universe.text.get("MST_ATTACKED_FLEET").getValue());
			content.append("$r");
			content.append(location.getName());
			content.append("$");
			content.append(universe.text.get("MST_DRAW").getValue());
			content.append("\n\n");
			content.append(universe.text.get("MST_YOUR_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getAttackerCasualties(), content);
			content.append("\n\n");
			content.append(universe.text.get("MST_ENEMY_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getDefenderCasualties(), content);
		} else if (to.equals(location.owner) && result.isDefenderWon() && location.isFleet()) {
			subject = universe.text.get("MST_PASSIVE_VICTORY_FLEET").getValue();
			content.append(universe.text.get("MST_ENEMY").getValue());
			content.append(fleet.owner.getName());
			content.append("\n");
			content.append(universe.text.get("MST_YOUR_FLEET").getValue());
			content.append("$G");
			// In the passive branches, the recipient's own unit is the attacked location and the
			// enemy unit is the attacking fleet.
			content.append(location.getName());
			content.append("$");
			content.append(universe.text.get("MST_AT").getValue());
			content.append(fleet.getPlanet().getName());
			content.append(universe.text.get("MST_DEFEATED_ATTACKING_FLEET").getValue());
			content.append("$r");
			content.append(fleet.getName());
			content.append("$");
			content.append(universe.text.get("MST_PERIOD").getValue());
			content.append("\n\n");
			content.append(universe.text.get("MST_YOUR_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getDefenderCasualties(), content);
			content.append("\n\n");
			content.append(universe.text.get("MST_ENEMY_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getAttackerCasualties(), content);
		} else if (to.equals(location.owner) && result.isAttackerWon() && location.isFleet()) {
			subject = universe.text.get("MST_PASSIVE_DEFEAT_FLEET").getValue();
			content.append(universe.text.get("MST_ENEMY").getValue());
			content.append(fleet.owner.getName());
			content.append("\n");
			content.append(universe.text.get("MST_YOUR_FLEET").getValue());
			content.append("$g");
			content.append(location.getName());
			content.append("$");
			content.append(universe.text.get("MST_AT").getValue());
			content.append(fleet.getPlanet().getName());
			content.append(universe.text.get("MST_DESTROYED_BY_ATTACKING_FLEET").getValue());
			content.append("$R");
			content.append(fleet.getName());
			content.append("$");
			content.append(universe.text.get("MST_PERIOD").getValue());
			content.append("\n\n");
			content.append(universe.text.get("MST_YOUR_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getDefenderCasualties(), content);
			content.append("\n\n");
			content.append(universe.text.get("MST_ENEMY_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getAttackerCasualties(), content);
		} else if (to.equals(location.owner) && result.isDraw() && location.isFleet()) {
			subject = universe.text.get("MST_PASSIVE_DRAW_FLEET").getValue();
			content.append(universe.text.get("MST_ENEMY").getValue());
			content.append(fleet.owner.getName());
			content.append("\n");
			content.append(universe.text.get("MST_YOUR_FLEET").getValue());
			content.append("$g");
			content.append(location.getName());
			content.append("$");
			content.append(universe.text.get("MST_AT").getValue());
			content.append(fleet.getPlanet().getName());
			content.append(universe.text.get("MST_ATTACKED_BY_FLEET").getValue());
			content.append("$r");
			content.append(fleet.getName());
			content.append("$");
			content.append(universe.text.get("MST_DRAW").getValue());
			content.append("\n\n");
			content.append(universe.text.get("MST_YOUR_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getDefenderCasualties(), content);
			content.append("\n\n");
			content.append(universe.text.get("MST_ENEMY_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getAttackerCasualties(), content);
		} else if (to.equals(fleet.owner) && result.isAttackerWon() && location.isPlanet()) {
			subject = universe.text.get("MST_ACTIVE_VICTORY_PLANET").getValue();
			content.append(universe.text.get("MST_ENEMY").getValue());
			content.append(location.owner.getName());
			content.append("\n");
			content.append(universe.text.get("MST_YOUR_FLEET").getValue());
			content.append("$G");
			content.append(fleet.getName());
			content.append("$");
			content.append(universe.text.get("MST_DEFEATED_PLANET").getValue());
			content.append("$r");
			content.append(location.getName());
			content.append("$"); 
			content.append(universe.text.get("MST_PERIOD").getValue());
			content.append("\n\n");
			content.append(universe.text.get("MST_YOUR_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getAttackerCasualties(), content);
			content.append("\n\n");
			content.append(universe.text.get("MST_ENEMY_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getDefenderCasualties(), content);
		} else if (to.equals(fleet.owner) && result.isDefenderWon() && location.isPlanet()) {
			subject = universe.text.get("MST_ACTIVE_DEFEAT_PLANET").getValue();
			content.append(universe.text.get("MST_ENEMY").getValue());
			content.append(location.owner.getName());
			content.append("\n");
			content.append(universe.text.get("MST_YOUR_FLEET").getValue());
			content.append("$g");
			content.append(fleet.getName());
			content.append("$");
			content.append(universe.text.get("MST_DESTROYED_BY_PLANET").getValue());
			content.append("$R");
			content.append(location.getName());
			content.append("$"); 
			content.append(universe.text.get("MST_PERIOD").getValue());
			content.append("\n\n");
			content.append(universe.text.get("MST_YOUR_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getAttackerCasualties(), content);
			content.append("\n\n");
			content.append(universe.text.get("MST_ENEMY_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getDefenderCasualties(), content);
		} else if (to.equals(fleet.owner) && result.isDraw() && location.isPlanet()) {
			subject = universe.text.get("MST_ACTIVE_DRAW_PLANET").getValue();
			content.append(universe.text.get("MST_ENEMY").getValue());
			content.append(location.owner.getName());
			content.append("\n");
			content.append(universe.text.get("MST_YOUR_FLEET").getValue());
			content.append("$g");
			content.append(fleet.getName());
			content.append("$");
			content.append(universe.text.get("MST_ATTACKED_PLANET").getValue());
			content.append("$r");
			content.append(location.getName());
			content.append("$"); 
			content.append(universe.text.get("MST_DRAW").getValue());
			content.append("\n\n");
			content.append(universe.text.get("MST_YOUR_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getAttackerCasualties(), content);
			content.append("\n\n");
			content.append(universe.text.get("MST_ENEMY_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getDefenderCasualties(), content);
		} else if (to.equals(location.owner) && result.isDefenderWon() && location.isPlanet()) {
			subject = universe.text.get("MST_PASSIVE_VICTORY_PLANET").getValue();
			content.append(universe.text.get("MST_ENEMY").getValue());
			content.append(fleet.owner.getName());
			content.append("\n");
			// The defender of a planet is addressed with MST_YOUR_PLANET instead of
			// MST_YOUR_FLEET.
			content.append(universe.text.get("MST_YOUR_PLANET").getValue());
			content.append("$G");
			content.append(location.getName());
			content.append("$");
			content.append(universe.text.get("MST_DEFEATED_ATTACKING_FLEET").getValue());
			content.append("$r");
			content.append(fleet.getName());
			content.append("$");
			content.append(universe.text.get("MST_PERIOD").getValue());
			content.append("\n\n");
			content.append(universe.text.get("MST_YOUR_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getDefenderCasualties(), content);
			content.append("\n\n");
			content.append(universe.text.get("MST_ENEMY_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getAttackerCasualties(), content);
		} else if (to.equals(location.owner) && result.isAttackerWon() && location.isPlanet()) {
			subject = universe.text.get("MST_PASSIVE_DEFEAT_PLANET").getValue();
			content.append(universe.text.get("MST_ENEMY").getValue());
			content.append(fleet.owner.getName());
			content.append("\n");
			content.append(universe.text.get("MST_YOUR_PLANET").getValue());
			content.append("$g");
			content.append(location.getName());
			content.append("$");
			content.append(universe.text.get("MST_CAPTURED_BY_ATTACKING_FLEET").getValue());
			content.append("$R");
			content.append(fleet.getName());
			content.append("$"); 
			content.append(universe.text.get("MST_PERIOD").getValue());
			content.append("\n\n");
			content.append(universe.text.get("MST_YOUR_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getDefenderCasualties(), content);
			content.append("\n\n");
			content.append(universe.text.get("MST_ENEMY_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getAttackerCasualties(), content);
		} else if (to.equals(location.owner) && result.isDraw() && location.isPlanet()) {
			subject = universe.text.get("MST_PASSIVE_DRAW_PLANET").getValue();
			content.append(universe.text.get("MST_ENEMY").getValue());
			content.append(fleet.owner.getName());
			content.append("\n");
			content.append(universe.text.get("MST_YOUR_PLANET").getValue());
			content.append("$g");
			content.append(location.getName());
			content.append("$");
			content.append(universe.text.get("MST_ATTACKED_BY_FLEET").getValue());
			content.append("$r");
			content.append(fleet.getName());
			content.append("$"); 
			content.append(universe.text.get("MST_DRAW").getValue());
			content.append("\n\n");
			content.append(universe.text.get("MST_YOUR_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getDefenderCasualties(), content);
			content.append("\n\n");
			content.append(universe.text.get("MST_ENEMY_LOSSES").getValue());
			content.append("\n");
			showCasualties(result.getAttackerCasualties(), content);
		}
		
		// Each call sends exactly one system message to the given recipient, so informing both
		// sides takes one call per owner.
		sendSystemMessage(to, subject, content.toString());
	}
	
	/**
	 * Appends one line for each building or unit type with a positive count, in the order of
	 * universe.getBuildingOrUnits() rather than the map's order. Types that are missing from the
	 * map, or whose count is zero or below, are skipped, and types not in the universe list never
	 * appear. For a map holding 3 of a unit named Fighter, the line is "  - 3x Fighter" followed
	 * by a newline; an empty map appends nothing.
	 */
	private void showCasualties(Map<BuildingOrUnit, Long> casualties, StringBuilder content) {
		for (BuildingOrUnit bou : universe.getBuildingOrUnits()) {
			Long count = casualties.get(bou);
			// The null test comes first because count>0 unboxes the Long and would throw on a
			// missing entry.
			if (count!=null && count>0) {
				// at least one building or unit of this type has been lost
				content.append("  - ");
				content.append(Long.toString(count));
				content.append("x ");
				content.append(bou.getName().getValue());
				content.append("\n");
			}
		}
		
	}
	/**
	 * Returns the number of unread messages for a player.
	 * @param owner the player
	 * @return the number of unread messages
	 */
	public int countUnreadMessages(Player owner) {
		// Counts messages whose read flag is false; a player with no list gets 0. New messages
		// start unread, so each send raises the count by one until setRead(true) is called on that
		// message.
		synchronized (messages) {
			List<Message> list = messages.get(owner);
			int total = 0;
			if (list==null) {
				total = 0;
			} else {
				for (Message msg : list) {
					if (!msg.read) { total++; }
				}
			}
			return total;
		}
	}
	/**
	 * Returns a message by its unique id for a player.
	 * @param player the player
	 * @param id unique id of message
	 * @return the message
	 */
	public Message getMessage(Player player, int id) {
		synchronized (messages) {
			// This local list shadows the messages field; it is fetched through the unmodifiable
			// view but is the same list stored in the map. The search is linear and returns the
			// first message with the id, or null when the player has no list or no message
			// matches.
			List<Message> messages = getMessages().get(player);
			if (messages!=null) {
				for (Message msg : messages) {
					if (msg.getId()==id) { return msg; }
				}
				return null;
			} else {
				return null;
			}
		}
	}
	/**
	 * Deletes a message by its unique id from the service for some player.
	 * @param player the player
	 * @param id unique id of message
	 * @return true, if message has been deleted, false if message could not be found
	 */
	public boolean deleteMessage(Player player, int id) {
		synchronized (messages) {
			// The list comes from the unmodifiable view but is the stored, modifiable list itself,
			// so removing from it changes the inbox. remove(i) uses the index form, only the first
			// message with the id is removed, and an emptied list stays in the map.
			List<Message> messages = getMessages().get(player);
			if (messages!=null) {
				int i = -1;
				for (int x=0; x<messages.size(); x++) {
					if (messages.get(x).getId()==id) {
						i = x;
						break;
					}
				}
				if (i>-1) {
					messages.remove(i);
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * One inbox entry. As an inner class, each instance is bound to the enclosing MessageService,
	 * whose game and universe the constructors with arguments read. The no-argument constructor
	 * reads neither and is used by load, which then fills every field from the stream.
	 */
	public class Message implements Identifiable, Permeable {
		protected String subject = "";
		protected String content = "";
		protected Player sender = null;
		protected boolean systemMessage = false;
		/**
		 * Game time at creation, copied from game.time; read starts false, so a new message counts
		 * as unread.
		 */
		protected long time;
		protected boolean read;
		/**
		 * Drawn from universe.getUniqueId() on creation, or read back by load; equals and hashCode
		 * depend on it alone.
		 */
		protected int id;
		
		protected Message() {
			
		}
		/**
		 * Constructor for a new message from a user.
		 * @param subject subject
		 * @param content content
		 * @param sender sender
		 */
		public Message(String subject, String content, Player sender) {
			this.subject = subject;
			this.content = content;
			this.sender = sender;
			this.time = game.time;
			id = universe.getUniqueId();
		}
		/**
		 * Constructor for a new system message.
		 * @param subject subject
		 * @param content content
		 * @param systemMessage is this a system message? ({@link #sender} is null)
		 */
		public Message(String subject, String content, boolean systemMessage) {
			// The system flag is set only after the chained constructor has already stamped the
			// time and id.
			this(subject,content,null);
			this.systemMessage = systemMessage;
		}
		/* (non-Javadoc)
		 * @see Identifiable#getName(java.lang.String)
		 */
		@Override
		public String getName(String lang) {
			// we do not support languages here ...
			return subject;
		}
		/**
		 * Returns the subject.
		 * @return subject
		 */
		public String getSubject() {
			return subject;
		}
		/**
		 * Sets the subject.
		 * @param subject new subject
		 */
		public void setSubject(String subject) {
			this.subject = subject;
		}
		/**
		 * Returns the content.
		 * @return content
		 */
		public String getContent() {
			return content;
		}
		/**
		 * Sets the content.
		 * @param content new content
		 */
		public void setContent(String content) {
			this.content = content;
		}
		/**
		 * Returns the sender.
		 * @return sender (may be null for system message)
		 */
		public Player getSender() {
			return sender;
		}
		/**
		 * Sets the sender.
		 * @param sender the new sender
		 */
		public void setSender(Player sender) {
			this.sender = sender;
		}
		/**
		 * Is this a system message?
		 * @return true, if system message.
		 */
		public boolean isSystemMessage() {
			return systemMessage;
		}
		/**
		 * Sets the system message status.
		 * @param systemMessage is this a system message?
		 */
		public void setSystemMessage(boolean systemMessage) {
			this.systemMessage = systemMessage;
		}
		/**
		 * Returns the game time when this message has been sent.
		 * @return time
		 */
		public long getTime() {
			return time;
		}
		/**
		 * Returns the status of the message (read)
		 * @return read status
		 */
		public boolean isRead() {
			return read;
		}
		/**
		 * Sets the read status.
		 * @param read new read status
		 */
		public void setRead(boolean read) {
			this.read = read;
		}
		/* (non-Javadoc)
		 * @see Identifiable#getId()
		 */
		@Override
		public int getId() {
			return id;
		}
		/**
		 * Returns the hashcode.
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Consistent with equals, which compares only the id.
			return getId();
		}
		/**
		 * Equality is based upon equality of identifiers.
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Requires the exact runtime class, so a Message never equals an object of another
			// Identifiable type even with the same id; after this check the cast below always
			// succeeds.
			if (getClass() != obj.getClass())
				return false;
			final Identifiable other = (Identifiable) obj;
			if (getId() != other.getId())
				return false;
			return true;
		}
		/* (non-Javadoc)
		 * @see net.obvitro.utils.io.Permeable#save(java.io.DataOutputStream)
		 */
		@Override
		public void save(DataOutputStream out) throws IOException {
			// Record layout: int id, then subject and content as modified UTF-8, then a boolean
			// presence flag followed by the sender's int id only when a sender exists, then the
			// system flag, the long time and the read flag. writeUTF throws UTFDataFormatException
			// if a string encodes to more than 65535 bytes.
			out.writeInt(id);
			out.writeUTF(subject);
			out.writeUTF(content);
			if (sender==null) {
				out.writeBoolean(false);
			} else {
				out.writeBoolean(true);
				out.writeInt(sender.getId());
			}
			out.writeBoolean(systemMessage);
			out.writeLong(time);
			out.writeBoolean(read);
		}
		/* (non-Javadoc)
		 * @see net.obvitro.utils.io.Permeable#load(java.io.DataInputStream)
		 */
		@Override
		public void load(DataInputStream in) throws IOException {
			// Reads fields in exactly the order save writes them; a change to either must be
			// mirrored in the other, or every later record in the stream shifts.
			id = in.readInt();
			subject = in.readUTF();
			content = in.readUTF();
			// The sender is a placeholder Player built only from its id until finish replaces it
			// with the game's player that has that id.
			if (in.readBoolean()) { sender = new Player(in.readInt()); } else { sender = null; }
			systemMessage = in.readBoolean();
			time = in.readLong();
			read = in.readBoolean();
		}
		/* (non-Javadoc)
		 * @see net.obvitro.utils.io.Permeable#finish(net.obvitro.games.sot.model.Universe, net.obvitro.games.sot.model.Game)
		 */
		@Override
		public void finish(Universe universe, Game game) {
			// Only a present sender is resolved; system messages keep a null sender.
			if (sender != null) {
				sender = game.getPlayerById(sender.getId());
			}
		}
		
	}
	/**
	 * Loads class from a stream.
	 * @see net.obvitro.utils.io.Permeable#load(java.io.DataInputStream)
	 */
	@Override
	public void load(DataInputStream in) throws IOException {
		// Drops the existing inboxes first, so the result holds only what the stream contains.
		messages.clear();
		
		// Stream layout: a player count, then for each player an int id, a message count and that
		// many Message records.
		int size = in.readInt();
		for (int i=0;i<size;i++) {
			// Until finish runs, the map keys are these placeholders built from an id rather than
			// the game's players.
			Player player = new Player(in.readInt());
			int size2 = in.readInt();
			List<Message> list = new ArrayList<Message>(size2);
			for (int j=0; j<size2;j++) {
				// Uses the no-argument constructor, which needs no universe or game, because those
				// are not attached until finish.
				Message m = new Message();
				m.load(in);
				list.add(m);
			}
			messages.put(player, list);
		}
		
	}

	/**
	 * Finishes loading class.
	 * @see net.obvitro.utils.io.Permeable#finish(net.obvitro.games.sot.model.Universe, net.obvitro.games.sot.model.Game)
	 */
	@Override
	public void finish(Universe universe, Game game) {
		// Attaches the transient references first, because the Message constructors and the notice
		// builders need them.
		this.universe = universe;
		this.game = game;
		
		// The keys are copied into a separate list because the loop modifies the map; removing and
		// putting while iterating keySet directly would throw ConcurrentModificationException.
		List<Identifiable> list = new ArrayList<Identifiable>();
		list.addAll(messages.keySet());
		for (Identifiable id : list) {
			List<Message> m = messages.get(id);
			// Removing before putting matters: if the resolved player equals the placeholder key,
			// putting first and then removing would drop the inbox.
			messages.remove(id);
			messages.put(game.getPlayerById(id.getId()), m);
			for (Message msg : m) {
				msg.finish(universe, game);
			}
		}
		IDPlaceholder.clearNull(messages);
	}
	/**
	 * Saves class to a stream.
	 * @see net.obvitro.utils.io.Permeable#save(java.io.DataOutputStream)
	 */
	@Override
	public void save(DataOutputStream out) throws IOException {
		// Writes entries in HashMap iteration order, and load accepts them in any order; the
		// per-player layout must match what load reads. Like the send methods, this takes the map
		// lock.
		synchronized (messages) {
			out.writeInt(messages.size());
			for (Player player : messages.keySet()) {
				out.writeInt(player.getId());
				out.writeInt(messages.get(player).size());
				for (Message msg : messages.get(player)) {
					msg.save(out);
				}
			}
		}
	}


}

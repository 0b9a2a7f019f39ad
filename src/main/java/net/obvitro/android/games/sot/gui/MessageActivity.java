/*
 * Opens one message for the current player, marks it read, and shows its sender, time, subject and
 * content with a delete button. The message id arrives as a string in the "result" extra and is
 * looked up through the game's MessageService. The found message is kept in a static field that
 * the delete listener reads back.
 */
package net.obvitro.android.games.sot.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.obvitro.android.games.sot.R;
import net.obvitro.android.games.sot.views.GameActivity;
import net.obvitro.games.sot.model.EventManager;
import net.obvitro.games.sot.model.MessageService;
import net.obvitro.utils.Common;
import net.obvitro.utils.StringUtils;

/**
 * "Message screen"
 *
 */
public class MessageActivity extends GameActivity {

  /**
   * Static, and read by the delete listener as MessageActivity.message after this screen is set
   * up.
   */
  private static MessageService.Message message;

  /**
   * Trigger the GUI event of this screen.
   */
  @Override
  protected void onResume() {
    super.onResume();
    // Fires this screen's GUI event for the current player every time the screen returns to the
    // foreground.
    Common.game.triggerGUIEvent(Common.game.getPlayers().get(Common.playerIndex), EventManager.onEnterMessage);
  }

  /**
   * Initialization
   */
  @Override
  protected void initialiseViews() {

    // Set layout
    this.setContentView(R.layout.activity_message);

    // Initialize header
    Common.initHeader(this, R.drawable.screens_message_medium, this.getTitle().toString(), (ViewGroup) this.findViewById(R.id.message_root), this.findViewById(R.id.message_title_placeholder), R.layout.title_fragment, R.string.messages1, R.string.system, true, false);

    // Get id
    Integer messageId = Common.parseInt(this.getIntent().getStringExtra("result"));
    // Common.parseInt gives null for a missing or non-numeric extra; then no lookup happens and
    // the field keeps whatever it held.
    if (messageId != null) {
      message = Common.game.getMessageService().getMessage(Common.game.getPlayers().get(Common.playerIndex), messageId);
    }

    // Message found?
    if (message != null) {
      // Mark read
      message.setRead(true);

      // Initialize GUI
      View.OnClickListener messageButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
          if (v.getId() == R.id.message_delete) {
            // Deletes through the service for the current player, then leaves the history and
            // closes the screen since the shown message is gone.
            Common.game.getMessageService().deleteMessage(Common.game.getPlayers().get(Common.playerIndex), MessageActivity.message.getId());
            Common.unregisterHistory(MessageActivity.this);
            MessageActivity.this.finish();
          }
        }
      };
      this.findViewById(R.id.message_delete).setOnClickListener(messageButtonClickListener);
      Common.makeLongClickable(this, this.findViewById(R.id.message_delete));
      // System messages show the localized "system" label, messages without a sender show "?", and
      // others show the sender's name; system messages also get the delete button disabled further
      // down.
      if (message.isSystemMessage()) {
        ((TextView) this.findViewById(R.id.message_from)).setText(this.getString(R.string.system));
      }
      else if (message.getSender() == null) {
        ((TextView) this.findViewById(R.id.message_from)).setText("?");
      }
      else {
        ((TextView) this.findViewById(R.id.message_from)).setText(message.getSender().getName());
      }
      ((TextView) this.findViewById(R.id.message_date)).setText(StringUtils.process(this, Long.toString(message.getTime()) + " $Iicons_time_small$"));
      ((TextView) this.findViewById(R.id.message_subject)).setText(message.getSubject());
      ((TextView) this.findViewById(R.id.message_content)).setText(StringUtils.process(this, message.getContent()));

      // Disable delete button for system messages
      this.findViewById(R.id.message_delete).setEnabled(!message.isSystemMessage());
    }

    // Update GUI
    this.updateHeader();
  }

  /**
   * Update the GUI.
   * Method is called when state changed.
   */
  @Override
  protected void updateInformation() {
    // Only the header is refreshed on state changes; the message fields are filled once in
    // initialiseViews.
    this.updateHeader();
  }
}

/*
 * Shows a titled message to the user, plain or as tutorial.
 */
package net.obvitro.utils.dataflow;

public interface Messageable {
	
	public abstract void showMessage(String title, String message);
	public abstract void showTutorialMessage(String title, String message);

}

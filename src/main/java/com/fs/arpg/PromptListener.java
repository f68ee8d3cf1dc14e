package com.fs.arpg;

/**
 * Listener of a DialogBox prompt: onYes and onNo for its two rows, and the script that waits for the box's result.
 */
public interface PromptListener {

	void onYes();
	void onNo();
   /**
    * The script that the box's result is handed to.
    */
   Script getWaitingScript();
}

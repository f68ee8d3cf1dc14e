package com.fs.arpg;

/**
 * Screen contract: enter and exit hooks, plus the entity returned by getWaitingScript().
 */
public interface PromptListener {

	void onYes();
	void onNo();
   Script getWaitingScript();
}

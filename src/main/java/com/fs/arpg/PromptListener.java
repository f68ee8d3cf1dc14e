package com.fs.arpg;

/**
 * Screen contract: enter and exit hooks, plus the entity returned by getTransition().
 */
public interface PromptListener {

	void enter();
	void exit();
   Script getTransition();
}

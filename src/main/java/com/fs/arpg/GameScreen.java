package com.fs.arpg;

/**
 * Screen contract: enter and exit hooks, plus the entity returned by getTransition().
 */
public interface GameScreen {

	void enter();
	void exit();
   NamedEntity getTransition();
}

/*
 * Parameterless action interface with a single run method.
 */
package com.pelbevio.chat;

public interface IEvent {
	void run();
}

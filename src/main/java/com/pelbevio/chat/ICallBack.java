/*
 * Single-method callback that takes an untyped result; CwChatWorker passes it either a Boolean or
 * a path String.
 */
package com.pelbevio.chat;

public interface ICallBack {
	boolean onPostExecute(Object obj);
}

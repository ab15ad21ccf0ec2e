/*
 * Stand-in for the phone vendor's push client: the state a request ended in, 0 on success.
 */
package com.vivo.push;

public interface IPushActionListener {
	void onStateChanged(int state);
}

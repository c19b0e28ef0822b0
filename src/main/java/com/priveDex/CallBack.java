/*
 * Callback with one method that passes an integer code and an untyped payload.
 */
package com.priveDex;

/**
 * Callback that the screens, services and mail parts hand each other: an id that tells what
 * happened (the callers' own codes) and the data that goes with it.
 */
public interface CallBack {
	void call(int id, Object data);
}

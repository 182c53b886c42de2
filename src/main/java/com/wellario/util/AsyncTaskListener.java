/*
 * Callback for the result of an asynchronous task; the result is untyped, so receivers cast it.
 */
package com.wellario.util;

public interface AsyncTaskListener {

	void asyncTaskFinished(Object result);

}

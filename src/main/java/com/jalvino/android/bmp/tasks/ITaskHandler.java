/*
 * Single callback that every task here reports to, keyed by a Config task code, with an untyped
 * result.
 */
package com.jalvino.android.bmp.tasks;

public interface ITaskHandler {

	public void taskHandler(final int transactionId, Object result);
}

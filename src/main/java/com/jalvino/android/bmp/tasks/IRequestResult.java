/*
 * Callback contract that delivers a status, an identifier and a token together in one call.
 */
package com.jalvino.android.bmp.tasks;

public interface IRequestResult {

    public void onResult(int status, int identifier, String token);
}

/*
 * Concrete GCM intent service; all behaviour comes from GCMIntentServiceBase.
 */
package com.jalvino.android.bmp.full;

import com.jalvino.android.bmp.services.GCMIntentServiceBase;

public class GCMIntentService extends GCMIntentServiceBase {}

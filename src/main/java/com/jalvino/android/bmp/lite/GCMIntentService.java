/*
 * Empty subclass that places GCMIntentServiceBase in this lite package, adding nothing to it.
 */
package com.jalvino.android.bmp.lite;

import com.jalvino.android.bmp.services.GCMIntentServiceBase;

public class GCMIntentService extends GCMIntentServiceBase
{

}

/*
 * Subclasses GCMIntentServiceBase under this package, inheriting all behaviour unchanged.
 */
package com.jalvino.bemobi.bmap;

import com.jalvino.android.bmp.services.GCMIntentServiceBase;

public class GCMIntentService extends GCMIntentServiceBase{
}

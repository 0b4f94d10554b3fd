/*
 * Subclasses GCMIntentServiceBase under this package, inheriting all behaviour unchanged.
 */
package com.jalvino.samsung.bmap.pro;

import com.jalvino.android.bmp.services.GCMIntentServiceBase;

public class GCMIntentService extends GCMIntentServiceBase{
}

/*
 * Declares an empty service class in this package that adds nothing to EmptyService.
 */
package com.jalvino.amazon.bmap;

import com.jalvino.android.bmp.services.EmptyService;

public class GCMIntentService extends EmptyService {
}

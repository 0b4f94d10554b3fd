/*
 * Serializable holder for a banner's id, title and body text.
 */
package com.jalvino.android.bmp.holders;

import java.io.Serializable;

public class Banner implements Serializable {
	public String id;
	public String title;
	public String body;
}

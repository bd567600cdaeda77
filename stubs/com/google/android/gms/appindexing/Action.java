// Stand-in for the Play services app indexing action: carries nothing.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

	public static final String TYPE_VIEW = "view";

	public static Action newAction(String type, String title, Uri webUri, Uri appUri) {
		return new Action();
	}
}

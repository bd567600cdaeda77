// Stand-in for the support library's RenderScript context, which is not served: the scripts in
// this folder run on the CPU, so the context holds nothing.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

	public static RenderScript create(Context context) {
		return new RenderScript();
	}
}

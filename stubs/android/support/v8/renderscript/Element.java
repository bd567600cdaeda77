// Stand-in for the support library's RenderScript element: every allocation here is RGBA, 8 bits
// a channel.
package android.support.v8.renderscript;

public class Element {

	public static Element U8_4(RenderScript renderScript) {
		return new Element();
	}
}

// A stand-in for the RenderScript support library's Element (not served from Maven Central).
// No RenderScript context can be created (see RenderScript), so this fails too.
package android.support.v8.renderscript;

public class Element {

	private Element() {
	}

	public static Element U8_4(RenderScript rs) {
		throw new RSRuntimeException("RenderScript is not available");
	}
}

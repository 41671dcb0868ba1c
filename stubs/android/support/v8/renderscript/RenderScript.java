// A stand-in for the RenderScript support library's RenderScript context (not served from Maven
// Central). No RenderScript runtime exists here, so create() fails the way it does on a device
// without one, and callers take their software path.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

	private RenderScript() {
	}

	public static RenderScript create(Context context) {
		throw new RSRuntimeException("RenderScript is not available");
	}
}

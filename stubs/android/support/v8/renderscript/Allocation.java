// A stand-in for the RenderScript support library's Allocation (not served from Maven Central).
// No RenderScript context can be created (see RenderScript), so every call fails.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

	public static final int USAGE_SCRIPT = 1;

	public enum MipmapControl {
		MIPMAP_NONE
	}

	private Allocation() {
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
		throw new RSRuntimeException("RenderScript is not available");
	}

	public static Allocation createTyped(RenderScript rs, Type type) {
		throw new RSRuntimeException("RenderScript is not available");
	}

	public Type getType() {
		throw new RSRuntimeException("RenderScript is not available");
	}

	public void destroy() {
		throw new RSRuntimeException("RenderScript is not available");
	}

	public void copyTo(Bitmap bitmap) {
		throw new RSRuntimeException("RenderScript is not available");
	}
}

// A stand-in for the RenderScript support library's ScriptIntrinsicBlur (not served from Maven
// Central). No RenderScript context can be created (see RenderScript), so every call fails.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

	private ScriptIntrinsicBlur() {
	}

	public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
		throw new RSRuntimeException("RenderScript is not available");
	}

	public void setRadius(float radius) {
		throw new RSRuntimeException("RenderScript is not available");
	}

	public void setInput(Allocation input) {
		throw new RSRuntimeException("RenderScript is not available");
	}

	public void destroy() {
		throw new RSRuntimeException("RenderScript is not available");
	}

	public void forEach(Allocation output) {
		throw new RSRuntimeException("RenderScript is not available");
	}
}

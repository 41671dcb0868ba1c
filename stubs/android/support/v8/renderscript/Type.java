// A stand-in for the RenderScript support library's Type (not served from Maven Central).
// No RenderScript context can be created (see RenderScript), so none exists.
package android.support.v8.renderscript;

public class Type {

	private Type() {
	}
}

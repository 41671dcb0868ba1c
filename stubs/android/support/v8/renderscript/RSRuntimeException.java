// A stand-in for the RenderScript support library's RSRuntimeException (not served from Maven
// Central). Thrown by every call of this stand-in: there is no RenderScript runtime here.
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {

	public RSRuntimeException(String message) {
		super(message);
	}
}

/*
 * Builds a font query from a name, a weight and an italic flag, with width fixed at 100 and best
 * effort on, and sends it as a FontRequest through FontsContractCompat. requestFont returns at
 * once and the result reaches the caller's callback. Requests are handled through a handler on one
 * background thread, started lazily and shared by all of them. loadTypeface instead fetches and
 * builds the typeface on the calling thread, returning null after reporting any exception.
 * FontQuery is a small builder that turns the fields that were set into the query string.
 */
package com.ixneren.common.android.textrendering;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.provider.FontRequest;
import android.support.v4.provider.FontsContractCompat;
import android.support.v4.provider.FontsContractCompat.FontRequestCallback;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ErrorReporter;

/**
 * Download Google fonts
 */
public class GoogleFonts {

    /**
     * Created on the first getInstance call.
     */
    private static GoogleFonts instance;
    private static final String TAG = GoogleFonts.class.getSimpleName();
	
	/**
	 * Background handler for requestFont; getHandler creates it on first use and then reuses it.
	 */
	private Handler handler = null;

	public static GoogleFonts getInstance() {
		if (instance == null) {
			instance = new GoogleFonts();
		}

		return instance;
	}

    /**
     * Builds the query and passes the request to FontsContractCompat, which reports the outcome
     * through callback. A weight outside 1..999 makes setWeight throw IllegalArgumentException
     * before anything is sent. For example, ("Roboto", 700, true) gives the query
     * name=Roboto&weight=700&width=100.0&italic=1.0&besteffort=true.
     */
    public void requestFont(Context context, String font, int weight, boolean italic, FontRequestCallback callback) {
        FontQuery query = new FontQuery(font)
                .setWidth(100)
                .setWeight(weight)
                .setItalic(italic)
                .setBestEffort(true);

        String queryString = query.build();

        AppLog.d(TAG, "Requesting a font. Query: " + queryString);
        // Provider authority and package, then the query, then the certificate array resource used
        // to verify the provider.
        FontRequest request = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                queryString,
                R.array.com_google_android_gms_fonts_certs);
        FontsContractCompat.requestFont(context, request, callback, getHandler());
    }

    /**
     * Builds the same query as requestFont, but fetches and builds on the calling thread. Any
     * exception from the fetch or build is reported and null is returned. Weight is checked before
     * the try, so an out-of-range weight still throws.
     */
    public Typeface loadTypeface(Context context, String font, int weight, boolean italic) {
        FontQuery query = new FontQuery(font)
                .setWidth(100)
                .setWeight(weight)
                .setItalic(italic)
                .setBestEffort(true);

        String queryString = query.build();

        AppLog.d(TAG, "Requesting a font. Query: " + queryString);
        FontRequest request = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                queryString,
                R.array.com_google_android_gms_fonts_certs);

        Typeface typeface = null;
        try {
            // Passing null as the cancellation signal means the fetch and build can't be
            // cancelled.
            FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, request);
            typeface = FontsContractCompat.buildTypeface(context, null, result.getFonts());
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }

        return typeface;
    }

    /**
     * Builds a font provider query string.
     */
    private static class FontQuery {

        private String name;

        /**
         * Boxed fields stay null until set, and build leaves out the null ones; italic is left out
         * while false.
         */
        private Float width = null;
        private Integer weight = null;
        private boolean italic = false;
        private Boolean bestEffort = null;

        FontQuery(String name) {
            this.name = name;
        }

        /**
         * Both bounds are exclusive, so 0 and 1000 each throw.
         */
        FontQuery setWidth(float width) {
            if (width <= 0 || width >= 1000) {
                throw new IllegalArgumentException("Width must be between 0 and 1000 (exclusive)");
            }
            this.width = width;
            return this;
        }

        FontQuery setWeight(int weight) {
            if (weight <= 0 || weight >= 1000) {
                throw new IllegalArgumentException("Weight must be between 0 and 1000 (exclusive)");
            }
            this.weight = weight;
            return this;
        }

        FontQuery setItalic(boolean italic) {
            this.italic = italic;
            return this;
        }

        FontQuery setBestEffort(boolean bestEffort){
            this.bestEffort = bestEffort;
            return this;
        }

        /**
         * With nothing set, the query is the bare name. Otherwise it is name= followed by each set
         * field, joined with &. Width prints as a float (100 becomes 100.0), and italic is written
         * as 1.0.
         */
        String build() {
            String queryString;
            if (weight == null && width == null && !italic && bestEffort == null) {
                queryString = name;
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("name=").append(name);

                if (weight != null) {
                    sb.append("&weight=").append(weight);
                }

                if (width != null) {
                    sb.append("&width=").append(width);
                }

                if (italic) {
                    sb.append("&italic=").append(1f);
                }

                if (bestEffort != null) {
                    sb.append("&besteffort=").append(bestEffort);
                }

                queryString = sb.toString();
            }
            return queryString;
        }
    }

	/**
	 * The first call starts a thread named "fonts" and binds the handler to its looper; that
	 * thread keeps running and serves later requests.
	 */
	private Handler getHandler() {
        if (handler == null) {
			HandlerThread handlerThread = new HandlerThread("fonts");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());
		}
		return handler;
	}

}

/*
 * Picks a Typeface for a language from registered rules, loads it from app assets at most once,
 * and applies it to a Paint or to every TextView under a view. A lazily created singleton holds
 * the rules, a cache of loaded typefaces keyed by asset path, the paths that failed to load, and a
 * scope derived from the last locale seen. Each lookup refreshes that scope from the context's
 * configuration first, then walks the rules in the order they were added.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FontManager {
	private static FontManager instance = null;
	private Map<String, Typeface> typefaces;
	private Set<String> failedPaths;
	private List<FontRule> rules;
	private Locale locale;
	private FontScope currentScope;
	
	public enum FontScope {
		ANY,
		LATIN
	}
	
	private class FontRule{
		private FontScope scope;
		private String language;
		private String fontPath;
		FontRule(String fontPath, FontScope scope, String language) {
			this.fontPath = fontPath;
			this.scope = scope;
			this.language = language;
		}
	}
	
	private FontManager() {
		typefaces = new HashMap<String, Typeface>();
		failedPaths = new HashSet<String>();
		rules = new ArrayList<FontRule>();
		locale = null;
	}
	
	synchronized public static FontManager getInstance() {
		if(instance == null) {
			instance = new FontManager();
		}
		return instance;
	}
	
	/**
	 * Order matters, because findTypeface takes the first rule that applies to a language.
	 */
	public void addRule(String fontPath, FontScope scope, String language) {
		rules.add(new FontRule(fontPath, scope, language));
	}
	
	/**
	 * When no rule applies or loading fails, the Paint keeps its current typeface.
	 */
	public void applyToPaint(Paint paint, Context context, String language) {
		Typeface typeface = findTypeface(context, language);
		if(typeface != null) {
			paint.setTypeface(typeface);
		}
	}
	
	public void applyToView(View v, String language) {
		Typeface typeface = findTypeface(v.getContext(), language);
		if(typeface != null) {
			applyTypefaceRecursively(v, typeface);
		}
	}
	
	private void applyTypefaceRecursively(View v, Typeface typeface) {
		// Any TextView subclass gets the typeface; ViewGroups are walked depth first, and other
		// views are skipped.
		if(v instanceof TextView) {
			((TextView)v).setTypeface(typeface);
		} else if( v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)v;
			for(int i=0; i<vg.getChildCount(); i++) {
				applyTypefaceRecursively(vg.getChildAt(i), typeface);
			}
		}
	}
	
	private Typeface findTypeface(Context context, String language) {
		updateScope(context);
		String path = null;
		for(FontRule rule:rules) {
			// An ANY rule applies for its language in every locale. A LATIN rule applies only
			// while the current locale's language is in the Latin list.
			if(rule.language.equals(language)) {
				if(rule.scope == FontScope.ANY) {
					path = rule.fontPath;
					break;
				} else if(currentScope != null) {
					//current scope is not null, let's compare it to the rule
					if(rule.scope == FontScope.LATIN && currentScope == FontScope.LATIN) {
						path = rule.fontPath;
						break;
					}
				}
			}
		}
		
		Typeface typeface = null;
		if(path != null) {
			typeface = typefaces.get(path);
			if(typeface == null) {
				// Paths that failed once return null on later calls without another load attempt.
				if(failedPaths.contains(path)) {
					typeface = null;
				} else {
					try {
						// The result is cached by path, so views sharing a font share one Typeface
						// object.
						typeface = Typeface.createFromAsset(context.getAssets(), path);
						typefaces.put(path, typeface);
					} catch(Throwable tr) {
						failedPaths.add(path);
					}
				}
			}
		}
		return typeface;
	}
	
	private void updateScope(Context context) {
		Locale currentLocal = context.getResources().getConfiguration().locale;
		// The scope is recomputed only when the locale differs from the last one seen.
		if(locale != null && currentLocal.equals(locale)) {
			//locale didn't change, no need to determine scope
			return;
		}
		
		locale = currentLocal;
		
		final String langCodes = "/af/an/ca/hr/cs/da/de/en/es/et/fi/fr/hu/io/it/ga/lv/no/pl/ro/sw/tr/";
		// The language of the locale is taken, so "fr_CA" gives "fr". Each code is wrapped in
		// slashes, so only a whole code matches.
		String lang = currentLocal.getLanguage().toLowerCase();
		if(langCodes.indexOf("/" + lang + "/")>=0) {
			currentScope = FontScope.LATIN;
		} else {
			// Languages outside the list get a null scope, so only ANY rules can apply. For
			// example, "ja" gets no LATIN rule.
			currentScope = null;
		}
	}
}

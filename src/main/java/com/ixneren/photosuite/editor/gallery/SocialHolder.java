/*
 * Holds one process-wide social services instance statically; getSocial returns null until
 * setSocial runs.
 */
package com.ixneren.photosuite.editor.gallery;

public class SocialHolder {
	private static SocialServices social = null;
	
	public static SocialServices getSocial() {
		return social;
	}

	public static void setSocial(SocialServices newService) {
		social = newService;
	}

}

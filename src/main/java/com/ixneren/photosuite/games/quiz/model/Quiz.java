package com.ixneren.photosuite.games.quiz.model;

import com.ixneren.common.Proguard;
import com.ixneren.photosuite.games.Level;

/**
 * One quiz of a Quizzes list, read by Gson. filterLanguages is null or a comma-separated list of
 * language codes, "!"-prefixed to exclude them.
 */
public class Quiz implements Proguard.Keep, Level {
	private String quizId;
	private String filterLanguages;

	public String getQuizId() {
		return quizId;
	}

	public String getFilterLanguages() {
		return filterLanguages;
	}
}

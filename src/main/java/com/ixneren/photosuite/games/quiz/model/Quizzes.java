/*
 * Holds an ordered list of quizzes and exposes it as the levels of a level source. applyFilters
 * swaps the list for only those quizzes whose language filter admits the device's default
 * language. After that call, getQuizzes, getLevels and the id lookups all see the filtered list.
 */
package com.ixneren.photosuite.games.quiz.model;

import com.ixneren.common.Proguard;
import com.ixneren.photosuite.games.Level;
import com.ixneren.photosuite.games.LevelSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Quizzes implements Proguard.Keep, LevelSource {
	private List<Quiz> quizzes = new ArrayList<Quiz>();
	
	public Quizzes() {
		
	}
	
	public Quizzes(final List<Quiz> quizzes) {
		this.quizzes = quizzes;
	}
	
	public List<Quiz> getQuizzes() {
		return quizzes;
	}
	
	public boolean containsQuizId(String quizId) {
		for (Quiz q : quizzes) {
			if (q.getQuizId().equals(quizId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null filter keeps the quiz. A filter starting with "!" excludes the listed languages, and
	 * any other filter lists the only languages allowed. Entries are comma-separated and trimmed.
	 * Example with language "fr": "!de, fr" drops the quiz, "en,fr" keeps it, and "en" drops it.
	 */
	public void applyFilters() {
		String currentLanguage = Locale.getDefault().getLanguage();
		List<Quiz> filteredQuizzes = new ArrayList<Quiz>();
		for (Quiz q : quizzes) {
			String filterLanguage = q.getFilterLanguages();
			boolean shouldInclude = true;
			if (filterLanguage != null) {
				if (filterLanguage.startsWith("!")) {
					shouldInclude = true;
					String language[] = filterLanguage.substring(1).split(",");
					for (String l : language) {
						if (currentLanguage.equals(l.trim())) {
							shouldInclude = false;
							break;
						}
					}
				} else {
					shouldInclude = false;
					String language[] = filterLanguage.split(",");
					for (String l : language) {
						if (currentLanguage.equals(l.trim())) {
							shouldInclude = true;
							break;
						}
					}
				}
			}
			
			if (shouldInclude) {
				filteredQuizzes.add(q);
			}
		}
		
		// A new list is assigned rather than the old one edited, so a list handed to the
		// constructor keeps its contents.
		quizzes = filteredQuizzes;
	}

	@Override
	public List<? extends Level> getLevels() {
		return getQuizzes();
	}

	@Override
	public boolean containsLevelId(String levelId) {
		return containsQuizId(levelId);
	}
}

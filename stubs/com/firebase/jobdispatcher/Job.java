// A stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Job and its builder (the obfuscated member names are
// the ones the app calls).
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job {
	final Class<? extends JobService> service;
	final String tag;
	final boolean recurring;
	final JobTrigger.ExecutionWindowTrigger trigger;
	final Bundle extras;

	private Job(Builder builder) {
		service = builder.service;
		tag = builder.tag;
		recurring = builder.recurring;
		trigger = (JobTrigger.ExecutionWindowTrigger) builder.trigger;
		extras = builder.extras;
	}

	/**
	 * A job of the same tag always replaces the one scheduled before it, and its alarm lasts until the
	 * next boot whatever the lifetime (the app schedules again on boot).
	 */
	public static class Builder {
		private Class<? extends JobService> service;
		private String tag;
		private boolean recurring;
		private JobTrigger trigger;
		private Bundle extras = new Bundle();

		Builder() {
		}

		public Builder setService(Class<? extends JobService> service) {
			this.service = service;
			return this;
		}

		/**
		 * setRecurring.
		 */
		public Builder b(boolean recurring) {
			this.recurring = recurring;
			return this;
		}

		/**
		 * setLifetime.
		 */
		public Builder a(int lifetime) {
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		/**
		 * setReplaceCurrent.
		 */
		public Builder a(boolean replaceCurrent) {
			return this;
		}

		public Builder setTrigger(JobTrigger trigger) {
			this.trigger = trigger;
			return this;
		}

		public Builder setExtras(Bundle extras) {
			this.extras = extras;
			return this;
		}

		/**
		 * build.
		 */
		public Job j() {
			return new Job(this);
		}
	}
}

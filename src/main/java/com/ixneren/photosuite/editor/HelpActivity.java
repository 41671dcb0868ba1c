package com.ixneren.photosuite.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.ixneren.photosuite.lib.R;

/**
 * A tool's help: a page for each of its help layouts, then one for each of its help videos.
 */
public class HelpActivity extends AppCompatActivity {
	private static final String EXTRA_LAYOUTS = "layouts";
	private static final String EXTRA_VIDEOS = "videos";

	/** Either array may be null. */
	public static Intent createIntent(Context context, int[] layouts, String[] videos) {
		return new Intent(context, HelpActivity.class).putExtra(EXTRA_LAYOUTS, layouts).putExtra(EXTRA_VIDEOS, videos);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photosuite_editor_activity_help);
		final int[] layouts = getIntent().getIntArrayExtra(EXTRA_LAYOUTS) != null ? getIntent().getIntArrayExtra(EXTRA_LAYOUTS) : new int[0];
		final String[] videos = getIntent().getStringArrayExtra(EXTRA_VIDEOS) != null ? getIntent().getStringArrayExtra(EXTRA_VIDEOS) : new String[0];
		((ViewPager) findViewById(R.id.help_pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position < layouts.length ? VideoHelpFragment.newInstanceWithResId(layouts[position])
						: VideoHelpFragment.newInstanceWithVideo(videos[position - layouts.length]);
			}

			@Override
			public int getCount() {
				return layouts.length + videos.length;
			}
		});
	}
}

/*
 * Builds a GridView that shows caller-added custom views first, followed by the activities that
 * can handle a share intent, and reports taps to a ShareListener. Preferred packages and custom
 * items must be set before the single createView call, which resolves the activities, orders them
 * and binds the adapter. The adapter and the click handler share one position scheme: positions
 * below customViews.size() are custom entries, and the rest map into resolvedApps offset by that
 * count.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixneren.library.common.android.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppShareGrid implements AdapterView.OnItemClickListener {
    
    public interface ShareListener {
        /**
         * Because custom entries come first, the index passed here is both the grid position and
         * the order in which the views were added.
         */
        void onCustomItemClick(int position);
        void onAppSelected(String packageName, String className);
    }
    
    private static final String TAG = AppShareGrid.class.getSimpleName();
    private Context context;
    private Intent shareIntent;
    private GridView gridView = null;
    private List<View> customViews = new ArrayList<View>();
    private ShareListener listener = null;
    
    /**
     * Stays null until createView fills it, and the adapter reads it, so the grid must not be
     * bound before then.
     */
    private List<ResolveInfo> resolvedApps;
    private List<ResolveInfo> providedActivities;
    private String[] preferredPackages;
    
    public AppShareGrid(Context context, Intent shareIntent) {
        this.context = context;
        this.shareIntent = shareIntent;
    }
    
    public void setPreferredPackages(String... packages) {
        this.preferredPackages = packages;
    }
    
    public void addCustomView(View v) {
        // The tag lets getView recognise a recycled custom view, so that view is never rewritten
        // as an app row.
        v.setTag("custom");
        customViews.add(v);
    }
    
    public void addCustomItem(int labelResId, int iconResId) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the same layout as the app rows, so custom items look like apps in the grid.
        View v = inflater.inflate(R.layout.common_code_item_ixneren_share, null);
        ImageView iconView = (ImageView) v.findViewById(R.id.appIcon);
        TextView labelView = (TextView) v.findViewById(R.id.appLabel);
  
        iconView.setImageResource(iconResId);
        labelView.setText(labelResId);
        
        addCustomView(v);
    }
    
    public void setListener(ShareListener listener) {
        this.listener = listener;
    }
    
    
    private ListAdapter adapter = new BaseAdapter() {
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public int getCount() {
            // Custom entries plus resolved apps, with the custom entries first.
            return resolvedApps.size() + customViews.size();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            
            // Custom views are returned as they are and never recycled. A convertView tagged
            // "custom" is still shown at its own slot, so it is not reused for an app row; a fresh
            // row is inflated in its place.
            if(position < customViews.size()) {
                //custom
                v = customViews.get(position);
            } else {
                //app
                if(convertView == null || convertView.getTag() != null && convertView.getTag().equals("custom")) {
                    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.common_code_item_ixneren_share, null);
                } else {
                    v = convertView;
                }
                ImageView iconView = (ImageView) v.findViewById(R.id.appIcon);
                TextView labelView = (TextView) v.findViewById(R.id.appLabel);
                
                PackageManager pm = context.getPackageManager();
                // For example, with 2 custom views, position 5 reads resolvedApps.get(3).
                int appNum = position-customViews.size();
                ResolveInfo ri = resolvedApps.get(appNum);
                iconView.setImageDrawable(ri.loadIcon(pm));
                labelView.setText( ri.loadLabel(pm));
                
            }
            return v;
        }
    };
    
    public View createView() {
        if(gridView != null) {
            // A second call throws, so the grid and the resolved list are built only once per
            // instance.
            throw new IllegalStateException("create() already called");
        }
        
        resolvedApps = resolveActivities();
        
        gridView = new GridView(context);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setHorizontalScrollBarEnabled(false);
        gridView.setAdapter(adapter);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setHorizontalScrollBarEnabled(false);
        gridView.setOnItemClickListener(this);
        
        // Columns are the display width divided by this minimum cell width, truncated. For
        // example, a width of 1080 and a minimum of 300 give 3.6, so 3 columns.
        float minWidth = DensityUtils.dpToPx(context, 100);
        int w = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int numCols = (int) (w/minWidth);
        gridView.setNumColumns(numCols);
        return gridView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the same offset as getView, so a tapped position maps to the entry that was drawn
        // there. Taps are ignored while no listener is set.
        if(position < customViews.size()) {
            if(listener != null) {
                listener.onCustomItemClick(position);
            }
        } else {
            int appPos = position -  customViews.size();
            ResolveInfo ri = resolvedApps.get(appPos);
            if(listener != null) {
                listener.onAppSelected(ri.activityInfo.packageName, ri.activityInfo.name);
            }
        }
    }
    
    /**
     * Orders the activities as matches for each preferred name in the given order, then everything
     * left in its original order. For example, with preferences {"b","a"} and activities [a1, b1,
     * c1], the result is [b1, a1, c1].
     */
    private List<ResolveInfo> resolveActivities() {
        List<ResolveInfo> activities = null;

        if(providedActivities != null && !providedActivities.isEmpty() ) {
            activities = new ArrayList<ResolveInfo>(providedActivities);
        } else {
            AppLog.d(TAG, "Video sharing activities not provided, resolving now");
            // Used only when no non-empty list was provided; flags 0 asks for every activity
            // matching the share intent.
            activities = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        }

        List<ResolveInfo> sortedActivities = new ArrayList<ResolveInfo>(activities.size());
        
        if(preferredPackages != null) {
            for(String preferredPackageName:preferredPackages) {
                List<ResolveInfo> filteredApps = filterActivitiesByName(activities, preferredPackageName);
                sortedActivities.addAll(filteredApps);
                // Removing the matches means an activity is listed once even if it matches several
                // preferred names, and it is not added again by the final addAll.
                activities.removeAll(filteredApps);
            }
        }
      
        sortedActivities.addAll(activities);
        return sortedActivities;
    }
    
    
    /**
     * Matches by substring of the activity class name, not the package field, so "com.whatsapp"
     * matches a class such as "com.whatsapp.ContactPicker". The input list is left unchanged.
     */
    private static List<ResolveInfo> filterActivitiesByName(List<ResolveInfo> activities, String name) {
        List<ResolveInfo> vileActivities = new LinkedList<ResolveInfo>();
        for(ResolveInfo activity:activities) {
            if(activity.activityInfo.name.contains(name)) {
                vileActivities.add(activity);
            }
        }
        return vileActivities;
    }
}

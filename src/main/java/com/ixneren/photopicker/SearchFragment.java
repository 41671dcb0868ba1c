/*
 * Builds the Search tab's view in code, a text field above the shared gallery grid layout, and
 * queries the media store again after every edit. Each change empties the grid, lists the matching
 * images as PhotoItems of origin GALLERY sectioned by bucket name, and refreshes the grid. The
 * inherited PhotoGridFragment helpers do the listing.
 */
package com.ixneren.photopicker;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixneren.common.android.image.MediaInfo.MediaType;

/**
 * The Search tab: a search field over the grid of the device's photos whose file or bucket name
 * contains the typed text.
 */
public class SearchFragment extends PhotoGridFragment implements TextWatcher {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText field = new EditText(getContext());
        // A fixed id lets the framework save and restore the field's typed text with the view
        // state.
        field.setId(android.R.id.edit);
        field.setHint(R.string.photopicker_search_tab_label);
        field.addTextChangedListener(this);
        layout.addView(field);
        layout.addView(inflater.inflate(R.layout.photopicker_fragment_gallery, layout, false));
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The grid stays empty until the user types, so the progress indicator is hidden at once.
        hideProgress();
    }

    @Override
    public void afterTextChanged(Editable text) {
        // The grid is cleared before the check, so an emptied field or a missing permission leaves
        // an empty grid after refreshImages.
        clearItems();
        // Like the gallery, nothing is listed without storage permission.
        if (text.length() > 0 && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The text is trimmed and wrapped for LIKE: "cat " becomes "%cat%". A field of only
            // spaces becomes "%%", which matches every image.
            String like = "%" + text.toString().trim() + "%";
            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATE_TAKEN},
                    MediaStore.Images.Media.DISPLAY_NAME + " LIKE ? OR " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " LIKE ?",
                    new String[]{like, like}, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "," + MediaStore.Images.Media.DATE_TAKEN + " desc");
            // Columns go by projection index: 0 id, 1 file path (the item's uri), 2 bucket name
            // (its section), 3 orientation, 4 date taken. Rows come sorted by bucket name, newest
            // first within each bucket.
            while (cursor.moveToNext()) {
                PhotoItem item = new PhotoItem(ItemOrigin.GALLERY, cursor.getString(2), cursor.getLong(0), cursor.getString(1),
                        MediaType.IMAGE, cursor.getLong(4));
                item.setOrientation(cursor.getInt(3));
                addItem(item);
            }
            cursor.close();
        }
        refreshImages();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}

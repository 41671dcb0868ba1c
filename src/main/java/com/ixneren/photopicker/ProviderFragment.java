/*
 * Shows one provider's tab. The provider travels in the fragment arguments, and each onCreateView
 * builds a fresh grid adapter and then asks the provider for photos, with this fragment as
 * listener. Each found photo adds only its thumbnail URL to the adapter; the full URL is not kept.
 * A message replaces the text view's text.
 */
package com.ixneren.photopicker;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The tab of a photo provider: the signed-in user's photos, or the provider's message (not signed
 * in, no photos).
 */
public class ProviderFragment extends Fragment implements PhotoPickerActivity.PhotoListener {
    private static final String ARG_PROVIDER = "provider";

    private TextView message;
    private ArrayAdapter<String> photos;

    static ProviderFragment newInstance(PhotoPickerActivity.Provider provider) {
        ProviderFragment fragment = new ProviderFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PROVIDER, provider);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photopicker_fragment_provider, container, false);
        // Both fields are set before fetchPhotos runs below, so a provider that answers during
        // that call already finds them.
        message = (TextView) view.findViewById(R.id.photopicker_provider_message);
        photos = new ArrayAdapter<String>(getContext(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused as they are; the adapter's resource id 0 is never
                // inflated because getView is overridden.
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                ((PhotoPickerActivity) getActivity()).getImageDownloader().loadImageNoCallback(getItem(position), image);
                return image;
            }
        };
        ((GridView) view.findViewById(R.id.photopicker_provider_photos)).setAdapter(photos);
        ((PhotoPickerActivity.Provider) getArguments().getSerializable(ARG_PROVIDER)).fetchPhotos(getContext(), this);
        return view;
    }

    @Override
    public void onPhotoFound(String thumbUrl, String url) {
        photos.add(thumbUrl);
    }

    @Override
    public void onMessage(String text) {
        message.setText(text);
    }
}

/*
 * Shows a grid dialog of the bubble shapes from a ShapeCatalog and reports the user's choice to a
 * BubblePickerListener. BubbleAdapter draws each catalog shape into its own bitmap for the grid. A
 * tap maps the grid position to a resource id through the same catalog and calls onBubbleSelected.
 * The Cancel button, a cancel or a dismiss report onCancelled instead. The listener is optional:
 * with none set, the dialog still closes but reports nothing.
 */
package com.ixneren.textpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixneren.common.android.textrendering.ShapeCatalog;
import com.ixneren.resources.R;

/**
 * Show various types of "bubbles" that can be used behind the text
 */
public class BubblePickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {
  public interface BubblePickerListener {
    public void onCancelled();
    public void onBubbleSelected(int bubbleResId);
  }

  /**
   * One catalog per dialog. The adapter and onItemClick both index into it by grid position, so
   * shape order and id order must line up.
   */
  private ShapeCatalog shapeCatalog = new ShapeCatalog();

  private BubblePickerListener listener;

  /**
   * Sizes every cell from dimension resources and draws the shape at that position anew on each
   * call, even when a recycled view is reused.
   */
  public class BubbleAdapter extends BaseAdapter {
    private Context context;

    public BubbleAdapter(Context context) {
      this.context = context;
    }

    @Override
    public int getCount() {
      return shapeCatalog.getShapes().size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      int padding = (int) getResources().getDimension(R.dimen.textpicker_bubbles_grid_padding);
      // The cell edge minus the padding on both sides, e.g. a 100px item with 8px padding gives
      // 84px; the view and the bitmap below both use this size.
      int size = (int) getResources().getDimension(R.dimen.textpicker_bubbles_grid_item_size) - padding * 2;

      ImageView imageView;
      if (convertView == null) {
        imageView = new ImageView(context);
        imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      } else {
        imageView = (ImageView) convertView;
      }

      // A new bitmap per bind, so a recycled ImageView never keeps showing the previous shape.
      Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      shapeCatalog.getShapes().get(position).drawOn(bitmap, 0, 0, 1, false);
      imageView.setImageBitmap(bitmap);

      return imageView;
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = getActivity().getLayoutInflater().inflate(R.layout.textpicker_dialog_bubbles, null);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.setView(view);

    final AlertDialog dialog = builder.create();
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    GridView gridView = (GridView) view.findViewById(R.id.bubbles_grid);
    gridView.setAdapter(new BubbleAdapter(getActivity()));
    gridView.setOnItemClickListener(this);

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        // The button exists only once the dialog is shown, so its click listener is set here; it
        // replaces the default close so that onCancelled is sent before dismissing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            cancelSelection();
          }
        });
      }
    });

    // The fragment replaces this listener when attached; back presses and touches outside are
    // reported through onCancel instead.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        cancelSelection();
      }
    });

    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    if (listener != null) {
      listener.onCancelled();
    }
  }

  private void cancelSelection() {
    if (listener != null) {
      listener.onCancelled();
    }
    dismiss();
  }

  public void setListener(BubblePickerListener listener) {
    this.listener = listener;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    if (listener != null) {
      // The position indexes the id array in parallel with getShapes, so the cell drawn by getView
      // is the one reported.
      int bubbleResId = shapeCatalog.getShapeIds()[position];
      listener.onBubbleSelected(bubbleResId);
    }
    dismiss();
  }
}

/*
 * Shows a modal panel that slides up over an Activity's content view, with a dimming scrim behind
 * it, an optional title row and caller-supplied content. The constructor builds a DragLayout
 * holding the scrim and the inflated sheet, adds it to the content view and animates it in. The
 * sheet's position is the top margin in the shared sheetParams, kept between expandedMargin and
 * collapsedMargin. DragLayout turns vertical drags into margin changes and snaps to an end on
 * release, while presses above the sheet dismiss it or notify the outside-touch listener. dismiss
 * animates the sheet out and removes the container when that animation ends.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.common.math.Interpolation;
import com.ixneren.common.math.MathUtils;
import com.ixneren.lib.ui.res.R;

public class BottomSheet {
  public interface OnDismissListener {
    void onDismiss(BottomSheet bottomSheet);
  }

  public interface OnOutsideTouchListener {
    void onOutsideTouch(BottomSheet bottomSheet);
  }

  /**
   * Collects options that the BottomSheet constructor reads directly from its fields.
   */
  public static class Builder {
    private Context context;
    private View content = null;
    private String title = "";
    private View titleAccessory = null;
    private Bitmap icon = null;
    private int iconResId = 0;
    private boolean cancelable = true;
    private OnDismissListener dismissListener = null;
    private OnOutsideTouchListener outsideTouchLisnter = null;

    public Builder(Context context) {
      this.context = context;
    }

    public void setTitle(final String title) {
      this.title = title;
    }

    public void setContent(final View content) {
      this.content = content;
    }

    public void setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
    }
  }

  /**
   * Full-screen container that sees every touch before the scrim and sheet do. It turns vertical
   * drags into changes to the sheet's top margin and passes other events on to its children.
   */
  private class DragLayout extends FrameLayout {
    private float touchDownY;
    private int touchSlop = 0;
    private int dragStartY;
    /**
     * The margin and finger position at drag start; the sheet follows the finger by the offset
     * between them.
     */
    private int dragStartMargin;
    private float lastDragY;
    private boolean dragging = false;
    /**
     * Last drag direction, -1 for up and 1 for down; it decides which end the sheet snaps to on
     * release.
     */
    private int dragDirection;

    public DragLayout(Context c) {
      super(c);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
      boolean r = true;
      int action = event.getActionMasked();
      float y = event.getY();
      // y measured from the sheet's top edge; a negative value means the touch is on the scrim
      // above the sheet.
      float ytop = y - sheetParams.topMargin;

      // When cancelable, a press above the sheet dismisses at once and is consumed, so the scrim's
      // listener never sees it. Otherwise the press reaches the scrim, whose listener handles
      // outside touches.
      if (action == MotionEvent.ACTION_DOWN && cancelable && ytop < 0) {
        dismiss();

      } else {
        switch (action) {
          case MotionEvent.ACTION_DOWN:
            touchDownY = y;
            dragging = false;
            // The touch slop is fetched on the first press and cached, since it needs the
            // context's ViewConfiguration.
            if (touchSlop == 0) {
              ViewConfiguration vc = ViewConfiguration.get(getContext());
              touchSlop = vc.getScaledTouchSlop();
            }
            break;

          case MotionEvent.ACTION_MOVE:
            // Moves within the slop fall through to the children unchanged.
            if (MathUtils.abs(y - touchDownY) >= touchSlop) {
              boolean ignoreMove = false;

              // Pulling down at the collapsed end or up at the expanded end cannot move the sheet.
              // Such moves go to the children, and touchDownY is reset so that the slop is
              // measured again from here.
              if (y > touchDownY && sheetParams.topMargin == collapsedMargin) {
                ignoreMove = true;
              }

              if (y < touchDownY && sheetParams.topMargin == expandedMargin) {
                ignoreMove = true;
              }

              if (ignoreMove) {
                touchDownY = y;
                if (dragging) {
                  dragging = false;
                }
                return super.dispatchTouchEvent(event);
              } else {

                if (!dragging) {
                  dragging = true;
                  dragStartY = (int) y;
                  dragStartMargin = sheetParams.topMargin;
                  lastDragY = y;
                  dragDirection = y < touchDownY ? -1 : 1;
                  // Children get a synthetic ACTION_CANCEL so they drop the gesture they had
                  // started. From then on, moves are consumed here until release or until a limit
                  // is hit.
                  MotionEvent fakeCancel = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                      MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), 0);

                  super.dispatchTouchEvent(fakeCancel);
                  fakeCancel.recycle();

                } else {
                  // Worked: a start margin of 816 at y 1000 with the finger at y 700 gives 516,
                  // which is then clamped to the range expandedMargin to collapsedMargin.
                  int dragMargin = (int) y - dragStartY + dragStartMargin;

                  int newTopMargin = Math.max(expandedMargin, dragMargin);
                  newTopMargin = Math.min(collapsedMargin, newTopMargin);

                  if (newTopMargin != sheetParams.topMargin) {
                    sheetParams.topMargin = newTopMargin;
                    sheet.requestLayout();
                  }

                  // Direction changes only after more than 10 pixels of travel since the last
                  // sample, so small jitter before release does not flip the snap target.
                  if (MathUtils.abs(y - lastDragY) > 10) {
                    dragDirection = y < lastDragY ? -1 : 1;
                    lastDragY = y;
                  }
                }
                return r;
              }
            }
            break;

          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            if (dragging) {
              // A drag that ends between the ends snaps to collapsed if the last direction was
              // down, and to expanded otherwise. The event is consumed either way; a release
              // without a drag goes to the children.
              if (sheetParams.topMargin != expandedMargin && sheetParams.topMargin != collapsedMargin) {
                if (dragDirection == 1) {
                  animateTopMargin(collapsedMargin);

                } else {
                  animateTopMargin(expandedMargin);
                }
              }
              dragging = false;
              return r;
            }
        }

        r = super.dispatchTouchEvent(event);
      }

      return r;
    }

    /**
     * Runs for 160 ms with deceleration, writing the value from Interpolation.interpolate between
     * the old and new margin into sheetParams on each frame and relaying out the sheet. The motion
     * therefore comes from layout, not from the animation's transformation.
     */
    private void animateTopMargin(int newTopMargin) {
      int oldTopMargin = sheetParams.topMargin;
      final int m1 = oldTopMargin;
      final int m2 = newTopMargin;
      Animation a = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
          int m = (int) Interpolation.interpolate(0, 1, interpolatedTime, m1, m2);
          sheetParams.topMargin = m;
          sheet.requestLayout();
        }
      };
      a.setDuration(160);
      a.setInterpolator(new DecelerateInterpolator());
      sheet.startAnimation(a);
    }
  }

  /**
   * Full-size backdrop. Because it is clickable, it consumes touches, so views beneath the sheet
   * do not receive them.
   */
  private class Scrim extends View {
    private Paint scrimPaint = new Paint();

    public Scrim(Context context) {
      super(context);
      setClickable(true);
      // Black with alpha 0x80, filled over the whole view in onDraw.
      scrimPaint.setColor(0x80000000);
      scrimPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      canvas.drawRect(0, 0, getWidth(), getHeight(), scrimPaint);
    }
  }

  private DragLayout container;
  private View sheet;
  private View scrim;
  private FrameLayout.LayoutParams sheetParams;
  private Context context;
  private boolean showing;
  private boolean cancelable;

  private int expandedMargin;
  private int collapsedMargin;

  private OnDismissListener dismissListener;
  private TextView title;
  private OnOutsideTouchListener outsideTouchListener;

  /**
   * The builder's context must be an Activity, and its content view should already be laid out,
   * because its height sets both the collapsed margin and the entry animation. Worked: a content
   * height of 1920 with heightPadding 144 gives collapsedMargin 816.
   */
  protected BottomSheet(Builder builder) {
    context = builder.context;
    Activity activity = (Activity) context;
    ViewGroup content = AppEnvironment.getContentView(activity);

    container = new DragLayout(context);

    scrim = new Scrim(context);

    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);

    // For presses above the sheet this runs only when cancelable is false, because otherwise
    // DragLayout dismisses first. Returning false lets the scrim's own click handling still
    // consume the event.
    scrim.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && (event.getY() < sheetParams.topMargin)) {
          onOutsideTouch();
        }
        return false;
      }
    });

    container.addView(scrim, lp);

    sheet = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.bottom_sheet, null);

    sheetParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
    // The sheet is added after the scrim, so it draws above the scrim and gets touches first
    // within its bounds.
    container.addView(sheet, sheetParams);

    cancelable = builder.cancelable;
    dismissListener = builder.dismissListener;
    outsideTouchListener = builder.outsideTouchLisnter;

    // The title row is filled when any of title, icon or accessory is set; otherwise the whole
    // title container is hidden.
    if ((builder.title != null && !builder.title.isEmpty()) || builder.icon != null || builder.iconResId != 0 || builder.titleAccessory != null) {
      title = (TextView) sheet.findViewById(R.id.bottomsheet_title);

      if (builder.title != null && !builder.title.isEmpty()) {
        title.setText(builder.title);
      } else {
        title.setVisibility(View.GONE);
      }

      final ImageView iconView = (ImageView) sheet.findViewById(R.id.bottomsheet_icon);

      if (builder.icon != null) {
        iconView.setImageBitmap(builder.icon);
        iconView.setVisibility(View.VISIBLE);
      } else if (builder.iconResId != 0) {
        iconView.setImageResource(builder.iconResId);
        iconView.setVisibility(View.VISIBLE);
      }

      if (builder.titleAccessory != null) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout titleContainer = (LinearLayout) sheet.findViewById(R.id.bottomsheet_title_container);
        titleContainer.addView(builder.titleAccessory, params);
      }

    } else {
      sheet.findViewById(R.id.bottomsheet_title_container).setVisibility(View.GONE);
    }

    if (builder.content != null) {

      FrameLayout contentFrame = (FrameLayout) sheet.findViewById(R.id.bottomsheet_content);

      FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.WRAP_CONTENT);
      contentFrame.addView(builder.content, clp);
    }

    {
      sheetParams.gravity = Gravity.LEFT | Gravity.TOP;
      int heightPadding = (int) DensityUtils.dpToPx(context, 48);
      collapsedMargin = content.getHeight() / 2 - heightPadding;
      sheetParams.setMargins(0, collapsedMargin, 0, 0);
    }

    // The expanded end is the container's top on API 21+, and the top of the window's visible
    // display frame on older versions.
    if (Build.VERSION.SDK_INT >= 21) {
      expandedMargin = 0;
    } else {
      Rect rect = new Rect();
      content.getWindowVisibleDisplayFrame(rect);
      expandedMargin = rect.top;
    }

    {
      ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT);
      content.addView(container, params);
    }

    // The sheet rises from half the content height below its resting place over 200 ms, while the
    // scrim fades in over 150 ms.
    TranslateAnimation showSheetAnimation = new TranslateAnimation(0, 0, content.getHeight() / 2, 0);
    showSheetAnimation.setDuration(200);
    showSheetAnimation.setInterpolator(new DecelerateInterpolator());
    sheet.startAnimation(showSheetAnimation);

    AlphaAnimation showScrimAnimation = new AlphaAnimation(0.0f, 1.0f);
    showScrimAnimation.setDuration(150);
    scrim.startAnimation(showScrimAnimation);

    showing = true;
  }

  /**
   * With no listener set, an outside touch dismisses even a non-cancelable sheet; with one, the
   * listener decides.
   */
  private void onOutsideTouch() {
    if (outsideTouchListener == null) {
      this.dismiss();
    } else {
      outsideTouchListener.onOutsideTouch(this);
    }
  }

  public void dismiss() {
    if (showing) {
      // getVisibleHeight is read while showing is still true. Once showing is cleared it returns
      // 0, and the slide-out would not move the sheet.
      TranslateAnimation hideSheetAnimation = new TranslateAnimation(0, 0, 0, getVisibleHeight());
      hideSheetAnimation.setDuration(180);
      hideSheetAnimation.setInterpolator(new AccelerateInterpolator());
      hideSheetAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          ((ViewGroup) container.getParent()).removeView(container);
        }
      });

      sheet.startAnimation(hideSheetAnimation);

      AlphaAnimation hideScrimAnimation = new AlphaAnimation(1.0f, 0.0f);
      hideScrimAnimation.setDuration(180);
      scrim.startAnimation(hideScrimAnimation);

      // Clearing showing here makes a second dismiss call do nothing.
      showing = false;

      if (dismissListener != null) {
        dismissListener.onDismiss(this);
      }
    }
  }

  public boolean isShowing() {
    return showing;
  }

  /**
   * The container height, which the scrim fills, minus the top margin: 1920 - 816 = 1104 while
   * collapsed in the example above, and 0 once dismissed.
   */
  public int getVisibleHeight() {
    return showing ? (scrim.getHeight() - sheetParams.topMargin) : 0;
  }

}

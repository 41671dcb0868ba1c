/*
 * Draws the text of a TextSpec into an ARGB bitmap, sized to fit a given width and optionally a
 * height. fitTextSize binary-searches the largest font size whose measured lines fit. With a
 * bubble, layoutLines also tries splitting single-line text into rows. renderBitmapSized then
 * draws each row (fill, optional stroke, and a cursor when the character budget ends inside it)
 * and passes the result to the bubble shape for framing.
 */
package com.ixneren.common.android.textrendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

import com.ixneren.common.android.AppLog;
import com.ixneren.common.math.MathUtils;
import com.ixneren.common.Pair;

/**
 * Renders text based on {@link TextSpec}.
 */

public class TextRenderer {
  private static final String TAG = TextRenderer.class.getSimpleName();

  
  /**
   * Set only by the constructor and read again on every render call.
   */
  private TextSpec textSpec;

  
  public TextRenderer(TextSpec textSpec) {
    this.textSpec = textSpec;
  }

  public Bitmap renderBitmap(final Context context, int forcedWidth) {
    // A height of -1 makes the height come from the laid-out text, and -1 characters draws the
    // whole text.
    return renderBitmapSized(forcedWidth, -1, -1);
  }

  /**
   * @param width max width of text. if a bubble exists, the bubble size is derived from it
   * @param height max height of text. ignored if bubble exist
   * @param numberOfChars number of chars to render. a negative value renders the whole text
   */
  public Bitmap renderBitmapSized(int width, int height, int numberOfChars) {

    Bitmap bitmap = null;
    if (textSpec.getText() == null) {
      // A null text returns a 1x1 bitmap without doing any layout.
      return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    Typeface typeface = FontManager.getInstance().getTypeface(textSpec.getFontName(), textSpec.getFontModifier()); 
    // The text is trimmed before splitting, so leading or trailing newlines add no empty rows.
    final String[] lines = textSpec.getText().trim().split("\n");

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTypeface(typeface);
    paint.setStyle(Style.FILL);
    
    int padding = textSpec.getPadding();
    
    // the bitmap width may differ from the requested width when a bubble is used
    int bitmapWidth = width;
    ShapeCatalog.Shape bubbleShape = null;
    // With a bubble, the shape's getSizeFor(width) sets both the bitmap width and height, so any
    // requested height is ignored, and padding is dropped.
    if (textSpec.getBubbleId() != 0) {
      bubbleShape = new ShapeCatalog().findShape(textSpec.getBubbleId());
      Pair<Integer,Integer> size = bubbleShape.getSizeFor(width);
      bitmapWidth = size.getFirst();
      height = size.getSecond();
      padding = 0;
    }
    
    // Auto-splitting into rows is only tried when a bubble is used.
    TextLayout textLayout = layoutLines(paint, bitmapWidth, height, padding, lines, bubbleShape != null);
    String[] lines2 = textLayout.lines;
    paint.setTextSize(textLayout.textSize);
    
    
    final float strokeWidth = textLayout.textSize * textSpec.getRelativeStrokeWidth();
    final float cursorStrokeWidth = textLayout.textSize * 0.04f;

    if (height <= 0) {
      height = (int) textLayout.bounds.height;
    }
    
    height = MathUtils.max(height, 1); // Avoids crash in case there are no lines for some reason
    bitmapWidth = MathUtils.max(bitmapWidth, 1);

    bitmap = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
    if (bitmap != null) {
      final Canvas c = new Canvas(bitmap);

      // Starting at minus the ascent puts the first row's glyph tops at y = 0.
      float currentY = -paint.ascent();
      
      float lineGap = getLineGap(paint);
      float lineHeight = getLineHeight(paint);
      
      float totalHeight = (lineHeight + lineGap)*lines2.length - lineGap;
      
      // Centers the block vertically, for example height 100 with totalHeight 60 shifts every row
      // down by 20.
      currentY += Math.max(0, height - totalHeight)/2;

      if (numberOfChars < 0) {
        // Each row later consumes its length plus one, so this budget covers every row as long as
        // the rows hold no more characters than the original text.
        numberOfChars = textSpec.getText().length()+1; // assume original text has fewer chars.
      }
      for (int i=0; i<lines2.length; i++) {
        String line = lines2[i].trim();
        
        boolean needCursor = false;
        String finalLine;
        if (numberOfChars < 0) {
          finalLine = "";
        } else if (numberOfChars > line.length()) {
          finalLine = line;
        } else {
          needCursor = true;
          finalLine = line.substring(0, numberOfChars);
        }

        float currentX = padding;
        // Align 1 centers and 2 right-aligns; any other value keeps the left padding. The full row
        // is measured, not the partial one, so a partly typed row already sits where the finished
        // row will be.
        switch (textSpec.getTextAlign()) {
          case 1:
            currentX = (bitmapWidth - paint.measureText(line))/2;
            break;
          case 2:
            currentX = bitmapWidth - paint.measureText(line) - padding;
            break;          
        }

        if (finalLine.length() > 0) {
          paint.setColor(textSpec.getTextColor());
          paint.setStrokeWidth(0);
          paint.setStyle(Style.FILL);

          c.drawText(finalLine, currentX, currentY, paint);
        }
        // The outline is drawn after the fill, on top of it, with the same baseline.
        if (textSpec.getRelativeStrokeWidth() > 0 && finalLine.length() > 0) {
          paint.setStyle(Style.STROKE);
          paint.setStrokeWidth(strokeWidth);
          paint.setColor(textSpec.getStrokeColor());
          
          c.drawText(finalLine, currentX, currentY, paint);
        }
        
        if (needCursor) {
          
          paint.setStyle(Style.STROKE);          
          paint.setStrokeWidth(cursorStrokeWidth);
          // Forces the alpha to opaque so the cursor shows even with a translucent text color.
          paint.setColor(textSpec.getTextColor() | 0xff000000);          
          
          // The cursor is a vertical line three cursor widths past the drawn text, from one text
          // size above the baseline down to the baseline.
          float end = currentX + (paint.measureText(finalLine) + 3*cursorStrokeWidth);
          c.drawLine(end, currentY - textLayout.textSize, end, currentY, paint);
        }
        
        currentY += lineHeight + lineGap;
        
        // Once the budget is used up it goes negative, and every later row is drawn empty.
        numberOfChars -= finalLine.length();
        numberOfChars--; // one more for the newline
      }
      
      if (bubbleShape != null) {
        // The bubble gets the originally requested width, not the derived bitmapWidth.
        bitmap = bubbleShape.render(width, bitmap, 
            textSpec.getBubbleColor(), 
            textSpec.getBubbleStrokeColor(), 
            textSpec.getBubbleWidthFactor(), 
            textSpec.isBubbleMirror());
      }
      
    }

    return bitmap;
  }

  private static TextLayout layoutLines(Paint paint, int width, int height, int padding, String[] lines, boolean performAutoSplit) {
    // Fitting the lines as given is the fallback. A split into 2 to 5 rows replaces it only if it
    // allows a strictly larger text size. An exception stops the search and keeps the best layout
    // found so far.
    TextLayout baseline = fitTextSize(paint, width, height, padding, lines);
    
    if (performAutoSplit) {
      try {
        if (lines.length == 1) {
          String[] words = lines[0].split(" ");
          if (words.length > 1) {
            for (int i=2; i<6; ++i) {
              String[] splitLines = splitText(lines[0], words, i);
              if (splitLines != null) {
                TextLayout splitTextLayout = fitTextSize(paint, width, height, padding, splitLines);
                if (splitTextLayout.textSize > baseline.textSize) {
                  baseline = splitTextLayout;
                }
              }
            }
            
          }
        }
      } catch (Exception e) {
        AppLog.logException(TAG, "Something went wrong here, back to defualt.", e);
      }
    }
    
    return baseline;
  }

  /**
   * Cuts the string into i pieces of roughly equal length, moving each cut to a space at most 9
   * characters before or after the target, checking before first. For "aaa bbb ccc" and i = 2 the
   * target is index 5, and the space at index 3 gives "aaa" and " bbb ccc". The leading space is
   * trimmed later. Returns null if there are fewer words than pieces or no space is near a cut.
   */
  private static String[] splitText(String string, String[] words, int i) {
    if (words.length< i) {
      return null;
    }
    
    String[] result = new String[i];
    
    int start = 0;
    int lastIndex = string.length() / i;
    for (int j=0; j< i-1; j++) {
      boolean spaceFound = false;
      int end = lastIndex*(j+1);
      for (int k=0; k<10 && !spaceFound; k++) {
        if (end-k > start && string.charAt(end-k) == ' ') {
          end = end-k;
          spaceFound = true;
        } else if (end+k < string.length() && string.charAt(end+k) == ' ') {
          end = end+k;
          spaceFound = true;
        }
      }
      
      if (!spaceFound) {
        return null;
      }
      
      result[j] = string.substring(start, end);
      
      start = end;
    }
    
    result[i-1] = string.substring(start);
    
    return result;
  }

  /**
   * Works on a copy so the caller's paint keeps its size. The search starts at 2 and 250 and stops
   * once they are within 0.5, which takes 9 halvings. A size is too large if its width reaches the
   * width minus both paddings, or its height reaches a positive height. The returned size is lo,
   * so it stays 2 if nothing fits.
   */
  private static TextLayout fitTextSize(final Paint paint, int width, int height,
      int padding, final String[] lines) {
    
    Paint paintCopy = new Paint(paint);
    
    final int finalWidth = width - padding - padding; 

    float hi = 250f;
    float lo = 2f;
    // bounds of the last measured size
    TextBounds lastBounds = null;

    float currentTextSize = lo;
    final float hysteresis = 0.5f;
    while ((hi - lo) > hysteresis) {
      currentTextSize = (hi + lo) / 2;
      // The search measures at the truncated integer size, while the final measure below uses lo
      // unrounded.
      paintCopy.setTextSize((int) currentTextSize);
      lastBounds = measureLines(paintCopy, lines);

      if (lastBounds.width >= finalWidth || (height > 0 && lastBounds.height >= height)) {
        hi = currentTextSize;
      } else {
        lo = currentTextSize;
      }
    }
    paintCopy.setTextSize(lo);
    lastBounds = measureLines(paintCopy, lines);
    return new TextLayout(lastBounds, lo, lines);
  }

  private static TextBounds measureLines(Paint paint, String[] textLines) {

    float totalHeight = 0;
    float lineHeight = getLineHeight(paint);
    float lineGap = getLineGap(paint);
    float maxWidth = 0;

    for (String line : textLines) {
      maxWidth = Math.max(maxWidth, paint.measureText(line.trim()));
      totalHeight += lineHeight + lineGap;
    }

    // The gap is counted between rows only, so n rows are n line heights plus n - 1 gaps.
    return new TextBounds(maxWidth, totalHeight-lineGap);
  }


  private static float getLineGap(final Paint paint) {
    return 0.9f * paint.descent();
  }
  
  private static float getLineHeight(final Paint paint) {
    // The ascent is negative, so the absolute values add up to the full glyph extent.
    return Math.abs(paint.ascent()) + Math.abs(paint.descent());
  }

  private static class TextBounds {
    float width;
    float height;

    public TextBounds(float width, float height) {
      this.width = width;
      this.height = height;
    }

  }

  /**
   * Text layout parameters. The bounds is of the height of the rendered text, not the bitmap.
   * 
   */
  private static class TextLayout {
    TextBounds bounds;
    float textSize;
    /**
     * Holds the rows actually laid out, which may be the auto-split rows rather than the input.
     */
    String[] lines;

    public TextLayout(TextBounds bounds, float textSize, String[] lines) {
      this.bounds = bounds;
      this.textSize = textSize;
      this.lines = lines;
    }
  }
}

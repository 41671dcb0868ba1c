/*
 * Holds the settings for one piece of rendered text: the text and hint, font name and style, text
 * and stroke colors, relative stroke width, a frame resource, alignment, padding, and
 * speech-bubble options. The style is kept as the FontModifier stable id and converted on each get
 * and set, so a missing or unknown id reads back as REGULAR. clone, equals, hashCode and the
 * parcel write/read pair each cover the same fifteen fields. writeToParcel and createFromParcel
 * must handle them in the same order.
 */
package com.ixneren.common.android.textrendering;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixneren.common.Proguard;

public class TextSpec implements Parcelable, Proguard.Keep  {

  private String text;
  private String hint;
  private String fontName;
  /**
   * Style kept as a FontModifier stable id string; it starts as the REGULAR id.
   */
  private String fontModifierId = FontModifier.REGULAR.getStableId();
  private int textColor;
  private int strokeColor;

  private int bubbleId;
  /**
   * Bubble defaults are a white fill, a transparent stroke, a width factor of 1 and no mirroring;
   * every field without an initializer starts at zero or null.
   */
  private int bubbleColor = Color.WHITE;
  private int bubbleStrokeColor = Color.TRANSPARENT;
  private float bubbleWidthFactor = 1f;
  private boolean bubbleMirror = false;

  private float relativeStrokeWidth;
  private int frameResId;

  private int textAlign;
  private int padding;

  public String getFontName() {
    return fontName;
  }
  public void setFontName(String fontName) {
    this.fontName = fontName;
  }

  /**
   * Converts on every call; an unknown id, such as one read from a parcel, yields REGULAR and is
   * reported each time.
   */
  public FontModifier getFontModifier() {
    return FontModifier.fromStableId(fontModifierId);
  }

  /**
   * A null argument stores the REGULAR id, so this setter never leaves a null id.
   */
  public void setFontModifier(FontModifier fontModifier) {
    fontModifierId = (fontModifier != null) ? fontModifier.getStableId() : FontModifier.REGULAR.getStableId();
  }

  public int getTextColor() {
    return textColor;
  }
  public void setTextColor(int textColor) {
    this.textColor = textColor;
  }
  public int getStrokeColor() {
    return strokeColor;
  }
  public void setStrokeColor(int strokeColor) {
    this.strokeColor = strokeColor;
  }
  public int getFrameResId() {
    return frameResId;
  }
  public void setFrameResId(int frameResId) {
    this.frameResId = frameResId;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getHint() {
    return hint;
  }

  public void setHint(String hint) {
    this.hint = hint;
  }

  public float getRelativeStrokeWidth() {
    return relativeStrokeWidth;
  }

  public void setRelativeStrokeWidth(float relativeStrokeWidth) {
    this.relativeStrokeWidth = relativeStrokeWidth;
  }

  public int getTextAlign() {
    return textAlign;
  }

  public void setTextAlign(int textAlign) {
    this.textAlign = textAlign;
  }

  /**
   * Values defined for textAlign; setTextAlign itself accepts any int.
   */
  public static final int ALIGN_LEFT = 0;
  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_RIGHT = 2;

  public int getPadding() {
    return padding;
  }

  public void setPadding(int padding) {
    this.padding = padding;
  }

  public int getBubbleId() {
    return bubbleId;
  }

  public void setBubbleId(int bubbleId) {
    this.bubbleId = bubbleId;
  }

  public int getBubbleColor() {
    return bubbleColor;
  }

  public void setBubbleColor(int bubbleColor) {
    this.bubbleColor = bubbleColor;
  }

  public int getBubbleStrokeColor() {
    return bubbleStrokeColor;
  }

  public void setBubbleStrokeColor(int bubbleStrokeColor) {
    this.bubbleStrokeColor = bubbleStrokeColor;
  }

  public float getBubbleWidthFactor() {
    return bubbleWidthFactor;
  }

  public void setBubbleWidthFactor(float bubbleWidthFactor) {
    this.bubbleWidthFactor = bubbleWidthFactor;
  }

  public boolean isBubbleMirror() {
    return bubbleMirror;
  }

  public void setBubbleMirror(boolean bubbleMirror) {
    this.bubbleMirror = bubbleMirror;
  }

  /**
   * Copies all fifteen fields into a new instance. Every field is a primitive or an immutable
   * String, so the copy shares no mutable state with the source.
   */
  @Override
  public TextSpec clone() {
    TextSpec ts = new TextSpec();
    ts.text = text;
    ts.hint = hint;
    ts.fontName = fontName;
    ts.fontModifierId = fontModifierId;
    ts.textColor = textColor;
    ts.strokeColor = strokeColor;
    ts.relativeStrokeWidth = relativeStrokeWidth;
    ts.frameResId = frameResId;
    ts.textAlign = textAlign;
    ts.padding = padding;
    ts.bubbleId = bubbleId;
    ts.bubbleColor = bubbleColor;
    ts.bubbleStrokeColor = bubbleStrokeColor;
    ts.bubbleWidthFactor = bubbleWidthFactor;
    ts.bubbleMirror = bubbleMirror;

    return ts;
  }

  /**
   * The getClass comparison means an instance of a subclass never equals a plain TextSpec. Floats
   * go through Float.compare, so NaN equals NaN while 0.0f and -0.0f differ.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TextSpec textSpec = (TextSpec) o;

    if (textColor != textSpec.textColor) return false;
    if (strokeColor != textSpec.strokeColor) return false;
    if (Float.compare(textSpec.relativeStrokeWidth, relativeStrokeWidth) != 0) return false;
    if (frameResId != textSpec.frameResId) return false;
    if (textAlign != textSpec.textAlign) return false;
    if (padding != textSpec.padding) return false;
    if (bubbleId != textSpec.bubbleId) return false;
    if (bubbleColor != textSpec.bubbleColor) return false;
    if (bubbleStrokeColor != textSpec.bubbleStrokeColor) return false;
    if (Float.compare(textSpec.bubbleWidthFactor, bubbleWidthFactor) != 0) return false;
    if (bubbleMirror != textSpec.bubbleMirror) return false;
    if (text != null ? !text.equals(textSpec.text) : textSpec.text != null) return false;
    if (hint != null ? !hint.equals(textSpec.hint) : textSpec.hint != null) return false;
    if (fontName != null ? !fontName.equals(textSpec.fontName) : textSpec.fontName != null) return false;
    return !(fontModifierId != null ? !fontModifierId.equals(textSpec.fontModifierId) : textSpec.fontModifierId != null);

  }

  /**
   * Hashes the same fields as equals, combined with the multiplier 31.
   */
  @Override
  public int hashCode() {
    int result = text != null ? text.hashCode() : 0;
    result = 31 * result + (hint != null ? hint.hashCode() : 0);
    result = 31 * result + (fontName != null ? fontName.hashCode() : 0);
    result = 31 * result + (fontModifierId != null ? fontModifierId.hashCode() : 0);
    result = 31 * result + textColor;
    result = 31 * result + strokeColor;
    // Both +0.0f and -0.0f fail the != +0.0f test and hash to 0; other values use their float
    // bits.
    result = 31 * result + (relativeStrokeWidth != +0.0f ? Float.floatToIntBits(relativeStrokeWidth) : 0);
    result = 31 * result + frameResId;
    result = 31 * result + textAlign;
    result = 31 * result + padding;
    result = 31 * result + bubbleId;
    result = 31 * result + bubbleColor;
    result = 31 * result + bubbleStrokeColor;
    result = 31 * result + (bubbleWidthFactor != +0.0f ? Float.floatToIntBits(bubbleWidthFactor) : 0);
    result = 31 * result + (bubbleMirror ? 1 : 0);
    return result;
  }

  /**
   * 0 means the parcel holds no file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * This field order is the parcel format. createFromParcel reads in exactly this order, so a new
   * field must be added at the same position in both.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(text);
    dest.writeString(hint);
    dest.writeString(fontName);
    dest.writeInt(textColor);
    dest.writeInt(strokeColor);
    dest.writeFloat(relativeStrokeWidth);
    dest.writeInt(frameResId);
    dest.writeInt(textAlign);
    dest.writeInt(padding);
    dest.writeInt(bubbleId);
    dest.writeInt(bubbleColor);
    dest.writeInt(bubbleStrokeColor);
    dest.writeFloat(bubbleWidthFactor);
    // The boolean is stored as one byte, 1 or 0, and read back as true for any nonzero byte.
    dest.writeByte((byte) (bubbleMirror ? 1 : 0));
    dest.writeString(fontModifierId);
  }

  /**
   * Parcelable needs this public static field named CREATOR to rebuild instances.
   */
  public static final Parcelable.Creator<TextSpec> CREATOR
      = new Parcelable.Creator<TextSpec>() {
    public TextSpec createFromParcel(Parcel in) {
      TextSpec textSpec = new TextSpec();
      textSpec.setText(in.readString());
      textSpec.setHint(in.readString());
      textSpec.setFontName(in.readString());
      textSpec.setTextColor(in.readInt());
      textSpec.setStrokeColor(in.readInt());
      textSpec.setRelativeStrokeWidth(in.readFloat());
      textSpec.setFrameResId(in.readInt());
      textSpec.setTextAlign(in.readInt());
      textSpec.setPadding(in.readInt());
      textSpec.setBubbleId(in.readInt());
      textSpec.setBubbleColor(in.readInt());
      textSpec.setBubbleStrokeColor(in.readInt());
      textSpec.setBubbleWidthFactor(in.readFloat());
      textSpec.setBubbleMirror(in.readByte() != 0);
      // Set directly because the setter takes a FontModifier. A null or unknown id is kept as
      // read, and getFontModifier then falls back to REGULAR.
      textSpec.fontModifierId = in.readString();
      return textSpec;
    }

    public TextSpec[] newArray(int size) {
      return new TextSpec[size];
    }
  };

  /**
   * Public no-arg constructor used by clone and createFromParcel; it leaves the field defaults in
   * place.
   */
  public TextSpec () {
  }
}

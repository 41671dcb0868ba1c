/*
 * Immutable width and height pair with value equality, usable as a hash key and printed as "WxH".
 */
package com.ixneren.common.android;

public final class Size {

        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            if (obj instanceof Size) {
                Size other = (Size) obj;
                return width == other.width && height == other.height;
            }
            return false;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }

        @Override
        public int hashCode() {
            // Rotates width by 16 bits and XORs in height. For example, 1920x1080 gives (1920 <<
            // 16) ^ 1080 = 125830200.
            return height ^ (width << 16 | width >>> 16);
        }
    }

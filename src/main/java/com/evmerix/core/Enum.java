/*
 * Three enums that convert image kind, image size and download status to and from short codes.
 * Each constant stores its code, which getValue returns. toShort produces the same numbers through
 * a switch, and fromShort maps a code back to a constant, returning null for any code it does not
 * list, so callers must handle null.
 */
package com.evmerix.core;

public class Enum {
    public enum ImageType {
        document((short) 1),
        page((short) 2);

        private final short value;

        ImageType(short value) {
            this.value = value;
        }

        public short getValue() {
            return value;
        }

        /**
         * For example, 2 gives page, while 0 or 3 gives null.
         */
        public static ImageType fromShort(short x) {
            switch(x) {
                case 1:
                    return document;
                case 2:
                    return page;
            }
            return null;
        }

        /**
         * Matches getValue for both constants; the -1 return is reached only if a constant has no
         * case here.
         */
        public short toShort(){
            switch(ImageType.this) {
                case document:
                    return 1;
                case page:
                    return 2;
            }
            return -1;
        }
    };

    public enum SizeType {
        thumb((short) 1),
        full((short) 2);

        private final short value;

        SizeType(short value) {
            this.value = value;
        }

        public short getValue() {
            return value;
        }

        /**
         * Only 1 and 2 map to a constant; any other short gives null.
         */
        public static SizeType fromShort(short x) {
            switch(x) {
                case 1:
                    return thumb;
                case 2:
                    return full;
            }
            return null;
        }

        public short toShort(){
            switch(SizeType.this) {
                case thumb:
                    return 1;
                case full:
                    return 2;
            }
            return -1;
        }
    };

    public enum DownloadStatus {
        not_downloaded((short) 1),
        downloading((short) 2),
        downloaded((short) 3);

        private final short value;

        DownloadStatus(short value) {
            this.value = value;
        }

        public short getValue() {
            return value;
        }

        /**
         * Codes 1 to 3 map in declaration order; anything else gives null.
         */
        public static DownloadStatus fromShort(short x) {
            switch(x) {
                case 1:
                    return not_downloaded;
                case 2:
                    return downloading;
                case 3:
                    return downloaded;
            }
            return null;
        }

        /**
         * Returns the same codes as getValue, and -1 only for a constant without a case.
         */
        public short toShort(){
            switch(DownloadStatus.this) {
                case not_downloaded:
                    return 1;
                case downloading:
                    return 2;
                case downloaded:
                    return 3;
            }
            return -1;
        }
    };
}

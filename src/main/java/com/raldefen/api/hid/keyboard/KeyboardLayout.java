package com.raldefen.api.hid.keyboard;

/**
 * A keyboard layout: the character that each key (USB HID usage id) gives on a host set to this
 * layout, with no modifier, with Shift and with AltGr. Instances come from
 * KeyboardUtils.getKeyboardLayout.
 */
public class KeyboardLayout {

    static final int TYPE_ISO = 0;
    static final int TYPE_ANSI = 1;

    static final byte MODIFIER_LEFT_SHIFT = 0x02;
    static final byte MODIFIER_RIGHT_SHIFT = 0x20;
    static final byte MODIFIER_RIGHT_ALT = 0x40; //AltGr

    static final char NONE = '\u00B7'; //a key that gives nothing at that level
    static final int KEY_ENTER = 0x28;
    static final int KEY_TAB = 0x2B;
    static final int KEY_SPACE = 0x2C;

    //the keys the tables describe, in table order: letters, digits, then space to slash, then the
    //ISO key next to the left Shift
    static final byte[] KEYS = {
            0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10,
            0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D,
            0x1E, 0x1F, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27,
            0x2C, 0x2D, 0x2E, 0x2F, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38,
            0x64};
    //modifiers of each table level
    private static final byte[] LEVEL_MODIFIERS = {0, MODIFIER_LEFT_SHIFT, MODIFIER_RIGHT_ALT};

    private final String mCode;
    private final String mFullName;
    private final int mType;
    private final String mDeadKeys;
    private final String[] mLevels;

    /**
     * @param deadKeys characters whose key is a dead key: typed as that key, then Space
     * @param levels   one string per level (none, Shift, AltGr), one character per key of KEYS,
     *                 NONE where the key gives nothing
     */
    KeyboardLayout(String code, String fullName, int type, String deadKeys, String... levels) {
        mCode = code;
        mFullName = fullName;
        mType = type;
        mDeadKeys = deadKeys;
        mLevels = levels;
    }

    public String getLayoutCode() {
        return mCode;
    }

    public String getLayoutFullName() {
        return mFullName;
    }

    /**
     * TYPE_ISO 0, TYPE_ANSI 1 (or 2 for JIS, which no layout here has).
     */
    public int getKeyboardType() {
        return mType;
    }

    /**
     * The key strokes that type c, each (modifiers << 8 | key). An accent on a dead key is typed
     * as the dead key followed by Space. Empty when the layout lacks c.
     */
    int[] getStrokes(char c) {
        if (c == '\n') {
            return new int[]{KEY_ENTER};
        }
        if (c == '\t') {
            return new int[]{KEY_TAB};
        }
        if (c != NONE) {
            for (int level = 0; level < mLevels.length; level++) {
                int index = mLevels[level].indexOf(c);
                if (index >= 0) {
                    int stroke = (LEVEL_MODIFIERS[level] << 8) | (KEYS[index] & 0xFF);
                    if (mDeadKeys.indexOf(c) >= 0) {
                        return new int[]{stroke, KEY_SPACE};
                    }
                    return new int[]{stroke};
                }
            }
        }
        return new int[0];
    }

    /**
     * True for a letter key, whose Shift level is the capital of its plain level: Caps Lock
     * inverts Shift for it.
     */
    public boolean isCapsLockKey(byte key) {
        int index = indexOf(key);
        if (index < 0) {
            return false;
        }
        char plain = mLevels[0].charAt(index);
        return Character.isLetter(plain) && (Character.toUpperCase(plain) == mLevels[1].charAt(index));
    }

    /**
     * Labels of a key per level (none, Shift, AltGr) as printed on a key cap: a letter key shows
     * its capital. Null for a key the layout does not describe; a level without a character is
     * null.
     */
    String[] getKeyLabels(byte key) {
        int index = indexOf(key);
        if (index < 0) {
            return null;
        }
        String[] labels = new String[mLevels.length];
        for (int level = 0; level < mLevels.length; level++) {
            char c = mLevels[level].charAt(index);
            if (c != NONE) {
                labels[level] = String.valueOf((level == 0) && isCapsLockKey(key) ? Character.toUpperCase(c) : c);
            }
        }
        return labels;
    }

    private static int indexOf(byte key) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i] == key) {
                return i;
            }
        }
        return -1;
    }
}

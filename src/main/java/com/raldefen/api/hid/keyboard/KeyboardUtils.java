package com.raldefen.api.hid.keyboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The keyboard layouts the app can type with: en-US (ANSI, the default) and de-DE (ISO). Tables
 * per key as in KeyboardLayout.KEYS; '·' marks a key that gives nothing at that level.
 */
public class KeyboardUtils {

    private static final KeyboardLayout EN_US = new KeyboardLayout("en-US", "English (United States)",
            KeyboardLayout.TYPE_ANSI, "",
            "abcdefghijklmnopqrstuvwxyz1234567890 -=[]\\·;'`,./\\",
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*() _+{}|·:\"~<>?|");

    //Y and Z swapped; ^, ´ and ` are dead keys
    private static final KeyboardLayout DE_DE = new KeyboardLayout("de-DE", "German (Germany)",
            KeyboardLayout.TYPE_ISO, "^´`",
            "abcdefghijklmnopqrstuvwxzy1234567890 ß´ü+·#öä^,.-<",
            "ABCDEFGHIJKLMNOPQRSTUVWXZY!\"§$%&/()= ?`Ü*·'ÖÄ°;:_>",
            "····€·······µ···@·········" + "·²³···{[]}" + "·\\··~········" + "|");

    private static final KeyboardLayout[] LAYOUTS = {EN_US, DE_DE};

    /**
     * Same order as getKeyboardLayoutFullNames.
     */
    public static List<String> getKeyboardLayoutCodes() {
        List<String> codes = new ArrayList<>();
        for (KeyboardLayout layout : LAYOUTS) {
            codes.add(layout.getLayoutCode());
        }
        return codes;
    }

    public static List<String> getKeyboardLayoutFullNames() {
        List<String> names = new ArrayList<>();
        for (KeyboardLayout layout : LAYOUTS) {
            names.add(layout.getLayoutFullName());
        }
        return names;
    }

    /**
     * The codes come from other apps too: an unknown or null code gives en-US.
     */
    public static KeyboardLayout getKeyboardLayout(String code) {
        for (KeyboardLayout layout : LAYOUTS) {
            if (layout.getLayoutCode().equalsIgnoreCase(code)) {
                return layout;
            }
        }
        return EN_US;
    }

    /**
     * The key strokes that type the text with the layout, each (modifiers << 8 | key). Characters
     * the layout lacks are skipped.
     */
    public static int[] getStrokes(String text, KeyboardLayout layout) {
        List<Integer> strokes = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            for (int stroke : layout.getStrokes(text.charAt(i))) {
                strokes.add(stroke);
            }
        }
        int[] result = new int[strokes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = strokes.get(i);
        }
        return result;
    }

    /**
     * Key cap labels of the layout, indexed by key code: per key an array of the labels with no
     * modifier, with Shift and with AltGr (null where none).
     */
    public static List<String[]> getKeyLabelsLUT(KeyboardLayout layout) {
        List<String[]> lut = new ArrayList<>();
        for (int key = 0; key <= 0x64; key++) {
            lut.add(layout.getKeyLabels((byte) key));
        }
        return lut;
    }

    /**
     * The label of a key with the given modifiers (Shift, or AltGr), from getKeyLabelsLUT; the key
     * code in hex where the layout has no label for it.
     */
    public static String getLabel(List<String[]> lut, byte key, byte modifiers) {
        int level = 0;
        if ((modifiers & KeyboardLayout.MODIFIER_RIGHT_ALT) != 0) {
            level = 2;
        } else if ((modifiers & (KeyboardLayout.MODIFIER_LEFT_SHIFT | KeyboardLayout.MODIFIER_RIGHT_SHIFT)) != 0) {
            level = 1;
        }
        String[] labels = ((key & 0xFF) < lut.size()) ? lut.get(key & 0xFF) : null;
        if ((labels != null) && (level < labels.length) && (labels[level] != null)) {
            return labels[level];
        }
        return String.format(Locale.US, "0x%02X", key & 0xFF);
    }

}

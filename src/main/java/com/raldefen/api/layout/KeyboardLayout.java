package com.raldefen.api.layout;

import com.raldefen.api.RaldeFenManager;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.hid.keyboard.KeyboardUtils;

import java.util.List;

/**
 * The older API's keyboard layout: one of KeyboardUtils' layouts, typing through RaldeFenHID.
 */
public class KeyboardLayout {

    private final com.raldefen.api.hid.keyboard.KeyboardLayout mLayout;

    private KeyboardLayout(com.raldefen.api.hid.keyboard.KeyboardLayout layout) {
        mLayout = layout;
    }

    /**
     * An unknown code gives KeyboardUtils' default layout.
     */
    public static KeyboardLayout getLayout(String code) {
        return new KeyboardLayout(KeyboardUtils.getKeyboardLayout(code));
    }

    /**
     * Full names or, without fullNames, the codes; in the order of getLayoutCodes.
     */
    public static String[] getLayoutNames(boolean fullNames) {
        List<String> names = fullNames ? KeyboardUtils.getKeyboardLayoutFullNames() : KeyboardUtils.getKeyboardLayoutCodes();
        return names.toArray(new String[0]);
    }

    public static String[] getLayoutCodes() {
        return KeyboardUtils.getKeyboardLayoutCodes().toArray(new String[0]);
    }

    public void type(String text, int typingSpeed) {
        RaldeFenManager manager = RaldeFenHID.getManager();
        if (manager != null) {
            manager.getRaldeFenKeyboard().typeText(text, mLayout, typingSpeed);
        }
    }
}

/*
 * Builds the keyboard-layout and typing-speed choice dialogs and saves the choices to shared
 * preferences. Each dialog is a RadioGroupDialogFragment configured through arguments: the
 * caller's dialog id, a title, the item labels and the index of the current value. The show
 * methods only display the dialog. Storing the picked value is left to the caller, through
 * storeKeyboardLayoutCode and storeTypingSpeed, which write it under fixed preference keys.
 */
package com.raldefen.apps.inputstickutility.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.raldefen.api.hid.keyboard.KeyboardLayout;
import com.raldefen.api.hid.keyboard.KeyboardUtils;
import com.raldefen.apps.inputstickutility.R;
import com.raldefen.utils.other.RadioGroupDialogFragment;

import java.util.Arrays;
import java.util.List;

public class MoreHelper {

    public static void showKeyboardLayoutDialog(Context context, FragmentManager fragmentManager, int dialogId, KeyboardLayout currentKeyboardLayout) {
        List<String> allCodes;
        int selectedIndex;
        List<String> layoutNames;
        String[] layoutNamesArray;

        allCodes = KeyboardUtils.getKeyboardLayoutCodes();
        // The index is found in the codes list but used to mark an entry in the names list, so
        // both lists must share the same order. If the current code is not in the list, indexOf
        // gives -1 and that value is passed on as is.
        selectedIndex = allCodes.indexOf(currentKeyboardLayout.getLayoutCode());
        layoutNames = KeyboardUtils.getKeyboardLayoutFullNames();
        layoutNamesArray = new String[layoutNames.size()];
        layoutNames.toArray(layoutNamesArray);

        RadioGroupDialogFragment keyboardLayoutDialog = new RadioGroupDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", dialogId);
        args.putString("title", context.getString(R.string.more_dialog_title_keyboard_layout));
        args.putStringArray("items", layoutNamesArray);
        args.putInt("selected_index", selectedIndex);
        keyboardLayoutDialog.setArguments(args);
        keyboardLayoutDialog.show(fragmentManager);
    }

    public static void storeKeyboardLayoutCode(SharedPreferences sharedPreferences, KeyboardLayout newKeyboardLayout) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // no success or failure result is reported.
        editor.putString("pref_management_keyboard_layout", newKeyboardLayout.getLayoutCode());
        editor.apply();
    }

    public static String getKeyboardLayoutTypeString(Context context, KeyboardLayout keyboardLayout) {
        String keyboardTypeString;

        // Type 1 gives the ANSI label, 0 gives ISO and 2 gives JIS; any other value gets the
        // invalid-value string.
        switch (keyboardLayout.getKeyboardType()) {
            case 1:
                keyboardTypeString = context.getString(R.string.more_text_keyboard_type_ansi);
                break;
            case 0:
                keyboardTypeString = context.getString(R.string.more_text_keyboard_type_iso);
                break;
            case 2:
                keyboardTypeString = context.getString(R.string.more_text_keyboard_type_jis);
                break;
            default:
                keyboardTypeString = context.getString(R.string.state_invalid_value);
                break;
        }

        return keyboardTypeString;
    }

    public static void showTypingSpeedDialog(Context context, FragmentManager fragmentManager, int dialogId, String currentTypingSpeed) {
        List<String> typingSpeedMultiplierValues;
        String[] typingSpeedMultiplierNames;
        int selectedIndex;

        // Names and values come from two parallel arrays. The current value is looked up in the
        // values array, and its index marks the matching name. For example, if the values were "1"
        // and "2" and currentTypingSpeed is "2", index 1 is selected. A value not in the array
        // gives -1.
        typingSpeedMultiplierNames = context.getResources().getStringArray(R.array.more_array_typing_speed_names);
        typingSpeedMultiplierValues = Arrays.asList(context.getResources().getStringArray(R.array.more_array_typing_speed_values));
        selectedIndex = typingSpeedMultiplierValues.indexOf(currentTypingSpeed);

        RadioGroupDialogFragment typingSpeedDialog = new RadioGroupDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", dialogId);
        args.putString("title", context.getString(R.string.more_dialog_title_typing_speed));
        args.putStringArray("items", typingSpeedMultiplierNames);
        args.putInt("selected_index", selectedIndex);
        typingSpeedDialog.setArguments(args);
        typingSpeedDialog.show(fragmentManager);
    }

    /**
     * Stores the value string itself, not its display name or its index.
     */
    public static void storeTypingSpeed(SharedPreferences sharedPreferences, String newTypingSpeedValue) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pref_management_typing_speed", newTypingSpeedValue);
        editor.apply();
    }

}

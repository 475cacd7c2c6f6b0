package com.raldefen.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the USB host (the computer) of a RaldeFen device, for tests. It takes each whole
 * HID report the device passes on and reads it as a host would: the text typed (with the host's
 * own keyboard layout, "en-US" by default or "de-DE", from tables written apart from the app's so
 * that a wrong app table shows as wrong text), the key presses, mouse clicks and movement, media
 * keys and touch clicks. Its keyboard LEDs may be set by a test.
 */
public class UsbHost {

    private static final int KEYBOARD = 1;
    private static final int MOUSE = 2;
    private static final int CONSUMER = 4;
    private static final int REPORT_ID_CONSUMER = 1;
    private static final int REPORT_ID_TOUCH_SCREEN = 4;
    private static final byte LED_CAPS_LOCK = 2;

    //the keys row by row as they sit on the keyboard, from the top (USB HID usage ids)
    private static final int[][] ROWS = {
            {0x35, 0x1E, 0x1F, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x2D, 0x2E},
            {0x14, 0x1A, 0x08, 0x15, 0x17, 0x1C, 0x18, 0x0C, 0x12, 0x13, 0x2F, 0x30, 0x31},
            {0x04, 0x16, 0x07, 0x09, 0x0A, 0x0B, 0x0D, 0x0E, 0x0F, 0x33, 0x34, 0x32},
            {0x64, 0x1D, 0x1B, 0x06, 0x19, 0x05, 0x11, 0x10, 0x36, 0x37, 0x38},
            {0x2C}};

    private static final Map<String, HostLayout> LAYOUTS = new HashMap<>();

    static {
        LAYOUTS.put("en-US", new HostLayout("",
                new String[]{"`1234567890-=", "qwertyuiop[]\\", "asdfghjkl;'\\", "\\zxcvbnm,./", " "},
                new String[]{"~!@#$%^&*()_+", "QWERTYUIOP{}|", "ASDFGHJKL:\"|", "|ZXCVBNM<>?", " "},
                new String[]{}));
        LAYOUTS.put("de-DE", new HostLayout("^´`",
                new String[]{"^1234567890ß´", "qwertzuiopü+#", "asdfghjklöä#", "<yxcvbnm,.-", " "},
                new String[]{"°!\"§$%&/()=?`", "QWERTZUIOPÜ*'", "ASDFGHJKLÖÄ'", ">YXCVBNM;:_", " "},
                new String[]{"  ²³   {[]}\\ ", "@ €        ~ ", "", "|      µ   "}));
    }

    /**
     * A host's layout: per level (none, Shift, AltGr) the character of each key, given row by row
     * as ROWS; a space on the AltGr level means nothing. Dead keys give their accent with the next
     * key, alone before Space.
     */
    private static class HostLayout {
        final String deadKeys;
        final List<Map<Integer, Character>> levels = new ArrayList<>();

        HostLayout(String deadKeys, String[]... levelRows) {
            this.deadKeys = deadKeys;
            for (int level = 0; level < levelRows.length; level++) {
                Map<Integer, Character> map = new HashMap<>();
                for (int row = 0; row < levelRows[level].length; row++) {
                    for (int i = 0; i < levelRows[level][row].length(); i++) {
                        char c = levelRows[level][row].charAt(i);
                        if ((level < 2) || (c != ' ')) {
                            map.put(ROWS[row][i], c);
                        }
                    }
                }
                levels.add(map);
            }
        }

        Character get(int level, int key) {
            return (level < levels.size()) ? levels.get(level).get(key) : null;
        }
    }

    private HostLayout layout = LAYOUTS.get("en-US");
    private byte leds;
    private final int[] reportCounts = new int[CONSUMER + 1];

    private final StringBuilder text = new StringBuilder();
    private char pendingDeadKey;
    private final List<Integer> keyPresses = new ArrayList<>();
    private byte[] lastKeyboardReport = new byte[8];

    private final List<Integer> mouseClicks = new ArrayList<>();
    private int lastButtons;
    private int mouseX;
    private int mouseY;
    private int wheel;

    private final List<Integer> consumerUsages = new ArrayList<>();
    private int lastUsage;
    private final List<int[]> touchClicks = new ArrayList<>();
    private boolean lastTip;
    private int touchX;
    private int touchY;

    public UsbHost() {
    }

    /**
     * One whole report for the interface (1 keyboard, 2 mouse, 4 consumer: report id first).
     */
    public synchronized void receive(int hidInterface, byte[] report) {
        reportCounts[hidInterface]++;
        if (hidInterface == KEYBOARD) {
            keyboardReport(report);
        } else if (hidInterface == MOUSE) {
            mouseReport(report);
        } else if (report[0] == REPORT_ID_CONSUMER) {
            int usage = (report[1] & 0xFF) | ((report[2] & 0xFF) << 8);
            if ((usage != 0) && (usage != lastUsage)) {
                consumerUsages.add(usage);
            }
            lastUsage = usage;
        } else if (report[0] == REPORT_ID_TOUCH_SCREEN) {
            boolean tip = (report[1] & 1) != 0;
            if (tip) {
                touchX = (report[2] & 0xFF) | ((report[3] & 0xFF) << 8);
                touchY = (report[4] & 0xFF) | ((report[5] & 0xFF) << 8);
            } else if (lastTip) {
                touchClicks.add(new int[]{touchX, touchY});
            }
            lastTip = tip;
        }
    }

    private void keyboardReport(byte[] report) {
        int modifiers = report[0] & 0xFF;
        for (int i = 2; i < report.length; i++) {
            int key = report[i] & 0xFF;
            boolean held = false;
            for (int j = 2; j < lastKeyboardReport.length; j++) {
                held |= (lastKeyboardReport[j] & 0xFF) == key;
            }
            if ((key != 0) && !held) {
                keyPressed(modifiers, key);
            }
        }
        lastKeyboardReport = report.clone();
    }

    private void keyPressed(int modifiers, int key) {
        keyPresses.add((modifiers << 8) | key);
        if ((modifiers & ~0x62) != 0) {
            return; //a shortcut (Ctrl, Alt, GUI) types nothing
        }
        if (key == 0x28) {
            text.append('\n');
            return;
        }
        if (key == 0x2B) {
            text.append('\t');
            return;
        }
        int level = ((modifiers & 0x40) != 0) ? 2 : (((modifiers & 0x22) != 0) ? 1 : 0);
        if (((leds & LED_CAPS_LOCK) != 0) && (level < 2) && isLetterKey(key)) {
            level = 1 - level;
        }
        Character c = layout.get(level, key);
        if (c == null) {
            return;
        }
        if (pendingDeadKey != 0) {
            text.append(pendingDeadKey);
            pendingDeadKey = 0;
            if (c == ' ') {
                return;
            }
        }
        if (layout.deadKeys.indexOf(c) >= 0) {
            pendingDeadKey = c;
        } else {
            text.append(c);
        }
    }

    private boolean isLetterKey(int key) {
        Character plain = layout.get(0, key);
        Character shifted = layout.get(1, key);
        return (plain != null) && Character.isLetter(plain) && (shifted != null) && (Character.toUpperCase(plain) == shifted);
    }

    private void mouseReport(byte[] report) {
        int buttons = report[0] & 0xFF;
        int released = lastButtons & ~buttons;
        if (released != 0) {
            mouseClicks.add(released);
        }
        lastButtons = buttons;
        mouseX += report[1];
        mouseY += report[2];
        wheel += report[3];
    }

    /**
     * "en-US" or "de-DE".
     */
    public synchronized void setLayout(String code) {
        layout = LAYOUTS.get(code);
    }

    /**
     * Num Lock 1, Caps Lock 2, Scroll Lock 4.
     */
    public synchronized byte getLeds() {
        return leds;
    }

    public synchronized void setLeds(byte leds) {
        this.leds = leds;
    }

    public synchronized String getText() {
        return text.toString();
    }

    /**
     * Each newly pressed key as (modifiers << 8 | key).
     */
    public synchronized List<Integer> getKeyPresses() {
        return new ArrayList<>(keyPresses);
    }

    /**
     * The buttons of each click (pressed, then released).
     */
    public synchronized List<Integer> getMouseClicks() {
        return new ArrayList<>(mouseClicks);
    }

    public synchronized int getMouseX() {
        return mouseX;
    }

    public synchronized int getMouseY() {
        return mouseY;
    }

    public synchronized int getWheel() {
        return wheel;
    }

    /**
     * Each consumer usage (media key) pressed.
     */
    public synchronized List<Integer> getConsumerUsages() {
        return new ArrayList<>(consumerUsages);
    }

    /**
     * {x, y} of each touch, where the tip last touched before it lifted.
     */
    public synchronized List<int[]> getTouchClicks() {
        return new ArrayList<>(touchClicks);
    }

    /**
     * Reports received on the interface.
     */
    public synchronized int getReportCount(int hidInterface) {
        return reportCounts[hidInterface];
    }
}

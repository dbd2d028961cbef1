/*
 * Converts Android Bluetooth integer codes into enums for major device class, minor device class,
 * bond state and device type, and holds the service bit that BtSearcher tests on discovered
 * devices. Each enum has a static retrieveType that matches the integer against android.bluetooth
 * constants and returns the matching constant. Values it does not list fall back to UNCATEGORIZED,
 * UNKNOWN or NONE. The helpers keep no state and do not call one another, so they can be used in
 * any order.
 */
package miui.upnp.external.bt;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

public class ExBluetoothClass {
    /**
     * Constants mirror BluetoothClass.Device.Major; UNCATEGORIZED is also the result for any code
     * the switch does not list.
     */
    public enum MajorDeviceClass {
        MISC, COMPUTER, PHONE, NETWORKING, AUDIO_VIDEO, PERIPHERAL, IMAGING, WEARABLE, TOY, HEALTH, UNCATEGORIZED;

        /**
         * Expects a major-only code, such as BluetoothClass.getMajorDeviceClass returns, because
         * each case compares the whole int. A full device code with nonzero minor bits, for
         * example COMPUTER_LAPTOP, equals no major constant and returns UNCATEGORIZED rather than
         * COMPUTER.
         */
        public static MajorDeviceClass retrieveType(int clazz) {
            switch (clazz) {
            case BluetoothClass.Device.Major.MISC:
                return MISC;
            case BluetoothClass.Device.Major.COMPUTER:
                return COMPUTER;
            case BluetoothClass.Device.Major.PHONE:
                return PHONE;
            case BluetoothClass.Device.Major.NETWORKING:
                return NETWORKING;
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                return AUDIO_VIDEO;
            case BluetoothClass.Device.Major.PERIPHERAL:
                return PERIPHERAL;
            case BluetoothClass.Device.Major.IMAGING:
                return IMAGING;
            case BluetoothClass.Device.Major.WEARABLE:
                return WEARABLE;
            case BluetoothClass.Device.Major.TOY:
                return TOY;
            case BluetoothClass.Device.Major.HEALTH:
                return HEALTH;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
                return UNCATEGORIZED;
            // Reached for any int not listed above, so callers cannot tell an unrecognized value
            // from a device that really is uncategorized.
            default:
                return UNCATEGORIZED;
            }
        }
    }

    /**
     * Names follow the BluetoothClass.Device minor constants for the majors handled in
     * retrieveType; UNKNOWN covers every other code.
     */
    public enum MinorDeviceClass {
        UNKNOWN, COMPUTER_UNCATEGORIZED, COMPUTER_DESKTOP, COMPUTER_SERVER, COMPUTER_LAPTOP, COMPUTER_HANDHELD_PC_PDA, COMPUTER_PALM_SIZE_PC_PDA, COMPUTER_WEARABLE, PHONE_UNCATEGORIZED, PHONE_CELLULAR, PHONE_CORDLESS, PHONE_SMART, PHONE_MODEM_OR_GATEWAY, PHONE_ISDN, AUDIO_VIDEO_UNCATEGORIZED, AUDIO_VIDEO_WEARABLE_HEADSET, AUDIO_VIDEO_HANDSFREE, AUDIO_VIDEO_MICROPHONE, AUDIO_VIDEO_LOUDSPEAKER, AUDIO_VIDEO_HEADPHONES, AUDIO_VIDEO_PORTABLE_AUDIO, AUDIO_VIDEO_CAR_AUDIO, AUDIO_VIDEO_SET_TOP_BOX, AUDIO_VIDEO_HIFI_AUDIO, AUDIO_VIDEO_VCR, AUDIO_VIDEO_VIDEO_CAMERA, AUDIO_VIDEO_CAMCORDER, AUDIO_VIDEO_VIDEO_MONITOR, AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER, AUDIO_VIDEO_VIDEO_CONFERENCING, AUDIO_VIDEO_VIDEO_GAMING_TOY, WEARABLE_UNCATEGORIZED, WEARABLE_WRIST_WATCH, WEARABLE_PAGER, WEARABLE_JACKET, WEARABLE_HELMET, WEARABLE_GLASSES, TOY_UNCATEGORIZED, TOY_ROBOT, TOY_VEHICLE, TOY_DOLL_ACTION_FIGURE, TOY_CONTROLLER, TOY_GAME, HEALTH_UNCATEGORIZED, HEALTH_BLOOD_PRESSURE, HEALTH_THERMOMETER, HEALTH_WEIGHING, HEALTH_GLUCOSE, HEALTH_PULSE_OXIMETER, HEALTH_PULSE_RATE, HEALTH_DATA_DISPLAY, PERIPHERAL_NON_KEYBOARD_NON_POINTING, PERIPHERAL_KEYBOARD, PERIPHERAL_POINTING, PERIPHERAL_KEYBOARD_POINTING;

        /**
         * Expects a full device code with major and minor bits, such as
         * BluetoothClass.getDeviceClass returns. The major bits pick one branch, and the whole
         * code is then matched inside it. For example, 0x010C masks to 0x0100, which is
         * Major.COMPUTER, and the inner switch returns COMPUTER_LAPTOP. Codes under the MISC,
         * NETWORKING, IMAGING or UNCATEGORIZED majors have no branch and return UNKNOWN.
         */
        public static MinorDeviceClass retrieveType(int clazz) {
            // Value returned whenever no branch or case below matches.
            MinorDeviceClass mdc = UNKNOWN;
            // The bits in 0xff00 hold the major class of the device code
            if (BluetoothClass.Device.Major.COMPUTER == (clazz & 0xff00)) {
                // Each inner switch compares the unmasked code. A code whose major matches but
                // whose minor is not listed therefore keeps UNKNOWN, not the branch's
                // uncategorized constant; an unlisted computer minor gives UNKNOWN, not
                // COMPUTER_UNCATEGORIZED.
                switch (clazz) {
                case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
                    mdc = COMPUTER_UNCATEGORIZED;
                    break;
                case BluetoothClass.Device.COMPUTER_DESKTOP:
                    mdc = COMPUTER_DESKTOP;
                    break;
                case BluetoothClass.Device.COMPUTER_SERVER:
                    mdc = COMPUTER_SERVER;
                    break;
                case BluetoothClass.Device.COMPUTER_LAPTOP:
                    mdc = COMPUTER_LAPTOP;
                    break;
                case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
                    mdc = COMPUTER_HANDHELD_PC_PDA;
                    break;
                case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
                    mdc = COMPUTER_PALM_SIZE_PC_PDA;
                    break;
                case BluetoothClass.Device.COMPUTER_WEARABLE:
                    mdc = COMPUTER_WEARABLE;
                    break;
                default:
                    break;
                }
            } else if (BluetoothClass.Device.Major.PHONE == (clazz & 0xff00)) {
                // The six phone minors map one to one. PHONE_UNCATEGORIZED is returned only for
                // the exact uncategorized phone code and never as a fallback.
                switch (clazz) {
                case BluetoothClass.Device.PHONE_UNCATEGORIZED:
                    mdc = PHONE_UNCATEGORIZED;
                    break;
                case BluetoothClass.Device.PHONE_CELLULAR:
                    mdc = PHONE_CELLULAR;
                    break;
                case BluetoothClass.Device.PHONE_CORDLESS:
                    mdc = PHONE_CORDLESS;
                    break;
                case BluetoothClass.Device.PHONE_SMART:
                    mdc = PHONE_SMART;
                    break;
                case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
                    mdc = PHONE_MODEM_OR_GATEWAY;
                    break;
                case BluetoothClass.Device.PHONE_ISDN:
                    mdc = PHONE_ISDN;
                    break;
                default:
                    break;
                }
            } else if (BluetoothClass.Device.Major.AUDIO_VIDEO == (clazz & 0xff00)) {
                // Audio/video has the most cases, seventeen. Adding a minor needs both a constant
                // in the enum above and a case here; with only the constant, the code keeps
                // returning UNKNOWN.
                switch (clazz) {
                case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
                    mdc = AUDIO_VIDEO_UNCATEGORIZED;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                    mdc = AUDIO_VIDEO_WEARABLE_HEADSET;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                    mdc = AUDIO_VIDEO_HANDSFREE;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
                    mdc = AUDIO_VIDEO_MICROPHONE;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                    mdc = AUDIO_VIDEO_LOUDSPEAKER;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                    mdc = AUDIO_VIDEO_HEADPHONES;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
                    mdc = AUDIO_VIDEO_PORTABLE_AUDIO;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                    mdc = AUDIO_VIDEO_CAR_AUDIO;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                    mdc = AUDIO_VIDEO_SET_TOP_BOX;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                    mdc = AUDIO_VIDEO_HIFI_AUDIO;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VCR:
                    mdc = AUDIO_VIDEO_VCR;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
                    mdc = AUDIO_VIDEO_VIDEO_CAMERA;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
                    mdc = AUDIO_VIDEO_CAMCORDER;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
                    mdc = AUDIO_VIDEO_VIDEO_MONITOR;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
                    mdc = AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
                    mdc = AUDIO_VIDEO_VIDEO_CONFERENCING;
                    break;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
                    mdc = AUDIO_VIDEO_VIDEO_GAMING_TOY;
                    break;
                default:
                    break;
                }
            } else if (BluetoothClass.Device.Major.PERIPHERAL == (clazz & 0xff00)) {
                // Only these four exact peripheral codes are recognized. Any other peripheral code
                // returns UNKNOWN, even one that shares their keyboard or pointing part.
                switch (clazz) {
                case BluetoothClass.Device.PERIPHERAL_NON_KEYBOARD_NON_POINTING:
                    mdc = PERIPHERAL_NON_KEYBOARD_NON_POINTING;
                    break;
                case BluetoothClass.Device.PERIPHERAL_KEYBOARD:
                    mdc = PERIPHERAL_KEYBOARD;
                    break;
                case BluetoothClass.Device.PERIPHERAL_POINTING:
                    mdc = PERIPHERAL_POINTING;
                    break;
                case BluetoothClass.Device.PERIPHERAL_KEYBOARD_POINTING:
                    mdc = PERIPHERAL_KEYBOARD_POINTING;
                    break;
                default:
                    break;
                }
            } else if (BluetoothClass.Device.Major.WEARABLE == (clazz & 0xff00)) {
                // COMPUTER_WEARABLE is not decided here: its major bits are COMPUTER, so the first
                // branch handles it.
                switch (clazz) {
                case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
                    mdc = WEARABLE_UNCATEGORIZED;
                    break;
                case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                    mdc = WEARABLE_WRIST_WATCH;
                    break;
                case BluetoothClass.Device.WEARABLE_PAGER:
                    mdc = WEARABLE_PAGER;
                    break;
                case BluetoothClass.Device.WEARABLE_JACKET:
                    mdc = WEARABLE_JACKET;
                    break;
                case BluetoothClass.Device.WEARABLE_HELMET:
                    mdc = WEARABLE_HELMET;
                    break;
                case BluetoothClass.Device.WEARABLE_GLASSES:
                    mdc = WEARABLE_GLASSES;
                    break;
                default:
                    break;
                }
            } else if (BluetoothClass.Device.Major.TOY == (clazz & 0xff00)) {
                // AUDIO_VIDEO_VIDEO_GAMING_TOY never reaches this branch, because its major bits
                // are AUDIO_VIDEO; only codes with the TOY major are matched here.
                switch (clazz) {
                case BluetoothClass.Device.TOY_UNCATEGORIZED:
                    mdc = TOY_UNCATEGORIZED;
                    break;
                case BluetoothClass.Device.TOY_ROBOT:
                    mdc = TOY_ROBOT;
                    break;
                case BluetoothClass.Device.TOY_VEHICLE:
                    mdc = TOY_VEHICLE;
                    break;
                case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
                    mdc = TOY_DOLL_ACTION_FIGURE;
                    break;
                case BluetoothClass.Device.TOY_CONTROLLER:
                    mdc = TOY_CONTROLLER;
                    break;
                case BluetoothClass.Device.TOY_GAME:
                    mdc = TOY_GAME;
                    break;
                default:
                    break;
                }
            } else if (BluetoothClass.Device.Major.HEALTH == (clazz & 0xff00)) {
                // Last branch, so a code that fits no major above skips every switch and returns
                // the initial UNKNOWN.
                switch (clazz) {
                case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
                    mdc = HEALTH_UNCATEGORIZED;
                    break;
                case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
                    mdc = HEALTH_BLOOD_PRESSURE;
                    break;
                case BluetoothClass.Device.HEALTH_THERMOMETER:
                    mdc = HEALTH_THERMOMETER;
                    break;
                case BluetoothClass.Device.HEALTH_WEIGHING:
                    mdc = HEALTH_WEIGHING;
                    break;
                case BluetoothClass.Device.HEALTH_GLUCOSE:
                    mdc = HEALTH_GLUCOSE;
                    break;
                case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
                    mdc = HEALTH_PULSE_OXIMETER;
                    break;
                case BluetoothClass.Device.HEALTH_PULSE_RATE:
                    mdc = HEALTH_PULSE_RATE;
                    break;
                case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
                    mdc = HEALTH_DATA_DISPLAY;
                    break;
                default:
                    break;
                }
            }
            // Single exit, so mdc holds either the matched constant or the initial UNKNOWN.
            return mdc;
        }
    }

    /**
     * Holds service-class bits for BluetoothClass.hasService; BtSearcher uses UPNPBT to decide
     * which found devices to record and report.
     */
    public static final class Service {
        /**
         * Passed as is to hasService, so a device matches when this bit is set in its class,
         * whatever its major or minor class.
         */
        public static final int UPNPBT = 0x008000;
    }

    /**
     * Mirrors the three BluetoothDevice bond states.
     */
    public enum BondState {
        NONE, BONDING, BONDED;

        /**
         * Maps a BluetoothDevice.getBondState value; for example, BOND_BONDING gives BONDING. Any
         * other int gives NONE, the same as BOND_NONE, so the two cannot be told apart afterwards.
         */
        public static BondState retrieveType(int state) {
            BondState bs = NONE;
            switch (state) {
            case BluetoothDevice.BOND_NONE:
                bs = NONE;
                break;
            case BluetoothDevice.BOND_BONDING:
                bs = BONDING;
                break;
            case BluetoothDevice.BOND_BONDED:
                bs = BONDED;
                break;
            // Unlisted values leave bs at its initial NONE.
            default:
                break;
            }
            return bs;
        }
    }

    /**
     * Mirrors the BluetoothDevice.getType results: classic only, low energy only, or both.
     */
    public enum Type {
        UNKNOWN, CLASSIC, LE, DUAL;

        /**
         * Maps a BluetoothDevice DEVICE_TYPE value onto the enum; for example, DEVICE_TYPE_DUAL
         * gives DUAL.
         */
        public static Type retrieveType(int state) {
            Type t = UNKNOWN;
            switch (state) {
            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                t = UNKNOWN;
                break;
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                t = CLASSIC;
                break;
            case BluetoothDevice.DEVICE_TYPE_LE:
                t = LE;
                break;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                t = DUAL;
                break;
            // Unlisted values keep the initial UNKNOWN, the same result as DEVICE_TYPE_UNKNOWN.
            default:
                break;
            }
            return t;
        }
    }
}

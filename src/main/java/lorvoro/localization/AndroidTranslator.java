/*
 * Turns MagicString ids into localized text from the app's string resources.
 * getAndroidIdFromSingleId maps each id to its R.string resource, and get formats that resource
 * with the given arguments through the stored Context.
 */
package lorvoro.localization;

import android.content.Context;

import lorvoro.androsdr2.R;

public class AndroidTranslator implements Translator {
    /**
     * Used for every lookup, so it must stay valid as long as this translator is in use.
     */
    private final Context applicationContext;

    public AndroidTranslator(Context context) {
        applicationContext = context;
    }

    /**
     * Every MagicString id needs its own case here; a new constant without a case makes get throw.
     */
    private int getAndroidIdFromSingleId(int id) {
        switch (id) {
            // Ids 0x01 to 0x12 name RDS group types.
            case MagicString.RDS_GROUP_BASIC_TUNING_AND_SWITCHING:
                return R.string.RDS_GROUP_BASIC_TUNING_AND_SWITCHING;
            case MagicString.RDS_GROUP_PROGRAMME_ITEM_NUMBER_AND_SLOW_LABELLING_CODES:
                return R.string.RDS_GROUP_PROGRAMME_ITEM_NUMBER_AND_SLOW_LABELLING_CODES;
            case MagicString.RDS_GROUP_PROGRAMME_ITEM_NUMBER:
                return R.string.RDS_GROUP_PROGRAMME_ITEM_NUMBER;
            case MagicString.RDS_GROUP_RADIO_TEXT_ONLY:
                return R.string.RDS_GROUP_RADIO_TEXT_ONLY;
            case MagicString.RDS_GROUP_APPLICATION_ID_FOR_ODA_ONLY:
                return R.string.RDS_GROUP_APPLICATION_ID_FOR_ODA_ONLY;
            case MagicString.RDS_GROUP_OPEN_DATA_APPLICATIONS:
                return R.string.RDS_GROUP_OPEN_DATA_APPLICATIONS;
            case MagicString.RDS_GROUP_CLOCK_TIME_AND_DATE_ONLY:
                return R.string.RDS_GROUP_CLOCK_TIME_AND_DATE_ONLY;
            case MagicString.RDS_GROUP_ODA_APPLICATIONS:
                return R.string.RDS_GROUP_ODA_APPLICATIONS;
            case MagicString.RDS_GROUP_TRANSPARENT_DATA_CHANNEL:
                return R.string.RDS_GROUP_TRANSPARENT_DATA_CHANNEL;
            case MagicString.RDS_GROUP_IN_HOUSE_APPLICATIONS_OR_ODA:
                return R.string.RDS_GROUP_IN_HOUSE_APPLICATIONS_OR_ODA;
            case MagicString.RDS_GROUP_RADIO_PAGING_OR_ODA:
                return R.string.RDS_GROUP_RADIO_PAGING_OR_ODA;
            case MagicString.RDS_GROUP_ENHANCED_RADIO_PAGING_OR_ODA:
                return R.string.RDS_GROUP_ENHANCED_RADIO_PAGING_OR_ODA;
            case MagicString.RDS_GROUP_EON_ONLY:
                return R.string.RDS_GROUP_EON_ONLY;
            case MagicString.RDS_GROUP_TMC_OR_ODA:
                return R.string.RDS_GROUP_TMC_OR_ODA;
            case MagicString.RDS_GROUP_EMERGENCY_OR_ODA:
                return R.string.RDS_GROUP_EMERGENCY_OR_ODA;
            case MagicString.RDS_GROUP_PROGRAM_TYPE:
                return R.string.RDS_GROUP_PROGRAM_TYPE;
            case MagicString.RDS_GROUP_RBDS_ONLY:
                return R.string.RDS_GROUP_RBDS_ONLY;
            case MagicString.RDS_GROUP_FAST_SWITCHING_INFO_ONLY:
                return R.string.RDS_GROUP_FAST_SWITCHING_INFO_ONLY;
            // Ids 0x13 to 0x18 are exception messages raised by the Java radio code.
            case MagicString.EXCEPTION_UNSUPPORTED_SAMPLING_RATE:
                return R.string.EXCEPTION_UNSUPPORTED_SAMPLING_RATE;
            case MagicString.EXCEPTION_RADIO_ALREADY_RUNNING:
                return R.string.EXCEPTION_RADIO_ALREADY_RUNNING;
            case MagicString.EXCEPTION_UNSUPPPORTED_FREQUENCY:
                return R.string.EXCEPTION_UNSUPPPORTED_FREQUENCY;
            case MagicString.EXCEPTION_FILE_CANNOT_BE_OPENED:
                return R.string.EXCEPTION_FILE_CANNOT_BE_OPENED;
            case MagicString.EXCEPTION_FILE_DOES_NOT_EXIST:
                return R.string.EXCEPTION_FILE_DOES_NOT_EXIST;
            case MagicString.EXCEPTION_FILE_UNSUPPORTED:
                return R.string.EXCEPTION_FILE_UNSUPPORTED;
            // Ids 0x19 to 0x25 are exception messages reported by native code.
            case MagicString.EXCEPTION_NATIVE_CANNOT_PLAYBACK_FILE:
                return R.string.EXCEPTION_NATIVE_CANNOT_PLAYBACK_FILE;
            case MagicString.EXCEPTION_NATIVE_CANNOT_OPEN_FILE:
                return R.string.EXCEPTION_NATIVE_CANNOT_OPEN_FILE;
            case MagicString.EXCEPTION_NATIVE_FILE_IO:
                return R.string.EXCEPTION_NATIVE_FILE_IO;
            case MagicString.EXCEPTION_NATIVE_SPECTRUM_LICENSE:
                return R.string.EXCEPTION_NATIVE_SPECTRUM_LICENSE;
            case MagicString.EXCEPTION_NATIVE_SPECTRUM_NEEDS_KEY:
                return R.string.EXCEPTION_NATIVE_SPECTRUM_NEEDS_KEY;
            case MagicString.EXCEPTION_NATIVE_CANNOT_CREATE_SOCKET:
                return R.string.EXCEPTION_NATIVE_CANNOT_CREATE_SOCKET;
            case MagicString.EXCEPTION_NATIVE_CANNOT_RESOLVE_HOSTNAME:
                return R.string.EXCEPTION_NATIVE_CANNOT_RESOLVE_HOSTNAME;
            case MagicString.EXCEPTION_NATIVE_CANNOT_CONNECT:
                return R.string.EXCEPTION_NATIVE_CANNOT_CONNECT;
            case MagicString.EXCEPTION_NATIVE_DISCONNECTED:
                return R.string.EXCEPTION_NATIVE_DISCONNECTED;
            case MagicString.EXCEPTION_NATIVE_FAILED_TO_SEND_COMMAND:
                return R.string.EXCEPTION_NATIVE_FAILED_TO_SEND_COMMAND;
            case MagicString.EXCEPTION_NATIVE_WRITING_TO_FILE_FAILED:
                return R.string.EXCEPTION_NATIVE_WRITING_TO_FILE_FAILED;
            case MagicString.EXCEPTION_NATIVE_RECORDING_KEY_NEEDED:
                return R.string.EXCEPTION_NATIVE_RECORDING_KEY_NEEDED;
            case MagicString.EXCEPTION_NATIVE_CANNOT_CREATE_FILE:
                return R.string.EXCEPTION_NATIVE_CANNOT_CREATE_FILE;
            // Any unknown id, including 0 or a negative value, throws IllegalStateException
            // instead of returning a fallback string.
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * The arguments are passed to Context.getString as format arguments for the resource's
     * placeholders; surplus arguments are ignored by the formatter.
     */
    public String get(int id, Object... args) {
        return applicationContext.getString(getAndroidIdFromSingleId(id), args);
    }
}

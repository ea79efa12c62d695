/*
 * Defines the integer ids that identify translatable strings: RDS group names and exception
 * messages. Ids run without gaps from 0x01 to 0x25, 37 in all, which TranslatorJava checks at
 * class load by requiring the largest id to equal the number of ids. AndroidTranslator needs a
 * matching switch case for each id, so adding a constant means taking the next free number and
 * adding a resource mapping.
 */
package lorvoro.localization;

public final class MagicString {
    /**
     * RDS group type names occupy 0x01 to 0x12.
     */
    public static final int RDS_GROUP_BASIC_TUNING_AND_SWITCHING = 0x01;
    public static final int RDS_GROUP_PROGRAMME_ITEM_NUMBER_AND_SLOW_LABELLING_CODES = 0x02;
    public static final int RDS_GROUP_PROGRAMME_ITEM_NUMBER = 0x03;
    public static final int RDS_GROUP_RADIO_TEXT_ONLY = 0x04;
    public static final int RDS_GROUP_APPLICATION_ID_FOR_ODA_ONLY = 0x05;
    public static final int RDS_GROUP_OPEN_DATA_APPLICATIONS = 0x06;
    public static final int RDS_GROUP_CLOCK_TIME_AND_DATE_ONLY = 0x07;
    public static final int RDS_GROUP_ODA_APPLICATIONS = 0x08;
    public static final int RDS_GROUP_TRANSPARENT_DATA_CHANNEL = 0x09;
    public static final int RDS_GROUP_IN_HOUSE_APPLICATIONS_OR_ODA = 0x0A;
    public static final int RDS_GROUP_RADIO_PAGING_OR_ODA = 0x0B;
    public static final int RDS_GROUP_ENHANCED_RADIO_PAGING_OR_ODA = 0x0C;
    public static final int RDS_GROUP_EON_ONLY = 0x0D;
    public static final int RDS_GROUP_TMC_OR_ODA = 0x0E;
    public static final int RDS_GROUP_EMERGENCY_OR_ODA = 0x0F;
    public static final int RDS_GROUP_PROGRAM_TYPE = 0x10;
    public static final int RDS_GROUP_RBDS_ONLY = 0x11;
    public static final int RDS_GROUP_FAST_SWITCHING_INFO_ONLY = 0x12;

    /**
     * Java-side exception messages occupy 0x13 to 0x18.
     */
    public static final int EXCEPTION_UNSUPPORTED_SAMPLING_RATE = 0x13;
    public static final int EXCEPTION_RADIO_ALREADY_RUNNING = 0x14;
    public static final int EXCEPTION_UNSUPPPORTED_FREQUENCY = 0x15;
    public static final int EXCEPTION_FILE_CANNOT_BE_OPENED = 0x16;
    public static final int EXCEPTION_FILE_DOES_NOT_EXIST = 0x17;
    public static final int EXCEPTION_FILE_UNSUPPORTED = 0x18;

    /**
     * Native exception messages continue without a gap at 0x19.
     */
    public static final int EXCEPTION_NATIVE_CANNOT_PLAYBACK_FILE = 0x19;
    public static final int EXCEPTION_NATIVE_CANNOT_OPEN_FILE = 0x1A;
    public static final int EXCEPTION_NATIVE_FILE_IO = 0x1B;
    public static final int EXCEPTION_NATIVE_SPECTRUM_LICENSE = 0x1C;
    public static final int EXCEPTION_NATIVE_SPECTRUM_NEEDS_KEY = 0x1D;
    public static final int EXCEPTION_NATIVE_CANNOT_CREATE_SOCKET = 0x1E;
    public static final int EXCEPTION_NATIVE_CANNOT_RESOLVE_HOSTNAME = 0x1F;
    public static final int EXCEPTION_NATIVE_CANNOT_CONNECT = 0x20;
    public static final int EXCEPTION_NATIVE_DISCONNECTED = 0x21;
    public static final int EXCEPTION_NATIVE_FAILED_TO_SEND_COMMAND = 0x22;
    public static final int EXCEPTION_NATIVE_WRITING_TO_FILE_FAILED = 0x23;
    public static final int EXCEPTION_NATIVE_RECORDING_KEY_NEEDED = 0x24;
    public static final int EXCEPTION_NATIVE_CANNOT_CREATE_FILE = 0x25;

    /**
     * Holds constants only and cannot be instantiated.
     */
    private MagicString() {
        // VOID
    }
}

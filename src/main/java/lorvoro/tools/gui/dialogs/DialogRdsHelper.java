/*
 * Shows decoded RDS broadcast data in a dialog, in two stages that share a private cache.
 * runOutsideOfGuiThread takes an event code, the current RdsData and the tuned frequency. It
 * formats only the fields that event touches into the cache, holding the RdsData lock and then the
 * cache lock, and queues the event code. run drains that queue under the cache lock and copies the
 * cached text, quality and frequency lists into the views, so it never reads RdsData itself.
 * inflateDialogView must be called before either stage, since both return at once while the views
 * are unset.
 */
package lorvoro.tools.gui.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import lorvoro.androsdr2.R;
import lorvoro.localization.DefaultTranslator;
import lorvoro.sdr.javasdr.rds.RdsAf;
import lorvoro.sdr.javasdr.rds.RdsCountry;
import lorvoro.sdr.javasdr.rds.RdsData;
import lorvoro.sdr.javasdr.rds.RdsPty;
import lorvoro.tools.ResourcedString;
import lorvoro.tools.ResourcedStringBuilder;
import lorvoro.tools.gui.ConstellationDisplay;
import lorvoro.tools.gui.LabelValueLayout;
import lorvoro.tools.gui.QualityIndicator;

public class DialogRdsHelper implements Runnable {
    /**
     * Opaque ARGB orange used for the middle band of the quality indicator, between green and red.
     */
    private final int COLOR_ORANGE = 0xFFFFA500;

    /**
     * Holds the formatted values and the pending event codes. Both stages lock on it, and it is
     * the only state the view-updating stage reads.
     */
    private final GuiCache guiCache = new GuiCache();
    private ConstellationDisplay cd;
    private QualityIndicator qi_rds;
    private LabelValueLayout qty;
    private LabelValueLayout pi;
    private LabelValueLayout ps;
    private LabelValueLayout rt;
    private LabelValueLayout country;
    private LabelValueLayout ct;
    private LabelValueLayout pty;
    private TextView tv_afs;
    private TextView tv_active_groups;
    /**
     * Filled in inflateDialogView and indexed by RdsPty ordinal, so the entry order must follow
     * that enum's declaration order.
     */
    private String PTY_STRINGS[];

    /**
     * Placeholder shown for PI, RT, PS and clock time until the decoder has a value.
     */
    private static final CharSequence NO_DATA_YET = "- - - - - -";

    /**
     * Starts negative, so the first runOutsideOfGuiThread call sees a frequency change and builds
     * the AF list, unless freqHz equals this value.
     */
    private long lastTunedFreqHz = -100000;

    private final static ResourcedString quality_ind_str_nosync;
    private final static ResourcedString no_active_rds_groups_text;
    private final static ResourcedString no_afs_text;
    private final static ResourcedString af_curr_trans;
    private final static ResourcedString af_trans;
    private final static ResourcedString FREQ_REG_FM;
    private final static ResourcedString FREQ_LF;
    private final static ResourcedString FREQ_MF;
    private final static ResourcedString unknown_country;
    private final static ResourcedString FORMAT_KHZ;

    private final static String EMPTY_STRING = "";
    private final static String HTML_NEW_LINE = "<br/>";
    private final static String HTML_INDENT = "&nbsp; &nbsp; &nbsp; ";
    /**
     * Filled with the group name, its share of all valid groups to two decimals, and a translated
     * description; 250 of 1000 groups gives "(25.00%)".
     */
    private final static String ACTIVE_GROUP_FORMAT = "<b>%s</b>&nbsp;(%.2f%%)&nbsp;&#8212;&nbsp;%s<br/>";
    private final static String PI_FORMAT = "%x";
    /**
     * Megahertz with one decimal digit; getFreqDescription supplies the whole MHz and the tenth as
     * separate integers.
     */
    private final static String FORMAT_MHZ = "%d.%01d";
    private final static String QUALITY_PERCENT = "%d%%";

    static {
        quality_ind_str_nosync = ResourcedStringBuilder.buildFor(R.string.rds_txt_QTY_no_sync);

        no_active_rds_groups_text = ResourcedStringBuilder.buildFor(R.string.rds_active_groups_no_active);
        no_afs_text = ResourcedStringBuilder.buildFor(R.string.rds_af_no_afs);

        af_curr_trans = ResourcedStringBuilder.buildFor(R.string.rds_af_transmitter_current);

        af_trans = ResourcedStringBuilder.buildFor(R.string.rds_af_transmitter);

        FREQ_REG_FM = ResourcedStringBuilder.buildFor(R.string.rds_af_regionalfm);

        FREQ_LF = ResourcedStringBuilder.buildFor(R.string.rds_af_lf);

        FREQ_MF = ResourcedStringBuilder.buildFor(R.string.rds_af_mf);

        unknown_country = ResourcedStringBuilder.buildFor(R.string.rds_txt_Country_unknown);

        // Kilohertz text takes an integer count followed by the translated unit.
        FORMAT_KHZ = ResourcedStringBuilder.buildFor("%d ", R.string.common_khz);
    }

    /**
     * Chooses RBDS programme type names when the station reports no country; it is set on each
     * inflateDialogView call.
     */
    private boolean isInUs = false;

    /**
     * The SIM country is tried first, then the configured locale's country. An empty SIM country
     * (no SIM) or any Throwable moves on to the next source. "US", "USA" and "840" all count as US.
     */
    private void decideWhetherWeAreInUs(final Context context) {
        try {
            final TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null) {
                final String simCC = mgr.getSimCountryIso();
                if (simCC != null && !simCC.isEmpty()) {
                    final String cc = simCC.toUpperCase(Locale.getDefault());
                    isInUs = "US".equals(cc) || "USA".equals(cc) || "840".equals(cc);
                    return;
                }
            }
        } catch (final Throwable th) {
        }
        try {
            final Configuration conf = context.getResources().getConfiguration();
            final String simCC = conf.locale.getCountry();
            if (simCC != null) {
                final String cc = simCC.toUpperCase(Locale.getDefault());
                isInUs = "US".equals(cc) || "USA".equals(cc) || "840".equals(cc);
                return;
            }
        } catch (final Throwable th) {
        }
        // Reached when both sources throw or give no usable value, or the locale yields a null
        // country.
        isInUs = false;
    }

    public DialogRdsHelper() {
    }

    /**
     * Inflates the dialog layout, binds every view field and loads the programme type names. run
     * and runOutsideOfGuiThread do nothing until this has run, because both test qty for null.
     */
    public final View inflateDialogView(final Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.rds_diag, null);
        qi_rds = view.findViewById(R.id.rds_quality_indicator);
        qty = view.findViewById(R.id.rds_text_QTY);
        pi = view.findViewById(R.id.rds_text_pi);
        ps = view.findViewById(R.id.rds_text_ps);
        rt = view.findViewById(R.id.rds_text_rt);
        pty = view.findViewById(R.id.rds_text_pty);
        country = view.findViewById(R.id.rds_text_country);
        ct = view.findViewById(R.id.rds_text_ct);
        cd = view.findViewById(R.id.rds_constellation_display);
        tv_afs = view.findViewById(R.id.rds_afs);
        tv_active_groups = view.findViewById(R.id.rds_active_groups);
        // The 32 RDS names come first, at indices 0 to 31, and the 19 RBDS names follow from index
        // 32 onward.
        PTY_STRINGS = new String[] { context.getString(R.string.RDS_PTY_NONE), context.getString(R.string.RDS_PTY_NEWS),
                context.getString(R.string.RDS_PTY_AFFAIRS), context.getString(R.string.RDS_PTY_INFO), context.getString(R.string.RDS_PTY_SPORT),
                context.getString(R.string.RDS_PTY_EDUCATE), context.getString(R.string.RDS_PTY_DRAMA), context.getString(R.string.RDS_PTY_CULTURE),
                context.getString(R.string.RDS_PTY_SCIENCE), context.getString(R.string.RDS_PTY_VARIED), context.getString(R.string.RDS_PTY_POP_M),
                context.getString(R.string.RDS_PTY_ROCK_M), context.getString(R.string.RDS_PTY_EASY_M), context.getString(R.string.RDS_PTY_LIGHT_M),
                context.getString(R.string.RDS_PTY_CLASSICS), context.getString(R.string.RDS_PTY_OTHER_M), context.getString(R.string.RDS_PTY_FINANCE),
                context.getString(R.string.RDS_PTY_WEATHER), context.getString(R.string.RDS_PTY_CHILDREN), context.getString(R.string.RDS_PTY_SOCIAL),
                context.getString(R.string.RDS_PTY_RELIGION), context.getString(R.string.RDS_PTY_PHONE_IN), context.getString(R.string.RDS_PTY_TRAVEL),
                context.getString(R.string.RDS_PTY_LEISURE), context.getString(R.string.RDS_PTY_JAZZ), context.getString(R.string.RDS_PTY_COUNTRY),
                context.getString(R.string.RDS_PTY_NATION_M), context.getString(R.string.RDS_PTY_OLDIES), context.getString(R.string.RDS_PTY_FOLK_M),
                context.getString(R.string.RDS_PTY_DOCUMENT), context.getString(R.string.RDS_PTY_TEST), context.getString(R.string.RDS_PTY_ALARM),

                context.getString(R.string.RBDS_PTY_SPORTS), context.getString(R.string.RBDS_PTY_TALK), context.getString(R.string.RBDS_PTY_ROCK),
                context.getString(R.string.RBDS_PTY_ADLT_HIT), context.getString(R.string.RBDS_PTY_SOFT_RCK), context.getString(R.string.RBDS_PTY_TOP_40),
                context.getString(R.string.RBDS_PTY_SOFT), context.getString(R.string.RBDS_PTY_NOSTALGA), context.getString(R.string.RBDS_PTY_CLASSICL),
                context.getString(R.string.RBDS_PTY_R_AND_B), context.getString(R.string.RBDS_PTY_SOFT_RANDB), context.getString(R.string.RBDS_PTY_LANGUAGE),
                context.getString(R.string.RBDS_PTY_REL_MUSC), context.getString(R.string.RBDS_PTY_REL_TALK), context.getString(R.string.RBDS_PTY_PERSNLTY),
                context.getString(R.string.RBDS_PTY_PUBLIC), context.getString(R.string.RBDS_PTY_COLLEGE), context.getString(R.string.RBDS_PTY_UNASSIGNED),
                context.getString(R.string.RBDS_PTY_EMERGENCY) };
        // Resolved after the views are bound, so isRbds has a fallback before the first event
        // arrives.
        decideWhetherWeAreInUs(context);
        return view;
    }

    /**
     * The date uses the short style and the time the full style, both shown in the Calendar's own
     * time zone rather than the device's. A null time yields the given default.
     */
    private static final CharSequence printTime(final Calendar time, final CharSequence def) {
        if (time == null) {
            return def;
        }
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL);
        df.setTimeZone(time.getTimeZone());
        return df.format(time.getTime());
    }

    /**
     * Returns the default when the object or its text is null; an empty string is kept as is.
     */
    private static final CharSequence printEmpty(final Object obj, final CharSequence def) {
        return obj == null || obj.toString() == null ? def : obj.toString();
    }

    /**
     * Lists each group seen at least once, in the order getValidGroupsSeenStatsSorted gives, with
     * its share of getTotalValidGroupsSeen. When every count is zero, it returns the translated
     * "no active groups" text instead of an empty list. It runs under the RdsData lock, so the
     * counts and the total come from the same moment.
     */
    private String renderActiveGroupsHtml(final RdsData rds) {
        String text;
        synchronized (rds) {
            final RdsData.RdsGroup[] sorted = rds.getValidGroupsSeenStatsSorted();
            final StringBuilder astr = new StringBuilder();
            boolean noActiveGroups = true;
            final int total = rds.getTotalValidGroupsSeen();
            for (int i = 0; i < sorted.length; ++i) {
                final RdsData.RdsGroup b = sorted[i];
                final int n = b.getOccurances();
                if (n != 0) {
                    astr.append(String.format(ACTIVE_GROUP_FORMAT, b.getName(), (n * 100f) / total, DefaultTranslator.get(b.getDescriptionMagicStringId())));
                    noActiveGroups = false;
                }
            }
            text = noActiveGroups ? no_active_rds_groups_text.getText() : astr.toString();
        }
        return text;
    }

    /**
     * Builds one paragraph per AF transmitter: a heading that names the transmitter, unless it is
     * the root entry, then its frequencies separated by an indent. The tuned frequency is bold,
     * and non-FM types get their band name as a suffix.
     */
    private String renderAfsHtml(final RdsData rds, final int freqHz) {
        String text;
        // Frequencies are compared in 100 kHz steps, rounded to nearest; 98,740,000 Hz gives 987,
        // which matches an AF of 98,700,000 Hz.
        final int roundedFreq = (freqHz + 50000) / 100000;
        synchronized (rds) {
            final RdsAf af = rds.getAf();
            final StringBuilder str = new StringBuilder();
            boolean noAfs = true;
            for (final RdsAf.Transmitter tr : af.getTransmitters()) {
                final int trFreq = tr.getFreqHz();
                final List<RdsAf.Frequency> freqs = tr.getFrequencies();
                noAfs = false;
                str.append("<p>");
                // The root entry gets no heading. Other transmitters get the "current" wording
                // when their own frequency rounds to the tuned one.
                if (RdsAf.RDS_AF_ROOT_TRANSMITTER.intValue() != trFreq) {
                    str.append((roundedFreq == (trFreq + 50000) / 100000 ? af_curr_trans : af_trans).getText(getFreqDescription(trFreq))).append(HTML_NEW_LINE);
                }
                boolean first = true;
                for (final RdsAf.Frequency af1 : freqs) {
                    final RdsAf.Frequency.TYPE type = af1.getType();
                    final int curFreq = af1.getFreqHz();
                    final boolean bold = roundedFreq == (curFreq + 50000) / 100000;
                    // Every frequency after the first is prefixed by the indent, so the list runs
                    // on after the heading's line break.
                    if (!first) {
                        str.append(HTML_INDENT);
                    }
                    if (bold) {
                        str.append("<b>");
                    }
                    str.append(getFreqDescription(curFreq));
                    if (bold) {
                        str.append("</b>");
                    }
                    // Plain FM entries carry no suffix, and getType returns empty text for any
                    // type it does not name.
                    if (RdsAf.Frequency.TYPE.FM != type) {
                        str.append(' ').append(getType(type));
                    }
                    first = false;
                }
                str.append("</p>");
            }
            // An AF object with no transmitters shows the translated "no AFs" text.
            text = noAfs ? no_afs_text.getText() : str.toString();
        }
        return text;
    }

    @Override
    public void run() {
        // Views are bound only by inflateDialogView; before that there is nothing to update.
        if (qty == null) {
            return;
        }
        // Holds the cache lock for the whole drain, so runOutsideOfGuiThread cannot change values
        // partway through one event's update.
        synchronized (guiCache) {
            while (!guiCache.eventsqueue.isEmpty()) {
                executeEvent(guiCache.eventsqueue.poll().intValue());
            }
        }
    }

    /**
     * Copies into the views only the cached fields the given event affects, plus the AF list after
     * a pending frequency change. An event code that matches no branch changes nothing else.
     */
    private final void executeEvent(final int event) {
        // event 0 refreshes every field
        final boolean isUpdate = event == RdsData.RDS_EVENT_RESET;
        if (isUpdate) {
            pi.setValue(guiCache.pi);
        }
        if (event == RdsData.RDS_EVENT_RT_CHANGED || isUpdate) {
            rt.setValue(guiCache.rt);
        }
        if (event == RdsData.RDS_EVENT_PS_CHANGED || isUpdate) {
            ps.setValue(guiCache.ps);
        }
        if (event == RdsData.RDS_EVENT_PTY_CHANGED || isUpdate) {
            pty.setValue(guiCache.pty);
        }
        if (event == RdsData.RDS_EVENT_COUNTRY_CHANGED || isUpdate) {
            country.setValue(guiCache.country);
        }
        if (event == RdsData.RDS_EVENT_CT_CHANGED || isUpdate) {
            ct.setValue(guiCache.ct);
        }
        // A retune refreshes the AF list whatever the event, because the bold marks depend on the
        // tuned frequency. The flag is then cleared so the next event does not repeat the refresh.
        if (event == RdsData.RDS_EVENT_AF_CHANGED || isUpdate || guiCache.freqChanged) {
            tv_afs.setText(guiCache.afs);
            guiCache.freqChanged = false;
        }
        // The quality percentage, the indicator colour and the active group list are refreshed
        // together, because the errors-per-second event drives all three.
        if (event == RdsData.RDS_EVENT_ERRS_PER_SEC || isUpdate) {
            qty.setValue(String.format(QUALITY_PERCENT, guiCache.quality));
            qi_rds.setPercentage(guiCache.quality, getRdsQualityColor(guiCache.quality));
            tv_active_groups.setText(guiCache.agroups);
        }
        // Checked after the quality branch, so on a reset the no-sync text and a full black bar
        // replace the percentage just written.
        if ((event == RdsData.RDS_EVENT_STATUS_CHANGED || isUpdate) && !guiCache.isInSync) {
            qty.setValue(quality_ind_str_nosync.getText());
            qi_rds.setPercentage(100, Color.BLACK);
        }
    }

    /**
     * The station's country decides between RDS and RBDS; without a country, the device guess from
     * decideWhetherWeAreInUs is used.
     */
    private final boolean isRbds(final RdsCountry cc) {
        return cc != null ? cc.isRbds() : isInUs;
    }

    /**
     * Called only from runOutsideOfGuiThread, which already holds the cache lock that guards
     * guiCache.pty. A null programme type shows the first name.
     */
    private final void renderPty(final RdsData rds) {
        synchronized (rds) {
            final RdsPty ptyc = rds.getPTY(isRbds(rds.getCountry()));
            if (ptyc == null) {
                guiCache.pty = PTY_STRINGS[0];
            } else {
                guiCache.pty = PTY_STRINGS[ptyc.ordinal()];
            }
        }
    }

    /**
     * Takes the RdsData lock before the cache lock, while run takes only the cache lock. Each call
     * records the tuned frequency, the sync state and the inverted quality. It then formats only
     * the fields tied to reason, and a reset reformats them all.
     */
    public void runOutsideOfGuiThread(final int reason, final RdsData rds, final long freqHz) {
        synchronized (rds) {
            synchronized (guiCache) {
                if (rds == null || qty == null) {
                    return;
                }
                final boolean isUpdate = reason == RdsData.RDS_EVENT_RESET;
                final boolean freqChanged = lastTunedFreqHz != freqHz;
                guiCache.freqChanged = freqChanged;
                lastTunedFreqHz = freqHz;
                guiCache.isInSync = rds.isInSync();
                // Stored as 100 minus the decoder's figure; a decoder value of 12 becomes 88,
                // which getRdsQualityColor paints green.
                guiCache.quality = 100 - rds.getQuality();
                if (isUpdate) {
                    // this PI value means no PI has been received yet
                    if (rds.getPI() == RdsData.PI_UNKNOWN) {
                        guiCache.pi = NO_DATA_YET;
                    } else {
                        guiCache.pi = String.format(PI_FORMAT, rds.getPI());
                    }
                }
                if (reason == RdsData.RDS_EVENT_RT_CHANGED || isUpdate) {
                    guiCache.rt = printEmpty(rds.getRT(), NO_DATA_YET);
                }
                if (reason == RdsData.RDS_EVENT_PS_CHANGED || isUpdate) {
                    guiCache.ps = printEmpty(rds.getPS(), NO_DATA_YET);
                }
                boolean ptyNotRendered = true;
                // A known country also re-renders the programme type, because the choice of RDS or
                // RBDS name table depends on the country.
                if (reason == RdsData.RDS_EVENT_COUNTRY_CHANGED || isUpdate) {
                    if (rds.getCountry() == null) {
                        guiCache.country = unknown_country.getText();
                    } else {
                        guiCache.country = rds.getCountry().getDisplayName();
                        renderPty(rds);
                        ptyNotRendered = false;
                    }
                }
                // Skips a second renderPty when the country branch already did it during the same
                // call.
                if (reason == RdsData.RDS_EVENT_PTY_CHANGED || isUpdate) {
                    if (ptyNotRendered) {
                        renderPty(rds);
                    }
                }
                if (reason == RdsData.RDS_EVENT_CT_CHANGED || isUpdate) {
                    guiCache.ct = printTime(rds.getCT(), NO_DATA_YET);
                }
                // Rebuilt on a retune even without an AF event, so the bold entry moves to the new
                // frequency.
                if (reason == RdsData.RDS_EVENT_AF_CHANGED || isUpdate || freqChanged) {
                    guiCache.afs = Html.fromHtml(renderAfsHtml(rds, (int) freqHz));
                }
                if (reason == RdsData.RDS_EVENT_ERRS_PER_SEC || isUpdate) {
                    guiCache.agroups = Html.fromHtml(renderActiveGroupsHtml(rds));
                }
                // The constellation is handed to the display here under the constellation's own
                // lock. The constellation event affects nothing else, and its queued event updates no view.
                if (reason == RdsData.RDS_EVENT_CONSTELLATION_DATAPOINT || reason == RdsData.RDS_EVENT_STATUS_CHANGED || isUpdate) {
                    final RdsData.Constellation cn = rds.getConstellation();
                    synchronized (cn) {
                        cd.handleConstellationPoint(cn, rds.isInSync());
                    }
                }

                // Each event code is queued at most once until run drains it. The cache already
                // holds the newest values, so one pass per code is enough.
                if (!guiCache.eventsqueue.contains(reason)) {
                    guiCache.eventsqueue.add(reason);
                }
            }
        }
    }

    /**
     * Maps the regional FM, LF and MF types to their translated labels.
     */
    private final String getType(final RdsAf.Frequency.TYPE type) {
        switch (type) {
        case REGIONAL_VARIANT_FM:
            return FREQ_REG_FM.getText();
        case LF:
            return FREQ_LF.getText();
        case MF:
            return FREQ_MF.getText();
        default:
            return EMPTY_STRING;

        }
    }

    /**
     * Above 85 is green, 66 to 85 is orange, and 65 and below is red; so 85 shows orange and 65
     * shows red.
     */
    private int getRdsQualityColor(final int percent) {
        if (percent > 85) {
            return Color.GREEN;
        } else if (percent > 65) {
            return COLOR_ORANGE;
        } else {
            return Color.RED;
        }
    }

    /**
     * Frequencies of 10 MHz and up print in MHz to the nearest 100 kHz; lower ones print in whole
     * kHz, rounded to nearest.
     */
    private static final String getFreqDescription(final int currentFreq) {
        if (currentFreq >= 10000000) {
            // Adding half a step rounds instead of truncating: 98,750,000 Hz becomes 98,800,000,
            // which prints as 98.8.
            final int correctedFreq = (currentFreq + 50000);
            return String.format(Locale.getDefault(), FORMAT_MHZ, (correctedFreq / 1000000), ((correctedFreq % 1000000) / 100000));
        } else {
            // For example, 1,233,600 Hz plus 500, divided by 1000, gives 1234 kHz.
            return FORMAT_KHZ.getText((currentFreq + 500) / 1000);
        }
    }

    /**
     * Shared between runOutsideOfGuiThread and run and guarded by its own monitor. The fields hold
     * display-ready text, so run does no formatting.
     */
    private final class GuiCache {
        /**
         * Pending event codes in arrival order, with no duplicates.
         */
        private Queue<Integer> eventsqueue = new LinkedList<Integer>();
        private CharSequence pi = EMPTY_STRING;
        private CharSequence rt = EMPTY_STRING;
        private CharSequence ps = EMPTY_STRING;
        private CharSequence pty = EMPTY_STRING;
        private CharSequence country = EMPTY_STRING;
        private CharSequence ct = EMPTY_STRING;
        private CharSequence afs = EMPTY_STRING;
        private CharSequence agroups = EMPTY_STRING;
        /**
         * Signal quality as a percentage, already inverted from the decoder's value.
         */
        private int quality;
        private boolean isInSync;
        /**
         * Set when the tuned frequency changed since the previous call; executeEvent clears it
         * after refreshing the AF list.
         */
        private boolean freqChanged;
    }
}

package lorvoro.sdr.javasdr.rds;

/**
 * Routes RDS groups to per-type handlers and reports changes through the callback with ids 0
 * reset, 1 sync, 2 quality, 7 PTY, 20 constellation.
 */
public class RDSDecoder {

	private static final int ANNOUNCE_PTY_AFTER_CYCLES = 5;
	private static final int INVALID_PTY = -1;
	private static final int PTY_TIMER_STOPPED = -1;


	final private RdsData rdsData = new RdsData();


	private final IRdsGroup PS_GROUP = new RdsPsDecoder();
	private final IRdsGroup RT_GROUP = new RdsRtDecoder();
	private final IRdsGroup CT_GROUP = new RdsCtDecoder();
	private final IRdsGroup SLD_GROUP = new RdsSlowLabellingDecoder();

	private boolean reset = true; /* this is to escape initial error triggers */
	private int current_pty = INVALID_PTY; /* this is to prevent PTY flip */
	private int pty_announcement_timer = PTY_TIMER_STOPPED;

	/* group handlers, indexed by group type and version */
	final private IRdsGroup[] GROUPS = {
			/* group types 0A, 0B */
			PS_GROUP,
			PS_GROUP,
			/* group types 1A, 1B */
			SLD_GROUP,
			null,

			/* group types 2A, 2B */
			RT_GROUP,
			RT_GROUP,

			/* group types 3A, 3B */
			null,
			null,

			/* group types 4A, 4B */
			CT_GROUP,
			null,

			/* group types 5A, 5B */
			null,
			null,

			/* group types 6A, 6B */
			null,
			null,

			/* group types 7A, 7B */
			null,
			null,

			/* group types 8A, 8B */
			null,
			null,

			/* group types 9A, 9B */
			null,
			null,

			/* group types 10A, 10B */
			null,
			null,

			/* group types 11A, 11B */
			null,
			null,

			/* group types 12A, 12B */
			null,
			null,

			/* group types 13A, 13B */
			null,
			null,

			/* group types 14A, 14B */
			null,
			null,

			/* group types 15A, 15B */
			null,
			null,
	};
	private final RDSDecoderCallback callback;

	public RDSDecoder(RDSDecoderCallback callback) {
		this.callback = callback;
	}

	/**
	 * PTY tracking is cleared even when the reset flag skips the rest.
	 */
	public void reset() {
		this.reset(RdsData.PI_UNKNOWN);
		current_pty = INVALID_PTY;
		pty_announcement_timer = PTY_TIMER_STOPPED;
	}

	/**
	 * Runs only if the flag was cleared since the last run, so repeated resets send one callback.
	 */
	private void reset(final int pi) {
		if (this.reset == true) {
			return; /* no need to do this again and again */
		}
		for (int i = 0; i < GROUPS.length; ++i) {
			IRdsGroup handler = GROUPS[i];
			if (handler != null) {
				handler.reset(rdsData, callback);
			}
		}
		synchronized (rdsData) {
			for (int i = 0; i < rdsData.RDS_GROUPS_STATS.length; ++i) {
				rdsData.RDS_GROUPS_STATS[i].occurances = 0;
			}
			rdsData.groups_seen = 0;
			rdsData.PI = pi;
			rdsData.pty = 0;
		}
		callback.onChanged(RdsData.RDS_EVENT_RESET, rdsData);
		reset = true; /* no further changes until next group is decoded */
		current_pty = INVALID_PTY;
		pty_announcement_timer = PTY_TIMER_STOPPED;
	}

	public void onPi(final int i) {
		// Ignores the same value that reset() stores as PI, and the PI already being decoded.
		if (i == RdsData.PI_UNKNOWN || i == rdsData.PI) {
			return;
		}
		// Clearing the flag first forces a full reset on every new PI.
		reset = false;
		reset(i);
	}

	/* called when the sync status changes */
	public void onSyncStatusChanged(boolean in_sync) {
		// Regaining sync arms the next reset().
		if (in_sync == true) {
			reset = false;
		}
		synchronized (rdsData) {
			rdsData.inSync = in_sync;
		}
		callback.onChanged(RdsData.RDS_EVENT_STATUS_CHANGED, rdsData);
	}

	public synchronized void onConstellationData(int[] x, int size) {
		// Locks nest rdsData then constellation; keep this order wherever both are taken.
		synchronized (rdsData) {
			synchronized (rdsData.constellation) {
				rdsData.constellation.data = x; // it's reference
				rdsData.constellation.size = size;
			}
		}
		callback.onChanged(RdsData.RDS_EVENT_CONSTELLATION_DATAPOINT, rdsData);
	}

	/* called whenever BLER is calculated */
	public void onErrorPerSecondCalculated(long error_blocks, long total_blocks) {
		// Guards division by zero. For example, error_blocks 5 and total_blocks 200 give quality 2, with
		// the fraction truncated.
		if (total_blocks <= 0 || error_blocks < 0) {
			return;
		}
		synchronized (rdsData) {
			rdsData.quality = (int) (error_blocks * 100 / total_blocks);
		}
		callback.onChanged(RdsData.RDS_EVENT_ERRS_PER_SEC, rdsData);
	}

	/**
	 * called whenever a group is received
	 */
	public void onDataReceived(
			final int blockB, final boolean blockB_ok, final int blockC, final boolean blockC_ok, final int blockD, final boolean blockD_ok) {
		if (blockB_ok == false) {
			return;
		}
		final int pty = (blockB >> 5) & 0x1f;
		// Both fields are 5 bits, so group_type is 0..31 and always indexes the 32 GROUPS entries.
		// For example, blockB 0x2840 gives group_type 5 (2B) and pty 2.
		final int group_type = (blockB >> 11) & 0x1f;
		final IRdsGroup group_handler = GROUPS[group_type];
		// While out of sync, groups only trigger a reset and are not counted.
		if (rdsData.inSync == false) {
			reset();
			return;
		}
		/* to correctly start/stop decoders the receiving of the group needs to be checked */
		if (blockB_ok == true || blockC_ok == true || blockD_ok == true) {
			reset = false;
		}
		/* start counting the occurrences of PTY after first valid is received */
		if (current_pty == pty) {
			// A new PTY must repeat. The timer starts at 5, and the post-decrement fires on the
			// sixth matching group after the change, then stops until PTY changes.
			if (PTY_TIMER_STOPPED != pty_announcement_timer) {
				if (pty_announcement_timer-- == 0) {
					pty_announcement_timer = PTY_TIMER_STOPPED;
					if (current_pty != INVALID_PTY) {
						synchronized (rdsData) {
							rdsData.pty = current_pty;
						}
						callback.onChanged(RdsData.RDS_EVENT_PTY_CHANGED, rdsData);
					}
				}
			}
		} else {
			current_pty = pty;
			pty_announcement_timer = ANNOUNCE_PTY_AFTER_CYCLES;
		}
		/* statistics on group types */
		synchronized (rdsData) {
			rdsData.groups_seen++;
			rdsData.RDS_GROUPS_STATS[group_type].occurances++;
		}
		if (group_handler != null) {
			group_handler.handle(rdsData, group_type, blockB, blockB_ok, blockC, blockC_ok, blockD, blockD_ok, callback);
		}
	}

	public interface RDSDecoderCallback {

		public void onChanged(int what, RdsData obj);


	}

}

/*
 * Handler for one kind of RDS group: RDSDecoder passes blocks B to D, their check flags and the
 * callback to handle, and calls reset whenever the decoder resets.
 */
package lorvoro.sdr.javasdr.rds;

public interface IRdsGroup {
		public void handle(final RdsData rds_data, final int group_type,
				final int blockB, final boolean blockB_ok, final int blockC, final boolean blockC_ok,
				final int blockD, final boolean blockD_ok, RDSDecoder.RDSDecoderCallback callback);
		public void reset(final RdsData rds_data, final RDSDecoder.RDSDecoderCallback callback);
	}

package lorvoro.sdr.javasdr.rds;

import java.util.Calendar;
import java.util.TimeZone;

public class RdsCtDecoder implements IRdsGroup
{
	private final static String ZONE_FORMAT_STRING =  "GMT%c%02d:%02d";
	private final static TimeZone GMT = TimeZone.getTimeZone("GMT");
	
	@Override
	public void handle(RdsData data, int group_type, int blockB,
			boolean blockB_valid, int blockC, boolean blockC_valid,
			int blockD, boolean blockD_valid, RDSDecoder.RDSDecoderCallback callback)
	{
		// if a block has errors, we will ignore whole CT!
		if (!blockB_valid || !blockC_valid || !blockD_valid) return;
		
		// The 17-bit MJD is made from the low 2 bits of block B as its top bits and bits 15..1 of
		// block C.
		final int mjd = ((blockB & 0x3) << 15) | (blockC >> 1);
		
		// 17 bits allow up to 131071. Anything above 99999 is treated as corrupt.
		if ((mjd <= 0) || (mjd > 99999)) return;
		
		// The hour uses bit 0 of C as its top bit and bits 15..12 of D, so it can reach 31. Values
		// above 23 are rejected.
		final int hour = (((blockC & 0x1) << 4) | ((blockD >> 12) & 0x0F));

		if ((hour < 0) || (hour > 23)) return;
		
		final int minute = ((blockD >> 6) & 0x3F);
		
		if ((minute < 0) || (minute > 59)) return;
		
		final int zone_sign = (blockD >> 5) & 0x1;
		// The offset is 5 bits of half hours, and bit 5 holds the sign. A magnitude above 24 (12
		// h) is rejected.
		int zone = (blockD & 0x1F);
		
		if (zone_sign == 1)
		{
			zone = -zone;
		}
		
		if ((zone < -24) || (zone > 24)) return;
		
		// For example, sign 1 with value 3 gives -90 minutes.
		zone *= 30; // CT offset is in half hours
		
		synchronized (data)
		{
			try
			{
				// If conversion fails, CT keeps its previous value, but the change event is still
				// sent.
				data.CT = fromMJD(mjd, hour, minute, zone);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		
		// The callback runs after the lock on data is released.
		callback.onChanged(RdsData.RDS_EVENT_CT_CHANGED, data);
	}

	@Override
	public void reset(RdsData data, RDSDecoder.RDSDecoderCallback callback)
	{
		// Clears CT without notifying the callback.
		synchronized(data)
		{
			data.CT = null;
		}
	}
	
	/**
	 * zone is in minutes. For example, -90 gives "GMT-01:30", and 0 reuses the cached GMT.
	 */
	static final TimeZone getTimeZone(final int zone)
	{
		if (zone == 0) return GMT;
		else
		{
			final int n;
			
			if (zone > 0) n = zone;
			else n = -zone;
			
			return TimeZone.getTimeZone(
					String.format(ZONE_FORMAT_STRING, (zone > 0 ? '+' : '-') , (n / 60) , (n % 60) ));
		}		
	}
	
	/**
	 * Worked example: MJD 45218 gives yr=82, mt=10, day=6, month=9, which is 6 September 1982.
	 */
	static final Calendar fromMJD(final int mjd, final int hour, final int minute, final int zone)
	{
		// Converts a Modified Julian Date into a calendar date:
		//
		//  Y' = INT((MJD - 15078.2) / 365.25)
		//  M' = INT((MJD - 14956.1 - INT(Y' * 365.25)) / 30.6001)
		//  D  = MJD - 14956 - INT(Y' * 365.25) - INT(M' * 30.6001)
		//  K  = 1 if M' is 14 or 15, else 0
		//  Y  = Y' + K  (years since 1900)
		//  M  = M' - 1 - K * 12  (1 = January)
		//
		// The given time is UTC; the zone offset (in minutes) is added afterwards.

		final int day;
		final int month;
		final int year;

		final float JD_YEAR 		= 365.25f;
		final float JD_MONTH 		= 30.6001f;

		final int yr = (int)((mjd - 15078.2f) / JD_YEAR);
		final int mt = (int)((mjd - 14956.1f - (int)(yr * JD_YEAR)) / JD_MONTH);

		day = (mjd - 14956 - (int)(yr * JD_YEAR) - (int)(mt * JD_MONTH) );

        month = ( mt - 1 - (mt == 14 || mt == 15 ? 1 : 0) * 12 );
        year = yr + (mt == 14 || mt == 15 ? 1 : 0);

        Calendar c = Calendar.getInstance(getTimeZone(zone));
        // Calendar months are 0-based. The UTC fields are first set as local time in the zone,
        // which puts the instant early by the offset. Adding zone minutes moves it back to the
        // true UTC moment, so the fields then read local time. For example, 10:00 UTC with +60
        // reads as 11:00.
        c.set(1900+year, month-1, day, hour, minute, 0);
        c.add(Calendar.MINUTE, zone);
		
		return c;
	}
	
}

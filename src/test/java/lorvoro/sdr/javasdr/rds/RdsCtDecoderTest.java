/*
 * Tests conversion of an MJD date with hour, minute and minutes offset into a Calendar, and
 * building GMT time zones from minute offsets.
 */
package lorvoro.sdr.javasdr.rds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Assert;
import org.junit.Test;

public class RdsCtDecoderTest {

	@Test
	public void testFromMJD() throws ParseException {
		// Hour 20 and minute 10 with offset 120 minutes must read 22:10 in GMT+02:00 on
		// 06.09.1982.
		Calendar calendar = RdsCtDecoder.fromMJD(45218, 20, 10, 120);
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z");
		sdf.setCalendar(calendar);
		Assert.assertEquals("06.09.1982 22:10:00 GMT+02:00", sdf.format(calendar.getTime()));
	}
	
	@Test
	public void testTimeZone(){
		// Offset in minutes: 150 gives +02:30, -210 gives -03:30, and 0 gives plain "GMT".
		Assert.assertEquals("GMT+02:30",RdsCtDecoder.getTimeZone(150).getID());
		Assert.assertEquals("GMT-03:30",RdsCtDecoder.getTimeZone(-210).getID());
		Assert.assertEquals("GMT",RdsCtDecoder.getTimeZone(0).getID());
	}

}

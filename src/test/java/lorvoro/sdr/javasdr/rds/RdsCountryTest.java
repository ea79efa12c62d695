/*
 * Checks that RdsCountry.of maps two codes to US and others to BG and GB, and that US reports RBDS
 * while GB does not.
 */
package lorvoro.sdr.javasdr.rds;

import org.junit.Assert;
import org.junit.Test;

public class RdsCountryTest {

	@Test
	public void testCountry() {
		Assert.assertEquals(RdsCountry.US, RdsCountry.of(0xa01));
		Assert.assertEquals(RdsCountry.US, RdsCountry.of(0xa09));

		Assert.assertEquals(RdsCountry.BG, RdsCountry.of(0xe18));
		Assert.assertEquals(RdsCountry.GB, RdsCountry.of(0xe1c));
	}

	@Test
	public void testRbds() {
		Assert.assertEquals(true, RdsCountry.US.isRbds());
		Assert.assertEquals(false, RdsCountry.GB.isRbds());
	}
}

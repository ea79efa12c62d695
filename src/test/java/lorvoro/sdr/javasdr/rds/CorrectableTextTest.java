/*
 * Tests a five-position RDS text: unset positions show as spaces, addChar returns whether the
 * visible string changed, and a shown character is replaced only after repeated arrivals of the
 * newcomer.
 */
package lorvoro.sdr.javasdr.rds;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CorrectableTextTest {

	private RDSTextBuilder PS;

	@Before
	public void setup() {
		PS = new CorrectableText(5, 5);
	}

	@Test
	public void test() {
		Assert.assertTrue(PS.addChar('a', 2));
		Assert.assertEquals("  a  ", PS.createString());

		// A repeat of the shown 'a' and a first 'b' both leave the string unchanged and return
		// false.
		Assert.assertFalse(PS.addChar('a', 2));
		Assert.assertFalse(PS.addChar('b', 2));
		Assert.assertEquals("  a  ", PS.createString());

		Assert.assertFalse(PS.addChar((char) 3, 2));
		Assert.assertEquals("  a  ", PS.createString());

		// The second 'b' replaces 'a', so true is returned.
		Assert.assertTrue(PS.addChar('b', 2));
		Assert.assertEquals("  b  ", PS.createString());

		// clean returns true only when there was something to blank.
		Assert.assertTrue(PS.clean());
		Assert.assertEquals("     ", PS.createString());

		Assert.assertFalse(PS.clean());

	}

	@Test
	public void last_char_wins() {
		PS.addChar('a', 0);
		PS.addChar('b', 0);
		Assert.assertEquals("b    ", PS.createString());
	}

	@Test
	public void counts_correctly() {
		// Sequence b, b, a, a, b must still end showing 'b'.
		PS.addChar('b', 0);
		PS.addChar('b', 0);
		PS.addChar('a', 0);
		PS.addChar('a', 0);
		PS.addChar('b', 0);
		Assert.assertEquals("b    ", PS.createString());
	}

}

/*
 * Checks that each error type code and message passed to testException comes back through
 * announceExceptionCaught as the matching exception class and message. Numeric message ids are
 * resolved by the translator installed in the static block, and string messages are used as given.
 * The shared runner stores each announced exception under a lock, and checkException takes it,
 * waiting briefly if it has not arrived yet. The OK code must produce no exception at all.
 */
package lorvoro.sdr.javasdr;

import java.util.concurrent.atomic.AtomicReference;

import lorvoro.localization.DefaultTranslator;
import lorvoro.localization.Translator;
import lorvoro.sdr.javasdr.exceptions.SDRException;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionLicense;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWarning;

import org.junit.Assert;
import org.junit.Test;

// This tests exception passing from JNI tests
public class SDRRunnerNativeTest {

	/**
	 * Type codes handed to testException; each test pairs one with the exception class it expects
	 * to see announced.
	 */
	private static final int SDR_OK = 0;
	private static final int SDR_ERR = 1;
	private static final int SDR_ERR_WARNING = 2;
	private static final int SDR_ERR_LICENSE = 3;
	private static final int SDR_ERR_ILLEGAL_STATE = 4;

	static {
		// Installed when the class initialises, before any test runs: ids 0 to 9 become
		// "Translated <id>", e.g. SDR_ERR gives "Translated 1", and any other id gets null.
		DefaultTranslator.setDefaultTranslator(new Translator() {
			@Override
			public String get(int magicStringId, Object... args) {
				if (magicStringId < 10 && magicStringId >= 0)
					return getExpectedExceptionForId(magicStringId);
				return null;
			}
		});
	}

	private static String getExpectedExceptionForId(int id) {
		return "Translated " + id;
	}

	/**
	 * One runner serves every test; checkException empties its exception slot with getAndSet(null)
	 * each time it reads it.
	 */
	private static final SDRRunnerNativeTester runner = new SDRRunnerNativeTester();

	@Test
	public void testOk() {
		// OK triggers no exception
		runner.testExceptionMethod(SDR_OK, SDR_OK, 5, null);
		// Even with a message attached, the OK code must announce nothing.
		runner.testExceptionMethod(SDR_OK, "Should never see me", 5, null);
	}

	@Test
	public void testErr() {
		// ERR triggers base exception
		runner.testExceptionMethod(SDR_ERR, SDR_ERR, 5, new SDRException(getExpectedExceptionForId(SDR_ERR)));
		runner.testExceptionMethod(SDR_ERR, "Hello there", 5, new SDRException("Hello there"));
	}

	@Test
	public void testWarn() {
		// ERR_WARNING triggers warning exception
		runner.testExceptionMethod(SDR_ERR_WARNING, SDR_ERR_WARNING, 5, new SDRExceptionWarning(getExpectedExceptionForId(SDR_ERR_WARNING)));
		runner.testExceptionMethod(SDR_ERR_WARNING, "Hello there", 5, new SDRExceptionWarning("Hello there"));
	}

	@Test
	public void testLicense() {
		// ERR_LICENSE triggers license exception
		runner.testExceptionMethod(SDR_ERR_LICENSE, SDR_ERR_LICENSE, 5, new SDRExceptionLicense(getExpectedExceptionForId(SDR_ERR_LICENSE)));
		runner.testExceptionMethod(SDR_ERR_LICENSE, "Hello there", 5, new SDRExceptionLicense("Hello there"));
	}

	@Test
	public void testIllegalState() {
		// ERR_ILLEGAL_STATE triggers illegal state exception
		runner.testExceptionMethod(SDR_ERR_ILLEGAL_STATE, SDR_ERR_ILLEGAL_STATE, 5,
				new IllegalStateException(getExpectedExceptionForId(SDR_ERR_ILLEGAL_STATE)));
		runner.testExceptionMethod(SDR_ERR_ILLEGAL_STATE, "Hello there", 5, new IllegalStateException("Hello there"));
	}

	/**
	 * Id -1 is outside the translator's 0 to 9 range, so the translator returns null and the
	 * expected message is "Untranslated.".
	 */
	@Test
	public void testUntranslated() {
		// untranslated message causes a exception to be returned
		runner.testExceptionMethod(SDR_ERR, -1, 5, new SDRException("Untranslated."));
	}

	private static class SDRRunnerNativeTester extends SDRRunnerNative {
		private final AtomicReference<Exception> exception = new AtomicReference<Exception>(null);
		private final Object locker = new Object();

		/**
		 * Throws if called; these tests only exercise exception reporting.
		 */
		@Override
		protected void handlePlaying() {
			throw new RuntimeException();
		}

		@Override
		protected void handleStopped() {
			throw new RuntimeException();
		}

		@Override
		public void announceExceptionCaught(Exception e) {
			synchronized (locker) {
				exception.set(e);
				locker.notify();
			}
		}

		public void testExceptionMethod(int type, int message_id, int filter_id, Exception expected_exception) {
			testException(type, message_id, filter_id);
			checkException(expected_exception);
		}

		public void testExceptionMethod(int type, String message_id, int filter_id, Exception expected_exception) {
			testException(type, message_id, filter_id);
			checkException(expected_exception);
		}

		/**
		 * Reads and clears the slot; if it is empty, waits up to 10 ms (wait releases locker so
		 * the announcement can get in) and reads once more.
		 */
		private void checkException(Exception expected_exception) {
			synchronized (locker) {
				Exception e = exception.getAndSet(null);
				// may have a bit of lag.
				if (e == null) { // we got no exception, wait and try again
					try {
						locker.wait(10);
					} catch (InterruptedException e1) {
					}
					e = exception.getAndSet(null);
				}
				// Both null, as in testOk, passes with no assertion.
				if (expected_exception != null || e != null) { // at least one is not null
					// With only one side null, assertEquals fails and its message shows the
					// expected and actual exception side by side.
					if (expected_exception == null || e == null) { // only one is not null
						// display error, this way we can see the expected/actual name
						Assert.assertEquals(expected_exception, e);
					} else { // both are not null
						// Exceptions have no value equality, so class and message are compared
						// separately.
						Assert.assertEquals(expected_exception.getClass(), e.getClass());
						Assert.assertEquals(expected_exception.getMessage(), e.getMessage());
					}
				}
			}

		}
	}
}

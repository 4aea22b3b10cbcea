/*
 * Checks that Logger.debug and Logger.error append timestamped entries to loona_pix_log.txt in the
 * app's files directory.
 */
package com.bellania.utils;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	@Test
	public void messagesAreAppendedToTheLogFileThatSettingsSends() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Logger.debug(context, "Tag1", "first message");
		Logger.error(context, "Tag2", "second message", new IllegalStateException("boom"));
		String log = new String(Files.readAllBytes(new File(context.getFilesDir(), "loona_pix_log.txt").toPath()), "UTF-8");
		// (?s) lets each pattern span lines, so an entry can sit anywhere in the file; the error
		// entry is followed by the exception's own text on the next line.
		assertTrue(log, log.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d DEBUG Tag1: first message\n.*"));
		assertTrue(log, log.matches("(?s).*ERROR Tag2: second message\njava.lang.IllegalStateException: boom\n.*"));
	}
}

/*
 * Builds the top-level JUnit suite for the mail tests, adding each sub-suite only while
 * RunAllTests is true, then hands the suite and an AllTests instance to addSetUpTearDowns.
 * AllTests overrides oneTimeSetUp to add the default Javamail properties to the system properties
 * and to set the default session's debug flag from mail.debug.
 */
package com.solmevia.net.test;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.Messages;
import com.solmevia.test.TestCase;

import java.util.Properties;

import javax.mail.Session;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests extends TestCase {
	private static final boolean RunAllTests = true;

	public static Test suite() {
		TestSuite suite = new TestSuite();

		if(RunAllTests) {
			suite.addTest(JavamailTest.suite());

			suite.addTest(EmailMessagesDataSetTest.suite());

			suite.addTest(ProxyTest.suite());
			suite.addTest(MailTest.suite());
			suite.addTest(MessageValidatorTest.suite());
			suite.addTest(CharacterTransparencyTest.suite());
		}

		return addSetUpTearDowns(new AllTests("template"), suite);
	}

	protected void oneTimeSetUp() {
		super.oneTimeSetUp();
		
		Properties props = System.getProperties();
		Messages.addDefaultJavamailProperties(props);
		// Boolean.parseBoolean gives false when mail.debug is unset, so Javamail debugging stays
		// off unless the property is "true"; getDefaultInstance only uses these properties if it
		// creates the default session here.
		Session.getDefaultInstance(props).setDebug(Boolean.parseBoolean(props.getProperty("mail.debug")));
	}

	protected static Log getLog() {
		return log;
	}

	private static Log log = new LogFile();

	public AllTests(String name) {
		super(name);
	}
}

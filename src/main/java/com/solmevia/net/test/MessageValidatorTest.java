/*
 * Checks that MessageValidator accepts one fixed, known-good message, whether it is handed the
 * EmailMessage object itself or that message's text as an input stream. Both tests build their
 * input with getGoodMessage and pass the original and the validator to checkGoodMessage. That
 * helper compares the subject, content type and content of the validated copy with the original.
 * Any exception is logged and turned into a test failure instead of being thrown on. The suite
 * adds just these two tests and returns the suite as wrapped by addSetUpTearDowns.
 */
package com.solmevia.net.test;

import com.solmevia.io.LogFile;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.MessageValidator;
import com.solmevia.net.Messages;
import com.solmevia.test.TestCase;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;

import javax.mail.MessagingException;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Test cases for the <code>MessageValidator</code> and
 * <code>EmailMessage</code> classes.
 *
 */
public class MessageValidatorTest extends TestCase
  implements com.solmevia.net.Constants,
             com.solmevia.crypto.test.Constants
{
  // static data
  private static final boolean RunAllTests = true;
  private static final LogFile log = new LogFile();

  /**
   * Constructs the test suite.
   *
   * @return a <code>Test</code> value
   */
  public static Test suite()
  {
    TestSuite suite = new TestSuite();
    suite.addTest(new MessageValidatorTest
                  ("testGoodMessageFromEmailMessage"));
    suite.addTest(new MessageValidatorTest
                  ("testGoodMessageFromInputStream"));

    return addSetUpTearDowns(suite);
  }

  /**
   * Tests valid message from <code>EmailMessage</code>.
   */
  public void testGoodMessageFromEmailMessage()
  {
    try {
      EmailMessage goodMessage = getGoodMessage();
      log.println("message:\n" + goodMessage.toString());
      MessageValidator validator = new MessageValidator(goodMessage);
      checkGoodMessage(goodMessage, validator);
    }
    catch(Exception e) {
      // The full exception goes to the log first, because fail only carries the short text from
      // e.toString().
      log.print(e);
      fail(e.toString());
    }
  }

  /**
   * Tests valid message from <code>InputStream</code>.
   */
  public void testGoodMessageFromInputStream()
  {
    try {
      EmailMessage goodMessage = getGoodMessage();
      // The message is turned back into text so that the validator has to parse it from bytes.
      // StringBufferInputStream keeps only the low eight bits of each char, so the text is
      // expected to be plain ASCII.
      InputStream goodMessageStream
        = new StringBufferInputStream(goodMessage.toString());
      MessageValidator validator = new MessageValidator(goodMessageStream);
      checkGoodMessage(goodMessage, validator);
    }
    catch(Exception e) {
      log.print(e);
      fail(e.toString());
    }
  }

  /**
   * Each call builds a new message from the default session, so the two tests never share one
   * message object.
   */
  private final EmailMessage getGoodMessage()
  throws IOException, MessagingException
  {
    return new EmailMessage(Messages.getDefaultSession(),
                            "Test User <test@mailtest.example>",
                            "Test User2 <test2@mailtest.example>",
                            "Known good message",
                            "Known good message text");
  }

  private final void checkGoodMessage(EmailMessage goodMessage,
                                      MessageValidator validator)
  throws IOException, MessagingException
  {
    // toValidMessage runs only after isValidMessage returns true; a false result fails the test
    // before any field is compared.
    if(validator.isValidMessage()) {
      EmailMessage validMessage = validator.toValidMessage();
      assertEquals("subject is different from know good message",
                   goodMessage.getSubject(),
                   validMessage.getSubject());
      assertEquals("content type is different from know good message",
                   goodMessage.getContentType(),
                   validMessage.getContentType());
      assertEquals("content is different from know good message",
                   goodMessage.getContent(),
                   validMessage.getContent());
    }
    else {
      fail("did not validate known good message");
    }
  }

  /**
   * Construct a test case with a given name.
   *
   * @param name name of the test case
   */
  public MessageValidatorTest(String name)
  {
    super(name);
  }

}

/*
 * Checks JavaMail's MimeMessage header and body accessors without any network traffic. Each test
 * builds a fresh MimeMessage on the session from Messages.getDefaultSession, sets one field, and
 * asserts that the getter returns it unchanged. testSaveChanges instead fills in every field,
 * calls saveChanges and passes the message to logMessage, which renders it through EmailMessage
 * into the shared static LogFile. suite() registers the tests by method name, and main runs that
 * suite with JUnit's text runner between two timestamps.
 */
package com.solmevia.net.test;

import com.solmevia.io.LogFile;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.JavamailConstants;
import com.solmevia.net.Messages;
import com.solmevia.net.MimeConstants;
import com.solmevia.test.TestCase;
import com.solmevia.util.Timestamp;

import java.io.IOException;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
* Tests the JavaMail message elements.
*/
public class JavamailTest
extends TestCase
implements com.solmevia.crypto.test.Constants, Constants, JavamailConstants, MimeConstants
{

    /**
    * Run all tests.
    */
    public static Test suite()
    {
        // JUnit runs each entry by reflection on the name string, so renaming a test method
        // without updating its string here turns that entry into a "method not found" failure.
        TestSuite suite = new TestSuite();

        suite.addTest(new JavamailTest("testSession"));
        suite.addTest(new JavamailTest("testNewMessage"));
        suite.addTest(new JavamailTest("testSubject"));
        suite.addTest(new JavamailTest("testFrom"));
        suite.addTest(new JavamailTest("testTo"));
        suite.addTest(new JavamailTest("testSentDate"));
        suite.addTest(new JavamailTest("testText"));
        suite.addTest(new JavamailTest("testSaveChanges"));

        // The suite is returned through addSetUpTearDowns rather than as built, so main and any
        // other runner receive the wrapped suite.
        return addSetUpTearDowns(suite);
    }

    public static void main(String args[])
    {
        System.out.println("Starting test at "+Timestamp.getTimestamp());
        TestRunner.run(suite());
        System.out.println("Ending test at "+Timestamp.getTimestamp());
    }


    //------------------------------ tests ------------------------------

    /**
    * Verify that we can get a Session.
    */
    public void testSession() throws Throwable
    {
        // Passes as long as getSession returns without throwing; the session itself is not
        // inspected.
        getSession();
    }

    /**
    * Verify that we can get a new Message.
    */
    public void testNewMessage() throws MessagingException
    {
        getMessage();
    }

    /**
    * Verify that we can set/get a Subject.
    */
    public void testSubject() throws MessagingException
    {
        Message msg = getMessage();

        msg.setSubject(Subject);
    	// The check uses exact string equality, so any trimming or re-encoding of the subject by
    	// setSubject makes it fail.
    	assertTrue("Message subject changed unexpectedly", msg.getSubject().equals(Subject));
    }

    /**
    * Verify that we can set/get the From address.
    */
    public void testFrom() throws MessagingException
    {
        Message msg = getMessage();

        // InternetAddress parses the "Name <address>" form into a personal name and an address,
        // and the check below compares toString of both sides, so the whole formatted address must
        // round-trip, not just the mailbox.
        Address from = new InternetAddress(From);
        msg.setFrom(from);
        Address[] froms = msg.getFrom();
        assertTrue(
            new StringBuffer("Should be one 'From' addresses, but ").append(froms.length).append(" found").toString(),
            froms.length == 1);
    	assertTrue(
            "'From' address changed unexpectedly",
            froms[0].toString().equals(from.toString()));
    }

    /**
    * Verify that we can set/get the To address.
    */
    public void testTo() throws MessagingException
    {
        Message msg = getMessage();

        Address to = new InternetAddress(To);
        msg.setRecipient(Message.RecipientType.TO, to);
        // getAllRecipients merges TO, CC and BCC; only TO is set here, so exactly one entry is
        // expected.
        Address[] tos = msg.getAllRecipients();
        assertTrue(
            new StringBuffer("Should be one 'To' addresses, but ").append(tos.length).append(" found").toString(),
            tos.length == 1);
    	assertTrue(
            "'From' address changed unexpectedly",
            tos[0].toString().equals(to.toString()));
    }

    /**
    * Verify that we can set/get the Sent Date.
    */
    public void testSentDate() throws MessagingException
    {
        Message msg = getMessage();

        Date sentDate = new Date();
        msg.setSentDate(sentDate);
        Date sentDateIn = msg.getSentDate();
        log.println("sent date was: "+sentDate);
        log.println("sent date is: "+sentDateIn);
    	// Comparing Date.toString values ignores milliseconds, which the Date header drops when it
    	// is written and parsed back; comparing getTime would fail for that reason alone.
    	assertTrue(
            "Message date changed unexpectedly",
            sentDateIn.toString().equals(sentDate.toString()));
        // Also rejects a read-back date at or before the epoch, which would mean the header was
        // lost or parsed as zero.
        assertTrue(
            "Message date is zeroed",
            sentDateIn.getTime() > 0);
    }

    /**
    * Verify that we can set/get the plain text.
    */
    public void testText() throws MessagingException, IOException
    {
        Message msg = getMessage();

        msg.setText("Automatically generated Tiger test");
        // setText with a String makes the body text/plain, so getContent returns a String and this
        // cast holds.
        String text = (String)msg.getContent();
    	assertTrue(
            "Message text changed unexpectedly",
            text.equals("Automatically generated Tiger test"));
    }

    /**
    * Verify that we can build a complete Message.
    */
    public void testSaveChanges() throws MessagingException
    {
        Message msg = getMessage();

        msg.setSubject(Subject);
        Address from = new InternetAddress(From);
        msg.setFrom(from);
        Address to = new InternetAddress(To);
        msg.setRecipient(Message.RecipientType.TO, to);
        Date sentDate = new Date();
        msg.setSentDate(sentDate);
        msg.setText("Automatically generated Tiger test");
        // saveChanges brings the MIME headers, such as Content-Type and Message-ID, into line with
        // the content set above, so the logged form is that of a complete message.
        msg.saveChanges();

        // Rendering failures are caught inside logMessage, so this test fails only if building or
        // saving the message throws.
        logMessage(msg);
    }


    //------------------------------ end tests ------------------------------

    private static final String From = "Test User <test@mail.example>";
    private static final String To = "Test User2 <test2@mail.example>";
    private static final String Subject = "Test Tiger JMail message";
    /**
     * One log shared by every test in this class and by logMessage.
     */
    private static final LogFile log = new LogFile();

    /**
    * Get a Session object.
    */
    private final Session getSession() {
        return Messages.getDefaultSession();
    }

    /**
    * Get a new Message object.
    */
    private final Message getMessage() {
        // Each test gets its own new message, so headers set in one test never carry over into
        // another.
        return new MimeMessage(getSession());
    }

    /**
    * Dump the message content.
    */
    private final void logMessage(Message message) throws MessagingException
    {
        // Catches Throwable and only logs it. A failure while wrapping or printing the message
        // therefore leaves a trace in the log but never fails the calling test.
        try {
            log.println("logging message:");
            EmailMessage emailMessage = new EmailMessage(message);
	        String msgString = emailMessage.toString();
            log.println(msgString);
            log.println("message length: "+msgString.length());
        }
        catch (Throwable e) {
            log.print(e);
        }
    }


    /**
    * Construct the test with the given name.
    */
    public JavamailTest(String name) {
        // The name selects which test method this instance runs.
        super(name);
    }

}

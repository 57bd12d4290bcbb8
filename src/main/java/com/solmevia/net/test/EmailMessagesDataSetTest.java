/*
 * Runs parsing and conversion checks on each message file that MessageDataSet.getTestMessages
 * returns. suite() points MessageDataSet at its data directory and, when files are present, adds
 * nine test instances per file, each named after a test method and holding the file in
 * messageFile. Each test turns the file into an EmailMessage by a different route (data-set
 * loader, raw stream, copy constructors, plain MimeMessage, validator), saves changes where needed
 * and walks the content with checkContent. Any exception is logged with the file name and, because
 * FailOnAnyException is true, turned into a test failure.
 */
package com.solmevia.net.test;

import com.solmevia.io.LogFile;
import com.solmevia.io.NullOutputStream;
import com.solmevia.io.Streamer;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.MessageValidator;
import com.solmevia.net.Messages;
import com.solmevia.test.TestCase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import junit.framework.Test;
import junit.framework.TestSuite;

public class EmailMessagesDataSetTest extends TestCase implements com.solmevia.net.Constants {
	private static final boolean Debugging = false;
	private static final boolean RunAllTests = true;
	
	private static final boolean FailOnAnyException = true;
	
	public static Test suite() {
        TestSuite suite = new TestSuite();
        
        if(RunAllTests) {
        	// setDataDir runs before the presence check and the file listing.
        	MessageDataSet.setDataDir();
        	if(MessageDataSet.testMessagesPresent()) {
        		log.println(
        			"testing " +
        			MessageDataSet.getTestMessages().length +
        			" messages");
        		
        		// The file list is fetched again here; the count logged above comes from a
        		// separate call.
        		File[] files = MessageDataSet.getTestMessages();
        		for(int i = 0; i < files.length; i++) {
        			addTest(suite, "testToValidMessageFromEmailMessage", files[i]);
        			addTest(suite, "testToValidMessageFromInputStream", files[i]);
        			addTest(suite, "testFromInputStream", files[i]);
        			addTest(suite, "testFromEmailMessage", files[i]);
        			addTest(suite, "testFromUnsavedEmailMessage", files[i]);
        			addTest(suite, "testFromUnsavedMessage", files[i]);
        			addTest(suite, "testFromMimeMessageFromStream", files[i]);
        			addTest(suite, "testToTextMessage", files[i]);
        			addTest(suite, "testSetText", files[i]);
        		}
        	}
        	else
        		log.println("No message files to test");
        }
		
        return addSetUpTearDowns(suite);
	}
	
    /**
     * For a file named "a.eml" and method "testSetText", this adds an instance that runs
     * testSetText with the description "a.eml".
     */
    private static final void addTest(TestSuite suite, String testMethod, File messageFile) {
    	EmailMessagesDataSetTest test;
    	test =
    		new EmailMessagesDataSetTest(testMethod);
    	test.messageFile = messageFile;
    	test.setDescription(messageFile.getName());
        suite.addTest(test);
    }
	
    /**
     * A message that passes validation has its content checked. One that fails has its reason
     * logged and is converted with toValidMessage, and the converted message is only logged, not
     * content-checked.
     */
    public void testToValidMessageFromEmailMessage() {
    	final boolean DeleteFilesThatPass = false;
    	
    	try {
    		EmailMessage emailMessage = MessageDataSet.getMessageFromFile(messageFile);
    		log.println("message:\n" + emailMessage.toString());
    		
    		EmailMessage validMessage;
    		
			MessageValidator validator = new MessageValidator(emailMessage);
			if(validator.isValidMessage()) {
				validMessage = emailMessage;
				checkContent(validMessage);
			}
			else {
				log.println("invalid message: " + validator.getWhy());
				validMessage = validator.toValidMessage();
			}
    		
    		log.println("valid message:\n" + validMessage.toString());
    	}
    	catch(Exception e) {
    		log.println(
    			"unable to create valid message from email message: " +
    			messageFile.getName());
    		log.print(e);
	    	if(FailOnAnyException) fail(e.toString());
    	}
    }
	
    /**
     * The validator reads straight from the file stream, and toValidMessage is called only when
     * the message is valid. A valid result fails the test if its subject starts with
     * BadMessageSubject, while an invalid message is only logged and does not fail.
     */
    public void testToValidMessageFromInputStream() {
    	// try-with-resources closes the file stream whether the checks pass or throw.
    	try (FileInputStream messageStream = new FileInputStream(messageFile)) {
    		MessageValidator validator = new MessageValidator(messageStream);
    		boolean isValid = validator.isValidMessage();
    		
    		if(isValid) {
    			EmailMessage validMessage = validator.toValidMessage();
    			log.println("message:\n" + validMessage.toString());
    			
	    		String subject = validMessage.getSubject();
	    		if(subject.startsWith(BadMessageSubject))
	    			fail("unexpected subject: " + subject);
    		}
    		else {
    			String why = "invalid message: " + validator.getWhy();
    			log.println(why);
    		}
    	}
    	catch(Exception e) {
    		log.println(
    			"unable to create valid message from input stream: " +
    			messageFile.getName());
    		log.print(e);
	    	if(FailOnAnyException) fail(e.toString());
    	}
    }
	
    public void testFromInputStream() {
    	try {
    		EmailMessage emailMessage = MessageDataSet.getMessageFromFile(messageFile);
    		checkContent(emailMessage);
    	}
    	catch(Exception e) {
    		logException(messageFile, e);
	    	if(FailOnAnyException) fail(e.toString());
    	}
    }
	
    /**
     * Copies the loaded message through the EmailMessage constructor and saves the copy before
     * checking it.
     */
    public void testFromEmailMessage() {
    	try {
    		EmailMessage emailMessage = MessageDataSet.getMessageFromFile(messageFile);
    		EmailMessage emailMessage2 = new EmailMessage(emailMessage);
    		emailMessage2.saveChanges();
    		checkContent(emailMessage2);
    	}
    	catch(Exception e) {
    		logException(messageFile, e);
	    	if(FailOnAnyException) fail(e.toString());
    	}
    }
	
    public void testFromMessage() {
    	try {
    		EmailMessage emailMessage = MessageDataSet.getMessageFromFile(messageFile);
    		// The cast picks the constructor overload that takes a Message instead of the
    		// EmailMessage one used in testFromEmailMessage.
    		EmailMessage emailMessage2 = new EmailMessage((Message) emailMessage);
    		emailMessage2.saveChanges();
    		checkContent(emailMessage2);
    	}
    	catch(Exception e) {
    		logException(messageFile, e);
	    	if(FailOnAnyException) fail(e.toString());
    	}
    }
	
    /**
     * The message is parsed straight from the stream and copied before either one is saved; the
     * copy is saved first, then the original, and both are checked.
     */
    public void testFromUnsavedEmailMessage() {
    	try (FileInputStream messageStream = new FileInputStream(messageFile)) {
    		EmailMessage emailMessage = new EmailMessage(messageStream);
    		EmailMessage emailMessage2 = new EmailMessage(emailMessage);
    		emailMessage2.saveChanges();
    		emailMessage.saveChanges();
    		checkContent(emailMessage);
    		checkContent(emailMessage2);
    	}
    	catch(Exception e) {
    		logException(messageFile, e);
	    	if(FailOnAnyException) fail(e.toString());
    	}
    }
	
    public void testFromUnsavedMessage() {
    	try (FileInputStream messageStream = new FileInputStream(messageFile)) {
    		EmailMessage emailMessage = new EmailMessage(messageStream);
    		// As in testFromUnsavedEmailMessage, but the cast selects the Message overload of the
    		// copy constructor.
    		EmailMessage emailMessage2 = new EmailMessage((Message) emailMessage);
    		emailMessage2.saveChanges();
    		emailMessage.saveChanges();
    		checkContent(emailMessage);
    		checkContent(emailMessage2);
    	}
    	catch(Exception e) {
    		logException(messageFile, e);
	    	if(FailOnAnyException) fail(e.toString());
    	}
    }
	
    public void testToTextMessage() {
    	try {
    		EmailMessage emailMessage = MessageDataSet.getMessageFromFile(messageFile);
    		Message textMessage = emailMessage.toTextMessage();
    		// toTextMessage may return null, and in that case nothing is checked and the test
    		// passes.
    		if(textMessage != null) checkContent(textMessage);
    	}
    	catch(Exception e) {
    		logException(messageFile, e);
	    	if(FailOnAnyException) fail(e.toString());
    	}
    }
	
    /**
     * Parses the file with plain Javamail on the default session, then wraps and saves it as an
     * EmailMessage.
     */
    public void testFromMimeMessageFromStream() {
    	try (FileInputStream messageStream = new FileInputStream(messageFile)) {
    		MimeMessage mimeMessage = new MimeMessage(
    			Messages.getDefaultSession(), messageStream);
    		EmailMessage emailMessage = new EmailMessage(mimeMessage);
    		emailMessage.saveChanges();
    		checkContent(emailMessage);
    	}
    	catch(Exception e) {
    		logException(messageFile, e);
	    	if(FailOnAnyException) fail(e.toString());
    	}
    }
	
    /**
     * Replaces the body with "test", saves, and requires getText to return exactly that string.
     */
    public void testSetText() {
	    	try {
	    		EmailMessage emailMessage = MessageDataSet.getMessageFromFile(messageFile);
	    		
	    		{
	    			final String TestText = "test";
	    			emailMessage.setText(TestText);
	    			emailMessage.saveChanges();
	    			String text = emailMessage.getText();
	    			assertTrue("unable to set text", TestText.equals(text));
	    		}
	    	}
	    	catch(Exception e) {
	    		logException(messageFile, e);
		    	if(FailOnAnyException) fail(e.toString());
	    	}
    }
	
    protected void logException(File messageFile, Exception e) {
    	log.println(
    		"failed test message file: " +
    		messageFile.getName()
    	);
    	log.print(e);
    }
	
    private static final LogFile log = new LogFile();
	
    /**
     * Walks a part recursively: a Multipart has each body part checked in turn, so a two-part
     * multipart/alternative leads to two nested calls. InputStream content is read to the end into
     * a null sink and closed, and any other content only has to be fetched without throwing.
     */
    private final void checkContent(Part part)
    	throws IOException, MessagingException {
    	
    	assertNotNull("MIME part is null", part);
    	String contentType = part.getContentType();
    	assertNotNull("MIME part content type is null", contentType);

    	Object content = part.getContent();
    	
    	if(content instanceof Multipart) {
    		Multipart parts = (Multipart) content;
    		for(int partIndex = 0; partIndex < parts.getCount(); partIndex++) {
    			Part subpart = parts.getBodyPart(partIndex);
    			checkContent(subpart);
    		}
    	}
    	else if(content instanceof InputStream) {
    		// read the whole stream to make sure it can be decoded
    		InputStream inStream = (InputStream) content;
    		Streamer.copy(inStream, NullOutputStream.getStream());
    		inStream.close();
    	}
    }
	
    /**
     * Set by addTest before the suite runs; every test method reads it.
     */
    protected File messageFile;
	
    public EmailMessagesDataSetTest(String name) {
        super(name);
    }
}

/*
 * Checks that a plain-text message keeps its charset, transfer encoding, disposition and content
 * after being sent and fetched back. suite() makes one test instance for each pair of charset and
 * encoding (2 × 3 = 6), storing the pair and a matching subject on the instance. Each run builds
 * the message on a session aimed at the SMTP proxy, checks its content, and passes it to
 * loopbackMessage with the POP3 proxy and second user's login. It then compares the returned
 * message's headers and content with what was sent, logging and rethrowing any exception.
 */
package com.solmevia.net.test;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.BasicMessage;
import com.solmevia.net.EmailMessage;
import com.solmevia.net.MimeConstants;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;

import junit.framework.Test;
import junit.framework.TestSuite;

public class CharacterTransparencyTest extends NetTest
      implements
   com.solmevia.net.Constants,
   MimeConstants
   {
   /**
    * Prefix of every test's subject; addCharacterTransparencyTest appends the charset and encoding
    * to it.
    */
   protected static final String DefaultSubject = "Tiger mail test message: " +
      "test character transparency";
   
   private static final boolean Debugging = false;
   
   private static final String ContentDisposition = "inline";
   
   private static final String DiacriticalMarks = "";
   
   private static final String OtherCharacters = "";
   
   private static final boolean RunAllTests = true;
   
   private static final String TestData =
      DiacriticalMarks +
      OtherCharacters;
   
   private static final int TestPasses = 1;
   
   /**
    * One static log shared by every instance of this test; getLog returns it.
    */
   private static final LogFile log = new LogFile();
   
   public static Test suite() {
      TestSuite suite = new TestSuite();
      
      if(RunAllTests) {
         addCharacterTransparencyTests(suite);
      }
      
      return addSetUpTearDowns(suite);
   }
   
   protected static Log getLog() {
      return log;
   }
   
   /**
    * Configures one instance to run testCharacterTransparency; for example, "UTF-8" with "base64"
    * gives the description "charset UTF-8, encoding base64" and the subject DefaultSubject + "
    * with charset UTF-8, encoding base64".
    */
   private static final void addCharacterTransparencyTest(
      TestSuite suite, String charset, String encoding) {
      
      CharacterTransparencyTest test =
         new CharacterTransparencyTest("testCharacterTransparency");
      test.charset = charset;
      test.encoding = encoding;
      
      String descriptionDetails =
         new StringBuffer()
            .append("charset ").append(charset)
            .append(", encoding ").append(encoding)
            .toString();
      
      test.subject = new StringBuffer()
         .append(DefaultSubject)
         .append(" with ")
         .append(descriptionDetails)
         .toString();
      
      test.setDescription(descriptionDetails);
      
      suite.addTest(test);
   }
   
   /**
    * Builds the cross product of the two arrays below, so adding an entry to either array adds a
    * test for each entry of the other.
    */
   private static final void addCharacterTransparencyTests(TestSuite suite) {
      final String[] Charsets = {
         "iso-8859-1",
         "UTF-8",
      };
      
      final String[] ContentTransferEncodings = {
         "base64",
         "",
         "binary",
      };
      
      // The JVM's default MIME charset is only logged; it plays no part in which charsets are
      // tested.
      String charset = MimeUtility.getDefaultJavaCharset();
      log.println(
         new StringBuffer()
            .append("default charset: ")
            .append(charset)
            .toString());
      
      // one test for every combination of charset and transfer encoding
      for(int i = 0; i < Charsets.length; i++)
         for(int j = 0; j < ContentTransferEncodings.length; j++)
            addCharacterTransparencyTest(suite, Charsets[i], ContentTransferEncodings[j]);
   }
   
   public void testCharacterTransparency() throws Throwable {
      try {
         // The session is aimed at the SMTP proxy before the message is built with getSession(),
         // so the outgoing message is created on that session.
         setSession(getSMTPProxyHost(), getSMTPProxyPort());
         
         EmailMessage outMessage = new EmailMessage(
            getSession(), fromEmailAddress, toEmailAddress, subject);
         
         // These explicit header values are the ones the fetched message is later compared
         // against.
         outMessage.setHeader(
            "Content-Transfer-Encoding", encoding);
         outMessage.setHeader(
            "Content-Disposition", ContentDisposition);
         
         outMessage.setText(TestData, charset);
         // saveChanges runs after the text is set so the headers are brought up to date before the
         // content checks and the send.
         outMessage.saveChanges();
         
         // verifyMessageContent runs twice on the outgoing message and twice again on the fetched
         // one, so each message's content is read more than once.
         verifyMessageContent(outMessage, TestData);
         
         verifyMessageContent(outMessage, TestData);
         
         
         
         // The fetched message is kept in the inMessage field, and every assertion below is made
         // against it.
         inMessage = loopbackMessage(
            getPOP3ProxyHost(), getPOP3ProxyPort(),
            toPop3UserName, toPop3Password,
            outMessage);
         
         
         
         // The expected type is text/plain with just the charset parameter set to the one under
         // test.
         ContentType expectedContentType;
            ParameterList parameterList = new ParameterList();
            parameterList.set("charset", charset);
         expectedContentType =
            new ContentType(
               "text", "plain",
               parameterList);
         
         ContentType actualContentType = new ContentType(inMessage.getContentType());
         
         // ContentType.match compares only the primary and sub types, so the charset parameter is
         // checked on its own and case-insensitively; for example, a received "utf-8" passes for
         // "UTF-8".
         assertMessageTrue(
            new StringBuffer()
               .append("Expected content type of \"")
               .append(expectedContentType)
               .append("\", but got \"")
               .append(inMessage.getContentType())
               .append('"')
               .toString(),
            actualContentType.match(expectedContentType)
               && charset.equalsIgnoreCase(actualContentType.getParameter("charset")),
            inMessage);
         
         // BasicMessage wraps the fetched message so single header values can be read with
         // getFirstHeader.
         BasicMessage inBasic = new BasicMessage(inMessage);
         
         String actualEncoding =
            inBasic.getFirstHeader(
               "Content-Transfer-Encoding");

         // The encoding must match exactly, case included, so a received "BASE64" would fail
         // against "base64".
         assertMessageTrue(
            new StringBuffer()
               .append("Expected content transfer encoding of \"")
               .append(encoding)
               .append("\", but got \"")
               .append(actualEncoding)
               .append('"')
               .toString(),
            actualEncoding.equals(encoding),
            inMessage);
         
         
         
         String actualContentDisposition = inBasic.getFirstHeader(
            "Content-Disposition");

         // As with the encoding, the disposition must equal "inline" exactly.
         assertMessageTrue(
            new StringBuffer()
               .append("Expected content disposition of \"")
               .append(ContentDisposition)
               .append("\", but got \"")
               .append(actualContentDisposition)
               .append('"')
               .toString(),
            actualContentDisposition.equals(ContentDisposition),
            inMessage);
         
         verifyMessageContent(inMessage, TestData);
         
         verifyMessageContent(inMessage, TestData);
      }
      catch(Exception e) {
         // The exception is logged and then rethrown, so the test still fails with the original
         // error.
         log.print(e);
         throw e;
      }
   }
   
   /**
    * Returns TestPasses, which is 1.
    */
   protected int getTestPasses() {
      return TestPasses;
   }
   
   /**
    * charset and encoding are set per instance by addCharacterTransparencyTest before the suite
    * runs.
    */
   protected String charset;
   protected String encoding;
   protected String fromEmailAddress;
   protected String subject;
   protected String toEmailAddress;
   protected String toPop3Password;
   protected String toPop3UserName;
   
   protected EmailMessage inMessage;
   
   /**
    * Fills in the per-instance defaults from the constructor; addCharacterTransparencyTest later
    * replaces subject with one that names the charset and encoding.
    */
   private final void this_() {
      fromEmailAddress = "Test User <test@solmevia.local>";
      subject =
         DefaultSubject;
      toEmailAddress = "Test User2 <test2@solmevia.local>";
      
      toPop3Password =
         "pass2";
      toPop3UserName =
         testPop3ProxyUser2;
   }
   
   public CharacterTransparencyTest(String name) {
      super(name);
      this_();
   }
}

/*
 * Test mail server: a single shared instance that runs a backend mail service and the SMTP, POP3
 * and IMAP proxies in front of it, all on the local host address. The backend sits at each
 * standard port plus 8000, and the proxies at each standard port plus 9000. start() launches the
 * backend in a daemon thread if its SMTP port is not answering, and retries until SMTP responds.
 * It then waits for POP3 and starts the proxies through the superclass. The started flag turns
 * repeated start() calls into no-ops until stop() clears it.
 */
package com.solmevia.net.test;

import Dixie.dixie;

import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.MessagingProxy;
import com.solmevia.net.NetServiceWaiter;
import com.solmevia.net.NetUtilities;
import com.solmevia.net.ProxyMailServer;

import java.io.IOException;
import java.net.BindException;

public class TestMailServer extends ProxyMailServer
    implements Constants, com.solmevia.net.Constants
{
    /**
     * Proxies listen at the standard port plus 9000 (25 becomes 9025), and backends at the
     * standard port plus 8000 (25 becomes 8025).
     */
    private static final int ProxyPortOffset = 9000;
    private static final int RemotePortOffset = 8000;
    
    private static Log log = new LogFile();
    private static TestMailServer testMailServer;

    private String smtpRemoteHost;
    private int smtpRemotePort;
    private String pop3RemoteHost;
    private int pop3RemotePort;
    private String imapRemoteHost;
    private int imapRemotePort;
    protected Process mailServerProcess;
    private boolean started;

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls still share one
     * object.
     */
    public static synchronized TestMailServer getInstance () {
        if (testMailServer == null) {
            testMailServer = new TestMailServer();
        }

        return testMailServer;
    }

    public String getSMTPRemoteHost () {
        return smtpRemoteHost;
    }

    /**
     * Like the other setters, this logs the new value; start() reads these fields, so they must be
     * set before it.
     */
    public void setSmtpRemoteHost (String smtpRemoteHost) {
        this.smtpRemoteHost = smtpRemoteHost;
        log.println("smtp remote host is " + smtpRemoteHost);
    }

    public int getSMTPRemotePort () {
        return smtpRemotePort;
    }

    public void setSmtpRemotePort (int smtpRemotePort) {
        this.smtpRemotePort = smtpRemotePort;
        log.println("smtp remote port is " + smtpRemotePort);
    }

    public String getPOP3RemoteHost () {
        return pop3RemoteHost;
    }

    public void setPop3RemoteHost (String pop3RemoteHost) {
        this.pop3RemoteHost = pop3RemoteHost;
        log.println("pop3 remote host is " + pop3RemoteHost);
    }

    public int getPOP3RemotePort () {
        return pop3RemotePort;
    }

    public void setPop3RemotePort (int pop3RemotePort) {
        this.pop3RemotePort = pop3RemotePort;
        log.println("pop3 remote port is " + pop3RemotePort);
    }

    public String getIMAPRemoteHost () {
        return imapRemoteHost;
    }

    public void setIMAPRemoteHost (String imapRemoteHost) {
        this.imapRemoteHost = imapRemoteHost;
        log.println("imap remote host is " + imapRemoteHost);
    }

    public int getIMAPRemotePort () {
        return imapRemotePort;
    }

    public void setIMAPRemotePort (int imapRemotePort) {
        this.imapRemotePort = imapRemotePort;
        log.println("imap remote port is " + imapRemotePort);
    }

    public void start ()
        throws BindException, IOException
    {
        // Skips the whole sequence once started; stop() resets the flag so a later start() repeats
        // it.
        if (!started) {
            tryToStartTestMailServer();
            log.println("because of a dixiemail bug, we wait for the test server, restarting as needed");
            // Loops until waitForMailService reports the SMTP backend reachable. Each failure
            // destroys mailServerProcess only when it has been set, because the defaults leave it
            // null, and then tries the launch again.
            while (!(waitForMailService("smtp remote", smtpRemoteHost, smtpRemotePort))) {
            	log.println("Restarting test mail server");
            	if (mailServerProcess != null) {
            		mailServerProcess.destroy();
            	}
            	tryToStartTestMailServer();
            }
            waitForMailService("pop3 remote", pop3RemoteHost, pop3RemotePort);
            // The proxies start only after the backend has answered.
            super.start();
            started = true;
        }
    }

    public synchronized void stop ()
        throws IOException
    {
        // Cleared before super.stop(), so even if stopping throws, the next start() runs in full.
        started = false;
        super.stop();
    }

    /**
     * Starts the standard dixiemail server in a daemon thread unless it is
     * already running.
     */
    protected void tryToStartTestMailServer () {
        // Probes the backend SMTP port first; a new thread is launched only when nothing answers
        // there.
        NetServiceWaiter test = new NetServiceWaiter("dixie smtp", smtpRemoteHost, smtpRemotePort);
        if (!test.isUp()) {
            /*
             * We need to start dixiemail
             */
            Thread mailThread = new Thread() {
                public final void run () {
                    // Sets mail.debug for the whole JVM, not just this thread.
                    System.setProperty("mail.debug", "true");
                    String[] args = new String[0];
                    dixie.main(args);
                }
            };
            
            // Daemon, so the embedded server does not keep the JVM alive after the tests finish.
            mailThread.setDaemon(true);
            mailThread.start();
        }
    }
    
    private final void setProxyService (MessagingProxy proxy, String name,
        int basePort)
    {
        // Each proxy binds to the local host address at basePort plus ProxyPortOffset.
        super.setProxyService(proxy, name, NetUtilities.getLocalHostAddress(),
            basePort + ProxyPortOffset);
    }
    
    private final void initDefaults () {
        // The remote services default to the local host address at 8025, 8110 and 8143.
        smtpRemoteHost = NetUtilities.getLocalHostAddress();
        smtpRemotePort = 25 + RemotePortOffset;
        pop3RemoteHost = NetUtilities.getLocalHostAddress();
        pop3RemotePort = 110 + RemotePortOffset;
        imapRemoteHost = NetUtilities.getLocalHostAddress();
        imapRemotePort = 143 + RemotePortOffset;
        mailServerProcess = null;
        started = false;
    }

    public TestMailServer () {
        initDefaults();
        setDataDirectory(getDataDirectory());
        // The base ports 25, 110 and 143 give proxy ports 9025, 9110 and 9143.
        setProxyService(getSMTPProxy(), "test smtp proxy server",
            25);
        setProxyService(getPOP3Proxy(), "test pop3 proxy server",
            110);
        setProxyService(getIMAPProxy(), "test imap proxy server",
            143);
    }
}

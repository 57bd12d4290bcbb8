package com.solmevia.envelopes.server.test;

import com.solmevia.envelopes.io.AbstractMailServers;
import com.solmevia.envelopes.io.EmailAccount;
import com.solmevia.envelopes.io.EmailAccounts;
import com.solmevia.envelopes.io.EnvelopesOptions;
import com.solmevia.envelopes.io.MailServer;
import com.solmevia.envelopes.server.Main;
import com.solmevia.io.Log;
import com.solmevia.io.LogFile;
import com.solmevia.net.NetUtilities;
import com.solmevia.net.test.TestMailServer;

public class CryptoMailServer extends TestMailServer {
    private static final boolean RunDixieAsThread = true;
    private static Log log = new LogFile();

    private static CryptoMailServer cryptoMailServer;

    /**
     * Synchronized, so concurrent first calls cannot create two instances or add the filters
     * twice.
     */
    public static synchronized TestMailServer getInstance() {
        if (cryptoMailServer == null) {
            log.println("creating instance of com.solmevia.envelopes.server.test.CryptoMailServer");
            cryptoMailServer = new CryptoMailServer();
            // Filters are added only when the instance is first created; later calls return the
            // same object untouched.
            Main.addFilters(cryptoMailServer);
        }
        return cryptoMailServer;
    }

    protected void tryToStartTestMailServer() {
        log.println("Trying to start CryptoMailServer");
        super.tryToStartTestMailServer();
    }

    private EnvelopesOptions envelopesOptions;

    /**
     * Lazy cache: the first call stores Main.getEnvelopesOptions(), and every later lookup in the
     * constructor reuses that same options object.
     */
    private final EnvelopesOptions getEnvelopesOptions() {
        if (envelopesOptions == null) {
            envelopesOptions = Main.getEnvelopesOptions();
        }
        return envelopesOptions;
    }

    private CryptoMailServer() {
        String TestMailUser = "test@solmevia.local";
    	log.println("test mail user is " + TestMailUser);
        EmailAccounts emailAccounts = getEnvelopesOptions().getEmailAccounts();
        // The account's incoming and outgoing server names are the keys used below to find its
        // remote servers.
        EmailAccount account = emailAccounts.get(TestMailUser);
        String incomingServerName = account.getInServerName();
    	log.println("remote incoming server for " + TestMailUser
                + " is " + incomingServerName);
        String outgoingServerName = account.getOutServerName();
    	log.println("remote outgoing server for " + TestMailUser
                + " is " + outgoingServerName);

        AbstractMailServers remoteIncomingServers =
                getEnvelopesOptions().getRemoteIncomingServers();
        MailServer remoteIncomingServer =
                remoteIncomingServers.get(incomingServerName);

        AbstractMailServers remoteOutgoingServers =
                getEnvelopesOptions().getRemoteOutgoingServers();
        MailServer remoteOutgoingServer =
                remoteOutgoingServers.get(outgoingServerName);

        AbstractMailServers localIncomingServers =
                getEnvelopesOptions().getTigerIncomingServers();
        // only the first local server is used
        String incomingTigerServer =
                (String) localIncomingServers.getServerNames().iterator().next();
        MailServer localIncomingServer =
                localIncomingServers.get(incomingTigerServer);

        AbstractMailServers localOutgoingServers =
                getEnvelopesOptions().getTigerOutgoingServers();
        // only the first local server is used
        String outgoingTigerServer =
                (String) localOutgoingServers.getServerNames().iterator().next();
        MailServer localOutgoingServer =
                localOutgoingServers.get(outgoingTigerServer);

        // The local side gets this machine's address with the local server ports, while the remote
        // side gets the account's remote hosts and ports.
        getSMTPProxy().setHost(NetUtilities.getLocalHostAddress());
        getSMTPProxy().setPort(localOutgoingServer.getPort());
        getPOP3Proxy().setHost(NetUtilities.getLocalHostAddress());
        getPOP3Proxy().setPort(localIncomingServer.getPort());
        setSmtpRemoteHost(remoteOutgoingServer.getHost());
        setSmtpRemotePort(remoteOutgoingServer.getPort());
        setPop3RemoteHost(remoteIncomingServer.getHost());
        setPop3RemotePort(remoteIncomingServer.getPort());
    }
}

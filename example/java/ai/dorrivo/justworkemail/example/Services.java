package ai.dorrivo.justworkemail.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * The run's side of the services stand-in (stubs/start-services.sh): mailboxes, mail delivered
 * to them, files it serves, and a look into a mailbox, all through its data folder and its
 * IMAPS and SMTPS ports reached by host name.
 */
public final class Services {
    public static final File DIR = new File(System.getProperty("services.dir", "target/services"));

    private Services() {}

    /** Adds a mailbox (or sets its password); the stand-in picks the users file up at once. */
    public static void mailbox(String address, String password) throws Exception {
        Files.write(new File(DIR, "users.txt").toPath(),
            (address + " " + password + "\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        Thread.sleep(600);
    }

    /** Serves bytes at https://PATH (host name first); null removes the file. */
    public static void serve(String path, byte[] content) throws Exception {
        File file = new File(DIR, "www/" + path);
        if (content == null) {
            file.delete();
            return;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** Delivers a message over SMTPS, as another mail server would. */
    public static void deliver(MimeMessage message) throws Exception {
        Transport.send(message, message.getAllRecipients());
    }

    /** A message read from raw RFC 822 text, sent to the given address. */
    public static MimeMessage message(byte[] rfc822, String to) throws Exception {
        Properties properties = new Properties();
        properties.put("mail.transport.protocol.rfc822", "smtps");
        properties.put("mail.smtps.host", "mail.example.org");
        properties.put("mail.smtps.port", "465");
        MimeMessage message = new MimeMessage(Session.getInstance(properties), new java.io.ByteArrayInputStream(rfc822));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        return message;
    }

    /** Files raw RFC 822 text straight into a folder of a mailbox, as another mail client would. */
    public static void file(String address, String password, String folderName, byte[] rfc822) throws Exception {
        Store store = open(address, password);
        try {
            MimeMessage message = new MimeMessage((Session) null, new java.io.ByteArrayInputStream(rfc822));
            store.getFolder(folderName).appendMessages(new Message[] {message});
        } finally {
            store.close();
        }
    }

    /** A mailbox's store over IMAPS, open until closed. */
    public static Store open(String address, String password) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imaps");
        store.connect("mail.example.org", 993, address, password);
        return store;
    }

    /** The messages of one folder of a mailbox. */
    public static List<MimeMessage> read(String address, String password, String folderName) throws Exception {
        Store store = open(address, password);
        try {
            Folder folder = store.getFolder(folderName);
            List<MimeMessage> out = new ArrayList<>();
            if (!folder.exists()) return out;
            folder.open(Folder.READ_ONLY);
            for (Message message : folder.getMessages()) out.add(new MimeMessage((MimeMessage) message));
            folder.close(false);
            return out;
        } finally {
            store.close();
        }
    }
}

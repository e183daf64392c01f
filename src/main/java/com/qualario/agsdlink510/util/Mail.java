/*
 * Collects a subject and body through the setters and mails them in one blocking SMTP call from
 * send(). Each call builds a fresh session from the host and port this object read when it was
 * made.
 */
package com.qualario.agsdlink510.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plain-text mail sent over SMTP. The server, sender and recipient are settings: the system
 * properties mail.smtp.host, mail.smtp.port, mail.from and agsdlink510.mail.to, with the defaults
 * below.
 */
public class Mail {

    /**
     * System properties are read when the object is created, so properties set later apply only to
     * Mail objects made after them.
     */
    private final String host = System.getProperty("mail.smtp.host", "smtp.example");
    private final String port = System.getProperty("mail.smtp.port", "25");
    private final String from = System.getProperty("mail.from", "dlink510@example");
    private final String to = System.getProperty("agsdlink510.mail.to", "soporte@example");

    /**
     * Both start empty, so send() with no setter calls mails an empty subject and body.
     */
    private String subject = "";
    private String body = "";

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Returns whether the SMTP server accepted the mail.
     */
    public boolean send() {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(from));
            // InternetAddress.parse accepts a comma-separated list, so the recipient setting may
            // name several addresses.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8");
            // Transport.send blocks until the server answers, so send() belongs off the main
            // thread.
            Transport.send(message);
            return true;
        } catch (MessagingException e) {
            // Any MessagingException, from a bad address to an unreachable server, is logged and
            // turned into false rather than thrown.
            LogHelper.instance().e(this, e.getMessage(), e);
            return false;
        }
    }
}

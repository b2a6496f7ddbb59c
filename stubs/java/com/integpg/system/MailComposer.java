/*
 * Stand-in for the controller runtime's com.integpg.system.MailComposer. No mail leaves this
 * machine: send prints one line with recipient, subject and attachment and keeps it in SENT.
 */
package com.integpg.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MailComposer {
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());

    private String _toAddress;
    private String _subject;
    private String _attachment;

    public void setToAddress(String toAddress) {
        _toAddress = toAddress;
    }

    public void setSubject(String subject) {
        _subject = subject;
    }

    public void setMessage(String message) {
    }

    public void setAttachment(String attachment) {
        _attachment = attachment;
    }

    public void send() {
        String line = String.format("mail to %s: %s [%s]", _toAddress, _subject, _attachment);
        System.out.println(line);
        SENT.add(line);
    }
}

// Replacement for com.creativityapps.gmailbackgroundlibrary.BackgroundMail, which no registry here
// serves and whose mail server can't be had: each mail is delivered as one file (recipient,
// subject, body) into the "outbox" folder under the app's files dir. The username and password
// are never used.
package com.creativityapps.gmailbackgroundlibrary;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class BackgroundMail {

    public interface OnSuccessCallback {
        void onSuccess();
    }

    public interface OnFailCallback {
        void onFail();
    }

    private final Context context;
    private String mailto, subject, body;
    private OnSuccessCallback onSuccessCallback;
    private OnFailCallback onFailCallback;

    private BackgroundMail(Context context) {
        this.context = context;
    }

    public static BackgroundMail newBuilder(Context context) {
        return new BackgroundMail(context);
    }

    public BackgroundMail withUsername(String username) {
        return this;
    }

    public BackgroundMail withPassword(String password) {
        return this;
    }

    public BackgroundMail withMailto(String mailto) {
        this.mailto = mailto;
        return this;
    }

    public BackgroundMail withSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public BackgroundMail withBody(String body) {
        this.body = body;
        return this;
    }

    public BackgroundMail withOnSuccessCallback(OnSuccessCallback callback) {
        this.onSuccessCallback = callback;
        return this;
    }

    public BackgroundMail withOnFailCallback(OnFailCallback callback) {
        this.onFailCallback = callback;
        return this;
    }

    /**
     * Writes the mail and calls the success or fail callback on the calling thread before
     * returning, unlike the library, which sends in the background and calls back later; a null or
     * empty recipient, or a failed write, calls the fail callback.
     */
    public void send() {
        boolean sent = false;
        if (mailto != null && !mailto.isEmpty()) {
            File outbox = new File(context.getFilesDir(), "outbox");
            outbox.mkdirs();
            File mail = new File(outbox, System.nanoTime() + ".txt");
            String text = "To: " + mailto + "\nSubject: " + subject + "\n\n" + body + "\n";
            try (FileOutputStream out = new FileOutputStream(mail)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                sent = true;
            } catch (IOException e) {
                sent = false;
            }
        }
        if (sent && onSuccessCallback != null) {
            onSuccessCallback.onSuccess();
        } else if (!sent && onFailCallback != null) {
            onFailCallback.onFail();
        }
    }
}

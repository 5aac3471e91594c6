/*
 * Writes audit log lines to one file per day and opens a new file whenever the formatted current
 * date changes. innerInit reads the directory, file name prefix and suffix, autoflush flag, date
 * pattern and message pattern from the config map. innerWrite checks the date, formats the line
 * with a sequence number through FormatUtils, and appends an HMAC digest tag when a KeyStore
 * instance exists. If the file cannot be opened, lines go to standard output instead. innerInit
 * must run before innerWrite, because formater stays null until then.
 */
package com.ellazo.km;

import com.ellazo.logging.LogWriter;
import com.ellazo.logging.util.FormatUtils;
import com.sg.welleza.api.crypto.SGBase64;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AuditLogWriter extends LogWriter {

    /**
     * Static, so every instance shares it. It is reset to 0 when a new day's file opens and
     * pre-incremented on each write, so the first line of a day gets 1.
     */
    static long sequence = 0L;
    private String nameHeader = null;
    private String nameTailer = null;
    private String directory = null;
    private boolean isAutoFlush = false;
    private FormatUtils formater = null;
    private PrintWriter writer = null;
    /**
     * Date string of the currently open file; null makes the first write open a file.
     */
    private String today = null;
    private SimpleDateFormat dateFormatter = null;
    private SimpleDateFormat timeFormatter = null;

    public AuditLogWriter() {
        nameHeader = null;
        nameTailer = null;
        directory = null;
        isAutoFlush = true;
        formater = null;
        writer = null;
        today = null;
        dateFormatter = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
        timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.KOREA);
    }

    /**
     * Returns at once while the formatted date equals today. Otherwise it closes the old writer
     * and opens directory + separator + prefix + date + suffix in append mode.
     */
    private void checkDate() {
        String todayString = dateFormatter.format(new Date());
        if (todayString.equals(today)) {
            return;
        }
        try {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
                writer = null;
            }
            // today is set before the open, so after a failed open the console fallback stays in
            // use for that date instead of being retried on every write.
            today = todayString;
            String fileName = nameHeader + today + nameTailer;
            writer = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(directory + File.separator + fileName, true)), isAutoFlush);
            sequence = 0L;
        } catch (Exception e) {
            writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)), true);
            writer.println("[LoggerWriter]로그 파일을 열 수 없습니다.(원인: " + e.getMessage() + ")");
            writer.println("[LoggerWriter]로그가 콘솔로 출력됩니다.");
        }
    }

    @Override
    protected void innerClose() {
        if (writer != null) {
            writer.close();
        }
    }

    @Override
    protected void innerFlush() {
        if (writer != null) {
            writer.flush();
        }
    }

    @Override
    protected void innerInit(Map config) {
        try {
            directory = ((String) config.get("dir"));
            nameHeader = ((String) config.get("prefix"));
            nameTailer = ((String) config.get("suffix"));
            // new Boolean(String) is true only for "true", ignoring case; a missing key gives
            // false.
            isAutoFlush = new Boolean((String) config.get("autoflush")).booleanValue();
            String datePattern = (String) config.get("format");
            // A missing or empty pattern keeps the yyyyMMdd formatter from the constructor.
            if ((datePattern != null) && (datePattern.length() >= 1)) {
                dateFormatter = new SimpleDateFormat(datePattern, Locale.KOREA);
            }
            String pattern = (String) config.get("message");
            if (pattern == null) {
                pattern = "[%p][%d{HH:mm:ss}][%t] %m";
            }
            formater = new FormatUtils(pattern);
        } catch (Exception e) {
            // Any failure, such as a non-String value causing a ClassCastException, is printed and
            // rethrown as IllegalArgumentException.
            e.printStackTrace();
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Synchronized, so on one instance the date check, sequence increment and write happen as a
     * single step.
     */
    @Override
    protected synchronized void innerWrite(int loglevel, String logmessage) {
        checkDate();
        // The line is formatted into a buffer first, so the same text can be both written and
        // digested.
        StringWriter logwriter = new StringWriter();
        PrintWriter out = new PrintWriter(logwriter);
        formater.write(out, Long.toString(++sequence), loglevel, logmessage);
        out.flush();
        String message = logwriter.toString();
        // The digest covers the formatted line's bytes in the platform default charset and is
        // Base64-encoded into a bracketed tag.
        if (com.ellazo.km.KeyStore.instance != null) {
            // Append a keyed digest of the formatted line for integrity checking
            writer.write(message + " [HMACWithSHA1: "
                    + SGBase64.encode(com.ellazo.km.KeyStore.getInstance().digest(logwriter.toString().getBytes()), false) + "]");
            writer.write("\n");
        } else {
            writer.write(message);
            writer.write("\n");
        }
        // Flushes after every line, whatever the autoflush setting.
        writer.flush();
    }
}

/*
 * Writes timestamped, tagged log lines both to standard output and to a plotter.log file. The
 * three-argument overload adds the throwable's message and its stack frames. Each call opens the
 * file in append mode, writes one entry and closes it again, so entries from earlier runs are
 * kept.
 */
package core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Logger {

    public static void logIt(String tag, String msg) {
        // The pattern yields text such as 05.03.2024 14:07:09.123, that is day, month, year and
        // then time to the millisecond.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss.SSS");
        LocalDateTime localDateTime = LocalDateTime.now();
        String formattedDate = formatter.format(localDateTime);
        // A null or empty message is replaced with placeholder text, so every entry carries some
        // text.
        if (msg == null || msg.length() == 0) msg = "no message...";
        // A null or empty tag still gets the bracketed prefix, just without the "@ tag" part.
        if (tag != null && tag.length() > 0)
            tag = "Logger [ ChiaPlotter @ " + tag + " ]";
        else
            tag = "Logger [ ChiaPlotter ]";
        String toWrite = formattedDate + " " + tag + " " + msg;
        System.out.println(toWrite);

        try {
            // The relative name resolves against the process working directory.
            File f = new File("plotter.log");
            if (!f.exists())
                f.createNewFile();
            // The second constructor argument, true, makes FileWriter append instead of
            // truncating.
            BufferedWriter writer = new BufferedWriter(new FileWriter(f, true));
            writer.append(toWrite + System.lineSeparator());
            writer.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Joins the frames one per line, giving an empty string when there are none.
     */
    private static String stackTraceToString(Throwable e) {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackTrace = e.getStackTrace();
        if (stackTrace != null && stackTrace.length > 0) {
            for (StackTraceElement element : stackTrace) {
                sb.append(element.toString());
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public static void logIt(String tag, String msg, Throwable tr) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss.SSS");
        LocalDateTime localDateTime = LocalDateTime.now();
        String formattedDate = formatter.format(localDateTime);
        if (msg == null || msg.length() == 0) msg = "no message...";
        if (tag != null && tag.length() > 0)
            tag = "Logger [ ChiaPlotter @ " + tag + " ]";
        else
            tag = "Logger [ ChiaPlotter ]";
        // tr must not be null. A throwable with no message adds the text "null".
        msg += " " + tr.getMessage();
        String toWrite = formattedDate + " " + tag + " " + msg + " --> trace: " + stackTraceToString(tr);
        System.out.println(toWrite);

        try {
            File f = new File("plotter.log");
            if (!f.exists())
                f.createNewFile();
            BufferedWriter writer = new BufferedWriter(new FileWriter(f, true));
            writer.append(toWrite + System.lineSeparator());
            writer.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}

/*
 * Starts the program and keeps the state shared by the whole program: the settings read from
 * settings.json, the detected OS, the signed-in account and the three job managers. login and
 * reportPlotFinished post JSON to the account server with a fresh random rng in the query string.
 * A reply is accepted only when it echoes that rng, and the server's error codes become
 * exceptions. The job methods look up the PlotManager thread in slot jobNumber - 1 and start,
 * stop, update or describe it, and the UI calls them with numbers 1 to 3.
 */
package core;

import UI.MainFrame;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import dto.ErrorResponse;
import dto.GeneralException;
import dto.InvalidPasswordException;
import dto.InvalidRngException;
import dto.OS_TYPE;
import dto.Plot;
import dto.PlotDoneBody;
import dto.User;
import dto.UserNotFoundException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.SwingUtilities;

public class Main {

    private static final String TAG = "Main";
    // the account server; the system property points it elsewhere
    private static final String SERVER_PROPERTY = "accountServer";
    private static final String DEFAULT_SERVER = "http://localhost:8765";
    /**
     * The error strings that login turns into their own exception types; any other error string
     * becomes a GeneralException.
     */
    private static final String USER_NOT_FOUND = "USER_NOT_FOUND";
    private static final String INVALID_PASSWORD = "INVALID_PASSWORD";
    private static final Gson GSON = new Gson();
    /**
     * Supplies the rng value of each request, which the reply must echo back.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Null until a login succeeds; login and reportPlotFinished replace it with the account read
     * from the server's reply, and the window reads it every second.
     */
    public static User loggedInUser;
    public static Settings settings = new Settings();
    public static OS_TYPE osType = OS_TYPE.UNKNOWN;

    /**
     * Holds one manager per job, at index jobNumber - 1; a job number outside 1 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final PlotManager[] managers = new PlotManager[3];
    /**
     * Counts the plot reports sent by this process across all jobs; incrementAndGet gives the
     * first report the number 1.
     */
    private static final AtomicInteger numberOfPlotsDone = new AtomicInteger();

    public static void main(String[] args) {
        // A relative name, so the file is looked up in the working folder.
        settings = loadSettings("settings.json");
        osType = getOsType(System.getProperty("os.name"));
        Logger.logIt(TAG, "Starting on " + osType + " with " + settings);
        // Builds the window on the event dispatch thread, where Swing components must be created.
        SwingUtilities.invokeLater(() -> new MainFrame().setVisible(true));
    }

    static Settings loadSettings(String fileName) {
        File file = new File(fileName);
        // A missing file only gets a log line and default settings; a file that can't be read or
        // parsed also shows an error dialog.
        if (!file.exists()) {
            Logger.logIt(TAG, "No " + fileName + " in the working folder, starting with empty settings");
            return new Settings();
        }
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, Settings.class);
        } catch (IOException | JsonParseException e) {
            MainFrame.displayError("Settings", "Could not read " + fileName + ": " + e.getMessage());
            return new Settings();
        }
    }

    static OS_TYPE getOsType(String osName) {
        // Matches by lowercase prefix: "Windows 11" gives WINDOWS and "Mac OS X" gives MAC; null
        // and any other name give UNKNOWN.
        String name = osName == null ? "" : osName.toLowerCase();
        if (name.startsWith("windows")) return OS_TYPE.WINDOWS;
        if (name.startsWith("linux")) return OS_TYPE.LINUX;
        if (name.startsWith("mac")) return OS_TYPE.MAC;
        return OS_TYPE.UNKNOWN;
    }

    public static long getFreeSpaceGB(String path) {
        // Divides by 1024³ as whole numbers, so 150.9 GiB of usable space reports as 150.
        return new File(path).getUsableSpace() / (1024L * 1024L * 1024L);
    }

    public static long getFinalPlotSizeGB(int size) {
        // Size 33 gives ceil(208.8) = 209, and every other size gives ceil(101.4) = 102.
        return (long) Math.ceil(size == 33 ? 208.8 : 101.4);
    }

    public static boolean isAppLicensedToRun() {
        // An account with 0 plots remaining is signed in but not licensed.
        return loggedInUser != null && loggedInUser.getPlotsRemaining() > 0;
    }

    public static User login(String email, String password) throws IOException, InvalidRngException,
            UserNotFoundException, InvalidPasswordException, GeneralException {
        long rng = RANDOM.nextLong();
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        JsonObject reply = post("/login", rng, body.toString(), null);
        // The error check comes first, because a reply that holds error_code is not read as a
        // user.
        ErrorResponse error = readError(reply, rng);
        if (error != null) {
            if (USER_NOT_FOUND.equals(error.getErrorString())) throw new UserNotFoundException();
            if (INVALID_PASSWORD.equals(error.getErrorString())) throw new InvalidPasswordException();
            throw new GeneralException(error.getErrorString());
        }
        User user = readUser(reply, rng);
        // An HTTP Basic value, the Base64 of "email:password" in UTF-8, kept on the user so that
        // later requests such as /plotDone can authenticate.
        user.setLoginHeader("Basic " + Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // Set only after every check has passed, so an exception anywhere above leaves the
        // previous account in place.
        loggedInUser = user;
        Logger.logIt(TAG, "Logged in " + user);
        return user;
    }

    public static void reportPlotFinished(Plot plot, User user) throws IOException, InvalidRngException, GeneralException {
        long rng = RANDOM.nextLong();
        // The counter is increased before the post, so a report that fails still uses up its
        // number.
        PlotDoneBody body = new PlotDoneBody(plot, numberOfPlotsDone.incrementAndGet());
        JsonObject reply = post("/plotDone", rng, GSON.toJson(body), user.getLoginHeader());
        ErrorResponse error = readError(reply, rng);
        if (error != null) throw new GeneralException(error.getErrorString());
        User updated = readUser(reply, rng);
        // The reply is turned into a new User that has no login header, so the previous header is
        // copied over for later reports.
        updated.setLoginHeader(user.getLoginHeader());
        loggedInUser = updated;
        Logger.logIt(TAG, "Plot " + plot.getId() + " reported, " + updated);
    }

    private static JsonObject post(String path, long rng, String body, String loginHeader) throws IOException {
        // Reads the server from the system property on each call, so it can be changed at run
        // time; for login with rng 42 the URL ends in "/login?rng=42".
        URL url = new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + path + "?rng=" + rng);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        // Only authenticated calls pass a header; login passes null and sends none.
        if (loginHeader != null) connection.setRequestProperty("Authorization", loginHeader);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // For a status of 400 or above the body comes from the error stream, so the server's JSON
        // error replies are parsed the same way as successful ones.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Invalid reply from " + url.getPath() + ": " + e.getMessage());
        } finally {
            connection.disconnect();
        }
    }

    private static ErrorResponse readError(JsonObject reply, long rng) throws InvalidRngException {
        // A reply counts as an error only when it has an error_code key; otherwise this returns
        // null.
        if (!reply.has("error_code")) return null;
        ErrorResponse error = GSON.fromJson(reply, ErrorResponse.class);
        // Error replies must echo the rng too, so an error meant for another request raises
        // InvalidRngException with the expected and the received value.
        if (error.getRng() != rng) throw new InvalidRngException(rng, error.getRng());
        return error;
    }

    private static User readUser(JsonObject reply, long rng) throws InvalidRngException {
        User user = GSON.fromJson(reply, User.class);
        if (user.getRng() != rng) throw new InvalidRngException(rng, user.getRng());
        return user;
    }

    /**
     * Suppresses the warning for the Integer constructor, which is deprecated for removal.
     */
    @SuppressWarnings("removal")
    public static void startJob(int jobNumber) {
        PlotManager manager = managers[jobNumber - 1];
        // A live manager is left alone, while a finished or never-started one is replaced by a new
        // thread.
        if (manager != null && manager.isAlive()) return;
        // each job waits on a notifier object of its own
        manager = new PlotManager(jobNumber, osType, settings.getJobSettings().get(jobNumber - 1), new Integer(jobNumber));
        managers[jobNumber - 1] = manager;
        Logger.logIt(TAG, "Starting job #" + jobNumber + ": " + manager);
        manager.start();
    }

    public static void stopJobAfterThisPlot(int jobNumber) {
        PlotManager manager = managers[jobNumber - 1];
        // Only clears the flag, so the job finishes its current plot and then ends; does nothing
        // for a job that never started.
        if (manager != null) manager.setShouldRunMore(false);
    }

    public static void stopJobNow(int jobNumber) {
        PlotManager manager = managers[jobNumber - 1];
        if (manager != null) {
            Logger.logIt(TAG, "Force stop of job #" + jobNumber);
            // The flag is set before the interrupt, so the manager sees it once it wakes from the
            // interrupt.
            manager.forceStop = true;
            manager.interrupt();
        }
    }

    public static void updateJobSettings(int jobNumber) {
        PlotManager manager = managers[jobNumber - 1];
        // Only a live manager gets the new settings; otherwise startJob reads them from
        // Main.settings the next time it runs.
        if (manager != null && manager.isAlive()) manager.updateJobSettings(settings.getJobSettings().get(jobNumber - 1));
    }

    public static String getJobStatus(int jobNumber) {
        PlotManager manager = managers[jobNumber - 1];
        if (manager == null) return "Not started";
        // For example "Running, plots started 2 of 5, plotters running 1", or "Stopping after this
        // plot, ..." once stopJobAfterThisPlot has run.
        String state = !manager.isAlive() ? "Stopped" : manager.isShouldRunMore() ? "Running" : "Stopping after this plot";
        return state + ", plots started " + manager.getStartedPlotsCounter() + " of " + manager.getMaxNumberOfPlots()
                + ", plotters running " + manager.getNumberOfRunners();
    }
}

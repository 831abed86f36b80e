/*
 * Builds the Swing window for the plot manager: a login row, a line for the signed-in account,
 * three job rows and a staging copy panel with its log. Buttons and combo boxes call the static
 * methods of Main and the StagingLateCopyManager singleton, and they change the shared
 * Main.settings job entries in place. A one-second Swing Timer calls refresh, which reads
 * Main.loggedInUser, each job's status and the staging manager's state back into the labels,
 * buttons and log area. The job status labels are created while the panels are built, before the
 * timer starts, and refresh depends on them. Closing the window runs the staging manager's
 * onAppClose before the process exits.
 */
package UI;

import core.Logger;
import core.Main;
import core.StagingLateCopyManager;

import dto.InvalidPasswordException;
import dto.InvalidRngException;
import dto.JobSettings;
import dto.User;
import dto.UserNotFoundException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class MainFrame extends JFrame {

    private static final String TAG = "MainFrame";

    private final JTextField emailField = new JTextField(20);
    private final JPasswordField passwordField = new JPasswordField(12);
    private final JLabel userLabel = new JLabel("Not logged in");
    /**
     * Slot jobNumber - 1 holds the status label of jobs 1 to 3; createJobPanel fills each slot and
     * refresh rewrites its text every second.
     */
    private final JLabel[] jobStatusLabels = new JLabel[3];
    private final JButton startStagingButton = new JButton("Start staging copy");
    private final JButton stopStagingButton = new JButton("Stop staging copy");
    private final JLabel stagingStatusLabel = new JLabel("Staging copy not running");
    private final JTextArea stagingLogArea = new JTextArea(10, 90);
    /**
     * Stays null until "Start staging copy" is pressed, so refresh and the stop button check it
     * for null before using it.
     */
    private StagingLateCopyManager stagingCopyManager;

    public MainFrame() {
        super("Plot manager");
        // The close button alone does nothing, so the window listener below decides the shutdown
        // order: first the staging manager, then dispose, then exit.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                Logger.logIt(TAG, "Closing");
                // Reads the singleton rather than the field, so onAppClose is called even when
                // staging was never started from this window.
                StagingLateCopyManager.getInstance().onAppClose();
                dispose();
                System.exit(0);
            }
        });

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.add(createLoginPanel());
        JPanel userPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        userPanel.add(userLabel);
        content.add(userPanel);
        // Job numbers 1 to 3 line up with the three slots of jobStatusLabels and of Main's manager
        // array.
        for (int jobNumber = 1; jobNumber <= 3; jobNumber++) {
            content.add(createJobPanel(jobNumber));
        }
        content.add(createStagingPanel());
        setContentPane(content);
        pack();
        setLocationRelativeTo(null);

        // A Swing Timer fires on the event dispatch thread, so refresh can change components
        // directly; it is started only after every job panel has filled its status label.
        new Timer(1000, e -> refresh()).start();
    }

    private JPanel createLoginPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton loginButton = new JButton("Log in");
        loginButton.addActionListener(e -> login());
        panel.add(new JLabel("E-mail"));
        panel.add(emailField);
        panel.add(new JLabel("Password"));
        panel.add(passwordField);
        panel.add(loginButton);
        return panel;
    }

    private void login() {
        try {
            // Any failure leaves Main.loggedInUser as it was; each known exception gets its own
            // message, and the last catch covers IOException, GeneralException and the rest.
            Main.login(emailField.getText(), new String(passwordField.getPassword()));
        } catch (UserNotFoundException e) {
            displayError("Log in failed", "User not found");
        } catch (InvalidPasswordException e) {
            displayError("Log in failed", "Invalid password");
        } catch (InvalidRngException e) {
            displayError("Log in failed", "Invalid reply from the account server: " + e.getMessage());
        } catch (Exception e) {
            displayError("Log in failed", "Could not log in: " + e.getMessage());
        }
        // Runs after success and failure alike, so a successful login shows the new account at
        // once instead of on the next timer tick.
        refresh();
    }

    private JPanel createJobPanel(int jobNumber) {
        // The combo listeners change this JobSettings object in place, so the change is already in
        // Main.settings when Main.updateJobSettings passes it to a running job.
        JobSettings jobSettings = Main.settings.getJobSettings().get(jobNumber - 1);

        JComboBox<PlotSize> sizeCombo = new JComboBox<>(new PlotSize[]{new PlotSize("k32", 32), new PlotSize("k33", 33)});
        // Preselects the entry whose size matches the stored one; with no match (say a stored 34)
        // the combo shows its first entry, k32, while the stored value stays 34 until the user
        // picks one. The listener is added only after this loop, so the preselection writes
        // nothing back.
        for (int i = 0; i < sizeCombo.getItemCount(); i++) {
            if (sizeCombo.getItemAt(i).getSize() == jobSettings.getPlotSize()) sizeCombo.setSelectedIndex(i);
        }
        sizeCombo.addActionListener(e -> {
            jobSettings.setPlotSize(((PlotSize) sizeCombo.getSelectedItem()).getSize());
            Main.updateJobSettings(jobNumber);
        });

        JComboBox<PlotIterations> iterationsCombo = new JComboBox<>(new PlotIterations[]{new PlotIterations("Unlimited", -1),
                new PlotIterations("1 plot", 1), new PlotIterations("2 plots", 2), new PlotIterations("5 plots", 5),
                new PlotIterations("10 plots", 10), new PlotIterations("50 plots", 50)});
        // Same preselection as for the size; the entry "Unlimited" matches a stored -1.
        for (int i = 0; i < iterationsCombo.getItemCount(); i++) {
            if (iterationsCombo.getItemAt(i).getNumberOfIterations() == jobSettings.getPlotIterations()) iterationsCombo.setSelectedIndex(i);
        }
        iterationsCombo.addActionListener(e -> {
            jobSettings.setPlotIterations(((PlotIterations) iterationsCombo.getSelectedItem()).getNumberOfIterations());
            Main.updateJobSettings(jobNumber);
        });

        JButton startButton = new JButton("Start");
        startButton.addActionListener(e -> Main.startJob(jobNumber));
        JButton stopAfterButton = new JButton("Stop after this plot");
        stopAfterButton.addActionListener(e -> Main.stopJobAfterThisPlot(jobNumber));
        JButton stopNowButton = new JButton("Stop now");
        stopNowButton.addActionListener(e -> Main.stopJobNow(jobNumber));
        // Until Main.startJob creates a manager for this job, getJobStatus returns "Not started".
        jobStatusLabels[jobNumber - 1] = new JLabel(Main.getJobStatus(jobNumber));

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel("Job #" + jobNumber));
        panel.add(sizeCombo);
        panel.add(iterationsCombo);
        panel.add(startButton);
        panel.add(stopAfterButton);
        panel.add(stopNowButton);
        panel.add(jobStatusLabels[jobNumber - 1]);
        return panel;
    }

    private JPanel createStagingPanel() {
        startStagingButton.addActionListener(e -> {
            // The singleton gets the current staging configurations from Main.settings before
            // runIt, and the field is set only afterwards, so refresh starts tracking it from this
            // press on.
            StagingLateCopyManager manager = StagingLateCopyManager.getInstance();
            manager.setStagingConfigurations(Main.settings.getStagingConfigurations());
            manager.runIt();
            stagingCopyManager = StagingLateCopyManager.getInstance();
            refresh();
        });
        stopStagingButton.addActionListener(e -> {
            // setStop only asks the manager to stop; refresh then shows "stopping..." and disables
            // this button through isStopping until isAlive turns false.
            if (stagingCopyManager != null) stagingCopyManager.setStop(true);
            refresh();
        });
        stagingLogArea.setEditable(false);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(startStagingButton);
        buttons.add(stopStagingButton);
        buttons.add(stagingStatusLabel);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(buttons, BorderLayout.NORTH);
        panel.add(new JScrollPane(stagingLogArea), BorderLayout.CENTER);
        return panel;
    }

    private void refresh() {
        User user = Main.loggedInUser;
        userLabel.setText(user == null ? "Not logged in" : user.getEmail() + " | plots remaining: " + user.getPlotsRemaining()
                + " | top up LTC address: " + user.getLTCAddr());
        for (int jobNumber = 1; jobNumber <= 3; jobNumber++) {
            jobStatusLabels[jobNumber - 1].setText(Main.getJobStatus(jobNumber));
        }
        // Start is enabled only while no copy is running, and Stop only while one is running and
        // not already stopping; the label shows the same three states.
        boolean copying = stagingCopyManager != null && stagingCopyManager.isAlive();
        startStagingButton.setEnabled(!copying);
        stopStagingButton.setEnabled(copying && !stagingCopyManager.isStopping());
        stagingStatusLabel.setText(!copying ? "Staging copy not running" : stagingCopyManager.isStopping() ? "Staging copy stopping..." : "Staging copy running");
        if (stagingCopyManager != null) {
            // Joins a copy of the current log lines; setText runs only when the joined text
            // differs, so an unchanged log isn't rewritten into the area every second.
            String log = String.join("\n", new ArrayList<>(stagingCopyManager.getLogLines()));
            if (!log.equals(stagingLogArea.getText())) stagingLogArea.setText(log);
        }
    }

    /**
     * Static so that Main can also report errors through it. The message always goes to the log;
     * the dialog is skipped in a headless environment, where Swing can't open one, and invokeLater
     * lets non-Swing threads call this method.
     */
    public static void displayError(String title, String message) {
        Logger.logIt(TAG, title + ": " + message);
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE));
        }
    }
}

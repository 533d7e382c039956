package com.nortetix.servlet.installer;

import com.nortetix.infrastructure.Platform;
import com.nortetix.swing.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.jetbrains.annotations.Nullable;

/**
 * The 360Works Uninstaller: lists the installed applications, lets the user choose what to
 * uninstall and, where nothing else is left, the server itself. Runs as a Swing dialog or on
 * the console.
 */
public class UniversalUninstaller {
	private static final Logger log = Logger.getLogger(UniversalUninstaller.class.getName());

	/** The uninstaller's own version, printed by {@code --version} and written to the log. */
	public static final String VERSION = "1.0.0";

	/** Finished without errors; the server was not removed. */
	public static final int EXIT_OK = 0;
	/** Bad arguments, or the selection could not be used; nothing was changed. */
	public static final int EXIT_USAGE = 2;
	/**
	 * Something failed or is left to remove by hand, a Linux leftover could not be removed, or the
	 * uninstaller itself failed.
	 */
	public static final int EXIT_FAILED = 3;
	/** Cancelled by the user. */
	public static final int EXIT_CANCELLED = 4;
	/** Uninstalled completely, the server included. */
	public static final int EXIT_EVERYTHING_REMOVED = 5;

	private final JakartaDaemonAccess access;
	private final Platform platform;

	/** What one confirmation of the chooser means. */
	static final class Selection {
		final List<InstalledApp> apps;
		/** True when only the server itself is to be removed. */
		final boolean serverOnly;

		Selection(List<InstalledApp> apps, boolean serverOnly) {
			this.apps = apps;
			this.serverOnly = serverOnly;
		}
	}

	/** Thrown by the {@link Screens screens} when the selection cannot be used; {@link #run}
	 * shows its message as an error and changes nothing.
	 */
	static final class SelectionError extends RuntimeException {
		SelectionError(String message) {
			super(message);
		}
	}

	/** Everything only a window or a terminal can see and do - {@link SwingScreens} and
	 * {@link ConsoleScreens} are the implementations.
	 */
	interface Screens {
		/** Show the list, with {@code preselect} applications checked, and return the chosen
		 * uninstall - or {@code null} to cancel.
		 *
		 * <p>May throw {@link SelectionError}, which {@link #run} reports without changing anything.
		 */
		@Nullable Selection choose(UninstallChoice choice, Collection<String> preselect);

		/** Show progress while uninstalling, and return the callback that reports it.
		 *
		 * @param cancelRequested goes true when the user cancels
		 */
		InstallerCallback showProgress(AtomicBoolean cancelRequested);

		/** Get rid of the progress screen once the uninstall is over or cancelled. */
		void closeProgress();

		/** Report the result.
		 * @param isError whether to show it as an error
		 */
		void showResult(String message, boolean isError);

		/** Asks whether the Linux user and firewall rule that were found are to be removed.
		 *
		 * @return is the user to be removed as well? {@code false} keeps them
		 */
		default boolean removeLinuxLeftovers(String question) {
			// Screens that cannot ask keep the user and firewall rule.
			return false;
		}
	}

	UniversalUninstaller(JakartaDaemonAccess access, Platform platform) {
		this.access = access;
		this.platform = platform;
	}

	public static void main(String[] args) {
		final UninstallerOptions options;
		try {
			options = UninstallerOptions.parse(args);
		} catch (UninstallerOptions.UsageException e) {
			System.err.println(e.getMessage() + " " + UninstallerText.get("uninstaller.console.usageHint"));
			System.exit(EXIT_USAGE);
			// Never reached after System.exit, but the compiler needs it so the final options is
			// definitely assigned below.
			return;
		}
		// Version wins when both are asked for; returns before the log is started, so the previous
		// log file is kept.
		if (options.version || options.help) {
			System.out.println(options.version ? VERSION : UninstallerText.get("uninstaller.console.usage"));
			return;
		}
		// A headless environment forces text mode even when no text option was given.
		boolean text = options.wantsText() || GraphicsEnvironment.isHeadless();
		int exitCode;
		try {
			startInstallerLog(text);
			log.info("360Works Uninstaller " + VERSION
					+ (text ? " (text mode)" : "") + ", arguments " + Arrays.asList(args));
			// Set before any Swing component is created, and only in window mode.
			if (!text && Platform.isWin()) {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel"); //$NON-NLS-1$
			}
			JakartaDaemonAccess access = new JakartaDaemonAccess(Platform.current, WebAppInstaller.default360WorksDir());
			UniversalUninstaller uninstaller = new UniversalUninstaller(access, Platform.current);
			// Lists the applications without showing any screens or changing anything.
			if (options.list) {
				System.out.println(ConsoleScreens.listing(new UninstallChoice(AppDiscovery.discover(access))));
				exitCode = EXIT_OK;
			} else {
				exitCode = uninstaller.run(text ? ConsoleScreens.forSystem(options) : new SwingScreens(), options);
			}
		} catch (Throwable t) {
			log.log(Level.SEVERE, "The 360Works Uninstaller failed", t);
			String message = UninstallerText.get("uninstaller.unexpectedError", String.valueOf(t),
					WebAppInstaller.installerLogPath());
			if (text) {
				System.err.println(message);
			} else {
				try {
					// Showing the error may fail as well; it is ignored because the log already
					// holds the cause.
					new SwingScreens().showResult(message, true);
				} catch (Throwable ignore) {
					// The log was already written
				}
			}
			exitCode = EXIT_FAILED;
		}
		// The exit code only reaches the caller through System.exit.
		System.exit(exitCode);
	}

	/**
	 * Writes the log into the installer log file.
	 *
	 * @param text in text mode the console handlers are removed, so the log does not mix with the screens
	 */
	private static void startInstallerLog(boolean text) {
		Logger root = LogManager.getLogManager().getLogger("");
		if (text) {
			// Removed so log records do not interleave with the console screens.
			for (Handler handler : root.getHandlers()) {
				if (handler instanceof ConsoleHandler) {
					root.removeHandler(handler);
				}
			}
		}
		try {
			FileHandler handler = new FileHandler(WebAppInstaller.installerLogPath(), false); // overwritten on each run
			handler.setFormatter(new SimpleFormatter());
			root.addHandler(handler);
		} catch (Exception e) {
			log.log(Level.WARNING, "Could not write the log to " + WebAppInstaller.installerLogPath(), e);
		}
	}

	/** {@link #run(Screens, UninstallerOptions)} with the default options and something
	 * preselected on the list.
	 */
	int run(Screens screens, Collection<String> preselect) {
		UninstallerOptions options = new UninstallerOptions();
		options.preselect.addAll(preselect);
		return run(screens, options);
	}

	int run(Screens screens, UninstallerOptions options) {
		// Discovered once, so the chooser, the run and the Linux leftovers all work from the same
		// list.
		AppDiscovery.Result discovery = AppDiscovery.discover(access);
		UninstallChoice choice = new UninstallChoice(discovery);
		final Selection selection;
		try {
			selection = screens.choose(choice, options.preselect);
		} catch (SelectionError e) {
			log.info("Nothing was changed: " + e.getMessage());
			screens.showResult(e.getMessage(), true);
			return EXIT_USAGE;
		}
		if (selection == null) {
			// A null selection means cancelled when something could be chosen; with an empty
			// choice it only means there was nothing to uninstall.
			if (!choice.isEmpty()) {
				log.info("Cancelled on the list or the confirmation; nothing was changed");
				return EXIT_CANCELLED;
			}
			// Nothing to uninstall, but Linux leftovers may still be offered for removal
			log.info("Nothing to uninstall");
			LinuxLeftovers.Outcome linux = handleLinuxLeftovers(screens, options, discovery, null);
			List<String> paragraphs = LinuxLeftovers.resultParagraphs(linux);
			if (!paragraphs.isEmpty()) {
				if (linux.failed()) {
					paragraphs.add(UninstallerText.get("uninstaller.details", WebAppInstaller.installerLogPath()));
				}
				screens.showResult(String.join("\n\n", paragraphs), linux.failed());
			}
			return linux != null && linux.failed() ? EXIT_FAILED : EXIT_OK;
		}
		AtomicBoolean cancelRequested = new AtomicBoolean();
		InstallerCallback progress = screens.showProgress(cancelRequested);
		final UninstallRun.Report report;
		try {
			UninstallRun run = createRun(progress, cancelRequested);
			report = selection.serverOnly ? run.runServerOnly() : run.run(selection.apps, discovery.apps);
		} finally {
			// In a finally block so the progress window is disposed even when the run throws; the
			// exception still reaches main.
			screens.closeProgress();
		}
		// Asked only after the progress screen is gone, with the report so mayOffer can take the
		// outcome into account.
		LinuxLeftovers.Outcome linux = handleLinuxLeftovers(screens, options, discovery, report);
		screens.showResult(resultMessage(report, linux), isError(report) || (linux != null && linux.failed()));
		return exitCode(report, linux);
	}

	/** Creates the run that does the uninstalling. */
	UninstallRun createRun(InstallerCallback callback, AtomicBoolean cancelRequested) {
		return new UninstallRun(access, platform, callback, cancelRequested);
	}

	LinuxLeftovers createLinuxLeftovers() {
		return new LinuxLeftovers(LinuxLeftovers.SYSTEM);
	}

	/** Offers to remove the Linux user and firewall rule that are left over, when
	 * {@link LinuxLeftovers#mayOffer} allows it and something is found.
	 *
	 * <p>The options answer without asking where they can: a bare {@code --yes} keeps them.
	 *
	 * @return {@code null} when nothing was offered
	 */
	@Nullable
	LinuxLeftovers.Outcome handleLinuxLeftovers(Screens screens, UninstallerOptions options,
			AppDiscovery.Result discovery, @Nullable UninstallRun.Report report) {
		if (!LinuxLeftovers.mayOffer(platform, discovery, report)) return null;
		LinuxLeftovers leftovers = createLinuxLeftovers();
		LinuxLeftovers.Found found = leftovers.find();
		if (found.isEmpty()) return null;
		Boolean remove = decideLinuxLeftovers(options);
		// An answer from the options wins; the screens are asked only when it is null.
		if ((remove != null) ? remove : screens.removeLinuxLeftovers(LinuxLeftovers.question(found))) {
			return leftovers.remove(found);
		}
		LinuxLeftovers.Outcome kept = new LinuxLeftovers.Outcome(found);
		kept.kept = true;
		// Only a bare --yes gets here with an answer from the options while linuxUser is still
		// ASK, because decideLinuxLeftovers turns that case into FALSE.
		kept.keptByDefault = (remove != null) && (options.linuxUser == UninstallerOptions.LinuxUser.ASK);
		log.info("Kept the Linux user and firewall rule"
				+ (kept.keptByDefault ? " (--yes without --remove-linux-user)" : ""));
		return kept;
	}

	/** The answer the options give: remove, keep, keep on a bare {@code --yes}, or {@code null} to ask. */
	@Nullable
	static Boolean decideLinuxLeftovers(UninstallerOptions options) {
		switch (options.linuxUser) {
		case REMOVE:
			return true;
		case KEEP:
			return false;
		default:
			// Without --yes this is null and the screens ask; with --yes the leftovers are kept
			// rather than removed without asking.
			return options.yes ? Boolean.FALSE : null;
		}
	}

	/** What the result dialog says, whatever it ends up drawn on. */
	static String resultMessage(UninstallRun.Report report) {
		return resultMessage(report, null);
	}

	/** Glued from ready-made paragraphs.
	 *
	 * @param linux what happened to the Linux leftovers, or {@code null} when nothing was offered
	 */
	static String resultMessage(UninstallRun.Report report, @Nullable LinuxLeftovers.Outcome linux) {
		List<String> paragraphs = new ArrayList<String>();
		boolean logMentioned = false;

		if (report.error != null) {
			paragraphs.add(report.error);
		}
		if (!report.removed.isEmpty()) {
			paragraphs.add(UninstallerText.get("uninstaller.done", UninstallerText.list(labels(report.removed))));
		}
		// Leftovers after removing the server replace the "server done" paragraph.
		if (report.serverRemoved && report.hasLeftovers()) {
			paragraphs.add(UninstallerText.get("uninstaller.serverNotCompletelyRemoved"));
		} else if (report.serverOnly && report.serverRemoved) {
			paragraphs.add(UninstallerText.get("uninstaller.serverDone"));
		}
		// On cancel only the applications that were not attempted are listed; the combined
		// failed-and-not-attempted paragraph is skipped.
		if (report.cancelled) {
			paragraphs.add(UninstallerText.get("uninstaller.cancelled"));
			if (!report.notAttempted.isEmpty()) {
				paragraphs.add(UninstallerText.get("uninstaller.notAttempted", UninstallerText.list(labels(report.notAttempted))));
			}
		} else if (!report.failed.isEmpty() || !report.notAttempted.isEmpty()) {
			List<InstalledApp> notUninstalled = new ArrayList<InstalledApp>(report.failed);
			notUninstalled.addAll(report.notAttempted);
			paragraphs.add(UninstallerText.get("uninstaller.notUninstalled", UninstallerText.list(labels(notUninstalled)),
					WebAppInstaller.installerLogPath()));
			// Keeps the log path from being added a second time at the end.
			logMentioned = true;
		}

		String nextStep = nextStep(report);
		if (nextStep != null) {
			paragraphs.add(nextStep);
		}
		if (report.serverStillRunning) {
			paragraphs.add(UninstallerText.get("uninstaller.serverStillRunning"));
		}
		if (report.serviceLeftover) {
			paragraphs.add(removeServiceSteps(report));
		}
		if (!report.leftovers.isEmpty()) {
			paragraphs.add(UninstallerText.get("uninstaller.deleteByHand") + "\n" + paths(report.leftovers));
		}
		if (!report.keptDirectories.isEmpty()) {
			// The webapps directory named is inside the first kept directory, e.g. "/opt/x" gives
			// "/opt/x/webapps".
			File webapps = new File(report.keptDirectories.get(0), "webapps");
			paragraphs.add(UninstallerText.get("uninstaller.keptForOtherWebapps", webapps.getPath(),
					UninstallerText.list(report.otherWebapps)) + "\n" + paths(report.keptDirectories));
		}
		paragraphs.addAll(LinuxLeftovers.resultParagraphs(linux));
		boolean linuxFailed = (linux != null) && linux.failed();
		if ((isError(report) || linuxFailed) && !logMentioned) {
			paragraphs.add(UninstallerText.get("uninstaller.details", WebAppInstaller.installerLogPath()));
		}
		return String.join("\n\n", paragraphs);
	}

	/** The next step to suggest for the reason the run stopped, or {@code null}. */
	@Nullable
	private static String nextStep(UninstallRun.Report report) {
		// Switching on a null enum throws a NullPointerException, hence the early return.
		if (report.stop == null) return null;
		switch (report.stop) {
		case SERVER_NOT_STARTED:
		case SERVER_NOT_RUNNING:
			return UninstallerText.get("uninstaller.nextStartServer") + " "
					+ howToStartServer(report.platform) + "\n\n" + UninstallerText.get("uninstaller.contactSupport");
		case APP_FAILED:
		case NOT_REMOVED_BY_SERVER:
			return UninstallerText.get("uninstaller.nextRetry");
		case SERVER_IN_USE:
			return UninstallerText.get("uninstaller.nextChooseApps");
		case CANCELLED:
			// After a cancel there is a next step only if some applications were never attempted.
			return report.notAttempted.isEmpty() ? null : UninstallerText.get("uninstaller.nextUninstallRest");
		default:
			return null;
		}
	}

	static String howToStartServer(Platform platform) {
		switch (platform) {
		case windows:
			return UninstallerText.get("uninstaller.howToStartWindows", JakartaDaemonAccess.WINDOWS_SERVICE_NAME);
		case linux:
			return UninstallerText.get("uninstaller.howToStartLinux", JakartaDaemonAccess.LINUX_SERVICE_NAME);
		default:
			return UninstallerText.get("uninstaller.howToStartMac");
		}
	}

	/** How to remove the server's service registration by hand. */
	static String removeServiceSteps(UninstallRun.Report report) {
		// Falls back to the platform's default registration file when the run did not find one.
		File registration = (report.serviceRegistrationFile != null)
				? report.serviceRegistrationFile
				: WebAppInstaller.jakartaServiceRegistrationFile(report.platform);
		switch (report.platform) {
		case windows:
			return UninstallerText.get("uninstaller.removeServiceWindows", JakartaDaemonAccess.WINDOWS_SERVICE_NAME);
		case linux:
			return UninstallerText.get("uninstaller.removeServiceLinux",
					JakartaDaemonAccess.LINUX_SERVICE_NAME, String.valueOf(registration));
		// Every platform other than Windows and Linux gets the Mac text.
		default:
			return UninstallerText.get("uninstaller.removeServiceMac", String.valueOf(registration));
		}
	}

	static boolean isError(UninstallRun.Report report) {
		// Cancellation and applications that were merely not attempted are not errors on their
		// own, so such a result is shown as information.
		return (report.error != null) || !report.failed.isEmpty() || report.hasLeftovers();
	}

	/** {@link #exitCode(UninstallRun.Report, LinuxLeftovers.Outcome)} without Linux leftovers. */
	static int exitCode(UninstallRun.Report report) {
		return exitCode(report, null);
	}

	/** A Linux user that could not be removed makes the run a failed one as well. */
	static int exitCode(UninstallRun.Report report, @Nullable LinuxLeftovers.Outcome linux) {
		// Cancelling decides the exit code even when something also failed.
		if (report.cancelled) {
			return EXIT_CANCELLED;
		}
		// EXIT_EVERYTHING_REMOVED needs a complete run, no leftovers, no failed Linux removal and
		// the server removed; anything short of that, apart from cancel, is EXIT_FAILED.
		if (report.isComplete() && !report.hasLeftovers() && (linux == null || !linux.failed())) {
			return report.serverRemoved ? EXIT_EVERYTHING_REMOVED : EXIT_OK;
		}
		return EXIT_FAILED;
	}

	private static String paths(List<File> files) {
		return String.join("\n", pathList(files));
	}

	private static List<String> pathList(List<File> files) {
		List<String> result = new ArrayList<String>();
		for (File file : files) {
			result.add(file.getPath());
		}
		return result;
	}

	private static List<String> labels(List<InstalledApp> apps) {
		List<String> result = new ArrayList<String>();
		for (InstalledApp app : apps) {
			result.add(app.label());
		}
		return result;
	}

	/** Turns the checked rows into a selection, once something uninstallable is checked and
	 * {@code confirm} accepts the confirmation message. The applications come in list order.
	 *
	 * @return {@code null} unless the user confirmed
	 */
	@Nullable
	static Selection confirm(UninstallChoice choice, Set<InstalledApp> checked, boolean serverRowChecked, Predicate<String> confirm) {
		if (!UninstallChoice.canUninstall(checked, serverRowChecked)) return null;
		if (!confirm.test(choice.confirmationMessage(checked))) return null;
		// With only the server to remove there are no applications to pass on
		return new Selection(choice.serverOnly ? new ArrayList<InstalledApp>() : choice.inListOrder(checked), choice.serverOnly);
	}

	final static class SwingScreens implements Screens {
		private static final int TEXT_WIDTH = 420;
		private JFrame progressFrame;

		@Override
		@Nullable
		public Selection choose(UninstallChoice choice, Collection<String> preselect) {
			return gui(() -> new ChooserDialog(choice, preselect).showAndWait());
		}

		@Override
		public InstallerCallback showProgress(AtomicBoolean cancelRequested) {
			JTextArea statusText = new JTextArea(12, 40);
			gui(() -> {
				progressFrame = new JFrame(UninstallerText.get("uninstaller.title"));
				// Closing the window only requests a cancel through the listener; the frame stays
				// until closeProgress.
				progressFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				statusText.setEditable(false);
				statusText.setLineWrap(true);
				statusText.setWrapStyleWord(true);
				JButton cancelButton = new JButton(UninstallerText.get("uninstaller.cancelButton"));
				// Only sets the flag that the run checks; disabling the button makes further
				// clicks do nothing.
				Runnable cancel = () -> {
					cancelRequested.set(true);
					cancelButton.setEnabled(false);
				};
				cancelButton.addActionListener((e) -> cancel.run());
				progressFrame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						cancel.run();
					}
				});
				JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
				buttons.add(cancelButton);
				progressFrame.getContentPane().add(new JScrollPane(statusText), BorderLayout.CENTER);
				progressFrame.getContentPane().add(buttons, BorderLayout.SOUTH);
				progressFrame.pack();
				progressFrame.setLocationRelativeTo(null);
				progressFrame.setVisible(true);
				return null;
			});
			return new ProgressCallback(statusText);
		}

		@Override
		public void closeProgress() {
			gui(() -> {
				// Does nothing when no progress window was shown.
				if (progressFrame != null) {
					progressFrame.dispose();
				}
				return null;
			});
		}

		@Override
		public void showResult(String message, boolean isError) {
			gui(() -> {
				JOptionPane.showMessageDialog(null, wrapped(message), UninstallerText.get("uninstaller.title"),
						isError ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
				return null;
			});
		}

		@Override
		public boolean removeLinuxLeftovers(String question) {
			return gui(() -> {
				Object[] options = { UIManager.getString("OptionPane.yesButtonText"),
						UIManager.getString("OptionPane.noButtonText") };
				// No is the default button, and closing the dialog returns CLOSED_OPTION rather
				// than 0, so only an explicit Yes removes anything.
				return JOptionPane.showOptionDialog(null, wrapped(question),
						UninstallerText.get("uninstaller.title"), JOptionPane.DEFAULT_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[1]) == 0;
			});
		}

		/** A label that wraps the text at {@link #TEXT_WIDTH} pixels, with HTML escaped and line breaks kept. */
		static JLabel wrapped(String text) {
			// The ampersand is escaped first; otherwise the entities added by the following
			// replacements would be escaped again, turning "<" into "&amp;lt;" instead of "&lt;".
			String html = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
			return new JLabel("<html><div style='width:" + TEXT_WIDTH + "px'>" + html + "</div></html>"); //$NON-NLS-1$
		}

		/** Runs {@code callable} on the event thread and waits for its result. */
		private static <T> T gui(Callable<T> callable) {
			try {
				// The cause is unwrapped so main logs the exception the callable actually threw.
				return SwingUtils.invokeGUI(callable).get();
			} catch (InterruptedException e) {
				// Restores the interrupt flag before giving up.
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			} catch (ExecutionException e) {
				throw new IllegalStateException(e.getCause());
			}
		}
	}

	/**
	 * The chooser: a list of check boxes, one per application, and the uninstall button, which is
	 * enabled while {@link UninstallChoice#canUninstall} allows it.
	 */
	final static class ChooserDialog {
		private final UninstallChoice choice;
		/**
		 * Modal, so setVisible in showAndWait blocks until the dialog is disposed.
		 */
		private final JDialog dialog = new JDialog((Frame) null, UninstallerText.get("uninstaller.title"), true);
		private final Map<JCheckBox, InstalledApp> rows = new LinkedHashMap<JCheckBox, InstalledApp>();
		private final JCheckBox serverRow = new JCheckBox(UninstallerText.get("uninstaller.serverRow"));
		private final JButton uninstallButton = new JButton(UninstallerText.get("uninstaller.uninstallButton"));
		/** Shown when the checked applications amount to removing everything. */
		private final JLabel allCheckedNote = SwingScreens.wrapped(UninstallerText.get("uninstaller.allChecked"));
		private Selection result;

		ChooserDialog(UninstallChoice choice, Collection<String> preselect) {
			this.choice = choice;
			Set<InstalledApp> checked = choice.defaultSelection(preselect);

			JPanel content = new JPanel(new BorderLayout(0, 12));
			content.setBorder(BorderFactory.createEmptyBorder(16, 16, 12, 16));
			JLabel heading = new JLabel(UninstallerText.get("uninstaller.listHeading"));
			heading.setFont(heading.getFont().deriveFont(Font.BOLD, heading.getFont().getSize2D() + 2));
			content.add(heading, BorderLayout.NORTH);

			JPanel list = new JPanel();
			list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
			// The server row is added only when there are no applications and the choice is
			// server-only; otherwise it stays unselected and hidden.
			if (choice.apps.isEmpty()) {
				// With no applications left, the server itself is the only thing that can be uninstalled
				list.add(SwingScreens.wrapped(UninstallerText.get("uninstaller.empty")));
				if (choice.serverOnly) {
					list.add(Box.createVerticalStrut(8));
					serverRow.setSelected(choice.serverRowCheckedByDefault());
					serverRow.addItemListener((e) -> update());
					list.add(serverRow);
				}
			}
			for (InstalledApp app : choice.apps) {
				JCheckBox box = new JCheckBox(app.label(), checked.contains(app));
				box.addItemListener((e) -> update());
				rows.put(box, app);
				list.add(box);
			}
			// Scrolls when there are more applications than fit
			JScrollPane scroller = new JScrollPane(list);
			scroller.setBorder(BorderFactory.createEmptyBorder());
			// The height is capped at 260 pixels, e.g. a list 100 high gets 108, one 400 high gets
			// 260 and scrolls.
			scroller.setPreferredSize(new Dimension(460, Math.min(260, list.getPreferredSize().height + 8)));
			content.add(scroller, BorderLayout.CENTER);

			JPanel south = new JPanel();
			south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
			allCheckedNote.setAlignmentX(0);
			south.add(allCheckedNote);
			south.add(Box.createVerticalStrut(8));
			JLabel footnote = SwingScreens.wrapped(UninstallerText.get("uninstaller.footnote"));
			footnote.setFont(footnote.getFont().deriveFont(footnote.getFont().getSize2D() - 1));
			footnote.setAlignmentX(0);
			south.add(footnote);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
			buttons.setAlignmentX(0);
			JButton cancelButton = new JButton(UninstallerText.get("uninstaller.cancelButton"));
			cancelButton.addActionListener((e) -> dialog.dispose());
			// result stays null here, so choose returns null and run treats it as nothing to
			// uninstall.
			if (choice.isEmpty()) {
				// With nothing to uninstall the only button dismisses the dialog
				cancelButton.setText(UIManager.getString("OptionPane.okButtonText"));
				buttons.add(cancelButton);
				dialog.getRootPane().setDefaultButton(cancelButton);
			} else {
				uninstallButton.addActionListener((e) -> uninstallClicked());
				buttons.add(cancelButton);
				buttons.add(uninstallButton);
				dialog.getRootPane().setDefaultButton(uninstallButton);
			}
			south.add(Box.createVerticalStrut(8));
			south.add(buttons);
			content.add(south, BorderLayout.SOUTH);

			dialog.setContentPane(content);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			// Sets the button state and the note before pack computes the size.
			update();
			dialog.pack();
			dialog.setLocationRelativeTo(null);
		}

		/** Shows the dialog modally; {@code null} if it is closed without a confirmed uninstall. */
		@Nullable
		Selection showAndWait() {
			dialog.setVisible(true);
			return result;
		}

		private Set<InstalledApp> checked() {
			Set<InstalledApp> result = new LinkedHashSet<InstalledApp>();
			// The map keeps insertion order, so the checked set comes in list order.
			for (Map.Entry<JCheckBox, InstalledApp> row : rows.entrySet()) {
				if (row.getKey().isSelected()) {
					result.add(row.getValue());
				}
			}
			return result;
		}

		private void update() {
			Set<InstalledApp> checked = checked();
			uninstallButton.setEnabled(UninstallChoice.canUninstall(checked, serverRow.isSelected()));
			// The note is never shown when only the server is offered.
			boolean everything = !choice.serverOnly && choice.removesEverything(checked);
			allCheckedNote.setVisible(everything);
			// Packed again because showing or hiding the note changes the size.
			dialog.pack();
		}

		private void uninstallClicked() {
			// A refused confirmation leaves result null and the dialog open, so the user can
			// change the choice.
			result = UniversalUninstaller.confirm(choice, checked(), serverRow.isSelected(), (message) -> {
				String uninstall = UninstallerText.get("uninstaller.uninstallButton");
				String cancel = UninstallerText.get("uninstaller.cancelButton");
				Object[] options = { uninstall, cancel };
				// Cancel is the default, and closing the dialog returns -1, so only the uninstall
				// button confirms.
				return JOptionPane.showOptionDialog(dialog, SwingScreens.wrapped(message), UninstallerText.get("uninstaller.title"),
						JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, cancel) == 0;
			});
			if (result != null) {
				dialog.dispose();
			}
		}
	}

	private final static class ProgressCallback implements InstallerCallback {
		private final JTextArea statusText;

		ProgressCallback(JTextArea statusText) {
			this.statusText = statusText;
		}

		@Override
		public void updateStatus(String statusMessage) {
			// Called from the uninstalling thread, so the text area is changed on the event
			// thread; each message goes on its own line, without a leading blank one.
			EventQueue.invokeLater(() -> {
				String previous = statusText.getText();
				statusText.setText(previous.isEmpty() ? statusMessage : previous + "\n" + statusMessage); //$NON-NLS-1$
			});
		}

		@Override
		public boolean promptBoolean(String title, String message, String trueLabel, String falseLabel) {
			// Questions from the run are answered false without showing anything.
			return false;
		}

		@Override
		public UsernamePasswordReportStats promptForUsernamePasswordReportStats() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void showErrorMessage(String message) {
			updateStatus(message);
		}

		@Override
		public void showWarningMessage(String warningMessage) {
			updateStatus(warningMessage);
		}

		@Override
		@Nullable
		public String promptString(String title, String message, String defaultValue) {
			// String prompts get null without showing anything.
			return null;
		}

		@Override
		public void launchBrowser(URL webAppUrl) {
			// The uninstaller opens no browser
		}
	}
}

package com.nortetix.bugreport;

import com.nortetix.aws.exception.ServerClockMismatchException;
import com.nortetix.deployment.DeploymentInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Stand-in for the maker's problem-report service, which cannot be had here. {@link #send()}
 * delivers the report as a text file ({@code report-*.txt}, UTF-8) in the folder that the system
 * property {@code bugReportFolder} names (default: {@code BugReports} in the temporary folder):
 * "Name: value" lines for every field that was set, then the error message and the instructions to
 * reproduce, each under its own heading. The sender's email address is required.
 */
public class BugReportSender {
	private static final Logger log = Logger.getLogger(BugReportSender.class.getName());
	private Date logDate;
	private String applicationUrl;
	private DeploymentInfo deploymentInfo;
	private String name;
	private String email;
	private String phone;
	private String summary;
	private String supportLevel;
	private List<String> toAddress;
	private String errorMessage;
	private String instructionsToReproduce;
	private final Map<String, String> otherValues = new LinkedHashMap<>();

	/** The date of the log the report is about. */
	public void setLogDate(Date logDate) {
		this.logDate = logDate;
	}

	public void setApplicationUrl(String applicationUrl) {
		this.applicationUrl = applicationUrl;
	}

	public void setDeploymentInfo(DeploymentInfo deploymentInfo) {
		this.deploymentInfo = deploymentInfo;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The sender's email address (required). */
	public void setEmail(String email) {
		this.email = email;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setSupportLevel(String supportLevel) {
		this.supportLevel = supportLevel;
	}

	/** The recipients; without them the report goes to the service's own support address. */
	public void setToAddress(List<String> toAddress) {
		this.toAddress = toAddress;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setInstructionsToReproduce(String instructionsToReproduce) {
		this.instructionsToReproduce = instructionsToReproduce;
	}

	/** A further named value, written as its own line. */
	public void addOtherValue(String key, String value) {
		otherValues.put(key, value);
	}

	/**
	 * Writes the report into the report folder.
	 *
	 * @throws IllegalArgumentException if no sender email address was set
	 */
	public void send() throws IOException, ServerClockMismatchException {
		if (email == null || email.trim().isEmpty()) {
			throw new IllegalArgumentException("A problem report needs the sender's email address");
		}
		StringBuilder text = new StringBuilder();
		line(text, "From", email);
		line(text, "To", toAddress == null ? null : String.join(", ", toAddress));
		line(text, "Name", name);
		line(text, "Phone", phone);
		line(text, "Summary", summary);
		line(text, "Support level", supportLevel);
		line(text, "Application URL", applicationUrl);
		line(text, "Application", deploymentInfo == null ? null : deploymentInfo.getSummary());
		line(text, "Log date", logDate == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(logDate));
		for (Map.Entry<String, String> entry : otherValues.entrySet()) {
			line(text, entry.getKey(), entry.getValue());
		}
		section(text, "Error message", errorMessage);
		section(text, "Instructions to reproduce", instructionsToReproduce);

		String folderName = System.getProperty("bugReportFolder");
		File folder = folderName != null ? new File(folderName) : new File(System.getProperty("java.io.tmpdir"), "BugReports");
		Files.createDirectories(folder.toPath());
		File report = Files.createTempFile(folder.toPath(), "report-", ".txt").toFile();
		Files.write(report.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		log.info("Problem report from " + email + " delivered to " + report);
	}

	private static void line(StringBuilder text, String key, String value) {
		if (value != null) {
			text.append(key).append(": ").append(value.replace('\n', ' ').replace('\r', ' ')).append('\n');
		}
	}

	private static void section(StringBuilder text, String heading, String value) {
		if (value != null) {
			text.append('\n').append(heading).append(":\n").append(value).append('\n');
		}
	}
}

package com.nortetix.supercontainer.web;

import com.nortetix.aws.exception.ServerClockMismatchException;
import com.nortetix.bugreport.BugReportSender;
import com.nortetix.core.AppSettings;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.shared.StringUtils;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Servlet that sends a problem report built from the request parameters and the deployment
 * information, and answers with an HTML page telling whether the report was sent.
 */
@SuppressWarnings("serial")
public class BugReportServlet extends HttpServlet {
	
	private static final Logger log = Logger.getLogger(BugReportServlet.class.getName());
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The session id is used only in the log line.
		String sessionId = request.getParameter("sessionId");
		log.info("Sending bug report; sessionId is " + sessionId);
		
		// If a support email address is set in the app settings, the report goes there. Otherwise the
		// recipients depend on the requested support provider.
		String supportEmailAddress = AppSettings.getSharedInstance().getProperty("supportEmailAddress");
		String userEmailAddress = request.getParameter("email");
		
		String logDateString = request.getParameter("logDate");
		
		BugReportSender sender = new BugReportSender();
		
		// A date that fails to parse is only logged, and no log date is set on the sender; the
		// report is still sent.
		try {
			Date logDate;
			if (StringUtils.isEmpty(logDateString)) {
				logDate = new Date();
			}
			else {
				// SimpleDateFormat is lenient by default, so an out-of-range month such as 13
				// rolls into the following year instead of failing.
				logDate = new SimpleDateFormat("MM/dd/yyyy").parse(logDateString);
			}
			
			sender.setLogDate(logDate);
		}
		catch (Exception e) {
			log.log(Level.WARNING, "Could not parse log date from string '" + logDateString + "'", e);
			log.log(Level.WARNING, "All request parameters: " + ServletUtil.dumpRequestParameters(request.getParameterMap()));
		}
		
		// Send the fully qualified applicaiton URL which is this URL up to the servlet path. Caution here however as
		// this servlet path "/SubmitBugReport" needs to be carefully coordinated with any change to it.
		String applicationUrl = StringUtils.textBefore(request.getRequestURL().toString(), "/SubmitBugReport", true);
		
		sender.setApplicationUrl(applicationUrl);
		sender.setDeploymentInfo(DeploymentInfo.getApplicationInstance());
		sender.setName(request.getParameter("name"));
		sender.setPhone(request.getParameter("phone"));
		sender.setSummary(request.getParameter("summary"));
		sender.setSupportLevel(request.getParameter("supportLevel"));
		
		// With no configured support address, the user's address is the sender. A to-address list
		// is set only for the "splash" provider; any other provider leaves the recipients to the
		// sender object.
		if (StringUtils.isEmpty(supportEmailAddress, true)) {
			sender.setEmail(userEmailAddress);
			
			if ("splash".equals(request.getParameter("supportProvider"))) {
				sender.setToAddress(Arrays.asList("support@provider.example", "plugins@vendor.example"));
			}
		}
		else {
			log.info("Including supportEmailAddress as a recipient: " + supportEmailAddress);
			
			// The configured address and the fixed address are the recipients. The user's address
			// goes along only as an extra value, so the user is not the sender.
			List<String> toAddresses = new ArrayList<String>(2);
			toAddresses.add(supportEmailAddress);
			toAddresses.add("plugins@vendor.example");
			sender.setToAddress(toAddresses);
			
			// Send as the configured support email address; the user's address goes along as an extra value
			sender.setEmail(supportEmailAddress);
			
			sender.addOtherValue("User email address", userEmailAddress);
		}
		
		sender.setErrorMessage(request.getParameter("error"));
		sender.setInstructionsToReproduce(request.getParameter("description"));
		
		StringBuilder html = new StringBuilder();
		
		try {
			sender.send();
			
			html.append("<html><head><title>Your problem report has been sent</title></head>");
			html.append("<body>Your problem report has been emailed. We will respond to your report as soon as we are able.</body></html>");
		}
		catch (ServerClockMismatchException e) {
			html.append("<html><head><title>Problem report failed</title></head>");
			html.append("<body>The problem report could not be sent, because the server where MirrorSync is running is more than 5 minutes off from the correct time. Correct the clock on the server and please try again.");
			html.append("<br><br>Detailed error message: ");
			html.append(e.toString());
			html.append("</body></html>");
		}
		catch (Throwable e) {
			html.append("<html><head><title>Problem report failed</title></head>");
			html.append("<body>The problem report could not be sent: ");
			html.append(e.toString());
			html.append("</body></html>");
		}
		
		response.setContentType("text/html");
		response.getWriter().write(html.toString());
	}
	
}

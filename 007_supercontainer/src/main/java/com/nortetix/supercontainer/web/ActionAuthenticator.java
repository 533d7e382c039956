package com.nortetix.supercontainer.web;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.IOException;

/**
 * Verifies that the request may perform changes to the file system or other elements. 
 * IOW things that change something on the server. Authentication is used for all
 * such requests.
 */
final class ActionAuthenticator {
	private ActionAuthenticator() {
		// prevent instantiation
	}
	
	/**
	 * Returns true when the request may go on. Requests that change nothing pass without any
	 * authentication. On a false return after NOAUTH, this method writes nothing to the response;
	 * a URL-token copy or move gets a 403 here.
	 */
	static boolean authorize(HttpServletRequest request, HttpServletResponse response, ServletContext context)
			throws IOException {
		if (!isActionRequest(request)) {
			return true;
		}
		
		AuthenticationTier tier = authenticate(request, response, context);
		if (tier.equals(AuthenticationTier.NOAUTH)) {
			return false;
		}
		
		// A single-page (URL token) grant may perform other actions, but copyto and moveto need a
		// full login.
		if (tier.equals(AuthenticationTier.SINGLEPAGEAUTH)
			&& (request.getParameter("copyto") != null || request.getParameter("moveto") != null)) {
			response.sendError(403, "Copy and move are not allowed with a URL token");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true if this request is one that requires authentication, eg a change to the
	 * file system or to any other system state.
	 * @param request HttpServletRequest object
	 * @return True if authentication is required.
	 */
	private static boolean isActionRequest(HttpServletRequest request) {
		String method = request.getMethod();
		if ("PUT".equals(method)) {
			return true;
		}
		
		// A POST requires authentication, except for the report-a-problem service.
		if ("POST".equals(method)) {
			// This path must stay in step with the path BugReportServlet cuts from its request
			// URL.
			return !"/SubmitBugReport".equals(request.getServletPath());
		}
		
		// Not a POST or PUT so we look for specific parameters that would indicate an action
		return request.getParameter("copyto") != null
			|| request.getParameter("moveto") != null
			|| request.getParameter("reload") != null;
	}
	
	/**
	 * Authenticates the request and sets up the session if and only if the user is authenticated. 
	 * Note that this doesn't actually determine whether it's an action request. It just peforms
	 * the authentication for the request, regardless of whether it's an action request.
	 * @param request HttpServletRequest object
	 * @param response HttpServletResponse object
	 * @param context ServletContext object
	 * @return AuthenticationTier object.
	 * @throws IOException if the authentication fails with an I/O error
	 */
	private static AuthenticationTier authenticate(HttpServletRequest request, HttpServletResponse response,
			ServletContext context) throws IOException {

		HttpSession session = request.getSession(false);
		// Compared by reference with Boolean.TRUE, which is the value stored below.
		if (session != null && session.getAttribute("authenticated") == Boolean.TRUE) {
			return AuthenticationTier.AUTHENTICATED;
		}

		// No authenticated session yet: authenticate, and create a session if that succeeds.
		JSPModel jspModel = new JSPModel(context, request, response);
		AuthenticationTier tier = jspModel.authenticateRequest(request, response) ? AuthenticationTier.AUTHENTICATED : AuthenticationTier.NOAUTH;
		// Only full authentication is kept in the session, so a URL-token request is checked again
		// every time.
		if (tier.equals(AuthenticationTier.AUTHENTICATED)) {
			// Remember in the session that the user was authenticated.
			request.getSession().setAttribute("authenticated", Boolean.TRUE);
		}
		return tier;
	}
}

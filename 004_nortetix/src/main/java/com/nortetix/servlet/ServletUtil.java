package com.nortetix.servlet;

import com.nortetix.data.Credentials;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers for servlets: HTTP Basic authentication and request logging.
 */
public class ServletUtil {
	private ServletUtil() {
	}

	/**
	 * Sets 401 with a Basic challenge for the realm, so a browser asks for a username and password.
	 * The response stays open: the caller writes the message into it.
	 */
	public static void sendCredentialsRequest(HttpServletResponse response, String realm, String message) {
		response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}

	/**
	 * The credentials of a request: the "username" and "password" parameters when a password is
	 * given, else the Basic Authorization header, else the given defaults.
	 *
	 * @throws UnsupportedAuthenticationException if the Authorization header uses a scheme other than Basic
	 */
	public static Credentials credentialsForRequest(HttpServletRequest request, String defaultUsername, String defaultPassword) throws UnsupportedAuthenticationException {
		if (request.getParameter("password") != null) {
			return new Credentials(request.getParameter("username"), request.getParameter("password"));
		}
		String auth = request.getHeader("Authorization");
		if (auth == null || auth.trim().length() == 0) {
			return new Credentials(defaultUsername, defaultPassword);
		}
		auth = auth.trim();
		int space = auth.indexOf(' ');
		if (space == -1 || !"Basic".equalsIgnoreCase(auth.substring(0, space))) {
			throw new UnsupportedAuthenticationException("Unsupported authentication scheme: " + (space == -1 ? auth : auth.substring(0, space)));
		}
		String decoded;
		try {
			decoded = new String(Base64.getMimeDecoder().decode(auth.substring(space + 1).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new UnsupportedAuthenticationException("Malformed Basic credentials");
		}
		int colon = decoded.indexOf(':');
		return colon == -1 ? new Credentials(decoded, null) : new Credentials(decoded.substring(0, colon), decoded.substring(colon + 1));
	}

	/**
	 * @return the parameters as "name=value1,value2; name2=value" for a log message
	 */
	public static String dumpRequestParameters(Map<String, String[]> parameterMap) {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
			if (result.length() > 0) result.append("; ");
			result.append(entry.getKey()).append('=').append(String.join(",", entry.getValue()));
		}
		return result.toString();
	}
}

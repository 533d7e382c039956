package com.nortetix.supercontainer.web;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.supercontainer.model.Configuration;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

/** Filter for license checking and so forth.
 * Currently, this first collects the user's registered name and activation code, and then checks the license.
 * The License will also cause the demo to expire after two hours.
 */
public class RegistrationFilter implements Filter {

    private ServletContext servletContext;

    private static final Logger log = Logger.getLogger(RegistrationFilter.class.getName());

    public void init(FilterConfig config) throws ServletException {
        this.servletContext = config.getServletContext();

		Preferences prefs = Preferences.userNodeForPackage(com.nortetix.supercontainer.model.Configuration.class);
		Configuration.setDateLaunched(System.currentTimeMillis());

		try {
			writeRegistrationToServletContextAttribute(prefs);
		} catch (InvalidLicenseException e) {
			log.log(Level.SEVERE, "Could not register SuperContainer during startup", e);
        }
    }


    public void destroy() {
        this.servletContext = null;
    }


    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws ServletException, IOException {
        HttpServletRequest httpRequest = (HttpServletRequest) req;
        String servletPath = httpRequest.getServletPath();

        // handle a submitted registration form (a POST that is not multipart)
        httpRequest.setAttribute(RegistrationFilter.class.getName(), Boolean.TRUE);
        if (httpRequest.getMethod().equals("POST") && !ServletFileUpload.isMultipartContent(new ServletRequestContext(httpRequest))) {
            handleRegistrationFormData(httpRequest, (HttpServletResponse)resp);
        }

        // The license is only checked for the data URLs (/SingleFile and /List show the same data as /Files).
        if ( "/Files".equals(servletPath) || "/RawData".equals(servletPath)
                || "/SingleFile".equals(servletPath) || "/List".equals(servletPath) ) {
            com.nortetix.license.client.Registration registration = (com.nortetix.license.client.Registration) servletContext.getAttribute(Configuration.REGISTRATION_KEY);
            try
            {
                registration.checkLicense();
                if ( registration.getLicense() != null
                        && registration.getLicense().getVariant() == 0 ) { //this is a demo license
                    httpRequest.setAttribute("isdemo", Boolean.TRUE);
                    if (Configuration.getDateLaunched()  + ( 2 * 60 * 60 * 1000 ) < System.currentTimeMillis() )
                    {
                        httpRequest.setAttribute("msg", "Your demo license has timed out! Restart SuperContainer or enter another license key.");
                        doLicenseExpiredRedirect(resp, httpRequest);
                        return;
                    }
                }
            }
            catch (Exception e)
            {
                httpRequest.setAttribute("msg", "Invalid or expired license!  Enter another license key, or restart SuperContainer.");
                doLicenseExpiredRedirect(resp, httpRequest);
                return;
            }
			chain.doFilter(httpRequest, resp);
        }
        else
            chain.doFilter(req, resp);
    }


	/** Builds the registration from the activationCode and registeredTo web.xml parameters if both are set,
	 *  otherwise from the given preferences, and sets the <code>Registration</code> object as a context
	 *  attribute with name {@link Configuration#REGISTRATION_KEY}.
	 *
	 *  @param preferences preferences to read the registration from when web.xml has none */
	private com.nortetix.license.client.Registration writeRegistrationToServletContextAttribute(Preferences preferences) throws InvalidLicenseException {
		final String xmlActivationCode = servletContext.getInitParameter("activationCode");
	    final String xmlRegisteredTo = servletContext.getInitParameter("registeredTo");

		com.nortetix.license.client.Registration reg;
		if (xmlActivationCode != null && xmlActivationCode.length() > 0 && xmlRegisteredTo != null && xmlRegisteredTo.length() > 0)
			reg = Configuration.getRegistration(xmlActivationCode, xmlRegisteredTo);
		else
			reg = Configuration.getRegistration(preferences);
		servletContext.setAttribute(Configuration.REGISTRATION_KEY, reg);
		return reg;
	}


	private void doLicenseExpiredRedirect(ServletResponse resp, HttpServletRequest httpRequest) throws ServletException, IOException {
		final HttpServletResponse httpServletResponse = (HttpServletResponse) resp;
        httpServletResponse.setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED);
        // the registration page is a JSP, which answers GET and POST only: a PUT (an upload) sees it as a GET
        HttpServletRequest pageRequest = httpRequest;
        if (!"POST".equals(httpRequest.getMethod())) {
            pageRequest = new HttpServletRequestWrapper(httpRequest) {
                public String getMethod() { return "GET"; }
            };
        }
        pageRequest.getRequestDispatcher("/Registration").forward(pageRequest, resp);
	}
	

   private void handleRegistrationFormData(HttpServletRequest request, HttpServletResponse response) {
        Preferences prefs = null;
        //see if the registration form was submitted.
        final String activationCode = request.getParameter("activationCode");
        final String registeredTo = request.getParameter("registeredTo");
        if (activationCode != null && activationCode.length() > 0)
        {
            if (registeredTo != null && registeredTo.length() > 0)
            {
                //Before we write this, see if there's already a registration from web.xml
                String xmlLicenseKey = servletContext.getInitParameter("licenseKey");
                if (xmlLicenseKey != null && xmlLicenseKey.length() > 0 )
                {
                    log.log(Level.WARNING, "Registration entered via website, but the registration will not " +
                        "be valid upon restart, because licenseKey and registeredTo are entered in the web.xml file!");
                }
                prefs = Preferences.userNodeForPackage(com.nortetix.supercontainer.model.Configuration.class);
                prefs.put("registeredTo", registeredTo);
				if (!"****************".equals(activationCode))
                	prefs.put("activationCode", activationCode);
                // replace the registration stored in the context attribute
				com.nortetix.license.client.Registration reg;
                try {
                    reg = writeRegistrationToServletContextAttribute(prefs);
                } catch (InvalidLicenseException e) {
                    log.log(Level.WARNING, "Invalid license while handling registration form data", e);
                    return;
                }
                try
                {
                    reg.checkLicense();
                    response.setHeader("Location", request.getRequestURI());
					response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
                }
                catch (InvalidLicenseException e)
                {
                    log.log(Level.WARNING, "Invalid license");
                } //end check valid license
            } //end check registeredTo is valid
        } //end check activation code is valid
    }
}

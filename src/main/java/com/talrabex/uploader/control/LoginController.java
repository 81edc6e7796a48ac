/*
 * Handles sign-in. GET renders the "login" view with a header that forbids framing. POST
 * authenticates the posted username and password through Shiro with a token that carries the
 * client address. On success it stores the username and user in the session and checks the
 * uploader permission. It then redirects to the URL saved before login, or to the collections
 * page, turned into an absolute URL by createRedirectBase. Failures set an "error" request
 * attribute and re-render the login view.
 */
package com.talrabex.uploader.control;

import com.talrabex.uploader.SessionManager;
import com.lunaimaging.insight.core.domain.User;
import com.lunaimaging.security.IpAddressUsernamePasswordToken;
import com.lunaimaging.security.permission.PermissionManager;
import com.lunaimaging.security.util.DebugTool;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.SavedRequest;
import org.apache.shiro.web.util.WebUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LoginController implements MessageSourceAware  {
	
	/** Logger for this class and subclasses */
	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Set by Spring through MessageSourceAware. Used to look up the localized no-permission
	 * message.
	 */
	private MessageSource messageSource;

	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		return new Object();
	}
	
	@RequestMapping(value = "/login.htm", method = RequestMethod.GET)
	public ModelAndView processRequest(HttpServletRequest request, HttpServletResponse response) {
		ModelAndView mv = new ModelAndView("login");
		
		// X-Frame-Options DENY tells browsers not to show the login page inside a frame.
		response.setHeader("X-Frame-Options", "DENY");
		return mv;
	}
	
	@RequestMapping(value = "/login.htm", method = RequestMethod.POST)
	public ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {

		String url = "login";

		String username = request.getParameter("username");
		String password = request.getParameter("password");

		logger.debug("username = " + username);

		// The token carries the client's remote address alongside the credentials.
		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
		token.setIpAddress(request.getRemoteAddr());

		try {
			Subject subject = SecurityUtils.getSubject();
			subject.login(token);

			boolean isAuthenticated = subject.isAuthenticated();
			if( isAuthenticated ) {
				SessionManager.setUsername(request, username);
				User user = DebugTool.getUser(username);
				SessionManager.setAuthenticatedEntity(request, user);

				// A user who authenticates but lacks uploader permission gets the login view back,
				// with a US-locale message and a flag for the page.
				if( !subject.isPermitted(PermissionManager.getLunaUploader()) ){
					// show error message
					ModelAndView mv = new ModelAndView("login");
					mv.addObject("error", messageSource.getMessage("batch.error.no.permission.to.upload", null, Locale.US));
					mv.addObject("uploaderAccessDenied", true);
					return mv;
				}
			}

		} catch (UnknownAccountException ex) {
			// Unknown account and wrong password errors pass the exception message to the view.
			// Any other exception gets the generic "Login invalid".
			request.setAttribute("error", ex.getMessage());
		} catch (IncorrectCredentialsException ex) {
			request.setAttribute("error", ex.getMessage());
		} catch (Exception ex) {
			request.setAttribute("error", "Login invalid");
			ex.printStackTrace();
		} finally {
			// Runs on every path, so the credentials held in the token are cleared whether login
			// succeeded or threw.
			token.clear();
		}
		// The view reads the error from the request attribute, so no model object is needed.
		if (request.getAttribute("error") != null)
			return new ModelAndView(url);

		// Load the return url if available
		SavedRequest savedRequest = WebUtils.getAndClearSavedRequest(request);
		String requestUrl = "";
		
		// With no saved request, for example when the user opened the login page directly, the
		// user lands on the collections page.
		if (savedRequest == null) {
			requestUrl = "/uploader/collections.htm";
		} else {
			requestUrl = savedRequest.getRequestUrl();
		}
		
		// Built as an absolute URL from the current host, and made https only when this request
		// was secure.
		requestUrl = createRedirectBase(request, response, requestUrl, request.isSecure());

		response.sendRedirect(requestUrl);
		return null;
	}
	
	
	public static String createRedirectBase(HttpServletRequest request,
			HttpServletResponse response, String redirectUrl, boolean sslEnabled) {
		StringBuilder returnUrl = new StringBuilder();
		if (sslEnabled) {
			returnUrl.append("https://");
		} else {
			returnUrl.append("http://");
		}
		returnUrl.append(request.getServerName());

		if (!sslEnabled && !request.isSecure()) {
			//insert port number if non standard (ie not 80)
			if (request.getLocalPort() != 80)
				returnUrl.append(":").append(request.getLocalPort());
		}

		returnUrl.append(redirectUrl);

		return returnUrl.toString();
	}

	/**
	 * Called by Spring because the class implements MessageSourceAware.
	 */
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
}

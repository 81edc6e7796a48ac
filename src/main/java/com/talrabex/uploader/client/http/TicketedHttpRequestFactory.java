/*
 * Builds TicketedHttpRequest objects for POST, multipart, GET and DELETE calls against a
 * configured editor base URL. Each builder finds the user name, either from its argument or from
 * the current Shiro subject. It then joins the request path onto the base URL and hands over the
 * shared RestTemplate, the shared secret key and the private-key endpoint URL. initialize should
 * run after setEditorUrl, so that any trailing slash is removed before paths are appended.
 */
package com.talrabex.uploader.client.http;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.http.HttpMethod;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class TicketedHttpRequestFactory{

	protected String editorUrl = null;
	protected RestTemplate restTemplate = null;
	protected String sharedSecretKey = null;
	/**
	 * Appended to editorUrl to form the private-key endpoint passed to every request built here.
	 */
	protected static final String PRIVATE_KEY_URL = "/uploaderwebservice/getPrivateKey";

	public void initialize() {

        if ((editorUrl != null) && StringUtils.endsWithIgnoreCase(editorUrl, "/")) {
        	editorUrl = StringUtils.trimTrailingCharacter(editorUrl, '/');
        }
    }

	public TicketedHttpRequest buildPostRequest(String requestPath, MultiValueMap<String, Object> form, Class<?> responseType) {
		return buildPostRequest(requestPath, form, responseType, null);
	}

	public TicketedHttpRequest buildPostRequest(String requestPath, MultiValueMap<String, Object> form, Class<?> responseType, String username){
		// The short overloads pass null here, so the request runs as the principal of the current
		// Shiro subject, cast to String.
		if(username == null){
			Subject subject = SecurityUtils.getSubject();
			username = (String)subject.getPrincipal();
		}
		return new TicketedHttpRequest(form,
				restTemplate,
				HttpMethod.POST, 
				constructFullUrl(requestPath),
				responseType,
				sharedSecretKey,
				editorUrl+PRIVATE_KEY_URL,
				username);
	}

	/**
	 * Multipart requests use a separate constructor with no HTTP method or response type, and have
	 * no overload that omits the user name.
	 */
	public TicketedHttpRequest buildMultiPartRequest(String requestPath, MultipartEntity entity, String username){
		if(username == null){
			Subject subject = SecurityUtils.getSubject();
			username = (String)subject.getPrincipal();
		}
		return new TicketedHttpRequest(entity,
				constructFullUrl(requestPath),
				sharedSecretKey,
				editorUrl+PRIVATE_KEY_URL,
				restTemplate,
				username);
	}


	public TicketedHttpRequest buildGetRequest(String requestPath, Class<?> responseType) {
		return buildGetRequest(requestPath, responseType, null);
	}

	public TicketedHttpRequest buildGetRequest(String requestPath, Class<?> responseType, String username){
		if(username == null){
			Subject subject = SecurityUtils.getSubject();
			username = (String)subject.getPrincipal();
		}
		// GET sends no form body, so null takes the form's place.
		return new TicketedHttpRequest(null,
				restTemplate,
				HttpMethod.GET, 
				constructFullUrl(requestPath),
				responseType,
				sharedSecretKey,
				editorUrl+PRIVATE_KEY_URL,
				username);
	}

	public TicketedHttpRequest buildDeleteRequest(String requestPath, Class<?> responseType) {
		return buildDeleteRequest(requestPath, responseType, null);
	}

	public TicketedHttpRequest buildDeleteRequest(String requestPath, Class<?> responseType, String username){
		if(username == null){
			Subject subject = SecurityUtils.getSubject();
			username = (String)subject.getPrincipal();
		}
		// DELETE also passes null for the form.
		return new TicketedHttpRequest(null,
				restTemplate,
				HttpMethod.DELETE, 
				constructFullUrl(requestPath),
				responseType,
				sharedSecretKey,
				editorUrl+PRIVATE_KEY_URL,
				username);
	}

	public String constructFullUrl(String requestPath){
		if(!StringUtils.startsWithIgnoreCase(requestPath, "/")){
			requestPath = "/" + requestPath;
		}
		return editorUrl + requestPath;
	}

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}



	public void setEditorUrl(String editorUrl) {
		this.editorUrl = editorUrl;
	}


	public void setSharedSecretKey(String sharedSecretKey) {
		this.sharedSecretKey = sharedSecretKey;
	}
	
}

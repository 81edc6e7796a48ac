/*
 * Sends a request authenticated by a per-call ticket. Before each send, the username is encrypted
 * with the shared secret and posted to the ticket URL to obtain a private key. A ticket is built
 * from the username and that key, then attached both as a "ticket" form part and as a "ticket"
 * header. The form constructor pairs with execute, which sends through RestTemplate. The
 * MultipartEntity constructor pairs with executeMultipartRequest, which posts through a fresh
 * Apache HttpClient and returns the body as text. Both paths use restTemplate for the key request,
 * so it must be supplied either way.
 */
package com.talrabex.uploader.client.http;

import com.lunaimaging.inscribe.service.UploaderSecurityService;
import com.lunaimaging.insight.core.utils.PasswordEncryptUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class TicketedHttpRequest {
	
	/**
	 * Request body for execute, created empty there when null. The ticket is added to this same
	 * map, so each call to execute adds another ticket entry.
	 */
	private MultiValueMap<String, Object> form = null;
    private RestTemplate restTemplate = null;
    private HttpMethod httpMethod = null;
    private String url = null;
    private Class<?> responseType = null;
    /**
     * Defaults to true, so execute sends multipart/form-data unless setMultipart(false) is called
     * first.
     */
    private boolean isMultipart = true;
    private String sharedSecretKey = null;
    private String ticketRequestUrl = null;
    private String username = null;
    /**
     * Set only by the second constructor; executeMultipartRequest does nothing without it.
     */
    private MultipartEntity multipartEntity  = null;
    
    protected final Log logger = LogFactory.getLog(getClass());
    
    public TicketedHttpRequest(MultiValueMap<String, Object> form, 
    		                   RestTemplate restTemplate, 
    		                   HttpMethod httpMethod, 
    		                   String url, 
    		                   Class<?> responseType,
    		                   String sharedSecretKey,
    		                   String ticketRequestUrl,
    		                   String username) {
    	
    	this.form           = form;
    	this.restTemplate   = restTemplate;
    	this.httpMethod 	= httpMethod;
    	this.url            = url;
    	this.responseType   = responseType;
    	this.sharedSecretKey = sharedSecretKey;
    	this.ticketRequestUrl = ticketRequestUrl;
    	this.username        = username;
    }
    
    /**
     * Leaves form, httpMethod and responseType null, so this object is meant for
     * executeMultipartRequest.
     */
    public TicketedHttpRequest(MultipartEntity entity, 
  		  					   String url,
  		  					   String sharedSecretKey,
  		  					   String ticketRequestUrl,
  		  					   RestTemplate restTemplate,
  		  					   String username) {
    	this.multipartEntity = entity;
	    this.restTemplate    = restTemplate;
	    this.url             = url;
	    this.sharedSecretKey = sharedSecretKey;
	    this.ticketRequestUrl = ticketRequestUrl;
	    this.username        = username;
    }    
    
    public ResponseEntity<?> execute() {
    	return execute(null);
    }

    /**
     * Caller-supplied headers are modified in place: the ticket header and, when multipart, the
     * content type are added to that same object.
     */
    public ResponseEntity<?> execute(HttpHeaders addHeaders) {
    	if (form == null)
    		form = new LinkedMultiValueMap<String, Object>();
    	
    	// A fresh key and ticket are fetched on every call, costing at least one extra round trip
    	// to ticketRequestUrl.
    	String privateKey = requestPrivateKey(username);
    	String ticket     = UploaderSecurityService.generateTicket(username, privateKey, null);
    	form.add("ticket", ticket);
    	HttpHeaders headers = null;
    	if (addHeaders == null)
    		headers = new HttpHeaders();
    	else 
    		headers = addHeaders;
    	headers.add("ticket", ticket);            	
    	// With isMultipart false no content type is set here, leaving it to the caller's headers
    	// or to RestTemplate's message converters.
    	if (isMultipart)
    		headers.setContentType(new MediaType("multipart","form-data"));
    
    	HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
    	
    	return restTemplate.exchange(url, 
				httpMethod, 
				request, 
				responseType);
    }
    
    public String executeMultipartRequest() {
    	
    	// Returns null without any network call when the object was built with the form
    	// constructor.
    	if (multipartEntity != null) {
    		String privateKey = requestPrivateKey(username);
        	String ticket     = UploaderSecurityService.generateTicket(username, privateKey, null);
        	
        	HttpPost postRequest = new HttpPost(url);
        	try {
    			// StringBody's constructor declares UnsupportedEncodingException; if it is thrown,
    			// the ticket part is missing but the ticket header is still sent.
    			multipartEntity.addPart( "ticket", new StringBody(ticket));
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
        	postRequest.setEntity(multipartEntity);
        	postRequest.setHeader("ticket", ticket);
    		return executeRequest(postRequest);
    	}
    	return null;
    }
    
    /**
     * Encrypts clearText (the username) with sharedSecretKey, posts it with the algorithm name to
     * ticketRequestUrl, and checks the returned body with isPrivateKeyValid. If no valid key
     * arrives within 10 tries, the last body received is returned unvalidated. Any exception
     * during the exchange returns null at once.
     */
    protected String requestPrivateKey(String clearText) {
    	
    	String privateKey = "";
    	boolean isPrivateKeyValid = false;
    	int n = 0;
    	String requestString = PasswordEncryptUtils.encrypt(clearText, sharedSecretKey, null);
    	MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
    	form.add("requestString", requestString);
    	form.add("algorithm", "PBEWithMD5AndDES");
    
    	HttpHeaders headers = new HttpHeaders();
    	headers.setContentType(new MediaType("multipart", "form-data"));
    	
    	HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);    	 
    	
    	// Ask for a key until a valid one arrives, at most 10 attempts
    	while (!isPrivateKeyValid) {
    		try {
	    		ResponseEntity<String> httpResponse = restTemplate.exchange(ticketRequestUrl, 
	    													HttpMethod.POST, 
	    													request, 
	    													String.class);
	    
	    		privateKey = httpResponse.getBody();
	    		isPrivateKeyValid = UploaderSecurityService.isPrivateKeyValid(privateKey, clearText, sharedSecretKey);
    		} catch (Exception e) {
    			e.printStackTrace();
    			return null;
    		}
    		// For example, after the tenth invalid reply n reaches 10 and the loop stops.
    		++n;
    		if (n >= 10)
    			break;
    	}
    	
    	return privateKey;
    }
    
    private String executeRequest(HttpRequestBase requestBase) {
		String responseString = "";
		InputStream responseStream = null;

		// Creates a new client per call; its connection manager is shut down below once the
		// response has been read.
		HttpClient client = new DefaultHttpClient();
		try {
			logger.info("Sending request to: " + requestBase.getURI());
			HttpResponse response = client.execute(requestBase);
			logger.info("Response from server: " + (response == null? "null" : response.toString()));
			if (response != null) {
				org.apache.http.HttpEntity responseEntity = response.getEntity();
				if (responseEntity != null) { 
					responseStream = responseEntity.getContent();
					if (responseStream != null) {
						// Decodes with the platform default charset.
						BufferedReader br = new BufferedReader( new InputStreamReader(responseStream));
						String responseLine = br.readLine();
						String tempResponseString = "";
						// Lines are rejoined with the system line separator, and leading empty
						// lines are dropped because no separator is added while the buffer is
						// empty. For example, "\na\r\nb\n" becomes "a" + separator + "b".
						while (responseLine != null) {
							if (tempResponseString.length() > 0) {
								tempResponseString += System.getProperty("line.separator");
							}
							tempResponseString += responseLine;
							responseLine = br.readLine();
						}
						br.close();
						// An empty body leaves responseString as "", the same value returned after
						// any caught error.
						if (tempResponseString.length() > 0) {
							responseString = tempResponseString;
						}
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			logger.error("Error in executeRequest(...)", e);
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			logger.error("Error in executeRequest(...)", e);
			e.printStackTrace();
		} catch (IllegalStateException e) {
			logger.error("Error in executeRequest(...)", e);
			e.printStackTrace();
		} catch (IOException e) {
			logger.error("Error in executeRequest(...)", e);
			e.printStackTrace();
		} finally {
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException e) {
					logger.error("Error in executeRequest(...)", e);
					e.printStackTrace();
				}
			}
			// Runs on both success and failure, so the connection is released before the manager
			// is shut down.
			requestBase.releaseConnection();
		}
	    client.getConnectionManager().shutdown();
	    
		return responseString;
    }

	public boolean isMultipart() {
		return isMultipart;
	}

	public void setMultipart(boolean isMultipart) {
		this.isMultipart = isMultipart;
	}
}

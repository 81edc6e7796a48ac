package com.talrabex.uploader.servlet.view;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;

/**
 * Writes an object to the response as JSON. The controllers return what Render returns: null, so
 * that Spring renders no view (their response parameter marks the request as handled).
 */
public class JsonView
{
	protected static final Log logger = LogFactory.getLog(JsonView.class);

	public static final String JSON_TYPE = "application/json";

	/**
	 * Writes the object as JSON: null as null, a String as a JSON string (e.g. the URL the page
	 * moves to), numbers and booleans as such, arrays and collections as arrays, json-lib objects
	 * as they are, and maps and beans as objects.
	 */
	public static ModelAndView Render(Object model, HttpServletRequest request, HttpServletResponse response)
	{
		String json;
		if (model == null)
		{
			json = "null";
		}
		else if (model instanceof String)
		{
			// The string is quoted and escaped, so a URL reaches the client as
			// "\"/uploader/authority/Person\"" and not as bare text.
			json = JSONUtils.quote((String) model);
		}
		else if (model instanceof Number || model instanceof Boolean)
		{
			json = String.valueOf(model);
		}
		else if (model instanceof JSON)
		{
			// json-lib values are already JSON, so their text is written as is instead of being
			// converted again.
			json = model.toString();
		}
		else if (model instanceof Collection || model.getClass().isArray())
		{
			// This is tested before the bean branch so that lists and arrays become JSON arrays
			// and are not read as bean properties.
			json = JSONArray.fromObject(model).toString();
		}
		else
		{
			json = JSONObject.fromObject(model).toString();
		}
		write(json, request, response);
		return null;
	}

	/** Writes a gson object (null as null). */
	public static ModelAndView RenderGson(JsonObject model, HttpServletRequest request, HttpServletResponse response)
	{
		write(model == null ? "null" : model.toString(), request, response);
		return null;
	}

	/**
	 * Sends application/json, or text/plain to a client that does not accept JSON (file uploads
	 * posted through an iframe would otherwise offer the answer as a download).
	 */
	protected static void write(String json, HttpServletRequest request, HttpServletResponse response)
	{
		String accept = request.getHeader("Accept");
		boolean acceptsJson = accept == null || accept.contains(JSON_TYPE) || accept.contains("*/*");
		response.setContentType((acceptsJson ? JSON_TYPE : "text/plain") + ";charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");
		try
		{
			response.getWriter().write(json);
			response.getWriter().flush();
		}
		catch (IOException e)
		{
			// A write failure is only logged. The caller still returns null and the response stays
			// as far as it got.
			logger.error("Could not write the JSON response", e);
		}
	}
}

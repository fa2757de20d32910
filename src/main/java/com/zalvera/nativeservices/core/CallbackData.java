/*
 * Builds the JSON payloads handed back through callbacks. A success payload is "Success": true,
 * optionally with a "Result" array or object, and an error payload holds only an "Error" string.
 */
package com.zalvera.nativeservices.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackData
{
    /**
     * If building fails, the array overload falls back to an error payload that carries the
     * exception message.
     */
    public static JSONObject createResult(JSONArray result)
    {
        try
        {
            return new JSONObject()
                    .put("Success", true)
                    .put("Result", result);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return createStatusError(e.getMessage());
        }
    }

    /**
     * Unlike the array overload, a build failure here returns null, so callers must check for it.
     */
    public static JSONObject createResult(JSONObject result)
    {
        try
        {
            return new JSONObject()
                    .put("Success", true)
                    .put("Result", result);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject createStatusError(String status)
    {
        try
        {
            // A null status becomes "Unknown error", so the Error key is always present.
            return new JSONObject()
                    .put("Error", status != null ? status : "Unknown error");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject createStatusSuccess()
    {
        try
        {
            return new JSONObject()
                    .put("Success", true);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Throwing here also stops instances from being created through reflection.
     */
    private CallbackData()
    {
        throw new UnsupportedOperationException("Only static usage");
    }
}

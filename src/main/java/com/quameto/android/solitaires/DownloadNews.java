/*
 * Fetches news in the background and stores each new item in the default shared preferences.
 * onPreExecute, on the UI thread, gathers the locale, the last stored news id, a device id and the
 * app prefix. doInBackground sends them as query parameters on an HTTPS GET and reads one line of
 * the reply. If that line is a JSON array of objects, it saves each object under "news_in_prefs"
 * plus its id, records the last id and the current time, and commits. Failures only set the error
 * flag; the result is always null, and the post and cancel callbacks do nothing.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.adwhirl.util.DeviceInfoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadNews extends AsyncTask<String, String, String>
{
    boolean error = false;
    String line;
    String version = "";
    String _deviceIDString = "";
    String _prefix = "";
    String timeStamp = "";
    String lang = "";

    Context context;

    public DownloadNews(Context context)
    {
        this.context = context;
    }

    /**
     * Returns the package versionCode as a string, or "0" when the package is not found.
     */
    public String getVersion()
    {
        int v = 0;
        try
        {
            v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        return  ""+v;
    }

    @Override
    protected void onPreExecute()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        try
        {
            lang = context.getResources().getConfiguration().locale.toString();
        }
        catch(Exception e){}

        // Despite the key name, this holds the id of the last news item that doInBackground
        // stored.
        timeStamp = prefs.getString(CardGameActivity.PREFIX + "LastNewsTimeStamp", "");

        _deviceIDString = null;
        try
        {
            _deviceIDString = DeviceInfoUtils.getDeviceId(context);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // "-" marks a missing device id, so the did parameter is left out.
        if (_deviceIDString == null || _deviceIDString.equals(""))
        {
            _deviceIDString = "-";
        }

        _prefix = CardGameActivity.PREFIX;
    }


    @Override
    protected void onPostExecute(String result)
    {

    }

    @Override
    protected void onCancelled()
    {

    }

    @Override
    protected String doInBackground(String... f_url)
    {
        error = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        version = getVersion();

        try
        {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("app", _prefix));
            nameValuePairs.add(new BasicNameValuePair("version", getVersion()));
            if (!_deviceIDString.equals("-"))
            {
                nameValuePairs.add(new BasicNameValuePair("did", _deviceIDString));
            }

            // Sent only when longer than two characters, so "en_US" is sent but "en" is not. The
            // same rule means ids of one or two characters are not sent as ts.
            if(lang.length() > 2)
            {
                nameValuePairs.add(new BasicNameValuePair("lang", lang));
            }
            if (timeStamp.length() > 2)
            {
                nameValuePairs.add(new BasicNameValuePair("ts", timeStamp));
            }

            String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
            HttpClient httpclient = new SecuredHttpClient(context);


            HttpGet request = new HttpGet();
            URI website = new URI("https://api.example/news?"+paramString);
            request.setURI(website);
            HttpResponse response = httpclient.execute(request);
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            try
            {
                // Only the first line is read, so the whole JSON reply must be on one line.
                line = in.readLine();
            }
            finally
            {
                in.close();
            }

                // Anything not starting with "[{", including an empty array "[]", is ignored.
                if(!error && line.startsWith("[{"))
                {
                    try
                    {
                        JSONArray arr = new JSONArray(line);
                        for(int i = 0; i < arr.length(); i++)
                        {
                            JSONObject jsonNewsObject = arr.getJSONObject(i);
                            String id = jsonNewsObject.getString("id");
                            String  storeJson = "news_in_prefs" + id;
                            // An item already stored under its key is kept, not overwritten.
                            if(!prefs.contains(storeJson))
                            {
                                editor.putString(storeJson, jsonNewsObject.toString());
                            }

                            // Overwritten on each element, so the id of the last element in the
                            // array wins.
                            editor.putString(CardGameActivity.PREFIX + "LastNewsTimeStamp", id);
                        }

                        long time = System.currentTimeMillis();
                        editor.putLong(CardGameActivity.PREFIX + "lastNewsTime", time);
                        // Edits are committed only after the whole array parses; on a
                        // JSONException this editor is never committed, so nothing from that reply
                        // is saved.
                        editor.commit();
                    }
                    catch(JSONException e)
                    {
                    }
                }
        }
        catch (Exception e)
        {
            // Any failure in the request or read sets error; the result is null in every case.
            error = true;
        }

        return null;
    }
};

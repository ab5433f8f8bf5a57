/*
 * Static text helpers: epoch-time formatting with two fixed patterns, reading an input stream into
 * a string, hex SHA digests of text, and turning cursor rows into a JSON array.
 */
package com.velvotro.android.phoenix.utility;

import android.database.Cursor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PMStringHelper
{
	/**
	 * The formatters are shared statically. SimpleDateFormat is not thread-safe, so getDate
	 * formats with them one call at a time.
	 */
	static private SimpleDateFormat SDF = new SimpleDateFormat("MMMM dd, yyyy h:mm a");
	static private SimpleDateFormat SDFStock = new SimpleDateFormat("MMM dd, h:mm a");
	
	/**
	 * Takes epoch seconds as a decimal string and hands milliseconds to the long overload, so "60"
	 * becomes 60000. An empty string gives an empty result, and non-numeric text makes
	 * Long.valueOf throw NumberFormatException.
	 */
	public static String getDate(String linuxTimeString, boolean stock)
	{
		String date = "";
		if (!"".equals(linuxTimeString))
		{
			long timestamp = (Long.valueOf(linuxTimeString)*1000);
			date = getDate(timestamp, stock);
		}
		
		return date;
	}
	
	public static synchronized String getDate(long timeStamp, boolean stock)
	{
	    String date;
	    
		if (stock)
		{
			date = SDFStock.format(new Date(timeStamp));
		}
		else
		{
			date = SDF.format(new Date(timeStamp));
		}		
		
		return date;
	}
	
	/**
	 * Reads chunks through a buffered stream until read returns -1, decoding each chunk with the
	 * platform default charset, and closes the stream even if a read throws.
	 */
	public static String inputStreamToString(InputStream is) throws IOException
	{
		BufferedInputStream bufInput = new BufferedInputStream(is, PMConstants.sizes.EIGHT_K);

		byte[] buffer = new byte[PMConstants.sizes.ONE_K];
		StringBuffer body = new StringBuffer();
		try
		{
			while(true)
			{
				int bytesRead = bufInput.read(buffer);
				if(bytesRead == -1)break;
				body.append(new String(buffer, 0, bytesRead));
			}
		}
		finally
		{
			bufInput.close();
		}

		return body.toString();
	}
	
	/**
	 * Puts "::" after every line, the last one included, so "a\nb" gives "a::b::". Any exception
	 * while reading yields an empty string, and the stream is closed either way.
	 */
	public static String GetText(InputStream in) 
	{
		String text = "";
		
	    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) 
	        {
	            sb.append(line + "::");
	        }
	        
	        text = sb.toString();
	        
	    } catch (Exception e) {
	        
	    } finally {
	        try {
	            in.close();
	        } catch (Exception e) {
	        }
	    }
	    
	    return text;
	}
	
	/**
	 * Digests the ISO-8859-1 bytes of the input with "SHA" and writes each byte, masked to 0–255,
	 * as two hex digits (for example -1 becomes 255 and "FF"). The result is lowercased: 40
	 * characters for the 20-byte digest.
	 */
	public static String generateHashFromString(String input) 
    {
        
        String hash = "";
        
        MessageDigest md = null;
        
        try 
        {
            byte[] theTextToDigestAsBytes = input.getBytes("8859_1");
            md = MessageDigest.getInstance("SHA");
            md.update(theTextToDigestAsBytes);
        } 
        catch (UnsupportedEncodingException e) 
        {
            e.printStackTrace();
        } 
        catch (NoSuchAlgorithmException e) 
        {
            e.printStackTrace();
        }
        
        byte[] digest = md.digest();
        for (byte digestByte : digest) 
        {
            int b = digestByte & 0xff;
            
            String stringPiece = String.format("%02X", b);
            hash += stringPiece;
        }
        
        return hash.toLowerCase();
    }
	
	
	
	/**
	 * Starts at the cursor's current row, so the caller must position it first. Each row becomes
	 * one object mapping column names to getString values; a repeated column name keeps the last
	 * value. The cursor is closed on return.
	 */
	public static JSONArray cursorToJSON(Cursor models)
	{
		JSONArray modelsJSON = new JSONArray();
		
		while (!models.isAfterLast()) 
		{
			int columnCount = models.getColumnCount();
			JSONObject model = new JSONObject();
			for (int i = 0; i < columnCount; i++)
			{
				try {
					model.put(models.getColumnName(i), models.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			modelsJSON.put(model);
			models.moveToNext();
		}
		
		models.close();
		return modelsJSON;
	}
}

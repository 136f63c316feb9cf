/*
 * Wraps the Android TextToSpeech engine for a Unity game and reports results through
 * UnityPlayer.UnitySendMessage to a named receiver object. The constructor starts the engine
 * asynchronously, and onInit later sets the inited flag, sends the init callback and applies the
 * stored locale, English at first. Before a successful init, speak, setLanguage, setPitch,
 * setSpeed and synthesizeToFile send NOT_INITED to the error callback instead of acting.
 * synthesizeToFile tags each request with an utterance id, which onUtteranceCompleted passes back
 * through the synthesis callback.
 */
package com.briviren.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TTS implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
{
	/**
	 * Each constant's name is the message string sent to the error callback.
	 */
	private enum Error
	{
		INITIALIZATION_ERROR,
		NOT_INITED,
		LANG_NOT_SUPPORTED
	}
	
	private Locale locale;
	private TextToSpeech tts;
	private boolean inited;
	private Activity act;
	private String callbackReceiverName;
	private String initCallback;
	private String errorCallback;
	private String synthesisToFileCallback;
	
	public TTS(Activity act, String callbackReceiverName, String initCallback, String errorCallback, String synthesisToFileCallback)
	{
		this.locale = new Locale("en");
		this.inited = false;
		this.act = act;
		this.callbackReceiverName = callbackReceiverName;
		this.initCallback = initCallback;
		this.errorCallback = errorCallback;
		this.synthesisToFileCallback = synthesisToFileCallback;
		// The engine reports its startup status to onInit later, which reads the callback fields,
		// so they are assigned before this.
		this.tts = new TextToSpeech(act, this);
	}
	
	private boolean isLanguageSupported(String locale)
	{
		Locale loc = new Locale(locale);
		int result = tts.isLanguageAvailable(loc);
		// Any other result, such as the language or a country variant being available, counts as
		// supported.
		return result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
	}
	
	private boolean isLanguageSupported(Locale locale)
	{
		int result = tts.isLanguageAvailable(locale);
		return result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
	}
	
	public String getAvailableLanguages()
	{
		Locale[] availableLocales = Locale.getAvailableLocales();
		ArrayList<String> availableLocs = new ArrayList<String>();
		// Keeps only distinct language codes, so en_US and en_GB both add just "en".
		for(Locale locale : availableLocales)
		{
			if(isLanguageSupported(locale) && !availableLocs.contains(locale.getLanguage()))
				availableLocs.add(locale.getLanguage());
		}
		String result = "";
		for(String s : availableLocs)
			result += s + ",";
		if(result.isEmpty())
			return result;
		// Drops the trailing comma, so "en,fr," becomes "en,fr"; with no languages the empty
		// string is returned above.
		return result.substring(0, result.length() - 1);
	}
	
	public String getLanguage()
	{
		return locale.getLanguage();
	}
	
	public void setLanguage(String locale)
	{
		if(inited)
		{
			if(isLanguageSupported(locale))
			{
				// Stops current speech, then changes the process default locale and the activity's
				// resource configuration as well as the engine language; only the language code is
				// kept, with no country.
				stop();
				this.locale = new Locale(locale);
				Locale.setDefault(this.locale);
				Configuration config = new Configuration();
				config.locale = this.locale;
				act.getBaseContext().getResources().updateConfiguration(config, act.getBaseContext().getResources().getDisplayMetrics());
				tts.setLanguage(this.locale);
			}
			else
				UnityPlayer.UnitySendMessage(callbackReceiverName, errorCallback, Error.LANG_NOT_SUPPORTED.toString()); 
		}
		else
			UnityPlayer.UnitySendMessage(callbackReceiverName, errorCallback, Error.NOT_INITED.toString());
	}
	
	public boolean isSpeaking()
	{
		return tts != null ? tts.isSpeaking() : false;
	}
	
	public void speak(String text)
	{
		// QUEUE_FLUSH drops whatever is playing or queued, so each call replaces earlier speech.
		if(inited)
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		else
			UnityPlayer.UnitySendMessage(callbackReceiverName, errorCallback, Error.NOT_INITED.toString());
	}
	
	public void stop()
	{
		if(tts != null && tts.isSpeaking())
			tts.stop();
	}
	
	public void installData()
	{
		Intent installIntent = new Intent();
	    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	    // Opens the engine's data install screen and, unlike most methods, does not require init.
	    act.startActivity(installIntent);
	}
	
	public void setPitch(float pitch)
	{
		if(inited)
			tts.setPitch(pitch);
		else
			UnityPlayer.UnitySendMessage(callbackReceiverName, errorCallback, Error.NOT_INITED.toString());
	}
	
	public void setSpeed(float speed)
	{
		if(inited)
			tts.setSpeechRate(speed);
		else
			UnityPlayer.UnitySendMessage(callbackReceiverName, errorCallback, Error.NOT_INITED.toString());
	}
	
	public void synthesizeToFile(String text, String id, String path)
	{
		if(inited)
		{
			HashMap<String, String> params = new HashMap<String, String>();
			// This id is what onUtteranceCompleted receives, letting Unity match a finished file
			// to its request.
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
			// Adds a separator if missing, so path "/sdcard/tts" with id "a" gives
			// "/sdcard/tts/a.wav".
			if(path.charAt(path.length() - 1) != '/')
				path += "/";
			path += id + ".wav";
			tts.synthesizeToFile(text, params, path);
		}
		else
			UnityPlayer.UnitySendMessage(callbackReceiverName, errorCallback, Error.NOT_INITED.toString());
	}
	
	@Override
	public void onInit(int status)
	{
		if(status == TextToSpeech.SUCCESS)
		{
			// The listener is registered before any request can run, so completions are reported.
			tts.setOnUtteranceCompletedListener(this);
			inited = true;
			UnityPlayer.UnitySendMessage(callbackReceiverName, initCallback, ""); 
			// Must follow inited = true, otherwise setLanguage would just report NOT_INITED.
			setLanguage(locale.getLanguage());
		}
		else
			UnityPlayer.UnitySendMessage(callbackReceiverName, errorCallback, Error.INITIALIZATION_ERROR.toString()); 
	}
	
	@Override
	public void onUtteranceCompleted(String utteranceId)
	{
		// Fires for every utterance that carries an id.
		UnityPlayer.UnitySendMessage(callbackReceiverName, synthesisToFileCallback, utteranceId);
	}
}

/*
 * Checks TTS under Robolectric by reading the messages it sends to receiver R from captured
 * standard output, in the form R.method(message), and by inspecting the shadow engine. Each test
 * gets a fresh activity and TTS from create(), then fires the engine's init listener itself
 * through init or initWith.
 */
package com.briviren.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TTSTest
{
	// Speaks from speak() until stop(), as a device's engine does.
	@Implements(TextToSpeech.class)
	public static class SpeakingEngine extends ShadowTextToSpeech
	{
		@Implementation
		protected boolean isSpeaking()
		{
			return !isStopped();
		}
	}
	
	/**
	 * Collects everything printed to System.out, which create redirects here with autoflush so
	 * messages are readable at once.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Activity activity;
	private TTS tts;
	private ShadowTextToSpeech engine;
	
	@Before
	public void create()
	{
		System.setOut(new PrintStream(out, true));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		tts = new TTS(activity, "R", "OnInit", "OnError", "OnFile");
		// This is the most recently created TextToSpeech, which the TTS constructor just above is
		// expected to have created.
		engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}
	
	private void init(int status)
	{
		engine.getOnInitListener().onInit(status);
	}
	
	private void initWith(String... languages)
	{
		for(String language : languages)
			ShadowTextToSpeech.addLanguageAvailability(new Locale(language));
		init(TextToSpeech.SUCCESS);
		// Drops the OnInit message so assertions see only output from the call under test.
		out.reset();
	}
	
	@Test
	public void startSendsInitAndAppliesEnglish()
	{
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		init(TextToSpeech.SUCCESS);
		assertEquals("R.OnInit()\n", out.toString());
		assertEquals("en", engine.getCurrentLanguage().getLanguage());
	}
	
	@Test
	public void startReportsMissingEnglishAfterInitAndFailedInit()
	{
		// With no language registered, English is unavailable, so a successful init is expected to
		// print OnInit and then LANG_NOT_SUPPORTED.
		init(TextToSpeech.SUCCESS);
		assertEquals("R.OnInit()\nR.OnError(LANG_NOT_SUPPORTED)\n", out.toString());
		out.reset();
		init(TextToSpeech.ERROR);
		assertEquals("R.OnError(INITIALIZATION_ERROR)\n", out.toString());
	}
	
	@Test
	public void everyEngineCallBeforeInitSendsNotInited()
	{
		tts.setLanguage("en");
		tts.speak("a");
		tts.setPitch(1);
		tts.setSpeed(1);
		tts.synthesizeToFile("a", "a", "/");
		// Init is never fired, so each of the five calls is expected to print its own NOT_INITED
		// error.
		assertEquals("R.OnError(NOT_INITED)\n".repeat(5), out.toString());
	}
	
	@Test
	public void availableLanguagesAreDistinctCodes()
	{
		assertEquals("", tts.getAvailableLanguages());
		initWith("en", "fr");
		String languages = tts.getAvailableLanguages();
		// Order of the codes is not fixed, so either ordering passes.
		assertTrue(languages, languages.equals("en,fr") || languages.equals("fr,en"));
	}
	
	@Test
	public void setLanguageSwitchesEngineLocaleAndActivity()
	{
		initWith("en", "fr");
		tts.setLanguage("fr");
		assertEquals("fr", tts.getLanguage());
		assertEquals("fr", engine.getCurrentLanguage().getLanguage());
		// Besides the engine, the switch is expected to move the JVM default locale and the
		// activity's configuration.
		assertEquals("fr", Locale.getDefault().getLanguage());
		assertEquals("fr", activity.getResources().getConfiguration().locale.getLanguage());
		// An unregistered code is expected to report an error and leave the current language as it
		// was.
		tts.setLanguage("xx");
		assertEquals("R.OnError(LANG_NOT_SUPPORTED)\n", out.toString());
		assertEquals("fr", tts.getLanguage());
	}
	
	@Test
	public void speakFlushesQueue()
	{
		initWith("en");
		tts.speak("Hello");
		assertEquals("Hello", engine.getLastSpokenText());
		assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
	}
	
	@Test
	@Config(shadows = SpeakingEngine.class)
	public void stopEndsSpeech()
	{
		initWith("en");
		tts.speak("Hello");
		assertTrue(tts.isSpeaking());
		tts.stop();
		assertFalse(tts.isSpeaking());
	}
	
	@Test
	public void pitchAndSpeedReachEngine()
	{
		initWith("en");
		tts.setPitch(1.5f);
		tts.setSpeed(0.5f);
		// Reads the private parameter bundle of the TextToSpeech instance, where the values are
		// expected as percentages: 1.5 becomes 150 and 0.5 becomes 50.
		Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
		assertEquals(150, params.getInt("pitch"));
		assertEquals(50, params.getInt("rate"));
	}
	
	@Test
	public void synthesizeToFileWritesIdWavAndCallsBack()
	{
		initWith("en");
		File folder = activity.getCacheDir();
		// Makes each synthesizeToFile call on the shadow report success, which the OnFile
		// callbacks below depend on.
		engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
		tts.synthesizeToFile("Hi", "a1", folder.getPath());
		// A folder given with or without a trailing slash is expected to yield the same
		// folder/id.wav path.
		tts.synthesizeToFile("Hi", "a2", folder.getPath() + "/");
		assertTrue(new File(folder, "a1.wav").exists());
		assertTrue(new File(folder, "a2.wav").exists());
		assertEquals("R.OnFile(a1)\nR.OnFile(a2)\n", out.toString());
	}
	
	@Test
	public void installDataStartsInstallActivity()
	{
		tts.installData();
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
	}
}

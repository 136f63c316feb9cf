/*
 * Drives TTS by hand under Robolectric: it registers English and French, builds an activity, fires
 * a successful init and makes file synthesis succeed, then runs each semicolon-separated call from
 * the system property calls. Each call is matched against the public TTS methods by name and
 * argument count. After the main looper idles, it prints the spoken text and the next started
 * activity.
 */
package com.briviren.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Method;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

// Plays the Unity game's script and the device for a run by hand, nothing else.
@RunWith(RobolectricTestRunner.class)
public class TTSExample
{
	@Test
	public void run() throws Exception
	{
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TTS tts = new TTS(activity, "TTSReceiver", "OnInit", "OnError", "OnSynthesized");
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
		// An unset property yields one empty call, whose empty name matches no method, so nothing
		// runs.
		for(String call : System.getProperty("calls", "").trim().split("\\s*;\\s*"))
		{
			String[] words = call.split(" +");
			for(Method method : TTS.class.getMethods())
			{
				// Every overload with a matching name and count is invoked, so two same-arity
				// overloads would both run.
				if(method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1)
				{
					Object[] args = new Object[words.length - 1];
					for(int i = 0; i < args.length; i++)
						args[i] = method.getParameterTypes()[i] == float.class ? (Object)Float.parseFloat(words[i + 1]) : words[i + 1];
					Object result = method.invoke(tts, args);
					if(method.getReturnType() != void.class)
						System.out.println(words[0] + " -> " + result);
				}
			}
		}
		ShadowLooper.idleMainLooper();
		System.out.println("Spoken: " + engine.getSpokenTextList());
		System.out.println("Started: " + shadowOf(activity).getNextStartedActivity());
	}
}

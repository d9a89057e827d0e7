/*
 * Speaks an array of text segments one at a time through one shared TextToSpeech engine. init
 * creates the engine once. onInit then sets the US locale and marks the helper ready only if that
 * locale is usable; otherwise it opens the engine's data-install screen. Either way it registers
 * this object for utterance completion. Completions that match the current utterance ID are moved
 * to the main thread, where the next segment is spoken or, after the last one, completion is
 * broadcast and the callback is notified and dropped.
 */
package com.valteno.android.common.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

import unnamed.BroadcastUtils;
import unnamed.ThreadUtils;

/**
 * Singleton wrapper around {@link TextToSpeech} that speaks a list of text segments one after another.
 */
@SuppressLint("NewApi")
public final class SpeechHelper implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

	private static SpeechHelper instance = null;	
	private TextToSpeech tts;
	private WeakReference<Context> contextRef;
	private boolean ready;

	private String[] segments;
	private int segmentIndex;

	private boolean stopped;

	private UtteranceCallback listener;
	private String currentUtteranceId;

	private SpeechHelper() {
	}

	public synchronized static SpeechHelper getInstance() {

		if (instance == null) {
			instance = new SpeechHelper();
			instance.markNotReady();
		}

		return instance;
	}

	private void markNotReady() {
		this.ready = false;
	}

	public void init(Context context) {
		// Held weakly so the singleton does not keep the context alive; if it is gone, onInit
		// skips the install screen.
		contextRef = new WeakReference<Context>(context);
		if (tts == null) {
			tts = new TextToSpeech(context, this);
		}
	}

	@Override
	public void onInit(int status) {

		if (status == TextToSpeech.SUCCESS) {

			int result = tts.setLanguage(Locale.US);
			ready = (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED);

			if (!ready) {
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				// NEW_TASK is required because the context may not be an activity.
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				Context context = contextRef.get();
				if (context != null) {
					context.startActivity(installIntent);
				}
			}

			tts.setOnUtteranceCompletedListener(this);
		}
	}

	private void speakSegment(String utteranceId) {
		if (segments != null && segments.length > segmentIndex) {
			reportSegmentNumber();
			HashMap<String, String> options = new HashMap<String, String>();
			options.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
			String currentSegment = segments[segmentIndex];
			// QUEUE_FLUSH discards anything still queued, so only this segment plays.
			tts.speak(currentSegment, TextToSpeech.QUEUE_FLUSH, options);
		}
	}

	private boolean isCurrentUtterance(String utteranceId) {
		return utteranceId.equals(currentUtteranceId);
	}

	// Notifies the listener, then clears it and the current utterance ID
	private void clearListener() {
		if (listener != null) {
			listener.onDone(currentUtteranceId);
		}
		currentUtteranceId = null;
		listener = null;
	}

	private void advanceSegment(String utteranceId) {
		if (!stopped) {
			// Example: three segments at index 2 become index 3, which is not below the length, so
			// completion is reported.
			segmentIndex++;

			if (segments.length > segmentIndex) {
				speakSegment(utteranceId);
			} else {
				reportCompleted();
				clearListener();
			}
		}
	}

	@Override
	public void onUtteranceCompleted(final String utteranceId) {
		if (isCurrentUtterance(utteranceId)) {
			ThreadUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					advanceSegment(utteranceId);
				}
			});
		}
	}

	private void reportSegmentNumber() {
		// Sent 1-based, so index 0 is reported as segment 1 of segments.length.
		BroadcastUtils.sendActionWithTwoInts("ttsSpeechSegmentNum", (segmentIndex + 1), segments.length);
	}

	private void reportCompleted() {
		BroadcastUtils.sendAction("ttsSpeechCompleted");
	}

	public interface UtteranceCallback {
		void onDone(String utteranceId);
	}
}

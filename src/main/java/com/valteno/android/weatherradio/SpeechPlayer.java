/*
 * Reads the descriptions of a list of card holders aloud with the platform text-to-speech engine,
 * one after another, and reports the position to one listener. startQueue builds an engine whose
 * init callback starts speakCurrent. Each finished utterance advances the index and speaks the
 * next card, until the index passes the end; the finish is then signalled and the index reset to
 * zero. next and previous stop speech, move the index and rebuild the engine. A card's waveform is
 * refreshed when it is spoken and started again when it finishes or is stopped.
 */
package com.valteno.android.weatherradio;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.valteno.android.weatherradio.application.MWRApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import unnamed.BaseCardHolder;

public class SpeechPlayer {

	public interface PlaybackListener {
		void onProgress(int total, int current);
		void onQueueFinished();
	}

	/**
	 * All state is static, so every caller shares one queue, position and engine. The engine calls
	 * back on its own thread, so the methods that move the position hold the class lock.
	 */
	private static  boolean speaking = false;
	private static TextToSpeech tts;
	private static ArrayList<BaseCardHolder> queue;
	/**
	 * Zero-based position in the queue; it may equal queue.size(), which speakCurrent treats as
	 * the end of the queue.
	 */
	private static Integer index = 0;
	private static PlaybackListener listener = null;
	public static boolean isSpeaking(){return speaking ;}
	public static void setListener(PlaybackListener l) {
		listener = l;
	}

	public SpeechPlayer(){
	}

	public static synchronized void stopPlayback(){
		if(index < queue.size()) {
			queue.get(index).startWaveform();
		}
		speaking =  false;

		tts.stop();
	}


	/**
	 * A new engine is built on each call, the previous one shut down, and speech starts only after
	 * initialization succeeds.
	 */
	public static synchronized void startQueue( ArrayList<BaseCardHolder> q){
		queue = q;
		if (tts != null) {
			tts.shutdown();
		}
		tts = new TextToSpeech(MWRApplication.getInstance().getApplicationContext(), new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					int result = tts.setLanguage(Locale.US);
					if (result == TextToSpeech.LANG_MISSING_DATA
							|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
						// Language unavailable, nothing is spoken.
					} else {
						speakCurrent();
					}

				} else {
					Intent installIntent = new Intent();
					installIntent.setAction(
							TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Context ctx = MWRApplication.getInstance().getApplicationContext();
					if (ctx != null) {
						ctx.startActivity(installIntent);
					}
				}
			}
		});
	}

	private static void notifyProgress() {
		int total = queue != null ? queue.size() : 0;

		if (listener != null) {
			// Listener positions are one-based: index 2 in a five-card queue reports (5, 3).
			listener.onProgress(total, index + 1);
		}
	}

	public static synchronized void resetProgress() {
		index = 0;

		if (listener != null) {
			listener.onProgress(0, 0);
		}
	}

	public static synchronized void next() {
		stopPlayback();
		// No upper bound is applied here; stepping past the last card makes speakCurrent report
		// the queue as finished.
		index++;
		startQueue(queue);
	}

	public static synchronized void previous() {
		stopPlayback();
		if (index > 0) {
			index--;
		} else {
			index = 0;
		}
		startQueue(queue);
	}

	private static synchronized void speakCurrent(){
		speaking = true;
		notifyProgress();

		if (index < queue.size()) {
			tts.setPitch(1.0f);

			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {

				}

				@Override
				public void onDone(String utteranceId) {
					synchronized (SpeechPlayer.class) {
						if (index < queue.size()) {
							queue.get(index).startWaveform();
						}
						// speaking is false after stopPlayback, so if a stopped utterance still
						// reports done, the index does not advance.
						if (speaking) {
							index++;
							speakCurrent();
						}
					}
				}

				@Override
				public void onError(String utteranceId) {

				}

			});

			String alert = queue.get(index).getDescription();
			queue.get(index).refreshWaveform();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID");
			// QUEUE_FLUSH drops anything still queued in the engine, so only the current card is
			// spoken; every utterance uses the same id.
			tts.speak(alert, TextToSpeech.QUEUE_FLUSH,  params);

		} else {

			if (listener != null) {
				listener.onQueueFinished();
			}

			resetProgress();
		}
	}

}

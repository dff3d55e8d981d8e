// Stand-in for net.gotev.speech's Speech, speaking through the platform's TextToSpeech.
package net.gotev.speech;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class Speech {
    private static Speech instance;
    private final TextToSpeech textToSpeech;

    private Speech(Context context) {
        textToSpeech = new TextToSpeech(context.getApplicationContext(), null);
    }

    public static Speech init(Context context, String callingPackage) {
        if (instance == null) {
            instance = new Speech(context);
        }
        return instance;
    }

    /**
     * Gives null before init or after shutdown, whereas the library throws if init was never
     * called.
     */
    public static Speech getInstance() {
        return instance;
    }

    public Speech setLocale(Locale locale) {
        textToSpeech.setLanguage(locale);
        return this;
    }

    public void say(String message) {
        textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null);
    }

    public void shutdown() {
        textToSpeech.stop();
        textToSpeech.shutdown();
        instance = null;
    }
}

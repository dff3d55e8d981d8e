package com.veltario.oxford3000.progress;

import android.content.Context;

import com.veltario.oxford3000.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Random;

/**
 * Serializable holder for the ad and promo settings, saved to a private app file like ProgressData.
 * The session limit is this install's bucket (0-99), drawn once; the other limits are bounds on it.
 */
public class AdConfig implements Serializable {

    private static final String filename = "oxford3000AdConfig.ser";

    public static AdConfig instance = new AdConfig();

    private int sessionLimit = new Random().nextInt(100);
    private boolean showLearnMore = false;

    public static synchronized void loadAdConfig(Context ctx) {
        try {
            FileInputStream fis = ctx.openFileInput(filename);
            ObjectInputStream is = new ObjectInputStream(fis);
            instance = (AdConfig) is.readObject();
            is.close();
            fis.close();
        } catch (IOException | ClassNotFoundException e) {
            // First run: the defaults stay, and the drawn bucket is kept from now on.
            saveAdConfig(ctx);
        }
    }

    public static synchronized void saveAdConfig(Context ctx) {
        try {
            FileOutputStream fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(instance);
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Ad unit and placement ids of the ad services (stand-ins here).
    public static String getAdUnitIdOne() {return "ad-unit-1";}
    public static String getAdUnitIdTwo() {return "ad-unit-2";}
    public static String getAdUnitIdThree() {return "ad-unit-3";}
    public static String getAdUnitIdFour() {return "ad-unit-4";}
    public static String getAdUnitIdFive() {return "ad-unit-5";}
    public static String getAdUnitIdSix() {return "ad-unit-6";}
    public static String getPlacementIdOne() {return "placement-1";}
    public static String getPlacementIdTwo() {return "placement-2";}
    public static String getPlacementIdThree() {return "placement-3";}
    public static String getPlacementIdFour() {return "placement-4";}
    public static String getPlacementIdFive() {return "placement-5";}
    public static String getPlacementIdSix() {return "placement-6";}

    public boolean getAdsEnabled() {return true;}
    public boolean getShowInterstitial() {return true;}

    // Percentages on a 0-99 roll.
    public int getBannerWidth() {return 50;}
    public int getRatingDelay() {return 50;}
    public int getLoadTimeout() {return 30;}
    public int getBannerHeight() {return 70;}

    public int getSessionLimit() {return sessionLimit;}
    public int getWordLimit() {return 25;}
    public int getQuizLimit() {return 50;}
    public int getRepeatLimit() {return 75;}
    public int getReviewLimit() {return 75;}

    // Set once the promo link has been followed; the promo is not offered again.
    public boolean isAdFree() {return showLearnMore;}
    public void setShowLearnMore(boolean toSet) {showLearnMore = toSet;}

    public String getAdTitle() {return "English with a tutor";}
    public String getAdDescription() {return "Practise speaking with a tutor online.";}
    public String getAdsUrl() {return "https://www.example.com/";}
    public String getContinueLabel(Context ctx) {return ctx.getString(R.string.learn_more);}
}

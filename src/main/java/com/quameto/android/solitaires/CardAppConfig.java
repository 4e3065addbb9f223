/*
 * Keeps the app's runtime settings in five sections: interstitial ads, multiplay, local
 * notifications, activity and features. loadDefaultValues seeds a raw config into the AdWhirl
 * preferences when none is stored and fills every section with defaults. After that, each local
 * broadcast announcing a changed AdWhirl config makes loadConfigValues re-parse the returned JSON
 * and replace the sections whose keys are present. It then sends this class's own change
 * broadcast. Getters return null until some load has assigned their section.
 */
package com.quameto.android.solitaires;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.russiancell.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CardAppConfig {

    private InterstitialAdsConfig interstitialAdsConfig;
    private LocalNotificationsConfig localNotificationsConfig;
    private CardGameActivityConfig cardGameActivityConfig;
    private FeaturesConfig featuresConfig;
    private MultiplayConfig multiplayConfig;

    public CardAppConfig() {
        BroadcastReceiver adwhirlConfigBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The reload runs before the rebroadcast, so listeners reading the getters see the
                // new sections.
                loadConfigValues();
                broadcastConfigChange();
            }
        };
        CardGameApplication.getLbm().registerReceiver(adwhirlConfigBroadcastReceiver,
                new IntentFilter("com.quameto.adwhirl.config.changed"));

    }

    public InterstitialAdsConfig getInterstitialAdsConfig() {
        return interstitialAdsConfig;
    }

    public LocalNotificationsConfig getLocalNotificationsConfig() {
        return localNotificationsConfig;
    }

    public CardGameActivityConfig getCardGameActivityConfig() {
        return cardGameActivityConfig;
    }

    public FeaturesConfig getFeaturesConfig() {
        return featuresConfig;
    }

    private void broadcastConfigChange() {
        Log.d("CardAppConfig", "Broadcasting config change");
        Intent intent = new Intent("com.quameto.solitaires.config.changed");
        CardGameApplication.getLbm().sendBroadcast(intent);
    }

    private void loadConfigValues() {
        AdWhirlManager awm = CardGameApplication.getAdWhirlManager();
        // With no manager or no stored JSON string, no section is replaced, though onReceive still
        // broadcasts the change.
        if (awm == null) {
            Log.e("CardAppConfig", "loadConfigValues. Adwhirl Manager is NULL");
            return;
        }
        try {
            String configJSON = awm.getApplicationConfigJSON();
            if (configJSON == null) {
                Log.d("CardAppConfig", "loadConfigValues. application config is null");
                return;
            }

            JSONObject jsonObject = new JSONObject(configJSON);

            // Each section is built fully before it replaces its field, so a JSONException inside
            // one keeps that section's previous object. Sections before it keep their new values,
            // and the later ones, features included, are skipped.
            if (jsonObject.has("interstitial_ads")) {
                InterstitialAdsConfig cfg = new InterstitialAdsConfig();
                cfg.loadFromJSONObject(jsonObject);
                interstitialAdsConfig = cfg;
            }

            if (jsonObject.has("Multiplay")) {
                MultiplayConfig cfg = new MultiplayConfig();
                cfg.loadFromJSONObject(jsonObject);
                multiplayConfig = cfg;
            }

            if (jsonObject.has("LocalNotifications")) {
                LocalNotificationsConfig cfg = new LocalNotificationsConfig();
                cfg.loadFromJSONObject(jsonObject);
                localNotificationsConfig = cfg;
            }

            if (jsonObject.has("CardGameActivity")) {
                CardGameActivityConfig cfg = new CardGameActivityConfig();
                cfg.loadFromJSONObject(jsonObject);
                cardGameActivityConfig = cfg;
            }


            // Features are rebuilt on every parse that gets this far, whatever keys are present.
            FeaturesConfig config = new FeaturesConfig();
            config.loadFromJSONObject(jsonObject);
            featuresConfig = config;

        } catch (Throwable ex) {
            AdWhirlUtil.NonFatalError.collectReport("loadConfigValues in troubles", ex);
        }
    }

    /**
     * Seeds the stored AdWhirl config first, then gives every section a fresh object filled with
     * its defaults, so after a normal return no getter returns null.
     */
    void loadDefaultValues() {
        adwhirlCheckConfig();

        InterstitialAdsConfig ias = new InterstitialAdsConfig();
        interstitialAdsConfig = ias;
        ias.loadDefaults();

        MultiplayConfig mc = new MultiplayConfig();
        multiplayConfig = mc;
        mc.loadDefaults();

        LocalNotificationsConfig lnc = new LocalNotificationsConfig();
        localNotificationsConfig = lnc;
        lnc.loadDefaults();

        CardGameActivityConfig cgaConfig = new CardGameActivityConfig();
        cardGameActivityConfig = cgaConfig;
        cgaConfig.loadDefaults();

        FeaturesConfig fc = new FeaturesConfig();
        featuresConfig = fc;
        fc.loadDefaults();
    }

    private void adwhirlCheckConfig() {
        SharedPreferences prefs = AdWhirlManager.getPrefs();
        // Runs only when no "config" entry exists yet, so a stored config is never overwritten
        // here.
        if (!prefs.contains("config")) {
            Context context = CardGameApplication.getAppContext();
            String rawConfig = context.getString(R.string.rawConfig);

            // These are regular expressions with escaped dollar signs. searchFor[i] is replaced by
            // the string resource replacementResId[i], so both arrays must keep the same length
            // and order.
            String searchFor[] = {
                    "\\$ID_ADMOB\\$",
                    "\\$NID_ADMOB\\$",
                    "\\$NID_ADMOB_IAD\\$",
                    "\\$ID_FB\\$",
                    "\\$NID_FB\\$",
            };

            int replacementResId[] = {
                    R.string.ID_ADMOB,
                    R.string.NID_ADMOB,
                    R.string.NID_ADMOB_IAD,
                    R.string.ID_FB,
                    R.string.NID_FB,
            };

            for (int i = 0; i < replacementResId.length; i++) {
                String replaceStr = context.getString(replacementResId[i]);
                rawConfig = rawConfig.replaceAll(searchFor[i], replaceStr);
            }

            // Stores the filled-in config together with a config version number; apply() writes
            // asynchronously.
            prefs.edit().putString("config", rawConfig).putInt("configversion", 480).apply();
        }
    }

    static class FeaturesConfig {
        public boolean gPlusEnabled;

        void loadFromJSONObject(JSONObject jsonObject) {
            loadDefaults();
        }

        void loadDefaults() {
            // Not read from the JSON: it is true when any of the three D flags is set.
            gPlusEnabled = D.klondikeGame || D.freecellGame || D.pyramidGame;
        }
    }

    static class CardGameActivityConfig {
        void loadFromJSONObject(JSONObject jsonObject) throws JSONException {
            JSONObject ctConfig = jsonObject.getJSONObject("CardGameActivity");
            boolean adBannersEnabled = ctConfig.getBoolean("AdvertisementBanners");

        }

        void loadDefaults() {
        }
    }


    static class MultiplayConfig {
        void loadFromJSONObject(JSONObject jsonObject) throws JSONException {
            JSONObject mpConfig = jsonObject.getJSONObject("Multiplay");
            boolean enabled = mpConfig.getBoolean("Enabled");

        }

        void loadDefaults() {
            String enabledDefault = CardGameApplication.getAppContext().getString(R.string.multiplayEnabled);
            Boolean.parseBoolean(enabledDefault);
        }

    }

    static class LocalNotificationsConfig {
        public boolean enabled;
        public int daysOfInactivity;

        void loadFromJSONObject(JSONObject jsonObject) throws JSONException {
            JSONObject lnConfig = jsonObject.getJSONObject("LocalNotifications");
            // Both keys are required; a missing one throws JSONException, and loadConfigValues
            // keeps the previous section.
            enabled = lnConfig.getBoolean("EnableNotifications");
            daysOfInactivity = lnConfig.getInt("DaysOfInactivity");
        }

        void loadDefaults() {
            enabled = true;
            daysOfInactivity = 7;
        }
    }

    static class InterstitialAdsConfig {
        public int
                onStartAppPeriod,
                onNewGamePeriod,
                onWinGamePeriod,
                onChangeAppearancePeriod,
                onShowSolutionPeriod,
                mutePeriodTime;

        /**
         * Starts as true, so interstitial ads stay enabled unless the JSON sets this key to false.
         */
        public boolean interstitialAdsEnabled = true;

        void loadFromJSONObject(JSONObject jsonObject) throws JSONException {
            JSONObject iasConfig = jsonObject.getJSONObject("interstitial_ads");

            // Only keys that are present overwrite a field; absent keys keep earlier values, which
            // are 0 for the periods.
            if (iasConfig.has("on_start_app")) {
                onStartAppPeriod = iasConfig.getInt("on_start_app");
            }

            if (iasConfig.has("on_new_game")) {
                onNewGamePeriod = iasConfig.getInt("on_new_game");
            }

            if (iasConfig.has("on_win_game")) {
                onWinGamePeriod = iasConfig.getInt("on_win_game");
            }

            if (iasConfig.has("on_closed_options")) {
                int periodClosedOptions = iasConfig.getInt("on_closed_options");
            }

            if (iasConfig.has("on_changed_appearance")) {
                onChangeAppearancePeriod = iasConfig.getInt("on_changed_appearance");
            }

            if (iasConfig.has("on_show_solution")) {
                onShowSolutionPeriod = iasConfig.getInt("on_show_solution");
            }

            if (iasConfig.has("on_share_result")) {
                int onShareResultPeriod = iasConfig.getInt("on_share_result");
            }

            if (iasConfig.has("multiplay.on_finish")) {
                int onFinishPeriod = iasConfig.getInt("multiplay.on_finish");
            }

            if (iasConfig.has("mute_period")) {
                mutePeriodTime = iasConfig.getInt("mute_period");
            }

            if (iasConfig.has("video_enabled")) {
                boolean videoEnabled = iasConfig.getBoolean("video_enabled");
            }

            if (iasConfig.has("interstitial_ads_enabled")) {
                interstitialAdsEnabled = iasConfig.getBoolean("interstitial_ads_enabled");
            }
        }

        /**
         * The built-in defaults are a JSON string resource fed through the same parser. A parse
         * failure is reported, and any field not yet read keeps its initial value (0, or true for
         * the enabled flag).
         */
        void loadDefaults() {

            Context context = CardGameApplication.getAppContext();
            String defaultJSON = context.getString(R.string.InterstitialAdsDefaultJSON);

            try {
                JSONObject jsonObject = new JSONObject(defaultJSON);
                loadFromJSONObject(jsonObject);
            } catch (Throwable t) {
                AdWhirlUtil.NonFatalError.collectReport("loadDefaults. Failed to parse default JSON", t);
            }
        }
    }

}
